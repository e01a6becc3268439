/*
 * Stand-in for the host platform's operation (server) plug-in base. OperationServiceHelper creates
 * one per call, sets the entity type and option, then calls onPreparePropertys,
 * beforeExecuteOperationTransaction and, after the rows are stored, afterExecuteOperationTransaction.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    private OperateOption option;

    public void setContext(MainEntityType billEntityType, OperateOption option) {
        this.billEntityType = billEntityType;
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
