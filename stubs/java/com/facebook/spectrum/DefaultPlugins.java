// Stand-in for the Spectrum image library (not served by a registry here); the JPEG codec of
// android.graphics is its one plug-in.
package com.facebook.spectrum;

public class DefaultPlugins {
    public static DefaultPlugins[] get() {
        return new DefaultPlugins[]{new DefaultPlugins()};
    }
}
