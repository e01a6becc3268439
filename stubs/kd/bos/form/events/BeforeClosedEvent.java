/* Stand-in for the host platform's event before a view closes. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public void setSkipNoField(boolean skipNoField) {
    }
}
