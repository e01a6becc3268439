/*
 * Runs vector saving for a batch of knowledge records as a realtime scheduled job and publishes
 * progress in a distributed cache. start packs the entity number, record ids, extra handler class
 * names and the caller's global session id into a job, clears the old progress entry for that
 * entity and session, and dispatches the job. execute reloads the records, builds the handler
 * chain and counts chunks. It then saves each record on a shared ten-thread pool, running every
 * handler in order and calling deleteAll on the handlers already started when one fails. Progress
 * lives in currentTaskInfo and is written to the cache after each change, where getTaskInfo reads
 * it back.
 */
package kd.bos.gptas.kmbase.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KMVectorSaveTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(KMVectorSaveTask.class);
    /**
     * The pool is static and shared by every task instance in the JVM, so at most ten records are
     * saved at once across all tasks.
     */
    private final static ThreadPool threadPools = ThreadPools.newFixedThreadPool(KMVectorSaveTask.class.getName(), 10);
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
            null, new DistributeCacheHAPolicy(true, true));
    private static final Logger log = LoggerFactory.getLogger(KMVectorSaveTask.class);
    /**
     * Progress for one execution; it is changed from pool threads and from vector service
     * completion callbacks.
     */
    private VectorSaveTaskInfo currentTaskInfo;

    public static void start(String entityNumber, DynamicObject[] dynamicObjects, String[] handlerClasses) {
        JobInfo jobInfo = new JobInfo();


        jobInfo.setAppId("bos");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName((new LocaleString("KMVectorSaveTask")).toString());
        jobInfo.setNumber("KMVectorSaveTask_" + entityNumber);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(KMVectorSaveTask.class.getName());
        jobInfo.setCanStop(Boolean.FALSE);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        Map<String, Object> params = new HashMap<>(16);
        params.put("entityid", entityNumber);
        // Only ids travel with the job; execute reloads the records, so unsaved changes on the
        // passed objects are not seen.
        params.put("ids", Arrays.stream(dynamicObjects).map((obj) -> obj.getLong("id")).collect(Collectors.toList()));
        params.put("handlerclass", Arrays.stream(handlerClasses).collect(Collectors.toList()));
        params.put("globalsessionid", RequestContext.get().getGlobalSessionId());
        jobInfo.setParams(params);
        // Clearing before dispatch keeps getTaskInfo from reporting a previous run's numbers for
        // this entity and session.
        clearFinishTaskInfo(entityNumber);
        ScheduleServiceHelper.dispatch(jobInfo);
    }

    private void updateTaskInfo(String sessionid, String taskId) {
        currentTaskInfo.setUpdateTime(System.currentTimeMillis());
        String cacheKey = getCacheKey(currentTaskInfo.getEntityNumber(), sessionid);
        logger.info("KMVectorSaveTask updateTaskInfo, cacheKey: {},vectorSaveTaskInfo: {}", cacheKey, currentTaskInfo.toString());
        // Stored as the field taskId under the entity and session key, expiring two hours after
        // the latest write.
        cache.put(cacheKey, taskId, SerializationUtils.toJsonString(currentTaskInfo), 2, TimeUnit.HOURS);
    }

    private static void clearFinishTaskInfo(String entityNumber) {
        String key = getCacheKey(entityNumber, RequestContext.get().getGlobalSessionId());
        cache.remove(key);
    }

    /**
     * Returns task id to progress for every task of this entity started from the caller's current
     * global session.
     */
    public static Map<String, VectorSaveTaskInfo> getTaskInfo(String entityNumber) {
        String key = getCacheKey(entityNumber, RequestContext.get().getGlobalSessionId());
        Map<String, String> map = cache.getAll(key);
        logger.info("KMVectorSaveTask getTaskInfo,map：{} ,key {}: ", SerializationUtils.toJsonString(map), key);
        Map<String, VectorSaveTaskInfo> mapResult = new HashMap<>(16);
        for (Map.Entry<String, String> kv : map.entrySet()) {
            VectorSaveTaskInfo vectorSaveTaskInfo = SerializationUtils.fromJsonString(kv.getValue(), VectorSaveTaskInfo.class);
            mapResult.put(kv.getKey(), vectorSaveTaskInfo);
        }
        logger.info("KMVectorSaveTask getTaskInfo, result: {}", SerializationUtils.toJsonString(mapResult));
        return mapResult;
    }

    private static String getCacheKey(String entityNumber, String sessionid) {
        // For example, entity "km_doc" and session "s1" give "VectorSaveTask.km_doc.s1".
        return String.format("VectorSaveTask.%s.%s", entityNumber, sessionid);
    }


    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("KMVectorSaveTask,map：{}", SerializationUtils.toJsonString(map));
        String entityid = (String) map.get("entityid");
        List<Long> ids = (List<Long>) map.get("ids");
        String sessionid = (String) map.get("globalsessionid");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityid);
        DynamicObject[] datas = BusinessDataReader.load(ids.toArray(), dataEntityType);
        List<String> handlerClassNames = (List<String>) map.get("handlerclass");
        List<EmbeddingTransactionHandler> handlers = new ArrayList<>(16);
        // The built-in segment handler always runs first, and custom handlers follow in the given
        // order. A class that cannot be loaded, instantiated or cast is logged and skipped.
        handlers.add(new KMChunkEmbeddingHandler());
        if (handlerClassNames != null) {
            for (String className : handlerClassNames) {
                try {
                    logger.info("load handler class:" + className);
                    EmbeddingTransactionHandler saver = (EmbeddingTransactionHandler) Class.forName(className).newInstance();
                    handlers.add(saver);
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }
        SplitConfig splitConfig = KMConfigReader.getSplitConfig(dataEntityType.getName());
        currentTaskInfo = new VectorSaveTaskInfo();
        currentTaskInfo.setBillCount(ids.size());
        currentTaskInfo.setEntityNumber(entityid);
        // The total sums every handler's count over every record; three records with five segments
        // each and only the built-in handler give 15.
        int chunkCount = 0;
        for (DynamicObject data : datas) {
            for (EmbeddingTransactionHandler handler : handlers) {
                chunkCount += handler.getChunkCount(data);
            }
        }
        logger.info("chunkCount:{},taskInfo:{}", chunkCount, SerializationUtils.toJsonString(currentTaskInfo));
        currentTaskInfo.setChunkCount(chunkCount);
        // Publishes the totals before any record is processed, so readers see zero progress
        // against the full counts.
        updateTaskInfo(sessionid, taskId);

        List<Future<String>> futures = new ArrayList<>(16);
        for (DynamicObject data : datas) {
            Future<String> f = threadPools.submit(() -> {
                List<EmbeddingTransactionHandler> successList = new ArrayList<>();
                try {
                    // Marking failmsg with the trace id before any handler runs leaves a visible
                    // marker if the record never reaches a final status.
                    data.set("failmsg", "start:" + RequestContext.get().getTraceId());
                    SaveServiceHelper.update(data);
                    for (EmbeddingTransactionHandler handler : handlers) {
                        // A handler is added before its save runs, so a handler whose save threw
                        // is also passed to deleteAll.
                        successList.add(handler);
                        logger.info("start handler  {} {}", handler.getClass().getName(), sessionid);
                        handler.save(entityid, splitConfig, data, (count) -> updateFinishChunkCount(sessionid, count));
                        logger.info("finished handler  {} {}", handler.getClass().getName(), sessionid);
                    }
                    data.set("uploadstatus", "S");
                    data.set("failmsg", "");
                    SaveServiceHelper.update(data);
                    logger.info("finished bill number: {} {}", data.getString("number"), sessionid);
                } catch (Exception ex) {
                    logger.error(ex);
                    String msg = "";
                    try {
                        // Rollback runs in the same order the handlers ran, then the record is
                        // marked "F" with a trace-prefixed root-cause message.
                        for (EmbeddingTransactionHandler handler : successList) {
                            handler.deleteAll(entityid, splitConfig, data);
                        }
                        data.set("uploadstatus", "F");
                        msg = "traceid:" + RequestContext.get().getTraceId() + ":" + getErrorMsg(ex);
                        // The stored message is cut to its first 200 characters.
                        if (msg.length() > 200) {
                            msg = msg.substring(0, 200);
                        }
                        data.set("failmsg", msg);
                        SaveServiceHelper.update(data);
                    } catch (Exception ex2) {
                        logger.error("KMVectorSaveTask error ", ex2);
                        if (msg.length() > 0) {
                            log.error(msg);
                        }
                    }
                }
                // The finished bill count grows by one whether the record succeeded or failed. It
                // is changed and published under the lock updateFinishChunkCount takes, so the
                // cache never ends on an older count.
                synchronized (this) {
                    currentTaskInfo.updateFinishBillCount(1);
                    logger.info("taskInfo:{}", currentTaskInfo.toString());
                    updateTaskInfo(sessionid, taskId);
                }
                return "OK";
            });
            futures.add(f);
        }
        // Waits for every record. Failures were already handled inside each job, so errors here
        // are only logged and execute returns normally.
        for (Future<String> future : futures) {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error("KMVectorSaveTask error ", e);
            }
        }
    }

    /**
     * Synchronized on the task instance so completion callbacks from different records add their
     * counts one at a time.
     */
    private synchronized void updateFinishChunkCount(String sessionId, int count) {
        currentTaskInfo.updateFinishChunkCount(count);
        updateTaskInfo(sessionId, taskId);
    }

    /**
     * Walks to the deepest cause and returns its message, which may be null; the failure text then
     * ends in "null".
     */
    private String getErrorMsg(Exception ex) {
        Throwable th = ex;
        while (th.getCause() != null) {
            th = th.getCause();
        }
        return th.getMessage();
    }

    private void feedbackMsg(int progress, String msg) {
        this.feedbackProgress(progress);
        Map<String, Object> map = new HashMap<>(16);
        map.put("msg", msg);
        this.feedbackCustomdata(map);
    }
}
