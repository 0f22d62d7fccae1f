package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Everything that can be a line element (line or box) has line elements
 *
 * @see Line
 * @see Box
 */
@PublicApi
public abstract class AbstractLineElement extends Element implements BorderProperties, LineProperties {

    private int x2; // x in twips for the second point

    private int y2; // y in twips for the second point

    private int lineStyle = 1;

    private Section endSection;

    private boolean extendToBottomOfSectionWhenPrinting;

    @Deprecated
    private transient boolean legacyFlag;

    AbstractLineElement( int type, ReportModel report, Section parent ) {
        super( type, report, parent );
    }

    /**
     * Restores the serialized state with the default mechanism.
     */
    private void readObject( ObjectInputStream stream ) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
    }

    /**
     * Expand to bottom of section when printing
     *
     * @param ExpandToBottomOfPageWhenPrinting The ExpandToBottomOfPageWhenPrinting to set.
     */
    @Override
    public final void setExtendToBottomOfSectionWhenPrinting( boolean ExpandToBottomOfPageWhenPrinting ) {
        this.extendToBottomOfSectionWhenPrinting = ExpandToBottomOfPageWhenPrinting;
    }

    /**
     * Expand to bottom of section when printing
     *
     * @return boolean true if the line element expands to bottom of section in printing.
     */
    @Override
    public boolean isExtendToBottomOfSectionWhenPrinting() {
        return extendToBottomOfSectionWhenPrinting;
    }

    /**
     * Sets the thickness in twips
     *
     * @param lineWidth line thickness in twips
     */
    @Override
    public final void setLineWidth( int lineWidth ) {
        this.lineWidth = lineWidth;
    }

    /**
     * Gets the thickness in twips
     *
     * @return line thickness in twips
     */
    @Override
    public int getLineWidth() {
        return lineWidth;
    }

    /**
     * Sets the line style
     *
     * @param lineStyle line style
     */
    @Override
    public void setLineStyle( int lineStyle ) {
        switch( lineStyle ) {
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            case 0:
                if( type == 37 ) {
                    throw ArgumentErrors.invalidArgument( "LineStyle", lineStyle, null );
                }
                break;
            default:
                throw ArgumentErrors.invalidArgument( "LineStyle", lineStyle, null );
        }
        this.lineStyle = lineStyle;
        setLeftLineStyle( lineStyle );
        setRightLineStyle( lineStyle );
        setTopLineStyle( lineStyle );
        setBottomLineStyle( lineStyle );
    }

    /**
     * Gets the line style
     *
     * @return line style
     */
    @Override
    public final int getLineStyle() {
        return lineStyle;
    }

    @Override
    public final int getLeftLineStyle() {
        return lineStyle;
    }

    @Override
    public final int getTopLineStyle() {
        return lineStyle;
    }

    @Override
    public final int getRightLineStyle() {
        return lineStyle;
    }

    @Override
    public final int getBottomLineStyle() {
        return lineStyle;
    }

    /**
     * Sets the end point in twips
     *
     * @param x2 x-axis in twips
     */
    @Override
    public void setX2( int x2 ) {
        if( x2 < 0 ) {
            throw ArgumentErrors.negativeArgument( "x2", x2, null );
        }
        this.x2 = x2;
        width = 0;
    }

    /**
     * Gets the end point in twips
     *
     * @return x2 x-axis in twips
     */
    @Override
    public int getX2() {
        return x2;
    }

    /**
     * Sets the end point in twips
     *
     * @param y2 y-axis in twips
     */
    @Override
    public void setY2( int y2 ) {
        if( y2 < 0 ) {
            throw ArgumentErrors.negativeArgument( "y2", y2, null );
        }
        this.y2 = y2;
        height = 0;
    }

    /**
     * Gets the end point in twips
     *
     * @return y2 y-axis in twips
     */
    @Override
    public int getY2() {
        return y2;
    }

    /**
     * {@inheritDoc}
     *
     * @see LineProperties#setEndSection(Section)
     */
    @Override
    public Section getEndSection() {
        return endSection;
    }

    /**
     * {@inheritDoc}
     *
     * @see LineProperties#getEndSection()
     */
    @Override
    public void setEndSection( Section endSection ) {
        this.endSection = endSection;
    }

    /**
     * Returns the complete width of the element. It is x2 minus x.
     *
     * @return the width in twips
     */
    @Override
    public int getWidth() {
        return getX2() - x; // can be negative;
    }

    /**
     * Gets the height of the Element.
     *
     * @return the height.
     */
    @Override
    public int getHeight() {
        // if the element has an endsection that does not contain the element, then return a default height of 100
        if( getEndSection() != null && !getEndSection().getElementsV().contains( this ) ) {
            return 100;
        }
        return getY2() - y;
    }

    /**
     * Sets the width of the Element and changes x2.
     * <p>
     * <code>w</code> must be greater or equal <code>0</code>.
     * </p>
     *
     * @param w the width
     */
    @Override
    public final void setWidth( int w ) {
        if( w < 0 ) {
            throw ArgumentErrors.invalidArgument( "w", w, null );
        }
        if( getEndSection() != null && !getEndSection().getElementsV().contains( this ) ) {
            throw new UnsupportedOperationException( "cannot set width of multisection " + describeElement() );
        }
        setX2( x + w );
        width = 0;
    }

    /**
     * Sets the height of the Element and changes y2.
     *
     * @param h the height
     */
    @Override
    public final void setHeight( int h ) {
        if( h < 0 ) {
            throw ArgumentErrors.negativeArgument( "h", h, null );
        }
        if( getEndSection() != null && !getEndSection().getElementsV().contains( this ) ) {
            throw new UnsupportedOperationException( "cannot set height of multisection " + describeElement() );
        }
        setY2( y + h );
        height = 0;
    }

    /**
     * Describes the element for error messages.
     *
     * @return a descriptive element name
     */
    abstract String describeElement();

    /**
     * Sets a property on this element from its key and its value as read from the XML.
     *
     * @param formulaType key of the property
     * @param formulaText the value of the property
     * @throws ReportException if the property can not be applied
     */
    final void applyParsedProperty( int formulaType, String formulaText ) throws ReportException {
        switch( formulaType ) {
        case 214: // element id
            id = Integer.parseInt( formulaText );
            break;
        case 1001: // Defines whether the element is suppressed or shown in the report
            setSuppress( Boolean.valueOf( formulaText ) );
            break;
        case 1100: // sets the color of the element
            setForeColor( Integer.parseInt( formulaText ) );
            break;
        case 1099: // sets the linestyle of the linelement
            if( getType() == 37 ) {
                int linestyle = Integer.parseInt( formulaText );
                if( linestyle == 0 ) {
                    linestyle = 1;
                }
                ( (Line)this ).setLineStyle( linestyle );
                lineStyleParsed = true;
            } else {
                ( (Box)this ).setLineStyle( Integer.parseInt( formulaText ) );
                break;
            }
            break;
        case 1102: // sets the linewidth of the linelement
            if( getType() == 37 ) {
                ( (Line)this ).setLineWidth( Integer.parseInt( formulaText ) );
            } else {
                ( (Box)this ).setLineWidth( Integer.parseInt( formulaText ) );
                break;
            }
            break;
        case 1101:
            setExtendToBottomOfSectionWhenPrinting( Boolean.valueOf( formulaText ) );
            break;

        default:
            break;
        }
    }

    /**
     * Returns whether this element spans multiple sections, i.e. has an end section that is not the parent section.
     *
     * @return True, if this element spans multiple sections
     */
    public final boolean spansMultipleSections() {
        return getEndSection() != null && getEndSection() != getParent();
    }

    /**
     * Sets the legacy flag.
     * 
     * @param legacyFlag the new value of the legacy flag
     */
    @Deprecated
    void setLegacyFlag( boolean legacyFlag ) {
        this.legacyFlag = legacyFlag;
    }

    /**
     * Returns the legacy flag.
     * 
     * @return the value of the legacy flag
     */
    @Deprecated
    boolean isLegacyFlag() {
        return legacyFlag;
    }

    /**
     * {@inheritDoc}
     *
     * @see XMLTag#BorderProperties
     * @see XMLTag#BoxProperties
     * @see XMLTag#LineProperties
     */
    @Override
    public NodeParser parseElement( XMLTag xMLTag, String tagName, Attributes atts, Map<String,Object> context )
                    throws FatalParserException {
        if( xMLTag != null ) {
            switch( xMLTag ) {
            case CommonProperties:
            case BorderProperties:
            case HyperlinkProperties:
                return super.parseElement( xMLTag, tagName, atts, context );
            case BoxProperties:
                if( XMLTag.getValueOf( tagName ).equals( XMLTag.PropertyFormula ) ) {
                    return super.parseElement( xMLTag, tagName, atts, context );
                }
                break;
            default:
                break;
            }
        }

        if( xMLTag != null ) {
            String val = atts.getValue( "value" );
            if( val == null ) {
                switch( LineAttribute.valueOf( tagName ) ) {
                case EndSection:
                    String area = atts.getValue( "area" );
                    String groupIndex = atts.getValue( "groupIndex" );
                    String sectionIndex = atts.getValue( "sectionIndex" );
                    if( groupIndex != null ) {
                        area = area + groupIndex;
                    }
                    try {
                        Area a = report.getArea( area );
                        int sID = Integer.parseInt( sectionIndex );
                        int nAdd = sID - a.getSectionCount();
                        for( int i = 0; i <= nAdd; i++ ) {
                            a.addSection();
                        }
                        setEndSection( a.getSection( sID ) );
                    } catch( NumberFormatException e ) {
                        BaseUtils.printStackTrace( e );
                        // log exception and resume
                    }
                    break;
                default:
                    break;
                }
            } else {
                switch( xMLTag ) {
                case LineProperties: // attribute property
                    try {
                        applyAttribute( tagName, val );
                    } catch( Exception e ) {
                        // ignore and resume
                    }
                    break;
                default:
                    break;
                }
            }
        }
        return null;
    }

    @Override
    public void parseText( String text, Map<String,Object> context ) {
        // nothing to parse
    }

    /**
     * Attributes for lines
     */
    public enum LineAttribute {
        DefaultAttribute,
        Style,
        LineWidth,
        Color,
        ExpandToBottomOfPageWhenPrinting,
        EndSection,
        Suppress, Id
    }

    /**
     * Writes the line properties that differ from the defaults as XML.
     *
     * @param sb the output
     * @param report_indent the indent level
     */
    final void writeLineProperties( PrintWriter sb, int report_indent ) {
        String indent = BaseUtils.indent( report_indent );
        int iIndent = report_indent + 1;
        StringBuilder attr = new StringBuilder();
        if( !Line.defaultValues.isDefault( 1099, getLineStyle() ) ) {
            XmlHelper.appendProperty( attr, iIndent, LineAttribute.Style.name(), XmlHelper.printInt( getLineStyle() ) );
        }
        if( !Line.defaultValues.isDefault( 1102, getLineWidth() ) ) {
            XmlHelper.appendProperty( attr, iIndent, LineAttribute.LineWidth.name(), XmlHelper.printInt( getLineWidth() ) );
        }
        if( !Line.defaultValues.isDefault( 1100, getForeColor() ) ) {
            XmlHelper.appendProperty( attr, iIndent, LineAttribute.Color.name(), XmlHelper.printInt( getForeColor() ) );
        }
        if( !Line.defaultValues.isDefault( 1101, isExtendToBottomOfSectionWhenPrinting() ) ) {
            XmlHelper.appendProperty( attr, iIndent, LineAttribute.ExpandToBottomOfPageWhenPrinting.name(), XmlHelper
                            .printBoolean( isExtendToBottomOfSectionWhenPrinting() ) );
        }
        if( !Line.defaultValues.isDefault( 1001, isSuppress() ) ) {
            XmlHelper.appendProperty( attr, iIndent, LineAttribute.Suppress.name(), XmlHelper.printBoolean( isSuppress() ) );
        }
        if( getEndSection() != null ) {
            writeEndSection( attr, iIndent );
        }

        if( attr.length() > 0 ) {
            sb.print( indent + "<" + "LineProperties" + ">\n" );
            sb.print( attr.toString() );
            sb.print( indent + "<" + "/" + "LineProperties" + ">\n" );
        }
    }

    private void writeEndSection( StringBuilder attr, int iIndent ) {
        Section endTag = getEndSection();
        if( endTag.getSectionIndex() == -1 ) {
            return;
        }
        String area = sectionCode( endTag.type );
        int groupIndex = -1;
        Area a = (Area)endTag.getParent();
        Group g = a.getGroup();
        if( g != null ) {
            // search in the correct group.
            int all = report.getGroupCount();
            for( int i = 0; i < all; i++ ) {
                if( g == report.getGroup( i ) ) {
                    groupIndex = i + 1;
                    break;
                }
            }
        }
        int sectionIndex = -1;
        try {
            sectionIndex = endTag.indexOf();
        } catch( Exception e ) {
            // can fail
        }

        String indent = BaseUtils.indent( iIndent );
        attr.append( indent ).append( "<" ).append( LineAttribute.EndSection.name() );
        attr.append( XmlHelper.attribute( "area", area ) );
        if( groupIndex != -1 ) {
            attr.append( XmlHelper.attribute( "groupIndex", XmlHelper.printInt( groupIndex ) ) );
        }
        attr.append( XmlHelper.attribute( "sectionIndex", XmlHelper.printInt( sectionIndex ) ) ).append( "/" ).append( ">\n" );
    }

    private String sectionCode( int type ) {
        switch( type ) {
        case 25:
            return "PH";
        case 26:
            return "PF";
        case 28:
            return "RH";
        case 29:
            return "RF";
        case 31:
            return "GH";
        case 32:
            return "GF";
        case 34:
            return "D";
        default:
            return "unknown";
        }
    }

    private void applyAttribute( String key, String val ) {
        LineAttribute attr = LineAttribute.DefaultAttribute;
        try {
            attr = LineAttribute.valueOf( key );
        } catch( IllegalArgumentException e ) {
            // not defined attribute
        }
        switch( attr ) {
        case Style:
            int lineStyle = parseLineStyle( val );
            if( getType() == 37 ) {
                if( lineStyle == 0 ) {
                    lineStyle = 1;
                }
                ( (Line)this ).setLineStyle( lineStyle );
                lineStyleParsed = true;
            } else {
                ( (Box)this ).setLineStyle( lineStyle );
            }
            break;
        case LineWidth: // sets the linewidth of the linelement
            if( getType() == 37 ) {
                ( (Line)this ).setLineWidth( Integer.parseInt( val ) );
            } else {
                ( (Box)this ).setLineWidth( Integer.parseInt( val ) );
            }
            break;
        case Color: // sets the color of the element
            setForeColor( Integer.parseInt( val ) );
            break;
        case ExpandToBottomOfPageWhenPrinting:
            setExtendToBottomOfSectionWhenPrinting( Boolean.valueOf( val ) );
            break;
        case Suppress: // Defines whether the element is suppressed or shown in the report
            setSuppress( Boolean.valueOf( val ) );
            break;
        case Id:
            id = Integer.parseInt( val );
            break;
        default:
            break;
        }
    }

    public boolean isMultiSectionElement() {
        return getEndSection() != null && getEndSection() != getParent();
    }
}
