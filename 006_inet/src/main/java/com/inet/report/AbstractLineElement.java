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
 * Abstract class for Box or Line element.
 */
@PublicApi
public abstract class AbstractLineElement extends Element implements BorderProperties, LineProperties {
    private int                           x2;

    private int                           y2;

    @SuppressWarnings("unused")
    private int                           lineStyle                = 1;

    private Section                       endSection;

    private boolean                       extendToBottomOfSection;

    @Deprecated
    private transient boolean             legacyFlag;

    AbstractLineElement( int type, AbstractReportEngine report, Section parent ) {
        super( type, report, parent );
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }

    /**
     * Turns on or off whether the line is extended or printed to fill the section in which it appears when printing.
     *
     * @param value
     *            true or false
     */
    @Override
    public final void setExtendToBottomOfSectionWhenPrinting( boolean value ) {
        extendToBottomOfSection = value;
    }

    /**
     * Returns true if the line will be extended to the bottom of the section when printing.
     *
     * @return true or false
     */
    @Override
    public boolean isExtendToBottomOfSectionWhenPrinting() {
        return extendToBottomOfSection;
    }

    /**
     * Set the line width.
     *
     * @param width
     */
    @Override
    public final void setLineWidth( int width ) {
        lineWidth = width;
    }

    /**
     * Get the line width.
     *
     * @return the line width
     */
    @Override
    public int getLineWidth() {
        return lineWidth;
    }

    /**
     * Set the line style.
     *
     * @param lineStyle
     */
    @Override
    public void setLineStyle( int lineStyle ) {
        switch( lineStyle ) {
            case 0:
                if( type == 37 ) {
                    // style 0 is not allowed for lines
                    throw ParamErrors.invalidValue( "LineStyle", lineStyle, null );
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            default:
                throw ParamErrors.invalidValue( "LineStyle", lineStyle, null );
        }
        this.lineStyle = lineStyle;
        setLeftLineStyle( lineStyle );
        setRightLineStyle( lineStyle );
        setTopLineStyle( lineStyle );
        setBottomLineStyle( lineStyle );
    }

    /**
     * Get line style.
     *
     * @return line style.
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
     * Set the second x-position of the line.
     *
     * @param x2
     *            horizontal position
     */
    @Override
    public void setX2( int x2 ) {
        if( x2 < 0 ) {
            throw ParamErrors.negativeValue( "x2", x2, null );
        }
        this.x2 = x2;
        width = 0;
    }

    /**
     * Get the second x-position of the line.
     *
     * @return the horizontal position.
     */
    @Override
    public int getX2() {
        return x2;
    }

    /**
     * Set the second vertical position relative to the top edge of the report.
     *
     * @param y2
     *            vertical position
     */
    @Override
    public void setY2( int y2 ) {
        if( y2 < 0 ) {
            throw ParamErrors.negativeValue( "y2", y2, null );
        }
        this.y2 = y2;
        height = 0;
    }

    /**
     * Get the second vertical postion relative to the top edge of the report.
     *
     * @return the vertical position.
     */
    @Override
    public int getY2() {
        return y2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Section getEndSection() {
        return endSection;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEndSection( Section section ) {
        endSection = section;
    }

    /**
     * Gets the width of the line.
     *
     * @return The width in twips.
     */
    @Override
    public int getWidth() {
        return getX2() - x;
    }

    /**
     * Gets the height of the line.
     *
     * @return The height in twips.
     */
    @Override
    public int getHeight() {
        if( getEndSection() != null ) { // This is a multisection line?
            if( getEndSection().getElementsV().contains( this ) ) { // element is in section
                return getY2() - y;
            }
            // The multisection line is in another section.
            return 100;
        }
        return getY2() - y;
    }

    /**
     * Set the width of this line by moving the x2 position.
     *
     * @param w
     *            the new width.
     */
    @Override
    public final void setWidth( int w ) {
        if( w < 0 ) {
            throw ParamErrors.invalidValue( "w", w, null );
        }
        if( getEndSection() != null ) { // This is a multisection line?
            if( getEndSection().getElementsV().contains( this ) ) { // element is in section
                setX2( x + w );
                width = 0;
            } else {
                // The multisection line is in another section so a width of this line is not possible.
                throw new UnsupportedOperationException( "cannot set width of multisection " + getTypeLabel() );
            }
        } else {
            setX2( x + w );
            width = 0;
        }
    }

    /**
     * Set the height of this line by moving the y2 position.
     *
     * @param h
     *            the new height.
     */
    @Override
    public final void setHeight( int h ) {
        if( h < 0 ) {
            throw ParamErrors.negativeValue( "h", h, null );
        }
        if( getEndSection() != null ) { // This is a multisection line?
            if( getEndSection().getElementsV().contains( this ) ) { // element is in section
                setY2( y + h );
                height = 0;
            } else {
                // The multisection line is in another section so a height of this line is not possible.
                throw new UnsupportedOperationException( "cannot set height of multisection " + getTypeLabel() );
            }
        } else {
            setY2( y + h );
            height = 0;
        }
    }

    /**
     * Gets the type of the implementing class for error messages.
     */
    abstract String getTypeLabel();

    /**
     * Method to set a property from its string value.
     */
    final void applyProperty( int key, String value ) throws ReportException {
        switch( key ) {
            case 214:
                elementId = Integer.parseInt( value );
                break;
            case 1001:
                setSuppress( Boolean.valueOf( value ).booleanValue() );
                break;
            case 1101:
                setExtendToBottomOfSectionWhenPrinting( Boolean.valueOf( value ).booleanValue() );
                break;
            case 1099: {
                if( getType() == 37 ) {
                    int i = Integer.parseInt( value );
                    if( i == 0 ) { // style 0 is not allowed for lines
                        i = 1;
                    }
                    ( (Line)this ).setLineStyle( i );
                    lineStyleNormalized = true;
                } else {
                    ( (Box)this ).setLineStyle( Integer.parseInt( value ) );
                }
                break;
            }
            case 1102:
                if( getType() == 37 ) {
                    ( (Line)this ).setLineWidth( Integer.parseInt( value ) );
                } else {
                    ( (Box)this ).setLineWidth( Integer.parseInt( value ) );
                }
                break;
            case 1100:
                setForeColor( Integer.parseInt( value ) );
                break;
        }
    }

    /**
     * Checks if this line is a multisection line.
     *
     * @return true if this line spans more than one section, false else.
     */
    public final boolean spansMultipleSections() {
        return getEndSection() != null && getEndSection() != getParent();
    }

    /**
     * set the legacyFlag
     *
     * @param legacyFlag the new status of legacyFlag.
     */
    @Deprecated
    void setLegacyFlag( boolean legacyFlag ) {
        this.legacyFlag = legacyFlag;
    }

    /**
     * return the legacyFlag
     */
    @Deprecated
    boolean getLegacyFlag() {
        return legacyFlag;
    }

    @Override
    public NodeParser parseElement( XMLTag caller, String tagName, Attributes atts, Map<String, Object> data )
            throws FatalParserException {
        if( caller != null ) {
            switch( caller ) {
                case HyperlinkProperties:
                case CommonProperties:
                case BorderProperties:
                    return super.parseElement( caller, tagName, atts, data );
                case BoxProperties:
                    if( XMLTag.getValueOf( tagName ).equals( XMLTag.PropertyFormula ) ) {
                        return super.parseElement( caller, tagName, atts, data );
                    }
            }
        }
        if( caller != null ) {
            String val = atts.getValue( "value" );
            if( val == null ) {
                if( LineAttribute.valueOf( tagName ) == LineAttribute.EndSection ) {
                    String secName = atts.getValue( "area" );
                    String index = atts.getValue( "groupIndex" );
                    String sIndex = atts.getValue( "sectionIndex" );
                    if( index != null ) {
                        secName += index;
                    }
                    try {
                        Area ownerArea = engine.getArea( secName );
                        int secIndex = Integer.parseInt( sIndex );

                        // add missing sections so that the end section exists
                        int dif = secIndex - ownerArea.getSectionCount();
                        for( int t = 0; t <= dif; t++ ) {
                            ownerArea.addSection();
                        }
                        setEndSection( ownerArea.getSection( secIndex ) );
                    } catch( NumberFormatException e ) {
                        BaseUtils.printStackTrace( e );
                    }
                }

            } else {
                switch( caller ) {
                    case LineProperties:
                        try {
                            applyAttribute( tagName, val );
                        } catch( Exception ex ) {
                            // ignore
                        }
                        break;
                }
            }
        }
        return null;
    }

    @Override
    public void parseText( String text, Map<String, Object> data ) {
    }

    /**
     * All names of the attributes of the XML tag LineProperties.
     */
    public enum LineAttribute {
        DefaultAttribute, Style, LineWidth, Color, ExpandToBottomOfPageWhenPrinting, EndSection, Suppress, Id
    }

    /**
     * Write all line settings to the XML format.
     *
     * @param firstSection the PrintWriter to write to.
     * @param indent Start with ident for the new line.
     */
    final void writeLineProperties( PrintWriter firstSection, int indent ) {
        String s = BaseUtils.getIndent( indent );
        indent += 1;
        StringBuilder sb = new StringBuilder();
        if( !Line.DEFAULTS.matchesInt( 1099, getLineStyle() ) ) {
            XmlWriter.appendProperty( sb, indent, LineAttribute.Style.name(), XmlWriter.intToString( getLineStyle() ) );
        }
        if( !Line.DEFAULTS.matchesInt( 1102, getLineWidth() ) ) {
            XmlWriter.appendProperty( sb, indent, LineAttribute.LineWidth.name(), XmlWriter.intToString( getLineWidth() ) );
        }

        if( !Line.DEFAULTS.matchesInt( 1100, getForeColor() ) ) {
            XmlWriter.appendProperty( sb, indent, LineAttribute.Color.name(), XmlWriter.intToString( getForeColor() ) );
        }
        if( !Line.DEFAULTS.matchesBoolean( 1101, isExtendToBottomOfSectionWhenPrinting() ) ) {
            XmlWriter.appendProperty( sb, indent, LineAttribute.ExpandToBottomOfPageWhenPrinting.name(),
                XmlWriter.booleanToString( isExtendToBottomOfSectionWhenPrinting() ) );
        }
        if( !Line.DEFAULTS.matchesBoolean( 1001, isSuppress() ) ) {
            XmlWriter.appendProperty( sb, indent, LineAttribute.Suppress.name(), XmlWriter.booleanToString( isSuppress() ) );
        }
        if( getEndSection() != null ) {
            writeEndSection( sb, indent );
        }
        if( sb.length() > 0 ) {
            firstSection.print( s + "<" + "LineProperties" + ">\n" );
            firstSection.print( sb.toString() );
            firstSection.print( s + "<" + "/" + "LineProperties" + ">\n" );
        }
    }

    private void writeEndSection( StringBuilder sb, int indent ) {
        final Section endSection = getEndSection();
        if( endSection.getSectionNumber() != -1 ) {
            String code = getSectionCode( endSection.type );
            int index = -1;
            Area p = (Area)endSection.getParent();
            Group g = p.getGroup();
            if( g != null ) {
                int count = engine.getGroupCount();
                for( int i = 0; i < count; ++i ) {
                    if( g == engine.getGroup( i ) ) {
                        index = i + 1;
                        break;
                    }
                }
            }
            int secIndex = -1;
            try {
                secIndex = endSection.indexOf();
            } catch( Exception ignore ) {
                // ignore
            }
            String s = BaseUtils.getIndent( indent );
            sb.append( s + "<" + LineAttribute.EndSection.name() + XmlWriter.attribute( "area", code ) );
            if( index != -1 ) {
                sb.append( XmlWriter.attribute( "groupIndex", XmlWriter.intToString( index ) ) );
            }
            sb.append( XmlWriter.attribute( "sectionIndex", XmlWriter.intToString( secIndex ) ) + "/" + ">\n" );
        }
    }

    private String getSectionCode( int type ) {
        switch( type ) {
            case 28:
                return "RH";
            case 29:
                return "RF";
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
            default:
                return "unknown";
        }
    }

    /**
     * fill the attribute for the XML tag LineProperties.
     *
     * @param name name of the attribute in a string.
     * @param val value of the LineProperties.
     */
    private void applyAttribute( String name, String val ) {
        LineAttribute attribute = LineAttribute.DefaultAttribute;
        try {
            attribute = LineAttribute.valueOf( name );
        } catch( IllegalArgumentException ex ) {
            // don't set any attribute
        }
        switch( attribute ) {
            case Style:
                int i = parseLineStyle( val );
                if( getType() == 37 ) {
                    if( i == 0 ) { // style 0 is not allowed for lines
                        i = 1;
                    }
                    ( (Line)this ).setLineStyle( i );
                    lineStyleNormalized = true;
                } else {
                    ( (Box)this ).setLineStyle( i );
                }
                break;
            case LineWidth:
                if( getType() == 37 ) {
                    ( (Line)this ).setLineWidth( Integer.parseInt( val ) );
                } else {
                    ( (Box)this ).setLineWidth( Integer.parseInt( val ) );
                }
                break;
            case Color:
                setForeColor( Integer.parseInt( val ) );
                break;
            case ExpandToBottomOfPageWhenPrinting:
                setExtendToBottomOfSectionWhenPrinting( Boolean.valueOf( val ).booleanValue() );
                break;
            case Suppress:
                setSuppress( Boolean.valueOf( val ).booleanValue() );
                break;
            case Id:
                elementId = Integer.parseInt( val );
                break;

        }
    }

    public boolean isMultiSectionElement() {
        return getEndSection() != null && getEndSection() != getParent();
    }

}
