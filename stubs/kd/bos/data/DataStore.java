/*
 * The stand-in host's in-memory database: one table of rows per entity, keyed by pk, seeded on
 * first use from data/<entity>.json on the classpath (bos_entityobject from the schemas instead).
 * Stored rows are private copies; reads return copies whose basedata values are re-read from the
 * store (by pk, else by number). reset() drops everything, so the next use reseeds.
 */
package kd.bos.data;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final int DEPTH = 2;
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();

    private DataStore() {
    }

    public static synchronized void reset() {
        TABLES.clear();
    }

    private static synchronized Map<Object, DynamicObject> table(String entity) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        if (table != null) {
            return table;
        }
        table = new LinkedHashMap<>();
        TABLES.put(entity, table);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if ("bos_entityobject".equals(entity)) {
            for (String number : EntityMetadataCache.getSchemaNumbers()) {
                JSONObject schema = EntityMetadataCache.getSchema(number);
                DynamicObject app = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_devportal_bizapp"));
                app.set("id", schema.getString("app"));
                app.set("number", schema.getString("app"));
                DynamicObject row = new DynamicObject(type);
                row.set("id", number);
                row.set("number", number);
                row.set("name", schema.getString("name"));
                row.set("dentityid", schema.getString("id"));
                row.set("bizappid", app);
                table.put(number, row);
            }
            return table;
        }
        try (InputStream in = DataStore.class.getClassLoader().getResourceAsStream("data/" + entity + ".json")) {
            if (in != null) {
                for (Object item : (List<?>) JSON.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField)) {
                    DynamicObject row = new DynamicObject(type);
                    ((JSONObject) item).forEach(row::set);
                    save(row);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return table;
    }

    /** The stored row (not a copy) whose pk, else whose number, equals the key loosely; null if none. */
    public static synchronized DynamicObject find(String entity, Object key) {
        Map<Object, DynamicObject> table = table(entity);
        DynamicObject row = table.get(key);
        if (row != null || key == null) {
            return row;
        }
        for (String field : new String[] {"id", "number"}) {
            for (DynamicObject r : table.values()) {
                if (QFilter.compare(r.get(field), "=", key)) {
                    return r;
                }
            }
        }
        return null;
    }

    /** A basedata value for a pk or number: a copy of the stored row, else a placeholder resolved on later reads. */
    public static synchronized DynamicObject ref(String entity, Object key) {
        DynamicObject row = find(entity, key);
        if (row != null) {
            return row.copy(DEPTH - 1);
        }
        DynamicObject placeholder = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        placeholder.set(String.valueOf(key).matches("-?\\d+") ? "id" : "number", key);
        return placeholder;
    }

    /** A copy of the row with that pk (or number), null if none. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject row = find(entity, pk);
        return row == null ? null : row.copy(DEPTH);
    }

    /** Copies of the rows that satisfy every non-null filter. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        List<QFilter> list = filters == null ? List.of() : Arrays.stream(filters).filter(Objects::nonNull).collect(Collectors.toList());
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject row = stored.copy(DEPTH);
            if (list.stream().allMatch(f -> f.matches(row, null, null))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Rows of the selected columns (named as written, e.g. "segmententity.id"). When a column goes
     * into an entry, there is one row per entry row that satisfies the filters.
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> columns = Arrays.stream(selectFields.split(",")).map(String::trim).filter(c -> !c.isEmpty()).collect(Collectors.toList());
        String entry = columns.stream().map(c -> c.split("\\.")[0]).filter(c -> type.getProperty(c) instanceof DynamicCollectionProperty
                && "entry".equals(((DynamicProperty) type.getProperty(c)).getKind())).findFirst().orElse(null);
        List<QFilter> list = filters == null ? List.of() : Arrays.stream(filters).filter(Objects::nonNull).collect(Collectors.toList());
        DynamicObjectType rowType = new DynamicObjectType(entity);
        columns.forEach(c -> rowType.addProperty(new DynamicProperty(c, "raw", null)));
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject record = stored.copy(DEPTH);
            Collection<DynamicObject> entryRows = entry == null || record.getDynamicObjectCollection(entry).isEmpty()
                    ? Collections.singletonList(null) : record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                if (list.stream().allMatch(f -> f.matches(record, entry, entryRow))) {
                    DynamicObject row = new DynamicObject(rowType);
                    columns.forEach(c -> row.set(c, values(record, c, entry, entryRow).stream().findFirst().orElse(null)));
                    result.add(row);
                }
            }
        }
        return result;
    }

    /**
     * The values a dotted path reaches from a record: basedata give their pk, localized texts their
     * text; an entry gives one value per row, or only the given row's value when entry names it.
     */
    public static List<Object> values(DynamicObject record, String path, String entry, DynamicObject row) {
        String[] parts = path.split("\\.");
        int start = parts.length > 1 && parts[0].equals(record.getDataEntityType().getName()) ? 1 : 0;
        List<Object> out = new ArrayList<>();
        if (row != null && parts[start].equals(entry)) {
            walk(row, parts, start + 1, out);
        } else {
            walk(record, parts, start, out);
        }
        return out;
    }

    private static void walk(Object current, String[] parts, int index, List<Object> out) {
        if (current instanceof Collection) {
            ((Collection<?>) current).forEach(item -> walk(item, parts, index, out));
        } else if (index == parts.length || current == null) {
            out.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue()
                    : current instanceof ILocaleString ? ((ILocaleString) current).getLocaleValue() : current);
        } else {
            walk(((DynamicObject) current).get(parts[index]), parts, index + 1, out);
        }
    }

    /** Stores the row: a new id for a new row and its new entry rows, entry seq renumbered from 1. */
    public static synchronized void save(DynamicObject data) {
        if (isNew(data.getPkValue())) {
            data.set("id", ID.genLongId());
        }
        data.getDataEntityType().getProperties().values().stream()
                .filter(p -> "entry".equals(p.getKind())).forEach(p -> {
                    int seq = 1;
                    for (DynamicObject row : data.getDynamicObjectCollection(p.getName())) {
                        if (isNew(row.getPkValue())) {
                            row.set("id", ID.genLongId());
                        }
                        row.set("seq", seq++);
                    }
                });
        table(data.getDataEntityType().getName()).put(data.getPkValue(), data.copy(0));
    }

    private static boolean isNew(Object pk) {
        return pk == null || "0".equals(pk.toString()) || pk.toString().isEmpty();
    }
}
