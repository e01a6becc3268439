/*
 * Checks that the vector save progress form sums per-task counts from a distributed cache and
 * closes itself. task() writes one serialized VectorSaveTaskInfo per task id under a key built
 * from the watched form id and the session, open() shows the progress form under a parent form
 * with that form id as a custom parameter, and tickProgress runs one poll. Each test first removes
 * the key so entries left by the other test don't count.
 */
package kd.bos.gptas.kmbase.progress.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.gptas.kmbase.service.VectorSaveTaskInfo;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

class KnlProgressPluginTest {
    private static final String FORM = "test_progress";
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
    /**
     * The form id in this key must match the "formId" parameter set in open() for the plugin to
     * poll these entries.
     */
    private static final String KEY = "VectorSaveTask." + FORM + "." + RequestContext.get().getGlobalSessionId();

    /**
     * Rewriting an id replaces that task's counts; each entry expires after one minute.
     */
    private static void task(String id, int bills, int doneBills, int chunks, int doneChunks) {
        VectorSaveTaskInfo info = new VectorSaveTaskInfo();
        info.setBillCount(bills);
        info.setFinishBillCount(doneBills);
        info.setChunkCount(chunks);
        info.setFinishChunkCount(doneChunks);
        CACHE.put(KEY, id, SerializationUtils.toJsonString(info), 1, TimeUnit.MINUTES);
    }

    private static FormView open() {
        FormShowParameter parent = new FormShowParameter();
        parent.setFormId("test_parent");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("aikm_knlprogress");
        p.setCustomParam("formId", FORM);
        SessionManager session = SessionManager.getCurrent();
        return (FormView) session.openForm(p, session.openForm(parent));
    }

    @Test
    void percentFollowsChunksAndReaches100OnlyWhenEveryRecordIsDone() {
        CACHE.remove(KEY);
        task("a", 2, 1, 10, 10);
        task("b", 3, 3, 10, 0);
        FormView view = open();
        ProgressBar bar = view.getControl("progressbarap");
        // The percent follows chunks, (10 + 0) / (10 + 10) = 50, while the labels show records 2 +
        // 3 = 5, done 1 + 3 = 4, chunks 20 and done chunks 10.
        assertEquals(50, bar.getPercent());
        assertEquals(List.of("5", "4", "20", "10"), List.of(((Label) view.getControl("total")).getText(),
                ((Label) view.getControl("complete")).getText(), ((Label) view.getControl("totalsegment")).getText(),
                ((Label) view.getControl("completeseg")).getText()));
        task("b", 3, 3, 10, 10);
        view.tickProgress();
        // All 20 chunks are done but only 4 of 5 records, so the bar stops at 99.
        assertEquals(99, bar.getPercent());
        task("a", 2, 2, 10, 10);
        view.tickProgress();
        // Once every record is done as well, the bar reaches 100 and stops; firing the client
        // callbacks then closes the form.
        assertEquals(100, bar.getPercent());
        assertFalse(bar.isStarted());
        view.fireClientCallBacks();
        assertNull(SessionManager.getCurrent().getView(view.getPageId()));
    }

    @Test
    void emptyPollsCloseAfter1200AndTheButtonClosesAtOnce() {
        CACHE.remove(KEY);
        FormView view = open();
        // 1200 polls with no task keep the form open, and the 1201st closes it.
        for (int i = 0; i < 1200; i++) {
            view.tickProgress();
        }
        assertNotNull(SessionManager.getCurrent().getView(view.getPageId()));
        view.tickProgress();
        assertNull(SessionManager.getCurrent().getView(view.getPageId()));
        FormView other = open();
        // The "tobackgroud" button closes the form without waiting for any poll.
        other.click("tobackgroud");
        assertNull(SessionManager.getCurrent().getView(other.getPageId()));
    }
}
