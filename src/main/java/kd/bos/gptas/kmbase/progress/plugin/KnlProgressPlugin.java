/*
 * Drives a progress dialog for the vector-save tasks of the form id passed in the "formId" custom
 * parameter. initialize builds the KnlProgress, and afterBindData starts the bar and shows the
 * current percentage. Each onProgress poll recomputes the percentage from the alive task info and
 * refreshes the count labels. When progress reaches 100 the bar stops, and a 200 ms client
 * callback later closes the dialog and refreshes the parent view. A page-cache counter closes the
 * dialog after more than 1200 consecutive empty polls, and both buttons close it at once.
 */
package kd.bos.gptas.kmbase.progress.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.kmbase.progress.KnlProgress;
import kd.bos.gptas.kmbase.service.VectorSaveTaskInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;

import org.apache.commons.lang3.StringUtils;

public class KnlProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log log = LogFactory.getLog(KnlProgressPlugin.class);

    /**
     * Assigned only in initialize, and only when a formId parameter is present.
     */
    private KnlProgress knlProgress;
    private String formId;

    private static final String KEY_PROGRESSBAR = "progressbarap";
    private static final String TOBACKGROUD = "tobackgroud";
    private static final String BTN_SUCCESS = "btnsuccess";

    @Override
    public void initialize() {
        super.initialize();
        // A blank formId shows an error and leaves knlProgress and formId unset.
        if (StringUtils.isBlank((String) getView().getFormShowParameter().getCustomParam("formId"))) {
            getView().showErrorNotification("initialize failed,formId is empty");
            return;
        }
        formId = (String) getView().getFormShowParameter().getCustomParam("formId");
        knlProgress = new KnlProgress(formId);
    }

    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressbar = getControl(KEY_PROGRESSBAR);
        progressbar.addProgressListener(this);
        this.addClickListeners(BTN_SUCCESS, TOBACKGROUD);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The success button starts hidden.
        buttonSetUnVisible(BTN_SUCCESS);
        Map<String, VectorSaveTaskInfo> taskInfo = knlProgress.getAliveTaskInfo();
        // The bar is started in both branches. Only a non-empty task map sets a starting
        // percentage, and it may close the dialog at once if the work is already complete.
        if (!taskInfo.isEmpty()) {
            startBar();
            ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
            int progress = getProgress(taskInfo);
            bar.setPercent(progress);
            if (progress >= 100) {
                closeAndUpdateView();
            }
        } else {
            startBar();
        }
    }

    private void buttonSetUnVisible(String... keys) {
        getView().setVisible(false, keys);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            if (TOBACKGROUD.equals(button.getKey()) || BTN_SUCCESS.equals(button.getKey())) {
                closeAndUpdateView();
            }
        }
    }

    /**
     * The parent is refreshed after this dialog closes. A ListView reloads its rows, any other
     * parent view is updated, and sendFormAction pushes the parent's changes to the client.
     */
    private void closeAndUpdateView() {
        getView().close();
        if (getView().getParentView() instanceof ListView) {
            ((ListView) getView().getParentView()).refresh();
        } else {
            getView().getParentView().updateView();
        }
        getView().sendFormAction(getView().getParentView());
    }

    private void startBar() {
        ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        Map<String, VectorSaveTaskInfo> taskInfo = knlProgress.getAliveTaskInfo();
        if (taskInfo.isEmpty()) {
            // 计数，连续空返回次数超过1200次则认为任务结束，返回列表页面
            int cnt;
            String cachedCount = getPageCache().get("emptycnt");
            if (StringUtils.isBlank(cachedCount)) {
                cnt = 1;
            } else {
                cnt = Integer.parseInt(cachedCount) + 1;
            }
            getView().getPageCache().put("emptycnt", String.valueOf(cnt));
            if (cnt > 1200) {
                // 超时直接刷新列表页面
                closeAndUpdateView();
            }
            return;
        }
        getView().getPageCache().put("emptycnt", "0");
        int progress = getProgress(taskInfo);
        ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
        // At 100 the bar is set to full and stopped, and closing is deferred to the
        // "closeupdateview" callback handled in clientCallBack.
        if (progress >= 100) {
            evt.setProgress(100);
            bar.stop();
            // 延迟关闭当前页面并刷新父页面
            getView().addClientCallBack("closeupdateview", 200);
        } else {
            evt.setProgress(progress);
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if (e.getName().equals("closeupdateview")) {
            closeAndUpdateView();
        }
    }

    /**
     * Sums bill and chunk counts over all alive tasks, writes them to the labels, and takes the
     * chunk percentage from KnlProgress.computeProgress. The result is 100 only when every bill is
     * finished; otherwise a computed 100 is lowered to 99. For example, 4 of 5 bills done with the
     * chunk percentage at 100 shows 99, while 5 of 5 shows 100 whatever the chunk counts are.
     */
    private int getProgress(Map<String, VectorSaveTaskInfo> map) {
        int knowledgeIdSize = 0;
        int completedKnowledgeIdSize = 0;
        int totalsegment = 0;
        int completeseg = 0;
        for (Map.Entry<String, VectorSaveTaskInfo> kv : map.entrySet()) {
            int knowledgeCount = kv.getValue().getBillCount();
            int completedKnowledgeCount = kv.getValue().getFinishBillCount();
            int totalChunkCount = kv.getValue().getChunkCount();
            int completedChunkCount = kv.getValue().getFinishChunkCount();
            knowledgeIdSize += knowledgeCount;
            completedKnowledgeIdSize += completedKnowledgeCount;
            totalsegment += totalChunkCount;
            completeseg += completedChunkCount;
        }
        setCountValue(knowledgeIdSize, completedKnowledgeIdSize, totalsegment, completeseg);
        int value = KnlProgress.computeProgress(completeseg, totalsegment);
        return knowledgeIdSize == completedKnowledgeIdSize ? 100 : value == 100 ? 99 : value;
    }

    /**
     * Fills the total, complete, totalsegment and completeseg labels with the summed counts.
     */
    private void setCountValue(int knowledgeIdSize, int completedKnowledgeIdSize, int totalsegment, int completeseg) {
        Label total = getControl("total");
        total.setText(knowledgeIdSize + "");
        Label complete = getControl("complete");
        complete.setText(completedKnowledgeIdSize + "");
        Label totalsegmentLabel = getControl("totalsegment");
        totalsegmentLabel.setText(totalsegment + "");
        Label completesegLabel = getControl("completeseg");
        completesegLabel.setText(completeseg + "");
    }

}
