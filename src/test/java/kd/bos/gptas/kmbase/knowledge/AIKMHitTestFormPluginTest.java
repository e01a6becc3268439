/*
 * Drives the aikm_hittest form, opened with a source kind (entity, km or nm) plus one custom
 * parameter naming what to search. recall types a question and clicks hittest, which fills
 * entryentity rows with content, owning knowledge base and matchscore. filter narrows the rows
 * shown by text and minimum score while the entry keeps every row. The last test calls
 * fillCardEntry directly through view.fire to check how the threshold treats scores of each
 * similarity type.
 */
package kd.bos.gptas.kmbase.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.gptas.TestSupport;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

class AIKMHitTestFormPluginTest {

    @BeforeEach
    void setUp() {
        TestSupport.reset();
    }

    /**
     * The validation test passes the key "none" with a null value so that no search scope is set.
     */
    private static FormView open(String source, String key, Object value) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("aikm_hittest");
        p.setCustomParam("source", source);
        p.setCustomParam(key, value);
        return (FormView) SessionManager.getCurrent().openForm(p);
    }

    /**
     * matchscore is held as a BigDecimal and converted to float for comparison with a tolerance.
     */
    private static float score(FormView view, int row) {
        return ((BigDecimal) view.getModel().getValue("matchscore", row)).floatValue();
    }

    /**
     * getShownRows returns only the rows visible after btn_filter; the entry collection itself is
     * not shortened.
     */
    private static List<DynamicObject> filter(FormView view, String text, double minScore) {
        view.getModel().setValue("serachcontent", text);
        view.getModel().setValue("minscore", minScore);
        view.click("btn_filter");
        return ((DataModel) view.getModel()).getShownRows("entryentity");
    }

    private static FormView recall(FormView view, String question) {
        view.getModel().setValue("retrievalques", question);
        view.click("hittest");
        return view;
    }

    @Test
    void recallsEntityKnowledgeBasesAndNounLibrariesAndFilters() throws Exception {
        // Seeds an audited markdown record with two headed sections and an audited noun record
        // holding one synonym pair.
        TestSupport.audited("aikm_md_knowledge", "HT-1", "# Zebra\nzebra zither zone\n# Yak\nyak zither zone");
        TestSupport.audited("aikm_noun_knowledge", "HT-2", "{\"syn\":[{\"n\":\"quokka\",\"s\":\"happy wallaby\"}]}");

        FormView entity = recall(open("entity", "entityid", "aikm_md_knowledge"), "zebra zither zone");
        assertEquals("aikm_md_knowledge", ((DynamicObject) entity.getModel().getValue("entityids")).getString("number"));
        assertTrue(((String) entity.getModel().getValue("content", 0)).contains("zebra zither zone"));
        assertEquals("Markdown knowledge", entity.getModel().getValue("belongknl", 0));

        // With threshold 0.1 every returned row must score at least 0.1, and the entityids field
        // is hidden for the km source.
        FormView km = open("km", "knowledgeids", List.of(1202L));
        km.getModel().setValue("threshold", 0.1);
        recall(km, "zebra zither zone");
        assertEquals("Markdown knowledge", km.getModel().getValue("belongknl", 0));
        assertEquals(Boolean.FALSE, km.getVisible("entityids"));
        for (int i = 0; i < km.getModel().getEntryRowCount("entryentity"); i++) {
            assertTrue(score(km, i) >= 0.1f);
        }
        DynamicObjectCollection rows = km.getModel().getEntryEntity("entryentity");
        // The text "yak" keeps only the second row, a minimum of 0.8 keeps only the first, and an
        // empty text with 0 shows all rows again.
        assertEquals(List.of(rows.get(1)), filter(km, "yak", 0));
        assertEquals(List.of(rows.get(0)), filter(km, "", 0.8));
        assertEquals(rows, filter(km, "", 0));

        // The nm source forces the NOUN retrieval strategy and disables the field so it cannot be
        // changed.
        FormView nm = recall(open("nm", "knowledgeids", List.of(1251L)), "quokka happy wallaby");
        assertEquals("NOUN", nm.getModel().getValue("retrievalstrategy"));
        assertEquals(Boolean.FALSE, nm.getEnable("retrievalstrategy"));
        assertTrue(((String) nm.getModel().getValue("content", 0)).contains("happy wallaby"));
        assertEquals("Product nouns", nm.getModel().getValue("belongknl", 0));
    }

    @Test
    void validationStopsAtTheFirstMissingInput() {
        // A blank question gives the first tip. A real question with rerank on and no model gives
        // the second, and no rows are filled. For every source with no scope, only the scope tip
        // appears, even though a question is given.
        FormView km = recall(open("km", "knowledgeids", List.of(1202L)), " ");
        km.getModel().setValue("rerank", true);
        km.getModel().setValue("rerankmodel", null);
        recall(km, "anything");
        assertEquals(List.of("请输入检索问题。", "请选择重排模型。"), km.getTips());
        assertEquals(0, km.getModel().getEntryRowCount("entryentity"));
        for (String source : List.of("km", "nm", "entity")) {
            assertEquals(List.of("请选择测试范围。"), recall(open(source, "none", null), "anything").getTips());
        }
    }

    /**
     * The content is the type followed by the score, for example "L20.3", so each row shows which
     * input it came from.
     */
    private static VectorResult hit(String type, float score) {
        Chunk chunk = new Chunk();
        chunk.setEntityId("aikm_md_knowledge");
        chunk.setContent(type + score);
        VectorResult result = new VectorResult();
        result.setChunk(chunk);
        result.setSimilarityType(type);
        result.setScore(score);
        return result;
    }

    @Test
    void thresholdConvertsL2ScoresAndKeepsOrderWhenZero() {
        FormView view = open("km", "knowledgeids", List.of(1202L));
        List<VectorResult> hits = new ArrayList<>(List.of(hit("L2", 0.3f), hit("L2", 0.5f), hit("COSINE", 0.65f),
                hit("COSINE", 0.55f), hit("IP", 0.1f)));
        // At threshold 0.6, L2 0.3 is kept and shown as 0.7 (1 − 0.3), while L2 0.5 (shown 0.5) is
        // dropped. COSINE 0.65 is kept and 0.55 dropped, and IP 0.1 is kept with score 0. Kept
        // rows stay in input order.
        view.getModel().setValue("threshold", 0.6);
        view.fire(p -> ((AIKMHitTestFormPlugin) p).fillCardEntry(hits));
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(List.of("L20.3", "COSINE0.65", "IP0.1"), List.of(view.getModel().getValue("content", 0),
                view.getModel().getValue("content", 1), view.getModel().getValue("content", 2)));
        assertEquals(0.7f, score(view, 0), 1e-6);
        assertEquals(0.65f, score(view, 1), 1e-6);
        assertEquals(0f, score(view, 2));

        // Threshold 0 keeps all five inputs in order. An empty hit list adds a tip and leaves the
        // entry with no rows.
        view.getModel().setValue("threshold", 0);
        view.fire(p -> ((AIKMHitTestFormPlugin) p).fillCardEntry(hits));
        assertEquals(5, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(0.5f, score(view, 1), 1e-6);
        view.fire(p -> ((AIKMHitTestFormPlugin) p).fillCardEntry(List.of()));
        assertFalse(view.getTips().isEmpty());
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }
}
