/* Stand-in for the host platform's bill status set by a bill view. */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, VIEW, EDIT
}
