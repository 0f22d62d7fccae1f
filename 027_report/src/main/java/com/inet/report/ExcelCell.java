/*
 * Holds one worksheet cell and serializes it as Excel BIFF records into a ByteWriter. writeTo
 * picks the record by contentType: numbers go out as compact RK integers or 8-byte doubles, dates
 * as day counts, booleans, 8-bit or 16-bit labels, blank records and a record carrying styleIndex.
 * After that main record, borderStyle decides whether one blank record or a run of blanks follows,
 * styled from xfArray entries after the first. Record coordinates always come from colIndex and
 * rowIndex, which callers must set before writeTo.
 */
package com.inet.report;

import com.inet.report.util.ByteWriter;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Excel cell representation
 */
final class ExcelCell implements Serializable {

    /** Value in this cell */
    private Object value;

    ExcelCell nextCell = null;

    /**
     * Column written into every record; copyFrom does not copy it, so a copied cell keeps its own
     * column index.
     */
    int colIndex;

    int rowIndex;

    /** XF style index */
    int styleIndex;

    int indent = 0;

    private String formula;

    private int formulaLength;

    /** Some kind of attribute */
    private int contentType;
    /**
     * Set by the constructors and copied by copyFrom, but never written to output; records use
     * rowIndex and colIndex instead.
     */
    int row;
    int column;

    /** if is visible */
    boolean visible = true;

    boolean locked = false;

    int lastRow;

    /**
     * XF indexes of the cell and of the following blank cells
     */
    private int[] xfArray;
    /**
     * Used only when contentType is 21 and xfArray is empty; the one-argument constructor sets it.
     */
    private int defaultXf;

    /**
     * Number of blank cells written after this cell
     */
    int borderStyle;

    /** If set, numeric values are written negated */
    private boolean negative;

    /** Stores the fraction digits */
    private int decimals;

    /**
     * Leaves contentType 0, which writeTo reports as an unknown content type without writing a
     * main record.
     */
    ExcelCell() {
    }

    /**
     * The XF array is kept by reference, so later changes by the caller, or by writeBlankRange,
     * affect both sides.
     */
    ExcelCell(int row, int column, int[] cellXfArray, int contentType, Object value) {
        this.row = row;
        this.column = column;
        xfArray = cellXfArray;
        this.contentType = contentType;
        this.value = value;
    }

    /**
     * negative makes writeInt, writeDouble and writeFloat flip the sign of the value they write.
     */
    ExcelCell(int row, int column, int[] cellXfArray, int contentType, Object value, String formula, int formulaLength, boolean negative) {
        this(row, column, cellXfArray, contentType, value);
        this.formula = formula;
        this.formulaLength = formulaLength;
        this.negative = negative;
    }

    /** Copies the values of another cell */
    final void copyFrom( ExcelCell other ) {
        // Copies every field except colIndex, nextCell and dirty; the xfArray reference is shared,
        // not duplicated.
        contentType = other.contentType;
        value = other.value;
        xfArray = other.xfArray;
        rowIndex = other.rowIndex;
        borderStyle = other.borderStyle;
        styleIndex = other.styleIndex;
        defaultXf = other.defaultXf;
        indent = other.indent;
        locked = other.locked;
        row = other.row;
        column = other.column;
        visible = other.visible;
        lastRow = other.lastRow;
        formula = other.formula;
        formulaLength = other.formulaLength;
        negative = other.negative;
        decimals = other.decimals;
    }

    /** Dummy cell. Just xf reference*/
    ExcelCell( int defaultXf ) {
        this.defaultXf = defaultXf;
        // Content type 21 makes writeTo emit a blank record styled with defaultXf.
        contentType = 21;
    }

    final void writeTo(ByteWriter out) {
        // 21 is the fallback XF, used only by the label, blank and 0xFD records; the numeric and
        // boolean writers read xfArray[0] directly.
        int xf = 21;

        if( xfArray == null || xfArray.length == 0 ) {
            if( contentType != 21 ) {
                ReportViewerSupport.logWarning("excel export : xf array not defined: " + xfArray);
            } else {
                xf = defaultXf;
            }
        } else {
            xf = xfArray[0];
        }

        double d0;

        switch( contentType ) {
            case 6:
                if( value instanceof Integer ) {
                    int val = (Integer)value;
                    // An RK integer keeps 30 signed bits after the shift by 2, so only values
                    // within 536870911 fit; 1000 becomes (1000 << 2) + 2 = 4002, while larger
                    // values fall back to an 8-byte double.
                    if( Math.abs( val ) > 536870911 ) { // When converted to RK, this Integer uses all bits
                        writeDouble( out, val );
                    } else {
                        writeInt( out, val );
                    }
                } else if( value instanceof Long ) {
                    long val = (Long)value;
                    if( Math.abs( val ) > 536870911 ) { // When converted to RK, this Integer uses all bits
                        writeDouble( out, val );
                    } else {
                        writeInt( out, (int)val );
                    }
                } else if( value instanceof Float ) {
                    float fval = (Float)value;
                    try {
                        // A float that is whole after scaling by 100 goes out as RK with the
                        // divide-by-100 flag: 2.5f scales to 250, giving (250 << 2) | 3 = 1003.
                        // Any other float falls through to a double.
                        float scaled = fval * 100;
                        if( scaled == ((int)scaled) && Math.abs( scaled ) <= 536870911 ) {
                            writeFloat( out, scaled );
                            break;
                        }
                    } catch( Throwable e ) {
                        ReportViewerSupport.logError( "excel export: error by transformation " );
                        ReportViewerSupport.logTrace( e );
                    }
                    writeDouble( out, fval );
                } else if( value instanceof Double ) {
                    writeDouble( out, (Double)value );
                } else if( value instanceof BigDecimal ) {
                    writeDouble( out, ((BigDecimal)value).doubleValue() );
                } else if( value instanceof FormulaCurrency ) {
                    writeDouble( out, ((FormulaCurrency)value).doubleValue() );
                } else if( value instanceof Short ) {
                    writeInt( out, (Short)value );
                } else if( value instanceof Byte ) {
                    writeInt( out, (Byte)value );
                } else {
                    // A null value writes no main record here; any border blanks below are still
                    // written.
                    if( value!=null ) {
                        ReportViewerSupport.logMessage( "unexpected type of element " + value.getClass() );
                    }
                }
                break;
            case 8:
                // Unboxes the value, so the value must be a Boolean.
                writeBool( out, (Boolean)value);
                break;
            case 9:
                // The day count goes out as an RK integer with no time part.
                writeInt( out, toExcelDate( (java.sql.Date)value ) );
                break;
            case 10:
                d0 = toExcelTime( (java.util.Date)value );
                // Only the fractional day is kept, so a count of 1.25 is written as 0.25, meaning
                // 06:00.
                writeDouble( out, d0 - (int)d0 );
                break;
            case 11:
                if( value == null ) {
                    ReportViewerSupport.logWarning("objValue==null");
                    // Returning here also skips the border blanks.
                    return;
                } else if( value instanceof String ) {
                    String objVal1 = (String)value;
                    boolean unicode = ExportContext.isUnicode( objVal1 );
                    out.writeShort( 0x204 ); // id
                    // The record length is not known until the string is written, so a zero
                    // placeholder is written and its position kept. It is patched afterwards with
                    // the string bytes plus the 6 bytes of column, row and XF; for example, "abc"
                    // in 8-bit form gives 6 + 6 = 12.
                    int lsAddr = out.size();
                    out.writeShort( 0 ); // size
                    out.writeShort( colIndex );
                    out.writeShort( rowIndex );
                    out.writeShort( xf );

                    int ls;
                    if( unicode ) {
                        ls = writeUnicodeString( out, objVal1 );
                    } else {
                        byte[] source = ReportViewerSupport.stringToBytes( objVal1 );
                        ls = writeBytes( out, source, false );
                    }
                    out.writeShortAt( ls + 2 + 2 + 2, lsAddr );
                } else {
                    // Any non-String value in a label cell throws RuntimeException, which stops
                    // the export.
                    throw new RuntimeException( "depricated object type" );
                }
                break;
            case 15:
                // Unlike case 9, the full date and time is written as a double, keeping the
                // fraction of the day.
                d0 = toExcelDate( (java.util.Date)value );
                writeDouble( out, d0 );
                break;
            case 21: //blank cell
                out.writeShort( 0x201 ); // id
                out.writeShort( 6 );//size of whole record
                out.writeShort( colIndex );//cellIndex
                out.writeShort( rowIndex );
                out.writeShort( xf );
                break;
           case 51: //empty area mult tag
                if( value!=null ) {
                    ReportViewerSupport.logWarning("error objValue!=null");
                }
                out.writeShort(0xFD);// id
                out.writeShort(10);//size of whole record
                out.writeShort(colIndex);//cellIndex
                out.writeShort(rowIndex);
                out.writeShort(xf);
                // The 4-byte styleIndex follows the XF, which makes the 10-byte body.
                out.writeInt( styleIndex );
                break;
            default:
                ReportViewerSupport.logWarning("excel export: unknown content type = "+contentType);
                break;
        }

        // A borderStyle of 1 writes a single blank on the next row; any other non-zero value is
        // treated as a count of blank cells.
        if( borderStyle!=0 ) {
            if( borderStyle == 1 ) {
                writeBlank( out );
            } else {
                writeBlankRange( out, borderStyle );
            }
        }
    }

    private void writeInt(ByteWriter out, int rk) {
        int xf = xfArray[0];
        // The sign is applied before the shift, so -5 is written as (-5 << 2) + 2 = -18.
        int value = negative ? -rk : rk;
        out.writeShort( 0x027E ); //638
        out.writeShort( 10 );//size of whole record
        out.writeShort( colIndex );//cellIndex
        out.writeShort( rowIndex );
        out.writeShort( xf );
        out.writeInt( (value << 2) + 0x02 );
    }

    private void writeDouble(ByteWriter out, double rk) {
        int xf = xfArray[0];
        // Record 515 holds the 6 bytes of column, row and XF plus the 8-byte IEEE double, which
        // makes 14 bytes.
        out.writeShort( 515 );
        out.writeShort( 14 );//size of whole record
        out.writeShort( colIndex );//cellIndex
        out.writeShort( rowIndex );
        out.writeShort( xf );
        out.writeDouble( negative ? -rk : rk );
    }

    private void writeFloat(ByteWriter out, float fval) {
        int xf = xfArray[0];
        // The cast truncates, so callers must pass values that are already whole; writeTo only
        // calls this after checking that.
        int v = (int)(negative ? -fval : fval);
        // RK integer form: the whole number is shifted left by 2, bit 1 marks an integer and
        // bit 0 the division by 100.
        int rk = (v << 2) | 0x03; // value is multiplied by 100

        out.writeShort( 0x027E ); //638
        out.writeShort( 10 );//size of whole record
        out.writeShort( colIndex );//cellIndex
        out.writeShort( rowIndex );
        out.writeShort( xf );
        out.writeInt( rk );
    }

    /*
        @return writtenBytes ( size of the string)
     */
    private static int writeBytes(ByteWriter out, byte[] v, boolean asciz) {
        // Writes a 16-bit length, a 0 flag byte for 8-bit characters, then the bytes. The returned
        // count is 3 + length; asciz enlarges only the length count and is false at the call in
        // this class.
        int len = v.length;
        int length = asciz ? len + 1 : len;
        out.writeShort( length );
        out.write( 0 );
        out.write( v );
        int writtenBytes = length + 2 + 1;
        return writtenBytes;
    }

    /**
     * Write unicode string to the excel file
     */
    static int writeUnicodeString( ByteWriter out, String value ) {
        // Flag byte 1 marks 16-bit characters, and each char is written as one short. "ab" returns
        // 3 + 2 * 2 = 7; surrogate pairs count as two characters.
        int len = value.length();
        int flagsSize = 3;
        int writtenBytes = flagsSize + len * 2;
        out.writeShort( len );
        out.write( 1 );
        for( int i = 0; i < len; i++ ) {
            short z = (short)value.charAt( i );
            out.writeShort( z );
        }
        return writtenBytes;
    }

    /** Calculate excel representation of the date. Excel base is 1900 */
    private static int toExcelDate(java.sql.Date date_value) {
        // 25569 days are added, in milliseconds, to shift the 1970 epoch of Calendar time onto the
        // Excel day count. A calendar time of 0 ms gives 25569, and integer division drops any
        // time of day.
        long excel_date_0 = ((long)25569) * 86400000L;
        long excel_date_rterval = ((long)86400000);
        // 1900 compensation
        Calendar c = CalendarFactory.getCalendar();
        c.set( date_value.getYear()+1900, date_value.getMonth(), date_value.getDate(), 0, 0, 0 );
        c.set( Calendar.MILLISECOND, 0 );
        long sqlDateTime = c.getTime().getTime();
        int value = (int)((sqlDateTime + excel_date_0)/excel_date_rterval);
        return value;
    }

    /**
     * Calculate excel representation of the date with time. Excel base is 1900
     */
    private static double toExcelDate(java.util.Date date_value) {
        // Same offset as the sql.Date version, but with time and Timestamp milliseconds kept: half
        // a day past the epoch gives 25569.5.
        long excel_date_0 = ((long)25569) * 86400000L;
        long excel_date_rterval = ((long)86400000);
        // 1900 compensation
        Calendar c = CalendarFactory.getCalendar();
        c.set( date_value.getYear()+1900, date_value.getMonth(), date_value.getDate(),
          date_value.getHours(), date_value.getMinutes(), date_value.getSeconds() );
        int milliseconds = date_value instanceof Timestamp ? (int)(((Timestamp)date_value).getNanos()/1000000 ) : 0;
        c.set( Calendar.MILLISECOND, milliseconds );
        long sqlDateTime = c.getTime().getTime();
        double value = ((double)(sqlDateTime + excel_date_0))/ excel_date_rterval;
        return value;
    }

    private static double toExcelTime( java.util.Date time ) {
        long excelTime_0 = 0;
        long excelTimeInterval_0 = ((long)86400000);
        Calendar c = CalendarFactory.getCalendar();
        // The date is fixed to 1970-01-01 and the offset is 0, so the result is driven by the time
        // fields; writeTo keeps only its fraction.
        c.set( 1970, 0, 1, time.getHours(), time.getMinutes(), time.getSeconds() );
        int milliseconds = time instanceof Timestamp ? (int)(((Timestamp)time).getNanos()/1000000 ) : 0;
        c.set( Calendar.MILLISECOND, milliseconds );
        long sqlDateTime = c.getTime().getTime();
        double value = ((double)(sqlDateTime + excelTime_0))/ excelTimeInterval_0;
        return value;
    }
    
    /**
     * Write a blank cell after this cell
     */
    private void writeBlank(ByteWriter out) {
        int xf;
        // XF choice: xfArray[1] normally, xfArray[0] if only one entry exists, and 21 if there is
        // none, each fallback logged.
        if( xfArray == null || xfArray.length == 0 ) { // unused cell
            ReportViewerSupport.logWarning("excel export: cell format not defined");
            xf = 21;
        } else if( xfArray.length < 2 ) {
            ReportViewerSupport.logWarning("excel export: empty cell format not defined");
            xf = xfArray[0];
        } else {
            xf = xfArray[1];
        }
        out.writeShort( 0x201 ); // id
        out.writeShort( 6 );//size of whole record
        out.writeShort( colIndex );//cellIndex
        // The blank goes into the same column one row further down.
        out.writeShort( rowIndex + 1 );
        out.writeShort( xf );
    }

    /**
     * Write the blank cells series
     */
    private void writeBlankRange( ByteWriter out, int cellsCount ) {
        if( cellsCount==0 ) {
            return;
        }
        // Pads xfArray to cellsCount + 1 entries by replacing the field, so the padded array stays
        // on the cell for later writes.
        if( xfArray == null || xfArray.length == 0 ) {
            ReportViewerSupport.logWarning("excel export : cell format not defined");
            xfArray = new int[cellsCount+1];
            for( int m = 0; m < cellsCount+1; m++ ) {
                xfArray[m] = 21;//default
            }
        } else if( xfArray.length < cellsCount+1 ) {
            ReportViewerSupport.logWarning("excel export : empty cells formats not defined: " + xfArray.length +"<"+(cellsCount+1));
            int xf = xfArray[0];
            xfArray = new int[cellsCount+1];
            for( int m = 0; m < cellsCount+1; m++ ) {
                xfArray[m] =  xf;
            }
        }
        out.writeShort( 0xBE ); //190
        // Three shorts (column, first row, last value) plus one XF short per cell; three cells
        // give 6 + 6 = 12.
        out.writeShort( 6+2*cellsCount );//size of whole record
        out.writeShort( colIndex );//cellIndex
        out.writeShort( rowIndex + 1 );
        // Index 0 is the XF of the cell itself, so the blank styles start at index 1.
        for( int i = 1; i < cellsCount+1; i++ ) {
            out.writeShort( xfArray[i] );
        }
        out.writeShort( rowIndex + cellsCount );
    }

    /**
     * Returns true only for numeric zero of the listed types; Byte, null and any other object give
     * false.
     */
    static boolean isZero(Object objValue) {
        if( objValue instanceof Integer ) {
            int val = (Integer)objValue;
            if( val==0 ) {
                return true;
            }
        } else if( objValue instanceof Long) {
            long val = (Long)objValue;
            if( val==0 ) {
                return true;
            }
        } else if( objValue instanceof Float ) {
            float val = (Float)objValue;
            if( val==0 ) {
                return true;
            }
        } else if( objValue instanceof Double ) {
            double val = (Double)objValue;
            if( val==0 ) {
                return true;
            }
        } else if( objValue instanceof BigDecimal ) {
            double val = ((BigDecimal)objValue).doubleValue();
            if( val==0 ) {
                return true;
            }
        } else if( objValue instanceof FormulaCurrency ) {
            double val = ((FormulaCurrency)objValue).doubleValue();
            if( val == 0 ) {
                return true;
            }
        } else if ( objValue instanceof Short ) {
            int val = (Short)objValue;
            if( val == 0 ) {
                return true;
            }
        }
        return false;
    }

    private void writeBool( ByteWriter out, boolean b ) {
        int xf = xfArray[0];
        out.writeShort( 0x205 );
        // The body is column, row and XF plus one short holding the value in its low byte and 0 in
        // its high byte.
        out.writeShort( 8 );
        out.writeShort( colIndex );
        out.writeShort( rowIndex );
        out.writeShort( xf );
        out.writeShort( b ? 1 : 0 );
    }

    final String getText() {
        // Returns the formula string set by the eight-argument constructor or by copyFrom.
        return formula;
    }

    final int getFormat() {
        // Returns the formulaLength value stored with the formula.
        return formulaLength;
    }

    final void setDecimals( int decimals ) {
        this.decimals = decimals;
    }

    final int getDecimals() {
        return decimals;
    }

    /**
     * Changed only through markClean and markDirty; writeTo and copyFrom leave it untouched.
     */
    private boolean dirty;

    final void markClean() {
        dirty = false;
    }

    final void markDirty() {
        dirty = true;
    }

    final boolean isDirty() {
        return dirty;
    }
}
