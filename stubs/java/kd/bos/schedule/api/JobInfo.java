// Stand-in of the host platform: what JobClient.dispatch runs.
package kd.bos.schedule.api;

import java.util.Map;
import kd.bos.lang.Lang;

public class JobInfo {
    private String name;
    private String taskClassname;
    private Map<String, Object> params;
    private long runByUserId;

    /**
     * setRunByLang, setJobType and setAppId drop their argument in this stub, while the platform's
     * JobInfo keeps these values for the job.
     */
    public void setRunByLang(Lang lang) {
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setJobType(JobType jobType) {
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setAppId(String appId) {
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public long getRunByUserId() {
        return runByUserId;
    }
}
