/*
 * Describes the style of spreadsheet cells and writes it as OpenDocument style XML through the
 * owning OdsDocument. Callers set alignment, rotation, borders, background, indentation and text
 * properties. The alignment and rotation setters all pass through
 * setHorizontalAlignmentAndTextRotation, which stores a remapped pair of horizontal and vertical
 * alignment. writeStartXml emits a table-cell-properties element, then optional
 * paragraph-properties elements, then the text properties. equals and hashCode cover every field
 * plus the superclass state, so two styles built with the same settings compare equal.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import javax.xml.stream.XMLStreamException;

/**
 * Style definition for cells in an OpenDocument spreadsheet.
 */
class OdTableCellStyle extends OdAbstractStyle {

    /**
     * DEFAULT writes neither style:text-align-source nor a paragraph-properties element, so the
     * alignment is left to the parent style named Default.
     */
    enum HorizontalAlignment {
        DEFAULT, LEFT, CENTERED, RIGHT, JUSTIFIED
    }

    /**
     * Each value maps to the style:vertical-align keyword of the same meaning, so every written
     * style carries exactly one vertical-align attribute.
     */
    enum VerticalAlignment {
        TOP, MIDDLE, BOTTOM;
    }

    /**
     * DEFAULT writes no style:rotation-angle attribute; the other values write 90, 180 or 270.
     */
    enum TextRotation {
        DEFAULT, TEXT_ROTATION_90_DEGREE, TEXT_ROTATION_180_DEGREE, TEXT_ROTATION_270_DEGREE
    }

    /**
     * The stored value can differ from what a caller requested, because
     * setHorizontalAlignmentAndTextRotation remaps it for rotated text.
     */
    private HorizontalAlignment horizontalAlignment = HorizontalAlignment.DEFAULT;

    /**
     * There is no direct setter; the value is derived from the rotation and the requested
     * horizontal alignment.
     */
    private VerticalAlignment verticalAlignment = VerticalAlignment.TOP;

    /**
     * While this stays DEFAULT, no border or shadow attribute is written at all.
     */
    private OdTableCellBorder border = OdTableCellBorder.DEFAULT;

    private TextRotation textRotation = TextRotation.DEFAULT;

    /**
     * RGB value, white unless changed; fo:background-color is written for every style, even white.
     */
    private int backgroundColor = 0xFFFFFF;

    /**
     * Twips, like the other indentations; each is written only when greater than zero, so zero or
     * negative values produce no attribute.
     */
    private int firstLineIndentation = 0;

    private int leftIndentation = 0;

    private int rightIndentation = 0;

    /**
     * Takes part in equals and hashCode, so two styles that differ only here are not equal.
     */
    private int lineSpaceValue = 0;

    /**
     * Null when the style was built without a value style; no style:data-style-name attribute is
     * written in that case.
     */
    private String valueStyleName;

    /**
     * Optional; when set, it is written last, after all property elements.
     */
    private OdTextProperties textProperties;

    /**
     * Constructs a new style in the given document for a cell with the specified value.
     * 
     */
    OdTableCellStyle( OdsDocument document, OdAbstractValueStyle valueStyle ) {
        super( document, "table-cell" );
        // The null check lets the other two constructors delegate here with a null value style.
        if( valueStyle != null ) {
            valueStyleName = valueStyle.getName();
        }
    }

    /**
     * Constructs a new style in the given document.
     */
    OdTableCellStyle( OdsDocument document ) {
        this( document, null );
    }

    /**
     * Constructs a new style.<br>
     * The document is not set, therefore the Style cannot be written.
     * 
     */
    OdTableCellStyle() {
        this( null, null );
    }

    @Override
    void generateName( int id ) {
        // The id becomes part of the name, e.g. id 7 gives "ce7"; column and row styles use the
        // prefixes "co" and "ro".
        setName( "ce" + id );
    }

    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
        // The superclass part runs first, so the attributes below are written before any child
        // element opens.
        super.writeStartXml();

        OdsDocument doc = getDocument();
        doc.writeAttribute( "style:parent-style-name", "Default" );
        if( valueStyleName != null ) {
            doc.writeAttribute( "style:data-style-name", valueStyleName );
        }

        doc.writeStartElement( "style:table-cell-properties" );
        // Any alignment other than DEFAULT switches the text alignment source to "fix", so the
        // fo:text-align written in paragraph-properties below applies instead of the value-type
        // default.
        if( horizontalAlignment == HorizontalAlignment.CENTERED || horizontalAlignment == HorizontalAlignment.RIGHT
            || horizontalAlignment == HorizontalAlignment.LEFT || horizontalAlignment == HorizontalAlignment.JUSTIFIED ) {
            doc.writeAttribute( "style:text-align-source", "fix" );
            doc.writeAttribute( "style:repeat-content", "false" );
        }
        doc.writeAttribute( "fo:background-color", OdHelper.getColorAsString( backgroundColor ) );

        // Uses the rotation stored by the setters; DEFAULT falls through all three branches and
        // writes nothing.
        if( textRotation == TextRotation.TEXT_ROTATION_90_DEGREE ) {
            doc.writeAttribute( "style:rotation-angle", "90" );
        } else if( textRotation == TextRotation.TEXT_ROTATION_180_DEGREE ) {
            doc.writeAttribute( "style:rotation-angle", "180" );
        } else if( textRotation == TextRotation.TEXT_ROTATION_270_DEGREE ) {
            doc.writeAttribute( "style:rotation-angle", "270" );
        }

        if( verticalAlignment == VerticalAlignment.TOP ) {
            doc.writeAttribute( "style:vertical-align", "top" );
        } else if( verticalAlignment == VerticalAlignment.BOTTOM ) {
            doc.writeAttribute( "style:vertical-align", "bottom" );
        } else if( verticalAlignment == VerticalAlignment.MIDDLE ) {
            doc.writeAttribute( "style:vertical-align", "middle" );
        }

        // The border attributes go into the same table-cell-properties element as the attributes
        // above.
        if( border != OdTableCellBorder.DEFAULT ) {
            writeBorder( doc );
        }

        // Twips are converted to centimetres, so the padding is written as a cm string.
        if( leftIndentation > 0 ) {
            doc.writeAttribute( "fo:padding-left", OdHelper.getTwipsInCmAsString( leftIndentation ) );
        }
        if( rightIndentation > 0 ) {
            doc.writeAttribute( "fo:padding-right", OdHelper.getTwipsInCmAsString( rightIndentation ) );
        }
        // Must close here, because the paragraph-properties elements that follow are siblings, not
        // children.
        doc.writeEndElement(); // table-cell-properties

        // Paragraph Style
        if( horizontalAlignment == HorizontalAlignment.LEFT ) {
            // LEFT maps to "start", RIGHT to "end". For rotated text this writes the stored,
            // remapped value: 90 degrees with CENTERED requested stores LEFT, so "start" is
            // written together with vertical middle.
            doc.writeStartElement( "style:paragraph-properties" );
            doc.writeAttribute( "fo:text-align", "start" );
            doc.writeEndElement(); // style:paragraph-properties

        } else if( horizontalAlignment == HorizontalAlignment.RIGHT ) {
            doc.writeStartElement( "style:paragraph-properties" );
            doc.writeAttribute( "fo:text-align", "end" );
            doc.writeEndElement(); // style:paragraph-properties

        } else if( horizontalAlignment == HorizontalAlignment.CENTERED ) {
            doc.writeStartElement( "style:paragraph-properties" );
            doc.writeAttribute( "fo:text-align", "center" );
            doc.writeEndElement(); // style:paragraph-properties

        } else if( horizontalAlignment == HorizontalAlignment.JUSTIFIED ) {
            doc.writeStartElement( "style:paragraph-properties" );
            doc.writeAttribute( "fo:text-align", "justify" );
            doc.writeEndElement(); // style:paragraph-properties
        }

        // Writes a separate paragraph-properties element, so a style with both an alignment and a
        // first-line indentation gets two such elements; the indentation value goes to
        // fo:margin-left in cm.
        if( firstLineIndentation > 0 ) {
            doc.writeStartElement( "style:paragraph-properties" );
            doc.writeAttribute( "fo:text-align", "start" );
            doc.writeAttribute( "fo:margin-left", OdHelper.getTwipsInCmAsString( firstLineIndentation ) );
            doc.writeEndElement(); // style:paragraph-properties
        }

        // Writes after the paragraph properties, inside the style element opened by the
        // superclass.
        if( textProperties != null ) {
            textProperties.write();
        }
    }

    /**
     * Sides are written in the order left, right, bottom, top, and a side whose mode is NONE
     * writes no attribute. The shadow is written after the sides.
     */
    private void writeBorder( OdsDocument doc ) throws ReportException {
        Object borderMode = null;
        Object borderSize = null;

        // left
        OdTableCellBorder.OdTableCellBorderLine left = border.getBorderLeft();
        OdTableCellBorder.LineMode leftMode = left.getBorderMode();
        if( leftMode != OdTableCellBorder.LineMode.NONE ) {
            writeBorder( doc, "fo:border-left", "style:border-line-width-left", leftMode, left.getBorderColor(),
                         left.getLineWidth() );
        }

        // right
        OdTableCellBorder.OdTableCellBorderLine right = border.getBorderRight();
        OdTableCellBorder.LineMode rightMode = right.getBorderMode();
        if( rightMode != OdTableCellBorder.LineMode.NONE ) {
            writeBorder( doc, "fo:border-right", "style:border-line-width-right", rightMode, right.getBorderColor(),
                         right.getLineWidth() );
        }

        // bottom
        OdTableCellBorder.OdTableCellBorderLine bottom = border.getBorderBottom();
        OdTableCellBorder.LineMode bottomMode = bottom.getBorderMode();
        if( bottomMode != OdTableCellBorder.LineMode.NONE ) {
            writeBorder( doc, "fo:border-bottom", "style:border-line-width-bottom", bottomMode,
                         bottom.getBorderColor(), bottom.getLineWidth() );
        }

        // top
        OdTableCellBorder.OdTableCellBorderLine top = border.getBorderTop();
        OdTableCellBorder.LineMode topMode = top.getBorderMode();
        if( topMode != OdTableCellBorder.LineMode.NONE ) {
            writeBorder( doc, "fo:border-top", "style:border-line-width-top", topMode, top.getBorderColor(),
                         top.getLineWidth() );
        }

        // shadow
        if( border.isBorderShadow() ) {
            // The shadow value is the color followed by a fixed offset of 0.176cm to the right and
            // down.
            doc.writeAttribute( "style:shadow", OdHelper.getColorAsString( border.getShadowColor() ) + " " +
                                                "0.176cm 0.176cm" );
        }
    }

    /**
     * Builds the fo:border-* value as width in cm, line style and color, e.g. a DOTTED line gives
     * "<width in cm> dotted <color>". lineWidth is in twips.
     */
    private void writeBorder( OdsDocument doc, String attributeName, String bwAttributeName, OdTableCellBorder.LineMode mode,
            int lineColor, int lineWidth ) throws ReportException {

        {

            String value = null;
            if( mode == OdTableCellBorder.LineMode.NONE ) {
                value = "none";

            } else if( mode == OdTableCellBorder.LineMode.SINGLE ) {
                value = OdHelper.getSizeAsString( OdHelper.getTwipsInCm( lineWidth ) ) + " solid " + OdHelper
                        .getColorAsString( lineColor );

            } else if( mode == OdTableCellBorder.LineMode.DOUBLE ) {
                value = OdHelper.getSizeAsString( OdHelper.getTwipsInCm( lineWidth ) ) + " double " + OdHelper
                        .getColorAsString( lineColor );

            } else if( mode == OdTableCellBorder.LineMode.DOTTED ) {
                value = OdHelper.getSizeAsString( OdHelper.getTwipsInCm( lineWidth ) ) + " dotted " + OdHelper
                        .getColorAsString( lineColor );

            } else if( mode == OdTableCellBorder.LineMode.DASHED ) {
                value = OdHelper.getSizeAsString( OdHelper.getTwipsInCm( lineWidth ) ) + " dashed " + OdHelper
                        .getColorAsString( lineColor );
            }

            doc.writeAttribute( attributeName, value );
        }

        // A double line also needs style:border-line-width-*, whose three values are the inner
        // line, the gap and the outer line. All three get the same width here, so a width w writes
        // "w w w".
        if( mode == OdTableCellBorder.LineMode.DOUBLE ) {
            StringBuilder sb = new StringBuilder();
            sb.append( OdHelper.getSizeAsString( OdHelper.getTwipsInCm( lineWidth ) ) );
            sb.append( " " );
            sb.append( OdHelper.getSizeAsString( OdHelper.getTwipsInCm( lineWidth ) ) );
            sb.append( " " );
            sb.append( OdHelper.getSizeAsString( OdHelper.getTwipsInCm( lineWidth ) ) );
            doc.writeAttribute( bwAttributeName, sb.toString() );
        }

    }

    /**
     * @return the horizontalAlignment
     */
    HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * @param horizontalAlignment the horizontalAlignment to set
     */
    void setHorizontalAlignment( HorizontalAlignment horizontalAlignment ) {
        // Goes through the combined setter so the current rotation is reapplied to the new
        // alignment.
        setHorizontalAlignmentAndTextRotation( horizontalAlignment, this.textRotation );
    }

    /**
     * @return the textRotation
     */
    TextRotation getTextRotation() {
        return textRotation;
    }

    /**
     * @param textRotation the textRotation to set
     */
    void setTextRotation( TextRotation textRotation ) {
        // Feeds the stored, possibly remapped alignment back in, so the order of calls matters.
        // For example, setTextRotation(90) turns a stored CENTERED into LEFT with MIDDLE. A
        // following setTextRotation(180) sees LEFT and yields RIGHT with BOTTOM. Calling
        // setTextRotation(90) twice turns MIDDLE into BOTTOM.
        setHorizontalAlignmentAndTextRotation( this.horizontalAlignment, textRotation );
    }

    void setHorizontalAlignmentAndTextRotation( HorizontalAlignment newHorizontalAlignment,
            TextRotation textRotation ) {
        this.textRotation = textRotation;

        // With no rotation, the requested alignment is kept and the vertical alignment resets to
        // TOP. A null rotation matches no branch, so only the rotation field changes.
        if( textRotation == TextRotation.DEFAULT ) {
            this.horizontalAlignment = newHorizontalAlignment;
            this.verticalAlignment = VerticalAlignment.TOP;
        } else if( textRotation == TextRotation.TEXT_ROTATION_90_DEGREE ) {

            // At 90 degrees, DEFAULT and LEFT are kept with BOTTOM. CENTERED becomes LEFT with
            // MIDDLE, JUSTIFIED becomes LEFT with BOTTOM, and RIGHT becomes LEFT with TOP.
            if( newHorizontalAlignment == HorizontalAlignment.DEFAULT ||
                newHorizontalAlignment == HorizontalAlignment.LEFT ) {
                this.horizontalAlignment = newHorizontalAlignment;
                this.verticalAlignment = VerticalAlignment.BOTTOM;

            } else if( newHorizontalAlignment == HorizontalAlignment.CENTERED ) {
                this.horizontalAlignment = HorizontalAlignment.LEFT;
                this.verticalAlignment = VerticalAlignment.MIDDLE;

            } else if( newHorizontalAlignment == HorizontalAlignment.JUSTIFIED ) {
                this.horizontalAlignment = HorizontalAlignment.LEFT;
                this.verticalAlignment = VerticalAlignment.BOTTOM;

            } else if( newHorizontalAlignment == HorizontalAlignment.RIGHT ) {
                this.horizontalAlignment = HorizontalAlignment.LEFT;
                this.verticalAlignment = VerticalAlignment.TOP;
            }

        } else if( textRotation == TextRotation.TEXT_ROTATION_180_DEGREE ) {
            // At 180 degrees the vertical alignment is always BOTTOM. DEFAULT and LEFT become
            // RIGHT, CENTERED is kept, JUSTIFIED ends as RIGHT, and RIGHT becomes LEFT.
            this.verticalAlignment = VerticalAlignment.BOTTOM;
            if( newHorizontalAlignment == HorizontalAlignment.DEFAULT ||
                newHorizontalAlignment == HorizontalAlignment.LEFT ) {
                this.horizontalAlignment = HorizontalAlignment.RIGHT;

            } else if( newHorizontalAlignment == HorizontalAlignment.CENTERED ) {
                this.horizontalAlignment = newHorizontalAlignment;

            } else if( newHorizontalAlignment == HorizontalAlignment.JUSTIFIED ) {
                this.horizontalAlignment = newHorizontalAlignment;
                this.horizontalAlignment = HorizontalAlignment.RIGHT;

            } else if( newHorizontalAlignment == HorizontalAlignment.RIGHT ) {
                this.horizontalAlignment = HorizontalAlignment.LEFT;
            }

        } else if( textRotation == TextRotation.TEXT_ROTATION_270_DEGREE ) {
            // At 270 degrees the horizontal alignment is always RIGHT. The request only picks the
            // vertical alignment: DEFAULT, LEFT and JUSTIFIED give TOP, CENTERED gives MIDDLE, and
            // RIGHT gives BOTTOM.
            this.horizontalAlignment = HorizontalAlignment.RIGHT;

            if( newHorizontalAlignment == HorizontalAlignment.DEFAULT ||
                newHorizontalAlignment == HorizontalAlignment.LEFT ) {
                this.verticalAlignment = VerticalAlignment.TOP;

            } else if( newHorizontalAlignment == HorizontalAlignment.CENTERED ) {
                this.verticalAlignment = VerticalAlignment.MIDDLE;

            } else if( newHorizontalAlignment == HorizontalAlignment.JUSTIFIED ) {
                this.verticalAlignment = VerticalAlignment.TOP;

            } else if( newHorizontalAlignment == HorizontalAlignment.RIGHT ) {
                this.verticalAlignment = VerticalAlignment.BOTTOM;
            }
        }

    }

    /**
     * @return the backgroundColor
     */
    int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * @param backgroundColor the backgroundColor to set
     */
    void setBackgroundColor( int backgroundColor ) {
        // Stored as given, with no range check; it is converted only when written.
        this.backgroundColor = backgroundColor;
    }

    /**
     * @return the indentationFirstLine
     */
    int getFirstLineIndentation() {
        return firstLineIndentation;
    }

    /**
     * @param indentationFirstLine the indentationFirstLine to set
     */
    void setFirstLineIndentation( int indentationFirstLine ) {
        // Value in twips; only a positive value is written.
        this.firstLineIndentation = indentationFirstLine;
    }

    /**
     * @return the indentationLeftSide
     */
    int getLeftIndentation() {
        return leftIndentation;
    }

    /**
     * @param indentationLeftSide the indentationLeftSide to set
     */
    void setLeftIndentation( int indentationLeftSide ) {
        this.leftIndentation = indentationLeftSide;
    }

    /**
     * @return the indentationRightSide
     */
    int getRightIndentation() {
        return rightIndentation;
    }

    /**
     * @param indentationRightSide the indentationRightSide to set
     */
    void setRightIndentation( int indentationRightSide ) {
        this.rightIndentation = indentationRightSide;
    }

    /**
     * @return the lineSpaceValue
     */
    int getLineSpaceValue() {
        return lineSpaceValue;
    }

    /**
     * @param lineSpaceValue the lineSpaceValue to set
     */
    void setLineSpaceValue( int lineSpaceValue ) {
        this.lineSpaceValue = lineSpaceValue;
    }

    /**
     * Set the style of the border below the cell.
     * 
     * @param lineMode  this defines the style (single/double/none)
     * @param lineColor the color of the line
     * @param lineWidth the width in twips
     */
    void setBottomBorder( OdTableCellBorder.LineMode lineMode, int lineColor, int lineWidth ) {
        // The field takes whatever OdTableCellBorder returns. Once the result differs from
        // DEFAULT, writeStartXml starts writing border attributes.
        border = OdTableCellBorder.setBorderBottom( border, lineMode, lineColor, lineWidth );
    }

    /**
     * Set the style of the border above the cell.
     * 
     * @param lineMode  this defines the style (single/double/none)
     * @param lineColor the color of the line
     * @param lineWidth the width in twips
     */
    void setTopBorder( OdTableCellBorder.LineMode lineMode, int lineColor, int lineWidth ) {
        border = OdTableCellBorder.setBorderTop( border, lineMode, lineColor, lineWidth );
    }

    /**
     * Set the style of the border left from the cell.
     * 
     * @param lineMode  this defines the style (single/double/none)
     * @param lineColor the color of the line
     * @param lineWidth the width in twips
     */
    void setLeftBorder( OdTableCellBorder.LineMode lineMode, int lineColor, int lineWidth ) {
        border = OdTableCellBorder.setBorderLeft( border, lineMode, lineColor, lineWidth );
    }

    /**
     * Set the style of the border right from the cell.
     * 
     * @param lineMode  this defines the style (single/double/none)
     * @param lineColor the color of the line
     * @param lineWidth the width in twips
     */
    void setRightBorder( OdTableCellBorder.LineMode lineMode, int lineColor, int lineWidth ) {
        border = OdTableCellBorder.setBorderRight( border, lineMode, lineColor, lineWidth );
    }

    /**
     * Always turns the shadow on; the shadow color is written in front of the fixed offset in
     * writeBorder.
     */
    void setBorderShadowColor( int shadowColor ) {
        border = OdTableCellBorder.setShadow( border, true, shadowColor );
    }

    void setBorder( OdTableCellBorder b ) {
        // Replaces all four sides and the shadow at once, instead of changing one side as the
        // per-side setters do.
        this.border = b;
    }

    /**
     * @return the textProperties
     */
    OdTextProperties getTextProperties() {
        return textProperties;
    }

    /**
     * @param textProperties the textProperties to set
     */
    void setTextProperties( OdTextProperties textProperties ) {
        // Keeps the given instance, whose own write method is called from writeStartXml.
        this.textProperties = textProperties;
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the same fields that equals compares, so equal styles
        // get equal hash codes.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + backgroundColor;
        result = prime * result + (border == null ? 0 : border.hashCode());
        result = prime * result + firstLineIndentation;
        result = prime * result + (horizontalAlignment == null ? 0 : horizontalAlignment.hashCode());
        result = prime * result + leftIndentation;
        result = prime * result + lineSpaceValue;
        result = prime * result + rightIndentation;
        result = prime * result + (textProperties == null ? 0 : textProperties.hashCode());
        result = prime * result + (textRotation == null ? 0 : textRotation.hashCode());
        result = prime * result + (valueStyleName == null ? 0 : valueStyleName.hashCode());
        result = prime * result + (verticalAlignment == null ? 0 : verticalAlignment.hashCode());
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        // The superclass state must match first. The exact-class check then keeps a subclass
        // instance from ever equalling this style.
        if( !super.equals( obj ) ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }
        OdTableCellStyle other = (OdTableCellStyle)obj;
        // Enums are compared by identity. The border, the text properties and the value style name
        // use equals, and two nulls count as equal.
        if( backgroundColor != other.backgroundColor ) {
            return false;
        }
        if( border == null ) {
            if( other.border != null ) {
                return false;
            }
        } else if( !border.equals( other.border ) ) {
            return false;
        }
        if( firstLineIndentation != other.firstLineIndentation ) {
            return false;
        }
        if( horizontalAlignment != other.horizontalAlignment ) {
            return false;
        }
        if( leftIndentation != other.leftIndentation ) {
            return false;
        }
        if( lineSpaceValue != other.lineSpaceValue ) {
            return false;
        }
        if( rightIndentation != other.rightIndentation ) {
            return false;
        }
        if( textProperties == null ) {
            if( other.textProperties != null ) {
                return false;
            }
        } else if( !textProperties.equals( other.textProperties ) ) {
            return false;
        }
        if( textRotation != other.textRotation ) {
            return false;
        }
        if( valueStyleName == null ) {
            if( other.valueStyleName != null ) {
                return false;
            }
        } else if( !valueStyleName.equals( other.valueStyleName ) ) {
            return false;
        }
        if( verticalAlignment != other.verticalAlignment ) {
            return false;
        }
        return true;
    }
}
