/*
 * Builds the URL of a web-app resource: the path, prefixed with the platform's context URL
 * (system property bos.url) when withContextUrl is true.
 */
package kd.bos.gptas.utils;

public class IFrameUtil {
    public static String buildImageUrl(String path, boolean withContextUrl) {
        return (withContextUrl ? System.getProperty("bos.url", "") : "") + path;
    }
}
