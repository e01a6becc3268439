/*
 * A splitter that cuts knowledge content into chunks. Both overloads return a list (never null)
 * whose elements are SplitResult items or plain text; an empty list lets the caller try the next
 * way of splitting.
 */
package kd.bos.gptas.kmbase.newsplitter;

import java.util.List;

import kd.bos.gptas.api.km.split.SplitConfig;

public interface ISplitterService {

    List<Object> split(String content, int chunkSize);

    List<Object> split(String content, int chunkSize, SplitConfig config);
}
