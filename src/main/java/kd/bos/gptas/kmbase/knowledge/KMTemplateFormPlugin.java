/*
 * A knowledge-template form plugin: it takes a single uploaded file, turns it into markdown
 * content plus a list of text chunks, and lets the user edit, filter and save those chunks. On
 * upload, the file bytes are hashed with SHA-256 to reject a duplicate, then parsed in one of two
 * ways. Either a DocParser parses it synchronously into "inputcontent_tag", or a scheduled OCR job
 * is started whose result comes back through closedCallBack and fills "segmententity". The "type"
 * combo (split strategy) and the attachment's extension constrain each other through two static
 * maps. The page cache keys "isneedsplit" and "oldSplitType", plus the silentChangeType flag,
 * carry state between event handlers. Many value writes are wrapped in beginInit/endInit so they
 * do not fire propertyChanged again.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Markdown;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.KMType;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.gptas.kmbase.newsplitter.CommonSplitBuilder;
import kd.bos.gptas.kmbase.parser.FileParseFactory;
import kd.bos.gptas.kmbase.progress.KnlProgressBuilder;
import kd.bos.gptas.kmbase.utils.KnowledgeUtils;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as upload, before-upload, card-row-click and search-enter listener besides being a form
 * plugin. registerListener wires these roles to the controls, so each callback below runs only for
 * the control registered there.
 */
public class KMTemplateFormPlugin extends AbstractBasePlugIn implements UploadListener, BeforeAttachmentUploadListener, RowClickEventListener, SearchEnterListener {
    private final static Logger log = LoggerFactory.getLogger(KMTemplateFormPlugin.class);
    /**
     * Resource project key passed to every ResManager lookup in this class, so all localized
     * messages resolve from the same project.
     */
    private final static String SYSTEM_TYPE = "bos-gptas-km";
    /**
     * Key of the custom show parameter read in afterCreateNewData; its value is expected as a
     * decimal string of the organization id.
     */
    private final static String USEORG = "useOrg";
    /**
     * 归属组织字段ID
     */
    private final static String FIELD_CREATEORG = "org";

    /**
     * 是否 OCR 识别文件
     */
    private final static String FIELD_ENABLE_OCR = "enableocr";

    /**
     * Key of the only attachment panel this plugin manages. Every reader of attachment data takes
     * only its first entry, because beforeAttachmentUpload rejects batches of more than one file.
     */
    private final static String ATTACHMENT_PANEL = "attachmentpanelap";

    /**
     * Confirm-box callback id raised by propertyChangedSplitType when the split type changes while
     * a file is attached; confirmCallBack dispatches on it.
     */
    private final static String CALLBACK_CHANGE_SPLIT_TYPE = "changeSplitType";

    /**
     * Confirm-box callback id raised when the OCR switch changes for an attached file of an
     * OCR-configured type; confirmCallBack either re-reads the file or flips the switch back.
     */
    private final static String CALLBACK_CHANGE_ENABLE_OCR = "changeEnableOcr";

    /**
     * The creatway value stamped on every row added to "segmententity" by afterAddRow. It is also
     * the value savebtn writes when the edited row's previous creatway was neither "1" nor "3".
     */
    private final static String CHUNK_SELF_BUILD = "2";

    /**
     * Action id of the close callback attached to the OCR job form in dispatchOcrParseTask;
     * closedCallBack only processes returns carrying this id.
     */
    private final static String CALLBACK_TASK_UPLOAD = "taskUploadFile";

    /**
     * Maps a split type to the file extensions the attachment panel accepts for it, filled in the
     * static block. The "auto" entry is the fallback for any unknown, blank or null type,
     * including "toc".
     */
    private final static Map<String, List<String>> splitTypeExtMap = new HashMap<String, List<String>>(6);

    /**
     * Localized combo items for the six fixed split types, keyed by type name.
     * updateAvailableSplitType picks subsets of these; the "toc" item is not kept here but built
     * on demand.
     */
    private final static Map<String, ComboItem> comboItemMap;

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only Button sources are acted on in click, keyed by these five control keys.
        this.addClickListeners("reset", "savebtn", "edit", "closerightsplitflex", "viewpson");
        // The same panel gets both the before-upload check (single file) and the upload handlers
        // (validation, hashing, parsing, post-upload type selection).
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl(ATTACHMENT_PANEL);
        attachmentPanel.addUploadListener(this);
        attachmentPanel.addBeforeUploadListener(this);
        // Clicking a chunk card calls entryRowClick, which loads that row into the right-hand
        // editing fields.
        CardEntry cardEntry = this.getControl("segmententity");
        cardEntry.addRowClickListener(this);
        // The enter listener sends the typed text to search, which filters the chunk entry by
        // "segment_tag".
        Search search = getView().getControl("searchap");
        search.addClickListener(this);
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The organization field is optional in the form metadata, so its existence is checked
        // before the custom parameter is read.
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        // 预留归属组织控件ID
        if (properties.containsKey(FIELD_CREATEORG)) {
            String createOrgId = (String) getView().getFormShowParameter().getCustomParam(USEORG);
            if (StringUtils.isNotBlank(createOrgId)) {
                // For example a parameter of "1001" stores 1001L; a blank or missing parameter
                // leaves the field at its default.
                this.getModel().setValue(FIELD_CREATEORG, Long.valueOf(createOrgId));
            }
        }
    }

    /**
     * 设置页面值
     */
    @Override
    public void afterBindData(EventObject e) {
        // Narrows the split-type options to those suiting the attached file's extension; with no
        // attachment the empty extension falls to the default branch and all six types are
        // offered.
        updateAvailableSplitType(getAttachmentFileExt());
        this.updateMarkdown();
        Object splitType = this.getModel().getValue("type");
        // Aligns the attachment panel's accepted extensions with the split type already stored on
        // the record.
        updateAttachmentExt(splitType);
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl(ATTACHMENT_PANEL);
        List<Map<String, Object>> attachmentDatas = attachmentPanel.getAttachmentData();

        DynamicObjectCollection segmentEntry = this.getModel().getEntryEntity("segmententity");

        // The setValue calls below only refresh display fields, so the dirty flag is captured here
        // and put back afterwards. Without that, opening a saved record would appear modified.
        boolean dataChanged = getModel().getDataChanged();
        // "0" is the filterway value that propertyChanged treats as no filter, so every chunk is
        // listed on open.
        getModel().setValue("filterway", "0");
        if (!segmentEntry.isEmpty()) {
            for (DynamicObject segment : segmentEntry) {
                int seq = (int) segment.get("seq");
                // The segseq display field mirrors each row's seq; a row with seq 3 sits at index
                // 2, hence seq - 1 as the row index.
                getModel().setValue("segseq", seq, seq - 1);
            }
            // 底部分块数量标签
            Label segsCountLabel = this.getControl("segscount");
            segsCountLabel.setText(String.format(ResManager.loadKDString("共%d个分块", "KMTemplateFormPlugin_23", SYSTEM_TYPE), segmentEntry.size()));
            // Only the first attachment entry is updated, and the modified data is pushed to the
            // client panel directly rather than through the model.
            if (CollectionUtils.isNotEmpty(attachmentDatas)) {
                Map<String, Object> attachmentData = attachmentDatas.get(0);
                attachmentData.put("visible", "1110");
                // 可以看到源文件
                IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                clientViewProxy.setEntryProperty(ATTACHMENT_PANEL, "data", attachmentDatas);
            }
        }
        getModel().setDataChanged(dataChanged);
        // The add-new status opens on the content input tab; every other status opens
        // on the chunk list.
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        Tab tab = this.getControl("tabap");
        if (OperationStatus.ADDNEW == operationStatus) {
            tab.activeTab("markdownpage");      //新增状态跳转到输入内容页。
        } else {
            tab.activeTab("segmentpartpage");   //其余状态跳转到知识分块页面。
        }
        // Starts with the chunk editor pane in the same state the closerightsplitflex button
        // restores.
        changeSplitContainerStatus(SplitDirection.right, true);
        // Shows or hides the OCR switch for the current configuration and attachment before the
        // dirty flag is cleared, so forcing the switch off there does not leave the record dirty.
        setEnableOCRVisible();
        // 绑定后重置修改状态
        getModel().setDataChanged(false);
        // 层级文档不允许修改分块策略
        String type = (String) getModel().getValue("type");
        // A "toc" type comes only from a completed OCR job in closedCallBack, which produced the
        // chunks itself; the combo stays locked so those chunks are not re-split under another
        // strategy.
        if ("toc".equals(type)) {
            this.getView().setEnable(false, "type");
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        // A blank search text and a non-blank one take the same path to filterEntry; they differ
        // only in whether the filter list holds an item.
        String searchContent = evt.getText();
        EntryQueryParam entryQueryParam = new EntryQueryParam();
        List<EntryFilterItemInfo> filterItems = new ArrayList<EntryFilterItemInfo>(1);
        // An empty filter item list removes any earlier search filter, so clearing the search box
        // shows all chunks again.
        if (StringUtils.isBlank(searchContent)) {
            entryQueryParam.setFilterItems(filterItems);
            getModel().filterEntry("segmententity", entryQueryParam);
            this.getView().updateView("segmententity");
            return;
        }
        // LIKE on "segment_tag" keeps the rows whose chunk text matches the typed text; for
        // example typing "invoice" keeps rows mentioning it.
        filterItems.add(new EntryFilterItemInfo("segment_tag", searchContent, CompareTypeEnum.LIKE.getId()));
        entryQueryParam.setFilterItems(filterItems);
        this.getModel().filterEntry("segmententity", entryQueryParam);
        this.getView().updateView("segmententity");
    }

    /**
     * 属性监听
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        // Only the first entry of the change set is examined, so each case assumes a single-row
        // change.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (property) {
            case "type":
                propertyChangedSplitType(e);
                break;
            case "inputcontent_tag":
                // Any edit of the main content marks the page as needing a re-split;
                // beforeDoOperation reads this flag when saving or submitting.
                this.getView().getPageCache().put("isneedsplit", "true");
                break;
            case "filterway":
                // 添加新的过滤条件
                EntryQueryParam entryQueryParam = new EntryQueryParam();
                List<EntryFilterItemInfo> filterItems = new ArrayList<EntryFilterItemInfo>(1);
                // 取消过滤
                if ("0".equals(newValue)) {
                    entryQueryParam.setFilterItems(filterItems);
                    getModel().filterEntry("segmententity", entryQueryParam);
                    this.getView().updateView("segmententity");
                    break;
                }
                filterItems.add(new EntryFilterItemInfo("creatway", newValue, CompareTypeEnum.EQUAL.getId()));
                entryQueryParam.setFilterItems(filterItems);
                this.getModel().filterEntry("segmententity", entryQueryParam);
                this.getView().updateView("segmententity");
                break;
            case "segcontent_tag":
                // The same field is written again inside init, so this write does not re-enter
                // propertyChanged and loop.
                getModel().beginInit();
                this.getModel().setValue("segcontent_tag", newValue);
                if (newValue instanceof String) {
                    Label charCount = this.getControl("charcount");
                    // The character counter below the editor shows the raw string length; for
                    // example a 480-character chunk shows 480 followed by the localized unit.
                    charCount.setText(((String) newValue).length() + ResManager.loadKDString("字符", "KMTemplateFormPlugin_20", SYSTEM_TYPE));
                }
                getModel().endInit();
                this.getView().updateView("segcontent");
                break;
            case FIELD_ENABLE_OCR:
                String entityNumber = this.getModel().getDataEntityType().getName();
                // The split configuration is looked up by the form's entity name and supplies the
                // file types for which OCR applies.
                SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityNumber);
                String fileType = getAttachmentFileExt();
                // 没有附件，不需要弹窗提示
                if (StringUtils.isBlank(fileType)) {
                    return;
                }
                List<String> fileTypes = splitConfig.getFileTypes();
                // 附件不在配置的OCR识别文件类型中，不需要弹窗提示
                if (fileTypes == null || !KnowledgeUtils.getExtByFileType(fileTypes).contains(fileType)) {
                    return;
                }
                // The extension is checked against the configured list through the KnowledgeUtils
                // conversion that parseFileContent applies, so "word" stands for doc and docx. Only
                // when it matches does the user confirm re-reading the file; the answer is handled
                // under CALLBACK_CHANGE_ENABLE_OCR in confirmCallBack.
                getView().showConfirm(
                        ResManager.loadKDString("将清除现有内容和分块，重新识别文件，请确认。", "", SYSTEM_TYPE),
                        MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(CALLBACK_CHANGE_ENABLE_OCR));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Before the save and submit toolbar items run, the visible markdown text is copied back
        // into "inputcontent_tag", so the operation persists what the editor shows.
        if ("bar_save".equals(itemKey) || "bar_submit".equals(itemKey)) {
            updateValBeforeSave();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        e.setSkipNoField(true);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            switch (key) {
                case "edit":
                    // "edit" expands the left side of the split container to reveal the chunk
                    // editor; "closerightsplitflex" returns to the collapsed state used on open.
                    this.changeSplitContainerStatus(SplitDirection.left, false);
                    break;
                case "closerightsplitflex":
                    this.changeSplitContainerStatus(SplitDirection.right, true);
                    break;
                case "reset":
                    // "focusrow" holds the 1-based seq set by setRow2segDetail, so seq - 1 is the
                    // row index. Reset reloads that row's stored text and discards unsaved edits
                    // in the editor.
                    int seq = (int) getModel().getValue("focusrow");
                    this.setRow2segDetail(seq - 1);
                    break;
                case "savebtn":
                    seq = (int) getModel().getValue("focusrow");
                    String editSegmentContent = (String) getModel().getValue("segcontent_tag");
                    String formId = this.getView().getFormShowParameter().getFormId();
                    SplitConfig splitConfig = KMConfigReader.getSplitConfig(formId);
                    // The length limit depends on the configured divide strategy: "general" and
                    // "level" use chunkSize, every other strategy uses s_chunkSize. For example
                    // with a limit of 500, a 600-character edit only shows a tip, and nothing is
                    // written.
                    int chunkSize = ("general".equals(splitConfig.getDevideStrategy()) || "level".equals(splitConfig.getDevideStrategy())) ? splitConfig.getChunkSize() : splitConfig.getS_chunkSize();
                    if (editSegmentContent.length() > chunkSize) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("输入字符数为%1$d，超过了分块长度%2$d", "KMTemplateformPlugin_22", SYSTEM_TYPE), editSegmentContent.length(), chunkSize));
                        return;
                    }
                    getModel().setValue("segment_tag", editSegmentContent, seq - 1);
                    Object creat = getModel().getValue("creats");
                    // 分块新增修改
                    if ("1".equals(creat) || "3".equals(creat)) {
                        getModel().setValue("creatway", "3", seq - 1);
                    } else {
                        getModel().setValue("creatway", CHUNK_SELF_BUILD, seq - 1);
                    }
                    getModel().setValue("segmenttype", "TEXT", seq - 1);
                    // 刷新分块列表
                    this.getView().updateView("segmententity");
                    // 修改卡片内容
                    boolean exsitCard = this.getView().existView(this.getView().getPageId() + "-segment_card");
                    if (exsitCard) {
                        IFormView cardView = this.getView().getView(this.getView().getPageId() + "-segment_card");
                        DynamicObjectCollection rows = cardView.getModel().getEntryEntity("segmententry");
                        for (DynamicObject row : rows) {
                            if (seq == row.getInt("segdetailseq")) {
                                cardView.getModel().setValue("segment_tag", editSegmentContent, row.getInt("seq") - 1);
                            }
                        }
                        cardView.updateView("segmententry");
                        this.getView().sendFormAction(cardView);
                    }
                    // On success the editor pane is collapsed again, so each save returns to the
                    // list.
                    this.changeSplitContainerStatus(SplitDirection.right, true);
                    this.getView().showSuccessNotification(ResManager.loadKDString("分块更新成功。", "KMTemplateFormPlugin_9", SYSTEM_TYPE));
                    break;
                case "viewpson":
                    showForm();
                    break;
            }
        }
    }

    /**
     * 显示附属相关信息
     */
    private void showForm() {
        // Only a single selected row is handled; no selection or several selected rows return
        // without opening anything.
        int[] selectedRows = ((EntryGrid) this.getControl("segmententity")).getSelectRows();
        if (selectedRows.length != 1) {
            return;
        }
        int selectedRow = selectedRows[0];
        DynamicObjectCollection entities = (DynamicObjectCollection) getModel().getDataEntity(true).get("segmententity");
        DynamicObject selectedDynamicObj = entities.get(selectedRow);
        if (selectedDynamicObj == null) {
            return;
        }
        // extendcontent_tag acts as a group key: every chunk sharing the selected chunk's value is
        // collected in entry order.
        String parentSegment = selectedDynamicObj.getString("extendcontent_tag");
        List<String> subSegments = new ArrayList<String>(6);
        int focusSeq = -1;
        if (StringUtils.isNotBlank(parentSegment)) {
            // 序号 循环次数
            int cycleTime = 0;
            for (DynamicObject row : entities) {
                String extendedContent = row.getString("extendcontent_tag");
                int seq = (int) row.get("seq");
                if (parentSegment.equals(extendedContent)) {
                    subSegments.add(row.getString("segment_tag"));
                    // focusSeq is the selected chunk's position within subSegments, not its seq.
                    // For example, if rows with seq 2, 3 and 5 share the parent and the row with
                    // seq 3 is selected, subSegments holds three texts and focusSeq is 1. A blank
                    // parent leaves an empty list and -1.
                    if (selectedRow == seq - 1) {
                        focusSeq = cycleTime;
                    }
                    cycleTime++;
                }
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        // The modal form receives the parent text, the sibling chunk texts and the index to focus
        // as custom parameters.
        showParameter.setFormId("aikm_segment_relation");
        showParameter.setCustomParam("parentsegment", parentSegment);
        showParameter.setCustomParam("focusseq", focusSeq);
        showParameter.setCustomParam("subsegments", subSegments);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 改变分割容器的展开状态
     *
     * @param direction 方向
     * @param status    状态
     */
    private void changeSplitContainerStatus(SplitDirection direction, boolean status) {
        SplitContainer splitContainer = this.getControl("splitcontainerap");
        splitContainer.changeFlexStatus(direction, status);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // After a delete only the chunk grid is refreshed; remaining rows keep their seq values.
        this.getView().updateView("segmententity");
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        String entryName = e.getEntryProp().getName();
        // Only rows added to the chunk entry are stamped. The value is set on the row object
        // itself, so every manually added chunk starts with creatway "2".
        if ("segmententity".equals(entryName)) {
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                rowDataEntity.getDataEntity().set("creatway", CHUNK_SELF_BUILD);
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The editor fields are cleared first, so a click that yields row -1 leaves an empty
        // editor instead of the previous chunk's text.
        getModel().setValue("segcontent_tag", null);
        getModel().setValue("segcontent", null);
        int row = evt.getRow();
        setRow2segDetail(row);
    }

    /**
     * Takes a 0-based row index. It stores the row's 1-based seq in "focusrow" (clicking index 4
     * stores 5), which reset and savebtn later turn back into an index. A row of -1 or an empty
     * entry changes nothing except the view refresh.
     */
    private void setRow2segDetail(int row) {
        getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) getModel().getValue("segmententity");
        if (row != -1 && !dynamicObjects.isEmpty()) {
            DynamicObject dyObj = dynamicObjects.get(row);
            // All detail fields are written inside init, so loading a chunk does not trigger the
            // segcontent_tag handler in propertyChanged or mark content for re-splitting.
            getModel().beginInit();
            int seq = dyObj.getInt("seq");
            getModel().setValue("focusrow", seq);
            String segmentTag = dyObj.getString("segment_tag");
            getModel().setValue("segcontent_tag", StringUtils.isBlank(segmentTag) ? null : segmentTag);
            // The row's creatway is kept in "creats" so that savebtn can derive the new creatway
            // after an edit.
            getModel().setValue("creats", dyObj.get("creatway"));
            Label label = this.getControl("charcount");
            label.setText(dyObj.getString("segment_tag").length() + ResManager.loadKDString("字符", "KMTemplateFormPlugin_20", SYSTEM_TYPE));
            getModel().endInit();
        }
        this.getView().updateView("segcontent");
    }

    /**
     * 重置分块信息的值，以及焦点分块
     *
     * @param clearFocusRow 是否清除焦点行
     */
    private void resetSegmentDetail(boolean clearFocusRow) {
        this.getModel().setValue("segcontent_tag", null);
        Label label = this.getControl("charcount");
        label.setText(0 + ResManager.loadKDString("字符", "KMTemplateFormPlugin_20", SYSTEM_TYPE));
        if (clearFocusRow) {
            getModel().beginInit();
            getModel().setValue("focusrow", -1);
            getModel().setValue("creats", null);
            getModel().endInit();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        switch (operationKey) {
            case "save":
            case "submit":
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("segmententity");
                // The operation is told to re-split when the content was edited since the last
                // successful save ("isneedsplit" is "true"), or when there are no chunks yet. A
                // null cache entry counts as no edit; afterDoOperation writes "false" after a good
                // save.
                boolean isNeedSplit = false;
                // isneedsplit 为空表示没有动过内容
                String needSplit = this.getView().getPageCache().get("isneedsplit");
                if (needSplit != null) {
                    isNeedSplit = "true".equals(needSplit);
                }
                if (isNeedSplit || entryEntity.isEmpty()) {
                    // The flag and the file extension travel to the server-side operation as
                    // option variables, which is the only channel between this form and the
                    // save operation (KMTemplateOpPlugin).
                    operate.getOption().setVariableValue("isNeedSplit", "true");
                }
                // 保存文件拓展名
                String fileExt = getAttachmentFileExt();
                if (StringUtils.isNotBlank(fileExt)) {
                    operate.getOption().setVariableValue("fileExt", fileExt);
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // The markdown control is refreshed after every operation, not only after the three
        // handled below, so its text and edit or preview mode follow the new status.
        this.updateMarkdown();
        if ("save".equals(operateKey) || "audit".equals(operateKey) || "unaudit".equals(operateKey)) {
            // 操作存在错误时不继续处理
            List<IOperateInfo> errorInfos = args.getOperationResult().getAllErrorOrValidateInfo();
            // Any error or validation message, or an unsuccessful result, stops processing, so a
            // failed save keeps "isneedsplit" as it was.
            if (CollectionUtils.isNotEmpty(errorInfos) || !args.getOperationResult().isSuccess()) {
                return;
            }
            this.getView().getPageCache().put("isneedsplit", "false");
            if ("audit".equals(operateKey)) {
                // Audit opens the progress page instead of refreshing; save and unaudit reload the
                // record by invoking the refresh operation.
                new KnlProgressBuilder().showPage(this.getView());
            } else {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvt) {
        String actionId = closedCallBackEvt.getActionId();
        Object returnData = closedCallBackEvt.getReturnData();
        // Only returns from the OCR job form are handled, and only when the returned object is a
        // map carrying a serialized TaskInfo under "taskinfo".
        if (CALLBACK_TASK_UPLOAD.equals(actionId) && returnData instanceof Map) {
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            if (!returnDataMap.containsKey("taskinfo")) {
                return;
            }
            String taskInfoStr = (String) returnDataMap.get("taskinfo");
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            // 接收到任务未结束的回调，即直接关闭了页面，不再更新内容和分块信息
            if (!taskInfo.isTaskEnd()) {
                return;
            }
            String data = taskInfo.getData();
            if (StringUtils.isBlank(data)) {
                return;
            }
            // The task data is a JSON map with keys success, content, message, chunks and
            // filename. success is compared with the string "true", and chunks is itself a
            // JSON-encoded list of strings.
            Map<String, Object> dataMap = SerializationUtils.fromJsonString(data, Map.class);
            Object isSuccess = dataMap.get("success");
            Object content = dataMap.get("content");
            Object message = dataMap.get("message");
            String chunks = (String) dataMap.get("chunks");
            String fileName = (String) dataMap.get("filename");
            // 附件上传后识别成功
            if ("true".equals(isSuccess) && StringUtils.isNotBlank(content)) {
                if (StringUtils.isNotBlank(chunks)) {
                    List<String> chunksList = SerializationUtils.fromJsonString(chunks, List.class);
                    if (CollectionUtils.isNotEmpty(chunksList)) {
                        // 解析时添加的所属标题前缀
                        String extralContent = ResManager.loadKDString("所属标题：", "KMTemplateFormPlugin_33", SYSTEM_TYPE) + fileName + "\n\n";
                        // 清空原有分块
                        this.getModel().deleteEntryData("segmententity");
                        // The row count is read after the entry has been emptied, and segseq is
                        // count + i + 1. With an empty entry, three chunks get segseq 1, 2 and 3.
                        int count = this.getModel().getEntryRowCount("segmententity");
                        this.getModel().batchCreateNewEntryRow("segmententity", chunksList.size());
                        int i = 0;
                        for (String chunk : chunksList) {
                            // 分块前缀都加
                            this.getModel().setValue("segment_tag", StringUtils.isBlank(fileName) ? chunk : extralContent + chunk, i);
                            this.getModel().setValue("segmenttype", "TEXT", i);
                            this.getModel().setValue("creatway", "1", i);
                            this.getModel().setValue("segseq", count + i + 1, i);
                            i++;
                        }
                        this.getView().updateView("segmententity");
                        // 底部分块数量标签
                        Label segsCountLabel = (Label) this.getControl("segscount");
                        segsCountLabel.setText(String.format(ResManager.loadKDString("共%d个分块", "KMTemplateFormPlugin_23", SYSTEM_TYPE), chunksList.size()));
                        // The flag is raised only around this write, so propertyChangedSplitType
                        // sees an attachment but skips its confirm prompt. The strategy switches
                        // to "toc" without asking to clear the chunks just created.
                        silentChangeType = true;
                        this.getModel().setValue("type", "toc");
                        this.getView().setEnable(false, "type");
                        silentChangeType = false;
                    }
                } else {
                    // When no chunk list came back, the type falls back to the one matching the
                    // attachment extension, or "auto".
                    updateSpliteType();
                }
                // 识别成功后写入内容
                this.getModel().setValue("inputcontent_tag", content.toString());
                updateMarkdown();
                // 按通用类型更新附件可上传的文件类型
                updateAttachmentExt(KMType.common.getName());
                updateAvailableSplitType(getAttachmentFileExt());
                this.getView().showSuccessNotification(ResManager.loadKDString("解析完成", "KMTemplateFormPlugin_21", SYSTEM_TYPE));
            } else if (StringUtils.isNotBlank(message)) {
                this.getView().showErrorNotification(message.toString());
                AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl(ATTACHMENT_PANEL);
                List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                if (CollectionUtils.isNotEmpty(attachmentData)) {
                    Map<String, Object> attachmentInfo = attachmentData.get(0);
                    Object name = attachmentInfo.get("name");
                    // afterUpload copies the attachment name into an empty knowledge name. If the
                    // name still equals the attachment name, it is cleared here so a failed parse
                    // leaves no name taken from the file.
                    OrmLocaleValue knlName = (OrmLocaleValue) this.getModel().getValue("name");
                    if (StringUtils.isNotBlank(knlName.getLocaleValue()) && knlName.getLocaleValue().equals(name)) {
                        this.getModel().setValue("name", null);
                    }
                }
                // 重置可选的分块策略
                updateAvailableSplitType("");
                updateSpliteType();
                getModel().beginInit();
                getModel().setValue(FIELD_ENABLE_OCR, false);
                getModel().endInit();
                this.getView().updateView(FIELD_ENABLE_OCR);
            }
        }
    }

    @Override
    public void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt) {
        // 控件校验
        Object source = evt.getSource();
        // Only the panel registered under ATTACHMENT_PANEL is checked; events from any other
        // source pass through unchanged.
        if ((source instanceof AttachmentPanel) == false) {
            return;
        }
        String controlKey = ((AttachmentPanel) source).getKey();
        if (ATTACHMENT_PANEL.equals(controlKey) == false) {
            return;
        }
        List<Map<String, Object>> attachInfos = evt.getSourceAttachments();
        if (null != attachInfos && attachInfos.isEmpty() == false) {
            // A batch of more than one file is rejected by throwing, which aborts the upload. This
            // keeps the single-file rule every other method relies on when it reads only the first
            // attachment.
            if (attachInfos.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("知识文件不支持上传多份。", "KMTemplateFormPlugin_0", SYSTEM_TYPE));
            }
        }
    }

    /**
     * 校验并解析上传的附件
     *
     * @param evt 上传事件
     */
    @Override
    public void upload(UploadEvent evt) {
        Object[] attachmentInfos = evt.getUrls();
        // An event with no URLs is cancelled without a message; the first URL entry is then
        // treated as the uploaded file.
        if (null == attachmentInfos || attachmentInfos.length == 0) {
            evt.setCancel(true);
            return;
        }
        // 获取用户控件上传的附件
        Map<String, Object> fileInfo = (Map<String, Object>) attachmentInfos[0];
        if (false == fileInfo.containsKey("url") || false == fileInfo.containsKey("name")) {
            evt.setCancel(true);
            evt.setCancelMsg(ResManager.loadKDString("未获取到完整的文件信息，请检查上传文件并重新上传。", "KMTemplateFormPlugin_4", SYSTEM_TYPE));
            return;
        }
        // 上传文件校验
        String fileName = (String) fileInfo.get("name");
        // A name without a dot has no extension, so it is refused before any parsing. For example
        // "README" is rejected while "README.md" passes this check.
        if (StringUtils.isBlank(fileName) || false == fileName.contains(".")) {
            evt.setCancel(true);
            evt.setCancelMsg(ResManager.loadKDString("上传文件类型不支持。", "KMTemplateFormPlugin_1", SYSTEM_TYPE));
            return;
        }

        //获取文件hash值，避免重复上传
        String url = fileInfo.get("url").toString();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The hash is computed from the temporary upload cache. If reading fails, the hash stays
        // empty, the duplicate check is skipped, and the empty hash is still stored in "filehash".
        String fileHash = "";
        try (InputStream inputStream = tempFileCache.getInputStream(url)) {
            fileHash = DigestUtils.sha256Hex(inputStream);
        } catch (IOException e) {
            log.error("calculate file hash failed: " + e.getMessage());
        }
        // validateDuplicateFile returns false only when a record of this form has the same content
        // hash and its attachment has the same name ignoring case; the upload is then cancelled
        // with the file name in the message.
        if (StringUtils.isNotBlank(fileHash) && false == validateDuplicateFile(fileHash, fileName)) {
            evt.setCancel(true);
            evt.setCancelMsg(String.format(ResManager.loadKDString("[%s]与内容已存在，请勿重复上传。", "KMTemplateFormPlugin_24", SYSTEM_TYPE), fileName));
            return;
        }
        getModel().setValue("filehash", fileHash);
        try (InputStream inputStream = tempFileCache.getInputStream(url)) {
            // A new stream is opened because hashing has consumed the first one. Only IOException
            // is caught here; a KDBizException thrown by parseFileContent propagates and aborts
            // the upload.
            parseFileContent(inputStream, url, fileName);
        } catch (IOException ex) {
            evt.setCancel(true);
            evt.setCancelMsg(ex.toString());
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * 文件内容解析
     *
     * @param inputStream 文件流
     * @param url         文件路径
     * @param fileName    文件名
     * @throws IOException
     */
    private void parseFileContent(InputStream inputStream, String url, String fileName) throws IOException {
        // The extension is the text after the last dot, lower-cased, so "Report.PDF" gives "pdf".
        // It selects both the parser and, for "auto", the split type.
        String type = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        String entityNumber = this.getView().getEntityId();
        DocParser parser = FileParseFactory.getParser(type, entityNumber);
        if (null == parser) {
            throw new KDBizException(ResManager.loadKDString("上传文件类型不支持。", "KMTemplateFormPlugin_1", SYSTEM_TYPE));
        }
        SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityNumber);
        List<String> fileTypes = splitConfig.getFileTypes();
        Object enableOcr = getModel().getValue(FIELD_ENABLE_OCR);
        // 异步处理解析 OCR 识别的文件
        if (Boolean.TRUE.equals(enableOcr) && KnowledgeUtils.getExtByFileType(fileTypes).contains(type)) {
            dispatchOcrParseTask(fileName, this.getView().getEntityId(), url);
            return;
        }
        // 设为不识别
        getModel().getDataEntity().beginInit();
        // Every synchronous parse turns the OCR switch off inside init, so the enableocr confirm
        // in propertyChanged is not raised by this write.
        getModel().setValue(FIELD_ENABLE_OCR, false);
        getModel().getDataEntity().endInit();
        this.getView().updateView(FIELD_ENABLE_OCR);

        parser.setEnableOCR(false);
        String content = "";
        Object splitType = getModel().getValue("type");
        // A null or "auto" type is replaced by the type derived from the extension, and that value
        // goes to the parser. The "type" field itself is updated later by afterUpload.
        if (null == splitType || "auto".equals(splitType)) {
            splitType = KnowledgeUtils.getSplitTypeByExtention(type, false);
        }
        parser.setSplitType(splitType.toString());
        // 转为 markdown
        content = parser.parse(inputStream, url, null);
        String warnMsg = parser.getWarnMsg();
        if (StringUtils.isNotBlank(warnMsg)) {
            this.getView().showTipNotification(warnMsg);
        }
        // markdown 为空，退回上传
        if (StringUtils.isBlank(content)) {
            throw new KDBizException(ResManager.loadKDString("上传失败，知识内容不能为空。", "KMTemplateFormPlugin_5", SYSTEM_TYPE));
        }
        // This write fires propertyChanged, which sets "isneedsplit" to "true", so the next save
        // splits the new content.
        this.getModel().setValue("inputcontent_tag", content);
        this.updateMarkdown();
    }

    /**
     * 附件上传完成后调用
     *
     * @param evt
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        // 上传被取消或没有附件时不处理
        if (evt.isCancel() || null == evt.getUrls() || evt.getUrls().length == 0) {
            return;
        }
        String fileExt = getAttachmentFileExt();
        // 根据文件名和配置决策文件对应最适合的分块策略
        updateAvailableSplitType(fileExt);
        Object splitType = getModel().getValue("type");
        // An explicit strategy chosen before uploading is kept; only null or "auto" is replaced by
        // the strategy matching the file.
        if (null == splitType || "auto".equals(splitType)) {
            updateSpliteType();
        }
        // 未设置名称时，从附件中读取
        Map<String, Object> attachmentInfo = (Map<String, Object>) evt.getUrls()[0];
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
        // The knowledge name is filled from the attachment's file name only when the localized
        // name is empty or blank, so a typed name is never overwritten.
        if (attachmentInfo.containsKey("name") && (name.isEmpty() || StringUtils.isBlank(name.getLocaleValue()))) {
            this.getModel().setValue("name", attachmentInfo.get("name"));
        }
    }

    /**
     * 附件删除后刷新提示
     *
     * @param evt
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        // 恢复全部可选的分块策略
        updateAvailableSplitType("");
        this.getModel().beginInit();
        this.getModel().setValue("inputcontent_tag", "");
        this.getModel().deleteEntryData("segmententity");
        this.getModel().setValue("type", "auto");
        this.getModel().endInit();
        this.getView().updateView();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if (CALLBACK_CHANGE_SPLIT_TYPE.equals(callBackId)) {
            MessageBoxResult result = evt.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                // 修改附件输入
                updateAttachmentExt(this.getModel().getValue("type"));
                reloadAttachmentContent();
                IFormView parentView = (IFormView) evt.getSource();
                parentView.updateView("segmententity");
                this.getView().updateView();
            } else {
                // On No the type returns to the value stored in "oldSplitType" by
                // propertyChangedSplitType.
                resetSplitType();
            }
        } else if (CALLBACK_CHANGE_ENABLE_OCR.equals(callBackId)) {
            MessageBoxResult result = evt.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                // On Yes the chunks are cleared and the file re-read. parseFileContent consults
                // the switch's new value: switching OCR on starts the background job, switching it
                // off parses synchronously.
                this.getModel().deleteEntryData("segmententity");
                // 重新识别文件
                reloadAttachmentContent();
                // 底部分块数量标签
                Label segsCountLabel = (Label) this.getControl("segscount");
                segsCountLabel.setText(String.format(ResManager.loadKDString("共%d个分块", "KMTemplateFormPlugin_23", SYSTEM_TYPE), 0));
            } else {
                getModel().beginInit();
                // On No the switch is inverted back inside init, so the undo does not raise the
                // confirm again.
                getModel().setValue(FIELD_ENABLE_OCR, !(boolean) getModel().getValue(FIELD_ENABLE_OCR));
                this.getView().updateView(FIELD_ENABLE_OCR);
                getModel().endInit();
            }
        }
    }

    private void updateValBeforeSave() {
        // The markdown control's text is the source of truth at save time. It is copied inside
        // init, so this copy does not set "isneedsplit".
        getModel().getDataEntity(true);
        getModel().beginInit();
        Markdown md = (Markdown) this.getView().getControl("markdownap");
        String sampleText = md.getText();
        if (StringUtils.isBlank(sampleText)) {
            this.getModel().setValue("inputcontent_tag", "");
            getModel().endInit();
            return;
        }
        String ltrimSample = ltrim(sampleText);
        // updateMarkdown prefixes a code fence and a newline unless the content it showed, still
        // in "inputcontent_tag", starts with a fence itself; such content is stored as it stands.
        // Otherwise, after the left side is trimmed, that prefix (4 characters) or a bare fence (3
        // characters) is cut off. For example "```\nHello" becomes "Hello"; text without a fence is
        // stored untrimmed.
        String shownContent = (String) this.getModel().getValue("inputcontent_tag");
        if (shownContent != null && shownContent.trim().startsWith("```")) {
            this.getModel().setValue("inputcontent_tag", sampleText);
        } else if (ltrimSample.startsWith("```\n")) {
            this.getModel().setValue("inputcontent_tag", ltrimSample.substring(4));
        } else if (ltrimSample.startsWith("```")) {
            this.getModel().setValue("inputcontent_tag", ltrimSample.substring(3));
        } else {
            this.getModel().setValue("inputcontent_tag", sampleText);
        }
        getModel().endInit();
        this.getView().updateView("inputcontent_tag");
    }

    /**
     * 更新Markdown组件的值
     */
    private void updateMarkdown() {
        String sampleText = (String) this.getModel().getValue("inputcontent_tag");
        Markdown md = (Markdown) this.getView().getControl("markdownap");
        // A fence is added only when the trimmed content does not already start with one, so
        // updateValBeforeSave can strip exactly what was added. For example "Hello" is shown as
        // "```\nHello".
        if (!sampleText.trim().startsWith("```")) {
            md.setText("```\n" + sampleText);
        } else {
            md.setText(sampleText);
        }
        // View mode always shows a preview. Otherwise the editor is editable only while the
        // "status" field is "A"; any other status shows a preview.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            md.setModelType(Markdown.Preview);
        } else {
            String value = (String) this.getModel().getValue("status");
            if ("A".equals(value)) {
                md.setModelType(Markdown.Edit);
            } else {
                md.setModelType(Markdown.Preview);
            }
        }
        this.getView().updateView("markdownap");
    }

    /**
     * 删除字符串左侧的空格
     *
     * @param value
     * @return String
     */
    public String ltrim(String value) {
        int len = value.length();
        int st = 0;
        // Every character at or below the space code point counts as blank, so leading tabs and
        // newlines are removed too; for example "  \tabc" becomes "abc". The same instance is
        // returned when nothing is stripped.
        while (st < len && value.charAt(st) <= ' ') {
            st++;
        }
        return (st > 0) ? value.substring(st, len) : value;
    }

    /**
     * 获取分块策略对应的可上传扩展名
     *
     * @param type 分块策略
     * @return 逗号分隔的扩展名
     */
    private String getExtendNameByType(String type) {
        // Returns a comma-joined list for a known type, for example "excel" gives "xls,xlsx". A
        // blank or unknown type, such as "toc", gets the full "auto" list.
        if (!StringUtils.isBlank(type) && splitTypeExtMap.containsKey(type)) {
            return String.join(",", splitTypeExtMap.get(type));
        }
        return String.join(",", splitTypeExtMap.get("auto"));
    }

    /**
     * 按当前分块策略对输入内容分块
     */
    private void splitContent() {
        String content = (String) this.getModel().getValue("inputcontent_tag");
        // Blank content leaves the existing chunks as they are.
        if (StringUtils.isBlank(content)) {
            return;
        }
        String entityNumber = this.getView().getFormShowParameter().getFormId();
        SplitConfig splitConfig = KMConfigReader.getSplitConfig(entityNumber);
        String splitType = (String) this.getModel().getValue("type");
        String fileExt = getAttachmentFileExt();
        // An empty or "auto" type is resolved from the attachment extension when there is one,
        // otherwise to the common strategy.
        if (StringUtils.isBlank(splitType) || "auto".equals(splitType)) {
            if (StringUtils.isNotBlank(fileExt)) {
                splitType = KnowledgeUtils.getSplitTypeByExtention(fileExt, false);
            } else {
                splitType = KMType.common.getName();
            }
        }
        splitConfig.setType(splitType);
        // CommonSplitBuilder produces the rows for the configured type. The entry collection is
        // replaced in place and its cache updated, so the grid shows the new chunks on the next
        // refresh.
        List<DynamicObject> entryRows = CommonSplitBuilder.doSplit(splitConfig, content);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("segmententity");
        entryEntity.clear();
        entryEntity.addAll(entryRows);
        this.getModel().updateEntryCache(entryEntity);
    }

    static {
        // The "auto" list is the union of the other lists, so the panel accepts every supported
        // extension until a specific strategy is chosen.
        splitTypeExtMap.put("auto", Arrays.asList("txt", "pdf", "doc", "docx", "xls", "xlsx", "java", "ts"));
        splitTypeExtMap.put("common", Arrays.asList("txt", "pdf", "doc", "docx", "xls", "xlsx"));
        splitTypeExtMap.put("excel", Arrays.asList("xls", "xlsx"));
        // Both "excel" and "qa" accept spreadsheets only; which one suits a workbook is left to
        // the user through the combo.
        splitTypeExtMap.put("qa", Arrays.asList("xls", "xlsx"));
        splitTypeExtMap.put("java", Collections.singletonList("java"));
        splitTypeExtMap.put("kingscript", Collections.singletonList("ts"));
        // 初始化分块策略下拉项
        comboItemMap = new HashMap<String, ComboItem>(7);
        comboItemMap.put("auto", new ComboItem(ResManager.getLocaleString("自动匹配", "KMTemplateFormPlugin_10", SYSTEM_TYPE), "auto"));
        comboItemMap.put("common", new ComboItem(ResManager.getLocaleString("通用文件", "KMTemplateFormPlugin_11", SYSTEM_TYPE), KMType.common.getName()));
        comboItemMap.put("excel", new ComboItem(ResManager.getLocaleString("表格文件", "KMTemplateFormPlugin_12", SYSTEM_TYPE), KMType.excel.getName()));
        comboItemMap.put("qa", new ComboItem(ResManager.getLocaleString("问答对", "KMTemplateFormPlugin_13", SYSTEM_TYPE), KMType.qa.getName()));
        comboItemMap.put("java", new ComboItem(ResManager.getLocaleString("JAVA代码", "KMTemplateFormPlugin_14", SYSTEM_TYPE), KMType.java.getName()));
        comboItemMap.put("kingscript", new ComboItem(ResManager.getLocaleString("KingScript代码", "KMTemplateFormPlugin_15", SYSTEM_TYPE), KMType.kingscript.getName()));
    }

    /**
     * True only while closedCallBack switches the type to "toc". Because the attachment is still
     * present at that moment, propertyChangedSplitType would otherwise ask for confirmation.
     */
    private boolean silentChangeType = false;

    private void propertyChangedSplitType(PropertyChangedArgs args) {
        Object newValue = args.getChangeSet()[0].getNewValue();
        Object oldValue = args.getChangeSet()[0].getOldValue();
        // A change from a null old value is ignored, so the first assignment of a type triggers
        // neither re-splitting nor a prompt.
        if (null == oldValue) {
            return;
        }
        // 已设置输入内容则先对内容进行分块
        Markdown md = (Markdown) this.getView().getControl("markdownap");
        String mdContent = md.getText();
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl(ATTACHMENT_PANEL);
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        // Without an attachment the change applies at once: the panel's accepted extensions follow
        // the new type and any markdown text is re-split immediately.
        if (attachmentData.isEmpty()) {
            // 修改上传插件上传类型
            updateAttachmentExt(newValue);
            if (!StringUtils.isBlank(mdContent)) {
                splitContent();
            }
        } else {
            // sliently change SplitType not need to clear attachment
            if (!silentChangeType) {
                // With an attachment the previous type is parked in the page cache before asking.
                // confirmCallBack either re-parses the file or restores the parked value through
                // resetSplitType.
                this.getView().getPageCache().put("oldSplitType", null == oldValue ? "" : oldValue.toString());
                // 确认后清除分块结果
                this.getView().showConfirm(ResManager.loadKDString("修改算法后，已有的分块将被清空，文件将重新分块。", "KMTemplateFormPlugin_8", SYSTEM_TYPE), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_CHANGE_SPLIT_TYPE));
            }
        }
    }

    /**
     * 重新加载附件内容
     */
    private void reloadAttachmentContent() {
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl(ATTACHMENT_PANEL);
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        // With no attachment there is nothing to re-read and the call returns silently.
        if (attachmentData.isEmpty()) {
            return;
        }
        Map<String, Object> attachmentInfo = attachmentData.get(0);
        Object url = attachmentInfo.get("url");
        Object relativeUrl = attachmentInfo.get("relativeUrl");
        Object fileName = attachmentInfo.get("name");
        if (null == fileName) {
            this.getView().showTipNotification(ResManager.loadKDString("获取附件文档内容失败，请检查附件并重试。", "KMTemplateFormPlugin_6", SYSTEM_TYPE));
            return;
        }
        try {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            InputStream in;
            // 优先从文件服务读取，其次从临时缓存读取
            if (null != relativeUrl && fileService.exists(relativeUrl.toString())) {
                url = relativeUrl;
                in = fileService.getInputStream(relativeUrl.toString());
            } else if (null != url && cache.exists(url.toString())) {
                in = cache.getInputStream(url.toString());
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未获取到附件文档信息，请检查文件服务。", "KMTemplateFormPlugin_7", SYSTEM_TYPE));
                return;
            }
            try (in) {
                parseFileContent(in, url.toString(), fileName.toString());
            }
        } catch (Exception e) {
            log.error(e.toString());
            resetSplitType();
            throw new KDBizException(ResManager.loadKDString("获取附件文档内容失败，请检查附件并重试。", "KMTemplateFormPlugin_6", SYSTEM_TYPE));
        }
    }

    /**
     * 恢复修改之前的分块策略
     */
    private void resetSplitType() {
        // Reads the value parked by propertyChangedSplitType. It is written inside init so the
        // restore does not raise the split-type confirm again.
        String oldSplitType = this.getView().getPageCache().get("oldSplitType");
        getModel().beginInit();
        this.getModel().setValue("type", oldSplitType);
        getModel().endInit();
        this.getView().updateView("type");
    }

    /**
     * 更新算法为与附件匹配的算法，如果没有附件则为自动匹配
     */
    private void updateSpliteType() {
        // Without an attachment the type becomes "auto"; otherwise it becomes the type
        // KnowledgeUtils derives from the extension.
        String newSplitType = "auto";
        String fileExt = getAttachmentFileExt();
        if (StringUtils.isNotBlank(fileExt)) {
            newSplitType = KnowledgeUtils.getSplitTypeByExtention(fileExt, false);
        }
        // Written inside init so the automatic choice does not start the confirm-and-reload path
        // in propertyChangedSplitType.
        getModel().beginInit();
        this.getModel().setValue("type", newSplitType);
        getModel().endInit();
        this.getView().updateView("type");
        // 更新附件控件类型
        updateAttachmentExt(newSplitType);
    }

    /**
     * 更新附件区域可上传的文件类型
     *
     * @param splitType 分块策略
     */
    private void updateAttachmentExt(Object splitType) {
        Map<String, Object> attachmentMeta = new HashMap<String, Object>(1);
        // A null type or one missing from the map, such as "toc", falls back to the "auto"
        // extensions. For example "java" allows only "java", while "toc" allows all eight.
        attachmentMeta.put("ext", String.join(",", splitTypeExtMap.get(((null == splitType) || !splitTypeExtMap.containsKey(splitType)) ? "auto" : splitType)));
        // Changes the panel's metadata at runtime and then redraws it, so later uploads are
        // checked against the new list.
        this.getView().updateControlMetadata(ATTACHMENT_PANEL, attachmentMeta);
        this.getView().updateView(ATTACHMENT_PANEL);
    }

    /**
     * 更新算法列表的可选项
     *
     * @param fileExt 文件扩展名
     */
    private void updateAvailableSplitType(String fileExt) {
        List<ComboItem> availableComboItems = new ArrayList<ComboItem>(6);

        // An empty extension, meaning no attachment, falls to the default branch and offers every
        // item from the map. For example "xlsx" offers common, excel and qa; "ts" offers only
        // kingscript.
        switch (fileExt) {
            case "pdf":
                availableComboItems.add(comboItemMap.get("common"));
                break;
            case "docx":
            case "doc":
            case "txt":
                availableComboItems.add(comboItemMap.get("common"));
                availableComboItems.add(comboItemMap.get("java"));
                availableComboItems.add(comboItemMap.get("kingscript"));
                break;
            case "xls":
            case "xlsx":
                availableComboItems.add(comboItemMap.get("common"));
                availableComboItems.add(comboItemMap.get("excel"));
                availableComboItems.add(comboItemMap.get("qa"));
                break;
            case "java":
                availableComboItems.add(comboItemMap.get("java"));
                break;
            case "ts":
                availableComboItems.add(comboItemMap.get("kingscript"));
                break;
            default:
                availableComboItems = new ArrayList<ComboItem>(comboItemMap.values());
                break;
        }
        // Only PDF and Word files add the hierarchical "toc" option; plain text and spreadsheets
        // never offer it.
        if ("pdf".equals(fileExt) || "docx".equals(fileExt) || "doc".equals(fileExt)) {
            try {
                availableComboItems.add(new ComboItem(ResManager.getLocaleString("层级文件", "KMTemplateFormPlugin_16", SYSTEM_TYPE), "toc"));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }

        }
        ComboProp type = (ComboProp) getModel().getDataEntityType().findProperty("type");
        // Builds a lookup from value to the combo metadata of the "type" property, so each chosen
        // item can take its visibility from the form definition.
        Map<Object, ValueMapItem> map = type.getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, v -> v));

        availableComboItems.forEach(item -> {
            ValueMapItem valueMapItem = map.get(item.getValue());
            if (valueMapItem != null) {
                item.setItemVisible(valueMapItem.isItemVisible());
                // Visibility is always taken from the metadata when the value exists there, while
                // a caption is filled in only when the item has none. Items whose value is absent
                // from the metadata keep their own settings.
                if (item.getCaption() == null) {
                    item.setCaption(valueMapItem.getName());
                }
            }
        });

        ComboEdit comboEdit = (ComboEdit) this.getControl("type");
        comboEdit.setComboItems(availableComboItems);
        this.getView().updateView("type");
    }

    /**
     * 获取管理的附件的扩展名
     *
     * @return String
     */
    private String getAttachmentFileExt() {
        // 读取附件
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl(ATTACHMENT_PANEL);
        List<Map<String, Object>> attachmentDatas = attachmentPanel.getAttachmentData();
        // An empty panel gives an empty string rather than null, which the switch in
        // updateAvailableSplitType and the isNotBlank checks rely on.
        if (attachmentDatas.isEmpty()) {
            return "";
        }
        Map<String, Object> attachmentInfo = attachmentDatas.get(0);
        String fileName = attachmentInfo.get("name").toString();
        // Uses the first attachment only, lower-cased after the last dot, so "a.b.DOCX" gives
        // "docx". A name without a dot gives the whole name lower-cased, for example "readme".
        return fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
    }

    /**
     * 分发ocr解析任务
     *
     * @param fileName     文件名称
     * @param entityNumber 表单id
     * @param url          文件缓存地址
     */
    private void dispatchOcrParseTask(String fileName, String entityNumber, String url) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(this.getView().getFormShowParameter().getAppId());
        // The job runs KMAttachmentUploadTask immediately, under the current user and language,
        // with a new id for each dispatch. Its number is the entity number followed by
        // "_parseFileJob".
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setJobType(JobType.REALTIME);
        LocaleString jobName = new LocaleString("OCR parse:" + fileName);
        jobInfo.setName(jobName.toString());
        jobInfo.setNumber(entityNumber + "_parseFileJob");
        jobInfo.setId(ID.genStringId());
        jobInfo.setCanStop(true);
        jobInfo.setTaskClassname(KMAttachmentUploadTask.class.getName());
        jobInfo.setRunByLang(RequestContext.get().getLang());
        // 任务参数设置
        Map<String, Object> params = new HashMap<String, Object>(3);
        // The task receives the cache or file-service path, the original file name and the entity
        // number. The file name comes back in the result data and is used for the chunk prefix in
        // closedCallBack.
        params.put("url", url);
        params.put("filename", fileName);
        params.put("entityNumber", entityNumber);
        jobInfo.setParams(params);
        // 任务窗口关闭后回调本插件
        CloseCallBack closeCallBack = new CloseCallBack(KMTemplateFormPlugin.class.getName(), CALLBACK_TASK_UPLOAD);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("任务执行进度", "KMTemplateFormPlugin_34", SYSTEM_TYPE));
        // The progress form cannot be sent to the background, so the user waits on it or stops the
        // job. A stopped or unfinished job is ignored in closedCallBack.
        jobFormInfo.setCanBackground(false);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setCloseCallBack(closeCallBack);
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * 校验文件重复：文件内容已经上传，且文件名相同返回false
     *
     * @param fileHash 文件hash
     * @param fileName 文件名
     * @return 不重复返回true
     */
    private boolean validateDuplicateFile(String fileHash, String fileName) {
        String entityNumber = this.getView().getFormShowParameter().getFormId();
        QFilter filter = new QFilter("filehash", "=", fileHash);
        // queryOne returns at most one record of this form with the same hash; only that record's
        // attachment is compared.
        DynamicObject knlData = QueryServiceHelper.queryOne(entityNumber, "id", new QFilter[]{filter});
        if (null == knlData) {
            return true;
        }
        Object knlId = knlData.getString("id");
        QFilter attachmentFilter = new QFilter("fbilltype", "=", entityNumber);
        attachmentFilter.and("finterid", "=", knlId);
        // Attachments are linked through fbilltype (the form id) and finterid (the record id). A
        // record without an attachment row counts as not a duplicate.
        DynamicObject attachmentInfo = QueryServiceHelper.queryOne("bos_attachment", "fattachmentname", new QFilter[]{attachmentFilter});
        if (null == attachmentInfo) {
            return true;
        }
        // Equal content counts as a duplicate only under the same file name, compared ignoring
        // case. For example an existing "A.PDF" blocks "a.pdf" but lets the same bytes through as
        // "b.pdf".
        return !StringUtils.equalsIgnoreCase(fileName, attachmentInfo.getString("fattachmentname"));
    }

    private void setEnableOCRVisible() {
        String entityNumber = this.getModel().getDataEntityType().getName();
        SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityNumber);
        boolean enableOCR = splitConfig.isEnableOCR();
        List<String> fileTypes = splitConfig.getFileTypes();
        String fileExt = getAttachmentFileExt();
        // The switch is hidden and forced off when OCR is disabled for this entity, or when an
        // attached file's extension is not among the OCR types. With no attachment it stays
        // visible whenever OCR is enabled.
        if (!enableOCR || (StringUtils.isNotBlank(fileExt) && !KnowledgeUtils.getExtByFileType(fileTypes).contains(fileExt))) {
            this.getView().setVisible(false, FIELD_ENABLE_OCR);
            // Forcing the value happens inside init, so it does not raise the enableocr confirm in
            // propertyChanged.
            getModel().beginInit();
            getModel().setValue(FIELD_ENABLE_OCR, false);
            getModel().endInit();
        } else {
            this.getView().setVisible(true, FIELD_ENABLE_OCR);
        }
    }

}
