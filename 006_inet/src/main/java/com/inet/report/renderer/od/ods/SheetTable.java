/*
 * Builds one spreadsheet table on top of a CellGrid laid out from column widths and row heights.
 * The add methods create typed cell nodes and merge each over a rectangular cell range; the
 * formatting setters pass colours, borders, alignment and text straight to the grid;
 * createGraphics and addImage place bordered drawing frames into the grid cell under their
 * top-left corner. build then runs buildRows, which walks the grid once, turns every grid cell
 * into a cell node with an interned table style and collects them into RowGroups, and finally
 * writes them. All add and formatting calls must therefore happen before build, because grid state
 * is only read at that point.
 */
package com.inet.report.renderer.od.ods;

import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberFormatter2;
import com.inet.report.renderer.opendocument.OdfFormat;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class SheetTable extends StyledElement {

    /**
     * buildRows appends to this list without clearing it, so every call adds a full set of rows;
     * writeEnd writes whatever it holds.
     */
    private List<RowGroup> rows = new ArrayList<RowGroup>();

    /**
     * Added to the one-based row number in frame addresses, e.g. row index 4 with offset 10 gives
     * row "15".
     */
    private final int rowOffset;
    private CellGrid grid;
    /**
     * Incremented for each frame created, giving every DrawFrame in this sheet its own sequence
     * number.
     */
    private int drawCounter;
    private String sheetName;

    SheetTable( XmlWriter writer, int[] columnWidths, int[] rowHeights, String sheetName, int rowOffset ) {
        // The table itself carries no style.
        super( writer, null );
        this.rowOffset = rowOffset;
        grid = new CellGrid( columnWidths, rowHeights );
        this.sheetName = sheetName;
    }

    CurrencyNode addNumberCell( final Number value, final String valueStr, final NumberFormatter2 f, final NamedStyle2 dataStyle,
                                final CellContent textStyle, final int left, final int top, final int right, final int bottom ) {
        // Created with a null style; buildRows later builds the table cell style from the data and
        // text styles set here.
        CurrencyNode cell = new CurrencyNode( getWriter(), null, value, valueStr, f );
        cell.setDataStyle( dataStyle );
        cell.setTextStyle( textStyle );
        // Registers the node over columns left..right and rows top..bottom; the other typed add
        // methods below follow the same pattern.
        grid.mergeCells( left, top, right, bottom, cell );
        return cell;
    }

    BooleanStyle addBooleanCell( final Boolean value, final String valueStr, final NamedStyle2 dataStyle, final CellContent textStyle, final int left,
                                 final int top, final int right, final int bottom ) {
        BooleanStyle cell = new BooleanStyle( getWriter(), null, value, valueStr );
        cell.setDataStyle( dataStyle );
        cell.setTextStyle( textStyle );
        grid.mergeCells( left, top, right, bottom, cell );
        return cell;
    }

    PercentageValueCell addValueCell( final Number value, final String valueStr, final NamedStyle2 dataStyle, final CellContent textStyle, final int left,
                                      final int top, final int right, final int bottom ) {
        PercentageValueCell cell = new PercentageValueCell( getWriter(), null, value, valueStr );
        cell.setDataStyle( dataStyle );
        cell.setTextStyle( textStyle );
        grid.mergeCells( left, top, right, bottom, cell );
        return cell;
    }

    FloatValueCell addCurrencyCell( final Number value, final String cString, final NamedStyle2 dataStyle, final CellContent textStyle, final int left,
                                    final int top, final int right, final int bottom ) {
        FloatValueCell cell = new FloatValueCell( getWriter(), null, value, cString );
        cell.setDataStyle( dataStyle );
        cell.setTextStyle( textStyle );
        grid.mergeCells( left, top, right, bottom, cell );
        return cell;
    }

    DateNode addDateCell( final Date date, final String dateS, final NamedStyle2 dataStyle, final CellContent textStyle, final int left, final int top,
                          final int right, final int bottom ) {
        DateNode cell = new DateNode( getWriter(), null, date, dateS );
        cell.setDataStyle( dataStyle );
        cell.setTextStyle( textStyle );
        grid.mergeCells( left, top, right, bottom, cell );
        return cell;
    }

    DateCell addTimeCell( final Date date, final String timeS, final NamedStyle2 dataStyle, final CellContent textStyle, final int left, final int top,
                          final int right, final int bottom ) {
        DateCell cell = new DateCell( getWriter(), null, date, timeS );
        cell.setDataStyle( dataStyle );
        cell.setTextStyle( textStyle );
        grid.mergeCells( left, top, right, bottom, cell );
        return cell;
    }

    DateValueNode addDateTimeCell( final Date datetime, final String datetimeS, final NamedStyle2 dataStyle, final CellContent textStyle, final int left,
                                   final int top, final int right, final int bottom ) {
        DateValueNode cell = new DateValueNode( getWriter(), null, datetime, datetimeS );
        cell.setDataStyle( dataStyle );
        cell.setTextStyle( textStyle );
        grid.mergeCells( left, top, right, bottom, cell );
        return cell;
    }

    TextParagraphs addLinkCell( int left, int top, int right, int bottom, String url ) {
        TextParagraphs p = new TextParagraphs( getWriter(), null );
        // The page style is set right away, so buildRows sees a non-null style and does not build
        // a cell style for link cells.
        p.setStyle( getWriter().getPageStyle() );
        // A null or empty url leaves the paragraph without a link.
        if( url != null && !url.isEmpty() ) {
            p.setUrl( url );
        }
        grid.mergeCells( left, top, right, bottom, p );
        return p;
    }

    Graphics2D createGraphics( int left, int top, int width, int height, int bgColor, CellBorders borders, String dataRowName ) {
        // The returned Graphics2D draws into the bordered frame, which is already attached to its
        // grid cell.
        DrawFrame group = createBorderedGroup( left, top, width, height, bgColor, borders, dataRowName );
        return new GraphicsContext( getWriter(), group );
    }

    void addImage( Image img, byte[] imageData, Rectangle2D clipRect, Rectangle2D imgRect, int bgColor, CellBorders borders, String dataRowName )
            throws ReportException {
        // The clip rectangle's coordinates are cut to int before the frame is built.
        DrawFrame group = createBorderedGroup( (int)clipRect.getX(), (int)clipRect.getY(), (int)clipRect.getWidth(), (int)clipRect.getHeight(), bgColor, borders,
                                               dataRowName );

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "addImage borderRect[" + clipRect + "|imageRect[" + imgRect + "]" );
        }

        // Without an image the frame still gets its shadow, background and borders.
        if( img != null ) {
            // The image position is relative to the frame's origin plus the image rectangle's
            // offset, then converted with OdfFormat.twipsToFifteenths like every other shape here.
            float x = OdfFormat.twipsToFifteenths( (int)( group.getLeft() + imgRect.getX() ) );
            float y = OdfFormat.twipsToFifteenths( (int)( group.getTop() + imgRect.getY() ) );
            float width = OdfFormat.twipsToFifteenths( (int)imgRect.getWidth() );
            float height = OdfFormat.twipsToFifteenths( (int)imgRect.getHeight() );

            Rectangle2D.Float rect = new Rectangle2D.Float( x, y, width, height );
            // The PNG bytes are encoded from img.
            byte[] data = PNGEncoder.getPNGImageData( img );

            XmlWriter writer = getWriter();
            GraphicStyle style = writer.internDrawStyle( writer.createImageFillStyle() );
            group.addChild( new ImageShape( writer, style, null, data, rect, null, dataRowName, 0 ) );
        }
    }

    private DrawFrame createBorderedGroup( int left, int top, int width, int height, int bgColor, CellBorders borders, String dataRowName ) {

        // A shadow adds 75 to width and height; each drawn border adds its size plus 15, e.g. size
        // 20 becomes 35, while size 0 stays 0.
        int shadowOffset = 0;
        int topBorderWidth = 0;
        int bottomBorderWidth = 0;
        int leftBorderWidth = 0;
        int rightBorderWidth = 0;

        if( borders != null ) {
            shadowOffset = ( borders.hasShadow() ) ? 75 : 0;
            CellBorders.BorderLine[] lines = { borders.getTop(), borders.getBottom(), borders.getLeft(), borders.getRight() };

            topBorderWidth = lines[0].getSize();
            topBorderWidth = ( topBorderWidth > 0 ) ? topBorderWidth + 15 : topBorderWidth;
            bottomBorderWidth = lines[1].getSize();
            bottomBorderWidth = ( bottomBorderWidth > 0 ) ? bottomBorderWidth + 15 : bottomBorderWidth;
            leftBorderWidth = lines[2].getSize();
            leftBorderWidth = ( leftBorderWidth > 0 ) ? leftBorderWidth + 15 : leftBorderWidth;
            rightBorderWidth = lines[3].getSize();
            rightBorderWidth = ( rightBorderWidth > 0 ) ? rightBorderWidth + 15 : rightBorderWidth;
        }
        // left, top, width, height
        int l = left - leftBorderWidth;
        int t = top - topBorderWidth;
        int w = width + leftBorderWidth + rightBorderWidth + shadowOffset;
        int h = height + topBorderWidth + bottomBorderWidth + shadowOffset;

        // Clamped at the sheet's top and left edge; width and height are not reduced for the
        // clamp.
        l = ( l < 0 ) ? 0 : l;
        t = ( t < 0 ) ? 0 : t;

        DrawFrame group = createDrawGroup( l, t, w, h, dataRowName );

        // Shapes are positioned from the origin the DrawFrame reports, not from l and t.
        int x = group.getLeft();
        int y = group.getTop();

        // subtract shadow offset
        w = width + leftBorderWidth + rightBorderWidth;
        h = height + topBorderWidth + bottomBorderWidth;

        if( borders == null ) {
            return group;
        }

        CellBorders.BorderLine[] lines = { borders.getTop(), borders.getBottom(), borders.getLeft(), borders.getRight() };

        // Two strips, one along the right side and one along the bottom, each shifted by the
        // shadow offset so they show behind the lower-right corner.
        if( shadowOffset > 0 ) {
            fillRect( group, x + w, y + shadowOffset, shadowOffset, h, borders.getShadowColor() );
            fillRect( group, x + shadowOffset, y + h, width + bottomBorderWidth, shadowOffset, borders.getShadowColor() );
        }

        // -1 means no background fill.
        if( bgColor != -1 ) {
            // Added after the shadow and before the border lines, so the lines follow it in the
            // frame's children.
            fillRect( group, x, y, w, h, bgColor );
        }

        // Chained equality: all four border lines are the same, so one rectangle replaces four
        // lines.
        if( lines[2].equals( lines[3] ) && lines[3].equals( lines[1] ) && lines[1].equals( lines[0] ) ) {
            // all lines are identical
            // draw rectangle
            drawRect( group, x, y, w, h, lines[2] );
            // Outer border of double line
            if( lines[2].getStyle() == CellBorders.BorderStyle.DOUBLE ) {
                // For a double line a second rectangle is drawn around the first, e.g. line width
                // 10 puts it at x-10, y-20 with size w+30 by h+30.
                int lw = lines[2].getLineWidth();
                drawRect( group, x - lw, y - 2 * lw, w + 3 * lw, h + 3 * lw, lines[2] );
            }
        } else {
            // at least one border differs from the others
            int x1 = x;
            int y1 = y;
            int x2 = x + w;
            int y2 = y + h;

            // left border
            drawLine( group, x1, y1, x1, y2, lines[2] );
            if( lines[2].getStyle() == CellBorders.BorderStyle.DOUBLE ) {
                int lw = lines[2].getLineWidth();
                // The second line of a double border lies 2 line widths outside and reaches one
                // line width past each end.
                drawLine( group, x1 - 2 * lw, y1 - lw, x1 - 2 * lw, y2 + lw, lines[2] );
            }
            // right border
            drawLine( group, x2, y1, x2, y2, lines[3] );
            if( lines[3].getStyle() == CellBorders.BorderStyle.DOUBLE ) {
                int lw = lines[3].getLineWidth();
                drawLine( group, x2 + 2 * lw, y1 - lw, x2 + 2 * lw, y2 + lw, lines[3] );
            }

            // bottom border
            drawLine( group, x1, y2, x2, y2, lines[1] );

            if( lines[1].getStyle() == CellBorders.BorderStyle.DOUBLE ) {
                int lw = lines[1].getLineWidth();
                drawLine( group, x1 - 2 * lw, y2 + lw, x2 + 2 * lw, y2 + lw, lines[1] );
            }
            // top border
            drawLine( group, x1, y1, x2, y1, lines[0] );
            if( lines[0].getStyle() == CellBorders.BorderStyle.DOUBLE ) {
                int lw = lines[0].getLineWidth();
                drawLine( group, x1 - 2 * lw, y1 - lw, x2 + 2 * lw, y1 - lw, lines[0] );
            }
        }
        return group;
    }

    /**
     * Fills a rectangle with a solid color and adds it as a child to the draw frame
     *
     * @param color
     *            the fill color
     */
    private void fillRect( DrawFrame group, int x, int y, int w, int h, int color ) {
        // Coordinates are converted before the shape is built; the shape gets both the float
        // rectangle and its integer bounds.
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "fillRectangle[posX:" + x + "|posY:" + y + "|width:" + w + "|height:" + h + "]" );
        }

        XmlWriter writer = getWriter();
        Rectangle2D.Float rect = new Rectangle2D.Float( OdfFormat.twipsToFifteenths( x ), OdfFormat.twipsToFifteenths( y ), OdfFormat.twipsToFifteenths( w ),
                                                        OdfFormat.twipsToFifteenths( h ) );
        GraphicStyle style = writer.internDrawStyle( writer.createSolidFillStyle( color ) );
        group.addChild( new RectShape( writer, style, rect, rect.getBounds(), null ) );
    }

    private void drawRect( DrawFrame group, int x, int y, int w, int h, CellBorders.BorderLine line ) {
        CellBorders.BorderStyle style = line.getStyle();
        // A NONE style adds no shape at all.
        if( style == CellBorders.BorderStyle.NONE ) {
            return;
        }

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "drawRectangle[posX:" + x + "|posY:" + y + "|width:" + w + "|height:" + h + "|lineWidth:" + line.getLineWidth() + "]" );
        }

        XmlWriter writer = getWriter();
        Rectangle2D.Float rect = new Rectangle2D.Float( OdfFormat.twipsToFifteenths( x ), OdfFormat.twipsToFifteenths( y ), OdfFormat.twipsToFifteenths( w ),
                                                        OdfFormat.twipsToFifteenths( h ) );
        GraphicStyle drawRectStyle = writer
                .internDrawStyle( writer.createTypedDrawStyle( style, OdfFormat.twipsToFifteenths( line.getLineWidth() ), line.getColor() ) );
        group.addChild( new RectShape( writer, drawRectStyle, rect, rect.getBounds(), null ) );

    }

    private void drawLine( DrawFrame group, float l, float t, float r, float b, CellBorders.BorderLine line ) {
        CellBorders.BorderStyle style = line.getStyle();
        // As in drawRect, NONE draws nothing.
        if( style == CellBorders.BorderStyle.NONE ) {
            return;
        }

        XmlWriter writer = getWriter();
        GraphicStyle graphicStyle = writer.internDrawStyle( writer.createTypedDrawStyle( style, OdfFormat.twipsToFifteenths( line.getLineWidth() ),
                                                                                         line.getColor() ) );
        Line2D.Float shape = new Line2D.Float( OdfFormat.twipsToFifteenths( l ), OdfFormat.twipsToFifteenths( t ), OdfFormat.twipsToFifteenths( r ),
                                               OdfFormat.twipsToFifteenths( b ) );
        group.addChild( new LineShape( writer, graphicStyle, shape, shape.getBounds(), null ) );
    }

    private DrawFrame createDrawGroup( int x, int y, int width, int height, String dataRowName ) {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "createDrawGroup[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]" );
        }

        // The frame is anchored to the grid cell containing the start point; a point outside the
        // grid throws IllegalArgumentException.
        GridCell cell = grid.findCellAt( x, y );
        if( cell == null ) {
            throw new IllegalArgumentException( "Graphic position not found!(Position[x:" + x + "|y:" + y + "])" );
        }

        int left = cell.getStartX();
        int top = cell.getStartY();

        // Offset of the start point inside its cell, e.g. cell start 1000 and x 1200 give 200; the
        // frame width grows by that amount so it still reaches x+width.
        int xBorder = x - left;
        int yBorder = y - top;

        int groupWidth = width + xBorder;
        int groupHeight = height + yBorder;

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "Offset in cell[x:" + xBorder + "|y:" + yBorder + "]" );
        }

        // From here x and y hold the frame's end corner.
        x = x + width;
        y = y + height;

        int lastColIndex = grid.getColumnIndex( x );
        int lastRowIndex = grid.getRowIndex( y );
        final String column = FormatUtils.toColumnLetters( lastColIndex );
        final String row = String.valueOf( lastRowIndex + 1 + rowOffset );
        // The address names the cell under the end corner, as the quoted sheet name, a dot, column
        // letters and the row number.
        String drawFrameAddr = OdfFormat.quoteString( sheetName ) + "." + column + row;
        // Distance of the end corner from the start of its column and row.
        int offsetX = x - grid.getColumnOffsets()[lastColIndex];
        int offsetY = y - grid.getRowOffsets()[lastRowIndex];
        final XmlWriter writer = getWriter();
        DrawFrame group = new DrawFrame( writer, left, top, groupWidth, groupHeight, xBorder, yBorder, dataRowName, drawCounter++ );
        group.setDescription( drawFrameAddr );
        group.setOffsetX( offsetX );
        group.setOffsetY( offsetY );
        // Attaching the frame to the cell is what lets buildRows emit it inside that table cell.
        cell.addContent( group );
        return group;
    }

    void setBorder( int x1, int y1, int x2, CellBorders.BorderStyle borderStyle, int lineWidth, int color, int shadowColor ) {
        // Forwards to the grid's horizontal border setter; setBorderRange below forwards to the
        // vertical one.
        grid.setHorizontalBorders( x1, y1, x2, borderStyle, lineWidth, color, shadowColor );
    }

    void setBorderRange( int x1, int y1, int y2, CellBorders.BorderStyle borderStyle, int lineWidth, int color, int shadowColor ) {
        grid.setVerticalBorders( x1, y1, y2, borderStyle, lineWidth, color, shadowColor );
    }

    void build() throws ReportException {
        // Rows must exist first, because writeEnd only writes the rows list.
        buildRows();
        write();
    }

    void buildRows() {
        XmlWriter w = getWriter();
        ArrayList<GridRow> rs = grid.getRows();
        for( int y = 0; y < rs.size(); y++ ) {
            GridRow r = rs.get( y );
            // One RowGroup per grid row, carrying its height and page break flags.
            RowGroup rg = new RowGroup( w, r.getHeight(), r.getBreakBefore(), r.getBreakAfter() );
            rows.add( rg );
            ArrayList<GridCell> cs = r.getCells();
            for( int x = 0; x < cs.size(); x++ ) {
                GridCell gc = cs.get( x );
                // Each cell node gets its own list holding the grid cell's frames.
                List<DrawFrame> groups = new ArrayList<DrawFrame>();
                for( DrawFrame g : gc.getContents() ) {
                    groups.add( g );
                }
                // A non-null result is the node an add method merged into this cell.
                OdsRow cn = gc.getSpanInfo();
                if( cn != null ) {
                    int columnSpan = cn.getColumnSpan();
                    int rowSpan = cn.getRowSpan();
                    if( cn.getStyle() == null ) {
                        // Borders are computed over the whole span, passing the extra cells beyond
                        // the first, e.g. a 3-by-2 span passes 2 and 1.
                        CellBorders cb = grid.computeBorders( gc.getColumnIndex(), gc.getRowIndex(), columnSpan - 1, rowSpan - 1 );
                        cn.setStyle( createCellStyle( w, gc, cb, cn ) );
                    }
                } else if( gc.getMergedInto() == null ) {
                    TableCellStyle s = createCellStyle( w, gc, null, cn );
                    cn = new OdsRow( w, s );
                } else {
                    // A cell merged into another becomes a covered cell node.
                    cn = new CoveredCellNode( w, 1 );
                }
                cn.setDrawGroups( groups );
                // Grid text is written as a hidden annotation on the cell, not as its visible
                // text.
                String comment = gc.getText();
                if( comment != null ) {
                    cn.setComment( comment );
                }
                rg.addRow( cn );
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    void writeStartTag() throws ReportException {
    }

    /** {@inheritDoc} */
    @Override
    void writeEnd() throws ReportException {
        // Only rows are written; writeStartTag adds no enclosing element.
        for( RowGroup irg : rows ) {
            irg.write();
        }
    }

    /**
     * Create a style for a cell
     */
    private TableCellStyle createCellStyle( XmlWriter w, GridCell gc, CellBorders borders, OdsRow cn ) {
        // Cells without a node get a style with no data style and no text content.
        CellContent content = null;
        TableCellStyle style;
        if( cn != null ) {
            style = w.createTableStyle( cn.getDataStyle() );
            CellContent cs = cn.getTextStyle();
            if( cs != null ) {
                style.setContent( cs );
            }
        } else {
            style = w.createTableStyle( (NamedStyle2)null );
        }
        // Borders computed over a span take precedence over the grid cell's own borders.
        if( borders != null ) {
            style.setBorders( borders );
        } else {
            style.setBorders( gc.getBorders() );
        }
        style.setBackgroundColor( gc.getColor() );
        style.setAlignAndRotation( gc.getVAlign(), gc.getHAlign() );
        // The style returned by internTableStyle, not the one built above, is what the cell uses.
        style = w.internTableStyle( style );
        return style;
    }

    /**
     * Add background color to a cell range
     *
     * @param left1
     *            left index of the cell range
     * @param top1
     *            top index of the cell range
     * @param right1
     *            right index of the cell range
     * @param bottom1
     *            bottom index of the cell range
     * @param nineBitColor
     *            the background color
     */
    void setRegionStyle( final int left1, final int top1, final int right1, final int bottom1, final int nineBitColor ) {
        grid.setCellColor( left1, top1, right1, bottom1, nineBitColor );
    }

    /**
     * Add a border to a cell range
     *
     * @param left1
     *            left index of the cell range
     * @param top1
     *            top index of the cell range
     * @param right1
     *            right index of the cell range
     * @param bottom1
     *            bottom index of the cell range
     * @param border
     *            the border to add
     */
    void setRegionFormat( final int left1, final int top1, final int right1, final int bottom1, final int border ) {
        grid.setCellBorderStyle( left1, top1, right1, bottom1, border );
    }

    /**
     * Set horizontal alignment of a cell range
     *
     * @param left
     *            left index of the cell range
     * @param top
     *            top index of the cell range
     * @param right
     *            right index of the cell range
     * @param bottom
     *            bottom index of the cell range
     * @param horz
     *            the horizontal alignment
     */
    void setCellBorder( int left, int top, int right, int bottom, TableCellStyle.TextRotation horz ) {
        // Forwards the value to the grid's horizontal alignment for the range.
        grid.setCellHAlign( left, top, right, bottom, horz );
    }

    /**
     * Set vertical alignment of the cell range
     *
     * @param left
     *            left index of the cell range
     * @param top
     *            top index of the cell range
     * @param right
     *            right index of the cell range
     * @param bottom
     *            bottom index of the cell range
     * @param vert
     *            the vertical alignment
     */
    void setCellFill( int left, int top, int right, int bottom, TableCellStyle.HorizontalAlign vert ) {
        // Forwards the value to the grid's vertical alignment for the range.
        grid.setCellVAlign( left, top, right, bottom, vert );
    }

    void setSpan( int left1, int top1, int right1, int bottom1 ) {
        // Only clears the outer borders of the range in the grid; no cells are merged here.
        grid.clearOuterBorders( left1, top1, right1, bottom1 );
    }

    void setCellText( int left, int top, String val, boolean span ) {
        // This text later becomes the cell's annotation in buildRows.
        grid.setCellText( left, top, val, span );
    }

    void setColumnWidth( int width ) {
        // Forwards the value to the grid as a row break before; setRowHeight below does the same
        // as a row break after.
        grid.addRowBreakBefore( width );
    }

    void setRowHeight( int height ) {
        grid.addRowBreakAfter( height );
    }

}
