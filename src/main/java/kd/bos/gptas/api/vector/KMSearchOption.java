/*
 * Options of a knowledge search: view-permission filtering (with an optional app id), rerank
 * with a rerank model number, and chunk-sequence regrouping.
 */
package kd.bos.gptas.api.vector;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Per-search switches with no logic except hasValidAppId. A new instance has permission filtering,
 * rerank and chunk-sequence regrouping all off, and both strings null.
 */
public class KMSearchOption {
    private boolean enabledPermission;
    private String appId;
    private boolean enabledRerank;
    private String rerankNumber;
    private boolean enabledChunkSeqRank;

    public boolean isEnabledPermission() {
        return enabledPermission;
    }

    public void setEnabledPermission(boolean enabledPermission) {
        this.enabledPermission = enabledPermission;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isEnabledRerank() {
        return enabledRerank;
    }

    public void setEnabledRerank(boolean enabledRerank) {
        this.enabledRerank = enabledRerank;
    }

    public String getRerankNumber() {
        return rerankNumber;
    }

    public void setRerankNumber(String rerankNumber) {
        this.rerankNumber = rerankNumber;
    }

    public boolean isEnabledChunkSeqRank() {
        return enabledChunkSeqRank;
    }

    public void setEnabledChunkSeqRank(boolean enabledChunkSeqRank) {
        this.enabledChunkSeqRank = enabledChunkSeqRank;
    }

    /**
     * True only when appId holds a non-whitespace character: null, "" and "  " all give false. It
     * does not look at enabledPermission.
     */
    public boolean hasValidAppId() {
        return StringUtils.isNotBlank(appId);
    }
}
