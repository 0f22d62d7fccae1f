/*
 * Encodes one cell of an Excel export as BIFF records appended to a MemoryStream. write takes the
 * cell's format index from xfs, picks a record kind by valueType (blank, label, shared-string
 * index, RK, number or boolean), and then writes blank records for the columns after the cell, as
 * counted by prev_rows. The numeric helpers apply the negative flag before encoding. The date
 * helpers share one static GMT Calendar, guarded by the class lock. Cells link into a singly
 * linked chain through next, and copyFrom copies another cell's state into this one.
 */
package com.inet.report;

import com.inet.shared.utils.MemoryStream;

import com.inet.report.formula.number.NumberArithmetic;
import com.inet.report.rowsource.NullComparable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A single cell of the Excel export that writes itself as BIFF records.
 */
class ExcelCell
    implements Serializable
{
    /**
     * Value encoded by write; its expected Java type depends on valueType, for example a String
     * for TYPE_STRING or a java.sql.Date for TYPE_DATE, and it is expected to be null for
     * TYPE_SST_INDEX.
     */
    private Object objValue;

    /**
     * Returned by getTextValue only; write never encodes it, even for TYPE_STRING, which uses
     * objValue.
     */
    private String stringValue;

    /**
     * One of the TYPE_ constants below; any other value makes write log an error and emit no value
     * record.
     */
    private int valueType;

    private boolean enabled = true;

    /**
     * Assigned and copied here but never read by write; the record positions come from row and col
     * instead.
     */
    int gridRow;

    int gridCol;

    /**
     * Row index written into every record; no constructor sets it, so it stays zero until setRow
     * is called.
     */
    int row;

    /**
     * Column index of the value record; the blank cells written after it start at col + 1.
     */
    int col;

    /**
     * Number of blank cells write appends to the right of this cell: 0 adds nothing, 1 adds one
     * BLANK record and larger counts add a single MULBLANK record.
     */
    int prev_rows = 0;

    /**
     * time zone GMT. Calendar for create dates.
     */
    private static Calendar gc;

    /**
     * Upper bound for BigInteger values that are written as numbers; values at or above it are
     * written as text.
     */
    private static final BigInteger maxLong = BigInteger.valueOf( Long.MAX_VALUE );

    ExcelCell prev_cell = null;

    // data used by format
    private int[] xfs;

    /**
     * Format index used only when the cell is TYPE_NULL and has no xfs array.
     */
    private int defaultFmt;

    /**
     * When true, writeRkInt, writeFloat and writeDouble flip the sign before encoding; labels and
     * booleans ignore it.
     */
    private boolean negative;

    private int outlineLevel;

    /**
     * Flag cleared by reset and set by markDirty; nothing in this class reads it except isDirty.
     */
    private boolean dirty;

    private int spanrow;

    private int spancol;

    private int spanrowcount;

    private int spancolcount;

    ExcelCell()
    {
    }

    /**
     * Creates a new instance of ExcelCell.
     *
     * @param gridRow
     * @param gridCol
     * @param xfs
     * @param valueType
     * @param objValue
     */
    ExcelCell( int gridRow, int gridCol, int[] xfs, int valueType, Object objValue )
    {
        this.gridRow = gridRow;
        this.gridCol = gridCol;
        this.xfs = xfs;
        this.valueType = valueType;
        this.objValue = objValue;
    }

    /**
     * Creates a new instance of ExcelCell.
     *
     * @param gridRow
     * @param gridCol
     * @param xfs
     * @param valueType
     * @param objValue
     * @param stringValue
     * @param enabled
     * @param negative
     */
    ExcelCell( int gridRow, int gridCol, int[] xfs, int valueType, Object objValue, String stringValue, boolean enabled,
               boolean negative )
    {
        this( gridRow, gridCol, xfs, valueType, objValue );

        this.stringValue = stringValue;
        this.enabled = enabled;
        this.negative = negative;
    }

    /**
     * Creates a new instance of ExcelCell.
     *
     */
    ExcelCell( int defaultFmt )
    {
        // A cell built this way has no xfs, so write falls back to defaultFmt for its BLANK
        // record.
        this.defaultFmt = defaultFmt;
        this.valueType = TYPE_NULL;
    }

    /**
     * Copies every field except row, prev_cell, dirty and locked. The xfs array and the next chain
     * are shared by reference, not duplicated.
     */
    void copyFrom( ExcelCell i )
    {
        valueType = i.valueType;
        objValue = i.objValue;
        xfs = i.xfs;
        col = i.col;
        prev_rows = i.prev_rows;
        extraValue = i.extraValue;
        defaultFmt = i.defaultFmt;
        xfsEmpty = i.xfsEmpty;
        mergedCell = i.mergedCell;
        gridRow = i.gridRow;
        gridCol = i.gridCol;
        wrapText = i.wrapText;
        iWrite = i.iWrite;
        stringValue = i.stringValue;
        enabled = i.enabled;
        negative = i.negative;
        outlineLevel = i.outlineLevel;
        spanrow = i.spanrow;
        spancol = i.spancol;
        next = i.next;
        spanrowcount = i.spanrowcount;
        spancolcount = i.spancolcount;
    }

    void setRow( int row )
    {
        this.row = row;
    }

    int getRow()
    {
        return row;
    }

    /**
     * numeric value
     */
    private static final int TYPE_INTEGER_INT = 6;

    /**
     * java.lang.Boolean
     */
    private static final int TYPE_BOOLEAN = 8;

    /**
     * java.util.Date
     */
    private static final int TYPE_DATE = 9;

    /**
     * java.util.Date
     */
    private static final int TYPE_TIME = 10;

    private static final int TYPE_STRING = 11;

    private static final int TYPE_DATE_TIME = 15;

    private static final int TYPE_NULL = 21;

    /**
     * string stored by index
     */
    private static final int TYPE_SST_INDEX = 51;

    /**
     * Builds the value record first, then the trailing blank records. The TYPE_STRING null case
     * returns early, so in that case no trailing blanks are written either.
     */
    void write( MemoryStream array )
    {
        int xf;

        // get XF
        if( this.xfs != null && this.xfs.length != 0 )
            xf = this.xfs[0];
        else
        {
            if( valueType == TYPE_NULL )
                xf = defaultFmt;
            else
            {
                // Fallback format index, used when a non-null cell has no xfs, with the error
                // logged.
                xf = 21;
                BaseUtils.error( "excel export : xf array not defined" );
            }
        }

        switch( valueType )
        {
            // BLANK record: a record code, a 6-byte body length, then row, column and format, each
            // as a 16-bit value.
            case TYPE_NULL:
            {
                // write blank cell
                array.writeInversShort( 513 ); // 0201H
                array.writeInversShort( 6 ); // size
                array.writeInversShort( row ); // |
                array.writeInversShort( col ); // v
                array.writeInversShort( xf );
                break;
            }

            case TYPE_STRING:
            {
                // NullComparable placeholders are treated like null; either one logs an error and
                // skips the cell.
                if( objValue != null && !objValue.getClass().equals( NullComparable.class ) )
                {
                    if( !( objValue instanceof String ) )
                        throw new RuntimeException( "unknown object type: " + objValue.getClass() + " " + objValue.toString() );
                    writeLabel( array, (String) objValue, xf );
                }
                else
                {
                    BaseUtils.error( "null or null comparable object found" );
                    return;
                }
                break;
            }

            case TYPE_DATE:
            {
                // The date becomes a whole day count, so it fits the RK integer form. writeRkInt
                // reads xfs[0] directly, so it needs a non-empty xfs array.
                int tmp = toExcelDate( (Date)objValue );
                writeRkInt( array, tmp );
                break;
            }

            case TYPE_TIME:
            {
                double tmp = toExcelTime( (java.util.Date)objValue );
                // Keeps only the fractional part of the day, for example 0.5 for 12:00:00.
                tmp -= (int)tmp;
                writeDouble( array, tmp );
                break;
            }

            case TYPE_DATE_TIME:
            {
                double tmp = toExcelDateTime( (java.util.Date)objValue );
                writeDouble( array, tmp );
                break;
            }

            // LABELSST record: the cell text is stored elsewhere and referenced by the index held
            // in extraValue.
            case TYPE_SST_INDEX:
            {
                if( this.objValue != null )
                {
                    BaseUtils.error( "error objValue!=null" );
                }

                array.writeInversShort( 253 ); // 00FD
                array.writeInversShort( 10 ); // size
                array.writeInversShort( row ); // |
                array.writeInversShort( col ); // v
                array.writeInversShort( xf );
                array.writeInverseInt( extraValue ); // 4
                break;
            }

            case TYPE_INTEGER_INT:
            {
                if( objValue instanceof Integer )
                {
                    int tmpValue = (Integer)objValue;
                    // RK integers keep 30 bits, so values beyond ±536870911 would lose bits in the
                    // shift and are written as an 8-byte NUMBER record.
                    if( Math.abs( tmpValue ) > 536870911 )
                        writeDouble( array, (double)tmpValue );
                    else
                        writeRkInt( array, tmpValue );
                }
                else if( objValue instanceof Long )
                    writeLong( array, (Long)objValue );
                else if( objValue instanceof Float )
                {
                    float tmpValue = (Float)objValue;

                    try
                    {
                        // Scales by 100 so that values with two decimals can use the RK
                        // divide-by-100 form. For example, 0.5f becomes 50.0 and is written as RK,
                        // while 0.333f becomes 33.3, which is not whole, and falls through to
                        // writeDouble with the unscaled value.
                        float newValue = tmpValue * 100;
                        // write as int if possible
                        if( Math.abs( newValue - (int)newValue ) < 0.000001 && Math.abs( newValue ) < 524288 )
                        {
                            writeFloat( array, newValue );
                            break;
                        }
                    }
                    catch( Throwable th )
                    {
                        BaseUtils.warning( "excel export: error by transformation " );
                        BaseUtils.printStackTrace( th );
                    }
                    // Reached when the scaled value is not whole, is too large, or the scaling
                    // failed.
                    writeDouble( array, tmpValue );
                }
                else if( objValue instanceof Double )
                    writeDouble( array, (Double)objValue );
                else if( objValue instanceof BigDecimal )
                    writeDouble( array, ((BigDecimal)objValue).doubleValue() );
                else if( objValue instanceof NumberArithmetic )
                    writeDouble( array, ((NumberArithmetic)objValue).doubleValue() );
                else if( objValue instanceof Short )
                    writeRkInt( array, ((Short)objValue).intValue() );
                else if( objValue instanceof Byte )
                    writeRkInt( array, ((Byte)objValue).byteValue() );
                else if( objValue instanceof BigInteger )
                {
                    BigInteger data = (BigInteger)objValue;
                    // Only values strictly below Long.MAX_VALUE go through writeLong; any value
                    // equal to or greater than it is written as a text label.
                    if( data.compareTo( maxLong ) == -1 )
                    {
                        writeLong( array, data.longValue() );
                    }
                    else
                    {
                        writeLabel( array, data.toString(), xf );
                    }
                }
                else if( objValue != null )
                    BaseUtils.info( "unexpected type of element " + objValue.getClass() );
                break;
            }
            case TYPE_BOOLEAN:
            {
                writeBoolean( array, (Boolean)this.objValue );
                break;
            }
            default:
                BaseUtils.error( "excel export: unknown content type = " + valueType );
                break;
        } // end switch

        // write empty cells
        switch( prev_rows )
        {
            // The trailing blanks reuse this cell's row and take their formats from xfs index 1
            // onward.
            case 0:
                break;
            case 1: // one blank cell follows
                writeBlank( array );
                break;
            default:
                writeMergedBlanks( array, prev_rows );
                break;
        }

    }

    /**
     * Encodes an RK record with bit 1 set (integer) and bit 0 clear (not divided by 100). For
     * example, 5 becomes (5 << 2) + 2 = 22. Callers keep the value within ±536870911 so the shift
     * does not overflow.
     */
    private void writeRkInt( MemoryStream array, int i )
    {
        int xf = this.xfs[0];
        int tmpValue = i;

        if( negative )
            tmpValue = -tmpValue;
        // RK value with the integer flag
        int rk = ( tmpValue << 2 ) + 2;

        array.writeInversShort( 638 ); // 027E
        array.writeInversShort( 10 ); // size
        array.writeInversShort( row ); // |
        array.writeInversShort( col ); // v
        array.writeInversShort( xf );
        array.writeInverseInt( rk ); // 4
    }

    /**
     * NUMBER record: a 14-byte body of row, column and format followed by the full 8-byte double.
     */
    private void writeDouble( MemoryStream array, double d )
    {
        int xf = this.xfs[0];

        if( negative )
            d = -d;

        array.writeInversShort( 515 ); // 0203
        array.writeInversShort( 14 ); // size
        array.writeInversShort( row ); // |
        array.writeInversShort( col ); // v
        array.writeInversShort( xf );
        array.writeInverseDouble( d );// 8
    }

    /**
     * Writes a value that was multiplied by 100 as RK value.
     *
     * @param array
     * @param i
     */
    private void writeFloat( MemoryStream array, float i )
    {
        // The argument is already multiplied by 100, and the divide-by-100 flag tells the reader
        // to undo it.
        int xf = this.xfs[0];
        float tmpValue = i;

        if( negative )
            tmpValue = 0 - tmpValue;

        // RK value: upper bits of the double with the divided-by-100 flag
        int rk = (int)( ( Double.doubleToLongBits( tmpValue ) >> 32 ) & 0xfffffffc ) | 1;

        // The RK value is the upper 32 bits of the double with the two low bits cleared and bit 0
        // set. For example, 50.0 has bits 0x4049000000000000, which gives 0x40490001. Whole values
        // below 524288 keep all their bits after the clearing, which is why write checks that
        // bound.
        array.writeInversShort( 638 ); // 027E
        array.writeInversShort( 10 ); // size
        array.writeInversShort( row ); // |
        array.writeInversShort( col ); // v
        array.writeInversShort( xf );
        array.writeInverseInt( rk ); // 4
    }

    /**
     * Writes the bytes as 8 bit string.
     *
     * @return int
     * @param array 
     * @param buffer 
     * @param ifExceed 
     */
    private static int writeBytes( MemoryStream array, byte[] buffer, boolean ifExceed )
    {
        // Writes a 16-bit length, a zero option byte and the raw bytes. It returns the byte count
        // as 3 + size, or 0 with nothing written when the buffer is empty.
        int size, i;

        i = 2;
        size = buffer.length;

        if( size == 0 )
            return 0;

        // With ifExceed set, both the stored length and the returned count are one larger than the
        // bytes actually written.
        if(ifExceed) size++;

        // write len of data
        array.writeInversShort( size );

        // option flags: 8 bit characters
        array.write( 0 );
        i++;

        // write what is requested
        array.write( buffer );

        // return what is writen
        i += size;

        return i;
    }

    /**
     * Writes a 16-bit character count, option byte 1, then each char as a 16-bit value. It returns
     * 3 + 2 × length; for example, a two-character string returns 7.
     */
    static int writeUnicodeString( MemoryStream array, String buffer )
    {
        int size, i;

        size = buffer.length();

        // Computed before any output, so the count does not depend on what the stream reports.
        i = 2 + 1 + size * 2;

        // write len of data
        array.writeInversShort( size );

        // option flags: 16 bit characters
        array.write( 1 );

        int c;

        // write requested
        for( int j = 0; j < size; j++ )
        {
            c = buffer.charAt( j );
            array.writeInversShort( (short)c );
        }

        // return what is writen
        return i;
    }

    /**
     * The deprecated getters read the wall-clock date, which is then placed at midnight in the GMT
     * calendar so that the millisecond value is an exact multiple of a day.
     */
    private synchronized static int toExcelDate( Date date )
    {
        Calendar cal = getCalendar();
        long millis;

        cal.set( 1900 + date.getYear(), date.getMonth(), date.getDate(), 0, 0, 0 );
        cal.set( Calendar.MILLISECOND, 0 );

        millis = cal.getTime().getTime();

        // For example, 2000-01-01 gives 946684800000 ms; (946684800000 + 2209161600000) / 86400000
        // = 36526.
        return (int)( ( millis + 2209161600000L ) / 86400000L );
    }

    private synchronized static double toExcelDateTime( java.util.Date date )
    {
        Calendar cal = getCalendar();
        cal.set( 1900 + date.getYear(), date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(),
                 date.getSeconds() );
        // Only a Timestamp carries sub-second precision; its nanoseconds are cut down to whole
        // milliseconds. Plain dates get zero.
        cal.set( Calendar.MILLISECOND, date instanceof Timestamp ? ( (Timestamp)date ).getNanos() / 1000000 : 0 );

        long millis = cal.getTime().getTime();

        return ( millis + 2209161600000L ) / 86400000.0;
    }

    private synchronized static double toExcelTime( java.util.Date date )
    {
        Calendar cal = getCalendar();
        // Pinning the date to 1970-01-01 GMT makes the millisecond value equal to the time of day
        // alone.
        cal.set( 1970, 0, 1, date.getHours(), date.getMinutes(), date.getSeconds() );
        cal.set( Calendar.MILLISECOND, date instanceof Timestamp ? ( (Timestamp)date ).getNanos() / 1000000 : 0 );

        long millis = cal.getTime().getTime();

        // Gives a fraction of a day; for example, 06:00:00 gives 21600000 / 86400000 = 0.25.
        return millis / 86400000.0;
    }

    /**
     * Writes one BLANK record at col + 1, using xfs[1]. It falls back to xfs[0], or to 21 when
     * there is no xfs, and logs an error in either case.
     */
    private void writeBlank( MemoryStream array )
    {
        int xf;

        if( xfs == null || xfs.length == 0 )
        {
            BaseUtils.error( "excel export: cell format not defined" );
            xf = 21;
        }
        else if( xfs.length < 2 )
        {
            BaseUtils.error( "excel export: empty cell format not defined" );
            xf = xfs[0];
        }
        else
            xf = xfs[1];

        array.writeInversShort( 513 );
        array.writeInversShort( 6 );
        array.writeInversShort( row );
        // the blank cell is placed in the next column
        array.writeInversShort( col + 1 );
        array.writeInversShort( xf );
    }

    /**
     * Write mergedBlank
     *
     * @param array
     * @param rows how much column multiply.
     */
    private void writeMergedBlanks( MemoryStream array, int rows )
    {
        // Writes one MULBLANK record covering columns col + 1 through col + rows.
        if( rows == 0 )
            return;

        if( xfs == null || xfs.length == 0 )
        {
            BaseUtils.error( "excel export : cell format not defined" );
            // A missing or too-short xfs field is replaced here by a new array of rows + 1
            // entries. This changes the cell's state for later writes as well.
            xfs = new int[rows + 1];

            for( int i = 0; i < rows + 1; i++ )
            {
                xfs[i] = 21;
            }
        }
        else if( xfs.length < rows + 1 )
        {
            BaseUtils.error( "excel export : empty cells formats not defined: " + xfs.length + "<" + ( rows + 1 ) );
            int firstXf = xfs[0];
            xfs = new int[rows + 1];
            xfs[0] = firstXf;
            for( int i = 1; i < rows + 1; i++ )
                xfs[i] = firstXf;
        }

        array.writeInversShort( 190 ); // 00BE
        // The body holds row, first column and last column (6 bytes) plus 2 bytes per format; for
        // example, rows = 3 at col = 4 covers columns 5 to 7 with a size of 12.
        array.writeInversShort( 6 + 2 * rows ); // size

        array.writeInversShort( row );
        // the blank cells start in the next column
        array.writeInversShort( col + 1 );

        // xf of each blank cell
        for( int i = 1; i < rows + 1; i++ )
            array.writeInversShort( xfs[i] );

        // last column number
        array.writeInversShort( col + rows );
    }

    /**
     * Number subclasses are compared through doubleValue, so a BigDecimal of 0.00 counts as zero.
     * Null and non-numeric values give false.
     */
    static boolean isZero( Object value )
    {
        if( value instanceof NumberArithmetic )
        {
            return ( (NumberArithmetic)value ).isZero();
        }
        else if( value instanceof Number )
        {
            double d = ( (Number)value ).doubleValue();
            return d == 0;
        }
        else
            return false;
    }

    /**
     * BOOLERR record with an 8-byte body. The final 16-bit word carries 1 or 0, and the negative
     * flag is not applied.
     */
    private void writeBoolean( MemoryStream array, boolean b )
    {
        int xf = this.xfs[0];
        array.writeInversShort( 517 ); // 0205
        array.writeInversShort( 8 ); // size
        array.writeInversShort( row );
        array.writeInversShort( col );
        array.writeInversShort( xf );
        array.writeInversShort( b ? 1 : 0 );
    }

    String getTextValue()
    {
        return stringValue;
    }

    boolean isEnabled()
    {
        return enabled;
    }

    void setOutlineLevel( int level )
    {
        outlineLevel = level;
    }

    int getOutlineLevel()
    {
        return outlineLevel;
    }

    void reset()
    {
        dirty = false;
    }

    void markDirty()
    {
        dirty = true;
    }

    boolean isDirty()
    {
        return dirty;
    }

    /**
     * Return type of this.objValue.
     *
     * @return the content type
     */
    int getValueType()
    {
        return this.valueType;
    }

    void setSpanRow( int row )
    {
        this.spanrow = row;
    }

    int getSpanRow()
    {
        return this.spanrow;
    }

    void setSpanCol( int col )
    {
        this.spancol = col;
    }

    int getSpanCol()
    {
        return this.spancol;
    }

    /*
     * next cell of the chain
     */
    ExcelCell next;

    /**
     * Appends the cell at the end of the chain.
     * @param cell 
     */
    void addNext( ExcelCell cell )
    {
        // Walks from next to the last cell, so each append costs time linear in the chain length.
        if( next == null )
            next = cell;
        else
        {
            ExcelCell temp = this;
            ExcelCell act = next;
            while( act != null )
            {
                temp = act;
                act = act.next;
            }
            temp.next = cell;
        } // end else
    }

    /**
     * @param spanrowcount the spanrowcount to set
     */
    void setSpanRowCount( int spanrowcount )
    {
        this.spanrowcount = spanrowcount;
    }

    /**
     * @return the spanrowcount
     */
    int getSpanRowCount()
    {
        return spanrowcount;
    }

    /**
     * @param spancolcount the spancolcount to set
     */
    void setSpanColCount( int spancolcount )
    {
        this.spancolcount = spancolcount;
    }

    /**
     * @return the spancolcount
     */
    int getSpanColCount()
    {
        return spancolcount;
    }

    /**
     * Only copied by copyFrom; nothing else in this class reads it.
     */
    int xfsEmpty = 0;

    /**
     * Creates the GMT calendar lazily and shares it among all cells. It is only called from the
     * synchronized static converters, which keeps its mutable fields from being set by two threads
     * at once.
     */
    private static Calendar getCalendar()
    {
        if( gc == null )
            gc = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );

        return gc;
    }

    boolean mergedCell = false;

    /**
     * Shared-string index written by the LABELSST branch of write.
     */
    int extraValue;

    int iWrite;

    boolean wrapText = true;

    boolean locked = true;

    /**
     * LABEL record whose body length is known only after the text is written.
     */
    private void writeLabel( MemoryStream array, String text, int xf )
    {
        boolean is_unicode_string = XlsController.isUnicode( text );

        array.writeInversShort( 516 ); // 0204
        // Remembers the position of a placeholder length word, which replaceWord later overwrites
        // with 6 (row, column, format) plus the string's byte count. For example, the 8-bit text
        // "abc" gives 6 + 6 = 12.
        int lastpos = array.size();
        // write dummy word \ 16 bits wide number for cell lenght in bytes
        array.writeInversShort( 0 );

        array.writeInversShort( row );
        array.writeInversShort( col );
        array.writeInversShort( xf );

        int written;

        // write text content
        if( is_unicode_string || text.length() == 0 )
        {
            // Empty text goes through the Unicode path because writeBytes would write nothing for
            // it, leaving the record without its length and option fields.
            written = writeUnicodeString( array, text );
        }
        else
        {
            byte buffer[] = BaseUtils.getBytes( text );
            written = writeBytes( array, buffer, false );
        }

        // now write cell length to dummy word
        array.replaceWord( 6 + written, lastpos );

    }

    /**
     * Chooses between the RK integer and NUMBER encodings using the same 30-bit RK limit that
     * write applies to Integer values.
     */
    private void writeLong( MemoryStream array, long l )
    {
        if( Math.abs( l ) > 536870911 ) // 2^29 - 1
            writeDouble( array, l );
        else
            writeRkInt( array, (int)l );
    }

}
