/*
 * Stand-in helper shared by the remote retrieval services (AIKMService, AINMService): resolves
 * manager rows to the knowledge entities they point at (bos_entityobject rows whose dentityid is
 * one of the rows' metadata ids), searches each with the product's KnowledgeVectorService (rerank
 * with the given model when asked), keeps hits scoring at least the threshold and returns the best
 * recallCount.
 */
package kd.ai.aikm.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.api.vector.KMSearchOption;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.gptas.kmbase.service.KnowledgeVectorService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class KnowledgeRetrieval {
    static List<VectorResult> retrieval(String managerEntity, String idFields, String question, List<Long> managerIds,
            int recallCount, float threshold, Boolean rerank, String rerankModel) {
        List<String> metadataIds = new ArrayList<>();
        for (DynamicObject manager : QueryServiceHelper.query(managerEntity, idFields,
                new QFilter[] {new QFilter("id", "in", managerIds)})) {
            for (String field : idFields.split(",")) {
                if (StringUtils.isNotBlank(manager.getString(field))) {
                    metadataIds.add(manager.getString(field));
                }
            }
        }
        KMSearchOption option = null;
        if (Boolean.TRUE.equals(rerank)) {
            option = new KMSearchOption();
            option.setEnabledRerank(true);
            option.setRerankNumber(rerankModel);
        }
        List<VectorResult> results = new ArrayList<>();
        for (DynamicObject entity : QueryServiceHelper.query("bos_entityobject", "number",
                new QFilter[] {new QFilter("dentityid", "in", metadataIds)})) {
            String number = entity.getString("number");
            DynamicEmbeddingModel model = KMConfigReader.getSplitConfig(number).getDynamicEmbeddingModel();
            results.addAll(KnowledgeVectorService.create(model).search(number, null, question, recallCount, option));
        }
        return results.stream().filter(r -> r.getScore() >= threshold)
                .sorted(Comparator.comparingDouble(VectorResult::getScore).reversed())
                .limit(recallCount).collect(Collectors.toList());
    }
}
