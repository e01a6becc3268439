/*
 * Form plugin for a knowledge group bill. It always opens the form modally. It shows a form opened
 * in edit status as an edited bill with no pending changes. It sets status to "C" before save or
 * submit. After a successful save it keeps the bill in edit status and refreshes the view.
 */
package kd.bos.gptas.community.plugin;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class KnowledageGrpFormPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
    }

    @Override
    public void afterBindData(EventObject e) {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // Only forms opened in EDIT status are switched; new forms keep their default bill status.
        if (OperationStatus.EDIT.equals(operationStatus)) {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
            // Data bound on opening is marked unchanged, so it does not count as unsaved edits.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) source;
            String opKey = operate.getOperateKey();
            if ("save".equals(opKey) || "submit".equals(opKey)) {
                // Setting the value in beforeDoOperation puts it in the model before save or
                // submit reads it.
                this.getModel().setValue("status", "C");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
            this.getView().updateView();
        }
    }

}
