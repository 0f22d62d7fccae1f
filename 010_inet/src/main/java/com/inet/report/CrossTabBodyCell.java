package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.ReportParsingUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * A cell in the body of a {@link CrossTab}, holding the field elements of the summary fields.
 */
@PublicApi

public class CrossTabBodyCell implements com.inet.report.parser.NodeParser, java.io.Serializable
{

    /**
     * The internal {@link CrossTab}
     */
    private final CrossTab crossTab;

    /**
     * The Row {@link CrossTabHeader}
     */
    private CrossTabHeader row;

    /**
     * The Column {@link CrossTabHeader}
     */
    private CrossTabHeader column;

    /**
     * Contains the {@link FieldElement}s.
     */
    private final ArrayList<FieldElement> fieldElements;

    /**
     * The x position of this cell.
     */
    private int x;

    /**
     * The y position of this cell.
     */
    private int y;

    /**
     * The width of this cell.
     */
    private int width;

    /**
     * The height of this cell.
     */
    private int height;

    /**
     * The lazily created helper of this cell.
     * 
     * @exclude
     */
    @Deprecated
    private CrossTabCellProxy cellHelper;

    /**
     * Package protected constructor.
     */
    CrossTabBodyCell( @Nonnull CrossTab crossTab, @Nullable CrossTabHeader row, @Nullable CrossTabHeader col )
    {
        fieldElements = new ArrayList<>();
        this.crossTab = crossTab;
        this.row = row;
        this.column = col;
    }

    /**
     * Returns the cell helper for this cell and creates it on first use.
     * 
     * @return the cell helper
     * @exclude
     */
    @Deprecated
    @Nonnull
    CrossTabCellProxy getCellHelper()
    {
        if( cellHelper == null )
        {
            // The helper is created once on first use and then reused.
            cellHelper = new CrossTabCellProxy( this, crossTab.engine, crossTab.section, crossTab );
        }
        return cellHelper;
    }

    /**
     * @return the {@link FieldElement} at the index
     * @param feIndex FieldElement index
     */
    @Nonnull
    public FieldElement getFieldElement( int feIndex )
    {
        return fieldElements.get( feIndex );
    }

    /**
     * @return amount of the {@link FieldElement}s
     */
    public int getFieldElementCount()
    {
        return fieldElements.size();
    }

    /**
     * Returns the x position of this cell.
     * 
     * @return the x
     */
    public int getX()
    {
        return x;
    }

    /**
     * Returns the y position of this cell.
     * 
     * @return the y
     */
    public int getY()
    {
        return y;
    }

    /**
     * Returns the width of this cell.
     * 
     * @return the width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Returns the height of this cell.
     * 
     * @return the height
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

    void setBounds( int... bounds )
    {
        // At least four values are required (x, y, width, height), or an
        // ArrayIndexOutOfBoundsException is thrown.
        this.x = bounds[0];
        this.y = bounds[1];
        this.width = bounds[2];
        this.height = bounds[3];
    }

    /**
     * Removes the text-element identifed by index.
     *
     * @param idx number of element starting with 0.
     */
    void remove( int idx )
    {
        // The index must match the summary field index that CrossTabBody removes, so all lists
        // stay parallel.
        fieldElements.remove( idx );
    }

    /**
     * Adds a summary field to <code>FieldElement</code> list.
     *
     * @param summaryField a summary field.
     * @return a summary field element.
     */
    @Nonnull
    FieldElement addSummaryElement( @Nonnull SummaryField summaryField )
    {
        FieldElement field = new FieldElement( crossTab.engine, crossTab.section );
        field.setField( summaryField );
        // Marks the element as living inside the cross tab instead of directly in a section.
        field.nested = true;
        // The element is appended before defaults are set, so it sits at the same index as its
        // summary field in the body.
        fieldElements.add( field );
        field.initDefaults();
        field.setBold( true );
        // Only the dimension along the stacking direction is set: width when summaries are laid
        // out horizontally, height otherwise.
        if( crossTab.getOptions().getSummaryHorizontal() )
        {
            field.setWidth( 2036 );
        }
        else
        {
            field.setHeight( 230 );
        }
        // The listener is attached last, after all defaults and sizes are set.
        field.addPropertyChangeListener( crossTab.getChangeListener() );
        return field;
    }

    /**
     * Moves a <code>FieldElement</code> from one position to another.
     *
     * @param from position to move
     * @param to position to move
     */
    void move( int from, int to )
    {
        // This has the same remove-then-insert semantics as CrossTabBody.moveSummaryField. For
        // example, [A, B, C] with from 2 and to 0 becomes [C, A, B].
        fieldElements.add( to, fieldElements.remove( from ) );
    }

    /**
     * Adds a field element to the internal {@link FieldElement} list
     *
     * @param field new {@link FieldElement} for the inner field
     */
    @Deprecated
    void addElement( @Nonnull FieldElement field )
    {
        fieldElements.add( field );
        // When there is no cross tab, the element is kept but no listener is attached.
        if( crossTab == null )
        {
            return;
        }
        field.addPropertyChangeListener( crossTab.getChangeListener() );
    }

    /**
     * @return the row
     */
    @Nonnull
    public CrossTabHeader getRow()
    {
        return row;
    }

    /**
     * @param row the row to set
     */
    void setRow( @Nonnull CrossTabHeader row )
    {
        this.row = row;
    }

    /**
     * @return the column
     */
    @Nonnull
    public CrossTabHeader getColumn()
    {
        return column;
    }

    /**
     * @param column the column to set
     */
    void setColumn( @Nonnull CrossTabHeader column )
    {
        this.column = column;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDOMParser()
    {
        // Returning false makes the parser use parseElement, so parseDOM is never needed.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseDOM( org.w3c.dom.Node theNode, Map<String, Object> p ) throws FatalParserException
    {
        // do nothing
        // no need to parse DOM structures
    }

    enum CellAttribute
    {
        DefaultAttribute,

        MarginX,

        MarginY;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public com.inet.report.parser.NodeParser parseElement( com.inet.report.parser.XMLTag theGroup, String theElementName, org.xml.sax.Attributes theAttributes, Map<String, Object> p ) throws FatalParserException
    {
        // Property groups are consumed here. Only the cross tab cell properties change state, and
        // the others are ignored.
        if( theGroup != null )
        {
            switch( theGroup )
            {
                case BorderProperties:
                case CommonProperties:
                case HyperlinkProperties:
                    return null;
                case CrossTabCellProperties:
                    applyProperty( theElementName, theAttributes );
                    return null;
                default:
                    // other groups are not handled
                    break;
            }
        }

        com.inet.report.parser.XMLTag tag = XMLTag.getValueOf( theElementName );
        switch( tag )
        {
            case Element:
                // Each Element tag takes the summary field at the current element count, so XML
                // elements map to summary fields in order. An extra element fails in
                // getSummaryField.
                FieldElement fd = addSummaryElement( crossTab.getBody().getSummaryField( fieldElements.size() ) );
                // The default bold from addSummaryElement is cleared so a missing bold attribute
                // in the XML leaves the text not bold.
                fd.setBold( false );// the XML attributes decide the bold state
                ReportParsingUtils.applyComponentAttributes( fd, theAttributes );
                return fd;
            default:
                // other elements are not handled
                return null;
        }
    }

    /**
     * Applies one property which current is read from XML.
     *
     * @param theElementName the element name
     * @param theAttributes the attributes object to read the attributes
     */
    private void applyProperty( String theElementName, @Nonnull Attributes theAttributes )
    {
        // Margins are stored once in the cross tab options, so only the first cell applies them,
        // and later cells would otherwise overwrite them.
        if( crossTab.getBody().getCell( 0 ) != this )
        {
            // only cellProperties from the first cell are used
            return;
        }
        String value = theAttributes.getValue( "value" );
        // Without a value attribute the property is skipped and the current option remains.
        if( value == null )
        {
            return;
        }
        CellAttribute ca;
        try
        {
            ca = CellAttribute.valueOf( theElementName );
        }
        catch( IllegalArgumentException e )
        {
            // Unknown element names fall back to DefaultAttribute instead of failing the parse.
            ca = CellAttribute.DefaultAttribute;
        }
        switch( ca )
        {
            case MarginX:
                // A value that is not an integer throws a NumberFormatException from parseInt.
                crossTab.getOptions().setCellMarginsX( Integer.parseInt( value ) );
                break;
            case MarginY:
                crossTab.getOptions().setCellMarginsY( Integer.parseInt( value ) );
                break;
            case DefaultAttribute:
                // ignore all other attributes for cells.
                break;
        }
    }

    private void writeCellProperties( PrintWriter printStream, int indentationSize )
    {
        String newLine = "\n";
        String indentation = BaseUtils.getIndent( indentationSize );
        StringBuilder valueNodes = new StringBuilder();
        int newIndentationSize = indentationSize + 1;
        // The element names are the CellAttribute names, which applyProperty reads back through
        // valueOf.
        XmlUtils.appendValueElement( valueNodes, newIndentationSize, CellAttribute.MarginX.name(), XmlUtils.toIntString( crossTab.getOptions().getCellMarginsX() ) );
        XmlUtils.appendValueElement( valueNodes, newIndentationSize, CellAttribute.MarginY.name(), XmlUtils.toIntString( crossTab.getOptions().getCellMarginsY() ) );
        // The properties block is written only when at least one value element was appended.
        if( valueNodes.length() > 0 )
        {
            printStream.print( indentation + "<" + "CrossTabCellProperties" + ">" + newLine );
            printStream.print( valueNodes.toString() );
            printStream.print( indentation + "<" + "/" + "CrossTabCellProperties" + ">" + newLine );
        }
    }

    /**
     * Writes this cell with its properties and field elements as XML.
     * @param pw report writer
     * @param indentation initial indentation
     */
    void writeXml( PrintWriter pw, int indentation )
    {
        String newLine = "\n";
        String indent = BaseUtils.getIndent( indentation );
        // Child content is written one level deeper than the cell tag.
        indentation++;

        // cell tag
        pw.print( indent + "<" + "Element" + XmlUtils.attribute( "type", "CrosstabCell" ) + XmlUtils.attribute( "count", XmlUtils.toIntString( fieldElements.size() ) ) + XmlUtils.attribute( "x_position", XmlUtils.toIntString( getX() ) ) + XmlUtils.attribute( "y_position", XmlUtils.toIntString( getY() ) )
                + XmlUtils.attribute( "width", XmlUtils.toIntString( getWidth() ) ) + XmlUtils.attribute( "height", XmlUtils.toIntString( getHeight() ) ) + ">" + newLine );
        // Properties come before the field elements, which match the order in which the parser
        // meets them.
        writeCellProperties( pw, indentation );

        for( int i = 0; i < fieldElements.size(); i++ )
        {
            FieldElement fe = fieldElements.get( i );
            fe.writeXml( pw, indentation );
        }

        pw.print( indent + "<" + "/" + "Element" + ">" + newLine );
    }

}
