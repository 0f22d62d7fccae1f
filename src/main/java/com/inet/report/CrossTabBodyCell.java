package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.ParserUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * This class wraps the {@link CrossTabHeader} and several {@link FieldElement}. It has no access to the pivot table if it is a remaining cell but from a
 * field insert in the cell it can access the topmost {@link CrossTab}.
 */
public class CrossTabBodyCell implements NodeParser, Serializable
{
    /**
     * The topmost cross tab
     */
    private final CrossTab crossTab;

    /**
     * Row header of this cell. It is null when the cell was built without one, as the legacy
     * CrossTabCell constructor does.
     */
    private CrossTabHeader row;

    private CrossTabHeader col;

    /**
     * List order is both the save order and the summary order: while parsing, the nth Element
     * child is bound to the nth summary field of the body.
     */
    private final ArrayList<FieldElement> fields = new ArrayList<FieldElement>();

    /**
     * Lazily created legacy view of this cell.
     */
    @Deprecated
    private CrossTabCell oldCell;

    /**
     * Row and column can be null.
     * 
     * @param crossTab
     * @param row
     * @param col
     */
    CrossTabBodyCell( @Nonnull CrossTab crossTab, @Nullable CrossTabHeader row, @Nullable CrossTabHeader col )
    {
        this.crossTab = crossTab;
        this.row = row;
        this.col = col;
    }

    /**
     * Returns the legacy cell wrapper for this cell, creating it on first access.
     * 
     * @return the legacy cell
     */
    @Deprecated
    @Nonnull
    CrossTabCell getOldCell()
    {
        // Created once and cached, so every caller gets the same wrapper.
        // CrossTabCell.setMarginX/Y rely on this when they compare wrappers by identity.
        if( oldCell == null )
        {
            oldCell = new CrossTabCell( this, crossTab.renderer, crossTab.parentSection, crossTab );
        }
        return oldCell;
    }

    /**
     * Creates a bold field element for the summary and gives it a fixed size only along the
     * summary axis: width when summaries run horizontally, height otherwise. The bounds checker is
     * registered last and sees later property changes.
     */
    @Nonnull
    FieldElement add( @Nonnull SummaryField field )
    {
        FieldElement guiElement = new FieldElement( crossTab.renderer, crossTab.parentSection );
        guiElement.setField( field );
        guiElement.inCrossTable = true;
        fields.add( guiElement );
        guiElement.initProperties();
        guiElement.setBold( true );
        if( crossTab.getOptions().getSummaryHorizontal() )
        {
            guiElement.setWidth( 2036 );
        }
        else
        {
            guiElement.setHeight( 230 );
        }
        guiElement.addPropertyChangeListener( crossTab.getBoundsChecker() );
        return guiElement;
    }

    /**
     * Appends an existing element as it is, without initializing its properties, bold or size.
     */
    @Deprecated
    void add( @Nonnull FieldElement fe )
    {
        fields.add( fe );
        if( crossTab == null )
        {
            return;
        }
        fe.addPropertyChangeListener( crossTab.getBoundsChecker() );
    }

    /**
     * The element is removed before it is inserted, so "to" indexes the shortened list. Example:
     * [a,b,c] with move(0,2) gives [b,c,a]. An index out of range throws
     * IndexOutOfBoundsException.
     */
    void move( int from, int to )
    {
        fields.add( to, fields.remove( from ) );
    }

    @Nonnull
    public FieldElement getFieldElement( int index )
    {
        return fields.get( index );
    }

    /**
     * Returns the number of the FieldElements specified in the cell.
     * 
     * @return the number of FieldElements
     */
    public int getFieldElementCount()
    {
        return fields.size();
    }

    /** the bounds of this cell. */
    private int x, y = 0, width, height;

    /**
     * Returns the left position of this cell.
     * 
     * @return position
     */
    public int getX()
    {
        return x;
    }

    /**
     * Returns the top position of this cell.
     * 
     * @return position
     */
    public int getY()
    {
        return y;
    }

    /**
     * Returns the width of this cell.
     * 
     * @return width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Returns the height of this cell.
     * 
     * @return height
     */
    public int getHeight()
    {
        return height;
    }

    void setX( int x )
    {
        this.x = x;
    }

    void setY( int y )
    {
        this.y = y;
    }

    void setWidth( int width )
    {
        this.width = width;
    }

    void setHeight( int height )
    {
        this.height = height;
    }

    /**
     * Specifies are the bounds.
     * 
     * @param bounds values in following order: x-Position, y-Position, width, height.
     */
    void setBounds( int... bounds )
    {
        // Needs at least four values or throws ArrayIndexOutOfBoundsException. Values beyond the
        // fourth are ignored.
        this.x = bounds[0];
        this.y = bounds[1];
        this.width = bounds[2];
        this.height = bounds[3];
    }

    /**
     * The indices of later fields shift down by one.
     */
    void remove( int i )
    {
        fields.remove( i );
    }

    /**
     * @return The row of the cell.
     */
    @Nonnull
    public CrossTabHeader getRow()
    {
        return row;
    }

    void setRow( @Nonnull CrossTabHeader row )
    {
        this.row = row;
    }

    /**
     * @return The column of the cell.
     */
    @Nonnull
    public CrossTabHeader getColumn()
    {
        return col;
    }

    void setColumn( @Nonnull CrossTabHeader col )
    {
        this.col = col;
    }

    @Override
    public boolean isDOMParser()
    {
        return false;
    }

    @Override
    public void parseDOM( Node node, Map<String, Object> attributes ) throws FatalParserException
    {
        // do nothing
    }

    @Override
    public NodeParser parseElement( XMLTag parent, String elementName, Attributes attributes, Map<String, Object> attributeParameters )
            throws FatalParserException
    {
        // Children of property blocks are handled here. Only CrossTabCellProperties children are
        // read; common, border and hyperlink properties are skipped.
        if( parent != null )
        {
            switch( parent )
            {
                case CrossTabCellProperties:
                    readCrossTabCellProps( elementName, attributes );
                    return null;
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return null;
            }
        }

        XMLTag tag = XMLTag.getValueOf( elementName );
        switch( tag )
        {
            case Element:
                // The summary index is the count of fields already read, so Element children must
                // appear in summary order. add() sets bold, which is undone here.
                FieldElement fe = add( crossTab.getBody().getSummaryField( fields.size() ) );
                fe.setBold( false );
                ParserUtils.readSizeAndPosition( fe, attributes );
                return fe;
            default:
                // no other elements exist
                return null;
        }
    }

    @Override
    public void parseEndElement( XMLTag parent, String elementName, Map<String, Object> attributeParameters ) throws FatalParserException
    {
        // do nothing
    }

    @Override
    public void parseText( String text, Map<String, Object> attributeParameters )
    {
        // do nothing
    }

    /**
     * Constant names are the XML tag names, written with name() and read with valueOf(), so
     * renaming one changes the file format. DefaultAttribute stands for unknown tags and has no
     * effect.
     */
    enum CrossTabCellProps
    {
        DefaultAttribute, MarginX, MarginY;
    }

    void readCrossTabCellProps( String tagName, @Nonnull Attributes atts )
    {
        // Margins are stored once in the cross tab options, so only the first body cell applies
        // them. The same block saved by other cells is ignored.
        if( crossTab.getBody().getCell( 0 ) != this )
        {
            return;
        }
        // A tag without a value attribute is skipped. A non-numeric value makes Integer.parseInt
        // throw NumberFormatException, which is not caught.
        String value = atts.getValue( "value" );
        if( value == null )
        {
            return;
        }
        CrossTabCellProps type;
        try
        {
            type = CrossTabCellProps.valueOf( tagName );
        }
        catch( IllegalArgumentException e )
        {
            type = CrossTabCellProps.DefaultAttribute;
        }
        switch( type )
        {
            case MarginX:
                crossTab.getOptions().setCellMarginsX( Integer.parseInt( value ) );
                break;
            case MarginY:
                crossTab.getOptions().setCellMarginsY( Integer.parseInt( value ) );
                break;
        }
    }

    void printCrossTabCellPropertiesXML2( PrintWriter out, int shift )
    {
        String myIdent = BaseUtils.getIndent( shift );
        shift++;

        StringBuilder buffer = new StringBuilder();
        CoderXML.printAttributeXML2( buffer, shift, CrossTabCellProps.MarginX.name(), CoderXML.printInteger( crossTab.getOptions().getCellMarginsX() ) );
        CoderXML.printAttributeXML2( buffer, shift, CrossTabCellProps.MarginY.name(), CoderXML.printInteger( crossTab.getOptions().getCellMarginsY() ) );
        // The wrapper element is written only when at least one attribute produced output, so no
        // empty block is saved.
        if( buffer.length() > 0 )
        {
            out.print( myIdent + "<" + "CrossTabCellProperties" + ">\n" );
            out.print( buffer.toString() );
            out.print( myIdent + "<" + "/" + "CrossTabCellProperties" + ">\n" );
        }
    }

    /**
     * Writes the cell with its field count and bounds, then the property block, then each field in
     * list order one indent deeper. Reading depends on this field order.
     */
    void saveXML2( PrintWriter out, int shift )
    {
        String myIdent = BaseUtils.getIndent( shift );
        shift++;

        out.print( myIdent + "<" + "Element" + CoderXML.printParameter( "type", "CrosstabCell" ) //
                + CoderXML.printParameter( "count", CoderXML.printInteger( fields.size() ) )//
                + CoderXML.printParameter( "x_position", CoderXML.printInteger( getX() ) )//
                + CoderXML.printParameter( "y_position", CoderXML.printInteger( getY() ) )//
                + CoderXML.printParameter( "width", CoderXML.printInteger( getWidth() ) )//
                + CoderXML.printParameter( "height", CoderXML.printInteger( getHeight() ) ) + ">\n" );
        printCrossTabCellPropertiesXML2( out, shift );
        for( int j = 0; j < fields.size(); j++ )
        {
            fields.get( j ).saveXML2( out, shift );
        }
        out.print( myIdent + "<" + "/" + "Element" + ">\n" );
    }
}
