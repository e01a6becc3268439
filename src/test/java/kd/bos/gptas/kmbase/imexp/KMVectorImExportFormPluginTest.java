/*
 * Runs the vector export and import form end to end, reading each outcome from the tips the view
 * collects in order. Export writes a temp file whose URL is opened for the client, and import
 * loads uploaded bytes back into the vector store. The test first hits the no-knowledge-base and
 * empty-base cases. It then audits a record with two headings, exports it, deletes its vectors and
 * imports the file again.
 */
package kd.bos.gptas.kmbase.imexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.TestSupport;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

class KMVectorImExportFormPluginTest {
    private static final String KM = "aikm_md_knowledge";

    @BeforeEach
    void setUp() {
        TestSupport.reset();
    }

    @Test
    void exportsTheBaseVectorsToAFileAndImportsThemBack() throws Exception {
        FormView view = (FormView) SessionManager.getCurrent().openForm("aikm_vectorimexport");
        view.click("btnexport");
        // An upload before any knowledge base is chosen is refused: the first client action
        // carries status 0 and the same tip as the export is added.
        view.upload("btnimport", Map.of("a.vec", new byte[0]));
        assertEquals(Map.of("status", 0), view.getClientActions().get(0).get("param"));
        assertEquals(List.of("请选择知识库。", "请选择知识库。"), view.getTips()); // the export's, then the refused upload's once
        view.getModel().setValue("kmformid", KM);
        // Choosing kmformid opens one child view bound to that entity.
        assertEquals(KM, view.getChildViews().get(0).getEntityId());
        view.click("btnexport");
        assertEquals("没有待导出的数据。", view.getTips().get(2));

        // The audited record has two headed sections; the export that follows reports two entries.
        DynamicObject data = TestSupport.audited(KM, "IMX-1", "# Heron\nheron harbour\n# Ibis\nibis island");
        view.click("btnexport");
        assertEquals("导出2条数据。", view.getTips().get(3));
        String url = view.getOpenedUrls().get(0);
        // The exported file is read back from the temp file cache by its URL; it must hold both
        // chunk texts and "vector":[ arrays.
        byte[] file = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url).readAllBytes();
        String text = new String(file, "UTF-8");
        assertTrue(text.contains("heron harbour") && text.contains("ibis island") && text.contains("\"vector\":["));

        VectorStoreService store = VectorStoreFactory.create(DynamicEmbeddingModel.KINGDEE_EMBEDDING_NEW);
        List<Long> ids = List.of((Long) data.getPkValue());
        Object vectors = store.query(KM, ids, 0, 10).get("vector");
        // After the vectors are deleted, importing the file must restore the same vector values,
        // with chunkType TEXT for both entries.
        store.delete(KM, ids);
        view.upload("btnimport", Map.of("b.vec", file));
        assertEquals("导入2条数据", view.getTips().get(4));
        assertEquals(vectors, store.query(KM, ids, 0, 10).get("vector"));
        assertEquals(List.of("TEXT", "TEXT"), store.query(KM, ids, 0, 10).get("chunkType"));
    }
}
