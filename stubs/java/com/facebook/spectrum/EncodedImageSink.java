// Stand-in for the Spectrum image library (not served by a registry here); where the encoded image
// is written.
package com.facebook.spectrum;

import java.io.OutputStream;

public class EncodedImageSink {
    final OutputStream stream;

    private EncodedImageSink(OutputStream stream) {
        this.stream = stream;
    }

    public static EncodedImageSink from(OutputStream stream) {
        return new EncodedImageSink(stream);
    }
}
