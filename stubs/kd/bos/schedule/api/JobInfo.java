/* Stand-in for the host platform's job description: the task class to run and its parameters. */
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
    private String taskClassname;
    private Map<String, Object> params;

    /**
     * Only setTaskClassname and setParams keep their value in this stub; these setters and the
     * other empty ones drop their argument, unlike the platform's JobInfo.
     */
    public void setAppId(String appId) {
    }

    public void setJobType(JobType jobType) {
    }

    public void setName(String name) {
    }

    public void setNumber(String number) {
    }

    public void setId(String id) {
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setCanStop(boolean canStop) {
    }

    public void setRunByUserId(long runByUserId) {
    }

    public void setRunByLang(String runByLang) {
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
