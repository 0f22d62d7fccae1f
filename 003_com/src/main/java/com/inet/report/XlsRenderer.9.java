package com.inet.report;

import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.report.layout.TextLine;
import com.inet.report.renderer.AlignAttributes;
import com.inet.report.renderer.ScalingAttributes;
import com.inet.report.util.ColorUtil;
import com.inet.report.util.FormatFactory;
import com.inet.report.util.ImageUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Renders a report into the XLS format.
 */
class XlsRenderer extends ExportRenderer {
    private static final String EXPORT_CELLDISTRIBUTION = "xls.celldistribution";

    private static String defaultTextMode;

    /**
     * The cell distribution mode.
     */
    private String saVersion = "staticlayout";

    private boolean merged;

    private boolean multicell;

    private boolean singlecell;

    private ObjectList crossTabs;

    private IntArrayList rowsByElement;

    private int startRow = -1;
    private int startColumn = -1;

    private String sheetName = "";

    private int lineSpacing;

    private int dx = 3;
    private int colSpan = 1;

    private int[] elementCols;

    private ObjectList blocks = null;

    private RowBreakList pageBreaks2;

    private int[] rowIndexes;

    private int imageHeight;

    private ObjectList columnSizes;

    private List<ExcelCell> cellElements;

    // the position where the current section begins
    private int currentRowOffset;

    private transient Image cachedImage;

    /**
     * Row sequence for the sorted clustering of the cells.
     */
    static class RowNode {
        private RowNode next;
        private int y;
        private int index;
        private int depth;
        private int depthLevel;
        private int endCol;
        RowNode( int y2 ) {
            y = y2;
        }

        RowNode( int y, RowNode parent ) {
            this( y );
            this.parent = parent;
        }

        RowNode getParent() {
            return parent;
        }

        /**
         * Appends at the tail of the chain by recursion, so the depth grows with the chain length.
         */
        void append2( RowNode use ) {
            if( next == null ) {
                next = use;
                return;
            }
            next.append2( use );
        }

        private RowNode parent;
    }

    class MergedCell extends ExcelCell {
        MergedCell( CellFormat cf, int fontSize, int align, int top, int xfIdx, int firstCellSize ) {
            super( cf, fontSize, align, top, xfIdx, firstCellSize, 2, null, false);
        }

        MergedCell( CellFormat cf, int fontSize, int align, int top, RowNode left, RowNode firstRow, String text,
                    boolean wrap) {
            super( cf, fontSize, align, top, left, firstRow, 2, text, wrap);
        }
    }

    class CellFormat {
        
        private int ascent;
        private int alignment;
        private int fontSize;
        private int fontIndex;
        private boolean bold;
        CellFormat( AbstractFontElement element, int valueAlign, int fontSize, int wrap ) {
            // fontIndex receives the text rotation and ascent the font index; the four-argument
            // constructor fills the same fields. A valueAlign of 11 sets alignment to 0 without
            // looking up an xf index.
            fontIndex = TextPropertyUtils.textRotationOf( (TextProperties)element );
            this.fontSize = fontSize;
            ascent = XlsRenderer.this.getFontIndex( element );
            alignment = valueAlign == 11 ? 0 : getValueXfIndex( (AbstractValueElement)element, valueAlign, wrap );
        }

        CellFormat( int fontSize, int fontIndex, int ascent, int align ) {
            this.fontIndex = fontIndex;
            this.fontSize = fontSize;
            this.ascent = ascent;
            alignment = align;
        }
    }

    static class LayoutBuffer {
        private boolean bUseTextbreaks = false;
        private boolean dirty = false;
        private int size;
        private int[] counts2;
        private int[] keys;
        private int[] counts;
        private int[] bottomIndexes;
        private int columnCount;
        private int count;
        private int colMark;
        private int cursor;

        /**
         * Arrays are reallocated only when too small, but the first size2 entries are always
         * reset, with keys and bottomIndexes set to -1. Entries beyond size2 keep their old
         * values.
         */
        private void init( int size2 ) {
            if( counts2 == null || counts2.length < size2 ) {
                counts2 = new int[size2];
                keys = new int[size2];
                counts = new int[size2];
                bottomIndexes = new int[size2];
            }

            for( int idx = 0; idx < size2; idx++ ) {
                counts2[idx] = 0;
                keys[idx] = -1;
                counts[idx] = 0;
                bottomIndexes[idx] = -1;
            }

            size = size2;
        }
    }

    private static class BandInfo {
        private RowNode firstTopLine;
        private RowNode lastBottomLine;
        private int extraRows;
        private Vector<CellInfo> cells;
        private int otherRows;
        private Vector<NumericEntry> cellsInRow;

        BandInfo( RowNode top, RowNode bottom ) {
            firstTopLine = top;
            lastBottomLine = bottom;
            cells = new Vector<CellInfo>();
        }
    }

    private static class CellInfo {
        private int row = -1;
        private int column;
        private int dy;
        private int heightFactor;

        CellInfo( int row, int column ) {
            this.row = row;
            this.column = column;
        }
    }

    void setLayout( int[] offsets, IntArrayList indexes, int idx1, int idx2  ) {
        rowIndexes = offsets;
        rowsByElement = indexes;
        this.startRow = idx1;
        startColumn = idx2;
    }

    void setBreaks( RowBreakList pageBreaks ) {
        this.pageBreaks2 = pageBreaks;
    }

    RowBreakList columnWidths() {
        return pageBreaks2;
    }

    void setElements(ObjectList element) {
        this.crossTabs = element;
    }

    int getStartRow() {
        return startRow;
    }


    void setColumnIndexes( int[] cols ) {
        this.elementCols = cols;
    }

    int[] getColumnIndexes() {
        return elementCols;
    }

    int[] getRowIndexes() {
        return rowIndexes;
    }

    ObjectList getBlocks() {
        return blocks;
    }

    @Override
    protected void drawBean( JavaBean model ) {
        model.setPaintToImage( false );

        // The model size is divided by 15 to get the image size at 15 units per pixel. A null
        // image means nothing is drawn or added.
        Image image = ImageFactory.createTransparentImage( model.getWidth() / 15, model.getHeight() / 15 );
        if( image == null ) {
            return;
        }

        Graphics2D g2d = (Graphics2D)image.getGraphics();

        g2d.setColor( Color.BLACK );
        model.draw( g2d );
        setRowTop( model );

        addImage( image, model.x + offsetX + imageHeight, model.y, model.width, model.height, model,
                  model.evaluateToolTipsText( this ), false );
    }

    private static boolean isMergedEntry( ExcelCell cf ) {
        if( cf == null ) {
            return false;
        }
        // Null gives false. The cast relies on every kind-1 cell being a NumericEntry.
        return cf.kind == 1 && ( (NumericEntry)cf ).valueType == -1731;
    }

    static boolean hasVisibleColor( int deco ) {
        return ColorUtil.getAlpha( deco ) != 0;
    }

    static final int opaqueColor( int color ) {
        // A fully transparent color maps to -1; otherwise the alpha byte is dropped, e.g.
        // 0xFF336699 becomes 0x336699.
        return ColorUtil.getAlpha( color ) == 0 ? -1 : color & 0xFFFFFF;
    }

    private int layoutPicture( Image image, AbstractPictureElement pictureElement ) {
        Image image2 = ImageUtil.cropToElement( image, pictureElement );

        Rectangle elementBounds = new Rectangle( pictureElement.x, pictureElement.y, pictureElement.width, pictureElement.height );
        Rectangle imageBounds = computePictureBounds( pictureElement, image2, elementBounds );
        // Clamps the picture's origin and size to the element. Width and height are clamped
        // independently of the shifted origin.
        imageBounds.setBounds( Math.max( imageBounds.x, elementBounds.x ), Math.max( imageBounds.y, elementBounds.y ),
                               Math.min( imageBounds.width, elementBounds.width ),
                               Math.min( imageBounds.height, elementBounds.height ) );
        Image imageClipped = clipImage( image2, elementBounds, imageBounds );

        // Elements narrower or lower than 15 produce no image, but their bottom edge is still
        // returned.
        if( elementBounds.width >= 15 && elementBounds.height >= 15 ) {

            int align;
            // Scaling options 0 and 6 keep the clipped image as it is. Other options crop to the
            // element size in pixels after undoing the rendering factors.
            if( pictureElement.getScalingOption() != 0 && pictureElement.getScalingOption() != 6 ) {
                int width = (int)Math.round( elementBounds.width / pictureElement.getWidthRenderingFactor() / 15.0 );
                int height = (int)Math.round( elementBounds.height / pictureElement.getHeightRenderingFactor() / 15.0 );
                align = ScalingAttributes.getHorizontalAlignment( pictureElement );
                int valign = AlignAttributes.getVerticalAlignment( pictureElement );
                imageClipped = ImageUtil.cropToViewport( imageClipped, width, height, align, valign );
            }
            if( imageClipped != null ) {
                int imgX = imageBounds.x + offsetX + imageHeight;
                // y is taken relative to currentRowOffset, the start of the current section.
                int imgY = currentRowOffset + imageBounds.y;
                setRowTop( pictureElement );
                addImage( imageClipped, imgX, imgY, imageBounds.width, imageBounds.height, pictureElement,
                          pictureElement.evaluateToolTipsText( this ), true );
            }
        }

        return elementBounds.y + elementBounds.height;
    }

    /**
     * Splits a row into a band index (rowBand[0]) and an offset inside it (rowBand[1]). Known
     * breaks are searched from the last one. Past the last break, or with no breaks, bands of 948
     * follow, capped at 256, so the offset may exceed 948 at the cap. Example without breaks: row
     * 2000 gives band 2, offset 104.
     */
    private void locateRow( int row, int[] rowBand ) {
        int y = 0;
        int pos = 0;
        if( pageBreaks2 != null ) {
            y = pageBreaks2.last();
            if( row == y ) {
                rowBand[0] = pageBreaks2.size() - 1;
                rowBand[1] = 0;
                return;
            } else if( row < y ) {
                for( int band = pageBreaks2.size() - 1; band >= 0; band-- ) {
                    int start = pageBreaks2.elementAt( band );
                    if( row >= start ) {
                        rowBand[0] = band;
                        rowBand[1] = row - start;
                        return;
                    }
                }
                // A row before the first break counts as band 0, with the row itself as the
                // offset.
                rowBand[0] = 0;
                rowBand[1] = row;
                return;
            } else {
                pos = pageBreaks2.size() - 1;
            }
        }
        for( ; pos < 256 && row >= y + 948; pos++ ) {
            y += 948;
        }

        rowBand[0] = pos < 256 ? pos : 256;
        rowBand[1] = row - y;
    }

    /**
     * imageHeight holds the horizontal offset added to image x positions.
     */
    void setXOffset( int offset ) {
        imageHeight = offset;
    }

    /**
     * Returns the start row of a band, extrapolating in steps of 948 from the last break;
     * pageBreaks2 must be set. Example: breaks {0, 500} and band 4 give 500 + 3 × 948 = 3344.
     */
    private int rowPosition( int row ) {
        if( row < pageBreaks2.size() ) {
            return pageBreaks2.elementAt( row );
        }
        int step = pageBreaks2.size() > 0 ? pageBreaks2.size() - 1 : 0;
        int rowStart = pageBreaks2.size() > 0 ? pageBreaks2.elementAt( step ) : 0;
        rowStart += ( row - step ) * 948;
        return rowStart;
    }

    @Override
    public java.awt.Graphics2D createGraphics( Element model, int height ) {
        cachedImage = ImageFactory.createTransparentImage( model.width / 15, height / 15 );
        return (java.awt.Graphics2D)cachedImage.getGraphics();
    }

    private Object formatNumber( AbstractValueElement value, Object data, int lAlign ) {
        int maxDecimals = FormulaEvaluator.evaluateInt( value.getNDecimalPlacesFormula(), value.getNDecimalPlaces(), value.getField() );
        int minDecimals = value.evaluateMinDecimals( this );
        int roundingMode = FormulaEvaluator.evaluateInt( value.getRoundingModeFormula(), value.getRoundingMode(), value.getField() );
        boolean sign = false;
        int numberOfDigits = 1;
        boolean showZeroIfDblZero = false;
        boolean canCutDecimals = true;
        int showDecimals = 0;
        boolean zeroIfLessThanDecimalsAvailable = false;
        int percentOfLesserFont = 0;
        String fillChar = "";
        String decSep = ".";
        String groupSep = "";
        String symbol = "";
        String nullFormat = "0";
        boolean percentSym = false;
        int format = FormulaEvaluator.evaluateInt( value.getNumberFormatTypeFormula(), value.getNumberFormatType(), value.getField() );
        // scientific
        if( format == 5 ) {
            format = 4;
            minDecimals += 2;
            maxDecimals += 2;
        } else if( format == 6 ) { //engineering
            format = 4;
        }
        // Formatting with Locale.US fixes '.' as the decimal separator, and the loop below drops
        // ',' so the text parses as a number.
        String text = FormatFactory.createNumberFormat( Locale.US, format, sign, numberOfDigits, showZeroIfDblZero, canCutDecimals, maxDecimals, minDecimals,
                                                        roundingMode, showDecimals, zeroIfLessThanDecimalsAvailable, percentOfLesserFont, fillChar, decSep, groupSep, symbol,
                                                        value.getField().valueType, nullFormat, percentSym, -1 ).format( data );
        StringBuilder builder = new StringBuilder();
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            if( c != ',' ) {
                builder.append( c );
            }
        }
        text = builder.toString();
        // lAlign picks the result type: 1 gives Float, 3 BigDecimal, anything else Double.
        switch( lAlign ) {
            case 1:
                data = Float.valueOf( text );
                break;
            case 3:
                data = new BigDecimal( text );
                break;
            default:
                data = Double.valueOf( text );
        }
        return data;
    }

    private String stripFormatChars( String str ) {
        StringBuffer txt = new StringBuffer();
        for( int index = 0; index < str.length(); index++ ) {
            char ch = str.charAt( index );
            switch( ch ) {
                case '*':
                case '/':
                case ':':
                case '\\':
                case '\'':
                case '?':
                    break;
                default:
                    txt.append( ch );
                    break;
            }
        }
        return txt.toString();
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    String getSheetName2() {
        return sheetName;
    }

    int getCellPadding() {
        return dx;
    }

    int getColumnSpan() {
        return colSpan;
    }

    private void distributeRows() {
        Vector<BandInfo> content = buildRowSpans();
        assignSpanSegments( content );

        // Bands are handled from last to first because rows get inserted into columnSizes. Working
        // backwards keeps the row indexes stored for earlier bands pointing at the same nodes.
        for( int i = content.size() - 1; i >= 0; i-- ) {
            BandInfo node = content.get( i );
            int neededExtraLines = ( node.lastBottomLine.y - node.firstTopLine.y ) - node.otherRows;
            int lowerBound = ( neededExtraLines + 127 ) / 255;
            int maxYFactor = ( neededExtraLines / 255 );
            // The band height beyond the existing rows is cut into 255-unit rows, and a remainder
            // above 40 adds one more row. Example: 600 gives 2 rows with 90 left over, so 3.
            if( ( neededExtraLines % 255 ) > 40 ) { //if the remaining distance > minimum then extra line
                maxYFactor++;
            }
            int maxY = maxYFactor;
            // Rows already added to this band are subtracted, so nothing more is inserted once it
            // has enough.
            maxY -= node.extraRows;
            if( maxY > 0 ) {
                int cellsInRow = node.cells.size();
                int totalHeight = 0;
                for( int j = 0; j < cellsInRow; j++ ) {
                    CellInfo ci = node.cells.elementAt( j );
                    totalHeight += ( ci.dy - ci.column );
                }

                // Each cell gets a share of the new rows in proportion to its height, rounded to
                // nearest and capped so the total never exceeds maxY.
                int heightPerCell = totalHeight / maxY;
                int rowsDone = 0;
                for( int j = 0; j < cellsInRow && rowsDone < maxY; j++ ) {
                    CellInfo ci = node.cells.elementAt( j );
                    ci.heightFactor = ( ( ci.dy - ci.column ) + ( heightPerCell / 2 ) ) / heightPerCell;
                    ci.heightFactor = Math.min( ci.heightFactor, maxY - rowsDone );
                    rowsDone += ci.heightFactor;
                }

                // hand out the remaining rows one by one
                int remaining = maxY - rowsDone;
                if( remaining != 0 ) {
                    for( int j = 0; j < cellsInRow && remaining > 0; remaining--, j++ ) {
                        CellInfo ci = node.cells.elementAt( j );
                        ci.heightFactor++;
                    }
                }

                // Cells are visited in reverse for the same reason: inserting after a later cell's
                // row leaves the stored rows of earlier cells valid.
                for( int j = cellsInRow - 1; j >= 0; j-- ) {
                    CellInfo ci = node.cells.elementAt( j );
                    if( ci.heightFactor > 0 ) {
                        // Splits the cell's height into heightFactor + 1 equal parts; column holds
                        // the start y and dy the next row's y. Example: 1000 to 1900 with
                        // heightFactor 2 gives new rows at 1300 and 1600.
                        int division = ( ci.dy - ci.column ) / ( ci.heightFactor + 1 );
                        for( int k = 1; k <= ci.heightFactor; k++ ) {
                            int newRow = ci.column + division * k;
                            RowNode rowNode = new RowNode( newRow );
                            columnSizes.insertElementAt( rowNode, ci.row + k );
                        }
                    }
                }

                node.extraRows += maxY;
            }
        }

        for( int i = 0; i < cellElements.size(); i++ ) {
            ExcelCell cf = cellElements.get( i );
            if( cf.kind != 1 ) {
                continue;
            }
            int otherRowsFactorCounter = 0;
            // Bands are in ascending order, so the loop stops at the first band ending below the
            // cell. Only bands starting at or below the cell's top are counted, each as its
            // existing rows plus 255 per extra row.
            for( int j = 0; j < content.size(); j++ ) {
                BandInfo node = content.get( j );
                if( cf.bottomLine.y < node.lastBottomLine.y ) {
                    break;
                }
                if( cf.topLine.y <= node.firstTopLine.y ) {
                    otherRowsFactorCounter += node.otherRows + ( node.extraRows * 255 );
                }
            }

            // A cell spanning rows stores its span height minus the counted row heights in
            // fontSize. A single-line cell keeps its own height.
            if( cf.bottomLine != cf.topLine ) {
                ( (NumericEntry)cf ).fontSize = cf.bottomLine.y - cf.topLine.y - otherRowsFactorCounter;
            } else {
                ( (NumericEntry)cf ).fontSize = cf.height;
            }
        }
    }

    private Vector<BandInfo> buildRowSpans() {
        
        Vector<BandInfo> content = new Vector<BandInfo>();
        
        Vector<RowNode> rowNodes = new Vector<RowNode>();
        for( int i = 0; i < cellElements.size(); i++ ) {
            ExcelCell ec = cellElements.get( i );
            // Only kind-1 cells with a non-zero sort index contribute row references.
            if( ec.kind == 1 && ( (NumericEntry)ec ).getSortIndex() != 0 ) {
                addRowRef( ec.topLine, rowNodes, true );
                addRowRef( ec.bottomLine, rowNodes, false );
            }
        }

        RowNode parent = null;
        RowNode current;
        int count = 0;
        // Each node's depthLevel is added to a running count. A group starts when the count is
        // zero, and every later node closes a band from the previous node. The group ends when the
        // count returns to zero, and a negative count throws.
        for( int i = 0; i < rowNodes.size(); i++ ) {
            current = rowNodes.get( i );
            if( parent == null ) {
                if( count == 0 ) {
                    count += current.depthLevel;
                    parent = current;
                    continue;
                }
                throw new RuntimeException( "xls: invalid row count: " + count );
            }

            BandInfo node = new BandInfo( parent, current );
            content.add( node );
            count += current.depthLevel;
            if( count < 0 ) {
                throw new RuntimeException( "invalid count " + count );
            } else if( count == 0 ) {
                parent = null;
            } else {
                parent = current;
            }
        }

        return content;
    }

    private void assignSpanSegments( List<BandInfo> content ) {
        if( content.size() == 0 ) {
            return;
        }

        int section = 0;
        BandInfo node = content.get( section );
        boolean mergeOpen = false;
        CellInfo mergeCell = null;
        int span = 0;

        for( int i = 0; i < columnSizes.size(); i++ ) {
            RowNode mark = (RowNode)columnSizes.elementAt( i );

            // The closing check runs before the opening check. A node that ends one band and
            // starts the next therefore closes the first and reopens the second.
            if( mergeOpen ) {
                // The row recorded for the previous node takes this node's y as dy, so dy minus
                // column is that row's height.
                if( mergeCell != null && i == mergeCell.row + 1 ) {
                    mergeCell.dy = mark.y;
                    mergeCell = null;
                }

                // Bands are matched by identity, so firstTopLine and lastBottomLine must be the
                // same RowNode objects held in columnSizes. On closing, extraRows takes the number
                // of nodes seen in the band.
                if( mark == node.lastBottomLine ) {
                    node.extraRows = span;
                    span = 0;
                    mergeOpen = false;

                    section++;
                    if( section < content.size() ) {
                        node = content.get( section );
                    }
                }
            }

            if( mark == node.firstTopLine ) {
                mergeOpen = true;
            }

            if( mergeOpen ) {
                span++;

                // A row already recorded with the same index and y is not added twice.
                boolean contains = false;
                for( int j = 0; j < node.cells.size(); j++ ) {
                    CellInfo info = node.cells.elementAt( j );
                    if( info.row == i && info.column == mark.y ) {
                        contains = true;
                        break;
                    }
                }

                if( !contains ) {
                    mergeCell = new CellInfo( i, mark.y );
                    node.cells.add( mergeCell );
                }
            }
        }
    }

    /**
     * Returns the index of the last text line to keep before a break, or -1 when no break is
     * needed. Without allText, line heights are summed until they exceed diffPos, and 0 is
     * returned if even the first line overflows. Example: heights 100, 100, 100 with diffPos 250
     * give 1. With allText, the result is min - 1 when min is below the line count.
     */
    private int findBreakIndex( boolean allText, int min, LayoutStyle region, int diffPos ) {
        List itemsRecord = region.getItems();
        int lastOk = -1;
        if( !allText ) {
            int currentY = 0;
            boolean ok = true;
            for( int i = 0; i < itemsRecord.size(); i++ ) {
                TextLine tl = (TextLine)itemsRecord.get( i );
                currentY += tl.getHeight();
                if( currentY <= diffPos ) {
                    lastOk = i;
                } else {
                    if( lastOk == -1 ) {
                        lastOk = 0;
                    }
                    ok = false;
                    break;
                }
            }

            if( ok ) {
                lastOk = -1;
            }
        } else {
            if( min < itemsRecord.size() ) {
                lastOk = min - 1;
            }
        }
        return lastOk;
    }

    private void applyTextMode( String typeStr ) {
        // Only "singlecell" changes the flags; any other mode leaves them as they are.
        if( "singlecell".equals( typeStr ) ) {
            merged = true;
            multicell = true;
            singlecell = true;
        }
    }

    /**
     * Determines if the whole table is exported into one cell.
     */
    boolean isSingleCell() {
        return singlecell;
    }

    private static void initStaticDefaults() {
        defaultTextMode = EngineUtils.configuration.get( EXPORT_CELLDISTRIBUTION, "staticlayout" );
    }

    private void readTextModeProperty() {
        // Starts from the configured default, which a recognized user value, matched ignoring
        // case, overrides. An unknown value or any error while reading is logged and the default
        // stays.
        saVersion = defaultTextMode;
        try {
            Properties prop = getEngine().getUserProperties();
            if( prop != null ) {
                String celldistributionString = prop.getProperty( "celldistribution" );
                if( celldistributionString != null ) {
                    if( "mergecells".equalsIgnoreCase( celldistributionString ) ) {
                        saVersion = "mergecells";
                    } else if( "multicells".equalsIgnoreCase( celldistributionString ) ) {
                        saVersion = "multicells";
                    } else if( "oneline".equalsIgnoreCase( celldistributionString ) ) {
                        saVersion = "oneline";
                    } else if( "singlecell".equalsIgnoreCase( celldistributionString ) ) {
                        saVersion = "singlecell";
                    } else if( "staticlayout".equalsIgnoreCase( celldistributionString ) ) {
                        saVersion = "staticlayout";
                    } else if( "linebreak".equalsIgnoreCase( celldistributionString ) ) {
                        saVersion = "linebreak";
                    } else {
                        BaseUtils.error( " invalid value of text mode property: " + celldistributionString );
                    }
                }
            }
        } catch( Throwable e ) {
            BaseUtils.error( "xls export : can't read user properties " + e.getMessage() );
        }
    }

    private boolean usesThousandsSeparator( AbstractValueElement element ) {
        if( FormulaEvaluator.evaluateBoolean( element.getUseThousandsSeparatorFormula(), element.getUseThousandsSeparator(), element.getField() ) ) {
            String separator = FormulaEvaluator.evaluateString( element.getThousandsSeparatorSymbolFormula(), element.getThousandsSeparatorSymbol(), element.getField() );
            // A '.' or ',' separator reports false even when the flag is on.
            if( ".".equals( separator ) || ",".equals( separator ) ) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Return the count of 1000 blocks for number <code>value</code>.
     * 
     * @param number which needs to be checked.
     * @return count of 1000 separators.
     */
    private int countThousandGroups( Number number ) {
        // Values outside the long range yield 0. Example: 1,234,567 gives 2, and -5,000 gives 1.
        int times = 0;
        if( Math.abs( number.doubleValue() ) < Long.MAX_VALUE ) {
            long value = Math.abs( number.longValue() );

            while( value >= 1000 ) {
                value /= 1000;
                times++;
            }
        }
        return times;
    }

    /**
     * Converts the date from the report timezone to the system timezone if the report timezone is not null.
     * 
     * @param fromDate which should be converted.
     * @param fieldValueType the value type of the field
     * @return converted date or not changed if the report timezone is null.
     */
    private java.util.Date adjustForTimeZone( java.util.Date fromDate, int fieldValueType ) {
        TimeZone defaultTimeZone = getTimeZone();
        if( defaultTimeZone != null ) {
            TimeZone sysTimeZone = TimeZone.getDefault();
            Calendar sysCal = new GregorianCalendar( sysTimeZone );
            sysCal.setTime( fromDate );
            int sysOffset = zoneOffset( sysCal );
            Calendar calCal = new GregorianCalendar( defaultTimeZone );
            calCal.setTime( fromDate );
            int defOffset = zoneOffset( calCal );
            // Since zoneOffset is negated, this adds the report zone's offset and subtracts the
            // system's. Example: a report zone at UTC+2 on a UTC system shifts the time by
            // +7,200,000 ms.
            long newValue = fromDate.getTime() - ( defOffset - sysOffset ); //compute the real GMT timestamp
        
            // Only value types 9, 10 and 15 are rebuilt, as java.sql.Date, java.sql.Time and
            // java.util.Date. Any other type returns the input unchanged even when a report zone
            // is set.
            switch( fieldValueType ) {
                case 9:
                    fromDate = new Date( newValue );
                    break;
                case 10:
                    fromDate = new Time( newValue );
                    break;
                case 15:
                    fromDate = new java.util.Date( newValue );
                    break;
            }
        }
        return fromDate;
    }

    /**
     * Return the negated timezone offset from GMT including daylight saving, in milliseconds.
     */
    private static int zoneOffset( Calendar cal ) {
        return -( cal.get( Calendar.ZONE_OFFSET ) + cal.get( Calendar.DST_OFFSET ) );
    }

    private static int textWidthCode( StringList list ) {
        int overallWidth = 0;
        for( int idx = 0; idx < list.size(); idx++ ) {
            overallWidth += list.elementAt( idx ).length();
        }
        // Total string length above 256 gives 0, otherwise 0x31; an empty list gives 0x31.
        return overallWidth > 256 ? 0 : 0x31;
    }

}
