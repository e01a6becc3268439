/*
 * Turns a JSON description of proper nouns into split results: each synonym pair becomes one 'SYN'
 * item, and the hyponyms together become a single 'SUB' item. The content is parsed into a map
 * whose 'syn' and 'sub' lists hold entries keyed 'n' and 's'. The two lists are processed in that
 * order.
 */
package kd.bos.gptas.kmbase.newsplitter.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.newsplitter.ISplitterService;
import kd.bos.gptas.kmbase.newsplitter.result.SplitResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 专有名词拆分
 */
public class NounSplitterServiceImpl implements ISplitterService {
    private static final Log logger = LogFactory.getLog(NounSplitterServiceImpl.class);

    /**
     * Returns an empty list; only the overload taking a SplitConfig produces results, and neither
     * overload uses the chunk size.
     */
    @Override
    public List<Object> split(String content, int chunkSize) {
        return Collections.emptyList();
    }

    @Override
    public List<Object> split(String content, int chunkSize, SplitConfig config) {
        // A parse failure surfaces as a KDBizException, and a null parse result yields no items.
        Map<String, List<Map<String, String>>> nounMap = parseObject(content);
        if (nounMap == null) {
            return Collections.emptyList();
        }

        //处理同义词
        List<Map<String, String>> synList = nounMap.get("syn");
        List<Object> objects = new ArrayList<>(10);
        if (synList != null && !synList.isEmpty()) {
            // Entries with a blank 's' are skipped. Each kept pair is stored as the same JSON text
            // in both the content and the extend content.
            for (Map<String, String> map : synList) {
                String noun = map.get("n");
                String syn = map.get("s");
                if (StringUtils.isBlank(syn)) {
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("n", noun);
                jsonObject.put("s", syn);
                objects.add(createSplitResult(jsonObject.toJSONString(), jsonObject.toJSONString(), "SYN"));
            }
        }

        //处理下位词
        List<Map<String, String>> subList = nounMap.get("sub");
        if (subList != null && !subList.isEmpty()) {
            // All hyponyms share one result. The content names only the noun of the first entry,
            // and the extend content is a JSON array of every non-blank 's'. For the entries
            // ('fruit', 'apple') and ('fruit', '') that gives {"n":"fruit"} and ["apple"].
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (Map<String, String> map : subList) {
                String subSet = map.get("s");
                if (StringUtils.isBlank(subSet)) {
                    continue;
                }
                jsonArray.add(subSet);
            }
            jsonObject.put("n", subList.get(0).get("n"));
            objects.add(createSplitResult(jsonObject.toJSONString(), jsonArray.toJSONString(), "SUB"));
        }

        return objects;
    }


    private SplitResult createSplitResult(String content, String answer, String segmentType) {
        SplitResult result = new SplitResult();
        result.setContent(content);
        result.setExtendContent(answer);
        result.setSegmentType(segmentType);
        return result;
    }

    /**
     * Logs the underlying exception and rethrows it as a localized business exception, so callers
     * never receive the raw parsing error.
     */
    public Map<String, List<Map<String, String>>> parseObject(String content) {
        try {
            return SerializationUtils.fromJsonString(content, Map.class);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString("数据解析失败，请检查数据格式是否正确。", "NounSplitterServiceImpl_0", "bos-gptas-km"));
        }
    }
}
