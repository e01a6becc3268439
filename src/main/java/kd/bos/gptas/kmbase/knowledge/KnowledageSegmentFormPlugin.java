/*
 * Form plugin for editing one knowledge segment. Before data binding it copies the opener's
 * "segment" and "seq" custom parameters into the segment_tag and row fields. When btnok is clicked
 * it hands both field values back to the parent as a map and closes the form.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 分段修改插件
 */
public class KnowledageSegmentFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 获取传过来的值
        FormShowParameter showParameter = getView().getFormShowParameter();
        String segment = (String)showParameter.getCustomParam("segment");
        getModel().setValue("segment_tag", segment);

        // The cast unboxes to int, so the opener must pass seq as a non-null Integer; row goes
        // back to the parent with the edited text.
        int seq = (int)showParameter.getCustomParam("seq");
        getModel().setValue("row", seq);

    }

    @Override
    public void click(EventObject evt) {
        Button button = (Button)evt.getSource();
        String btnKey = button.getKey();
        switch (btnKey) {
            case "btnok":
                closeAndreturnData();
                break;
        }
    }

    /**
     * 关闭表单，并返回指定的数据
     *
     */
    private void closeAndreturnData() {
        Object segment = getModel().getValue("segment_tag");
        Object row = getModel().getValue("row");
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("row", row);
        returnData.put("segment_tag", segment);
        getView().returnDataToParent(returnData);
        getView().close();
    }

}
