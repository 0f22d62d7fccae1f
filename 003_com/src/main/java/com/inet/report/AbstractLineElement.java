package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * The <code>AbstractLineElement</code> is used as base class of the elements that are drawn with lines.<br>
 * (e.g. box or line element)
 */
public abstract class AbstractLineElement extends Element implements LineProperties {
    private int lineStyle = 1;

    private Section endSection;
    private int endX;
    private int endY;
    private boolean extendToBottomOfSectionWhenPrinting;
    private boolean sectionLinked;

    transient boolean lineDirty;

    transient boolean lineLayoutDone;

    /**
     * Create a new element. You should not use this constructor, the engine uses it to create the elements.
     */
    AbstractLineElement( int type, EngineContext eng, Section parent ) {
        super( type, eng, parent );
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }

    /**
     * Sets whether this element extends to the bottom of the section when printing.
     *
     * @param b if this should extend or not
     */
    public final void setExtendToBottomOfSectionWhenPrinting( boolean b ) {
        extendToBottomOfSectionWhenPrinting = b;
    }

    /**
     * Returns whether this element extends to the bottom of the section when printing.
     *
     * @return true if this element extends to the bottom of the section when printing.
     */
    public final boolean isExtendToBottomOfSectionWhenPrinting() {
        return extendToBottomOfSectionWhenPrinting;
    }

    /**
     * Set the width of line.
     *
     * @param width width of the line
     */
    public final void setLineWidth( int width ) {
        this.lineWidth = width;
    }

    /**
     * Get the width of line.
     *
     * @return width of the line
     */
    public final int getLineWidth() {
        return lineWidth;
    }

    /**
     * Set the style of the lines. The lines have all the same style.
     *
     * @param style style of the line, a value in the range 0 ... 4. The value 0 is not allowed for line elements.
     */
    public void setLineStyle( int style ) {
        switch( style ) {
            case 0:
                if( type == 37 ) {
                    throw ArgumentErrors.invalidValue( "LineStyle", style, null );
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            default:
                throw ArgumentErrors.invalidValue( "LineStyle", style, null );
        }
        lineStyle = style;
        setLeftLineStyle( style );
        setRightLineStyle( style );
        setTopLineStyle( style );
        setBottomLineStyle( style );
    }

    /**
     * Return the style of the line that was specified with {@link AbstractLineElement#setLineStyle(int)}.
     * @return the style
     */
    public final int getLineStyle() {
        return lineStyle;
    }

    /**
     * Return the style of the line at the left side of this element.
     *
     * @return the style
     */
    @Override
    public final int getLeftLineStyle() {
        return lineStyle;
    }

    /**
     * Return the style of the line at the top side of this element.
     *
     * @return the style
     */
    @Override
    public final int getTopLineStyle() {
        return lineStyle;
    }

    /**
     * Return the style of the line at the right side of this element.
     *
     * @return the style
     */
    @Override
    public final int getRightLineStyle() {
        return lineStyle;
    }

    /**
     * Return the style of the line at the bottom side of this element.
     *
     * @return the style
     */
    @Override
    public final int getBottomLineStyle() {
        return lineStyle;
    }

    /**
     * Set the x2 value.
     *
     * @param x2 new x2 value, must not be negative
     */
    public final void setX2( int x2 ) {
        if( x2 < 0 ) {
            throw ArgumentErrors.negativeValue( "x2", x2, null );
        }
        endX = x2;
        width = 0;
    }

    /**
     * Get the x2 value.
     *
     * @return x2 value
     */
    public final int getX2() {
        return endX;
    }

    /**
     * Set the y2 value.
     *
     * @param y2 new y2 value, must not be negative
     */
    public final void setY2( int y2 ) {
        if( y2 < 0 ) {
            throw ArgumentErrors.negativeValue( "y2", y2, null );
        }
        endY = y2;
        height = 0;
    }

    /**
     * Get the y2 value.
     *
     * @return y2 value
     */
    public final int getY2() {
        return endY;
    }

    /**
     * Gets the end section of this line; returns null if not set.
     *
     * @return the end section of this line; returns null if not set
     */
    public Section getEndSection() {
        return endSection;
    }

    /**
     * Sets the end section for a line.
     *
     * @param endSection the end section for a line
     */
    public void setEndSection( Section endSection ) {
        this.endSection = endSection;
    }

    /**
     * Returns the width of the element.
     *
     * @return width of the element
     */
    @Override
    public final int getWidth() {
        return getX2() - x;
    }

    /**
     * Return the height of the line element.<br>
     * This is the distance between the y coordinate and the y2 value.<br>
     * If the end section is set and does not contain this element the height is 100.
     *
     * @return height of the element
     */
    @Override
    public final int getHeight() {
        // 100 if the end section does not contain this element
        if( getEndSection() != null && !getEndSection().getElementsV().contains( this ) ) {
            return 100;
        }
        return getY2() - y;
    }

    /**
     * Set the width of this element by moving x2.
     *
     * @param w the width to set, must not be negative
     */
    @Override
    public final void setWidth( int w ) {
        if( w < 0 ) {
            throw ArgumentErrors.invalidValue( "w", w, null );
        }
        if( getEndSection() != null && !getEndSection().getElementsV().contains( this ) ) {
            throw new UnsupportedOperationException( "cannot set width of multisection " + describeElement() );
        }
        setX2( x + w );
        width = 0;
    }

    /**
     * Called by {@link #setWidth(int)} and {@link #setHeight(int)} to get a description of the element for an error message.
     *
     * @return a description of the element
     */
    abstract String describeElement();

    /**
     * Set the height of this element by moving y2.
     *
     * @param h the height to set, must not be negative
     */
    @Override
    public final void setHeight( int h ) {
        if( h < 0 ) {
            throw ArgumentErrors.negativeValue( "h", h, null );
        }
        if( getEndSection() != null && !getEndSection().getElementsV().contains( this ) ) {
            throw new UnsupportedOperationException( "cannot set height of multisection " + describeElement() );
        }
        setY2( y + h );
        height = 0;
    }

    /**
     * Apply a property of a box or line element given by its property id.
     *
     * @param name the property id
     * @param value the property value
     * @throws ReportException if some property value was wrong
     */
    final void applyProperty( int name, String value ) throws ReportException {
        switch( name ) {
            case 214: {
                this.elementId = Integer.parseInt( value );
                break;
            }
            case 1001:
                setSuppress( Boolean.valueOf( value ) );
                break;
            case 1099: {
                if( getType() == 37 ) {
                int ls = Integer.parseInt( value );
                if( ls == 0 ) {
                    ls = 1;
                }
                ( (Line)this ).setLineStyle( ls );
                lineStyleSet = true;
                } else {
                    ( (Box)this ).setLineStyle( Integer.parseInt( value ) );
                }
                break;
            }
            case 1100:
                setForeColor( Integer.parseInt( value ) );
                break;
            case 1101: {
                setExtendToBottomOfSectionWhenPrinting( Boolean.valueOf( value ) );
                break;
            }
            case 1102: {
                if( getType() == 37 ) {
                    ( (Line)this ).setLineWidth( Integer.parseInt( value ) );
                } else {
                    ( (Box)this ).setLineWidth( Integer.parseInt( value ) );
                }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Returns true if this line spans over multiple sections.
     *
     * @return true if this line spans over multiple sections
     */
    public final boolean spansMultipleSections() {
        return getEndSection() != null && getEndSection() != getParent();
    }

    /**
     * Set if this multisection element is linked to a section.
     *
     * @param linked true if this element is linked to a section
     */
    void setSectionLinked( boolean linked ) {
        sectionLinked = linked;
    }

    /**
     * Returns true if this multisection element is linked to a section.
     *
     * @return true if this element is linked to a section.
     */
    boolean isSectionLinked() {
        return sectionLinked;
    }

    /**
     * Determine what to do with a specific element name when it occurs at this position
     *
     * @param type element name
     * @param name xml name of the element
     * @param atts attributes at current position
     * @param context a tmp context map for parser predefined values
     * @return the next parser for the element
     * @throws FatalParserException if parsing fails
     */
    @Override
    public NodeParser parseElement( ReportElementType type, String name, Attributes atts, Map<String, Object> context )
            throws FatalParserException {
        if( type != null ) {
            switch( type ) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return super.parseElement( type, name, atts, context );
                case BoxProperties:
                    ReportElementType linename = ReportElementType.fromName( name );
                    if( linename.equals( ReportElementType.PropertyFormula ) ) {
                        return super.parseElement( type, name, atts, context );
                    }
                    break;
            }
        }
        // For boxes and lines
        if( type != null ) {
            String value = atts.getValue( "value" );
            if( value == null ) {
                LineAttribute inlineAttribute = LineAttribute.valueOf( name );
                if( inlineAttribute == LineAttribute.EndSection ) {
                    String sectionType = atts.getValue( "area" );
                    String groupIndex = atts.getValue( "groupIndex" );
                    String sectionIndex = atts.getValue( "sectionIndex" );
                    if( groupIndex != null ) {
                        sectionType += groupIndex;
                    }
                    try {
                        Area area = engine.getArea( sectionType );

                        // add sections to the area until the given section index exists
                        int sectionC = area.getSectionCount();
                        int index = Integer.parseInt( sectionIndex );
                        int append = index - sectionC;

                        for( int i = 0; i <= append; i++ ) {
                            area.addSection();
                        }
                        setEndSection( area.getSection( index ) );

                    } catch( NumberFormatException nfe ) {
                        nfe.printStackTrace();
                    }
                }
                return null;
            }
            switch( type ) {
                case LineProperties:
                    try {
                        applyNamedAttribute( name, value );
                    } catch( Exception e ) {
                        // ignore
                    }
                    break;
                default:
            }
        }
        return null;
    }

    /**
     * The text content of this element is ignored.
     *
     * @param text Text in the xml branch of this element
     * @param context a tmp context map for parser predefined values
     */
    @Override
    public void parseText( String text, Map<String, Object> context ) {
        return;
    }

    /**
     * Enumeration for all attribute names in {@link AbstractLineElement}.
     */
    public static enum LineAttribute {
        /**
         * An attribute not found in this enumeration.
         */
        DefaultAttribute,
        /**
         * The line style.
         */
        Style,
        /**
         * The line width.
         */
        LineWidth,
        /**
         * The line color.
         */
        Color,
        /**
         * Whether the element extends to the bottom of the section when printing.
         */
        ExpandToBottomOfPageWhenPrinting,
        /**
         * The end section of the element.
         */
        EndSection,
        /**
         * The suppress flag.
         */
        Suppress,

        Id;
    }

    /**
     * Write all specific properties of a LineElement to the serialization file.
     *
     * @param pw destination stream
     * @param level current indent level
     */
    final void writeProperties( PrintWriter pw, int level ) {
        String padding = BaseUtils.getSpaces( level );
        level++;
        StringBuffer buffer = new StringBuffer();
        if( !Line.attributeDefaults.matchesInt( 1099, getLineStyle() ) ) {
            XmlWriter.appendValueElement( buffer, level, LineAttribute.Style.name(), XmlWriter.intToString( getLineStyle() ) );
        }
        if( !Line.attributeDefaults.matchesInt( 1102, getLineWidth() ) ) {
            XmlWriter.appendValueElement( buffer, level, LineAttribute.LineWidth.name(), XmlWriter.intToString( getLineWidth() ) );
        }
        if( !Line.attributeDefaults.matchesInt( 1100, getForeColor() ) ) {
            XmlWriter.appendValueElement( buffer, level, LineAttribute.Color.name(), XmlWriter.intToString( getForeColor() ) );
        }
        if( !Line.attributeDefaults.matchesBoolean( 1101, isExtendToBottomOfSectionWhenPrinting() ) ) {
            XmlWriter.appendValueElement( buffer, level, LineAttribute.ExpandToBottomOfPageWhenPrinting.name(), XmlWriter.booleanToString( isExtendToBottomOfSectionWhenPrinting() ) );
        }
        if( !Line.attributeDefaults.matchesBoolean( 1001, isSuppress() ) ) {
            XmlWriter.appendValueElement( buffer, level, LineAttribute.Suppress.name(), XmlWriter.booleanToString( isSuppress() ) );
        }
        if( getEndSection() != null ) {
            writeEndSection( buffer, level );
        }
        if( buffer.length() > 0 ) {
            pw.print( padding + "<" + ReportElementType.LineProperties.name() + ">\n" );
            pw.print( buffer.toString() );
            pw.print( padding + "<" + "/" + ReportElementType.LineProperties.name() + ">\n" );
        }
    }

    private enum SectionKind {
        ReportHeader,
        ReportFooter,
        PageHeader,
        PageFooter,
        GroupHeader,
        GroupFooter,
        Detail
    }

    /**
     * Write the end section property to the serialization file.
     *
     * @param endSectionBuffer the destination buffer
     * @param level current indent level
     */
    private void writeEndSection( StringBuffer endSectionBuffer, int level ) {
        Section s = getEndSection();
        int sLevel = s.getLevelIndex();
        if( sLevel == -1 ) {
            return;
        }
        // Write the endSection property to the buffer in format
        // <EndSection area='AreaType' groupIndex='GroupIndex' sectionIndex='SectionIndex'/>
        String sectionName = sectionTypeName( s.type );
        int groupIndex = -1;
        Group g = ( (Area)s.getParent() ).getGroup();
        if( g != null ) {
            int count = engine.getGroupCount();
            for( int i = 0; i < count; i++ ) {
                if( g == engine.getGroup( i ) ) {
                    groupIndex = i + 1;
                    break;
                }
            }
        }
        int sectionIndex = -1;
        try {
            sectionIndex = s.indexOf();
        } catch( Exception e ) {
            // ignore
        }
        String padding = BaseUtils.getSpaces( level );
        endSectionBuffer.append( padding + "<" + LineAttribute.EndSection.name() + XmlWriter.attribute( "area", sectionName ) );
        if( groupIndex != -1 ) {
            endSectionBuffer.append( XmlWriter.attribute( "groupIndex", XmlWriter.intToString( groupIndex ) ) );
        }
        endSectionBuffer.append( XmlWriter.attribute( "sectionIndex", XmlWriter.intToString( sectionIndex ) ) + "/" + ">\n" );
    }

    /**
     * Returns string corresponding to given section type.
     *
     * @param type section type
     * @return section type written with string
     */
    private String sectionTypeName( int type ) {
        switch( type ) {
            case 25:
                return "PH";
            case 26:
                return "PF";
            case 31:
                return "GH";
            case 32:
                return "GF";
            case 34:
                return "D";
            case 28:
                return "RH";
            case 29:
                return "RF";
            default:
                return "unknown";
        }
    }

    /**
     * Apply a named attribute of a box or line element.
     *
     * @param name an attribute name
     * @param value an attribute value
     */
    private void applyNamedAttribute( String name, String value ) {
        LineAttribute inlineAttribute = LineAttribute.DefaultAttribute;
        try {
            inlineAttribute = LineAttribute.valueOf( name );
        } catch( IllegalArgumentException e ) {
            //ignore
        }
        switch( inlineAttribute ) {
            case Style: {
                int ls = parseLineStyle( value );
                if( getType() == 37 ) {
                    if( ls == 0 ) {
                        ls = 1;
                    }
                    ( (Line)this ).setLineStyle( ls );
                    lineStyleSet = true;
                } else {
                    ( (Box)this ).setLineStyle( ls );
                }

                break;
            }
            case LineWidth:
                if( getType() == 37 ) {
                    ( (Line)this ).setLineWidth( Integer.parseInt( value ) );
                } else {
                    ( (Box)this ).setLineWidth( Integer.parseInt( value ) );
                }
                break;
                case Color:
                    setForeColor( Integer.parseInt( value ) );
                    break;
                case ExpandToBottomOfPageWhenPrinting: {
                    setExtendToBottomOfSectionWhenPrinting( Boolean.valueOf( value ) );
                break;
            }
                case Suppress:
                    setSuppress( Boolean.valueOf( value ) );
                    break;
                case Id:
                    this.elementId = Integer.parseInt( value );
                    break;
            default:
                break; //do nothing
        }
    }
}
