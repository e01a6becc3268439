/*
 * Stand-in for the host platform's query filter, evaluated in memory. Operators: =, !=, in, not in,
 * like (% wildcards, ignoring case), is not null, >, >=, <, <=. Values match loosely (5L, 5 and "5"
 * are equal; a basedata value compares by its pk). and/or combine left to right. Dotted paths go
 * through basedata and into entries: an entry condition holds when some entry row matches, or,
 * when a query walks entry rows one by one, when the current row matches.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public String getProperty() {
        return property;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the record (and, when entry is given, its entry row) satisfies this filter. */
    public boolean matches(DynamicObject record, String entry, DynamicObject row) {
        boolean result = DataStore.values(record, property, entry, row).stream().anyMatch(v -> compare(v, cp, value));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).matches(record, entry, row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean compare(Object actual, String cp, Object value) {
        switch (cp) {
            case "=": return equal(actual, value);
            case "!=": case "<>": return !equal(actual, value);
            case "in": return items(value).stream().anyMatch(v -> equal(actual, v));
            case "not in": return items(value).stream().noneMatch(v -> equal(actual, v));
            case "is not null": return actual != null;
            case "like":
                String regex = Arrays.stream(String.valueOf(value).split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
                return actual != null && Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(norm(actual)).matches();
            default:
                if (actual == null || value == null) {
                    return false;
                }
                String a = norm(actual);
                String b = norm(value);
                int c = a.matches(NUMBER) && b.matches(NUMBER) ? new BigDecimal(a).compareTo(new BigDecimal(b)) : a.compareTo(b);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private static final String NUMBER = "-?\\d+(\\.\\d+)?";

    private static Collection<?> items(Object value) {
        return value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    private static boolean equal(Object a, Object b) {
        return a == null || b == null ? a == b : norm(a).equals(norm(b));
    }

    private static String norm(Object o) {
        if (o instanceof DynamicObject) {
            o = ((DynamicObject) o).getPkValue();
        }
        if (o instanceof ILocaleString) {
            o = ((ILocaleString) o).getLocaleValue();
        }
        if (o instanceof Boolean) {
            o = (Boolean) o ? 1 : 0;
        }
        String s = String.valueOf(o);
        return s.matches(NUMBER) ? new BigDecimal(s).stripTrailingZeros().toPlainString() : s;
    }
}
