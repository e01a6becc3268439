/*
 * Stand-in for the host platform's service factory. Serves the permission service: every user may
 * see every row of an entity, unless the system property permission.deny (comma list of entity
 * numbers) names it; then the check fails and the view filter matches no row.
 */
package kd.bos.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = Map.of(PermissionService.class, new PermissionService() {
        @Override
        public boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
            return !denied(entityNumber);
        }

        @Override
        public QFilter getViewPermFilter(long userId, String appId, String entityNumber) {
            return denied(entityNumber) ? new QFilter("id", "in", List.of()) : new QFilter("id", "is not null", null);
        }

        private boolean denied(String entityNumber) {
            return Arrays.asList(System.getProperty("permission.deny", "").split("\\s*,\\s*")).contains(entityNumber);
        }
    });

    public static <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(SERVICES.get(serviceClass));
    }
}
