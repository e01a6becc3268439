/*
 * Stand-in for the host platform's data model over one DynamicObject of the form's entity.
 * setValue coerces through DynamicObject.set, marks the model dirty and fires propertyChanged on
 * every plug-in unless the model or the data entity is in init mode; entry rows keep seq = index + 1.
 * filterEntry keeps an entry's filter; getShownRows gives the rows the view shows under it.
 */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public class DataModel implements IDataModel {
    private final MainEntityType type;
    private final List<AbstractFormPlugin> plugins;
    private final Map<String, EntryQueryParam> entryFilters = new HashMap<>();
    private DynamicObject data;
    private boolean init;
    private boolean changed;

    public DataModel(MainEntityType type, DynamicObject data, List<AbstractFormPlugin> plugins) {
        this.type = type;
        this.data = data;
        this.plugins = plugins;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        this.changed = false;
    }

    /** The entry property holding the field, null for a header field. */
    private DynamicCollectionProperty entryOf(String key) {
        if (type == null || type.getProperties().containsKey(key)) {
            return null;
        }
        for (DynamicProperty p : type.getProperties().values()) {
            if ("entry".equals(p.getKind()) && ((DynamicCollectionProperty) p).getItemType().getProperties().containsKey(key)) {
                return (DynamicCollectionProperty) p;
            }
        }
        return null;
    }

    private DynamicObject target(String key, int row) {
        DynamicCollectionProperty entry = entryOf(key);
        return entry == null ? data : getEntryEntity(entry.getName()).get(row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicCollectionProperty entry = entryOf(key);
        return entry != null && row >= getEntryRowCount(entry.getName()) ? null : target(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        Object old = target.get(key);
        target.set(key, value);
        changed = true;
        if (!init && !data.isInitializing()) {
            ChangeData change = new ChangeData(old, target.get(key));
            PropertyChangedArgs args = new PropertyChangedArgs(target.getDataEntityType().getProperty(key), new ChangeData[]{change});
            plugins.forEach(p -> p.propertyChanged(args));
        }
    }

    /**
     * The number string itself is stored in the field and nothing is looked up, unlike the
     * platform's model, which finds the base data record with that number and sets that record as
     * the field's value.
     */
    @Override
    public void setItemValueByNumber(String key, String number) {
        setValue(key, number);
    }

    /**
     * The parentRow and fireChange arguments are ignored: the change event fires under the same
     * rules as setValue, whereas on the platform fireChange decides whether the change event is
     * raised.
     */
    @Override
    public void setItemValueByNumber(String key, String number, int row, int parentRow, boolean fireChange) {
        setValue(key, number, row);
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored and the same object comes back either way, unlike the platform,
     * where the flag decides whether entry data are included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed = true;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicCollectionProperty entry = (DynamicCollectionProperty) type.getProperty(entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(entry.getItemType());
            rows.add(row);
            indexes[i] = rows.size() - 1;
            row.set("seq", rows.size());
            added[i] = new RowDataEntity(row);
        }
        changed = true;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entry, added);
        plugins.forEach(p -> p.afterAddRow(args));
        return indexes;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public void filterEntry(String entryKey, EntryQueryParam param) {
        entryFilters.put(entryKey, param);
    }

    /** The entry's rows the view shows: those passing all items of its filter (LIKE: contains). */
    public List<DynamicObject> getShownRows(String entryKey) {
        EntryQueryParam param = entryFilters.get(entryKey);
        return getEntryEntity(entryKey).stream().filter(row -> param == null || param.getFilterItems().stream()
                .allMatch(i -> QFilter.compare(row.get(i.getField()), i.getCompareType(),
                        "like".equals(i.getCompareType()) ? "%" + i.getValue() + "%" : i.getValue())))
                .collect(Collectors.toList());
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }
}
