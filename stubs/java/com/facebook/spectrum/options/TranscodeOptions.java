// Stand-in for the Spectrum image library (not served by a registry here); what a transcode does.
package com.facebook.spectrum.options;

import com.facebook.spectrum.requirements.EncodeRequirement;
import com.facebook.spectrum.requirements.ResizeRequirement;

public class TranscodeOptions {
    public final EncodeRequirement encode;
    public final ResizeRequirement resize;

    private TranscodeOptions(EncodeRequirement encode, ResizeRequirement resize) {
        this.encode = encode;
        this.resize = resize;
    }

    public static Builder Builder(EncodeRequirement encode) {
        return new Builder(encode);
    }

    /**
     * Holds only encode and resize; the library's builder also takes options such as crop and
     * rotation.
     */
    public static class Builder {
        private final EncodeRequirement encode;
        private ResizeRequirement resize;

        private Builder(EncodeRequirement encode) {
            this.encode = encode;
        }

        public Builder resize(ResizeRequirement resize) {
            this.resize = resize;
            return this;
        }

        public TranscodeOptions build() {
            return new TranscodeOptions(encode, resize);
        }
    }
}
