/*
 * Lets a CSS declaration update a value already stored under the same key instead of simply
 * replacing it. Subclasses supply the parsing from text.
 */
package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;

abstract class MultiAttributeValue extends HtmlAttribute {
	@Override
	protected void parseCssValue( MutableAttributeSet atts, CSS.Attribute cssKey, String value, boolean isImportant ) {
		MultiAttributeValue parser = this;
		// When the key is already set, the stored value parses the new text, and it must be a
		// MultiAttributeValue for the cast to succeed.
		if( atts.isDefined( cssKey ) ) {
			parser = (MultiAttributeValue)atts.getAttribute( cssKey );
		}
		AttributeValue backgroundValue = parser.parseCssValue( value, isImportant );
		if( backgroundValue != null ) {
			// A result is only added when this parser did the work. When the stored value parsed
			// the text, the attribute set keeps that stored object.
			if( parser == this ) {
				backgroundValue.setImportant( isImportant );
				atts.addAttribute( cssKey, backgroundValue );
			}
		}
	}

	@Override
	protected abstract AttributeValue parseCssValue( String value, boolean isImportant );

}
