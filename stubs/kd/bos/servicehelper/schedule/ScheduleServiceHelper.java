/* Stand-in for the host platform's schedule service: runs the job's task at once through JobDispatcher. */
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobDispatcher;

public class ScheduleServiceHelper {
    /** Returns the task id. */
    public static String dispatch(JobInfo job) {
        return JobDispatcher.submit(job, null);
    }
}
