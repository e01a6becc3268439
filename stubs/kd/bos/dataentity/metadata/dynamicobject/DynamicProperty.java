/*
 * Stand-in for the host platform's field property. kind is the schema kind (text, localetext, integer,
 * long, decimal, float, boolean, combo, basedata, mulbasedata, entry; raw for query columns), refEntity
 * the referenced entity of basedata kinds; createDefault gives a new record's value.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private Object defaultValue;

    public DynamicProperty(String name, String kind, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object createDefault() {
        if (defaultValue != null) {
            return DynamicObject.coerce(this, defaultValue);
        }
        switch (kind) {
            case "text": case "combo": return "";
            case "localetext": return new OrmLocaleValue("");
            case "integer": return 0;
            case "long": return "id".equals(name) ? null : 0L;
            case "decimal": return BigDecimal.ZERO;
            case "float": return 0f;
            case "boolean": return Boolean.FALSE;
            case "entry": return new DynamicObjectCollection();
            case "mulbasedata": return new MulBasedataDynamicObjectCollection();
            default: return null;
        }
    }
}
