/*
 * Stand-in for the host platform's task base. JobDispatcher runs execute on its own thread;
 * progress and custom data fed back land in the task's TaskInfo (custom data as JSON).
 */
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    protected String taskId;
    final TaskInfo taskInfo = new TaskInfo();
    private volatile boolean stop;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int percent) {
        taskInfo.setProgress(percent);
    }

    public void feedbackProgress(int percent, String message, Map<String, Object> extra) {
        taskInfo.setProgress(percent);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        taskInfo.setData(JSON.toJSONString(data));
    }

    public void stop() {
        stop = true;
    }

    public boolean isStop() {
        return stop;
    }
}
