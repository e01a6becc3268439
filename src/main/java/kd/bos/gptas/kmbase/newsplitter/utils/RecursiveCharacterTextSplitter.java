/*
 * Cuts text recursively on a list of separators. The first separator found in the text cuts it
 * into pieces; neighbouring pieces are merged into chunks of at most chunkSize characters, with
 * up to chunkOverlap characters of the previous chunk repeated at the start of the next; a piece
 * that is still too long is cut again with the separators after the one used. The empty
 * separator "" cuts into single characters. With keepSeparator the separator stays in the text,
 * at the start of the piece that follows it. Chunks are trimmed and empty ones dropped.
 */
package kd.bos.gptas.kmbase.newsplitter.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RecursiveCharacterTextSplitter {
    private int chunkSize = 450;
    private int chunkOverlap = 0;
    private List<String> separators = Arrays.asList("\n\n", "\n", " ", "");
    private boolean keepSeparator = false;

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public void setChunkOverlap(int chunkOverlap) {
        this.chunkOverlap = chunkOverlap;
    }

    public void setSeparators(List<String> separators) {
        this.separators = separators;
    }

    public void setKeepSeparator(boolean keepSeparator) {
        this.keepSeparator = keepSeparator;
    }

    public List<String> splitText(String text) {
        return splitText(text, separators);
    }

    private List<String> splitText(String text, List<String> seps) {
        // The first separator present in the text is used; when none is, the last one is.
        String separator = seps.get(seps.size() - 1);
        List<String> nextSeps = Collections.emptyList();
        for (int i = 0; i < seps.size(); i++) {
            String sep = seps.get(i);
            if (sep.isEmpty()) {
                separator = sep;
                break;
            }
            if (text.contains(sep)) {
                separator = sep;
                nextSeps = seps.subList(i + 1, seps.size());
                break;
            }
        }
        String mergeSeparator = keepSeparator ? "" : separator;
        List<String> chunks = new ArrayList<>();
        List<String> fitting = new ArrayList<>();
        for (String piece : cut(text, separator)) {
            if (piece.length() < chunkSize) {
                fitting.add(piece);
                continue;
            }
            if (!fitting.isEmpty()) {
                chunks.addAll(merge(fitting, mergeSeparator));
                fitting.clear();
            }
            if (nextSeps.isEmpty()) {
                chunks.add(piece);
            } else {
                chunks.addAll(splitText(piece, nextSeps));
            }
        }
        if (!fitting.isEmpty()) {
            chunks.addAll(merge(fitting, mergeSeparator));
        }
        return chunks;
    }

    private List<String> cut(String text, String separator) {
        List<String> pieces = new ArrayList<>();
        if (separator.isEmpty()) {
            text.codePoints().forEach(c -> pieces.add(new String(Character.toChars(c))));
            return pieces;
        }
        int pieceStart = 0;
        int from = 0;
        int idx;
        while ((idx = text.indexOf(separator, from)) >= 0) {
            pieces.add(text.substring(pieceStart, idx));
            pieceStart = keepSeparator ? idx : idx + separator.length();
            from = idx + separator.length();
        }
        pieces.add(text.substring(pieceStart));
        pieces.removeIf(String::isEmpty);
        return pieces;
    }

    private List<String> merge(List<String> pieces, String separator) {
        int sepLen = separator.length();
        List<String> chunks = new ArrayList<>();
        List<String> current = new ArrayList<>();
        int total = 0;
        for (String piece : pieces) {
            int len = piece.length();
            if (total + len + (current.isEmpty() ? 0 : sepLen) > chunkSize && !current.isEmpty()) {
                addChunk(chunks, current, separator);
                // Drop pieces from the front until what is left fits the overlap and the new piece.
                while (total > chunkOverlap || (total > 0 && total + len + (current.isEmpty() ? 0 : sepLen) > chunkSize)) {
                    total -= current.get(0).length() + (current.size() > 1 ? sepLen : 0);
                    current.remove(0);
                }
            }
            current.add(piece);
            total += len + (current.size() > 1 ? sepLen : 0);
        }
        addChunk(chunks, current, separator);
        return chunks;
    }

    private static void addChunk(List<String> chunks, List<String> current, String separator) {
        String chunk = String.join(separator, current).trim();
        if (!chunk.isEmpty()) {
            chunks.add(chunk);
        }
    }
}
