/*
 * Parses one CSS declaration and stores the result under its key, replacing any earlier value.
 * Text that does not parse leaves the attribute set unchanged.
 */
package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;

abstract class SingleAttributeValue extends AttributeValue {
	@Override
	protected void parseCssValue( MutableAttributeSet atts, CSS.Attribute cssKey, String value, boolean isImportant ) {
		AttributeValue alignValue = parseCssValue( value, isImportant );
		if( alignValue != null ) {
			// The importance is set on whatever the subclass returned, and that may be a shared
			// instance.
			alignValue.setImportant( isImportant );
			atts.addAttribute( cssKey, alignValue );
		}
	}

	protected abstract AttributeValue parseCssValue( String value, boolean isImportant );
}
