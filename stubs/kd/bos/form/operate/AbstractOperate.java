/* Stand-in for the host platform's form operation: key, entity and the option passed to the server operation. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class AbstractOperate {
    private final String operateKey;
    private final String entityId;
    private final OperateOption option = OperateOption.create();

    public AbstractOperate(String operateKey, String entityId) {
        this.operateKey = operateKey;
        this.entityId = entityId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public OperateOption getOption() {
        return option;
    }
}
