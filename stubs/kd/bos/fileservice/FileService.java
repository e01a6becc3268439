/* Stand-in for the host platform's file service. */
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    boolean exists(String path);

    InputStream getInputStream(String path);

    /** Stores the item's stream under its path and returns the path; blank on failure. */
    String upload(FileItem item);

    void delete(String path);
}
