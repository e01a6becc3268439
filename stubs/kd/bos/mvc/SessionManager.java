/*
 * Stand-in for the host platform's session of open views: opens forms by number or parameters (bill,
 * list or plain view per schema) and finds open views by page id.
 */
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class SessionManager {
    /**
     * One instance serves the whole JVM here; the platform's getCurrent gives the current
     * session's manager.
     */
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** Opens the form as the menu does (a new record for bills). */
    public IFormView openForm(String formNumber) {
        JSONObject schema = EntityMetadataCache.getSchema(formNumber);
        String formType = schema == null ? "form" : schema.getString("formType");
        FormShowParameter parameter = "bill".equals(formType) ? new BillShowParameter()
                : "list".equals(formType) || "treelist".equals(formType) ? new ListShowParameter() : new FormShowParameter();
        parameter.setFormId(formNumber);
        return openForm(parameter);
    }

    public IFormView openForm(FormShowParameter parameter) {
        return openForm(parameter, null);
    }

    public IFormView openForm(FormShowParameter parameter, IFormView parent) {
        JSONObject schema = EntityMetadataCache.getSchema(parameter.getFormId());
        String formType = schema == null ? "form" : schema.getString("formType");
        FormView view = parameter instanceof ListShowParameter || "list".equals(formType) || "treelist".equals(formType)
                ? new ListView() : "bill".equals(formType) ? new BillView() : new FormView();
        views.put(view.getPageId(), view);
        view.open(parameter, schema, (FormView) parent);
        return view;
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }
}
