/*
 * Reads the attribute map at the current position of an AttributedCharacterIterator into plain
 * fields. Supported keys set a flag, a size, a paint, a family or a font. Any other key only logs
 * a warning.
 */
package com.inet.report;

import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.Iterator;
import java.util.Map;

/**
 * A class to read the attributes of an AttributedCharacterIterator and provide primitive types. 
 * 
 */
public class FontAttributes {
	boolean underline = false;
	boolean bold = false;
	boolean italic = false;
	boolean subscript = false;
	boolean superscript = false;
	String family = null;
	
	/**
	 * -1 means no size was given. Only one of sizeInt and sizeFloat is set, depending on whether
	 * the SIZE value is an Integer or a Float.
	 */
	int sizeInt = -1;
	float sizeFloat = -1;
	int kerning = -1;
	Paint background = null;
	
	Font font = null;

	/**
	 * read the attributes of the given AttributedCharacterIterator
	 * 
	 * @param aci the AttributedCharacterIterator
	 */
	FontAttributes(AttributedCharacterIterator aci){

		Map attributes = aci.getAttributes();
	
		Iterator itr = attributes.keySet().iterator();
		while(itr.hasNext()) {
			// Every key is cast to TextAttribute, so an attribute of another Attribute subclass
			// throws ClassCastException.
			TextAttribute key = (TextAttribute)itr.next();
			Object value = attributes.get(key);
	
			if (key.equals(TextAttribute.BACKGROUND)) {
				if (value instanceof Paint) {
					background = (Paint)(value);
				}
			}
			else if (key.equals(TextAttribute.FAMILY)) {
				if (value instanceof String) {
					family = (String)(value);
				}
			}
			else if (key.equals(TextAttribute.FONT)) {
				if (value instanceof Font) {
					font = (Font)(value);
				}
			}
			else if (key.equals(TextAttribute.UNDERLINE)){
				// Identity comparison matches the shared constants; any other underline value
				// leaves the flag false.
				if (value == TextAttribute.UNDERLINE_ON) {
					underline = true;
				}
			}
			else if (key.equals(TextAttribute.SUPERSCRIPT)){
				// Only SUB and SUPER set a flag; other values leave both false.
				if (value == TextAttribute.SUPERSCRIPT_SUB) {
					subscript = true;
				}
				else if (value == TextAttribute.SUPERSCRIPT_SUPER) {
					superscript = true;
				}
			}
			else if (key.equals(TextAttribute.SIZE)) {
				if (value instanceof Integer) {
					sizeInt = ((Integer)value).intValue();
				}
				else if (value instanceof Float) {
					sizeFloat = ((Float)value).floatValue();
				}
				else {
					// A size of any other type ends the constructor, so keys not yet visited are
					// never read.
					return;
				}
			}
			else {
				BaseUtils.warning(" Property " + key + " is not set: " +
					"only FONT/SIZE/UNDERLINE/SUPERSCRIPT supported");
			}
		}
	}

}
