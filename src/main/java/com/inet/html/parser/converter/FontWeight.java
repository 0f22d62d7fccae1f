/*
 * Reduces a CSS font-weight to a bold flag. Keywords and numeric weights are mapped to true or
 * false and stored, with their text and importance, in the attribute set. Equality ignores the
 * text.
 */
package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;

/**
 * The attribute representation of FONT-WEIGHT value.
 * 
 *
 */
public class FontWeight extends AttributeValue {
    private boolean bold;

    /**
     * Package-private; the parser itself and the font shorthand parser use it to create empty
     * instances.
     */
    FontWeight() {
        super();
    }

    /**
     * @param bold true for a bold font weight
     */
    public FontWeight(boolean bold) {
        super();
        this.bold = bold;
        if( bold ) {
            setString( "bold" );
        } else {
            setString( "normal" );
        }
    }

    /**
     * @return the bold
     */
    public boolean isBold() {
        return bold;
    }

    @Override
    protected void parseCssValue( MutableAttributeSet set, CSS.Attribute attr, String text, boolean important ) {
        if( "inherit".equalsIgnoreCase( text ) ) {
            set.addAttribute( attr, AttributeValue.INHERIT );
            return;
        }
        FontWeight weight = new FontWeight();
        // The text is set before matching, so every stored value keeps the keyword or number as
        // written.
        weight.setString( text );
        if( text.equalsIgnoreCase( "bold" ) ) {
            weight.bold = true;
            weight.setImportant( important );
            set.addAttribute( attr, weight );
            return;
        }
        // 'bolder' and 'lighter' map to fixed bold and not bold, without looking at the inherited
        // weight.
        if( text.equalsIgnoreCase( "bolder" ) ) {
            weight.bold = true;
            weight.setImportant( important );
            set.addAttribute( attr, weight );
            return;
        }
        if( text.equalsIgnoreCase( "lighter" ) ) {
            weight.bold = false;
            weight.setImportant( important );
            set.addAttribute( attr, weight );
            return;
        }
        if( text.equalsIgnoreCase( "normal" ) ) {
            weight.bold = false;
            weight.setImportant( important );
            set.addAttribute( attr, weight );
            return;
        }
        // Text that is neither a keyword nor an integer, such as '12pt', is caught here and adds
        // nothing. Numeric weights are bold from 700 up: '600' gives false, while '700' and '900'
        // give true.
        try {
            int val = Integer.parseInt( text );
            weight.bold = val >= 700;
            weight.setImportant( important );
            set.addAttribute( attr, weight );
        } catch( Throwable th ) {
        }
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof FontWeight ) {
            FontWeight font = (FontWeight)obj;
            if( font.isBold() != isBold() ) {
                return false;
            }
            if( font.isImportant() != isImportant() ) {
                return false;
            }
            return true;
        }
        return false;
    }
}
