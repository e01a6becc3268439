/* Stand-in for the host platform's split container directions. */
package kd.bos.form.control;

public enum SplitDirection {
    left, right, up, down
}
