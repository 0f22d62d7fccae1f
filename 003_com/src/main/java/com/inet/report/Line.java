package com.inet.report;

import com.inet.report.list.IntObjectMap;

import java.io.PrintWriter;

/**
 * This is a line report element. Drop shadow and hyperlinks are turned off, and the end points are
 * normalized when the element is saved.
 */
public class Line
    extends AbstractLineElement
    implements Cloneable
{
    /**
     * Default values of the element attributes, keyed by property id.
     */
    static final IntObjectMap attributeDefaults = new IntObjectMap();
    /**
     * The defaults are shared by every Line instance through this static map, keyed by property
     * id.
     */
    static
    {
       // line
       attributeDefaults.put(1073, new Integer(-1));
       attributeDefaults.put(1102, new Integer(20));
       attributeDefaults.put(1099, new Integer(1));
    }

    /**
     * Create a line object with given engine and parent section
     * @param engine        the engine
     * @param parent        the parent section
     *
     */
    Line( ReportRenderer engine, Section parent )
    {
        // The id 37 is handed to the superclass as this element's type.
        super( 37, engine, parent );
    }

    /**
     * The string to describe this element.
     * @return description of this element
     */
    @Override
    String describeElement()
    {
        return "line";
    }

    /**
     * A copy of this element.
     * @return new element
     */
    @Override
    protected Object clone()
    {
        // A failed clone returns null, so callers must be ready for a null copy.
        try
        {
            return super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            return null;
        }
    }

    /**
     * Whether this element has drop shadow.
     * @return false. Always because Lines have no drop shadow.
     */
    @Override
    public boolean isDropShadow()
    {
        return false;
    }

    /**
     * Returns the drop shadow formula.
     * @return The drop shadow formula. In case of lines it is always null.
     * @see #setDropShadowFormula(FormulaField)
     */
    @Override
    public FormulaField getDropShadowFormula()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     * Dummy method. Do not override!
     */
    @Override
    public void setDropShadow( boolean flag )
    {
    }

    /**
     * {@inheritDoc}
     * Dummy method. Do not override!
     */
    @Override
    public void setDropShadowFormula( FormulaField drop )
    {
    }

    /**
     * Sets the line style to 1 once, unless it was already set.
     */
    void applySolidStyle()
    {
        // The flag makes the solid style apply only once, so a style set before this call is not
        // overwritten.
        if (lineStyleInitialized) {
            return;
        }
        setLineStyle(1);
        lineStyleInitialized = true;
    }

    /**
     * Serializes this object to
     * <p><b>Elementname:</b>Element</p>
     * <ul>
     * <li><b>type="Line"</b></li>
     * </ul>
     */
    @Override
    void writeXml(PrintWriter out, int level)
    {
        // The child elements are written one level deeper than the Element tag.
        String blanks = BaseUtils.getSpaces(level);
        level += 1;

        // change point 1 and point 2 if to be saved, because point 1 need to be topleft and point 2 need to be bottomright
        if (this.getEndSection() == null) {
            // The points are reordered only when the line ends in the same section. A line that
            // reaches into another section keeps its points as they are, because a swap across
            // sections would be wrong. Note that this saving step changes the object itself, not
            // just its output.
            if (getX2() < x) {
                int tmp = x;
                x = getX2();
                setX2(tmp);
            }
            if (getY2() < y) {
                int tmp = y;
                y = getY2();
                setY2(tmp);
            }
        }

        StringBuffer buffer = new StringBuffer();
        // The second point is written after the common attributes. After the swap above it is the
        // bottom-right corner, for example (x=50, x2=10) is saved as x=10, x2_position=50.
        buffer.append(blanks).append("<").append("Element").append(XmlSerializer.attribute("type", getTypeAsString()))
            .append(commonAttributes())
            .append(XmlSerializer.attribute("x2_position", XmlSerializer.intToString(getX2()))).append(XmlSerializer.attribute("y2_position", XmlSerializer.intToString(getY2())))
            .append(">\n");
        out.print(buffer.toString());

        // primary description
        writePropertyGroup( out, level, Element.PRIMARY_PROPERTIES );

        // rest of properties
        writeProperties( out, level );

        out.print(blanks+"<"+"/"+"Element"+">\n");
    }

    /**
     * {@inheritDoc}
     * Lines not aloud to have hyperlinks
     */
    @Override
    public void setHyperlinkUrl( String theURL )
    {
        // This throws rather than ignoring the call, unlike the drop shadow setters.
        throw new UnsupportedOperationException("Can not set hyperlinks on lines!");
    }

    /**
     * {@inheritDoc}
     * Lines not aloud to have hyperlinks
     */
    @Override
    public void setHyperlinkUrlFormula( FormulaField theURL )
    {
        throw new UnsupportedOperationException("Can not set hyperlinks on lines!");
    }
}
