/* Stand-in for the host platform's event before a button upload. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeUploadEvent extends EventObject {
    public BeforeUploadEvent(Object source) {
        super(source);
    }
}
