/*
 * Walks the attributes that an AttributedCharacterIterator reports at its current position and
 * checks the value type of each known key (BACKGROUND, FAMILY, FONT, UNDERLINE, SUPERSCRIPT and
 * SIZE) without keeping any value. Any other key produces a warning through BaseUtils.
 */
package com.inet.report;

import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.Map;
import java.util.Set;

/**
 * Reads the text attributes of the given iterator.
 */
public final class FontAttributeReader {
    FontAttributeReader(final AttributedCharacterIterator aci) {
        super();
        Map<TextAttribute, ?> om;
        // getAttributes returns the attributes of the run at the iterator's current index, not of
        // the whole text.
        Set<TextAttribute> set = (om = (Map) aci.getAttributes()).keySet();
        for (TextAttribute ta : set) {
            Object attr = om.get(ta);
            if (ta.equals(TextAttribute.BACKGROUND)) {
                if (attr instanceof Paint) {
                }
                continue;
            }
            if (ta.equals(TextAttribute.FAMILY)) {
                if (attr instanceof String) {
                }
                continue;
            }
            if (ta.equals(TextAttribute.FONT)) {
                if (attr instanceof Font) {
                }
                continue;
            }
            if (ta.equals(TextAttribute.UNDERLINE)) {
                if (attr == TextAttribute.UNDERLINE_ON) {
                }
                continue;
            }
            if (ta.equals(TextAttribute.SUPERSCRIPT)) {
                if (attr == TextAttribute.SUPERSCRIPT_SUB) {
                } else if (attr == TextAttribute.SUPERSCRIPT_SUPER) {
                }
                continue;
            }
            if (ta.equals(TextAttribute.SIZE)) {
                if (attr instanceof Integer) {
                    ((Integer) attr).intValue();
                } else if (attr instanceof Float) {
                    ((Float) attr).floatValue();
                } else {
                    // A SIZE value that is neither Integer nor Float ends the constructor, so the
                    // keys after it are not examined.
                    return;
                }
                continue;
            }
            BaseUtils.warning(" Property " + ta + " is not set: only FONT/SIZE/UNDERLINE/SUPERSCRIPT supported");
        }
    }

}
