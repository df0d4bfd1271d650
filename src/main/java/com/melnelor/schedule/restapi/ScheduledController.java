/*
 * Exposes the schedule service over HTTP under the schedules path. Each handler takes query
 * parameters or a JSON body, makes one ScheduledTaskService call and wraps the result, or a bare
 * acknowledgement, with the inherited success helpers into the response string. The controller
 * keeps no state beyond the injected service, and any SchedulerException the service throws
 * propagates out of the handler.
 */
package com.melnelor.schedule.restapi;

import com.melnelor.bdf.framework.core.controller.BaseController;
import com.melnelor.schedule.JobDTO;
import com.melnelor.schedule.api.ScheduledTaskService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collection;

import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("schedules")
@Api(value = "ScheduledController", tags = "定时任务接口")
public class ScheduledController extends BaseController {

    @Autowired
    ScheduledTaskService service;

    /**
     * Wraps the service's boolean verdict on the expression unchanged.
     */
    @RequestMapping(value = "validate", method = RequestMethod.GET)
    @ApiOperation(value="验证crontab表达式是否正确", response = Boolean.class)
    public String validateExpression(@ApiParam("cron表达式") @RequestParam String expression){
        return super.success(service.validateExpression(expression));
    }

    /**
     * Clients must send the cron expression under the parameter name cornExp exactly; all three
     * parameters are required.
     */
    @RequestMapping(value = "startTask",method = RequestMethod.GET)
    @ApiOperation(value = "启动一个定时任务,或者修改一个已有的定时任务")
    public String startTask(@ApiParam("定时任务执行时候访问的url") @RequestParam String taskUrl,
                            @ApiParam("定时任务执行计划的crontab表达式") @RequestParam String cornExp,
                            @ApiParam("任务唯一标识")@RequestParam String taskGuid) throws SchedulerException {
       service.startNewTask(taskUrl,cornExp,taskGuid);
       return super.success();
    }

    @RequestMapping(value = "checkTaskExist",method = RequestMethod.GET)
    @ApiOperation(value = "验证一个任务是否存在.",response = Boolean.class)
    public String checkTaskExist(@ApiParam("任务唯一标识")@RequestParam String taskGuid){
        return super.success(service.checkTaskState(taskGuid));
    }

    @RequestMapping(value = "endExistTask",method = RequestMethod.GET)
    @ApiOperation(value = "停止一个计划内的任务.")
    public String endExistTask(@ApiParam("任务唯一标识")String taskGuid) throws SchedulerException {
        service.endExistTask(taskGuid);
        return super.success();
    }

    @RequestMapping(method = RequestMethod.POST,value = "add")
    @ApiOperation(value = "计划任务添加",response = JobDTO.class)
    public String add(@ApiParam("计划任务信息json串") @RequestBody JobDTO job) throws SchedulerException {
        return success(service.add(job));
    }

    @RequestMapping(value = "/modify",method = RequestMethod.POST)
    @ApiOperation(value = "修改计划任务",response = JobDTO.class)
    public String modify(@ApiParam("计划任务信息json串")@RequestBody JobDTO job,@ApiParam("计划任务guid")@RequestParam String guid) throws SchedulerException {
        // The guid query parameter overwrites any guid in the body, so it alone decides which task
        // is modified.
        job.setGuid(guid);
        return success(service.modify(job));
    }

    @RequestMapping(value = "/delete",method = RequestMethod.POST)
    @ApiOperation(value = "删除计划任务")
    public String delete(@ApiParam("计划任务guid")@RequestBody Collection<String> guids) throws SchedulerException {
        // Deletes one guid at a time; if a delete throws, the remaining guids are skipped and
        // earlier deletions are not undone here, while an empty collection simply returns success.
        for (String guid : guids) {
            service.delete(guid);
        }
        return success();
    }

    @RequestMapping(value = "/get",method = RequestMethod.GET)
    @ApiOperation(value = "加载计划任务",response = JobDTO.class)
    public String get(@ApiParam("计划任务guid") @RequestParam String guid) throws SchedulerException {
        return success(service.get(guid));
    }

    @RequestMapping(value = "/page",method = RequestMethod.GET)
    @ApiOperation(value = "分页查询计划任务",response = JobDTO.class)
    public String page(@ApiParam("页码从\"1\"开始") @RequestParam int pageIndex,@ApiParam("页面大小") @RequestParam int pageSize) throws SchedulerException {
        // Both values go to the service unchanged; the page index is described as starting at 1.
        return success(service.page(pageIndex,pageSize));
    }

    @ApiOperation("获取计划任务修改元数据")
    @RequestMapping(value = "/prepare",method = RequestMethod.GET)
    String prepare() {
        // Unlike the other handlers it calls the two-argument success overload, passing true.
        return success(service.prepare(), true);
    }


}
