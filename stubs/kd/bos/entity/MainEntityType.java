/*
 * Stand-in for the host platform's main entity type, built from a schema: the implicit "id", the
 * schema's fields, its entries (rows with "id" and "seq"), combo items and defaults.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;

public class MainEntityType extends DynamicObjectType {
    private JSONObject schema;

    protected void load(JSONObject schema) {
        this.schema = schema;
        this.name = schema.getString("number");
        JSONObject combos = schema.getJSONObject("combos");
        addFields(this, schema.getJSONObject("fields"), combos);
        JSONObject entries = schema.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((key, fields) -> {
                DynamicObjectType item = new DynamicObjectType(key);
                addFields(item, (JSONObject) fields, combos);
                item.addProperty(new DynamicProperty("seq", "integer", null));
                addProperty(new DynamicCollectionProperty(key, "entry", null, item));
            });
        }
        JSONObject defaults = schema.getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach((key, value) -> getProperties().get(key).setDefaultValue(value));
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, JSONObject combos) {
        type.addProperty(new DynamicProperty("id", "long", null));
        if (fields != null) {
            fields.forEach((key, kind) -> type.addProperty(property(key, (String) kind, combos)));
        }
    }

    private static DynamicProperty property(String key, String kind, JSONObject combos) {
        int colon = kind.indexOf(':');
        String ref = colon < 0 ? null : kind.substring(colon + 1);
        if (kind.startsWith("mulbasedata")) {
            DynamicObjectType row = new DynamicObjectType(key);
            row.addProperty(new DynamicProperty("id", "long", null));
            row.addProperty(new DynamicProperty("fbasedataid", "basedata", ref));
            return new DynamicCollectionProperty(key, "mulbasedata", ref, row);
        }
        if ("combo".equals(kind)) {
            List<ValueMapItem> items = new ArrayList<>();
            JSONArray list = combos == null ? null : combos.getJSONArray(key);
            if (list != null) {
                list.forEach(o -> {
                    JSONObject item = (JSONObject) o;
                    items.add(new ValueMapItem(item.getString("value"), new LocaleString(item.getString("name")),
                            !Boolean.FALSE.equals(item.getBoolean("visible"))));
                });
            }
            return new ComboProp(key, items);
        }
        return new DynamicProperty(key, colon < 0 ? kind : kind.substring(0, colon), ref);
    }

    public String getAppId() {
        return schema.getString("app");
    }
}
