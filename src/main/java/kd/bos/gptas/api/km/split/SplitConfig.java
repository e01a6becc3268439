/*
 * Split configuration of a knowledge entity, read from its bos_knl_kmconfig row: embedding model,
 * rerank, question splitting, retrieval kinds, cleaning, OCR, file types, parse service and the
 * chunking strategy with its sizes and separators. A plain bean.
 */
package kd.bos.gptas.api.km.split;

import java.util.List;

import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.api.vector.EmbeddingModel;

/**
 * A mutable holder with no validation: booleans start false, ints start 0 and references start
 * null until a setter is called. KMConfigReader fills it and KMConfigService hands it out.
 * DocParser and SplitEvent carry it to parsing and splitting. KMImExportService reads only its
 * dynamic embedding model, to pick a vector store. Setters keep the references they are given, and
 * getters return them unchanged.
 */
public class SplitConfig {
    private String formId;
    /**
     * Model used to choose the vector store in KMImExportService.getStore. It stays null if the
     * reader never sets it.
     */
    private DynamicEmbeddingModel dynamicEmbeddingModel;
    /**
     * Fixed enum choice held beside the dynamic model. DynamicEmbeddingModel.getByEmbeddingModel
     * maps only None and KINGDEE_EMBEDDING_NEW to instances, so nothing in this bean keeps the two
     * fields in step.
     */
    private EmbeddingModel embeddingModel;
    /**
     * Rerank switch of the entity; the number and llm type below are plain strings, stored even
     * when the switch is off.
     */
    private boolean enablererank;
    private String reranknumber;
    private String rerankllmtype;
    private boolean splitByQ;
    private boolean splitByQA;
    /**
     * Plain int that is 0 unless set. Nothing here ties it to splitByQ or splitByQA.
     */
    private int maxQ;
    private boolean enableIndex;
    private boolean enableVector;
    private boolean enableFullText;
    private boolean cleanEmailUrl;
    private boolean cleanSpecSym;
    private boolean enableOCR;
    /**
     * The list is stored by reference, so later changes the caller makes to it show through
     * getFileTypes.
     */
    private List<String> fileTypes;
    private String fileAnalysis;
    private String devideStrategy;
    private String divideWay;
    /**
     * Both strategy fields are free strings with no checked set of values.
     */
    private int chunkover;
    /**
     * Size and overlap default to 0 when unset. The bean does not check that the overlap is
     * smaller than the size.
     */
    private int chunkSize;
    private String separators;
    private boolean keepSeparator;
    /**
     * Second set of size, separators and keep flag, with the same shape as the unprefixed set. The
     * bean never chooses between the sets.
     */
    private int p_chunkSize;
    private String p_separators;
    private boolean p_keepSeparator;
    /**
     * Third parallel set. Like the p_ set, it is only stored and returned here.
     */
    private int s_chunkSize;
    private String s_separators;
    private boolean s_keepSeparator;
    /**
     * Held as a String rather than a KMType, so any value is accepted. Values written from KMType
     * come from getName(), which is the constant's name.
     */
    private String type;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public DynamicEmbeddingModel getDynamicEmbeddingModel() {
        return dynamicEmbeddingModel;
    }

    public void setDynamicEmbeddingModel(DynamicEmbeddingModel dynamicEmbeddingModel) {
        this.dynamicEmbeddingModel = dynamicEmbeddingModel;
    }

    public EmbeddingModel getEmbeddingModel() {
        return embeddingModel;
    }

    public void setEmbeddingModel(EmbeddingModel embeddingModel) {
        this.embeddingModel = embeddingModel;
    }

    public boolean isEnablererank() {
        return enablererank;
    }

    public void setEnablererank(boolean enablererank) {
        this.enablererank = enablererank;
    }

    public String getReranknumber() {
        return reranknumber;
    }

    public void setReranknumber(String reranknumber) {
        this.reranknumber = reranknumber;
    }

    public String getRerankllmtype() {
        return rerankllmtype;
    }

    public void setRerankllmtype(String rerankllmtype) {
        this.rerankllmtype = rerankllmtype;
    }

    public boolean isSplitByQ() {
        return splitByQ;
    }

    public void setSplitByQ(boolean splitByQ) {
        this.splitByQ = splitByQ;
    }

    public boolean isSplitByQA() {
        return splitByQA;
    }

    public void setSplitByQA(boolean splitByQA) {
        this.splitByQA = splitByQA;
    }

    public int getMaxQ() {
        return maxQ;
    }

    public void setMaxQ(int maxQ) {
        this.maxQ = maxQ;
    }

    public boolean isEnableIndex() {
        return enableIndex;
    }

    public void setEnableIndex(boolean enableIndex) {
        this.enableIndex = enableIndex;
    }

    public boolean isEnableVector() {
        return enableVector;
    }

    public void setEnableVector(boolean enableVector) {
        this.enableVector = enableVector;
    }

    public boolean isEnableFullText() {
        return enableFullText;
    }

    public void setEnableFullText(boolean enableFullText) {
        this.enableFullText = enableFullText;
    }

    public boolean isCleanEmailUrl() {
        return cleanEmailUrl;
    }

    public void setCleanEmailUrl(boolean cleanEmailUrl) {
        this.cleanEmailUrl = cleanEmailUrl;
    }

    public boolean isCleanSpecSym() {
        return cleanSpecSym;
    }

    public void setCleanSpecSym(boolean cleanSpecSym) {
        this.cleanSpecSym = cleanSpecSym;
    }

    public boolean isEnableOCR() {
        return enableOCR;
    }

    public void setEnableOCR(boolean enableOCR) {
        this.enableOCR = enableOCR;
    }

    public List<String> getFileTypes() {
        return fileTypes;
    }

    /**
     * No copy is made here; the getter returns this same list.
     */
    public void setFileTypes(List<String> fileTypes) {
        this.fileTypes = fileTypes;
    }

    public String getFileAnalysis() {
        return fileAnalysis;
    }

    public void setFileAnalysis(String fileAnalysis) {
        this.fileAnalysis = fileAnalysis;
    }

    public String getDevideStrategy() {
        return devideStrategy;
    }

    public void setDevideStrategy(String devideStrategy) {
        this.devideStrategy = devideStrategy;
    }

    public String getDivideWay() {
        return divideWay;
    }

    public void setDivideWay(String divideWay) {
        this.divideWay = divideWay;
    }

    public int getChunkover() {
        return chunkover;
    }

    public void setChunkover(int chunkover) {
        this.chunkover = chunkover;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public String getSeparators() {
        return separators;
    }

    public void setSeparators(String separators) {
        this.separators = separators;
    }

    public boolean isKeepSeparator() {
        return keepSeparator;
    }

    public void setKeepSeparator(boolean keepSeparator) {
        this.keepSeparator = keepSeparator;
    }

    public int getP_chunkSize() {
        return p_chunkSize;
    }

    public void setP_chunkSize(int p_chunkSize) {
        this.p_chunkSize = p_chunkSize;
    }

    public String getP_separators() {
        return p_separators;
    }

    public void setP_separators(String p_separators) {
        this.p_separators = p_separators;
    }

    public boolean isP_keepSeparator() {
        return p_keepSeparator;
    }

    public void setP_keepSeparator(boolean p_keepSeparator) {
        this.p_keepSeparator = p_keepSeparator;
    }

    public int getS_chunkSize() {
        return s_chunkSize;
    }

    public void setS_chunkSize(int s_chunkSize) {
        this.s_chunkSize = s_chunkSize;
    }

    public String getS_separators() {
        return s_separators;
    }

    public void setS_separators(String s_separators) {
        this.s_separators = s_separators;
    }

    public boolean isS_keepSeparator() {
        return s_keepSeparator;
    }

    public void setS_keepSeparator(boolean s_keepSeparator) {
        this.s_keepSeparator = s_keepSeparator;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
