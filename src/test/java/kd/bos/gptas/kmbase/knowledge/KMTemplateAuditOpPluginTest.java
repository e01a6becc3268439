/*
 * Checks the audit operation on aikm_md_knowledge records. Audit splits the content into segments,
 * writes one vector per segment, sets uploadstatus, and opens an aikm_knlprogress child form that
 * reports counts. The work finishes asynchronously, so awaitStatus polls the stored row until
 * uploadstatus is S or F. The failure case swaps in FailingHandler through the handlerclass1
 * operation variable, then checks the stored failure message and that no vectors remain.
 */
package kd.bos.gptas.kmbase.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.gptas.TestSupport;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.kmbase.service.EmbeddingTransactionHandler;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class KMTemplateAuditOpPluginTest {
    private static final String KM = "aikm_md_knowledge";

    /**
     * Reports zero chunks and throws from save so the audit takes its failure path; deleteAll does
     * nothing, so the empty vector list checked later does not come from this class.
     */
    public static class FailingHandler implements EmbeddingTransactionHandler {
        public int getChunkCount(DynamicObject data) {
            return 0;
        }

        public void save(String entityId, SplitConfig c, DynamicObject data, Consumer<Integer> chunks) {
            throw new KDBizException("index down");
        }

        public void deleteAll(String entityId, SplitConfig c, DynamicObject data) {
        }
    }

    @BeforeEach
    void setUp() {
        TestSupport.reset();
    }

    /**
     * Returns up to 100 vector ids stored for the record in the KINGDEE_EMBEDDING_NEW store.
     */
    private static List<?> vectorIds(long knowledgeId) {
        return VectorStoreFactory.create(DynamicEmbeddingModel.KINGDEE_EMBEDDING_NEW)
                .query(KM, List.of(knowledgeId), 0, 100).get("id");
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds. It returns the last load even if
     * unfinished, so the caller's assertion shows the actual status.
     */
    private static DynamicObject awaitStatus(long id) throws InterruptedException {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, KM);
        for (int i = 0; i < 200 && !List.of("S", "F").contains(row.getString("uploadstatus")); i++) {
            Thread.sleep(50);
            row = BusinessDataServiceHelper.loadSingle(id, KM);
        }
        return row;
    }

    @Test
    void auditFromFormVectorizesAndProgressDialogClosesAtFull() throws Exception {
        FormView view = (FormView) SessionManager.getCurrent().openForm(KM);
        view.getModel().setValue("number", "AUD-1");
        view.getModel().setValue("name", "audit doc");
        view.getModel().setValue("inputcontent_tag", "# Alpha\nalpha body text\n# Beta\nbeta body text");
        view.invokeOperation("save");
        // Auditing from the form opens exactly one child view, the progress form.
        view.invokeOperation("audit");
        assertEquals(1, view.getChildViews().size());
        FormView progress = (FormView) view.getChildViews().get(0);
        assertEquals("aikm_knlprogress", progress.getEntityId());
        long id = (Long) view.getModel().getDataEntity().getPkValue();
        DynamicObject row = awaitStatus(id);
        assertEquals("S", row.getString("uploadstatus"));
        assertEquals("", row.getString("failmsg"));
        // Two headed sections must give at least two segments, and there must be one vector per
        // segment.
        int chunks = row.getDynamicObjectCollection("segmententity").size();
        assertTrue(chunks >= 2);
        assertEquals(chunks, vectorIds(id).size());
        // The progress form closes itself once it reaches the end. The loop ticks it and fires
        // client callbacks up to 100 times, then the bar must read 100 with one record and the
        // segment count complete.
        for (int i = 0; i < 100 && SessionManager.getCurrent().getView(progress.getPageId()) != null; i++) {
            progress.tickProgress();
            progress.fireClientCallBacks();
            Thread.sleep(50);
        }
        assertNull(SessionManager.getCurrent().getView(progress.getPageId()));
        assertEquals(100, ((ProgressBar) progress.getControl("progressbarap")).getPercent());
        assertEquals("1", ((Label) progress.getControl("total")).getText());
        assertEquals("1", ((Label) progress.getControl("complete")).getText());
        assertEquals(String.valueOf(chunks), ((Label) progress.getControl("totalsegment")).getText());
        assertEquals(String.valueOf(chunks), ((Label) progress.getControl("completeseg")).getText());
        // Unauditing returns the record to status A.
        view.itemClick("bar_unaudit");
        assertEquals("A", BusinessDataServiceHelper.loadSingle(id, KM).getString("status"));
    }

    @Test
    void failingHandlerMarksRecordFailedAndRollsBackChunkVectorsWithProgressOverPage() throws Exception {
        FormView view = (FormView) SessionManager.getCurrent().openForm(KM);
        DynamicObject data = view.getModel().getDataEntity();
        data.set("number", "AUD-2");
        data.set("inputcontent_tag", "# Gamma\ngamma body text");
        OperateOption save = OperateOption.create();
        // isNeedSplit is passed to the save. The audit gets the handler class and the form's
        // pageId, so the progress form opens under this view even though the operation runs
        // through OperationServiceHelper.
        save.setVariableValue("isNeedSplit", "true");
        OperationServiceHelper.executeOperate("save", KM, new DynamicObject[]{data}, save);
        OperateOption audit = OperateOption.create();
        audit.setVariableValue("handlerclass1", FailingHandler.class.getName());
        audit.setVariableValue("pageId", view.getPageId());
        OperationServiceHelper.executeOperate("audit", KM, new DynamicObject[]{data}, audit);
        assertEquals("aikm_knlprogress", view.getChildViews().get(0).getEntityId());
        long id = (Long) data.getPkValue();
        DynamicObject row = awaitStatus(id);
        assertEquals("F", row.getString("uploadstatus"));
        // The failure message starts with "traceid:" and ends with ":index down", the message
        // thrown by FailingHandler.
        assertTrue(row.getString("failmsg").startsWith("traceid:"), row.getString("failmsg"));
        assertTrue(row.getString("failmsg").endsWith(":index down"), row.getString("failmsg"));
        // The failed record must have no vectors left in the store.
        assertTrue(vectorIds(id).isEmpty());
    }
}
