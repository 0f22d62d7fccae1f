package com.inet.pdfc.plugin.pdfparser;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.rendercache.BufferedGraphicsTexturePaint;
import com.inet.pdfc.generator.rendercache.DocumentCache;
import com.inet.pdfc.generator.rendercache.RenderCacheBufferedGraphics;
import com.inet.pdfc.plugin.interfaces.PaintConverterFactory;
import com.inet.pdfview.pattern.PatternType1.AWTPaint;

import java.awt.Paint;

/**
 * Factory to convert a pattern {@link Paint} to a paint optimized for the use in the Viewer.
 */
@InternalApi
public class PatternPaintConverterFactory implements PaintConverterFactory<AWTPaint> {

    private static class PatternPaintConverter implements PaintConverter {

        /**
         * Draws the pattern into a buffered graphics and wraps it in a texture paint.
         *
         * @param paint
         *            the pattern paint
         * @param cache
         *            the document cache
         * @return the replacement paint
         */
        public Paint convert(AWTPaint paint, DocumentCache cache) {
            // Drawing goes to a buffered graphics bound to the document cache instead of a raster,
            // so the pattern can be replayed later.
            RenderCacheBufferedGraphics graphics = new RenderCacheBufferedGraphics(cache);

            // Draw the pattern contents to the buffered graphics.
            paint.draw(graphics);

            // Return a new BufferedGraphicsTexturePaint that creates a TexturePaint on demand.
            return new BufferedGraphicsTexturePaint(graphics, (float)paint.getXStep(), (float)paint.getYStep(),
                                                    paint.getTransform(), 512, paint.hasImage());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Paint createReplacement(Paint paint, DocumentCache cache) {
            // Only AWTPaint instances may be passed; any other Paint throws ClassCastException.
            return convert((AWTPaint)paint, cache);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<AWTPaint> getConvertableClass() {
        return AWTPaint.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PaintConverter<AWTPaint> createConverter() {
        // A new stateless converter is returned per call.
        return new PatternPaintConverter();
    }

}
