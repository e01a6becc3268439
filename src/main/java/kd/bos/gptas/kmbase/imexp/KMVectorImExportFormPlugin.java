/*
 * Lets a user pick a knowledge base record and move its vector data in and out as files. Choosing
 * a record in the kmformid field embeds that record's list view in a panel. Clicking btnexport
 * writes all of its vectors to an in-memory stream, stores the bytes as a temporary .vec file and
 * opens that file's URL. Uploading through btnimport reads the uploaded temp file back and hands
 * it to the import service. Every path reads kmformid first and stops with a tip when it is empty.
 */
package kd.bos.gptas.kmbase.imexp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.KMImExportService;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class KMVectorImExportFormPlugin
        extends AbstractFormPlugin
        implements UploadListener {
    private static final String SYSTEM_TYPE = "bos-gptas-km";
    /**
     * Shared temp-file cache, used both to read uploaded files by URL and to publish exported
     * files as URLs.
     */
    private static final TempFileCache cacheFile = CacheFactory.getCommonCacheFactory().getTempFileCache();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnexport");
        BasedataEdit kmformid = this.getControl("kmformid");
        // The F7 picker opens with the modeltype parameter KMModel and hides records whose
        // business app number is tpl.
        kmformid.addBeforeF7SelectListener(evt -> {
            evt.getFormShowParameter().setCustomParam("modeltype", "KMModel");
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("bizappid.number", "!=", "tpl"));
            evt.setCustomQFilters(qFilters);
        });
        Button btnimport = this.getControl("btnimport");
        btnimport.addUploadListener(this);
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        DynamicObject km = (DynamicObject) this.getModel().getValue("kmformid");
        // With no knowledge base chosen, the client is sent a beforeUploadResult action carrying
        // status 0 along with the tip; when a record is selected nothing is sent.
        if (km == null) {
            Map<String, Integer> param = new HashMap<>(1);
            param.put("status", 0);
            this.getView().getService(IClientViewProxy.class).addAction("beforeUploadResult", param);
            this.getView().showTipNotification(ResManager.loadKDString("请选择知识库。", "KMVectorImExportFormPlugin_0", SYSTEM_TYPE));
            return;
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Only the first uploaded URL is imported; any other files in the same upload are ignored.
        String url = (String) evt.getUrls()[0];
        DynamicObject km = (DynamicObject) this.getModel().getValue("kmformid");
        // The selection is read again here instead of relying on the check in beforeUpload.
        if (km == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择知识库。", "KMVectorImExportFormPlugin_0", SYSTEM_TYPE));
            return;
        }
        try (InputStream inputStream = cacheFile.getInputStream(url)) {
            // The import targets the selected record's id and returns the number of rows it read,
            // which the tip reports; an IOException is rethrown unchecked.
            long count = KMImExportService.create().batchImport(inputStream, km.getString("id"));
            this.getView().showTipNotification(String.format(ResManager.loadKDString("导入%s条数据", "KMVectorImExportFormPlugin_5", SYSTEM_TYPE), count));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("kmformid".equals(e.getProperty().getName())) {
            DynamicObject km = (DynamicObject) this.getModel().getValue("kmformid");
            // Clearing the field returns early, so the list shown last stays in the panel.
            if (km == null) {
                return;
            }
            // The list for the selected record's id is embedded in the flexpanelap1 container and
            // stretched to full height.
            ListShowParameter listShowParameter = (ListShowParameter) ShowFormHelper.createShowListForm(km.getString("id"), true, 0, false);
            OpenStyle openStyle = listShowParameter.getOpenStyle();
            openStyle.setShowType(ShowType.InContainer);
            openStyle.setTargetKey("flexpanelap1");
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("100%");
            openStyle.setInlineStyleCss(styleCss);
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button btn = (Button) evt.getSource();
        if (btn.getKey().equals("btnexport")) {
            this.doExport();
        }
    }

    private void doExport() {
        DynamicObject km = (DynamicObject) this.getModel().getValue("kmformid");
        if (km == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择知识库。", "KMVectorImExportFormPlugin_0", SYSTEM_TYPE));
            return;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // An empty filter list is passed, so every vector of the record is written into
            // memory.
            long count = KMImExportService.create().batchExport(outputStream, km.getString("id"), Collections.emptyList());
            // Nothing is saved or opened when the export found no rows.
            if (count == 0L) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("没有待导出的数据。", "KMVectorImExportFormPlugin_3", SYSTEM_TYPE), count));
                return;
            }
            // The file name is the record name, an underscore and a fresh long id, for example
            // name_123.vec, so repeated exports get distinct names; 60 is passed as the cache
            // timeout.
            String url = cacheFile.saveAsFullUrl(km.getString("name") + "_" + ID.genLongId() + ".vec", outputStream.toByteArray(), 60);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("导出%s条数据。", "KMVectorImExportFormPlugin_1", SYSTEM_TYPE), count));
            this.getView().openUrl(url);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
