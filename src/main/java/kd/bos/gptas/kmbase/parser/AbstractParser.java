/*
 * Provides the shared base for document parsers, holding an OCR switch, an optional cleaner, the
 * split configuration and the chunk list. In parse it decides whether text comes from an OCR
 * service or from the subclass's parseText. The switch starts from a per-tenant property, so a
 * request context must exist when a parser is built. setEnableOCR or an overriding isEnableOCR can
 * change it afterwards.
 */
package kd.bos.gptas.kmbase.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.service.OCRService;
import kd.bos.gptas.utils.SystemPropertyUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractParser implements DocParser {
    private static final String SYSTEM_TYPE = "bos-gptas-km";
    protected boolean enableOcr = false;
    private Log log = LogFactory.getLog(AbstractParser.class);
    /**
     * Shared empty list until an OCR parse assigns the service's chunks; the parseText path leaves
     * it unchanged.
     */
    private List<String> chunks = Collections.emptyList();
    protected Cleaner cleaner = null;
    private SplitConfig splitConfig = null;

    public AbstractParser() {
        String tenantId = RequestContext.get().getTenantId();
        // Only the exact string "true" turns OCR on; a missing or differently spelled value leaves
        // it off.
        this.enableOcr = "true".equals(SystemPropertyUtils.getProptyByTenant("bos.gptas.parser.enableOcr", tenantId));
    }

    public void setCleaner(Cleaner cleaner) {
        this.cleaner = cleaner;
    }

    @Override
    public void setEnableOCR(boolean enableOcr) {
        this.enableOcr = enableOcr;
    }

    @Override
    public List<String> getChunks() {
        return chunks;
    }

    public boolean isEnableOCR() {
        return this.enableOcr;
    }

    @Override
    public String parse(InputStream in, String url, ParseListener listener) throws IOException {
        if (isEnableOCR()) {
            OCRService ocrService = OCRService.create();
            log.info(" enable ocr ,invoke ocr Service {} ", ocrService.getClass().getName());
            if (ocrService.checkOCRAvailable()) {
                // The parser's current split config, null if none was set, is handed to the
                // service before ocrParse runs.
                ocrService.setSplitConfig(getSplitConfig());
                String result = ocrService.ocrParse(url, listener);
                chunks = ocrService.getChunks();
                return result;
            } else {
                throw new KDBizException(ResManager.loadKDString("未配置OCR服务，请联系管理员配置。","AbstractParser_0",
                        SYSTEM_TYPE));
            }
        }
        log.info(" disable ocr ,invoke parseText: {} ", this.getClass().getName());
        return parseText(in);
    }

    public abstract String parseText(InputStream in) throws IOException;

    @Override
    public void setSplitConfig(SplitConfig splitConfig) {
        this.splitConfig = splitConfig;
    }

    @Override
    public SplitConfig getSplitConfig() {
        return splitConfig;
    }
}
