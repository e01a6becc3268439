/*
 * Wraps another DocParser so that the text it parses is cleaned by a Cleaner built from the split
 * configuration read for a form id. The constructor reads that configuration, builds the Cleaner
 * and, when the wrapped parser is an AbstractParser, hands it the same Cleaner. parse then cleans
 * the result only when the wrapped parser reports it has not already done so, so text is never
 * cleaned twice. Every other method forwards straight to the wrapped parser.
 */
package kd.bos.gptas.kmbase.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMConfigReader;

public class ParseProxy implements DocParser {
    private final DocParser docParser;
    private final Cleaner cleaner;

    /**
     * The Cleaner is fixed here from the form's stored split config; a config passed later through
     * setSplitConfig reaches only the wrapped parser, not this Cleaner.
     */
    public ParseProxy(DocParser docParser, String formId) {
        this.docParser = docParser;
        SplitConfig splitConfig = KMConfigReader.getSplitConfig(formId);
        cleaner = new Cleaner(splitConfig);
        // 注入cleaner
        if (this.docParser instanceof AbstractParser) {
            ((AbstractParser) this.docParser).setCleaner(cleaner);
        }
    }

    @Override
    public void setEnableOCR(boolean enableOCR) {
        docParser.setEnableOCR(enableOCR);
    }

    @Override
    public void setSplitType(String splitType) {
        docParser.setSplitType(splitType);
    }

    @Override
    public String getFileType() {
        return docParser.getFileType();
    }

    @Override
    public List<String> getChunks() {
        return docParser.getChunks();
    }

    @Override
    public String getWarnMsg() {
        return docParser.getWarnMsg();
    }

    @Override
    public void setSplitConfig(SplitConfig splitConfig) {
        docParser.setSplitConfig(splitConfig);
    }

    @Override
    public SplitConfig getSplitConfig() {
        return docParser.getSplitConfig();
    }

    @Override
    public String parse(InputStream in, String url, ParseListener listener) throws IOException {
        String text = docParser.parse(in, url, listener);
        if (docParser.isCleaned()) {
            return text;
        }
        return cleaner.clean(text);
    }
}
