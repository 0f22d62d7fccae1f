package com.inet.pdfc.normalizers;

import com.inet.pdfc.normalizers.chart.ChartNormalizer;
import com.inet.pdfc.normalizers.clip.ClipNormalizer;
import com.inet.pdfc.normalizers.margin.MarginNormalizer;

/**
 * All normalizers known by PDF Comparer.
 */
public enum NormalizerType {

    /**
     * Normalize outside of specified areas, i.e. in addition to normalize heights, width and position will be
     * changed, making this well suited for cutting off big page margins
     **/
    NORMALIZER_CLIP(ClipNormalizer.class),

    /**
     * Normalize only the margins
     **/
    NORMALIZER_MARGIN(MarginNormalizer.class),

    /**
     * Normalize charts
     */
    CHART_REMOVAL(ChartNormalizer.class),

    /**
     * Normalize header and footer, i.e. anything except a text rectangle
     **/
    HEADER_FOOTER(null),

    /**
     * Remove white page elements
     **/
    INVISIBLE_ELEMENTS(null),

    /**
     * Unicode normalization, e.g. for ignoring differences in ü or ä
     **/
    UNICODE_NORMALIZE(null),

    /**
     * A user defined regular expression normalizer
     * <p>
     * You must add a regular expression and replacement text to the configuration for each regular expression normalizer.
     * Information about the regular expression syntax can be found here: {@link java.util.regex.Pattern}
     * </p>
     */
    REGEXP(null),

    /**
     * Comparing multi column PDFs using words order corrections in text lines
     **/
    MULTI_COLUMN(null);

    /**
     * Holds the implementing class; it is null for every type that names no class here, so callers
     * of getClazz must handle null.
     */
    private final Class<? extends Normalizer> clazz;

    private NormalizerType(Class<? extends Normalizer> class1) {
        clazz = class1;
    }

    /**
     * Package-private so only code in this package resolves a type to its implementation; may
     * return null.
     */
    Class<? extends Normalizer> getClazz() {
        return clazz;
    }
}
