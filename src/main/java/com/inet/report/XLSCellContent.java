/*
 * Holds one spreadsheet cell's value, format indices and layout data, and writes that cell as
 * binary worksheet records into a MemoryStream. writeContent picks a format index from xfArr, or
 * xfEmpty for blank cells, then switches on valueType to one record writer per kind of value, and
 * finally appends blank records for the col_span columns to the right. Numbers go either into a
 * packed four-byte form or into an eight-byte double, depending on their range, and the
 * reverseSign flag negates them as they are written. Date and time values become day counts
 * through a single shared GMT Calendar, which is why those converters are static synchronized. The
 * remaining members carry layout state for callers: row and column indices, spans, group level,
 * size and position offsets, link data and a chain of image cells.
 */
package com.inet.report;

import com.inet.jfree.chart.NullComparable;
import com.inet.report.util.MemoryStream;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

class XLSCellContent implements Serializable{

    private static final long serialVersionUID = -7504725151218059010L;
    /**
     * Type code for a blank cell; writeContent also falls back to this same number as the format
     * index when no format array exists.
     */
    static final int VALUE_EMPTY = 21;

    /**
     * Type code for a shared-string cell, whose text is referenced by st_idx while objValue stays
     * null.
     */
    static final int VALUE_ST_STRING = 51;

    private Object objValue;
    private int valueType;
    
    /**
     * Link target returned by getURL; hyperlinkAbsolute starts as true and is overwritten by the
     * isURL argument of the full constructor.
     */
    private String linkString;
    private boolean hyperlinkAbsolute=true;
    static final int RelativeURL=100;
    static final int LocalCellLink=101;
    
    /**
     * Created lazily by getCalGMT and reused and mutated by all three date converters, which reach
     * it only from static synchronized methods.
     */
    private static Calendar calGMT;
    // a bigInteger that is the copy of Long.MAX_VALUE
    private static final BigInteger MAX_LONG_AS_BIGINTEGER = BigInteger.valueOf( Long.MAX_VALUE );
       
    XLSCellContent() {
        super();
    }

    /**
     * Leaves rowind at 0; setRow must supply the row before writeContent, which writes rowind
     * rather than y or y2.
     */
    XLSCellContent(int nRowBegin, int nRowEnd, int[] xfField, int nType, Object objValue) {
        super();
        y=nRowBegin;
        y2=nRowEnd;
        xfArr=xfField;
        valueType=nType;
        this.objValue=objValue;
    }
    
    
    XLSCellContent(int nRowBegin, int nRowEnd, int[] xfField, int nType, Object objValue, String linkString,boolean isURL, boolean reverseValueSign) {
        this(nRowBegin,nRowEnd,xfField,nType,objValue);
        this.linkString=linkString;
        this.hyperlinkAbsolute=isURL;
        reverseSign=reverseValueSign;
    }

    /**
     * Builds a blank cell without a format array, so writeContent takes xfEmpty as its format
     * index.
     */
    XLSCellContent(int xfField) {
        xfEmpty=xfField;
        valueType=VALUE_EMPTY;
    }

    /**
     * Copies every value and layout field except rowind, next, primary_cell and active; xfArr and
     * nextImageCell are shared by reference, not duplicated.
     */
    void copy(XLSCellContent src){
        valueType=src.valueType;
        objValue=src.objValue;
        xfArr=src.xfArr;
        colind=src.colind;
        col_span=src.col_span;
        st_idx=src.st_idx;
        xfEmpty=src.xfEmpty;
        empty_rows_count=src.empty_rows_count;
        variableHeight=src.variableHeight;
        y=src.y;
        y2=src.y2;
        master=src.master;
        row_span=src.row_span;
        linkString=src.linkString;
        hyperlinkAbsolute=src.hyperlinkAbsolute;
        reverseSign= src.reverseSign;
        groupLevel=src.groupLevel;
        heightDiff=src.heightDiff;
        widthDiff=src.widthDiff;
        nextImageCell=src.nextImageCell;
        displacementX=src.displacementX;
        displacementY=src.displacementY;
    }

    /**
     * Begin and end rows from the constructor; copy carries them over, but writeContent does not
     * read them.
     */
    int y;
    int y2;
    int rowind;
    int colind;
    /**
     * Number of blank cells writeContent appends to the right of this cell: 0 writes none, 1
     * writes a single blank record, and more write one multi-cell blank record.
     */
    int col_span;
    int row_span;
    XLSCellContent next=null;
    /**
     * Index 0 is the format of the cell itself; indices 1 to col_span hold the formats of the
     * trailing blank cells.
     */
    private int[] xfArr;
    private int xfEmpty;
    /**
     * Shared-string index written for VALUE_ST_STRING cells.
     */
    int st_idx;
    boolean primary_cell=true;
    int empty_rows_count=0;
    boolean master=true;

    boolean variableHeight=false;
    
    /**
     * Only used for image cells. Next cell in the chain of image cells, see addImageCell.
     */
    XLSCellContent nextImageCell;

    /**
     * When true, the numeric writers negate the value before writing; strings and booleans are
     * unaffected.
     */
    private boolean reverseSign;

    private int groupLevel;

    private boolean active;

    private int heightDiff;

    private int widthDiff;

    private int displacementX;

    private int displacementY;

   
    void setRow(int r){
        rowind=r;
    }
    
    int getRow(){
        return rowind;
    }
    
    void writeContent(MemoryStream stream){
        // Format choice: xfArr[0] when present; otherwise xfEmpty for a blank cell, or VALUE_EMPTY
        // with an error logged for any other type.
        int xfindex=VALUE_EMPTY;
        if((xfArr==null)||(xfArr.length==0)) {
            if(valueType!=VALUE_EMPTY) {
                BaseUtils.error("excel export : xf array not defined");
                xfindex=VALUE_EMPTY;
            } else xfindex=xfEmpty;
        } else {
            xfindex=xfArr[0];
        }
        switch(valueType){
            case VALUE_ST_STRING:{
                if(objValue!=null)
                    BaseUtils.error("error objValue!=null");
                //shared string
                stream.writeInversShort(BiffRecords.BIFF_LABELSST);
                // Record body length 10: three shorts for row, column and format plus the
                // four-byte string index.
                stream.writeInversShort(0xA);
                stream.writeInversShort(rowind);//;row
                stream.writeInversShort(colind);//col 
                stream.writeInversShort(xfindex);//xf
                stream.writeInverseInt(st_idx);
                break;
            }
            case VALUE_EMPTY:{
                //blank
                stream.writeInversShort(0x201);
                // Body length 6 covers the three shorts for row, column and format.
                stream.writeInversShort(6);
                stream.writeInversShort(rowind);//row
                stream.writeInversShort(colind);//col 
                stream.writeInversShort(xfindex);//xf
                break;
            }
            // Numeric values: integer-like values whose magnitude fits in 29 bits use the packed
            // four-byte form, and everything else becomes a double.
            case 6:{
                if(objValue instanceof Integer) {
                    int nNum=(Integer)objValue;
                    // 0x1FFFFFFF is 2^29-1; write_int shifts left by two, and only magnitudes up
                    // to this bound keep their sign and value within 32 bits.
                    if(Math.abs(nNum)>(0x1FFFFFFF))
                        write_double(stream,(double)nNum);
                    else 
                        write_int(stream,nNum);
                }else if(objValue instanceof Long) {
                    writeLongValue(stream, (Long)objValue);
                }else if(objValue instanceof Float) {
                    float fValue=(Float)objValue;
                    try{
                        // If the float has at most two decimals and its value times 100 is below
                        // 2^19, that value is written in the compact 4-byte record, which keeps only
                        // 18 mantissa bits. For example 12.34 is stored as 1234.0.
                        // Otherwise, or if this throws, the plain double is written.
                        float fHundred=100f*fValue;
                        if(Math.abs(fHundred-(float)((int)fHundred))<0.000001 && Math.abs(fHundred)<524288) {
                            write_float2(stream,fHundred);
                            // This break leaves the switch and skips the double fallback below;
                            // the trailing blank cells are still written.
                            break;
                        }
                    }catch(Throwable ex){
                        BaseUtils.warning("excel export: error by transformation ");
                        BaseUtils.printStackTrace(ex);
                    }
                    write_double(stream,(double)fValue);
                }else if(objValue instanceof Double){
                    double dValue=(double)(Double)objValue;
                    write_double(stream,dValue);
                }else if(objValue instanceof BigDecimal){
                    // BigDecimal and FormulaNumber values are converted to double, so digits
                    // beyond double precision are not kept.
                    double dValue=((BigDecimal)objValue).doubleValue();
                    write_double(stream,dValue);
                }else if(objValue instanceof com.inet.report.formula.number.FormulaNumber){
                    double dValue=((com.inet.report.formula.number.FormulaNumber)objValue).doubleValue();
                    write_double(stream,dValue);
                }else if(objValue instanceof Short){
                    // Short and Byte values always lie within the packed integer range.
                    write_int(stream, (int)((Short)objValue).shortValue());
                }else if(objValue instanceof Byte){
                    write_int(stream, (int)((Byte)objValue).byteValue());
                }else if(objValue instanceof BigInteger){
                    final BigInteger objValue = (BigInteger)this.objValue;
                    // Values strictly below Long.MAX_VALUE go through writeLongValue;
                    // Long.MAX_VALUE itself and larger values are written as a text label.
                    if(objValue.compareTo(MAX_LONG_AS_BIGINTEGER) == -1){
                        writeLongValue(stream, objValue.longValue());
                    }else{
                        writeStringValue(stream, objValue.toString(), xfindex);
                    }
                }else{
                    if(objValue!=null)
                        BaseUtils.info("unexpected type of element "+objValue.getClass());
                }
                break;
            }
            case 8:{
                // Unboxes objValue, which write_boolean stores as 1 or 0.
                write_boolean(stream,(Boolean)objValue);
                break;
            }
            case 11:{
                // Null values and NullComparable instances are logged and return from the method,
                // so unlike the other cases no trailing blank cells follow; any non-String object
                // throws.
                if(objValue!=null&&!objValue.getClass().equals(NullComparable.class)){
                    if(objValue instanceof String) {       
                        writeStringValue(stream, (String) objValue, xfindex);
                    }else
                        throw new RuntimeException("unknown object type: "+objValue.getClass()+" "+objValue.toString());
                }else {
                    BaseUtils.error("null or null comparable object found");
                    return;
                }
                break;
            }
            case 10:{
                // getTimeValueAsDouble already yields a fraction of a day; subtracting the integer
                // part keeps only the time of day, e.g. 18:00 gives 0.75.
                double time=getTimeValueAsDouble((java.util.Date)objValue);
                write_double(stream,time-(double)((int)time));
                break;
            }
            case 9:{
                // Date cells are written as whole day numbers from getSerialDayNumber.
                write_int(stream, getSerialDayNumber((Date) objValue));
                break;
            }
            case 15:{
                // Keeps the fractional day, so a time of 12:00 adds 0.5 to the day number.
                double time=getDateTimeAsDouble((java.util.Date)objValue);
                write_double(stream,time);
                break;
            }
            default:{
                BaseUtils.error("excel export: unknown content type = "+valueType);
                break;
            }
        }
        //PUT IN EMPTY
        switch(col_span){
            case 0:
                break;
            case 1:
                addEmptyCell(stream);
                break;
            default:
                addEmptyCells(stream, col_span);
        }
    }

    private void write_int(MemoryStream stream,int nNum) {
        // Reads xfArr[0] directly, so it needs a non-empty format array.
        int xfindex=xfArr[0];
        if (reverseSign) {
            nNum=-nNum;
        }
        stream.writeInversShort(0x27e);
        stream.writeInversShort(10);
        stream.writeInversShort(rowind);//;row
        stream.writeInversShort(colind);//col
        stream.writeInversShort(xfindex);
        // Packs the value shifted left by two plus 2, e.g. 5 becomes 22 and -3 becomes -10.
        stream.writeInverseInt((nNum<<2)+2);
    }
    
    private void write_double(MemoryStream stream,double dNum) {
        int xfindex=xfArr[0];
        stream.writeInversShort(0x203);
        stream.writeInversShort(14);
        stream.writeInversShort(rowind);//;row
        stream.writeInversShort(colind);//col
        stream.writeInversShort(xfindex);
        // Negating here covers every double, including those from writeLongValue and the float
        // fallback.
        stream.writeInverseDouble(reverseSign ? -dNum : dNum);
    }
    
    private void write_float2(MemoryStream stream, float fNum) {
        int xfindex=xfArr[0];
        if (reverseSign) {
            fNum=-fNum;
        }
        // Takes the high 32 bits of the double's bit pattern, clears the two lowest bits and sets
        // the lowest one; the low 32 bits of the double are dropped.
        long fval=Double.doubleToLongBits((double)(fNum));
        int fi = ((int)(fval >> 32) & 0xFFFFFFFC) | 1;
        stream.writeInversShort(0x27e);
        stream.writeInversShort(10);
        stream.writeInversShort(rowind);//;row
        stream.writeInversShort(colind);//col
        stream.writeInversShort(xfindex);
        stream.writeInverseInt(fi);
    }
    
    /**
     * Writes a 16-bit length, a zero flag byte and the raw bytes, and returns the byte count:
     * "abc" without inLabel writes 3, then 0, then three bytes, and returns 6; with inLabel the
     * length field and the result are one higher.
     */
    private static int putTextStream(MemoryStream stream,byte[] szBuff,boolean inLabel) {
        int nWrite, nPlace;
        int nShort;
        nWrite = szBuff.length;

        if (inLabel){
            nWrite++;
        }
        nPlace = nWrite;
        // An empty buffer writes only the length and the flag byte.
        if (szBuff.length==0) {
            stream.writeInversShort(nWrite);
            stream.write(0);
            return nPlace+3;
        }

        nShort = nWrite;
        stream.writeInversShort(nShort);
        nPlace+=2;

        stream.write(0);
        nPlace++;
        stream.write(szBuff);
        return nPlace;
    }
    
    /**
     * Writes the character count, flag 1 and each char as a 16-bit value, returning 3 plus 2 per
     * char, e.g. "ab" gives 7; a surrogate pair counts as two chars.
     */
    static int putUnicodeText(MemoryStream stream, String str) {
        final int strlen = str.length();
        int nWrite = 2+1 + 2*strlen;
        stream.writeInversShort(strlen);
        stream.write(01); // unicode flag
        for (int i=0;i<strlen;i++) {
            int c=str.charAt(i);
            stream.writeInversShort((short)c); // unicode data
        }
        return nWrite;
    }
    
    
    /**
     * Reads year, month and day in the default time zone through the deprecated Date getters,
     * fixes them at midnight in the GMT calendar, adds a fixed millisecond offset and divides by
     * the 86400000 milliseconds of a day, truncating to whole days.
     */
    private static synchronized int getSerialDayNumber(java.sql.Date date) {
        Calendar calGMT=getCalGMT();
        calGMT.set(date.getYear()+1900, date.getMonth(), date.getDate(), 0, 0, 0);
        calGMT.set(Calendar.MILLISECOND, 0);
        return (int)((calGMT.getTime().getTime()+2209161600000L)/86400000L);
    }
    
    /**
     * Same conversion with the time fields kept; a Timestamp adds its nanos as milliseconds, e.g.
     * 500000000 nanos adds 500 ms, and other dates add none.
     */
    private static synchronized double getDateTimeAsDouble(java.util.Date date) {
        Calendar calGMT=getCalGMT();
        calGMT.set(date.getYear()+1900, date.getMonth(), date.getDate(),date.getHours(),date.getMinutes(),date.getSeconds());
        calGMT.set(Calendar.MILLISECOND, (date instanceof Timestamp) ? ((Timestamp)date).getNanos()/1000000 : 0);
        return (calGMT.getTime().getTime()+2209161600000L)/86400000D;
    }
    
    private static synchronized double getTimeValueAsDouble(java.util.Date date) {
        Calendar calGMT=getCalGMT();
        // Putting the time on 1 January 1970 in GMT makes the epoch milliseconds equal the time of
        // day alone: 06:00:00 gives 21600000 / 86400000 = 0.25.
        calGMT.set(1970, 0, 1, date.getHours(), date.getMinutes(), date.getSeconds());
        calGMT.set(Calendar.MILLISECOND, (date instanceof Timestamp) ? ((Timestamp)date).getNanos()/1000000 : 0);
        return calGMT.getTime().getTime() / 86400000D;
    }
    
    /**
     * Single blank at colind+1 with format xfArr[1], or xfArr[0] when the array has one entry, or
     * VALUE_EMPTY when there is none.
     */
    private void addEmptyCell(MemoryStream stream) {
        int xfindex=VALUE_EMPTY;
        if((xfArr==null)||(xfArr.length==0)) {
            BaseUtils.error("excel export: cell format not defined");
        } else if (xfArr.length<2) {
            BaseUtils.error("excel export: empty cell format not defined");
            xfindex=xfArr[0];
        } else xfindex=xfArr[1];
        stream.writeInversShort(0x201);
        stream.writeInversShort(6);
        stream.writeInversShort(rowind);//row
        stream.writeInversShort(colind+1);
        stream.writeInversShort(xfindex);
    }
    
    /**
     * Pads xfArr to cnt_cells+1 entries when it is too short, filling with VALUE_EMPTY or with
     * xfArr[0]; the new array replaces the cell's own, so later writes see it.
     */
    private void addEmptyCells(MemoryStream stream,int cnt_cells) {
        if (cnt_cells==0) return;
        if((xfArr==null)||(xfArr.length==0)) {
            BaseUtils.error("excel export : cell format not defined");
            xfArr=new int[cnt_cells+1];
            for (int i=0;i<cnt_cells+1;i++)  xfArr[i]=VALUE_EMPTY;
        }
        else if (xfArr.length<cnt_cells+1) {
            BaseUtils.error("excel export : empty cells formats not defined: "+xfArr.length+"<"+(cnt_cells+1));
            int[] newxfArr=new int[cnt_cells+1];
            for (int i=0;i<cnt_cells+1;i++) newxfArr[i]=xfArr[0];
            xfArr=newxfArr;
        }
        stream.writeInversShort(BiffRecords.BIFF_MULBLANK);
        // The body holds row, first and last column (6 bytes) plus one 2-byte format per cell;
        // e.g. colind 4 and 3 cells cover columns 5 to 7 with length 12.
        stream.writeInversShort(6+2*cnt_cells);
        stream.writeInversShort(rowind);//;row
        stream.writeInversShort(colind+1);//col
        for (int i=1;i<cnt_cells+1;i++) stream.writeInversShort(xfArr[i]);
        stream.writeInversShort(colind+cnt_cells);//last col
    }
    
    /**
     * True for numbers equal to zero, with FormulaNumber answering through its own isZero;
     * non-numbers, null included, give false.
     */
    static boolean isNull(final Object nr) {
        if (nr instanceof com.inet.report.formula.number.FormulaNumber) {
            return ((com.inet.report.formula.number.FormulaNumber)nr).isZero();
        } else if (nr instanceof Number) {
            return ((Number)nr).doubleValue()==0;
        } else return false;
    }

    private void write_boolean(MemoryStream stream,boolean b) {
        int xfindex=xfArr[0];
        stream.writeInversShort(0x205);
        stream.writeInversShort(8);
        stream.writeInversShort(rowind);
        stream.writeInversShort(colind);
        stream.writeInversShort(xfindex);    
        stream.writeInversShort(b ? 1 : 0);
    }

    int getValueType() {
        return valueType;
    }

    void setHeightDiff(final int heightDiff) {
        this.heightDiff = heightDiff;
    }

    int getHeightDiff() {
        return heightDiff;
    }

    void setWidthDiff(final int widthDiff) {
        this.widthDiff = widthDiff;
    }

    int getWidthDiff() {
        return widthDiff;
    }
    
    
     String getURL() {
        return linkString;
    }

    boolean isHyperlinkAbsolute() {
        return hyperlinkAbsolute;
    }

    /**
     * Walks the nextImageCell links to the end and appends there, so insertion order is kept and
     * each append costs the current chain length.
     */
    void addImageCell(XLSCellContent cell) {
        if (nextImageCell==null) {
            nextImageCell=cell;
        } else {
            XLSCellContent actCell=this;
            XLSCellContent nextCell=nextImageCell;
            while (nextCell!=null) {
                actCell=nextCell;
                nextCell=actCell.nextImageCell;
            }
            actCell.nextImageCell=cell;
        }
    }

    void setDisplacementX(final int displacementX) {
        this.displacementX = displacementX;
    }

    int getDisplacementX() {
        return displacementX;
    }

    void setDisplacementY(final int displacementY) {
        this.displacementY = displacementY;
    }

    int getDisplacementY() {
        return displacementY;
    }

    void setGroupLevel(int level) {
        this.groupLevel=level;
    }
    
    int getGroupLevel() {
        return groupLevel;
    }
    
    
    void reset() {
        active=false;
    }

    void setActive() {
        active=true;
    }

    boolean isActive() {
        return active;
    }

    /**
     * returns a static calender in timezone GMT. Callers must synchronize.
     * 
     * @return a Calender
     */
    private static Calendar getCalGMT() {
        if( calGMT == null ) {
            calGMT = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
        }
        return calGMT;
    }
    
    
    private void writeStringValue(MemoryStream stream, String value, int xfindex) {
        // RendererXLS.isUnicode chooses between two-byte chars and the single-byte form from
        // BaseUtils.getBytes.
        boolean unicode = RendererXLS.isUnicode(value);
        stream.writeInversShort(0x0204);
        // The size is unknown until the text is written, so a zero placeholder is written and its
        // position kept for replaceWord.
        int pos=stream.size();
        stream.writeInversShort(0);//size
        stream.writeInversShort(rowind);//;row
        stream.writeInversShort(colind);//col
        stream.writeInversShort(xfindex);
        // write text
        int delta;
        if(unicode){
            delta = putUnicodeText( stream, value );
        }else{
            byte[] bytes = BaseUtils.getBytes( value );
            delta = putTextStream( stream, bytes, false );
        }
        // Adds 6 for row, column and format to the text bytes; for "abc" in single-byte form the
        // patched size is 12.
        delta+=6;
        stream.replaceWord(delta,pos);
    }
    
    
    private void writeLongValue( MemoryStream stream, long value){
        // Uses the same 2^29-1 bound as the Integer case: larger magnitudes become doubles,
        // smaller ones take the packed integer form.
        if(Math.abs(value)>(0x1FFFFFFF)){
            write_double(stream,value);
        }else{
            write_int(stream,(int)value);  
        }
    }

    
}
