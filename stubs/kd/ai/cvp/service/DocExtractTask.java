/*
 * Stand-in helper shared by the document parsing services (OcrService, AiccService): a background
 * request that reads the file at a URL (temp file cache when it is there, else the attachment file
 * service), extracts its text (PDF with PDFBox, docx/doc with POI, anything else as UTF-8 text)
 * and, when a chunk size is given, cuts the text into chunks on the given separators. Its status is
 * "running" until done, then "success" or "error" (progress = the error message).
 */
package kd.ai.cvp.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.fileservice.FileServiceFactory;

public class DocExtractTask {
    private static final Map<String, DocExtractTask> TASKS = new ConcurrentHashMap<>();

    private final String id = UUID.randomUUID().toString();
    private volatile String status = "running";
    private volatile String progress = "0%";
    private volatile String docContent = "";
    private volatile List<String> chunkList = Collections.emptyList();

    /** Starts a request for the file at url; chunkSize <= 0 means no chunking. */
    public static DocExtractTask start(String url, int chunkSize, String[] separators) {
        DocExtractTask task = new DocExtractTask();
        TASKS.put(task.id, task);
        Thread thread = new Thread(() -> {
            try {
                String text = extract(read(url));
                task.chunkList = chunkSize > 0 ? chunk(text, chunkSize, separators) : Collections.emptyList();
                task.docContent = text;
                task.progress = "100%";
                task.status = "success";
            } catch (Exception e) {
                task.progress = String.valueOf(e.getMessage());
                task.status = "error";
            }
        }, "doc-extract-" + task.id);
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    public static DocExtractTask get(String id) {
        return TASKS.get(id);
    }

    public String getId() {
        return id;
    }

    /** The request state: status, docContent, chunkList, progress. */
    public Map<String, Object> toData() {
        Map<String, Object> data = new HashMap<>();
        data.put("status", status);
        data.put("docContent", docContent);
        data.put("chunkList", chunkList);
        data.put("progress", progress);
        return data;
    }

    private static byte[] read(String url) throws IOException {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream in = cache.exists(url) ? cache.getInputStream(url)
                : FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return in.readAllBytes();
        }
    }

    private static String extract(byte[] bytes) throws IOException {
        if (startsWith(bytes, '%', 'P', 'D', 'F')) {
            try (PDDocument doc = PDDocument.load(bytes)) {
                return new PDFTextStripper().getText(doc);
            }
        }
        if (startsWith(bytes, 'P', 'K')) {
            try (XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(bytes)))) {
                return extractor.getText();
            }
        }
        if (startsWith(bytes, 0xD0, 0xCF, 0x11, 0xE0)) {
            try (WordExtractor extractor = new WordExtractor(new ByteArrayInputStream(bytes))) {
                return extractor.getText();
            }
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static boolean startsWith(byte[] bytes, int... head) {
        if (bytes.length < head.length) {
            return false;
        }
        for (int i = 0; i < head.length; i++) {
            if ((bytes[i] & 0xFF) != head[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cuts the text into pieces of at most size characters, each ending after the last separator
     * inside the window when there is one, else at the size; blank pieces are dropped.
     */
    static List<String> chunk(String text, int size, String[] separators) {
        List<String> chunks = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            int end = Math.min(start + size, text.length());
            if (end < text.length()) {
                int cut = -1;
                for (String sep : separators == null ? new String[0] : separators) {
                    int at = text.lastIndexOf(sep, end - sep.length());
                    if (at >= start) {
                        cut = Math.max(cut, at + sep.length());
                    }
                }
                if (cut > start) {
                    end = cut;
                }
            }
            String piece = text.substring(start, end);
            if (!piece.isBlank()) {
                chunks.add(piece);
            }
            start = end;
        }
        return chunks;
    }
}
