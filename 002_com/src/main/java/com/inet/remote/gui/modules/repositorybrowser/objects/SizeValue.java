/*
 * Holds a byte count for sorting and displays it in binary units with two decimals, using the
 * given locale's number format; comparison uses the raw count.
 */
package com.inet.remote.gui.modules.repositorybrowser.objects;

import java.text.NumberFormat;
import java.util.Locale;

public class SizeValue implements Comparable
{

    private final Long longValue;

    private NumberFormat numberFormat;

    public SizeValue( Long longValue, Locale locale )
    {
        if( longValue == null )
        {
            throw new NullPointerException( "longValue should not be null." );
        }
        numberFormat = NumberFormat.getNumberInstance( locale );
        numberFormat.setMinimumFractionDigits( 2 );
        numberFormat.setMaximumFractionDigits( 2 );
        this.longValue = longValue;
    }

    public int compareLongValue( SizeValue sizeValue )
    {
        return this.longValue.compareTo( sizeValue.longValue );
    }

    @Override
    public String toString()
    {
        double toCompute = longValue.doubleValue();
        int id = 0;
        // Divides by 1024 while the whole part exceeds 512, so the shown number stays at or below
        // 512 in its unit: 1536 becomes 1.50 KB, 512 stays 512.00 Byte, and 513 shows as 0.50 KB.
        while( Math.floor( toCompute ) > 512.0 )
        {
            toCompute /= 1024.0;
            id++;
        }

        String sizeCompute = numberFormat.format( Double.valueOf( toCompute ) );

        sizeCompute += " ";

        // id counts the divisions; a count of zero falls to the default case and is labelled Byte.
        switch( id )
        {
            case 1:
                sizeCompute += "KB";
                break;
            case 2:
                sizeCompute += "MB";
                break;
            case 3:
                sizeCompute += "GB";
                break;
            case 4:
                sizeCompute += "TB";
                break;
            default:
                sizeCompute += "Byte";
                break;
        }
        return sizeCompute;
    }

    @Override
    public int compareTo( Object o )
    {
        return compareLongValue( (SizeValue)o );
    }

}
