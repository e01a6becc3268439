/*
 * Runs document OCR through the remote cvp OcrService in two phases: complexDocExtract creates a
 * task, then queryComplexDocExtractInfo is polled once a second until the status is success. While
 * polling, it reports progress to the ParseListener and stops when the listener asks or when the
 * tenant's maximum wait passes. On success it returns the whole document text and replaces the
 * chunk list that getChunks exposes. So getChunks reflects only the most recent successful parse,
 * and splitConfig is only stored here for callers to read back.
 */
package kd.bos.gptas.kmbase.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.utils.SystemPropertyUtils;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCRServiceImpl implements OCRService {
    private static final Logger log = LoggerFactory.getLogger(OCRServiceImpl.class);
    private static final String SYSTEM_TYPE = "bos-gptas-km";
    private static final String PROP_OCR_SERVICE_HOST = "cvp.ocr.service.host";
    /**
     * Starts empty and is replaced on success by the list object the service returned. It is not
     * copied.
     */
    private List<String> chunks = new ArrayList<>(16);
    private SplitConfig splitConfig;

    protected int getMaxWaitTime() {
        // The value is read per tenant in milliseconds, with a default of 30 * 60 * 1000 =
        // 1,800,000 ms (30 minutes). The method is protected so that a subclass can supply its own
        // limit.
        return SystemPropertyUtils.getInteger(RequestContext.get().getTenantId(), "gai.ocr.maxwaittime", 30 * 60 * 1000);
    }

    @Override
    public SplitConfig getSplitConfig() {
        return splitConfig;
    }

    @Override
    public void setSplitConfig(SplitConfig splitConfig) {
        this.splitConfig = splitConfig;
    }

    @Override
    public String ocrParse(String url, ParseListener listener) {
        if (StringUtils.isBlank(url)) {
            // A blank url returns an empty string without contacting the service and leaves chunks
            // unchanged.
            return "";
        }
        Map<String, Object> params = new HashMap<>(16);
        // Task options: tables are extracted as markdown, images inside the document are
        // extracted, and site and page markers are left out of the text.
        params.put("bizTaskId", "");
        params.put("fileUrl", url);
        params.put("extractTable", true);
        params.put("extractImageInDoc", true);
        params.put("docWithSiteAndPage", false);
        params.put("tableOutType", "markdown");

        String result = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "complexDocExtract",
                new Object[] {params, new HashMap<>()});
        if (StringUtils.isBlank(result)) {
            throw new KDBizException(ResManager.loadKDString("OCR任务创建失败：创建任务接口返回内容为空。", "OCRServiceImpl_0",
                    SYSTEM_TYPE, new Object[0]));
        }

        log.info("Parse file url:" + url);
        log.info("OcrService result:" + result);

        DocExtractResult docExtractResult = SerializationUtils.fromJsonString(result, DocExtractResult.class);
        // A non-zero errorCode means the task was not created. The service's description is placed
        // in the localized message.
        if (docExtractResult.getErrorCode() != 0) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("OCR任务创建失败：%s", "OCRServiceImpl_1", SYSTEM_TYPE, new Object[0]),
                    docExtractResult.getDescription()));
        }

        // The data field of the creation reply is the task id, which is passed unchanged to each
        // progress query.
        Object taskId = docExtractResult.getData();
        int timeoutMillis = getMaxWaitTime();
        long startTime = System.currentTimeMillis();
        while (true) {
            // Stop is checked before each query, so a stop request takes effect within about one
            // poll interval of one second.
            if (listener.getStop()) {
                throw new KDBizException(
                        ResManager.loadKDString("任务手动中止。", "OCRServiceImpl_2", SYSTEM_TYPE, new Object[0]));
            }
            String queryResult = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService",
                    "queryComplexDocExtractInfo", new Object[] {taskId});

            log.info("Query Progress:" + queryResult);

            QueryExtractInfoResult queryExtractInfoResult =
                    SerializationUtils.fromJsonString(queryResult, QueryExtractInfoResult.class);
            if (queryExtractInfoResult.getErrorCode() != 0) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("OCR解析异常：%s", "OCRServiceImpl_3", SYSTEM_TYPE, new Object[0]),
                                queryExtractInfoResult.getDescription()));
            }

            DocContent data = queryExtractInfoResult.getData();
            if (null == data) {
                throw new KDBizException(ResManager.loadKDString("查询解析结果失败：查询接口返回内容为空。", "OCRServiceImpl_4",
                        SYSTEM_TYPE, new Object[0]));
            }

            // Only success ends the loop normally. chunks is updated only here, so a failure keeps
            // the previous parse's chunks.
            if ("success".equals(data.getStatus())) {
                String docContent = data.getDocContent();
                chunks = data.getChunkList();
                return docContent;
            }
            String progress = data.getProgress();
            // Any status other than success or running is treated as a failure, and the service's
            // progress text becomes the exception message.
            if (!"success".equals(data.getStatus()) && !"running".equals(data.getStatus())) {
                throw new KDBizException(progress);
            }
            // This means the elapsed time exceeds the limit. For example, with the default
            // 1,800,000 ms, a poll at 1,800,001 ms after start throws.
            if (System.currentTimeMillis() - timeoutMillis > startTime) {
                throw new KDBizException(
                        ResManager.loadKDString("任务超时。", "OCRServiceImpl_5", SYSTEM_TYPE, new Object[0]));
            } else {
                if (StringUtils.isNotBlank(progress)) {
                    listener.updateProgress(progress);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    log.warn(e.getMessage());
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public boolean checkOCRAvailable() {
        // Only checks that the JVM system property naming the OCR host is non-blank. The remote
        // service itself is never contacted.
        String ocrServiceProp = System.getProperty(PROP_OCR_SERVICE_HOST);
        return StringUtils.isNotBlank(ocrServiceProp);
    }

    @Override
    public List<String> getChunks() {
        return chunks;
    }
}
