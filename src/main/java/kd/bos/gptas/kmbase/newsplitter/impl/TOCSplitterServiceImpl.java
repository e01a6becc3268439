/*
 * Uses segment tags already stored on a record as the split result, and falls back to the next
 * splitter when there are none. Only the two-argument split reads the record; the config overload
 * always delegates.
 */
package kd.bos.gptas.kmbase.newsplitter.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.newsplitter.ISplitterService;

/**
 * 根据目录结构拆分
 */
public class TOCSplitterServiceImpl implements ISplitterService {
    private DynamicObject data;
    private ISplitterService nextSplitterService;

    public TOCSplitterServiceImpl(ISplitterService nextSplitterService, DynamicObject data) {
        this.data = data;
        this.nextSplitterService = nextSplitterService;
    }


    @Override
    public List<Object> split(String content, int chunkSize) {
        // With no record, no 'segmententity' rows, or no row whose 'creatway' is '1', the content
        // is split by the next splitter instead. Otherwise the segment_tag values are returned,
        // and content and chunkSize are not used.
        DynamicObjectCollection rows = data == null ? new DynamicObjectCollection() : data.getDynamicObjectCollection("segmententity");
        if (rows.isEmpty()) {
            return nextSplitterService.split(content, chunkSize);
        }
        List<Object> list = new ArrayList<>(16);
        for (DynamicObject row : rows) {
            String createWay = row.getString("creatway");
            if (createWay.equals("1")) {
                list.add(row.getString("segment_tag"));
            }
        }
        if (list.isEmpty()) {
            return nextSplitterService.split(content, chunkSize);
        }
        return list;
    }

    @Override
    public List<Object> split(String content, int chunkSize, SplitConfig config) {
        return nextSplitterService.split(content, chunkSize, config);
    }

}
