/*
 * Static helpers for a paragraph's indents and line spacing: validators that throw report errors,
 * getters that resolve a property through its formula, string-based setters used by setAttribute,
 * and XML output in appendAttributes. Integer.MIN_VALUE for absolute spacing and -Double.MAX_VALUE
 * for relative spacing act as markers the validators let through, and appendAttributes uses them
 * to decide which of the two spacings it writes.
 */
package com.inet.report;

final public class ParagraphIndents extends FormulaEvaluator
{

	/**
	 * checks the first line indent
	 * @param firstLineIndent identation used for paragraph first line
	 */
	public static void validateFirstLineIndent( int firstLineIndent)
	{
		// all values allowed.	
	}

	/**
	 * checks the left indent
	 * @param leftIndent left indentation, must not be negative
	 */
	public static void validateLeftIndent( int leftIndent)
	{
		// Zero is allowed and only negative values throw, for example -1 is rejected.
		if( leftIndent < 0)
			throw ReportErrorFactory.negativeParamError("leftIndent", leftIndent, null);
	}

	/**
	 * checks the right indent
	 * @param rightIndent right indentation, must not be negative
	 */
	public static void validateRightIndent( int rightIndent)
	{
		if( rightIndent < 0)
			throw ReportErrorFactory.negativeParamError("rightIndent", rightIndent, null);
	}

	/**
	 * checks the absolute line spacing
	 * @param lineSpacingAbsolute must not be negative, except Integer.MIN_VALUE
	 */
	public static void validateLineSpacingAbsolute( int lineSpacingAbsolute)
	{
		// The MIN_VALUE marker passes while other negatives throw, so -5 fails and
		// Integer.MIN_VALUE is accepted.
		if( lineSpacingAbsolute < 0 && lineSpacingAbsolute != Integer.MIN_VALUE )
			throw ReportErrorFactory.negativeParamError("lineSpacingAbsolute", lineSpacingAbsolute, null);
	}


	/**
	 * checks the relative line spacing
	 * @param lineSpacingRelative must not be negative, except -Double.MAX_VALUE
	 */
	public static void validateLineSpacingRelative( double lineSpacingRelative)
	{
		// The marker is matched within a tolerance of 0.001, so -1.5 throws while
		// -Double.MAX_VALUE passes. Unlike the integer checks, this one throws invalidArgument.
		if ( lineSpacingRelative < 0 && Math.abs(lineSpacingRelative - -Double.MAX_VALUE) > 0.001)
		{
			throw ReportErrorFactory.invalidArgument( Double.toString(lineSpacingRelative), "lineSpacingRelative", null);
		}
	}

	public static int getFirstLineIndent( ParagraphProperties paragraphProperties)
	{
		// The cast means paragraphProperties must also be an Element, otherwise a
		// ClassCastException is thrown. evaluateInt receives the formula, which may be null, the
		// stored value, and the element's field. The other getters follow the same pattern.
		return evaluateInt( paragraphProperties.getFirstLineIndentFormula(), paragraphProperties.getFirstLineIndent(), ((Element) paragraphProperties).getField());
	}

	/**
	 * leftIndent
	 */
	public static int getLeftIndent( ParagraphProperties paragraphProperties)
	{
		return evaluateInt( paragraphProperties.getLeftIndentFormula(), paragraphProperties.getLeftIndent(), ((Element) paragraphProperties).getField());
	}

	public static int getRightIndent( ParagraphProperties paragraphProperties)
	{
		return evaluateInt( paragraphProperties.getRightIndentFormula(), paragraphProperties.getRightIndent(), ((Element) paragraphProperties).getField());
	}

	public static int getLineSpacingAbsolute( ParagraphProperties paragraphProperties)
	{
		return evaluateInt( paragraphProperties.getLineSpacingAbsoluteFormula(), paragraphProperties.getLineSpacingAbsolute(), ((Element) paragraphProperties).getField());
	}

	public static double getLineSpacingRelative( ParagraphProperties paragraphProperties)
	{
		// Relative spacing is fractional, so it goes through evaluateDouble instead of
		// evaluateInt.
		return evaluateDouble( paragraphProperties.getLineSpacingRelativeFormula(), paragraphProperties.getLineSpacingRelative(), ((Element) paragraphProperties).getField());
	}	

	/**
	 * The constant names double as the attribute names read by setAttribute and written by
	 * appendAttributes. DefaultAttribute is the fallback for any other name.
	 */
	public enum ParagraphAttribute { DefaultAttribute, IndentFirstLine, LeftIndent, RightIndent, LineSpacingRelative, LineSpacingAbsolute }

	public static void setAttribute( ParagraphProperties paragraphProperties, String name, String value)
	{
		// A null value leaves the property as it is rather than resetting it.
		if( value == null) // don't change to default value
			return;
		ParagraphAttribute index = ParagraphAttribute.DefaultAttribute;
		// Unknown names make valueOf throw, and the exception is swallowed so the switch falls to
		// DefaultAttribute. A malformed number in any case below still propagates a
		// NumberFormatException.
		try{ index = ParagraphAttribute.valueOf(name);} catch( IllegalArgumentException e) {}
		switch (index)
		{
			case IndentFirstLine:
				// Any integer is accepted here, matching validateFirstLineIndent.
				paragraphProperties.setFirstLineIndent( Integer.parseInt( value));
				break;
			case LeftIndent:
				int ii = Integer.parseInt( value);
				// Negative indents are silently ignored here, whereas validateLeftIndent and
				// validateRightIndent would throw for them.
				if( ii >= 0)
					paragraphProperties.setLeftIndent( ii);
				break;
			case RightIndent:
				ii = Integer.parseInt( value);
				if(  ii >= 0)
					paragraphProperties.setRightIndent( ii);
				break;
			case LineSpacingAbsolute:
				int i = Integer.parseInt( value);
				// This follows the same rule as validateLineSpacingAbsolute: non-negative values
				// or the MIN_VALUE marker.
				if( i >= 0 || i == Integer.MIN_VALUE)
				{
					paragraphProperties.setLineSpacingAbsolute( i);
				}
				break;
			case LineSpacingRelative:
				double d = Double.parseDouble( value);
				// The marker is compared exactly here, while the validator uses a tolerance.
				if( !(d < 0 && d != -Double.MAX_VALUE))
				{
					paragraphProperties.setLineSpacingRelative( Double.parseDouble( value));
				}
				break;

			case DefaultAttribute:
				// For properties that are not an Element, an unknown attribute is dropped.
				if( paragraphProperties instanceof Element)
					((Element)paragraphProperties).applyAttribute(name,value);
		}
		
	}

	/**
	 * Append the representation of the given paragraph properties to the given string builder. 
	 * @param stringBuffer The string builder to append to
	 */
	public static void appendAttributes( ParagraphProperties paragraphProperties, StringBuilder stringBuffer, int dpi)
	{
		// Each plain value is written only when it differs from the default registered under its
		// key in Element.defaultValues.
		if (!Element.defaultValues.isDefault( 1062, paragraphProperties.getFirstLineIndent()))
			XmlUtils.appendValueElement(stringBuffer, dpi, ParagraphAttribute.IndentFirstLine.name(), XmlUtils.toIntString(paragraphProperties.getFirstLineIndent()));
		if (!Element.defaultValues.isDefault( 1063, paragraphProperties.getLeftIndent()))
			XmlUtils.appendValueElement(stringBuffer, dpi, ParagraphAttribute.LeftIndent.name(), XmlUtils.toIntString(paragraphProperties.getLeftIndent()));
		if (!Element.defaultValues.isDefault( 1064, paragraphProperties.getRightIndent()))
			XmlUtils.appendValueElement(stringBuffer, dpi, ParagraphAttribute.RightIndent.name(), XmlUtils.toIntString(paragraphProperties.getRightIndent()));
		// Relative spacing is written only while absolute spacing holds its MIN_VALUE marker.
		// Absolute spacing is written only while relative spacing is within 0.01 of
		// -Double.MAX_VALUE.
		if (!Element.defaultValues.isDefaultDouble(121212, paragraphProperties.getLineSpacingRelative()) && paragraphProperties.getLineSpacingAbsolute() == Integer.MIN_VALUE)
			XmlUtils.appendValueElement(stringBuffer, dpi, ParagraphAttribute.LineSpacingRelative.name(), XmlUtils.printDouble(paragraphProperties.getLineSpacingRelative()));
		if (!Element.defaultValues.isDefault( 121213, paragraphProperties.getLineSpacingAbsolute()) && Math.abs( paragraphProperties.getLineSpacingRelative() - -Double.MAX_VALUE) < 0.01)
			XmlUtils.appendValueElement(stringBuffer, dpi, ParagraphAttribute.LineSpacingAbsolute.name(), XmlUtils.toIntString(paragraphProperties.getLineSpacingAbsolute()));
		// Formulas are appended after the plain values, each under its own label, and only when it
		// is set.
		if (paragraphProperties.getFirstLineIndentFormula() != null)
			paragraphProperties.getFirstLineIndentFormula().appendXml(stringBuffer, dpi, "indent first line");
		if (paragraphProperties.getLeftIndentFormula() != null)
			paragraphProperties.getLeftIndentFormula().appendXml(stringBuffer, dpi, "left indent");
		if (paragraphProperties.getRightIndentFormula() != null)
			paragraphProperties.getRightIndentFormula().appendXml(stringBuffer, dpi, "right indent");
		if (paragraphProperties.getLineSpacingAbsoluteFormula() != null)
			paragraphProperties.getLineSpacingAbsoluteFormula().appendXml(stringBuffer, dpi, "line spacing absolute");
		if (paragraphProperties.getLineSpacingRelativeFormula() != null)
			paragraphProperties.getLineSpacingRelativeFormula().appendXml(stringBuffer, dpi, "line spacing relative");
	}

}
