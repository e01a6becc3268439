/*
 * Stand-in for the remote AI-center service (ai/aicc/AiccService). syncService starts one
 * background document parse per URL in "urls" (comma-separated; chunked at "chunkSize" on
 * "splitChar" when "useChunk" is "true") and returns the request ids; getDocParseStatus reports
 * each request's status, text, chunks and progress. getDocParseList and getRerankList list the
 * parse services and rerank models these stand-ins offer (all parse services work alike; the
 * rerank model is kd.bos.gptas.api.RerankService).
 */
package kd.ai.aicc.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.service.DocExtractTask;

public class AiccService {
    public Map<String, String> syncService(Map mapInfo, String serviceNumber, String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        int chunkSize = "true".equals(params.getString("useChunk")) ? params.getIntValue("chunkSize") : 0;
        String[] separators = params.getJSONArray("splitChar").toArray(new String[0]);
        List<Map<String, Object>> items = new ArrayList<>();
        for (String url : params.getString("urls").split(",")) {
            Map<String, Object> data = new HashMap<>();
            data.put("requestId", DocExtractTask.start(url, chunkSize, separators).getId());
            data.put("fileUrl", url);
            items.add(item(data));
        }
        Map<String, String> result = new HashMap<>();
        result.put("result", JSON.toJSONString(items));
        return result;
    }

    public Map<String, Object> getDocParseStatus(List<Map<String, String>> requests, String serviceNumber) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, String> request : requests) {
            Map<String, Object> data = DocExtractTask.get(request.get("requestId")).toData();
            data.put("requestId", request.get("requestId"));
            items.add(item(data));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("errorCode", "0");
        result.put("result", JSON.toJSONString(items));
        return result;
    }

    public List<Map<String, Object>> getDocParseList() {
        return List.of(entry("KINGDEE_DOCPARSE_KDVISION_V1", "Document parse (vision) V1", null),
                entry("KINGDEE_DOCPARSE_KDVISION_V2", "Document parse (vision) V2", null),
                entry("KINGDEE_DOCPARSE_TEXT", "Document parse (text)", null));
    }

    public List<Map<String, Object>> getRerankList() {
        return List.of(entry("KINGDEE_RERANK_BIGRAM", "Bigram overlap rerank", "rerank"));
    }

    private static Map<String, Object> item(Map<String, Object> data) {
        Map<String, Object> item = new HashMap<>();
        item.put("errorCode", "0");
        item.put("description", "");
        item.put("data", data);
        return item;
    }

    private static Map<String, Object> entry(String number, String name, String llmType) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("number", number);
        entry.put("name", name);
        if (llmType != null) {
            entry.put("llmType", llmType);
        }
        return entry;
    }
}
