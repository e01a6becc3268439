/*
 * Cuts a PDF, loaded with PDFBox, into parts of at most getSplitPages() pages, each returned as
 * its own input stream; a PDF that fits in one part is handed back as it came. Mirrors
 * WordDocumentSplitter.
 */
package kd.bos.gptas.kmbase.parser;

import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;

class PDFDocumentSplitter extends DocumentSplitter {

    private static final Log logger = LogFactory.getLog(PDFDocumentSplitter.class);

    public PDFDocumentSplitter(String url, PushbackInputStream inputStream, int splitPages) {
        super(url, inputStream, splitPages);
    }

    @Override
    protected List<InputStream> doSplit(PushbackInputStream inputStream) throws Exception {
        try (PDDocument sourceDoc = PDDocument.load(inputStream)) {
            int pageCount = sourceDoc.getNumberOfPages();
            logger.info("PDFDocumentSplitter pageCount:{}", pageCount);
            if (pageCount <= getSplitPages()) {
                return Collections.singletonList(inputStream);
            }
            Splitter splitter = new Splitter();
            splitter.setSplitAtPage(getSplitPages());
            List<InputStream> list = new ArrayList<>(16);
            // Each part is saved while the source is still open, since parts share its resources.
            for (PDDocument part : splitter.split(sourceDoc)) {
                try (PDDocument doc = part) {
                    MyByteArrayOutputStream out = new MyByteArrayOutputStream();
                    doc.save(out);
                    list.add(out.newInputStream());
                }
            }
            logger.info("PDFDocumentSplitter split result:{} pcs.", list.size());
            return list;
        }
    }

    @Override
    protected String getFileType() {
        return "pdf";
    }
}
