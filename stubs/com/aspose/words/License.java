/* Stand-in for the Word engine's licence: no licence is ever accepted, setLicense always throws. */
package com.aspose.words;

import java.io.InputStream;

public class License {
    public void setLicense(InputStream in) throws Exception {
        throw new IllegalStateException("Licence refused: the Word engine stand-in accepts no licence.");
    }
}
