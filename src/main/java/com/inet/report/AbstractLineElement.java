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
 * A base class for line and box element.
 */
public abstract class AbstractLineElement extends Element implements com.inet.report.LineProperties, BorderProperties {

    private int     lineStyle = 1;

    private int     x2, y2;

    private Section endSection;

    private boolean extendToBottomOfSectionWhenPrinting;

    private transient boolean topBorderAlreadyDrawn;


    /**
     * Creates an instance as child of the specified section.
     *
     * @param type the element type
     * @param renderer the renderer of this element
     * @param section <code>Section</code> in which the created
     *            element will be embedded.
     */
    AbstractLineElement( int type, RendererBase renderer, Section section ) {
        super( type, renderer, section );
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }


    /**
     * Set the Attribute if this line should be stretched until the bottom of the section when printing.
     *
     * @param stretchWhenPrinting if the line should be stretched when printing.
     */
    @Override
    public final void setExtendToBottomOfSectionWhenPrinting(boolean stretchWhenPrinting) {
        this.extendToBottomOfSectionWhenPrinting = stretchWhenPrinting;
    }

    /**
     * Get the Attribute if this line should be stretched until the bottom of the section when printing.
     * @return if the line should be stretched when printing
     */
    @Override
    public boolean isExtendToBottomOfSectionWhenPrinting() {
        return extendToBottomOfSectionWhenPrinting;
    }

    /**
     * Sets the line width.
     *
     * @param w the line width to set as int.
     */
    @Override
    public final void setLineWidth( int w ) {
        lineWidth = w;
    }

    /**
     * Returns the line width.
     *
     * @return the line width as int.
     */
    @Override
    public int getLineWidth() {
        return lineWidth;
    }

    /**
     * Sets the line style. Possible values are 0 to 4; lines do not accept 0.
     *
     * @param ls the line style to set.
     */
    @Override
    public void setLineStyle( int ls ) {
        switch( ls ) {
        case 0:
            if( type == 37 ) { //lines cannot have a style of 0
                throw ExceptionFactory.createInvalidPropertyArgumentException( "LineStyle", ls, null );
            }
            //$FALL-THROUGH$
        case 1:
        case 2:
        case 3:
        case 4:
            break;
        default:
            throw ExceptionFactory.createInvalidPropertyArgumentException( "LineStyle", ls, null );
        }
        lineStyle = ls;
        setLeftLineStyle( ls );
        setRightLineStyle( ls );
        setTopLineStyle( ls );
        setBottomLineStyle( ls );
    }

    /**
     * Returns the line style.
     *
     * @return the line style as int.
     */
    @Override
    public final int getLineStyle() {
        return lineStyle;
    }

    /**
     * Returns the left line style.
     *
     * @return the left line style as int.
     */
    @Override
    public final int getLeftLineStyle() {
        return lineStyle;
    }

    /**
     * Returns the top line style.
     *
     * @return the top line style as int.
     */
    @Override
    public final int getTopLineStyle() {
        return lineStyle;
    }

    /**
     * Returns the right line style.
     *
     * @return the right line style as int.
     */
    @Override
    public final int getRightLineStyle() {
        return lineStyle;
    }

    /**
     * Returns the bottom line style.
     *
     * @return the bottom line style as int.
     */
    @Override
    public final int getBottomLineStyle() {
        return lineStyle;
    }

    /**
     * Sets the x position of the second point.
     *
     * @param x2 x position of the second point
     */
    @Override
    public void setX2( int x2 ) {
        if( x2 < 0 ) {
            throw ExceptionFactory.createNegativeParameterException( "x2", x2, null );
        }
        this.x2 = x2;
        this.width = 0;
    }

    /**
     * Returns the x position of the second point.
     *
     * @return the x position of the second point
     */
    @Override
    public int getX2() {
        return x2;
    }

    /**
     * Sets the y position of the second point.
     *
     * @param y2 y position of the second point
     */
    @Override
    public void setY2( int y2 ) {
        if( y2 < 0 ) {
            throw ExceptionFactory.createNegativeParameterException( "y2", y2, null );
        }
        this.y2 = y2;
        this.height = 0;
    }

    /**
     * Returns the y position of the second point.
     *
     * @return the y position of the second point
     */
    @Override
    public int getY2() {
        return y2;
    }

    /**
     * Returns the section in where this line ends, or <code>null</code>
     * if it ends in the same section as it starts.
     * @return the section in where this line ends.
     */
    @Override
    public Section getEndSection() {
        return endSection;
    }

    /**
     * Sets the section in where this line ends, or <code>null</code>
     * if it ends in the same section as it starts.
     * @param endSection the section in where this line ends.
     */
    @Override
    public void setEndSection( Section endSection ) {
        // Parameter endSection can be null here.
        this.endSection = endSection;
    }

    /**
     * See {@link #setX2(int)}.<br>
     * The width is the distance between the x position and the second point.
     *
     * @return the width of this element
     */
    @Override
    public int getWidth() {
        return getX2() - this.x;
    }

    /**
     * See {@link #setY2(int)}.<br>
     * Returns 100 when the end section does not contain this element.
     *
     * @return the height of this element
     */
    @Override
    public int getHeight() {
        if( getEndSection() == null || getEndSection().getElementsV().contains( this ) ) {
            return getY2() - this.y;
        }
        return 100;
    }

    /**
     * Sets the width of this AbstractLineElement. The width will be the distance
     * from the current x position to the new width (x2 = x+width).
     *
     * @param width the new width value.
     * @throws IllegalArgumentException if the width is less than 0.
     */
    @Override
    public final void setWidth( int width ) {
        if( width < 0 ) {
            throw ExceptionFactory.createInvalidPropertyArgumentException( "w", width, null );
        } else if( getEndSection() != null && !getEndSection().getElementsV().contains( this ) ) {
            throw new UnsupportedOperationException( "cannot set width of multisection " + objectName() );
        }
        setX2( x + width );
        this.width = 0;
    }

    /**
     * Sets the height of this AbstractLineElement. The height will be the distance
     * from the current y position to the new height (y2 = y+height).
     *
     * @param height the new height value.
     * @throws IllegalArgumentException if the height is less than 0.
     */
    @Override
    public final void setHeight( int height ) {
        if( height < 0 ) {
            throw ExceptionFactory.createNegativeParameterException( "h", height, null );
        } else if( getEndSection() != null && !getEndSection().getElementsV().contains( this ) ) {
            throw new UnsupportedOperationException( "cannot set height of multisection " + objectName() );
        }
        setY2( y + height );
        this.height = 0;
    }

    abstract String objectName();

    final void readLineProps( int bpf, String value ) throws ReportException {
        switch( bpf ) {
        case 214:
            sectionIdx = Integer.parseInt( value ); // section index on paste / duplicate
            break;
        case 1001:
            setSuppress( Boolean.valueOf( value ) );
            break;
        case 1099:
            if( getType() == 37 ) {
                int lineStyle = Integer.parseInt( value );
                if( lineStyle == 0 ) {
                    lineStyle = 1;
                }
                ( (Line)this ).setLineStyle( lineStyle );
                isInit = true;
            } else {
                ( (Box)this ).setLineStyle( Integer.parseInt( value ) );
            }
            break;
        case 1100:
            setForeColor( Integer.parseInt( value ) );
            break;
        case 1101:
            setExtendToBottomOfSectionWhenPrinting( Boolean.valueOf( value ) );
            break;
        case 1102:
            if( getType() == 37 ) {
                ( (Line)this ).setLineWidth( Integer.parseInt( value ) );
            } else {
                ( (Box)this ).setLineWidth( Integer.parseInt( value ) );
            }
            break;
        default:
            break;
        }
    }

    /**
     * Test, if this line spans multiple sections.
     *
     * @return true, if this line spans multiple sections.
     */
    public final boolean spansMultipleSections() {
        return getEndSection() != null && getEndSection() != getParent();
    }

    /**
     * Sets if the top border was drawn or not.
     *
     * @param bool true if the top border was drawn
     */
    void setTopBorderAlreadyDrawn( boolean bool ) {
        topBorderAlreadyDrawn = bool;
    }

    /**
     * Returns if the top border was drawn
     *
     * @return true if the top border was drawn
     */
    boolean isTopBorderAlreadyDrawn() {
        return topBorderAlreadyDrawn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag tag, String qName, Attributes attributes, Map<String, Object> cswfInfo ) throws FatalParserException {
        if( tag != null ) {
            switch( tag ) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return super.parseElement( tag, qName, attributes, cswfInfo );
                case BoxProperties:
                    if( XMLTag.getValueOf( qName ).equals( XMLTag.PropertyFormula ) ) {//formulas are handled by the super class
                        return super.parseElement( tag, qName, attributes, cswfInfo );
                    }
                    break;
                default:
                    break;
            }
        }
        if( tag != null ) {
            String value = attributes.getValue( "value" );
            if( value == null ) { //only expecting endsection here
                switch( LineProperties.valueOf( qName ) ) {
                    case EndSection: {
                        String area = attributes.getValue( "area" );
                        String groupIndexString = attributes.getValue( "groupIndex" );
                        String sectionIndexString = attributes.getValue( "sectionIndex" );
                        if( groupIndexString != null ) {
                            area = area + groupIndexString;
                        }
                        Area a;
                        try {
                            a = renderer.getArea( area );
                            int wantedSectionIndex = Integer.parseInt( sectionIndexString );
                            int count = wantedSectionIndex - a.getSectionCount();
                            for( int i = 0; i <= count; i++ ) { //<= adds one section more than strictly needed
                                a.addSection();
                            }
                            setEndSection( a.getSection( wantedSectionIndex ) );
                        } catch( NumberFormatException e ) {
                            BaseUtils.printStackTrace( e );
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else {
                switch( tag ) {
                    case LineProperties:
                        try {
                            readLineProps( qName, value );
                        } catch( Exception e ) {
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String text, Map<String, Object> cswfInfo ) {
    }

    public enum LineProperties {
        DefaultAttribute,
        Style,
        LineWidth,
        Color,
        ExpandToBottomOfPageWhenPrinting,
        EndSection,
        Suppress,
        Id;
    }

    final void printLinePropertiesXML2( PrintWriter pw, int level ) {
        String indent = BaseUtils.getIndent( level );
        StringBuilder b = new StringBuilder();
        level++;
        //only values different from the defaults are written
        if( !Line.defaultLineAttributes.checkInteger( 1099, getLineStyle() ) ) {
            CoderXML.printAttributeXML2( b, level, LineProperties.Style.name(), CoderXML.printInteger( getLineStyle() ) );
        }
        if( !Line.defaultLineAttributes.checkInteger( 1102, getLineWidth() ) ) {
            CoderXML.printAttributeXML2( b, level, LineProperties.LineWidth.name(), CoderXML.printInteger( getLineWidth() ) );
        }
        if( !Line.defaultLineAttributes.checkInteger( 1100, getForeColor() ) ) {
            CoderXML.printAttributeXML2( b, level, LineProperties.Color.name(), CoderXML.printInteger( getForeColor() ) );
        }
        if( !Line.defaultLineAttributes.checkBoolean( 1101, isExtendToBottomOfSectionWhenPrinting() ) ) {
            CoderXML.printAttributeXML2( b, level, LineProperties.ExpandToBottomOfPageWhenPrinting.name(), CoderXML.printBoolean( isExtendToBottomOfSectionWhenPrinting() ) );
        }
        if( !Line.defaultLineAttributes.checkBoolean( 1001, isSuppress() ) ) {
            CoderXML.printAttributeXML2( b, level, LineProperties.Suppress.name(), CoderXML.printBoolean( isSuppress() ) );
        }
        if( getEndSection() != null ) {
            printEndSection( b, level );
        }
        if( b.length() > 0 ) {
            pw.print( indent + "<" + "LineProperties" + ">\n" );
            pw.print( b.toString() );
            pw.print( indent + "<" + "/" + "LineProperties" + ">\n" );
        }
    }

    private void printEndSection( StringBuilder b, int level ) {
        Section section = getEndSection();
        if( section.getSecIdx() == -1 ) {//When the section is not added to the report it is a temp "to be dropped" section
            return;
        }
        String type = getTypeAsString( section.type );
        int groupNo = -1;
        Group group = ((Area)section.getParent()).getGroup();
        if( group != null ) {
            int len = renderer.getGroupCount();
            for( int i = 0; i < len; i++ ) {
                if( group == renderer.getGroup( i ) ) {
                    groupNo = i + 1;
                    break;
                }
            }
        }
        int sectionIndex = -1;
        try {
            sectionIndex = section.indexOf();
        } catch( Exception e ) { /* should not happen*/ }
        String indent = BaseUtils.getIndent( level );
        b.append( indent + "<" + LineProperties.EndSection.name() + CoderXML.printParameter( "area", type ) );
        if( groupNo != -1 ) {
            b.append( CoderXML.printParameter( "groupIndex", CoderXML.printInteger( groupNo ) ) );
        }
        b.append( CoderXML.printParameter( "sectionIndex", CoderXML.printInteger( sectionIndex ) ) + "/" + ">\n" );//close directly
    }

    private String getTypeAsString( int type ) {
        switch( type ) {
            case 25:
                return "PH";
            case 28:
                return "RH";
            case 31:
                return "GH";
            case 34:
                return "D";
            case 26:
                return "PF";
            case 29:
                return "RF";
            case 32:
                return "GF";
        }
        return "unknown";
    }

    private enum AreaNames {
        ReportHeader, ReportFooter, PageHeader, PageFooter, GroupHeader, GroupFooter, Detail;
    }

    private void readLineProps( String qName, String value ) {
        LineProperties lp = LineProperties.DefaultAttribute;
        try {
            lp = LineProperties.valueOf( qName );
        } catch( IllegalArgumentException e ) {
            // do nothing (when lp is not defined within the enum, we occurs this exception)
        }
        switch( lp ) {
            case Style: {
                int lineStyle = getLineStyle( value );
                if( getType() == 37 ) {
                    if( lineStyle == 0 ) {
                        lineStyle = 1;
                    }
                    ((Line)this).setLineStyle( lineStyle );
                    isInit = true;
                } else {
                    ((Box)this).setLineStyle( lineStyle );
                }
                break;
            }
            case LineWidth:
                if( getType() == 37 ) {
                    ((Line)this).setLineWidth( Integer.parseInt( value ) );
                } else {
                    ((Box)this).setLineWidth( Integer.parseInt( value ) );
                }
                break;
            case Color:
                setForeColor( Integer.parseInt( value ) );
                break;
            case ExpandToBottomOfPageWhenPrinting:
                setExtendToBottomOfSectionWhenPrinting( Boolean.valueOf( value ) );
                break;
            case Suppress:
                setSuppress( Boolean.valueOf( value ) );
                break;
            case Id: // section index on paste / duplicate
                sectionIdx = Integer.parseInt( value );
                break;
            default:
                break;
        }
    }

    public boolean isMultiSectionElement() {
        return getEndSection() != null && getEndSection() != getParent();
    }
}
