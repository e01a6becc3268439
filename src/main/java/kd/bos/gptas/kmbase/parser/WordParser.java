/*
 * Reads a Word document as markdown-like text with Apache POI. A docx is walked in body order
 * with XWPF: a paragraph whose style is a heading ("heading 2", "标题 2", or, with no named style,
 * a style id such as "Heading2") becomes a "#" heading of that level, a table becomes markdown
 * rows with a separator after the first row, and other paragraphs stay one line each. A doc gives the text of HWPF's
 * WordExtractor. Any other type gives an empty string.
 */
package kd.bos.gptas.kmbase.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class WordParser extends AbstractParser {
    private static final Pattern HEADING = Pattern.compile("(?i)^(?:heading|标题)?\\s*([1-9])$");
    private final String type;

    public WordParser(String type) {
        this.type = type;
    }

    @Override
    public String parseText(InputStream in) throws IOException {
        if ("doc".equals(type)) {
            try (WordExtractor extractor = new WordExtractor(in)) {
                return extractor.getText();
            }
        }
        if (!"docx".equals(type)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (XWPFDocument document = new XWPFDocument(in)) {
            for (IBodyElement element : document.getBodyElements()) {
                if (element instanceof XWPFParagraph) {
                    XWPFParagraph paragraph = (XWPFParagraph) element;
                    int level = headingLevel(document, paragraph);
                    if (level > 0 && !paragraph.getText().trim().isEmpty()) {
                        builder.append("#".repeat(level)).append(' ');
                    }
                    builder.append(paragraph.getText()).append('\n');
                } else if (element instanceof XWPFTable) {
                    appendTable(builder, (XWPFTable) element);
                }
            }
        }
        return builder.toString();
    }

    private static int headingLevel(XWPFDocument document, XWPFParagraph paragraph) {
        String styleId = paragraph.getStyleID();
        if (styleId == null) {
            return 0;
        }
        XWPFStyle style = document.getStyles() == null ? null : document.getStyles().getStyle(styleId);
        String name = style == null || style.getName() == null ? styleId : style.getName();
        Matcher matcher = HEADING.matcher(name.trim());
        return matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    private static void appendTable(StringBuilder builder, XWPFTable table) {
        List<XWPFTableRow> rows = table.getRows();
        for (int i = 0; i < rows.size(); i++) {
            List<String> cells = rows.get(i).getTableCells().stream()
                    .map(cell -> cell.getText().replace('\n', ' ').replace("|", "\\|"))
                    .collect(Collectors.toList());
            builder.append("| ").append(String.join(" | ", cells)).append(" |\n");
            if (i == 0) {
                builder.append("|").append(" --- |".repeat(cells.size())).append('\n');
            }
        }
        builder.append('\n');
    }
}
