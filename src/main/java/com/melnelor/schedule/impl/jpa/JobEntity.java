/*
 * JPA row for one scheduled HTTP job. It holds a database-generated numeric id for storage and a
 * separate guid for lookups, plus the target URL and method, the name of the trigger that holds
 * its schedule, an enabled flag and the last run time.
 */
package com.melnelor.schedule.impl.jpa;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.hibernate.annotations.DynamicUpdate;

/** Updates only the changed columns: the run that saves lastExecute keeps a modify made meanwhile. */
@Entity
@DynamicUpdate
public class JobEntity {
    /**
     * IDENTITY lets the database assign the key on insert, so a new entity has a null id until it
     * is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String guid;

    private String name;

    private String url;

    private String method;

    /**
     * Holds a trigger's name, not the cron expression itself, which JobDTO carries as
     * scheduleExpression.
     */
    private String triggerName;

    /**
     * A Boolean wrapper, unlike JobDTO's primitive flag, so a row saved without a value holds null
     * here.
     */
    private Boolean enabled;

    private Date lastExecute;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getTriggerName() {
        return triggerName;
    }

    public void setTriggerName(String triggerName) {
        this.triggerName = triggerName;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Date getLastExecute() {
        return lastExecute;
    }

    public void setLastExecute(Date lastExecute) {
        this.lastExecute = lastExecute;
    }
}
