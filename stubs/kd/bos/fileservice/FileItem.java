/* Stand-in for the host platform's file upload item: name, target path and content stream. */
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private final String path;
    private final InputStream inputStream;

    public FileItem(String name, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
