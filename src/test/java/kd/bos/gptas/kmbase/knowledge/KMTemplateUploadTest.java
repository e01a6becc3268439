/*
 * Checks file uploads on the knowledge form's attachment panel. After TestSupport is reset, each
 * test opens a fresh form and uploads one or more files. It then checks that the file is parsed
 * into inputcontent_tag and that name, type, filehash and the offered split types follow the file
 * kind. It also checks that several files at once, files without an extension, and files whose
 * content and name match a saved record are refused. Removing the attachment resets the form.
 */
package kd.bos.gptas.kmbase.knowledge;

import static kd.bos.gptas.kmbase.knowledge.KnowledgeFormFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.gptas.TestSupport;
import kd.bos.mvc.form.FormView;

class KMTemplateUploadTest {
    /**
     * A header row plus one data row; in qa mode only the data row becomes an entry, as the size
     * check on 416 shows.
     */
    private static final String[][] QA_ROWS = {{"Question", "Answer"}, {"What is KM?", "Knowledge management"}};

    @BeforeEach
    void setUp() {
        TestSupport.reset();
        TestSupport.configure(KNL);
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String content(FormView view) {
        return (String) view.getModel().getValue("inputcontent_tag");
    }

    private static String name(FormView view) {
        return ((OrmLocaleValue) view.getModel().getValue("name")).getLocaleValue();
    }

    private static List<Map<String, Object>> attachments(FormView view) {
        return ((AttachmentPanel) view.getControl(PANEL)).getAttachmentData();
    }

    @Test
    void uploadedTextBecomesContentAndRemovalResets() {
        FormView view = open();
        byte[] bytes = utf8("Hello knowledge\nSecond line");
        view.upload(PANEL, Map.of("notes.txt", bytes));
        assertEquals(List.of(), view.getErrors());
        assertEquals("Hello knowledge\nSecond line", content(view));
        assertEquals("notes.txt", name(view));
        assertEquals("common", view.getModel().getValue("type"));
        // filehash is the SHA-256 hex digest of the raw uploaded bytes.
        assertEquals(DigestUtils.sha256Hex(bytes), view.getModel().getValue("filehash"));
        // A text file narrows the offered split types to three.
        assertEquals(List.of("common", "java", "kingscript"), offeredTypes(view));

        // Removing the only attachment clears the content, sets the type back to auto and offers
        // all 6 types again.
        view.removeAttachment(PANEL, 0);
        assertEquals("", content(view));
        assertEquals("auto", view.getModel().getValue("type"));
        assertEquals(6, offeredTypes(view).size());
    }

    @Test
    void eachFileKindParsesAndOffersItsSplitTypes() throws Exception {
        // Each case holds a file name, its bytes, a fragment the parsed content must contain, the
        // expected type and the offered types. The upper-case ".PDF" is still recognised.
        Object[][] cases = {
                {"report.PDF", pdf(new String[]{"Quarterly report text"}), "Quarterly report text", "common", List.of("common", "toc")},
                {"guide.docx", docx("Word guide text"), "Word guide text", "common", List.of("common", "java", "kingscript", "toc")},
                {"A.java", utf8("class A {}"), "class A {}", "java", List.of("java")},
                {"app.ts", utf8("let a = 1;"), "let a = 1;", "kingscript", List.of("kingscript")},
                {"faq.xlsx", xlsx(QA_ROWS), "\"A2\":\"What is KM?\"", "excel", List.of("common", "excel", "qa")}};
        for (Object[] c : cases) {
            FormView view = open();
            view.upload(PANEL, Map.of((String) c[0], (byte[]) c[1]));
            assertEquals(List.of(), view.getErrors(), (String) c[0]);
            // Whitespace before a quote is removed first, so a fragment such as "A2": "What is
            // KM?" matches in either spacing.
            assertTrue(content(view).replaceAll("[\\s]+(?=\")", "").contains((String) c[2]), content(view));
            assertEquals(c[3], view.getModel().getValue("type"), (String) c[0]);
            assertEquals(c[4], offeredTypes(view), (String) c[0]);
        }
    }

    @Test
    void spreadsheetFollowsTheChosenMode() throws Exception {
        FormView common = open();
        common.getModel().setValue("type", "common");
        common.upload(PANEL, Map.of("faq.xlsx", xlsx(QA_ROWS)));
        // In common mode, the cells of each spreadsheet row are joined with spaces, and every row
        // ends with a space and a newline.
        assertEquals("Question Answer \nWhat is KM? Knowledge management \n", content(common));
        assertEquals("common", common.getModel().getValue("type"));

        FormView qa = open();
        qa.getModel().setValue("type", "qa");
        qa.upload(PANEL, Map.of("faq.xlsx", xlsx(QA_ROWS)));
        assertEquals("Knowledge management", JSON.parseArray(content(qa)).getJSONObject(0).getString("A"));
        assertEquals(1, JSON.parseArray(content(qa)).size());
    }

    @Test
    void severalFilesOrNoExtensionAreRefused() {
        FormView view = open();
        Map<String, byte[]> two = new LinkedHashMap<>();
        two.put("a.txt", utf8("one"));
        two.put("b.txt", utf8("two"));
        // Two files in one upload are refused, and so is the extensionless README. Both errors
        // appear in order, and nothing is attached or filled in.
        view.upload(PANEL, two);
        view.upload(PANEL, Map.of("README", utf8("no extension")));
        assertEquals(List.of("知识文件不支持上传多份。", "上传文件类型不支持。"), view.getErrors());
        assertEquals(List.of(), attachments(view));
        assertEquals("", content(view));
        assertEquals("", name(view));
    }

    @Test
    void sameFileUnderSameNameIsRefusedOnlyOnceSaved() {
        byte[] bytes = utf8("Shared body");
        FormView first = open();
        first.getModel().setValue("number", "dup-1");
        first.upload(PANEL, Map.of("Guide.txt", bytes));
        // The first record must be saved; only then does a second upload of the same bytes count
        // as a duplicate.
        first.itemClick("bar_save");
        assertEquals(List.of(), first.getErrors());

        FormView second = open();
        // Same bytes under a name that differs only in case are still refused, and the message
        // names the file in brackets.
        second.upload(PANEL, Map.of("guide.TXT", bytes));
        assertEquals(List.of("[guide.TXT]与内容已存在，请勿重复上传。"), second.getErrors());
        assertEquals(List.of(), attachments(second));
        assertEquals("", content(second));
        // The same bytes under another name are accepted. The error count stays at the earlier 1
        // and the content is filled in.
        second.upload(PANEL, Map.of("other.txt", bytes));
        assertEquals(1, second.getErrors().size());
        assertEquals("Shared body", content(second));
    }
}
