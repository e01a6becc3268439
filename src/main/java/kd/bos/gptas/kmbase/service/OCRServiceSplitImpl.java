/*
 * Wraps another OCRService so that a large document is split into parts and each part is parsed in
 * turn. The parts' texts are joined in order, and the chunks of every part are collected in the
 * same order. A SplitListener sits between the caller's listener and the wrapped service and adds
 * an "n of total" prefix to progress messages. Stop requests are passed through from the caller's
 * listener. Split-config calls and the availability check go straight to the wrapped service.
 */
package kd.bos.gptas.kmbase.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.parser.DocumentSplitter;

/**
 * OCR文档解析服务实现类，支持大文档拆分后逐份解析
 */
public class OCRServiceSplitImpl implements OCRService {
    private static final String SYSTEM_TYPE = "bos-gptas-km";
    private OCRService ocrService;
    /**
     * Gathers the chunks of every part of the latest document in the order the parts are parsed.
     */
    private List<String> chunks = new ArrayList<>(16);

    public OCRServiceSplitImpl(OCRService ocrService) {
        this.ocrService = ocrService;
    }

    public OCRServiceSplitImpl() {
        // By default it wraps the plain polling OCRServiceImpl.
        this.ocrService = new OCRServiceImpl();
    }

    @Override
    public String ocrParse(String url, ParseListener listener) {
        chunks.clear();
        DocumentSplitter documentSplitter = null;
        try {
            List<String> partUrls = Collections.singletonList(url);
            // A null splitter means this document is not split, and the original url is parsed as
            // a single part.
            documentSplitter = DocumentSplitter.create(url, 200);
            if (documentSplitter != null) {
                partUrls = documentSplitter.split();
            }
            String msg;
            // The part count is announced only when there is more than one part. A single part
            // shows the wrapped service's progress with no prefix.
            if (partUrls.size() > 1) {
                msg = String.format(ResManager.loadKDString("文件已拆分，共%s份。", "OCRServiceSplitImpl_0", SYSTEM_TYPE, new Object[0]),
                        partUrls.size());
                listener.updateProgress(msg);
            } else {
                msg = "";
            }
            SplitListener splitListener = new SplitListener(listener, msg);
            int i = 1;
            StringBuilder sb = new StringBuilder(16);
            for (String partUrl : partUrls) {
                if (partUrls.size() > 1) {
                    // Each part is prefixed with its 1-based index and the total. For example, the
                    // second of three parts shows 2/3 before the service's progress text.
                    splitListener.setPrefix(String.format(
                            ResManager.loadKDString("正在处理%1$s/%2$s：", "OCRServiceSplitImpl_1", SYSTEM_TYPE, new Object[0]),
                            i, partUrls.size()));
                }
                String partText = ocrService.ocrParse(partUrl, splitListener);
                // The chunks are read right after each part, because the wrapped service's
                // getChunks holds only the result of its latest parse.
                chunks.addAll(ocrService.getChunks());
                sb.append(partText);
                i++;
            }
            return sb.toString();
        } catch (Exception e) {
            // Every failure is rethrown as a KDBizException with code "1001" and the original
            // message, including the wrapped service's own KDBizException and a stop request.
            throw new KDBizException(e, new ErrorCode("1001", e.getMessage()));

        } finally {
            // The uploaded parts are removed whether the parse succeeded or not.
            if (documentSplitter != null) {
                documentSplitter.close();
            }
        }
    }

    @Override
    public boolean checkOCRAvailable() {
        return ocrService.checkOCRAvailable();
    }

    @Override
    public List<String> getChunks() {
        return chunks;
    }

    @Override
    public SplitConfig getSplitConfig() {
        return ocrService.getSplitConfig();
    }

    @Override
    public void setSplitConfig(SplitConfig splitConfig) {
        ocrService.setSplitConfig(splitConfig);
    }

    /**
     * Stands between the wrapped service and the caller's listener, so the wrapped service only
     * ever sees prefixed progress and the caller's stop flag.
     */
    static class SplitListener implements ParseListener {
        private ParseListener parseListener;

        public SplitListener(ParseListener parseListener, String prefix) {
            this.parseListener = parseListener;
            // Field initializers run before the constructor body, so this value replaces the
            // empty-string default of prefix even though that field is declared further down.
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        private String prefix = "";

        @Override
        public boolean getStop() {
            // With no parent listener, parsing is never stopped and progress messages are dropped.
            return parseListener == null ? false : parseListener.getStop();
        }

        @Override
        public void updateProgress(String progress) {
            if (parseListener == null) {
                return;
            }
            parseListener.updateProgress(prefix + progress);
        }
    }
}
