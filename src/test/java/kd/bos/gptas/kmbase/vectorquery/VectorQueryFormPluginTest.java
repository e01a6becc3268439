/*
 * Tests the vector-query form. Opening it shows the vector-database type and the vector and ES
 * switches, taken from system properties. btnquery lists one row per stored vector of the chosen
 * knowledge entity and number, filled with the segment's content, hash and sequence. btncalc
 * scores the selected rows against q. The form is opened through the current session after
 * TestSupport is reset.
 */
package kd.bos.gptas.kmbase.vectorquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.gptas.TestSupport;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class VectorQueryFormPluginTest {
    private static final String KM = "aikm_md_knowledge";

    @BeforeEach
    void setUp() {
        TestSupport.reset();
    }

    @AfterEach
    void tearDown() {
        // The second reset, after the test, keeps data saved here out of later test classes.
        TestSupport.reset();
        System.clearProperty("milvus.host");
        System.clearProperty("milvus.user");
        System.clearProperty("milvus.passwd");
        System.clearProperty("ai.vdb.config");
    }

    @Test
    void listsVectorsOfTheBaseWithSegmentsAndScoresSelectedRows() throws Exception {
        DynamicObject data = TestSupport.audited(KM, "VQ-1", "# Otter\notter oar ocean\n# Puffin\npuffin pier");
        System.setProperty("ai.vdb.config", "{\"driverClass\":\"org.example.VdbDriver\",\"driverVersion\":\"2.1\"}");
        FormView view = (FormView) SessionManager.getCurrent().openForm("aikm_vectorquery");
        IDataModel model = view.getModel();
        // vdbtype joins driverClass and driverVersion from ai.vdb.config with a space.
        assertEquals("org.example.VdbDriver 2.1", model.getValue("vdbtype"));
        assertEquals(List.of(true, true), List.of(model.getValue("enablevector"), model.getValue("enablees")));

        model.setValue("knl", KM);
        model.setValue("searchnumber", "VQ-1");
        view.click("btnquery");
        // The two "#" headings give two segments, so two vector rows. Row index 1 is the Puffin
        // segment with entryseq 2.
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertEquals("VQ-1", model.getValue("number", 1));
        assertEquals(data.getPkValue(), model.getValue("knowledgeid", 1));
        assertEquals(2, model.getValue("entryseq", 1));
        String content = (String) model.getValue("content", 1);
        assertTrue(content.contains("puffin pier"));
        assertEquals(64, ((String) model.getValue("hashvalue", 1)).length());
        assertTrue(((String) model.getValue("vector", 1)).startsWith("1024["));

        // The first click has no q and the second has no selected rows, so each adds one tip, in
        // that order.
        view.click("btncalc");
        model.setValue("q", content);
        view.click("btncalc");
        assertEquals(List.of("please input q.", "please select rows."), view.getTips());
        ((EntryGrid) view.getControl("entryentity")).setSelectRows(1);
        view.click("btncalc");
        // q equals row 1's content, so its score is 1 within 1e-5. Row 0 was not selected and
        // holds zero.
        assertEquals(1.0, ((BigDecimal) model.getValue("score", 1)).doubleValue(), 1e-5);
        assertEquals(0, ((BigDecimal) model.getValue("score", 0)).signum());

        // re-split without a new audit: the stored vectors no longer have their segment rows
        data.set("inputcontent_tag", "# Seal\nseal shore");
        OperateOption option = OperateOption.create();
        // The save must re-split here, so the segments change while the vectors stored at audit
        // stay.
        option.setVariableValue("isNeedSplit", "true");
        SaveServiceHelper.saveOperate("save", KM, new DynamicObject[]{data}, option);
        view.click("btnquery");
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertNull(model.getValue("content", 1));
        assertNull(model.getValue("hashvalue", 1));
    }

    @Test
    void showsMilvusOrNoneWhenTheVectorDatabaseIsOff() {
        // With no vector-database property set, the type is none and the flexop control is
        // disabled.
        System.clearProperty("ai.vdb.enable");
        FormView none = (FormView) SessionManager.getCurrent().openForm("aikm_vectorquery");
        assertEquals("none", none.getModel().getValue("vdbtype"));
        assertEquals(Boolean.FALSE, none.getEnable("flexop"));
        // Setting the host, user and password makes the form report Milvus, with vector search on
        // and ES off.
        System.setProperty("milvus.host", "milvus.example");
        System.setProperty("milvus.user", "u");
        System.setProperty("milvus.passwd", "p");
        IDataModel milvus = SessionManager.getCurrent().openForm("aikm_vectorquery").getModel();
        assertEquals(List.of("Milvus", true, false),
                List.of(milvus.getValue("vdbtype"), milvus.getValue("enablevector"), milvus.getValue("enablees")));
    }
}
