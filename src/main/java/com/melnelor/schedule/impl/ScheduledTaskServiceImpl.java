/*
 * Keeps scheduled HTTP tasks in step between the job table and the Quartz scheduler. Each task row
 * holds a guid, url, method and the name of its Quartz trigger; the Quartz job for it is named by
 * that guid, so InvokeJobDetail can pass the fired job's key name back to excute. Adds and edits
 * go through updateTask, which saves the row, prunes triggers that no row names any more, then
 * replaces the Quartz job and schedules it; deletes remove the row and prune the same way. Firing
 * loads the row and sends the configured HTTP request, recording the time of a call that got a
 * response.
 */
package com.melnelor.schedule.impl;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.spring.data.PageUtil;
import com.melnelor.bdf.util.base.CollectionUtil;
import com.melnelor.schedule.InvokeJobDetail;
import com.melnelor.schedule.JobDTO;
import com.melnelor.schedule.JobDmn;
import com.melnelor.schedule.api.ScheduledTaskService;
import com.melnelor.schedule.impl.jpa.JobEntity;
import com.melnelor.schedule.util.CheckStringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Resource;
import javax.transaction.Transactional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.stereotype.Service;

@Service
@Transactional
public class ScheduledTaskServiceImpl implements ScheduledTaskService {

    /**
     * Base put in front of task urls that do not start with http; see invokeService.
     */
    @Value("${dasc.schedule.defaultUrl}")
    String localContext;

    static final String JOB_DETAIL_NAME ="DASC_JOB";
    final String HTTP_PREFIX_STRING_LOWERCASE = "http";
    final String URL_FOLDER_SEPARATOR = "/";
    Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    SchedulerFactoryBean schedulerFactoryBean;

    @Resource
    JobDmn jobDmn;



    private Scheduler scheduler;
    /**
     * The Scheduler is fetched from the factory bean on first use and cached in the field.
     */
    Scheduler getScheduleInstance() {
        if (scheduler == null) {
            scheduler=schedulerFactoryBean.getScheduler();
        }

        return  scheduler;
    }



    @Override
    public boolean validateExpression(String expression) {

        return CronExpression.isValidExpression(expression);
    }



    /**
     *  开始一个新任务
     * */
    @Override
    public void startNewTask(String taskUrl, String secheduleExp, String taskUuid) throws SchedulerException {
        // All three checks must pass; any failure ends in the BusinessException below, with
        // nothing saved.
        boolean isvalid=validateExpression(secheduleExp);
        isvalid = isvalid && StringUtils.isNotBlank(taskUrl);
        isvalid = isvalid && StringUtils.isNotBlank(taskUuid);

        if(isvalid)
        {
            // Tasks started this way always use GET, are enabled and carry no name.
            updateTask(taskUrl,secheduleExp,"GET",taskUuid,true,null);
            return;
        }
        throw new BusinessException("字段检测不通过,不能执行任务,请检查子段内容");
    }





    /**
     * Creates or updates the row for jobGuid and schedules its Quartz job again. The expression is
     * expected to be valid, since formatExpression returns null otherwise. Order matters: the row
     * is saved with the new trigger name before clearEmptyTrigger runs, so the trigger the row
     * pointed at before is unscheduled once no row names it, and the new trigger is not yet in the
     * scheduler to be pruned.
     */
    JobEntity updateTask(String taskUrl, String secheduleExp, String method, String jobGuid, boolean enabled, String name) throws SchedulerException {

        JobEntity jobExist = jobDmn.jobExist(jobGuid);

        // Normalises spacing, e.g. " 0  0/5 * * * ?" becomes "0 0/5 * * * ?".
        secheduleExp=formatExpression(secheduleExp);
        Trigger trigger= getTriggerByCronExpression(secheduleExp);
        // When no trigger is returned, a new one named by a random UUID is built on the normalised
        // expression.
        if(trigger==null) {
            trigger = TriggerBuilder.newTrigger()
                    .withIdentity(UUID.randomUUID().toString())
                    .withSchedule(CronScheduleBuilder.cronSchedule(secheduleExp)).build();
        }

        if(jobExist==null)
        {
            jobExist=new JobEntity();
            jobExist.setGuid(jobGuid);
        }
        jobExist.setEnabled(true);
        jobExist.setTriggerName(trigger.getKey().getName());
        jobExist.setUrl(taskUrl);
        jobExist.setMethod(method);
        jobExist.setName(name);
        jobExist.setEnabled(enabled);

        jobDmn.save(jobExist);

        clearEmptyTrigger();

        // Removes any Quartz job already keyed by this guid before the new trigger is scheduled
        // for it.
        JobDetail job=getJobDetail(jobExist.getGuid());
        getScheduleInstance().scheduleJob(job,trigger);

        return jobExist;
    }

    /**
     * Builds a new InvokeJobDetail job named jobName in the default group. Any existing job with
     * that name in any group is deleted first; only the first match found is removed, and in
     * Quartz deleting a job also unschedules its triggers.
     */
    JobDetail getJobDetail(String jobName) throws SchedulerException {

        GroupMatcher<JobKey> matcher = GroupMatcher.anyGroup();

        Set<JobKey> jobKeys = getScheduleInstance().getJobKeys(matcher);


        if(!CollectionUtil.isEmpty(jobKeys)){
            JobKey jobKey=null;

            for(JobKey key:jobKeys){

                if(StringUtils.equals(key.getName(),jobName)){
                    jobKey=key;
                    break;
                }
            }
            if(jobKey!=null){
                getScheduleInstance().deleteJob(jobKey);
            }
        }

        return JobBuilder.newJob(InvokeJobDetail.class).withIdentity(jobName).build();
    }

    /**
     * Unschedules every trigger in the scheduler whose name is not stored as the trigger name of
     * some job row. With an empty table, e.g. after the last task is deleted, all triggers are
     * unscheduled; with no triggers, the table is not queried.
     */
    void clearEmptyTrigger() throws SchedulerException {
        Set<TriggerKey> triggerKeys = getAllTriggerKeys();
        if(CollectionUtil.isNotEmpty(triggerKeys)) {

            List<String> triggerNames = jobDmn.getAllTriggerNames();
            Set<TriggerKey> unScheduleTriggerList;
            if(CollectionUtil.isEmpty(triggerNames)){
                unScheduleTriggerList=triggerKeys;
            }
            else {
                unScheduleTriggerList = new HashSet<>();
                for (TriggerKey key : triggerKeys) {
                    if (!triggerNames.contains(key.getName())) {
                        unScheduleTriggerList.add(key);
                    }
                }
            }
            getScheduleInstance().unscheduleJobs(new ArrayList<>(unScheduleTriggerList));
        }
    }


    @Override
    public void endExistTask(String taskUuid) throws SchedulerException {
        // The row is deleted first so that clearEmptyTrigger no longer sees its trigger name and
        // removes that trigger, unless another row shares it.
        jobDmn.deleteByGuid(taskUuid);
        clearEmptyTrigger();
    }

    @Override
    public boolean checkTaskState(String uuid)  {


        // A blank guid is reported as absent without a lookup.
        if(StringUtils.isBlank(uuid)){
            return  false;
        }
        JobEntity existTask = jobDmn.jobExist(uuid);
        return  !(existTask == null);
    }

    @Override
    public JobDTO add(JobDTO job) throws SchedulerException {
        jobCheck(job,true);
        // The guid is always generated here; any guid the caller set is replaced.
        job.setGuid(UUID.randomUUID().toString());
        updateTask(job.getUrl(),job.getScheduleExpression(),job.getMethod(),job.getGuid(),job.getEnabled(),job.getName());
        return job;
    }

    @Override
    public JobDTO modify(JobDTO job) throws SchedulerException {
        // Modify skips the duplicate-url check and requires a guid instead; a guid with no row
        // makes updateTask create a new one.
        jobCheck(job,false);
        updateTask(job.getUrl(),job.getScheduleExpression(),job.getMethod(),job.getGuid(),job.getEnabled(),job.getName());
        return job;
    }

    @Override
    public JobDTO get(String guid) throws SchedulerException {
        JobEntity jobEntity = jobDmn.jobExist(guid);
        return convertTaskEntityToJob(jobEntity);
    }

    @Override
    public void delete(String guid) throws SchedulerException {
        endExistTask(guid);
    }

    @Override
    public Page<JobDTO> page(int index, int pageSize) throws SchedulerException {
        Page<JobEntity> page =  jobDmn.getByPage(index, pageSize);
        return convertTaskEntityToJob(page);
    }

    /**
     * Checks fields in a fixed order and throws a BusinessException at the first failure: null
     * job, cron expression, url form, url already used (add only), blank name, method, blank guid
     * (modify only).
     */
    void jobCheck(JobDTO job,boolean isAdd){
        if(job==null) {
            throw new BusinessException("不能添加空任务");
        }

        if (!validateExpression(job.getScheduleExpression())) {
            throw new BusinessException("{0}不是正确的cronTab表达式。", new Object[]{job.getScheduleExpression()});
        }

        if(!CheckStringUtil.isUrl(job.getUrl())){
            throw new BusinessException("{0}不是有效的http连接", new Object[]{job.getUrl()});
        }

        if(isAdd){
            if(taskExist(job.getUrl())){
                throw new BusinessException("{0}的url已经存在，请尝试启用或者直接使用它。",new Object[]{job.getUrl()});
            }
        }

        if(StringUtils.isBlank(job.getName())){
            throw new BusinessException("任务名称不能为空");
        }

        if (!validMethod(job.getMethod())){
            throw new BusinessException("url的请求方法被限定为："+"[GET，POST，DELETE，PUT],并且注意大小写是否书写正确。");
        }

        if(!isAdd){
            if(StringUtils.isBlank(job.getGuid())){
                throw new BusinessException("修改任务必须要给任务的Guid赋值。");
            }
        }

    }

    boolean taskExist(String url) {
        return jobDmn.urlExist(url);
    }

    /**
     * The check is case-sensitive: "GET" passes, while "get" and "PATCH" fail. The null guard
     * keeps the string switch from throwing.
     */
    boolean validMethod(String method){
        boolean valid=(method!=null);
        if(valid){
            switch (method){
                case "GET":
                case "POST":
                case "DELETE":
                case "PUT":
                    valid=true;
                    break;
                default:
                    valid=false;
            }
        }

        return valid;
    }

    JobDTO convertTaskEntityToJob(JobEntity jobEntity) throws SchedulerException {
        if(jobEntity==null){
            return null;
        }

        JobDTO job=new JobDTO();
        job.setGuid(jobEntity.getGuid());
        // A null enabled flag reads as enabled, matching excute, which skips only tasks whose flag
        // is FALSE.
        job.setEnabled(jobEntity.getEnabled()==null?true:jobEntity.getEnabled());
        job.setLastExecute(jobEntity.getLastExecute());
        job.setName(jobEntity.getName());
        job.setMethod(jobEntity.getMethod());
        // The expression is read back from the scheduler by trigger name; it is null when no cron
        // trigger of that name exists.
        job.setScheduleExpression(getCronExpressionByTriggerName(jobEntity.getTriggerName()));
        job.setUrl(jobEntity.getUrl());

        return  job;
    }

    Set<TriggerKey> getAllTriggerKeys() throws SchedulerException {
        GroupMatcher<TriggerKey> matcher = GroupMatcher.anyTriggerGroup();
        return getScheduleInstance().getTriggerKeys(matcher);
    }

    /**
     * Linear scan over all trigger keys in any group; returns the expression of the first cron
     * trigger whose name equals triggerName, or null.
     */
    String getCronExpressionByTriggerName(String triggerName) throws SchedulerException {
        String cronExpressString=null;
        Set<TriggerKey> triggerKeys = getAllTriggerKeys();
        for(TriggerKey key:triggerKeys){
            Trigger trigger = getScheduleInstance().getTrigger(key);
            if(StringUtils.equals(triggerName,key.getName())){
                if(trigger instanceof  CronTrigger){
                    CronTrigger cronTrigger= (CronTrigger)trigger;
                    cronExpressString=cronTrigger.getCronExpression();
                    break;
                }
            }
        }
        return   cronExpressString;
    }

    /**
     * A blank expression returns null without querying the scheduler.
     */
    Trigger getTriggerByCronExpression(String cronExpression) throws SchedulerException {
        Trigger trigger=null;
        if(StringUtils.isNotBlank(cronExpression)){
            Set<TriggerKey> triggerKeys = getAllTriggerKeys();
            for(TriggerKey key:triggerKeys){
                Trigger cursor = getScheduleInstance().getTrigger(key);
                if(trigger instanceof  CronTrigger){
                    CronTrigger cronTrigger= (CronTrigger)trigger;
                    if(StringUtils.equals(cronExpression,cronTrigger.getCronExpression())){

                        trigger=cursor;
                        break;
                    }

                }
            }

            return trigger;
        }

        return   trigger;
    }

    /**
     * Null or empty input gives an empty list, never null; each element is mapped through the
     * single-entity overload.
     */
    List<JobDTO> convertTaskEntityToJob(List<JobEntity> tasks) throws SchedulerException {
        List<JobDTO> jobDtos= new ArrayList<>();
        if(!CollectionUtils.isEmpty(tasks)){
            for(JobEntity task:tasks){
                jobDtos.add(convertTaskEntityToJob(task));
            }
        }
        return  jobDtos;

    }

    Page<JobDTO> convertTaskEntityToJob(Page<JobEntity> tasks) throws SchedulerException {
        List<JobDTO> jobDtos = convertTaskEntityToJob(tasks.getContent());
        // Page.getNumber is zero-based; one is added before it goes to PageUtil.getPageRequest,
        // the same helper getByPage calls with the caller's index, so the result keeps the
        // caller's page position.
        Pageable pageable=PageUtil.getPageRequest(tasks.getNumber() + 1, tasks.getSize());
        return new PageImpl<>(jobDtos, pageable,tasks.getTotalElements());
    }




    /**
     * Fixed JSON listing the four methods validMethod accepts, each with a display label.
     */
    @Override
    public String prepare() {

        StringBuilder sb=new StringBuilder();
        sb.append("{\"methodTypes\":[");
        sb.append("{\"type\":\"POST\",\"name\":\"POST请求\"},");
        sb.append("{\"type\":\"GET\",\"name\":\"GET请求\"},");
        sb.append("{\"type\":\"PUT\",\"name\":\"PUT请求\"},");
        sb.append("{\"type\":\"DELETE\",\"name\":\"DELETE请求\"}");
        sb.append("]}");
        return sb.toString();
    }


    @Override
    public String formatExpression(String expression) {

        String formattedExpression = null;
        // Invalid input returns null; valid input is trimmed and each run of spaces is collapsed
        // to one.
        if(CronExpression.isValidExpression(expression)){
            expression=expression.trim();
            formattedExpression= expression.replaceAll(" +", " ");
        }
        return   formattedExpression;
    }

    @Override
    public void excute(String jobId) throws JobExecutionException {
        // loadByGuid is given the Quartz job key name, which getJobDetail set to the task guid.
        JobEntity job=jobDmn.loadByGuid(jobId);
        if(!Boolean.FALSE.equals(job.getEnabled())) {
            invokeService(job);
        }
    }



    /**
     * One default HTTP client shared by all task calls; each response is closed after use by the
     * try-with-resources below.
     */
    CloseableHttpClient httpClient =HttpClients.createDefault();
    private void invokeService( JobEntity task) throws JobExecutionException {
        String url= task.getUrl();
        // relative urls are resolved against the configured default context
        if (!url.toLowerCase().startsWith(HTTP_PREFIX_STRING_LOWERCASE)){
            // Example: localContext "ctx" with url "run" gives "ctx/run", and url "/run" also
            // gives "ctx/run" with no doubled slash. Any url starting with http in any letter
            // case, https included, is left as it is.
            String prefix=localContext;
            if(!url.toLowerCase().startsWith(URL_FOLDER_SEPARATOR)){
                prefix+="/";
            }
            url=prefix+url;
        }

        if(task!=null) {
            // GET is the default; a method outside the four cases keeps the GET request.
            HttpUriRequest request =new HttpGet(url);
           switch (task.getMethod()){

               case "GET":
                  break;
               case "POST":
                   request=new HttpPost(url);
                   break;
               case "PUT":
                   request=new HttpPut(url);
                   break;
               case "DELETE":
                   request=new HttpDelete(url);
                   break;

           }




            // The last-execute time is saved only when a response arrives, whatever its status
            // code; an IOException is logged and not rethrown, so Quartz does not see the run as
            // failed.
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                task.setLastExecute(new Date());
                jobDmn.save(task);
            } catch (IOException e) {
                logger.error(String.format("执行定时任务【taskId=%s】失败。", task.getGuid()), e);

            }
        }

    }
}
