/* Rules of CommonSplitBuilder: custom splitters, parent/child sequence, built-in types and their fallbacks. */
package kd.bos.gptas.kmbase.newsplitter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.TestSupport;
import kd.bos.gptas.api.km.CustomSplitter;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.km.split.SplitEvent;
import kd.bos.gptas.entity.KMEntityType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommonSplitBuilderTest {
    /**
     * Entity whose import plugins are used as the custom splitters in splitWith.
     */
    private static final String KNL = "aikm_knowledge";

    /**
     * Returns null, so doSplit must move on to the next splitter.
     */
    public static class NullSplitter implements CustomSplitter {
        public List<DynamicObject> split(SplitEvent event) {
            return null;
        }
    }

    /**
     * Returns an empty list, which is also passed over.
     */
    public static class EmptySplitter implements CustomSplitter {
        public List<DynamicObject> split(SplitEvent event) {
            return Collections.emptyList();
        }
    }

    /**
     * Builds its row with createEntryDynamicObject so it has the knowledge entity's segment type,
     * and marks its text with an "own:" prefix.
     */
    public static class OwnSplitter implements CustomSplitter {
        public List<DynamicObject> split(SplitEvent event) {
            DynamicObject row = event.createEntryDynamicObject();
            row.set("segment_tag", "own:" + event.getContent());
            return List.of(row);
        }
    }

    /**
     * Returns a row of the md knowledge segment type, which does not match the knowledge form's
     * type.
     */
    public static class ForeignSplitter implements CustomSplitter {
        public List<DynamicObject> split(SplitEvent event) {
            return List.of(new DynamicObject(segmentType("aikm_md_knowledge")));
        }
    }

    @BeforeEach
    void setUp() {
        TestSupport.reset();
    }

    /**
     * The row type of an entity's segmententity collection.
     */
    static DynamicObjectType segmentType(String entity) {
        return (DynamicObjectType) ((DynamicCollectionProperty) EntityMetadataCache.getDataEntityType(entity)
                .getProperty("segmententity")).getItemType();
    }

    private static SplitConfig config(String type, int size) {
        SplitConfig config = new SplitConfig();
        config.setFormId(KNL);
        config.setType(type);
        config.setChunkSize(size);
        return config;
    }

    private static List<Object> values(List<DynamicObject> rows, String field) {
        return rows.stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /**
     * The import plugin list lives in the cached entity metadata. It is cleared in finally so the
     * splitters added here, in argument order, never reach another test.
     */
    private static List<DynamicObject> splitWith(SplitConfig config, String content, Class<?>... splitters) {
        List<Plugin> plugins = ((KMEntityType) EntityMetadataCache.getDataEntityType(KNL)).getImportPlugins();
        for (Class<?> c : splitters) {
            plugins.add(new Plugin(c.getName()));
        }
        try {
            return CommonSplitBuilder.doSplit(config, content);
        } finally {
            plugins.clear();
        }
    }

    @Test
    void customSplittersInOrderWithTypeCheckAndFallback() {
        SplitConfig config = config("common", 3);
        // Null and Empty are passed over and Own's result is used. Foreign, which comes after Own,
        // is never reached, because it alone throws on 692.
        assertEquals(List.of("own:a b"), values(splitWith(config, "a b",
                NullSplitter.class, EmptySplitter.class, OwnSplitter.class, ForeignSplitter.class), "segment_tag"));
        assertThrows(RuntimeException.class, () -> splitWith(config, "a b", ForeignSplitter.class));
        // With only null and empty results, doSplit falls back to the built-in split. At size 3,
        // "a\nb" is 3 characters and fits, while adding "\nc" would make 5.
        assertEquals(List.of("a\nb", "c"), values(splitWith(config, "a\nb\nc", NullSplitter.class, EmptySplitter.class), "segment_tag"));

        config.setFormId("aikm_md_knowledge");
        config.setChunkSize(12);
        List<DynamicObject> md = CommonSplitBuilder.doSplit(config, "# T\nbody more");
        // For the md form, each chunk repeats its heading as "H1:T" before the body piece.
        assertEquals(List.of("H1:T\nbody", "H1:T\nmore"), values(md, "segment_tag"));
    }

    @Test
    void parentChildRowsKeepParentAndRunSeqOn() {
        SplitConfig config = config("common", 0);
        config.setDevideStrategy("pson");
        config.setDivideWay("paragraph");
        config.setP_chunkSize(6);
        config.setP_separators("\n\n");
        config.setS_chunkSize(3);
        // Parents are cut at 6 on blank lines, giving "a1\na2" (5) and "b1". Children are cut at
        // 3, so "a1\na2" becomes "a1" and "a2".
        List<DynamicObject> rows = CommonSplitBuilder.doSplit(config, "a1\na2\n\nb1");
        assertEquals(List.of("a1", "a2", "b1"), values(rows, "segment_tag"));
        // extendcontent_tag holds each child's parent text, and seq runs on across parents as 0,
        // 1, 2 instead of restarting.
        assertEquals(List.of("a1\na2", "a1\na2", "b1"), values(rows, "extendcontent_tag"));
        assertEquals(List.of(0, 1, 2), values(rows, "seq"));

        config.setDivideWay("fulltext");
        rows = CommonSplitBuilder.doSplit(config, "a1\na2\n\nb1");
        assertEquals(List.of("a1", "a2", "b1"), values(rows, "segment_tag"));
        // With the fulltext divide way, every child carries the whole text as its parent.
        assertEquals(Collections.nCopies(3, "a1\na2\n\nb1"), values(rows, "extendcontent_tag"));
    }

    @Test
    void parentsAndChildrenAreCutAtTheirOwnSizes() {
        SplitConfig config = config("common", 3);
        config.setDevideStrategy("pson");
        config.setDivideWay("paragraph");
        config.setP_chunkSize(10);
        config.setP_separators("\n\n,\n");
        config.setS_chunkSize(6);
        List<DynamicObject> rows = CommonSplitBuilder.doSplit(config, "aa\nbb\ncc\n\ndd");
        // Parents at 10 give "aa\nbb\ncc" (8) and "dd". Children at 6 give "aa\nbb" (5) and "cc",
        // so each level uses its own size.
        assertEquals(List.of("aa\nbb", "cc", "dd"), values(rows, "segment_tag"));
        assertEquals(List.of("aa\nbb\ncc", "aa\nbb\ncc", "dd"), values(rows, "extendcontent_tag"));
    }

    @Test
    void qaRowsAndNoTextFallbackForQa() {
        SplitConfig config = config("qa", 20);
        config.setSplitByQ(true);
        config.setSplitByQA(true);
        List<DynamicObject> rows = CommonSplitBuilder.doSplit(config,
                "[{\"Q\":\"q1\",\"A\":\"short\"},{\"Q\":\"question2\",\"A\":\"a long answer text here\"},"
                        + "{\"Q\":\"" + "x".repeat(20) + "\",\"A\":\"y\"}]");
        // Each pair gives a Q row and QA rows in which the answer may take the chunk size minus
        // the question length. For example, 20 − 9 = 11 for "question2" cuts its answer into 11,
        // 11 and 1 characters. The 20-character question leaves no room and gives no rows.
        assertEquals(List.of("{\"Q\":\"q1\"}", "{\"Q\":\"q1\",\"A\":\"short\"}", "{\"Q\":\"question2\"}",
                "{\"Q\":\"question2\",\"A\":\"a long answ\"}", "{\"Q\":\"question2\",\"A\":\"er text her\"}",
                "{\"Q\":\"question2\",\"A\":\"e\"}"), values(rows, "segment_tag"));
        assertEquals(List.of("Q", "QA", "Q", "QA", "QA", "QA"), values(rows, "segmenttype"));
        // Each QA piece keeps the whole answer in extendcontent_tag.
        assertEquals("a long answer text here", rows.get(4).get("extendcontent_tag"));

        assertTrue(CommonSplitBuilder.doSplit(config, "[]").isEmpty());
        // A blank question is refused, and the message names the expected keys [Q, A].
        KDBizException e = assertThrows(KDBizException.class,
                () -> CommonSplitBuilder.doSplit(config, "[{\"Q\":\" \",\"A\":\"a\"}]"));
        assertTrue(e.getMessage().contains("[Q, A]"), e.getMessage());
    }

    @Test
    void nounRowsGiveSynonymsAndOneHyponymRow() {
        List<DynamicObject> rows = CommonSplitBuilder.doSplit(config("noun", 100),
                "{\"syn\":[{\"n\":\"AI\",\"s\":\"智能\"},{\"n\":\"x\",\"s\":\"\"}],"
                        + "\"sub\":[{\"n\":\"fruit\",\"s\":\"apple\"},{\"n\":\"fruit\",\"s\":\"\"},{\"n\":\"fruit\",\"s\":\"pear\"}]}");
        // Synonym pairs with an empty s are dropped. Hyponym pairs with the same n merge into one
        // SUB row.
        assertEquals(List.of(Map.of("n", "AI", "s", "智能"), Map.of("n", "fruit")),
                values(rows, "segment_tag").stream().map(t -> JSON.parseObject((String) t)).collect(Collectors.toList()));
        assertEquals(List.of("SYN", "SUB"), values(rows, "segmenttype"));
        // The merged row lists the non-empty hyponyms in their given order.
        assertEquals("[\"apple\",\"pear\"]", rows.get(1).get("extendcontent_tag"));
        assertThrows(KDBizException.class, () -> CommonSplitBuilder.doSplit(config("noun", 100), "not json"));
    }

    @Test
    void excelRowsAndTextFallback() {
        SplitConfig config = config("excel", 8);
        // At size 8, each spreadsheet row's cells are joined with spaces. "longcell z" would be 10
        // characters, so it is cut into two.
        assertEquals(List.of("x y", "longcell", "z"), values(CommonSplitBuilder.doSplit(config,
                "[{\"A1\":\"x\",\"C1\":\"y\"},{\"A2\":\"longcell\",\"B2\":\"z\"}]"), "segment_tag"));
        // Text that is not JSON falls back to a plain text split: "plain\ntext" is 10 characters,
        // so it becomes two rows.
        assertEquals(List.of("plain", "text"), values(CommonSplitBuilder.doSplit(config, "plain\ntext"), "segment_tag"));
    }

    @Test
    void tocTakesStoredAutoRowsElseSplitsText() {
        DynamicObject knowledge = new DynamicObject(EntityMetadataCache.getDataEntityType(KNL));
        DynamicObject auto = new DynamicObject(segmentType(KNL));
        auto.set("segment_tag", "chapter 1");
        auto.set("creatway", "1");
        DynamicObject own = new DynamicObject(segmentType(KNL));
        own.set("segment_tag", "mine");
        own.set("creatway", "2");
        knowledge.getDynamicObjectCollection("segmententity").add(own);
        SplitConfig config = config("toc", 5);
        // Only a hand-added row (creatway 2) is stored, so the text is split at 5: "ab\ncd" is
        // exactly 5 characters.
        assertEquals(List.of("ab\ncd", "ef"), values(CommonSplitBuilder.doSplit(config, "ab\ncd\nef", knowledge), "segment_tag"));
        knowledge.getDynamicObjectCollection("segmententity").add(auto);
        // Once a stored auto row (creatway 1) exists, those rows are returned instead of
        // splitting, and the hand-added row is left out.
        assertEquals(List.of("chapter 1"), values(CommonSplitBuilder.doSplit(config, "ab\ncd\nef", knowledge), "segment_tag"));
    }
}
