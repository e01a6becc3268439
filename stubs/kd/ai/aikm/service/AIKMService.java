/*
 * Stand-in for the remote knowledge-base retrieval service (ai/aikm/AIKMService): searches the
 * knowledge and Q&A entities of the given aikm_knl_manager rows.
 */
package kd.ai.aikm.service;

import java.util.List;

import kd.bos.gptas.api.vector.VectorResult;

public class AIKMService {
    public List<VectorResult> retrieval(String question, List<Long> managerIds, String strategy, int recallCount,
            float threshold, Boolean rerank, String rerankModel) {
        return KnowledgeRetrieval.retrieval("aikm_knl_manager", "kmentityid,kmqaentityid", question, managerIds,
                recallCount, threshold, rerank, rerankModel);
    }
}
