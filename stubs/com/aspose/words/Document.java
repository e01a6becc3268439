/*
 * Stand-in for the Word engine's document. The stand-in cannot read Word files: the constructor
 * consumes the stream and throws, so the other members are never reached.
 */
package com.aspose.words;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Document {
    public Document(InputStream in) throws Exception {
        in.readAllBytes();
        throw new UnsupportedOperationException("The Word engine is not available in this stand-in.");
    }

    public int getPageCount() {
        throw new UnsupportedOperationException("The Word engine is not available in this stand-in.");
    }

    public Document extractPages(int startIndex, int count) {
        throw new UnsupportedOperationException("The Word engine is not available in this stand-in.");
    }

    public int getOriginalLoadFormat() {
        throw new UnsupportedOperationException("The Word engine is not available in this stand-in.");
    }

    public void save(OutputStream out, int format) throws IOException {
        throw new UnsupportedOperationException("The Word engine is not available in this stand-in.");
    }
}
