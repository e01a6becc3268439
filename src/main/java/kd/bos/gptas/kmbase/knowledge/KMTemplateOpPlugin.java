/*
 * Save/submit operation plug-in of knowledge entities. When the form (or an importer) sets the
 * option variable isNeedSplit to "true", each record's inputcontent_tag is split again into its
 * segmententity rows before the transaction, with the split type resolved as the template form
 * does (an "auto" or empty type follows the fileExt variable, else the common strategy).
 */
package kd.bos.gptas.kmbase.knowledge;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.gptas.api.km.KMType;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.gptas.kmbase.newsplitter.CommonSplitBuilder;
import kd.bos.gptas.kmbase.utils.KnowledgeUtils;

public class KMTemplateOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        Map<String, String> variables = this.getOption().getVariables();
        if (!"true".equals(variables.get("isNeedSplit"))) {
            return;
        }
        String fileExt = variables.get("fileExt");
        for (DynamicObject dataEntity : e.getDataEntities()) {
            String content = dataEntity.getString("inputcontent_tag");
            // Blank content leaves the existing chunks as they are.
            if (StringUtils.isBlank(content)) {
                continue;
            }
            SplitConfig splitConfig = KMConfigReader.getSplitConfig(billEntityType.getName());
            String splitType = dataEntity.getString("type");
            if (StringUtils.isBlank(splitType) || "auto".equals(splitType)) {
                splitType = StringUtils.isNotBlank(fileExt) ? KnowledgeUtils.getSplitTypeByExtention(fileExt, false)
                        : KMType.common.getName();
            }
            splitConfig.setType(splitType);
            List<DynamicObject> entryRows = CommonSplitBuilder.doSplit(splitConfig, content, dataEntity);
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("segmententity");
            entryEntity.clear();
            entryEntity.addAll(entryRows);
        }
    }
}
