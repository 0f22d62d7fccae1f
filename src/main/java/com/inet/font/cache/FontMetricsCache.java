package com.inet.font.cache;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Supplies FontMetrics objects for Java fonts. It's working like FontCache but it uses the java font objects for key.
 */
public class FontMetricsCache {

    private static final Map<Font, FontMetrics> metricsCache = new ConcurrentHashMap<>(128);

    /**
     * Get a font metrics object from the font metrics cache.
     *
     * @param font
     *            with style and size.
     * @return font metrics
     */
    public static final FontMetrics getFontMetrics(final Font font) {
        // A lock-free read first; the lock is taken only on a miss.
        FontMetrics metrics = metricsCache.get(font);
        if (metrics == null) {
            synchronized (metricsCache) {
                // Checked again under the lock so two threads missing at once create and store
                // only one metrics object.
                metrics = metricsCache.get(font);
                if (metrics == null) {
                    metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
                    metricsCache.put(font, metrics);
                }
            }
        }
        return metrics;
    }
}
