/*
 * Builds question and answer split results from rows parsed by ExcelSplitter, where each row
 * offers a 'Q' and an 'A' value. Depending on the config flags, a row yields a question-only item,
 * a question-answer item, or several question-answer items when the pair is too long. The size
 * limit comes from config.getChunkSize, not from the chunkSize argument.
 */
package kd.bos.gptas.kmbase.newsplitter.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.newsplitter.ISplitterService;
import kd.bos.gptas.kmbase.newsplitter.result.SplitResult;
import kd.bos.gptas.kmbase.newsplitter.utils.ExcelSplitter;

import org.apache.commons.lang3.StringUtils;

public class QASplitterServiceImpl implements ISplitterService {

    private static final String SYSTEM = "bos-gptas-km";

    /**
     * Returns an empty list; this splitter needs a SplitConfig.
     */
    @Override
    public List<Object> split(String content, int chunkSize) {
        return Collections.emptyList();
    }

    @Override
    public List<Object> split(String content, int chunkSize, SplitConfig config) {
        ExcelSplitter excelSplitter = new ExcelSplitter(config);
        List<LinkedHashMap<String, String>> qaArray = excelSplitter.parseArray(content);
        if (qaArray == null) {
            return Collections.emptyList();
        }
        List<Object> objects = new ArrayList<>(qaArray.size());
        for (int i = 0; i < qaArray.size(); i++) {
            LinkedHashMap<String, String> map = qaArray.get(i);
            String question = map.get("Q");
            String answer = map.get("A");
            // A blank question stops the whole split, and the error message lists the keys the row
            // did have.
            if (StringUtils.isBlank(question)) {
                throw new KDBizException(String.format(ResManager.loadKDString("问答对解析失败，请检查格式。key值：%s。",
                        "QASplitterServiceImpl_0", SYSTEM), map.keySet()));
            }
            int chunksize = config.getChunkSize();
            // A row whose question alone reaches the limit produces nothing at all.
            if (question.length() < chunksize) {
                //切分问题
                if (config.isSplitByQ()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Q", question);
                    objects.add(createSplitResult(jsonObject.toJSONString(), answer, "Q"));
                }
                //切分问答对
                if (config.isSplitByQA()) {
                    // Example: with a limit of 100, a 20-character question and a 70-character
                    // answer total 90 and give one 'QA' item. A 120-character answer gives 140, so
                    // the answer is split.
                    String qaText = question + answer;
                    if (qaText.length() <= chunksize) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("Q", question);
                        jsonObject.put("A", answer);
                        objects.add(createSplitResult(jsonObject.toJSONString(), answer, "QA"));
                    } else {
                        //问答对过长时切分答案
                        List<Object> split = excelSplitter.doTextSplit(answer, question.length());
                        for (Object object : split) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("Q", question);
                            jsonObject.put("A", object);
                            objects.add(createSplitResult(jsonObject.toJSONString(), answer, "QA"));
                        }
                    }
                }
            }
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

}
