/* Stand-in for the host platform's temporary file cache. */
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    InputStream getInputStream(String url);

    boolean exists(String url);

    String saveAsFullUrl(String fileName, byte[] data, int timeout);
}
