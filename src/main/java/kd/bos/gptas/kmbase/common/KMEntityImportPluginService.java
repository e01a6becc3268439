/*
 * Instantiates the import plugins registered on a knowledge entity type. newInstance walks the
 * entity's import plugin class names in order and keeps each instance that createInstance returns.
 */
package kd.bos.gptas.kmbase.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.Plugin;
import kd.bos.gptas.entity.KMEntityType;

/**
 * @description: 导入插件服务
 */
public class KMEntityImportPluginService {


    public static <T> List<T> newInstance(String formId, Class<T> type) {
        List<T> plugins = new ArrayList<>(4);
        KMEntityType kmEntityType = (KMEntityType) EntityMetadataCache.getDataEntityType(formId);
        List<Plugin> importPlugins = kmEntityType.getImportPlugins();
        for (Plugin importPlugin : importPlugins) {
            String className = importPlugin.getClassName();
            T instance = createInstance(className, type);
            if (null != instance) {
                plugins.add(instance);
            }
        }
        return plugins;
    }

    public static <T> T createInstance(String className, Class<T> type) {
        Object instance = TypesContainer.createInstance(className);
        // Instances that are not of the requested type become null and are skipped, e.g. three
        // registered plugins with one of another type yield a list of two.
        if (type.isInstance(instance)) {
            return (T) instance;
        }
        return null;
    }

}
