package com.inet.report.renderer.crosstab;

import com.inet.report.Element;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

/**
 * A cell that represents either a group header or a group total within a {@link CrossTab}.
 */
public class CrossTabSpanCell extends CrossTabCell2
{
    /**
     * Spans start at 1, so a cell covers only its own column and row until a header layout widens
     * it. computeInsets looks past the start cell only when a span is larger than 1.
     */
    private int columnSpan = 1;

    private int rowSpan = 1;

    /**
     * getChildren returns this list itself, so callers fill it in place. An empty list marks a
     * leaf for CrossTabFlatGrid.collectLeaves.
     */
    private List<CrossTabSpanCell> children = new ArrayList<CrossTabSpanCell>();

    private boolean groupEnd;

    private int level;

    private int indentation;

    private boolean vertical;

    /**
     * Stays -1 until setSortOrder is called.
     */
    private int sortOrder = -1;

    /**
     * Creates a new grid cell for a cross tab.
     *
     * @param value
     *            the cross tab value represented by this cell
     * @param element
     *            the report template element which is the basis for this cell
     * @param location
     *            the location index of the element
     */
    public CrossTabSpanCell( Object value, Element element, int location )
    {
        super( value, element, location );
    }

    /**
     * Computes the location of the rendering area.
     *
     * @param x
     *            cell x position without padding
     * @param y
     *            cell y position without padding
     * @param width
     *            cell width without padding
     * @param height
     *            cell height without padding
     * @return the element with modified location and size
     */
    @Override
    public Element layoutElement( int x, int y, int width, int height )
    {
        Insets insets = getInsets();
        Element element = getElement();
        element.setX( x );
        element.setY( y );
        // With an indentation, the element keeps its own size along the indented axis and the far
        // inset takes up the rest. This places the content right after the indentation instead of
        // stretching it. Example: width 100, left inset 12 (2 margin plus 10 indentation) and
        // element width 50 give a right inset of 100 - 12 - 50 = 38.
        if( vertical )
        {
            if( indentation == 0 )
            {
                element.setWidth( width - insets.left - insets.right );
            }
            else
            {
                // element is vertically aligned within indented section -> adjust to left-align content
                insets.right = width - insets.left - element.getWidth();
            }
            element.setHeight( height - insets.top - insets.bottom );
        }
        else
        {
            // Same rule as the vertical branch with the axes swapped: the bottom inset takes the
            // space left below the element's own height.
            if( indentation == 0 )
            {
                element.setHeight( height - insets.top - insets.bottom );
            }
            else
            {
                // element is horizontally aligned within indented section -> adjust to top-align content
                insets.bottom = height - insets.top - element.getHeight();
            }
            element.setWidth( width - insets.left - insets.right );
        }
        return element;
    }

    /**
     * Computes the final cell insets based on the style settings and paddings.
     *
     * @return the calculated cell insets
     */
    @Override
    Insets computeInsets()
    {
        CrossTabInsetGrid grid = getGrid();
        int column = getColumn();
        int row = getRow();
        Insets margins = grid.getMargins( column, row );
        int top = margins.top;
        int left = margins.left;
        int bottom = margins.bottom;
        int right = margins.right;
        // A spanning cell takes its right margin from the last column it covers. For example,
        // column 2 with columnSpan 3 reads column 4. The bottom margin likewise comes from the
        // last covered row.
        if( columnSpan > 1 )
        {
            right = grid.getMargins( column + columnSpan - 1, row ).right;
        }
        if( rowSpan > 1 )
        {
            bottom = grid.getMargins( column, row + rowSpan - 1 ).bottom;
        }
        // The indentation is held only here: on the left for vertical cells and on top otherwise.
        // layoutElement therefore reads these insets before deciding how much room the element
        // gets.
        if( indentation > 0 )
        {
            // increase inset for the alignment displayed element
            if( vertical )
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
     * Copies this cell, returning a clone with changed row/column span and start position
     *
     * @param column
     *            the column the cell starts at
     * @param row
     *            the row the cell starts at
     * @param columnSpan
     *            the number of columns spanned
     * @param rowSpan
     *            the number of rows spanned
     * @return the new modified copy
     */
    CrossTabSpanCell withSpan( int column, int row, int columnSpan, int rowSpan )
    {
        // CrossTabSectionLayout uses this to trim spans at a page edge. Position and spans are set
        // on the cell returned by copy().
        CrossTabSpanCell cell = (CrossTabSpanCell)copy();
        cell.setColumn( column );
        cell.setRow( row );
        cell.setColumnSpan( columnSpan );
        cell.setRowSpan( rowSpan );
        return cell;
    }

    /**
     * Returns the number of rows spanned by this cell.
     *
     * @return the defined row span
     */
    public int getRowSpan()
    {
        return rowSpan;
    }

    /**
     * Sets the number of rows spanned by this cell.
     *
     * @param rowSpan
     *            the row span to set
     */
    void setRowSpan( int rowSpan )
    {
        this.rowSpan = rowSpan;
    }

    /**
     * Returns the number of columns spanned by this cell.
     *
     * @return the defined column span
     */
    public int getColumnSpan()
    {
        return columnSpan;
    }

    /**
     * Sets the number of columns spanned by this cell.
     *
     * @param columnSpan
     *            the column span to set
     */
    void setColumnSpan( int columnSpan )
    {
        this.columnSpan = columnSpan;
    }

    /**
     * Returns the list of children cells of this cell or an empty list if this is a leaf cell.
     *
     * @return the list of defined children (may be empty)
     */
    public List<CrossTabSpanCell> getChildren()
    {
        return children;
    }

    /**
     * Returns whether a total between this cell and its children was requested.
     *
     * @return true if this cells displays a summary cell for its children, false otherwise
     */
    boolean isGroupEnd()
    {
        return groupEnd;
    }

    /**
     * Sets whether a total between this cell and its children was requested.
     *
     * @param groupEnd
     *            true if this cells displays a summary cell for its children, false otherwise
     */
    public void setGroupEnd( boolean groupEnd )
    {
        this.groupEnd = groupEnd;
    }

    /**
     * Returns the grid level of this cell starting with first (0) for the top-level cell in a header hierarchy.
     *
     * @return the level value of this cell
     */
    int getLevel()
    {
        return level;
    }

    /**
     * Sets the grid level of this cell starting with first (0) for the top-level cell in a header hierarchy.
     *
     * @param level
     *            the level value to set
     */
    void setLevel( int level )
    {
        this.level = level;
    }

    /**
     * Returns a padding amount for alignment displayed elements, which is not stored in the insets.
     *
     * @return the indentation to apply to the cell
     */
    int getIndentation()
    {
        return indentation;
    }

    /**
     * sets a padding amount for alignment displayed elements, which is not stored in the insets.
     *
     * @param indentation
     *            the indentation to set
     */
    void setIndentation( int indentation )
    {
        this.indentation = indentation;
    }

    /**
     * Sets a flag specifying whether the alignment Element of this cell is displayed vertically.
     *
     * @param vertical
     *            true if the display element is rolled, false otherwise
     */
    void setVertical( boolean vertical )
    {
        this.vertical = vertical;
    }

    /**
     * @return the sortOrder
     */
    public int getSortOrder()
    {
        return sortOrder;
    }

    /**
     * @param sortOrder
     *            the sortOrder to set
     */
    public void setSortOrder( int sortOrder )
    {
        this.sortOrder = sortOrder;
    }
}
