/*
 * Scales the metrics of a TrueType font, given in thousandths of the font size, to one size and
 * rounds them. The constructor fixes ascent, descent, leading and the italic skew, and the getters
 * only return those values. Text widths are sums of per-character widths, taken after bidi
 * reordering when the text holds right-to-left characters. Equality depends on size, style, name
 * and the wrapped font.
 */
package com.inet.font.layout;

import com.inet.font.CharWidthSource;
import com.inet.font.truetype.TrueTypeFont;
import com.inet.shared.bidi.BidiString;

/**
 * Font layout for TrueType fonts.
 */
public class TrueTypeLayoutFont extends AbstractFontLayout implements CharWidthSource {

    private final TrueTypeFont font;
    private final int ascent;
    private final int descent;
    private final int leading;

    /**
     * @param font the TrueType font
     * @param name string
     * @param fontFlags int
     * @param size font size
     */
    public TrueTypeLayoutFont(TrueTypeFont font, String name, int fontFlags, int size) {
        super(name, fontFlags, size);
        this.font = font;
        // Adding 500 before the integer division rounds to the nearest unit; for example, ascent
        // 905 at size 12 gives (10860 + 500) / 1000 = 11.
        this.ascent = (this.font.getAscent() * size + 500) / 1000;
        // The absolute value is used so that the descent is stored as a positive distance whatever
        // sign the font reports.
        this.descent = (Math.abs(this.font.getDescent()) * size + 500) / 1000;
        this.leading = (this.font.getCapHeight2() * size + 500) / 1000;

        double angle = this.font.getFont().getItalicAngle();
        // Only a negative angle sets a skew: half the scaled ascent times the angle in radians,
        // rounded up; for example, ascent 11 and angle -12 give 11 * 0.2094 / 2 = 1.15, so the
        // skew is 2.
        if (angle < 0) {
            int setX = (int)Math.ceil(ascent * Math.toRadians(-angle) / 2);
            setItalicSkew(setX);
        }
    }

    @Override
    public int charWidth(int ch) {
        // The scaled width is in thousandths of a unit, so it is rounded to the nearest whole unit
        // the same way as the metrics.
        return (font.getScaledWidth(ch, getSize(), getStyle()) + 500) / 1000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getAscent() {
        return ascent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getDescent() {
        return descent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getLeading() {
        return leading;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int textWidth(String s) {
        boolean rtlChars = BidiString.hasRightToLeftChars(s);
        StringBuffer sb = null;
        if (rtlChars) {
            sb = new StringBuffer();
            boolean isRight = true;
            // For right-to-left text the width is measured on the reordered string, with the
            // right-to-left direction fixed as true; the buffer receives whatever getOrderedString
            // writes into it.
            String bidiString = BidiString.getOrderedString(s, sb, isRight);
            s = bidiString;
        }
        int width = 0;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            // A high surrogate followed by another char is joined with it into one code point,
            // which is measured once; a lone high surrogate at the end is measured as a plain
            // char.
            if (Character.isHighSurrogate(ch) && i < len - 1) {
                i += 1;
                int plane = Character.toCodePoint(ch, s.charAt(i));
                width += charWidth(plane);

            } else {
                width += charWidth(ch);
            }
        }
        if (sb != null) {
            int len1 = sb.length();
            for (int i = 0; i < len1; i++) {
                char ch = sb.charAt(i);
                charWidth(ch);
            }
        }
        return width;
    }

    /**
     * @return flag
     */
    public boolean isEmbedded() {
        return font.isEmbedded();
    }

    /**
     * @return the font
     */
    public TrueTypeFont getFont() {
        return font;
    }

    @Override
    public boolean canDisplay(char ch) {
        return font.hasGlyph(ch);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof TrueTypeLayoutFont) {
            final TrueTypeLayoutFont that = (TrueTypeLayoutFont)obj;
            return that.getSize() == this.getSize() && that.getStyle() == this.getStyle() && that.getName().equals(this.getName()) && that.font.equals(this.font);
        }
        return false;
    }

    @Override
    public boolean isSymbolic() {
        return font.isSymbolic();
    }

    public int getUnitsPerEm() {
        return font.getFaceIndex();
    }

    public int stringWidthBidi(String text, boolean isRight) {
        boolean rtlChars = BidiString.hasRightToLeftChars(text);
        StringBuffer sb = null;
        if (rtlChars) {
            sb = new StringBuffer();
            String bidiString = BidiString.getOrderedString(text, sb, isRight);
            text = bidiString;
        }
        int width = 0;
        // Unlike textWidth, this loop has no surrogate handling, so each char of a pair is
        // measured on its own.
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }
        if (sb != null) {
            int len = sb.length();
            for (int i = 0; i < len; i++) {
                char ch = sb.charAt(i);
                charWidth(ch);
            }
        }
        return width;
    }

    /**
     * @param size font size
     * @return font
     */
    public TrueTypeLayoutFont withSize(int size) {
        // getStyle() is passed in as the fontFlags argument of the constructor.
        return new TrueTypeLayoutFont(getFont(), getName(), getStyle(), size);
    }

    @Override
    public int getWidth2(char ch) {
        // The width is taken at fixed size 20 and style 0, without the rounding that charWidth
        // applies.
        return font.getScaledWidth(ch, 20, 0);
    }
}
