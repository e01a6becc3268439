/*
 * Parses the JSON rows that ExcelParser writes (through NounSplitter.parseArray) and cuts a text
 * that is too long into pieces of chunkSize - reservedLength characters, on the separators of the
 * split configuration and then by characters, so that each piece fits next to the reserved text
 * (a question).
 */
package kd.bos.gptas.kmbase.newsplitter.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.gptas.api.km.split.SplitConfig;

import org.apache.commons.lang3.StringUtils;

public class ExcelSplitter extends NounSplitter {
    private final SplitConfig config;

    public ExcelSplitter(SplitConfig config) {
        this.config = config;
    }

    public List<Object> doTextSplit(String text, int reservedLength) {
        RecursiveCharacterTextSplitter splitter = new RecursiveCharacterTextSplitter();
        splitter.setChunkSize(config.getChunkSize() - reservedLength);
        String separators = StringUtils.isBlank(config.getSeparators()) ? "\n" : config.getSeparators();
        List<String> separatorList = new ArrayList<>(Arrays.asList(separators.split(",")));
        separatorList.add("");
        splitter.setSeparators(separatorList);
        splitter.setKeepSeparator(config.isKeepSeparator());
        return new ArrayList<>(splitter.splitText(text));
    }
}
