/*
 * Caches one FontMetrics per Font in a static map shared by all threads, so repeated measurements
 * reuse a single toolkit lookup.
 */
package com.inet.font.cache;

import com.inet.annotations.InternalApi;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache for font metrics
 */
@InternalApi
public class AWTFontMetricsCache {

    private static final Map<Font, FontMetrics> metricsMap = new ConcurrentHashMap<>( 128 );

    /**
     * Get FontMetrics for font, cached
     * 
     * @param font a font
     * @return FontMetrics for the font
     */
    public static final FontMetrics getFontMetrics( Font font ) {
        // A lock-free read serves hits; on a miss, the lock plus a second lookup ensures only one
        // thread asks the toolkit for a font and stores its metrics.
        FontMetrics metrics = metricsMap.get( font );
        if (metrics == null) {
            synchronized( metricsMap ) {
                metrics = metricsMap.get( font );
                if (metrics == null) {
                    Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
                    metrics = defaultToolkit.getFontMetrics( font );
                    metricsMap.put( font, metrics );
                }
            }
        }
        return metrics;
    }
}
