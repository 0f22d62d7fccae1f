/*
 * Builds a dash pattern style from a cell border line mode and a width value. The constructor
 * fixes every dash measurement up front. The end step writes them as a draw:stroke-dash element
 * named by generateName. equals and hashCode cover the measurements, the draw style and the name,
 * so line styles with the same pattern and name compare equal.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import javax.xml.stream.XMLStreamException;

/**
 * A line style for OpenDocument.
 *
 */
class OdLineStyle extends OdAbstractStyle {

    /**
     * The shape of the dash ends. It is written as the draw:style attribute "round" or "rect".
     */
    static enum DrawStyle {
        Rect,
        Round
    }
    /**
     * The draw style (round or rect)
     */
    private final DrawStyle drawStyle = DrawStyle.Round;
    /**
     * The number of style 1 dots.
     */
    private final int dots1Count;

    /**
     * The length of style 1 dots.
     */
    private final float dots1Length;

    /**
     * The number of style 2 dots.
     */
    private final int dots2Count;

    /**
     * The length of style 2 dots.
     */
    private final float dots2Length;

    /**
     * The distance between the dots.
     */
    private final float distance;

    /**
     * Create a new odfline style
     *
     * @param document The document
     * @param style The style
     * @param value The value
     */
    OdLineStyle( OdsDocument document, OdTableCellBorder.LineMode style, float value ) {

        // No family string is passed to the base style. This style is written as a stroke-dash
        // definition, not as a style:style entry.
        super( document, null );

        // Both dot groups always hold one dash each, so the pattern is one dash, one gap, one
        // dash.
        dots1Count = 1;
        dots2Count = 1;

        // The dash and gap lengths scale with the value. DASHED multiplies by 5, so value 2 gives
        // dashes of 10 and a distance of 10. DOTTED uses the value as is, so value 2 gives 2, 2
        // and 2. Any other mode, including null, leaves all three at 0.
        if( style == OdTableCellBorder.LineMode.DASHED ) {
            dots1Length = value * 5;
            dots2Length = value * 5;
            distance = value * 5;
        } else if( style == OdTableCellBorder.LineMode.DOTTED ) {
            dots1Length = value;
            dots2Length = value;
            distance = value;
        } else {
            dots1Length = 0;
            dots2Length = 0;
            distance = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void generateName( int ID ) {
        // The name is built from the given ID, so ID 3 gives "Dash_3". It is used both as
        // draw:name and as draw:display-name.
        setName( "Dash_" + ID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeEndXml() throws XMLStreamException, ReportException {

        OdsDocument document = getDocument();

        document.writeStartElement( "draw:stroke-dash" );
        document.writeAttribute( "draw:name", getName() );
        document.writeAttribute( "draw:display-name", getName() );

        // drawStyle is set to Round at its declaration, so this writes "round".
        if( drawStyle == DrawStyle.Round ) {
            document.writeAttribute( "draw:style", "round" );
        } else if( drawStyle == DrawStyle.Rect ) {
            document.writeAttribute( "draw:style", "rect" );
        }

        // The counts are written as plain integers. The lengths are treated as pixels and
        // converted to centimetre strings, like other sizes in these elements.
        document.writeAttribute( "draw:dots1", String.valueOf( dots1Count ) );
        document.writeAttribute( "draw:dots1-length", OdHelper.getPixelSizeAsCmString( dots1Length ) );

        document.writeAttribute( "draw:dots2", String.valueOf( dots2Count ) );
        document.writeAttribute( "draw:dots2-length", OdHelper.getPixelSizeAsCmString( dots2Length ) );

        document.writeAttribute( "draw:distance", OdHelper.getPixelSizeAsCmString( distance ) );

        document.writeEndElement();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // This combines super.hashCode with every field that equals compares, including the name,
        // so equal styles produce equal hashes.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Float.floatToIntBits( distance );
        result = prime * result + dots1Count;
        result = prime * result + Float.floatToIntBits( dots1Length );
        result = prime * result + dots2Count;
        result = prime * result + Float.floatToIntBits( dots2Length );
        result = prime * result + (drawStyle == null ? 0 : drawStyle.hashCode());
        result = prime * result + (getName() == null ? 0 : getName().hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( this == obj )
            return true;
        // The superclass comparison runs first and can reject the object before the class check
        // and the field comparisons.
        if( !super.equals( obj ) )
            return false;
        if( getClass() != obj.getClass() )
            return false;

        OdLineStyle other = (OdLineStyle)obj;
        if( Float.floatToIntBits( distance ) != Float.floatToIntBits( other.distance ) )
            return false;
        if( dots1Count != other.dots1Count )
            return false;
        if( Float.floatToIntBits( dots1Length ) != Float.floatToIntBits( other.dots1Length ) )
            return false;
        if( dots2Count != other.dots2Count )
            return false;
        if( Float.floatToIntBits( dots2Length ) != Float.floatToIntBits( other.dots2Length ) )
            return false;
        if( drawStyle != other.drawStyle )
            return false;
        // A null name equals only another null name. Otherwise the names must match exactly.
        if( getName() == null ) {
            if( other.getName() != null )
                return false;
        } else if( !getName().equals( other.getName() ) )
            return false;
        return true;
    }
}
