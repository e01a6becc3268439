/* Stand-in for the host platform's job type. */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
