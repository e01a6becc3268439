/* Stand-in for the host platform's entry filter item: field, value and compare type id (a QFilter operator). */
package kd.bos.entity.property.entryfilter;

public class EntryFilterItemInfo {
    private final String field;
    private final Object value;
    private final String compareType;

    public EntryFilterItemInfo(String field, Object value, String compareType) {
        this.field = field;
        this.value = value;
        this.compareType = compareType;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }

    public String getCompareType() {
        return compareType;
    }
}
