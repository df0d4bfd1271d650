/*
 * Spring Data backed JobDmn. Guid lookups and generic CRUD come from GenericDmnImpl through the
 * repository returned by getRepository, while url counts, paging and trigger-name queries go
 * straight to JobDetailRepo. Every public method runs in a transaction.
 */
package com.melnelor.schedule.impl;

import com.melnelor.bdf.spring.data.PageUtil;
import com.melnelor.bdf.springboot.dao.springdata.GuidCrudRepository;
import com.melnelor.bdf.springboot.domain.springdata.GenericDmnImpl;
import com.melnelor.schedule.JobDmn;
import com.melnelor.schedule.impl.jpa.JobDetailRepo;
import com.melnelor.schedule.impl.jpa.JobEntity;

import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Transactional
@Component
public class JobDmnImpl extends GenericDmnImpl<JobEntity, Integer> implements JobDmn {
    Logger logger= LoggerFactory.getLogger(getClass());
    @Autowired
    JobDetailRepo jobRepo;


    @Override
    public JobEntity jobExist(String guid) {


        return  this.getByGuid(guid);
    }

    @Override
    public boolean urlExist(String url) {
        // A blank url is reported as existing, so callers that reject duplicate urls also reject
        // empty ones.
        if(StringUtils.isBlank(url)){
            return  true;
        }
      return jobRepo.countByUrl(url)>0;
    }

    @Override
    public Page<JobEntity> getByPage(int pageIndex, int pageSize) {
        return jobRepo.findAll(PageUtil.getPageRequest(pageIndex,pageSize));
    }

    @Override
    public List<JobEntity> getByTriggerName(String triggerName) {
        return  jobRepo.findByTriggerName(triggerName);
    }




    @Override
    public List<String> getAllTriggerNames() {

        return  jobRepo.findAllTriggerNames();
    }

    @Override
    public String getEntityName() {
        return "任务";
    }

    /**
     * Supplies the repository that inherited operations such as getByGuid and save work on.
     */
    @Override
    public GuidCrudRepository<JobEntity, Integer> getRepository() {
        return jobRepo;
    }
}
