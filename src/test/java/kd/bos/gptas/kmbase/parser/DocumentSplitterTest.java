/* Large document splitting, and DocumentSplitter's header probes, upload path and fallbacks. */
package kd.bos.gptas.kmbase.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.gptas.TestSupport;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentSplitterTest {
    /**
     * The temp folder is also the attachment root, so a relative url such as "src/big.pdf"
     * resolves to a file inside it.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() {
        TestSupport.reset();
        System.setProperty("attachment.dir", dir.toString());
    }

    @AfterEach
    void tearDown() {
        // Both properties are cleared so no test inherits another's attachment root or root path.
        System.clearProperty("attachment.dir");
        System.clearProperty("attachment.rootpath");
    }

    /**
     * Builds an in-memory PDF with the given number of blank pages.
     */
    private static byte[] pdf(int pages) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Writes the bytes under src in the temp folder and returns the relative url that
     * DocumentSplitter.create takes.
     */
    private String store(String name, byte[] data) throws Exception {
        Files.createDirectories(dir.resolve("src"));
        Files.write(dir.resolve("src").resolve(name), data);
        return "src/" + name;
    }

    private int pages(String url) throws Exception {
        try (PDDocument doc = PDDocument.load(new File(dir.toFile(), url))) {
            return doc.getNumberOfPages();
        }
    }

    @Test
    void pdfOverLimitIsCutIntoUploadedPartsRemovedOnClose() throws Exception {
        String url = store("big.pdf", pdf(5));
        DocumentSplitter splitter = DocumentSplitter.create(url, 2);
        List<String> parts = splitter.split();
        // Five pages with a limit of 2 give ceil(5 / 2) = 3 parts, of 2, 2 and 1 pages.
        assertEquals(3, parts.size());
        assertEquals(List.of(2, 2, 1), List.of(pages(parts.get(0)), pages(parts.get(1)), pages(parts.get(2))));
        // Closing deletes the uploaded parts but leaves the source file in place.
        splitter.close();
        for (String part : parts) {
            assertFalse(new File(dir.toFile(), part).exists());
        }
        assertTrue(new File(dir.toFile(), url).exists());
    }

    @Test
    void wordStopsAtTheLicenceCheck() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XWPFDocument doc = new XWPFDocument()) {
            doc.createParagraph().createRun().setText("x");
            doc.write(out);
        }
        String docx = store("a.docx", out.toByteArray());
        // For both a .docx and a .doc, create itself throws LinkageError, before split is ever
        // called.
        assertThrows(LinkageError.class, () -> DocumentSplitter.create(docx, 1));
        String doc = store("a.doc", new byte[]{(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0,
                (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1, 0, 0});
        assertThrows(LinkageError.class, () -> DocumentSplitter.create(doc, 1));
    }

    @Test
    void headerProbesAndTempFileSource() throws Exception {
        // A file that is neither PDF nor Word, and a url with no file behind it, both give null
        // instead of a splitter.
        assertNull(DocumentSplitter.create(store("a.txt", "plain text file".getBytes()), 1));
        assertNull(DocumentSplitter.create("src/missing.pdf", 1));
        // The source may also be a temp file cache url; two pages with a limit of 1 give two
        // parts.
        String tempUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl("t.pdf", pdf(2), 60);
        assertEquals(2, DocumentSplitter.create(tempUrl, 1).split().size());
    }

    @Test
    void uploadPathUsesRootTenantAccountAndDay() throws Exception {
        System.setProperty("attachment.rootpath", "files/");
        List<String> parts = DocumentSplitter.create(store("b.pdf", pdf(2)), 1).split();
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        for (String part : parts) {
            // Each part url is "/" plus the root path, the tenant and account segments t1 and a1,
            // today's date as yyyyMMdd, and a name of the form DocuemtSplitter_<n>_<n>.pdf.
            assertTrue(part.matches("/files/t1/a1/" + day + "/DocuemtSplitter_\\d+_\\d+\\.pdf"), part);
        }
    }

    @Test
    void fallsBackToTheOriginalWhenNothingToSplitOrUploadFails() throws Exception {
        String url = store("c.pdf", pdf(2));
        DocumentSplitter fits = DocumentSplitter.create(url, 2);
        // Two pages within a limit of 2 need no split, so split returns the source url itself and
        // close leaves the file alone.
        assertEquals(List.of(url), fits.split());
        fits.close();
        assertTrue(new File(dir.toFile(), url).exists());

        // A plain file named blocker, set as the root path, makes the upload fail; split then
        // falls back to the source url, and close again keeps the file.
        Files.write(dir.resolve("blocker"), new byte[1]);
        System.setProperty("attachment.rootpath", "blocker");
        DocumentSplitter failing = DocumentSplitter.create(url, 1);
        assertEquals(List.of(url), failing.split());
        failing.close();
        assertTrue(new File(dir.toFile(), url).exists());
    }
}
