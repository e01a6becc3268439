/*
 * Provides a diagnostic form for a knowledge repository's vector store: it lists the stored
 * segment vectors and scores selected rows against a typed question. On creation the form shows
 * which vector backend the tenant uses, and a lookup on "knl" picks the repository. The query
 * button fills "entryentity" by searching the repository's records, paging vectors from the store
 * and joining each one to its segment row. The calc button relies on that grid, because it parses
 * each selected row's "vector_tag" JSON back into floats. It then compares those floats by cosine
 * similarity with a fresh embedding of "q" made by the repository's own model.
 */
package kd.bos.gptas.kmbase.vectorquery;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.vdb.JsonUtils;
import kd.ai.vdb.VDBClientConfig;
import kd.ai.vdb.VDBConfig;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.common.embedding.EmbeddingFactory;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.gptas.utils.SystemPropertyUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Form plugin whose grid rows are built by doQuery and then read and updated in place by doCalc,
 * so the two buttons share state only through the form model.
 */
public class VectorQueryFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // Only these two buttons are wired here, and click dispatches on exactly these keys.
        addClickListeners("btnquery", "btncalc");

        BasedataEdit repo = (BasedataEdit) this.getControl("knl");
        // Before the repository lookup opens, it passes the "KMModel" model type and hides records
        // whose bizappid.number is "tpl".
        repo.addBeforeF7SelectListener(evt -> {
            evt.getFormShowParameter().setCustomParam("modeltype", "KMModel");
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("bizappid.number", "!=", "tpl"));
            evt.setCustomQFilters(qFilters);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);

        // The comparison is an exact, case-sensitive match against "true", so any other value, or
        // no value at all, falls through to the Milvus branch.
        if (Boolean.TRUE.toString().equals(SystemPropertyUtils.getPropertyByTenant("ai.vdb.enable")))
        {
            String json = VDBConfig.current().getAIDefaultVDBConfig();
            VDBClientConfig vdbConfig = JsonUtils.toObject(json, VDBClientConfig.class);
            this.getModel().setValue("vdbtype", vdbConfig.getDriverClass() + " " + vdbConfig.getDriverVersion());
            // The capability flags are read from a store created for the KINGDEE_EMBEDDING_NEW
            // model, not for any particular repository.
            VectorStoreService vectorStoreService = VectorStoreFactory.create(DynamicEmbeddingModel.KINGDEE_EMBEDDING_NEW);
            this.getModel().setValue("enablevector", vectorStoreService.supportVector());
            this.getModel().setValue("enablees", vectorStoreService.supportFullText());
        }
        else
        {
            String tenantId = RequestContext.get().getTenantId();
            String host = SystemPropertyUtils.getProptyByTenant("milvus.host", tenantId);
            int port = SystemPropertyUtils.getInteger(tenantId, "milvus.port", 19530);
            String username = SystemPropertyUtils.getProptyByTenant("milvus.user", tenantId);
            String password = SystemPropertyUtils.getProptyByTenant("milvus.passwd", tenantId);

            // If any one of host, user or password is blank, the backend is shown as "none" and
            // the "flexop" area is disabled, which keeps both buttons out of reach.
            if (StringUtils.isBlank(host) || StringUtils.isBlank(username) || StringUtils.isBlank(password))
            {
                this.getModel().setValue("vdbtype", "none");
                this.getView().setEnable(Boolean.FALSE, "flexop");
            }
            else
            {
                // With Milvus configured, the flags are fixed here: vector search is on and
                // full-text is off.
                this.getModel().setValue("vdbtype", "Milvus");
                this.getModel().setValue("enablevector", true);
                this.getModel().setValue("enablees", false);
            }
        }
    }

    @Override
    public void click(EventObject evt)
    {
        Button btn = (Button) evt.getSource();
        if (btn.getKey().equals("btnquery"))
        {
            doQuery();
        }
        else if (btn.getKey().equals("btncalc"))
        {
            doCalc();
        }
    }

    /**
     * Scores the selected grid rows against the question; it stops with a tip when "q" is blank or
     * no rows are selected, and it stops silently when no repository is chosen.
     */
    private void doCalc()
    {
        String q = (String) this.getModel().getValue("q");
        if (StringUtils.isBlank(q))
        {
            this.getView().showTipNotification("please input q.");
            return;
        }

        DynamicObject knl = (DynamicObject) this.getModel().getValue("knl");
        if (null == knl)
        {
            return;
        }

        EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        if (null == selectRows || selectRows.length == 0)
        {
            this.getView().showTipNotification("please select rows.");
            return;
        }

        String entityNumber = knl.getString("number");

        // The question is embedded with the model taken from the repository's split config.
        // getVectors picks its store from the same config, so query and stored vectors come from
        // one model.
        SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityNumber);
        EmbeddingService embeddingService = EmbeddingFactory.create(splitConfig.getDynamicEmbeddingModel());
        EmbeddingVector embeddingVector = embeddingService.embed(q);

        List<List<Float>> documentVectors = new ArrayList<>(16);
        TypeReference<List<Float>> typeReference = new TypeReference<List<Float>>() {};
        // Rows are read in the grid's selection order, which puts documentVectors in that same
        // order.
        for (int selectRow : selectRows) {
            String vectorTag = (String) this.getModel().getValue("vector_tag", selectRow);
            List<Float> vectorValues = JSON.parseObject(vectorTag, typeReference);
            documentVectors.add(vectorValues);
        }

        List<Double> scores = calculateCosineScore(embeddingVector.getVector(), documentVectors);

        int i = 0;
        // scores.get(i) lines up with the i-th selected row because calculateCosineScore keeps the
        // input order.
        for (int selectRow : selectRows) {
            this.getModel().setValue("score", scores.get(i), selectRow);
            i++;
        }
    }

    /**
     * Returns one cosine similarity per document vector, in input order, computed as dot(q,d)
     * divided by the product of their Euclidean norms.
     */
    public List<Double> calculateCosineScore(List<Float> queryVector, List<List<Float>> documentVectors) {
        List<Double> scores = new ArrayList<>(documentVectors.size());

        for (List<Float> document : documentVectors) {
            double dotProduct = 0.0;
            double normVec1 = 0.0;
            double normVec2 = 0.0;

            // The loop runs over the query's length, so each document vector needs at least that
            // many components; any extra components are ignored.
            for (int i = 0; i < queryVector.size(); i++) {
                double qVal = queryVector.get(i);
                double dVal = document.get(i);
                dotProduct += qVal * dVal;
                normVec1 += qVal * qVal;
                normVec2 += dVal * dVal;
            }

            // Example: q=[1,0] and d=[1,1] give dot 1, norms 1 and √2, and so a score of about
            // 0.707; identical directions score 1 and opposite directions score -1.
            double cosineSim = dotProduct / (Math.sqrt(normVec1) * Math.sqrt(normVec2));
            scores.add(cosineSim);
        }

        return scores;
    }

    /**
     * Rebuilds the grid from scratch. Old rows are deleted first, so an early return leaves the
     * grid empty rather than showing stale results.
     */
    private void doQuery()
    {
        DynamicObject knl = (DynamicObject) this.getModel().getValue("knl");
        if (null == knl)
        {
            return;
        }

        this.getModel().deleteEntryData("entryentity");

        String billno = (String) this.getModel().getValue("searchnumber");
        String entityNumber = knl.getString("number");
        // The default filter "id is not null" matches every record, and a non-blank search text
        // replaces it.
        QFilter[] qFilters = {new QFilter("id", "is not null", 0)};
        if (StringUtils.isNotBlank(billno))
        {
            // The search text is wrapped in % on both sides, so "abc" matches any number, name or
            // segment text that contains "abc", and any one of the three fields is enough.
            qFilters[0] = new QFilter("number", "like", "%" + billno + "%").or(new QFilter("name", "like", "%" + billno + "%")).or(new QFilter("segmententity.segment_tag", "like", "%" + billno + "%"));
        }
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilters, "id", 10000);
        if (ids.isEmpty())
        {
            return;
        }

        // Primary keys come back as Object, and this loop casts each one to Long, as getVectors
        // expects.
        List<Long> longsId = new ArrayList<>(ids.size());
        for (Object id : ids)
        {
            longsId.add((Long)id);
        }

        List<VectorData> vectorDataList = getVectors(entityNumber, longsId);
        if (vectorDataList.isEmpty())
        {
            return;
        }

        int currentRow = 0;

        // All rows are created up front, and currentRow then walks them in the same order as
        // vectorDataList.
        this.getModel().batchCreateNewEntryRow("entryentity", vectorDataList.size());
        for (VectorData vectorData : vectorDataList)
        {
            List<Float> vectors = vectorData.getVectors();
            // dimension followed by at most the first 100 components
            String displayVector = String.format("%s[%s]", vectors.size(), Arrays.deepToString(vectors.subList(0, Math.min(100, vectors.size())).toArray()));

            // The full vector is kept as JSON in "vector_tag" because the "vector" display text is
            // cut short, and doCalc parses this field back into floats.
            this.getModel().setValue("vector_tag", SerializationUtils.toJsonString(vectors), currentRow);
            this.getModel().setValue("vector", displayVector, currentRow);

            this.getModel().setValue("entryid", vectorData.getEntryId(), currentRow);
            this.getModel().setValue("knowledgeid", vectorData.getKnowledgeId(), currentRow);
            this.getModel().setValue("number", vectorData.getNumber(), currentRow);
            this.getModel().setValue("name", vectorData.getName(), currentRow);
            this.getModel().setValue("content", vectorData.getContent(), currentRow);
            this.getModel().setValue("content_tag", vectorData.getContent(), currentRow);
            this.getModel().setValue("entryseq", vectorData.getSeq(), currentRow);
            // The hash is computed from the segment content, which getVectors fills only when a
            // matching segment row was found; a vector without one gets no hash.
            this.getModel().setValue("hashvalue", vectorData.getContent() == null ? null : generateSHA256Hex(vectorData.getContent()), currentRow);

            this.getModel().setValue("repoid", vectorData.getRepoId(), currentRow);
            this.getModel().setValue("groupid", vectorData.getGroupId(), currentRow);

            currentRow++;
        }
    }

    /**
     * Encodes the SHA-256 digest of the input's bytes as lowercase hex, always 64 characters for
     * the 32-byte digest.
     */
    private String generateSHA256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(input.getBytes());

            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                // Masking with 0xff turns a negative byte into 0–255: byte -1 becomes "ff", and
                // byte 10 becomes "a", which then gets a leading zero to make "0a".
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a standard JDK algorithm, so a missing provider is rethrown unchecked
            // instead of being declared.
            throw new RuntimeException("SHA-256 algorithm not found", e);
        }
    }

    /**
     * Collects every vector stored for the given record ids, pairing each one with its segment's
     * number, name, content and sequence from the repository entity.
     */
    private List<VectorData> getVectors(String entityNumber, List<Long> ids)
    {
        SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityNumber);
        VectorStoreService vectorStoreService = VectorStoreFactory.create(splitConfig.getDynamicEmbeddingModel());

        // Paging example: 1200 stored vectors come back in pages of 500, 500 and 200, and the
        // short last page ends the loop. With exactly 1000, a third query returns empty and the
        // isEmpty check ends it.
        long limit = 500;
        long start = 0;
        List<VectorData> list = new ArrayList<>(16);
        // page through the vector store until a page comes back short or empty
        while (true) {
            Map<String, List<?>> listVectors = vectorStoreService.query(entityNumber, ids, start, limit);

            List<?> vectors = listVectors.get("vector");
            if (vectors.isEmpty())
            {
                break;
            }

            // The result lists are parallel, so index i in "vector", "id", "knowledgeId", "repoId"
            // and "groupId" all describe the same stored segment.
            List<?> vectorIds = listVectors.get("id");
            List<?> knowledgeIds = listVectors.get("knowledgeId");
            List<?> repoIds = listVectors.get("repoId");
            List<?> groupIds = listVectors.get("groupId");

            // The entity is queried once per page for just that page's segment ids, which avoids
            // one lookup per vector.
            DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, "id,segmententity.id,segmententity.seq,segmententity.segment_tag,number,name", new QFilter[]{new QFilter("segmententity.id", "in", vectorIds)});
            Map<Long, DynamicObject> mapRows = new HashMap<>(rows.size());
            for (DynamicObject row : rows)
            {
                // The rows are keyed by segment id so each vector can be matched to its segment by
                // the id the store returned.
                mapRows.put(row.getLong("segmententity.id"), row);
            }

            int i = 0;
            for (Object vector : vectors)
            {
                VectorData vectorData = new VectorData();
                // The casts assume the store returns float lists, Long ids, knowledge ids and
                // group ids, and String repo ids.
                vectorData.setVectors((List<Float>) vector);
                vectorData.setEntryId((Long) vectorIds.get(i));
                vectorData.setKnowledgeId((Long) knowledgeIds.get(i));
                vectorData.setGroupId((Long) groupIds.get(i));
                vectorData.setRepoId((String) repoIds.get(i));

                DynamicObject row = mapRows.get(vectorData.getEntryId());
                // If no segment row matches, content, number and name stay null and seq stays 0,
                // but the vector is still added.
                if (row != null) {
                    vectorData.setContent(row.getString("segmententity.segment_tag"));
                    vectorData.setNumber(row.getString("number"));
                    vectorData.setName(row.getString("name"));
                    vectorData.setSeq(row.getInt("segmententity.seq"));
                }

                list.add(vectorData);
                i++;
            }

            if (vectors.size() < limit)
            {
                break;
            }

            start += limit;
        }

        return list;
    }

    /**
     * Holds one stored segment's vector together with the record and segment details that doQuery
     * copies into a grid row.
     */
    static class VectorData
    {
        private List<Float> vectors;
        private Long entryId;
        private Long knowledgeId;
        private String number;
        private String name;
        private int seq;
        private String content;
        private String repoId;
        private Long groupId;

        public List<Float> getVectors() {
            return vectors;
        }

        public void setVectors(List<Float> vectors) {
            this.vectors = vectors;
        }

        public Long getEntryId() {
            return entryId;
        }

        public void setEntryId(Long entryId) {
            this.entryId = entryId;
        }

        public Long getKnowledgeId() {
            return knowledgeId;
        }

        public void setKnowledgeId(Long knowledgeId) {
            this.knowledgeId = knowledgeId;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getRepoId() {
            return repoId;
        }

        public void setRepoId(String repoId) {
            this.repoId = repoId;
        }

        public Long getGroupId() {
            return groupId;
        }

        public void setGroupId(Long groupId) {
            this.groupId = groupId;
        }
    }
}
