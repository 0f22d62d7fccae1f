/*
 * Holds the CSS font-style as a single italic flag. The parser maps 'italic' and 'oblique' to true
 * and 'normal' to false, then stores the result with its text and importance in the attribute set.
 * Equality compares only the flag and importance.
 */
package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;

/**
 * The attribute representation of FONT-STYLE value.
 * 
 *
 */
public class FontStyle extends AttributeValue {
    private boolean italic;

    public FontStyle() {
        super();
    }

    /**
     * @param italic true for an italic font style
     */
    public FontStyle(boolean italic) {
        super();
        this.italic = italic;
        // The stored text mirrors the flag, so a value built in code reads as the CSS keyword.
        if( italic ) {
            setString( "italic" );
        } else {
            setString( "normal" );
        }
    }

    /**
     * @return the italic
     */
    public boolean isItalic() {
        return italic;
    }

    @Override
    protected void parseCssValue( MutableAttributeSet set, CSS.Attribute attr, String text, boolean important ) {
        // 'inherit' is matched case-insensitively and stored as the INHERIT marker rather than as
        // a FontStyle.
        if( "inherit".equalsIgnoreCase( text ) ) {
            set.addAttribute( attr, INHERIT );
            return;
        }
        FontStyle style = new FontStyle();
        if( text.equalsIgnoreCase( "italic" ) || text.equalsIgnoreCase( "oblique" ) ) {
            style.italic = true;
        } else if( text.equalsIgnoreCase( "normal" ) ) {
            style.italic = false;
        } else {
            // Any other keyword leaves the set unchanged.
            return;
        }
        style.setString( text );
        style.setImportant( important );
        set.addAttribute( attr, style );
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof FontStyle ) {
            FontStyle font = (FontStyle)obj;
            if( font.isItalic() != isItalic() ) {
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
