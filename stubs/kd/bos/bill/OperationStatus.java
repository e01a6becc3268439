/* Stand-in for the host platform's form operation status (0 = add new). */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW(0), VIEW(1), EDIT(2);

    private final int value;

    OperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
