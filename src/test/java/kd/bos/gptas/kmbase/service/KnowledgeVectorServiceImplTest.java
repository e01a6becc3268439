/*
 * Exercises KnowledgeVectorServiceImpl end to end over an in-memory platform that
 * TestSupport.reset clears before each test. vectorized() saves a knowledge record whose markdown
 * content is split by headers, then KMChunkEmbeddingHandler embeds its chunks so search can find
 * them by record filter, chunk field filter or knowledge ids. Save tasks built from loose Chunk
 * objects are checked through the task id they return, and delete must clear both kinds. Reranking
 * and reorderBySequence are also tested directly on hand-made results.
 */
package kd.bos.gptas.kmbase.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.TestSupport;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.api.vector.KMSearchOption;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.gptas.kmbase.vectortask.model.KnowledgeVectorModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class KnowledgeVectorServiceImplTest {
    private static final String KM = "aikm_md_knowledge";
    private KnowledgeVectorServiceImpl service;

    @BeforeEach
    void setUp() {
        TestSupport.reset();
        service = new KnowledgeVectorServiceImpl(DynamicEmbeddingModel.KINGDEE_EMBEDDING_NEW);
    }

    @AfterEach
    void tearDown() {
        // Denial set by the permission test is cleared so it cannot empty searches in later tests.
        System.clearProperty("permission.deny");
    }

    private static long vectorized(String number, String content) {
        DynamicObject data = new DynamicObject(EntityMetadataCache.getDataEntityType(KM));
        data.set("number", number);
        data.set("name", number);
        return vectorized(data, content);
    }

    /**
     * Saves with isNeedSplit set to "true", then reloads the row so the handler sees the stored
     * content and id, and embeds it with the entity's split config and a progress callback that
     * ignores its argument.
     */
    private static long vectorized(DynamicObject data, String content) {
        data.set("inputcontent_tag", content);
        OperateOption option = OperateOption.create();
        option.setVariableValue("isNeedSplit", "true");
        SaveServiceHelper.saveOperate("save", KM, new DynamicObject[]{data}, option);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(data.getPkValue(), KM);
        new KMChunkEmbeddingHandler().save(KM, KMConfigReader.getSplitConfig(KM), row, n -> { });
        return row.getLong("id");
    }

    /**
     * Distinct knowledge ids, in the order the hits first name them.
     */
    private static List<Long> knowledgeIds(List<VectorResult> results) {
        return results.stream().map(r -> r.getChunk().getKnowledgeId()).distinct().collect(Collectors.toList());
    }

    private static List<Integer> seqs(List<VectorResult> results) {
        return results.stream().map(r -> r.getChunk().getChunkSeq()).collect(Collectors.toList());
    }

    /**
     * Every chunk built here belongs to knowledge 77_000_000, which has no saved record; only the
     * chunk id and content vary.
     */
    private static Chunk chunk(long id, String content) {
        Chunk chunk = new Chunk();
        chunk.setId(id);
        chunk.setEntityId(KM);
        chunk.setKnowledgeId(77_000_000L);
        chunk.setContent(content);
        return chunk;
    }

    /**
     * Sets only what reorderBySequence reads: knowledge id, chunk sequence and rank.
     */
    private static VectorResult hit(long knowledgeId, int seq, int rank) {
        Chunk chunk = new Chunk();
        chunk.setKnowledgeId(knowledgeId);
        chunk.setChunkSeq(seq);
        VectorResult result = new VectorResult();
        result.setChunk(chunk);
        result.setRank(rank);
        return result;
    }

    @Test
    void searchesByKnowledgeAndChunkFiltersRunsSaveTasksAndDeletes() throws Exception {
        // Each "#" header starts a chunk, so fruit has two chunks and grape one.
        long fruit = vectorized("VS-1", "# Alpha\nalpha apples orchard\n# Beta\nbeta bananas market");
        long grape = vectorized("VS-2", "# Gamma\ngamma grapes vineyard");
        QFilter[] byRecord = {new QFilter("id", "=", fruit)};
        // The record filter keeps out grape even though the query is its text, so both fruit
        // chunks come back under the record's name.
        List<VectorResult> hits = service.search(KM, byRecord, "gamma grapes vineyard", 10, null);
        assertEquals(2, hits.size());
        assertEquals(List.of(fruit), knowledgeIds(hits));
        assertEquals("VS-1", hits.get(0).getChunk().getKnowledgeName());

        // A filter on the chunk field keeps only the bananas chunk, though the query names apples.
        QFilter[] byChunk = {new QFilter(KM + ".segmententity.segment_tag", "like", "%bananas%")};
        hits = service.search(KM, byChunk, "alpha apples", 10, null);
        assertEquals(1, hits.size());
        assertTrue(hits.get(0).getChunk().getContent().contains("bananas"));

        // With no filters every record is searched, and the grape record ranks first for its own
        // text.
        List<VectorResult> all = service.search(KM, null, "gamma grapes vineyard", 3, null);
        assertEquals(grape, all.get(0).getChunk().getKnowledgeId());

        CompletableFuture<List<KnowledgeVectorModel>> done = new CompletableFuture<>();
        // The callback receives one model per knowledge, and the task id then looks up its status,
        // chunk ids and failures.
        String taskId = service.submitSaveTaskForKnl(List.of(chunk(77_000_001L, "kiwi kumquat")), done::complete);
        assertEquals(1, done.get(10, TimeUnit.SECONDS).size());
        KnowledgeVectorModel model = service.getVectorKnowledge(taskId, 77_000_000L);
        assertTrue(model.isSuccess());
        assertEquals(List.of(77_000_001L), model.getChunkIds());
        assertEquals(1, service.getVectorKnowledges(taskId).size());
        assertTrue(service.getFailSaveTaskItems(taskId).isEmpty());
        assertEquals(List.of(77_000_000L),
                knowledgeIds(service.search(List.of(KM), List.of(77_000_000L), null, "kiwi", 5)));
        CompletableFuture<List<KnowledgeVectorModel>> replaced = new CompletableFuture<>();
        // A second task for the same knowledge replaces its earlier chunk, so only 77_000_002 is
        // found afterwards.
        service.submitSaveTaskForKnl(List.of(chunk(77_000_002L, "lime loquat")), replaced::complete);
        replaced.get(10, TimeUnit.SECONDS);
        assertEquals(List.of(77_000_002L), service.search(List.of(KM), List.of(77_000_000L), null, "kiwi", 5)
                .stream().map(r -> r.getChunk().getId()).collect(Collectors.toList()));

        // One delete call clears both the saved record's vectors and the task-stored knowledge.
        service.delete(KM, List.of(fruit, 77_000_000L));
        assertTrue(service.search(KM, byRecord, "alpha", 10, null).isEmpty());
        assertTrue(service.search(List.of(KM), List.of(77_000_000L), null, "kiwi", 5).isEmpty());
    }

    @Test
    void savingARecordAgainReplacesItsVectors() {
        long id = vectorized("VS-6", "# Lynx\nlynx ledge\n# Marten\nmarten meadow");
        // Saving the record again with new content leaves only the new single chunk, which still
        // matches the old query.
        vectorized(BusinessDataServiceHelper.loadSingle(id, KM), "# Newt\nnewt nook");
        List<VectorResult> hits = service.search(KM, new QFilter[]{new QFilter("id", "=", id)}, "lynx ledge", 10, null);
        assertEquals(1, hits.size());
        assertEquals("VS-6", hits.get(0).getChunk().getKnowledgeName());
        assertTrue(hits.get(0).getChunk().getContent().contains("newt nook"));
    }

    @Test
    void permissionOptionAddsViewFilterToCallerFiltersAndDenialGivesNothing() {
        long fruit = vectorized("VS-3", "# Alpha\nalpha apples orchard");
        vectorized("VS-4", "# Delta\ndelta dates desert");
        KMSearchOption option = new KMSearchOption();
        option.setEnabledPermission(true);
        QFilter[] byRecord = {new QFilter("id", "=", fruit)};
        // With permission on, the caller's record filter still applies, so only fruit is returned
        // although the query matches the other record.
        assertEquals(List.of(fruit), knowledgeIds(service.search(KM, byRecord, "delta dates", 10, option)));
        assertEquals(2, knowledgeIds(service.search(KM, null, "delta dates", 10, option)).size());
        System.setProperty("permission.deny", KM);
        // Once the entity is denied, the same search returns nothing.
        assertTrue(service.search(KM, byRecord, "alpha", 10, option).isEmpty());
        // A filter that matches no record gives an empty result without any vector search result
        // leaking through.
        assertTrue(service.search(KM, new QFilter[]{new QFilter("number", "=", "none")}, "alpha", 10, null).isEmpty());
    }

    @Test
    void rerankOrdersByTextThenSequenceRegroupingJoinsNeighbours() {
        long fruit = vectorized("VS-5", "# One\nbeta bananas\n# Two\nbeta bananas market\n# Three\nkiwi");
        KMSearchOption option = new KMSearchOption();
        option.setEnabledRerank(true);
        option.setRerankNumber("rerank");
        QFilter[] byRecord = {new QFilter("id", "=", fruit)};
        List<VectorResult> hits = service.search(KM, byRecord, "beta bananas market", 2, option);
        // Rerank orders by text: chunk 2, "beta bananas market", beats chunk 1 for that exact
        // query.
        assertEquals(List.of(2, 1), seqs(hits));
        option.setEnabledChunkSeqRank(true);
        hits = service.search(KM, byRecord, "beta bananas market", 2, option);
        // With sequence ranking, neighbouring chunks of one record are put back in sequence order
        // and renumbered 1 and 2.
        assertEquals(List.of(1, 2), seqs(hits));
        assertEquals(List.of(1, 2), hits.stream().map(VectorResult::getRank).collect(Collectors.toList()));
    }

    @Test
    void reorderBySequenceGroupsConsecutiveChunksByBestRank() {
        VectorResult r1 = hit(1, 3, 1);
        VectorResult r2 = hit(2, 1, 2);
        VectorResult r3 = hit(1, 4, 3);
        VectorResult r4 = hit(1, 7, 4);
        VectorResult r5 = hit(1, 5, 5);
        List<VectorResult> out = service.reorderBySequence(new ArrayList<>(List.of(r1, r2, r3, r4, r5)), 4);
        // Within the first 4 results, r3 (sequence 4) follows r1 (sequence 3) at r1's best rank;
        // r5 lies past the limit and stays last even though sequence 5 follows 4, and all ranks
        // are renumbered 1 to 5.
        assertEquals(List.of(r1, r3, r2, r4, r5), out);
        assertEquals(List.of(1, 2, 3, 4, 5), out.stream().map(VectorResult::getRank).collect(Collectors.toList()));

        VectorResult a = hit(1, 2, 1);
        VectorResult b = hit(1, 2, 2);
        VectorResult c = hit(1, 3, 3);
        VectorResult d = hit(2, 9, 4);
        // Groups follow their best rank whatever the input order; b repeats a's sequence 2, so it
        // does not join the a and c group and comes after it.
        assertEquals(List.of(a, c, b, d), service.reorderBySequence(List.of(b, d, c, a), 4));

        List<VectorResult> same = List.of(hit(1, 1, 9));
        // A limit of 0 returns the very same list and leaves its rank of 9 untouched.
        assertSame(same, service.reorderBySequence(same, 0));
        assertEquals(9, same.get(0).getRank());
    }
}
