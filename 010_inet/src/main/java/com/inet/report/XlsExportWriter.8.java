package com.inet.report;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.lib.util.ColorUtils;
import com.inet.config.ConfigKey;
import com.inet.report.layout.LayoutBlock;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.base.CrossTabRenderElement;
import com.inet.report.renderer.base.RenderElement;
import com.inet.report.renderer.crosstab.CrossTabLayout;
import com.inet.report.renderer.crosstab.CrossTabLayoutFactory;
import com.inet.report.renderer.crosstab.CrossTabModel;
import com.inet.report.renderer.crosstab.CrossTabRenderOptions;
import com.inet.report.renderer.crosstab.CrossTabRenderer;
import com.inet.report.renderer.crosstab.GridCrossTabLayout;
import com.inet.report.renderer.doc.BorderFormat;
import com.inet.report.util.FormatFactory;
import com.inet.report.util.ImageUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

class XlsExportWriter extends ReportContext implements CrossTabLayoutFactory {
    /**
     * Max row height.
     */
    private static final int MAX_ROW_HEIGHT = 255;
    
    /**
     * Total max row height including padding.
     */
    private static final int TOTAL_MAX_ROW_HEIGHT = 948;
    
    /**
     * Remainder of a band height above which one more row is added.
     */
    private static final int VALID_ROW_HEIGHT = 40;
    /**
     * Different modes for cell distribution.
     */
    private String layoutMode = "staticlayout";
    private boolean autoShift;
    private boolean shiftEnabled;
    private boolean singleCellAll;

    private ObjectList columnWidths;
    private String currencySymbol = "";
    private int currencyFractionDigits;
    private int borderWidth2 = 3;
    private int borderHeight = 1;
    private SortedIntList rowBreaks;

    private int horizontalOffset;
    private int defaultLineStyle = -1;

    /**
     * The rows of the cell layout.
     */
    private ObjectList columnList;
    
    private List<CellElement> cells;

    private int baseOffset;

    private transient Image pendingImage;
    private HashMap<String, Image> imageCache;
    private CrossTab currentCrossTab;
    private Set<Section> sections3;

    /**
     * Default cell distribution from the configuration.
     */
    private static String defaultCellDistribution;


    @Override
    protected void drawBean( JavaBean bean ) {
        // Painting to an image is switched off before the bean draws into the image created here.
        // The bean is drawn at its size divided by 15.
        bean.setPaintToImage( false );
        int width = bean.getWidth() / 15;
        int height = bean.getHeight() / 15;
        Image image = ImageUtils.createBlankImage( width, height );
        // If no image can be created, the bean is left out.
        if( image != null ) {
            Graphics2D g = (Graphics2D)image.getGraphics();
            g.setColor( Color.BLACK );
            bean.draw( g );
            prepareElement( bean );
            drawImageCell( image, bean.xPosition + getCurrentColumnY() + horizontalOffset, bean.y, bean.getWidth(), bean.getHeight(), bean, RenderingHelper.getToolTipsText( bean ), false, false );
        }
    }

    /**
     * Checks if this cell is a numeric cell.
     * 
     * @param cell the cell element
     * @return <code>true</code> if it is a numeric cell.
     */
    private static boolean isNumericCell( CellElement cell ) {
        // A null cell is not numeric. Type 1 cells are cast to ValueCell.
        if( cell == null ) {
            return false;
        }

        // text cell (type 1) with a numeric value type
        return cell.type == 1 && ( ( (ValueCell)cell ).valueType == -1731 );
    }
    
    
    /**
     * Compute the row spanning of cells.
     */
    private void layoutRowSpans() {

        Vector<RowBand> bands = buildRowBands();
        assignRowSplits( bands );   

        //extend fixed rows (instead of extending a compound cell => merged cells)
        for( int i = bands.size() - 1; i >= 0; i-- ) {
            RowBand band = bands.elementAt( i );
            int h = band.bottomLine.y - band.startLevel.y - band.depth;
            int newRows = ( h + MAX_ROW_HEIGHT / 2 ) / MAX_ROW_HEIGHT;
            // Rows needed for the band height are the whole multiples of MAX_ROW_HEIGHT, plus one
            // more when the remainder exceeds VALID_ROW_HEIGHT. For h = 600: 600 / 255 = 2,
            // remainder 90 > 40, so 3 rows. The rows the band already has are subtracted below.
            newRows = h / MAX_ROW_HEIGHT;
            if( ( h % MAX_ROW_HEIGHT ) > VALID_ROW_HEIGHT ) {
                newRows++;
            }
            newRows -= band.level;
            if( newRows > 0 ) {
                //add n new row
                int nBand = band.cells.size();
                int total = 0;
                for( int j = 0; j < nBand; j++ ) {
                    ColumnSpan cell = (ColumnSpan)band.cells.elementAt( j );
                    total += ( cell.minValue - cell.end );
                }
                // Each split gets new rows in proportion to its height. avg is the height per new
                // row, and each share is rounded to the nearest whole row and capped by the rows
                // still to hand out. For example, total 1000 and 2 new rows give avg 500, so a
                // split of 700 gets (700 + 250) / 500 = 1.
                int avg = total / newRows;
                int added = 0;
                for( int j = 0; j < nBand && added < newRows; j++ ) {
                    ColumnSpan cell = (ColumnSpan)band.cells.elementAt( j );
                    cell.maxValue = ( cell.minValue - cell.end + avg / 2 ) / avg;
                    cell.maxValue = Math.min( cell.maxValue, newRows - added );
                    added += cell.maxValue;
                }
                //update split
                if( added != newRows ) {
                    int j = 0;
                    while( added < newRows && j < nBand ) {
                        ColumnSpan cell = (ColumnSpan)band.cells.elementAt( j );
                        added++;
                        cell.maxValue++;
                        j++;
                    }
                }
                //insert dummy rows
                for( int j = nBand - 1; j >= 0; j-- ) {
                    ColumnSpan cell = (ColumnSpan)band.cells.elementAt( j );
                    if( cell.maxValue > 0 ) {
                        // The split is cut into maxValue + 1 equal parts, with a new row at each
                        // cut. For example, end 100, minValue 400 and maxValue 2 give rows at y
                        // 200 and 300.
                        int elHeight = ( cell.minValue - cell.end ) / ( cell.maxValue + 1 );
                        for( int k = 1; k <= cell.maxValue; k++ ) {
                            int pos = cell.end + elHeight * k;
                            CellRow row = new CellRow( pos );
                            columnList.insertElementAt( row, cell.start + k );
                        }
                    }
                }
                // The band now counts the inserted rows, and the padding pass below relies on that
                // count.
                band.level += newRows;
            }

        }

        //compute right padding for all multi row, padding cells
        for( int i = 0; i < cells.size(); i++ ) {
            CellElement ce = cells.get( i );
            if( ce.type == 1 ) {
                int pos = 0;
                for( int j = 0; j < bands.size(); j++ ) {
                    RowBand band = bands.elementAt( j );
                    if( ce.endLine.y < band.bottomLine.y ) {
                        break;
                    }
                    if( ce.startLine.y <= band.startLevel.y ) {
                        pos += band.depth + band.level * MAX_ROW_HEIGHT;
                    }
                }
                if( ce.endLine != ce.startLine ) {
                    ( (ValueCell)ce ).rightPad = ( ce.endLine.y - ce.startLine.y - pos );
                } else {
                    ( (ValueCell)ce ).rightPad = ce.height;
                }
            }
        }
    }

    /**
     * Compute the row bands for <code>layoutRowSpans</code>
     * 
     * @return the bands
     */
    private Vector<RowBand> buildRowBands() {
        Vector<RowBand> bands = new Vector<RowBand>();
        Vector<CellRow> signs = new Vector<CellRow>();
        // Only indented text cells contribute boundaries. The startCount of each boundary adds to
        // or subtracts from the number of open cells.
        for( int i = 0; i < cells.size(); i++ ) {
            CellElement ce = cells.get( i );
            if( ce.type == 1 && ( (ValueCell)ce ).getIndent() != 0 ) {
                addRowBoundary( ce.startLine, signs, true );
                addRowBoundary( ce.endLine, signs, false );
            }
        }
        CellRow startBorder = null;
        int balance = 0;
        // A band is created between every two consecutive boundaries while at least one cell is
        // open. When the count drops to zero, the next boundary starts a new run. A negative count
        // means more ends than starts, and the export is aborted.
        for( int i = 0; i < signs.size(); i++ ) {
            CellRow border = signs.elementAt( i );
            if( startBorder == null ) {
                if( balance != 0 ) {
                    throw new RuntimeException( "xls: invalid row count: " + balance );
                }
                balance += border.startCount;
                startBorder = border;
            } else {
                bands.add( new RowBand( startBorder, border ) );
                balance += border.startCount;
                if( balance < 0 ) {
                    throw new RuntimeException( "invalid count " + balance );
                }
                if( balance == 0 ) {
                    startBorder = null;
                } else {
                    startBorder = border;
                }
            }
        }
        return bands;
    }

    /**
     * Assign all cell junction to the new row splits for <code>layoutRowSpans</code>.
     * 
     * @param bands the row bands
     */
    private void assignRowSplits( List<RowBand> bands ) {
        if( bands.size() == 0 ) {
            return;
        }
        int curIdx = 0;
        RowBand band = bands.get( curIdx );
        boolean bandInit = false;
        int levels = 0;
        ColumnSpan lastSplit = null;
        // Rows are walked in order. While inside a band, every row becomes a split unless one with
        // the same index and y already exists, and each row is counted into band.level.
        for( int i = 0; i < columnList.size(); i++ ) {
            CellRow border = (CellRow)columnList.elementAt( i );
            if( bandInit ) {
                //end line cell
                if( lastSplit != null && i == lastSplit.start + 1 ) {
                    lastSplit.minValue = border.y;
                    lastSplit = null;
                }
                // The bottom line is tested before the start line. This way a row that closes one
                // band and also opens the next one is handled for both bands.
                if( border == band.bottomLine ) {
                    band.level = levels;
                    levels = 0;
                    bandInit = false;
                    curIdx++;
                    // After the last band, band stays on that band, so no further band can open.
                    if( curIdx < bands.size() ) {
                        band = bands.get( curIdx );
                    }
                }
            }
            if( border == band.startLevel ) {
                bandInit = true;
            }
            if( bandInit ) {
                levels++;
                //search for the cell
                boolean found = false;
                ColumnSpan split = null;
                for( int j = 0; j < band.cells.size(); j++ ) {
                    ColumnSpan cs = band.cells.elementAt( j );
                    if( cs.start == i && cs.end == border.y ) {
                        split = cs;
                        found = true;
                        break;
                    }
                }
                if( !found ) {
                    split = new ColumnSpan( i, border.y );
                    band.cells.add( split );
                    lastSplit = split;
                }
            }
        }
    }

    /**
     * Sets the horizontal offset that is added to the x position of images.
     * 
     * @param offX the offset
     */
    void setOffsetX( int offX ) {
        horizontalOffset = offX;
    }

    /**
     * get the next row position
     * 
     * @param rowIdx the row index
     * @return the row position
     */
    private int rowOffset( int rowIdx ) {
        if( rowIdx < rowBreaks.size() ) {
            return rowBreaks.elementAt( rowIdx );
        }
        // Past the known breaks, positions are extrapolated in steps of TOTAL_MAX_ROW_HEIGHT. For
        // breaks [0, 900] and rowIdx 4: 900 + (4 - 1) * 948 = 3744. With no breaks, the position
        // is rowIdx * 948.
        int last = rowBreaks.size() > 0 ? rowBreaks.size() - 1 : 0;
        return ( rowBreaks.size() > 0 ? rowBreaks.elementAt( last ) : 0 ) + ( rowIdx - last ) * TOTAL_MAX_ROW_HEIGHT;
    }

    @Override
    public Graphics2D createGraphics( Element e, int height ) {
        // Each call replaces the previous pending image.
        pendingImage = ImageUtils.createBlankImage( e.getWidth() / 15, height / 15 );
        return (Graphics2D)pendingImage.getGraphics();
    }

    /**
     * Formats the value with the number format of the element and parses the result back into a number.
     * 
     * @param element the value element
     * @param value the value to format
     * @param numberType 1 for Float, 3 for BigDecimal, else Double
     * @return the formatted number
     */
    private Object toFormattedNumber( AbstractValueElement element, Object value, int numberType ) {
        int decimals = FormulaEvaluator.evaluateInt( element.getNDecimalPlacesFormula(), element.getNDecimalPlaces(), element.getField() );
        int fractionDigits = element.resolveFractionDigits( this );
        int roundingMode = FormulaEvaluator.evaluateInt( element.getRoundingModeFormula(), element.getRoundingMode(), element.getField() );
        int formatType = FormulaEvaluator.evaluateInt( element.getNumberFormatTypeFormula(), element.getNumberFormatType(), element.getField() );
        // Format type 5 is written as type 4 with two more decimal places. Type 6 is written as
        // plain type 4.
        if( formatType == 5 ) {
            decimals += 2;
            fractionDigits += 2;
            formatType = 4;
        } else if( formatType == 6 ) {
            formatType = 4;
        }
        // Formatting in Locale.US guarantees '.' as the decimal point, so the text parses with the
        // Java number parsers. The value comes back rounded to the element's decimals; for
        // example, 1234.567 with 2 decimals becomes "1,234.57" and then 1234.57.
        String formatted = FormatFactory.createNumberFormat( Locale.US, formatType, false, 1, false, true, decimals, fractionDigits, roundingMode, 0, false, 0, "", ".", "",
                "", element.getField().valueType, "0", false, -1 ).format( value );
        // remove the grouping separators so that the text can be parsed
        StringBuilder buf = new StringBuilder();
        for( int i = 0; i < formatted.length(); i++ ) {
            char ch = formatted.charAt( i );
            if( ch != ',' ) {
                buf.append( ch );
            }
        }
        String text = buf.toString();
        Number number;
        switch( numberType ) {
            case 1:
                number = Float.valueOf( text );
                break;
            case 3:
                number = new BigDecimal( text );
                break;
            default:
                number = Double.valueOf( text );
                break;
        }
        return number;
    }

    /**
     * Shifts the date by the difference between the offsets of the report time zone and the default time zone and
     * converts it into the given type (9: java.sql.Date, 10: java.sql.Time, 15: java.util.Date).
     */
    private java.util.Date toLocalTime( java.util.Date date, int sqltype ) {
        TimeZone reportTimeZone = getTimeZone();
        if( reportTimeZone != null ) {
            TimeZone tzclient = TimeZone.getDefault();

            Calendar calc = new GregorianCalendar( tzclient );
            calc.setTime( date );
            int clientOffset = getZoneOffset( calc );

            Calendar calc2 = new GregorianCalendar( reportTimeZone );
            calc2.setTime( date );
            int reportOffset = getZoneOffset( calc2 );

            // getZoneOffset negates the offsets, so the date moves forward by the report zone
            // offset and back by the default zone offset. With the report zone at UTC+2 and the
            // default at UTC, compensation is -7200000 and the time moves 2 hours later. Both
            // offsets are taken at the same instant and include daylight saving.
            long compensation = reportOffset - clientOffset;
            long newtime = date.getTime(); // millisecond
            newtime = newtime - compensation;

            switch( sqltype ) {
                case 9:
                    return new java.sql.Date( newtime );
                case 10:
                    return new java.sql.Time( newtime );
                case 15:
                    return new java.util.Date( newtime );
                // Any other type, like a missing report time zone, returns the date unchanged.
                default:
                    break;
            }
        }
        return date;
    }

    /**
     * Get the offset of the time zone at this date taking into Account the Daylight Saving Time flag
     */
    private static int getZoneOffset( Calendar calc ) {
        int off = calc.get( Calendar.ZONE_OFFSET ) + calc.get( Calendar.DST_OFFSET );
        return -off;
    }

    /**
     * guess column width
     *
     * @param list the texts of the column
     * @return column width
     */
    private static int estimateColumnWidth( StringList list ) {
        int length = 0;
        for( int i = 0; i < list.size(); i++ ) {
            length += list.elementAt( i ).length();
        }
        // Returns 0 once the texts of the column together exceed 256 characters, otherwise 49.
        if( length > 256 ) {
            return 0;
        }
        return 49;
    }

    /**
     * render the src image by applying the picture specific options
     *
     * @param src the source image
     * @param information the RenderElement
     * @return new offset y
     */
    private int renderPicture( Image src, RenderElement information ) {
        AbstractPictureElement field = information.getElement();
        String imageName = PictureUtil.resolveImageKey( field );
        //Cut
        //First use cut (so it is definitively the internal size)
        Image cropped = PictureUtil.cropImage( src, field );
        //compute the correct position
        Rectangle area = new Rectangle( field.xPosition, field.y, field.getWidth(), field.getHeight() );
        Rectangle r = PictureUtil.computeLayout( information, cropped, area );
        // The layout rectangle is clamped to the element area.
        r.setBounds( Math.max( r.x, area.x ), Math.max( r.y, area.y ), Math.min( r.width, area.width ),
                Math.min( r.height, area.height ) );

        Image clipped = clipImage( cropped, area, r );

        // pictures that are too small are ignored
        if( area.width >= 15 && area.height >= 15 ) {

            // Scaling options 0 and 6 skip the viewport, so the clipped image is used as is.
            if( field.getScalingOption() != 0
                    && field.getScalingOption() != 6 ) {
                // Crop to visible aperture
                clipped = PictureUtil.createViewport( clipped, (int)Math.round( area.width / information.getWidthRenderingFactor() / 15.0 ),
                        (int)Math.round( area.height / information.getHeightRenderingFactor() / 15.0 ),
                        RenderingHelper.getHorAlign( field ),
                        PictureUtil.resolveVerAlign( field ) );
            }

            if( clipped != null ) {
                int x = r.x + getCurrentColumnY() + horizontalOffset;
                int y = baseOffset + r.y;
                //take the image from the cache
                if( imageName != null ) {
                    // An image already cached under the same key replaces the freshly clipped one.
                    // Only the first image for a key is stored.
                    Image cached = getImageCache().get( imageName );
                    if( cached != null ) {
                        clipped = cached;
                    }
                }
                prepareElement( field );
                drawImageCell( clipped, x, y, r.width, r.height, field, RenderingHelper.getToolTipsText( field ), true, false );
                if( imageName != null && !getImageCache().containsKey( imageName ) ) {
                    getImageCache().put( imageName, clipped );
                }
            }
        }
        return area.y + area.height;
    }

    /**
     * Get the image cache of the main renderer.
     * 
     * @return the image cache.
     */
    private HashMap<String, Image> getImageCache() {
        // Sub-renderers use the cache of the main renderer, so one cache key is shared across all
        // of them.
        if( !isMainRenderer() ) {
            return ( (XlsExportWriter)getMainRenderer() ).getImageCache();
        }

        return imageCache;
    }

    /**
     * Separate continues row number to the right page/row of the paged report
     *
     * @param row is the continues position
     * @param point point where page and row number will write
     */

    private void resolveRowIndex( int row, int[] point ) {
        // point[0] receives the page index and point[1] the row within that page.
        int startRow = 0;
        int i = 0;
        if( rowBreaks != null ) {
            startRow = rowBreaks.getLast();
            if( row == startRow ) {
                //in last page
                point[0] = rowBreaks.size() - 1;
                point[1] = 0;
                return;
            } else if( row < startRow ) {
                //in other page
                for( int j = rowBreaks.size() - 1; j >= 0; j-- ) {
                    int elAt = rowBreaks.elementAt( j );
                    if( row >= elAt ) {
                        point[0] = j;
                        point[1] = row - elAt;
                        return;
                    }
                }

                // is in the first page
                point[0] = 0;
                point[1] = row;
                return;
            }
            // continue splitting after the last known break
            i = rowBreaks.size() - 1;
        }

        // Page indexes are capped at 256. With no breaks, row 2000 gives point [2, 104], since the
        // pages start at 0, 948 and 1896.
        for( ; i < 256; i++ ) {
            int rowPageEnd = startRow + TOTAL_MAX_ROW_HEIGHT;
            if( row >= rowPageEnd ) {
                startRow = rowPageEnd;
            } else {
                break;
            }
        }

        point[0] = i < 256 ? i : 256;
        point[1] = row - startRow;

    }

    /**
     * returns the given string as acceptable excel sheet name
     * @param name the name
     * @return valid excel sheet name
     */
    private String sanitizeSheetName(String name) {
        StringBuilder buf = new StringBuilder();
        for( int i = 0; i < name.length(); i++ ) {
            char ch = name.charAt( i );
            // The characters * : ? / \ and ' are removed, and square brackets become parentheses.
            // For example, "Q1: [Sales]'s" becomes "Q1 (Sales)s".
            switch( ch ) {
                case '*': // Restricted character
                case ':':
                    continue;
                case '?': // Restricted character
                case '/':
                    continue;
                case '\\': // Restricted character
                    continue;
                case '[':
                    buf.append( '(' );
                    break;
                case ']':
                    buf.append( ')' );
                    break;
                case '\'':
                    continue;
                default:
                    buf.append( ch );
            }
        }
        return buf.toString();
    }

    int getSheetIndex() {
        return currencyFractionDigits;
    }

    String getSheetName2() {
        return currencySymbol;
    }

    int getBorderWidth() {
        return borderWidth2;
    }

    int getBorderHeight() {
        return borderHeight;
    }



    /**
     * Format attributes of a cell.
     */
    class CellFormat {
        private int alignment;
        private int alignment2;
        private int fontId;
        private boolean wrapText;
        private int bottomEdge;

        CellFormat( AbstractFontElement element, int displayType, int orientation, int declaredAlignment ) {
            this.bottomEdge = TextPropertiesUtil.resolveTextRotation( (TextProperties)element );
            alignment2 = orientation;
            fontId = resolveFontId( element );
            // Display type 11 always gets alignment 0.
            alignment = displayType == 11 ? 0x00 : resolveAlignment( (AbstractValueElement)element, displayType, declaredAlignment );
        }

        /**
         * creates a new cell format
         * @param orientation the orientation value
         * @param rotation rotation value
         * @param fontID font id
         * @param alignmentID alignment value
         */
        CellFormat( int orientation, int rotation, int fontID, int alignmentID ) {
            this.bottomEdge = rotation;
            this.alignment2 = orientation;
            this.fontId = fontID;
            this.alignment = alignmentID;
        }
    }

    /**
     * Represents a fixed row height layout band from the 'startLevel' line to the 'bottomLine'. Invisible fixed
     * height rows between these lines are inserted to pad cells to the total height of the rows.
     *
     */
    private static class RowBand {

        /**
         * level is the number of rows inside the band. cells holds one split per row.
         */
        private CellRow startLevel;
        private CellRow bottomLine;

        private int level;

        private int depth;

        private Vector<ColumnSpan> cells;
        private Vector<ValueCell> bandRows;

        /**
         * Create a new band for these two positions.
         * @param startLevel the start position
         * @param bottomLine the end position
         */
        RowBand( CellRow startLevel, CellRow bottomLine ) {
            this.startLevel = startLevel;
            this.bottomLine = bottomLine;
            this.cells = new Vector<ColumnSpan>();
        }

    }

    /**
     * start is the row index of the split and end is the y of that row. minValue is the y of the
     * following row, and maxValue is the number of rows to insert into the split.
     */
    private static class ColumnSpan {

        private int start = -1,end;

        private int minValue;
        private int maxValue;

        ColumnSpan( int start, int end ) {
            this.start = start;
            this.end = end;
        }
    }

    static class CellBuffer {

        private boolean initialized = false;
        private boolean colFlag = false;

        private int cellCount;
        private int[] cellIndexes;
        private int[] cellXfIndexes;
        private int[] cellFlags;
        private int[] bottomY;
        private int cursor;
        private int colIndex;

        private int lastA;
        private int lastB;

        private void init( int numberofcells ) {
            // The arrays are reused when they are large enough. Only the first numberofcells
            // entries are reset, and -1 marks an unset format index and bottom.
            if( cellIndexes == null || cellIndexes.length < numberofcells ) {
                cellIndexes = new int[numberofcells];
                cellXfIndexes = new int[numberofcells];
                cellFlags = new int[numberofcells];
                bottomY = new int[numberofcells];
            }
            for( int i = 0; i < numberofcells; i++ ) {
                cellIndexes[i] = 0;
                cellXfIndexes[i] = -1;
                cellFlags[i] = 0;
                bottomY[i] = -1;
            }
            this.cellCount = numberofcells;
        }
    }

    /**
     * A cell of type 2 that spans from one column to another.
     */
    class SpanCell extends CellElement {

        SpanCell( CellFormat format, int startCol, int endCol, int ypos, CellRow startLine, CellRow endLine,
                String text, boolean isBorder ) {
            super( format, startCol, endCol, ypos, startLine, endLine, 2, text, isBorder );
        }

        SpanCell( CellFormat format, int startCol, int endCol, int ypos, int height, int bottom ) {
            super( format,startCol, endCol, ypos, height, bottom, 2, null, false );
        }

    }

    /**
     * Adds a colored span cell, if a color is set, and the borders for the given range.
     */
    void renderSpan( int left, int width, int top, int bottom, int color, BorderFormat fmt, int surround, int attr, CellRow startRow, CellRow endRow ) {

        // A missing color falls back to defaultLineStyle.
        if( color == -1 ) {
            color = defaultLineStyle;
        }

        BorderPainter surroundBar = new BorderPainter( fmt );

        // A fill cell is added only when a color is set. Borders are added in every case.
        if( color != -1 ) {
            SpanCell sc = new SpanCell( null, color, left, left + width + 1, startRow, endRow, null, false );
            sc.selected = true;
            addCellByType( sc, 2 );
        }

        addBorders( surroundBar, left, left + width + 1, startRow, endRow, true );
    }

    static boolean hasAlpha( int color ) {
        // Returns true for every color that is not fully transparent.
        return ( ColorUtils.getAlpha( color ) != 0 );
    }

    /**
     * Get the color without alpha value.
     * 
     * @param color the color with the alpha channel
     * @return the color without alpha channel, -1 if it is fully transparent
     */
    static final int toRgb( int color ) {
        // Partial transparency is not blended; only the alpha bits are dropped.
        return ( ColorUtils.getAlpha( color ) == 0 ) ? -1 : ( color & 0x00FFFFFF );
    }

    /**
     * Find the next row break.
     * @param autoShift
     *            false means element or body, then the blocks are summed up to the page height.
     * 
     * @param lastbreak
     *            the last break position
     * @param col
     *            the column list
     * @param pageheight
     *            the current page height
     * @return the next row break
     */
    private int findRowBreak( boolean autoShift, int lastbreak, LayoutItemCollector col, int pageheight ) {
        List list = col.getItems();
        int rowbreak = -1;
        if( !autoShift ) {
            //find a new rowbreak in the body layout
            int lheight = 0;

            int rest = list.size(); 
            boolean allElements = false;
            for( int i = 0; i < rest; i++ ) {
                lheight += ( (LayoutBlock)list.get( i ) ).getHeight();
                // The rowbreak is the index of the last block whose cumulative height still fits.
                // With heights 400, 400 and 400 and a page of 1000, the sums are 400, 800 and
                // 1200, so rowbreak is 1.
                if( lheight <= pageheight ) {
                    rowbreak = i;
                } else {
                    allElements = true;
                    break;
                }
            }

            if( allElements ) {
                //break after the last block that fits, at least the first one
                if( rowbreak == -1 ) {
                    rowbreak = 0;
                }
            } else {
                //all blocks fit, no break
                rowbreak = -1;
            }
        } else {
            //find new rowbreak already shifted
            //the rowbreak is relative.
            if( lastbreak < list.size() ) {
                rowbreak = lastbreak - 1;
            }
        }
        return rowbreak;
    }
    
    
    private void applyCellDistribution(String cellDistribution) {
        // Only "singlecell" changes the flags, and the match is case-sensitive, unlike in
        // initDocumentProperties.
        if( "singlecell".equals( cellDistribution ) ) {
            autoShift = true;
            shiftEnabled = true;
            singleCellAll = true;
        }
    }

    boolean isSingleCellMode() {
        return singleCellAll;
    }

    private static void initStaticFormats() {
        // Falls back to "staticlayout" when the key is not configured.
        defaultCellDistribution = ReportStartup.configuration.get( ConfigKey.XLS_CELLDISTRIBUTION.getKey(), "staticlayout" );
    }

    /**
     * Reads the cell distribution from the user properties of the engine.
     */
    private void initDocumentProperties() {
        // The configured default applies first. Unknown values are logged and keep this default.
        layoutMode = defaultCellDistribution;
        try {
            Properties userProperties = getEngine().getUserProperties();
            if( userProperties != null ) {
                String cellDistribution = userProperties.getProperty( "celldistribution" );
                if( cellDistribution != null ) {
                    // Accepted values are matched case-insensitively and stored in lower case.
                    if( "mergecells".equalsIgnoreCase( cellDistribution ) ) {
                        layoutMode = "mergecells";
                    } else if( "multicells".equalsIgnoreCase( cellDistribution ) ) {
                        layoutMode = "multicells";
                    } else if( "oneline".equalsIgnoreCase( cellDistribution ) ) {
                        layoutMode = "oneline";
                    } else if( "singlecell".equalsIgnoreCase( cellDistribution ) ) {
                        layoutMode = "singlecell";
                    } else if( "staticlayout".equalsIgnoreCase( cellDistribution ) ) {
                        layoutMode = "staticlayout";
                    } else if( "linebreak".equalsIgnoreCase( cellDistribution ) ) {
                        layoutMode = "linebreak";
                    } else {
                        // illegal value, default is already set
                        BaseUtils.error( " invalid value of text mode property: " + cellDistribution );
                    }
                }
            }
        } catch( Throwable th ) {
            BaseUtils.error( "xls export : can't read user properties " + th.getMessage() );
        }
    }
    
    /**
     * Return true if and only a thousands separator other than '.' and ',' should be used for the current element.
     */
    private boolean usesThousandsSeparator( AbstractValueElement element ) {
        if( FormulaEvaluator.evaluateBoolean( element.getUseThousandsSeparatorFormula(), element.getUseThousandsSeparator(), element.getField() ) ) {
            String symbol = FormulaEvaluator.evaluateString( element.getThousandsSeparatorSymbolFormula(), element.getThousandsSeparatorSymbol(), element.getField() );
            // A null symbol also counts as a custom separator here.
            return !".".equals( symbol ) && !",".equals( symbol );
        }
        return false;
    }

    /**
     * Return the number of possible thousands separators in the number.
     */
    private int countThousandsGroups( Number value ) {
        int amount = 0;
        // Gives the number of three-digit groups above the first, for example 1234567 gives 2. The
        // fraction is ignored, so 999.9 gives 0. NaN and values whose magnitude reaches
        // Long.MAX_VALUE also give 0.
        if( Math.abs( value.doubleValue() ) < Long.MAX_VALUE ) {
            long number = Math.abs( value.longValue() );
            while( number >= 1000 ) {
                number = number / 1000;
                amount++;
            }
        }
        return amount;
    }

    @Override
    protected boolean isPageRenderer() {
        return false;
    }

    @Override
    public boolean isVectorOutput() {
        return false;
    }

    @Override
    public CrossTabLayout createLayout( CrossTab tab, CrossTabModel model, CrossTabRenderOptions options ) {
        CrossTabHeaderList rows = tab.getRows();
        int rowHeaders;
        // An indented row label puts all row headers into a single column.
        if( rows.getIndentLabel() ) {
            rowHeaders = 1;
        } else {
            rowHeaders = countHeaderLevels( rows );
        }
        int columnHeaders = countHeaderLevels( tab.getColumns() );
        return new GridCrossTabLayout( tab, model, new XlsCrossTabCellLayout( this, rowHeaders, columnHeaders ) );
    }

    /**
     * Counts the headers that are not fully suppressed, minus one if more than one remains.
     * 
     * @param list the header list
     * @return the number of header levels
     */
    private int countHeaderLevels( CrossTabHeaderList list ) {
        int size = list.size();
        int count = size;
        for( int i = 0; i < size; i++ ) {
            CrossTabHeader header = list.get( i );
            if( header.getSuppressGroupLabel() && header.getSuppressTotal() ) {
                count--;
            }
        }
        // One level is dropped when more than one remains. For example, 3 headers with one fully
        // suppressed give 2, and then 1. Counts of 0 or 1 are kept.
        if( count > 1 ) {
            count--;
        }
        return count;
    }

    @Override
    protected int renderCrossTab( CrossTabRenderElement information, int offsetY ) throws ReportException {
        CrossTabRenderer renderer = new CrossTabRenderer();
        // The element is kept so that getCrossTabCells can find its cells in columnWidths.
        currentCrossTab = information.getElement();
        // The crosstab is laid out cell based and without pagination.
        return renderer.render( information, offsetY, this, this, new CrossTabRenderOptions() {
            @Override
            public boolean isPaginated() {
                return false;
            }

            @Override
            public boolean isCellBased() {
                return true;
            }

            @Override
            public int convertSize( int value, boolean horizontal ) {
                return LayoutMetrics.convertSize( value, horizontal );
            }
        } );
    }

    int[] getCrossTabCells() {
        // Returns null when there is no current crosstab, no column list, or the crosstab is not
        // in that list.
        if( currentCrossTab != null && columnWidths != null ) {
            int index = columnWidths.indexOf( currentCrossTab );
            if( index != -1 ) {
                return getElementCells( index );
            }
        }
        return null;
    }

    int getOffsetY() {
        return baseOffset;
    }

    private CellRow findRowForCell( CellElement ce, int kind ) {
        int bottom = ce.top + ce.height;
        CellRow layout = ce.startLine;
        CellRow next = null;
        // The row list of the main renderer is searched even when a sub-renderer is running.
        ObjectList l = isMainRenderer() ? columnList : ( (XlsExportWriter)getMainRenderer() ).columnList;
        // Find a row between the top and the bottom of this cell that starts a text cell in its column range
        if( l != null ) {
            // Only rows strictly below the top of the cell and above its bottom are considered,
            // and only odd-kind ones. The first text cell found with its start column inside
            // [startCol, endCol) selects that row.
            for( int j = 0; j < l.size(); j++ ) {
                if( ( (CellRow)l.elementAt( j ) ).getY() > layout.getY() ) {
                    if( ( (CellRow)l.elementAt( j ) ).getY() >= bottom ) {
                        break;
                    }

                    CellRow pRow = (CellRow)l.elementAt( j );
                    if( !pRow.isOddKind() ) {
                        continue;
                    }

                    boolean found = false;
                    for( CellElement c = pRow.firstCell; c != null; c = c.nextCell ) {
                        if( c.getType() == 1 ) {
                            // check X
                            if( c.startCol < ce.startCol || c.startCol >= ce.endCol ) {
                                continue;
                            }
                            next = findLayout( ( (CellRow)l.elementAt( j ) ).getY(), 0 );
                            found = true;
                            break;
                        }
                    }
                    if( found ) {
                        break;
                    }
                }
            }
        }

        // no such row found: use the row at the bottom of the cell
        if( next == null || next == layout ) {
            next = findLayout( bottom, kind );
        } else {
            next.kind |= kind;
        }
        return next;

    }

    void addSection( Section s ) {
        // The set is created on first use, and adding the same section again has no effect.
        if( sections3 == null ) {
            sections3 = new HashSet<Section>();
        }
        sections3.add( s );
    }

  
}
