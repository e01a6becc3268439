/*
 * Stand-in for the host platform's list view: lists the rows of its bill entity that pass the
 * filters of the list parameter and of the list plug-ins' setFilter. Besides FormView's user
 * actions: refresh() reloads the rows, select(pks...) selects rows (an operation of the list
 * schema runs on the selected rows, as the bill's operation when the bill schema has it),
 * exportFile() asks the plug-ins before an export (beforeExportFile; an exception refuses it,
 * shown as an error).
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    private List<DynamicObject> rows = new ArrayList<>();
    private List<Object> selected = new ArrayList<>();

    @Override
    public String getBillFormId() {
        if (getFormShowParameter() instanceof ListShowParameter && ((ListShowParameter) getFormShowParameter()).getBillFormId() != null) {
            return ((ListShowParameter) getFormShowParameter()).getBillFormId();
        }
        String billFormId = getSchema() == null ? null : getSchema().getString("billFormId");
        return billFormId != null ? billFormId : getFormShowParameter().getFormId();
    }

    /** A list's operations act on its bill entity. */
    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    /** Plug-ins of list schemas only (a bill shown as a list runs none of the bill's form plug-ins). */
    @Override
    protected boolean ownsPlugins() {
        String formType = getSchema().getString("formType");
        return "list".equals(formType) || "treelist".equals(formType);
    }

    @Override
    protected void loadData() {
        refresh();
    }

    public void refresh() {
        SetFilterEvent evt = new SetFilterEvent(this);
        if (getFormShowParameter() instanceof ListShowParameter) {
            evt.getCustomQFilters().addAll(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(evt);
            }
        });
        rows = EntityMetadataCache.getSchema(getBillFormId()) == null ? new ArrayList<>()
                : new ArrayList<>(BusinessDataReader.loadFromCache(getBillFormId(), evt.getCustomQFilters().toArray(new QFilter[0])).values());
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void select(Object... pks) {
        selected = Arrays.asList(pks);
    }

    public void exportFile() {
        act(() -> {
            BeforeExportFileEvent evt = new BeforeExportFileEvent(this);
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).beforeExportFile(evt);
                }
            });
        });
    }

    @Override
    protected OperationResult doOperate(AbstractOperate operate) {
        if (!hasOperation(operate.getOperateKey())) {
            return new OperationResult();
        }
        DynamicObject[] data = rows.stream().filter(r -> selected.stream().anyMatch(pk -> String.valueOf(pk).equals(String.valueOf(r.getPkValue()))))
                .toArray(DynamicObject[]::new);
        String entity = hasOperation(EntityMetadataCache.getSchema(getBillFormId()), operate.getOperateKey())
                ? getBillFormId() : getFormShowParameter().getFormId();
        return OperationServiceHelper.executeOperate(operate.getOperateKey(), entity, data, operate.getOption());
    }
}
