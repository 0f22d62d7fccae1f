package com.inet.report;

import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.report.formula.FormulaCalendarUtil;
import com.inet.report.renderer.BorderRenderUtils;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.base.RenderCell;
import com.inet.report.renderer.crosstab.CrossTabLayoutFactory;
import com.inet.shared.utils.MemoryStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Set;

class XlsExportWriter extends ReportContext implements CrossTabLayoutFactory
{
    private boolean autoShift;

    private boolean shiftEnabled;

    private boolean keepFirstRows;

    private int columnBase;

    boolean needsRotation;

    private int lastRow = -1;

    private transient String cacheKey;

    private boolean recreateCache = false;

    private int baseColumn;

    private XlsSheetWriter cellModel;

    /**
     * the text buffer for formating texts
     **/
    private StringBuilder textBuffer;

    private int imageCount;

    private ObjectList footerRows = null;

    private MemoryStream stream;

    /**
     * Text hash for each written string, indexed by string index.
     */
    private IntList recordOffsets;

    /**
     * the font indices of all written string records<br>
     * if a record has no font indices, the elementAt() == null
     */
    private IntArrayList stringFontRuns;

    private int sizeFieldOffset = 0;

    /**
     * Stream offset of every 8th string; recordStarts holds the start of the record it lies in.
     */
    private IntList recordSizes;

    private IntList recordStarts;

    /**
     * Stream offset of the header of the record being written.
     */
    private int pageStart;

    /**
     * Payload bytes written so far into the current record.
     */
    private int recordPos;

    private StringBuilder stringBuffer;

    private int lastRowEnd = 0;

    private int sectionOffset;

    private transient boolean fixedLayout;

    private transient int maxCellHeight;

    private int currentRow = -1;

    private int currentColumn = -1;

    private int subreportLevel = 0;

    private int sectionFlag = 0;

    private int columnIndex;

    private transient CellRow currentRow2;

    private transient BorderPainter borderRenderer;

    private transient SpanCell pendingCell;

    private int baseOffset;

    private int[] cellCountBuffer = new int[3];

    private int pendingRowBase;

    private boolean waterMarkActive = false;

    private Set<Section> sections3;

    class SpanCell extends CellElement
    {
        SpanCell( CellFormat f, int merge, int useMask, int sectionTypeIndex, int level, int offset )
        {
            super( f, merge, useMask, sectionTypeIndex, level, offset, 2, null, false );
        }

        SpanCell( CellFormat f, int level, int minY, int maxY, CellRow startLine, CellRow endLine, String link,
                  boolean isVisible )
        {
            super( f, level, minY, maxY, startLine, endLine, 2, link, isVisible );
        }
    }

    class CellFormat
    {
        private int fontId;

        private int alignment;

        private int alignment2;

        private int bottomEdge;

        private boolean wrapText;

        CellFormat( AbstractFontElement fontElement, int valueType, int settings, int field )
        {
            bottomEdge = ReportElementIo.resolveTextRotation( (TextProperties)fontElement );
            alignment2 = settings;
            fontId = resolveFontId( fontElement );
            // Text cells (type 11) get alignment 0; other types get a value format from the
            // element.
            alignment = valueType == 11
                    ? 0
                    : resolveValueFormat( (AbstractValueElement)fontElement, valueType, field );
        }

        CellFormat( int settings, int rotation, int font, int alignment )
        {
            bottomEdge = rotation;
            alignment2 = settings;
            fontId = font;
            this.alignment = alignment;
        }

    }

    static class CellState
    {
        private ArrayList<ValueCell> cellValues;

        private CellElement anchorCell;

        private boolean dirty = false;

        private boolean connected = true;

        private int lastIndex = -1;

        /**
         * Resets the state to its initial values, so a CellState can be reused.
         */
        private void refresh()
        {
            anchorCell = null;
            dirty = false;
            connected = true;
            lastIndex = -1;
            cellValues = null;
        }
    }

    static class CellBuffer
    {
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

        /**
         * initialize the buffer, i.e. create the arrays
         * 
         * @param numberofcells
         *            the buffer size
         */
        private void init( int numberofcells )
        {
            // Arrays are reallocated only when too small; only the first numberofcells entries are
            // reset, with -1 meaning no format and no bottom.
            if( cellIndexes == null || cellIndexes.length < numberofcells )
            {
                cellIndexes = new int[numberofcells];
                cellXfIndexes = new int[numberofcells];
                cellFlags = new int[numberofcells];
                bottomY = new int[numberofcells];
            }

            // initialize array
            for( int i = 0; i < numberofcells; i++ )
            {
                cellIndexes[i] = 0;
                cellXfIndexes[i] = -1;
                cellFlags[i] = 0;
                bottomY[i] = -1;
            }
            cellCount = numberofcells;
        }

    }

    private static class ColumnSpan
    {
        private int start = -1;

        private int end;

        private int minValue;

        private int maxValue;

        ColumnSpan( int start, int index )
        {
            this.start = start;
            this.end = index;
        }
    }

    /**
     * write one string record
     * 
     * @param theStringRecords
     *            the texts of the record
     * @param stringFonts
     *            the font indices of the formatting runs, can be null
     * @param hasDoubleByte
     *            true, if the texts are to be written with double byte chars
     * @return the index of the string record
     */
    private int writeStringRecord( StringList theStringRecords, IntList stringFonts, boolean hasDoubleByte )
    {
        // Sub-renderers hand strings to the main renderer, so all cells share one string table and
        // one set of record indices.
        if( id != 0 )
        {
            return ( (XlsExportWriter)getMainRenderer() ).writeStringRecord( theStringRecords, stringFonts, hasDoubleByte );
        }

        int recOff = -1;

        int recStrings = theStringRecords.size();
        int fonts = stringFonts == null ? 0 : stringFonts.size();
        // fonts.length must be strings.length-1 or = 0
        if( recStrings != fonts + 1 && recStrings != 0 )
        {
            BaseUtils.error( "excel export: fonts count: " + fonts + ";  texts count: " + recStrings );
            recStrings = Math.min( recStrings, fonts + 1 );
            fonts = recStrings - 1;
        }

        // limit the record to 127 strings
        if( theStringRecords.size() > 127 )
        {
            recStrings = 127;
            theStringRecords.setSize( recStrings );
            fonts = 126;
            if( stringFonts != null )
            {
                stringFonts.setSize( fonts );
            }
        }

        // sanitize the strings: remove tabs and convert line separators
        sanitizeStrings( theStringRecords );

        boolean hasWide = hasDoubleByte;
        // the string we will write
        if( stringBuffer == null )
        {
            stringBuffer = new StringBuilder();
        }
        else
        {
            stringBuffer.setLength( 0 );
        }
        for( int i = 0; i < recStrings; i++ )
        {
            String str = theStringRecords.elementAt( i );
            stringBuffer.append( str );
        }
        // hash of the whole text
        int stringIndex = stringBuffer.toString().hashCode();
        // Counts every string reference, including ones that reuse an existing record.
        sizeFieldOffset++;

        // search string in the written records
        if( stream.size() == 0 )
        {
            writeBofRecord();
        }
        else
        {
            recOff = findStringRecord( stringIndex, stringFonts );
            if( recOff != -1 )
            {
                return recOff;
            }
        }

        // we have not found the string record index => create new SST stuff
        // find the encoding
        for( int i = 0; i < recStrings && !hasWide; i++ )
        {
            String str = theStringRecords.elementAt( i );
            // test for double byte char
            hasWide = containsWideChar( str );
        }

        // get the pagetype
        int pageType = 0;

        // Flag bit 8 marks rich text and is set only when there are formatting runs; bit 1 marks
        // 16-bit characters.
        if( recStrings > 1 ) // only rich-text, when our string has at least one formatting different to the default
        {
            pageType += 8;
        }

        // test StringFlag, i.e. encoding
        if( hasWide )
        {
            pageType += 1;
        }

        // store the string...
        int offset = 0;
        int recLength = stringBuffer.length();
        int recordCount;

        // The offset == 0 test forces one pass for an empty text, so its length and flags are
        // still written before the break below.
        while( recLength > 0 || offset == 0 )
        {
            // storage for string chars
            recordCount = 3;
            if( offset == 0 )
            {
                recordCount += 2;// length of the first writed string in Record
                if( fonts > 0 )
                {
                    recordCount += 2; // size of formatting runs
                }
            }
            // Payload bytes already in the current record: the stream size minus the record start
            // minus the 4-byte record header.
            recordPos = stream.size() - pageStart - 4;

            // If the string header does not fit into the 8224 bytes a record may carry, a CONTINUE
            // record is opened so the header is never split.
            if( recordCount > 8224 - recordPos )
            {
                finishRecordBlock();
            }
            if( offset == 0 )
            {
                // A new string's index is the number of strings stored so far.
                recOff = recordOffsets.size();
                // remember the stream position of every 8th string
                if( recOff % 8 == 0 )
                {
                    recordSizes.addElement( stream.size() );
                    recordStarts.addElement( pageStart );
                }
                // 2 length of the first written string string in Record
                stream.writeInversShort( recLength );
                stream.write( pageType );
                if( recLength == 0 )
                {
                    break;
                }
                if( fonts > 0 )
                {
                    stream.writeInversShort( fonts );
                }
            }
            else
            {
                // continued strings has always encoding
                stream.write( pageType & 0x1 );
            }
            recordPos = stream.size() - pageStart - 4;
            recordCount = 8224 - recordPos;
            // 16-bit characters take two bytes, so 224 free bytes hold 224 one-byte chars but only
            // 112 wide ones.
            recordCount = hasWide ? recordCount / 2 : recordCount;
            int sp = Math.min( recLength, recordCount );
            writeCharacters( stream, stringBuffer, offset, sp, hasWide );
            offset += sp;

            recLength -= sp;
        }

        // Font runs are 4 bytes each (character offset, font index), so only whole runs are
        // written to a record, e.g. 100 free bytes hold 25 runs.
        offset = 0;
        int j = 0;
        int flen = fonts;
        while( flen > 0 )
        {
            recordPos = stream.size() - pageStart - 4;
            recordCount = 8224 - recordPos; // free
            recordCount = recordCount / 4; // records per piece
            int sp = Math.min( flen, recordCount );
            for( int i = 0; i < sp; i++ )
            {
                // Run k starts after texts 0..k, so texts "ab", "cde", "f" with fonts 5 and 7 give
                // the runs (2,5) and (5,7); the first text keeps the default font.
                offset += theStringRecords.elementAt( i + j ).length();
                stream.writeInversShort( offset );
                stream.writeInversShort( stringFonts.elementAt( i + j ) );
            }
            recordPos = stream.size() - pageStart - 4;
            j += sp;
            flen -= sp;
            // A new CONTINUE record is opened only while runs remain, so no empty record trails
            // the last run.
            if( flen > 0 )
            {
                finishRecordBlock();
            }
        }
        // save offset and fonts
        recordOffsets.addElement( stringIndex );
        if( stringFonts == null || stringFonts.size() == 0 )
        {
            stringFontRuns.addElement( null );
        }
        else
        {
            stringFontRuns.addElement( stringFonts.toArray() );
        }

        // recordPos must be current so the next size write-back patches the right length.
        recordPos = stream.size() - pageStart - 4;

        return recOff;
    }

    /**
     * Writes the finished payload length into the size field of the current record, then starts a
     * CONTINUE record (id 0x3C) with a provisional length of 0x2020 that is patched when this
     * record is finished.
     */
    private void finishRecordBlock()
    {
        stream.replaceWord( recordPos, pageStart + 2 );
        pageStart = stream.size();
        stream.writeInversShort( 0x3C );
        stream.writeInversShort( 0x2020 );
        recordPos = 0;
    }

    /**
     * find a string record<br>
     *
     * @param theOffset
     *            the hash code of the text
     * @param theStringFonts
     *            the font indices of the formatting runs, can be null
     * @return the index of the string record with this hash code and these font indices or -1
     *         if this record doesn't exist
     */
    private int findStringRecord( int theOffset, IntList theStringFonts )
    {
        // Linear scan over all written strings; a hit needs the same hash and either null fonts on
        // both sides or the same font indices in the same order.
        for( int i = 0; i < recordOffsets.size(); i++ )
        {
            if( theOffset == recordOffsets.elementAt( i ) )
            {
                int[] thisStringFonts = stringFontRuns.elementAt( i );
                if( theStringFonts == null )
                {
                    if( thisStringFonts == null )
                    {
                        return i;
                    }
                }
                else
                {
                    if( thisStringFonts != null && theStringFonts.size() == thisStringFonts.length )
                    {
                        int j = 0;
                        for( ; j < thisStringFonts.length; j++ )
                        {
                            if( theStringFonts.elementAt( j ) != thisStringFonts[j] )
                            {
                                break;
                            }
                        }
                        if( j == thisStringFonts.length )
                        {
                            return i;
                        }
                    }
                }
            }
        }
        // the string is not in the list of records
        return -1;
    }

    /**
     * In one-byte mode only the low byte of each char is written, so callers pass false only when
     * no char exceeds 0xFF.
     */
    private void writeCharacters( MemoryStream memoryStream, StringBuilder stringBuffer, int offset, int sp,
                                  boolean isDoubleByte )
    {
        int end = offset + sp;
        for( int idx = offset; idx < end; ++idx )
        {
            char chr = stringBuffer.charAt( idx );
            if( isDoubleByte )
            {
                memoryStream.writeInversShort( (short)chr );
            }
            else
            {
                memoryStream.write( chr );
            }
        }
    }

    /**
     * sanitize the strings: remove tabs and convert line separators
     * 
     * @param recordslist
     *            list
     */
    private void sanitizeStrings( StringList recordslist )
    {
        int recordCount = recordslist.size();
        for( int i = 0; i < recordCount; i++ )
        {
            boolean changed = false;
            String str = recordslist.elementAt( i );
            if( str.indexOf( '\t' ) != -1 )
            { // remove the tabs, we can't represent tabs in xls
                str = str.replace( '\t', ' ' );
                changed = true;
            }
            // An element is replaced only if line breaks or tabs actually changed.
            String newStr = normalizeLineBreaks( str );
            if( newStr != null )
            {
                recordslist.setElementAt( newStr, i );
            }
            else if( changed )
            {
                recordslist.setElementAt( str, i );
            }
        }
    }

    /**
     * Normalize the line breaks.<br>
     * <br>
     * If the string has no <code>[LF]</code>, all <code>[CR]</code> are changed to <code>[LF]</code>.
     * 
     * @param s
     *            the string to change
     * @return the changed string or <code>null</code> if the string has no <code>[CR]</code>.
     */
    String normalizeLineBreaks( String s )
    {
        // A text without [CR] returns null so sanitizeStrings leaves it untouched.
        if( s.indexOf( "\r" ) != -1 )
        { // do we have an \r ?
            if( s.indexOf( "\n" ) == -1 )
            {
                // If no '\n' is in the text then replace all '\r' with '\n'.
                return s.replace( '\r', '\n' );
            }
            boolean markedLineBreak = false;
            char ap = ' ';
            char fancyLineBreak = ' ';
            final StringBuilder sb = new StringBuilder(); // Result
            int sl = s.length(); // The length of the string
            for( int c = 0; c < sl; c++ )
            {
                ap = fancyLineBreak;
                fancyLineBreak = s.charAt( c );
                switch( fancyLineBreak )
                {
                    case '\r':
                    case '\n':
                        if( markedLineBreak )
                        {
                            // check the double combined line breaks
                            if( ( ap == '\r' || ap == '\n' ) && ap != fancyLineBreak )
                            {
                                // remove it
                                markedLineBreak = false;
                            }
                        }
                        else
                        {
                            markedLineBreak = true;
                            fancyLineBreak = '\n';
                        }
                        break;
                    default:
                        markedLineBreak = false;
                        break;
                }
            }
            sb.append( fancyLineBreak );
            return sb.toString();
        }
        return null;
    }

    /**
     * write back the size of the current record
     */
    private void writeDataRecords()
    {
        stream.replaceWord( recordPos, pageStart + 2 );
    }

    private void setElementOffset( Element e )
    {
        imageCount = e.y + baseOffset;
    }

    private void resetStringBuffer()
    {
        if( textBuffer == null )
        {
            textBuffer = new StringBuilder();
        }
        else
        {
            textBuffer.setLength( 0 );
        }
    }

    /**
     * test a string, if it contains double byte chars
     *
     * @param s
     *            the string to test
     * @return true, if the string contains
     */
    static boolean containsWideChar( String s )
    {
        for( int i = 0; i < s.length(); i++ )
        {
            // Chars up to 0xFF fit the one-byte string form; any higher char forces the whole
            // string to 16-bit.
            if( s.charAt( i ) > 0xFF )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Method that renders a field.
     * 
     * @param f
     *            Field
     * @param layoutY
     *            the y position for the layout of text fields
     * @return the bottom of the field or 0 if the field is not rendered
     * @throws ReportException
     *             throws an exception if a format can not be applied.
     */
    @Override
    protected int renderField( final FieldElement f, int layoutY ) throws ReportException
    {
        // Returning early still marks the layout as fixed.
        fixedLayout = true;
        Object value = null;
        int type = 11; // text
        int height = f.y + f.getHeight();
        int fixDigits = 0;
        int align = RenderingHelper.getHorAlign( f );
        CrossTabFormat crosstabFormat = null;
        int stringLength = 0;
        int flag = 0;
        try
        {
            Field field = f.getField();
            value = getReportData().getFieldValue( false, field );
            value = FormulaEvaluator.applyFormatFormula( f.getManualFormatFormula(), value, f.getField() );
            if( value == null )
            {
                // A null value writes no cell but still reserves the field height.
                return height;
            }
            if( value instanceof Number )
            {
                double value2 = ( (Number)value ).doubleValue();
                if( value2 == 0 )
                {
                    // suppress negative 0
                    if( Double.doubleToLongBits( value2 ) != 0 )
                    {
                        value = new Double( 0.0 );
                    }
                }
            }
            if( !( value instanceof Number ) && ( field == null || field.valueType != 7 ) )
            {
                // java.sql.Date and java.sql.Time extend java.util.Date, so they must be tested
                // before the java.util.Date branch or they would all get type 15.
                if( value instanceof Date )
                {
                    type = 9;
                }
                else if( value instanceof Time )
                {
                    type = 10;
                }
                else if( value instanceof java.util.Date )
                {
                    type = 15;
                }
                else if( value instanceof Boolean )
                {
                    type = 8;
                }
                else
                {
                    String txt;
                    if( value instanceof String )
                    {
                        txt = (String)value;
                    }
                    else
                    {
                        txt = f.formatValue( this, value );
                    }
                    stringLength = txt.length();

                    if( stringLength == 0 )
                    {
                        // An empty text writes no cell but keeps the field height.
                        return height;
                    }
                }
            }
            else
            {
                boolean intDecimals = usesThousandsSeparator( f );
                if( f.getSuppressIfZero() )
                {
                    if( ExcelCell.isZero( value ) )
                    {
                        // A suppressed zero returns 0, which means the field was not rendered.
                        return 0;
                    }
                }
                // Default alignment for numbers: 1 for field type 12, otherwise 3.
                if( align == 0 )
                {
                    if( field.type == 12 )
                    {
                        align = 1;
                    }
                    else
                    {
                        align = 3;
                    }
                }
                type = 6; // number
                if( value instanceof Double )
                {
                    final Double d = (Double)value;
                    // NaN becomes an empty text cell and infinity becomes "?" or "-?", since
                    // neither can be stored as a number.
                    if( d.isNaN() )
                    {
                        type = 11;
                        value = "";
                        intDecimals = false;
                    }
                    else if( d.isInfinite() )
                    {
                        type = 11;
                        if( d.doubleValue() != Double.NEGATIVE_INFINITY )
                        {
                            value = "?";
                        }
                        else
                        {
                            value = "-?";
                        }
                        intDecimals = false;
                    }
                    else
                    {
                        // fixDigits selects the formatting in formatNumber: 2 for Double, 1 for
                        // Float, 3 for BigDecimal; 0 leaves the value as it is.
                        fixDigits = 2;
                    }
                }
                else if( value instanceof Float )
                {
                    final Float f2 = (Float)value;
                    if( f2.isNaN() )
                    {
                        type = 11;
                        value = "";
                        intDecimals = false;
                    }
                    if( f2.isInfinite() )
                    {
                        type = 11;
                        if( f2.floatValue() != Float.NEGATIVE_INFINITY )
                        {
                            value = "?";
                        }
                        else
                        {
                            value = "-?";
                        }
                        intDecimals = false;
                    }
                    else
                    {
                        fixDigits = 1;
                    }
                }
                else if( value instanceof BigDecimal )
                {
                    fixDigits = 3;
                }
                if( intDecimals )
                {
                    flag = countThousandsGroups( (Number)value );
                }
            }
        }
        catch( Throwable ex )
        {
            BaseUtils.printStackTrace( ex );
            String s = String.valueOf( ex.getMessage() );
            getEngine().setErrorMsg( s );
        }

        // attachedObject holds the value this field rendered last, so an equal value counts as a
        // duplicate and is skipped.
        if( RenderingHelper.isSuppressIfDuplicated( f ) )
        {
            boolean isEqual = true;
            if( getFormulaContext() != null )
            {
                isEqual = 0 == getFormulaContext().getComparator().compare( f.attachedObject, value );
            }

            else
            {
                isEqual = 0 == FormulaCalendarUtil.compareValues( f.attachedObject, value );
            }
            if( isEqual )
            {
                // the field content is the same as previous. do not render it
                return 0;
            }
        }
        setElementOffset( f );
        // format fixed point numbers
        if( type == 6 && fixDigits != 0 )
        {
            value = formatNumber( f, value, fixDigits );
        }
        switch( type )
        {
            case 6:
            case 8:
            case 9:
            case 10:
            case 15:
            {
                // The previous value moves to attachedData and the current one becomes the
                // reference for the next duplicate check.
                f.attachedData = f.attachedObject;
                f.attachedObject = value;
                /*
                 * borders
                 */
                CellBorderSet borderSet = resolveBorderSet( f, true );
                // Without a border set, the edge and level come from the CrossTabFormat in
                // customData.
                int topEdge = 0;
                if( borderSet != null )
                {
                    topEdge = borderSet.lookup( currentRow, currentColumn, columnIndex );
                }
                else
                {
                    crosstabFormat = (CrossTabFormat)f.customData;
                    topEdge = crosstabFormat.getBorderBottom();
                }
                int level = 0;
                if( borderSet != null )
                {
                    CellBorderSet underfingerSet = getFooterElementMap().get( f );
                    level = underfingerSet == null ? 0 : underfingerSet.lookup( currentRow, currentColumn, columnIndex );
                }
                else
                {
                    crosstabFormat = (CrossTabFormat)f.customData;
                    level = crosstabFormat.getPadding();
                }
                /*
                 * style and font
                 */
                CellFormat borderFormat = new CellFormat( f, type, align, flag );
                int flags = BorderRenderUtils.getBackColor( f );
                int sectionType = -1;

                boolean inverted = FormulaEvaluator.isReverseSign( f.getReverseSignForDisplayFormula(),
                        f.isReverseSignForDisplay(), f.getField() );
                // finally generate the cell.
                crosstabFormat = (CrossTabFormat)f.customData;

                // compute height for cell
                int cellHeight = f.getHeight();
                // A growable field that has grown at least once takes the tallest cell height of
                // the line.
                if( maxCellHeight > cellHeight && RenderingHelper.canGrow( f ) && f.canGrowCount >= 1 )
                {
                    cellHeight = maxCellHeight;
                }
                // Cells lower than 80 are dropped and count as not rendered.
                if( cellHeight < 80 )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "field can not be rendered: height is too small: " + cellHeight );
                    }
                    return 0;
                }

                // Date, time and timestamp values are converted to local time before the cell is
                // built.
                if( type == 15 || type == 9 || type == 10 )
                {
                    value = toLocalTime( (java.util.Date)value, type );
                }
                final ValueCell cell = new ValueCell( borderFormat, value, type, sectionType, flags, topEdge, level,
                        imageCount, cellHeight, RenderingHelper.getHyperlinkUrl( f ), crosstabFormat.isVisible(), inverted );
                if( autoShift && shiftEnabled )
                {
                    cell.setHidden( true );
                }
                placeCell( cell );
                addCellByType( cell, 2 );
                // The pending base row goes only to the first cell after it is set; it is then
                // reset to 0.
                if( isAutoFit() )
                {
                    cell.setBaseRow( pendingRowBase );
                    pendingRowBase = 0;
                }

                // build border description
                borderRenderer.setUniformBorders( BorderRenderUtils.getLeftBorderStyle( f ),
                        BorderRenderUtils.getTopBorderStyle( f ), BorderRenderUtils.getRightBorderStyle( f ),
                        BorderRenderUtils.getBottomBorderStyle( f ), BorderRenderUtils.getForeColor( f ),
                        BorderRenderUtils.getLineWidth2( f ) );
                // apply border style
                addBorders( borderRenderer, topEdge, level, cell.startLine, cell.endLine, false );

                return height;
            }
            default:
            {
                // Text goes through the layout path; the last argument is true when the text is
                // longer than 255 chars.
                return layoutElement( f, layoutY, 0, stringLength > 0xFF );
            }
        }
    }

    @Override
    protected void startSection( RenderCell rec, int baseX )
    {
        Section currentSection = rec.getSection();
        int height = currentSection.getHeight();

        // Subreport sections reserve height / 255 rows up front, e.g. a height of 1020 reserves 4.
        boolean isSubreportSection = sections3 != null && sections3.contains( rec.getSection() );

        if( isSubreportSection )
        {
            final int rows = height / 255;
            cellModel.ensurePageFor( rows );
        }
        currentSection = rec.getSection();
        // Only the main renderer (id 0) computes the base column and checks group breaks.
        if( id == 0 )
        {
            if( needsRotation )
            {
                initBaseColumn( currentSection );
            }
            if( keepFirstRows )
            {
                checkGroupBreak();
            }
        }
        // baseOffset must be set before super.startSection, since element offsets are computed
        // from it.
        this.baseOffset = sectionOffset + getCurrentPageY();

        super.startSection( rec, height );

        if( isGroupSection( currentSection ) )
        {
            currentColumn = getColumnIndex();
            sectionFlag = 1;
            // The first visible group section in column 0 of the main renderer flushes the rows
            // collected so far.
            if( currentColumn == 0 && id == 0 && isFirstVisibleSection( currentSection ) )
            {
                flushSection( true );
            }
        }
        else
        {
            currentColumn = -1;
            sectionFlag = 0;
        }
        // columnIndex is the subreport level, plus one inside a group section.
        columnIndex = subreportLevel + sectionFlag;
        // This span cell covers the whole section; endSection closes it.
        pendingCell = createSpanCell( currentSection, baseOffset, 0 );
        cellCountBuffer = getCellCounts();
    }

    private void initBaseColumn( Section currentSection )
    {
        if( currentSection.customData == null )
        {
            currentSection.customData = new CrossTabFormat();
        }
        baseColumn = ( (CrossTabFormat)currentSection.customData ).getAlignment();
        // -1 means no explicit base column: it is derived from the nesting level. Level 2 in a
        // type 32 section gives 3, minus 1 is 2, minus 1 more with keepFirstRows is 1, capped at
        // columnBase; type 31 sections below columnBase are then shifted by 16.
        if( baseColumn == -1 )
        {
            baseColumn = currentSection.getNestingLevel();
            if( currentSection.type == 32 )
            {
                baseColumn++;
            }
            if( baseColumn > 0 )
            {
                baseColumn -= 1;
            }
            if( keepFirstRows && baseColumn > 0 )
            {
                baseColumn -= 1;
            }
            if( baseColumn > columnBase )
            {
                baseColumn = columnBase;
            }
            if( currentSection.type == 31 && baseColumn < columnBase )
            {
                baseColumn += 16;
            }
        }
    }

    private void checkGroupBreak()
    {
        int rowIndex = getReportData().getRecordNumber();
        // Each record number is checked once; lastRow only moves on a break, so later scans cover
        // every record since the last break.
        if( rowIndex != lastRow )
        {
            boolean groupBreak = getReportData().getGroupBreaks().getBreakType( rowIndex - 1 ) == 1;
            // Records skipped since lastRow are scanned backwards so a break on one of them is not
            // missed.
            if( !groupBreak && rowIndex > lastRow + 1 )
            {
                for( int i = rowIndex - 1; i > lastRow; i-- )
                {
                    if( getReportData().getGroupBreaks().getBreakType( i ) == 1 )
                    {
                        groupBreak = true;
                        break;
                    }
                }
            }
            if( groupBreak )
            {
                loadGroupName();
                // The cache is rebuilt on a break only after the first record.
                recreateCache = rowIndex > 1;
                lastRow = rowIndex;
            }
        }
    }

    private void loadGroupName()
    {
        // The cache key is the name of the third group, so it needs more than two groups;
        // otherwise it is null.
        if( getGroups().length > 2 )
        {
            GroupField groupNameField = getGroups()[2].getGroupNameField();
            try
            {
                Object value = getReportData().getFieldValue( false, groupNameField );
                if( value instanceof String )
                {
                    cacheKey = (String)value;
                }
                else
                {
                    cacheKey = value.toString();
                }
            }
            catch( Throwable e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
        else
        {
            cacheKey = null;
        }
    }

    private boolean isFirstVisibleSection( Section section )
    {
        int index = -1;

        // If the index cannot be found it stays -1 and the section does not count as first.
        try
        {
            index = section.indexOf();
        }
        catch( Throwable e )
        {
            BaseUtils.error( "section not found in area " + section );
        }

        // the section counts as first if all sections before it are suppressed
        if( index > 0 )
        {
            Object parent = section.getParent();
            if( parent instanceof Area )
            {
                Area area = (Area)parent;
                boolean suppress = true;
                for( int i = 0; i < index; i++ )
                {
                    if( !area.sections[i].isSuppress() )
                    {
                        suppress = false;
                        break;
                    }
                }
                if( suppress )
                {
                    index = 0;
                }
            }
        }
        return index == 0;
    }

    /**
     * write the page rows
     *
     * @param rows
     *            number of rows
     * @param keepSubreports
     *            true, if the indent of the rows is to be corrected
     */
    private void writeRowCells( int rows, boolean keepSubreports )
    {
        // Only the main renderer owns the row list; sub-renderers delegate.
        if( id != 0 )
        {
            ( (XlsExportWriter)getMainRenderer() ).writeRowCells( rows, keepSubreports );
            return;
        }
        if( rows < 0 )
        {
            BaseUtils.error( "excel export : number rows " + rows );
            return;
        }
        else if( rows == 0 & !waterMarkActive )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "xls export : number rows " + rows );
            }
            return;
        }
        // correcting row height
        for( int i = 0; i < rows; i++ )
        {
            ExcelCell cellRow = (ExcelCell)footerRows.elementAt( i );

            int maxY = getMaxRowPosition( cellRow );

            // Every 600 of gap to the previous row's end adds one indent and moves the reference
            // by 300, so a gap of 1000 gives an indent of 2.
            if( keepSubreports )
            {
                int hor = 600;
                while( cellRow.y - lastRowEnd >= hor )
                {
                    cellRow.indent++;
                    lastRowEnd += hor >> 1; // 300
                }
            }
            // The next gap is measured from the lowest cell of this row chain.
            lastRowEnd = maxY;
        }

        // The watermark is put in front and counted in rows before the page is written; the former
        // first row gets one more indent.
        if( waterMarkActive )
        {
            waterMarkActive = false;
            ExcelCell waterMark = createWaterMark();
            if( rows > 0 )
            {
                ExcelCell firstRow = (ExcelCell)footerRows.elementAt( 0 );
                firstRow.indent++;
                footerRows.insertElementAt( waterMark, 0 );
            }
            else
            {
                footerRows.insertElementAt( waterMark, 0 );
            }
            rows++;
        }
        // write the rows to the current page
        if( keepFirstRows )
        {
            cellModel.ensurePage( 0, rows, recreateCache, cacheKey );
            // recreateCache is consumed by a single page write.
            recreateCache = false;
        }
        else
        {
            cellModel.ensurePageDefault( 0, rows );
        }

        // move the remaining rows to the front
        int n = footerRows.size() - rows;
        for( int i = 0; i < n; i++ )
        {
            Object o = footerRows.elementAt( i + rows );
            footerRows.setElementAt( o, i );
        }
        footerRows.setSize( n );
    }

    private ExcelCell newCell( int col, int xf, ExcelCell before )
    {
        // The format index is mapped through findOrAddXf, and the new cell is chained after
        // before.
        final int xf2 = findOrAddXf( xf );
        final ExcelCell cellRow = new ExcelCell( xf2 );
        cellRow.column = col;
        cellRow.repeatCount = 1;
        if( before != null )
        {
            before.link = cellRow;
        }

        return cellRow;
    }

    /**
     * Walks the whole link chain and returns the largest yPos, or 0 for a null chain.
     */
    private int getMaxRowPosition( ExcelCell cellRow )
    {
        int maxY = 0;
        while( cellRow != null )
        {
            if( cellRow.yPos > maxY )
            {
                maxY = cellRow.yPos;
            }
            cellRow = cellRow.link;
        }
        return maxY;
    }

    @Override
    protected void renderSectionContent( RenderCell rec, int posX, int depth )
    {

    }

    /**
     * The absolute y never lies above the current layout row.
     */
    private int getAdjustedY( int y )
    {
        int y2 = baseOffset + y;
        if( currentRow2 != null && currentRow2.y > y2 )
        {
            y2 = currentRow2.y;
        }
        return y2;
    }

    private void extendLineTo( int y )
    {
        // Positions up to 80 are ignored; jumps of more than 150 get a new layout row, smaller
        // ones stretch the current row.
        if( y > 80 && currentRow2 != null && currentRow2.y < y )
        {
            if( y - currentRow2.y > 150 )
            {
                currentRow2 = findLayout( y, 2 );
            }
            else
            {
                currentRow2.y = y;
            }
        }
    }

    @Override
    protected void endSection( RenderCell rec, int depth )
    {
        Section currentSection = rec.getSection();
        renderPendingLines( rec, depth );
        if( pendingCell != null )
        {
            int endY = pendingCell.startLine.y + currentSection.getHeight();
            // Without any row the span cell has no end line, so it is removed.
            if( currentRow2 == null )
            {
                BaseUtils.error( "no rows found in the section id=" + id );
                removeCell( pendingCell, 0 );
            }
            else
            {
                // A span that ends on its start line, or more than 100 below the current row, gets
                // its own end row.
                if( currentRow2 == pendingCell.startLine || endY > currentRow2.y + 100 )
                {
                    currentRow2 = findLayout( endY, 2 );
                }
                pendingCell.endLine = currentRow2;
                pendingCell = null;
            }
        }
        processSection( rec );
    }
}
