/* Stand-in for the host platform's inline style of a form shown in a container. */
package kd.bos.form;

public class StyleCss {
    private String height;

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
