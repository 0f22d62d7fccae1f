/*
 * Validates, evaluates, writes and parses the glyph orientation and text rotation of text-bearing
 * elements. Glyph orientation is stored as a code from 0 to 4 and written to XML as a word (right,
 * left, down, up). Rotation is stored and written as a number. parseGlyphOrientation maps the
 * words back, so the XML writer and both parsers round-trip the same values. A formula, when set,
 * overrides the stored value at evaluation time and is written next to it.
 */
package com.inet.report;

import com.inet.report.parser.NodeParser;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

public final class TextPropertiesHelper extends FormulaFormatter {
  /**
   * Accepts only codes 0 to 4, the range that writeTextProperties and parseGlyphOrientation
   * translate; anything else throws IllegalArgumentException.
   */
  static void checkGlyphOrientation(int value) throws IllegalArgumentException {
    switch(value) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
        return;
      default:
        throw ParamErrors.illegalValue("GlyphOrientation", value, null);
    }
  }

  /**
   * Only right-angle rotations are allowed, so a value such as 45 or -90 throws.
   */
  static void checkTextRotation(int value) throws IllegalArgumentException {
    switch(value) {
      case 0:
      case 90:
      case 180:
      case 270:
        return;
      default:
        throw ParamErrors.illegalValue("TextRotation", value, null);
    }
  }

  public static int getGlyphOrientationValue(TextProperties properties) {
    // The cast assumes the properties object is also an Element, whose field becomes the formula's
    // context; any other implementation fails with ClassCastException.
    return evaluateIntProperty(properties.getGlyphOrientationFormula(), properties.getGlyphOrientation(), ((Element) properties).getField());
  }

  public static int getTextRotationValue(TextProperties properties) {
    return evaluateIntProperty(properties.getTextRotationFormula(), properties.getTextRotation(), ((Element) properties).getField());
  }

  /**
   * Only ids 1009 (rotation) and 1110 (glyph orientation) are handled and other ids are ignored;
   * non-numeric rotation text throws NumberFormatException.
   */
  static void setPropertyFromText(TextProperties properties, int propertyId, String text) {
    switch(propertyId) {
      case 1009:
        properties.setTextRotation(Integer.parseInt(text));
        break;
      case 1110:
        properties.setGlyphOrientation(parseGlyphOrientation(text));
    }

  }

  static void writeTextProperties(TextProperties properties, PrintWriter writer, int depth) {
    String indent = BaseUtils.getIndent(depth);
    ++depth;
    StringBuilder builder = new StringBuilder();
    String orientation;
    // A zero orientation or rotation counts as the default and is left out, so parsing the output
    // leaves those properties unset.
    if (properties.getGlyphOrientation() != 0) {
      switch(properties.getGlyphOrientation()) {
        case 1:
          orientation = "right";
          break;
        case 2:
          orientation = "left";
          break;
        case 3:
          orientation = "down";
          break;
        case 4:
          orientation = "up";
          break;
        default:
          // A code outside 1 to 4 is written as "unknown", which parseGlyphOrientation reads back
          // as 0.
          orientation = "unknown";
      }

      XmlWriteUtil.appendProperty(builder, depth, AttributeName.GlyphOrientation.name(), orientation);
    }

    if (properties.getTextRotation() != 0) {
      XmlWriteUtil.appendProperty(builder, depth, AttributeName.TextRotation.name(), Integer.toString(properties.getTextRotation()));
    }

    if (properties.getGlyphOrientationFormula() != null) {
      properties.getGlyphOrientationFormula().appendToXml(builder, depth, "glyph orientation");
    }

    if (properties.getTextRotationFormula() != null) {
      properties.getTextRotationFormula().appendToXml(builder, depth, "text rotation");
    }

    // The wrapper element is written only when at least one property or formula was appended, so
    // an all-default object produces no output at all.
    if (builder.length() > 0) {
      // The wrapper uses the caller's depth; its children were appended one level deeper because
      // depth was incremented first.
      writer.print(indent + "<" + "TextProperties" + ">\n");
      writer.print(builder.toString());
      writer.print(indent + "<" + "/" + "TextProperties" + ">\n");
    }

  }

  static NodeParser parseAttribute(TextProperties properties, String name, Attributes attributes) {
    NodeParser parser = null;
    String value;
    // An attribute without a "value" entry is ignored and leaves the properties unchanged.
    if ((value = attributes.getValue("value")) == null) {
      return null;
    } else {
      // An unrecognised name leaves DefaultAttribute in place; the switch ignores it, so unknown
      // attributes are skipped instead of throwing.
      AttributeName attribute = AttributeName.DefaultAttribute;

      try {
        attribute = AttributeName.valueOf(name);
      } catch (IllegalArgumentException e) {
      }

      switch(attribute) {
        case GlyphOrientation:
          properties.setGlyphOrientation(parseGlyphOrientation(value));
          break;
        case TextRotation:
          properties.setTextRotation(Integer.parseInt(value));
      }

      return parser;
    }
  }

  private static int parseGlyphOrientation(String text) {
    if ("right".equalsIgnoreCase(text)) {
      return 1;
    } else if ("left".equalsIgnoreCase(text)) {
      return 2;
    } else if ("down".equalsIgnoreCase(text)) {
      return 3;
    } else {
      // Matching ignores case, and any other word, including "unknown", maps to 0.
      return "up".equalsIgnoreCase(text) ? 4 : 0;
    }
  }

  public enum AttributeName {
    DefaultAttribute,
    GlyphOrientation,
    TextRotation;
  }
}
