/*
 * Builds one table-cell style and writes it as XML. Settings passed to applyRotation,
 * setBackgroundColor, setBorders and setContentStyle are only stored in fields; nothing is written
 * until writeStart runs. writeStart puts the parent and data-style attributes on the style
 * element, then writes a table-cell-properties child with background, rotation, vertical
 * alignment, borders and padding. After that come zero or more paragraph-properties children, and
 * finally the font from the content style. equals and hashCode cover all eleven fields plus the
 * superclass state.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;

import javax.xml.stream.XMLStreamException;

class CellAlignment extends OdsElement
{
    /**
     * Holds the horizontal placement of text: writeStart writes LEFT, RIGHT, CENTERED and
     * JUSTIFIED as fo:text-align start, end, center and justify, and writes no text-align for
     * DEFAULT.
     */
    enum VerticalAlign
    {
        /**
         * default alignment
         */
        DEFAULT,
        /**
         * align content left
         */
        LEFT,
        /**
         * align content centered
         */
        CENTERED,
        /**
         * align content right
         */
        RIGHT,
        /**
         * justify paragraph content
         */
        JUSTIFIED, ;
    }

    /**
     * Written by writeStart as style:vertical-align top, middle and bottom; applyRotation picks
     * the value from the rotation and the requested alignment.
     */
    enum VerticalAlign2
    {
        /**
         * align content top
         */
        TOP,
        /**
         * align content middle
         */
        MIDDLE,
        /**
         * align content to bottom
         */
        BOTTOM, ;
    }

    /**
     * Text rotation choices: the three rotated values become style:rotation-angle 90, 180 and 270,
     * and DEFAULT writes no angle.
     */
    enum HorizontalAlign
    {
        /**
         * default text rotation
         */
        DEFAULT,
        /**
         * with text rotation of 90 degree
         */
        TEXT_ROTATION_90_DEGREE,
        /**
         * with text rotation of 180 degree
         */
        TEXT_ROTATION_180_DEGREE,
        /**
         * with text rotation of 270 degree
         */
        TEXT_ROTATION_270_DEGREE,
    }

    // base alignment
    private VerticalAlign hAlign = VerticalAlign.DEFAULT;

    // alignment inferred from rotation
    private VerticalAlign2 vAlign = VerticalAlign2.TOP;

    /**
     * Compared with CellStyle.EMPTY by reference in writeStart; with this default no border or
     * shadow attribute is written.
     */
    private CellStyle borders = CellStyle.EMPTY;

    /**
     * Set only through applyRotation, which assigns it together with the two alignments.
     */
    private HorizontalAlign rotation = HorizontalAlign.DEFAULT;

    /**
     * fo:background-color is written for every style, so this value always appears in the output.
     */
    private int backgroundColor = 0xffffff;

    /**
     * Written only when greater than zero, as an extra paragraph-properties element that also
     * carries start alignment.
     */
    private int marginLeft = 0;

    /**
     * paddingLeft and paddingRight become fo:padding-left and fo:padding-right only when greater
     * than zero.
     */
    private int paddingLeft = 0;

    private int paddingRight = 0;

    private int extraPadding = 0;

    /**
     * Fixed at construction from the SpanInfo name; null means no style:data-style-name attribute
     * is written.
     */
    private String dataStyleName = null;

    /**
     * When set, its write() is called last in writeStart; null writes no font.
     */
    private FontFormat contentStyle = null;

    /**
     * @param xmlWriter the writer for the style
     * @param spanInfo supplies the data style name, may be null
     */
    CellAlignment( OdsXmlWriter xmlWriter, SpanInfo spanInfo )
    {
        super( xmlWriter, "table-cell" );
        if( spanInfo != null )
        {
            this.dataStyleName = spanInfo.getName();
        }
    }

    CellAlignment()
    {
        // Passes null for both the writer and the span info, so dataStyleName stays null.
        this( null, null );
    }
    
    @Override
    void applyIndex( int index )
    {
        // The style name is "ce" followed by the index, e.g. index 7 gives "ce7".
        setName( "ce" + index );
    }

    @Override
    void writeStart() throws XMLStreamException, ReportException
    {
        // The parent and data-style attributes are written after super.writeStart and before any
        // child element is started, so they attach to the element that call leaves open.
        super.writeStart();
        
        OdsXmlWriter xmlWriter = getWriter();
        // parent style
        xmlWriter.writeAttribute( "style:parent-style-name", "Default" );

        if( this.dataStyleName != null )
        {
            xmlWriter.writeAttribute( "style:data-style-name", this.dataStyleName );
        }

        xmlWriter.writeStartElement( "style:table-cell-properties" );

        // Only an explicit alignment writes text-align-source and repeat-content; DEFAULT leaves
        // both attributes out.
        if( this.hAlign == VerticalAlign.CENTERED || this.hAlign == VerticalAlign.RIGHT || this.hAlign == VerticalAlign.LEFT
                || this.hAlign == VerticalAlign.JUSTIFIED )
        {
            xmlWriter.writeAttribute( "style:text-align-source", "fix" );
            xmlWriter.writeAttribute( "style:repeat-content", "false" );
        }

        // color
        xmlWriter.writeAttribute( "fo:background-color", ValueFormatter.toHexColor( this.backgroundColor ) );

        // rotation
        if( this.rotation == HorizontalAlign.TEXT_ROTATION_90_DEGREE )
        {
            xmlWriter.writeAttribute( "style:rotation-angle", "90" );
        }
        else if( this.rotation == HorizontalAlign.TEXT_ROTATION_180_DEGREE )
        {
            xmlWriter.writeAttribute( "style:rotation-angle", "180" );
        }
        else if( this.rotation == HorizontalAlign.TEXT_ROTATION_270_DEGREE )
        {
            xmlWriter.writeAttribute( "style:rotation-angle", "270" );
        }

        // vertical alignment
        if( this.vAlign == VerticalAlign2.TOP )
        {
            // The field starts as TOP, so an alignment on which applyRotation was never called
            // writes top.
            xmlWriter.writeAttribute( "style:vertical-align", "top" );
        }
        else if( this.vAlign == VerticalAlign2.BOTTOM )
        {
            xmlWriter.writeAttribute( "style:vertical-align", "bottom" );
        }
        else if( this.vAlign == VerticalAlign2.MIDDLE )
        {
            xmlWriter.writeAttribute( "style:vertical-align", "middle" );
        }

        // borders
        if( this.borders != CellStyle.EMPTY )
        {
            // Sides of type NONE are skipped inside writeBorders, so a style that equals EMPTY but
            // is a different instance passes this identity test and still writes nothing.
            writeBorders( xmlWriter );
        }
        
        // padding
        if( this.paddingLeft > 0 )
        {
            // Zero or negative padding writes no attribute.
            xmlWriter.writeAttribute( "fo:padding-left", ValueFormatter.formatTwipsCmValue( this.paddingLeft ) );
        }
        if( this.paddingRight > 0 )
        {
            xmlWriter.writeAttribute( "fo:padding-right", ValueFormatter.formatTwipsCmValue( this.paddingRight ) );
        }

        // Closes table-cell-properties; the paragraph-properties elements below become its
        // siblings inside the style element.
        xmlWriter.writeEndElement();
        
        // horizontal alignment
        if( this.hAlign == VerticalAlign.LEFT )
        {
            // One paragraph-properties element is written for an explicit alignment; DEFAULT
            // writes none here.
            xmlWriter.writeStartElement( "style:paragraph-properties" );
            xmlWriter.writeAttribute( "fo:text-align", "start" );
            xmlWriter.writeEndElement();
        }
        else if( this.hAlign == VerticalAlign.RIGHT )
        {
            xmlWriter.writeStartElement( "style:paragraph-properties" );
            xmlWriter.writeAttribute( "fo:text-align", "end" );
            xmlWriter.writeEndElement();
        }
        else if( this.hAlign == VerticalAlign.CENTERED )
        {
            xmlWriter.writeStartElement( "style:paragraph-properties" );
            xmlWriter.writeAttribute( "fo:text-align", "center" );
            xmlWriter.writeEndElement();
        }
        else if( this.hAlign == VerticalAlign.JUSTIFIED )
        {
            xmlWriter.writeStartElement( "style:paragraph-properties" );
            xmlWriter.writeAttribute( "fo:text-align", "justify" );
            xmlWriter.writeEndElement();
        }
        // Checked independently of hAlign, so a positive margin adds its own paragraph-properties
        // element after any written above.
        if( this.marginLeft > 0 )
        {
            xmlWriter.writeStartElement( "style:paragraph-properties" );
            xmlWriter.writeAttribute( "fo:text-align", "start" );
            xmlWriter.writeAttribute( "fo:margin-left", ValueFormatter.formatTwipsCmValue( this.marginLeft ) );
            xmlWriter.writeEndElement();
        }

        // write font
        if( this.contentStyle != null )
        {
            // Written after both kinds of properties; writeStart does not close the style element
            // itself.
            this.contentStyle.write();
        }
    }

    /**
     * Writes the border and shadow attributes of the cell.
     * 
     * @param xmlWriter the writer
     * @throws ReportException if writing fails
     */
    private void writeBorders( OdsXmlWriter xmlWriter ) throws ReportException
    {
        // Sides are written in the order left, right, bottom, top.
        CellStyle.BorderType borderType;
        CellStyle.BorderLine border = null;
        
        border = this.borders.getLeft();
        borderType = border.getStyle();
        if( borderType != CellStyle.BorderType.NONE )
        {
            writeBorder( xmlWriter, "fo:border-left", "style:border-line-width-left", borderType, border.getColor(), border.getLineWidth() );
        }

        border = this.borders.getRight();
        borderType = border.getStyle();
        if( borderType != CellStyle.BorderType.NONE )
        {
            writeBorder( xmlWriter, "fo:border-right", "style:border-line-width-right", borderType, border.getColor(), border.getLineWidth() );
        }

        border = this.borders.getBottom();
        borderType = border.getStyle();
        if( borderType != CellStyle.BorderType.NONE )
        {
            writeBorder( xmlWriter, "fo:border-bottom", "style:border-line-width-bottom", borderType, border.getColor(), border.getLineWidth() );
        }

        border = this.borders.getTop();
        borderType = border.getStyle();
        if( borderType != CellStyle.BorderType.NONE )
        {
            writeBorder( xmlWriter, "fo:border-top", "style:border-line-width-top", borderType, border.getColor(), border.getLineWidth() );
        }

        if( this.borders.hasShadow() )
        {
            // The shadow color is followed by a fixed pair of offsets that does not depend on the
            // border widths.
            xmlWriter.writeAttribute( "style:shadow", ValueFormatter.toHexColor( this.borders.getShadowColor() ) + " " //
                    + "0.176cm 0.176cm" );
        }
    }

    /**
     * Builds the fo:border-* value as width, line kind and hex color, e.g. SINGLE gives "<width>
     * solid <color>"; DOUBLE also writes the matching style:border-line-width-* attribute.
     */
    private void writeBorder( OdsXmlWriter xmlWriter, String borderAttributePrefix, String borderLineWidthPrefix, CellStyle.BorderType type, int color, int width ) throws ReportException
    {
        String borderValue = null;
        if( type == CellStyle.BorderType.NONE )
        {
            // writeBorders never passes NONE here, because it skips those sides before calling.
            borderValue = "none";
        }
        else
        {
            if( type == CellStyle.BorderType.SINGLE )
            {
                // The width goes through twipsToCmFloat and then formatCmFloat before the kind and
                // color are appended.
                borderValue = ValueFormatter.formatCmFloat( ValueFormatter.twipsToCmFloat( width ) ) + " solid " + ValueFormatter.toHexColor( color );
            }
            else if( type == CellStyle.BorderType.DOUBLE )
            {
                borderValue = ValueFormatter.formatCmFloat( ValueFormatter.twipsToCmFloat( width ) ) + " double " + ValueFormatter.toHexColor( color );
            }
            else if( type == CellStyle.BorderType.DOTTED )
            {
                borderValue = ValueFormatter.formatCmFloat( ValueFormatter.twipsToCmFloat( width ) ) + " dotted " + ValueFormatter.toHexColor( color );
            }
            else if( type == CellStyle.BorderType.DASHED )
            {
                borderValue = ValueFormatter.formatCmFloat( ValueFormatter.twipsToCmFloat( width ) ) + " dashed " + ValueFormatter.toHexColor( color );
            }
        }
        xmlWriter.writeAttribute( borderAttributePrefix, borderValue );
        
        if (type == CellStyle.BorderType.DOUBLE)
        {
            // line widths of a double border
            StringBuilder borderPadding = new StringBuilder();
            // Three equal values are written, one for each part of a double line; this matches
            // BorderLine.getSize, which counts a double border as three line widths.
            borderPadding.append( ValueFormatter.formatCmFloat( ValueFormatter.twipsToCmFloat( width ) ) );
            borderPadding.append( " " );
            borderPadding.append( ValueFormatter.formatCmFloat( ValueFormatter.twipsToCmFloat( width ) ) );
            borderPadding.append( " " );
            borderPadding.append( ValueFormatter.formatCmFloat( ValueFormatter.twipsToCmFloat( width ) ) );
            xmlWriter.writeAttribute( borderLineWidthPrefix, borderPadding.toString() );
        }
    }

    /**
     * Sets the rotation and derives the alignments of the rotated content.
     * 
     * @param hAlign the alignment of the unrotated content
     * @param rotation the text rotation
     */
    void applyRotation( VerticalAlign hAlign, HorizontalAlign rotation )
    {
        this.rotation = rotation;
        
        if( rotation == HorizontalAlign.DEFAULT )
        {
            // Unrotated content keeps the requested alignment and sits at the top.
            this.hAlign = hAlign;
            this.vAlign = VerticalAlign2.TOP;
        }
        else if( rotation == HorizontalAlign.TEXT_ROTATION_90_DEGREE )
        {
            // At 90 degrees the horizontal result is LEFT, except that DEFAULT is kept, and the
            // request moves to the vertical axis: CENTERED gives MIDDLE, RIGHT gives TOP, and the
            // rest give BOTTOM.
            if( hAlign == VerticalAlign.DEFAULT || hAlign == VerticalAlign.LEFT )
            {
                this.hAlign = hAlign;
                this.vAlign = VerticalAlign2.BOTTOM;
            }
            else if( hAlign == VerticalAlign.CENTERED )
            {
                this.hAlign = VerticalAlign.LEFT;
                this.vAlign = VerticalAlign2.MIDDLE;
            }
            else if( hAlign == VerticalAlign.JUSTIFIED )
            {
                this.hAlign = VerticalAlign.LEFT;
                this.vAlign = VerticalAlign2.BOTTOM;
            }
            else if( hAlign == VerticalAlign.RIGHT )
            {
                this.hAlign = VerticalAlign.LEFT;
                this.vAlign = VerticalAlign2.TOP;
            }
        }
        else if( rotation == HorizontalAlign.TEXT_ROTATION_180_DEGREE )
        {
            // At 180 degrees content always sits at the bottom and left and right swap: LEFT or
            // DEFAULT become RIGHT, RIGHT becomes LEFT, CENTERED stays, and JUSTIFIED ends as
            // RIGHT.
            this.vAlign = VerticalAlign2.BOTTOM;
            if( hAlign == VerticalAlign.DEFAULT || hAlign == VerticalAlign.LEFT )
            {
                this.hAlign = VerticalAlign.RIGHT;
            }
            else if( hAlign == VerticalAlign.CENTERED )
            {
                this.hAlign = hAlign;
            }
            else if( hAlign == VerticalAlign.JUSTIFIED )
            {
                this.hAlign = hAlign;
                this.hAlign = VerticalAlign.RIGHT;
            }
            else if( hAlign == VerticalAlign.RIGHT )
            {
                this.hAlign = VerticalAlign.LEFT;
            }
        }
        else if( rotation == HorizontalAlign.TEXT_ROTATION_270_DEGREE )
        {
            // At 270 degrees content is always RIGHT and the request sets the vertical place:
            // LEFT, DEFAULT or JUSTIFIED give TOP, CENTERED gives MIDDLE, and RIGHT gives BOTTOM.
            this.hAlign = VerticalAlign.RIGHT;
            if( hAlign == VerticalAlign.DEFAULT || hAlign == VerticalAlign.LEFT )
            {
                this.vAlign = VerticalAlign2.TOP;
            }
            else if( hAlign == VerticalAlign.CENTERED )
            {
                this.vAlign = VerticalAlign2.MIDDLE;
            }
            else if( hAlign == VerticalAlign.JUSTIFIED )
            {
                this.vAlign = VerticalAlign2.TOP;
            }
            else if( hAlign == VerticalAlign.RIGHT )
            {
                this.vAlign = VerticalAlign2.BOTTOM;
            }
        }
    }

    /**
     * @param backgroundColor the backgroundColor to set
     */
    void setBackgroundColor( int backgroundColor )
    {
        this.backgroundColor = backgroundColor;
    }

    /**
     * @param borders the borders to set
     */
    void setBorders( CellStyle borders )
    {
        // The reference is stored as is; writeStart tests it against CellStyle.EMPTY by identity.
        this.borders = borders;
    }

    /**
     * @param contentStyle the contentStyle to set
     */
    void setContentStyle( FontFormat contentStyle )
    {
        this.contentStyle = contentStyle;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Starts from the superclass hash and mixes in the same fields that equals compares, so
        // equal alignments hash alike.
        int result = super.hashCode();
        result = prime * result + this.backgroundColor;
        result = prime * result + ( ( this.borders == null ) ? 0 : this.borders.hashCode() );
        result = prime * result + this.marginLeft;
        result = prime * result + ( ( this.hAlign == null ) ? 0 : this.hAlign.hashCode() );
        result = prime * result + this.paddingLeft;
        result = prime * result + this.extraPadding;
        result = prime * result + this.paddingRight;
        result = prime * result + ( ( this.contentStyle == null ) ? 0 : this.contentStyle.hashCode() );
        result = prime * result + ( ( this.rotation == null ) ? 0 : this.rotation.hashCode() );
        result = prime * result + ( ( this.dataStyleName == null ) ? 0 : this.dataStyleName.hashCode() );
        result = prime * result + ( ( this.vAlign == null ) ? 0 : this.vAlign.hashCode() );
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        // The superclass check runs before obj is dereferenced at getClass(), so a null obj
        // depends on super.equals returning false.
        if( !super.equals( obj ) )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        CellAlignment other = ( CellAlignment ) obj;
        if( this.backgroundColor != other.backgroundColor )
        {
            return false;
        }
        // Borders compare by value, so two distinct CellStyle instances with the same sides count
        // as equal here.
        if( this.borders == null )
        {
            if( other.borders != null )
            {
                return false;
            }
        }
        else if( !this.borders.equals( other.borders ) )
        {
            return false;
        }
        if( this.marginLeft != other.marginLeft )
        {
            return false;
        }
        if( this.hAlign != other.hAlign )
        {
            return false;
        }
        if( this.paddingLeft != other.paddingLeft )
        {
            return false;
        }
        if( this.extraPadding != other.extraPadding )
        {
            return false;
        }
        if( this.paddingRight != other.paddingRight )
        {
            return false;
        }
        if( this.contentStyle == null )
        {
            if( other.contentStyle != null )
            {
                return false;
            }
        }
        else if( !this.contentStyle.equals( other.contentStyle ) )
        {
            return false;
        }
        if( this.rotation != other.rotation )
        {
            return false;
        }
        if( this.dataStyleName == null )
        {
            if( other.dataStyleName != null )
            {
                return false;
            }
        }
        else if( !this.dataStyleName.equals( other.dataStyleName ) )
        {
            return false;
        }
        if( this.vAlign != other.vAlign )
        {
            return false;
        }
        return true;
    }
}
