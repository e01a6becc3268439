/*
 * Exercises the bos_knl_kmconfig edit form. It covers the defaults filled in when an entity, index
 * method or model type is picked, and the strategy card list that follows the OCR and parser
 * settings. It also covers the rerank switch and the checks run on save. picked opens a fresh form
 * with an entity and model type 1001 set, and refused asserts that a save is turned down with a
 * given tip. Row counts from QueryServiceHelper show whether a save really stored something; after
 * reset the table holds two configs.
 */
package kd.bos.gptas.kmbase.kmconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.gptas.TestSupport;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class KMConfigEditPluginTest {
    private static final String FORM = "bos_knl_kmconfig";

    @BeforeEach
    void setUp() {
        TestSupport.reset();
    }

    private static FormView open() {
        return (FormView) SessionManager.getCurrent().openForm(FORM);
    }

    /**
     * Each validation case starts from this, so only the field under test differs from a valid
     * record.
     */
    private static FormView picked(String entity) {
        FormView view = open();
        view.getModel().setValue("kmformid", entity);
        view.getModel().setValue("modeltype", 1001L);
        return view;
    }

    /**
     * invokeOperation returns null when the save is turned down; tips are matched by substring, so
     * text around the message does not matter.
     */
    private static void refused(FormView view, String tip) {
        assertNull(view.invokeOperation("save"));
        assertTrue(view.getTips().stream().anyMatch(t -> t.contains(tip)), view.getTips()::toString);
    }

    @Test
    void newConfigTakesEntityAndModelAndSaves() {
        FormView view = open();
        IDataModel m = view.getModel();
        // Values typed before kmformid are replaced. Picking aikm_knowledge fills number and name
        // and resets chunk size, overlap and separators to 500, 50 and "\n", with type
        // knowledge_qa.
        m.setValue("chunksize", 100);
        m.setValue("chunkoverlap", 7);
        m.setValue("separators", "x");
        m.setValue("kmformid", "aikm_knowledge");
        assertEquals("aikm_knowledge", m.getValue("number"));
        assertEquals("Knowledge", m.getValue("name").toString());
        assertEquals(500, m.getValue("chunksize"));
        assertEquals(50, m.getValue("chunkoverlap"));
        assertEquals("\n", m.getValue("separators"));
        assertEquals("knowledge_qa", ((DynamicObject) m.getValue("type")).getString("number"));
        // Changing only the index method leaves the chunk size at 500.
        m.setValue("indexmethod", "small_embedding");
        assertEquals(500, m.getValue("chunksize"));

        // Model type 1002 keeps small_embedding but sets the chunk size to 256 and maxq to 3.
        m.setValue("enableindex", true);
        m.setValue("modeltype", 1002L);
        assertEquals("small_embedding", m.getValue("indexmethod"));
        assertEquals(256, m.getValue("chunksize"));
        assertEquals(3, ((BigDecimal) m.getValue("maxq")).intValue());

        // Two saves in a row both succeed with no tips yet add only one row (2 seeded + 1 = 3), so
        // the second save updates the same record.
        assertNotNull(view.invokeOperation("save"));
        assertNotNull(view.invokeOperation("save"));
        assertEquals(List.of(), view.getTips());
        assertEquals(3, QueryServiceHelper.query(FORM, "id", null).size());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(m.getDataEntity().getPkValue(), FORM);
        assertEquals("aikm_knowledge", row.getString("kmformid.number"));
        assertEquals("small_embedding", row.getString("indexmethod"));
        assertEquals(256, row.getInt("chunksize"));
    }

    @Test
    void cardsFollowOcrAndParseServiceAndClickSetsStrategy() {
        FormView view = open();
        IDataModel m = view.getModel();
        // The card list starts with two rows, and picking the KDVISION parser alone does not
        // change that. Turning OCR on adds a third row and shows the level panel, and clicking row
        // 2 selects the level strategy.
        assertEquals(2, m.getEntryRowCount("entryentity"));
        m.setValue("fileanalysis", "KINGDEE_DOCPARSE_KDVISION_V1");
        assertEquals(2, m.getEntryRowCount("entryentity"));
        m.setValue("enableocr", true);
        assertEquals(3, m.getEntryRowCount("entryentity"));
        assertTrue(view.getVisible("level"));
        view.entryRowClick("entryentity", 2);
        assertEquals("level", m.getValue("devidestrategy"));

        // The text parser drops back to two rows and hides level; rows 1 and 0 select pson and
        // general.
        m.setValue("fileanalysis", "KINGDEE_DOCPARSE_TEXT");
        assertEquals(2, m.getEntryRowCount("entryentity"));
        assertFalse(view.getVisible("level"));
        view.entryRowClick("entryentity", 1);
        assertEquals("pson", m.getValue("devidestrategy"));
        view.entryRowClick("entryentity", 0);
        assertEquals("general", m.getValue("devidestrategy"));
    }

    @Test
    void rerankSwitchOffersModels() {
        FormView view = open();
        IDataModel m = view.getModel();
        m.setValue("enablererank", true);
        // With rerank on, the combo offers exactly one model and is enabled. Picking it sets
        // rerankllmtype to "rerank", and switching rerank off disables the combo and clears the
        // type to "".
        ComboEdit combo = view.getControl("reranknumber");
        assertEquals(List.of("KINGDEE_RERANK_BIGRAM"),
                combo.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertTrue(view.getEnable("reranknumber"));
        m.setValue("reranknumber", "KINGDEE_RERANK_BIGRAM");
        assertEquals("rerank", m.getValue("rerankllmtype"));

        m.setValue("enablererank", false);
        assertFalse(view.getEnable("reranknumber"));
        assertEquals("", m.getValue("rerankllmtype"));
    }

    @Test
    void saveRefusesBadRecords() {
        // A form with no entity is refused first, for the empty knowledge-base code.
        refused(open(), "知识库编码不能为空");

        FormView view = picked("aikm_knowledge");
        // Clearing q leaves no QA vector scope, which must have at least one choice.
        view.getModel().setValue("q", false);
        refused(view, "QA向量范围至少选择一个");

        view = picked("aikm_knowledge");
        // With model 1001 the limit is 512 characters, so 600 is refused.
        view.getModel().setValue("chunksize", 600);
        refused(view, "最大字符数:512");

        view = picked("aikm_knowledge");
        // Under pson the child size s_chunksize is checked against 512 as well, even when
        // chunksize is only 100.
        view.getModel().setValue("devidestrategy", "pson");
        view.getModel().setValue("chunksize", 100);
        view.getModel().setValue("s_chunksize", 600);
        refused(view, "最大字符数:512");

        // aikm_noun_knowledge already has a config, so a new one for it counts as a duplicate.
        refused(picked("aikm_noun_knowledge"), "知识库配置已经存在");

        view = picked("aikm_knowledge");
        view.getModel().setValue("enableindex", true);
        // With related questions on, maxq must lie between 1 and 5: both 6 and 0 are refused on
        // the same view.
        view.getModel().setValue("maxq", 6);
        refused(view, "关联问题上限不能超过5");
        view.getModel().setValue("maxq", 0);
        refused(view, "关联问题上限不能为0");

        view = picked("aikm_knowledge");
        // Turning vector off while full text is off leaves no retrieval strategy.
        view.getModel().setValue("vector", false);
        refused(view, "检索策略至少选择一个");

        view = picked("aikm_knowledge");
        // Clearing ai.vdb.enable makes the save report that no vector store is set up; the
        // property is put back in finally for later tests.
        System.clearProperty("ai.vdb.enable");
        try {
            refused(view, "当前系统未配置向量库");
        } finally {
            System.setProperty("ai.vdb.enable", "true");
        }
        // None of the refused saves stored anything, so only the two seeded rows remain.
        assertEquals(2, QueryServiceHelper.query(FORM, "id", null).size());
    }

    @Test
    void levelChecksChunkSizeNotChildSize() {
        // Under the level strategy with model 1002, the 256 limit applies to chunksize, not
        // s_chunksize: 200/600 saves, while 600/200 on the same view is refused.
        FormView view = picked("aikm_knowledge");
        view.getModel().setValue("modeltype", 1002L);
        view.getModel().setValue("devidestrategy", "level");
        view.getModel().setValue("chunksize", 200);
        view.getModel().setValue("s_chunksize", 600);
        assertNotNull(view.invokeOperation("save"));
        view.getModel().setValue("chunksize", 600);
        view.getModel().setValue("s_chunksize", 200);
        refused(view, "最大字符数:256");
    }

    @Test
    void editedConfigIsNoDuplicateOfItself() {
        // Editing the seeded row 1502 in place must not trip the duplicate check, and the new
        // s_chunksize of 200 must be stored.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(FORM);
        parameter.setPkId(1502L);
        FormView view = (FormView) SessionManager.getCurrent().openForm(parameter);
        view.getModel().setValue("s_chunksize", 200);
        assertNotNull(view.invokeOperation("save"));
        assertEquals(List.of(), view.getTips());
        assertEquals(200, BusinessDataServiceHelper.loadSingle(1502L, FORM).getInt("s_chunksize"));
    }

    @Test
    void okSavesAndRefusesOcrWithoutOcrService() {
        // btnok with OCR on and no cvp.ocr.service.host set is refused with the missing vision
        // service tip and stores nothing. Setting the property lets the same input save a third
        // row, and the property is cleared in finally.
        FormView view = picked("aikm_knowledge");
        view.getModel().setValue("enableocr", true);
        view.click("btnok");
        assertTrue(view.getTips().stream().anyMatch(t -> t.contains("未配置视觉服务模型")), view.getTips()::toString);
        assertEquals(2, QueryServiceHelper.query(FORM, "id", null).size());

        System.setProperty("cvp.ocr.service.host", "ocr.test");
        try {
            FormView ok = picked("aikm_knowledge");
            ok.getModel().setValue("enableocr", true);
            ok.click("btnok");
            assertEquals(List.of(), ok.getTips());
            assertEquals(3, QueryServiceHelper.query(FORM, "id", null).size());
        } finally {
            System.clearProperty("cvp.ocr.service.host");
        }
    }
}
