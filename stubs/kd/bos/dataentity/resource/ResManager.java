/* Stand-in for the host platform's resource manager: one language, so the given default text is returned as is. */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String key, String project) {
        return text;
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
