/*
 * Reads the vector save progress of one knowledge entity for the progress dialog: the tasks the
 * current session started on it (the cache's expiry is the alive window), and the percentage of
 * finished chunks.
 */
package kd.bos.gptas.kmbase.progress;

import java.util.Map;

import kd.bos.gptas.kmbase.service.KMVectorSaveTask;
import kd.bos.gptas.kmbase.service.VectorSaveTaskInfo;

public class KnlProgress {
    private final String formId;

    public KnlProgress(String formId) {
        this.formId = formId;
    }

    public Map<String, VectorSaveTaskInfo> getAliveTaskInfo() {
        return KMVectorSaveTask.getTaskInfo(formId);
    }

    public static int computeProgress(int completed, int total) {
        return total == 0 ? 0 : completed * 100 / total;
    }
}
