/*
 * Checks, writes and reads two text properties: glyph orientation and text rotation. Glyph
 * orientation is an int from 0 to 4. Its values 1 to 4 are written to XML as right, left, down and
 * up, and are read back from those names. Text rotation allows 0, 90, 180 or 270 and is written
 * and read as a decimal number. A property at 0 is left out when writing, and an unknown
 * orientation name reads back as 0.
 */
package com.inet.report;

import java.io.PrintWriter;

/**
 * Validation, XML writing and parsing of text properties.
 */
final class CellUtil extends FormulaFieldValues {

    /**
     * Accepts only 0 to 4; any other value, such as 5 or -1, throws an invalid property exception
     * that names GlyphOrientation and the value.
     */
    static void checkGlyphOrientation(ReportContext ctx, int value) {
        switch (value) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return;
        }
        throw ExceptionFactory.invalidPropertyException(ctx.getEngine(), "GlyphOrientation", value);
    }

    /**
     * Only the four right angles pass, so 45 or 360 throw an invalid property exception naming
     * TextRotation.
     */
    static void checkTextRotation(ReportContext ctx, int value) {
        switch (value) {
            case 0:
            case 90:
            case 180:
            case 270:
                return;
        }
        throw ExceptionFactory.invalidPropertyException(ctx.getEngine(), "TextRotation", value);
    }

    static int getGlyphOrientation(TextProperties textProperties) {
        return textProperties.getGlyphOrientation();
    }

    static int getTextRotation(TextProperties textProperties) {
        return textProperties.getTextRotation();
    }

    static void writeTextProperties(TextProperties textProperties, PrintWriter out, int indentation)
                                                                                                   throws ReportException {
        // The indent is taken before the increment, so the TextProperties tags sit at the caller's
        // level and the attribute elements one level deeper.
        final String indent = XmlUtil.indent(indentation);
        ++indentation;
        // Attribute elements are collected first so that the enclosing element can be left out
        // when no property differs from 0.
        StringBuffer sb = new StringBuffer();
        if (textProperties.getGlyphOrientation() != 0) {
            String value;
            switch (textProperties.getGlyphOrientation()) {
                case 1:
                    value = "right";
                    break;
                case 2:
                    value = "left";
                    break;
                case 3:
                    value = "down";
                    break;
                case 4:
                    value = "up";
                    break;
                default:
                    // Only a stored orientation outside 1..4 reaches this point, and it stops the
                    // write with an exception.
                    throw new ReportException("Unknown Glyph Orientation", 0);
            }
            XmlUtil.appendAttributeElement(sb, indentation, "glyph orientation", value);
        }
        if (textProperties.getTextRotation() != 0) {
            XmlUtil.appendAttributeElement(sb, indentation, "text rotation", Integer
                .toString(textProperties.getTextRotation()));
        }
        // With both properties at 0 nothing at all is printed, not even an empty element.
        if (sb.length() > 0) {
            out.println(indent + "<" + "TextProperties" + ">");
            out.print(sb.toString());
            out.println(indent + "<" + "/" + "TextProperties" + ">");
        }
    }

    /**
     * Keys other than these two are ignored; a non-numeric rotation makes Integer.parseInt throw
     * NumberFormatException.
     */
    static void applyAttribute(TextProperties textProperties, int key, String value) {
        switch (key) {
            case 1009:
                textProperties.setTextRotation(Integer.parseInt(value));
                break;
            case 1110:
                textProperties.setGlyphOrientation(parseGlyphOrientation(value));
                break;
        }
    }

    /**
     * Names match ignoring case, so "Right" gives 1; any other string, including null, gives 0.
     */
    private static int parseGlyphOrientation(String s) {
        if ("right".equalsIgnoreCase(s)) {
            return 1;
        }
        if ("left".equalsIgnoreCase(s)) {
            return 2;
        }
        if ("down".equalsIgnoreCase(s)) {
            return 3;
        }
        if ("up".equalsIgnoreCase(s)) {
            return 4;
        }
        return 0;
    }
}
