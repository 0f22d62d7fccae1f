package com.inet.report;

/**
 * Orientation and rotation settings shared by text elements. Setters may reject values outside the
 * listed constants.
 */
public interface TextProperties {

    /**
     * Glyph orientation codes, 0 to 4. GLYPH_DEFAULT equals the value Text sets in its
     * constructor.
     */
    public static final int GLYPH_DEFAULT = 0;
    public static final int GLYPH_RIGHT = 1;
    public static final int GLYPH_LEFT = 2;
    public static final int GLYPH_DOWN = 3;
    public static final int GLYPH_UP = 4;

    /**
     * Rotation values are angles in degrees, limited to right angles. ROTATE_0 equals the default
     * of an int field, so a fresh Text reports no rotation.
     */
    public static final int ROTATE_0 = 0;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    /**
     * Set the text glyph orientation.
     * 
     * @param glyphOrientation the glyph orientation.
     *            <ul>
     *            <li>GLYPH_DEFAULT</li>
     *            <li>GLYPH_RIGHT</li>
     *            <li>GLYPH_LEFT</li>
     *            <li>GLYPH_DOWN</li>
     *            <li>GLYPH_UP</li>
     *            </ul>
     * @throws IllegalArgumentException if the value is not valid
     */
    public void setGlyphOrientation(int glyphOrientation) throws IllegalArgumentException;

    /**
     * Get the text glyph orientation.
     * 
     * @return the glyph orientation.
     *            <ul>
     *            <li>GLYPH_DEFAULT</li>
     *            <li>GLYPH_RIGHT</li>
     *            <li>GLYPH_LEFT</li>
     *            <li>GLYPH_DOWN</li>
     *            <li>GLYPH_UP</li>
     *            </ul>
     */
    public int getGlyphOrientation();

    /**
     * Set the text rotation.
     * 
     * @param degree the rotation angle in degree.
     *            <ul>
     *            <li>ROTATE_0</li>
     *            <li>ROTATE_90</li>
     *            <li>ROTATE_180</li>
     *            <li>ROTATE_270</li>
     *            </ul>
     */
    public void setTextRotation(int degree);

    /**
     * Get the text rotation.
     * 
     * @return the rotation angle in degree.
     *            <ul>
     *            <li>ROTATE_0</li>
     *            <li>ROTATE_90</li>
     *            <li>ROTATE_180</li>
     *            <li>ROTATE_270</li>
     *            </ul>
     */
    public int getTextRotation();

}
