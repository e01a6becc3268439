/*
 * Drives a tree list of knowledge corpus records. The "importarticle" item opens the
 * "import_option" form modally. When that form closes with data, the returned list and a copy of
 * the page cache go to ArticleHandler.importArticle. Before each operation it copies the
 * page-cached "type" into the operation options and derives an "assistant_type" from it. Submit,
 * unsubmit and importarticle also receive repoid, entityid and appid. Every file export is
 * refused.
 */
package kd.bos.gptas.community.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.gptas.community.article.handler.ArticleHandler;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;

public class KnowledageCorpusListPlugin extends AbstractTreeListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Only "importarticle" is acted on; every other item key falls through with no effect.
        switch (key) {
            case "importarticle":
                openImportArticleForm();
                break;
            default:
        }
    }

    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        // Throwing here aborts the export and shows the localized message instead.
        throw new KDBizException(ResManager.loadKDString("不支持导出知识。", "KnowledageCorpusListPlugin_0", "bos-gptas-km", new Object[0]));
    }

    private void openImportArticleForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("import_option");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The "selectdomain" action id links this modal's closing to the matching branch in
        // closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "selectdomain"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) source;
            String opKey = operate.getOperateKey();
            if ("unsubmit".equals(opKey) || "submit".equals(opKey) || "importarticle".equals(opKey)) {
                // repoid is read from the page cache, not from the list selection, so it is
                // whatever an earlier step stored there.
                operate.getOption().setVariableValue("repoid", this.getView().getPageCache().get("repoid"));
                operate.getOption().setVariableValue("entityid", operate.getEntityId());
                operate.getOption().setVariableValue("appid", this.getView().getFormShowParameter().getAppId());
            }
            // "type" is set on every operation, even when it is null; in that case no
            // assistant_type is added.
            String type = this.getView().getPageCache().get("type");
            operate.getOption().setVariableValue("type", type);
            if (type != null) {
                switch (type) {
                    case "cosmic_qa":
                        operate.getOption().setVariableValue("assistant_type", "cosmic_qa");
                        break;
                    case "cosmic_codegen_java":
                    // Both codegen variants share one assistant type, e.g.
                    // "cosmic_codegen_kingscript" gives assistant_type "cosmic_codegen"; any other
                    // type gets no assistant_type.
                    case "cosmic_codegen_kingscript":
                        operate.getOption().setVariableValue("assistant_type", "cosmic_codegen");
                        break;
                    default:
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvt) {
        String actionId = closedCallBackEvt.getActionId();
        Object returnData = closedCallBackEvt.getReturnData();
        if ("selectdomain".equals(actionId)) {
            if (returnData != null) {
                String appId = this.getView().getFormShowParameter().getAppId();
                String entityId = ((IListView) this.getView()).getBillFormId();
                // appid and entityid go into the page cache first, so the copy taken on the next
                // lines includes them.
                this.getPageCache().put("appid", appId);
                this.getPageCache().put("entityid", entityId);
                Map<String, Object> paramMap = new HashMap<>(this.getView().getPageCache().getAll());
                // The modal's return data is cast to an ArrayList and used as the domain list for
                // the import.
                ArticleHandler.importArticle((ArrayList) returnData, paramMap);
            }
        }
    }
}
