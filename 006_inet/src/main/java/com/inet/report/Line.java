package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.list.FieldValueMap;

import java.io.PrintWriter;
import java.util.List;

/**
 * Draws a line. This class follows the conventions for {@link Element}.
 *
 */
@PublicApi
public class Line extends AbstractLineElement implements Cloneable {

    static final FieldValueMap DEFAULTS = new FieldValueMap();

    // default property values of a line
    static
    {
        // These defaults are shared by every line because the map is static. Keys are property
        // ids.
        DEFAULTS.put( 1073, new Integer( -1 ) );
        DEFAULTS.put( 1102, new Integer( 20 ) );
        DEFAULTS.put( 1099, new Integer( 1 ) );
    }

    Line( final AbstractReportEngine deliverer, final Section sect )
    {
        super( 37, deliverer, sect );
    }

    @Override
    String getTypeLabel()
    {
        return "line";
    }

    /**
     *
     * Clone this line element as defined by the clone() method in Element.
     *
     * @return the cloned line element
     */
    @Override
    protected Object clone()
    {
        try
        {
            // super.clone makes a shallow copy. If cloning fails, callers get null rather than an
            // exception.
            final Line retval = (Line) super.clone();
            return retval;
        }
        catch( final CloneNotSupportedException e )
        {
            return null;
        }
    }

    /**
     * Lines do not support drop shadow
     *
     * @return Boolean always false
     */
    @Override
    public boolean isDropShadow()
    {
        return false;
    } // isDropShadow()

    /**
     * Lines do not support drop shadow
     *
     * @return always null
     */
    @Override
    public FormulaField getDropShadowFormula()
    {
        return null;
    } // getDropShadowFormula()

    /**
     * Lines do not support drop shadow
     *
     * @param flag Boolean
     */
    @Override
    public void setDropShadow( final boolean flag )
    {
        // Lines reject drop shadow with an exception instead of ignoring the request.
        throw new UnsupportedOperationException( "can not set drop shadow on line" );
    } // setDropShadow( ... )

    /**
     * Lines do not support drop shadow
     *
     * @param newFormula FormulaField the new formula
     */
    @Override
    public void setDropShadowFormula( final FormulaField newFormula )
    {
        throw new UnsupportedOperationException( "can not set drop shadow on line" );
    } // setDropShadowFormula( ... )

    void ensureLineStyle()
    {
        // The flag stops a later call from overwriting a style already recorded as set.
        if( lineStyleSet )
        {
            return;
        }
        setLineStyle( 1 );
        lineStyleSet = true;
    }

    /**
     * Write Line element to xml
     * @param xml the xml writer
     * @param space space level
     */
    @Override
    void writeXml( final PrintWriter xml, int space )
    {
        final String sp = BaseUtils.getIndent( space );
        space++;
        // negative coordinates are not written, so the coordinate values are remapped
        if( getEndSection() == null )
        {
            // if this line not stretched in second cordinates but out of box need remap values
            if( getX2() < this.x1 )
            {
                final int tmpX = this.x1;
                this.x1 = getX2();
                setX2( tmpX );
            }
            if( getY2() < this.y1 )
            {
                final int tmpY = this.y1;
                this.y1 = getY2();
                setY2( tmpY );
            }
        }
        final StringBuilder sb = new StringBuilder();
        sb.append( sp ).append( "<" ).append( "Element" ).append( XmlWriter.attribute( "type", getTypeAsString() ) )
                .append( getElementAttributes() ).append( XmlWriter.attribute( "x2_position", XmlWriter.formatNumber( getX2() ) ) ).append(
                        XmlWriter.attribute( "y2_position", XmlWriter.formatNumber( getY2() ) ) ).append( ">\n" );
        xml.print( sb.toString() );
        writeProperties( xml, space, Element.ELEMENT_PROPERTIES );
        writeLineProperties( xml, space );
        xml.print( sp + "<" + "/" + "Element" + ">\n" );
    }

    @Override
    public void setHyperlinkUrl( String linkURL )
    {
        throw new UnsupportedOperationException( "Can not set hyperlinks on lines!" );
    }

    @Override
    public void setHyperlinkUrlFormula( FormulaField newFormula )
    {
        throw new UnsupportedOperationException( "Can not set hyperlinks on lines!" );
    }

    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        // This returns null, not an empty list, so callers must check for null.
        return null;
    }

}
