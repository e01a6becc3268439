/* Stand-in for the host platform's downloadable temp file cache and its cached content. */
package kd.bos.cache.tempfile;

public interface TempFileCacheDownloadable {
    Content get(String configKey, String id);

    class Content {
        private final String filename;
        private final byte[] data;

        public Content(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }

        public String getFilename() {
            return filename;
        }

        public byte[] getData() {
            return data;
        }
    }
}
