/*
 * Drives three community forms through the current session and checks what they store by loading
 * the records back with BusinessDataServiceHelper. The group test saves a record, then reopens it
 * by primary key to check the status and whether the model looks changed. The source test reads
 * the rows a list view shows. The sign-key test checks how a key typed into the form is kept and
 * stored.
 */
package kd.bos.gptas.community.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.ShowType;
import kd.bos.gptas.TestSupport;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CommunityFormsTest {

    /**
     * Resetting before every test keeps records saved by one test out of the lookups of the next.
     */
    @BeforeEach
    void setUp() {
        TestSupport.reset();
    }

    @Test
    void groupFormOpensModalSavesAuditedAndStaysInEdit() {
        BillView view = (BillView) SessionManager.getCurrent().openForm("knl_group");
        assertEquals(ShowType.Modal, view.getFormShowParameter().getOpenStyle().getShowType());
        view.getModel().setValue("number", "grp1");
        view.getModel().setValue("name", "Group 1");
        // The error list must be empty before the status check means anything, since a refused
        // save would also leave the view in EDIT.
        view.itemClick("bar_save");
        assertEquals(List.of(), view.getErrors());
        assertEquals(OperationStatus.EDIT, view.getStatus());
        Object pk = view.getModel().getDataEntity().getPkValue();
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, "knl_group");
        assertEquals("grp1", stored.getString("number"));
        // A plain save is expected to leave the group with status "C", not a draft status.
        assertEquals("C", stored.getString("status"));

        // Reopening by primary key makes the form load the stored row; getDataChanged being false
        // shows that loading it did not mark the model dirty.
        BillShowParameter edit = new BillShowParameter();
        edit.setFormId("knl_group");
        edit.setPkId(pk);
        BillView reopened = (BillView) SessionManager.getCurrent().openForm(edit);
        assertEquals(OperationStatus.EDIT, reopened.getStatus());
        assertFalse(reopened.getModel().getDataChanged());
    }

    @Test
    void sourceListHidesCommunitySources() {
        ListView view = (ListView) SessionManager.getCurrent().openForm("knl_source");
        // Exactly one row, numbered local_document, may be listed; any other seeded source must be
        // filtered out of the list.
        assertEquals(List.of("local_document"),
                view.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void signKeyStoredEncryptedOnceAndBlankLeftAlone() {
        BillView view = (BillView) SessionManager.getCurrent().openForm("knl_handparam");
        // A blank key (a single space) stays in the model as typed rather than being encoded.
        view.getModel().setValue("signkey", " ");
        assertEquals(" ", view.getModel().getValue("signkey"));
        view.getModel().setValue("signkey", "secret-1");
        view.itemClick("bar_save");
        String stored = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), "knl_handparam")
                .getString("signkey");
        assertTrue(stored.startsWith("signkey"), stored);
        assertFalse(stored.contains("secret-1"));
        // The stored value must be the 7-character "signkey" prefix plus exactly one encoding of
        // the plain key, so its length is 7 plus the encoded length; a double encoding would be
        // longer.
        assertEquals(("signkey" + Encrypters.encode("secret-1")).length(), stored.length());
    }
}
