package com.inet.report;

import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.rowsource.SortSentinel;
import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * a class for a cell of an Excel sheet
 * 
 */
class ExcelCell implements Serializable {

    /**
     * indent level of the cell
     */
    int indent;
    /**
     * cell flags
     */
    int flags;
    /**
     * Next cell for the same location in the worksheet.
     */
    ExcelCell next;
    /**
     * property if this cell have a link
     */
    ExcelCell link = null;

    /**
     * content value
     * 
     * @see #valueType
     * @see ExcelRenderer
     */
    private Object value;
    /**
     * Codes handled by write: 6 numeric, 8 boolean, 9 date, 10 time, 15 date and time, 11 string,
     * 51 shared string index, 21 blank.
     */
    private int valueType;
    private String url;
    private boolean visible = true;
    private static Calendar utcCalendar;

    private static final BigInteger maxLong = BigInteger.valueOf( Long.MAX_VALUE );

    /**
     * position of the cell
     */
    int xPos, yPos;
    /**
     * the index of the row in the excel sheet
     */
    int row;
    /**
     * the index of the column in the excel sheet
     */
    int column;
    /**
     * indicator to repeat the cell n times. 0=none, 1=one blank cell after this <br>
     * cell, 2=2 blank cells, 3...
     */
    int repeatCount;

    /**
     * the format
     */
    private int[] formats;
    /**
     * index of format, used if the format was not manual set
     */
    private int defaultFormat;

    /**
     * Number Value
     */
    int numericValue;

    /**
     * indicator if the cell is negative
     */
    private boolean negative;

    /**
     * the outline level
     */
    private int outlineLevel;

    /**
     * Indicator if the column can be resized
     */
    boolean autoWidth = true;

    /**
     * whether the cell is active
     */
    private boolean active;

    /**
     * index of the sort column
     */
    private int sortIndex;

    /**
     * order of sorting
     * 
     * @see ExcelCell#sortIndex
     */
    private int sortOrder;

    /**
     * the count of cells are setPageBreak into
     */
    private int spanCount;

    /**
     * Sort distance level
     * 
     * @see ExcelCell#sortIndex
     */
    private int sortLevel;

    /**
     * indicator for warping text in excel cell 
     */
    boolean wrapText = true;
    
    /**
     * hidden indicator
     */
    boolean hidden = false;

    /**
     * Create an initial cell
     * <p>
     */
    ExcelCell() {
    }

    /**
     * Create a cell
     */
    ExcelCell( int xxPos, int yyPos, int[] xxFormats, int xxTyp, Object xxcontent ) {
        xPos = xxPos;
        yPos = yyPos;
        formats = xxFormats;

        valueType = xxTyp;
        value = xxcontent;
    }

    /**
     * Create a cell with value link
     */
    ExcelCell( int xxPos, int yyPos, int[] xxFormats, int xxTyp, Object xxcontent, String url, boolean xxvisible,
               boolean xxnegative ) {
        this( xxPos, yyPos, xxFormats, xxTyp, xxcontent );
        this.url = url;
        visible = xxvisible;
        negative = xxnegative;
    }

    /**
     * init cell, use only for column Defaultformats
     * 
     * @param defFormat The format identifier.
     */
    ExcelCell( int defFormat ) {
        // A cell built this way has no formats array, so it writes a BLANK record formatted with
        // defFormat.
        defaultFormat = defFormat;
        //set valuetype 21 (empty cell)
        valueType = 21;
    }

    /**
     * copy cell
     * 
     * @param copyFrom source cell
     */
    void copyFrom(ExcelCell copyFrom) {
        // Copies every field except row, link, autoWidth and active. next and formats are shared
        // references, so the copy points at the same chain and the same format array.
        valueType = copyFrom.valueType;
        value = copyFrom.value;
        formats = copyFrom.formats;
        column = copyFrom.column;
        repeatCount = copyFrom.repeatCount;
        numericValue = copyFrom.numericValue;
        defaultFormat = copyFrom.defaultFormat;
        indent = copyFrom.indent;
        hidden = copyFrom.hidden;
        xPos = copyFrom.xPos;
        yPos = copyFrom.yPos;
        wrapText = copyFrom.wrapText;
        flags = copyFrom.flags;
        url = copyFrom.url;
        visible = copyFrom.visible;
        negative = copyFrom.negative;
        outlineLevel = copyFrom.outlineLevel;
        sortIndex = copyFrom.sortIndex;
        sortOrder = copyFrom.sortOrder;
        next = copyFrom.next;
        spanCount = copyFrom.spanCount;
        sortLevel = copyFrom.sortLevel;
    }

    /**
     * Setter for Row
     * 
     * @param xxRow The number of the row.
     */
    void setRow( int xxRow ) {
        row = xxRow;
    }

    /**
     * Getter for Row
     * 
     * @return The number of the row.
     */
    int getRow() {
        return row;
    }

    /**
     * write data in the output stream sOut. call the rights overload method for the current ExcelCell value type.
     */
    void write( MemoryStream sOut ) {
        //Excel setFont and format
        int fFormat = 21;
        // Column default cells (type 21) have no formats array and use defaultFormat. The write
        // helpers for other types read formats[0] again themselves.
        if( formats != null && formats.length != 0 ) {
            fFormat = formats[0];
        } else {
            if( valueType != 21 ) {
                //error, error
                BaseUtils.error( "excel export : xf array not defined" );
            } else {
                fFormat = defaultFormat;
            }
        }

        switch( valueType ) {
            case 6: // numeric value
                if( value instanceof Integer ) {
                    int intVal = ((Integer)value).intValue();
                    // An RK integer has only 30 bits, so magnitudes above 0x1fffffff (536870911)
                    // go to a NUMBER record; shifting them left by 2 would drop the top bits.
                    if( Math.abs( intVal ) > 0x1fffffff ) {//0x3fffFFFF>>1)
                        writeDoubleCell( sOut, intVal );
                    } else {
                        writeIntCell( sOut, intVal );
                    }
                } else if( value instanceof Long ) {
                    writeLongCell( sOut, ((Long)value).longValue() );
                } else if( value instanceof Float ) {
                    float floatVal = ((Float)value).floatValue();
                    //try to write a FloatCell
                    try {
                        // A value with at most two decimals, whose value times 100 the RK bits hold
                        // exactly, becomes an RK record holding the value times 100; 1.25f gives
                        // 125.0, which passes the check. Otherwise, or if this throws, the float
                        // falls through to a NUMBER record.
                        float scaledVal = floatVal * 100;
                        if( Math.abs( scaledVal - (int)scaledVal ) < 0.000001
                            && ( Double.doubleToLongBits( scaledVal ) & 0x3FFFFFFFFL ) == 0 ) {
                            writeFloatCell( sOut, scaledVal );
                            // Leaves the switch so the NUMBER fallback below is not written as
                            // well.
                            break;
                        }
                    } catch (Throwable e) {
                        //can not write FloatCell, write DoubleCell
                        BaseUtils.warning( "excel export: error by transformation ");
                        BaseUtils.printStackTrace(e);
                    }
                    writeDoubleCell( sOut, floatVal );
                } else if( value instanceof Double ) {
                    writeDoubleCell( sOut, ((Double)value).doubleValue() );
                } else if( value instanceof BigDecimal ) {
                    // BigDecimal and FormulaNumber values go through double, so digits beyond
                    // double precision are lost.
                    writeDoubleCell( sOut, ((BigDecimal)value).doubleValue() );
                } else if( value instanceof FormulaNumber ) {
                    writeDoubleCell( sOut, ((FormulaNumber)value).doubleValue() );
                } else if( value instanceof Short ) {
                    writeIntCell( sOut, ((Short)value).intValue() );
                } else if( value instanceof Byte ) {
                    writeIntCell( sOut, ((Byte)value).byteValue() );
                } else if( value instanceof BigInteger ) {
                    BigInteger bigValue = (BigInteger)value;
                    // Only values strictly below Long.MAX_VALUE go through writeLongCell.
                    // Long.MAX_VALUE and larger are written as a text label.
                    if( bigValue.compareTo( maxLong ) == -1 ) {
                        writeLongCell( sOut, bigValue.longValue() );
                    } else {
                        //use String value
                        writeStringCell( sOut, bigValue.toString(), fFormat );
                    }
                } else if( value != null ) {
                    BaseUtils.info( "unexpected type of element " + value.getClass() );
                }
                break;
            case 8: // boolean value
                writeBoolCell( sOut, ( (Boolean)value ).booleanValue() );
                break;
            case 9: // date value
                // Type 9 expects a java.sql.Date; any other type fails the cast with a
                // ClassCastException.
                int dateValue = toExcelDate( (Date)value );
                writeIntCell( sOut, dateValue );
                break;
            case 10: // time value
                double timeValue = toExcelTime( (java.util.Date)value );
                // Only the fraction of a day is kept; 06:00 gives 0.25.
                writeDoubleCell( sOut, timeValue - (int)timeValue );
                break;
            case 15: // date time value
                timeValue = toExcelDateTime( (java.util.Date)value );
                writeDoubleCell( sOut, timeValue );
                break;
            case 11: // string value
                // Null and SortSentinel values are logged and skipped. The early return also drops
                // the trailing blank cells of repeatCount.
                if( value == null || value.getClass().equals( SortSentinel.class ) ) {
                    BaseUtils.error( "null or null comparable object found" );
                    return;
                }
                if( value instanceof String ) {
                    String text = (String)value;
                    writeStringCell( sOut, text, fFormat );
                } else {
                    //unknow obj occured
                    throw new RuntimeException( "unknown object type: " + value.getClass() + " " + value.toString() );
                }
                break;
            // Shared string label: numericValue is the string's index, so value is expected to be
            // null. Length 10 is row, column and format plus the 4-byte index.
            case 51:
                if( value != null ) {
                    BaseUtils.error( "error objValue!=null" );
                }
                // LABELSST record
                sOut.writeInversShort( 253 );
                sOut.writeInversShort( 10 );
                sOut.writeInversShort( row );
                sOut.writeInversShort( column );
                sOut.writeInversShort( fFormat );
                sOut.writeInverseInt( numericValue );
                break;
            // Length 6 is row, column and format only.
            case 21: // empty cell, BLANK record
                sOut.writeInversShort( 513 );
                sOut.writeInversShort( 6 );
                sOut.writeInversShort( row );
                sOut.writeInversShort( column );
                sOut.writeInversShort( fFormat );
                break;
            default:
                BaseUtils.error( "excel export: unknown content type = " + valueType );
                break;
        }//end switch contentType

        //skip following cells
        switch( repeatCount ) {
            // Repeated blanks start at column + 1. One blank uses a BLANK record with formats[1];
            // more use a MULBLANK with formats[1..repeatCount].
            case 0:
                break;
            case 1:
                writeBlankCell( sOut );
                break;
            default:
                writeBlankCells( sOut, repeatCount );
                break;
        }
    }

    /**
     * Write number data into the memory
     */
    private void writeIntCell( MemoryStream sOut, int num ) {
        int idxFormat = formats[0];
        // The negative flag flips the sign only at write time; the caller's range check sees the
        // unflipped magnitude.
        if( negative ) {
            num = -num;
        }
        // RK record
        sOut.writeInversShort( 638 );
        sOut.writeInversShort( 10 );
        sOut.writeInversShort( row );
        sOut.writeInversShort( column );
        sOut.writeInversShort( idxFormat );
        // RK value for an integer: bits 2..31 hold the number, bit 1 set marks it as an integer,
        // and bit 0 clear means it is not divided by 100. For example, 5 becomes 22 and -1 becomes
        // -2.
        int rkValue = ( num << 2 ) + 2; //0x2;
        sOut.writeInverseInt( rkValue );
    }

    /**
     * Write number data into the memory
     */
    private void writeDoubleCell( MemoryStream sOut, double num ) {
        int idxFormat = formats[0];
        // NUMBER record
        sOut.writeInversShort( 515 );
        // Length 14 is row, column and format plus the 8-byte double.
        sOut.writeInversShort( 14 );
        sOut.writeInversShort( row );
        sOut.writeInversShort( column );
        sOut.writeInversShort( idxFormat );
        if( negative ) {
            num = -num;
        }
        sOut.writeInverseDouble( num );
    }

    /**
     * Write number data into the memory
     */
    private void writeFloatCell( MemoryStream sOut, float num ) {
        int idxFormat = formats[0];
        long rkValue = 1;
        if( negative ) {
            num = -num;
        }
        // Only the upper 32 bits of the double are kept, the two low bits are cleared, and bit 0
        // is set to mean "divide by 100". Bit 1 stays clear for a floating value. This relies on
        // the caller passing the value times 100: 1.25f arrives as 125.0 and Excel shows 1.25.
        rkValue = Double.doubleToLongBits( num );
        //alles löschen bis auf die, oberen, 32 Bit und die zwei untersten Bits löschen
        //erh"lt man also schon einen Float (double) wert
        rkValue = rkValue >> 32 & ~3;
        //zwei untersten bit setzen zur Unterscheidung der Float0x1 Werte
        rkValue = rkValue | 1;
        // RK record
        sOut.writeInversShort( 638 );
        sOut.writeInversShort( 10 );
        sOut.writeInversShort( row );
        sOut.writeInversShort( column );
        sOut.writeInversShort( idxFormat );
        sOut.writeInverseInt( (int)rkValue );
    }

    /**
     * write a String in bytes out. If bUnicode is true, the written length is increased by one.
     * 
     * @param sOut The outputstream.
     * @param bytes The bytes of the String that has to be written.
     * @return the byte size written
     */
    private static int writeBytes( MemoryStream sOut, byte[] bytes, boolean bUnicode ) {
        int len = bytes.length;

        int byteCount = len;

        if( bUnicode ) {
            byteCount++;
        }
        sOut.writeInversShort( byteCount );
        int byteSize = 2;//zwei Byte für die Längengabe
        sOut.write( 0 ); //Flag-Bit
        byteSize++;
        sOut.write( bytes ); //write String
        byteSize += byteCount;
        return byteSize;
    }

    /**
     * only cells with unicode characters + 3 byte: 2 byte for length + 1 byte flag bit
     * 
     * @return the byte size written
     */
    static int writeUnicodeString( MemoryStream sOut, String text ) {
        int byteSize = 0;

        int len = text.length();

        // The length counts UTF-16 code units, each written as two bytes: "ab" takes 2 + 1 + 4 = 7
        // bytes.
        byteSize = 2 + 1 + len * 2;

        sOut.writeInversShort( len );
        // Flag 1 marks 16-bit characters; writeBytes writes 0 for 8-bit ones.
        sOut.write( 1 ); //FlagBit für Unicode
        for( int i = 0; i < len; i++ ) {
            sOut.writeInversShort( (short)text.charAt( i ) );
        }
        return byteSize;
    }
 
    /**
     * shared GMT calendar, only used from the synchronized converter methods
     */
    private static Calendar getCalendar() {
        // This method is not synchronized itself. Its callers are static synchronized, so the
        // class lock guards the shared calendar and the fields they set on it.
        if (utcCalendar==null) {
            utcCalendar = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
        }
        return utcCalendar;
    }

    /**
     * synchronized convert java.sql.Date to excel long date
     */
    private static synchronized int toExcelDate( Date date ) {
        Calendar cal = getCalendar();

        // We need the year, month and day only no time and no milliseconds
        cal.set( date.getYear() + 1900, date.getMonth(), date.getDate(), 0, 0, 0 );
        // we must reset, else old days always has old time
        cal.set( Calendar.MILLISECOND, 0 );
        long time = cal.getTime().getTime();

        // milliseconds from 1899-12-30 to 1970-01-01 added, divided by the milliseconds of a day
        return (int)( ( time + 2209161600000L ) / 86400000 );
    }

    /**
     * synchronized convert java.util.Date to excel double date (days since 1899) Base Date: 1899-12-30 Dates before
     * the base date are represented by negative values!!
     */
    private static synchronized double toExcelDateTime( java.util.Date date ) {
        Calendar cal = getCalendar();

        // We need the year, month, day and time.
        cal.set( date.getYear() + 1900, date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(),
                 date.getSeconds() );
        // we must reset, else old days always has old time
        if( date instanceof Timestamp ) {
            // get the milliseconds and add them. The Timestamp contains nanoseconds!
            cal.set( Calendar.MILLISECOND, ( (Timestamp)date ).getNanos()/ 1000000 );
        } else {
            cal.set( Calendar.MILLISECOND, 0 );
        }
        long time = cal.getTime().getTime();

        // milliseconds from 1899-12-30 to 1970-01-01 added, divided by the milliseconds of a day
        return ( ( (double)time ) + 2209161600000L ) / 86400000;
    }
    
    /**
     * synchronized convert java.util.Date to excel double time (hh mm ss) Base Date: 1899-12-30
     */
    private static synchronized double toExcelTime( java.util.Date date ) {
        Calendar cal = getCalendar();

        // Pinning the date to 1970-01-01 in GMT makes the millisecond value the time of day alone.
        cal.set( 1970, 0, 1, date.getHours(), date.getMinutes(), date.getSeconds() );
        // we must reset, else old days always has old time
        if( date instanceof Timestamp ) {
            // get the milliseconds and add them. The Timestamp contains nanoseconds!
            cal.set( Calendar.MILLISECOND, ( (Timestamp)date ).getNanos()/ 1000000 );
        } else {
            cal.set( Calendar.MILLISECOND, 0 );
        }
        long time = cal.getTime().getTime();

        return ( ( (double)time ) ) / 86400000;
    }

    /**
     * write Empty cell into stream
     */
    private void writeBlankCell( MemoryStream sOut ) {
        // write a blank MULBlank couldn't suppress it
        int idxFormat = 21;
        if( formats == null || formats.length == 0 ) {
            BaseUtils.error( "excel export: cell format not defined" );
            idxFormat = 21;
        } else {
            if( formats.length < 2 ) {
                //xls Writer error
                idxFormat = formats[0];
                BaseUtils.error( "excel export: empty cell format not defined" );
            } else {
                idxFormat = formats[1];
            }
        }
        // BLANK record
        sOut.writeInversShort( 513 );
        sOut.writeInversShort( 6 );
        sOut.writeInversShort( row );
        sOut.writeInversShort( column + 1 );
        sOut.writeInversShort( idxFormat );
    }

    /**
     * write a sequence of count empty cells (min=1)
     */
    private void writeBlankCells( MemoryStream sOut, int count ) {
        if( count == 0 ) {
            return;
        }
        if( formats == null || formats.length == 0 ) {
            BaseUtils.error( "excel export : cell format not defined" );
            // When formats is missing or too short, the cell's own formats field is replaced by an
            // array of count + 1 entries. Entries 1..count get 21 or formats[0], so the loop below
            // never reads past the end.
            formats = new int[count + 1];
            for( int i = 0; i < count + 1; i++ ) {
                formats[i] = 21;
            }
        } else if( formats.length < count + 1 ) {
            BaseUtils.error( "excel export : empty cells formats not defined: "
                + formats.length + "<" + ( count + 1 ) );
            int[] xx = new int[count + 1];
            for( int i = 1; i < count + 1; i++ ) {
                xx[i] = formats[0];
            }
            formats = xx;
        }

        // MULBLANK record
        sOut.writeInversShort( 190 );
        // Length 6 + 2 * count covers row, first column and last column plus one format per cell.
        // A count of 3 gives 12 and covers columns column+1 to column+3.
        sOut.writeInversShort( 6 + 2 * count );
        sOut.writeInversShort( row );
        sOut.writeInversShort( column + 1 );
        for( int i = 1; i < count + 1; i++ ) {
            sOut.writeInversShort( formats[i] );
        }
        sOut.writeInversShort( column + count );
    }

    /**
     * Test if the value is zero
     * 
     * @param value the value
     * @return true if the value is zero; false for a non zero value or a non {@link Number}.
     */
    static boolean isZeroValue( Object value ) {
        // FormulaNumber is tested first so that its own isZero decides. For other Numbers, -0.0
        // counts as zero and NaN does not.
        if( value instanceof FormulaNumber ) {
            return ( (FormulaNumber)value ).isZero();
        } else if( value instanceof Number ) {
            return ( (Number)value ).doubleValue() == 0;
        }
        return false;
    }

    /**
     * write Boolean cell into md-sStream
     */
    private void writeBoolCell( MemoryStream sOut, boolean bool ) {
        int idxFormat = formats[0];

        // BOOLERR record
        sOut.writeInversShort( 517 );
        // Length 8 is row, column and format plus two bytes for the value.
        sOut.writeInversShort( 8 );
        sOut.writeInversShort( row );
        sOut.writeInversShort( column );
        sOut.writeInversShort( idxFormat );
        sOut.writeInversShort( bool ? 1 : 0 );
    }

    /**
     * Getter for URL
     * 
     * @return <code>String</code>
     */
    String getURL() {
        return url;
    }

    /**
     * @return Returns the visible.
     */
    boolean isVisible() {
        return visible;
    }

    /**
     * Setter for the outline level
     * 
     * @param level the level
     * @see #getOutlineLevel()
     */
    void setOutlineLevel( int level ) {
        this.outlineLevel = level;
    }

    /**
     * getter for the outline level
     * 
     * @return the level
     * @see #setOutlineLevel(int)
     */
    int getOutlineLevel() {
        return outlineLevel;
    }

    /**
     * reset the active property
     */
    void reset() {
        this.active = false;
    }

    /**
     * activate the cell
     */
    void activate() {
        this.active = true;
    }

    /**
     * get the current active porperty
     * 
     * @return active
     */
    boolean isActive() {
        return active;
    }

    /**
     * Getter for the value type
     * 
     * @return <code>int</code>
     */
    int getValueType() {
        return valueType;
    }

    /**
     * setter for the sort index
     * 
     * @param index the new sort index
     * @see ExcelCell#getSortIndex()
     */
    void setSortIndex( int index ) {
        this.sortIndex = index;
    }

    /**
     * Gives the Sort index
     * 
     * @return the Sort index
     * @see ExcelCell#setSortIndex(int)
     */
    int getSortIndex() {
        return sortIndex;
    }

    /**
     * set the sort order
     * 
     * @param order the new sort order
     * @see ExcelCell#getSortOrder()
     */
    void setSortOrder( int order ) {
        this.sortOrder = order;
    }

    /**
     * getter for sortOrder
     * 
     * @return the sort order
     * @see ExcelCell#setSortOrder(int)
     */
    int getSortOrder() {
        return sortOrder;
    }

    /**
     * Append a cell to the list, connect it with the last element.
     * 
     * @param cur the cell to append.
     * @see ExcelCell#next
     */
    void append( ExcelCell cur ) {
        // Each call walks to the tail, so appending n cells one by one costs O(n²). cur keeps its
        // own next, so a whole chain can be appended at once.
        if( this.next == null ) {
            this.next = cur;
            return;
        }
        ExcelCell last = this;
        ExcelCell xx = this.next;
        while( xx != null ) {
            last = xx;
            xx = xx.next;
        }
        last.next = cur;
    }

    /**
     * set the spancount property
     * 
     * @param count the new span count
     * @see #getSpanCount()
     */
    void setSpanCount( int count ) {
        this.spanCount = count;
    }

    /**
     * getter for the spancount
     * 
     * @return the spancount
     * @see #setSpanCount(int)
     */
    int getSpanCount() {
        return spanCount;
    }

    /**
     * Marks the sort distance level.
     * 
     * @see ExcelCell#getSortLevel()
     */
    void setSortLevel( int sortLevel ) {
        this.sortLevel = sortLevel;
    }

    /**
     * Gives the sort distance level
     * 
     * @return the sortLevel
     * @see ExcelCell#setSortLevel(int)
     */
    int getSortLevel() {
        return sortLevel;
    }

    /**
     * should contain String-Data, write a string in stream
     */
    private void writeStringCell( MemoryStream sOut, String text, int idxFormat ) {
        //Excel-Data in Stream
        boolean unicodeChar = ExcelRenderer.needsUnicode( text );
        int nStick = 0;

        // LABEL record
        sOut.writeInversShort( 516 );
        int sizePosition = sOut.size();
        // Placeholder for the record length, patched through replaceWord at sizePosition once the
        // string size is known.
        sOut.writeInversShort( 0 );
        sOut.writeInversShort( row );
        sOut.writeInversShort( column );
        sOut.writeInversShort( idxFormat );

        // The record length is the string bytes plus 6 for row, column and format. ASCII "abc"
        // takes 2 + 1 + 3 = 6 bytes, so the length becomes 12.
        if( unicodeChar ) {
            nStick += writeUnicodeString( sOut, text );
        } else //-- write normal String
        {
            byte[] javaBytes = BaseUtils.getBytes( text );
            nStick += writeBytes( sOut, javaBytes, false );
        }

        // 6 bytes for row, column and format plus the written string
        int dlen = nStick + 6;
        //Length of String --> this should be here, because the Length of the setString can not set
        //da bei sOut.write(AxStr(text)) nicht nur die L"nge des Strings sondern auch
        //die L"nge des Arrays dazugerechnet wird.
        sOut.replaceWord( dlen, sizePosition );
    }//-- End-writeStringCell

    /**
     * write number data into memory to write in normal or unicode format
     */
    private void writeLongCell( MemoryStream sOut, long longValue ) {
        // Same RK range limit as for int values.
        if( Math.abs( longValue ) > 0x1fffffff ) {//0x3fffFFFF>>1)
            writeDoubleCell( sOut, longValue );
        } else {
            writeIntCell( sOut, (int)longValue );
        }
    }
}
