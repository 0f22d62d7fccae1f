/*
 * Holds one set of font settings and writes them as a single style:text-properties element. The
 * settings are filled in through the setters and only read when writeEndTag runs. writeStartTag
 * writes nothing, so the whole element is produced at the closing step. equals and hashCode
 * compare all seven font fields, so two instances with the same settings count as the same text
 * style.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.opendocument.OdfFormat;

import javax.xml.stream.XMLStreamException;

/**
 * A font description
 */
class CellContent extends OdsElement {

    /**
     * Written unchanged as the style:font-name attribute.
     */
    private String fontName;
    /**
     * Point size; formatted by OdfFormat.toPointsString when written.
     */
    private float fontSize;
    /**
     * Packed colour value, turned into the fo:color text by OdfFormat.hexColorString.
     */
    private int fontColor;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private boolean strikeThrough;

    CellContent( XmlWriter w ) {
        super( w );
    }

    String getFontName() {
        return fontName;
    }

    void setFontName( String fontName ) {
        this.fontName = fontName;
    }

    float getFontSize() {
        return fontSize;
    }

    void setFontSize( float fontSize ) {
        this.fontSize = fontSize;
    }

    int getFontColor() {
        return fontColor;
    }

    void setFontColor( int fontColor ) {
        this.fontColor = fontColor;
    }

    boolean isBold() {
        return bold;
    }

    void setBold( boolean bold ) {
        this.bold = bold;
    }

    boolean isItalic() {
        return italic;
    }

    void setItalic( boolean italic ) {
        this.italic = italic;
    }

    boolean isUnderline() {
        return underline;
    }

    void setUnderline( boolean underline ) {
        this.underline = underline;
    }

    boolean isStrikeThrough() {
        return strikeThrough;
    }

    void setStrikeThrough( boolean strikeThrough ) {
        this.strikeThrough = strikeThrough;
    }

    /**
     * Intentionally empty: the text-properties element has no children, so it is opened and closed
     * in writeEndTag.
     */
    @Override
    void writeStartTag() throws XMLStreamException, ReportException {
    }

    @Override
    void writeEndTag() throws XMLStreamException, ReportException {
        XmlWriter w = getWriter();
        w.writeStartElement( "style:text-properties" );
        w.writeAttribute( "style:font-name", fontName );
        // Formatted once and reused, so the western, Asian and complex-script sizes always match.
        String fs = OdfFormat.toPointsString( fontSize );
        w.writeAttribute( "fo:font-size", fs );
        w.writeAttribute( "style:font-size-asian", fs );
        w.writeAttribute( "style:font-size-complex", fs );
        w.writeAttribute( "fo:color", OdfFormat.hexColorString( fontColor ) );
        // Each flag only adds attributes when set; a false flag leaves the attribute out rather
        // than writing a "none" value.
        if( strikeThrough ) {
            w.writeAttribute( "style:text-line-through-style", "solid" );
        }
        if( underline ) {
            // Underline is a solid line of automatic width whose colour follows the font colour.
            w.writeAttribute( "style:text-underline-style", "solid" );
            w.writeAttribute( "style:text-underline-width", "auto" );
            w.writeAttribute( "style:text-underline-color", "font-color" );
        }
        // Italic and bold are each written for all three script types, like the font size.
        if( italic ) {
            w.writeAttribute( "fo:font-style", "italic" );
            w.writeAttribute( "style:font-style-asian", "italic" );
            w.writeAttribute( "style:font-style-complex", "italic" );
        }
        if( bold ) {
            w.writeAttribute( "fo:font-weight", "bold" );
            w.writeAttribute( "style:font-weight-asian", "bold" );
            w.writeAttribute( "style:font-weight-complex", "bold" );
        }
        w.writeEndElement();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + fontColor;
        result = prime * result + ( ( fontName == null ) ? 0 : fontName.hashCode() );
        // The size is cut to an int here, so 10.2 and 10.7 share a hash code; equals still tells
        // them apart by exact float comparison, which keeps the two methods consistent.
        result = prime * result + (int)fontSize;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + ( bold ? 1231 : 1237 );
        result = prime * result + ( italic ? 1231 : 1237 );
        result = prime * result + ( strikeThrough ? 1231 : 1237 );
        result = prime * result + ( underline ? 1231 : 1237 );
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass is never equal to a plain
        // CellContent.
        if( getClass() != obj.getClass() ) {
            return false;
        }
        CellContent other = (CellContent)obj;
        if( fontColor != other.fontColor ) {
            return false;
        }
        if( fontName == null ) {
            if( other.fontName != null ) {
                return false;
            }
        } else if( !fontName.equals( other.fontName ) ) {
            return false;
        }
        if( fontSize != other.fontSize ) {
            return false;
        }
        if( bold != other.bold ) {
            return false;
        }
        if( italic != other.italic ) {
            return false;
        }
        if( strikeThrough != other.strikeThrough ) {
            return false;
        }
        if( underline != other.underline ) {
            return false;
        }
        return true;
    }
}
