/* FileParseFactory: a custom parser registered on the entity wins; ParseProxy cleans text exactly once. */
package kd.bos.gptas.kmbase.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.Plugin;
import kd.bos.gptas.TestSupport;
import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.entity.KMEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FileParseFactoryTest {
    private static final String DIRTY = "mail a@http://x.y\u200bb.com  end";

    /**
     * Minimal DocParser that reports file type TXT and returns "own" from parse; it is registered
     * below by its class name as an import plugin.
     */
    public static class OwnTxtParser implements DocParser {
        public void setEnableOCR(boolean enableOCR) {
        }

        public List<String> getChunks() {
            return List.of();
        }

        public String parse(InputStream in, String url, ParseListener listener) {
            return "own";
        }

        public void setSplitConfig(SplitConfig splitConfig) {
        }

        public SplitConfig getSplitConfig() {
            return null;
        }

        public String getFileType() {
            return "TXT";
        }
    }

    @BeforeEach
    void setUp() {
        TestSupport.reset();
    }

    @Test
    void customParserOnTheEntityWins() {
        // The plugin list belongs to cached entity metadata, so the finally block removes the
        // added entry to keep it out of later tests.
        List<Plugin> plugins = ((KMEntityType) EntityMetadataCache.getDataEntityType(ExcelParserTest.MD)).getImportPlugins();
        plugins.add(new Plugin(OwnTxtParser.class.getName()));
        try {
            // The custom parser comes back unwrapped for txt, while pdf still gets a ParseProxy,
            // so the registration takes over only its own file type.
            assertInstanceOf(OwnTxtParser.class, FileParseFactory.getParser("txt", ExcelParserTest.MD));
            assertInstanceOf(ParseProxy.class, FileParseFactory.getParser("pdf", ExcelParserTest.MD));
        } finally {
            plugins.remove(plugins.size() - 1);
        }
    }

    @Test
    void textIsCleanedOnceByTheProxyOrTheExcelParser() throws Exception {
        // Turns on email/url cleaning and special-symbol cleaning in config record 1503 and saves
        // it, so the parsers below read the new flags.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(1503L, "bos_knl_kmconfig");
        config.set("cleanemailurl", true);
        config.set("cleanspecsym", true);
        SaveServiceHelper.save(new DynamicObject[]{config});

        String text = FileParseFactory.getParser("txt", ExcelParserTest.MD)
                .parse(new ByteArrayInputStream(DIRTY.getBytes(StandardCharsets.UTF_8)), "a.txt", null);
        // The proxy's single cleaning pass gives exactly the cleaned text.
        assertEquals("mail a@b.com end", text);
        byte[] data = ExcelParserTest.workbook(new String[][]{{DIRTY}}, false);
        // The Excel parser cleans each cell itself and gives the same text in excel and common
        // modes.
        assertEquals(List.of(Map.of("A1", "mail a@b.com end")), JSON.parseArray(ExcelParserTest.parse("xlsx", data, "excel")));
        assertEquals("mail a@b.com end \n", ExcelParserTest.parse("xlsx", data, "common"));
    }
}
