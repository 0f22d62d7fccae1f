package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.opendocument.OdfFormat;
import com.inet.report.renderer.od.ods.Border.BorderStyle;

import javax.xml.stream.XMLStreamException;

/**
 * A graphic object style. This can be a vector drawing (no fill, but colored stroke) or a bitmap (with some opacity).
 */
class GraphicStyle extends NamedStyle {
    /**
     * The type of the graphic object style, governs the included attributes.
     */
    enum GraphicType {

        /**
         * A container for borders, basically a vector drawing.
         */
        DRAW,

        /**
         * A container for a solid fill color.
         */
        FILL_SOLID,

        /**
         * A container for a gradient project, with the name referring to an external reference to the gradient object.
         */
        FILL_GRADIENT,

        /**
         * A container for bitmap patterns (not photographs)
         */
        FILL_BITMAP,

        /**
         * A container to display an image.
         */
        FILL_IMAGE,

        /**
         * A text object that holds text vertically aligned.
         */
        TEXT
    }

    private final boolean   hasStroke;

    private final int       color;

    private final float     opacity;

    private final String    fillName;

    private float           strokeOpacity = 100;

    /**
     * The stroke width in twips (for type {@link GraphicType#DRAW})
     */
    private float           strokeWidth   = 1f / 100f;

    private final GraphicType graphicType;

    private final DashStyle dashStyle;

    /**
     * Create a new graphic object style, containing border info.
     * 
     * @param writer the {@link XmlWriter}
     * @param graphicType the type of graphic
     * @param strokeType the stroke type
     * @param strokeWidth the stroke width in twips
     * @param strokeColor the stroke color ([r,g,b])
     */
    GraphicStyle( XmlWriter writer, GraphicType graphicType, BorderStyle strokeType, float strokeWidth, int strokeColor ) {
        super( writer, "graphic" );
        this.graphicType = graphicType;
        // Only dotted and dashed strokes register a named dash style with the writer; every other
        // border style draws solid, and dashStyle stays null.
        if( strokeType == BorderStyle.DOTTED || strokeType == BorderStyle.DASHED ) {
            this.dashStyle = writer.addDashStyle( writer.createDashStyle( strokeType, strokeWidth ) );
        } else {
            this.dashStyle = null;
        }
        // Store the width and style information for later.
        this.strokeWidth = strokeWidth;
        // A stroke style never writes draw:stroke="none"; the opacity of 0 is written as
        // draw:opacity for DRAW, so the shape body stays transparent and only the stroke shows.
        this.hasStroke = true;
        this.color = strokeColor;
        this.opacity = 0;
        this.fillName = null;
        this.strokeOpacity = 100;
    }

    /**
     * Create a new graphic object style, containing border info with a single stroke.
     * 
     * @param writer the {@link XmlWriter}
     * @param graphicType the type of graphic
     * @param strokeWidth the stroke width in twips
     * @param color the stroke color
     */
    GraphicStyle( XmlWriter writer, GraphicType graphicType, float strokeWidth, int color ) {
        // Delegates with SINGLE, which is neither dotted nor dashed, so no dash style is created.
        this( writer, graphicType, BorderStyle.SINGLE, strokeWidth, color );
    }

    /**
     * Create a new graphic object style using a color (as [r,g,b]) and a graphic type.
     * 
     * @param writer the {@link XmlWriter}
     * @param graphicType the type of graphic
     * @param color the color
     */
    GraphicStyle( XmlWriter writer, GraphicType graphicType, int color ) {
        super( writer, "graphic" );
        this.dashStyle = null;
        this.graphicType = graphicType;
        this.color = color;
        this.hasStroke = false;
        // Fill styles start at full opacity and without a stroke, so writeStart emits
        // draw:stroke="none".
        this.opacity = 100;
        this.fillName = null;
    }

    /**
     * Create a new graphic object style using a name (of a fill pattern) and a graphic type.
     * 
     * @param writer the {@link XmlWriter}
     * @param graphicType the type of graphic
     * @param fillRef the fill reference name
     */
    GraphicStyle( XmlWriter writer, GraphicType graphicType, String fillRef ) {
        super( writer, "graphic" );
        this.dashStyle = null;
        this.graphicType = graphicType;
        this.fillName = fillRef;
        this.hasStroke = false;
        this.opacity = 100;
        // Color is unused for gradient and bitmap fills; fillName must name a gradient or bitmap
        // the document defines, or the reference in draw:fill-gradient-name or
        // draw:fill-image-name dangles.
        this.color = 0;
    }

    /**
     * Create a new graphic object style using only a graphic type.
     * 
     * @param writer the {@link XmlWriter}
     * @param graphicType the type of graphic
     */
    GraphicStyle( XmlWriter writer, GraphicType graphicType ) {
        super( writer, "graphic" );
        this.dashStyle = null;
        this.graphicType = graphicType;
        this.fillName = null;
        this.hasStroke = false;
        this.opacity = 100;
        this.color = 0;
    }

    @Override
    void setDecimals( int decimals ) {
        // The style name is "gr" plus the given number, so 3 gives "gr3"; two styles given the
        // same number get the same name.
        setName( "gr" + decimals );
    }

    @Override
    void writeStart() throws XMLStreamException, ReportException {
        super.writeStart();
        XmlWriter writer = getWriter();
        writer.startElement( "style:graphic-properties" );
        // Written before the type-specific attributes, so a later draw:stroke="dash" for DRAW
        // would follow it; only stroke styles reach DRAW with a dash, and they have hasStroke
        // true.
        if( !this.hasStroke ) {
            writer.attribute( "draw:stroke", "none" );
        }
        switch( this.graphicType ) {
            case TEXT:
                writer.attribute( "svg:stroke-color", OdfFormat.hexColorString( this.color ) );
                writer.attribute( "draw:auto-grow-height", "false" );
                writer.attribute( "draw:auto-grow-width", "false" );
                writer.attribute( "draw:fill", "none" );
                break;
            case DRAW:
                writer.attribute( "svg:stroke-width", OdfFormat.floatCmFromTwips( this.strokeWidth ) );
                writer.attribute( "svg:stroke-color", OdfFormat.hexColorString( this.color ) );
                writer.attribute( "draw:opacity", OdfFormat.floatPercentString( this.opacity ) );
                // Stroke opacity is only written when lowered below 100, keeping the default
                // output unchanged.
                if( this.strokeOpacity < 100 ) {
                    writer.attribute( "svg:stroke-opacity", OdfFormat.floatPercentString( this.strokeOpacity ) );
                }
                if( this.dashStyle != null ) {
                    writer.attribute( "draw:stroke", "dash" );
                    writer.attribute( "draw:stroke-dash", this.dashStyle.getName() );
                }
                writer.attribute( "draw:textarea-horizontal-align", "left" );
                writer.attribute( "draw:textarea-vertical-align", "top" );
                break;
            case FILL_SOLID:
                // -1 stands for no color
                if( this.color == -1 ) {
                    writer.attribute( "draw:fill", "none" );
                } else {
                    writer.attribute( "draw:fill-color", OdfFormat.hexColorString( this.color ) );
                }
                break;
            case FILL_GRADIENT:
                // Fill with gradient
                writer.attribute( "draw:fill", "gradient" );
                writer.attribute( "draw:fill-gradient-name", this.fillName );
                break;
            case FILL_BITMAP:
                writer.attribute( "draw:fill", "bitmap" );
                writer.attribute( "draw:fill-image-name", this.fillName );
                break;
            case FILL_IMAGE:
                writer.attribute( "draw:fill", "none" );
                writer.attribute( "draw:color-mode", "standard" );
                writer.attribute( "draw:luminance", "0%" );
                writer.attribute( "draw:contrast", "0%" );
                writer.attribute( "draw:gamma", "100%" );
                writer.attribute( "draw:red", "0%" );
                writer.attribute( "draw:green", "0%" );
                writer.attribute( "draw:blue", "0%" );
                // Neutral image settings: no clipping, no color shifts and full opacity, so the
                // image renders as stored.
                writer.attribute( "fo:clip", "rect(0cm, 0cm, 0cm, 0cm)" );
                writer.attribute( "draw:image-opacity", "100%" );
                writer.attribute( "style:mirror", "none" );
                break;
            default:
                // Nothing here.
                break;
        }
        writer.endElement();
    }

    /**
     * Changes a field used by hashCode and equals; call it before the style is stored in a hashed
     * collection, or it can no longer be found there.
     */
    void setStrokeOpacity( float strokeOpacity ) {
        this.strokeOpacity = strokeOpacity;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // Every field equals compares is hashed here, so styles that render identically hash alike
        // and can be shared; keep both methods in step when adding fields.
        int result = super.hashCode();
        result = prime * result + this.color;
        result = prime * result + ( this.hasStroke ? 1231 : 1237 );
        result = prime * result + Float.floatToIntBits( this.opacity );
        result = prime * result + ( this.fillName == null ? 0 : this.fillName.hashCode() );
        result = prime * result + ( this.dashStyle == null ? 0 : this.dashStyle.hashCode() );
        result = prime * result + ( this.graphicType == null ? 0 : this.graphicType.hashCode() );
        result = prime * result + Float.floatToIntBits( this.strokeOpacity );
        result = prime * result + Float.floatToIntBits( this.strokeWidth );
        return result;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( !super.equals( obj ) ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }
        GraphicStyle other = (GraphicStyle)obj;
        if( this.color != other.color ) {
            return false;
        }
        if( this.hasStroke != other.hasStroke ) {
            return false;
        }
        // Floats are compared by their bit pattern, matching floatToIntBits in hashCode; NaN then
        // equals NaN, while 0.0 and -0.0 differ.
        if( Float.floatToIntBits( this.opacity ) != Float.floatToIntBits( other.opacity ) ) {
            return false;
        }
        if( this.fillName == null ) {
            if( other.fillName != null ) {
                return false;
            }
        } else if( !this.fillName.equals( other.fillName ) ) {
            return false;
        }
        if( this.dashStyle == null ) {
            if( other.dashStyle != null ) {
                return false;
            }
        } else if( !this.dashStyle.equals( other.dashStyle ) ) {
            return false;
        }
        if( this.graphicType != other.graphicType ) {
            return false;
        }
        if( Float.floatToIntBits( this.strokeOpacity ) != Float.floatToIntBits( other.strokeOpacity ) ) {
            return false;
        }
        if( Float.floatToIntBits( this.strokeWidth ) != Float.floatToIntBits( other.strokeWidth ) ) {
            return false;
        }
        return true;
    }
}
