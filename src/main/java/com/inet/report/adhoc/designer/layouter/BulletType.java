package com.inet.report.adhoc.designer.layouter;

import javax.annotation.Nullable;

/**
 * The bullet types as an enumeration, ensuring there is only one object for each bullet type (singleton principle)
 */
public enum BulletType {

    /** The bullet is an disk **/
    DISK(0x00, "disk", false),

    /** The bullet is an square **/
    SQUARE(0x01, "square", false),

    /** The bullet is an circle **/
    CIRCLE(0x02, "circle", false),

    /**
     * Each list item is marked by an ascending decimal, beginning with "1". Example: 1 2 3 4 5 ...
     */
    NUMERIC(0x05, "1", true),

    /** Each list item is marked by Roman numerals in uppercase. Example: I II III IV V ... */
    U_ROMAN(0x06, "I", true),

    /** Each list item is marked by lowercase Roman numerals. Example: i ii iii iv v ... */
    L_ROMAN(0x07, "i", true),

    /** Each list item is marked by an English letter in uppercase. Begins with "A". Example: A B C D E ... */
    U_ALPHA(0x08, "A", true),

    /** Each list item is marked by an English letter in lowercase. Begins with "a". Example: a b c d e ... */
    L_ALPHA(0x09, "a", true);

    /**
     * Codes 0x00 to 0x02 are unnumbered and 0x05 to 0x09 are numbered. No constant has 3 or 4, so
     * fromCode returns the fallback for them.
     */
    private final int code;
    /**
     * The unnumbered types use list-style names. The numbered ones use the HTML ol type values
     * "1", "I", "i", "A" and "a".
     */
    private final String cssName;
    private final boolean numbered;

    private BulletType(int code, String cssName, boolean numbered) {
        this.code = code;
        this.cssName = cssName;
        this.numbered = numbered;
    }

    /**
     * Gets the code of this {@code BulletType}.
     *
     * @return the code of this {@code BulletType}.
     */
    public int getCode() {
        return code;
    }

    /**
     * Gets the name for this BulletType which can be used in a stylesheet.
     *
     * @return the name for this BulletType which can be used in a stylesheet.
     */
    public String getCssName() {
        return cssName;
    }

    /**
     * Returns true if the bullets of an numbered list are numbered.
     *
     * @return true if the bullets of an numbered list are numbered.
     */
    public boolean isNumbered() {
        return numbered;
    }

    /**
     * @param code the integer code for the bullet type.
     * @param fallbackValue if the specified code type was not found
     * @return the {@code BulletType}
     * @see #getCode()
     */
    public static @Nullable BulletType fromCode(int code, @Nullable BulletType fallbackValue) {
        // Linear scan over the eight constants. The fallback is returned unchanged and may be
        // null.
        for (BulletType bulletType : values()) {
            if (bulletType.getCode() == code) {
                return bulletType;
            }
        }
        return fallbackValue;
    }
}
