/*
 * Embedding handler that writes a knowledge record's segment rows to the vector store and can
 * remove them again when the save chain rolls back. getChunkCount reports the number of
 * segmententity rows so the caller can size its progress total. save turns each row into a Chunk
 * and batch-saves them through KnowledgeVectorServiceImpl, forwarding completion counts to the
 * caller's consumer. deleteAll passes the record id to the same service's delete. A failed batch
 * save surfaces as a KDBizException so the calling chain can undo earlier work.
 */
package kd.bos.gptas.kmbase.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.utils.GptasSourceCodeUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class KMChunkEmbeddingHandler implements EmbeddingTransactionHandler {
    private Log logger = LogFactory.getLog(KMChunkEmbeddingHandler.class);
    @Override
    public int getChunkCount(DynamicObject data) {
        DynamicObjectCollection segmentEntities = data.getDynamicObjectCollection("segmententity");
        return segmentEntities.size();
    }

    @Override
    public void save(String entityId, SplitConfig splitConfig, DynamicObject data, Consumer<Integer> chunkConsumer) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        List<Chunk> chunks = new ArrayList<>(16);
        // The group id is set only when the entity declares a "group" property; it stays 0
        // otherwise, or when group_id is not numeric.
        boolean isGroupKM = dataEntityType.getProperties().containsKey("group");
        Long groupId = 0L;
        if (isGroupKM) {
            try {
                groupId = data.getLong("group_id");
            } catch (NumberFormatException ignore) {
                logger.warn("group_id is not number");
            }
        }
        DynamicObjectCollection segmentEntities = data.getDynamicObjectCollection("segmententity");
        // Each chunk takes the segment row's id, the record's id as knowledge id, segment_tag as
        // content and segmenttype as chunk type.
        for (DynamicObject segmentRow : segmentEntities) {
            Chunk chunk = new Chunk();
            chunk.setId(segmentRow.getLong("id"));
            chunk.setEntityId(entityId);
            chunk.setKnowledgeId(data.getLong("id"));
            chunk.setContent(segmentRow.getString("segment_tag"));
            chunk.setChunkType(segmentRow.getString("segmenttype"));
            chunk.setGroupId(groupId);
            chunks.add(chunk);
        }
        // The entity number is mapped to its metadata id to find the managing knowledge record,
        // matched as either kmentityid or kmqaentityid, with the noun knowledge manager as
        // fallback. No match skips addGptasSourceColumn.
        String realEntityId = MetadataDao.getIdByNumber(entityId, MetaCategory.Entity);
        logger.info("[test] entityId:{},新知识库id:{}", entityId, realEntityId);
        DynamicObject knowledgeDynamicObject = BusinessDataServiceHelper.loadSingle("aikm_knl_manager",
                new QFilter[]{new QFilter("kmentityid", "=", realEntityId).or(new QFilter("kmqaentityid", "=", realEntityId))});
        if (knowledgeDynamicObject == null) {
            knowledgeDynamicObject = BusinessDataServiceHelper.loadSingle("aikm_nounknl_manager",
                    new QFilter[]{new QFilter("nounentityid", "=", realEntityId)});
        }
        if (knowledgeDynamicObject != null) {
            long knowledgeId = knowledgeDynamicObject.getLong("id");
            GptasSourceCodeUtil.addGptasSourceColumn(knowledgeId, "");
        }
        KnowledgeVectorServiceImpl knowledgeVectorService = new KnowledgeVectorServiceImpl(
                splitConfig.getDynamicEmbeddingModel());
        // Completion counts reported by the vector service go to chunkConsumer, which
        // KMVectorSaveTask uses to advance its finished chunk count.
        knowledgeVectorService.addEmbeddingCompleteListener(chunkConsumer::accept);
        // 写入向量库
        boolean result = knowledgeVectorService.batchSave(entityId, chunks);
        if (!result) {
            // 目标库写入失败，抛出异常，事务处理器链触发回滚动作
            throw new KDBizException(GptasErrorCode.VECTOR_STORE_WRITE_ERROR.toErrorCode());
        }
    }

    @Override
    public void deleteAll(String entityId, SplitConfig splitConfig, DynamicObject data) {
        // Passes the record id as a one-element list, the same value save sets as knowledge id on
        // every chunk.
        new KnowledgeVectorServiceImpl(splitConfig.getDynamicEmbeddingModel())
                .delete(entityId, Collections.singletonList(data.getLong("id")));
    }
}
