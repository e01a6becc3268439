/*
 * Declares the knowledge-base vector service, which combines vector saving with knowledge search
 * and adds asynchronous save tasks whose state is later read back by task id. Both factories build
 * the same implementation and differ only in the kind of embedding model they accept.
 */
package kd.bos.gptas.kmbase.service;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.gptas.api.KMSearchService;
import kd.bos.gptas.api.VectorService;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorTaskItem;
import kd.bos.gptas.kmbase.vectortask.model.KnowledgeVectorModel;

public interface KnowledgeVectorService extends VectorService, KMSearchService {
    @Deprecated
    static KnowledgeVectorService create(EmbeddingModel embeddingModel) {
        return new KnowledgeVectorServiceImpl(embeddingModel);
    }

    /**
     * Prefer this factory. The other one takes a fixed EmbeddingModel and is marked deprecated.
     */
    static KnowledgeVectorService create(DynamicEmbeddingModel embeddingModel) {
        return new KnowledgeVectorServiceImpl(embeddingModel);
    }

    /**
     * 执行保存任务
     *
     * @param chunks         分块列表
     * @param resultCallBack 结果回调
     * @return 任务表示
     */
    String submitSaveTaskForKnl(List<Chunk> chunks, Consumer<List<KnowledgeVectorModel>> resultCallBack);

    /**
     * 获取执行失败的保存任务项
     *
     * @param taskId 任务id
     * @return 保存任务项
     */
    List<VectorTaskItem> getFailSaveTaskItems(String taskId);

    /**
     * Returns the saved vector model of a single knowledge item under the given save task, which
     * must come from submitSaveTaskForKnl.
     */
    KnowledgeVectorModel getVectorKnowledge(String taskId, Long knowledgeId);

    List<KnowledgeVectorModel> getVectorKnowledges(String taskId);

}
