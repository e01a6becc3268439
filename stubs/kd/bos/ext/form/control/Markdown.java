/* Stand-in for the host platform's markdown editor control (text and preview/edit mode). */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
    public static final String Preview = "preview";
    public static final String Edit = "edit";
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setModelType(String modelType) {
    }
}
