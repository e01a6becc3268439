/* Stand-in for the host platform's collection property (entries, multi-basedata) with the type of its rows. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, String kind, String refEntity, DynamicObjectType itemType) {
        super(name, kind, refEntity);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
