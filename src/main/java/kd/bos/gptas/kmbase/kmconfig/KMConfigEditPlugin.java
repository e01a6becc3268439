/*
 * Backs the edit form of a knowledge-base configuration. It restricts two pickers, fills option
 * lists, keeps dependent fields in step as the user edits, checks the record before saving, and
 * rebuilds a card entry that offers two or three chunking strategies. The model fields
 * devidestrategy, enableocr, fileanalysis and the entry entryentity are the shared state.
 * registerListener wires the controls. beforeBindData fills the combos and afterBindData applies
 * the launch parameters and builds the cards. After that, propertyChanged, entryRowClick,
 * beforeClick and the operation hooks react to user actions.
 */
package kd.bos.gptas.kmbase.kmconfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.gptas.entity.KMEntityType;
import kd.bos.gptas.kmbase.service.OCRService;
import kd.bos.gptas.servicehelper.AIServiceProxy;
import kd.bos.gptas.utils.IFrameUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 表单插件传参： entityNumber：表单编码 lockdesc：描述是否锁定编辑
 */
public class KMConfigEditPlugin extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * Used only to log the failure of the rerank-list service call.
     */
    private static final Log log = LogFactory.getLog(KMConfigEditPlugin.class);
    // 多语资源
    private static final String BOS_GPTAS_KM = "bos-gptas-km";

    // 实体标识
    private static final String ENTITY_KM_CONFIG = "bos_knl_kmconfig";
    //ai助手applicationId
    private static final String APPID_GAI = "3ACHGCGWU9MJ";

    // 按钮标识
    private static final String BTN_SAVE = "btnok";
    // 字段标识
    private static final String FIELD_ENABLE_OCR = "enableocr";
    /**
     * Card entry key; each row is one chunking strategy card and carries its picture in the
     * imageap field.
     */
    private static final String ENTRYENTITY = "entryentity";

    // 图片地址
    private static final String IMAGE_URL_GENERAL = "/kingdee/gptas/images/pc/general.png";
    /**
     * Picture for the second card, which is present in both the two-card and three-card layouts.
     */
    private static final String IMAGE_URL_P_SON = "/kingdee/gptas/images/pc/p_son.png";
    /**
     * Picture for the third card, used only when loadCardEntry builds three rows.
     */
    private static final String IMAGE_URL_LEVEL = "/kingdee/gptas/images/pc/level.png";

    // 表单标识
    private static final String FORMCUSTOMERID = "2255922094179100672";

    /**
     * Registers the pickers for kmformid and modeltype, routes clicks on btnok to beforeClick, and
     * routes card clicks to entryRowClick.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit kmformid = (BasedataEdit) getControl("kmformid");
        kmformid.addBeforeF7SelectListener(evt -> {
            // F7类型区分，基础资料编码显示不同
            evt.getFormShowParameter().setCustomParam("modeltype", "KMModel");
            List<QFilter> qFilters = new ArrayList<>(16);
            // Leaves out forms whose business app number is tpl.
            qFilters.add(new QFilter("bizappid.number", "!=","tpl"));//过滤掉模板应用下的表单
            evt.setCustomQFilters(qFilters);
        });


        addClickListeners(BTN_SAVE);
        CardEntry cardEntry = (CardEntry)this.getControl(ENTRYENTITY);
        // Row clicks are turned into a devidestrategy value by entryRowClick.
        cardEntry.addRowClickListener(this);
        // 模型仅过滤嵌入模型
        BasedataEdit modetype = (BasedataEdit) getControl("modeltype");
        modetype.addBeforeF7SelectListener(evt -> {
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            formShowParameter.setShowApproved(false);
            // Only models whose embeddingconfig is set and non-zero are offered, so the chosen
            // model can be used by DynamicEmbeddingModel later.
            QFilter qFilter = new QFilter("embeddingconfig", "is not null", "1")
                .and(new QFilter("embeddingconfig", "!=", 0));
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        });

    }

    /**
     * Fills combo options before values are bound, so that stored values find matching items.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 索引选项读取
        List<ComboItem> embedingList = getEmbedingList();
        // getEmbedingList returns null here, so the indexmethod combo keeps the items it was
        // designed with.
        if (embedingList != null) {
            ComboEdit findexmethod = (ComboEdit) getControl("indexmethod");
            findexmethod.setComboItems(embedingList);
        }
        // The fileanalysis options are fetched from the remote service each time the form binds
        // data.
        List<ComboItem> fileAnalysisList = this.getFileAnalysisList();
        ComboEdit fileAnalysis = (ComboEdit) getControl("fileanalysis");
        fileAnalysis.setComboItems(fileAnalysisList);
    }

    /**
     * Maps card index to strategy: 0 is general, 1 is pson and 2 is level. The value is written
     * only when it differs, which avoids an extra property change. The generaldevideconfig label
     * text is changed only for rows 0 and 2; row 1 leaves the label as it was.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        Object oldValue = getModel().getValue("devidestrategy");
        if(row==0 ){
            if(!"general".equals(oldValue)){
                getModel().setValue("devidestrategy", "general");
                Label label = (Label) getControl("generaldevideconfig");
                label.setText(ResManager.loadKDString("通用分块设置", "KMConfigEditPlugin_11", BOS_GPTAS_KM));
            }
        }else if(row==1){
            if(!"pson".equals(oldValue)){
                getModel().setValue("devidestrategy", "pson");
            }
        }else if(row==2){
            if(!"level".equals(oldValue)){
                getModel().setValue("devidestrategy", "level");
                Label label = (Label) getControl("generaldevideconfig");
                label.setText(ResManager.loadKDString("层级分块设置（默认按文档章节分块，如下为分层分块异常的兜底分块策略）",
                    "KMConfigEditPlugin_12",
                    BOS_GPTAS_KM));

            }
        }
    }

    /**
     * Reads the rerank options cached as JSON under rerank_list. When nothing is cached it returns
     * an empty list, so the reranknumber lookup in propertyChanged finds no match and does
     * nothing.
     */
    private List<Map<String, Object>> getRerankList() {
        IPageCache pageCache = this.getPageCache();
        String json = pageCache.get("rerank_list");
        if (StringUtils.isNotBlank(json)) {
            return SerializationUtils.fromJsonString(json, List.class);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Any exception is logged and turned into null, so callers must handle a null list.
     */
    private List<Map<String, Object>> getRerankListFromAI() {
        try {
            return (List<Map<String, Object>>)AIServiceProxy.invokeAICCServiceMethod("AiccService", "getRerankList");
        } catch (Exception ex) {
            log.error(ex);
            return null;
        }
    }


    private List<ComboItem> getEmbedingList() {
        return null;
    }

    /**
     * Each service entry maps number to the item value and name to the caption. String.valueOf
     * makes a missing name show as the text null.
     */
    private List<ComboItem> getFileAnalysisList() {
        List<Map<String, Object>> list = (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("ai", "aicc",
            "AiccService", "getDocParseList");
        List<ComboItem> comboItemList = new ArrayList<>(16);
        for (Map<String, Object> map : list) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue((String)map.get("number"));
            comboItem.setCaption(new LocaleString(String.valueOf(map.get("name"))));
            comboItemList.add(comboItem);
        }
        return comboItemList;
    }

    /**
     * Applies the entityNumber and lockdesc launch parameters, sets maxq editability, fills in a
     * missing model, and builds the strategy cards.
     */
    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object entityNumber = fsp.getCustomParam("entityNumber");
        Boolean lockdesc = (Boolean)fsp.getCustomParam("lockdesc");
        // Comparing through Boolean.TRUE means a missing lockdesc parameter leaves description
        // editable.
        if (Boolean.TRUE.equals(lockdesc)) {
            this.getView().setEnable(Boolean.FALSE, "description");
        }
        // When a form code is passed in, kmformid is fixed to that value and cannot be changed.
        if (null != entityNumber && !StringUtils.isBlank(entityNumber.toString())) {
            // 传入了表单编码时，锁定表单编码字段并带入该值
            this.getView().setEnable(Boolean.FALSE, "kmformid");
            this.getModel().setValue("kmformid", entityNumber);
            // 查询知识库是否有已完结的数据
            DynamicObject data = QueryServiceHelper.queryOne(entityNumber.toString(), "id",
                new QFilter[] {new QFilter("status", "=", "C")});
            if (data != null) {
                // 已完结的不让改了，包含了索引方式，模型，向量
                this.getView().setEnable(Boolean.FALSE, "indexmethod", "modeltype", "vector", "es");
            }
        } else {
            // 编辑时，设置表单编码字段为可用
            super.getView().setEnable(Boolean.TRUE, "kmformid");
        }

        // maxq is editable exactly when enableindex is true.
        toggleMaxQEnable();
        // 兼容升级：模型为空时按索引方式编码回填模型
        Object modelType = getModel().getValue("modeltype");
        // Records that have an indexmethod but no modeltype get the model whose number equals the
        // indexmethod value.
        if (modelType == null) {
            String indexMethod = (String)getModel().getValue("indexmethod");
            if (indexMethod != null) {
                getModel().setItemValueByNumber("modeltype", indexMethod, 0, 0, false);
            }
        }

        //视觉解析，启用了OCR的可以编辑分块，上方图标选中状态
        Object fileAnalysis = getModel().getValue("fileanalysis");
        // Casts straight to boolean, so enableocr must hold a value.
        boolean  enableOcr = (boolean) getModel().getValue(FIELD_ENABLE_OCR);
        // Three cards only when OCR is on and fileanalysis is one of the two vision parse values;
        // otherwise two.
        if (enableOcr
            && ("KINGDEE_DOCPARSE_KDVISION_V1".equals(fileAnalysis) || "KINGDEE_DOCPARSE_KDVISION_V2".equals(fileAnalysis))) {
            loadCardEntry(true);
        }else{
            loadCardEntry(false);
        }
    }

    /**
     * Enables reranknumber to follow enablererank. When enabled it builds combo items from the
     * list and uses number as both value and id, so rerankList must not be null. When disabled it
     * clears both rerank fields.
     */
    private void toggleRerankEnable(List<Map<String, Object>> rerankList) {
        boolean value = (Boolean)getModel().getValue("enablererank");
        this.getView().setEnable(value, "reranknumber");
        if (value) {
            List<ComboItem> comboItems = new ArrayList<>(rerankList.size());
            for (Map<String, Object> re : rerankList) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue((String)re.get("number"));
                comboItem.setId((String)re.get("number"));
                comboItem.setCaption(new LocaleString((String)re.get("name")));
                comboItems.add(comboItem);
            }
            ComboEdit comboEdit = (ComboEdit)this.getView().getControl("reranknumber");
            comboEdit.setComboItems(comboItems);
        } else {
            this.getModel().setValue("reranknumber", "");
            this.getModel().setValue("rerankllmtype", "");
        }
    }

    /**
     * Several cases chain: changing modeltype sets indexmethod, which can shrink chunksize, which
     * in turn recomputes maxq.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        switch (propName) {
            case ("kmformid"):
                // Defaults from the picked form apply only while creating a record; editing an
                // existing one keeps its saved values.
                if (this.getView().getFormShowParameter().getStatus() != OperationStatus.ADDNEW) {
                    break;
                }
                DynamicObject kmformid = (DynamicObject)this.getModel().getValue("kmformid");
                if (kmformid != null) {
                    getModel().setValue("number", kmformid.getString("number"));
                    getModel().setValue("name", kmformid.getString("name"));

                    // 知识库类型，知识问答
                    this.getModel().setItemValueByNumber("type", "knowledge_qa");
                    // 对类型强转
                    KMEntityType entityType =
                        (KMEntityType)EntityMetadataCache.getDataEntityType(kmformid.getString("number"));
                    this.getModel().setValue("chunksize", entityType.getChunkLength());
                    this.getModel().setValue("chunkoverlap", entityType.getOverLap());
                    this.getModel().setValue("separators", entityType.getSeparator());
                }
                break;

            // Caps chunksize at the model dimension. For example, dimension 768 and chunksize 1000
            // set chunksize to 768; chunksize 500 stays. This reads modeltype, so while no model is
            // picked nothing is capped.
            case ("indexmethod"):
                Integer chunksize = (Integer)this.getModel().getValue("chunksize");
                String indexMethod = (String)this.getModel().getValue("indexmethod");
                DynamicObject modelType = (DynamicObject)this.getModel().getValue("modeltype");
                if (StringUtils.isNotBlank(indexMethod) && modelType != null) {
                    DynamicEmbeddingModel dynamicEmbeddingModel = new DynamicEmbeddingModel(modelType.getPkValue());
                    int dimension =dynamicEmbeddingModel.getDimension();
                    // 索引方式切换后，如果chunksize大于最大向量，那么向量是向量长度
                    if (dimension < chunksize) {
                        this.getModel().setValue("chunksize", dimension);
                    }
                }
                break;

            // Copies llmType from the cached rerank entry whose number matches. If no entry
            // matches, rerankllmtype is left unchanged.
            case ("reranknumber"):
                List<Map<String, Object>> rerankList = getRerankList();
                Object value = getModel().getValue("reranknumber");
                Optional<Map<String, Object>> optionalMap =
                    rerankList.stream().filter(v -> value.equals(v.get("number"))).findFirst();
                if (optionalMap.isPresent()) {
                    Map<String, Object> objectMap = optionalMap.get();
                    getModel().setValue("rerankllmtype", objectMap.get("llmType"));
                }
                break;

            case ("enableindex"):
                toggleMaxQEnable();
                break;

            // maxq is the number of index spans that fit in a chunk: ceil(chunksize / indexspan),
            // with a span of 100 when the parameter is unset or 0. For example, chunksize 450
            // gives ceil(4.5) = 5, and a null chunksize gives 0.
            case ("chunksize"):
                //问题不是个数，是可以拆分的片段数
                if (getModel().getValue("enableindex") == Boolean.TRUE) {
                    Integer indexSpan = (Integer)getAppParamValue(APPID_GAI, "indexspan");
                    if (indexSpan == null || indexSpan == 0) {
                        indexSpan = 100;
                    }
                    Integer chunkSize = (Integer)getModel().getValue("chunksize");
                    if (chunkSize == null) {
                        chunkSize = 0;
                    }
                    getModel().setValue("maxq", Math.ceil((double)chunkSize / indexSpan));
                }
                break;

            // Mirrors the model number into indexmethod, which triggers the indexmethod case
            // above.
            case ("modeltype"):
                DynamicObject modeltype = (DynamicObject)this.getModel().getValue("modeltype");
                if (modeltype != null) {
                    this.getModel().setValue("indexmethod", modeltype.getString("number"));
                }
                break;

            case (FIELD_ENABLE_OCR):
                // Takes the new value from the change set, so the decision uses the value just
                // entered.
                boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
                //选择ocr，判断视觉解析类型
                if (newValue) {
                    String fileAnalysis = (String) getModel().getValue("fileanalysis");
                    if ("KINGDEE_DOCPARSE_KDVISION_V1".equals(fileAnalysis) || "KINGDEE_DOCPARSE_KDVISION_V2".equals(fileAnalysis)) {
                        loadCardEntry(true);
                    }else{
                        loadCardEntry(false);
                    }
                }else{
                    loadCardEntry(false);
                }
                break;

            // Uses the new parse value together with the current OCR flag; the same rule as
            // enableocr decides between three and two cards.
            case ("fileanalysis"):
                //选择ocr，判断视觉解析类型
                String newFileAnalysis = (String) e.getChangeSet()[0].getNewValue();
                boolean enableOcr = (boolean)getModel().getValue(FIELD_ENABLE_OCR);
                if (("KINGDEE_DOCPARSE_KDVISION_V1".equals(newFileAnalysis) || "KINGDEE_DOCPARSE_KDVISION_V2".equals(newFileAnalysis)) && enableOcr) {
                    loadCardEntry(true);
                }else{
                    loadCardEntry(false);
                }
                break;
            // The rerank switch fetches the rerank models, caches them for the reranknumber case
            // and fills the reranknumber combo (an empty list when the fetch failed).
            case ("enablererank"):
                List<Map<String, Object>> rerankModels = Optional.ofNullable(getRerankListFromAI()).orElse(Collections.emptyList());
                getPageCache().put("rerank_list", SerializationUtils.toJsonString(rerankModels));
                toggleRerankEnable(rerankModels);
                break;

            default:
                break;

        }

    }
    /**
     * Loads the app's parameters for the current org, using a fixed view type, from the parameter
     * cache. A blank or missing value comes back as null, so callers can apply their default.
     */
    private static Object getAppParamValue(String bizAppId, String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId(bizAppId); // appId为应用编号，多组织应用可根据业务情况输入组织id
        appParam.setOrgId(RequestContext.get().getOrgId());
        appParam.setViewType("15");
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        Object paramValue = paramMap.get(key);
        if (StringUtils.isBlank(paramValue)) {
            // 未配置时返回null，由调用方使用默认值
            return null;
        }
        return paramValue;
    }

    /**
     * 启用索引事件处理
     */
    private void toggleMaxQEnable() {
        //自动索引关联问题
        Boolean enableindex = (Boolean)getModel().getValue("enableindex");
        // A null enableindex value is passed straight to setEnable.
        this.getView().setEnable(enableindex, "maxq");
    }

    /**
     * Runs checks only for the save operation; each failed check shows a tip and cancels the save.
     * Most checks return at once. The duplicate check and the two store-support checks cancel
     * without returning, so later checks still run and may show a further tip.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operation = (FormOperate)args.getSource();
        String operateKey = operation.getOperateKey();

        if ("save".equals(operateKey)) {
            Object id = null;
            // The primary key exists only when not adding, and it keeps the duplicate check from
            // matching this record itself; for a new record it stays null.
            if (((BillView)this.getView()).getStatus() != OperationStatus.ADDNEW) {
                id = ((BillShowParameter)this.getView().getFormShowParameter()).getPkId();
            }
            // 知识库编码不能为空
            DynamicObject data = (DynamicObject)this.getModel().getValue("kmformid");

            if (null == data) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("知识库编码不能为空。", "KMConfigEditPlugin_1", BOS_GPTAS_KM));
                args.setCancel(true);
                return;
            }
            Boolean q = (Boolean)getModel().getValue("q");
            Boolean qa = (Boolean)getModel().getValue("qa");
            // Unboxes q and qa, so both fields must hold a value; at least one of them must be
            // true.
            if (q.equals(Boolean.FALSE) && qa.equals(Boolean.FALSE)) {
                this.getView().showTipNotification(ResManager.loadKDString("QA向量范围至少选择一个。", "KMConfigEditPlugin_13", BOS_GPTAS_KM));
                args.setCancel(true);
                return;
            }
            Boolean vector = (Boolean)getModel().getValue("vector");
            String indexMethod = (String)getModel().getValue("indexmethod");
            // Chunk length is checked against the model's max tokens. s_chunksize is used for the
            // pson strategy and chunksize for any other. For example, a max token of 512 and
            // s_chunksize 600 on pson cancel the save and put 512 in the message.
            if (vector.equals(Boolean.TRUE) && StringUtils.isNotBlank(indexMethod)) {
                Integer chunksize = (Integer)this.getModel().getValue("chunksize");
                //父子分块，取子块长度
                String dividestrategy = (String) this.getModel().getValue("devidestrategy");
                if ("pson".equals(dividestrategy)){
                    chunksize = (Integer) this.getModel().getValue("s_chunksize");
                }
                DynamicObject modeltype = (DynamicObject)this.getModel().getValue("modeltype");
                DynamicEmbeddingModel dynamicEmbeddingModel = new DynamicEmbeddingModel(modeltype.getPkValue());
                int maxToken =dynamicEmbeddingModel.getMaxToken();

                if (maxToken < chunksize) {
                    this.getView()
                        .showTipNotification(String.format(
                            ResManager.loadKDString("分块长度不能超过向量模型的最大字符字数，请检查。最大字符数:%s", "KMConfigEditPlugin_3", BOS_GPTAS_KM),
                            maxToken));
                    args.setCancel(true);
                    return;
                }
            }
            // 该知识库配置已经存在，不能再次添加
            Map<Object, DynamicObject> map =
                BusinessDataReader.loadFromCache(ENTITY_KM_CONFIG, new QFilter[] {
                    new QFilter("kmformid", "=", data.getString("id")), new QFilter("id", "!=", id)});
            if (!map.isEmpty()) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("知识库配置已经存在，请检查。", "KMConfigEditPlugin_0", BOS_GPTAS_KM));
                args.setCancel(true);
            }
            // 单篇最大关联问题数
            if (getModel().getValue("enableindex") == Boolean.TRUE) {
                int maxQ = getMaxQ();
                BigDecimal currentQ = (BigDecimal)getModel().getValue("maxq");
                if (currentQ.intValue() > maxQ) {
                    this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("关联问题上限不能超过%s，请检查。", "KMConfigEditPlugin_4", BOS_GPTAS_KM), maxQ));
                    args.setCancel(true);
                    return;
                }
                if(currentQ.intValue()==0){
                    this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("关联问题上限不能为0，请检查。", "KMConfigEditPlugin_6", BOS_GPTAS_KM), maxQ));
                    args.setCancel(true);
                    return;
                }
            }
            //至少选择一个索引类型
            Boolean es = (Boolean) getModel().getValue("es");
            if(es.equals(Boolean.FALSE) && vector.equals(Boolean.FALSE)){
                this.getView().showTipNotification(ResManager.loadKDString("检索策略至少选择一个。", "KMConfigEditPlugin_5", BOS_GPTAS_KM));
                args.setCancel(true);
                return;
            }
            // 向量服务校验
            VectorStoreService vectorStoreService = getVectorStoreService();
            if (vectorStoreService == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前系统未配置向量库，请检查。", "KMConfigEditPlugin_9", BOS_GPTAS_KM));
                args.setCancel(true);
                return;
            }
            // Each retrieval switch that is on must be supported by the configured store.
            if(vector && !vectorStoreService.supportVector()){
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前系统未配置向量库，请检查。", "KMConfigEditPlugin_9", BOS_GPTAS_KM));
                args.setCancel(true);
            }
            if(es && !vectorStoreService.supportFullText()){
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前系统未配置全文检索，请检查。", "KMConfigEditPlugin_10", BOS_GPTAS_KM));
                args.setCancel(true);
            }
            // Vector retrieval needs an indexmethod, which is normally filled in from modeltype.
            if (vector && StringUtils.isBlank(indexMethod)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择向量服务。", "KMConfigEditPlugin_8", BOS_GPTAS_KM));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Creates the store with DynamicEmbeddingModel.None and returns null on any exception, which
     * the save check relies on.
     */
    private VectorStoreService getVectorStoreService() {
        try {
            return VectorStoreFactory.create(DynamicEmbeddingModel.None);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the same formula as the chunksize case in propertyChanged, so the two must change
     * together. It always uses chunksize, whatever the chunking strategy.
     */
    private int getMaxQ() {
        Integer value = (Integer)getAppParamValue(APPID_GAI, "indexspan");
        if (value == null || value == 0) {
            value = 100;
        }
        Integer chunkSize = (Integer)getModel().getValue("chunksize");
        if (chunkSize == null) {
            chunkSize = 0;
        }
        return (int)Math.ceil((double)chunkSize / value);
    }

    /**
     * After a save, rebuilds the strategy cards only if the entry came back empty, using the same
     * OCR and parse rule as afterBindData.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // 保存后，自动加载字段
        if ("save".equals(operateKey)) {
            //判断是否需要刷新一下分块
            DynamicObjectCollection entities = (DynamicObjectCollection)getModel().getValue(ENTRYENTITY);
            if (entities.isEmpty()) {
                //视觉解析，启用了OCR的可以编辑分块，上方图标选中状态
                boolean  enableOcr = (boolean) getModel().getValue(FIELD_ENABLE_OCR);
                String fileAnalysis = (String) getModel().getValue("fileanalysis");
                if (enableOcr && ("KINGDEE_DOCPARSE_KDVISION_V1".equals(fileAnalysis) || "KINGDEE_DOCPARSE_KDVISION_V2".equals(fileAnalysis))) {
                    loadCardEntry(true);
                }else{
                    loadCardEntry(false);
                }
            }
        }

    }

    /**
     * 保存前检查OCR服务是否开启，如果开启了，则必须有对应的模型
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Runs the OCR availability check only for the btnok button; other clicks pass through.
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button)source;
            String key = button.getKey();
            if (BTN_SAVE.equals(key)) {
                checkOCRServiceAvailable(evt);
            }
        }
    }

    private void checkOCRServiceAvailable(BeforeClickEvent evt) {
        Object enableOcr = getModel().getValue(FIELD_ENABLE_OCR);
        // Only an explicit false skips the check; a null OCR flag still queries the service.
        if (Boolean.FALSE.equals(enableOcr)) {
            return;
        }
        // If OCR is on and the service reports it is unavailable, the click is cancelled and a tip
        // is shown.
        boolean ocrAvailable = OCRService.create().checkOCRAvailable();
        if (ocrAvailable == false) {
            evt.setCancel(true);
            this.getView()
                .showTipNotification(ResManager.loadKDString("当前环境未配置视觉服务模型，请联系管理员。", "KMConfigEditPlugin_7", BOS_GPTAS_KM));
        }

    }

    /**
     * Rebuilds the strategy cards from scratch: three cards with the level option shown, or two
     * cards with it hidden. It then selects the card that matches devidestrategy, falling back to
     * the first card.
     */
    private void loadCardEntry(boolean showLevel) {
        // Clearing first keeps repeated calls from adding rows on top of existing ones.
        getModel().deleteEntryData(ENTRYENTITY);

        if (showLevel) {
            // 创建3条
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, 3);
            // 图片地址
            this.getModel().setValue("imageap",
                IFrameUtil.buildImageUrl(IMAGE_URL_GENERAL, true), 0);
            // Row indexes must match entryRowClick: 0 is general, 1 is pson and 2 is level.
            this.getModel().setValue("imageap",
                IFrameUtil.buildImageUrl(IMAGE_URL_P_SON, true), 1);
            this.getModel().setValue("imageap",
                IFrameUtil.buildImageUrl(IMAGE_URL_LEVEL, true), 2);
            // 标记为未修改状态
            this.getModel().setDataChanged(false);
            // 按分块策略选中对应卡片
            Object devidestrategy = getModel().getValue("devidestrategy");
            CardEntry cardEntry = (CardEntry)this.getControl(ENTRYENTITY);
            if("general".equals(devidestrategy)){
                cardEntry.selectCard(0);
            }else if("pson".equals(devidestrategy)){
                cardEntry.selectCard(1);
            }else if("level".equals(devidestrategy)){
                cardEntry.selectCard(2);
            }else{
                cardEntry.selectCard(0);
            }
            // Shows the level control only in the three-card layout.
            this.getView().setVisible(true, "level");
        }else{
            // 创建2条
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, 2);
            // 图片地址
            this.getModel().setValue("imageap", IFrameUtil.buildImageUrl(IMAGE_URL_GENERAL, true), 0);
            // Marking the data unchanged afterwards means rebuilding the cards does not count as a
            // user edit.
            this.getModel().setValue("imageap", IFrameUtil.buildImageUrl(IMAGE_URL_P_SON, true), 1);
            // 标记为未修改状态
            this.getModel().setDataChanged(false);
            // 按分块策略选中对应卡片
            Object devidestrategy = getModel().getValue("devidestrategy");
            CardEntry cardEntry = (CardEntry)this.getControl(ENTRYENTITY);
            if("general".equals(devidestrategy)){
                cardEntry.selectCard(0);
            }else if("pson".equals(devidestrategy)){
                cardEntry.selectCard(1);
            }else{
                // In the two-card layout a stored level strategy has no card, so the first card is
                // selected; devidestrategy itself keeps its value.
                cardEntry.selectCard(0);
            }
            // Hides the level control when only two cards are shown.
            this.getView().setVisible(false, "level");
        }
    }
}
