/* Stand-in for the host platform's split container (folding a side is client-side only). */
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void changeFlexStatus(SplitDirection direction, boolean status) {
    }
}
