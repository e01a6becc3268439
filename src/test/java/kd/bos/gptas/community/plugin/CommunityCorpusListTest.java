/*
 * Drives the knl_corpus list as a user would. The import article dialog opened from the list
 * imports the files of the checked tree groups: a top-level file becomes an article with
 * datasource 1000, named after its heading, placed in that group and split into segments, a file
 * under qa gets datasource 1001, and unchecked groups are skipped. Export is refused with one list
 * error. Submit and unsubmit move status between A and B, and beforeDoOperation puts type,
 * assistant_type and, except for export, repoid, entityid and appid into the operation's
 * variables.
 */
package kd.bos.gptas.community.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.gptas.TestSupport;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CommunityCorpusListTest {

    /**
     * Only the import test configures a knowledge base, after pointing the article directory at
     * its files.
     */
    @BeforeEach
    void setUp() {
        TestSupport.reset();
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("community.article.dir");
    }

    private static DynamicObject knowledge(String number) {
        return BusinessDataServiceHelper.loadSingle("aikm_knowledge", new QFilter[]{new QFilter("number", "=", number)});
    }

    @Test
    void importsCheckedGroupsArticlesSplitAndRefusesExport(@TempDir Path dir) throws Exception {
        // cosmic_dev holds one article at its top level and one Q&A file under qa; cosmic_ops is a
        // group left unchecked.
        Files.createDirectories(dir.resolve("cosmic_dev/qa"));
        Files.createDirectories(dir.resolve("cosmic_ops"));
        Files.writeString(dir.resolve("cosmic_dev/art1.md"), "# Plug-ins\nA form plug-in reacts to events.\n");
        Files.writeString(dir.resolve("cosmic_dev/qa/qa1.md"), "How to debug?\nAttach the IDE.\n");
        Files.writeString(dir.resolve("cosmic_ops/ops1.md"), "# Ops\nRestart nodes.\n");
        System.setProperty("community.article.dir", dir.toString());
        TestSupport.configure("aikm_knowledge");

        ListView list = (ListView) SessionManager.getCurrent().openForm("knl_corpus");
        list.itemClick("importarticle");
        // The import dialog is the list's first child view; checking rootnode and cosmic_dev, then
        // btnadd and btnok, runs the import.
        FormView dialog = (FormView) list.getChildViews().get(0);
        dialog.checkTreeNodes("cloudtreeviewap", List.of("rootnode", "cosmic_dev"));
        dialog.click("btnadd");
        dialog.click("btnok");

        assertEquals(List.of(), list.getErrors());
        DynamicObject article = knowledge("art1");
        // The name is the heading text without its "#" prefix.
        assertEquals("Plug-ins", article.getString("name"));
        assertEquals(1000L, article.getLong("datasource"));
        assertEquals("cosmic_dev", article.getDynamicObject("group").getString("number"));
        assertFalse(article.getDynamicObjectCollection("segmententity").isEmpty());
        assertEquals(1001L, knowledge("qa1").getLong("datasource"));
        // ops1 sits in the unchecked cosmic_ops group.
        assertNull(knowledge("ops1"));

        list.exportFile();
        // Exactly one error after the import left none.
        assertEquals(1, list.getErrors().size());
    }

    @Test
    void unsubmitReturnsTheSubmittedKnowledgeToSaved() {
        DynamicObject data = new DynamicObject(EntityMetadataCache.getDataEntityType("aikm_knowledge"));
        data.set("number", "unsub");
        SaveServiceHelper.save(new DynamicObject[]{data});
        ListView list = (ListView) SessionManager.getCurrent().openForm("knl_corpus");
        list.select(data.getPkValue());
        list.itemClick("tblsubmit");
        assertEquals("B", knowledge("unsub").getString("status"));
        list.itemClick("tblunsubmit");
        assertEquals("A", knowledge("unsub").getString("status"));
    }

    @Test
    void operationsGetRepoEntityAppTypeAndAssistantType() {
        ListView list = (ListView) SessionManager.getCurrent().openForm("knl_corpus");
        list.getPageCache().put("repoid", "r5");
        // Each case is operation, page cache type and expected assistant_type: cosmic_qa keeps its
        // name, both codegen types map to cosmic_codegen, and "other" maps to none.
        String[][] cases = {{"submit", "cosmic_qa", "cosmic_qa"}, {"unsubmit", "cosmic_codegen_java", "cosmic_codegen"},
                {"importarticle", "cosmic_codegen_kingscript", "cosmic_codegen"}, {"export", "other", null}};
        for (String[] c : cases) {
            list.getPageCache().put("type", c[1]);
            FormOperate operate = new FormOperate(c[0], list.getEntityId());
            list.fire(p -> p.beforeDoOperation(new BeforeDoOperationEventArgs(operate)));
            Map<String, String> vars = operate.getOption().getVariables();
            assertEquals(c[1], vars.get("type"));
            // The type is passed as the message so a failure names its case.
            assertEquals(c[2], vars.get("assistant_type"), c[1]);
            // Export gets type and assistant_type but none of repoid, entityid and appid.
            boolean scoped = !"export".equals(c[0]);
            assertEquals(scoped ? "r5" : null, vars.get("repoid"));
            assertEquals(scoped ? "aikm_knowledge" : null, vars.get("entityid"));
            assertEquals(scoped ? "aikm" : null, vars.get("appid"));
        }
        // With no type in the page cache the type variable is still set, but no assistant_type is.
        list.getPageCache().put("type", null);
        FormOperate operate = new FormOperate("submit", list.getEntityId());
        list.fire(p -> p.beforeDoOperation(new BeforeDoOperationEventArgs(operate)));
        assertTrue(operate.getOption().getVariables().containsKey("type"));
        assertFalse(operate.getOption().getVariables().containsKey("assistant_type"));
    }
}
