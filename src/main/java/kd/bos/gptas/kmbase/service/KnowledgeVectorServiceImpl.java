/*
 * Stores knowledge chunks as vectors and searches them with optional permission filtering,
 * reranking and sequence-based regrouping. Saving hands the chunks to a new
 * KnowledgeVectorTaskManager, and the task lookups read that manager's static state by task id.
 * search first narrows the filters by the current user's view permission. It then resolves the
 * filters to knowledge ids, plus chunk ids when a filter reaches into a sub-entity path, before
 * calling the inherited vector search. Reranking and the chunk-sequence reorder run in that order
 * on whatever the vector search returns.
 */
package kd.bos.gptas.kmbase.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.gptas.api.RerankService;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.KMSearchOption;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.api.vector.VectorTaskItem;
import kd.bos.gptas.common.KnowledgeVectorStorePlugin;
import kd.bos.gptas.common.VectorServiceImpl;
import kd.bos.gptas.kmbase.vectortask.KnowledgeVectorTaskManager;
import kd.bos.gptas.kmbase.vectortask.model.KnowledgeVectorModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;

import org.apache.commons.collections4.CollectionUtils;

public class KnowledgeVectorServiceImpl extends VectorServiceImpl implements KnowledgeVectorService {
    private static final Log log = LogFactory.getLog(KnowledgeVectorServiceImpl.class);

    private static final String ID_FIELD = "id";
    private static final String ENTITY_ID_FIELD = "segmententity.id";

    @Deprecated
    public KnowledgeVectorServiceImpl(EmbeddingModel embeddingModel) {
        super(embeddingModel);
        // Both constructors install exactly one KnowledgeVectorStorePlugin after the superclass is
        // set up, so every save and search in this class goes through it.
        setVectorStorePlugin(Collections.singletonList(new KnowledgeVectorStorePlugin()));
    }

    public KnowledgeVectorServiceImpl(DynamicEmbeddingModel embeddingModel) {
        super(embeddingModel);
        setVectorStorePlugin(Collections.singletonList(new KnowledgeVectorStorePlugin()));
    }

    @Override
    public String submitSaveTaskForKnl(List<Chunk> chunks, Consumer<List<KnowledgeVectorModel>> resultCallBack) {
        // Duplicate entity ids are kept as they are. chunks must not be null, because it is
        // streamed directly.
        List<String> entityIds = chunks.stream().map(Chunk::getEntityId).collect(Collectors.toList());
        // A new task manager is built on every call from the embedding service chosen for these
        // entity ids, the inherited vectorStore and the plugin list, so separate submits share no
        // manager instance.
        KnowledgeVectorTaskManager vectorTaskManager = new KnowledgeVectorTaskManager(getEmbeddingService(entityIds),
                vectorStore, getVectorStorePluginList());
        return vectorTaskManager.submitForKnowledge(chunks, resultCallBack);
    }

    @Override
    public List<VectorTaskItem> getFailSaveTaskItems(String taskId) {
        return KnowledgeVectorTaskManager.getFailedVectorTaskChunks(taskId);
    }

    @Override
    public KnowledgeVectorModel getVectorKnowledge(String taskId, Long knowledgeId) {
        return KnowledgeVectorTaskManager.getVectorKnowledge(taskId, knowledgeId);
    }

    @Override
    public List<KnowledgeVectorModel> getVectorKnowledges(String taskId) {
        return KnowledgeVectorTaskManager.getVectorKnowledges(taskId);
    }

    @Override
    public List<VectorResult> search(String entityId, QFilter[] filters, String content, int topK,
            KMSearchOption option) {
        // 权限处理
        if (option != null && option.isEnabledPermission()) {
            PermissionService permissionService = ServiceFactory.getService(PermissionService.class);

            // 1. 检查当前用户是否有权限
            long userId = RequestContext.get().getCurrUserId();
            // An app id in the option takes precedence. Otherwise the app id is taken from the
            // entity's metadata.
            String appId = option.getAppId();
            if (!option.hasValidAppId()) {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
                appId = entityType.getAppId();
            }
            // The fixed permission item string is passed through unchanged. A failed check yields
            // an empty list instead of an exception.
            boolean checkPerm = permissionService.checkPermission(userId, appId, entityId, "47150e89000000ac");
            if (!checkPerm) {
                // 暂时不返回错误，直接返回空
                return Collections.emptyList();
            }

            // 2. 获取查看权限过滤条件
            QFilter permissionFilter = permissionService.getViewPermFilter(userId, appId, entityId);
            // The view-permission filter is always added to the caller's filters, never used in
            // place of them. For example, two incoming filters become an array of three with the
            // permission filter last.
            if (filters == null || filters.length == 0) {
                filters = permissionFilter.toArray();
            } else {
                QFilter[] newFilters = Arrays.copyOf(filters, filters.length + 1);
                newFilters[filters.length] = permissionFilter;
                filters = newFilters;
            }
        }

        List<VectorResult> vectorResults;

        // Reranking comes first, so when both options are on, the sequence reorder works on the
        // reranked list and its ranks.
        if (option != null && option.isEnabledRerank()) {
            vectorResults = searchAndRerank(entityId, filters, content, topK, option);
        } else {
            vectorResults = searchWithFilter(entityId, filters, content, topK);
        }
        // 检查是否需要启用片段排序
        if (option != null && option.isEnabledChunkSeqRank()) {
            vectorResults = reorderBySequence(vectorResults, topK);
        }

        return vectorResults;
    }

    /**
     * Regroups the first topK results so that chunks of the same knowledge item with consecutive
     * chunkSeq values sit next to each other. Each run is placed by the best (lowest) rank it
     * contains. Example with topK 4: r1(K1, seq 3), r2(K2, seq 1), r3(K1, seq 4), r4(K1, seq 7),
     * r5. The runs are [r1,r3] with min rank 1, [r2] with min rank 2 and [r4] with min rank 4. The
     * final order is r1, r3, r2, r4, r5, and the ranks are rewritten as 1 to 5.
     */
    public List<VectorResult> reorderBySequence(List<VectorResult> originalResults, int topK) {
        // A null or empty list, or a non-positive topK, returns the same list object with its
        // ranks untouched.
        if (originalResults == null || originalResults.isEmpty() || topK <= 0) {
            return originalResults;
        }

        // 只取前topK个进行排序处理
        int minTopK = Math.min(topK, originalResults.size());
        List<VectorResult> topResults = new ArrayList<>(minTopK);
        for (int i = 0; i < minTopK; i++) {
            topResults.add(originalResults.get(i));
        }

        // 按knowledgeId分组
        List<List<VectorResult>> knowledgeGroups = new ArrayList<>(
                topResults.stream().filter(result -> result.getChunk() != null && result.getChunk().getKnowledgeId() != null)
                        .collect(Collectors.groupingBy(r -> r.getChunk().getKnowledgeId())).values());

        // 对每个分组按chunkSeq排序，并分割成连续序列
        List<List<VectorResult>> sequentialGroups = new LinkedList<>();
        for (List<VectorResult> group : knowledgeGroups) {
            // This sorts the grouped list in place. The grouped lists are fresh lists created by
            // the collector, so the input order is not disturbed.
            group.sort(Comparator.comparingInt(r -> r.getChunk().getChunkSeq()));

            // 将连续的chunkSeq值分割成独立序列
            List<VectorResult> currentSequence = new ArrayList<>(group.size());
            currentSequence.add(group.get(0));
            for (int i = 1; i < group.size(); i++) {
                VectorResult current = group.get(i);
                VectorResult previous = group.get(i - 1);

                // A repeated chunkSeq also fails this test and so starts a new run. For example,
                // seqs 2,2,3 give runs [2] and [2,3].
                if (current.getChunk().getChunkSeq() != previous.getChunk().getChunkSeq() + 1) {
                    // 不连续，开始新序列
                    sequentialGroups.add(new ArrayList<>(currentSequence));
                    currentSequence.clear();
                }
                currentSequence.add(current);
            }
            if (!currentSequence.isEmpty()) {
                sequentialGroups.add(currentSequence);
            }
        }

        // A result without a chunk or knowledge id is a run of its own.
        topResults.stream().filter(result -> result.getChunk() == null || result.getChunk().getKnowledgeId() == null)
                .forEach(result -> sequentialGroups.add(Collections.singletonList(result)));

        // 按新序列组的最小rank排序
        if (!sequentialGroups.isEmpty()) {
            // A run is never empty, so the MAX_VALUE fallback is never used in practice. The sort
            // is stable, so runs with equal minimum ranks keep their grouping order.
            sequentialGroups.sort((g1, g2) -> {
                int minRank1 = g1.stream().mapToInt(VectorResult::getRank).min().orElse(Integer.MAX_VALUE);
                int minRank2 = g2.stream().mapToInt(VectorResult::getRank).min().orElse(Integer.MAX_VALUE);
                return Integer.compare(minRank1, minRank2);
            });
        }

        // 合并结果并重新分配rank
        List<VectorResult> mergedResults = sequentialGroups.stream().flatMap(Collection::stream).collect(Collectors.toList());

        // 如果原始结果超过topK个，添加剩余的结果
        if (topK < originalResults.size()) {
            // Results past topK are appended in their original order without being regrouped.
            mergedResults.addAll(originalResults.subList(topK, originalResults.size()));
        }

        // 重新标记rank
        for (int i = 0; i < mergedResults.size(); i++) {
            // This assigns ranks to the existing VectorResult objects, so the caller's original
            // list sees the new ranks as well.
            mergedResults.get(i).setRank(i + 1);
        }

        return mergedResults;
    }

    /**
     * 查询并重新排序搜索结果
     *
     * 此方法首先使用扩展的topK值从向量存储中检索搜索结果，然后使用重排模型对结果进行重新排序， 以提高搜索结果的相关性和准确性。
     *
     * @param entityNumber 实体编号，用于标识搜索的实体类型
     * @param filters 查询过滤器数组，用于筛选搜索结果
     * @param content 搜索内容，用于匹配向量数据
     * @param topK 期望返回的前K个结果
     * @param option 搜索选项配置，包含重排模型编号等设置
     * @return 经过重排后的搜索结果列表
     */
    private List<VectorResult> searchAndRerank(String entityNumber, QFilter[] filters, String content, int topK,
            KMSearchOption option) {
        RerankService rerankService = RerankService.create(option.getRerankNumber());
        // 64 candidates are fetched whatever topK is, so the reranker has a wider pool to choose
        // from than the caller asked for.
        int extendTopK = 64;
        List<VectorResult> vectorResults = searchWithFilter(entityNumber, filters, content, extendTopK);
        if (CollectionUtils.isEmpty(vectorResults)) {
            return vectorResults;
        }

        // The kept count is capped by the candidates found. For example, topK 10 with 6 hits asks
        // the reranker for 6.
        return rerankService.rerankSearchResults(content, vectorResults, Math.min(topK, vectorResults.size()));
    }

    private List<VectorResult> searchWithFilter(String entityNumber, QFilter[] filters, String content, int topK) {
        // With no filters, the search covers the whole entity with no knowledge-id or chunk-id
        // restriction.
        if (filters == null || filters.length == 0) {
            return search(Collections.singletonList(entityNumber), content, topK);
        }

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        boolean hasChunkConditions = hasChunkRelatedConditions(entityType, filters);

        if (hasChunkConditions) {
            Pair<Set<Long>, Set<Long>> searchIds = getKnowledgeAndChunkIds(entityType, filters);
            // If no rows match, both sets are empty, and the search returns nothing rather than
            // searching without restriction.
            if (searchIds.getKey().isEmpty() || searchIds.getValue().isEmpty()) {
                return Collections.emptyList();
            }
            return search(Collections.singletonList(entityNumber), new ArrayList<>(searchIds.getKey()),
                    new ArrayList<>(searchIds.getValue()), content, topK);
        } else {
            List<Long> knowledgeIds = getKnowledgeIds(entityType, filters);
            if (knowledgeIds.isEmpty()) {
                return Collections.emptyList();
            }
            // Only knowledge ids restrict this search. A null chunk-id list means no chunk-level
            // restriction is applied.
            return search(Collections.singletonList(entityNumber), knowledgeIds, null, content, topK);
        }
    }

    /**
     * 检查查询条件中是否包含与分段实体相关的条件
     *
     * 该方法通过检查查询条件的属性名称是否以实体类型名称开头来判断是否包含与分段实体相关的条件。 这用于确定在查询时是否需要特殊处理分段数据。
     *
     * @param entityType 实体类型，包含实体的名称信息
     * @param filters 查询条件数组，包含需要检查的属性信息
     * @return 如果查询条件中包含分段实体相关的条件则返回true，否则返回false
     */
    private boolean hasChunkRelatedConditions(MainEntityType entityType, QFilter[] filters) {
        String entityName = entityType.getName();
        // Null filters are skipped. A property counts as matching only if it begins with the
        // entity's own name followed by a dot, for example "<entityName>.field". A property that
        // merely equals the name does not match.
        return Arrays.stream(filters).filter(Objects::nonNull).map(QFilter::getProperty)
                .anyMatch(prop -> prop.startsWith(entityName + "."));
    }

    /**
     * 根据实体类型和过滤条件获取知识库ID和分块ID集合
     *
     * 该方法通过查询指定实体类型的数据，提取其中的知识库ID和分块ID，并将它们存储在两个独立的集合中。 知识库ID来自实体的主键字段，分块ID来自实体的分段实体ID字段。
     *
     * @param entityType 实体类型，用于确定要查询的数据实体
     * @param filters 查询过滤器数组，用于筛选符合条件的数据
     * @return 返回一个Pair对象，其中包含两个Set集合：第一个为知识库ID集合（Key），第二个为分块ID集合（Value）
     */
    private Pair<Set<Long>, Set<Long>> getKnowledgeAndChunkIds(MainEntityType entityType, QFilter[] filters) {
        Set<Long> knowledgeIds = new HashSet<>();
        Set<Long> chunkIds = new HashSet<>();

        // This selects the row id and the segmententity id together. One knowledge row with
        // several segment rows adds one knowledge id and several chunk ids, and the sets remove
        // duplicates.
        String selectFields = String.format("%s, %s", ID_FIELD, ENTITY_ID_FIELD);

        DynamicObjectCollection results = QueryServiceHelper.query(entityType.getName(), selectFields, filters);

        results.forEach(obj -> {
            knowledgeIds.add(obj.getLong(ID_FIELD));
            chunkIds.add(obj.getLong(ENTITY_ID_FIELD));
        });

        return new Pair<>(knowledgeIds, chunkIds);
    }

    /**
     * 获取符合查询条件的知识ID列表
     *
     * 该方法根据提供的实体类型和查询过滤器，检索符合条件的知识实体ID。 它首先使用实体名称查询主键，然后将结果转换为长整型列表返回。
     *
     * @param entityType 实体类型信息，包含实体名称等元数据
     * @param filters 查询过滤条件数组，用于筛选符合条件的知识实体
     * @return 包含符合条件的知识实体ID的长整型列表
     */
    private List<Long> getKnowledgeIds(MainEntityType entityType, QFilter[] filters) {
        // The cast expects the entity's primary keys to be Long values. Any other key type fails
        // with a ClassCastException.
        return QueryServiceHelper.queryPrimaryKeys(entityType.getName(), filters, null, -1).stream()
                .map(key -> (Long) key).collect(Collectors.toList());
    }
}
