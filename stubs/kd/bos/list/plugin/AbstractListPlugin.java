/* Stand-in for the host platform's list plug-in base: list filter and export hooks. */
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {
    }

    public void beforeExportFile(BeforeExportFileEvent e) {
    }
}
