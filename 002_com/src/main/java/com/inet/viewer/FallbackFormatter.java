package com.inet.viewer;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Formatter which parses with the first of several formats that succeeds and formats with an output format.
 * A parse error reports the error offset of the first format.
 */
public class FallbackFormatter extends Format {

    /**
     * Tried in order. Never null or empty, which the constructor enforces.
     */
    private final Format[] formats;

    private Format outputFormat;

    /**
     * Creates a new instance.
     *
     * @param formats the parsing formats
     * @param outputFormat the output format
     */
    public FallbackFormatter( Format[] formats, Format outputFormat ) {
        if( formats == null || formats.length == 0 || outputFormat == null ) {
            throw new IllegalArgumentException( "formats may not be null or empty!" );
        }
        this.formats = formats;
        this.outputFormat = outputFormat;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuffer format( Object obj, StringBuffer toAppendTo, FieldPosition pos ) {
        return outputFormat.format( obj, toAppendTo, pos );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object parseObject( String source, ParsePosition pos ) {
        // Tries each format from the start index of pos; returns null when every format fails.
        int errorIndex = -1;
        for( int i = 0; i < formats.length; i++ ) {
            ParsePosition formatPos = new ParsePosition( pos.getIndex() );
            Object result = formats[i].parseObject( source, formatPos );
            if( result != null ) {
                pos.setIndex( formatPos.getIndex() );
                return result;
            }
            if( i == 0 ) {
                errorIndex = formatPos.getErrorIndex();
            }
        }
        pos.setErrorIndex( errorIndex < 0 ? pos.getIndex() : errorIndex );
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object parseObject( String source ) throws ParseException {
        // Keeps the offset of the first format that fails. If the first fails at 3 and the second
        // at 0, the thrown exception reports 3.
        int errorOffset = -1;
        for( int i = 0; i < formats.length; i++ ) {
            Format parseFormat = formats[i];
            try {
                return parseFormat.parseObject( source );
            } catch( ParseException pe ) {
                if( errorOffset < 0 ) {
                    errorOffset = pe.getErrorOffset();
                }
            }
        }
        throw new ParseException( source, errorOffset );
    }

    /**
     * Method to return the format which is used first for parsing.
     *
     * @return the primary parsing format
     */
    public Format getPrimaryFormat() {
        // Always present, since the constructor rejects an empty array.
        return formats[0];
    }

    /**
     * Set an dynamic output format.
     *
     * @param outputFormat Is not allowed to be null.
     */
    public void setOutputFormat( Format outputFormat ) {
        this.outputFormat = outputFormat;
    }

}
