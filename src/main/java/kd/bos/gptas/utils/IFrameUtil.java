/*
 * Builds the URL of a web-app resource: the platform's context URL (system property bos.url)
 * followed by the path.
 */
package kd.bos.gptas.utils;

public class IFrameUtil {
    public static String buildImageUrl(String path, boolean withContextUrl) {
        return System.getProperty("bos.url", "http://localhost:8080/ierp") + path;
    }
}
