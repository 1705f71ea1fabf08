// Stand-in for the Spectrum image library (not served by a registry here); a failed transcode.
package com.facebook.spectrum;

public class SpectrumException extends Exception {
    public SpectrumException(String message) {
        super(message);
    }
}
