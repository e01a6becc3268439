/* Stand-in for the host platform's helper building the parameters of a list form. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static FormShowParameter createShowListForm(String formId, boolean isLookUp, int f7Style, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        return parameter;
    }
}
