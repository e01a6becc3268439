/*
 * Stand-in for the host platform's file service factory. The attachment file service keeps files
 * in a local folder: system property attachment.dir, default <java.io.tmpdir>/kd-attachments;
 * a path names a file relative to that folder.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileServiceFactory {
    private static final Log log = LogFactory.getLog(FileServiceFactory.class);

    public static FileService getAttachmentFileService() {
        return new LocalFileService();
    }

    private static class LocalFileService implements FileService {
        private File file(String path) {
            String dir = System.getProperty("attachment.dir",
                    new File(System.getProperty("java.io.tmpdir"), "kd-attachments").getPath());
            return new File(dir, path);
        }

        public boolean exists(String path) {
            return path != null && file(path).isFile();
        }

        public InputStream getInputStream(String path) {
            try {
                return new FileInputStream(file(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public String upload(FileItem item) {
            File target = file(item.getPath());
            try (InputStream in = item.getInputStream()) {
                target.getParentFile().mkdirs();
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return item.getPath();
            } catch (IOException e) {
                log.error("upload failed: " + item.getPath(), e);
                return "";
            }
        }

        public void delete(String path) {
            file(path).delete();
        }
    }
}
