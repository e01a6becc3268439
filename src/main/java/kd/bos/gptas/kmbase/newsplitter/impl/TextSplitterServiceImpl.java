/*
 * The plain text splitter: both overloads cut the content with the configured
 * RecursiveCharacterTextSplitter. The two-argument split always uses the configured size; in the
 * config overload a positive size argument smaller than the configured chunk size wins for that
 * call (the markdown splitter passes the room left after a header). Elements are Strings.
 */
package kd.bos.gptas.kmbase.newsplitter.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.newsplitter.ISplitterService;
import kd.bos.gptas.kmbase.newsplitter.utils.RecursiveCharacterTextSplitter;

public class TextSplitterServiceImpl implements ISplitterService {
    private final RecursiveCharacterTextSplitter splitter;

    public TextSplitterServiceImpl(RecursiveCharacterTextSplitter splitter) {
        this.splitter = splitter;
    }

    @Override
    public List<Object> split(String content, int chunkSize) {
        return new ArrayList<>(splitter.splitText(content));
    }

    @Override
    public List<Object> split(String content, int chunkSize, SplitConfig config) {
        int configured = splitter.getChunkSize();
        try {
            if (chunkSize > 0 && chunkSize < configured) {
                splitter.setChunkSize(chunkSize);
            }
            return new ArrayList<>(splitter.splitText(content));
        } finally {
            splitter.setChunkSize(configured);
        }
    }
}
