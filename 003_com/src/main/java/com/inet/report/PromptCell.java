/*
 * Places a Text into one cell of a table grid and works out where that text sits inside the cell.
 * bindText registers the cell in the table's cell array and copies size, span, type and format
 * from the text, so it must run before layoutText. The four offset getters return the text's own
 * offsets, or zero when the table settings show cell margins. layoutText then sets the text's
 * position and size by taking margins, insets and these offsets off the cell's box.
 */
package com.inet.report;

public class PromptCell extends SelectOptions {

    private static final long serialVersionUID = 7268582390269232566L;

    Text text;

    static final int CR_ROW = 1;

    static final int CR_COL = 2;

    int cellKind;

    PromptCell( ExportRenderer exportRenderer )
    {
        super( 202, exportRenderer );
    }

    final void bindText( Text text, int width, int height, int column, int row, int columnSpan, int rowSpan )
    {
        // The row and column fields are assigned inside the array index, so the cell is stored at
        // table.cells[row][column] and its own coordinates are set in the same step.
        this.table.cells[this.row = row][this.column = column] = this;
        this.text = text;
        this.width = width;
        this.height = height;
        this.rowSpan = rowSpan;
        this.columnSpan = columnSpan;
        // The cell type is derived from the bound text, and the text's format becomes the cell
        // format.
        this.cellType = CellTypes.of( text );
        this.format = text.format;
        addCell( this );
    }

    @Override
    public int getBottomOffset()
    {
        // Shown cell margins replace the text's own offsets, so every offset getter returns zero
        // in that case.
        if( this.table.settings.getShowCellMargins() )
        {
            return 0;
        }
        return this.text.getBottomOffset();
    }

    @Override
    public int getLeftOffset()
    {
        if( this.table.settings.getShowCellMargins() )
        {
            return 0;
        }
        return this.text.getLeftOffset();
    }

    @Override
    public int getRightOffset()
    {
        if( this.table.settings.getShowCellMargins() )
        {
            return 0;
        }
        return this.text.getRightOffset();
    }

    @Override
    public int getTopOffset()
    {
        if( this.table.settings.getShowCellMargins() )
        {
            return 0;
        }
        return this.text.getTopOffset();
    }

    Text layoutText()
    {
        Text text = this.text;
        // The text starts below the cell top by the table margin, the cell inset and the top
        // offset.
        text.y = this.y + this.table.settings.getMarginY() + this.getInsetY() + this.getTopOffset();
        if( !this.table.settings.getShowCellMargins() && this.cellKind == 2 )
        {
        }
        text.x = this.x + this.table.settings.getMarginX() + this.getInsetX() + this.getLeftOffset();
        int cellWidth = this.getWidth();
        // an explicit width of the first segment overrides the cell width
        if( text.segments[0].width != 0 )
        {
            cellWidth = text.segments[0].width;
        }
        // Margin and inset count on both sides, the offsets once each; for example, cell width
        // 100, marginX 2, insetX 3 and offsets 1 and 1 give 100 - 4 - 6 - 1 - 1 = 88.
        text.width = cellWidth - 2 * this.table.settings.getMarginX() - 2 * this.getInsetX() - this.getLeftOffset() - this.getRightOffset();
        text.height = this.getHeight() - 2 * this.table.settings.getMarginY() - 2 * this.getInsetY() - this.getTopOffset() - this.getBottomOffset();
        return text;
    }
}
