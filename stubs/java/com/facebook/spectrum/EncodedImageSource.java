// Stand-in for the Spectrum image library (not served by a registry here); the encoded image read.
package com.facebook.spectrum;

import java.io.InputStream;

public class EncodedImageSource {
    final InputStream stream;

    private EncodedImageSource(InputStream stream) {
        this.stream = stream;
    }

    public static EncodedImageSource from(InputStream stream) {
        return new EncodedImageSource(stream);
    }
}
