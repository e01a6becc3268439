/* Stand-in for the host platform's localized string: holds one text, toString() gives it. */
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String getLocaleValue() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
