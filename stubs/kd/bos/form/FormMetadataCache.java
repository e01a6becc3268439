/* Stand-in for the host platform's form metadata cache: the form configuration read from the schema. */
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        JSONObject schema = EntityMetadataCache.getSchema(formId);
        return schema == null ? null : new FormConfig(new LocaleString(schema.getString("name")));
    }
}
