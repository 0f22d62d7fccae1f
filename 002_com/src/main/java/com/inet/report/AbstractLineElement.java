package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * AbstractLineElements are Elements with least width OR height.
 */
public abstract class AbstractLineElement extends Element implements BorderProperties, LineProperties {
    /**
     * Additional line attribute names
     */
    public enum LineAttribute
    {
        /**
         * Used for tag names that match no other constant; setLineAttribute ignores it.
         */
        DefaultAttribute,
        Style,
        LineWidth,
        Color,
        ExpandToBottomOfPageWhenPrinting,
        EndSection,
        Suppress,
        Id
    }

    private int x2;
    private int y2;
    /**
     * The default style is 1. setLineStyle refuses 0 for type 37.
     */
    private int lineStyle = 1;
    private Section endSection;
    private boolean extendToBottomOfSectionWhenPrinting;

    /**
     * This field is transient, so it is false after deserialization and must be set again.
     */
    private transient boolean multiSectionFlag;


    /**
     * Creates a new Element with the reportContext, parent section and the type.
     * @param type the {@link com.inet.report.ElementType}, used to identify the Element-type
     * @param reportContext the {@link com.inet.report.ReportContext}
     * @param parentSection the {@link com.inet.report.Section} this Element belongs to
     */
    AbstractLineElement( int type, ReportContext reportContext, Section parentSection )
    {
        super( type, reportContext, parentSection );
    }

    /**
     * Reads the serialized state of this element.
     * @param in InputStream to read the values from
     * @throws java.io.IOException -
     * @throws ClassNotFoundException -
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        // Only default deserialization runs, so transient state such as multiSectionFlag starts
        // false.
        in.defaultReadObject();
    }

    /**
     * If set this {@link com.inet.report.Element} will extend to the bottom of the {@link com.inet.report.Section} it belongs to
     * @param newValue boolean
     */
    @Override
    public final void setExtendToBottomOfSectionWhenPrinting( boolean newValue )
    {
        extendToBottomOfSectionWhenPrinting = newValue;
    }

    /**
     * Returns true if this element will extend to the bottom of the Section while printing.
     * @return boolean
     */
    @Override
    public boolean isExtendToBottomOfSectionWhenPrinting()
    {
        return extendToBottomOfSectionWhenPrinting;
    }

    /**
     * Sets the lineWidth.
     * @param width int
     */
    @Override
    public final void setLineWidth( int width )
    {
        // Assigns the inherited field with no range check.
        lineWidth = width;
    }

    /**
     * Returns the lineWidth.
     * @return int
     */
    @Override
    public int getLineWidth()
    {
        return lineWidth;
    }

    /**
     * Sets the lineStyle.
     * @param newValue int
     */
    @Override
    public void setLineStyle( int newValue )
    {
        // Accepted styles are 0 to 4. Style 0 is refused for type 37, the type this class casts to
        // Line.
        switch( newValue )
        {
            case 0:
                if( type == 37 )
                {
                    throw InfoDialog.createInvalidValueException( "LineStyle", newValue, null );
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            default:
                throw InfoDialog.createInvalidValueException( "LineStyle", newValue, null );
        }
        lineStyle = newValue;
        // All four border sides take the same style, which matches the side getters, since each
        // returns lineStyle.
        setLeftLineStyle( newValue );
        setRightLineStyle( newValue );
        setTopLineStyle( newValue );
        setBottomLineStyle( newValue );
    }

    /**
     * Returns the lineStyle of the box.
     * @return int
     */
    @Override
    public final int getLineStyle()
    {
        return lineStyle;
    }

    /**
     * Returns the leftLineStyle of the box.
     * @return int
     */
    @Override
    public final int getLeftLineStyle()
    {
        return lineStyle;
    }

    /**
     * Returns the topLineStyle of the box.
     * @return int
     */
    @Override
    public final int getTopLineStyle()
    {
        return lineStyle;
    }

    /**
     * Returns the rightLineStyle of the box.
     * @return int
     */
    @Override
    public final int getRightLineStyle()
    {
        return lineStyle;
    }

    /**
     * Returns the bottomLineStyle of the box.
     * @return int
     */
    @Override
    public final int getBottomLineStyle()
    {
        return lineStyle;
    }

    /**
     * Sets the x2 position.
     * @param newX int
     */
    @Override
    public void setX2( int newX )
    {
        if( newX < 0 )
        {
            throw InfoDialog.createNegativeValueException( "x2", newX, null );
        }
        x2 = newX;
        // getWidth derives the size from x2, so the stored width is kept at 0.
        width = 0;
    }

    /**
     * Returns the x2 position.
     * @return int
     */
    @Override
    public int getX2()
    {
        return x2;
    }

    /**
     * Sets the y2 position.
     * @param newY int
     */
    @Override
    public void setY2( int newY )
    {
        if( newY < 0 )
        {
            throw InfoDialog.createNegativeValueException( "y2", newY, null );
        }
        y2 = newY;
        // getHeight derives the size from y2, so the stored height is kept at 0.
        height = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getY2()
    {
        return y2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Section getEndSection()
    {
        return endSection;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEndSection( Section section )
    {
        endSection = section;
    }

    /**
     * Returns the width, the difference x2-x1.
     * @return int
     */
    @Override
    public int getWidth()
    {
        // With x at 100 and x2 at 400, the width is 300.
        return getX2() - x;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHeight()
    {
        // When the end section does not hold this element, the height is reported as a fixed 100
        // instead of y2 minus y.
        if( (getEndSection() != null) && !getEndSection().getElementsV().contains( this ) )
        {
            return 100;
        }

        return getY2() - y;
    }

    /**
     * Sets the width, the difference x2-x1.
     * @param width int
     */
    @Override
    public final void setWidth( int width )
    {
        if( width < 0 )
        {
            throw InfoDialog.createInvalidValueException( "w", width, null );
        }
        // Same multi-section test as in getHeight; such an element refuses width changes.
        if( (getEndSection() != null) && !getEndSection().getElementsV().contains( this ) )
        {
            throw new UnsupportedOperationException( "cannot set width of multisection " + getLineElementName() );
        }
        // With x at 100 and a width of 300, x2 becomes 400.
        setX2( x + width );
        this.width = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setHeight( int height )
    {
        if( height < 0 )
        {
            throw InfoDialog.createNegativeValueException( "h", height, null );
        }
        if( (getEndSection() != null) && !getEndSection().getElementsV().contains( this ) )
        {
            throw new UnsupportedOperationException( "cannot set height of multisection " + getLineElementName() );
        }
        // With y at 50 and a height of 200, y2 becomes 250.
        setY2( y + height );
        this.height = 0;
    }

    /**
     * Return the name of this AbstractLineElement.
     * @return Line Element name.
     */
    abstract String getLineElementName();

    /**
     * Sets up line attributes by the passed token value.
     * For the style token a Line gets style 1 instead of 0.
     * @param value receiving value related to attribute
     * @param id current attribute effected by value
     */
    final void setLineAttributeById( int id, String value ) throws ReportException
    {
        // Values are parsed without a catch, so a non-numeric number throws NumberFormatException
        // to the caller.
        switch( id )
        {
            // Token 1099 is the style. Lines turn 0 into 1 because setLineStyle refuses 0 for type
            // 37; every other type is cast to Box.
            case 1099:
                if( getType() == 37 )
                {
                    int style = Integer.parseInt( value );
                    if( style == 0 )
                    {
                        style = 1;
                    }
                    ((Line)this).setLineStyle( style );
                    lineStyleLoaded = true;
                }
                else
                {
                    ((Box)this).setLineStyle( Integer.parseInt( value ) );
                }
                break;
            case 1102:
                if( getType() == 37 )
                {
                    ((Line)this).setLineWidth( Integer.parseInt( value ) );
                }
                else
                {
                    ((Box)this).setLineWidth( Integer.parseInt( value ) );
                }
                break;
            case 1100:
                setForeColor( Integer.parseInt( value ) );
                break;
            case 1101:
                setExtendToBottomOfSectionWhenPrinting( Boolean.valueOf( value ).booleanValue() );
                break;
            case 1001:
                setSuppress( Boolean.valueOf( value ).booleanValue() );
                break;
            case 214:
                this.id = Integer.parseInt( value );
                break;
            default:
                break;
        }
    }

    /**
     * Returns true, if the line spans multiple sections.
     * @return true if the line spans multiple sections, false otherwise
     */
    public final boolean spansMultipleSections()
    {
        // if no end section, then it can't be a multiple section.
        return (getEndSection() != null && getEndSection() != getParent());
    }

    /**
     * Sets the multi-section flag.
     * @param isMultiSection True if the element spans multiple sections, False otherwise
     */
    void setMultiSectionFlag( boolean isMultiSection )
    {
        multiSectionFlag = isMultiSection;
    }

    /**
     * Return the multi-section flag.
     * @return True if the element spans multiple sections, False otherwise
     */
    boolean isMultiSectionFlag()
    {
        return multiSectionFlag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag xmlTag, String uri, Attributes token, Map<String, Object> elementMap ) throws FatalParserException
    {
        if( xmlTag != null )
        {
            switch( xmlTag )
            {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return super.parseElement( xmlTag, uri, token, elementMap );

                case BoxProperties:
                    // Inside BoxProperties, only property formulas go to Element; other box tags
                    // fall through.
                    if( XMLTag.getValueOf( uri ).equals( XMLTag.PropertyFormula ) )
                    {
                        return super.parseElement( xmlTag, uri, token, elementMap );
                    }
                    break;
            }
        }
        if( xmlTag != null )
        {
            String value = token.getValue( "value" );
            if( value == null )
            {
                // Tags without a value are matched by name, and only EndSection has an effect.
                LineAttribute n = LineAttribute.valueOf( uri );
                switch( n )
                {
                    case EndSection:
                        String area = token.getValue( "area" );
                        String groupIndex = token.getValue( "groupIndex" );
                        String index = token.getValue( "sectionIndex" );
                        if( groupIndex != null )
                        {
                            // A group section's area key is its code plus the group index, so GH
                            // and 2 give GH2.
                            area = area + groupIndex;
                        }
                        try
                        {
                            Area theArea = engine.getArea( area );
                            int i = Integer.parseInt( index );
                            // Sections are added until index i exists. With 2 sections and i at 3,
                            // diff is 1 and the loop adds 2, giving 4. When i already exists, diff
                            // is negative and nothing is added.
                            int diff = i - theArea.getSectionCount();
                            for( int j = 0; j <= diff; j++ )
                            {
                                theArea.addSection();
                            }
                            setEndSection( theArea.getSection( i ) );
                        }
                        catch( NumberFormatException ne )
                        {
                            // A missing or non-numeric index lands here, and the end section stays
                            // unset.
                            BaseUtils.printStackTrace( ne );
                        }
                }
            }
            else
            {
                switch( xmlTag )
                {
                    case LineProperties:
                        // A malformed value is swallowed, which leaves that property unchanged and
                        // lets parsing continue.
                        try
                        {
                            setLineAttribute( uri, value );
                        }
                        catch( Exception ex )
                        {
                        }
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String text, Map<String, Object> elementMap )
    {
        // abstract line elements don't contain text
    }

    /**
     * Save the LineProperties into the out stream.
     * @param out Out stream
     * @param level current indent level
     */
    final void writeLineProperties( PrintWriter out, int level )
    {
        String indentStr = BaseUtils.indent( level );
        level++;
        StringBuilder sb = new StringBuilder();
        // Defaults come from Line even for other subclasses. Only values that differ are written.
        if( !Line.defaultValues.equalsInt( 1099, getLineStyle() ) )
        {
            XmlWriter.appendProperty( sb, level, LineAttribute.Style.name(), XmlWriter.printInt( getLineStyle() ) );
        }
        if( !Line.defaultValues.equalsInt( 1102, getLineWidth() ) )
        {
            XmlWriter.appendProperty( sb, level, LineAttribute.LineWidth.name(), XmlWriter.printInt( getLineWidth() ) );
        }
        if( !Line.defaultValues.equalsInt( 1100, getForeColor() ) )
        {
            XmlWriter.appendProperty( sb, level, LineAttribute.Color.name(), XmlWriter.printInt( getForeColor() ) );
        }
        if( !Line.defaultValues.equalsBoolean( 1101, isExtendToBottomOfSectionWhenPrinting() ) )
        {
            XmlWriter.appendProperty( sb, level, LineAttribute.ExpandToBottomOfPageWhenPrinting.name(), XmlWriter.printBoolean( isExtendToBottomOfSectionWhenPrinting() ) );
        }
        if( !Line.defaultValues.equalsBoolean( 1001, isSuppress() ) )
        {
            XmlWriter.appendProperty( sb, level, LineAttribute.Suppress.name(), XmlWriter.printBoolean( isSuppress() ) );
        }
        // The end section is written inside LineProperties, so on its own it makes the tag
        // non-empty.
        if( getEndSection() != null )
        {
            writeEndSection( sb, level );
        }
        if( sb.length() > 0 )
        {
            out.print( indentStr + "<" + "LineProperties" + ">\n" );
            out.print( sb.toString() );
            out.print( indentStr + "<" + "/" + "LineProperties" + ">\n" );
        }
    }

    /**
     * Saves the endSection field.
     * @param sb StringBuilder to write to
     * @param level indent level
     */
    private void writeEndSection( StringBuilder sb, int level )
    {
        Section section = getEndSection();
        // A section numbered -1 is not written, so the reloaded line has no end section.
        if( section.getSectionNumber() == -1 )
        {
            return;
        }
        String secName = getSectionCode( section.type );
        int groupNr = -1;
        Group g = ((Area)section.getParent()).getGroup();
        if( g != null )
        {
            int gc = engine.getGroupCount();
            for( int i = 0; i < gc; ++i )
            {
                if( g == engine.getGroup( i ) )
                {
                    // Group numbers are written 1-based, so the first group gives groupIndex 1. It
                    // is read back as area GH1 or GF1.
                    groupNr = i + 1;
                    break;
                }
            }
        }
        int sectIndex = -1;
        try
        {
            // If the index cannot be determined, -1 is written.
            sectIndex = section.indexOf();
        }
        catch( Exception ex )
        {
            // for invalid section indexes return -1.
        }
        String indentStr = BaseUtils.indent( level );
        sb.append( indentStr + "<" + LineAttribute.EndSection.name() + XmlWriter.attribute( "area", secName ) );
        if( groupNr != -1 )
        {
            sb.append( XmlWriter.attribute( "groupIndex", XmlWriter.printInt( groupNr ) ) );
        }
        sb.append( XmlWriter.attribute( "sectionIndex", XmlWriter.printInt( sectIndex ) ) + "/" + ">\n" );
    }

    /**
     * Return the Code of the Section.
     * @param type The Section type
     * @return Code ...
     */
    private String getSectionCode( int type )
    {
        switch( type )
        {
            case 32:
                return "GF";
            case 31:
                return "GH";
            case 29:
                return "RF";
            case 28:
                return "RH";
            case 25:
                return "PH";
            case 26:
                return "PF";
            case 34:
                return "D";
        }
        // Section types without a code give "unknown".
        return "unknown";
    }

    /**
     * Sets up specific attributes.
     * @param token attribute to effect
     * @param value receiving value used for set up current attribute
     */
    private void setLineAttribute( String token, String value )
    {
        LineAttribute attr = LineAttribute.DefaultAttribute;
        try
        {
            attr = LineAttribute.valueOf( token );
        }
        catch( IllegalArgumentException ia )
        {
            // unknown names keep DefaultAttribute
        }
        switch( attr )
        {
            case Style:
                // Same rule as in setLineAttributeById: a Line's style 0 becomes 1.
                int s = parseStyle( value );
                if( getType() == 37 )
                {
                    if( s == 0 )
                    {
                        s = 1;
                    }
                    ((Line)this).setLineStyle( s );
                    lineStyleLoaded = true;
                }
                else
                {
                    ((Box)this).setLineStyle( s );
                }
                break;
            case LineWidth:
                if( getType() == 37 )
                {
                    ((Line)this).setLineWidth( Integer.parseInt( value ) );
                }
                else
                {
                    ((Box)this).setLineWidth( Integer.parseInt( value ) );
                }
                break;
            case Color:
                setForeColor( Integer.parseInt( value ) );
                break;
            case ExpandToBottomOfPageWhenPrinting:
                setExtendToBottomOfSectionWhenPrinting( Boolean.valueOf( value ).booleanValue() );
                break;
            case Suppress:
                setSuppress( Boolean.valueOf( value ).booleanValue() );
                break;
            case Id:
                id = Integer.parseInt( value );
                break;
            default:
                break;
        }
    }

    /**
     * Returns true if this line element spans multiple sections.
     * @return boolean
     */
    public boolean isMultiSectionElement()
    {
        // if no end section, then not a multiple section.
        // if end section same as parent, then not a multiple section.
        return (getEndSection() != null && getEndSection() != getParent());
    }
}
