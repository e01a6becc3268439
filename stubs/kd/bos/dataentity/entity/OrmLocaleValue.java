/* Stand-in for the host platform's stored localized value, the value of localized text fields. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String text) {
        super(text);
    }

    public boolean isEmpty() {
        return getLocaleValue() == null || getLocaleValue().isEmpty();
    }
}
