/*
 * The metadata type of knowledge entities, carrying their knowledge settings: chunk length,
 * overlap, separator and the import plug-ins registered on the entity, read from the schema's
 * "km" object.
 */
package kd.bos.gptas.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.Plugin;

public class KMEntityType extends MainEntityType {
    private final List<Plugin> importPlugins = new ArrayList<>();
    private int chunkLength;
    private int overLap;
    private String separator;

    @Override
    protected void load(JSONObject schema) {
        super.load(schema);
        JSONObject km = schema.getJSONObject("km");
        if (km == null) {
            return;
        }
        chunkLength = km.getIntValue("chunkLength");
        overLap = km.getIntValue("overLap");
        separator = km.getString("separator");
        JSONArray plugins = km.getJSONArray("importPlugins");
        if (plugins != null) {
            plugins.forEach(className -> importPlugins.add(new Plugin((String) className)));
        }
    }

    public List<Plugin> getImportPlugins() {
        return importPlugins;
    }

    public int getChunkLength() {
        return chunkLength;
    }

    public int getOverLap() {
        return overLap;
    }

    public String getSeparator() {
        return separator;
    }
}
