/*
 * Persistence contract for scheduled job rows keyed by Integer id: lookup by guid and url, paging,
 * and queries on the Quartz trigger names each row stores.
 */
package com.melnelor.schedule;

import com.melnelor.bdf.springboot.domain.springdata.GenericDmn;
import com.melnelor.schedule.impl.jpa.JobEntity;

import java.util.List;

import org.springframework.data.domain.Page;

public interface JobDmn extends GenericDmn<JobEntity, Integer> {
    JobEntity jobExist(String identity);

    boolean urlExist(String url);

    Page<JobEntity> getByPage(int pageIndex, int pageSize);

    List<JobEntity> getByTriggerName(String triggerName);

    List<String> getAllTriggerNames();
}
