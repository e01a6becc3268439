/*
 * A document parser: turns an uploaded file (stream or URL) into text, optionally through OCR,
 * and may hand back the chunks the OCR service made. Custom parsers are import plug-ins keyed by
 * their file type.
 */
package kd.bos.gptas.api.km;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kd.bos.gptas.api.km.split.SplitConfig;

public interface DocParser {
    void setEnableOCR(boolean enableOCR);

    List<String> getChunks();

    String parse(InputStream in, String url, ParseListener listener) throws IOException;

    void setSplitConfig(SplitConfig splitConfig);

    SplitConfig getSplitConfig();

    default void setSplitType(String splitType) {
    }

    default String getFileType() {
        return null;
    }

    default String getWarnMsg() {
        return "";
    }

    default boolean isCleaned() {
        return false;
    }
}
