/*
 * Reads an xls or xlsx workbook with Apache POI and turns its visible content into text in one of
 * three modes set by setSplitType. "common" gives one space-separated line per row. "excel", or a
 * blank type, gives a JSON array of per-row objects keyed by cell address. "qa" gives a JSON array
 * of Q/A pairs from the first two visible columns below a header row. Every mode skips hidden
 * sheets, zero-height rows and hidden columns, and blank cells inside a merged region take that
 * region's top-left value.
 */
package kd.bos.gptas.kmbase.parser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel parser
 */
public class ExcelParser extends AbstractParser {
    private static final Log log = LogFactory.getLog(AbstractParser.class);
    private final String type;
    private String splitType;
    /**
     * Counts qa rows that have a question but a blank answer, summed over every qaParse on this
     * instance, and read by getWarnMsg.
     */
    private int emptyAnswerNumber = 0;

    public ExcelParser(String type) {
        this.type = type;
    }

    /**
     * Set to true by the excel and qa modes before any cell is read, so getCellValue runs values
     * through the cleaner; setCleaner must therefore come first, and the flag is not reset
     * afterwards.
     */
    private boolean isClean = false;

    @Override
    public boolean isCleaned() {
        return isClean;
    }

    /**
     * excel不支持ocr识别
     */
    @Override
    public boolean isEnableOCR() {
        // Because this always returns false, parse never takes the OCR path for spreadsheets, even
        // when the factory or the tenant setting enabled OCR.
        return false;
    }

    @Override
    public String parseText(InputStream in) throws IOException {
        Workbook workbook = null;
        try {
            // Any type other than "xls" or "xlsx" yields an empty result without reading the
            // stream.
            if ("xls".equals(type)) {
                workbook = new HSSFWorkbook(in);
            } else if ("xlsx".equals(type)) {
                workbook = new XSSFWorkbook(in);
            } else {
                return "";
            }
            DataFormatter formatter = new DataFormatter();
            // A formula cell is read as the value the workbook saved for it, not as its formula.
            formatter.setUseCachedValuesForFormulaCells(true);
            if ("common".equals(splitType)) {
                return commonParse(formatter, workbook);
            }
            if ("excel".equals(splitType) || StringUtils.isBlank(splitType)) {
                isClean = true;
                return excelParse(formatter, workbook);
            }
            if ("qa".equals(splitType)) {
                isClean = true;
                return qaParse(formatter, workbook);
            }
        } finally {
            // The workbook is closed on every path, including when a mode throws; a failure to
            // close is only logged.
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (IOException e) {
                    log.error("close workbook error.", e);
                }
            }
        }
        // Reached when splitType is none of common, excel, qa or blank.
        return "";
    }

    @Override
    public void setSplitType(String splitType) {
        this.splitType = splitType;
    }

    private String commonParse(DataFormatter formatter, Workbook workbook) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            Sheet sheet = workbook.getSheetAt(i);
            boolean isSheetHidden = workbook.isSheetHidden(i);
            if (isSheetHidden) {
                continue;
            }
            int rowNumbers = sheet.getPhysicalNumberOfRows();
            if (rowNumbers <= 0) {
                continue;
            }
            // get merge cell and merge value relation
            Map<String, String> mergeCellRelation = getMergeCellRelation(sheet, formatter);
            for (Row row : sheet) {
                if (row.getZeroHeight()) {
                    continue;
                }
                StringBuilder rowBuilder = new StringBuilder();
                for (Cell cell : row) {
                    int columnIndex = cell.getColumnIndex();
                    if (sheet.isColumnHidden(columnIndex)) {
                        continue;
                    }
                    // Every defined visible cell adds its value plus a space, so cells "a", "" and
                    // "c" give "a  c ".
                    rowBuilder.append(getCellValue(cell, formatter, mergeCellRelation)).append(" ");
                }
                String rowStr = rowBuilder.toString();
                // A row whose cells are all blank leaves only spaces and is dropped.
                if (StringUtils.isBlank(rowStr)) {
                    continue;
                }
                builder.append(rowBuilder).append("\n");
            }
        }
        return builder.toString();
    }

    private String excelParse(DataFormatter formatter, Workbook workbook) {
        JSONArray contentArray = new JSONArray();
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            Sheet sheet = workbook.getSheetAt(i);
            boolean isSheetHidden = workbook.isSheetHidden(i);
            if (isSheetHidden) {
                continue;
            }
            int rowNumbers = sheet.getPhysicalNumberOfRows();
            if (rowNumbers <= 0) {
                continue;
            }
            Map<String, String> mergeCellRelation = getMergeCellRelation(sheet, formatter);
            for (Row row : sheet) {
                if (row.getZeroHeight()) {
                    continue;
                }
                // The ordered JSONObject keeps keys in cell order, so a row reads like
                // {"A2":"x","C2":"y"}.
                JSONObject rowJson = new JSONObject(true);
                for (Cell cell : row) {
                    if (sheet.isColumnHidden(cell.getColumnIndex())) {
                        continue;
                    }
                    String cellValue = getCellValue(cell, formatter, mergeCellRelation);
                    // Blank values are left out, and a row with no remaining values is not added.
                    if (StringUtils.isNotBlank(cellValue)) {
                        rowJson.put(cell.getAddress().toString(), cellValue);
                    }
                }
                if (!rowJson.isEmpty()) {
                    contentArray.add(rowJson);
                }
            }
        }
        // A workbook with no kept rows gives an empty string instead of "[]".
        if (contentArray.isEmpty()) {
            return "";
        }
        return contentArray.toString(SerializerFeature.PrettyFormat);
    }

    private String qaParse(DataFormatter formatter, Workbook workbook) {
        JSONArray qaArray = new JSONArray();
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            boolean isSheetHidden = workbook.isSheetHidden(i);
            if (isSheetHidden) {
                continue;
            }
            Sheet sheet = workbook.getSheetAt(i);
            int rowNumbers = sheet.getPhysicalNumberOfRows();
            // A sheet needs a header row plus at least one more row before it can hold any pair.
            if (rowNumbers <= 1) {
                continue;
            }
            int questionColumnIndex = -1;
            int answerColumnIndex = -1;
            // Picks the first two non-hidden columns within the first written row's cell range;
            // for example, with column 0 hidden and columns 1 to 3 visible, questions come from
            // column 1 and answers from column 2. A column not found stays -1 and reads as blank.
            for (int j = 0; j < sheet.getRow(sheet.getFirstRowNum()).getLastCellNum(); j++) {
                if (sheet.isColumnHidden(j)) {
                    continue;
                }
                if (questionColumnIndex == -1) {
                    questionColumnIndex = j;
                } else if (answerColumnIndex == -1) {
                    answerColumnIndex = j;
                }
            }
            Map<String, String> mergeCellRelation = getMergeCellRelation(sheet, formatter);
            int firstRowIndex = -1;
            for (Row row : sheet) {
                if (row.getZeroHeight()) {
                    continue;
                }
                // The first non-hidden row is treated as the header and skipped.
                if (firstRowIndex == -1) {

                    firstRowIndex = row.getRowNum();

                    continue;
                }
                JSONObject qaJson = new JSONObject();
                String question = getCellValue(questionColumnIndex < 0 ? null : row.getCell(questionColumnIndex), formatter, mergeCellRelation);
                String answer = getCellValue(answerColumnIndex < 0 ? null : row.getCell(answerColumnIndex), formatter, mergeCellRelation);
                // Rows with both cells blank are ignored; a question with a blank answer is still
                // kept and counted.
                if (StringUtils.isBlank(question) && StringUtils.isBlank(answer)) {
                    continue;
                }
                if (StringUtils.isBlank(answer)) {
                    emptyAnswerNumber++;
                }
                qaJson.put("Q", question);
                qaJson.put("A", answer);
                qaArray.add(qaJson);
            }
        }
        if (qaArray.isEmpty()) {
            return "";
        }
        return qaArray.toString(SerializerFeature.PrettyFormat);
    }

    @Override
    public String getWarnMsg() {
        // The warning appears only in qa mode and only when at least one kept pair has a blank
        // answer; the count, for example 3, fills the %s.
        if ("qa".equals(splitType) && emptyAnswerNumber > 0) {
            String msg = ResManager.loadKDString("当前有【%s】个问答对的答案为空，请确保提供有效的答案内容。",
                    "ExcelParser_0", "bos-gptas-km");
            return String.format(msg, emptyAnswerNumber);
        }
        return "";
    }

    /**
     * Maps every address of every merged region, including its top-left cell, to the formatted
     * top-left value. For example, a region B2:C3 holding "Total" maps B2, B3, C2 and C3 to
     * "Total". A sheet with no merged regions gets an empty map, which lets getCellValue skip the
     * lookup.
     */
    private Map<String, String> getMergeCellRelation(Sheet sheet, DataFormatter formatter) {
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        if (CollectionUtils.isEmpty(mergedRegions)) {
            return new HashMap<>(0);
        }
        Map<String, String> mergeCellRelation = new HashMap<>(16);
        for (CellRangeAddress mergedRegion : mergedRegions) {
            int firstRow = mergedRegion.getFirstRow();
            int firstColumn = mergedRegion.getFirstColumn();
            Row row = sheet.getRow(firstRow);
            Cell cell = row == null ? null : row.getCell(firstColumn);
            String mergeRegionValue = formatter.formatCellValue(cell);
            int lastRow = mergedRegion.getLastRow();
            int lastColumn = mergedRegion.getLastColumn();
            for (int r = firstRow; r <= lastRow; r++) {
                for (int c = firstColumn; c <= lastColumn; c++) {
                    mergeCellRelation.put(new CellAddress(r, c).toString(), mergeRegionValue);
                }
            }
        }
        return mergeCellRelation;
    }

    private String getCellValue(Cell cell, DataFormatter formatter, Map<String, String> mergeCellRelation) {
        String cellValue = formatter.formatCellValue(cell);
        // a missing cell has no address to look up in the merged regions
        if (cell != null && !mergeCellRelation.isEmpty()) {
            String address = cell.getAddress().toString();
            // The merged value is used only when the cell's own value is blank, so the top-left
            // cell keeps its value and the region's other cells inherit it.
            if (StringUtils.isBlank(cellValue) && mergeCellRelation.containsKey(address)) {
                cellValue = mergeCellRelation.get(address);
            }
        }
        // Cleaning runs after the merged-value substitution, so inherited values are cleaned too.
        if (this.isClean) {
            return this.cleaner.clean(cellValue);
        }
        return cellValue;
    }

}
