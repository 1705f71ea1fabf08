// Stand-in for the Spectrum image library (not served by a registry here); output format and quality.
package com.facebook.spectrum.requirements;

import com.facebook.spectrum.image.EncodedImageFormat;

public class EncodeRequirement {
    public final EncodedImageFormat format;
    public final int quality;

    public EncodeRequirement(EncodedImageFormat format, int quality) {
        this.format = format;
        this.quality = quality;
    }
}
