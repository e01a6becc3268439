/*
 * Opens the vector save progress dialog (form aikm_knlprogress, modal) over a knowledge view,
 * passing the view's entity number as custom parameter formId. start(pageId) does the same for
 * the open view with that page id, and nothing when there is none.
 */
package kd.bos.gptas.kmbase.progress;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;

public class KnlProgressBuilder {
    private static final String PROGRESS_FORM = "aikm_knlprogress";

    public void showPage(IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(PROGRESS_FORM);
        showParameter.setCustomParam("formId", view.getEntityId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    public void start(String pageId) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view != null) {
            showPage(view);
        }
    }
}
