/* Stand-in for the host platform's per-page string cache (shared by a view and its plug-ins). */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    Map<String, String> getAll();
}
