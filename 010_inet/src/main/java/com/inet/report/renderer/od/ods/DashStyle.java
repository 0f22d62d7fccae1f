/*
 * Describes the dash pattern for a table cell border and writes it as one draw:stroke-dash
 * element. The constructor derives the dot lengths and the gap from the border type and pen width.
 * applyIndex names the style "Dash_" plus the index it is given, and writeClose then emits the
 * name, the style and the pattern. equals and hashCode cover the pattern fields and the name, so
 * two dash styles with the same pattern and name are equal.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;

import javax.xml.stream.XMLStreamException;

class DashStyle extends OdsElement
{
    enum DashType
    {
        Rect,
        Round
    }

    /**
     * Fixed at Round, so writeClose writes draw:style="round" for every instance.
     */
    private final DashType type = DashType.Round;

    private final int dots1;

    private final float dots1Length;

    private final int dots2;

    private final float dots2Length;

    private final float distance;

    DashStyle( OdsXmlWriter writer, CellStyle.BorderType borderType, float penwidth )
    {
        super( writer, null );

        // Both dot groups hold one dot each; only their lengths and the gap vary with the border
        // type.
        dots1 = 1;
        dots2 = 1;
        // DASHED makes each dot and the gap five pen widths long, so a pen width of 20 gives 100,
        // 100 and 100. DOTTED uses one pen width for each. Any other type, null included, leaves
        // all three at 0.
        if( borderType == CellStyle.BorderType.DASHED )
        {
            dots1Length = 5 * penwidth;
            dots2Length = 5 * penwidth;
            distance = 5 * penwidth;
        }
        else if( borderType == CellStyle.BorderType.DOTTED )
        {
            dots1Length = penwidth;
            dots2Length = penwidth;
            distance = penwidth;
        }
        else
        {
            dots1Length = 0;
            dots2Length = 0;
            distance = 0;
        }
    }

    @Override
    void applyIndex( int i )
    {
        setName( "Dash_" + i );
    }

    @Override
    void writeStart() throws XMLStreamException, ReportException
    {
    }

    @Override
    void writeClose() throws XMLStreamException, ReportException
    {
        // writeStart writes nothing, so the whole element comes from here. getName() fills both
        // draw:name and draw:display-name, so applyIndex has to run first for the element to carry
        // its Dash_ name.
        OdsXmlWriter writer = getWriter();
        writer.writeStartElement( "draw:stroke-dash" );
        writer.writeAttribute( "draw:name", getName() );
        writer.writeAttribute( "draw:display-name", getName() );
        if( type == DashType.Round )
        {
            writer.writeAttribute( "draw:style", "round" );
        }
        else if( type == DashType.Rect )
        {
            writer.writeAttribute( "draw:style", "rect" );
        }
        writer.writeAttribute( "draw:dots1", String.valueOf( dots1 ) );
        // The three lengths go through the same ValueFormatter.formatTwipsCmFloat call, so they
        // share one unit.
        writer.writeAttribute( "draw:dots1-length", ValueFormatter.formatTwipsCmFloat( dots1Length ) );
        writer.writeAttribute( "draw:dots2", String.valueOf( dots2 ) );
        writer.writeAttribute( "draw:dots2-length", ValueFormatter.formatTwipsCmFloat( dots2Length ) );
        writer.writeAttribute( "draw:distance", ValueFormatter.formatTwipsCmFloat( distance ) );
        writer.writeEndElement(); // draw:stroke-dash
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Starts from the superclass hash and then mixes in the fields that equals compares, the
        // floats by bit pattern, so equal styles hash alike.
        int result = super.hashCode();
        result = prime * result + Float.floatToIntBits( distance );
        result = prime * result + dots1;
        result = prime * result + Float.floatToIntBits( dots1Length );
        result = prime * result + dots2;
        result = prime * result + Float.floatToIntBits( dots2Length );
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((getName() == null) ? 0 : getName().hashCode());
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !super.equals( obj ) )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        DashStyle other = (DashStyle)obj;
        // Floats are compared by bit pattern to match hashCode, which treats 0.0 and -0.0 as
        // different and NaN as equal to itself.
        if( Float.floatToIntBits( distance ) != Float.floatToIntBits( other.distance ) )
        {
            return false;
        }
        if( dots1 != other.dots1 )
        {
            return false;
        }
        if( Float.floatToIntBits( dots1Length ) != Float.floatToIntBits( other.dots1Length ) )
        {
            return false;
        }
        if( dots2 != other.dots2 )
        {
            return false;
        }
        if( Float.floatToIntBits( dots2Length ) != Float.floatToIntBits( other.dots2Length ) )
        {
            return false;
        }
        if( type != other.type )
        {
            return false;
        }
        // The name takes part in equality, so two identical patterns with different names are not
        // equal.
        if( getName() == null )
        {
            if( other.getName() != null )
            {
                return false;
            }
        }
        else if( !getName().equals( other.getName() ) )
        {
            return false;
        }
        return true;
    }

}
