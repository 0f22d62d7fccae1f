package com.inet.viewer;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * This formatter has a simple task - on parsing object it will
 * try to parse them using the parsers in the given list. The first parser
 * that succeeds will be used and its result returned.
 * While formatting only the output format will be used.
 */
public class FallbackFormatter extends Format {
    
    private final Format[] formats;
    private Format outputFormat;
    
    /**
     * Creates the formatter.
     * 
     * @param formats the formats tried in order when parsing.
     * @param outputFormat the format used for formatting.
     */
    public FallbackFormatter(Format[] formats, Format outputFormat){
        this.formats = formats;
        // Also thrown for a null outputFormat.
        if(formats == null || formats.length == 0 || outputFormat == null){
            throw new IllegalArgumentException("formats may not be null or empty!");
        }
        this.outputFormat = outputFormat;
    }
    
    /**
     * Returns the first of the parsing formats.
     * 
     * @return this formatter's primary format.
     */
    public Format getPrimaryFormat(){
        return formats[0];
    }

    /** @see java.text.Format#format(Object, StringBuffer, FieldPosition) */
    @Override
    public StringBuffer format( Object obj, StringBuffer toAppendTo, FieldPosition pos ) {
        return outputFormat.format(obj, toAppendTo, pos);
    }

    /**
     * Sets the format used for formatting.
     * 
     * @param format the new output format
     */
    public void setOutputFormat(final Format format){
        this.outputFormat = format;
    }
             
    /** @see java.text.Format#parseObject(String, ParsePosition) */
    @Override
    public Object parseObject( String str, ParsePosition pos ) {
        // Tries each format from the start index of pos; returns null when every format fails.
        int errorIndex = -1;
        for(int i = 0; i < formats.length; i++){
            ParsePosition formatPos = new ParsePosition(pos.getIndex());
            Object result = formats[i].parseObject(str, formatPos);
            if(result != null){
                pos.setIndex(formatPos.getIndex());
                return result;
            }
            if(i == 0){
                errorIndex = formatPos.getErrorIndex();
            }
        }
        pos.setErrorIndex(errorIndex < 0 ? pos.getIndex() : errorIndex);
        return null;
    }
    
    /** @see java.text.Format#parseObject(String) */
    @Override
    public Object parseObject( String source ) throws ParseException {
        // The offset thrown is the one from the first format that fails, formats[0]. Exceptions
        // other than ParseException pass through.
        int leastErrOffset = -1;
        Format format;
        for(int i = 0; i < formats.length; i++){
            format = formats[i];
            try{
                return format.parseObject(source);
            } catch(ParseException ex){
                if(leastErrOffset < 0){
                    leastErrOffset = ex.getErrorOffset();
                }
            }
        }
        throw new ParseException(source, leastErrOffset);
    }
    
}
