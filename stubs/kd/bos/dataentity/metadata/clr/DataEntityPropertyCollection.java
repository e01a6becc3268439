/* Stand-in for the host platform's property collection of an entity type, keyed by property name. */
package kd.bos.dataentity.metadata.clr;

import java.util.LinkedHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends LinkedHashMap<String, DynamicProperty> {
}
