/*
 * Drives the knowledge form's chunk editor from start to finish. Each test may first change the
 * shared configuration row through config. Then saved opens the form, sets a number and Markdown
 * text and saves it, which splits the text into segmententity rows. The test then clicks a row to
 * load it into segcontent_tag, edits it, and writes it back with savebtn or restores it with
 * reset. Other steps search and filter the shown rows, open the parent/child view or change the
 * split type. Each test checks the model, the stored rows and the messages.
 */
package kd.bos.gptas.kmbase.knowledge;

import static kd.bos.gptas.kmbase.knowledge.KnowledgeFormFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.gptas.TestSupport;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class KMTemplateChunkTest {
    /**
     * The three paragraphs are 20, 19 and 12 characters long. With a chunk size of 25, joining any
     * two (20 + 2 + 19 = 41) is too long, so each paragraph becomes its own row.
     */
    private static final String TEXT = "Alpha paragraph one.\n\nBeta paragraph two.\n\nGamma three.";

    @BeforeEach
    void setUp() {
        // Reset runs before configure, so rows and configuration changes from an earlier test
        // never reach this one.
        TestSupport.reset();
        TestSupport.configure(KNL);
    }

    private static FormView saved(String number) {
        return saved(number, TEXT);
    }

    /**
     * The empty-error check makes a failed save fail inside the helper, where the cause is
     * visible, rather than at a later assertion.
     */
    private static FormView saved(String number, String text) {
        FormView view = open();
        view.getModel().setValue("number", number);
        ((Markdown) view.getControl("markdownap")).setText(text);
        view.itemClick("bar_save");
        assertEquals(List.of(), view.getErrors());
        return view;
    }

    private static DynamicObjectCollection rows(FormView view) {
        return view.getModel().getEntryEntity("segmententity");
    }

    /**
     * Unlike rows, this returns only the rows the current search or creatway filter leaves
     * visible; it is read through the DataModel cast.
     */
    private static List<DynamicObject> shown(FormView view) {
        return ((DataModel) view.getModel()).getShownRows("segmententity");
    }

    @Test
    void clickedChunkIsEditedAndSaved() {
        config("chunksize", 25);
        FormView view = saved("chunk-edit");
        assertEquals(3, rows(view).size());
        // Clicking row 1 loads that row's stored text into the editor field segcontent_tag.
        view.entryRowClick("segmententity", 1);
        assertEquals("Beta paragraph two.", view.getModel().getValue("segcontent_tag"));
        view.getModel().setValue("segcontent_tag", "Beta edited.");
        // savebtn only writes the editor text back into the clicked row; the bar_save click below
        // is what persists the record.
        view.click("savebtn");
        assertEquals(List.of("分块更新成功。"), view.getSuccesses());
        view.itemClick("bar_save");

        // The record is loaded again from storage so that the assertions prove the edit was saved,
        // not just held in the view.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), KNL);
        DynamicObject row = stored.getDynamicObjectCollection("segmententity").get(1);
        assertEquals("Beta edited.", row.getString("segment_tag"));
        // An edited auto row turns from creatway 1 into 3, while the untouched row 0 keeps 1.
        assertEquals("3", row.getString("creatway"));
        assertEquals("1", stored.getDynamicObjectCollection("segmententity").get(0).getString("creatway"));
    }

    @Test
    void tooLongEditIsRefusedAndResetRestores() {
        config("chunksize", 25);
        FormView view = saved("chunk-long");
        view.entryRowClick("segmententity", 0);
        // 26 characters against a chunk size of 25 is refused with a tip that names both numbers.
        view.getModel().setValue("segcontent_tag", "x".repeat(26));
        view.click("savebtn");
        // After the switch to parent/child splitting, the limit becomes s_chunksize, read again at
        // click time, so 11 characters against 10 are refused too.
        config("devidestrategy", "pson", "s_chunksize", 10);
        view.getModel().setValue("segcontent_tag", "x".repeat(11));
        view.click("savebtn");
        assertEquals(List.of("输入字符数为26，超过了分块长度25", "输入字符数为11，超过了分块长度10"), view.getTips());
        // Both refusals leave the row's stored text unchanged.
        assertEquals("Alpha paragraph one.", rows(view).get(0).getString("segment_tag"));
        // reset reloads the row's stored text into the editor and drops the refused input.
        view.click("reset");
        assertEquals("Alpha paragraph one.", view.getModel().getValue("segcontent_tag"));
    }

    @Test
    void addedRowIsSelfBuiltAndStaysSoWhenEdited() {
        FormView view = saved("chunk-add");
        int row = view.getModel().createNewEntryRow("segmententity");
        // A row added by hand gets creatway 2. The assertion on 99 shows that editing it does not
        // turn it into 3, unlike an auto row.
        assertEquals("2", rows(view).get(row).getString("creatway"));
        view.entryRowClick("segmententity", row);
        view.getModel().setValue("segcontent_tag", "Own chunk");
        view.click("savebtn");
        assertEquals("Own chunk", rows(view).get(row).getString("segment_tag"));
        assertEquals("2", rows(view).get(row).getString("creatway"));
    }

    @Test
    void searchAndCreatwayFilterNarrowTheChunks() {
        config("chunksize", 25);
        FormView view = saved("chunk-filter");
        int own = view.getModel().createNewEntryRow("segmententity");
        // Only row 1 contains "Beta", so the search shows just that row; the empty search on 109
        // shows every row again.
        view.search("searchap", "Beta");
        assertEquals(List.of(rows(view).get(1)), shown(view));
        view.search("searchap", "");
        assertEquals(rows(view), shown(view));
        // filterway 2 shows only the hand-added rows, and 0 shows them all.
        view.getModel().setValue("filterway", "2");
        assertEquals(List.of(rows(view).get(own)), shown(view));
        view.getModel().setValue("filterway", "0");
        assertEquals(rows(view), shown(view));
    }

    @Test
    void savingKeepsContentThatStartsWithAFenceAndABlankSubmitEndsInit() {
        FormView fenced = saved("chunk-fence", "```\n```js\nvar a;\n```");
        fenced.itemClick("bar_save");
        // After two saves, the stored content is the Markdown text without its leading "```\n"
        // line.
        assertEquals("```js\nvar a;\n```", fenced.getModel().getValue("inputcontent_tag"));

        FormView blank = open();
        blank.getModel().setValue("number", "chunk-blank");
        ((Markdown) blank.getControl("markdownap")).setText(" ");
        // Submitting blank text must still leave the editor working: typing "abc" updates the
        // character-count label to 3.
        blank.itemClick("bar_submit");
        blank.getModel().setValue("segcontent_tag", "abc");
        assertEquals("3字符", ((Label) blank.getControl("charcount")).getText());
    }

    @Test
    void parentChildViewShowsTheSiblingChunks() {
        // The parent size is 40 and "Alpha paragraph one.\nBeta paragraph two." is 20 + 1 + 19 =
        // 40, so the first two paragraphs share one parent.
        config("devidestrategy", "pson", "p_chunksize", 40, "s_chunksize", 12, "s_separators", " ");
        FormView view = saved("chunk-pson");
        view.entryRowClick("segmententity", 1);
        view.click("viewpson");
        // The last child view is the one that viewpson has just opened.
        FormShowParameter shown = view.getChildViews().get(view.getChildViews().size() - 1).getFormShowParameter();
        assertEquals("aikm_segment_relation", shown.getFormId());
        // The relation form receives the sibling chunks under the clicked row's parent, the
        // clicked index 1 as focusseq and the parent text.
        assertEquals(List.of("Alpha paragraph one.", "Beta paragraph two."), shown.getCustomParam("subsegments"));
        assertEquals(1, shown.getCustomParam("focusseq"));
        assertEquals("Alpha paragraph one.\nBeta paragraph two.", shown.getCustomParam("parentsegment"));
    }

    @Test
    void splitTypeChangeResplitsOrAsksWhenAFileIsAttached() throws Exception {
        FormView typed = saved("chunk-type", "[{\"Q\":\"Why?\",\"A\":\"Because.\"}]");
        assertEquals("TEXT", rows(typed).get(0).getString("segmenttype"));
        // With no file attached, changing the type to qa splits the rows again at once without
        // asking, so the row type becomes Q.
        typed.getModel().setValue("type", "qa");
        assertEquals("Q", rows(typed).get(0).getString("segmenttype"));
        assertNull(typed.getConfirmMessage());

        FormView view = open();
        // An uploaded spreadsheet sets the type to excel. Changing the type then asks for
        // confirmation, because the file would be split again.
        view.upload(PANEL, Map.of("faq.xlsx", xlsx(new String[]{"Q", "A"}, new String[]{"Why?", "Because."})));
        String excel = (String) view.getModel().getValue("inputcontent_tag");
        view.getModel().setValue("type", "qa");
        assertEquals("修改算法后，已有的分块将被清空，文件将重新分块。", view.getConfirmMessage());
        // Answering No restores the excel type and leaves the parsed content as it was.
        view.answer(MessageBoxResult.No);
        assertEquals("excel", view.getModel().getValue("type"));
        assertEquals(excel, view.getModel().getValue("inputcontent_tag"));
        view.getModel().setValue("type", "qa");
        // Answering Yes keeps qa and parses the file again into a JSON array of Q/A objects.
        view.answer(MessageBoxResult.Yes);
        assertEquals("qa", view.getModel().getValue("type"));
        String qa = (String) view.getModel().getValue("inputcontent_tag");
        assertEquals("Because.", JSON.parseArray(qa).getJSONObject(0).getString("A"));
    }
}
