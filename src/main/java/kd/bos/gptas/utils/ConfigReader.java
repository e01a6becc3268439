/*
 * Reads a product setting; settings are JVM system properties.
 */
package kd.bos.gptas.utils;

public class ConfigReader {
    public static String getProperty(String key) {
        return System.getProperty(key);
    }
}
