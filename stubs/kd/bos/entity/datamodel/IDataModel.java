/* Stand-in for the host platform's data model of a form (field values, entries, dirty flag, init mode). */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.entryfilter.EntryQueryParam;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setItemValueByNumber(String key, String number);

    void setItemValueByNumber(String key, String number, int row, int parentRow, boolean fireChange);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    void deleteEntryData(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int createNewEntryRow(String entryKey);

    void filterEntry(String entryKey, EntryQueryParam param);

    void updateEntryCache(DynamicObjectCollection rows);
}
