/*
 * Checks the import_option form: its left tree, whose data the form keeps in the page cache under
 * cloudtreeviewap, and its add, delete and OK buttons when little or nothing is selected.
 */
package kd.bos.gptas.kmbase.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.gptas.TestSupport;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

class ImportOptionFormPluginTest {

    @BeforeEach
    void setUp() {
        TestSupport.reset();
    }

    @Test
    void leftTreeHoldsOnlyAuditedEnabledQaGroups() {
        FormView view = (FormView) SessionManager.getCurrent().openForm("import_option");
        // The tree is held as one string, so numbers are matched with their quotes to avoid
        // partial matches.
        String tree = view.getPageCache().get("cloudtreeviewap");
        assertTrue(tree.contains("\"cosmic_dev\"") && tree.contains("\"cosmic_ops\""), tree);
        assertFalse(tree.contains("cosmic_java") || tree.contains("cosmic_ks") || tree.contains("cosmic_old"), tree);
    }

    @Test
    void addDeleteAndOkWithNothingCheckedOnlyTip() {
        FormView view = (FormView) SessionManager.getCurrent().openForm("import_option");
        view.click("btnadd");
        view.click("btndel");
        view.click("btnok");
        // With nothing checked, each click adds one tip: add and delete share one message and OK
        // has its own.
        assertEquals(List.of("请选择知识云数据。", "请选择知识云数据。", "请选择数据。"), view.getTips());

        // Checking cosmic_dev and clicking the three buttons adds only one more tip, giving four,
        // and the view stays open afterwards.
        view.checkTreeNodes("cloudtreeviewap", List.of("cosmic_dev"));
        view.click("btnadd");
        view.click("btndel");
        view.click("btnok");
        assertEquals(4, view.getTips().size());
        assertNotNull(SessionManager.getCurrent().getView(view.getPageId()));
    }
}
