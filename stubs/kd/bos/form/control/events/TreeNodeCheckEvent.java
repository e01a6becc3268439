/* Stand-in for the host platform's tree node check event. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {
    public TreeNodeCheckEvent(Object source) {
        super(source);
    }
}
