/*
 * Parses a document at an address into text (and chunks) through a remote OCR or document-parse
 * service. create() gives the splitting wrapper around the document-parse service, so a large
 * document is parsed part by part.
 */
package kd.bos.gptas.kmbase.service;

import java.util.List;

import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.api.km.split.SplitConfig;

public interface OCRService {

    static OCRService create() {
        return new OCRServiceSplitImpl(new DocParseServiceImpl());
    }

    boolean checkOCRAvailable();

    void setSplitConfig(SplitConfig splitConfig);

    SplitConfig getSplitConfig();

    String ocrParse(String url, ParseListener listener);

    List<String> getChunks();
}
