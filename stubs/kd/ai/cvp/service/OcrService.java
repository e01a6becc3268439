/*
 * Stand-in for the remote OCR service (ai/cvp/OcrService): complexDocExtract starts a background
 * extraction of the file at params "fileUrl" and returns its task id; queryComplexDocExtractInfo
 * reports the task's status, text and progress. The chunk list is always empty.
 */
package kd.ai.cvp.service;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class OcrService {
    public String complexDocExtract(Map params, Map ext) {
        DocExtractTask task = DocExtractTask.start((String) params.get("fileUrl"), 0, null);
        return reply(0, "", task.getId());
    }

    public String queryComplexDocExtractInfo(Object taskId) {
        DocExtractTask task = DocExtractTask.get(String.valueOf(taskId));
        if (task == null) {
            return reply(1, "Unknown task " + taskId, null);
        }
        return reply(0, "", task.toData());
    }

    private static String reply(int errorCode, String description, Object data) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("errorCode", errorCode);
        reply.put("description", description);
        reply.put("data", data);
        return JSON.toJSONString(reply);
    }
}
