/* Stand-in for the host platform's event before a basedata lookup list opens. */
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /**
     * Ignored here; the platform filters the lookup list by them.
     */
    public void setCustomQFilters(List<QFilter> customQFilters) {
    }
}
