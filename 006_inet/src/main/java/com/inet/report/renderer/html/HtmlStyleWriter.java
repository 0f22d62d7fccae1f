package com.inet.report.renderer.html;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.TextStyle;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.shared.utils.MemoryStream;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Writes known style properties to a stream.
 *
 */
public class HtmlStyleWriter {

    private static final byte[] PT_UNIT_BYTES = BaseUtils.getBytes("pt");

    private static final String[] BORDER_STYLES = {
        "none",
        "solid",
        "double",
        "dashed",
        "dotted"
    };

    private static final String[] TEXT_ALIGNS = {
        "none",
        "left",
        "center",
        "right",
        "justify",
    };

    /**
     * Write the border styles to the stream.
     *
     * @param border the left border style
     * @param border2 the right border style
     * @param border3 the top border style
     * @param border4 the bottom border style
     * @param backColor the back color
     * @param ms the stream
     */
    private static void writeBorderStyles(int border, int border2, int border3, int border4, int backColor, MemoryStream ms) {
        if (border != 0 && border < BORDER_STYLES.length) {
            writeProperty("border-left-style", BORDER_STYLES[border], ms);
        }
        if (border2 != 0 && border2 < BORDER_STYLES.length) {
            writeProperty("border-right-style", BORDER_STYLES[border2], ms);
        }
        if (border3 != 0 && border3 < BORDER_STYLES.length) {
            writeProperty("border-top-style", BORDER_STYLES[border3], ms);
        }
        if (border4 != 0 && border4 < BORDER_STYLES.length) {
            writeProperty("border-bottom-style", BORDER_STYLES[border4], ms);
        }
        if (backColor != -1) {
            writeProperty("background-color", toCssColor(backColor), ms);
        }
    }

    /**
     * write the border box style
     *
     * @param c the adornment
     * @param ms the stream
     */
    public static void writeBorderedBoxStyle(Adornment c, MemoryStream ms) {
        int border = c.getLeftLineStyle();
        int border2 = c.getRightLineStyle();
        int border3 = c.getTopLineStyle();
        int border4 = c.getBottomLineStyle();
        int backColor = c.getBackColor();
        writeBorderStyles(border, border2, border3, border4, backColor, ms);
        int borderColor = c.getBorderColor();
        writeColorProperty(c.getBorderColor(), "border-color", ms);

        // Despite its name, this compares the line styles of the four sides, not their widths.
        // Widths are written unless all four styles are 0.
        boolean sameWidths = border == border3 && border3 == border2 && border2 == border4;
        if (!sameWidths || border != 0) {
            int l = HtmlLength.toPixel(HtmlUtils.normalizeLineWidth(c.getLineWidth(), 1));
            writeIntProperty("border-width", l, true, ms, true);
            // Style index 2 is "double"; its width is tripled so that both lines and the gap have
            // room, e.g. 1px becomes 3px.
            if (border == 2) {
                writeIntProperty("border-left-width", l * 3, true, ms, true);
            }
            if (border2 == 2) {
                writeIntProperty("border-right-width", l * 3, true, ms, true);
            }
            if (border3 == 2) {
                writeIntProperty("border-top-width", l * 3, true, ms, true);
            }
            if (border4 == 2) {
                writeIntProperty("border-bottom-width", l * 3, true, ms, true);
            }
        }
        // The corner radii are halved before pixel conversion.
        int xr = c.getCornerRadiusX() / 2;
        int yr = c.getCornerRadiusY() / 2;
        // the border radius is only valid, if at least one radius part is > 0
        int corners = c.getRoundedCorners();
        // Radii are written only when some corners are selected and at least one halved radius is
        // non-zero; corners == 3 means all corners, 1 the top pair and 2 the bottom pair.
        if ((corners != 0) && ((xr != 0) || (yr != 0))) {
            if (xr == yr) {
                // only one radius is needed.
                int radi = HtmlLength.toPixel(xr);
                if (corners == 3) {
                    // all corners rounded: shorthand with a single radius
                    writeIntProperty("-moz-border-radius", radi, true, ms, true);
                    writeIntProperty("border-radius", radi, true, ms, true);
                } else {
                    // The property order is:
                    // top-left, top-right, bottom-right, bottom-left
                    int[] rectIndices = {0, 0, 0, 0};
                    switch (corners) {
                        case 1:
                            rectIndices[1] = radi;
                            rectIndices[0] = radi;
                            break;
                        case 2:
                            rectIndices[3] = radi;
                            rectIndices[2] = radi;
                            break;
                    }
                    // print the moz-* and un-prefixed border radius property
                    writeIntArrayProperty("-moz-border-radius", rectIndices, true, ms, false);
                    writeIntArrayProperty("border-radius", rectIndices, true, ms, false);
                }
            } else {
                xr = HtmlLength.toPixel(xr);
                yr = HtmlLength.toPixel(yr);
                int[][] radi = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
                if (corners == 3) {
                    // all corners rounded: shorthand with "rx / ry"
                    int[] rectIndices = {xr, yr};
                    // With slashSeparator this writes "rx /ry", i.e. a single elliptical radius
                    // applied to all corners.
                    writeIntArrayProperty("-moz-border-radius", rectIndices, true, ms, true);
                    writeIntArrayProperty("border-radius", rectIndices, true, ms, true);
                } else {
                    switch (corners) {
                        case 1:
                            // Index order is top-left, top-right, bottom-right, bottom-left;
                            // [i][0] is the horizontal and [i][1] the vertical radius.
                            radi[1][0] = radi[0][0] = xr;
                            radi[1][1] = radi[0][1] = yr;
                            break;
                        case 2:
                            radi[3][0] = radi[2][0] = xr;
                            radi[3][1] = radi[2][1] = yr;
                            break;
                    }
                    // Print the moz-* and un-prefixed border radius property
                    writeCornerRadii("-moz-border-radius", radi, true, ms);
                    writeCornerRadii("border-radius", radi, true, ms);
                }
            }
        }

        // The shadow uses the border color including its alpha channel
        if (c.hasDropShadow() && !c.isShadowDisabled()) {
            // The shadow color comes from the border color, including its alpha; if that color is
            // -1, the value is formatted like any other int.
            writeShadow("box-shadow", 3, 3, 7, -2, toRgbaCss(borderColor), c.getShadowPosition(), ms);
        }
        int left = c.getPaddingLeft();
        int top = c.getPaddingTop();
        int right = c.getPaddingRight();
        int bottom = c.getPaddingBottom();
        // Paddings are written raw, without the pixel conversion used for the other lengths, and
        // zero sides are skipped.
        boolean sameBorders = left == top && top == right && right == bottom;
        if (sameBorders) {
            if (left != 0) {
                writeIntProperty("padding", left, true, ms, true);
            }
        } else {
            if (left != 0) {
                writeIntProperty("padding-left", left, true, ms, true);
            }
            if (top != 0) {
                writeIntProperty("padding-top", top, true, ms, true);
            }
            if (right != 0) {
                writeIntProperty("padding-right", right, true, ms, true);
            }
            if (bottom != 0) {
                writeIntProperty("padding-bottom", bottom, true, ms, true);
            }
        }
    }

    /**
     * Write the cell style.
     *
     * @param cell the cell
     * @param ms the stream
     */
    public static void writeCellStyle(CellAdornment cell, MemoryStream ms) {
        // The names are reversed compared with writeBorderedBoxStyle: border4 holds the left style
        // and border the bottom style. The argument order still maps left, right, top and bottom
        // correctly.
        int border4 = cell.getLeftLineStyle();
        int border3 = cell.getRightLineStyle();
        int border2 = cell.getTopLineStyle();
        int border = cell.getBottomLineStyle();
        int backColor = cell.getBackColor();
        writeBorderStyles(border4, border3, border2, border, backColor, ms);
        writeColorProperty(cell.getLeftBorderColor(), "border-left-color", ms);
        writeColorProperty(cell.getTopBorderColor(), "border-top-color", ms);
        writeColorProperty(cell.getRightBorderColor(), "border-right-color", ms);
        writeColorProperty(cell.getBottomBorderColor(), "border-bottom-color", ms);
        // Every non-zero width is raised to at least 15 before pixel conversion, so that thin
        // borders stay visible.
        writeBorderWidth("border-left-width", minBorderWidth(cell.getLeftBorderWidth()), border4, ms);
        writeBorderWidth("border-top-width", minBorderWidth(cell.getTopBorderWidth()), border2, ms);
        writeBorderWidth("border-right-width", minBorderWidth(cell.getRightBorderWidth()), border3, ms);
        writeBorderWidth("border-bottom-width", minBorderWidth(cell.getBottomBorderWidth()), border, ms);
        // The vertical alignment for table cells is set explicitly to top
        writeProperty("vertical-align", "top", ms);
    }

    /**
     * Write the width of the border.
     *
     * @param name the style name
     * @param width the width
     * @param borderStyle the border style
     * @param ms the stream
     */
    private static void writeBorderWidth(String name, int width, int borderStyle, MemoryStream ms) {
        // A zero width writes nothing, even when a border style is set.
        if (width != 0) {
            int width2 = HtmlLength.toPixel(width);
            if (borderStyle == 2) {
                width2 *= 3;
            }
            writeIntProperty(name, width2, true, ms, true);
        }
    }

    /**
     * Write the size and background color of the section.
     *
     * @param section the section
     * @param ms the stream
     */
    public static void writeSizeStyle(HtmlSection section, MemoryStream ms) {
        int height = HtmlLength.toPixel(section.getHeight());
        int width = HtmlLength.toPixel(section.getWidth());
        int backColor = section.getBackgroundColor();
        writeIntProperty("min-height", height, true, ms, true);
        writeIntProperty("width", width, true, ms, true);
        if (backColor != -1) {
            writeProperty("background-color", toCssColor(backColor), ms);
        }
    }

    /**
     * Write the element style.
     *
     * @param object the object
     * @param ms the stream
     */
    public static void writeSizedElementStyle(HtmlSizedElement object, MemoryStream ms) {
        // common properties
        int x = object.getX();
        int width = object.getWidth();
        int height = object.getHeight();
        int rotation = object.getRotation();
        boolean hasMaskOrGradient = object.hasMaskOrGradient();

        if (rotation != 0) {
            // A rotated element always gets a fixed height with overflow hidden, never min-height.
            hasMaskOrGradient = false;
            String rotStyle;
            switch (rotation) {
                case 90:
                case 270:
                    int borderHor = object.getBorderLeft() + object.getBorderRight();
                    int borderVer = object.getBorderTop() + object.getBorderBottom();
                    // Half the difference between the bordered width and height, in the same units
                    // as width and height; e.g. width 2000, height 1000, no borders gives 500
                    // before pixel conversion. Translating by +x/-y moves the rotated box back so
                    // its corner matches the unrotated layout.
                    int correction = (width + borderHor - (height + borderVer)) / 2;
                    correction = HtmlLength.toPixel(correction);
                    rotStyle = "translate(" + correction + "px," + -correction + "px)";
                    // 90 maps to a negative CSS rotation and 270 to a positive one.
                    rotStyle += " rotate(" + (rotation == 90 ? "-" : "") + "90deg)";
                    // switch width and height
                    int i = width;
                    width = height;
                    height = i;
                    break;
                case 180:
                    rotStyle = "rotate(180deg)";
                    break;
                default:
                    // Only 0, 90, 180 and 270 are accepted here; any other value throws, so
                    // callers must normalize rotations first.
                    throw new IllegalArgumentException("rotation on " + rotation + " degrees is not implemented.");
            }
            writeProperty("transform", rotStyle, ms);
        }

        writeHorizontalBox(x, width, height, ms, hasMaskOrGradient);
    }

    /**
     * Write the style for a top margin.
     *
     * @param object the object
     * @param ms the stream
     */
    public static void writeTopMarginStyle(HtmlLocatable object, MemoryStream ms) {
        writeMarginTop(object.getY(), ms);
    }

    /**
     * Write a style property.
     *
     * @param name the name
     * @param value the value
     * @param ms the stream
     */
    private static void writeProperty(String name, String value, MemoryStream ms) {
        ms.writeASCII(name);
        ms.write(':');
        ms.writeASCII(value);
        ms.write(';');
        HtmlDocumentWriter.writeLineBreak(ms);
    }

    /**
     * Returns the css color from a java color.
     *
     * @param color the color
     * @return CSS color text
     */
    private static String toCssColor(int color) {
        int alpha = ColorUtils.getAlpha(color);
        // Opaque colors are written as #RRGGBB; all other colors use the rgba() function.
        if (alpha == 255) {
            return toHexColor(color, alpha);
        }
        return toRgbaColor(color, alpha);
    }

    /**
     * Returns the css HEX color from a java color.
     *
     * @param color the color
     * @param alpha the opacity
     * @return CSS HEX color text
     */
    private static String toHexColor(int color, int alpha) {
        int b = ColorUtils.getBlue(color);
        int g = ColorUtils.getGreen(color);
        int r = ColorUtils.getRed(color);
        StringBuilder cssColor = new StringBuilder(7);
        cssColor.append('#');
        // Only reached with alpha 255 from toCssColor, so this branch, which writes an #AARRGGBB
        // form, is never taken there.
        if(alpha != 255) {
            appendHexByte(alpha, cssColor);
        }
        appendHexByte(r, cssColor);
        appendHexByte(g, cssColor);
        appendHexByte(b, cssColor);
        return cssColor.toString();
    }

    /**
     * Returns a css RGBA function from the java color.
     *
     * @param color the color
     * @param alpha the opacity
     * @return the css RGBA function or a RGB function when the color is opaque
     */
    private static String toRgbaColor(int color, int alpha) {
        int b = ColorUtils.getBlue(color);
        int g = ColorUtils.getGreen(color);
        int r = ColorUtils.getRed(color);
        StringBuilder cssColor = new StringBuilder();
        if(alpha == 255) {
            cssColor.append("rgb(");
        } else {
            cssColor.append("rgba(");
        }
        cssColor.append(r).append(',').append(g).append(',').append(b);
        if(alpha != 255) {
            // the decimal separator must be a dot, also for locales that use a comma
            float ratio = alpha / 255.0F;
            // The "#.#" pattern keeps one fraction digit, e.g. alpha 128 gives 0.5. The pattern
            // uses the default locale, so a comma separator is swapped for a dot.
            String alphaStr = new DecimalFormat("#.#").format(ratio).replaceAll(",", ".");
            cssColor.append(',').append(alphaStr);
        }
        cssColor.append(')');
        return cssColor.toString();
    }

    /**
     * Append a byte as HEX to the builder.
     *
     * @param b the color byte
     * @param cssColor the color
     */
    private static void appendHexByte(int b, StringBuilder cssColor) {
        // Values above 255 write "00"; negative values are not guarded, and the mask keeps only
        // their low nibbles.
        if(b > 255) {
            cssColor.append("00");
        } else {
            int snibble = b >> 4 & 0xF;
            int fnibble = b & 0xF;
            appendHexDigit(snibble, cssColor);
            appendHexDigit(fnibble, cssColor);
        }
    }

    /**
     * Append a HEX digit to the builder.
     *
     * @param h the half-byte color
     * @param cssColor the color
     */
    private static void appendHexDigit(int h, StringBuilder cssColor) {
        if(h < 10) {
            cssColor.append((char)('0' + h));
        } else {
            // Digits above 9 use uppercase letters, e.g. 11 -> 'B'.
            cssColor.append((char)('A' + h - 10));
        }
    }

    /**
     * Writes "name:value;" where the value is a length in twips (1/20 pt); the vertical flag
     * chooses the unit and divisor, see writeLengthValue.
     */
    static void writeNamedLength(MemoryStream ms, String name, int length, int decimals, boolean vertical, boolean writeln) {
        ms.writeASCII(name);
        ms.write(':');
        writeLengthValue(length, decimals, vertical, ms);
        ms.write(';');
        if (writeln) {
            HtmlDocumentWriter.writeLineBreak(ms);
        }
    }

    static void writeIntProperty(String name, int val, boolean pxOpt, MemoryStream ms, boolean newLine) {
        ms.writeASCII(name);
        ms.write(':');
        ms.writeIntAsString(val);
        if (pxOpt) {
            ms.write(HtmlLength.PX_UNIT_BYTES);
        }
        ms.write(';');
        if (newLine) {
            HtmlDocumentWriter.writeLineBreak(ms);
        }
    }

    /**
     * A slashSeparator puts " /" between values; without it the values are separated by a single
     * space.
     */
    static void writeIntArrayProperty(String name, int[] val, boolean pxOpt, MemoryStream ms, boolean slashSeparator) {
        ms.writeASCII(name);
        ms.write(':');
        for (int i = 0; i < val.length; i++) {
            if (i != 0) {
                ms.write(' ');
                if(slashSeparator) {
                    ms.write('/');
                }
            }
            ms.writeIntAsString(val[i]);
            if (pxOpt) {
                ms.write(HtmlLength.PX_UNIT_BYTES);
            }
        }
        ms.write(';');
        HtmlDocumentWriter.writeLineBreak(ms);
    }

    /**
     * Writes all horizontal radii, then " / ", then all vertical radii, which is the CSS
     * elliptical border-radius form.
     */
    static void writeCornerRadii(String name, int[][] val, boolean pxOpt, MemoryStream ms) {
        ms.writeASCII(name);
        ms.write(':');

        for (int i = 0; i < val.length; i++) {
            if (i != 0) {
                ms.write(' ');
            }
            ms.writeIntAsString(val[i][0]);
            if (pxOpt) {
                ms.write(HtmlLength.PX_UNIT_BYTES);
            }
        }
        ms.write(' ');
        ms.write('/');
        ms.write(' ');
        for (int i = 0; i < val.length; i++) {
            if (i != 0) {
                ms.write(' ');
            }
            ms.writeIntAsString(val[i][1]);
            if (pxOpt) {
                ms.write(HtmlLength.PX_UNIT_BYTES);
            }
        }
        ms.write(';');
        HtmlDocumentWriter.writeLineBreak(ms);
    }

    private static void writeLengthValue(int length, int decimals, boolean vertical, MemoryStream ms) {
        // Horizontal lengths are written in points (twips / 20, e.g. 240 -> 12pt); vertical
        // lengths are divided by 15 and written in px, e.g. 300 -> 20px.
        ms.writeDoubleAsString(length / (vertical ? 15.0 : 20.0), decimals, true);
        ms.write(vertical ? HtmlLength.PX_UNIT_BYTES : PT_UNIT_BYTES);
    }

    static void writePercentProperty(MemoryStream ms, String name, double pct) {
        ms.write(BaseUtils.getBytes(name));
        ms.write(':');
        // pct is a ratio, e.g. 1.5 becomes "150%"; the cast truncates the fraction.
        ms.writeIntAsString((int)(pct * 100));
        ms.write('%');
        ms.write(';');
        HtmlDocumentWriter.writeLineBreak(ms);
    }

    /**
     * The border argument is accepted but never written.
     */
    private static void writeShadow(String shadowType, int offsetX, int offsetY, int blur, int border, String shadowColor,
            int shadowPos, MemoryStream ms) {

        // Position 2 mirrors the shadow to the left, 3 to the upper left and 4 upward; any other
        // value keeps the offsets +3,+3 (down and right).
        switch (shadowPos) {
            case 2:
                offsetX = -offsetX;
                break;
            case 3:
                offsetX = -offsetX;
                offsetY = -offsetY;
                break;
            case 4:
                offsetY = -offsetY;
                break;
        }
        ms.write(BaseUtils.getBytes(shadowType));
        ms.write(':');
        writeTransformArgs(offsetX, offsetY, blur, shadowColor, ms);
        ms.write(';');
        HtmlDocumentWriter.writeLineBreak(ms);
    }

    /**
     * Creates a css representation of a java color including a transperency channel alpha.
     *
     * @param color the color
     * @return CSS color text
     */
    private static String toRgbaCss(int color) {
        int alpha = ColorUtils.getAlpha(color);
        int blue = ColorUtils.getBlue(color);
        int green = ColorUtils.getGreen(color);
        int red = ColorUtils.getRed(color);
        StringBuilder cssColor = new StringBuilder();
        cssColor.append("rgba(");
        cssColor.append(String.valueOf(red));
        cssColor.append(',');
        cssColor.append(String.valueOf(green));
        cssColor.append(',');
        cssColor.append(String.valueOf(blue));
        cssColor.append(',');
        // This uses a Locale.US format so the decimal point is always a dot, with up to two
        // digits, e.g. alpha 128 -> 0.5, 100 -> 0.39.
        float faLpha = (float)alpha / (float)255;
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(2);
        cssColor.append(String.valueOf(nf.format(faLpha)));
        cssColor.append(')');
        return cssColor.toString();
    }

    /**
     * Creates a css representation of a java color excluding a transperency channel alpha.
     *
     * @param color the color
     * @return CSS color text
     */
    private static String toRgbCss(int color) {
        int blue = ColorUtils.getBlue(color);
        int green = ColorUtils.getGreen(color);
        int red = ColorUtils.getRed(color);
        StringBuilder cssColor = new StringBuilder();
        cssColor.append("rgb(");
        cssColor.append(String.valueOf(red));
        cssColor.append(',');
        cssColor.append(String.valueOf(green));
        cssColor.append(',');
        cssColor.append(String.valueOf(blue));
        cssColor.append(')');
        return cssColor.toString();
    }

    /**
     * Writes the paragraph style, e.g. firstline, leftIndent, rightIndent, line spacing, align, ...
     *
     * @param format the format
     * @param ms the stream
     */
    public static void writeParagraphStyle(ParagraphFormat format, MemoryStream ms) {
        int n = format.getFirstLineIndent();
        if (n != 0) {
            writeIntProperty("text-indent", HtmlLength.toPixel(n), true, ms, true);
        }
        n = format.getLeftIndent();
        if (n != 0) {
            writeIntProperty("padding-left", HtmlLength.toPixel(n), true, ms, true);
        }
        n = format.getRightIndent();
        if (n != 0) {
            writeIntProperty("padding-right", HtmlLength.toPixel(n), true, ms, true);
        }

        double val;
        String name = "line-height";
        switch (format.getLineSpacingType()) {
            case 1: // percentage
                val = format.getLineSpacingRelative();
                // spacings other than single are scaled by 1.2
                if (Math.round(val) != 1) {
                    val = format.getLineSpacingRelative() * 1.2;
                }
                writePercentProperty(ms, name, val);
                break;
            case 2: // absolute points
                writeIntProperty(name, HtmlLength.toPixel(format.getLineSpacingAbsolute()), true, ms, true);
                break;
            default:
        }

        n = format.getHorizontalAlignment();
        if (n != 0) {
            // The index must be in 1..4; larger values throw ArrayIndexOutOfBoundsException.
            writeProperty("text-align", TEXT_ALIGNS[n], ms);
        }
    }

    /**
     * Write that the content should never be wrapped.
     *
     * @param ms the stream
     */
    public static void writeNoWrapStyle(MemoryStream ms) {
        writeProperty("white-space", "nowrap", ms);
        // This closes the current CSS rule, so it must be the last property written for it.
        ms.write('}');
    }

    public static void writeFontStyle(TextStyle textStyle, MemoryStream ms) {
        AbstractFontLayout layout = textStyle.getLayout();
        writeProperty("font-family", layout.getName(), ms);
        // The font size is written in points with one decimal place.
        writeNamedLength(ms, "font-size", layout.getSize(), 1, false, true);
        if (textStyle.isBold()) {
            writeProperty("font-weight", "bold", ms);
        }
        if (textStyle.isItalic()) {
            writeProperty("font-style", "italic", ms);
        }
        if (textStyle.isUnderline()) {
            if (textStyle.isStrikeout()) {
                writeProperty("text-decoration", "underline line-through", ms);
            } else {
                writeProperty("text-decoration", "underline", ms);
            }
        } else if (textStyle.isStrikeout()) {
            writeProperty("text-decoration", "line-through", ms);
        }
        // The text color is written without alpha, so transparency is dropped.
        writeProperty("color", toRgbCss(textStyle.getColor()), ms);
    }

    static void writeHorizontalBox(int x, int width, int height, MemoryStream ms, boolean hasMaskOrGradient) {
        writeIntProperty("margin-left", HtmlLength.toPixel(x), true, ms, true);
        writeIntProperty("width", HtmlLength.toPixel(width), true, ms, true);
        writeMinHeightOrHeight(height, ms, hasMaskOrGradient);
    }

    /**
     * Write a margin-top style.
     *
     * @param y the top margin.
     * @param ms the stream
     */
    static void writeMarginTop(int y, MemoryStream ms) {
        writeIntProperty("margin-top", HtmlLength.toPixel(y), true, ms, true); // top
    }
    /**
     * Write a color style.
     *
     * @param color the color
     * @param name the style name
     * @param ms the stream
     */
    private static void writeColorProperty(int color, String name, MemoryStream ms) {
        if (color != -1) {
            writeProperty(name, toCssColor(color), ms);
        } else {
            writeProperty(name, "transparent", ms);
        }
    }

    /**
     * Write a height style.
     *
     * @param height the height
     * @param ms the stream
     * @param addContentHeight not used
     */
    public static void writeHeight(int height, MemoryStream ms, boolean addContentHeight) {
        writeIntProperty("height", HtmlLength.toPixel(height), true, ms, true);
    }

    private static int minBorderWidth(int border) {
        // Any non-zero width below 15 is raised to 15, while 0 is left as 0 to mean no border.
        if (border != 0 && border < 15) {
            border = 15;
        }
        return border;
    }

    /**
     * Writes the style for an inline-block with a specified rotation.
     *
     * @param width the width
     * @param height the height
     * @param rotation the rotation in degress
     * @param ms the stream to write to
     */
    public static void writeInlineBlockBox(int width, int height, int rotation, MemoryStream ms) {
        ms.writeASCII("display:inline-block;");
        HtmlDocumentWriter.writeLineBreak(ms);
        writeIntProperty("width", HtmlLength.toPixel(width), true, ms, true);
        writeIntProperty("height", HtmlLength.toPixel(height), true, ms, true);
        String rotType;
        switch (rotation) {
            case 90:
                rotType = "(-90deg)";
                break;
            case 180:
                rotType = "(180deg)";
                break;
            case 270:
            // -90 is treated as 270. Unlisted angles write no transform, but the box is still
            // written.
            case -90:
                rotType = "(90deg)";
                break;
            default:
                rotType = null;
        }
        if (rotType != null) {
            writeProperty("transform", "rotate" + rotType, ms);
        }
        // the content is centered horizontally
        ms.writeASCII("text-align:center;");
    }

    private static void writeTransformArgs(int offsetX, int offsetY, int blur, String shadowColor, MemoryStream ms) {
        ms.write(' ');
        ms.writeIntAsString(offsetX);
        ms.write(HtmlLength.PX_UNIT_BYTES);
        ms.write(' ');
        ms.writeIntAsString(offsetY);
        ms.write(HtmlLength.PX_UNIT_BYTES);
        ms.write(' ');
        ms.writeIntAsString(blur);
        ms.write(HtmlLength.PX_UNIT_BYTES);
        ms.write(' ');
        ms.writeASCII(shadowColor);
    }

    /**
     * Masked or gradient content gets a min-height so it can grow; otherwise the height is fixed
     * and overflow is hidden.
     */
    static void writeMinHeightOrHeight(int height, MemoryStream ms, boolean hasMaskOrGradient) {
        if (hasMaskOrGradient) {
            writeIntProperty("min-height", HtmlLength.toPixel(height), true, ms, true);
        } else {
            writeIntProperty("height", HtmlLength.toPixel(height), true, ms, true);
            // clip the content to the fixed height
            writeProperty("overflow", "hidden", ms);
        }
    }

    /**
     * Write a named css rule including the '{'
     * @param className  classname, can be <code>null</code>
     * @param name the rule name
     * @param ms the stream
     */
    public static void writeCssRule(String className, String name, MemoryStream ms) {
        // The selector is ".class.name" when className is given and ".name" otherwise. The caller
        // must later close the brace, for example with writeNoWrapStyle.
        HtmlDocumentWriter.writeLineBreak(ms);
        if (className!=null) {
            ms.write('.');
            ms.writeASCII(className);
        }
        ms.write('.');
        ms.writeASCII(name);
        ms.write('{');
        HtmlDocumentWriter.writeLineBreak(ms);
    }
}
