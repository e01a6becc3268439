/*
 * Splits KingScript (TypeScript-like) source with the recursive splitter on the language's
 * declaration starts (export, function, class, interface, enum, const, let, var), then blank
 * lines, lines and spaces. The separator stays at the start of the declaration it begins. Both
 * overloads use the given size, 450 when it is not positive.
 */
package kd.bos.gptas.kmbase.newsplitter.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.newsplitter.ISplitterService;

public class KingScriptSplitterServiceImpl implements ISplitterService {
    private static final List<String> SEPARATORS = Arrays.asList(
            "\nexport ", "\nfunction ", "\nclass ", "\ninterface ", "\nenum ",
            "\nconst ", "\nlet ", "\nvar ",
            "\n\n", "\n", " ");

    @Override
    public List<Object> split(String content, int chunkSize) {
        return JavaCodeSplitterServiceImpl.splitCode(content, chunkSize, SEPARATORS);
    }

    @Override
    public List<Object> split(String content, int chunkSize, SplitConfig config) {
        return split(content, chunkSize);
    }
}
