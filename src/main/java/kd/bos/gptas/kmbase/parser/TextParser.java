/*
 * Reads the whole input stream as one UTF-8 string for the AbstractParser base, and always reports
 * OCR as disabled.
 */
package kd.bos.gptas.kmbase.parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class TextParser extends AbstractParser {

    @Override
    public boolean isEnableOCR() {
        return false;
    }

    @Override
    public String parseText(InputStream in) throws IOException {
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
}
