/* Stand-in for the host platform's operation invoked from a form view. */
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String entityId) {
        super(operateKey, entityId);
    }
}
