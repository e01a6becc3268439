/*
 * Import plug-in of a knowledge entity that splits the content itself. It returns segment rows
 * made with event.createEntryDynamicObject(); a null or empty list leaves the split to the
 * built-in splitters.
 */
package kd.bos.gptas.api.km;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.km.split.SplitEvent;

public interface CustomSplitter {
    List<DynamicObject> split(SplitEvent event);
}
