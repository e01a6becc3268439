/*
 * Tests the community article sync into aikm_knowledge and the article link. A knowledge base is
 * configured for the entity, a directory of group folders holding markdown files stands in as the
 * article source, and KnlSynchronScheduleTask imports files from the groups it picks, through the
 * job dispatcher or called directly with a type. Imported records carry datasource 1000 and have
 * segments. ArticleUrlCreator fills the kingdeeknlurl2 template with the record number for
 * datasource 1000 or 1001 and a non-blank number.
 */
package kd.bos.gptas.community.km;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.TestSupport;
import kd.bos.gptas.api.km.event.UrlCreateEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobDispatcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CommunityKmTest {

    @BeforeEach
    void setUp() {
        TestSupport.reset();
        TestSupport.configure("aikm_knowledge");
    }

    /**
     * Both properties are set by tests and cleared here so they do not leak into later tests.
     */
    @AfterEach
    void tearDown() {
        System.clearProperty("community.article.dir");
        System.clearProperty("kingdeeknlurl2");
    }

    /**
     * One file per group, art_<group>.md with a heading and a body line: cosmic_dev gives
     * cosmic_dev/art_cosmic_dev.md holding "# cosmic_dev" then "Body of cosmic_dev.".
     */
    private static void articles(Path dir) throws Exception {
        for (String group : new String[]{"cosmic_dev", "cosmic_java", "cosmic_old"}) {
            Files.createDirectories(dir.resolve(group));
            Files.writeString(dir.resolve(group + "/art_" + group + ".md"), "# " + group + "\nBody of " + group + ".\n");
        }
        System.setProperty("community.article.dir", dir.toString());
    }

    /**
     * Null when no record has that number; the tests read null as "not imported".
     */
    private static DynamicObject knowledge(String number) {
        return BusinessDataServiceHelper.loadSingle("aikm_knowledge", new QFilter[]{new QFilter("number", "=", number)});
    }

    private static Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        params.put("entityid", "aikm_knowledge");
        return params;
    }

    @Test
    void dispatchedSyncImportsEnabledGroupsArticles(@TempDir Path dir) throws Exception {
        articles(dir);
        JobInfo job = new JobInfo();
        job.setTaskClassname(KnlSynchronScheduleTask.class.getName());
        job.setParams(params());
        // An array holder, because the status callback lambda can only capture effectively final
        // locals.
        String[] status = new String[1];
        String taskId = JobDispatcher.submit(job, info -> status[0] = info.getStatus());
        // await gives true only if the job ends within 20 seconds.
        assertTrue(JobDispatcher.await(taskId, 20000));
        assertEquals("COMPLETED", status[0]);
        DynamicObject dev = knowledge("art_cosmic_dev");
        assertEquals(1000L, dev.getLong("datasource"));
        assertTrue(dev.getDynamicObjectCollection("segmententity").size() > 0);
        assertNotNull(knowledge("art_cosmic_java"));
        // The cosmic_old folder exists but the sync does not import it.
        assertNull(knowledge("art_cosmic_old"));
    }

    @Test
    void syncWithTypeImportsOnlyThatTypesGroups(@TempDir Path dir) throws Exception {
        articles(dir);
        Map<String, Object> params = params();
        params.put("type", "cosmic_codegen_java");
        // Runs on the current thread; type cosmic_codegen_java selects only cosmic_java of the
        // three groups.
        new KnlSynchronScheduleTask().execute(RequestContext.get(), params);
        assertNotNull(knowledge("art_cosmic_java"));
        assertNull(knowledge("art_cosmic_dev"));
    }

    /**
     * Saves a bare record with only number and datasource and returns its key for the URL event.
     */
    private static Long stored(String number, long datasource) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("aikm_knowledge"));
        row.set("number", number);
        row.set("datasource", datasource);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return (Long) row.getPkValue();
    }

    @Test
    void articleLinkFromTemplateOnlyForCommunityRecords() {
        // The %s is filled with the record number. Datasource 1000 and 1001 give a link, while
        // datasource 7 and a blank number each give an empty string.
        System.setProperty("kingdeeknlurl2", "https://community.example/article/%s");
        ArticleUrlCreator creator = new ArticleUrlCreator();
        assertEquals("https://community.example/article/a77",
                creator.getUrl(new UrlCreateEvent("aikm_knowledge", stored("a77", 1000L))));
        assertEquals("https://community.example/article/q77",
                creator.getUrl(new UrlCreateEvent("aikm_knowledge", stored("q77", 1001L))));
        assertEquals("", creator.getUrl(new UrlCreateEvent("aikm_knowledge", stored("d77", 7L))));
        assertEquals("", creator.getUrl(new UrlCreateEvent("aikm_knowledge", stored(" ", 1000L))));
    }
}
