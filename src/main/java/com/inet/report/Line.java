package com.inet.report;

import com.inet.report.list.IntPropertyMap;

import java.io.PrintWriter;
import java.util.List;

/**
 * A line is used to draw lines and rectangles in arbitrary sizes and in all colors. Lines can also be drawn diagonally
 * from one corner to another.<br>
 * <br>
 * Make sure that you use the <code>setX(int)</code> and <code>setY(int)</code> methods to set the start point of the
 * line before or after using the <code>setX2(int)</code> and <code>setY2(int)</code> methods. The <code>setX(int)</code>
 * and <code>setY(int)</code> methods work with the <code>setLength(int)</code> and <code>setHeight(int)</code> methods
 * to specify the start point of your diagonal line.<br>
 * <br>
 * Like all other element types, the line object is not placed independently in a specific section but always remains
 * integrated in one section. However its <code>getEndSection()</code> method allows to specify an additional help
 * point, up to where the element is to be drawn.
 */
public class Line extends AbstractLineElement implements Cloneable
{

    /**
     * Property defaults shared by all lines, keyed by numeric property ids; the ids and their
     * values are used as they stand here.
     */
    static final IntPropertyMap defaultLineAttributes;

    static {
        defaultLineAttributes = new IntPropertyMap();

        defaultLineAttributes.put(1073, new Integer(-1));
        defaultLineAttributes.put(1102, new Integer(20));
        defaultLineAttributes.put(1099, new Integer(1));
    }

    /**
     * 
     * @param oFormController
     *            a reference to the ccEngine which controls this element
     * @param parent
     *            the parent section
     */
    Line( RendererBase oFormController, Section parent )
    {
        // The type id 37 is passed to the base element together with the controlling renderer and
        // the owning section.
        super( 37, oFormController, parent );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String objectName()
    {
        return "line";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object clone()
    {
        try
        {
            // Returns a shallow copy; the caught exception cannot occur because this class
            // implements Cloneable, so null is never actually returned.
            return super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            return null;
        }
    }

    /**
     * Not supported for Lines
     */
    @Override
    public boolean isDropShadow()
    {
        return false;
    }

    /**
     * Not supported for Lines
     */
    @Override
    public FormulaField getDropShadowFormula()
    {
        return null;
    }

    /**
     * Not supported for Lines
     */
    @Override
    public void setDropShadow( boolean bDropShadow )
    {
        throw new UnsupportedOperationException( "can not set drop shadow on line" );
    }

    /**
     * Not supported for Lines
     */
    @Override
    public void setDropShadowFormula( FormulaField shadowFormula )
    {
        throw new UnsupportedOperationException( "can not set drop shadow on line" );
    }

    void initProperties()
    {
        // Runs at most once per element, so a line style changed after the first call is not reset
        // by later calls.
        if( isInit )
            return;
        this.setLineStyle( 1 );
        isInit = true;
    }

    @Override
    void saveXML2( PrintWriter writer, int indent )
    {
        String indentString = BaseUtils.getIndent( indent );
        indent++;

        /* flip 'correctly' if x, y at bottom right */
        if( getEndSection() == null )
        {
            // Swapping makes the start point the top-left corner, e.g. x=500, x2=100 is written as
            // x=100, x2=500. Note that this changes the element itself, not just the XML output.
            if( getX2() < x )
            {
                int tmpValue = x;
                x = getX2();
                setX2( tmpValue );
            }
            if( getY2() < y )
            {
                int tmpValue = y;
                y = getY2();
                setY2( tmpValue );
            }
        }

        // The opening tag carries the position, size and both end coordinates, and the nested
        // property blocks follow it.
        StringBuilder writeString = new StringBuilder();
        writeString.append( indentString ).append( "<" ).append( "Element" );
        writeString.append( CoderXML.printParameter( "type", getTypeAsString() ) );
        writeString.append( printSizeAndPosition() );
        writeString.append( CoderXML.printParameter( "x2_position", CoderXML.printInteger( getX2() ) ) );
        writeString.append( CoderXML.printParameter( "y2_position", CoderXML.printInteger( getY2() ) ) );
        writeString.append( ">\n" );
        writer.print( writeString.toString() );

        // Common properties are written against Element.defaultAttributes, not against
        // defaultLineAttributes.
        printCommonPropertiesXML2( writer, indent, Element.defaultAttributes );

        printLinePropertiesXML2( writer, indent );

        writer.print( indentString + "<" + "/" + "Element" + ">\n" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHyperlinkUrl( String hyperlinkUrl )
    {
        throw new UnsupportedOperationException( "Can not set hyperlinks on lines!" );
    }

    /**
     * Not supported for Lines
     */
    @Override
    public void setHyperlinkUrlFormula( FormulaField hyperlinkUrlFormula )
    {
        throw new UnsupportedOperationException( "Can not set hyperlinks on lines!" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        // Lines have no child components, so callers get null here rather than an empty list.
        return null;
    }

}
