package com.inet.report.renderer.od;

/**
 * Object with final values needed for rendering an open document...
 */
public final class OdConstants {

    /**
     * Prefix of styles only for numbers written in cell.
     */
    public static final String VALUE_STYLE_PREFIX = "N";

    /**
     * Suffix for a number/currency style for a positive value.
     */
    public static final String POSITIVE_VALUE_STYLE_SUFFFIX = "PO";

    /**
     * Suffix for a number/currency style for a null value.
     */
    public static final String NULL_VALUE_STYLE_SUFFFIX = "NU";

    /**
     * Unit 'centimeter'.
     */
    public static final String METRIC_UNIT = "cm";

    /**
     * Unit 'percent'.
     */
    public static final String PERCENT_UNIT = "%";

    /**
     * Unit 'point'.
     */
    public static final String POINT_UNIT = "pt";

    /**
     * Default cell sizes in twips, in case column or row size is not defined.
     */
    public static final int DEFAULT_CELL_HEIGHT = 257;
    /**
     * Five times the default height; both values are in twips.
     */
    public static final int DEFAULT_CELL_WIDTH = 1285;

    /**
     * Bullet sign '1'.
     */
    public static final String DISK_BULLET = "\u25CF";

    /**
     * Bullet sign '2'.
     */
    public static final String CIRCLE_BULLET = "\u25CB";

    /**
     * Bullet sign '3'.
     */
    public static final String SQUARE_BULLET = "\u25A0";

    /**
     * Unicode whitespace em space.
     */
    public static final String EM_SPACE = "\u2003";

    /**
     * Predefined style for annotation.
     */
    public static final String ANNOTATION_GRAPHIC_STYLE = "an_gr1";
    /**
     * These two names are also the style IDs written by ContentFile when annotation styles are
     * enabled.
     */
    public static final String ANNOTATION_TEXT_STYLE = "an_p1"; // the text style name
}
