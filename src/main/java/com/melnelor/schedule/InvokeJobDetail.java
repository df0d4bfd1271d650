package com.melnelor.schedule;

import com.melnelor.schedule.api.ScheduledTaskService;
import com.melnelor.schedule.util.SpringBeanFinder;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job that runs the scheduled task whose guid is the job key name.
 */
@DisallowConcurrentExecution
public class InvokeJobDetail implements Job {

    public InvokeJobDetail() {
    }

    public void execute(JobExecutionContext context) throws JobExecutionException {
        SpringBeanFinder.getBean(ScheduledTaskService.class).excute(context.getJobDetail().getKey().getName());
    }
}
