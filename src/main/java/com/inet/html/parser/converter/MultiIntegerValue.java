/*
 * Parses a space-separated list of integers into IntegerValue entries. Text with an inner space is
 * split. The first token creates the instance through the blank check, and each later token is
 * appended to that same instance by a recursive call. For a single token, a blank instance such as
 * PARSER makes a new instance, while a non-blank one appends to itself.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * A CSS attribute value, that has the representation "(INTEGER) (INTEGER) ...".
 */
public class MultiIntegerValue extends MultiAttributeValue {

	private List<IntegerValue> values;

	/**
	 * Stays true until a first integer is added. This keeps the shared PARSER from collecting
	 * values.
	 */
	private boolean isBlank = true;

	static final MultiIntegerValue PARSER = new MultiIntegerValue();

	/**
	 * Creates an empty value.
	 */
	public MultiIntegerValue() {
		values = new ArrayList<IntegerValue>();
	}

	/**
	 * @return get the values of this attribute.
	 */
	public List<IntegerValue> getValues() {
		return values;
	}

	@Override
	protected AttributeValue parseCssValue( String value, boolean isImportant ) {
		MultiIntegerValue multiValue = this;
		String trim = value.toLowerCase().trim();
		// Only a space after the trim counts as a separator. For example, "1\t2" has no space, so
		// it is parsed as one token.
		if( trim.indexOf( " " ) > 0 ) {
			String[] split = trim.split( "[\\s\\t]+" );
			multiValue = (MultiIntegerValue)multiValue.parseCssValue( split[0], isImportant );
			if( multiValue == null ) {
				return null;
			}
			// The results of these calls are not checked, so a token that fails is skipped. For
			// example, "1 x 3" gives the values 1 and 3.
			for( int i = 1; i < split.length; i++ ) {
				multiValue.parseCssValue( split[i], isImportant );
			}
		} else {
			if( isBlank ) {
				multiValue = new MultiIntegerValue();
			}
			IntegerValue intValue = (IntegerValue)IntegerValue.PARSER.parseCssValue( value, isImportant );
			if( intValue != null ) {
				multiValue.values.add( intValue );
			} else {
				return null;
			}
			multiValue.isBlank = false;
			multiValue.setString( trim );
		}
		return multiValue;
	}

	@Override
	AttributeValue parseHtmlValue( InetHtmlDocument doc, String value ) {
		MultiIntegerValue multiValue = this;
		String trim = value.toLowerCase().trim();
		if( trim.indexOf( " " ) > 0 ) {
			String[] split = trim.split( "[\\s\\t]+" );
			// HTML text goes through the same CSS token parsing, always as not important.
			multiValue = (MultiIntegerValue)multiValue.parseCssValue( split[0], false );
			if( multiValue == null ) {
				return null;
			}
			for( int i = 1; i < split.length; i++ ) {
				multiValue.parseCssValue( split[i], false );
			}
		} else {
			if( isBlank ) {
				multiValue = new MultiIntegerValue();
			}
			IntegerValue intValue = (IntegerValue)IntegerValue.PARSER.parseCssValue( trim, false );
			if( intValue != null ) {
				multiValue.values.add( intValue );
			} else {
				return null;
			}
			multiValue.isBlank = false;
			multiValue.setString( value );
		}
		return multiValue;
	}
}
