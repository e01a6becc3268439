/*
 * Event passed to the splitters: the split config, the (mutable) content and the segment entry
 * type, from which new segment rows are created.
 */
package kd.bos.gptas.api.km.split;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SplitEvent {
    private final SplitConfig splitConfig;
    private String content;
    private final DynamicObjectType segmentEntityType;

    public SplitEvent(SplitConfig splitConfig, String content, DynamicObjectType segmentEntityType) {
        this.splitConfig = splitConfig;
        this.content = content;
        this.segmentEntityType = segmentEntityType;
    }

    public SplitConfig getSplitConfig() {
        return splitConfig;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public DynamicObjectType getSegmentEntityType() {
        return segmentEntityType;
    }

    public DynamicObject createEntryDynamicObject() {
        return new DynamicObject(segmentEntityType);
    }
}
