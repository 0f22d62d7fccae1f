/*
 * Holds the CSS font-variant as a small-caps flag parsed from 'small-caps' or 'normal', and
 * compares values by that flag and their importance.
 */
package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;

/**
 * The attribute representation of FONT-VARIANT value. At the moment there is
 * only support for the types <b>normal</b> and <b>small-caps</b>.
 * 
 *
 */
public class FontVariant extends AttributeValue {
    private boolean smallCaps;

    public FontVariant() {
        super();
    }

    /**
     * @return the small caps
     */
    public boolean isSmallCaps() {
        return smallCaps;
    }

    @Override
    protected void parseCssValue( MutableAttributeSet set, CSS.Attribute attr, String text, boolean important ) {
        FontVariant variant = new FontVariant();
        if( text.equalsIgnoreCase( "small-caps" ) ) {
            variant.smallCaps = true;
        } else if( text.equalsIgnoreCase( "normal" ) ) {
            variant.smallCaps = false;
        } else {
            // Any other text, 'inherit' included, leaves the set unchanged, since only the two
            // keywords are matched.
            return;
        }
        // The text is kept as written, while matching ignores case.
        variant.setString( text );
        variant.setImportant( important );
        set.addAttribute( attr, variant );
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == null || !( obj instanceof FontVariant ) ) {
            return false;
        }
        FontVariant value = (FontVariant)obj;
        if( isImportant() != value.isImportant() ) {
            return false;
        }
        // The stored text is not compared, so 'SMALL-CAPS' equals 'small-caps'.
        return smallCaps == value.smallCaps;
    }
}
