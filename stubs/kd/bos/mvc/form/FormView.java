/*
 * Stand-in for the host platform's form view: the model over one record of the form's entity, the
 * schema's plug-ins, controls created by key, the page cache, parent and child views. The client's
 * part is offered as plain methods (a KDBizException thrown by plug-in code during one of them,
 * invokeOperation aside, is shown as an error notification, as the client would show it):
 *   click(key)                     click a button or other control (beforeClick, cancel stops, click,
 *                                  then the operation the schema's "toolbar" binds to the key)
 *   itemClick(itemKey)             click a toolbar item (beforeItemClick, cancel stops, itemClick, then
 *                                  the operation of the item: schema "toolbar", bar_save/bar_submit/
 *                                  bar_audit, or the item key when the schema has that operation)
 *   invokeOperation(key)           run an operation (beforeDoOperation, cancel stops, the operation,
 *                                  its error messages shown, afterDoOperation)
 *   entryRowClick(entryKey, row)   click a row of an entry grid or card entry (0-based)
 *   search(key, text)              type a text in a search box and press enter
 *   checkTreeNodes(key, ids)       check nodes of a tree view
 *   upload(key, files)             upload files (name -> bytes) to an attachment panel or upload button
 *   removeAttachment(key, index)   remove a file from an attachment panel
 *   answer(result)                 answer the pending confirm
 *   tickProgress()                 one poll of every started progress bar
 *   fireClientCallBacks()          run the pending client callbacks
 *   awaitJobs(millis)              wait for the jobs dispatched from this view and deliver their
 *                                  callbacks on the caller's thread
 * Entry rows are added through getModel().createNewEntryRow; a child view
 * closes with data through returnDataToParent and close. Recorded for callers: getTips(), getErrors(),
 * getSuccesses(), getMessages(), getOpenedUrls(), getConfirmMessage(), getClientActions(),
 * getVisible(key), getEnable(key), getChildViews().
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs the form lifecycle in process by calling the plug-ins' events in order, and records what
 * would reach the client in lists and maps that the getters return. Notifications, messages,
 * opened urls, client actions, visibility and enable flags are stored and never sent anywhere. A
 * confirm is kept until answer is called, and client callbacks wait until fireClientCallBacks runs
 * them. The user actions call the plug-ins synchronously, and a KDBizException thrown from them is
 * recorded as an error notification.
 */
public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control", "kd.bos.form.field",
            "kd.bos.form.cardentry", "kd.bos.form.container", "kd.bos.ext.form.control"};
    private static final Map<String, String> TOOLBAR_OPERATIONS = Map.of("bar_save", "save", "bar_submit", "submit", "bar_audit", "audit");

    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final IPageCache pageCacheView = new IPageCache() {
        @Override
        public String get(String key) {
            return pageCache.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                pageCache.remove(key);
            } else {
                pageCache.put(key, value);
            }
        }

        @Override
        public Map<String, String> getAll() {
            return pageCache;
        }
    };
    private final List<IFormView> childViews = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> successes = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<Map<String, Object>> clientActions = new ArrayList<>();
    private final Map<String, Boolean> visibles = new HashMap<>();
    private final Map<String, Boolean> enables = new HashMap<>();
    private final List<String> pendingCallBacks = new ArrayList<>();
    private final AtomicInteger runningJobs = new AtomicInteger();
    private final BlockingQueue<Runnable> jobCallBacks = new LinkedBlockingQueue<>();
    private FormShowParameter parameter;
    private JSONObject schema;
    private FormView parent;
    private DataModel model;
    private ConfirmCallBackListener pendingConfirm;
    private String confirmMessage;
    private Object returnData;
    private boolean closed;

    /** Runs the opening lifecycle: plug-ins, model, initialize ... afterBindData. */
    public void open(FormShowParameter parameter, JSONObject schema, FormView parent) {
        this.parameter = parameter;
        this.schema = schema;
        this.parent = parent;
        if (parent != null) {
            parent.childViews.add(this);
        }
        if (parameter.getStatus() == null) {
            boolean load = parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null;
            parameter.setStatus(load ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        }
        if (parameter.getAppId() == null && schema != null) {
            parameter.setAppId(schema.getString("app"));
        }
        MainEntityType type = schema == null ? null : EntityMetadataCache.getDataEntityType(parameter.getFormId());
        model = new DataModel(type, type == null ? null : new DynamicObject(type), plugins);
        if (schema != null && schema.getJSONArray("plugins") != null && ownsPlugins()) {
            for (Object className : schema.getJSONArray("plugins")) {
                AbstractFormPlugin plugin = (AbstractFormPlugin) TypesContainer.createInstance((String) className);
                plugin.setView(this);
                plugins.add(plugin);
            }
        }
        EventObject e = new EventObject(this);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, parameter);
        fire(p -> p.preOpenForm(pre));
        loadData();
        bindData();
    }

    protected boolean ownsPlugins() {
        return true;
    }

    protected void loadData() {
        if (model.getDataEntity() != null) {
            EventObject e = new EventObject(model);
            fire(p -> p.afterCreateNewData(e));
        }
    }

    protected void bindData() {
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    public void fire(Consumer<AbstractFormPlugin> call) {
        new ArrayList<>(plugins).forEach(call);
    }

    protected JSONObject getSchema() {
        return schema;
    }

    protected DataModel getDataModel() {
        return model;
    }

    protected boolean hasOperation(String key) {
        return hasOperation(schema, key);
    }

    protected static boolean hasOperation(JSONObject schema, String key) {
        return schema != null && schema.getJSONObject("operations") != null && schema.getJSONObject("operations").containsKey(key);
    }

    protected String operationType(String key) {
        return hasOperation(key) ? schema.getJSONObject("operations").getJSONObject(key).getString("type") : null;
    }

    protected void act(Runnable action) {
        try {
            action.run();
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        JSONObject defined = schema == null ? null : schema.getJSONObject("controls");
        String className = defined == null ? null : defined.getString(key);
        Control control = null;
        for (int i = 0; className != null && control == null && i < CONTROL_PACKAGES.length; i++) {
            try {
                control = (Control) Class.forName(CONTROL_PACKAGES[i] + "." + className).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (control == null) {
            String kind = fieldKind(key);
            control = kind == null ? new Control() : "entry".equals(kind) ? new EntryGrid()
                    : "combo".equals(kind) ? new ComboEdit() : kind.contains("basedata") ? new BasedataEdit() : new Control();
        }
        control.setKey(key);
        control.setView(this);
        return control;
    }

    /** The schema kind of a header or entry field ("entry" for an entry key), null when unknown. */
    private String fieldKind(String key) {
        if (schema == null) {
            return null;
        }
        JSONObject entries = schema.getJSONObject("entries");
        if (entries != null && entries.containsKey(key)) {
            return "entry";
        }
        JSONObject fields = schema.getJSONObject("fields");
        if (fields != null && fields.containsKey(key)) {
            return fields.getString(key);
        }
        for (String entry : entries == null ? List.<String>of() : entries.keySet()) {
            if (entries.getJSONObject(entry).containsKey(key)) {
                return entries.getJSONObject(entry).getString(key);
            }
        }
        return null;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCacheView;
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type != IClientViewProxy.class) {
            return null;
        }
        return type.cast(new IClientViewProxy() {
            @Override
            public void addAction(String name, Object param) {
                Map<String, Object> action = new HashMap<>();
                action.put("action", name);
                action.put("param", param);
                clientActions.add(action);
            }

            @Override
            public void setEntryProperty(String key, String prop, Object value) {
                // the client shows the same data the control holds
            }
        });
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public boolean existView(String pageId) {
        return getView(pageId) != null;
    }

    @Override
    public void showTipNotification(String message) {
        // In this stub a notification is only appended to a list read through getTips, getErrors,
        // getSuccesses or getMessages; the platform sends it to the client for display instead.
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successes.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // In this stub the options argument is ignored and only one confirm is kept, so a second
        // call replaces the pending listener and its message; answer reads that listener.
        confirmMessage = message;
        pendingConfirm = listener;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        SessionManager.getCurrent().openForm(parameter, this);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            // In this stub the flag is only stored per key for getVisible and getEnable; the
            // platform sends it to the client to show, hide or lock the control.
            visibles.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enables.put(key, enable);
        }
    }

    @Override
    public void updateView() {
        // the client re-reads the model
    }

    @Override
    public void updateView(String key) {
        // the client re-reads the model
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        // client-side control settings
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the client re-reads the other view
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        SessionManager.getCurrent().remove(pageId);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent == null || callBack == null) {
            return;
        }
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
        if (callBack.getPlugin() != null) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(evt);
        } else {
            parent.fire(p -> {
                if (p.getClass().getName().equals(callBack.getClassName())) {
                    p.closedCallBack(evt);
                }
            });
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void openUrl(String url) {
        // In this stub the url is only recorded for getOpenedUrls; the platform asks the client to
        // open it.
        openedUrls.add(url);
    }

    @Override
    public void addClientCallBack(String name, int delayMs) {
        // In this stub delayMs is ignored and the name waits in pendingCallBacks until
        // fireClientCallBacks is called, unlike the platform, where the client calls back after
        // the delay.
        pendingCallBacks.add(name);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey, getEntityId());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = doOperate(operate);
        result.getAllErrorOrValidateInfo().forEach(info -> showErrorNotification(info.getMessage()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** The operation itself: the schema's operation on the record (none without data or operation). */
    protected OperationResult doOperate(AbstractOperate operate) {
        DynamicObject data = model.getDataEntity();
        if (data == null || !hasOperation(operate.getOperateKey())) {
            return new OperationResult();
        }
        OperationResult result = OperationServiceHelper.executeOperate(operate.getOperateKey(), getEntityId(),
                new DynamicObject[]{data}, operate.getOption());
        if (result.isSuccess()) {
            model.setDataChanged(false);
        }
        return result;
    }

    public void click(String key) {
        act(() -> {
            String operation = toolbarOperation(key);
            if (((Control) getControl(key)).click() && operation != null) {
                invokeOperation(operation);
            }
        });
    }

    /** The operation the schema's "toolbar" binds to the key, or null. */
    private String toolbarOperation(String key) {
        JSONObject toolbar = schema == null ? null : schema.getJSONObject("toolbar");
        return toolbar == null ? null : toolbar.getString(key);
    }

    public void itemClick(String itemKey) {
        act(() -> {
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
            fire(p -> p.beforeItemClick(before));
            if (before.isCancel()) {
                return;
            }
            ItemClickEvent evt = new ItemClickEvent(this, itemKey);
            fire(p -> p.itemClick(evt));
            String operation = toolbarOperation(itemKey) != null ? toolbarOperation(itemKey)
                    : TOOLBAR_OPERATIONS.containsKey(itemKey) ? TOOLBAR_OPERATIONS.get(itemKey)
                    : hasOperation(itemKey) ? itemKey : null;
            if (operation != null) {
                invokeOperation(operation);
            }
        });
    }

    public void entryRowClick(String entryKey, int row) {
        act(() -> ((EntryGrid) getControl(entryKey)).rowClick(row));
    }

    public void search(String key, String text) {
        act(() -> ((Search) getControl(key)).enter(text));
    }

    public void checkTreeNodes(String key, List<String> ids) {
        act(() -> ((TreeView) getControl(key)).check(ids, true));
    }

    /** Files (name -> bytes) go into the temp file cache; the control gets their urls. */
    public void upload(String key, Map<String, byte[]> files) {
        act(() -> {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            List<Map<String, Object>> infos = new ArrayList<>();
            files.forEach((name, bytes) -> {
                Map<String, Object> info = new HashMap<>();
                info.put("name", name);
                info.put("url", cache.saveAsFullUrl(name, bytes, 7200));
                infos.add(info);
            });
            Control control = getControl(key);
            if (control instanceof AttachmentPanel) {
                ((AttachmentPanel) control).upload(infos);
            } else {
                ((Button) control).upload(infos.stream().map(i -> (String) i.get("url")).toArray(String[]::new));
            }
        });
    }

    public void removeAttachment(String key, int index) {
        act(() -> ((AttachmentPanel) getControl(key)).remove(index));
    }

    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        confirmMessage = null;
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        act(() -> fire(p -> p.confirmCallBack(evt)));
    }

    public void tickProgress() {
        act(() -> new ArrayList<>(controls.values()).stream()
                .filter(c -> c instanceof ProgressBar && ((ProgressBar) c).isStarted())
                .forEach(c -> ((ProgressBar) c).tick()));
    }

    public void fireClientCallBacks() {
        List<String> names = new ArrayList<>(pendingCallBacks);
        pendingCallBacks.clear();
        for (String name : names) {
            ClientCallBackEvent evt = new ClientCallBackEvent(this, name);
            act(() -> fire(p -> p.clientCallBack(evt)));
        }
    }

    /** A job was dispatched from this view; endJob hands over the callback to run when it ends. */
    public void beginJob() {
        runningJobs.incrementAndGet();
    }

    public void endJob(Runnable callBack) {
        jobCallBacks.add(callBack);
    }

    /** Waits up to millis for the dispatched jobs, running their callbacks here; true when all ended. */
    public boolean awaitJobs(long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (runningJobs.get() > 0) {
                Runnable callBack = jobCallBacks.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (callBack == null) {
                    return false;
                }
                runningJobs.decrementAndGet();
                act(callBack);
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getSuccesses() {
        return successes;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public List<Map<String, Object>> getClientActions() {
        return clientActions;
    }

    public Boolean getVisible(String key) {
        return visibles.get(key);
    }

    public Boolean getEnable(String key) {
        return enables.get(key);
    }

    public List<IFormView> getChildViews() {
        return childViews;
    }
}
