/*
 * Plain bean for one scheduled HTTP job as the endpoints send and receive it: a guid, a name, the
 * URL and request method to call, the schedule expression as text, an enabled flag and the time of
 * the last run. The tests post these fields as JSON and read them back by the same names.
 */
package com.melnelor.schedule;

import java.util.Date;

public class JobDTO {
    private String guid;

    private String name;

    private String url;

    private String method;

    private String scheduleExpression;

    /**
     * Starts true, so a job posted without an enabled field counts as enabled; being primitive, it
     * can never be null.
     */
    private boolean enabled = true;

    /**
     * A job that has never run returns this as JSON null, as the tests check.
     */
    private Date lastExecute;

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

    public String getScheduleExpression() {
        return scheduleExpression;
    }

    public void setScheduleExpression(String scheduleExpression) {
        this.scheduleExpression = scheduleExpression;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Date getLastExecute() {
        return lastExecute;
    }

    public void setLastExecute(Date lastExecute) {
        this.lastExecute = lastExecute;
    }
}
