/*
 * Turns a knowledge item's content into segment entry rows for its form. doSplit first offers the
 * content to custom splitters registered for the form, then handles the common-type parent/child
 * strategy, and otherwise picks a built-in splitter by knowledge type. All paths build rows
 * through one SplitEvent, whose entry type comes from the form's segmententity collection, and
 * getSplitData supplies the fallback chain used by the built-in paths. Every built-in row gets
 * segment_tag, segmenttype, a zero-based seq and creatway "1".
 */
package kd.bos.gptas.kmbase.newsplitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.gptas.api.km.CustomSplitter;
import kd.bos.gptas.api.km.KMType;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.km.split.SplitEvent;
import kd.bos.gptas.kmbase.common.KMEntityImportPluginService;
import kd.bos.gptas.kmbase.newsplitter.impl.ExcelSplitterServiceImpl;
import kd.bos.gptas.kmbase.newsplitter.impl.JavaCodeSplitterServiceImpl;
import kd.bos.gptas.kmbase.newsplitter.impl.KingScriptSplitterServiceImpl;
import kd.bos.gptas.kmbase.newsplitter.impl.NounSplitterServiceImpl;
import kd.bos.gptas.kmbase.newsplitter.impl.QASplitterServiceImpl;
import kd.bos.gptas.kmbase.newsplitter.impl.TOCSplitterServiceImpl;
import kd.bos.gptas.kmbase.newsplitter.impl.TextSplitterServiceImpl;
import kd.bos.gptas.kmbase.newsplitter.result.SplitResult;
import kd.bos.gptas.kmbase.newsplitter.utils.RecursiveCharacterTextSplitter;

import org.apache.commons.lang3.StringUtils;

public class CommonSplitBuilder {
    private static final String BOS_GPTAS_KM = "bos-gptas-km";
    /**
     * Chunk size used whenever the configured size is 0, so an unset size gives the text splitter
     * a chunk size of 450 rather than 0.
     */
    private static final int DEFAULT_CHUNCK_SIZE = 450;

    public static List<DynamicObject> doSplit(SplitConfig config, String content) {
        // kmData only reaches the TOC splitter in buildSplitter; this overload passes null.
        return doSplit(config, content, null);
    }

    public static List<DynamicObject> doSplit(SplitConfig config, String content, DynamicObject kmData) {
        SplitEvent splitEvent = new SplitEvent(config, content, buildEntityType(config.getFormId()));
        // Custom splitters are tried in the order returned. The first one that yields a non-empty
        // list wins outright, and null or empty results fall through to the next. A list
        // containing a row of a different entity type throws instead of being returned.
        List<CustomSplitter> customSplits = KMEntityImportPluginService.newInstance(config.getFormId(), CustomSplitter.class);
        // 优先使用自定义分割器
        for (CustomSplitter customSplitter : customSplits) {
            List<DynamicObject> splitResult = customSplitter.split(splitEvent);
            if (splitResult == null || splitResult.isEmpty()) {
                continue;
            }
            // 检验返回的类型
            if (!checkResultType(splitResult, splitEvent)) {
                throw new RuntimeException(ResManager.loadKDString("数据类型不正确。", "CommonSplitBuilder_0", BOS_GPTAS_KM, new Object[0]));
            }
            return splitResult;
        }
        // 特殊处理：文本的父子分段
        if (KMType.common.getName().equals(config.getType())
                && "pson".equals(config.getDevideStrategy())) {
            return textParent2SonSplit(splitEvent);
        }
        return commonSplit(splitEvent, kmData);
    }

    /**
     * Resolves the item type of the segmententity collection on the form's main entity; rows
     * created by the event and rows checked in checkResultType are compared against this type.
     */
    private static DynamicObjectType buildEntityType(String formId) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        DynamicCollectionProperty segmentEntity = (DynamicCollectionProperty) dataEntityType.getProperty("segmententity");
        return (DynamicObjectType) segmentEntity.getItemType();
    }

    private static boolean checkResultType(List<DynamicObject> splitResult, SplitEvent splitEvent) {
        return splitResult.stream().allMatch(res -> splitEvent.getSegmentEntityType().equals(res.getDataEntityType()));
    }

    /**
     * Maps each split result to a row whose seq is its list index, starting at 0. SplitResult
     * entries supply content, extended content and their own segment type, with blank types
     * defaulting to TEXT; any other object is stored as the segment text directly.
     */
    private static List<DynamicObject> commonSplit(SplitEvent splitEvent, DynamicObject kmdata) {
        ISplitterService splitter = buildSplitter(splitEvent.getSplitConfig(), kmdata);
        List<Object> splitRes = getSplitData(splitEvent, splitter);
        List<DynamicObject> dynamicObjectList = new ArrayList<>(splitRes.size());
        for (int i = 0; i < splitRes.size(); i++) {
            Object splitRe = splitRes.get(i);
            DynamicObject dynamicObject = splitEvent.createEntryDynamicObject();
            if (splitRe instanceof SplitResult) {
                SplitResult res = (SplitResult) splitRe;
                dynamicObject.set("segment_tag", res.getContent());
                dynamicObject.set("extendcontent_tag", res.getExtendContent());
                dynamicObject.set("segmenttype", StringUtils.isBlank(res.getSegmentType()) ? "TEXT" : res.getSegmentType());
                dynamicObject.set("seq", i);
            } else {
                dynamicObject.set("segment_tag", splitRe);
                dynamicObject.set("segmenttype", "TEXT");
                dynamicObject.set("seq", i);
            }
            dynamicObject.set("creatway", "1");
            dynamicObjectList.add(dynamicObject);
        }
        return dynamicObjectList;
    }

    /**
     * Splits twice. Parents come from the P splitter when divideWay is "paragraph"; otherwise the
     * whole content is one parent. Each parent is then split by the S splitter. Every child row
     * keeps its parent text in extendcontent_tag, and seq runs on across parents, so parents with
     * 3 and 2 children give seq 0 to 4.
     */
    private static List<DynamicObject> textParent2SonSplit(SplitEvent splitEvent) {
        SplitConfig splitConfig = splitEvent.getSplitConfig();
        ISplitterService pSplitter = buildParentOrSonTextSplitter(splitConfig, "P");

        final String devideWay = splitConfig.getDivideWay();

        List<Object> pSplitRes;
        if ("paragraph".equals(devideWay)) {
            pSplitRes = getSplitData(splitEvent, pSplitter);
        } else {
            pSplitRes = new ArrayList<>();
            pSplitRes.add(splitEvent.getContent());
        }

        List<DynamicObject> dynamicObjectList = new ArrayList<>(pSplitRes.size());
        ISplitterService sSplitter = buildParentOrSonTextSplitter(splitConfig, "S");
        int seq = 0;
        for (Object pSplitRe : pSplitRes) {
            // The shared event's content is overwritten so getSplitData splits this parent. After
            // the loop the event holds the last parent's text, and each parent result must be a
            // String for the cast.
            splitEvent.setContent((String) pSplitRe);
            List<Object> sSplitRes = getSplitData(splitEvent, sSplitter);
            for (Object sSplitRe : sSplitRes) {
                DynamicObject dynamicObject = splitEvent.createEntryDynamicObject();
                dynamicObject.set("segment_tag", sSplitRe);
                dynamicObject.set("extendcontent_tag", pSplitRe);
                dynamicObject.set("segmenttype", "TEXT");
                dynamicObject.set("seq", seq);
                dynamicObject.set("creatway", "1");
                dynamicObjectList.add(dynamicObject);
                seq++;
            }
        }
        return dynamicObjectList;
    }

    /**
     * Up to three attempts: the two-argument split, then the overload that also receives the
     * config, then, for every type except qa, a plain recursive text splitter built from the main
     * settings. A qa split that finds nothing therefore returns an empty list. The raw configured
     * chunk size is passed here even when it is 0.
     */
    private static List<Object> getSplitData(SplitEvent splitEvent, ISplitterService splitter) {
        List<Object> splitRes = splitter.split(splitEvent.getContent(), splitEvent.getSplitConfig().getChunkSize());

        if (splitRes.isEmpty()) {
            splitRes = splitter.split(splitEvent.getContent(), splitEvent.getSplitConfig().getChunkSize(), splitEvent.getSplitConfig());
        }

        // 如果特殊字符未解析到，则使用常规的方案解析
        String type = splitEvent.getSplitConfig().getType();
        if (splitRes.isEmpty() && !KMType.qa.getName().equals(type)) {
            splitRes = new TextSplitterServiceImpl(buildText(splitEvent.getSplitConfig())).split(splitEvent.getContent(), splitEvent.getSplitConfig().getChunkSize());
        }
        return splitRes;
    }

    /**
     * Chooses the built-in splitter by config type. For toc, a text splitter is wrapped together
     * with kmData; common or any unmatched type falls back to the plain text splitter.
     */
    private static ISplitterService buildSplitter(SplitConfig config, DynamicObject kmData) {
        if (KMType.kingscript.getName().equals(config.getType())) {
            return new KingScriptSplitterServiceImpl();
        } else if (KMType.java.getName().equals(config.getType())) {
            return new JavaCodeSplitterServiceImpl();
        } else if (KMType.qa.getName().equals(config.getType())) {
            return new QASplitterServiceImpl();
        } else if (KMType.excel.getName().equals(config.getType())) {
            return new ExcelSplitterServiceImpl();
        } else if (KMType.noun.getName().equals(config.getType())) {
            return new NounSplitterServiceImpl();
        } else {
            if (KMType.toc.getName().equals(config.getType())) {
                return new TOCSplitterServiceImpl(new TextSplitterServiceImpl(buildText(config)), kmData);
            }
            return new TextSplitterServiceImpl(buildText(config));
        }
    }

    private static ISplitterService buildParentOrSonTextSplitter(SplitConfig config, String type) {
        return new TextSplitterServiceImpl(buildText(config, type));
    }

    /**
     * Separators are comma-separated, so "\n\n,\n" yields two separators and a comma itself can
     * never be one. A blank setting is replaced by a newline and written back into the config, so
     * later reads of getSeparators see it.
     */
    private static RecursiveCharacterTextSplitter buildText(SplitConfig config) {
        RecursiveCharacterTextSplitter recursiveCharacterTextSplitter = new RecursiveCharacterTextSplitter();
        recursiveCharacterTextSplitter.setChunkSize((config.getChunkSize() != 0) ? config.getChunkSize() : DEFAULT_CHUNCK_SIZE);
        recursiveCharacterTextSplitter.setChunkOverlap(config.getChunkover());
        if (StringUtils.isBlank(config.getSeparators())) {
            config.setSeparators("\n");
        }
        recursiveCharacterTextSplitter.setSeparators(Arrays.asList(config.getSeparators().split(",")));
        recursiveCharacterTextSplitter.setKeepSeparator(config.isKeepSeparator());
        return recursiveCharacterTextSplitter;
    }

    /**
     * P and S builds use their own size and separator settings with overlap fixed at 0, and
     * default blank separators to a newline locally without changing the config. Any other type
     * repeats buildText(config), including its write-back.
     */
    private static RecursiveCharacterTextSplitter buildText(SplitConfig config, String type) {
        RecursiveCharacterTextSplitter recursiveCharacterTextSplitter = new RecursiveCharacterTextSplitter();
        if ("P".equals(type)) {
            recursiveCharacterTextSplitter.setChunkSize((config.getP_chunkSize() != 0) ? config.getP_chunkSize() : DEFAULT_CHUNCK_SIZE);
            recursiveCharacterTextSplitter.setChunkOverlap(0);
            String pSeparators = config.getP_separators();
            if (StringUtils.isBlank(pSeparators)) {
                pSeparators = "\n";
            }
            recursiveCharacterTextSplitter.setSeparators(Arrays.asList(pSeparators.split(",")));
            recursiveCharacterTextSplitter.setKeepSeparator(config.isP_keepSeparator());
        } else if ("S".equals(type)) {
            recursiveCharacterTextSplitter.setChunkSize((config.getS_chunkSize() != 0) ? config.getS_chunkSize() : DEFAULT_CHUNCK_SIZE);
            recursiveCharacterTextSplitter.setChunkOverlap(0);
            String sSeparators = config.getS_separators();
            if (StringUtils.isBlank(sSeparators)) {
                sSeparators = "\n";
            }
            recursiveCharacterTextSplitter.setSeparators(Arrays.asList(sSeparators.split(",")));
            recursiveCharacterTextSplitter.setKeepSeparator(config.isS_keepSeparator());
        } else {
            recursiveCharacterTextSplitter.setChunkSize((config.getChunkSize() != 0) ? config.getChunkSize() : DEFAULT_CHUNCK_SIZE);
            recursiveCharacterTextSplitter.setChunkOverlap(config.getChunkover());
            if (StringUtils.isBlank(config.getSeparators())) {
                config.setSeparators("\n");
            }
            recursiveCharacterTextSplitter.setSeparators(Arrays.asList(config.getSeparators().split(",")));
            recursiveCharacterTextSplitter.setKeepSeparator(config.isKeepSeparator());
        }
        return recursiveCharacterTextSplitter;
    }
}
