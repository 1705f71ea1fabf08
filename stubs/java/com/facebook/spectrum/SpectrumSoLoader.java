// Stand-in for the Spectrum image library (not served by a registry here); the transcoding runs on
// android.graphics, so there is no native library to load.
package com.facebook.spectrum;

import android.content.Context;

public class SpectrumSoLoader {
    public static void init(Context context) {
    }
}
