/*
 * Custom splitter that cuts the event's content at markdown headers with a MarkdownSplitterServiceImpl
 * (long sections cut to the chunk size of the event's SplitConfig) and turns each resulting piece
 * into one segment entry row, typed TEXT with creatway "1".
 */
package kd.bos.gptas.kmbase.knowledge.test;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.km.CustomSplitter;
import kd.bos.gptas.api.km.split.SplitEvent;
import kd.bos.gptas.kmbase.newsplitter.impl.MarkdownSplitterServiceImpl;
import kd.bos.gptas.kmbase.newsplitter.impl.TextSplitterServiceImpl;
import kd.bos.gptas.kmbase.newsplitter.utils.RecursiveCharacterTextSplitter;

public class MarkdownSplitter implements CustomSplitter {
    private static final String BOS_GPTAS_KM = "bos-gptas-km";
    /**
     * One splitter instance is kept per MarkdownSplitter and reused for every split call.
     */
    private MarkdownSplitterServiceImpl splitter = new MarkdownSplitterServiceImpl(new TextSplitterServiceImpl(new RecursiveCharacterTextSplitter()));

    @Override
    public List<DynamicObject> split(SplitEvent event) {
        String text = event.getContent();
        List<Object> pieces = splitter.split(text, event.getSplitConfig().getChunkSize(), event.getSplitConfig());
        List<DynamicObject> dynamicObjectList = new ArrayList<>(pieces.size());
        for (Object piece : pieces) {
            DynamicObject dynamicObject = event.createEntryDynamicObject();
            // The stored segment text is the piece with its header lines in front; no seq is set on
            // these rows.
            dynamicObject.set("segment_tag", piece.toString());

            dynamicObject.set("creatway", "1");
            dynamicObject.set("segmenttype", "TEXT");
            dynamicObjectList.add(dynamicObject);
        }
        return dynamicObjectList;
    }
}
