// Stand-in for the Spectrum image library (not served by a registry here); decodes the source with
// BitmapFactory, scales it down (never up) to fit the resize requirement and writes it as JPEG at
// the asked quality.
package com.facebook.spectrum;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.spectrum.logging.SpectrumLogcatLogger;
import com.facebook.spectrum.options.TranscodeOptions;

public class Spectrum {
    private final SpectrumLogcatLogger logger;

    private Spectrum(SpectrumLogcatLogger logger) {
        this.logger = logger;
    }

    public static Spectrum make(SpectrumLogcatLogger logger, DefaultPlugins[] plugins) {
        return new Spectrum(logger);
    }

    public SpectrumResult transcode(EncodedImageSource source, EncodedImageSink sink,
                                    TranscodeOptions options, String callerContext) throws SpectrumException {
        Bitmap bitmap = BitmapFactory.decodeStream(source.stream);
        if (bitmap == null) throw new SpectrumException("Cannot decode the image for " + callerContext);
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (options.resize != null && Math.max(width, height) > options.resize.targetSize) {
            float scale = (float) options.resize.targetSize / Math.max(width, height);
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        }
        boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, options.encode.quality, sink.stream);
        logger.log(callerContext + ": " + width + "x" + height + " -> " + bitmap.getWidth() + "x"
                + bitmap.getHeight() + (written ? " written" : " failed"));
        return new SpectrumResult(written);
    }
}
