/* Stand-in for the vector database client's JSON helper (fastjson). */
package kd.ai.vdb;

import com.alibaba.fastjson.JSON;

public class JsonUtils {
    public static <T> T toObject(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
