/*
 * Exposes a font's metrics as integer getters, such as ascent, descent, cap height and weight.
 */
package com.inet.font;

public interface FontMetricsInfo
{
    int getAscent();

    int getDescent();

    int getLeading2();

    int getFlags();

    int getCapHeight();

    int getXHeight();

    int getUnitsPerEm();
    
    int getRawMetric();
    
    int getWeight();
}
