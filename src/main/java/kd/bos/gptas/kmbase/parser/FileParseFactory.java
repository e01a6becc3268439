/*
 * Chooses a DocParser for a file type and form. Custom parsers that the import plugin service
 * supplies for the form win first; they are matched by lower-cased file type and returned as they
 * are. Otherwise a built-in parser is picked by extension, given the form's split config and
 * wrapped in a ParseProxy. An unknown type yields null.
 */
package kd.bos.gptas.kmbase.parser;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMEntityImportPluginService;

/**
 * file parser factory (pdf, doc, docx, xls, xlsx, txt, java, ts)
 */
public class FileParseFactory {

    /**
     * as fileType return corresponding parser
     */
    public static DocParser getParser(String fileType, String formId) {
        DocParser parser = null;
        Map<String, DocParser> parserMap = getCustomParserMap(formId);
        // fileType must be non-null; matching ignores case, so "PDF" and "pdf" select the same
        // parser.
        String type = fileType.toLowerCase();
        if (parserMap.containsKey(type)) {
            return parserMap.get(type);
        }
        SplitConfig splitConfig = KMConfigService.create().getSplitConfig(formId);
        List<String> fileTypes;
        // OCR file types count only when the config enables OCR; otherwise the empty list leaves
        // OCR off for PDF and Word.
        if (splitConfig.isEnableOCR() && splitConfig.getFileTypes() != null) {
            fileTypes = splitConfig.getFileTypes();
        } else {
            fileTypes = Collections.emptyList();
        }
        switch (type) {
            case "pdf":
                parser = new PDFParser();
                parser.setEnableOCR(fileTypes.contains("pdf"));
                break;
            case "txt":
            case "java":
            case "ts":
                parser = new TextParser();
                break;
            case "doc":
            case "docx":
                parser = new WordParser(type);
                // The config lists "word" to cover both doc and docx, and "pdf" for PDF above.
                parser.setEnableOCR(fileTypes.contains("word"));
                break;
            case "xls":
            case "xlsx":
                parser = new ExcelParser(type);
                break;
            default:
                break;
        }
        if (parser != null) {
            parser.setSplitConfig(splitConfig);
            parser = new ParseProxy(parser, formId);
        }
        return parser;
    }

    /**
     * get custom doc parser
     */
    private static Map<String, DocParser> getCustomParserMap(String formId) {
        List<DocParser> customParsers = KMEntityImportPluginService.newInstance(formId, DocParser.class);
        Map<String, DocParser> customParserMap = new HashMap<>(customParsers.size());
        for (DocParser customParser : customParsers) {
            String fileType = customParser.getFileType();
            if (StringUtils.isBlank(fileType)) {
                continue;
            }
            // If two custom parsers declare the same type in any case, the later one in the plugin
            // list replaces the earlier; parsers with a blank type are ignored.
            customParserMap.put(fileType.toLowerCase(), customParser);
        }
        return customParserMap;
    }
}
