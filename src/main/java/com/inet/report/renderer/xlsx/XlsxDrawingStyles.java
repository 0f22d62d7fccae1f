package com.inet.report.renderer.xlsx;

import com.inet.lib.util.ColorUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;

/**
 * Write shape, line, fill, shadow for Excel drawings.
 *
 */
class XlsxDrawingStyles {

    /**
     * write the XML code for filled area.
     *
     * @param backColor
     */
    static void writeFill(int backColor, int alpha, SheetXmlWriter writer) throws ReportException {
        // A fully transparent color writes noFill instead of a solid fill.
        if (backColor != -1 && alpha != 0) {

            writeSolidFill(backColor, alpha, writer);
        }
        else { // no filling color
            writer.writeEmptyElement("a:noFill");
        }
    }

    /**
     * write the XML code for all linestyles
     */
    static void writeLine(int lineStyle, int lineColor, Adornment format, SheetXmlWriter writer)
            throws ReportException {
        if (format == null) {
            return; // no style at all!
        }
        int lineWidth = format.getLineWidth();
        // No line element is written at all when there is no color, zero width or line style 0, so
        // the shape keeps the default outline.
        if (lineColor == -1 || lineWidth == 0 || lineStyle == 0) { // no color, no width, no linestyle
            return;
        }

        String penStyle = "solid";
        switch (lineStyle) {
        /*
         * there are presets, but reading of custom value is not supported at the moment: <a:custDash> <a:ds d="300000"
         * sp="200000" /> <a:ds d="100000" sp="200000" /> </a:custDash>
         */
        /*
         * there are presets, but reading of custom value is not supported at the moment: <a:solidFill> <a:srcClr
         * val="4d4d4d" /> 50% </a:solidFill>
         */
        case 3:
            penStyle = "dash";
            break;
        case 4:
            penStyle = "sysDot";
            break;
        default:
            break;
        }

        int alpha = ColorUtils.getAlpha(lineColor);
        int color = lineColor & 0xffffff;

        // A double line is written three times as wide with a compound "dbl" line, so both strokes
        // and the gap fit.
        if (lineStyle == 2) {
            lineWidth *= 3;
        }
        String penWidth = String.valueOf((long)(lineWidth * 635));
        writer.writeStartElement("a:ln");
        writer.writeAttribute("w", penWidth);
        writer.writeAttribute("cap", "flat");
        if (lineStyle == 2) { // double lines
            writer.writeAttribute("cmpd", "dbl");
        }
        writeSolidFill(color, alpha, writer);
        writer.writeEmptyElement("a:prstDash");
        writer.writeAttribute("val", penStyle);
        writer.writeEmptyElement("a:miter");
        writer.writeAttribute("lim", "800000");
        writer.writeEndElement();
    }

    /**
     * write filling color
     *
     * @param color
     */
    static void writeSolidFill(int color, int alpha, SheetXmlWriter writer) throws ReportException {
        writer.writeStartElement("a:solidFill");
        writer.writeStartElement("a:srgbClr");
        writer.writeAttribute("val", colorToHex(color));

        if (alpha != 0xff) { // set alpha color
            writer.writeEmptyElement("a:alpha");
            // Alpha maps from 0–255 to thousandths of a percent in steps of 1000; alpha 128 gives
            // 50000.
            writer.writeAttribute("val", String.valueOf((int)((alpha / 255d) * 100) * 1000));
        }
        writer.writeEndElement(); // a:srgbClr
        writer.writeEndElement(); // a:solidFill
    }

    /**
     * write the XML code for shadow
     */
    static void writeShadow(int color, SheetXmlWriter writer) throws ReportException {
        if (color == -1) {
            return;
        }
        // <effectLst>
        writer.writeStartElement("a:effectLst");
        writer.writeStartElement("a:outerShdw");
        writer.writeAttribute("dir", "2700000");
        writer.writeAttribute("rotWithShape", "0");
        writer.writeAttribute("algn", "tl");
        writer.writeAttribute("dist", "38100");
        writer.writeAttribute("blurRad", "50800");

        // <srgbClr>
        writer.writeStartElement("a:srgbClr");
        writer.writeAttribute("val", colorToHex(color));
        // <a:alpha val="75000" />
        writer.writeEmptyElement("a:alpha");
        writer.writeAttribute("val", "75000");
        writer.writeEndElement(); // a:srgbClr
        writer.writeEndElement(); // a:outerShdw
        writer.writeEndElement(); // a:effectLst
    }

    /**
     * Helper function to get the hex-based RGB representation of a color.
     *
     * @param argb
     * @return 6-digit hexadecimal representation of the RGB color (xxyyzz)
     */
    static String colorToHex(int argb) {
        int blue = ColorUtils.getBlue(argb);
        int green = ColorUtils.getGreen(argb);
        int red = ColorUtils.getRed(argb);

        StringBuilder str = new StringBuilder(6);
        appendHexByte(red, str); // and that's the order for color part in excel
        appendHexByte(green, str);
        appendHexByte(blue, str);
        return str.toString();
    }

    /**
     * Convert one byte into a 2-digit hex string and pass it to the result
     */
    static String byteToHex(int byteVal) {
        StringBuilder str = new StringBuilder(2);
        appendHexByte(byteVal, str);
        return str.toString();
    }

    /**
     * Convert one byte into a 2-digit hex string and pass it to the result
     */
    private static void appendHexByte(int byteVal, StringBuilder str) {
        // Values above 255 are written as "00"; values below 0 are only masked to their low byte.
        if (byteVal > 255) {
            str.append("00");
        }
        else {
            int bHiNibble = (byteVal >> 4) & 0x0f;
            int bLoNibble = byteVal & 0x0f;

            appendHexDigit(bHiNibble, str);
            appendHexDigit(bLoNibble, str);
        }
    }

    /**
     * Convert one nibble into a hex string and pass it to the result
     */
    private static void appendHexDigit(int dVal, StringBuilder str) {
        if (dVal < 10) {
            str.append((char)('0' + dVal));
        }
        else {
            str.append((char)('A' + (dVal - 10)));
        }
    }
}
