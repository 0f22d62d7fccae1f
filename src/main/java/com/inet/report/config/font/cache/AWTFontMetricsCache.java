package com.inet.report.config.font.cache;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caching routines for the AWT-FontMetrics class.
 * 
 */
public class AWTFontMetricsCache
{
    /**
     * Keyed by Font equality; entries are never removed.
     */
    private final static Map<Font, FontMetrics> METRICS;
    
    static 
    {
        METRICS = new ConcurrentHashMap<Font, FontMetrics>(128);
    }
    
    /**
     * Retrieves a FontMetrics instance from cache and if it isn't already cached, the FontMetrics instance is created if needed and then cached for further requests.
     * 
     * @param font the font for which we need a FontMetrics information object.
     * @return the font metrics instance. 
     */
    public static final FontMetrics getFontMetrics( Font font )
    {
        // The first read takes no lock; the second read inside the lock keeps two threads from
        // both creating metrics for the same font.
        FontMetrics fm = METRICS.get( font );
        if ( fm == null )
        {
            synchronized( METRICS )
            {
                fm = METRICS.get( font );
                if ( fm == null )
                {
                    fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
                    METRICS.put( font, fm );
                }
            }
        }
        return fm;
    }

}
