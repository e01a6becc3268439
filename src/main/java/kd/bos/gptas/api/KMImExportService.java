/*
 * Moves the vectors of a knowledge entity in and out as a .vec file: one JSON object a line with
 * id, knowledgeId, repoId, groupId, content, chunkType and vector. Export pages through the
 * entity's vector store; import writes each line back into the store of the given entity and
 * counts it.
 */
package kd.bos.gptas.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Both methods reach the vector store the same way, through getStore, which follows the entity's
 * current split configuration to its dynamic embedding model and asks VectorStoreFactory for that
 * model's store. Import reads the stream line by line, skips blank lines and inserts one row per
 * line. Export first collects the primary keys of the records matching the filters, then pages
 * through the store's vectors for those keys. It writes one JSON line per vector. Neither method
 * closes the caller's stream; export only flushes its writer.
 */
public interface KMImExportService {
    static KMImExportService create() {
        return new KMImExportService() {
            // Page length of the export loop. For example, 1200 stored vectors are read as pages
            // at 0, 500 and 1000; the last page holds 200 rows, fewer than 500, so the loop stops.
            // Exactly 1000 vectors cost one more query that returns no rows.
            private static final long PAGE_SIZE = 500;

            @Override
            public long batchImport(InputStream in, String entityNumber) throws IOException {
                VectorStoreService store = getStore(entityNumber);
                // The reader wraps the caller's stream and is never closed here, so the caller
                // keeps ownership of the stream.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                long count = 0;
                String line;
                while ((line = reader.readLine()) != null) {
                    // Blank lines, such as a trailing empty line, are neither inserted nor
                    // counted.
                    if (StringUtils.isBlank(line)) {
                        continue;
                    }
                    JSONObject json = JSON.parseObject(line);
                    Map<String, Object> row = new HashMap<>(8);
                    row.put("id", json.getLong("id"));
                    row.put("knowledgeId", json.getLong("knowledgeId"));
                    // The file's repoId is ignored and the target entity number is written
                    // instead. Vectors exported from one entity therefore land in the store of the
                    // entity named here.
                    row.put("repoId", entityNumber);
                    row.put("groupId", json.getLong("groupId"));
                    row.put("content", json.getString("content"));
                    row.put("chunkType", json.getString("chunkType"));
                    JSONArray vector = json.getJSONArray("vector");
                    row.put("vector", vector.toJavaList(Float.class));
                    // Each line is its own insert. Only inserts the store reports as successful
                    // are counted, so a returned count below the number of lines means rows were
                    // refused. A refused row does not stop the rest of the file.
                    if (store.insert(entityNumber, Collections.singletonList(row))) {
                        count++;
                    }
                }
                return count;
            }

            @Override
            public long batchExport(OutputStream out, String entityNumber, List<?> filters) throws IOException {
                VectorStoreService store = getStore(entityNumber);
                List<Long> knowledgeIds = new ArrayList<>();
                // No order is given and the limit is -1. Every key is cast to Long, so the
                // entity's primary keys have to be longs.
                for (Object pk : QueryServiceHelper.queryPrimaryKeys(entityNumber, filters.toArray(new QFilter[0]), null, -1)) {
                    knowledgeIds.add((Long) pk);
                }
                // When no record matches, 0 is returned before a writer is created, and nothing is
                // written to the stream.
                if (knowledgeIds.isEmpty()) {
                    return 0L;
                }
                Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
                long count = 0;
                long start = 0;
                while (true) {
                    Map<String, List<?>> page = store.query(entityNumber, knowledgeIds, start, PAGE_SIZE);
                    List<?> vectors = page.get("vector");
                    List<?> contents = page.get("content");
                    List<?> chunkTypes = page.get("chunkType");
                    // The vector column decides how many rows the page has. Content and chunkType
                    // may be missing from a page; they are then written as null.
                    for (int i = 0; i < vectors.size(); i++) {
                        // The true flag keeps keys in insertion order, so every line lists id,
                        // knowledgeId, repoId, groupId, content, chunkType, vector in the same
                        // order.
                        JSONObject json = new JSONObject(true);
                        json.put("id", page.get("id").get(i));
                        json.put("knowledgeId", page.get("knowledgeId").get(i));
                        json.put("repoId", page.get("repoId").get(i));
                        json.put("groupId", page.get("groupId").get(i));
                        json.put("content", contents == null ? null : contents.get(i));
                        json.put("chunkType", chunkTypes == null ? null : chunkTypes.get(i));
                        json.put("vector", vectors.get(i));
                        writer.write(json.toJSONString());
                        writer.write('\n');
                        count++;
                    }
                    if (vectors.size() < PAGE_SIZE) {
                        break;
                    }
                    start += PAGE_SIZE;
                }
                writer.flush();
                return count;
            }

            private VectorStoreService getStore(String entityNumber) {
                return VectorStoreFactory.create(KMConfigReader.getSplitConfig(entityNumber).getDynamicEmbeddingModel());
            }
        };
    }

    long batchImport(InputStream in, String entityNumber) throws IOException;

    long batchExport(OutputStream out, String entityNumber, List<?> filters) throws IOException;
}
