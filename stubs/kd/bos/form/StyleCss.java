/* Stand-in for the host platform's inline style of a form shown in a container. */
package kd.bos.form;

public class StyleCss {
    public void setHeight(String height) {
    }
}
