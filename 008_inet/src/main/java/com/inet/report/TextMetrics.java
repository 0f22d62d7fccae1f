package com.inet.report;

import com.inet.report.parser.NodeParser;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

/**
 * Factored helper methods for dealing with the formatting of text lines. Checking, reading and writing of the text
 * properties is unified here.
 */
final class TextMetrics extends FormulaFieldBase {

	static void checkGlyphOrientation(Report report, int newValue) {
		switch (newValue) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			return;
		default:
			throw ReportNameExceptionFactory.invalidPropertyException(report.getEngine(), "GlyphOrientation", newValue);
		}
	}

	static void checkTextRotation(Report report, int newValue) {
		switch (newValue) {
		case 0:
		case 90:
		case 180:
		case 270:
			return;
		default:
			throw ReportNameExceptionFactory.invalidPropertyException(report.getEngine(), "TextRotation", newValue);
		}
	}

	static int readGlyphOrientation(Report report, TextProperties properties) {
		return getFormulaInt(report, properties.getGlyphOrientationFormula(), properties.getGlyphOrientation(),
				((Element) properties).getField());
	}

	static int readTextRotation(Report report, TextProperties properties) {
		return getFormulaInt(report, properties.getTextRotationFormula(), properties.getTextRotation(),
				((Element) properties).getField());
	}

	/**
	 * Write text properties (in XML format)
	 * 
	 * @param props the properties that have to be written
	 * @param out the writer do store the information
	 * @param indent indentation used in writing
	 * @throws ReportException a not specified error occurred at writing
	 */
	static void writeProperties(TextProperties props, PrintWriter out, int indent) throws ReportException {
		String lastIndent = BaseUtils.getSpaces(indent);
		indent++;
		StringBuffer sb = new StringBuffer();
		if (props.getGlyphOrientation() != 0) {
			String orientation;
			switch (props.getGlyphOrientation()) {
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
				throw new ReportException("Unknown Glyph Orientation", 0);
			}
			XmlWriterUtil.writeAttributeElement(sb, indent, "glyph orientation", orientation);
		}
		if (props.getTextRotation() != 0) {
			XmlWriterUtil.writeAttributeElement(sb, indent, "text rotation",
					Integer.toString(props.getTextRotation()));
		}
		if (props.getGlyphOrientationFormula() != null) {
			props.getGlyphOrientationFormula().writeTo(sb, indent, "glyph orientation");
		}
		if (props.getTextRotationFormula() != null) {
			props.getTextRotationFormula().writeTo(sb, indent, "text rotation");
		}
		if (sb.length() > 0) {
			out.print(lastIndent + '<' + "TextProperties" + ">\n");
			out.print(sb.toString());
			out.print(lastIndent + '<' + '/' + "TextProperties" + ">\n");
		}
	}

	static void setAttributeValue(TextProperties properties, int width, String value) {
		switch (width) {
		case 1009:
			properties.setTextRotation(Integer.parseInt(value));
			break;
		case 1110:
			properties.setGlyphOrientation(parseGlyphOrientation(value));
			break;
		default:
			break;
		}
	}

	/**
	 * Write text properties (in XML format)
	 * 
	 * @param props the properties that have to be written
	 * @param out the writer do store the information
	 * @param indent indentation used in writing
	 * @throws ReportException a not specified error occurred at writing
	 */
	static void writeTaggedProperties(TextProperties props, PrintWriter out, int indent) throws ReportException {
		String lastIndent = BaseUtils.getSpaces(indent);
		indent++;
		StringBuffer sb = new StringBuffer();
		if (props.getGlyphOrientation() != 0) {
			String orientation;
			switch (props.getGlyphOrientation()) {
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
				throw new ReportException("Unknown Glyph Orientation", 0);
			}
			XmlWriterUtil.writeValueElement(sb, indent, TextAttributeTag.GlyphOrientation.name(), orientation);
		}
		if (props.getTextRotation() != 0) {
			XmlWriterUtil.writeValueElement(sb, indent, TextAttributeTag.TextRotation.name(),
					Integer.toString(props.getTextRotation()));
		}
		if (props.getGlyphOrientationFormula() != null) {
			props.getGlyphOrientationFormula().writeTaggedTo(sb, indent, "glyph orientation");
		}
		if (props.getTextRotationFormula() != null) {
			props.getTextRotationFormula().writeTaggedTo(sb, indent, "text rotation");
		}
		if (sb.length() > 0) {
			out.print(lastIndent + '<' + "TextProperties" + ">\n");
			out.print(sb.toString());
			out.print(lastIndent + '<' + '/' + "TextProperties" + ">\n");
		}
	}

	public enum TextAttributeTag {
		DefaultAttribute, GlyphOrientation, TextRotation;
	}

	static NodeParser parseAttribute(final TextProperties properties, String nodeName, final Attributes attributes) {
		String value = attributes.getValue("value");
		if (value == null) {
			return null;
		}
		TextAttributeTag tag = TextAttributeTag.DefaultAttribute;
		try {
			tag = TextAttributeTag.valueOf(nodeName);
		} catch (IllegalArgumentException e) {
			// use default attribute instead
		}
		switch (tag) {
		case GlyphOrientation:
			properties.setGlyphOrientation(parseGlyphOrientation(value));
			break;
		case TextRotation:
			properties.setTextRotation(Integer.parseInt(value));
			break;
		case DefaultAttribute:
		default:
			break;
		}
		return null; // Requires no further sub nodes
	}

	private static int parseGlyphOrientation(String nodeValue) {
		if ("right".equalsIgnoreCase(nodeValue)) {
			return 1;
		}
		if ("left".equalsIgnoreCase(nodeValue)) {
			return 2;
		}
		if ("down".equalsIgnoreCase(nodeValue)) {
			return 3;
		}
		if ("up".equalsIgnoreCase(nodeValue)) {
			return 4;
		}
		return 0;
	}
}
