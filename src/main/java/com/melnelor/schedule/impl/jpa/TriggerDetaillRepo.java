/*
 * Spring Data repository for TriggerEntity rows keyed by Integer, which finds and deletes triggers
 * by their cron expression string and lists all of them.
 */
package com.melnelor.schedule.impl.jpa;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface TriggerDetaillRepo extends CrudRepository<TriggerEntity, Integer> {
    @Query("select t from TriggerEntity t where t.expression = ?1")
    List<TriggerEntity> getByExpression(String expression);

    @Modifying
    @Query("delete from TriggerEntity where expression = ?1")
    int deleteExpression(String expression);

    @Query("select u from TriggerEntity u")
    @Override
    List<TriggerEntity> findAll();
}
