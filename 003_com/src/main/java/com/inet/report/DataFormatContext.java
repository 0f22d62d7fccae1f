/*
 * Exports report field values as text rows, either delimited and quoted or as fixed-width columns,
 * collected into one output buffer and handed to writePageData when the report finishes.
 * onReportStart reads the user properties (delimiter, quotechar, columnnames, colswidth,
 * encoding), sets up the encoder and, through SectionCollector, the sections, the column cells and
 * the column names, then writes any header text and the column-name row. While bands are laid out,
 * savePreviousFlags follows the data cursor row and decides when the pending record is written,
 * and layoutFieldElement fills each column once per row. Only the root renderer (id 0) produces
 * output; sub-renderers write empty page data.
 */
package com.inet.report;

import com.inet.lib.list.CharEncoding;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.renderer.base.RenderBand;
import com.inet.report.renderer.base.RenderMark;
import com.inet.report.renderer.csv.ColumnData;
import com.inet.report.renderer.csv.ColumnInfo;
import com.inet.report.renderer.csv.SectionCollector;
import com.inet.report.util.BinaryWriter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DataFormatContext extends ReportRenderer
{
    /**
     * Automatic generated serialVersionUID
     */
    static final long serialVersionUID = 271649612102L;

    private static final boolean SEARCH_NOT_EMPTY_ELEMENT = true;

    private static final String DEFAULT_CODE_PAGE = "Cp1252";

    final private static char WHITE_SPACE = ' '; //signs replacing cr and lf

    /**
     * Every output row ends with CARRIAGE_RETURN followed by NEW_LINE, that is CR LF.
     */
    final private static byte NEW_LINE = 0x0a;

    private static final byte CARRIAGE_RETURN = 0x0d;

    /**
     * Marks "no width" in columnWidths and for writeCell; a negative or unparsable colswidth entry
     * also becomes this value.
     */
    private static final int VALUE_NOT_DEFINED = -1;

    /**
     * If the setting 'columnnames' is contained in UserProperties, then the
     * column names will be exported or not, depending on the value of this key.
     */
    private static final String COLUMN_NAMES = "columnnames";

    /**
     * Created in initLayout only while writeColumnNames is true and filled by SectionCollector;
     * null means no column-name row is written.
     */
    private List<String> columnNames;

    /**
     * When non-null the whole export is fixed-width: writeCell then writes no quotes and no
     * delimiters, and pads or truncates values to their width.
     */
    private List<Integer> columnWidths;

    /**
     * Widths gathered by SectionCollector; created only in fixed-width mode and merged into the
     * undefined entries of columnWidths.
     */
    private List<Integer> fieldWidths;

    /**
     * One ColumnData per output column, indexed by ColumnInfo.getIndex(); each remembers the row
     * its value was last filled for, so a column is filled at most once per row.
     */
    private List<ColumnData> cells = new ArrayList<ColumnData>();

    /**
     * Data cursor row of the record being collected; 0 means no record has been collected yet, so
     * savePreviousFlags writes nothing.
     */
    private int currentRow;

    /**
     * True while the current band belongs to a collected section; layoutFieldElement ignores
     * fields while it is false.
     */
    private boolean inSection;

    /**
     * Section index of the previous band; a new row whose first band has an index not greater than
     * this one ends the pending record.
     */
    private int lastSectionIndex = -1;

    private final static boolean ADJUST_FIELD_NAME_WIDTHS = true;

    /**
     * Set by onBeginPage; onReportStart then writes ConfigurationState's header text as a separate
     * row.
     */
    private boolean headerRequested = false;

    private char quoteChar = 0x22;

    private boolean quoteEnabled = true;

    private char delimiter = ',';

    /**
     * Holds the whole document; it is passed to writePageData once in onReportFinish and set to
     * null afterwards.
     */
    private BinaryWriter outputBuffer = new BinaryWriter();

    /**
     * Bytes of one row; flushRow or writeRecord moves them into outputBuffer.
     */
    private BinaryWriter rowBuffer = new BinaryWriter();

    /**
     * flushRow drops a row unless some cell wrote non-empty text since the last flush.
     */
    private boolean rowHasData;

    private boolean writeColumnNames = true;

    private transient CharEncoding encoder;

    /**
     * Sections found by SectionCollector; a section's position in this list is the index used by
     * savePreviousFlags.
     */
    private List<Section> sections;

    /**
     * Used by createSubRenderer for sub-renderers, which have a non-zero id and so produce no
     * rows.
     */
    private DataFormatContext( ReportRenderer parent )
    {
        super( parent );
    }

    public DataFormatContext( Engine engine )
    {
        setEngine( engine );
    }

    /**
     * Creates the lists that SectionCollector fills; fieldWidths stays null in delimited mode, so
     * the collector then gets null for it.
     */
    private void initLayout()
    {
        if( writeColumnNames )
        {
            columnNames = new ArrayList<String>();
        }

        if( columnWidths != null )
        {
            fieldWidths = new ArrayList<Integer>();
        }

        SectionCollector collector = new SectionCollector( this, cells, getRowSource(), fieldWidths, columnNames );
        collector.collectSections();
        sections = collector.getSections();

        if( columnWidths != null )
        {
            // Undefined entries of columnWidths take the collected field widths, and columns
            // beyond the configured ones are appended.
            if( fieldWidths != null )
            {
                // merge widths
                mergeWidths( columnWidths, fieldWidths );
            }
        }
    }

    /**
     * Decides record boundaries. With sections A (index 0) and B (index 1), a band of A on a later
     * cursor row compares 0 <= 1, so the record collected for the earlier row is written before
     * collection moves on.
     */
    @Override
    protected void savePreviousFlags( RenderBand part, int partLevel )
    {
        super.savePreviousFlags( part, partLevel );

        Section section = part.getSection();
        int sectionIndex = sectionIndex( section );
        if( sectionIndex == -1 )
        {
            inSection = false;
            return;
        }

        DataCursor dataCursor = getDataCursor();
        int rowIndex = dataCursor.getCurrentRowIndex();
        if( rowIndex > currentRow )
        {
            // If the new row continues with a later section, nothing is written and the record
            // keeps collecting under the new row index.
            if( currentRow != 0 && sectionIndex <= lastSectionIndex )
            {
                writeRecord();
            }
            currentRow = rowIndex;
            // The row buffer is cleared whenever the row changes, whether or not a record was
            // written.
            rowBuffer.reset();
        }
        inSection = true;
        lastSectionIndex = sectionIndex;
    }

    @Override
    protected void renderPartLayout( RenderBand part, int level, int levelCount )
    {
    }

    @Override
    protected void onPartLaidOut( RenderBand part, int level )
    {
    }

    /**
     * Returns -1 while sections are not yet collected or when the band's section is not one of
     * them.
     */
    private int sectionIndex( Section section )
    {
        if( sections == null )
        {
            return -1;
        }
        return sections.indexOf( section );
    }

    /**
     * Order matters: properties are read before the widths are checked and the layout is built,
     * and the header rows are written only after initLayout has gathered the column names.
     */
    @Override
    protected void onReportStart() throws ReportException
    {
        setPageCountKnown( true );
        setPageOffset( 1 );
        setUnlimitedPaper();
        // Encoder and layout are set up only by the root renderer.
        if( id == 0 )
        {
            initEncoder();
        }
        try
        {
            if( getEngine().getUserProperties() != null )
            {
                String delimiterProperty = getEngine().getUserProperties().getProperty( "delimiter" );
                if( delimiterProperty != null )
                {
                    if( delimiterProperty.length() != 0 )
                    {
                        setDelimiter( delimiterProperty.charAt( 0 ) );
                    }
                    else
                    {
                        // An empty delimiter property gives a space as delimiter.
                        setDelimiter( ' ' );
                    }
                }

                String quotecharProperty = getEngine().getUserProperties().getProperty( "quotechar" );
                if( quotecharProperty != null )
                {
                    if( quotecharProperty.length() != 0 )
                    {
                        setQuoteChar( quotecharProperty.charAt( 0 ) );
                    }
                    else
                    {
                        // An empty quotechar property turns quoting off completely, including the
                        // doubling of quotes in writeEscaped.
                        quoteEnabled = false;
                    }
                }

                String columnNames = getEngine().getUserProperties().getProperty( COLUMN_NAMES );
                // Only the exact value "false" turns off the column-name row.
                if( "false".equals( columnNames ) )
                {
                    writeColumnNames = false;
                }

                String colswidth = getEngine().getUserProperties().getProperty( "colswidth" );
                if( colswidth != null )
                {
                    // Each comma-separated entry is one column; for example "10, ,x,-3" gives [10,
                    // -1, -1, -1], with errors logged for x and -3.
                    String[] widths = colswidth.split( "," );
                    int count = widths.length;
                    columnWidths = new ArrayList<Integer>( count );
                    for( int i = 0; i < count; i++ )
                    {
                        String cs = widths[i].trim();
                        if( cs.length() == 0 )
                        {
                            columnWidths.add( VALUE_NOT_DEFINED );
                        }
                        else
                        {
                            try
                            {
                                int width = Integer.parseInt( cs );
                                if( width < 0 )
                                {
                                    if( BaseUtils.isError() )
                                    {
                                        BaseUtils.error( "data export: default width can not be negative: " + width );
                                    }
                                    width = VALUE_NOT_DEFINED;
                                }
                                columnWidths.add( width );
                            }
                            catch( NumberFormatException e )
                            {
                                if( BaseUtils.isError() )
                                {
                                    BaseUtils.error( "csv export: default width can not be determined: " + e.getMessage() );
                                }
                                columnWidths.add( VALUE_NOT_DEFINED );
                            }
                        }
                    }
                }
            }
            else
            {
                BaseUtils.warning( "data export: user properties has not been set" );
            }
        }
        catch( Throwable e )
        {
            BaseUtils.warning( "data export properties could not set" );
            BaseUtils.printStackTrace( e );
        }

        if( columnWidths != null )
        {
            // The List<Integer> is copied into a plain int array for CsvExport.validateWidths.
            int[] widths = new int[columnWidths.size()];
            for( int i = 0; i < columnWidths.size(); i++ )
            {
                widths[i] = columnWidths.get( i ).intValue();
            }
            CsvExport.validateWidths( widths );
        }

        if( id == 0 )
        {
            initLayout();
        }
        if( headerRequested )
        {
            writeCell( rowBuffer, ConfigurationState.getHeaderText(), VALUE_NOT_DEFINED );
            flushRow();
        }
        if( writeColumnNames )
        {
            writeHeaderRow();
        }
    }

    @Override
    protected void onRenderStart() throws ReportException
    {
    }

    private void setUnlimitedPaper() throws ReportException
    {
        getReportProperties().setPaperWidth( Integer.MAX_VALUE );
        getReportProperties().setPaperHeight( Integer.MAX_VALUE );
    }

    @Override
    protected boolean isLayoutFixed()
    {
        return true;
    }

    @Override
    public boolean hasGroupTree()
    {
        return false;
    }

    @Override
    protected boolean evaluateValueElement( AbstractValueElement field )
    {
        return true;
    }

    @Override
    protected void renderWatermark( BinaryWriter buffer )
    {
    }

    @Override
    protected int layoutCrossTab( CrossTab elem, int width )
    {
        return 0;
    }

    /**
     * Writes one cell per collected column name; a null name becomes an empty cell, so the column
     * count is kept. Dots become underscores, for example "Orders.Id" becomes "Orders_Id".
     */
    private void writeHeaderRow()
    {
        if( columnNames == null )
        {
            return;
        }
        for( int i = 0; i < columnNames.size(); i++ )
        {
            String value = columnNames.get( i );
            if( value == null )
            {
                value = "";
            }
            else
            {
                rowHasData = true;
            }
            int width;
            if( columnWidths != null )
            {
                // Type 11 is not listed in widthForType, so a column without a configured width
                // gets 8.
                width = columnWidth( i, 11 );
            }
            else
            {
                width = VALUE_NOT_DEFINED;
            }
            writeCell( rowBuffer, value.replace( '.', '_' ), width );
        }
        flushRow();
    }

    /**
     * In delimited mode a non-empty value is wrapped in quoteChar when quoting is on, and the
     * delimiter is always appended, even after an empty value; trimTrailingDelimiter later removes
     * the last one. In fixed-width mode a value with width 5 becomes "abcde" from "abcdefg" or "ab
     * " from "ab".
     */
    private void writeCell( BinaryWriter buffer, String s, int width )
    {
        if( columnWidths != null && width != VALUE_NOT_DEFINED )
        {
            s = padOrTruncate( s, width );
        }
        if( s != null && s.length() != 0 )
        {
            if( quoteEnabled && columnWidths == null )
            {
                buffer.write( quoteChar );
            }
            writeEscaped( buffer, s );
            if( quoteEnabled && columnWidths == null )
            {
                buffer.write( quoteChar );
            }
            rowHasData = true;
        }
        if( columnWidths == null )
        {
            buffer.write( delimiter );
        }
    }

    /**
     * CR and LF become single spaces so a value never breaks the row; every other character goes
     * through the encoder.
     */
    private void writeEscaped( BinaryWriter buffer, String s )
    {
        if( s == null )
        {
            return;
        }
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            switch( c )
            {
                case '\r':
                case '\n':
                {
                    buffer.write( WHITE_SPACE );
                    break;
                }
                // Falls through to default. In delimited output a double quote and the quote
                // character are written twice: a"b becomes a""b.
                case '\"':
                {
                }
                default:
                {
                    // Characters with code 0 are dropped.
                    if( c > 0 )
                    {
                        if( ( c == quoteChar || c == '\"' ) && columnWidths == null )
                        {
                            buffer.write( encoder.get( c ) );
                        }
                        buffer.write( encoder.get( c ) );
                    }
                    break;
                }
            }
        }
    }

    /**
     * Encoding falls back from the 'encoding' user property to the file.encoding system property
     * and then to Cp1252; if even Cp1252 is unsupported, an IllegalArgumentException is thrown. It
     * returns at once if an encoder already exists.
     */
    private void initEncoder()
    {
        if( encoder != null )
        {
            return;
        }
        Properties props = null;
        try
        {
            props = getEngine().getUserProperties();
        }
        catch( ReportException ex )
        {
            // nothing to do
        }

        String defaultEnc = System.getProperty( "file.encoding" );
        String encoding = defaultEnc;
        if( props != null )
        {
            encoding = props.getProperty( "encoding", defaultEnc );
        }
        try
        {
            encoder = new CharEncoding( encoding );
        }
        catch( UnsupportedEncodingException ex )
        {
            BaseUtils.error( "csv export: code page is not supported: " + encoding );
            try
            {
                encoder = new CharEncoding( defaultEnc );
            }
            catch( UnsupportedEncodingException ex1 )
            {
                BaseUtils.error( "csv export: code page is not supported: " + defaultEnc );
                try
                {
                    encoder = new CharEncoding( DEFAULT_CODE_PAGE );
                }
                catch( UnsupportedEncodingException ex2 )
                {
                    throw new IllegalArgumentException( "default code page " + DEFAULT_CODE_PAGE + " id not supported" );
                }
            }
        }
        if( BaseUtils.isInfo() )
        {
            BaseUtils.info( "csv export: code page = " + encoding );
        }
    }

    /**
     * Moves the data cursor back to currentRow so formulas read the record's own row, fills any
     * column not yet filled for that row, writes the cells in column order and then restores the
     * cursor position. In fixed-width mode columnWidths is read by column index, so it needs an
     * entry for every cell.
     */
    private void writeRecord()
    {
        rowBuffer.reset();
        DataCursor dataCursor = getDataCursor();
        int currentCursorRow = dataCursor.getCurrentRowIndex();
        dataCursor.setCurrentRow( currentRow );
        inSection = true;
        for( int i = 0; i < cells.size(); i++ )
        {
            ColumnData column = cells.get( i );
            fillRow( column );
        }
        for( int i = 0; i < cells.size(); i++ )
        {
            ColumnData column = cells.get( i );
            int colWidth = VALUE_NOT_DEFINED;
            if( columnWidths != null )
            {
                colWidth = columnWidths.get( i ).intValue();
            }
            String value = column.getValue();

            writeCell( rowBuffer, value, colWidth );

        }
        // Unlike flushRow, a record row is written even if every cell was empty.
        trimTrailingDelimiter( rowBuffer );
        rowBuffer.writeTo( outputBuffer );
        outputBuffer.write( CARRIAGE_RETURN );
        outputBuffer.write( NEW_LINE );
        dataCursor.setCurrentRow( currentCursorRow );
    }

    /**
     *  We have to trim the delimiter only if it is entered as last sign of 
     *  the recod buffer, like "abc,def,", ",". abc;def;,,
     * @param buffer 
     */
    private void trimTrailingDelimiter( BinaryWriter buffer )
    {
        if( buffer == null )
        {
            return;
        }
        if( buffer.size() != 0 )
        {
            byte[] buff = buffer.getBuffer();
            int length = buffer.size() - 1;
            // The last byte is compared with the delimiter, and at most one is removed: "abc,def,"
            // becomes "abc,def".
            if( buff[length] == delimiter )
            {
                buffer.setLength( length );
            }
        }
    }

    /**
     * Returns height 0 in every case; its only effect is filling the field's column the first time
     * it is met in the current row, and only for the root renderer inside a collected section.
     */
    @Override
    protected int layoutFieldElement( FieldElement field, int width )
    {
        if( id > 0 )
        {
            return 0;
        }
        if( !inSection )
        {
            return 0;
        }
        ColumnInfo info = (ColumnInfo)field.getCustomData();
        // Repeated columns are skipped here.
        if( info.isRepeated() )
        {
            return 0;
        }
        int columnIndex = info.getIndex();
        ColumnData column = cells.get( columnIndex );
        int colRow = column.getRow();
        if( colRow == currentRow )
        {
            return 0;
        }
        fillRow( column );
        return 0;
    }

    /**
     * The cursor value goes through the manual format formula; a String result is used as is,
     * other results are formatted by the field, and cross-tab fields use their text. Any failure
     * puts the exception message into the cell and the engine's error message.
     */
    private void fillCell( FieldElement field, ColumnData element )
    {
        String value = null;
        Object returnObj = null;
        Object obj = null;
        try
        {
            Field fieldDefinition = field.field;
            if( !field.inCrossTab )
            {
                Object fieldValue = getDataCursor().getFieldValue( false, fieldDefinition );
                returnObj = FormulaEvaluator.evaluateObjectStrict( field.getManualFormatFormula(), fieldValue, field.field );
                if( returnObj == null )
                {
                    value = null;
                }
                else if( returnObj instanceof String )
                {
                    value = (String)returnObj;
                }
                else
                {
                    value = field.formatValue( this, returnObj );
                }
            }
            else
            {
                value = field.text;
            }
        }
        catch( Throwable e )
        {
            BaseUtils.printStackTrace( e );
            // A null message becomes the text "null".
            value = String.valueOf( e.getMessage() );
            getEngine().setErrorMsg( value );
        }
        element.setValue( value );
        element.setRow( currentRow );
    }

    @Override
    public ReportRenderer createSubRenderer()
    {
        return new DataFormatContext( this );
    }

    /**
     * Output is not written per page: the root writes everything in onReportFinish, and
     * sub-renderers write an empty buffer at currentY.
     */
    @Override
    protected void writePage( boolean first ) throws ReportException
    {
        // one page for all pages... write at last
        if( id == 0 )
        {
            return;
        }
        writePageData( new BinaryWriter(), currentY );
    }

    /**
     * The last pending record is written here. Output with no bytes still gets one CR LF. Since
     * outputBuffer is then null, no writes may follow this call.
     */
    @Override
    protected void onReportFinish() throws ReportException
    {
        if( id != 0 )
        {
            return;
        }
        writeRecord();

        if( outputBuffer.size() == 0 )
        {
            outputBuffer.write( CARRIAGE_RETURN );
            outputBuffer.write( NEW_LINE );
        }
        writePageData( outputBuffer, 0 );

        //remove the strong reference
        outputBuffer = null;
    }

    @Override
    protected void drawSubreportPage( ReportRenderer subRenderer, Subreport subreport, int subreportIndex, boolean first, byte[] pageData )
    {
    }

    @Override
    protected int layoutDatabasePicture( DatabasePicture element )
    {
        return 0;
    }

    @Override
    protected void drawElementSegment( int x, int y, int width, int height, Element elem, boolean upperTop )
    {
    }

    @Override
    protected int layoutText( Text text, int width )
    {
        return 0;
    }

    @Override
    protected void drawLineSegment( int x, int y, int width, int height, Line element, boolean top )
    {
    }

    @Override
    protected int layoutPicture( Picture pic )
    {
        return 0;
    }

    @Override
    protected int layoutGenericElement( Element e )
    {
        return 0;
    }

    /**
     * Stores the beanBuffer length at the time a transaction was saved.
     */
    static class CsvState extends RenderMark
    {
        /**
         * Automatic generated serialVersionUID
         */
        static final long serialVersionUID = 271649332102L;

        private int savedLength;
    }

    @Override
    protected RenderMark createRenderState()
    {
        return new CsvState();
    }

    @Override
    protected void afterSaveTransaction( RenderMark state )
    {
        ( (CsvState)state ).savedLength = beanBuffer.size();
    }

    /**
     * Restoring can only shorten beanBuffer to the saved length; a buffer already shorter than
     * that cannot be restored and raises a RuntimeException.
     */
    @Override
    protected void afterRestoreTransaction( RenderMark state )
    {
        CsvState csvState = (CsvState)state;
        if( csvState.savedLength > beanBuffer.size() )
        {
            // cannot fill the data later in the document
            throw new RuntimeException( "restore impossible, data lost" );
        }
        beanBuffer.setLength( csvState.savedLength );
    }

    @Override
    protected boolean canRestore()
    {
        return false;
    }

    private void setDelimiter( char delimiter )
    {
        this.delimiter = delimiter;
    }

    private void setQuoteChar( char quoteChar )
    {
        this.quoteChar = quoteChar;
    }

    @Override
    protected void onBeginPage( BinaryWriter out )
    {
        headerRequested = true;
    }

    @Override
    public void paintLayoutBox( LayoutChunk layoutBox, int x, int y, int col )
    {
    }

    /**
     * Undefined or null target entries take the source width, and extra source entries are
     * appended; for example [10, -1] merged with [5, 7, 9] gives [10, 7, 9].
     */
    private void mergeWidths( List<Integer> mergeTo, List<Integer> mergeFrom )
    {
        int mergeCount = Math.min( mergeTo.size(), mergeFrom.size() );
        for( int i = 0; i < mergeCount; i++ )
        {
            Integer width = mergeFrom.get( i );
            if( mergeTo.get( i ) == null || mergeTo.get( i ).intValue() == VALUE_NOT_DEFINED )
            {
                mergeTo.set( i, width );
            }
        }

        for( int i = mergeCount; i < mergeFrom.size(); i++ )
        {
            mergeTo.add( mergeFrom.get( i ) );
        }
    }

    /**
     * A configured width wins; otherwise the default for defaultType from widthForType is used.
     */
    private int columnWidth( int index, int defaultType )
    {
        if( index < columnWidths.size() )
        {
            int width = columnWidths.get( index ).intValue();
            if( width != VALUE_NOT_DEFINED )
            {
                return width;
            }
        }
        return widthForType( defaultType );
    }

    /**
     * A null value with a positive width gives only spaces; with width 0 it stays null, and a
     * value of exactly width characters is returned unchanged.
     */
    private String padOrTruncate( String value, int width )
    {
        StringBuilder s;
        int strLen = 0;
        if( value != null )
        {
            strLen = value.length();
        }
        if( width > strLen )
        {
            if( value != null )
            {
                s = new StringBuilder( value );
            }
            else
            {
                s = new StringBuilder();
            }
            for( int i = 0; i < width - strLen; i++ )
            {
                s.append( ' ' );
            }
            value = s.toString();
        }
        else if( width < strLen )
        {
            value = value.substring( 0, width );
        }
        return value;
    }

    /**
     * Rows with nothing written, or only empty cells, are dropped; rowHasData is reset in either
     * case.
     */
    private void flushRow()
    {
        if( rowBuffer != null && rowBuffer.size() > 0 && rowHasData )
        {
            trimTrailingDelimiter( rowBuffer );
            rowBuffer.writeTo( outputBuffer );
            rowBuffer.setLength( 0 );
            outputBuffer.write( CARRIAGE_RETURN );
            outputBuffer.write( NEW_LINE );
        }
        rowHasData = false;
    }

    /**
     * Return default column width for the given field type.
     *
     * @param type type
     * @return default column width
     */
    public static int widthForType( int type )
    {
        switch( type )
        {
            case 6:
                return 10;
            case 7:
                return 11;
            case 8:
                return 6;
            case 9:
                return 11;
            case 10:
                return 9;
            case 15:
                return 21;
            default:
                return 8;
        }
    }

    /**
     * Only the first element of the column is evaluated. A null or empty result is stored as ""
     * and stamped with currentRow, so the column is not evaluated again for this row.
     */
    private void fillRow( ColumnData column )
    {
        if( column.getRow() == currentRow )
        {
            return;
        }
        List<?> elements = column.getElements();
        String value = null;
        int i = 0;
        if( i < elements.size() )
        {
            FieldElement field = (FieldElement)elements.get( i );
            fillCell( field, column );
            value = column.getValue();
        }
        if( value == null || value.length() == 0 )
        {
            column.setRow( currentRow );
            column.setValue( "" );
        }
    }
}
