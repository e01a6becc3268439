/*
 * Reads bos_knl_kmconfig rows matched by kmformid.number and turns each into a SplitConfig. The
 * SplitConfig covers the embedding model, rerank, question splitting, vector and full-text
 * retrieval, text cleaning, file types and chunking. The single and batch readers both load from
 * cache and throw a localized KDBizException when a form has no row; the batch case names every
 * missing number. buildSplitConfig does all the mapping and asks VectorStoreFactory which
 * retrieval kinds the chosen model supports.
 */
package kd.bos.gptas.kmbase.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class KMConfigReader {

    private static final Log logger = LogFactory.getLog(KMConfigReader.class);
    /**
     * Resource module name used to look up the localized messages.
     */
    private static final String BOS_GPTAS_KM = "bos-gptas-km";


    /**
     * 获取每种类型的切分配置
     */
    public static SplitConfig getSplitConfig(String entityNumber) {
        DynamicObject row = getKmConfig(entityNumber);
        return buildSplitConfig(row);
    }

    /**
     * 批量获取每种类型的切分配置
     */
    public static List<SplitConfig> getBatchSplitConfig(List<String> entityNumbers) {
        Collection<DynamicObject> rows = getBatchKmConfig(entityNumbers);
        // Configs come in the order of the loaded rows, not of entityNumbers, so callers cannot
        // match results to inputs by index.
        List<SplitConfig> configs = new ArrayList<>(entityNumbers.size());
        for (DynamicObject row : rows) {
            SplitConfig splitConfig = buildSplitConfig(row);
            configs.add(splitConfig);
        }
        return configs;
    }

    private static Collection<DynamicObject> getBatchKmConfig(List<String> entityNumbers) {
        QFilter qFilter = new QFilter("kmformid.number", "in", entityNumbers);
        QFilter[] qFilterList = new QFilter[1];
        qFilterList[0] = qFilter;
        Map<Object, DynamicObject> corpusLibs = BusinessDataReader.loadFromCache("bos_knl_kmconfig", qFilterList);
        // One missing number fails the whole batch instead of returning a partial list.
        String missingNumbers = getUninitializedNumbers(entityNumbers, corpusLibs);
        if (StringUtils.isNotBlank(missingNumbers)) {
            throw new KDBizException(String.format(ResManager.loadKDString("知识库%s未初始化，请在列表中执行“初始化数据库”。", "KMConfigReader_1", BOS_GPTAS_KM, new Object[0]), missingNumbers));
        }
        return corpusLibs.values();
    }

    private static String getUninitializedNumbers(List<String> entityNumbers, Map<Object, DynamicObject> corpusLibs) {
        String missingNumbers =  "";
        // Numbers with a row are collected; each input number absent from them is appended with
        // commas, e.g. inputs [a, b, c] with only b present give "a,c"; an empty result means all
        // exist.
        List<String> configuredNumbers = corpusLibs.values().stream().map(dynamicObject -> dynamicObject.getString("kmformid.number")).collect(Collectors.toList());
        for (String entityNumber : entityNumbers) {
            if (!configuredNumbers.contains(entityNumber)) {
                missingNumbers = missingNumbers.isEmpty() ? entityNumber : String.join(",", missingNumbers, entityNumber);
            }
        }
        return missingNumbers;
    }

    private static SplitConfig buildSplitConfig(DynamicObject row) {
        SplitConfig splitConfig = new SplitConfig();
        splitConfig.setFormId(row.getString("kmformid.number"));

        String indexMethod = row.getString("indexmethod");
        EmbeddingModel embeddingModel;
        // A blank indexmethod means no embedding: the static and dynamic models are both set to
        // None.
        if (StringUtils.isBlank(indexMethod)) {
            embeddingModel = EmbeddingModel.None;
            splitConfig.setDynamicEmbeddingModel(DynamicEmbeddingModel.None);
        } else {
            try {
                // A value equal to an EmbeddingModel constant name selects that constant, and the
                // dynamic model is derived from it.
                embeddingModel = Enum.valueOf(EmbeddingModel.class, indexMethod);
                DynamicEmbeddingModel dynamicEmbeddingModel = DynamicEmbeddingModel.getByEmbeddingModel(embeddingModel);
                splitConfig.setDynamicEmbeddingModel(dynamicEmbeddingModel);
            } catch (IllegalArgumentException ex) {
                // Any other non-blank value is treated as a dynamic model whose id is the primary
                // key of the modeltype reference; the row is rejected when that reference is
                // empty.
                embeddingModel = EmbeddingModel.DYNAMIC_EMBEDDING;
                DynamicObject modeltype = row.getDynamicObject("modeltype");
                if (modeltype == null) throw new IllegalArgumentException("indexmethod is invalid and modeltype is null.");
                DynamicEmbeddingModel dynamicEmbeddingModel = new DynamicEmbeddingModel(modeltype.getPkValue());
                splitConfig.setDynamicEmbeddingModel(dynamicEmbeddingModel);
            }
        }
        splitConfig.setEmbeddingModel(embeddingModel);
        //rerank 参数
        splitConfig.setEnablererank(row.getBoolean("enablererank"));
        splitConfig.setReranknumber(row.getString("reranknumber"));
        splitConfig.setRerankllmtype(row.getString("rerankllmtype"));
        //q和qa分片配置参数
        splitConfig.setSplitByQ(row.getBoolean("q"));
        splitConfig.setSplitByQA(row.getBoolean("qa"));
        splitConfig.setMaxQ(row.getInt("maxq"));
        splitConfig.setEnableIndex(row.getBoolean("enableindex"));

        try {
            // Each retrieval kind needs both the store's support and the row's own switch,
            // "vector" or "es".
            VectorStoreService vectorStoreService = VectorStoreFactory.create(splitConfig.getDynamicEmbeddingModel());
            splitConfig.setEnableVector(vectorStoreService.supportVector() && row.getBoolean("vector"));
            splitConfig.setEnableFullText(vectorStoreService.supportFullText() && row.getBoolean("es"));
        } catch (Exception ex) {
            // If the store cannot be created, both kinds are turned off here, and the check below
            // then turns vector back on.
            logger.error("创建向量检索服务失败", ex);
            splitConfig.setEnableFullText(false);
            splitConfig.setEnableVector(false);
        }
        // At least one retrieval kind always stays on: e.g. a store without full-text support and
        // vector=false in the row still ends with vector enabled.
        if (!splitConfig.isEnableVector() && !splitConfig.isEnableFullText()) {
            splitConfig.setEnableVector(true);
        }
        splitConfig.setCleanEmailUrl(row.getBoolean("cleanemailurl"));
        splitConfig.setCleanSpecSym(row.getBoolean("cleanspecsym"));
        splitConfig.setEnableOCR(row.getBoolean("enableocr"));
        String fileTypes = row.getString("filetype");
        // The second check skips values made only of commas such as ",,"; otherwise blank entries
        // are dropped, so "pdf,,docx" gives [pdf, docx].
        if (StringUtils.isNotBlank(fileTypes) && StringUtils.isNotBlank(fileTypes.replace(",", ""))) {
            List<String> fileTypeList = Arrays.stream(fileTypes.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
            splitConfig.setFileTypes(fileTypeList);
        }
        // 文件切分策略
        splitConfig.setFileAnalysis(row.getString("fileanalysis"));
        String devideStrategy = row.getString("devidestrategy");
        splitConfig.setDevideStrategy(devideStrategy);
        // general and level read the shared chunk fields directly; strategies other than these and
        // pson leave the chunk fields unset.
        if ("general".equals(devideStrategy) || "level".equals(devideStrategy)) {
            splitConfig.setChunkover(row.getInt("chunkoverlap"));
            splitConfig.setChunkSize(row.getInt("chunksize"));
            splitConfig.setSeparators(row.getString("separators"));
            splitConfig.setKeepSeparator(row.getBoolean("keepseparator"));
        } else if ("pson".equals(devideStrategy)) {
            String divideWay = row.getString("divideway");
            splitConfig.setDivideWay(divideWay);
            int pChunkSize = row.getInt("p_chunksize");
            splitConfig.setP_chunkSize(pChunkSize);
            String pSeparators = row.getString("p_separators");
            splitConfig.setP_separators(pSeparators);
            boolean pKeepSeparator = row.getBoolean("p_kepseprator");
            splitConfig.setP_keepSeparator(pKeepSeparator);
            int sChunkSize = row.getInt("s_chunksize");
            splitConfig.setS_chunkSize(sChunkSize);
            String sSeparators = row.getString("s_separators");
            splitConfig.setS_separators(sSeparators);
            boolean sKeepSeparator = row.getBoolean("s_kepseprator");
            splitConfig.setS_keepSeparator(sKeepSeparator);
            if ("fulltext".equals(divideWay)) {
                splitConfig.setChunkover(0);
                splitConfig.setChunkSize(sChunkSize);
                splitConfig.setSeparators(sSeparators);
                splitConfig.setKeepSeparator(sKeepSeparator);
            } else {
                splitConfig.setChunkover(0);
                splitConfig.setChunkSize(pChunkSize);
                splitConfig.setSeparators(pSeparators);
                splitConfig.setKeepSeparator(pKeepSeparator);
            }
        }
        return splitConfig;
    }

    private static DynamicObject getKmConfig(String entityNumber) {
        QFilter qFilter = new QFilter("kmformid.number", "=", entityNumber);
        QFilter[] qFilterList = new QFilter[1];
        qFilterList[0] = qFilter;
        Map<Object, DynamicObject> corpusLibs = BusinessDataReader.loadFromCache("bos_knl_kmconfig", qFilterList);
        // No row means the form was never initialized; the account id and entity number are logged
        // before the exception is thrown.
        if (corpusLibs.isEmpty()) {
            KDBizException exception = new KDBizException(ResManager.loadKDString("当前知识库未初始化，请在列表中执行“初始化数据库”。", "KMConfigReader_0", BOS_GPTAS_KM, new Object[0]));
            logger.info("accountid:{},entityNumber:{}", RequestContext.get().getAccountId(), entityNumber);
            logger.error("getKmConfig corpusLibs is empty", exception);
            throw exception;
        }
        // If several rows match, whichever the map yields first is used.
        return corpusLibs.values().iterator().next();
    }
}
