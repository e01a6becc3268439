/* Stand-in for the host platform's event after an entry row was deleted. */
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {
}
