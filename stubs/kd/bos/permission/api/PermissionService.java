/* Stand-in for the host platform's permission service interface. */
package kd.bos.permission.api;

import kd.bos.orm.query.QFilter;

public interface PermissionService {
    boolean checkPermission(long userId, String appId, String entityNumber, String permItemId);

    QFilter getViewPermFilter(long userId, String appId, String entityNumber);
}
