/*
 * Turns report layout values into CSS declarations and writes them as bytes to a BinaryWriter.
 * Each declaration has the form "name:value;" followed by a line break. Lengths arrive in twips
 * and become pixels or points, and colors arrive as packed ints that become hex or rgba() strings.
 * Callers pass in border, paragraph, font, cell and image settings, and one writer method per
 * concern emits the matching declarations. Rotated boxes first snap the raw angle to a quarter
 * turn, then adjust size and origin so that a CSS rotation about the box center lands in the right
 * place.
 */
package com.inet.report.renderer.html;

import com.inet.report.BaseUtils;
import com.inet.report.layout.FontStyleKey;
import com.inet.report.layout.LayoutFont;
import com.inet.report.renderer.doc.BorderFormat;
import com.inet.report.renderer.doc.CacheKey;
import com.inet.report.renderer.doc.ImageParams;
import com.inet.report.renderer.doc.ParagraphFormat;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.ColorUtil;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Holds no per-instance state, so one instance can serve any number of writers; the instance
 * methods differ from the static ones only in how they are called.
 */
public class HtmlStyleWriter {
    /**
     * Conversion factors for twip input: 20 twips make one point and 15 twips make one pixel, so
     * 300 twips become 15pt or 20px.
     */
    private static double TWIPS_PER_POINT = 20.0;
    private static double TWIPS_PER_PIXEL = 15.0;
    private static final int ALIGN_DEFAULT = 0;
    /**
     * Unit suffixes and the '%' byte are appended after numbers, so each is held as a byte array
     * or a single byte rather than being re-encoded on every call.
     */
    private static final byte[] PX_BYTES = BaseUtils.getBytes("px");
    private static final byte[] PT_BYTES = BaseUtils.getBytes("pt");
    private static final byte PROCENT = 37;
    /**
     * Default shadow geometry in twips; at 15 twips per pixel these work out to 3px offsets and a
     * 7px blur.
     */
    private static final int SHADOW_OFFSET_X = 45;
    private static final int SHADOW_OFFSET_Y = 45;
    private static final int BLUR_RADIUS = 105;
    /**
     * Indexed by the border style code; code 0 maps to "none" and is never written, because
     * writeBorder skips it.
     */
    private static final String[] BORDER_STYLES = {"none", "solid", "dashed", "dotted", "double"};
    /**
     * Indexed by the paragraph alignment code; code 0 (ALIGN_DEFAULT) writes no text-align, so the
     * browser default applies.
     */
    private static final String[] TEXT_ALIGNS = {"none", "left", "center", "right", "justify"};

    /**
     * Reads every border setting first, then writes only the ones that differ from "unset". A
     * style of 0 or a code past the table is skipped, a color of -1 means no color, and a width or
     * rounding of 0 is omitted.
     */
    public void writeBorder(BorderFormat borderProvider, BinaryWriter writer) {
        int leftS = borderProvider.getLeftStyle();
        int rightS = borderProvider.getRightStyle();
        int topS = borderProvider.getTopStyle();
        int bottomS = borderProvider.getBottomStyle();
        int lineColor = borderProvider.getBorderColor();
        int backColor = borderProvider.getBackColor();
        int lineWidth = borderProvider.getLineWidth();
        int round = borderProvider.getRounding();
        boolean shadow = borderProvider.isBorderVisible();
        if (leftS != 0 && leftS < BORDER_STYLES.length) {
            writeCssProperty("border-left-style", BORDER_STYLES[leftS], writer);
        }
        if (rightS != 0 && rightS < BORDER_STYLES.length) {
            writeCssProperty("border-right-style", BORDER_STYLES[rightS], writer);
        }
        if (topS != 0 && topS < BORDER_STYLES.length) {
            writeCssProperty("border-top-style", BORDER_STYLES[topS], writer);
        }
        if (bottomS != 0 && bottomS < BORDER_STYLES.length) {
            writeCssProperty("border-bottom-style", BORDER_STYLES[bottomS], writer);
        }
        if (lineColor != -1) {
            writeCssProperty("border-color", toHexColor(lineColor), writer);
        }
        if (backColor != -1) {
            writeCssProperty("background-color", toHexColor(backColor), writer);
        }
        if (lineWidth != 0) {
            // Twips become pixels with two decimals, so a width of 30 twips is written as 2px.
            writeLengthProperty(writer, "border-width", lineWidth, 2, true);
        }
        if (round != 0) {
            // The radius is written three times, with two vendor prefixes and the standard name,
            // so that browsers reading either form pick it up.
            writeLengthProperty(writer, "-moz-border-radius", round, 2, true);
            writeLengthProperty(writer, "-webkit-border-radius", round, 2, true);
            writeLengthProperty(writer, "border-radius", round, 2, true);
        }
        // The shadow is switched on by isBorderVisible and takes its color from the line color,
        // written once as rgba() for the box-shadow forms and once as hex for the filter.
        if (shadow) {
            int shadowOffsetX = 45;
            int shadowOffsetY = 45;
            int blurrRadius = 105;
            String shadowColorS = toRgbaColor(lineColor);
            writeShadow("-moz-box-shadow", shadowOffsetX, shadowOffsetY, blurrRadius, shadowColorS, writer);
            writeShadow("-webkit-box-shadow", shadowOffsetX, shadowOffsetY, blurrRadius, shadowColorS, writer);
            // The attribute text already contains "filter: progid", so writeCssProperty's ':'
            // joins it to the value and yields "filter:
            // progid:DXImageTransform.Microsoft.Shadow(...);".
            writeCssProperty("filter: progid", "DXImageTransform.Microsoft.Shadow(color=" + toHexColor(lineColor) + "," + "direction=135)", writer);
        }
    }

    /**
     * Box dimensions are in twips and are rounded to whole pixels by toPixels. The height is
     * written as min-height, so the cell can grow to fit its content while the width stays fixed.
     */
    static void writeCellSize(CellBox box, BinaryWriter writer) {
        final int height = toPixels(box.getHeight());
        final int width = toPixels(box.getWidth());
        final int backColor = box.getBackColor();
        writeLengthValue("min-height", height, true, writer);
        writeLengthValue("width", width, true, writer);
        if (backColor != -1) {
            writeCssProperty("background-color", toHexColor(backColor), writer);
        }
    }

    /**
     * The rotation is read from getColorDepth. Any nonzero value is snapped by normalizeRotation,
     * and a snapped 0 writes nothing at all. An unrotated image instead gets a plain size, where
     * transparency selects between min-height and a clipped fixed height.
     */
    static void writeSizedBox(ImageParams p, BinaryWriter tw) {
        final int width = p.getWidth();
        final int height = p.getHeight();
        final int rotationAngle = p.getColorDepth();
        final int mw = p.getMarginLeft() + p.getMarginRight();
        final int mh = p.getMarginTop() + p.getMarginBottom();
        if (rotationAngle != 0) {
            int rotation = normalizeRotation(rotationAngle);
            if (rotation != 0) {
                writeRotatedPosition(width, height, rotation, tw, width + mw, height + mh);
            }
        } else {
            writeRotatedSize(width, height, tw, p.isTransparent());
        }
    }

    /**
     * Writes left and margin-top from getSourceId and getSourceSlot. For a rotated box the origin
     * is first shifted by writeRotatedOffset so that the rotated image keeps its intended
     * position.
     */
    static void writePositionedBox(CacheKey key, BinaryWriter writer) {
        final int left = key.getSourceId();
        final int top = key.getSourceSlot();
        final int rawRotation = key.getColorDepth();
        final int rotation = rawRotation != 0 ? normalizeRotation(rawRotation) : 0;
        if (rotation != 0) {
            final int width = key.getWidth();
            final int height = key.getHeight();
            final int mw = width + (key.getMarginLeft() + key.getMarginRight());
            final int mh = height + (key.getMarginTop() + key.getMarginBottom());
            writeRotatedOffset(left, top, width, height, rotation, writer, mw, mh);
        } else {
            writeOrigin(left, top, writer);
        }
    }

    /**
     * Compensates the size to work with the HTML rotated box.
     * @param width image width
     * @param height image height
     * @param rotation rotation of the box in degrees (90, 180, 270 degrees)
     * @param writer Print device
     * @param mw margin width
     * @param finalHeight margin height
     */
    private static void writeRotatedPosition(int width, int height, int rotation, BinaryWriter writer, int mw, int finalHeight) {
        // Quarter turns swap width and height, and a half turn keeps them. Only width and height
        // reach writeRotatedSize, always with transparent false, so the result is a fixed, clipped
        // size.
        int finalWidth;
        switch (rotation) {
            case 90:
                //NO break

            case 270:
                finalWidth = height;
                finalHeight = width;
                break;
            case 180:
                finalWidth = width;
                finalHeight = height;
                break;
            // normalizeRotation returns only 0, 90, 180 or 270, and writeSizedBox skips 0, so this
            // branch is not reached from that caller.
            default:
                throw new IllegalArgumentException("rotation on " + rotation + " degrees is not implemented.");
        }
        writeRotatedSize(finalWidth, finalHeight, writer, false);
    }

    /**
     * Compensates the origin to work with the HTML rotated box.
     * @param left x coordinate of the box
     * @param top y coordinate of the box
     * @param width image width
     * @param height image height
     * @param rotation rotation of the box in degrees (90, 180, 270 degrees)
     * @param writer Print device
     * @param mw margin width
     * @param finalHeight margin height
     */
    private static void writeRotatedOffset(int left, int top, int width, int height, int rotation, BinaryWriter writer, int mw, int finalHeight) {
        int x, y;
        switch (rotation) {
            case 90:
                //NO break
            case 270:
                // The box is moved by half the difference between its margin-inclusive width and
                // height. For a 200 by 100 twip box with no margins, the difference is 100, so x
                // grows by 50 and y shrinks by 50.
                x = left + ((mw - finalHeight) / 2);
                y = top - ((mw - finalHeight) / 2);
                break;
            case 180:
                x = left;
                y = top;
                break;
            default:
                throw new IllegalArgumentException("rotation on " + rotation + " degrees is not implemented.");
        }
        writeOrigin(x, y, writer);
    }

    /**
     * Writes "attribute:value;" and then a newline, with the value copied exactly as given; 58 and
     * 59 are the ASCII codes for ':' and ';'.
     */
    private static void writeCssProperty(final String attribute, String value, BinaryWriter writer) {
        writer.writeString(attribute);
        writer.write(58); //:
        writer.writeString(value);
        writer.write(59); //;
        StyleSheetInstaller.newLine(writer);
    }

    /**
     * Produces "#RRGGBB" for an opaque color and "#AARRGGBB" otherwise, with alpha placed first.
     * For example, r=255, g=0, b=128 with alpha 255 gives "#FF0080".
     */
    private static String toHexColor(int rgba) {
        final int a = ColorUtil.getAlpha(rgba);
        final int b = ColorUtil.getBlue(rgba);
        final int g = ColorUtil.getGreen(rgba);
        final int r = ColorUtil.getRed(rgba);
        final StringBuilder builder = new StringBuilder(7);
        builder.append('#');
        if (a != 255) {
            appendHexPair(a, builder);
        }
        appendHexPair(r, builder);
        appendHexPair(g, builder);
        appendHexPair(b, builder);
        return builder.toString();
    }

    /**
     * Splits one channel into its high and low nibbles, so 200 becomes 'C' followed by '8'. A
     * value above 255 is written as "00".
     */
    private static void appendHexPair(int color, StringBuilder builder) {
        if (color > 255) {
            builder.append("00");
        } else {
            int b0 = (color >> 4) & 0xf;
            int b1 = color & 0xf;
            appendHexDigit(b0, builder);
            appendHexDigit(b1, builder);
        }
    }

    /**
     * Digits 10 to 15 map to the uppercase letters 'A' to 'F'.
     */
    private static void appendHexDigit(int i, StringBuilder builder) {
        if (i < 10) {
            builder.append((char) ('0' + i));
        } else {
            builder.append((char) (i + 'A' - 10));
        }
    }

    /**
     * Writes "type:" followed by the twip value converted to px or pt with the given number of
     * decimals, then ";" and a newline.
     */
    static void writeLengthProperty(BinaryWriter writer, String type, int value, int decimals, boolean usePixels) {
        writer.writeString(type);
        writer.write(58);
        writeTwips(value, decimals, usePixels, writer);
        writer.write(59);
        StyleSheetInstaller.newLine(writer);
    }

    /**
     * Unlike writeLengthProperty, the value is written unchanged as an integer; it is expected to
     * be in pixels already, and with usePixels false it carries no unit at all.
     */
    static void writeLengthValue(String type, int value, boolean usePixels, BinaryWriter writer) {
        writer.writeString(type);
        writer.write(58);
        writer.writeInt(value);
        if (usePixels) {
            writer.write(PX_BYTES);
        }
        writer.write(59);
        StyleSheetInstaller.newLine(writer);
    }

    /**
     * Divides by 15 for pixels or by 20 for points, so 240 twips become 16px or 12pt, and then
     * writes the matching unit.
     */
    private static void writeTwips(int twips, int digits, boolean usePixels, BinaryWriter writer) {
        final double size;
        if (usePixels) {
            size = twips / TWIPS_PER_PIXEL;
        } else {
            size = twips / TWIPS_PER_POINT;
        }
        writer.writeDouble(size, digits, true);
        writer.write(usePixels ? PX_BYTES : PT_BYTES);
    }

    /**
     * The fraction is scaled by 100 and cut to an int, so 1.5 becomes "150%" and 0.999 becomes
     * "99%".
     */
    void writePercentProperty(BinaryWriter writer, String p, double value) {
        writer.write(BaseUtils.getBytes(p));
        writer.write(58);
        writer.writeInt((int) (value * 100));
        writer.write(PROCENT);
        writer.write(59);
        StyleSheetInstaller.newLine(writer);
    }

    /**
     * Writes "type: x y blur color;" where each length is converted to whole pixels with no
     * decimals, and each part is preceded by a space (32).
     */
    private void writeShadow(String type, int x, int y, int blurrRadius, String rgbaColor, BinaryWriter writer) {
        writer.write(BaseUtils.getBytes(type));
        writer.write(58);
        writer.write(32);
        writeTwips(x, 0, true, writer);
        writer.write(32);
        writeTwips(y, 0, true, writer);
        writer.write(32);
        writeTwips(blurrRadius, 0, true, writer);
        writer.write(32);
        writer.write(BaseUtils.getBytes(rgbaColor));
        writer.write(59);
        StyleSheetInstaller.newLine(writer);
    }

    /**
     * Returns the CSS rgba notation of the given color.
     * @param rgba color value
     * @return the rgba(r,g,b,alpha) as string, alpha as a fraction of 1
     */
    private static String toRgbaColor(int rgba) {
        final int a = ColorUtil.getAlpha(rgba);
        final int b = ColorUtil.getBlue(rgba);
        final int g = ColorUtil.getGreen(rgba);
        final int r = ColorUtil.getRed(rgba);
        final StringBuilder builder = new StringBuilder();
        builder.append("rgba(");
        builder.append(String.valueOf(r));
        builder.append(',');
        builder.append(String.valueOf(g));
        builder.append(',');
        builder.append(String.valueOf(b));
        builder.append(',');
        // Alpha is written as a fraction of 1 with at most two decimals, so 128 becomes 0.5.
        // Locale.US keeps '.' as the decimal separator no matter what the JVM locale is.
        float alpha = ((float) a) / 255f;
        final NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(2);
        builder.append(String.valueOf(nf.format(alpha)));
        builder.append(')');
        return builder.toString();
    }

    /**
     * Each indent is written only when it is nonzero, as pixels with one decimal. Line spacing
     * type 1 is relative and is doubled before being written as a percentage, so 0.5 gives 100%;
     * type 2 is an absolute twip value written in pixels, and any other type writes nothing.
     */
    void writeParagraphFormat(ParagraphFormat pf, BinaryWriter writer) {
        int altitude = pf.getFirstLineIndent();
        if (altitude != 0) {
            writeLengthProperty(writer, "text-indent", altitude, 1, true);
        }
        altitude = pf.getLeftIndent();
        if (altitude != 0) {
            writeLengthProperty(writer, "padding-left", altitude, 1, true);
        }
        altitude = pf.getRightIndent();
        if (altitude != 0) {
            writeLengthProperty(writer, "padding-right", altitude, 1, true);
        }
        int type = pf.getLineSpacingType();
        switch (type) {
            case 1:
                writePercentProperty(writer, "line-height", pf.getLineSpacingRelative() * 2.0);
                break;
            case 2:
                writeLengthProperty(writer, "line-height", pf.getLineSpacingAbsolute(), 2, true);
                break;
            default:
                break;
        }
        type = pf.getAlignment();
        if (type != ALIGN_DEFAULT) {
            writeCssProperty("text-align", TEXT_ALIGNS[type], writer);
        }
    }

    /**
     * The font size is in twips and is written in points, so 240 becomes 12pt. Style flags each
     * add their own declaration, and when both strikethrough and underline are set, two
     * text-decoration lines are written with underline last.
     */
    void writeFont(FontStyleKey key, BinaryWriter writer) {
        LayoutFont font = key.getFont();
        writeCssProperty("font-family", font.getName(), writer);
        writeLengthProperty(writer, "font-size", font.getSize(), 1, false);
        if (key.isBold()) {
            writeCssProperty("font-weight", "bold", writer);
        }
        if (key.isItalic()) {
            writeCssProperty("font-style", "italic", writer);
        }
        if (key.isStrikethrough()) {
            writeCssProperty("text-decoration", "line-through", writer);
        }
        if (key.isUnderline()) {
            writeCssProperty("text-decoration", "underline", writer);
        }
    }

    /**
     *
     * @param rawRotation the rotation in degrees
     * @return the given rotation if it is 90, 180 or 270 degrees, else the nearest multiple of 90 degrees
     */
    private static int normalizeRotation(final int rawRotation) {
        // Only exact quarter turns are returned unchanged; any other angle is logged when warnings
        // are enabled and then snapped.
        if (rawRotation == 90 || rawRotation == 180 || rawRotation == 270) {
            return rawRotation;
        }
        final int rotation;
        if (BaseUtils.isWarn()) {
            BaseUtils.warning("rotation on " + rawRotation + " degrees is not implemented");
        }
        int ignoreOffset = 90;
        int diff = 360 * 2;
        int orientationOnIntersection = 0;
        // Checks the multiples of 90 from -180 to 360 and keeps the closest one. Because the test
        // is a strict <, a tie goes to the smaller candidate, so 45 snaps to 0, 135 to 90 and 100
        // to 90.
        for (int i = -2; i < 5; i++) {
            int value = i * ignoreOffset;
            int check = Math.abs(value - rawRotation);
            if (check < diff) {
                diff = check;
                orientationOnIntersection = value;
            }
        }
        // The snapped value is brought into the range 0 to 270, so 360 becomes 0, -90 becomes 270
        // and -180 becomes 180; a 0 result skips rotation in writeSizedBox and writePositionedBox.
        rotation = ((orientationOnIntersection % 360) + 360) % 360;
        if (BaseUtils.isWarn()) {
            BaseUtils.warning("rotation value " + rawRotation + " is set");
        }
        return rotation;
    }

    /**
     * Writes nothing for 0. Otherwise it emits five rotate declarations for different engines,
     * plus a BasicImage filter whose rotation count is the number of quarter turns. The CSS angle
     * has the opposite sign to the input for 90 and 270: 90 becomes -90deg, and 270 or -90 become
     * 90deg.
     */
    public static void writeRotationTransform(int orientationOnIntersection, BinaryWriter writer) {
        if (orientationOnIntersection != 0) {
            String webKitTransform = null;
            String msFilter = null;
            switch (orientationOnIntersection) {
                case -90:
                case 270:
                    webKitTransform = "(90deg)";
                    msFilter = "(rotation=1)";
                    break;
                case 90:
                    webKitTransform = "(-90deg)";
                    msFilter = "(rotation=3)";
                    break;
                case 180:
                    webKitTransform = "(180deg)";
                    msFilter = "(rotation=2)";
                    break;
                default:
                    BaseUtils.warning("the rotation of " + orientationOnIntersection + "degrees is not supported;\n" + "Only 0, 90, 180 and 270 degrees are allowed");
                    break;
            }
            writeCssProperty("-webkit-transform", "rotate" + webKitTransform, writer);
            writeCssProperty("-moz-transform", "rotate" + webKitTransform, writer);
            writeCssProperty("-o-transform", "rotate" + webKitTransform, writer);
            writeCssProperty("filter: progid", "DXImageTransform.Microsoft.BasicImage" + msFilter, writer);
            writeCssProperty("transform", "rotate" + webKitTransform, writer);
        }
    }

    /**
     * Writes only the unrotated origin, even when the key carries a rotation; writePositionedBox
     * is the variant that applies a rotation shift.
     */
    public static void writePosition(CacheKey key, BinaryWriter writer) {
        writeOrigin(key.getSourceId(), key.getSourceSlot(), writer);

    }

    /**
     * All four values are in twips and are written as pixels with one decimal.
     */
    static void writeBounds(int x, int y, int width, int height, BinaryWriter tw) {
        writeLengthProperty(tw, "left", x, 1, true);
        writeLengthProperty(tw, "top", y, 1, true);
        writeLengthProperty(tw, "width", width, 1, true);
        writeLengthProperty(tw, "height", height, 1, true);
    }

    /**
     * A transparent box gets min-height and can grow. An opaque one gets a fixed height and
     * overflow hidden, so content beyond the box is clipped.
     */
    static void writeRotatedSize(int width, int height, BinaryWriter tw, boolean transparent) {
        writeLengthProperty(tw, "width", width, 1, true);
        if (transparent) {
            writeLengthProperty(tw, "min-height", height, 1, true);
        } else {
            writeLengthProperty(tw, "height", height, 1, true);
            writeCssProperty("overflow", "hidden", tw);
        }
    }

    /**
     * The vertical offset is written as margin-top rather than top, so it adds to the element's
     * place in the normal flow instead of positioning it absolutely.
     */
    static void writeOrigin(int x, int top, BinaryWriter tw) {
        writeLengthProperty(tw, "left", x, 1, true);
        writeLengthProperty(tw, "margin-top", top, 1, true);
    }

    /**
     * Rounds twips to the nearest whole pixel by adding just under half a pixel (7 twips) before
     * the integer divide by 15. For example, 22 twips become 1px and 23 twips become 2px.
     */
    static int toPixels(int top) {
        return (top + 7) / 15;
    }
}
