package com.inet.lib.objects;

import java.text.NumberFormat;
import java.util.Locale;

/**
 *  Wrapper object for a Long value to be inserted in lists and menu labels.
 */
public class FileSizeObject implements Comparable<FileSizeObject> {

    private final Long         longValue;
    private       NumberFormat numberFormat;

    /**
     * @param longValue The Long as it should be displayed.
     * @param locale The locale to be used with longValue.
     * @throws NullPointerException if longValue is null.
     */
    public FileSizeObject( Long longValue, Locale locale ) {
        if( longValue == null ) {
            throw new NullPointerException( "longValue should not be null." );
        }
        numberFormat = NumberFormat.getNumberInstance( locale );
        numberFormat.setMinimumFractionDigits( 2 );
        // Always two fraction digits, so 512 bytes shows as "512.00 Byte" in an English locale.
        numberFormat.setMaximumFractionDigits( 2 );
        this.longValue = longValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( FileSizeObject arg ) {
        // Compares the raw byte counts, independent of the unit shown by toString.
        return longValue.compareTo( arg.longValue );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        double  size = longValue.doubleValue();
        boolean done = false;
        int     i    = 0;
        while( !done ) {
            double temp = Math.floor( size );
            // Divide by 1024 while the whole part exceeds 512. For example, 600 becomes 0.59 KB,
            // 1536000 becomes 1.46 MB, and 512 stays in bytes.
            if( temp > 512 ) {
                size /= 1024;
                i++;
            } else {
                done = true;
            }
        }

        String text = "";
        text += numberFormat.format( size );

        text += " ";

        switch( i ) {
            case 1:
                text += "KB";
                break;
            case 2:
                text += "MB";
                break;
            case 3:
                text += "GB";
                break;
            case 4:
                text += "TB";
                break;
            default:
                text += "Byte";
                break;
        }

        return text;
    }
}
