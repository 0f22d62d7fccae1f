/*
 * Declares text rotation and glyph orientation, each with a FormulaField override. Rotation
 * constants are 0, 90, 180 and 270 degrees; glyph orientation constants run from 0 to 4, and
 * setGlyphOrientation may throw IllegalArgumentException.
 */
package com.inet.report;

public interface TextProperties {
    int ROTATE_0 = 0;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    int GLYPH_DEFAULT = 0;
    int GLYPH_RIGHT = 1;
    int GLYPH_LEFT = 2;
    int GLYPH_DOWN = 3;
    int GLYPH_UP = 4;

    void setGlyphOrientation(int i) throws IllegalArgumentException;

    int getGlyphOrientation();

    void setTextRotation(int i);

    int getTextRotation();

    FormulaField getTextRotationFormula();

    void setTextRotationFormula(FormulaField formulaField);

    FormulaField getGlyphOrientationFormula();

    void setGlyphOrientationFormula(FormulaField formulaField);
}
