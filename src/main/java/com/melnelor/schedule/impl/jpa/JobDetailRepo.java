/*
 * Spring Data repository for JobEntity rows keyed by Integer, offering paged listing, lookup by
 * trigger name, counting jobs that share a URL, and a trigger-name projection.
 */
package com.melnelor.schedule.impl.jpa;

import com.melnelor.bdf.springboot.dao.springdata.GuidCrudRepository;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;

public interface JobDetailRepo extends GuidCrudRepository<JobEntity, Integer> {
    Page<JobEntity> findAll(Pageable pageable);

    List<JobEntity> findByTriggerName(String triggerName);

    long countByUrl(String url);

    /**
     * Yields one entry per job row; there is no DISTINCT, so repeated trigger names appear
     * repeatedly.
     */
    @Query("SELECT job.triggerName FROM JobEntity job")
    List<String> findAllTriggerNames();
}
