package com.inet.graphics.buffered;

import com.inet.annotations.InternalApi;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * Provides the font metrics for fonts.
 */
@InternalApi
public interface FontMetricsProvider {

    /**
     * Gets the FontMetrics object for the specified font in this graphics context.
     * 
     * @param font the specified font.
     * @return the font metrics for the specified font in this graphics context.
     */
    public FontMetrics getFontMetrics(Font font);

}
