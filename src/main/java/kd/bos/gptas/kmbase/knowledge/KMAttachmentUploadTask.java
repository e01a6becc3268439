/*
 * Runs as a scheduled task that parses one uploaded document through a DocParser and reports the
 * outcome as custom data. Progress moves from 0 to 20 to 100. The task passes itself as the parse
 * listener, so the parser's progress updates and stop checks come back through updateProgress and
 * getStop. The result map carries content, chunks, filename and a "success" flag on success, or
 * only a "message" on failure.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.kmbase.parser.FileParseFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 文档转换任务
 *
 */
public class KMAttachmentUploadTask extends AbstractTask implements ParseListener {

    private static final String SYSTEM_TYPE = "bos-gptas-km";
    private Log log = LogFactory.getLog(KMAttachmentUploadTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        Map<String, Object> returnData = new HashMap<>();
        // 开始执行任务
        this.feedbackProgress(0, ResManager.loadKDString("开始执行任务", "KMAttachmentUploadTask_0", SYSTEM_TYPE, new Object[0]), null);
        Object url = params.get("url");
        Object entityNumber = params.get("entityNumber");
        // Both url and entityNumber are required; when either is blank the task stops and throws,
        // and no custom data is fed back.
        if (StringUtils.isBlank(url) || StringUtils.isBlank(entityNumber)) {
            this.stop();
            throw new KDBizException(ResManager.loadKDString("未获取到文件，请重试。", "KMAttachmentUploadTask_4", SYSTEM_TYPE, new Object[0]));
        }
        // 正在解析文档
        this.feedbackProgress(20, ResManager.loadKDString("正在解析文档", "KMAttachmentUploadTask_1", SYSTEM_TYPE, new Object[0]), null);
        // The parser is always requested for the "pdf" type, whatever the file is; OCR is switched
        // on for every run.
        DocParser parser = FileParseFactory.getParser("pdf", entityNumber.toString());
        parser.setEnableOCR(true);
        try {
            String content = parser.parse(null, url.toString(), this);
            returnData.put("content", content);
            returnData.put("chunks", SerializationUtils.toJsonString(parser.getChunks()));
            returnData.put("filename", params.get("filename"));
            returnData.put("success", "true");
            // 文档解析完成
            this.feedbackProgress(100, ResManager.loadKDString("文档解析完成", "KMAttachmentUploadTask_2", SYSTEM_TYPE, new Object[0]), null);
        } catch (Exception e) {
            // The chain is walked to its deepest cause so that the user sees the root error
            // instead of wrapper messages.
            Throwable t = e;
            while (t.getCause() != null) {
                t = t.getCause();
            }
            String msg = t.getMessage();
            if (msg == null) {
                // Some exceptions carry no message, so the class name stands in, giving for
                // example "NullPointerException".
                msg = t.getClass().getSimpleName();
            }
            // 文档解析失败：%s
            msg = String.format(ResManager.loadKDString("文档解析失败：%s", "KMAttachmentUploadTask_3", SYSTEM_TYPE, new Object[0]), msg);
            returnData.put("message", msg);
            this.feedbackProgress(100, msg, null);
            log.error(e);
        }
        // This runs on both the success and failure paths, so the caller always gets a result map;
        // a missing "success" key marks a failure.
        this.feedbackCustomdata(returnData);
    }

    @Override
    public boolean getStop() {
        return this.isStop();
    }

    @Override
    public void updateProgress(String progress) {
        // Every update from the parser is shown at a fixed 20 percent; only the text changes until
        // parsing ends.
        this.feedbackProgress(20, progress, null);
    }

}
