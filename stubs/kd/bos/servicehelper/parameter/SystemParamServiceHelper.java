/*
 * Stand-in for the host platform's system parameter service. An app's parameters are the system
 * properties appparam.<appId>.<name>; integer-looking values come back as Integer.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        String prefix = "appparam." + appParam.getAppId() + ".";
        Map<String, Object> params = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                String value = System.getProperty(name);
                Object converted = value;
                try {
                    converted = Integer.valueOf(value.trim());
                } catch (NumberFormatException e) {
                    // not numeric: kept as the string
                }
                params.put(name.substring(prefix.length()), converted);
            }
        }
        return params;
    }
}
