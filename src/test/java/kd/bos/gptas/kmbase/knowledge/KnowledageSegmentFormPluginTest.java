/*
 * Opens the segment edit form as a child of a parent form, passing segment text, a seq and a close
 * callback. The callback's anonymous plugin records each closedCallBack event. The test checks
 * that the editor shows the given text and that btnok returns the row and edited text under the
 * callback's action id. It also checks that the view is then closed.
 */
package kd.bos.gptas.kmbase.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

class KnowledageSegmentFormPluginTest {

    @Test
    void okReturnsTheEditedSegmentAndItsRowAndCloses() {
        List<ClosedCallBackEvent> closed = new ArrayList<>();
        AbstractFormPlugin opener = new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                closed.add(e);
            }
        };
        FormShowParameter parent = new FormShowParameter();
        parent.setFormId("test_parent");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("aikm_segment_edit");
        p.setCustomParam("segment", "old text");
        p.setCustomParam("seq", 3);
        p.setCloseCallBack(new CloseCallBack(opener, "editseg"));
        SessionManager session = SessionManager.getCurrent();
        // The edit form is opened under a parent view so that its close callback has an opener to
        // return to.
        FormView view = (FormView) session.openForm(p, session.openForm(parent));
        assertEquals("old text", view.getModel().getValue("segment_tag"));
        view.getModel().setValue("segment_tag", "new text");
        view.click("btnok");
        assertEquals("editseg", closed.get(0).getActionId());
        // The seq passed in comes back under the key row, next to the edited segment_tag.
        assertEquals(Map.of("row", 3, "segment_tag", "new text"), closed.get(0).getReturnData());
        // After closing, the session no longer knows the page id.
        assertNull(session.getView(view.getPageId()));
    }
}
