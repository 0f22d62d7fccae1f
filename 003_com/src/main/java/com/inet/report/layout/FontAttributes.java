package com.inet.report.layout;

final class FontAttributes {

    private FontAttributes parent;

    /**
     * Tag level that findAncestor matches to drop this entry from the chain.
     */
    private final short level; // level of this font attributes

    private String fontName;

    /**
     * -1 means unset, which passes the lookup on to the parent.
     */
    private int color = -1;

    private short fontSize;

    private byte boldFlag;

    private byte italicFlag;

    private byte underlineFlag;

    private byte strikeoutFlag;

    private byte preFlag;

    private byte charset;

    /**
     * Only the root gets defaults; every lookup walks up until a set value is found, so the root
     * must have all of them.
     */
    FontAttributes( FontAttributes parent1, short level1 ) {
        parent = parent1;
        level = level1;
        if( parent == null ) {
            // set some default values
            fontName = "SansSerif";
            color = 0; // black
            // The size is in twips: 240 twips is 12 pt.
            fontSize = 240; // 12 * 20
            // Flag values: 0 is unset and inherits, 1 is off and 2 is on; the root holds 1 so all
            // styles default to off.
            boldFlag = 1;
            italicFlag = 1;
            underlineFlag = 1;
            strikeoutFlag = 1;
            preFlag = 1;
            charset = 1;
        }
    }

    final String getFontName() {
        if( fontName != null ) {
            return fontName;
        }
        return parent.getFontName();
    }

    final int getFontSize() {
        if( fontSize > 0 ) {
            return fontSize;
        }
        return parent.getFontSize();
    }

    final int getColor() {
        if( color >= 0 ) {
            return color;
        }
        return parent.getColor();
    }

    final boolean isBold() {
        if( boldFlag > 0 ) {
            // bold, if 2, not bold, if 1
            return boldFlag == 2;
        }
        return parent.isBold();
    }

    final boolean isItalic() {
        if( italicFlag > 0 ) {
            // italic, if 2, not italic, if 1
            return italicFlag == 2;
        }
        return parent.isItalic();
    }

    final int getStyleFlags() {
        // Bits: 1 bold, 2 italic, 4 underline, 8 strikeout, as FontStyleKey reads them.
        return ( isBold() ? 1 : 0 ) + ( isItalic() ? 2 : 0 ) + ( isUnderline() ? 4 : 0 ) + ( isStrikeout() ? 8 : 0 );
    }

    boolean isUnderline() {
        if( underlineFlag > 0 ) {
            // underline, if 2, not underline, if 1
            return underlineFlag == 2;
        }
        return parent.isUnderline();
    }

    boolean isStrikeout() {
        if( strikeoutFlag > 0 ) {
            // strikeout, if 2, not strikeout, if 1
            return strikeoutFlag == 2;
        }
        return parent.isStrikeout();
    }

    final boolean isPre() {
        if( preFlag > 0 ) {
            // pre, if 2, not pre, if 1
            return preFlag == 2;
        }
        return parent.isPre();
    }

    final int getCharset() {
        if( charset > 0 ) {
            return charset;
        }
        return parent.getCharset();
    }

    void setFontName( String fontName ) {
        this.fontName = fontName;
    }

    void setColor( int color ) {
        this.color = color;
    }

    void setFontSize( int fontSize ) {
        // Stored as a short, so sizes above 32767 twips wrap around.
        this.fontSize = (short)fontSize;
    }

    void setBold( boolean isBold ) {
        // bold, if 2, not bold, if 1
        if( isBold ) {
            this.boldFlag = 2;
        } else {
            this.boldFlag = 1;
        }
    }

    void setItalic( boolean isItalic ) {
        // italic, if 2, not italic, if 1
        if( isItalic ) {
            this.italicFlag = 2;
        } else {
            this.italicFlag = 1;
        }
    }

    void setUnderline( boolean isUnderline ) {
        // underline, if 2, not underline, if 1
        if( isUnderline ) {
            this.underlineFlag = 2;
        } else {
            this.underlineFlag = 1;
        }
    }

    void setStrikeout( boolean isStrikeout ) {
        // strikeout, if 2, not strikeout, if 1
        if( isStrikeout ) {
            this.strikeoutFlag = 2;
        } else {
            this.strikeoutFlag = 1;
        }
    }

    void setPre( boolean ispre ) {
        // pre, if 2, not pre, if 1
        if( ispre ) {
            this.preFlag = 2;
        } else {
            this.preFlag = 1;
        }
    }

    void setCharset( int charset ) {
        // Stored as a byte; values of 128 or more turn negative and then read as unset.
        this.charset = (byte)charset;
    }

    /**
     * Returns the parent if this is the attributes of the given level; otherwise removes that level from the
     * parent chain and returns this.
     */
    FontAttributes findAncestor( short level ) {
        if( level == this.level ) {
            return parent;
        } else if( parent != null ) {
            parent = parent.findAncestor( level );
        }
        return this;
    }

}
