/*
 * Splits Java source with the recursive splitter on the language's declaration starts (class,
 * interface, enum, then members by modifier, top level or indented by four spaces), then blank
 * lines, lines and spaces. The separator stays at the start of the declaration it begins. Both
 * overloads use the given size, 450 when it is not positive.
 */
package kd.bos.gptas.kmbase.newsplitter.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.newsplitter.ISplitterService;
import kd.bos.gptas.kmbase.newsplitter.utils.RecursiveCharacterTextSplitter;

public class JavaCodeSplitterServiceImpl implements ISplitterService {
    private static final List<String> SEPARATORS = Arrays.asList(
            "\nclass ", "\ninterface ", "\nenum ",
            "\npublic ", "\nprotected ", "\nprivate ", "\nstatic ",
            "\n    public ", "\n    protected ", "\n    private ", "\n    static ",
            "\n\n", "\n", " ");

    @Override
    public List<Object> split(String content, int chunkSize) {
        return splitCode(content, chunkSize, SEPARATORS);
    }

    /**
     * Shared with the KingScript splitter, which differs only in its separators.
     */
    static List<Object> splitCode(String content, int chunkSize, List<String> separators) {
        RecursiveCharacterTextSplitter splitter = new RecursiveCharacterTextSplitter();
        splitter.setChunkSize(chunkSize > 0 ? chunkSize : 450);
        splitter.setSeparators(separators);
        splitter.setKeepSeparator(true);
        return new ArrayList<>(splitter.splitText(content));
    }

    @Override
    public List<Object> split(String content, int chunkSize, SplitConfig config) {
        return split(content, chunkSize);
    }
}
