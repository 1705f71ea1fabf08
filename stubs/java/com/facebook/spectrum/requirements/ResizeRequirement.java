// Stand-in for the Spectrum image library (not served by a registry here); the size to fit into.
package com.facebook.spectrum.requirements;

public class ResizeRequirement {
    public final Mode mode;
    public final int targetSize;

    public ResizeRequirement(Mode mode, int targetSize) {
        this.mode = mode;
        this.targetSize = targetSize;
    }

    public enum Mode {
        EXACT_OR_SMALLER
    }
}
