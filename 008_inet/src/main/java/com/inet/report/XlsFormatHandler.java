package com.inet.report;

import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.IntList;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.report.config.Configuration;
import com.inet.report.layout.ControlList;
import com.inet.report.layout.FontMetricsBase;
import com.inet.report.util.PdfBuffer;
import java.awt.Image;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 *  Converts the report layout into an Excel workbook.
 */
class XlsFormatHandler extends CrossTab {

    /**
     * Row of a section in the sheet.
     */
    static class SectionRow {
        private int index;
        private int start;
        private int end;
        private int height;
        private int offset;

        SectionRow( int index ) {
            this.index = index;
        }
    }

    /**
     * Cell that holds a background of a section.
     */
    class BGCell extends ElementCell {
        BGCell( CellAttribute attribute, int index, int firstColumn, int lastColumn, int firstRow, int lastRow ) {
            super( attribute, index, firstColumn, lastColumn, firstRow, lastRow, 2, null, false );
        }

        BGCell( CellAttribute attribute, int index, int firstColumn, int lastColumn, SectionRow firstRow, SectionRow lastRow, String text, boolean merged ) {
            super( attribute, index, firstColumn, lastColumn, firstRow, lastRow, 2, text, merged );
        }
    }

    /**
     * Layout state of a single cell address.
     */
    static class LayoutCell {
        private ArrayList cells;
        private ElementCell cell;
        private boolean filled = false;
        private boolean gridVisible = true;
        private int index = -1;

        private void reset() {
            cell = null;
            filled = false;
            gridVisible = true;
            index = -1;
            cells = null;
        }
    }

    /**
     * Border state of one edge of the grid.
     */
    static class LayoutGrid {
        private int style = 0;
        private int color = -1;
        private int width = 1;
        private boolean drawn = false;

        private void reset() {
            style = 0;
            color = -1;
            width = 1;
            drawn = false;
        }

        /**
         * A border counts only if both a style and a color are set.
         */
        private boolean hasBorder() {
            return style != 0 && color != -1;
        }
    }

    /**
     * Largest payload of one record part in bytes. The string table and its CONTINUE records are
     * split at this size.
     */
    private final static int MAX_CONTINUE1 = 8224;

    /**
     * The name of the sheet to be created.
     */
    private String sheetName = "Sheet"; // NON-NLS

    private static boolean currencyFormatDetected = true;

    private boolean sheetNameSet = true;

    /**
     * Should each first group create a own sheet.
     */
    boolean firstGroupAsSheets;

    /**
     * The maximal group level to be created as sheets.
     */
    private int groupLevel;

    boolean autoFit;

    private int fontIndexCache = -1;

    private int lastFontIndex = -1;

    private int xfIndex;

    private transient String cacheKey;

    private boolean groupChanged = false;

    private int currentLevel;

    private ObjectList crossTabs;

    private IntArrayList breakIndexes;

    private int firstRow = -1;

    private int endPage = -1;

    private int sectionBottom;

    private int baseHeight;

    private StringList cellTexts;

    private IntList cellTextWidths;

    private XlsLayout layout;

    private XlsWorkbook workbook;

    /** The currency symbol of the default locale. */
    private String currencySymbol = "";

    /** The currency fraction digits of the default locale. */
    private int currencyFractionDigits;

    /** Negative currency number style (0-3) */
    private int negativeStyle = 3;

    private int defaultLineWidth = 1;

    static boolean negativeParenthesesUsed = false;

    int currentSection2 = -1;

    private StringBuffer textBuffer;

    private int columnOffset2;

    private int[] pageBreaks2;

    private ObjectList elements = null;

    private BoundaryList rowLayout;

    private IntList rowHeights;

    private IntObjectMap positionMap2;

    private int[] currentIndexes;

    /**
     * The shared string table record data.
     */
    private PdfBuffer reportAttributes;

    /**
     * Hash codes of the strings in the shared string table.
     */
    private IntList columnPositions;

    /**
     * Font runs of the strings in the shared string table.
     */
    private IntArrayList pendingSpans;

    /**
     * Number of strings added to the shared string table.
     */
    private int blockCount = 0;

    /**
     * Stream positions of every eighth string in the shared string table.
     */
    private IntList columnStops;

    /**
     * Start positions of the records that hold the strings in columnStops.
     */
    private IntList columnStarts;

    /**
     * Start position of the current record part.
     */
    private int columnLimit;

    /**
     * Size of the current record part.
     */
    private int colIndex;

    private StringBuffer formulaBuffer;

    private int columnCount = 0;

    private int baseY;

    private int baseX;

    private boolean firstPass;

    private int backgroundColor = -1;

    private int altBackgroundColor = -1;

    private int fallbackBackgroundColor = -1;

    private int maxRowIndex;

    private int maxColumnIndex;

    private Hashtable cellStyles;

    private Hashtable borderCache;

    private int pageIndex2;

    private int lineIndex;

    private transient FieldFormatter bandLayout;

    private transient boolean inTextBlock;

    private transient int baseRow;

    private transient int baseOffset = 0;

    private transient int fontHeight;

    private int[] cellMetrics = new int[9];

    transient boolean collectingText;

    private StringList textLines = new StringList();

    private transient int cellStyle = 0;

    private transient boolean pendingBreak;

    private transient boolean hasTopBorder;

    private transient int cellTopOffset;

    private transient int rowHeight;

    private transient int maxElementHeight;

    private transient int cellX;

    private transient int indexSpan;

    private transient int cellY;

    private transient int pendingStyle;

    private transient int pendingLineIndex;

    private transient int lastLineIndex;

    private transient boolean continuesText;

    private transient String continuationPrefix = "";

    private transient boolean newParagraph;

    private transient boolean inField;

    private transient boolean mergeableText;

    private transient int pendingNewlines = 0;

    private transient int pendingBlankLines = 0;

    private transient boolean startsNewCell;

    private transient StringBuffer textBuffer2;

    private transient int fieldHeight;

    private static int STYLE_NONE = 1;

    private static int STYLE_THIN = 2;

    private static int STYLE_DOTTED = 3;

    private static int STYLE_MEDIUM = 4;

    private static int STYLE_THICK = 5;

    private static int STYLE_DOUBLE = 6;

    private static int STYLE_HAIR = 7;

    private static int STYLE_DASHED = 8;

    private int crossRow = -1;

    private int crossColumn = -1;

    private int sectionOffset2 = 0;

    private int sectionDepth = 0;

    private int cellIndex;

    private transient MPositions currentPositions;

    private ObjectList sectionRows;

    private ObjectList cells2;

    private ArrayList imageCells;

    private ObjectList[] cellContainers = new ObjectList[3];

    private transient SectionRow firstSectionRow;
    private transient SectionRow lastSectionRow;

    private int columnShift = 255;

    private int lastColumn2;

    private int firstRow2 = 255;

    private int lastRow2;

    private transient LayoutCell[][] layoutCells;

    private transient LayoutGrid[][] horizontalEdges;

    private transient LayoutGrid[][] layoutGridsAlt;

    /**
     * Helper class for handling all border information for excel export.
     */
    private transient BorderAdornment borderAdornment;

    private transient BGCell backgroundCellFirst;
    private transient BGCell background;

    private int currentY2;
    private boolean imagesDirty = false;

    private int[] rowHeights2 = new int[3];
    private int spanCols;
    private int spanRows;
    private XlsDrawingWriter sectionLayout;
    private boolean hasImages;
    private boolean fitToPage;
    private int pendingOffset;
    private transient Image pendingImage;
    private boolean dataDrawn=false;

    // font names used for the logical serif, sans serif and monospaced fonts
    static String[] fontNames = new String[3];

    /**
     * Create a new Excel export for the engine.
     * 
     * @param engine the report engine
     */
    XlsFormatHandler( Engine engine ) {
        Configuration configuration = FormulaErrorChecker.configuration;
        // fontNames is static, so every new handler overwrites the mapping for all instances.
        fontNames[0] = configuration.get( "fontmapping.xls.serif", "Times New Roman" );
        fontNames[1] = configuration.get( "fontmapping.xls.sansserif", "Arial" );
        fontNames[2] = configuration.get( "fontmapping.xls.monospaced", "Courier New" );
        detectCurrencyFormat();
        setEngine( engine );
        firstPass = true;
        elements = new ObjectList();
        reportAttributes = new PdfBuffer();
        columnPositions = new IntList();
        pendingSpans = new IntArrayList();
        columnStops = new IntList();
        columnStarts = new IntList();
        // Both break entries start at -1.
        setPageBreaks( new int[2] );
        pageBreaks2 = new int[2];
        for( int i = 0; i < pageBreaks2.length; i++ ) {
            pageBreaks2[i] = -1;
        }
    }

    /**
     * Create a new Excel export for a subreport of the given parent.
     */
    XlsFormatHandler( Report report ) {
        super( report );

        Configuration configuration = FormulaErrorChecker.configuration;
        fontNames[0] = configuration.get( "fontmapping.xls.serif", "Times New Roman" );
        fontNames[1] = configuration.get( "fontmapping.xls.sansserif", "Arial" );
        fontNames[2] = configuration.get( "fontmapping.xls.monospaced", "Courier New" );
    }

    @Override
    protected void collectSections() {
        bandLayout = FieldFormatter.createWithContext( this, new FormatOptions( false, true ) );

        setBuffering( true );
        setFormatLevel( 1 );
        borderAdornment = new BorderAdornment();
        maxRowIndex = ControlList.getPaperHeight();
        maxColumnIndex = ControlList.getPaperWidth();
        textBuffer2 = new StringBuffer();
        // The paper limit is disabled only during the first pass.
        if( firstPass ) {
            disablePaperLimit();
        }
        setShowSections( false );
        // Only the root report creates the workbook and lays out sheets. Subreport handlers get
        // the shared buffers from createChild instead.
        if( subreportId == 0 ) {
            workbook = new XlsWorkbook( this, 8 );
            currentSection2 = workbook.addExternalName( clearRenderers() );

            // create all pages and sheets
            layout = new XlsLayout( this );
            if( !ControlList.enabled ) {
                ControlList.disabledFlag = false;
            }
            layout.layout();
            // The layout is needed only during layout(), so it is released right after.
            layout = null;
            formatPattern.reset();
            sectionRows = new ObjectList();
            cells2 = new ObjectList();
            resetBuffers();
            positionMap2 = new IntObjectMap();
            readUserProperties();
            loadCellTruncate();
            // the report title is used as sheet name
            try {
                String reportTitle = getEngine().getReportTitle();
                if( reportTitle != null && reportTitle.trim().length() != 0 ) {
                    sheetName = stripInvalidChars( reportTitle );
                }
            } catch( Throwable t ) {
                if( BaseUtils.isDebugEnabled() ) {
                    BaseUtils.logDebug( (Object)"Report titel is not set" );
                    BaseUtils.printStackTrace( t );
                }
            }
        }
    }

    /**
     * Read the sheet settings for groups from the user properties of the report.
     */
    private void readUserProperties() {
        int groupCount = getGroupCount();
        if( groupCount < 1 ) {
            return;
        }
        try {
            Properties userProperties = getEngine().getUserProperties();
            if( userProperties != null ) {
                firstGroupAsSheets = "true".equals( userProperties.getProperty( "firstgroupassheets", "false" ) );
                String property = userProperties.getProperty( "grouplevel", "0" );
                try {
                    // On a parse failure groupLevel keeps its previous value.
                    groupLevel = Integer.parseInt( property );
                } catch( NumberFormatException nfe ) {
                    BaseUtils.logError( "xls export can't parse int : " + property );
                }
            } else {
                groupLevel = 0;
                firstGroupAsSheets = false;
            }
            if( groupLevel < 1 && firstGroupAsSheets == false ) {
                // no sub sheets
                return;
            }

            // When the first group becomes sheets it uses up one group level, so at most
            // groupCount - 1 further levels remain. With 3 groups, a level of 5 becomes 2.
            int maxLevel = firstGroupAsSheets ? groupCount - 1 : groupCount;
            if( groupLevel > maxLevel ) {
                groupLevel = maxLevel;
            }
            // autoFit is set from the clamped level before the cap to 7 below.
            if( groupLevel > 0 ) {
                autoFit = true;
            }
            // Levels are capped at 7.
            if( groupLevel >= 8 ) {
                groupLevel = 7;
            }
        } catch( Throwable e ) {
            BaseUtils.logError( "xls export : can't read user properties " + e.getMessage() );
        }
    }

    /**
     * Create a new excel report document for subreports which shares the buffers of this one.
     * 
     * @return the subreport handler
     */
    @Override
    Report createChild() {
        // The child writes into the same element list, workbook and string table buffers as this
        // handler, so all output ends up in one workbook.
        XlsFormatHandler child = new XlsFormatHandler( this );
        child.elements = elements;
        child.workbook = workbook;
        child.reportAttributes = reportAttributes;
        child.columnPositions = columnPositions;
        child.pendingSpans = pendingSpans;
        child.columnStops = columnStops;
        child.columnStarts = columnStarts;
        child.setRowLayout( rowLayout );
        child.currentIndexes = currentIndexes;
        child.setPageBreaks( pageBreaks2 );
        child.setElements( crossTabs );
        child.maxRowIndex = maxRowIndex;
        child.maxColumnIndex = maxColumnIndex;
        child.firstPass = firstPass;
        child.firstRow = firstRow;
        return child;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean isSubreportContext() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finishRun() throws ReportException {
        // Only the root handler assembles the file; subreports have nothing of their own to write.
        if( subreportId != 0 ) {
            return;
        }
        if( workbook == null ) {
            // no root report
            return;
        }

        // Pending rows must be flushed before the last page is written, or they would be missing
        // from it.
        if(imagesDirty ) {
            flushPendingRows( false );
        }
        int size = elements.size();

        // write the last page
        if(size > 0 || dataDrawn) {
            writeRows( size, true );
        }

        ObjectList list = new ObjectList();

        // The workbook record.
        PdfBuffer buffer = workbook.buildWorkbook();

        // now build up the final ole stream
        XlsTextEntry xlsTextEntry = new XlsTextEntry( "Root Entry",  null, 0, (short)5 ); //$NON-NLS-1$
        xlsTextEntry.sheetIndex = 1;
        list.addElement( xlsTextEntry );
        list.addElement( new XlsTextEntry( "Workbook",  buffer, 1, (short)2 ) ); //$NON-NLS-1$
        OleDocumentWriter oleWriter = new OleDocumentWriter( 1, list );
        buffer = oleWriter.getResult();
        writeBuffer( buffer, 0 );
    }

    /**
     * Flush the current page.
     * 
     * @param lastPage the flag of the page
     * @throws ReportException
     */
    @Override
    void flushPage( boolean lastPage ) throws ReportException {
        // Subreports write an empty buffer for each page. The root writes nothing per page,
        // because the whole workbook is produced in finishRun.
        if( subreportId != 0 ) {
            writeBuffer( new PdfBuffer(), currentPage );
            return;
        }
    }

    /**
     * Find the cell format for the number format on the global list or create a new one.
     * 
     * @param xfi the number format index
     * @return the xf index
     */
    private int findOrAddFormat( int xfi ) {
        int type = 0;
        int thickness = 0;
        int border = 32;
        int fill = 0;
        int bgcolor = 0;
        int color = 0;
        ObjectList formats = borderList();
        for( int i = 0; i < formats.size(); i++ ) {
            BorderFormat format = (BorderFormat)formats.elementAt( i );
            if( format.matchesCompact( type, thickness, border, xfi, fill, bgcolor, color ) ) {
                return i + 15;
            }
        }
        BorderFormat format = new BorderFormat( type, thickness, border, xfi );
        format.setPosition( fill, bgcolor, color );
        formats.addElement( format );
        return formats.size() - 1 + 15;
    }

    /**
     * Find the cell formats for a range of cells on the global list or create new ones.
     * 
     * @param cellCount the number of cells
     * @return the xf indexes of the cells
     */
    private int[] createXfIndexes( int borderColor, int borderWidth, int backgroundColor, int borderPosition, boolean redraw,
            boolean blank, boolean empty, int type, int thickness, int fillColor, int xfi, int alignment,
            int verticalAlignment, int overflow, int orientation, int cellCount ) {
        int color = workbook.getColorIndex( fillColor, true );
        if( color == 0 ) {
            color = 64;
        }
        // Shifts the color index into the second 7-bit field of the pattern word: color 10 gives
        // 1280.
        int backgroud2 = color << 7;
        if( borderPosition == 0 && backgroundColor == 6 ) {
            borderPosition = 3;
        }

        int border = BorderFormat.packStyle( borderPosition, borderColor, borderWidth, redraw );
        int[] indexes = new int[cellCount];
        
        // Per-cell border words: every cell gets the same base, then the first cell and the last
        // cell may get extra flags.
        int[] inits = new int[cellCount];
        int[]inits2 = new int[cellCount];
        int[]inits3 = new int[cellCount];
        for( int i = 0; i < cellCount; i++ ) {
            inits[i] = 0;
            inits2[i] = 0;
            inits3[i] = 0;
        }

        if( alignment != 0 && blank ) {
            for( int i = 0; i < cellCount; i++ ) {
                inits[i] = 256;
                inits3[i] = color;
            }
        }

        if( verticalAlignment != 0 && empty ) {
            for( int i = 0; i < cellCount; i++ ) {
                inits[i] |= 0x1000;
                inits3[i] |= backgroud2;
            }
        }

        // the first cell
        if( overflow != 0 ) {
            inits[0] |= 1;
            inits2[0] = color;
        }

        // the last cell
        if( orientation != 0 ) {
            inits[cellCount - 1] |= 0x10;
            inits2[cellCount - 1] |= backgroud2;
        }
        for( int k = 0; k < cellCount; k++ ) {
            ObjectList formats = borderList();
            int i = 0;
            for( ; i < formats.size(); i++ ) {
                BorderFormat format = (BorderFormat)formats.elementAt( i );
                if( format.matchesCompact( type, thickness, border, xfi, inits[k], inits2[k], inits3[k] ) ) {
                    // Position i in the shared format list maps to xf index i + 15, the same
                    // mapping as in findOrAddFormat.
                    indexes[k] = i + 15;
                    break;
                }
            }
            if( i >= formats.size() ) {
                BorderFormat paint = new BorderFormat( type, thickness, border, xfi );
                paint.setPosition( inits[k], inits2[k], inits3[k] );
                formats.addElement( paint );
                indexes[k] = formats.size() - 1 + 15;
            }
        }
        return indexes;
    }

    /**
     * Find the index of the requested font in the workbook.
     *
     * @param command to get the font attributes
     * @return the font index in the workbook
     */
    private int getFontIndex( AbstractFontElement command ) {
        int color = command.evaluateFontColor( this );
        int style = 0;
        String fontName = command.resolveFontName( this );
        int fontStyle = command.evaluateFontStyle( this );
        int size = command.evaluateFontSizeTwips( this );

        // Besides returning the index, this records fieldHeight from the font metrics and, when
        // fitting to page, pendingOffset.
        fontName = translateSheetName( fontName );
        FontMetricsBase fontMetrics = fontPool.createMetrics( fontName, fontStyle, size, false );
        fieldHeight = fontMetrics.getAscent() + fontMetrics.getDescent() + fontMetrics.getLeading();
        if( command.evaluateUnderline( this ) ) {
            style |= 0x0001;
        }
        boolean strikeout = command.evaluateStrikeout( this );
        int font = command.evaluateFontStyle( this );
        int height = command.evaluateFontSizeTwips( this );
        if( isFitToPage() ) {
            pendingOffset = command.getFontMetrics( this ).getHeight();
        }
        return getWorkbook().getFontIndex( color, fontName, style, strikeout, font, height );
    }

    /**
     * Find or create the XFRecord for the DataElement and its styling.
     * 
     * @param command which contains the formatting information
     * @param type the data type for the cell
     * @return xf index to the XFRecord for the element
     */
    private int getElementXfIndex( AbstractValueElement command, int type ) {
        int xfi = 0;
        switch( type ) {
        case 6:
            xfi = formatPattern.getNumeralLanguageIndex( this, command );
            break;
        // Type 8 and all types not listed use number format 0.
        case 8:
            xfi = 0x00;
            break;
        case 9:
        case 10:
        case 15:
            xfi = formatPattern.getFormatIndexFor( this, command, type );
            break;
        default:
            break;
        }
        
        return xfi;
    }

    static {
        initCellTruncate();
    }

    /**
     * Detect the currency format of the default locale.
     */
    private void detectCurrencyFormat() {
        try {
            DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getCurrencyInstance( defaultLocale );
            DecimalFormatSymbols dfs = decimalFormat.getDecimalFormatSymbols();

            currencySymbol = dfs.getCurrencySymbol();
            currencyFractionDigits = decimalFormat.getMaximumFractionDigits();
            char minusSign = dfs.getMinusSign();

            String negativePrefix = decimalFormat.getNegativePrefix();
            String negativeSuffix = decimalFormat.getNegativeSuffix();
            negativeStyle = 3;
            int currencyInPrefix = negativePrefix.indexOf( currencySymbol );
            int currencyInSuffix = negativeSuffix.indexOf( currencySymbol );
            int minusInPrefix = negativePrefix.indexOf( minusSign );
            int minusInSuffix = negativeSuffix.indexOf( minusSign );
            int parenInPrefix = negativePrefix.indexOf( '(' );
            int parenInSuffix = negativeSuffix.indexOf( ')' );

            // Classifies the locale's negative currency pattern. A prefix "-$" gives style 1, "$-"
            // style 0, "($" with suffix ")" style 1 and line width 3, and a suffix " -€" style 2.
            if( ( minusInPrefix == -1 && minusInSuffix == -1 ) ) {
                if( parenInPrefix != -1 && parenInSuffix != -1 ) {
                    if( currencyInPrefix != -1 ) {
                        negativeStyle = 1;
                    }
                    defaultLineWidth = 3;
                }
            } else if( currencyInPrefix != -1 ) {
                if( minusInPrefix != -1 ) {
                    if( currencyInPrefix < minusInPrefix ) {
                        negativeStyle = 0;
                    } else {
                        negativeStyle = 1;
                    }
                } else {
                    negativeStyle = 0;
                }
            } else {
                if( minusInPrefix != -1 ) {
                    // no currency symbol in prefix
                    if( currencyInSuffix > 0 ) {
                        // This static flag is shared by all instances and is never reset here once
                        // set.
                        negativeParenthesesUsed = true;
                    }
                } else {
                    if( minusInSuffix < currencyInSuffix ) {
                        negativeStyle = 2;
                        // The flag is set only when at least one character separates minus and
                        // currency symbol, e.g. suffix "- €".
                        if( currencyInSuffix > minusInSuffix + 1 ) {
                            negativeParenthesesUsed = true;
                        }
                        defaultLineWidth = 2;
                    }
                }
            }
        } catch( Throwable cce ) {
            if( BaseUtils.isDebugEnabled() ) {
                BaseUtils.logDebug( (Object)"xls export: cannot cast in decimal format" );
            }
        }
    }

    @Override
    int layoutText( Text command, int endXPosition ) throws com.inet.report.permissions.PathPermissionException {
        prepareText( command );

        inField = false;
        inTextBlock = true;
        return layoutElement( command, endXPosition, 0, true );
    }

    private void writeEmptyStringTable() {
        // Starts the string table with its record id, a zero length to be patched later, and zero
        // total and unique counts that writeSstRecord fills in at the end.
        reportAttributes.writeShort( 0xfc );
        reportAttributes.writeShort( 0 );
        reportAttributes.writeInt( 0 );
        reportAttributes.writeInt( 0 );
    }

    /**
     * Adds the shared string table and the record with the offsets of its strings to the given stream.
     * The CONTINUE records are added if necessary.
     * 
     * @param b the current binary stream to be continued
     */
    void writeSstRecord( PdfBuffer b ) {
        if( reportAttributes.size() == 0 ) {
            return;
        }
        buildGroupArray();
        int columnSize = columnStops.size();
        // Fills the total count (all calls, repeats included) and the unique count into the two
        // int placeholders written by writeEmptyStringTable at offsets 4 and 8.
        reportAttributes.writeValue( blockCount, 4 );
        int size = columnPositions.size();
        reportAttributes.writeValue( size, 8 );

        // Positions in the string table are relative to its own buffer. Adding the stream size
        // from before the append turns them into stream positions.
        int locStart2 = b.size();
        reportAttributes.append( b );
        size = columnSize;
        // The first lookup record holds 1027 entries of 8 bytes plus the 2-byte bucket size: 1027
        // * 8 + 2 = 8218 bytes. Each CONTINUE holds up to 1028 entries, exactly 8224 bytes.
        int blocks = Math.min( 1027, size );
        b.writeShort( 0xff );
        b.writeShort( blocks * 8 + 2 );
        b.writeShort( 8 );
        int offset = 0;
        // now the extension offsets for faster retrieval
        while( size > 0 ) {
            for( int i = offset; i < offset + blocks; i++ ) {
                int stringOffset = columnStops.elementAt( i );
                // Offset of the string inside its record part, written together with the absolute
                // stream position.
                int len = stringOffset - columnStarts.elementAt( i );
                // The offset must lie after the start of its record part. Otherwise an error is
                // logged and no further entries are written.
                if( len <= 0 ) {
                    BaseUtils.logError( "XLS : offset loc<=0" ); //$NON-NLS-1$
                    return;
                }

                b.writeInt( stringOffset + locStart2 );//stream offset
                b.writeShort( len );
                b.writeShort( 0 );
            }
            if( blocks < size ) {
                // the remaining offsets go to a CONTINUE record
                size -= blocks;
                offset += blocks;
                blocks = Math.min( 1028, size );
                b.writeShort( 0x3C );
                b.writeShort( blocks * 8 );
                continue;
            }
            break;
        }
    }

    /**
     * Add a new string representing text and its fonts to the string table. If the string (or its hascode) already exists, its index is returned.
     * 
     * @param texts the texts of the cell, split into groups where a different font format is used
     * @param fontIndexes the indexes to the different fonts
     * @param numeric true to store the characters with 16 bit in any case
     * @return the index of the string in the string table
     */
    private int addStringTableEntry( StringList texts, IntList fontIndexes, boolean numeric ) {
        // Subreports share one string table; each entry goes to the root handler so indexes are
        // the same in all sheets.
        if( subreportId != 0 ) {
            XlsFormatHandler parent = (XlsFormatHandler)getParent();
            return parent.addStringTableEntry( texts, fontIndexes, numeric );
        }
        int hashCode = 0;
        int size = -1;
        int blocks = texts.size();
        int formatSize = fontIndexes == null ? 0 : fontIndexes.size();
        // There must be exactly one more text part than font indexes. On mismatch both are cut to
        // the smaller consistent count instead of failing.
        if( blocks != formatSize + 1 ) {
            BaseUtils.logError( "excel export: fonts count: " + formatSize + ";  texts count: " + blocks );
            blocks = Math.min( blocks, formatSize + 1 );
            formatSize = blocks - 1;
        }
        // At most 127 text parts are kept (126 runs). Longer lists are truncated in place, so the
        // caller's lists change.
        if( texts.size() > 127 ) {
            // the number of different format runs is limited to 127
            blocks = 127;
            texts.setSize( blocks );
            formatSize = 126;
            if( fontIndexes != null ) {
                fontIndexes.setSize( formatSize );
            }
        }
        normalizeLineBreaks( texts );
        boolean isWide = numeric;

        // calculate the hash code
        if( formulaBuffer == null ) {
            formulaBuffer = new StringBuffer();
        } else {
            formulaBuffer.setLength( 0 );
        }
        for( int i = 0; i < blocks; i++ ) {
            String s = texts.elementAt( i );
            formulaBuffer.append( s );
        }
        hashCode = formulaBuffer.toString().hashCode();
        // Counts every request, including ones answered by an existing entry, because the table
        // header needs the total as well as the unique count.
        blockCount++;
        int currentIndex = 0;
        if( reportAttributes.size() == 0 ) {
            writeEmptyStringTable();
        } else {
            // A repeat is found only by equal hash code and equal font runs; the existing index is
            // returned and nothing is written.
            size = findStringIndex( hashCode, fontIndexes );
            if( size != -1 ) {
                return size; // reference string
            }
        }
        int i = 0;
        for( ; i < blocks && isWide == false; i++ ) {
            isWide = hasWideChar( texts.elementAt( i ) );
        }
        // Flags byte: 8 marks rich text with runs, 1 marks 16-bit characters. A single plain part
        // with wide characters gives 1.
        int strPos = blocks > 1 ? 8 : 0;
        if( isWide ) {
            strPos++;
        }
        int len = formulaBuffer.length();
        int offset = 0;
        do {
            int hl = 3;
            if( offset == 0 ) {
                // len/runCount/flags
                hl += 2;
                if( formatSize > 0 ) {
                    hl += 2; // run count
                }
            }
            // Bytes already written into the current record part, excluding its 4-byte header;
            // columnLimit is where that part's header starts. If the 5 or 7 header bytes of a new
            // string (3 on a continuation) no longer fit into the 8224-byte part, a CONTINUE
            // record is opened first, so length, flags and run count stay together.
            colIndex = reportAttributes.size() - columnLimit - 4;
            int rest = ( MAX_CONTINUE1 - colIndex );
            if( hl > rest ) {
                // start a CONTINUE record
                startContinueRecord();
            }
            if( offset == 0 ) {
                size = columnPositions.size();
                // remember the position of every eighth string
                if( size % 8 == 0 ) {
                    columnStops.addElement( reportAttributes.size() );
                    columnStarts.addElement( columnLimit );
                }
                reportAttributes.writeShort( len );
                reportAttributes.write( strPos );
                // An empty string consists only of its length and flags. The run loop below then
                // writes nothing, because formatSize must be 0 with a single part.
                if( len == 0 ) {
                    break;
                }
                if( formatSize > 0 ) {
                    reportAttributes.writeShort( formatSize );
                }
            } else {
                reportAttributes.write( strPos & 0x01 ); // 16 bit flag
            }
            colIndex = reportAttributes.size() - columnLimit - 4;
            rest = MAX_CONTINUE1 - colIndex;
            // Wide strings take two bytes per character, so only half the free bytes count. With
            // 100 bytes left, 50 wide characters are written, and the rest continues after a fresh
            // flags byte in the next CONTINUE record.
            int wantedSize = isWide ? rest / 2 : rest;
            int hl2 = Math.min( len, wantedSize );
            // writing the string
            writeChars( reportAttributes, formulaBuffer, currentIndex, hl2, isWide );
            currentIndex += hl2;
            len -= hl2;
            offset += hl2;
        } while( len > 0 );
        currentIndex = 0;
        len = 0;
        int rest = formatSize;
        do {
            colIndex = ( reportAttributes.size() - columnLimit ) - 4;
            rest = MAX_CONTINUE1 - colIndex;
            // Each format run takes 4 bytes (end position of the text part, then font index), so
            // with 10 free bytes only 2 runs fit here and the others move to a CONTINUE record.
            int l1 = Math.min( formatSize, rest / 4 );
            for( int i2 = 0; i2 < l1; i2++ ) {
                // A run starts where the preceding text part ends, so the first part keeps the
                // cell font. For texts "ab","cd" and fonts [5], one run is written: position 2,
                // font 5.
                currentIndex += texts.elementAt( i2 + len ).length();
                reportAttributes.writeShort( currentIndex );
                reportAttributes.writeShort( fontIndexes.elementAt( i2 + len ) );
            }
            colIndex = ( reportAttributes.size() - columnLimit ) - 4;

            formatSize -= l1;
            if( formatSize > 0 ) {
                startContinueRecord();
            }
            len += l1;
        } while( formatSize > 0 );
        columnPositions.addElement( hashCode );
        // Empty run lists are stored as null so findStringIndex can match them against a null
        // argument.
        if( fontIndexes == null || fontIndexes.size() == 0 ) {
            pendingSpans.addElement( null );
        } else {
            pendingSpans.addElement( fontIndexes.toArray() );
        }
        colIndex = ( reportAttributes.size() - columnLimit ) - 4;
        // Index of the new entry, i.e. the unique count before this string was added.
        return size;
    }

    /**
     * Write the size of the current record part and start a CONTINUE record.
     */
    private void startContinueRecord() {
        // Patches the length field of the part just finished (2 bytes after its id) with its
        // payload size. The new CONTINUE header gets a length of MAX_CONTINUE1 and becomes the
        // current part.
        reportAttributes.writeAt( colIndex, columnLimit + 2 );
        columnLimit = reportAttributes.size();
        reportAttributes.writeShort( 0x3c ); // continue
        reportAttributes.writeShort( MAX_CONTINUE1 );
        colIndex = 0;
    }

    /**
     * Return the index of an equal string with equal font runs or -1.
     */
    private int findStringIndex( int hashCode, IntList spans ) {
        for( int i = 0; i < columnPositions.size(); i++ ) {
            if( hashCode == columnPositions.elementAt( i ) ) {
                int[] a = pendingSpans.elementAt( i );
                // A null run list only matches a stored null; a non-null list must agree in length
                // and in every font index.
                if( spans == null ) {
                    if( a == null ) {
                        return i;
                    }
                } else if( a != null && spans.size() == a.length ) {
                    int n = 0;
                    for( ; n < a.length && spans.elementAt( n ) == a[n]; n++ ) {
                    }
                    // equal strings and compatible formats
                    if( n == a.length ) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    private void writeChars( PdfBuffer buffer, StringBuffer runs, int offset, int len, boolean isWide ) {
        for( int i = offset; i < offset + len; i++ ) {
            char c = runs.charAt( i );
            if( isWide ) {
                buffer.writeShort( (short)c );
            } else {
                // One byte per character; used only when no text part contains a wide character
                // and the caller did not request 16 bit.
                buffer.write( c );
            }
        }
    }
}
