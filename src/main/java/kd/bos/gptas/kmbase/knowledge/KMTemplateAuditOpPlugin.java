/*
 * Hands audited knowledge records to vector storage once the audit transaction has finished.
 * onPreparePropertys makes sure the fields the vector save needs are loaded, including the segment
 * rows. afterExecuteOperationTransaction then starts KMVectorSaveTask with the handler class names
 * taken from the operation variables. It starts progress tracking only when the caller passed a
 * pageId.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.gptas.kmbase.progress.KnlProgressBuilder;
import kd.bos.gptas.kmbase.service.KMVectorSaveTask;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 生成知识审核操作后处理
 */
public class KMTemplateAuditOpPlugin extends KMTemplateOpPlugin {

    private static final Log log = LogFactory.getLog(KMTemplateAuditOpPlugin.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Fields that are not listed here would not be loaded onto the data entities, so the
        // vector task would see them as missing.
        e.getFieldKeys().add("inputcontent_tag");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("group.id");
        e.getFieldKeys().add("segmententity");
        e.getFieldKeys().add("segmententity.id");
        e.getFieldKeys().add("segmententity.segment_tag");
        e.getFieldKeys().add("segmententity.segmenttype");
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        // The work runs after the transaction, so only records whose audit has been committed are
        // sent for vectorizing.
        this.insert2VectorLib(e.getDataEntities(), billEntityType.getName());
    }

    /**
     * Starts the vector save task for the given entities with the handler classes
     * from the operation variables, and starts progress tracking when a pageId is given.
     *
     * @param dynamicObjects 审核的实体对象数组
     * @param entityNumber   实体编号
     */
    private void insert2VectorLib(final DynamicObject[] dynamicObjects, final String entityNumber) {
        List<String> handlerClassNames = new ArrayList<>(16);
        Map<String, String> variables = this.getOption().getVariables();
        for (Map.Entry<String, String> kv : variables.entrySet()) {
            // Every variable whose key begins with "handlerclass" contributes its value, so
            // "handlerclass1" and "handlerclass2" both become handler names; their order follows
            // the map's iteration order.
            if (kv.getKey().startsWith("handlerclass")) {
                handlerClassNames.add(kv.getValue());
            }
        }
        KMVectorSaveTask.start(entityNumber, dynamicObjects, handlerClassNames.toArray(new String[0]));
        if (variables.containsKey("pageId")) {
            String pageId = variables.get("pageId");
            new KnlProgressBuilder().start(pageId);
        }
    }

}
