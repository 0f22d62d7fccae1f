package com.inet.report;

import com.inet.lib.list.CharEncoding;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.base.LineElementState;
import com.inet.report.renderer.base.RenderCell;
import com.inet.report.renderer.base.RenderElement;
import com.inet.report.renderer.csv.ElementKey;
import com.inet.report.renderer.csv.FieldColumn;
import com.inet.report.renderer.csv.SectionCollector;
import com.inet.report.layout.LayoutElement;
import com.inet.shared.utils.MemoryStream;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This exporter produces a CSV output in a streaming fashion.
 */
public class CsvExporter extends ReportContext
{
    private byte[] newline = "\r\n".getBytes();

    /**
     * Non-null switches to fixed-width mode; -1 entries mean no explicit width.
     */
    private List<Integer> columnWidths;

    private List<Integer> dataWidths;

    private List<FieldColumn> columns = new ArrayList<FieldColumn>();

    /**
     * Record position of the row being collected; 0 counts as nothing collected.
     */
    private int lastRow;

    /**
     * False while a section outside the export list is rendered, so its fields are ignored.
     */
    private boolean inRow;

    /**
     * Index of the last handled section in the list of exported sections. Index -1 means that no section was handled yet.
     */
    private int lastSectionIndex = -1;

    /**
     * Set if the watermark has to be written before the records.
     */
    private boolean watermarkEnabled = false;

    private char quoteChar = '"';

    private boolean quoting = true;

    private char delimiter = ',';

    /**
     * The whole CSV is kept in memory and written as page 0 at the end.
     */
    private MemoryStream output = new MemoryStream();

    // contains one row data at a time to be able to remove trailing delimiter from rows
    private MemoryStream rowBuffer = new MemoryStream();

    /**
     * Flag that is set to true as soon as any content is written to the current row
     */
    private boolean rowHasContent;

    private boolean columnNamesEnabled = true;

    private transient CharEncoding encoder;

    /**
     * List with sections in correct order for the CSV export.
     */
    private List<Section> sections2;

    private SectionCollector layout;

    private int currentColumn;

    /**
     * set by onSectionStart for later use in currentRowIndex.
     */
    private Section currentSection2;

    private CsvExporter( ReportContext parent )
    {
        super( parent );
    }

    /**
     * Used for the CSV exporter for normal report export.
     *
     * @param engine free engine instance
     */
    public CsvExporter( Engine engine )
    {
        initEngine( engine );
    }

    private void initLayout()
    {
        if( columnWidths != null )
        {
            // dataWidths stays null unless fixed widths were requested.
            dataWidths = new ArrayList<>();
        }
        layout = new SectionCollector( this, columns, getGroupsArray(), dataWidths );
        layout.collectSections();
        sections2 = layout.getSections();
        if( columnWidths != null )
        {
            // Explicit widths win; -1 slots are filled from the collected data widths.
            mergeWidths( columnWidths, dataWidths );
        }
    }

    @Override
    protected void onSectionStart( RenderCell renderSection, int sectionHeight )
    {
        super.onSectionStart( renderSection, sectionHeight );
        Section section = renderSection.getSection();
        int index = indexOfSection( section );
        if( index == -1 )
        {
            inRow = false; // ignore elements
            return;
        }
        int rowIndex = getReportData().getRecordPosition();
        // Computed before currentSection2 and currentColumn are overwritten below, so it gives the
        // fill position reached in the previous section.
        int currentRow = currentRowIndex();
        if( rowIndex > lastRow )
        {
            // The finished record is written only when the section order wraps back (same or
            // earlier index), so several sections of one record add to one row; lastRow 0 means
            // nothing has been collected yet.
            if( lastRow != 0 && index <= lastSectionIndex )
            {
                writeRows( currentRow );
            }
            lastRow = rowIndex;
            rowBuffer.reset();
        }
        inRow = true;
        lastSectionIndex = index;
        currentSection2 = section;
        currentColumn = 0;
    }

    @Override
    protected void onSectionRange( RenderCell renderSection, int top, int bottom )
    {
        // no extra handling
    }

    @Override
    protected void onSectionEnd( RenderCell renderSection, int lastBandBottom )
    {
        // no extra handling
    }

    // according to SectionCollector.getSections()
    private int indexOfSection( Section section )
    {
        return sections2.indexOf( section );
    }

    @Override
    protected void start() throws ReportException
    {
        setDataExport( true );
        setPassCount( 1 );
        setUnlimitedPaper();
        // Only the context with id 0 sets up encoding and layout; renderField and finishOutput
        // likewise do nothing for other ids.
        if( id == 0 )
        {
            initEncoding();
        }
        // A failure while reading properties is only logged; settings not yet applied keep their
        // defaults.
        try
        {
            if( getEngine().getUserProperties() != null )
            {
                String delimiterStr = getEngine().getUserProperties().getProperty( "delimiter" );
                if( delimiterStr != null )
                {
                    if( delimiterStr.length() != 0 )
                    {
                        setDelimiter( delimiterStr.charAt( 0 ) );
                    }
                    else
                    {
                        // An empty delimiter property means a space.
                        setDelimiter( ' ' );
                    }
                }

                String quotechar = getEngine().getUserProperties().getProperty( "quotechar" );
                if( quotechar != null )
                {
                    if( quotechar.length() != 0 )
                    {
                        setQuoteChar( quotechar.charAt( 0 ) );
                    }
                    else
                    {
                        // An empty quotechar property turns quoting off completely.
                        quoting = false;
                    }
                }

                // Unlike cell values, the separator is converted with the platform default
                // charset.
                newline = getEngine().getUserProperties().getProperty( "line.separator", "\r\n" ).getBytes();

                // Only the exact string "false" disables the header row.
                if( "false".equals( getEngine().getUserProperties().getProperty( "columnnames" ) ) )
                {
                    columnNamesEnabled = false;
                }

                // Comma-separated widths; empty, negative or non-numeric entries become -1,
                // meaning no explicit width. Example: "5,,abc,-2" gives [5, -1, -1, -1].
                String cw = getEngine().getUserProperties().getProperty( "colswidth" );
                if( cw != null )
                {
                    String[] strs = cw.split( "," );
                    final int l = strs.length;
                    columnWidths = new ArrayList<>( l );
                    for( int i = 0; i < l; i++ )
                    {
                        String str = strs[i].trim();

                        if( str.length() == 0 )
                        {
                            columnWidths.add( Integer.valueOf( -1 ) );
                        }
                        else
                        {
                            try
                            {
                                int defaultColLen = Integer.parseInt( str );
                                if( defaultColLen < 0 )
                                {
                                    if( BaseUtils.isError() )
                                    {
                                        BaseUtils.error( "data export: default width can not be negative: " + defaultColLen );
                                    }
                                    defaultColLen = -1;
                                }
                                columnWidths.add( Integer.valueOf( defaultColLen ) );
                            }
                            catch( NumberFormatException ignore )
                            {
                                if( BaseUtils.isError() )
                                {
                                    BaseUtils.error( "csv export: default width can not be determined: " + ignore.getMessage() );
                                }
                                columnWidths.add( Integer.valueOf( -1 ) );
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
        catch( Throwable t )
        {
            BaseUtils.warning( "data export properties could not set" );
            BaseUtils.printStackTrace( t );
        }
        if( columnWidths != null )
        {
            int[] widths = new int[columnWidths.size()];
            for( int i = 0; i < columnWidths.size(); i++ )
            {
                widths[i] = columnWidths.get( i ).intValue();
            }
            CsvExport.checkColumnWidths( widths );
        }
        if( id == 0 )
        {
            // Must run after colswidth is parsed: initLayout collects data widths only when
            // columnWidths is set.
            initLayout();
        }
        // header
        if( watermarkEnabled )
        {
            writeValue( rowBuffer, LicenseKeyInfo.getCurrent().getWaterMark(), -1 );
            flushRow();
        }
        if( columnNamesEnabled )
        {
            writeHeader();
        }
    }

    @Override
    protected void end() throws ReportException
    {
        // no end handling
    }

    private void setUnlimitedPaper() throws ReportException
    {
        getReportProperties().setPaperWidth( Integer.MAX_VALUE );
        getReportProperties().setPaperHeight( Integer.MAX_VALUE );
    }

    @Override
    protected boolean isStreaming()
    {
        return true;
    }

    @Override
    public boolean hasGroupTree()
    {
        return false;
    }

    @Override
    protected boolean acceptValue( AbstractValueElement value )
    {
        return true;
    }

    @Override
    protected void prepareStream( MemoryStream pageStream )
    {
    }

    @Override
    protected int renderCrossTab( CrossTabState s, int y )
    {
        return 0;
    }

    /**
     * Writes the column names as the first row.
     */
    private void writeHeader()
    {
        if( !columnNamesEnabled )
        {
            return;
        }
        for( int i = 0; i < columns.size(); i++ )
        {
            FieldColumn col = columns.get( i );
            int distanceTo = -1;
            if( columnWidths != null )
            {
                // Type 11 has no case in mapType, so a header column without an explicit width
                // gets 8.
                distanceTo = columnWidth( i, 11 );
            }
            writeCell( col, true, distanceTo );
        }
        flushRow();
    }

    void writeCell( FieldColumn col, boolean header, int distanceTo )
    {
        String str;
        if( header )
        {
            String name = col.getFieldName();

            // A null name gives an empty cell without marking content, so a header with no named
            // columns is dropped by flushRow.
            if( name == null )
            {
                name = "";
            }
            else
            {
                rowHasContent = true;
            }

            // Example: "Orders.Amount" becomes "Orders_Amount".
            str = name.replace( '.', '_' );
        }
        else
        {
            str = col.getValue();
        }
        writeValue( rowBuffer, str, distanceTo );
    }

    /**
     * Writes the string to the stream, applies the quotes, the escape sequences and a delimiter
     *
     * @param stream the stream
     * @param str the string
     * @param distanceTo the distanceTo
     */
    private void writeValue( MemoryStream stream, String str, int distanceTo )
    {
        // In fixed-width mode there are no quotes and no delimiters; columns line up by padding
        // alone. A distanceTo of -1 leaves the value unpadded.
        if( columnWidths != null && distanceTo != -1 )
        {
            str = padOrTruncate( str, distanceTo );
        }

        // A null or empty value writes only the delimiter and does not count as row content.
        if( str != null && str.length() != 0 )
        {
            if( quoting && ( columnWidths == null ) )
            {
                stream.write( quoteChar );
            }
            writeEscaped( stream, str );
            if( quoting && ( columnWidths == null ) )
            {
                stream.write( quoteChar );
            }
            rowHasContent = true;
        }
        if( columnWidths == null )
        {
            stream.write( delimiter );
        }
    }

    /**
     * Writes the string to the stream, replacing escape sequences
     *
     * @param stream the stream
     * @param str the string
     */
    private void writeEscaped( MemoryStream stream, String str )
    {
        if( str == null )
        {
            return;
        }
        for( int j = 0; j < str.length(); j++ )
        {
            char c = str.charAt( j );

            // Line breaks become spaces so a record stays on one line. A '"' and a set quote
            // character are written twice, e.g. a"b gives a""b; fixed-width mode has no quotes and
            // writes them once.
            switch( c )
            {
                case '\r':
                case '\n':
                    stream.write( ' ' ); // line breaks are replaced by a space
                    break;
                case '"':
                    // quote escape
                    if( columnWidths == null )
                    {
                        stream.write( '"' );
                    }
                    //$FALL-THROUGH$
                default:
                    if( c == quoteChar && c != '"' && columnWidths == null )
                    {
                        // quote escape
                        stream.write( encoder.get( c ) );
                    }
                    // NUL characters are dropped; char is unsigned, so only 0 is excluded.
                    if( c > 0 )
                    {
                        // Characters go through the chosen code page, not the platform default.
                        stream.write( encoder.get( c ) );
                    }
            }
        }
    }

    private void initEncoding()
    {
        if( encoder != null )
        {
            return;
        }
        Properties userProperties = getEngine().getUserProperties();
        String systemFileEncoding = System.getProperty( "file.encoding" );
        String codepage = systemFileEncoding;
        if( userProperties != null )
        {
            codepage = userProperties.getProperty( "encoding", systemFileEncoding );
        }
        try
        {
            // Fallback order: the "encoding" property, then file.encoding, then Cp1252; if all
            // fail an exception is thrown. The logged code page is the requested one even when a
            // fallback was used.
            encoder = new CharEncoding( codepage );
        }
        catch( UnsupportedEncodingException excp )
        {
            BaseUtils.error( "csv export: code page is not supported: " + codepage );
            try
            {
                encoder = new CharEncoding( systemFileEncoding );
            }
            catch( UnsupportedEncodingException e )
            {
                BaseUtils.error( "csv export: code page is not supported: " + systemFileEncoding );
                try
                {
                    encoder = new CharEncoding( "Cp1252" );
                }
                catch( UnsupportedEncodingException e1 )
                {
                    throw new IllegalArgumentException( "default code page Cp1252 id not supported" );
                }
            }
        }
        if( BaseUtils.isInfo() )
        {
            BaseUtils.info( "csv export: code page = " + codepage );
        }
    }

    /**
     * Fills the remaining columns of the current record and writes them as one row.
     *
     * @param startColumn index of the first column used in this row
     */
    void writeRows( int startColumn )
    {
        // The record position is moved back to lastRow so cell values come from the record being
        // finished; it is restored afterwards. Columns before startColumn were already filled
        // while rendering, and setRecordList skips any column whose row already equals lastRow.
        rowBuffer.reset();

        GroupedRowSource source = getReportData();

        if( source.getRowCount() != 0 )
        {
            int recordPosition = source.getRecordPosition();

            source.setRecordPosition( lastRow );
            inRow = true;

            for( int i = startColumn; i < columns.size(); i++ )
            {
                setRecordList( columns.get( i ) );
            }

            // Every column writes a cell, even an empty one, so positions stay aligned; unlike
            // flushRow, this row is written even when all cells are empty, so each record yields
            // one line.
            for( int i = 0; i < columns.size(); i++ )
            {
                FieldColumn col = columns.get( i );
                int distanceTo = -1;
                if( columnWidths != null )
                {
                    // Expects an entry for every column; mergeWidths extends the list to cover the
                    // collected data widths.
                    distanceTo = columnWidths.get( i ).intValue();
                }
                writeCell( col, false, distanceTo );
            }

            source.setRecordPosition( recordPosition );
        }
        // Removes only the delimiter after the last cell, e.g. "a,b," becomes "a,b".
        trimTrailingDelimiter( rowBuffer );
        rowBuffer.writeTo( output );
        output.write( newline );
    }

    /**
     * Removes last char (delimiter) from stream
     *
     * @param stream the stream
     */
    private void trimTrailingDelimiter( MemoryStream stream )
    {
        if( stream == null )
        {
            return;
        }
        if( stream.size() != 0 )
        {
            byte[] bytes = stream.getBuffer();
            // Last char in stream -- in order to find is delimiter added or not
            int last = stream.size() - 1;
            if( bytes[last] == delimiter )
            {
                // move current size one byte back in order to disregard last (delimiter) char
                stream.setLength( last );
            }
        }
    }

    @Override
    protected int renderField( FieldElement field, int y )
    {
        if( id > 0 )
        {
            return 0;
        }
        if( !inRow )
        {
            return 0;
        }
        ElementKey elementKey = (ElementKey)field.getCustomData();
        if( elementKey.isFlag() )
        {
            return 0;
        }
        int fieldIndex = elementKey.getFieldIndex();
        FieldColumn col = columns.get( fieldIndex );
        // A column already filled for this record keeps its first value; later fields of the same
        // column are ignored.
        if( col.getRow() == lastRow )
        {
            return 0;
        }
        // Only marks the column as reached; the value is read in setRecordList from the column's
        // first element.
        setRecordList( col );
        currentColumn = fieldIndex;
        return 0;
    }

    /**
     * Fills a record cell with the value of a field
     *
     * @param field the field
     * @param col the column
     */
    private void fillCell( FieldElement field, FieldColumn col )
    {
        // Cross-tab fields use their displayed text; other fields pass the raw value through the
        // manual format formula, keep Strings as they are and format other types.
        Object value;
        String stringValue;
        try
        {
            Field f = field.getField();
            if( !field.inCrossTab )
            {
                value = getReportData().getFieldValue( false, f );
                value = FormulaEvaluator.evaluateWithDefault( field.getManualFormatFormula(), value, field.getField() );
                if( value == null )
                {
                    stringValue = null;
                }
                else if( value instanceof String )
                {
                    stringValue = (String)value;
                }
                else
                {
                    stringValue = field.formatValue( this, value );
                }
            }
            else
            {
                stringValue = field.text;
                value = field.text;
            }
        }
        catch( Throwable t )
        {
            BaseUtils.printStackTrace( t );
            // The error message becomes the cell value; a null message gives "null".
            value = stringValue = String.valueOf( t.getMessage() );
            getEngine().setErrorMsg( stringValue );
        }
        col.setValue( stringValue, value );
        col.setRow( lastRow );
    }

    @Override
    public ReportContext createChild()
    {
        return new CsvExporter( this );
    }

    @Override
    protected void finishPass( boolean lastPass ) throws ReportException
    {
        // Child contexts write an empty page per pass; only id 0 writes the collected output.
        if( id != 0 )
        {
            writePage( new MemoryStream(), getPageIndex() );
        }
    }

    @Override
    protected void finishOutput() throws ReportException
    {
        if( id != 0 )
        {
            return;
        }
        // The last record is never followed by a new one in onSectionStart, so it is written here.
        writeRows( currentRowIndex() );
        if( output.size() == 0 )
        {
            // an empty output still gets one line break
            output.write( newline );
        }
        writePage( output, 0 );
        // No writes to output are possible after this point.
        output = null;
    }

    @Override
    protected void onSubreport( ReportContext subreport, Subreport subreportElement, int y, boolean continuation, byte[] bookmarkColumn )
    {
    }

    @Override
    protected int renderBox( RenderElement renderElement, int y )
    {
        return 0;
    }

    @Override
    protected void onLineElement( int x, int y, int endx, int endy, AbstractLineElement element, boolean continuation )
    {
    }

    @Override
    protected int renderText( Text text, int y )
    {
        return 0;
    }

    @Override
    protected void onLine( int x, int y, int endx, int endy, Line element, boolean continuation )
    {
    }

    @Override
    protected int renderBoxElement( RenderElement box, int y )
    {
        return 0;
    }

    @Override
    protected int renderChart( Chart2 chart )
    {
        return 0;
    }

    static class CsvState extends LineElementState
    {
        private int streamLength;
    }

    @Override
    protected LineElementState createState()
    {
        return new CsvState();
    }

    @Override
    protected void saveState( LineElementState state )
    {
        // save the current stream
        ((CsvState)state).streamLength = pageStream.size();
    }

    @Override
    protected void restoreState( LineElementState state )
    {
        // restore the stream
        CsvState csvState = (CsvState)state;
        // The stream can only be shortened; a saved length beyond the current size means bytes
        // were already discarded.
        if( csvState.streamLength > pageStream.size() )
        {
            throw new RuntimeException( "restore impossible, data lost" );
        }
        pageStream.setLength( csvState.streamLength );
    }

    @Override
    protected boolean supportsSnapshot()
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
    protected void enableWatermark( MemoryStream pageStream )
    {
        watermarkEnabled = true;
    }

    @Override
    public void renderLayoutElement( LayoutElement layoutElement, int x, int y, int backgroundColor )
    {
    }

    /**
     * Merges two lists of integers. Entries of the first list that are null or -1 are replaced by the entries of the second
     * list at the same index. Additional elements of the second list are added to the end of the first list.
     *
     * @param first first list - will be changed
     * @param second second list that is merged with the first list
     */
    private void mergeWidths( List<Integer> first, List<Integer> second )
    {
        // Example: first [5, -1] and second [7, 9, 4] give [5, 9, 4].
        int l = Math.min( first.size(), second.size() );
        for( int i = 0; i < l; i++ )
        {
            Integer integer = second.get( i );

            if( first.get( i ) == null || first.get( i ).intValue() == -1 )
            {
                first.set( i, integer );
            }
        }

        for( int i = l; i < second.size(); i++ )
        {
            first.add( second.get( i ) );
        }
    }

    /**
     * Returns the colsWidth set or the default witdh.
     *
     * @param index column index
     * @param defaultType column default type
     * @return integer, the width of the column
     */
    private int columnWidth( int index, int defaultType )
    {
        // An index past the list or a -1 entry falls back to the type default.
        if( index < columnWidths.size() )
        {
            int customWidth = columnWidths.get( index ).intValue();
            if( customWidth != -1 )
            {
                return customWidth;
            }
        }
        return mapType( defaultType );
    }

    /**
     * Return the string with spaces at the end, if string is shorter than the coloumn width, or truncates the input
     * string if it is longer
     *
     * @param str the string
     * @param distanceTo the distance after the string so the delimiter begin on the end of the coloumn
     * @return String, a string with the right length
     */
    private String padOrTruncate( String str, int distanceTo )
    {
        int strLength = 0;
        if( str != null )
        {
            strLength = str.length();
        }

        // Examples: "abc" with 5 gives "abc  ", with 2 gives "ab"; null with 3 gives three spaces.
        if( distanceTo > strLength )
        {
            StringBuilder newStr;
            if( str != null )
            {
                newStr = new StringBuilder( str );
            }
            else
            {
                newStr = new StringBuilder();
            }
            for( int i = 0; i < distanceTo - strLength; i++ )
            {
                newStr.append( ' ' );
            }
            return newStr.toString();
        }
        else if( distanceTo < strLength )
        {
            return str.substring( 0, distanceTo );
        }
        else
        {
            return str;
        }
    }

    /**
     * Writes the buffered row into the output and clears the buffer. The data is only added if anything was written.
     */
    private void flushRow()
    {
        // Rows without content are not written; rowHasContent is reset in every case.
        if( rowBuffer != null && rowBuffer.size() > 0 && rowHasContent )
        {
            trimTrailingDelimiter( rowBuffer );
            rowBuffer.writeTo( output );
            rowBuffer.setLength( 0 );
            output.write( newline );
        }
        rowHasContent = false;
    }

    /**
     * Returns the default column width for the given type.
     *
     * @param sqlType the column type
     * @return the default width of the column
     */
    public static int mapType( int sqlType )
    {
        // Any type without a case gets width 8.
        switch( sqlType )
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
     * Fill the column with the calculated value. Uses the value of the first entry.
     *
     * @param col column
     */
    private void setRecordList( FieldColumn col )
    {
        // Each column is filled at most once per record, from its first element only; a null or
        // empty result is stored as "" with the raw value kept.
        if( col.getRow() != lastRow )
        {

            List<FieldElement> l = col.getElements();
            String s = null;
            if( l.size() > 0 )
            {
                fillCell( l.get( 0 ), col );
                s = col.getValue();
            }
            if( s == null || s.length() == 0 )
            {
                col.setRow( lastRow );
                col.setValue( "", s );
            }
            col.setRow( lastRow );
        }
    }

    @Override
    protected boolean supportsTotals()
    {
        return false;
    }

    /**
     * Returns the index of the first column that still has to be filled for the current section.
     *
     * @return index of the first column to fill
     */
    private int currentRowIndex()
    {
        // Next column after the last one filled, capped at the section end from the layout; 0
        // before any section. Example: currentColumn 2 and section end 5 give 3; section end 2
        // gives 2.
        return Math.min( currentSection2 != null ? layout.getSectionEnd( currentSection2 ) : 0, currentColumn + 1 );
    }

}
