/* Stand-in for the host platform's form view interface (what plug-ins call on their view). */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    IDataModel getModel();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IFormView getView(String pageId);

    boolean existView(String pageId);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void sendFormAction(IFormView view);

    void close();

    void returnDataToParent(Object data);

    void openUrl(String url);

    void addClientCallBack(String name, int delayMs);

    OperationResult invokeOperation(String operateKey);
}
