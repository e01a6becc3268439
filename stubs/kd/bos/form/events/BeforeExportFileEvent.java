/* Stand-in for the host platform's event before a list exports its rows (an exception refuses the export). */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeExportFileEvent extends EventObject {
    public BeforeExportFileEvent(Object source) {
        super(source);
    }
}
