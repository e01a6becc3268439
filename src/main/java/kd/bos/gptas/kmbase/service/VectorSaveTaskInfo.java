/*
 * Progress of one vector save task: record and chunk totals and how many are finished, for the
 * entity it runs on. Travels through the cache as JSON; the update* adders are synchronized
 * because pool threads call them at once.
 */
package kd.bos.gptas.kmbase.service;

import kd.bos.dataentity.serialization.SerializationUtils;

public class VectorSaveTaskInfo {
    private String entityNumber;
    private int billCount;
    private int finishBillCount;
    private int chunkCount;
    private int finishChunkCount;
    private long updateTime;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public int getFinishBillCount() {
        return finishBillCount;
    }

    public void setFinishBillCount(int finishBillCount) {
        this.finishBillCount = finishBillCount;
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public void setChunkCount(int chunkCount) {
        this.chunkCount = chunkCount;
    }

    public int getFinishChunkCount() {
        return finishChunkCount;
    }

    public void setFinishChunkCount(int finishChunkCount) {
        this.finishChunkCount = finishChunkCount;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public synchronized void updateFinishBillCount(int delta) {
        finishBillCount += delta;
    }

    public synchronized void updateFinishChunkCount(int delta) {
        finishChunkCount += delta;
    }

    @Override
    public String toString() {
        return SerializationUtils.toJsonString(this);
    }
}
