package com.inet.report.renderer.crosstab;

import com.inet.report.Element;

import java.awt.Insets;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Label in the {@link CrosstabModel}
 */
public class CrosstabModelLabel extends CrosstabModelResultValue {

    /**
     * Each label may carry nested child labels; the plain header flattens this tree into a single
     * list before laying it out.
     */
    private List<CrosstabModelLabel> children = new ArrayList<CrosstabModelLabel>();

    private boolean total;

    private int level;

    private int columnSpan = 1;

    private int rowSpan = 1;

    private int indentation;

    private boolean horizontal;

    /**
     * -1 is the initial value, so a total color stays -1 unless setTotalColor is called.
     */
    private int totalColor = -1;

    /**
     * @param value see super
     * @param element the element of the label
     * @param dataPosition the data position
     * @see CrosstabModelResultValue#CrosstabModelResultValue(Object, Element, int)
     */
    public CrosstabModelLabel( Object value, Element element, int dataPosition )
    {
        super( value, element, dataPosition );
    }

    /**
     * Indented labels keep their own extent along the label axis and push the leftover space into
     * the trailing inset, so indentation shifts the element instead of stretching it.
     */
    @Override
    public Element getUpdatedElement( int x, int y, int width, int height )
    {
        Insets insets = getInsets();
        Element element = getElement();

        element.setX( x );
        element.setY( y );
        if( horizontal )
        {
            if( indentation == 0 )
            {
                element.setWidth( width - ( insets.left + insets.right ) );
            }
            else
            {
                // The right inset absorbs whatever is left after the left inset and the element's
                // own width. Example: width 1000, left 150, element width 600 gives right 250.
                insets.right = width - insets.left - element.getWidth();
            }
            element.setHeight( height - ( insets.top + insets.bottom ) );
        }
        else
        {
            if( indentation == 0 )
            {
                element.setHeight( height - ( insets.top + insets.bottom ) );
            }
            else
            {
                // The bottom inset takes the rest of the height here, just as the right inset does
                // in the horizontal case.
                insets.bottom = height - insets.top - element.getHeight();
            }
            element.setWidth( width - ( insets.left + insets.right ) );
        }

        return element;
    }

    /**
     * The insets come from the first cell, but for spanned labels the trailing edges come from the
     * last covered cell. Indentation is added to the leading edge along the label's axis.
     */
    @Override
    Insets createInsets()
    {
        AbstractCrosstabModelCellArea cellArea = getCellArea();
        int column = getColumn();
        int row = getRow();
        Insets insets = cellArea.getInsets( column, row );
        int top = insets.top;
        int left = insets.left;
        int bottom = insets.bottom;
        int right = insets.right;

        if( columnSpan > 1 )
        {
            // The last covered column is column + columnSpan - 1. For example, column 2 with span
            // 3 takes its right inset from column 4.
            right = cellArea.getInsets( column + columnSpan - 1, row ).right;
        }
        if( rowSpan > 1 )
        {
            bottom = cellArea.getInsets( column, row + rowSpan - 1 ).bottom;
        }
        if( indentation > 0 )
        {
            if( horizontal )
            {
                left += indentation;
            }
            else
            {
                top += indentation;
            }
        }

        return new Insets( top, left, bottom, right );
    }

    /**
     * Returns a clone placed at a new position and span, and leaves this label unchanged. The
     * clone is used when a label is split across cut cell areas.
     */
    CrosstabModelLabel cutLabel( int column, int row, int columnSpan, int rowSpan )
    {
        CrosstabModelLabel label = (CrosstabModelLabel)clone();
        label.setColumn( column );
        label.setRow( row );
        label.setColumnSpan( columnSpan );
        label.setRowSpan( rowSpan );

        return label;
    }

    void print( String name, PrintStream st )
    {
        st.print( "Label-" + name );
        st.print( "[" + getColumn() + "|" + getRow() + "]" );
        Element element = getElement();
        st.println( " Element[width: " + element.getWidth() + "|height: " + element.getHeight() + "]" );
    }

    /**
     * Returns the rowSpan.
     *
     * @return Returns the rowSpan.
     */
    public int getRowSpan()
    {
        return rowSpan;
    }

    /**
     * Sets the rowSpan.
     *
     * @param rowSpan The rowSpan to set.
     */
    void setRowSpan( int rowSpan )
    {
        this.rowSpan = rowSpan;
    }

    /**
     * Returns the columnSpan.
     *
     * @return Returns the columnSpan.
     */
    public int getColumnSpan()
    {
        return columnSpan;
    }

    /**
     * Sets the columnSpan.
     *
     * @param columnSpan The columnSpan to set.
     */
    void setColumnSpan( int columnSpan )
    {
        this.columnSpan = columnSpan;
    }

    /**
     * Returns the children.
     *
     * @return the children
     */
    public List<CrosstabModelLabel> getChildren()
    {
        return children;
    }

    /**
     * Sets the list of the children labels.
     *
     * @param children a list of the {@link CrosstabModelLabel}
     */
    void setChildren( List<CrosstabModelLabel> children )
    {
        this.children = children;
    }

    /**
     * @return <code>true</code> if the children are not empty
     */
    boolean hasChildren()
    {
        // Null is accepted here even though the field starts as an empty list, because setChildren
        // may store null.
        return children != null && !children.isEmpty();
    }

    /**
     * @return <code>true</code> if this label is a total label.
     */
    boolean isTotal()
    {
        return total;
    }

    /**
     * Sets this label to a total label.
     *
     * @param total <code>true</code> if this label is a total label
     */
    public void setTotal( boolean total )
    {
        this.total = total;
    }

    /**
     * Returns the level of the label.
     *
     * @return the level of the label
     */
    int getLevel()
    {
        return level;
    }

    /**
     * Sets the level of the label.
     *
     * @param level the level of the label
     */
    void setLevel( int level )
    {
        this.level = level;
    }

    /**
     * Returns the indentation of the label.
     *
     * @return the indentation
     */
    int getIndentation()
    {
        return indentation;
    }

    /**
     * Sets the indentation of the label.
     *
     * @param indentation the indentation
     */
    void setIndentation( int indentation )
    {
        this.indentation = indentation;
    }

    /**
     * Sets that the label is horizontal.
     *
     * @param horizontal horizontal
     */
    void setHorizontal( boolean horizontal )
    {
        this.horizontal = horizontal;
    }

    /**
     * Returns the color of the total label.
     *
     * @return the color
     */
    public int getTotalColor()
    {
        return totalColor;
    }

    /**
     * Sets the color of the total label.
     *
     * @param totalColor the color
     */
    public void setTotalColor( int totalColor )
    {
        this.totalColor = totalColor;
    }

}
