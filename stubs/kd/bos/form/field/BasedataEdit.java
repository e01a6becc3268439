/* Stand-in for the host platform's basedata field editor (no lookup list opens here, so its listeners are not called). */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
    }
}
