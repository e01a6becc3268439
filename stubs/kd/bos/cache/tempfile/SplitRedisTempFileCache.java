/*
 * Stand-in for the host platform's temp file cache: files kept in memory by id, reached through
 * URLs <bos.url>/tempfile/download.do?configKey=redis.tempfile&id=<id>. Entries expire after the
 * timeout given in seconds.
 */
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.TempFileCache;

public class SplitRedisTempFileCache implements TempFileCache, TempFileCacheDownloadable {
    private static final String CONFIG_KEY = "redis.tempfile";
    private final Map<String, Content> files = new ConcurrentHashMap<>();
    private final Map<String, Long> expireAt = new ConcurrentHashMap<>();

    public String saveAsFullUrl(String fileName, byte[] data, int timeout) {
        String id = UUID.randomUUID().toString().replace("-", "");
        files.put(id, new Content(fileName, data));
        expireAt.put(id, System.currentTimeMillis() + timeout * 1000L);
        return System.getProperty("bos.url", "")
                + "/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    public Content get(String configKey, String id) {
        if (!CONFIG_KEY.equals(configKey) || id == null) {
            return null;
        }
        Long end = expireAt.get(id);
        // Expiry is checked only when an entry is read, so expired files stay in memory until that
        // read, unlike Redis, which drops expired keys on its own.
        if (end != null && System.currentTimeMillis() > end) {
            files.remove(id);
            expireAt.remove(id);
        }
        return files.get(id);
    }

    public InputStream getInputStream(String url) {
        Content content = find(url);
        return content == null ? null : new ByteArrayInputStream(content.getData());
    }

    public boolean exists(String url) {
        return find(url) != null;
    }

    private Content find(String url) {
        String configKey = null;
        String id = null;
        int q = url == null ? -1 : url.indexOf('?');
        if (q < 0) {
            return null;
        }
        for (String part : url.substring(q + 1).split("&")) {
            if (part.startsWith("configKey=")) {
                configKey = part.substring("configKey=".length());
            } else if (part.startsWith("id=")) {
                id = part.substring("id=".length());
            }
        }
        return get(configKey, id);
    }
}
