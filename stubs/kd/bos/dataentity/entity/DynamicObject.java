/*
 * Stand-in for the host platform's data row. A new row holds its type's defaults; set() coerces the
 * value to the field's kind (numbers, BigDecimal, Float, canonical Boolean, OrmLocaleValue, basedata
 * from a pk or number looked up in the DataStore, multi-basedata and entry rows from an array or
 * collection of pks, rows or maps). get() reads dotted paths through basedata ("kmformid.number")
 * and "<field>_id" (the pk of a basedata field). copy(depth) gives a deep copy whose basedata
 * values are re-read from the store down to the given depth.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.data.DataStore;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean initializing;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        type.getProperties().values().forEach(p -> values.put(p.getName(), p.createDefault()));
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * In this stub, a name the type does not define gives null, unless it is a dotted path or a
     * "<field>_id". The platform's data row throws for a property its type lacks.
     */
    public Object get(String prop) {
        if (values.containsKey(prop)) {
            return values.get(prop);
        }
        int dot = prop.indexOf('.');
        if (dot > 0) {
            Object ref = get(prop.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(prop.substring(dot + 1)) : null;
        }
        if (prop.endsWith("_id") && values.get(prop.substring(0, prop.length() - 3)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(prop.substring(0, prop.length() - 3))).getPkValue();
        }
        return null;
    }

    /**
     * A name the type does not define is stored as given, with no coercion and no error. The
     * platform rejects setting a property its type does not have.
     */
    public void set(String prop, Object value) {
        IDataEntityProperty p = type.getProperty(prop);
        values.put(prop, p == null ? value : coerce((DynamicProperty) p, value));
    }

    public String getString(String prop) {
        Object v = get(prop);
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String prop) {
        Object v = get(prop);
        v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String prop) {
        Object v = get(prop);
        return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : new BigDecimal(v.toString().trim()).intValue();
    }

    public boolean getBoolean(String prop) {
        return Boolean.TRUE.equals(coerce(new DynamicProperty(prop, "boolean", null), get(prop)));
    }

    public DynamicObject getDynamicObject(String prop) {
        return (DynamicObject) get(prop);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        return (DynamicObjectCollection) get(prop);
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public boolean isInitializing() {
        return initializing;
    }

    public DynamicObject copy(int depth) {
        DynamicObject c = new DynamicObject(type);
        values.forEach((k, v) -> c.values.put(k, copyValue(type.getProperty(k), v, depth)));
        return c;
    }

    private static Object copyValue(IDataEntityProperty p, Object v, int depth) {
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            DynamicObject stored = depth > 0 && p instanceof DynamicProperty && ((DynamicProperty) p).getRefEntity() != null
                    ? DataStore.find(((DynamicProperty) p).getRefEntity(), refKey(ref)) : null;
            return stored != null ? stored.copy(depth - 1) : ref.copy(0);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = v instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection() : new DynamicObjectCollection();
            ((DynamicObjectCollection) v).forEach(row -> c.add(row.copy(depth)));
            return c;
        }
        return v instanceof OrmLocaleValue ? new OrmLocaleValue(((OrmLocaleValue) v).getLocaleValue()) : v;
    }

    /** The key a basedata value is looked up by: its pk, else its number (placeholders of unsaved refs). */
    private static Object refKey(DynamicObject ref) {
        return ref.getPkValue() != null ? ref.getPkValue() : ref.get("number");
    }

    public static Object coerce(DynamicProperty p, Object v) {
        if (v instanceof ILocaleString && !"localetext".equals(p.getKind())) {
            v = ((ILocaleString) v).getLocaleValue();
        }
        boolean blank = v == null || v instanceof String && ((String) v).trim().isEmpty();
        switch (p.getKind()) {
            case "text": case "combo":
                return v == null ? null : v.toString();
            case "localetext":
                return v instanceof OrmLocaleValue ? v : new OrmLocaleValue(v == null ? "" : v.toString());
            case "integer":
                return blank ? null : v instanceof Number ? ((Number) v).intValue() : new BigDecimal(v.toString().trim()).intValue();
            case "long":
                return blank ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
            case "decimal":
                return blank ? null : v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            case "float":
                return blank ? null : v instanceof Number ? ((Number) v).floatValue() : Float.valueOf(v.toString().trim());
            case "boolean":
                return v instanceof Boolean ? Boolean.valueOf((Boolean) v) : v instanceof Number
                        ? ((Number) v).intValue() != 0 : Boolean.valueOf("1".equals(v) || "true".equalsIgnoreCase(String.valueOf(v)));
            case "basedata":
                return blank || "0".equals(v.toString()) ? null : v instanceof DynamicObject ? v : DataStore.ref(p.getRefEntity(), v);
            case "entry": case "mulbasedata":
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                DynamicObjectCollection rows = "entry".equals(p.getKind()) ? new DynamicObjectCollection() : new MulBasedataDynamicObjectCollection();
                Collection<?> items = v instanceof Object[] ? Arrays.asList((Object[]) v)
                        : v == null ? java.util.List.of() : (Collection<?>) v;
                for (Object item : items) {
                    if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == itemType) {
                        rows.add((DynamicObject) item);
                        continue;
                    }
                    DynamicObject row = new DynamicObject(itemType);
                    if (item instanceof Map) {
                        ((Map<?, ?>) item).forEach((k, x) -> row.set(String.valueOf(k), x));
                    } else {
                        row.set("fbasedataid", item);
                    }
                    rows.add(row);
                }
                return rows;
            default:
                return v;
        }
    }
}
