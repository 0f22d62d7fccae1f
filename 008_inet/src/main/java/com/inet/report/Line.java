package com.inet.report;

import com.inet.report.list.TypedValueMap;

import java.io.PrintWriter;

/**
 * A line field on a report
 */
public class Line extends AbstractLineElement implements Cloneable {

    Line( ReportContext2 nm_report, Section inSection ) {
        super( 37, nm_report, inSection );
    }

    @Override
    String describe() {
        return "line";
    }

    /**
     * clones the object
     * 
     * @return the clone
     */
    @Override
    protected Object clone() {
        try {
            return super.clone();
        } catch( CloneNotSupportedException e ) {
            // will not occur
            return null;
        }
    }

    /**
     * the defaultvalues list
     */
    final static TypedValueMap defaultAttributes = new TypedValueMap();

    static {
        // Default attribute values for lines, keyed by attribute id.
        defaultAttributes.put( 1073, new Integer( -1 ) );
        defaultAttributes.put( 1102, new Integer( 20 ) );
        defaultAttributes.put( 1099, new Integer( 1 ) );
    }

    @Override
    public boolean isDropShadow() {
        // Lines never carry a drop shadow, so the drop shadow setters below do nothing.
        return false; // lines don't have drop shadows
    }

    @Override
    boolean isPrintableIn( ReportContext2 report ) {
        // Always false, so lines are never printed through this path.
        return false;
    }

    @Override
    public FormulaField getDropShadowFormula() {
        return null; // lines don't have drop shadow formulas
    }

    @Override
    public void setDropShadow( boolean dropShadow ) {
    }

    @Override
    public void setDropShadowFormula( FormulaField ff ) {
    }

    void applyDefaultLineStyle() {
        // Guarded so that a style set explicitly is not overwritten when this is called again.
        if( lineStyleApplied ) {
            // already applied
            return;
        }
        setLineStyle( 1 );
        lineStyleApplied = true;
    }

    /**
     * writes the xml of this line
     */
    @Override
    void writeXml( PrintWriter out, int tabs ) {
        String tabtab = BaseUtils.getIndent( tabs ); // Tabs
        tabs++;
        String writeXMLProps = XmlWriter.attribute( "x2_position", XmlWriter.toXmlValue( x2 ) )
                + XmlWriter.attribute( "y2_position", XmlWriter.toXmlValue( y2 ) );
        out.print( tabtab + '<' + "Element" + XmlWriter.attribute( "type", getTypeAsString() ) + writeXMLProps + getXmlAttributes() + ">\n" );

        // profile fields
        writeProfile( out, tabs, Element.DEFAULT_PROFILE );

        // write attributes
        writeAttributes( out, tabs );
        // end
        out.print( tabtab + '<' + '/' + "Element" + ">\n" );
    }

    /**
     * writes a normalized xml document (with x2, y2)
     * 
     * @param out the stream
     * @param tabs the tab indents
     */
    @Override
    void writeNormalizedXml( PrintWriter out, int tabs ) {
        String tabtab = BaseUtils.getIndent( tabs ); // Tabs
        tabs++;
        // correct x2 and y2 values for height and width
        if( getEndSection() == null ) {
            // Without an end section, the ends are sorted so that x2 and y2 are at least altX2 and
            // altY2, which gives a non-negative width and height. This changes the line's stored
            // fields.
            if( x2 < altX2 ) {
                int swap = altX2;
                altX2 = x2;
                x2 = swap;
            }
            if( y2 < altY2 ) {
                int swap = altY2;
                altY2 = y2;
                y2 = swap;
            }
        }
        StringBuffer write = new StringBuffer();
        // attributes
        write.append( tabtab ).append( '<' ).append( "Element" ).append( XmlWriter.attribute( "type", getTypeAsString() ) ).append(
                getXmlAttributes() ).append( XmlWriter.attribute( "x2_position", XmlWriter.toXmlValue( x2 ) ) ).append(
                XmlWriter.attribute( "y2_position", XmlWriter.toXmlValue( y2 ) ) ).append( '>' ).append( "\n" );
        out.print( write.toString() );
        // write profile
        writeNormalizedProfile( out, tabs, Element.DEFAULT_PROFILE );
        // write attributes
        writeNormalizedAttributes( out, tabs );
        // end tag
        out.print( tabtab + '<' + '/' + "Element" + ">\n" );
    }

    /**
     * Line has no hyperlinks
     */
    @Override
    public void setHyperlinkUrl( String url ) {
        // Always throws, because lines take no hyperlinks; the same goes for the URL formula.
        throw new UnsupportedOperationException( "Can not set hyperlinks on lines!" );
    }

    /**
     * Line has no hyperlinks
     */
    @Override
    public void setHyperlinkUrlFormula( FormulaField hyperlinkUrlFormula ) {
        throw new UnsupportedOperationException( "Can not set hyperlinks on lines!" );
    }
}
