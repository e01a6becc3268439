/* Stand-in for the host platform's parameters of a list form (the bill it lists, its filters). */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setShowApproved(boolean showApproved) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
