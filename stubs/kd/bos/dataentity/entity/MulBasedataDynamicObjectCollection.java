/* Stand-in for the host platform's multi-basedata value: rows whose "fbasedataid" is the referenced object. */
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
}
