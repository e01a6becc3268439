/* Stand-in for the host platform's open style of a shown form (show type, target container, css). */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }
}
