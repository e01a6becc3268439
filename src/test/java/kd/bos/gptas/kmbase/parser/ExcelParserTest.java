/* ExcelParser's three modes over hidden sheets, rows and columns and merged cells. */
package kd.bos.gptas.kmbase.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.gptas.TestSupport;
import kd.bos.gptas.api.km.DocParser;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExcelParserTest {
    /**
     * Knowledge entity number passed to FileParseFactory; FileParseFactoryTest reuses it.
     */
    static final String MD = "aikm_md_knowledge";

    @BeforeEach
    void setUp() {
        TestSupport.reset();
    }

    /**
     * Builds an .xlsx from a grid: a null row creates no Row, a null cell creates no cell, and a
     * value starting with "=" becomes a formula.
     */
    static byte[] workbook(String[][] rows, boolean extras) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("S1");
            for (int r = 0; r < rows.length; r++) {
                if (rows[r] == null) {
                    continue;
                }
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    if (rows[r][c] != null && rows[r][c].startsWith("=")) {
                        row.createCell(c).setCellFormula(rows[r][c].substring(1));
                    } else if (rows[r][c] != null) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            if (extras) {
                // Hides column B and the third row, merges A4:B5 and A9:B10 (the second lies
                // beyond the data), and adds a hidden sheet S2 whose "secret" must not appear in
                // any output.
                sheet.setColumnHidden(1, true);
                sheet.getRow(2).setZeroHeight(true);
                sheet.addMergedRegion(new CellRangeAddress(3, 4, 0, 1));
                sheet.addMergedRegion(new CellRangeAddress(8, 9, 0, 1));
                wb.createSheet("S2").createRow(0).createCell(0).setCellValue("secret");
                wb.setSheetHidden(1, true);
            }
            // Evaluating stores each formula's result in the file, so the parser can read 3 from
            // "=1+2".
            wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
            wb.write(out);
            return out.toByteArray();
        }
    }

    /**
     * Parses in the given split mode, naming the input "x." plus the type and passing no listener.
     */
    static String parse(String type, byte[] data, String mode) throws Exception {
        DocParser parser = FileParseFactory.getParser(type, MD);
        parser.setSplitType(mode);
        return parser.parse(new ByteArrayInputStream(data), "x." + type, null);
    }

    @Test
    void threeModesSkipHiddenContentAndFillMergedCells() throws Exception {
        byte[] data = workbook(new String[][]{
                {"Q", "hid", "A"}, {"k2", "hid", "v2"}, {"gone", "x", "y"}, {"m", "hid", "v4"},
                {"", null, "v5"}, {"q6", "hid", ""}, {"", "hid", ""}}, true);
        // Common mode puts each visible cell followed by a space: column B and the hidden row drop
        // out, A5 is filled with "m" from the merged A4:B5, the row with nothing visible yields no
        // line, and "q6  " shows an empty C6 still adds its space.
        assertEquals("Q A \nk2 v2 \nm v4 \nm v5 \nq6  \n", parse("xlsx", data, "common"));
        // Excel mode gives one object per row, keyed by cell address and leaving out empty cells
        // such as C6.
        assertEquals(List.of(Map.of("A1", "Q", "C1", "A"), Map.of("A2", "k2", "C2", "v2"), Map.of("A4", "m", "C4", "v4"),
                Map.of("A5", "m", "C5", "v5"), Map.of("A6", "q6")), JSON.parseArray(parse("xlsx", data, "excel")));

        DocParser qa = FileParseFactory.getParser("xlsx", MD);
        qa.setSplitType("qa");
        String pairs = qa.parse(new ByteArrayInputStream(data), "x.xlsx", null);
        // The first row's visible cells supply the Q and A keys; each later row becomes a pair,
        // and an empty answer is kept as "".
        assertEquals(List.of(Map.of("Q", "k2", "A", "v2"), Map.of("Q", "m", "A", "v4"), Map.of("Q", "m", "A", "v5"),
                Map.of("Q", "q6", "A", "")), JSON.parseArray(pairs));
        assertTrue(qa.getWarnMsg().contains("1"), qa.getWarnMsg());
        // A sheet with only the header row gives an empty string.
        assertEquals("", parse("xlsx", workbook(new String[][]{{"Q", "A"}}, false), "qa"));
        // With row 1 missing, the header comes from the first row present, and a row with no
        // answer column gets "".
        assertEquals(List.of(Map.of("Q", "k", "A", "")), JSON.parseArray(parse("xlsx", workbook(new String[][]{null, {"Q"}, {"k"}}, false), "qa")));
        assertEquals("sum 3 \n", parse("xlsx", workbook(new String[][]{{"sum", "=1+2"}}, false), "common"));
    }
}
