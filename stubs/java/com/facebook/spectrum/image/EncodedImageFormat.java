// Stand-in for the Spectrum image library (not served by a registry here); the output formats.
package com.facebook.spectrum.image;

public enum EncodedImageFormat {
    JPEG
}
