/*
 * Shared set-up of the knowledge form tests: open the form, change its configuration row, build
 * small PDF, Word and spreadsheet files.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class KnowledgeFormFixture {
    /**
     * The knowledge entity id, also the number of its configuration row.
     */
    public static final String KNL = "aikm_knowledge";
    /**
     * The key of the form's attachment panel control that uploads go through.
     */
    public static final String PANEL = "attachmentpanelap";

    private KnowledgeFormFixture() {
    }

    /**
     * Each call opens a new form in the current session.
     */
    public static FormView open() {
        return (FormView) SessionManager.getCurrent().openForm(KNL);
    }

    /**
     * Arguments alternate key, value. An odd count makes keyValues[i + 1] throw. The row is saved
     * so later reads by the form see the new values.
     */
    public static void config(Object... keyValues) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_knl_kmconfig", new QFilter[]{new QFilter("number", "=", KNL)});
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Returns the values of the type combo's items in their shown order.
     */
    public static List<Object> offeredTypes(FormView view) {
        return ((ComboEdit) view.getControl("type")).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    /** A PDF of the given pages, each page one line per string of the array. */
    public static byte[] pdf(String[]... pages) throws Exception {
        // Each page's content stream is closed by its own try before doc.save writes the document.
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String[] lines : pages) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 12);
                    // Text starts at 50, 700 in Helvetica 12, and each line moves down by 15.
                    cs.newLineAtOffset(50, 700);
                    for (String line : lines) {
                        cs.showText(line);
                        cs.newLineAtOffset(0, -15);
                    }
                    cs.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    public static byte[] docx(String text) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // One paragraph with one run holding the whole text.
            doc.createParagraph().createRun().setText(text);
            doc.write(out);
            return out.toByteArray();
        }
    }

    /**
     * rows[r][c] goes into row r, column c of a single sheet. For example, QA_ROWS puts "What is
     * KM?" in cell A2, which the upload test looks for.
     */
    public static byte[] xlsx(String[]... rows) throws Exception {
        try (Workbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
            return out.toByteArray();
        }
    }
}
