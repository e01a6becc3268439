/* Stand-in for the host platform's localized string interface (one language: the text itself). */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();

    default Object getDefaultItem() {
        return getLocaleValue();
    }
}
