/*
 * Checks OCR parsing of uploaded files on the knowledge form. setUp turns OCR on in the
 * configuration row for PDF files, with level splitting at 40 characters on newlines, and points
 * the OCR host system property at localhost. tearDown clears that property again. ocrUpload opens
 * the form, turns OCR on, uploads one file and waits for the background parse. Tests then check
 * the parsed content and TOC chunks, the confirmation when OCR is switched on for an attached
 * file, and the reset after a failed or refused parse.
 */
package kd.bos.gptas.kmbase.knowledge;

import static kd.bos.gptas.kmbase.knowledge.KnowledgeFormFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.gptas.TestSupport;
import kd.bos.mvc.form.FormView;

class KMTemplateOcrTest {
    /**
     * The system property holding the OCR service host. Without it, a parse is refused, as the
     * last test shows.
     */
    private static final String HOST = "cvp.ocr.service.host";

    @BeforeEach
    void setUp() {
        TestSupport.reset();
        TestSupport.configure(KNL);
        config("enableocr", true, "filetype", "pdf", "devidestrategy", "level", "fileanalysis", "KINGDEE_DOCPARSE_TEXT",
                "chunksize", 40, "separators", "\n");
        // The property is process-wide, so it is cleared in tearDown; otherwise it would leak into
        // other test classes.
        System.setProperty(HOST, "localhost");
    }

    @AfterEach
    void tearDown() {
        System.clearProperty(HOST);
    }

    private static FormView ocrUpload(String name, byte[] bytes) {
        FormView view = open();
        // The enableocr field must be visible before it can be switched on; this depends on
        // enableocr in the configuration row.
        assertTrue(view.getVisible("enableocr"));
        view.getModel().setValue("enableocr", true);
        view.upload(PANEL, Map.of(name, bytes));
        // awaitJobs must return true, meaning the background parse ended within the 20000 limit
        // before the result is read.
        assertTrue(view.awaitJobs(20000));
        return view;
    }

    @Test
    void ocrParseFillsContentAndChunksAsToc() throws Exception {
        FormView view = ocrUpload("scan.pdf", pdf(new String[]{"First line of the scan", "Second line of the scan"}));
        assertEquals(List.of("解析完成"), view.getSuccesses());
        // Each PDF line comes back followed by its own newline.
        assertEquals("First line of the scan\nSecond line of the scan\n", view.getModel().getValue("inputcontent_tag"));
        // An OCR parse forces the toc type and locks the type field.
        assertEquals("toc", view.getModel().getValue("type"));
        assertFalse(view.getEnable("type"));
        List<DynamicObject> rows = view.getModel().getEntryEntity("segmententity");
        assertEquals(2, rows.size());
        // Each row is prefixed with a heading line that names the file, then a blank line; segseq
        // is 2 for index 1, so it counts from one.
        assertEquals("所属标题：scan.pdf\n\nSecond line of the scan\n", rows.get(1).getString("segment_tag"));
        assertEquals("1", rows.get(1).getString("creatway"));
        assertEquals(2, rows.get(1).getInt("segseq"));
    }

    @Test
    void switchingOcrOnForAnAttachedWordFileAsksToReadItAgain() throws Exception {
        config("filetype", "word");
        FormView view = open();
        view.upload(PANEL, Map.of("notes.docx", docx("Plain words")));
        // The Word file was read without OCR, so switching OCR on asks to clear the content and
        // chunks and read the file again.
        view.getModel().setValue("enableocr", true);
        assertEquals("将清除现有内容和分块，重新识别文件，请确认。", view.getConfirmMessage());
    }

    @Test
    void failedParseShowsItsMessageAndResets() {
        FormView view = ocrUpload("broken.pdf", "%PDF-1.4 broken".getBytes(StandardCharsets.UTF_8));
        assertTrue(view.getErrors().get(0).startsWith("文档解析失败："), view.getErrors().toString());
        // A failed parse resets the form: name emptied, OCR off, type common, all 6 split types
        // offered and no rows.
        assertEquals("", ((OrmLocaleValue) view.getModel().getValue("name")).getLocaleValue());
        assertEquals(Boolean.FALSE, view.getModel().getValue("enableocr"));
        assertEquals("common", view.getModel().getValue("type"));
        assertEquals(6, offeredTypes(view).size());
        assertTrue(view.getModel().getEntryEntity("segmententity").isEmpty());
    }

    @Test
    void ocrWithoutOcrServiceRefuses() throws Exception {
        // The host is cleared before upload, so the parse is refused with the message about the
        // missing OCR service and the content stays empty.
        System.clearProperty(HOST);
        FormView view = ocrUpload("scan.pdf", pdf(new String[]{"Some text"}));
        assertEquals(List.of("文档解析失败：未配置OCR服务，请联系管理员配置。"), view.getErrors());
        assertEquals("", view.getModel().getValue("inputcontent_tag"));
    }
}
