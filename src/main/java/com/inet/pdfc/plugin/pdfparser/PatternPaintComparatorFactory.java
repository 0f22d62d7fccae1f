package com.inet.pdfc.plugin.pdfparser;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.forms.image.HSBImageComparator;
import com.inet.pdfc.plugin.interfaces.PaintComparatorFactory;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfview.pattern.PatternType1.AWTPaint;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Factory to create a comparator to compare the contents of to AWTPaint objects.
 */
@InternalApi
public class PatternPaintComparatorFactory implements PaintComparatorFactory<AWTPaint> {

    /**
     * Comparator used to compare the pattern paints to find duplicate patters.
     */
    private static class PaintComparator2 implements Comparator {

        /** A cache used to improve the performance. */
        private Map<AWTPaint, Map<AWTPaint, Boolean>> comparisonCache;

        /** The current profile used for comparison. */
        private IProfile profile;

        /**
         * A new instance to compare the two pattern paints.
         * 
         * @param profile
         *            the current profile used to compare the paints.
         */
        public PaintComparator2(IProfile profile) {
            // Weak keys let cached results drop out once a paint is no longer referenced
            // elsewhere, so the cache does not keep patterns alive.
            comparisonCache = new WeakHashMap<AWTPaint, Map<AWTPaint, Boolean>>();
            this.profile = profile;
        }

        /**
         * Compare two Paint objects for similarities.
         * 
         * @param paint1
         *            the first AWTPaint
         * @param paint2
         *            the second AWTPaint
         * @return zero if the rendered paints are equal, 1 if they differ. Returns -1 if at least one parameter is
         *         not an AWTPaint object.
         */
        public int comparePaints(Paint paint1, Paint paint2) {
            if (paint1 instanceof AWTPaint && paint2 instanceof AWTPaint) {
                AWTPaint awtPaint1 = (AWTPaint)paint1;
                AWTPaint awtPaint2 = (AWTPaint)paint2;

                // Check the cache for results between these paints
                Boolean cachedResult = getCachedResult(awtPaint1, awtPaint2);
                if (cachedResult != null) {
                    // A cached true means equal, reported as 0; false is reported as 1, so this
                    // never yields a negative value for two AWTPaints.
                    return cachedResult.booleanValue() ? 0 : 1;
                }

                // Render the first paint into an image
                Rectangle bounds = LocationUtils.getBounds(awtPaint1.getPatternSize());
                // The first image takes its size from LocationUtils.getBounds while the second
                // uses the pattern size directly; images of different sizes are left to the
                // HSBImageComparator.
                BufferedImage bufferImage1 = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D scratchGraphics = (Graphics2D)bufferImage1.getGraphics();
                // Clipping to the image keeps drawing inside the buffer bounds.
                scratchGraphics.setClip(0, 0, bounds.width, bounds.height);
                awtPaint1.draw(scratchGraphics);

                // Render the second paint into an image
                Rectangle bounds2 = awtPaint2.getPatternSize();
                BufferedImage bufferImage2 = new BufferedImage(bounds2.width, bounds2.height, BufferedImage.TYPE_INT_ARGB);
                scratchGraphics = (Graphics2D)bufferImage2.getGraphics();
                scratchGraphics.setClip(0, 0, bounds2.width, bounds2.height);
                awtPaint2.draw(scratchGraphics);

                // compare the paints
                double hsbEpsilon = profile.getDouble(PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE);
                // Tolerance and median filter come from the profile given at creation, so results
                // cached under one profile are reused only by this comparator.
                boolean useMedianFilter = profile.getBool(PDFCProperty.USE_PIXEL_MEDIUM_VALUE);
                HSBImageComparator comparator = new HSBImageComparator(hsbEpsilon, useMedianFilter);
                boolean equalResult = comparator.equals(bufferImage1, bufferImage2);

                // Add the comparison result to the cache
                cacheResult(awtPaint1, awtPaint2, equalResult);
                // The result is stored in both directions so a later call with swapped arguments
                // hits the cache.
                cacheResult(awtPaint2, awtPaint1, equalResult);
                // The result is only 0 or 1, not an ordering; it tells equal from different and is
                // not usable for sorting.
                return equalResult ? 0 : 1;
            } else {
                // A non AWTPaint argument gives -1, which also counts as not equal.
                return -1;
            }
        }

        /**
         * Returns a cached result for the given two pattern paints or null if there is no cache entry.
         */
        private synchronized Boolean getCachedResult(AWTPaint paint1, AWTPaint paint2) {
            // Cache access is synchronized because one comparator may be used from several
            // threads; the rendering between lookup and store is not, so two threads may compute
            // the same pair.
            Map<AWTPaint, Boolean> map = comparisonCache.get(paint1);
            if (map == null) {
                return null;
            } else {
                return map.get(paint2);
            }
        }

        /**
         * Saves a new cache entry for the given two pattern paints.
         */
        private synchronized void cacheResult(AWTPaint paint1, AWTPaint paint2, boolean result) {
            Map<AWTPaint, Boolean> map = comparisonCache.get(paint1);
            if (map == null) {
                map = new WeakHashMap<AWTPaint, Boolean>();
                comparisonCache.put(paint1, map);
            }
            map.put(paint2, result);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(Object o, Object o2) {
            // Arguments that are not Paint objects throw ClassCastException here.
            return comparePaints((Paint)o, (Paint)o2);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<AWTPaint> getComparableClass() {
        return AWTPaint.class;
    }

    /**
     * Return a new comparator to compare the pattern paints.
     */
    @Override
    public Comparator<Paint> createComparator(IProfile profile) {
        return new PaintComparator2(profile);
    }
}
