/*
 * Turns a document address into parsed text by submitting it to the ai/aicc AiccService document
 * parsing service and then polling for the result. ocrParse first calls startInvokeDocService,
 * which works out a file name, trims the configured chunk size by that name's length and submits
 * the job, getting back request id and file URL pairs. It then calls getDocParseStatus once a
 * second until some request reports success, the listener asks to stop, or the inherited maximum
 * wait time runs out. The chunk list of the request that succeeded is kept in the chunks field, so
 * getChunks reflects the last ocrParse on this instance that returned text.
 */
package kd.bos.gptas.kmbase.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.SplitRedisTempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocParseServiceImpl extends OCRServiceImpl {
	private static final Logger log = LoggerFactory.getLogger(DocParseServiceImpl.class);
	private static final String SYSTEM_TYPE = "bos-gptas-km";
	/**
	 * Empty until ocrParse returns text; then replaced by the chunk list of the request whose text
	 * was returned.
	 */
	private List<String> chunks = Collections.emptyList();
	/**
	 * Used only to recover a file name from the configKey and id query parameters when the address
	 * is not an attachment number.
	 */
	TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

	@Override
	public String ocrParse(String url, ParseListener listener) {
		// A blank address returns an empty string without any remote call.
		if (StringUtils.isBlank(url)) {
			return "";
		}
		List<Map<String, String>> fileUrls = startInvokeDocService(url);
		if (CollectionUtils.isEmpty(fileUrls)) {
			log.warn("no file urls.");
			return "";
		}
		Long startTime = System.currentTimeMillis();
		// Each round checks the stop flag, queries every request id once, then sleeps one second;
		// the limit is measured from the end of submission.
		while (System.currentTimeMillis() - startTime < this.getMaxWaitTime()) {
			// 判断是否手动中止，若是，则抛异常
			if (listener.getStop()) {
				throw new KDBizException(ResManager.loadKDString("任务手动中止。", "DocParseServiceImpl_0", SYSTEM_TYPE));
			}
			Map<String, Pair<String, List<String>>> docParseStatus = getDocParseStatus(fileUrls, listener);
			// The first request with a parse result ends polling: its chunks are stored and its
			// text is returned. When several documents finish in the same round, which one comes
			// first follows HashMap iteration order.
			for (Map.Entry<String, Pair<String, List<String>>> kv : docParseStatus.entrySet()) {
				if (kv.getValue() != null) {
					this.chunks = kv.getValue().getValue();
					return kv.getValue().getKey();
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			}
		}
		// Reached only when no request produced a result within the wait time.
		throw new KDBizException(ResManager.loadKDString("任务超时。", "DocParseServiceImpl_1", SYSTEM_TYPE));
	}

	@Override
	public List<String> getChunks() {
		return this.chunks;
	}

	/**
	 * 开始调用ai中心的文档解析服务
	 *
	 * @param urls 文档附件地址，格式如file:/bos_attach?configKey=xxx&id=xxx
	 * @return 返回请求信息列表（requestId、fileUrl）
	 */
	private List<Map<String, String>> startInvokeDocService(String urls) {
		log.info(" startInvokeDocService : {} ", urls);
		// Sent as the first argument of syncService and never filled.
		Map mapInfo = new HashMap<>(16);
		String serviceNumber = getSplitConfig().getFileAnalysis();
		Map<String, Object> params = new HashMap<>(16); // 请求参数
		params.put("urls", urls);
		SplitConfig splitConfig = getSplitConfig();
		// With no split configuration the chunk size defaults to 100.
		int chunkSize = splitConfig == null ? 100 : splitConfig.getChunkSize();
		String fileName = "";
		// The address is first treated as an attachment number in bos_svc_attachment; if a row
		// matches, its name becomes the file name.
		Map<Object, DynamicObject> attachMap = BusinessDataReader.loadFromCache("bos_svc_attachment",
				"name", new QFilter[] { new QFilter("number", "=", urls) });
		 Optional<DynamicObject> optional =attachMap.values().stream().findFirst();
		 if(optional.isPresent()){
			 fileName = optional.get().getString("name");
			 log.info("attach exsits, filename is {}", fileName);
		 } else {
			 // 非附件时，从url参数中解析临时文件缓存的configKey与id
			 Map<String, String> urlMap = parseUrlParams(urls);
			 String configKey = urlMap.get("configKey");
			 String id = urlMap.get("id");
			 // Both parameters must be present, and the lookup only happens when the common temp
			 // file cache is a SplitRedisTempFileCache.
			 if(StringUtils.isNotEmpty(configKey) && StringUtils.isNotEmpty(id)) {
				 if(tempFileCache instanceof SplitRedisTempFileCache) {
					 TempFileCacheDownloadable.Content content = ((SplitRedisTempFileCache) tempFileCache).get(configKey, id);
					 if(content != null) {
						 fileName = content.getFilename();
					 }
				 }
			 }
			 // Falls back to the text after the last '/'. An address ending in /docs/report.pdf
			 // yields report.pdf; with no '/' lastIndexOf gives -1 and the whole address is used.
			 if (StringUtils.isNotEmpty(urls) && (StringUtils.isBlank(fileName))) {
				 // 取路径最后一个分隔符之后的部分作为文件名
				 int index = urls.lastIndexOf("/");
				 fileName = urls.substring(index + 1);
			 }
			 log.info("url is {}, filename is {}", urls, fileName);
		 }
		 if (StringUtils.isNotEmpty(fileName)) {
				// 分段长度需扣除文件名及附加字符所占长度
				 int fileNameLen = fileName.length() + 7;
				 if(chunkSize > fileNameLen) {
					 chunkSize -= fileNameLen;
				 }
		  }
		// Chunking is requested only for the "level" strategy; getDocParseStatus reads chunkList
		// under the same condition.
		params.put("useChunk", "level".equals(splitConfig == null ? "" : splitConfig.getDevideStrategy()) ? "true" : "false"); // 是否对文档内容进行分块成chunk
		params.put("chunkSize", String.valueOf(chunkSize)); // 分块大小
		params.put("extractImageInDoc", false); // 是否提取doc类型文档中的图片
		// Separators come from a comma-separated string with empty entries dropped; for example
		// "a,,b," gives ["a", "b"].
		String[] separators = splitConfig == null ? new String[] {}
				: Arrays.stream(splitConfig.getSeparators().split(",")).filter(str -> !str.isEmpty())
				.toArray(String[]::new);
		params.put("splitChar", separators);
		log.info("startInvokeDocService params: {} ", SerializationUtils.toJsonString(params));
		// The "result" value is a JSON array with one element per submitted file, each carrying
		// errorCode and a data object.
		Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc",
				"AiccService", "syncService", new Object[] { mapInfo, serviceNumber, SerializationUtils.toJsonString(params) });
		log.info(" startInvokeDocService result: {} ", result);
		String resultStr = result.get("result");
		List<Map<String, String>> requestIds = new ArrayList<>();
		// A missing or empty result gives an empty list, so ocrParse returns an empty string.
		if(StringUtils.isNotEmpty(resultStr)) {
			JSONArray resultArray = JSONArray.parseArray(resultStr);
			for (int index = 0; index < resultArray.size(); ++index) {
				JSONObject resultObj = resultArray.getJSONObject(index);
				String errorCode = resultObj.getString("errorCode");
				// A single element with a non-"0" errorCode aborts the whole submission with that
				// code and its description.
				if (!"0".equals(errorCode)) {
					throw new KDBizException(new ErrorCode(errorCode, resultObj.getString("description")));
				}
				Map<String, String> mapsIds = new HashMap<String, String>(16);
				String requestId = resultObj.getJSONObject("data").getString("requestId");
				String fileUrl = resultObj.getJSONObject("data").getString("fileUrl");
				mapsIds.put("requestId", requestId);
				mapsIds.put("fileUrl", fileUrl);
				requestIds.add(mapsIds);
			}
		}
		return requestIds;
	}

	/**
	 * 获取解析结果
	 *
	 * @param requestIds 请求接口返回的requestIds
	 * @param listener 用户调用回调设置
	 * @return 返回结果 requestId -> pair(解析结果文本, 分块列表)，解析中的请求不在结果中
	 */
	private Map<String, Pair<String, List<String>>> getDocParseStatus(List<Map<String, String>> requestIds, ParseListener listener) {
		String serviceNumber = getSplitConfig().getFileAnalysis();
		Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "aicc",
				"AiccService", "getDocParseStatus", new Object[] { requestIds, serviceNumber });
		// String.valueOf turns a missing code into "null". That value, like any other code except
		// "0", falls through to the KDBizException at the end.
		String errorCode = String.valueOf(result.get("errorCode"));
		if ("0".equals(errorCode)) {
			Map<String, Pair<String, List<String>>> ret = new HashMap<>(16);
			JSONArray jsonarr = JSONArray.parseArray(result.get("result").toString());
			for (int i = 0; i < jsonarr.size(); i++) {//多个文档，返回多个解析结果至条目，循环解析
				JSONObject jsonObj = jsonarr.getJSONObject(i);
				// One failed item fails the whole poll with its description.
				if (!jsonObj.getString("errorCode").equals("0")) {
					throw new RuntimeException(jsonObj.getString("description"));
				}
				String requestId = jsonObj.getJSONObject("data").getString("requestId");
				String status = jsonObj.getJSONObject("data").getString("status");
				// A success entry pairs docContent with the chunk list. The list is filled only
				// under the "level" strategy and is otherwise empty.
				if (status.equals("success")) {
					String docContent = jsonObj.getJSONObject("data").getString("docContent");
					List<String> currentChunks = new ArrayList<>();
					if ("level".equals(getSplitConfig().getDevideStrategy())) {
						JSONArray chunkArray = jsonObj.getJSONObject("data").getJSONArray("chunkList");
						if (chunkArray != null) {
							for (int j = 0; j < chunkArray.size(); j++) {
								currentChunks.add(chunkArray.getString(j));
							}
						}
					}
					log.info("chunkList {}", SerializationUtils.toJsonString(currentChunks));
					Pair<String, List<String>> pair = new Pair<>(docContent, currentChunks);
					ret.put(requestId, pair);
				} else if (status.equals("error")) {
					ret.put(requestId, null);
					throw new RuntimeException(jsonObj.getJSONObject("data").getString("progress"));
				} else if (status.equals("running")) {
					String progress = jsonObj.getJSONObject("data").getString("progress");
					listener.updateProgress(progress);
				}
			}
			return ret;
		}
		throw new KDBizException(new ErrorCode(errorCode, "error"));
	}

	// 从URL中解析参数的方法
	private static Map<String, String> parseUrlParams(String url) {
		// 创建存储参数的Map
		Map<String, String> paramMap = new HashMap<>();
		try {
			// 解析URI
			URI uri = new URI(url);
			// 获取查询字符串
			String query = uri.getQuery();
			if (query != null) {
				// 按照 & 分割参数键值对
				String[] pairs = query.split("&");
				for (String param : pairs) {
					// 按照 = 分割键和值
					String[] entry = param.split("=");
					// Pairs without "=" or with an empty value are skipped. "k=a=b" keeps only
					// "a", and a repeated key keeps its last value.
					if (entry.length > 1) {
						String key = entry[0];
						String value = entry[1];
						// 将键和值放入Map
						paramMap.put(key, value);
					}
				}
			}
		} catch (Exception e) {
			// On a parse failure only pairs read so far are kept, often none, so the caller falls
			// back to the path-based file name.
			log.error("Error parsing URL is {}, exception is {} ", url, e);
		}
		return paramMap;
	}
}
