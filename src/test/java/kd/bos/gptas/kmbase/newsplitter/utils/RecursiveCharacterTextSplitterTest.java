/* Sizes, overlap and kept separators of the recursive text splitter. */
package kd.bos.gptas.kmbase.newsplitter.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class RecursiveCharacterTextSplitterTest {

    /**
     * Separators are replaced only when some are passed; otherwise the splitter keeps its own
     * list.
     */
    private static RecursiveCharacterTextSplitter splitter(int size, int overlap, boolean keep, String... separators) {
        RecursiveCharacterTextSplitter splitter = new RecursiveCharacterTextSplitter();
        splitter.setChunkSize(size);
        splitter.setChunkOverlap(overlap);
        splitter.setKeepSeparator(keep);
        if (separators.length > 0) {
            splitter.setSeparators(List.of(separators));
        }
        return splitter;
    }

    @Test
    void chunksFitTheSizeAndOverlap() {
        // With size 7 and overlap 3, each chunk after the first starts with the last three-letter
        // word of the one before.
        assertEquals(List.of("aaa bbb", "bbb ccc", "ccc ddd"), splitter(7, 3, false, " ").splitText("aaa bbb ccc ddd"));
    }

    @Test
    void tooLongPiecesUseTheNextSeparatorAndKeptSeparatorsLead() {
        // "aa bb cc" (8 characters) is over 5, so it is cut again on spaces, while "dd" is its own
        // newline piece.
        assertEquals(List.of("aa bb", "cc", "dd"), splitter(5, 0, false, "\n", " ").splitText("aa bb cc\ndd"));
        // A kept separator leads the piece after it: "a", ",b" and ",c" merge into "a,b" (3
        // characters) and ",c".
        assertEquals(List.of("a,b", ",c"), splitter(3, 0, true, ",").splitText("a,b,c"));
        assertEquals(List.of("a,b", "c"), splitter(3, 0, false, ",").splitText("a,b,c"));
    }
}
