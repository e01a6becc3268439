/*
 * Stand-in for the host platform's bill view: opens a new record or the record of the pk id, the
 * "refresh" operation reloads and rebinds it, a save or submit of a new record leaves the view on the
 * saved record's id in status EDIT, and every save or submit writes the attachment panel's files as
 * bos_attachment rows.
 * The user actions are those of FormView.
 */
package kd.bos.mvc.bill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BillView extends FormView implements IBillView {
    private static final String ATTACHMENT_ENTITY = "bos_attachment";

    public OperationStatus getStatus() {
        return getFormShowParameter().getStatus();
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        getFormShowParameter().setStatus(OperationStatus.valueOf(status.name()));
    }

    private Object pkId() {
        DynamicObject data = getDataModel().getDataEntity();
        if (data != null && data.getPkValue() != null) {
            return data.getPkValue();
        }
        return getFormShowParameter() instanceof BillShowParameter ? ((BillShowParameter) getFormShowParameter()).getPkId() : null;
    }

    @Override
    protected void loadData() {
        Object pk = pkId();
        if (pk == null) {
            super.loadData();
            return;
        }
        getDataModel().setDataEntity(BusinessDataServiceHelper.loadSingle(pk, getEntityId()));
        AttachmentPanel panel = attachmentPanel();
        if (panel != null) {
            for (DynamicObject row : QueryServiceHelper.query(ATTACHMENT_ENTITY, "fattachmentname,furl", attachmentFilters(pk))) {
                Map<String, Object> data = new HashMap<>();
                data.put("name", row.getString("fattachmentname"));
                data.put("url", row.getString("furl"));
                data.put("relativeUrl", null);
                data.put("visible", "1111");
                panel.getAttachmentData().add(data);
            }
        }
    }

    @Override
    protected OperationResult doOperate(AbstractOperate operate) {
        if ("refresh".equals(operate.getOperateKey()) && pkId() != null) {
            getDataModel().setDataEntity(BusinessDataServiceHelper.loadSingle(pkId(), getEntityId()));
            bindData();
            return new OperationResult();
        }
        OperationResult result = super.doOperate(operate);
        String type = operationType(operate.getOperateKey());
        boolean saved = result.isSuccess() && ("save".equals(type) || "submit".equals(type));
        if (saved && getStatus() == OperationStatus.ADDNEW && getFormShowParameter() instanceof BillShowParameter) {
            ((BillShowParameter) getFormShowParameter()).setPkId(pkId());
            getFormShowParameter().setStatus(OperationStatus.EDIT);
        }
        if (saved && attachmentPanel() != null) {
            saveAttachments(attachmentPanel());
        }
        return result;
    }

    private AttachmentPanel attachmentPanel() {
        JSONObject controls = getSchema().getJSONObject("controls");
        return controls != null && "AttachmentPanel".equals(controls.getString("attachmentpanelap")) ? getControl("attachmentpanelap") : null;
    }

    private QFilter[] attachmentFilters(Object pk) {
        return new QFilter[]{new QFilter("fbilltype", "=", getEntityId()), new QFilter("finterid", "=", pk)};
    }

    /** Writes a bos_attachment row for each file of the panel not stored yet for this record. */
    private void saveAttachments(AttachmentPanel panel) {
        Object pk = pkId();
        Set<String> stored = new HashSet<>();
        QueryServiceHelper.query(ATTACHMENT_ENTITY, "fattachmentname", attachmentFilters(pk))
                .forEach(row -> stored.add(row.getString("fattachmentname")));
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> file : panel.getAttachmentData()) {
            if (stored.add(String.valueOf(file.get("name")))) {
                DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ATTACHMENT_ENTITY));
                row.set("fbilltype", getEntityId());
                row.set("finterid", pk);
                row.set("fattachmentname", file.get("name"));
                row.set("furl", file.get("url"));
                rows.add(row);
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
