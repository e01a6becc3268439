/*
 * The start: does the host's part for one document. It boots the host stand-in with the vector
 * database on, configures the knowledge base of aikm_knowledge through the bos_knl_kmconfig form,
 * uploads the document to a new knowledge record, saves it (chunks are cut), audits it (vectors are
 * saved while the progress dialog counts), and runs the recall test with a question taken from the
 * document, printing what the forms show at each step. A save that leaves no chunk ends it there.
 */
package kd.bos.gptas.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

public class KnowledgeBaseExample {

    private static final String ENTITY = "aikm_knowledge";

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: KnowledgeBaseExample <document path>");
            System.exit(2);
        }
        Path document = Path.of(args[0]);
        System.setProperty("ai.vdb.enable", System.getProperty("ai.vdb.enable", "true"));
        SessionManager session = SessionManager.getCurrent();

        // 1. Knowledge-base configuration: pick the entity and the embedding model, then save.
        FormView config = (FormView) session.openForm("bos_knl_kmconfig");
        config.getModel().setValue("kmformid", ENTITY);
        config.getModel().setItemValueByNumber("modeltype", "KINGDEE_EMBEDDING_NEW");
        config.invokeOperation("save");
        print(config);
        System.out.printf("Configured %s: model %s, chunk size %s, overlap %s%n", ENTITY,
                config.getModel().getValue("indexmethod"), config.getModel().getValue("chunksize"),
                config.getModel().getValue("chunkoverlap"));

        // 2. A new knowledge record: upload the document and save, which cuts the chunks.
        FormView knowledge = (FormView) session.openForm(ENTITY);
        knowledge.upload("attachmentpanelap",
                Collections.singletonMap(document.getFileName().toString(), Files.readAllBytes(document)));
        print(knowledge);
        knowledge.getModel().setValue("number", "KB-" + System.currentTimeMillis());
        knowledge.invokeOperation("save");
        print(knowledge);
        if (knowledge.getModel().getEntryEntity("segmententity").isEmpty()) {
            return;
        }
        System.out.println("Knowledge '" + knowledge.getModel().getValue("name") + "' chunks:");
        for (DynamicObject row : knowledge.getModel().getEntryEntity("segmententity")) {
            System.out.println("  [" + row.get("seq") + "] " + oneLine(row.getString("segment_tag")));
        }

        // 3. Audit: the vectors are saved in the background while the progress dialog counts.
        knowledge.invokeOperation("audit");
        print(knowledge);
        FormView progress = (FormView) knowledge.getChildViews().stream()
                .filter(v -> "aikm_knlprogress".equals(v.getFormShowParameter().getFormId()))
                .findFirst().orElseThrow();
        ProgressBar bar = progress.getControl("progressbarap");
        for (int i = 0; i < 600 && bar.getPercent() < 100; i++) {
            Thread.sleep(50);
            progress.tickProgress();
        }
        System.out.println("Progress " + bar.getPercent() + "%: records " + text(progress, "complete") + "/"
                + text(progress, "total") + ", chunks " + text(progress, "completeseg") + "/"
                + text(progress, "totalsegment"));
        progress.fireClientCallBacks();

        // 4. Recall test for the entity with a question taken from the document.
        String question = question(knowledge.getModel().getEntryEntity("segmententity").get(0).getString("segment_tag"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("aikm_hittest");
        parameter.setCustomParam("source", "entity");
        parameter.setCustomParam("entityid", ENTITY);
        FormView hitTest = (FormView) session.openForm(parameter);
        hitTest.getModel().setValue("retrievalques", question);
        hitTest.click("hittest");
        print(hitTest);
        System.out.println("Recall test for \"" + question + "\":");
        for (DynamicObject row : hitTest.getModel().getEntryEntity("entryentity")) {
            System.out.println("  " + row.get("matchscore") + " " + row.get("knlname") + " #" + row.get("segseq")
                    + ": " + oneLine(row.getString("content")));
        }
    }

    /**
     * A sentence of the first chunk, so the recall test should find that chunk first.
     */
    private static String question(String chunk) {
        return Arrays.stream(chunk.split("[.。!?\\n]")).map(String::trim).filter(s -> s.length() > 10)
                .findFirst().orElse(chunk.trim());
    }

    private static String text(IFormView view, String label) {
        return ((Label) view.getControl(label)).getText();
    }

    private static void print(FormView view) {
        view.getTips().forEach(t -> System.out.println("  tip: " + t));
        view.getErrors().forEach(t -> System.out.println("  error: " + t));
        view.getTips().clear();
        view.getErrors().clear();
    }

    private static String oneLine(String text) {
        String line = text == null ? "" : text.replaceAll("\\s+", " ").trim();
        return line.length() > 100 ? line.substring(0, 100) + "..." : line;
    }
}
