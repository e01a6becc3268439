/* Saving a knowledge record with isNeedSplit splits its content into stored segment rows. */
package kd.bos.gptas.kmbase.knowledge;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.TestSupport;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KMTemplateSplitSaveTest {
    /**
     * The entity id, also used as the number of its configuration row in bos_knl_kmconfig.
     */
    private static final String KNL = "aikm_knowledge";

    @BeforeEach
    void setUp() {
        TestSupport.reset();
        TestSupport.configure(KNL);
        // General splitting at 30 characters with no overlap and newline separators; the expected
        // segments below are worked out from these values.
        DynamicObject config = BusinessDataServiceHelper.loadSingle("bos_knl_kmconfig", new QFilter[]{new QFilter("number", "=", KNL)});
        config.set("devidestrategy", "general");
        config.set("chunksize", 30);
        config.set("chunkoverlap", 0);
        config.set("separators", "\n");
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    /**
     * Saves through the save operation rather than the form. The isNeedSplit variable asks the
     * save to split the content, and fileExt is set only when given.
     */
    private static DynamicObject save(String type, String fileExt, String content) {
        DynamicObject knowledge = new DynamicObject(EntityMetadataCache.getDataEntityType(KNL));
        knowledge.set("number", "split-" + type);
        knowledge.set("type", type);
        knowledge.set("inputcontent_tag", content);
        OperateOption option = OperateOption.create();
        option.setVariableValue("isNeedSplit", "true");
        if (fileExt != null) {
            option.setVariableValue("fileExt", fileExt);
        }
        assertTrue(SaveServiceHelper.saveOperate("save", KNL, new DynamicObject[]{knowledge}, option).isSuccess());
        // Loaded again so the assertions read the rows as stored.
        return BusinessDataServiceHelper.loadSingle(knowledge.getPkValue(), KNL);
    }

    private static List<Object> column(DynamicObject knowledge, String field) {
        return knowledge.getDynamicObjectCollection("segmententity").stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    @Test
    void saveSplitsContentIntoStoredSegments() {
        DynamicObject stored = save("auto", null, "alpha beta gamma\ndelta epsilon zeta\neta");
        // "alpha beta gamma" plus the next line is 16 + 1 + 18 = 35, over 30, so the first segment
        // ends there. "delta epsilon zeta\neta" is 22 and fits in one.
        assertEquals(List.of("alpha beta gamma", "delta epsilon zeta\neta"), column(stored, "segment_tag"));
        assertEquals(List.of("1", "1"), column(stored, "creatway"));
        assertEquals(List.of("TEXT", "TEXT"), column(stored, "segmenttype"));
    }

    @Test
    void autoTypeFollowsTheFileExtension() {
        String code = "class A {\n  int a;\n}\nclass B {\n  int b;\n}";
        // With auto and a java extension, code is split per class block.
        assertEquals(List.of("class A {\n  int a;\n}", "class B {\n  int b;\n}"), column(save("auto", "java", code), "segment_tag"));
        // With common, newlines are the cut points: "class A {\n  int a;\n}\nclass B {" is exactly
        // 30. The rest loses its leading spaces and becomes "int b;\n}".
        assertEquals(List.of("class A {\n  int a;\n}\nclass B {", "int b;\n}"), column(save("common", "java", code), "segment_tag"));
    }
}
