/*
 * Reads the text of every page of a PDF with PDFBox's PDFTextStripper. With OCR on, the base
 * class sends the file to the OCR service instead and the stream is not read.
 */
package kd.bos.gptas.kmbase.parser;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public class PDFParser extends AbstractParser {

    @Override
    public String parseText(InputStream in) throws IOException {
        try (PDDocument document = PDDocument.load(in)) {
            return new PDFTextStripper().getText(document);
        }
    }
}
