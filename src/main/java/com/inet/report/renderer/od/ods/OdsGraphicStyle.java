/*
 * Describes one graphic style that writes a style:graphic-properties element, with attributes
 * chosen by its operation: stroke settings for DRAW, text-box settings for TEXT, and fill settings
 * for the solid, gradient, bitmap and image cases. The constructors decide which fields matter.
 * The stroke constructors keep drawOperation true and set the fill opacity to zero. The colour,
 * fill-name and bare constructors set drawOperation false, so the stroke is written as none.
 * equals and hashCode cover every field plus the superclass state, so two styles built from the
 * same arguments compare equal.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import javax.xml.stream.XMLStreamException;

/**
 * Special graphic style for OpenDocument spreadsheet.
 */
class OdsGraphicStyle extends OdAbstractStyle {

    /**
     * Selects the branch of writeStartXml that decides which attributes are written.
     */
    enum Operation {
        DRAW, FILL_SOLID, FILL_GRADIENT, FILL_BITMAP, FILL_IMAGE, TEXT
    }

    /**
     * Only the stroke constructors replace this default; it is written only in the DRAW branch.
     */
    private float         strokeWidth = 0.01f;

    /**
     * In the FILL_SOLID branch, -1 means no fill rather than a colour.
     */
    private int           color = 0;

    private Operation     operation = Operation.DRAW;

    private String        fillStyleName;

    /**
     * Starts at 100, but the stroke constructors set it to 0; it is written only in the DRAW
     * branch.
     */
    private float         fillOpacity = 100f;

    /**
     * Written only in the DRAW branch and only when below 100, so the default adds no attribute.
     */
    private float         strokeOpacity = 100f;

    /**
     * When false, writeStartXml adds draw:stroke="none" before any operation-specific attribute.
     */
    private boolean       drawOperation = true;

    /**
     * Set only for dotted or dashed strokes; when present, DRAW writes a dash stroke that refers
     * to it by name.
     */
    private OdLineStyle   lineStyle;

    OdsGraphicStyle( OdsDocument document, Operation operation, OdTableCellBorder.LineMode stroke, float strokeWidth, int color ) {
        super( document, "graphic" );
        this.operation = operation;
        if( stroke == OdTableCellBorder.LineMode.DOTTED || stroke == OdTableCellBorder.LineMode.DASHED ) {
            // The style created here is replaced by the instance addLineStyle returns, so the name
            // later written as draw:stroke-dash comes from that returned instance.
            lineStyle = document.createLineStyle( stroke, strokeWidth );
            lineStyle = document.addLineStyle( lineStyle );
        } else {
            lineStyle = null;
        }
        this.strokeWidth = strokeWidth;
        this.color = color;
        // With fill opacity 0, the DRAW branch writes a zero draw:opacity, so only the outline
        // shows.
        fillOpacity = 0f;
        strokeOpacity = 100f;
    }

    OdsGraphicStyle( OdsDocument document, Operation operation, float strokeWidth, int color ) {
        // Delegates with SINGLE, so no line style is created and the stroke stays solid.
        this( document, operation, OdTableCellBorder.LineMode.SINGLE, strokeWidth, color );
    }

    OdsGraphicStyle( OdsDocument document, Operation operation, int color ) {
        super( document, "graphic" );
        this.operation = operation;
        this.color = color;
        // Fill-only style: the stroke is switched off and strokeWidth keeps its default.
        drawOperation = false;
    }

    OdsGraphicStyle( OdsDocument document, Operation operation, String fillName ) {
        super( document, "graphic" );
        this.operation = operation;
        fillStyleName = fillName;
        drawOperation = false;
    }

    OdsGraphicStyle( OdsDocument document, Operation operation ) {
        super( document, "graphic" );
        this.operation = operation;
        drawOperation = false;
    }

    @Override
    void generateName( int index ) {
        // Names run "gr0", "gr1" and so on, from the index given by the caller.
        setName( "gr" + index );
    }

    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
        super.writeStartXml();
        OdsDocument document = getDocument();
        document.writeStartElement( "style:graphic-properties" );
        // Comes before the switch so that the stroke-none attribute applies to every operation of
        // a non-drawing style.
        if( !drawOperation ) {
            document.writeAttribute( "draw:stroke", "none" );
        }
        switch( operation ) {
            case DRAW:
                document.writeAttribute( "svg:stroke-width", OdHelper.getPixelSizeAsCmString( strokeWidth ) );
                document.writeAttribute( "svg:stroke-color", OdHelper.getColorAsString( color ) );
                document.writeAttribute( "draw:opacity", OdHelper.getPercentAsString( fillOpacity ) );
                if( strokeOpacity < 100.0f ) {
                    document.writeAttribute( "svg:stroke-opacity", OdHelper.getPercentAsString( strokeOpacity ) );
                }
                if( lineStyle != null ) {
                    document.writeAttribute( "draw:stroke", "dash" );
                    document.writeAttribute( "draw:stroke-dash", lineStyle.getName() );
                }
                document.writeAttribute( "draw:textarea-horizontal-align", "left" );
                document.writeAttribute( "draw:textarea-vertical-align", "top" );
                break;
            case TEXT:
                document.writeAttribute( "svg:stroke-color", OdHelper.getColorAsString( color ) );
                document.writeAttribute( "draw:auto-grow-height", "false" );
                document.writeAttribute( "draw:auto-grow-width", "false" );
                document.writeAttribute( "draw:fill", "none" );
                break;
            case FILL_SOLID:
                // A colour of -1 writes draw:fill="none" instead of a fill colour, so the shape
                // stays transparent.
                if( color != -1 ) {
                    document.writeAttribute( "draw:fill-color", OdHelper.getColorAsString( color ) );
                } else {
                    document.writeAttribute( "draw:fill", "none" );
                }
                break;
            case FILL_GRADIENT:
                document.writeAttribute( "draw:fill", "gradient" );
                document.writeAttribute( "draw:fill-gradient-name", fillStyleName );
                break;
            case FILL_BITMAP:
                document.writeAttribute( "draw:fill", "bitmap" );
                document.writeAttribute( "draw:fill-image-name", fillStyleName );
                break;
            case FILL_IMAGE:
                document.writeAttribute( "draw:fill", "none" );
                document.writeAttribute( "draw:color-mode", "standard" );
                document.writeAttribute( "draw:luminance", "0%" );
                document.writeAttribute( "draw:contrast", "0%" );
                document.writeAttribute( "draw:gamma", "100%" );
                document.writeAttribute( "draw:red", "0%" );
                document.writeAttribute( "draw:green", "0%" );
                document.writeAttribute( "draw:blue", "0%" );
                document.writeAttribute( "fo:clip", "rect(0cm, 0cm, 0cm, 0cm)" );
                document.writeAttribute( "draw:image-opacity", "100%" );
                document.writeAttribute( "style:mirror", "none" );
                break;
            default:
        }
        document.writeEndElement();
    }

    float getFillOpacity() {
        return fillOpacity;
    }

    float getStrokeOpacity() {
        return strokeOpacity;
    }

    /**
     * Changes a field used by equals and hashCode, so it should not be called while the style sits
     * in a hashed collection.
     */
    void setStrokeOpacity( float strokeOpacity ) {
        this.strokeOpacity = strokeOpacity;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the superclass hash so inherited state counts too, matching the super.equals
        // check in equals.
        int result = super.hashCode();
        result = prime * result + color;
        result = prime * result + (drawOperation ? 1231 : 1237);
        result = prime * result + Float.floatToIntBits( fillOpacity );
        result = prime * result + ((fillStyleName == null) ? 0 : fillStyleName.hashCode());
        result = prime * result + ((lineStyle == null) ? 0 : lineStyle.hashCode());
        result = prime * result + ((operation == null) ? 0 : operation.hashCode());
        result = prime * result + Float.floatToIntBits( strokeOpacity );
        result = prime * result + Float.floatToIntBits( strokeWidth );
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( !super.equals( obj ) ) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass never equals an instance of this
        // class.
        if( getClass() != obj.getClass() ) {
            return false;
        }
        OdsGraphicStyle other = (OdsGraphicStyle)obj;
        if( color != other.color ) {
            return false;
        }
        if( drawOperation != other.drawOperation ) {
            return false;
        }
        if( Float.floatToIntBits( fillOpacity ) != Float.floatToIntBits( other.fillOpacity ) ) {
            return false;
        }
        if( fillStyleName == null ) {
            if( other.fillStyleName != null ) {
                return false;
            }
        } else if( !fillStyleName.equals( other.fillStyleName ) ) {
            return false;
        }
        if( lineStyle == null ) {
            if( other.lineStyle != null ) {
                return false;
            }
        } else if( !lineStyle.equals( other.lineStyle ) ) {
            return false;
        }
        if( operation != other.operation ) {
            return false;
        }
        if( Float.floatToIntBits( strokeOpacity ) != Float.floatToIntBits( other.strokeOpacity ) ) {
            return false;
        }
        if( Float.floatToIntBits( strokeWidth ) != Float.floatToIntBits( other.strokeWidth ) ) {
            return false;
        }
        return true;
    }

    boolean isDrawOperation() {
        return drawOperation;
    }

    /**
     * Despite the parameter name, this only decides whether the stroke is written; false adds
     * draw:stroke="none".
     */
    void setDrawOperation( boolean fillAfterDrawing ) {
        this.drawOperation = fillAfterDrawing;
    }

}
