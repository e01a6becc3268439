/*
 * Stand-in for the host platform's job executor. submit creates the job's task class, gives it a
 * new task id and runs execute on a daemon thread with a copy of the caller's RequestContext and
 * the job's parameters; when it ends (status COMPLETED, STOPPED or FAILED) the TaskInfo is marked
 * ended and passed to onEnd. await waits for the end.
 */
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public class JobDispatcher {
    private static final Log log = LogFactory.getLog(JobDispatcher.class);
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "job-dispatcher");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, Future<?>> FUTURES = new ConcurrentHashMap<>();

    public static String submit(JobInfo job, Consumer<TaskInfo> onEnd) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Cannot create task " + job.getTaskClassname() + ": " + e);
        }
        String taskId = ID.genStringId();
        TaskInfo info = task.taskInfo;
        info.setId(taskId);
        info.setStatus("RUNNING");
        task.setTaskId(taskId);
        RequestContext ctx = RequestContext.get().copy();
        FUTURES.put(taskId, EXECUTOR.submit(() -> {
            RequestContext.set(ctx);
            try {
                task.execute(ctx, job.getParams());
                info.setStatus(task.isStop() ? "STOPPED" : "COMPLETED");
                if (!task.isStop()) {
                    info.setProgress(100);
                }
            } catch (Throwable e) {
                log.error("task " + taskId + " failed", e);
                info.setStatus("FAILED");
            } finally {
                info.setTaskEnd(true);
                try {
                    if (onEnd != null) {
                        onEnd.accept(info);
                    }
                } finally {
                    RequestContext.set(null);
                }
            }
        }));
        return taskId;
    }

    /** Waits up to millis for the task (and its onEnd) to finish; true when it has. */
    public static boolean await(String taskId, long millis) {
        try {
            FUTURES.get(taskId).get(millis, TimeUnit.MILLISECONDS);
            return true;
        } catch (ExecutionException e) {
            return true;
        } catch (TimeoutException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
