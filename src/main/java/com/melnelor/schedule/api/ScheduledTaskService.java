/*
 * Service contract for scheduled tasks that call HTTP urls: validating and normalising cron
 * expressions, creating, changing, reading, paging and deleting tasks by guid, and running one
 * task when its Quartz job fires.
 */
package com.melnelor.schedule.api;

import com.melnelor.schedule.JobDTO;

import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.springframework.data.domain.Page;

public interface ScheduledTaskService {


    boolean validateExpression(String scheduleExpression);

    /**
     * 新增一个task
     * @param   taskUrl        要执行任务的url
     * @param   secheduleExp   要执行任务的依赖Cron时间表达式
     * @param   taskUUID       定时任务在此系统中的唯一识别码。
     * */
    void startNewTask(String taskUrl, String secheduleExp, String taskUUID) throws SchedulerException;

    /**
     * @param  taskGuid        指定已存在任务的唯一识别码。
     * @return boolean         表明任务是否仍存在
     * */
    boolean checkTaskState(String taskGuid);


    /**
     * @param  taskGuid        要结束任务的唯一识别码。
     * */
    void endExistTask(String taskGuid) throws SchedulerException;


    JobDTO add(JobDTO job) throws SchedulerException;

    JobDTO modify(JobDTO job) throws SchedulerException;

    JobDTO get(String guid) throws SchedulerException;

    Page<JobDTO> page(int index, int pageSize) throws SchedulerException;

    void delete(String guid) throws SchedulerException;

    /**
     * Returns the request method choices offered to callers, as a JSON string.
     */
    String prepare();

    String formatExpression(String expression);

    /**
     * Called by the Quartz job with the job key name, which is the task guid.
     */
    void excute(String jobId) throws JobExecutionException;
}
