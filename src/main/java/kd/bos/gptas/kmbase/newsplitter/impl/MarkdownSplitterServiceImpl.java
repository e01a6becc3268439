/*
 * Splits markdown text into chunks that follow its headers, and puts each chunk's header trail in
 * front of it. splitText walks the lines once and keeps a stack of open headers. The names and
 * texts of those headers form the metadata of every block it emits, and a blank line or a new
 * header closes the current block. Unless each block is to stay separate, aggregateLinesToChunks
 * then merges neighbouring blocks that have the same metadata. split checks each chunk against the
 * size budget, passes bodies that are too long to the next splitter, and writes the metadata back
 * as "name:value" lines in front of every piece.
 */
package kd.bos.gptas.kmbase.newsplitter.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.newsplitter.ISplitterService;
import kd.bos.gptas.kmbase.newsplitter.result.SplitResult;

/**
 * markdown拆分
 */
public class MarkdownSplitterServiceImpl implements ISplitterService {

    private boolean returnEachLine;//Return a document for each line instead of aggregating consecutive lines with the same metadata.
    private List<HeaderToSplitOn> headersToSplitOn;//标题定义
    private boolean stripHeaders;//是否去掉标题
    /**
     * Maps a custom separator to the header level it stands for. Only separators listed here are
     * tried by isCustomHeader as headers that wrap the line on both ends, and the mapped level
     * replaces the count of '#'.
     */
    private Map<String, Integer> customHeaderPatterns;
    /**
     * Receives chunk bodies that are still too long after header splitting. It must be set
     * whenever a chunk can exceed the size budget, because nextSplit calls it directly.
     */
    private ISplitterService nextSplitterService;

    /**
     * Standard '#' markers from one to seven characters long, in ascending length, used unsorted
     * when no list is supplied. Matching still works in this order because a standard header needs
     * a space or the end of the line right after its marker, so '## x' never matches '#'.
     */
    public static List<HeaderToSplitOn> defaultHedersToSplitOn = Arrays.asList(
            new HeaderToSplitOn("#", "H1"),
            new HeaderToSplitOn("##", "H2"),
            new HeaderToSplitOn("###", "H3"),
            new HeaderToSplitOn("####", "H4"),
            new HeaderToSplitOn("#####", "H5"),
            new HeaderToSplitOn("######", "H6"),
            new HeaderToSplitOn("#######", "H7"));


    public MarkdownSplitterServiceImpl(
            List<HeaderToSplitOn> headersToSplitOn,
            boolean returnEachLine,
            boolean stripHeaders,
            Map<String, Integer> customHeaderPatterns,
            ISplitterService nextSplitterService) {

        this.returnEachLine = returnEachLine;

        // A supplied list is copied and ordered longest separator first, so a longer marker is
        // tried before any shorter marker that is its prefix. In splitText the first match wins.
        this.headersToSplitOn = headersToSplitOn == null
                ? defaultHedersToSplitOn
                : headersToSplitOn
                .stream()
                .sorted((a, b) -> Integer.compare(b.separator.length(), a.separator.length()))
                .collect(Collectors.toList());

        this.stripHeaders = stripHeaders;
        this.customHeaderPatterns = customHeaderPatterns != null ? customHeaderPatterns : new HashMap<>();
        this.nextSplitterService = nextSplitterService;
    }

    /**
     * Default setup: the built-in '#' headers, aggregation of blocks with equal metadata, header
     * lines dropped from content, and no custom patterns.
     */
    public MarkdownSplitterServiceImpl(ISplitterService nextSplitterService) {
        this(null, false, true, null, nextSplitterService);
    }

    /**
     * Recognises a line wrapped in a custom separator on both ends, such as '**Title**' for
     * separator '**'. The regex forbids the inner text from starting or ending with another copy
     * of the separator. After trimming, the inner text must be non-empty and, once spaces are
     * removed, must contain some character outside the separator, so '** * **' is rejected and
     * '**Title**' is accepted.
     */
    private boolean isCustomHeader(String line, String sep) {
        if (!customHeaderPatterns.containsKey(sep)) {
            return false;
        }

        String escapedSep = Pattern.quote(sep);

        // Pattern.quote makes separators that contain regex metacharacters, such as '*', match
        // literally.
        String pattern = String.format("^%s(?!%s)(.+?)(?<!%s)%s$", escapedSep, escapedSep, escapedSep, escapedSep);

        Pattern p = Pattern.compile(pattern);
        Matcher matcher = p.matcher(line);

        if (matcher.matches()) {
            String content = matcher.group(1).trim();
            if (content != null && !content.isEmpty()) {
                boolean allSepChars = true;
                String contentNoSpaces = content.replace(" ", "");
                for (char c : contentNoSpaces.toCharArray()) {
                    if (sep.indexOf(c) == -1) {
                        allSepChars = false;
                        break;
                    }
                }
                return !allSepChars;
            }
        }
        return false;
    }

    /**
     * Merges consecutive blocks into chunks. Equal metadata means the same header trail, so the
     * next block's text is appended after a two-space markdown line break. Blocks are changed in
     * place, so the entries of the input list are modified too.
     */
    public List<Document> aggregateLinesToChunks(List<LineType> lines) {
        List<LineType> aggregatedChunks = new ArrayList<>();

        for (LineType line : lines) {
            if (!aggregatedChunks.isEmpty() && aggregatedChunks.get(aggregatedChunks.size() - 1).metadata.equals(line.metadata)) {
                LineType lastChunk = aggregatedChunks.get(aggregatedChunks.size() - 1);
                lastChunk.content += "  \n" + line.content;
            } else if (!aggregatedChunks.isEmpty() &&
                    !aggregatedChunks.get(aggregatedChunks.size() - 1).metadata.equals(line.metadata) &&
                    aggregatedChunks.get(aggregatedChunks.size() - 1).metadata.size() < line.metadata.size() &&
                    aggregatedChunks.get(aggregatedChunks.size() - 1).content.split("\n")[aggregatedChunks.get(aggregatedChunks.size() - 1).content.split("\n").length - 1].charAt(0) == '#' &&
                    !stripHeaders) {

                // Reached only when header lines are kept. A previous chunk that ends in a header
                // line and has fewer metadata entries is a bare parent header, so it is joined to
                // its child block and takes the child's deeper metadata. Example: '# A' under
                // {H1=A}, followed by '## B' plus text under {H1=A, H2=B}, becomes one chunk under
                // {H1=A, H2=B}.
                LineType lastChunk = aggregatedChunks.get(aggregatedChunks.size() - 1);
                lastChunk.content += "  \n" + line.content;
                lastChunk.metadata = line.metadata;
            } else {
                aggregatedChunks.add(line);
            }
        }

        return aggregatedChunks.stream()
                .map(chunk -> new Document(chunk.content, chunk.metadata))
                .collect(Collectors.toList());
    }

    /**
     * Builds the list of blocks in one pass. headerStack holds the open headers by level,
     * initialMetadata mirrors it as name to text, and currentMetadata is the snapshot given to the
     * lines being gathered. The snapshot is refreshed from initialMetadata after every line
     * outside a code block, so a header's own entry takes effect from the line after it. Example:
     * '# A' then 'x', with headers stripped, gives one block 'x' with {H1=A}.
     */
    public List<Document> splitText(String text) {
        String[] lines = text.split("\n");
        List<LineType> linesWithMetadata = new ArrayList<>();

        List<String> currentContent = new ArrayList<>();
        Map<String, String> currentMetadata = new HashMap<>();
        List<HeaderType> headerStack = new ArrayList<>();
        Map<String, String> initialMetadata = new HashMap<>();

        boolean inCodeBlock = false;
        String openingFence = "";

        for (String line : lines) {
            String strippedLine = line.trim();
            // Drops the invisible format characters, such as zero-width spaces and the byte-order
            // mark, before header matching and before the line is stored; punctuation and symbols
            // of every script stay.
            StringBuilder sb = new StringBuilder();
            for (char c : strippedLine.toCharArray()) {
                if (Character.getType(c) != Character.FORMAT) {
                    sb.append(c);
                }
            }
            strippedLine = sb.toString();
            if (!inCodeBlock) {
                if (strippedLine.startsWith("```") && count(strippedLine, "```") == 1) {
                    inCodeBlock = true;
                    openingFence = "```";
                } else if (strippedLine.startsWith("~~~")) {
                    inCodeBlock = true;
                    openingFence = "~~~";
                }
            } else {
                if (strippedLine.startsWith(openingFence)) {
                    inCodeBlock = false;
                    openingFence = "";
                }
            }
            if (!inCodeBlock) {
                boolean headerFound = false;
                for (HeaderToSplitOn headerToSplit : headersToSplitOn) {
                    String sep = headerToSplit.separator;
                    String name = headerToSplit.name;
                    // A standard header is the marker alone, or the marker followed by a space, so
                    // '#Title' is not a header under separator '#'.
                    boolean isStandardHeader = strippedLine.startsWith(sep) &&
                            (strippedLine.length() == sep.length() ||
                                    (strippedLine.length() > sep.length() && strippedLine.charAt(sep.length()) == ' '));
                    boolean isCustomHeader = isCustomHeader(strippedLine, sep);

                    if (isStandardHeader || isCustomHeader) {
                        // A null name still ends the current block but leaves the header stack and
                        // the metadata untouched.
                        if (name != null) {
                            int currentHeaderLevel;

                            // Custom separators take their level from the map, and '#' markers use
                            // their count of '#', so '###' is level 3.
                            if (customHeaderPatterns.containsKey(sep)) {
                                currentHeaderLevel = customHeaderPatterns.get(sep);
                            } else {
                                currentHeaderLevel = count(sep, "#");
                            }

                            // Closing every open header of the same or a deeper level keeps the
                            // stack strictly increasing. A new H2 after H1 and H3 pops H3 and
                            // drops its metadata, leaving H1.
                            while (!headerStack.isEmpty() && headerStack.get(headerStack.size() - 1).level >= currentHeaderLevel) {
                                HeaderType poppedHeader = headerStack.remove(headerStack.size() - 1);
                                initialMetadata.remove(poppedHeader.name);
                            }

                            String headerText;
                            if (isCustomHeader) {
                                // Custom headers cut the separator from both ends, and standard
                                // headers cut it only from the front.
                                headerText = strippedLine.substring(sep.length(), strippedLine.length() - sep.length()).trim();
                            } else {
                                headerText = strippedLine.substring(sep.length()).trim();
                            }

                            HeaderType header = new HeaderType(currentHeaderLevel, name, headerText);
                            headerStack.add(header);
                            initialMetadata.put(name, header.data);
                        }

                        // The gathered block belongs to the previous header trail, so it is saved
                        // with a copy of the snapshot taken before this header.
                        if (!currentContent.isEmpty()) {
                            linesWithMetadata.add(new LineType(
                                    String.join("\n", currentContent),
                                    new HashMap<>(currentMetadata)
                            ));
                            currentContent.clear();
                        }

                        // When headers are kept, the header line starts the next block and is
                        // later stored under the new header's metadata.
                        if (!stripHeaders) {
                            currentContent.add(strippedLine);
                        }

                        headerFound = true;
                        break;
                    }
                }

                if (!headerFound) {
                    if (!strippedLine.isEmpty()) {
                        currentContent.add(strippedLine);
                    } else if (!currentContent.isEmpty()) {
                        linesWithMetadata.add(new LineType(
                                String.join("\n", currentContent),
                                new HashMap<>(currentMetadata)
                        ));
                        currentContent.clear();
                    }
                }

                currentMetadata = new HashMap<>(initialMetadata);

            } else {
                currentContent.add(strippedLine);
            }
        }

        // Saves the final block, reusing the current snapshot map without copying it.
        if (!currentContent.isEmpty()) {
            linesWithMetadata.add(new LineType(
                    String.join("\n", currentContent),
                    currentMetadata
            ));
        }

        // With returnEachLine set, each saved block becomes its own Document.
        if (!returnEachLine) {
            return aggregateLinesToChunks(linesWithMetadata);
        }

        return linesWithMetadata.stream()
                .map(chunk -> new Document(chunk.content, chunk.metadata))
                .collect(Collectors.toList());
    }

    /**
     * Counts non-overlapping occurrences of c in s, scanning left to right and jumping past each
     * match, so count("####", "##") is 2 and count("###", "#") is 3.
     */
    private static int count(String s, String c) {
        int charCount = 0;
        int i = 0;

        while (i < s.length() && i + c.length() <= s.length()) {
            boolean found = true;
            for (int k = 0; k < c.length(); k++) {
                char s1 = s.charAt(i + k);
                char c1 = c.charAt(k);
                if (c1 != s1) {
                    i++;
                    found = false;
                    break;
                }
            }
            if (found) {
                i += c.length();
                charCount++;
            }
        }
        return charCount;
    }

    /**
     * Returns an empty list; the size-aware work happens in the overload that takes a SplitConfig.
     */
    @Override
    public List<Object> split(String content, int chunkSize) {
        return Collections.emptyList();
    }

    /**
     * Every returned element is a String made of the metadata lines followed by the chunk text. A
     * chunk whose body plus header exceeds chunkSize goes to the next splitter with only the room
     * left after the header, so each piece plus the same header fits the budget. Example:
     * chunkSize 100 and header {H1=Intro} of length 9 give the next splitter 91.
     */
    @Override
    public List<Object> split(String content, int chunkSize, SplitConfig config) {
        List<Object> result = new ArrayList<>(16);
        List<Document> documents = splitText(content);
        for (Document document : documents) {
            // A header that fills the whole budget leaves no room for text, so the call fails.
            if (chunkSize <= document.headerLength()) {
                throw new IllegalArgumentException(String.format("chunk size: %s slow than header length %s. ",
                        chunkSize, document.headerLength()));
            }
            if (document.pageContent.length() + document.headerLength() > chunkSize) {
                List<String> splitData = nextSplit(document.pageContent, chunkSize - document.headerLength(), config);
                for (String chunk : splitData) {
                    result.add(combineWithHeader(chunk, document));
                }
            } else {
                result.add(combineWithHeader(document.pageContent, document));
            }
        }
        return result;
    }

    /**
     * Writes one 'name:value' line per metadata entry, in the map's iteration order, in front of
     * the chunk. The length of this prefix equals headerLength.
     */
    private String combineWithHeader(String chunk, Document doc) {
        StringBuilder s = new StringBuilder(16);
        for (Map.Entry<String, String> kv : doc.metadata.entrySet()) {
            s.append(kv.getKey()).append(":").append(kv.getValue()).append("\n");
        }
        s.append(chunk);
        return s.toString();
    }

    /**
     * Tries the config-aware split first and falls back to the plain overload when that returns
     * nothing. SplitResult items contribute their content, and any other item its toString.
     */
    private List<String> nextSplit(String content, int chunkSize, SplitConfig config) {
        List<Object> split = nextSplitterService.split(content, chunkSize, config);
        if (split.isEmpty()) {
            split = nextSplitterService.split(content, chunkSize);
        }
        List<String> result = new ArrayList<>(16);
        for (Object o : split) {
            if (o instanceof SplitResult) {
                result.add(((SplitResult) o).getContent());
            } else {
                result.add(o.toString());
            }
        }
        return result;
    }

    // 辅助类定义
    static class HeaderToSplitOn {
        /**
         * The marker prefix, or the wrap-around marker when the separator is listed in
         * customHeaderPatterns.
         */
        String separator;
        /**
         * Metadata key for the header text. A null name means the marker splits blocks without
         * adding metadata.
         */
        String name;

        public HeaderToSplitOn(String separator, String name) {
            this.separator = separator;
            this.name = name;
        }
    }

    /**
     * One gathered block: its lines joined with newlines, plus the header trail in force for them.
     */
    static class LineType {
        String content;
        Map<String, String> metadata;

        public LineType(String content, Map<String, String> metadata) {
            this.content = content;
            this.metadata = metadata;
        }
    }

    /**
     * An open header on the stack. Its level decides which headers it closes, and its name and
     * data form its metadata entry.
     */
    static class HeaderType {
        int level;
        String name;
        String data;

        public HeaderType(int level, String name, String data) {
            this.level = level;
            this.name = name;
            this.data = data;
        }
    }

    static class Document {
        String pageContent;
        Map<String, String> metadata;
        /**
         * Cached header length, -1 until first computed, so the metadata must not change after
         * headerLength is first called.
         */
        private int length = -1;

        public Document(String pageContent, Map<String, String> metadata) {
            this.pageContent = pageContent;
            this.metadata = metadata;
        }

        public int headerLength() {
            if (length == -1) {
                int len = 0;
                for (Map.Entry<String, String> kv : metadata.entrySet()) {
                    // Each entry adds key plus value plus 2 for the ':' and the newline written by
                    // combineWithHeader, so {H1=Intro} gives 2 + 5 + 2 = 9.
                    len += kv.getKey().length() + kv.getValue().length() + 2;
                }
                this.length = len;
            }
            return length;
        }
    }
}
