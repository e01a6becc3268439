/* Stand-in for the host platform's combo item metadata: value, caption and visibility. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private final String value;
    private final LocaleString name;
    private final boolean itemVisible;

    public ValueMapItem(String value, LocaleString name, boolean itemVisible) {
        this.value = value;
        this.name = name;
        this.itemVisible = itemVisible;
    }

    public Object getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }
}
