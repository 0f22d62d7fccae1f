/*
 * Holds one worksheet cell's value, its format indices and its placement, and writes it through a
 * BinaryWriter as Excel binary cell records. writeTo picks a record by valueType: BLANK, BOOLERR,
 * RK, NUMBER, LABELSST or LABEL. It then adds one BLANK or one MULBLANK record for the blankCount
 * empty cells that follow in the same row. Dates and times are turned into day serials through one
 * shared static GMT Calendar, so the conversion methods are static synchronized. Cells can be
 * linked into a singly linked list through nextCell with addToChain.
 */
package com.inet.report;

import com.inet.report.util.BinaryWriter;
import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

class XlsCell implements Serializable
{

    private static final long serialVersionUID = -7504725151218059010L;

    /**
     * Type codes for a cell whose text sits in the shared string table and is referenced by
     * sstIndex, and for a cell with no value. VALUE_EMPTY also doubles as the fallback format
     * index when no format array is set.
     */
    static final int VALUE_ST_STRING = 51;
    static final int VALUE_EMPTY = 21;

    private Object objValue;                /* value */
    private int valueType;

    private String url;
    private boolean visible = true;
    static final int RelativeURL = 100;
    static final int LocalCellLink = 101;

    private static Calendar gmtCalendar = null;

    int sheet;
    int dataIndex;

    int row;
    int col;
    /**
     * Number of empty cells directly to the right of this one that writeTo emits after the value
     * record.
     */
    int blankCount;
    int spanCount;
    XlsCell owner = null;
    
    /**
     * formats[0] is the format index of this cell and formats[1..blankCount] those of the
     * following blank cells.
     */
    private int[] formats;
    private int defaultFormat;
    int sstIndex;

    boolean visibleFlag = true;
    int extraFlags = 0;

    boolean wrapText = true;
    boolean hidden = false;
    XlsCell nextCell;

    /**
     * When set, numeric values are negated just before they are written in writeInt, writeDouble
     * and writeFloat.
     */
    private boolean negative;

    private int outlineLevel;

    private boolean active;

    private int commentId;

    private int hyperlinkId;

    private int mergeCount;

    private int mergeSpan;

    /**
     * Leaves every field at its Java default, so valueType is 0, which writeTo reports as an
     * unknown content type.
     */
    XlsCell()
    {
    }

    XlsCell( int _sheet, int _dataIndex, int[] _formats, int _valueType, Object _objValue )
    {
        sheet = _sheet; dataIndex = _dataIndex;
        formats = _formats;
        valueType = _valueType; objValue = _objValue;
    }

    XlsCell(int _sheet, int _dataIndex, int[] _formats, int _valueType, Object _objValue,
            String _url, boolean _visible, boolean _negative)
    {
        this(_sheet, _dataIndex, _formats, _valueType, _objValue);
        url = _url;
        visible = _visible;
        negative= _negative;
    }

    /** init cell with empty but fixed format */
    XlsCell( int _defaultFormat )
    {
        // Used when formats is null: writeTo then takes defaultFormat as the format index of the
        // BLANK record.
        defaultFormat = _defaultFormat;
        valueType = VALUE_EMPTY;
    }

    /**
     * Copies all state except row, owner, visibleFlag and active. The formats array and nextCell
     * are shared by reference, not cloned.
     */
    void copyFrom( XlsCell cell)
    {
        valueType = cell.valueType;
        objValue = cell.objValue;
        formats = cell.formats;
        col = cell.col;
        blankCount = cell.blankCount;
        sstIndex = cell.sstIndex;
        defaultFormat = cell.defaultFormat;
        extraFlags = cell.extraFlags;
        hidden = cell.hidden;
        sheet = cell.sheet; dataIndex = cell.dataIndex;
        wrapText = cell.wrapText; spanCount = cell.spanCount;
        url = cell.url;
        visible = cell.visible; negative = cell.negative; outlineLevel = cell.outlineLevel;
        commentId = cell.commentId;
        hyperlinkId = cell.hyperlinkId;
        nextCell = cell.nextCell;
        mergeCount = cell.mergeCount; mergeSpan = cell.mergeSpan;
    }

    void setRow(int _row) { row = _row; }

    int getRow() { return row; }

    void writeTo( BinaryWriter writer )
    {
        // 21 is kept only when formats is missing for a non-empty cell. An empty cell falls to
        // defaultFormat instead.
        int attribute = VALUE_EMPTY;
        if ( formats != null && formats.length != 0 )
            attribute = formats[0];
        else if ( valueType != VALUE_EMPTY )
        {
            BaseUtils.error( "excel export : xf array not defined" );
        }
        else
            attribute = defaultFormat;
        switch ( valueType )
        {
        case VALUE_EMPTY:
            // 0x0201 is a BLANK record with a 6-byte body: row, column and format index.
            writer.writeShort(0x0201); writer.writeShort(0x0006);
            writer.writeShort(row);
            writer.writeShort(col);
            writer.writeShort(attribute);
            break;
        case 8: // boolean
            writeBoolean(writer, (Boolean) objValue);
            break;
        case 10: // time
            {
                // timeToExcel measures from 1970-01-01 GMT, so the result is a fraction of a day.
                // Subtracting the integer part keeps only that fraction, e.g. 06:00 gives 0.25.
                double value = timeToExcel( (java.util.Date) objValue);
                writeDouble(writer, value - (int) value);
                break;
            }
        case 9: // date
            // The day serial is an integer, so it fits the compact RK integer form.
            writeInt(writer, dateToExcel((Date) objValue));
            break;
        case 15: // date time
            writeDouble(writer, dateTimeToExcel((java.util.Date) objValue));
            break;
        case VALUE_ST_STRING:
            if ( objValue != null )
                BaseUtils.error( "error objValue!=null" );
            // 253 (0x00FD) is LABELSST with a 10-byte body. The text is not stored here, only
            // sstIndex into the shared string table.
            writer.writeShort(253);
            writer.writeShort(10);
            writer.writeShort(row);
            writer.writeShort(col);
            writer.writeShort(attribute);
            writer.writeInt(sstIndex);
            break;
        case 6: // number
            if ( objValue instanceof Integer )
            {
                int intValue = ((Integer) objValue).intValue();
                // 536870911 is 2^29-1, the largest magnitude a 30-bit signed RK integer can hold.
                // Larger values go out as an 8-byte NUMBER.
                if ( Math.abs( intValue )> 536870911 )
                    writeDouble( writer, (double) intValue );
                else
                    writeInt(writer, intValue );
            }
            else if ( objValue instanceof Long )
            {
                long longValue = ((Long) objValue).longValue();
                if ( Math.abs( longValue )> 536870911 )
                    writeDouble( writer, (double) longValue );
                else
                    writeInt(writer, (int) longValue );
            }
            else if ( objValue instanceof Float )
            {
                float floatValue = ((Float) objValue).floatValue();
                try
                {
                    // Values with two decimals, e.g. 12.34f, become whole numbers here (1234).
                    // They can then be written as RK with the divide-by-100 flag.
                    float v = floatValue * 100;
                    // if the value times 100 is whole and below 2^19, write it as RK value divided by 100
                    if ( Math.abs( v - (int) v )< 0.000001 && Math.abs( v )< 524288 )
                        writeFloat(writer, v );
                    else
                        writeDouble(writer, floatValue );
                }
                catch ( Throwable e )
                {
                    BaseUtils.warning( "excel export: error by transformation " );
                    BaseUtils.printStackTrace( e );
                    writeDouble(writer, floatValue );
                }
            }
            else if ( objValue instanceof Double )
                writeDouble(writer, ((Double) objValue).doubleValue() );
            else if ( objValue instanceof java.math.BigDecimal )
                writeDouble(writer, ((java.math.BigDecimal) objValue).doubleValue() );
            else if ( objValue instanceof FormulaCurrency )
                writeDouble(writer, ((FormulaCurrency) objValue).doubleValue() );
            else if ( objValue instanceof Short )
                writeInt(writer, ((Short) objValue).intValue() );
            else if ( objValue instanceof Byte )
                writeInt(writer, ((Byte) objValue).byteValue() );
            else if ( objValue != null )
                BaseUtils.info( "unexpected type of element " + objValue.getClass() );
            // A null value of this type writes no value record at all, while the blank records
            // below are still written.
            break;
        case 11: // string
            if ( objValue == null )
            {
                BaseUtils.error( "objValue==null" );
                return;
            }
            else if ( !(objValue instanceof String) )
            {
                // Only String values are accepted for type 11. Anything else aborts the export
                // with a RuntimeException.
                throw new RuntimeException("depricated object type" );
            }
            String text = ((String) objValue);
            // Text that needs Unicode is written as UTF-16 through writeString. Other text is
            // written as single bytes through writeBytes.
            boolean unicode = XlsFormatContext.needsUnicode( text );
            writer.writeShort( 516 );
            // Remembers where the length field starts, so it can be written once the string size
            // is known.
            int posSize = writer.size();
            writer.writeShort( 0 );
            writer.writeShort( row );      // row position
            writer.writeShort( col );      // column position - zero base
            writer.writeShort( attribute );
            int count;
            if ( unicode )
                count = writeString(writer, text );
            else
                count = writeBytes( writer, BaseUtils.getBytes( text ), false );
            // The body is 6 bytes of row, column and format plus the string part. For "abc" as
            // bytes, count is 2+1+3=6, so the length is 12.
            int length = 6 + count;
            writer.setShort(length, posSize );
            break;
        default:
             BaseUtils.error( "excel export: unknown content type = " + valueType );
        }
        switch ( blankCount )
        {
        case 0:
            // no cells to blank
            break;
        case 1:
            writeBlank(writer);
            break;
        default:
            writeBlanks(writer, blankCount );
        }
    }

    /**
     * RK integer form: the value is shifted left by two and bit 1 is set to mark an integer, while
     * bit 0 stays clear for "not divided by 100". For 5 this writes 22.
     */
    private void writeInt( BinaryWriter buffer, int value )
    {
        int xfIndex = formats[0];

        if (negative) value = -value;

        buffer.writeShort(638); //0x027E natural value number
        buffer.writeShort(10); //length
        buffer.writeShort(row);
        buffer.writeShort(col);
        buffer.writeShort(xfIndex);
        buffer.writeInt((value << 2) + 2); //value
    }

    private void writeDouble( BinaryWriter buffer, double value )
    {
        int xfIndex = formats[0];

        // 515 (0x0203) is the NUMBER record: 6 bytes of position and format plus an 8-byte IEEE
        // double.
        buffer.writeShort(515); //0x0203
        buffer.writeShort(14); // length
        buffer.writeShort(row);
        buffer.writeShort(col);
        buffer.writeShort(xfIndex);
        if (negative) value = -value;
        buffer.writeDouble(value);
    }

    private void writeFloat( BinaryWriter buffer, float value )
    {
        int xfIndex = formats[0];
        // RK float form keeps only the top 32 bits of the IEEE double. It clears the two low flag
        // bits and adds 1 to set the divide-by-100 flag. For 125 (from 1.25f) the high word
        // 0x405F4000 becomes 0x405F4001. A whole number below 2^19 needs at most 18 fraction bits,
        // so it survives the truncation exactly.
        int intValue = 1 + (int) ((Double.doubleToLongBits( negative ? -value:value) >> 32) & 0xFFFFFFFC);
        buffer.writeShort(638);
        buffer.writeShort(10);
        buffer.writeShort(row);
        buffer.writeShort(col);
        buffer.writeShort(xfIndex);
        buffer.writeInt(intValue);
    }

    /**
     * Writes a 16-bit character count, the option byte 0 for 8-bit characters, then the bytes, and
     * returns the bytes written. An empty array writes nothing and returns 0.
     */
    private static int writeBytes( BinaryWriter buffer, byte[] value, boolean addNull )
    {
        int length = value.length;
        int len = length;
        if ( addNull ) len++;
        int pos = 0;
        if ( length == 0 ) return 0;
        buffer.writeShort(len);
        pos += 2;
        buffer.write(0);
        pos++;
        buffer.write(value);
        pos += len;
        return pos;
    }	// writeBytes

    /**
     * Writes a 16-bit character count, the option byte 1 for uncompressed UTF-16, then two bytes
     * per char. It returns 3 + 2*len, e.g. 5 for a single character.
     */
    static int writeString( BinaryWriter buffer, String _value )
    {
        char[] value = _value.toCharArray();
        int len = value.length;
        int length = 3 + len * 2;
        buffer.writeShort(len);
        buffer.write(1);
        for (int i = 0; i < value.length; i++)
        {
            char c = value[i];
            buffer.writeShort((short) c);
        }
        return length;
    }

    /**
     * Puts the date's own year, month and day into the GMT calendar, so the local time zone does
     * not shift the day. 2209161600000 ms is 25569 days, so 1970-01-01 maps to 25569 and
     * 1970-01-02 to 25570.
     */
    private static synchronized int dateToExcel(Date date)
    {
        Calendar calendar = getGmtCalendar();
        calendar.set(date.getYear() + 1900, date.getMonth(), date.getDate(), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long ts = calendar.getTime().getTime();
        return (int) ((ts + 2209161600000L) / 86400000L);
    }

    /**
     * Same as dateToExcel but keeps the time of day and, for a Timestamp, the milliseconds. The
     * result is a fractional day serial, e.g. noon on 1970-01-01 gives 25569.5.
     */
    private static synchronized double dateTimeToExcel(java.util.Date value)
    {
        Calendar calendar = getGmtCalendar();
        calendar.set(value.getYear() + 1900, value.getMonth(), value.getDate(), value.getHours(), 
                value.getMinutes(), value.getSeconds());
        calendar.set(Calendar.MILLISECOND, value instanceof Timestamp ? ((Timestamp) value).getNanos() / 1000000
                : 0);
        long ts = calendar.getTime().getTime();
        return (double) (ts + 2209161600000L) / 86400000.0;
    }

    private static synchronized double timeToExcel(java.util.Date value)
    {
        Calendar calendar = getGmtCalendar();
        // Fixing the date at the epoch makes the result just the elapsed part of the day.
        calendar.set(1970, 0, 1, value.getHours(), value.getMinutes(), value.getSeconds());
        calendar.set(Calendar.MILLISECOND, value instanceof Timestamp ? ((Timestamp) value).getNanos() / 1000000
                : 0);
        long ts = calendar.getTime().getTime();
        return (double) (ts) / 86400000.0;
    }

    /**
     * Writes one BLANK record for column col+1 using formats[1]. If only formats[0] exists it
     * reuses that index, and with no formats at all it uses 21.
     */
    private void writeBlank( BinaryWriter buffer )
    {
        int xfIndex;
        if (formats != null && formats.length != 0)
        {
            if (formats.length < 2) 
            {
                BaseUtils.error("excel export: empty cell format not defined");
                xfIndex = formats[0];
            }
            else
            {
                xfIndex = formats[1];
            }
        }
        else
        {
            BaseUtils.error("excel export: cell format not defined");
            xfIndex = VALUE_EMPTY;
        }
        buffer.writeShort(513);
        buffer.writeShort(6);
        buffer.writeShort(row);
        buffer.writeShort(col + 1);
        buffer.writeShort(xfIndex);
    }

    /**
     * One MULBLANK record (190) covers columns col+1 through col+count, with one format index per
     * column from formats[1..count].
     */
    private void writeBlanks( BinaryWriter buffer, int count )
    {
        if ( count == 0 )
            return;
        if ( formats == null || formats.length == 0 )
        {
            BaseUtils.error( "excel export : cell format not defined" );
            // A missing or short format array is replaced by a new one of count+1 entries. Cells
            // that shared the old array through copyFrom keep it unchanged.
            formats = new int[ count + 1 ];
            for ( int i = 0; i < count + 1; i++ )
                formats[ i ] = VALUE_EMPTY;
        }
        else if ( formats.length < count + 1 )
        {
            BaseUtils.error( "excel export : empty cells formats not defined: " + formats.length + "<" + ( count + 1 ));
            int firstFormat = formats[0];
            formats = new int[ count + 1 ];
            // use first cell format as default
            for ( int i = 0; i < count + 1; i++ )
                formats[ i ] = firstFormat;
        }
        buffer.writeShort(190);
        // 6 bytes for row, first column and last column, plus 2 per cell. For count 3 at col 2
        // this covers columns 3 to 5 with length 12.
        int length = 6 + 2 * count;
        buffer.writeShort(length);
        buffer.writeShort(row);
        buffer.writeShort(col + 1);
        // write XF records
        for (int i = 1; i < count + 1; i++)
            buffer.writeShort(formats[i]);

        buffer.writeShort(col + count);
    }	// writeBlanks

    /**
     * True only for Integer, Long, Float, Double, BigDecimal, FormulaCurrency or Short equal to
     * zero. Null, Byte and every other type give false.
     */
    static boolean isZero( Object value )
    {
        if ( value instanceof Integer )
        {
            if ( ((Integer) value).intValue()== 0 )
                return true;
        }
        else if ( value instanceof Long )
        {
            if ( ((Long) value).longValue()== 0 )
                return true;
        }
        else if ( value instanceof Float )
        {
            if ( ((Float) value).floatValue()== 0 )
                return true;
        }
        else if ( value instanceof Double )
        {
            if ( ((Double) value).doubleValue()== 0 )
                return true;
        }
        else if ( value instanceof java.math.BigDecimal )
        {
            if ( ((java.math.BigDecimal) value).doubleValue()== 0 )
                return true;
        }
        else if ( value instanceof FormulaCurrency )
        {
            if ( ((FormulaCurrency) value).doubleValue()== 0 )
                return true;
        }
        else if ( value instanceof Short )
        {
            if ( ((Short) value).intValue()== 0 )
                return true;
        }
        return false;
    }

    private void writeBoolean( BinaryWriter buffer, boolean value )
    {
        int xfIndex = formats[ 0 ];

        // 517 (0x0205) is the BOOLERR record. Its last 16-bit field holds the value as 1 or 0.
        buffer.writeShort(517);
        buffer.writeShort(8);
        buffer.writeShort(row);
        buffer.writeShort(col);
        buffer.writeShort(xfIndex);
        buffer.writeShort( value ? 1 : 0 );
    }

    String getURL()
    {
        return url;
    }

    boolean isVisible()
    {
        return visible;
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
        active = false;
    }

    void activate()
    {
        active = true;
    }

    boolean isActive()
    {
        return active;
    }

    int getValueType()
    {
        return valueType;
    }

    void setCommentId( int id )
    {
        commentId = id;
    }

    int getCommentId()
    {
        return commentId;
    }

    void setHyperlinkId( int id )
    {
        hyperlinkId = id;
    }

    int getHyperlinkId()
    {
        return hyperlinkId;
    }

    /**
     * Walks from nextCell to the tail and links the new cell there, so each append costs one step
     * per cell already in the chain.
     */
    void addToChain( XlsCell cell )
    {
        if ( nextCell == null )
            // append last one
            nextCell = cell;
        else
        {
            // find last one
            XlsCell next = this;
            XlsCell chainItem = nextCell;
            while ( chainItem != null )
            {
                next = chainItem;
                chainItem = next.nextCell;
            }
            next.nextCell = cell;
        }
    }
    
    void setMergeCount( int mergeCount )
    {
        this.mergeCount = mergeCount;
    }
    
    int getMergeCount()
    {
        return mergeCount;
    }

    void setMergeSpan( int mergeSpan )
    {
        this.mergeSpan = mergeSpan;
    }

    int getMergeSpan()
    {
        return mergeSpan;
    }

    /**
     * return singleton gmt calendar
     */
    public static Calendar getGmtCalendar()
    {
        // Created lazily on first use. The static synchronized conversion methods call this while
        // holding the class lock.
        if ( gmtCalendar == null )
            gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        return gmtCalendar;
    }

}
