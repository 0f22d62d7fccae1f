package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

import java.util.Objects;

/**
 * The font of a selectable text on a page; the client keeps a style until the next text that brings another.
 */
@JsonData
public class TextStyle {

    private boolean bold;

    private boolean italic;

    private String fontName;

    private double fontSize;

    private String foregroundColor;

    /**
     * @param bold true for a bold font
     */
    public void setBold( boolean bold ) {
        this.bold = bold;
    }

    /**
     * @param italic true for an italic font
     */
    public void setItalic( boolean italic ) {
        this.italic = italic;
    }

    /**
     * @param fontName the name of the font
     */
    public void setFontName( String fontName ) {
        this.fontName = fontName;
    }

    /**
     * @param fontSize the size of the font in points
     */
    public void setFontSize( double fontSize ) {
        this.fontSize = fontSize;
    }

    /**
     * @param foregroundColor the color of the text as the client writes colors
     */
    public void setForegroundColor( String foregroundColor ) {
        this.foregroundColor = foregroundColor;
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof TextStyle) ) {
            return false;
        }
        TextStyle other = (TextStyle)obj;
        return bold == other.bold && italic == other.italic && Double.compare( fontSize, other.fontSize ) == 0
            && Objects.equals( fontName, other.fontName ) && Objects.equals( foregroundColor, other.foregroundColor );
    }

    @Override
    public int hashCode() {
        return Objects.hash( Boolean.valueOf( bold ), Boolean.valueOf( italic ), fontName, Double.valueOf( fontSize ), foregroundColor );
    }
}
