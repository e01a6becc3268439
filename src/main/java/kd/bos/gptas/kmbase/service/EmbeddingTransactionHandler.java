/*
 * One step of the vector save chain of a knowledge record: counts its chunks, saves them and can
 * undo the save when a later step fails. External handlers are loaded by class name and need a
 * public no-arg constructor.
 */
package kd.bos.gptas.kmbase.service;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.km.split.SplitConfig;

public interface EmbeddingTransactionHandler {

    int getChunkCount(DynamicObject data);

    void save(String entityId, SplitConfig splitConfig, DynamicObject data, Consumer<Integer> chunkConsumer);

    void deleteAll(String entityId, SplitConfig splitConfig, DynamicObject data);
}
