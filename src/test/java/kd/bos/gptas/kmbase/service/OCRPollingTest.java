package kd.bos.gptas.kmbase.service;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import kd.ai.aicc.service.AiccService;
import kd.ai.cvp.service.OcrService;
import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.TestSupport;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.knowledge.KnowledgeFormFixture;
import kd.bos.servicehelper.DispatchServiceHelper;

public class OCRPollingTest {
    private static final String WAIT = "gai.ocr.maxwaittime";

    /** Replies of the remote OCR and document-parse services, the last poll reply repeating. */
    public static class Replies {
        /**
         * Reply of the task-creation call; tests set it after registering, before each parse.
         */
        String created;
        /**
         * Reply of the document-parse start call.
         */
        Map<String, Object> started;
        List<Object> polls;
        int polled;

        /**
         * Returns polls at index min(polled, size - 1), then advances the counter. With three
         * replies, calls 1 to 3 give each in turn and every later call gives the third. A
         * one-element list therefore answers every poll, even after polls is swapped while the
         * counter is not reset.
         */
        private Object poll() {
            return polls.get(Math.min(polled++, polls.size() - 1));
        }

        public String complexDocExtract(Map params, Map ext) {
            return created;
        }

        public String queryComplexDocExtractInfo(Object taskId) {
            return (String) poll();
        }

        public Map<String, Object> syncService(Map info, String service, String params) {
            return started;
        }

        public Object getDocParseStatus(List requests, String service) {
            return poll();
        }
    }

    /**
     * Lets a test ask for a stop before polling starts, and records every progress text in the
     * order it arrives.
     */
    static class Listener implements ParseListener {
        boolean stop;
        final List<String> progress = new ArrayList<>();

        @Override
        public boolean getStop() {
            return stop;
        }

        @Override
        public void updateProgress(String text) {
            progress.add(text);
        }
    }

    @BeforeEach
    void setUp() {
        TestSupport.reset();
    }

    @AfterEach
    void tearDown() {
        DispatchServiceHelper.register("ai", "cvp", "OcrService", new OcrService());
        DispatchServiceHelper.register("ai", "aicc", "AiccService", new AiccService());
        System.clearProperty(WAIT);
        System.clearProperty("attachment.dir");
    }

    private static String tempFile(String name, byte[] bytes) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(name, bytes, 600);
    }

    private static SplitConfig config(String strategy, int chunkSize) {
        SplitConfig config = new SplitConfig();
        config.setDevideStrategy(strategy);
        config.setChunkSize(chunkSize);
        config.setSeparators("\n");
        // Every config uses the text parse service and newline separators, so chunks end at line
        // breaks.
        config.setFileAnalysis("KINGDEE_DOCPARSE_TEXT");
        return config;
    }

    private static String ocrReply(int code, String description, Object data) {
        // Map.of rejects null values, so a missing data part is sent as an empty string.
        return JSON.toJSONString(Map.of("errorCode", code, "description", description, "data", data == null ? "" : data));
    }

    private static Map<String, Object> item(String code, String description, Map<String, Object> data) {
        return Map.of("errorCode", code, "description", description, "data", data);
    }

    private static Replies replies(String service, Object... polls) {
        Replies replies = new Replies();
        replies.polls = List.of(polls);
        // The OCR service is looked up under the cvp app, and any other service name under aicc.
        DispatchServiceHelper.register("ai", service.equals("OcrService") ? "cvp" : "aicc", service, replies);
        return replies;
    }

    private static String failure(Executable call) {
        return assertThrows(KDBizException.class, call).getMessage();
    }

    @Test
    void ocrServiceReturnsTheExtractedText() {
        String url = tempFile("a.txt", "Scanned words\nmore".getBytes(StandardCharsets.UTF_8));
        OCRServiceImpl ocr = new OCRServiceImpl();
        assertEquals("Scanned words\nmore", ocr.ocrParse(url, new Listener()));
        assertEquals("", ocr.ocrParse(" ", null));
    }

    @Test
    void ocrCreationAndPollErrorsStopTheParse() {
        // Every poll in this test reports status failed, and the expected error message is that
        // reply's progress text.
        Replies replies = replies("OcrService", ocrReply(0, "", Map.of("status", "failed", "progress", "bad scan")));
        OCRServiceImpl ocr = new OCRServiceImpl();
        // The creation cases run in order: an empty reply, then error code 5 whose description
        // becomes the message, then a valid task id that reaches the failing poll.
        replies.created = "";
        assertEquals("OCR任务创建失败：创建任务接口返回内容为空。", failure(() -> ocr.ocrParse("u", new Listener())));
        replies.created = ocrReply(5, "quota", null);
        assertEquals("OCR任务创建失败：quota", failure(() -> ocr.ocrParse("u", new Listener())));
        replies.created = ocrReply(0, "", "t1");
        assertEquals("bad scan", failure(() -> ocr.ocrParse("u", new Listener())));
        replies.polls = List.of(ocrReply(7, "lost", null));
        assertEquals("OCR解析异常：lost", failure(() -> ocr.ocrParse("u", new Listener())));
        // A successful reply with no data part is reported as an empty query result, not as an OCR
        // error.
        replies.polls = List.of(JSON.toJSONString(Map.of("errorCode", 0, "description", "")));
        assertEquals("查询解析结果失败：查询接口返回内容为空。", failure(() -> ocr.ocrParse("u", new Listener())));
    }

    @Test
    void ocrPollingStopsOnRequestAndTimesOut() {
        Replies replies = replies("OcrService", ocrReply(0, "", Map.of("status", "running", "progress", "40%")));
        replies.created = ocrReply(0, "", "t1");
        OCRServiceImpl ocr = new OCRServiceImpl();
        Listener stopped = new Listener();
        stopped.stop = true;
        // The listener already asks for a stop, so the parse ends with the manual-stop message
        // even though polls still report running.
        assertEquals("任务手动中止。", failure(() -> ocr.ocrParse("u", stopped)));
        // With a 500 max wait, the endlessly repeated running reply ends in the timeout message.
        System.setProperty(WAIT, "500");
        Listener listener = new Listener();
        assertEquals("任务超时。", failure(() -> ocr.ocrParse("u", listener)));
        // Exactly one progress entry is expected, although the same running reply repeats on every
        // poll.
        assertEquals(List.of("40%"), listener.progress);
    }

    @Test
    void docParseChunksOnlyForLevelWithRoomForTheFileName() {
        String url = tempFile("notes.txt", "line one 123456\nline two 654321\n".getBytes(StandardCharsets.UTF_8));
        DocParseServiceImpl level = new DocParseServiceImpl();
        level.setSplitConfig(config("level", 40));
        // The text is 32 characters, under the configured 40, yet two newline-ended chunks are
        // expected. So the size used for level splitting must be below the text length; the test
        // name puts this down to room for the file name.
        assertEquals("line one 123456\nline two 654321\n", level.ocrParse(url, new Listener()));
        assertEquals(List.of("line one 123456\n", "line two 654321\n"), level.getChunks());
        DocParseServiceImpl general = new DocParseServiceImpl();
        general.setSplitConfig(config("general", 40));
        assertEquals("line one 123456\nline two 654321\n", general.ocrParse(url, new Listener()));
        // The general strategy returns the same text but no chunks.
        assertEquals(List.of(), general.getChunks());
    }

    @Test
    void docParseErrorRepliesStopAndTimeout() {
        Map<String, Object> running = Map.of("requestId", "r1", "status", "running", "progress", "10%");
        Replies replies = replies("AiccService", Map.of("errorCode", "0", "result", JSON.toJSONString(List.of(item("0", "", running)))));
        DocParseServiceImpl parse = new DocParseServiceImpl();
        parse.setSplitConfig(config("level", 100));
        // An error item in the start reply fails the parse with that item's description.
        replies.started = Map.of("result", JSON.toJSONString(List.of(item("3", "no quota", Map.of()))));
        assertEquals("no quota", failure(() -> parse.ocrParse("u", new Listener())));
        // A start reply without a result is not an error: the parse returns empty text.
        replies.started = Map.of();
        assertEquals("", parse.ocrParse("u", new Listener()));

        replies.started = Map.of("result", JSON.toJSONString(List.of(item("0", "", Map.of("requestId", "r1", "fileUrl", "u")))));
        Listener stopped = new Listener();
        stopped.stop = true;
        assertEquals("任务手动中止。", failure(() -> parse.ocrParse("u", stopped)));
        System.setProperty(WAIT, "500");
        Listener listener = new Listener();
        assertEquals("任务超时。", failure(() -> parse.ocrParse("u", listener)));
        // Only the first entry is checked, because the number of progress reports depends on how
        // many polls fit in 500.
        assertEquals("10%", listener.progress.get(0));

        // From here the start reply is valid and each case swaps the poll reply. A reply-level
        // error code with no result gives the message "error".
        replies.polls = List.of(Map.of("errorCode", "9"));
        assertEquals("error", failure(() -> parse.ocrParse("u", new Listener())));
        replies.polls = List.of(Map.of("errorCode", "0", "result", JSON.toJSONString(List.of(item("4", "bad item", running)))));
        // An item error and an error status are only expected as RuntimeException. Their message
        // is the item description, or the progress text for a status error.
        assertEquals("bad item", assertThrows(RuntimeException.class, () -> parse.ocrParse("u", new Listener())).getMessage());
        replies.polls = List.of(Map.of("errorCode", "0", "result", JSON.toJSONString(List.of(item("0", "",
                Map.of("requestId", "r1", "status", "error", "progress", "unreadable"))))));
        assertEquals("unreadable", assertThrows(RuntimeException.class, () -> parse.ocrParse("u", new Listener())).getMessage());
    }

    @Test
    void largePdfIsParsedPartByPart(@TempDir Path dir) throws Exception {
        System.setProperty("attachment.dir", dir.toString());
        // 201 one-line pages, enough for the parse to split the file into two parts.
        String[][] pages = new String[201][];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new String[]{"page " + (i + 1)};
        }
        String url = tempFile("big.pdf", KnowledgeFormFixture.pdf(pages));
        OCRService split = OCRService.create();
        split.setSplitConfig(config("level", 4000));
        Listener listener = new Listener();
        String text = split.ocrParse(url, listener);
        assertTrue(text.startsWith("page 1\n") && text.endsWith("page 200\npage 201\n"), text);
        // The last chunk holds only page 201, though 4000 characters would fit far more text. So
        // chunks are cut within each part, and the second part holds just that page.
        assertEquals(List.of("page 1\npage 2\n", "page 201\n"), List.of(split.getChunks().get(0).substring(0, 14), split.getChunks().get(split.getChunks().size() - 1)));
        assertEquals("文件已拆分，共2份。", listener.progress.get(0));
        int chunkCount = split.getChunks().size();
        // A second parse on the same instance leaves the chunk count unchanged, so chunks are
        // replaced rather than appended.
        split.ocrParse(url, new Listener());
        assertEquals(chunkCount, split.getChunks().size());

        Listener stopped = new Listener();
        stopped.stop = true;
        KDBizException e = assertThrows(KDBizException.class, () -> OCRService.create().ocrParse(url, stopped));
        // A stop during a split parse fails with error code 1001. Afterwards no regular file may
        // remain under the attachment directory, so part files are removed on that path too.
        assertEquals("1001", e.getErrorCode().getCode());
        try (Stream<Path> files = Files.walk(dir)) {
            assertTrue(files.noneMatch(Files::isRegularFile));
        }
    }
}
