/* Markdown header splitting with a next splitter for long sections, and its header rules. */
package kd.bos.gptas.kmbase.newsplitter.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.newsplitter.utils.RecursiveCharacterTextSplitter;

import org.junit.jupiter.api.Test;

class MarkdownSplitterServiceImplTest {

    /**
     * Builds a fresh markdown splitter whose next splitter is a text splitter service over a
     * RecursiveCharacterTextSplitter, which cuts any section longer than the chunk size.
     */
    private static MarkdownSplitterServiceImpl splitter() {
        return new MarkdownSplitterServiceImpl(new TextSplitterServiceImpl(new RecursiveCharacterTextSplitter()));
    }

    private static List<String> docs(MarkdownSplitterServiceImpl splitter, String text) {
        return splitter.split(text, 100, new SplitConfig()).stream().map(Object::toString).collect(Collectors.toList());
    }

    @Test
    void longSectionsGoToTheNextSplitterUnderTheirHeaders() {
        // Twenty words joined by single spaces make a 99-character body, well over the
        // 40-character chunk size used below.
        String body = "word ".repeat(20).trim();
        List<Object> chunks = splitter().split("# Intro\nhello\n\n## Part\n" + body, 40, new SplitConfig());
        assertEquals("H1:Intro\nhello", chunks.get(0));
        StringBuilder rest = new StringBuilder();
        for (Object chunk : chunks.subList(1, chunks.size())) {
            String text = (String) chunk;
            assertTrue(text.length() <= 40, text);
            // The trail "H1:Intro\nH2:Part\n" is 17 characters and leaves 23 for text: four words
            // (19 characters) fit but five (24) do not, so the 20 words make five chunks, plus the
            // intro chunk, six in all.
            assertTrue(text.startsWith("H1:Intro\nH2:Part\n"), text);
            rest.append(text.substring(17)).append(' ');
        }
        // Rejoining the chunk bodies must give the body back, so no word is repeated or lost
        // between chunks.
        assertEquals(body, rest.toString().trim());
        assertEquals(6, chunks.size());
    }

    @Test
    void headerTrailCodeFencesAndMerging() {
        // A skipped level still gives a trail (H1, then H3), and the later "## B" replaces the
        // deeper H3 entry instead of stacking under it.
        assertEquals(List.of("H1:A\nH3:C\nx", "H1:A\nH2:B\ny"), docs(splitter(), "# A\n### C\nx\n## B\ny"));
        // Lines inside a code fence are not read as headers, and the blank line between x and y
        // stays in the same chunk as two spaces before a line break.
        assertEquals(List.of("H1:A\n```\n# not a header\n```\nx  \ny"), docs(splitter(), "# A\n```\n# not a header\n```\nx\n\ny"));
        // With no space after "#", the line is plain text and gets no trail.
        assertEquals(List.of("#tag\nline"), docs(splitter(), "#tag\nline"));
        // A leading byte order mark does not stop the header from matching, and full-width
        // punctuation and backslashes pass through unchanged.
        assertEquals(List.of("H1:第一章：概述\n价格（含税）“100€”，见 C:\\docs"), docs(splitter(), "\uFEFF# 第一章：概述\n价格（含税）“100€”，见 C:\\docs"));
        // Size 9 is rejected for this input, where the trail "H1:Intro\n" alone takes 9
        // characters.
        assertThrows(IllegalArgumentException.class, () -> splitter().split("# Intro\nhello", 9, new SplitConfig()));
    }

    @Test
    void customHeadersAndKeptHeaderLines() {
        MarkdownSplitterServiceImpl custom = new MarkdownSplitterServiceImpl(
                List.of(new MarkdownSplitterServiceImpl.HeaderToSplitOn("#", "H1"),
                        new MarkdownSplitterServiceImpl.HeaderToSplitOn("**", "B")),
                false, true, Map.of("**", 2), null);
        // "**Sub**" acts as a header nested under "# A", and the next "# C" drops it from the
        // trail.
        assertEquals(List.of("H1:A\nx", "H1:A\nB:Sub\ny", "H1:C\nz"), docs(custom, "# A\nx\n**Sub**\ny\n# C\nz"));

        MarkdownSplitterServiceImpl kept = new MarkdownSplitterServiceImpl(null, false, false, null, null);
        // With a null header list and both flags false, the header lines stay in the chunk text
        // after the trail.
        assertEquals(List.of("H1:A\nH2:B\n# A  \n## B\nz"), docs(kept, "# A\n## B\nz"));
    }
}
