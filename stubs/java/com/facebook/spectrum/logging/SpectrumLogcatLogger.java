// Stand-in for the Spectrum image library (not served by a registry here); logs each transcode to
// logcat at the given priority.
package com.facebook.spectrum.logging;

import android.util.Log;

public class SpectrumLogcatLogger {
    private final int level;

    public SpectrumLogcatLogger(int level) {
        this.level = level;
    }

    public void log(String message) {
        Log.println(level, "Spectrum", message);
    }
}
