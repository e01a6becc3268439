/*
 * Stand-in for the remote noun-library retrieval service (ai/aikm/AINMService): searches the noun
 * entities of the given aikm_nounknl_manager rows.
 */
package kd.ai.aikm.service;

import java.util.List;

import kd.bos.gptas.api.vector.VectorResult;

public class AINMService {
    public List<VectorResult> retrieval(String question, List<Long> managerIds, String strategy, int recallCount,
            float threshold, Boolean rerank, String rerankModel) {
        return KnowledgeRetrieval.retrieval("aikm_nounknl_manager", "nounentityid", question, managerIds,
                recallCount, threshold, rerank, rerankModel);
    }
}
