/*
 * Splits ExcelParser's excel-mode output, a JSON array of per-row objects keyed by cell address
 * such as [{"A2":"x","C2":"y"}], into one chunk per row: the row's cell values joined by spaces
 * ("x y"). A row longer than the chunk size is cut with ExcelSplitter.doTextSplit. Content that is
 * not such JSON gives an empty list, so the caller falls back to the text splitter. Only the
 * overload with a SplitConfig splits.
 */
package kd.bos.gptas.kmbase.newsplitter.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.newsplitter.ISplitterService;
import kd.bos.gptas.kmbase.newsplitter.utils.ExcelSplitter;

public class ExcelSplitterServiceImpl implements ISplitterService {

    @Override
    public List<Object> split(String content, int chunkSize) {
        return Collections.emptyList();
    }

    @Override
    public List<Object> split(String content, int chunkSize, SplitConfig config) {
        ExcelSplitter excelSplitter = new ExcelSplitter(config);
        List<LinkedHashMap<String, String>> rows;
        try {
            rows = excelSplitter.parseArray(content);
        } catch (KDBizException e) {
            return Collections.emptyList();
        }
        if (rows == null) {
            return Collections.emptyList();
        }
        List<Object> chunks = new ArrayList<>(rows.size());
        for (Object row : rows) {
            String text = ((Map<?, ?>) row).values().stream().map(String::valueOf).collect(Collectors.joining(" "));
            if (chunkSize > 0 && text.length() > chunkSize) {
                // Reserving the rest of the configured size leaves pieces of chunkSize.
                chunks.addAll(excelSplitter.doTextSplit(text, config.getChunkSize() - chunkSize));
            } else {
                chunks.add(text);
            }
        }
        return chunks;
    }
}
