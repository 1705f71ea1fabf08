// Stand-in for the Spectrum image library (not served by a registry here); the outcome of a transcode.
package com.facebook.spectrum;

public class SpectrumResult {
    private final boolean successful;

    SpectrumResult(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
