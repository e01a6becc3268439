/*
 * Outcome of a vector save task for one knowledge record: its id, the ids of its chunks, whether
 * all of them were saved, and the failure message otherwise.
 */
package kd.bos.gptas.kmbase.vectortask.model;

import java.util.List;

public class KnowledgeVectorModel {
    private Long knowledgeId;
    private List<Long> chunkIds;
    private boolean success;
    private String message;

    public Long getKnowledgeId() {
        return knowledgeId;
    }

    public void setKnowledgeId(Long knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public List<Long> getChunkIds() {
        return chunkIds;
    }

    public void setChunkIds(List<Long> chunkIds) {
        this.chunkIds = chunkIds;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
