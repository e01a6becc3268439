/*
 * Checks how knowledge-base split settings are written by KMConfigWriter and read back as
 * SplitConfig by KMConfigReader and KMConfigService. Most cases load the bos_knl_kmconfig row with
 * id 1502, change fields in memory, save it and read the config for aikm_noun_knowledge through
 * store. Each case therefore checks how stored fields map to SplitConfig properties. Other cases
 * cover batch reads, the rule that some retrieval kind stays switched on, and the error that names
 * configs that are missing.
 */
package kd.bos.gptas.kmbase.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.TestSupport;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class KMConfigReaderTest {
    private static final String FORM = "bos_knl_kmconfig";

    @BeforeEach
    void setUp() {
        TestSupport.reset();
    }

    /**
     * Tests change this row only in memory; it reaches the database only through store.
     */
    private static DynamicObject seedRow() {
        return BusinessDataServiceHelper.loadSingle(1502L, FORM);
    }

    /**
     * The tests rely on row 1502 being the config read back under aikm_noun_knowledge, so the
     * changes made to seedRow show up in the returned SplitConfig.
     */
    private static SplitConfig store(DynamicObject row) {
        SaveServiceHelper.save(new DynamicObject[]{row});
        return KMConfigReader.getSplitConfig("aikm_noun_knowledge");
    }

    @Test
    void writerSavesConfigThatServiceReads() {
        // Writing with no SplitConfig and an empty map must give the defaults: 1024 dimensions,
        // chunk size 500, overlap 50, separator "\n", vector search on and full text off.
        KMConfigWriter.save("aikm_knowledge", EmbeddingModel.KINGDEE_EMBEDDING_NEW, null, Collections.emptyMap());
        SplitConfig config = KMConfigService.create().getSplitConfig("aikm_knowledge");
        assertEquals("aikm_knowledge", config.getFormId());
        assertEquals(EmbeddingModel.KINGDEE_EMBEDDING_NEW, config.getEmbeddingModel());
        assertEquals(1024, config.getDynamicEmbeddingModel().getDimension());
        assertEquals(500, config.getChunkSize());
        assertEquals(50, config.getChunkover());
        assertEquals("\n", config.getSeparators());
        assertTrue(config.isEnableVector());
        assertFalse(config.isEnableFullText());

        SplitConfig split = new SplitConfig();
        split.setChunkSize(300);
        split.setChunkover(20);
        split.setSeparators("。");
        // A record with status B is saved before the second write. The writer, given
        // EmbeddingModel.None, is expected to keep KINGDEE_EMBEDDING_NEW while taking chunk size
        // and separators from split. It must also update the single existing row rather than add a
        // second one.
        DynamicObject submitted = new DynamicObject(EntityMetadataCache.getDataEntityType("aikm_knowledge"));
        submitted.set("status", "B");
        SaveServiceHelper.save(new DynamicObject[]{submitted});
        KMConfigWriter.save("aikm_knowledge", EmbeddingModel.None, split, Collections.emptyMap());
        List<DynamicObject> rows = QueryServiceHelper.query(FORM, "indexmethod,chunksize,separators,name",
                new QFilter[]{new QFilter("number", "=", "aikm_knowledge")});
        assertEquals(1, rows.size());
        assertEquals("KINGDEE_EMBEDDING_NEW", rows.get(0).getString("indexmethod"));
        assertEquals(300, rows.get(0).getInt("chunksize"));
        assertEquals("。", rows.get(0).getString("separators"));
        assertEquals("Knowledge", rows.get(0).getString("name"));
    }

    @Test
    void batchReadsEveryConfig() {
        // The batch may return configs in any order, so the form ids are sorted before comparing.
        List<SplitConfig> configs = KMConfigReader.getBatchSplitConfig(List.of("aikm_noun_knowledge", "aikm_md_knowledge"));
        assertEquals(List.of("aikm_md_knowledge", "aikm_noun_knowledge"),
                configs.stream().map(SplitConfig::getFormId).sorted().collect(Collectors.toList()));
    }

    @Test
    void parentChildRowMapsToItsChunkFields() {
        DynamicObject row = seedRow();
        // small_embedding with model type 1002 reads as DYNAMIC_EMBEDDING with 256 dimensions. The
        // "pdf,,docx" file list splits on commas and drops the empty piece.
        row.set("indexmethod", "small_embedding");
        row.set("modeltype", 1002L);
        row.set("devidestrategy", "pson");
        // With the pson strategy and fulltext divide way, the config gets chunk size 300, overlap
        // 0, separators from s_separators and a parent chunk size of 1000.
        row.set("divideway", "fulltext");
        row.set("s_separators", "；");
        row.set("filetype", "pdf,,docx");
        row.set("es", true);
        row.set("vector", false);
        row.set("enablererank", true);
        row.set("reranknumber", "KINGDEE_RERANK_BIGRAM");
        row.set("qa", true);
        SplitConfig config = store(row);
        assertEquals(EmbeddingModel.DYNAMIC_EMBEDDING, config.getEmbeddingModel());
        assertEquals(256, config.getDynamicEmbeddingModel().getDimension());
        assertEquals(300, config.getChunkSize());
        assertEquals(0, config.getChunkover());
        assertEquals("；", config.getSeparators());
        assertEquals(1000, config.getP_chunkSize());
        assertEquals(List.of("pdf", "docx"), config.getFileTypes());
        assertTrue(config.isEnableFullText());
        assertFalse(config.isEnableVector());
        assertTrue(config.isEnablererank());
        assertEquals("KINGDEE_RERANK_BIGRAM", config.getReranknumber());
        assertTrue(config.isSplitByQA());

        // Switching the divide way to paragraph changes the child chunk size to 1000 and the
        // separators to "\n\n".
        row.set("divideway", "paragraph");
        config = store(row);
        assertEquals(1000, config.getChunkSize());
        assertEquals("\n\n", config.getSeparators());
    }

    @Test
    void someRetrievalKindStaysOn() {
        DynamicObject row = seedRow();
        row.set("vector", false);
        row.set("es", true);
        // With ai.vdb.enable cleared and a milvus host set, a row with vector off and full text on
        // still reads back as vector on and full text off. The finally block puts the properties
        // back, because the other tests expect ai.vdb.enable=true.
        System.clearProperty("ai.vdb.enable");
        System.setProperty("milvus.host", "milvus.test");
        try {
            SplitConfig config = store(row);
            assertTrue(config.isEnableVector());
            assertFalse(config.isEnableFullText());
        } finally {
            System.clearProperty("milvus.host");
            System.setProperty("ai.vdb.enable", "true");
        }
    }

    @Test
    void missingConfigsAreNamed() {
        // No config for aikm_knowledge exists after reset, so a single read throws and its message
        // carries the not-initialised marker.
        KDBizException single = assertThrows(KDBizException.class, () -> KMConfigReader.getSplitConfig("aikm_knowledge"));
        assertTrue(single.getMessage().contains("未初始化"), single.getMessage());

        KDBizException batch = assertThrows(KDBizException.class, () -> KMConfigReader.getBatchSplitConfig(
                List.of("aikm_knowledge", "aikm_noun_knowledge", "aikm_other")));
        // A batch read throws one exception naming all missing ids, comma-joined in input order;
        // aikm_noun_knowledge exists and is left out, giving "aikm_knowledge,aikm_other".
        assertTrue(batch.getMessage().contains("知识库aikm_knowledge,aikm_other未初始化"), batch.getMessage());
    }
}
