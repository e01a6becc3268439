/* Stand-in for the host platform's job description: the task class to run and its parameters. */
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
    private String appId;
    private JobType jobType;
    private String name;
    private String number;
    private String id;
    private String taskClassname;
    private boolean canStop;
    private long runByUserId;
    private String runByLang;
    private Map<String, Object> params;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public boolean isCanStop() {
        return canStop;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setRunByLang(String runByLang) {
        this.runByLang = runByLang;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
