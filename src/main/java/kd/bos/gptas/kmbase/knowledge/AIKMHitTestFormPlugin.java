/*
 * Runs a recall test against knowledge bases, noun libraries or a single entity and lists the
 * matching chunks with their scores. The custom parameter source (entity, km or nm) decides which
 * scope fields are shown, what is preset from the opener's ids, which fields are validated and
 * which retrieval path is called. afterCreateNewData fills the rerank model list and the scope
 * fields, and afterBindData then hides the options that do not apply. The hittest button validates
 * the inputs, retrieves and rebuilds the result entry. The btn_filter button narrows the shown
 * rows by text and minimum score.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.form.control.Button;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.VectorService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.GptasException;
import kd.bos.gptas.servicehelper.AIServiceProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AIKMHitTestFormPlugin extends AbstractFormPlugin {

    private final static Logger log = LoggerFactory.getLogger(AIKMHitTestFormPlugin.class);

    private static final String SYSTEM_TYPE = "ai-km";

    /**
     * Both buttons are dispatched by key in click.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册事件
        addClickListeners("hittest", "btn_filter");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化重排序模型下拉框
        List<Map<String, Object>> rerankList = getRerankListFromAI();
        if (rerankList != null) {// 如果获取的AI未成功，则使用默认的下拉项
            ComboEdit reranklist = this.getControl("rerankmodel");
            // Each rerank model's number is used as both the item value and the item id, and its
            // name becomes the caption.
            List<ComboItem> comboItems = new ArrayList<>(rerankList.size());
            for (Map<String, Object> re : rerankList) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue((String)re.get("number"));
                comboItem.setId((String)re.get("number"));
                comboItem.setCaption(new LocaleString((String)re.get("name")));
                comboItems.add(comboItem);
            }
            reranklist.setComboItems(comboItems);
            // The first model becomes the default; an empty list leaves the combo with no items
            // and no value.
            if (!rerankList.isEmpty()) {
                this.getModel().setValue("rerankmodel", rerankList.get(0).get("number"));
            }
        }
        // 检索配置初始化
        Object source = getView().getFormShowParameter().getCustomParam("source");
        if ("entity".equals(source)) {
            // Entity scope hides the knowledge and noun pickers and turns reranking off.
            this.getView().setVisible(false, new String[] {"knowledges", "nouns", "retrievalnoun"});
            this.getModel().setValue("rerank", false);
            Object entityId = this.getView().getFormShowParameter().getCustomParam("entityid");
            // A String entity id is loaded from the bos_entityobject cache and the first object is
            // preset; if nothing loads, get() throws NoSuchElementException.
            if (entityId instanceof String) {
                Map<Object, DynamicObject> dynamicObjectMap =
                    BusinessDataReader.loadFromCache(new Object[] {entityId}, EntityMetadataCache.getDataEntityType("bos_entityobject"));
                this.getModel().setValue("entityids", dynamicObjectMap.values().stream().findFirst().get());
            }
        } else {
            if ("km".equals(source)) {
                this.getView().setVisible(false, new String[] {"entityids", "nouns", "retrievalnoun"});
            } else if ("nm".equals(source)) {
                // Noun scope fixes the strategy to NOUN, locks that field and turns reranking off.
                this.getView().setVisible(false, new String[] {"entityids", "knowledges", "retrievalstrategy"});
                this.getModel().setValue("retrievalstrategy", "NOUN");
                this.getModel().setValue("rerank", false);
                this.getView().setEnable(false, new String[] {"retrievalstrategy"});
            }
            Object ids = this.getView().getFormShowParameter().getCustomParam("knowledgeids");
            // The knowledgeids parameter is used only when it is a List; its ids are loaded from
            // the manager entity that matches the source, and the ids of the rows found are set as
            // the multi-select value.
            if (ids instanceof List) {
                Map<Object, DynamicObject> dynamicObjects = null;
                if ("km".equals(source)) {
                    dynamicObjects = BusinessDataReader.loadFromCache(((List)ids).toArray(), EntityMetadataCache.getDataEntityType("aikm_knl_manager"));
                    this.getModel().setValue("knowledges", dynamicObjects.keySet().toArray());
                } else if ("nm".equals(source)) {
                    dynamicObjects = BusinessDataReader.loadFromCache(((List)ids).toArray(), EntityMetadataCache.getDataEntityType("aikm_nounknl_manager"));
                    this.getModel().setValue("nouns", dynamicObjects.keySet().toArray());
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // After binding, entity scope also hides the rerank and strategy fields, and noun scope
        // hides the rerank fields.
        Object source = getView().getFormShowParameter().getCustomParam("source");
        if ("entity".equals(source)) {
            this.getView().setVisible(false, new String[] {"rerank", "rerankmodel", "retrievalstrategy", "retrievalnoun"});
        } else if ("nm".equals(source)) {
            this.getView().setVisible(false, new String[] {"rerank", "rerankmodel"});
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            String key = ((Button)source).getKey();
            switch (key) {
                // Validation runs first, and only the question text is passed on; every other
                // option is read from the model during retrieval.
                case "hittest": {// 召回测试
                    if (!validate()) { // 参数校验
                        return;
                    }
                    // 查询——向量检索
                    String retrieveQues = (String)this.getModel().getValue("retrievalques");
                    retrieve(retrieveQues);
                    break;
                }
                case "btn_filter":// 过滤
                    filter();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 从AI中获取重排序模型列表
     */
    private List<Map<String, Object>> getRerankListFromAI() {
        try {
            // Any failure of the remote call is swallowed and null is returned, so the caller
            // keeps the combo items the form already has.
            return (List<Map<String, Object>>) AIServiceProxy.invokeAICCServiceMethod("AiccService", "getRerankList");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The checks run in order and stop at the first failure, showing a single tip.
     */
    private boolean validate() {
        // 1.检索问题非空
        String retrieveQues = (String)this.getModel().getValue("retrievalques");
        if (StringUtils.isBlank(retrieveQues)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请输入检索问题。", "AIKMHitTestFormPlugin_1", SYSTEM_TYPE));
            return false;
        }
        // 2.测试范围至少有一个非空
        Object source = getView().getFormShowParameter().getCustomParam("source");
        // Entity scope needs one entity; every other source needs at least one selected knowledge
        // base or noun library, and an unknown source always fails here.
        if ("entity".equals(source)) {
            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("entityids");
            if (dynamicObject == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择测试范围。", "AIKMHitTestFormPlugin_2", SYSTEM_TYPE));
                return false;
            }
        } else {
            DynamicObjectCollection dynamicObjects = null;
            if ("km".equals(source)) {
                dynamicObjects = (DynamicObjectCollection)this.getModel().getValue("knowledges");
            } else if ("nm".equals(source)) {
                dynamicObjects = (DynamicObjectCollection)this.getModel().getValue("nouns");
            }
            if (dynamicObjects == null || dynamicObjects.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择测试范围。", "AIKMHitTestFormPlugin_2", SYSTEM_TYPE));
                return false;
            }
        }
        // 3.是否重排序非空时判断
        boolean enableRerank = (boolean)this.getModel().getValue("rerank");
        if (enableRerank) {
            String rerankModel = (String)this.getModel().getValue("rerankmodel");
            if (StringUtils.isBlank(rerankModel)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择重排模型。", "AIKMHitTestFormPlugin_3", SYSTEM_TYPE));
                return false;
            }
        }
        return true;
    }

    /**
     * 单条数据检索
     *
     * @param retrieveText 检索文本
     */
    private void retrieve(String retrieveText) {
        // 召回测试
        Object source = getView().getFormShowParameter().getCustomParam("source");
        // The recall count is truncated to an int, so 5.9 becomes 5.
        int recallCount = ((BigDecimal)this.getModel().getValue("recallcount")).intValue();
        List<VectorResult> vectorResult;
        try {
            // Entity scope looks up the split config for the entity number to get its embedding
            // model, then searches that one entity.
            if ("entity".equals(source)) {
                DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("entityids");
                String entityNumber = dynamicObject.getString("number");
                SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityNumber);
                VectorService vectorService = VectorService.create(splitConfig.getDynamicEmbeddingModel());
                List<String> entityIds = new ArrayList<>();
                entityIds.add(entityNumber);
                vectorResult = vectorService.search(entityIds, retrieveText, recallCount);
            } else {
                vectorResult = retrieval(source, retrieveText, recallCount);
            }
        } catch (Exception ex) {
            log.error("retrieve error", ex);
            this.getView().showMessage(ex.getMessage());
            this.getModel().deleteEntryData("entryentity");
            return;
        }
        fillCardEntry(vectorResult);
    }

    /**
     * Collects the ids of the selected knowledge bases or noun libraries and runs the remote
     * retrieval for them; any other source throws a GptasException, which retrieve catches.
     */
    private List<VectorResult> retrieval(Object source, String retrieveText, int recallCount) {
        List<Long> knowledgeIds = new ArrayList<>();
        MulBasedataDynamicObjectCollection dynamicObjectCollection;
        if ("km".equals(source)) {
            dynamicObjectCollection = (MulBasedataDynamicObjectCollection)this.getModel().getValue("knowledges");
        } else if ("nm".equals(source)) {
            dynamicObjectCollection = (MulBasedataDynamicObjectCollection)this.getModel().getValue("nouns");
        } else {
            throw new GptasException(GptasErrorCode.INVALID_PARAMETER, "Unsupported knowledge type: " + source);
        }
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // Each multi-select row holds the picked record in fbasedataid, and that record's id
            // is collected.
            Long id = (Long)((DynamicObject)dynamicObject.get("fbasedataid")).get("id");
            knowledgeIds.add(id);
        }
        // Threshold, rerank flag and model are passed through to the remote service along with the
        // count.
        float threshold = ((BigDecimal)this.getModel().getValue("threshold")).floatValue();
        Boolean rerank = (Boolean)this.getModel().getValue("rerank");
        Object rerankModel = this.getModel().getValue("rerankmodel");
        // Noun scope takes its strategy from retrievalnoun and calls AINMService; knowledge scope
        // uses retrievalstrategy and AIKMService. The argument order must match the remote
        // retrieval method.
        if ("nm".equals(source)) {
            String retrievalStrategy = (String)this.getModel().getValue("retrievalnoun");
            return (List<VectorResult>) DispatchServiceHelper.invokeBizService("ai", "aikm", "AINMService", "retrieval",
                new Object[] {retrieveText, knowledgeIds, retrievalStrategy, recallCount, threshold, rerank, rerankModel});
        } else {
            String retrievalStrategy = (String)this.getModel().getValue("retrievalstrategy");
            return (List<VectorResult>) DispatchServiceHelper.invokeBizService("ai", "aikm", "AIKMService", "retrieval",
                new Object[] {retrieveText, knowledgeIds, retrievalStrategy, recallCount, threshold, rerank, rerankModel});
        }
    }

    /**
     * 召回测试结果展示
     */
    public void fillCardEntry(List<VectorResult> result) {
        // Previous rows are removed first, so an empty result leaves an empty entry.
        this.getModel().deleteEntryData("entryentity");
        int row = 0;
        Object source = getView().getFormShowParameter().getCustomParam("source");
        float threshold = ((BigDecimal)this.getModel().getValue("threshold")).floatValue();
        log.info("fillCardEntry result before filter and sort {}", SerializationUtils.toJsonString(result));
        // A threshold of 0 skips both the filtering and the sorting, so rows keep the service's
        // order. L2 scores are compared as 1 minus the score: a score of 0.3 becomes 0.7 and
        // passes a threshold of 0.6. COSINE scores are compared as they are, and other types
        // always pass. The survivors are sorted by that compared score (raw for other types) in
        // descending order.
        if (threshold != 0) {
            result = result.stream().filter(vectorResult -> {
                String similarityType = vectorResult.getSimilarityType();
                if ("L2".equals(similarityType)) {
                    return (1 - vectorResult.getScore()) >= threshold;
                } else if ("COSINE".equals(similarityType)) {
                    return vectorResult.getScore() >= threshold;
                } else {
                    return true;
                }
            }).sorted(Comparator.comparing((VectorResult vectorResult) -> "L2".equals(vectorResult.getSimilarityType())
                ? 1 - vectorResult.getScore() : vectorResult.getScore()).reversed()).collect(Collectors.toList());
        }
        if (result.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("检索结果为空。", "AIKMHitTestFormPlugin_4", SYSTEM_TYPE));
            return;
        }
        // All rows are created in one call and then filled by index through the row counter.
        this.getModel().batchCreateNewEntryRow("entryentity", result.size());
        for (VectorResult vectorResult : result) {
            Chunk chunk = vectorResult.getChunk();
            String similarityType = vectorResult.getSimilarityType();
            this.getModel().setValue("knlname", chunk.getKnowledgeName(), row);
            this.getModel().setValue("segseq", chunk.getChunkSeq(), row);
            // The shown score uses the same conversion as the filter, and unknown similarity types
            // show 0.
            float actualScore;
            if ("L2".equals(similarityType)) {
                actualScore = (1 - vectorResult.getScore());
            } else if ("COSINE".equals(similarityType)) {
                actualScore = vectorResult.getScore();
            } else {
                actualScore = 0;
            }
            this.getModel().setValue("matchscore", actualScore, row);
            // Extended content is preferred when it is not blank; otherwise the plain chunk
            // content is shown.
            String content = chunk.getExtendContent();
            this.getModel().setValue("content", StringUtils.isNotBlank(content) ? content : chunk.getContent(), row);
            // 归属知识库
            String entityNumber = chunk.getEntityId();
            Map<Object, DynamicObject> dynamicObjMap =
                BusinessDataReader.loadFromCache(new Object[] {entityNumber}, EntityMetadataCache.getDataEntityType("bos_entityobject"));
            if (dynamicObjMap.size() == 1) {
                DynamicObject dynamicObj = dynamicObjMap.values().stream().findFirst().get();
                // For km and nm, the entity's dentityid is matched against the noun entity, or
                // against the knowledge or Q&A entity, of the manager records. The first match
                // names the row, and with no match the cell stays blank.
                if ("km".equals(source) || "nm".equals(source)) {
                    String entityId = dynamicObj.getString("dentityid");
                    Map<Object, DynamicObject> knowledgeMap;
                    if ("nm".equals(source)) {
                        knowledgeMap = BusinessDataReader.loadFromCache(
                            "aikm_nounknl_manager", new QFilter[] {new QFilter("nounentityid", "=", entityId)});
                    } else {
                        knowledgeMap = BusinessDataReader.loadFromCache(
                            "aikm_knl_manager", new QFilter[] {new QFilter("kmentityid", "=", entityId)
                                .or(new QFilter("kmqaentityid", "=", entityId))});
                    }
                    DynamicObject belongKnl = knowledgeMap.values().stream().findFirst().orElse(null);
                    if (belongKnl != null) {
                        this.getModel().setValue("belongknl", ((ILocaleString)belongKnl.get("name")).getLocaleValue(), row);
                    }
                } else if ("entity".equals(source)) {
                    this.getModel().setValue("belongknl", ((ILocaleString)dynamicObj.get("name")).getLocaleValue(), row);
                }
            }
            row++;
        }
        // The entry is refreshed once, after all rows are filled.
        this.getView().updateView("entryentity");
    }

    /**
     * 过滤
     */
    private void filter() {
        // Rows are kept when their content is like the search text and their matchscore is at
        // least the given minimum, and the entry is then refreshed.
        float minScore = ((BigDecimal)this.getModel().getValue("minscore")).floatValue();
        String searchContent = (String)this.getModel().getValue("serachcontent");
        EntryQueryParam entryQueryParam = new EntryQueryParam();
        List<EntryFilterItemInfo> filterItems = new ArrayList<>(3);
        filterItems.add(new EntryFilterItemInfo("content", searchContent, CompareTypeEnum.LIKE.getId()));
        filterItems.add(new EntryFilterItemInfo("matchscore", minScore, CompareTypeEnum.GREATEROREQUAL.getId()));
        entryQueryParam.setFilterItems(filterItems);
        this.getModel().filterEntry("entryentity", entryQueryParam);
        this.getView().updateView("entryentity");
    }

}
