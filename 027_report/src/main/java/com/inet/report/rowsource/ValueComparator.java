package com.inet.report.rowsource;

import com.inet.jfree.chart.NullComparable;
import com.inet.report.RDC;
import com.inet.report.formula.FormulaErrors;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

/**
 * This class takes Object instances. These Object instances are the basic class for data values in reports.
 *
 */
public final class ValueComparator implements Comparator
{

    private static Comparator collator;

    /**
     * Stays true unless a strength finer than primary is configured; StringSortKey hashes
     * lowercased text while this is true.
     */
    static boolean plainComparison = true;

    static
    {
        try
        {
            String collate = RDC.getConfigurationProperties().getProperty( "collation.locale" );
            String strength = RDC.getConfigurationProperties().getProperty( "collation.strength" );
            if( collate != null )
            {
                Locale d = null;
                // Language is the first two characters and country the characters at 3 to 5, so
                // "de_AT" gives German and Austria; with fewer than two characters the locale
                // stays null.
                if( collate.length() >= 2 )
                {
                    String language = collate.substring( 0, 2 );
                    String country;
                    if( collate.length() >= 5 )
                    {
                        country = collate.substring( 3, 5 );
                    }
                    else
                    {
                        country = Locale.getDefault().getCountry();
                    }
                    d = new Locale( language, country );
                }
                // Primary is the default strength, so case and accent differences are ignored
                // unless a finer strength is set.
                int strengthValue = Collator.PRIMARY;
                if( strength != null )
                {
                    if( strength.equalsIgnoreCase( "SECONDARY" ) )
                    {
                        strengthValue = Collator.SECONDARY;
                        plainComparison = false;
                    }
                    else if( strength.equalsIgnoreCase( "TERTIARY" ) )
                    {
                        strengthValue = Collator.TERTIARY;
                        plainComparison = false;
                    }
                    else if( strength.equalsIgnoreCase( "IDENTICAL" ) )
                    {
                        strengthValue = Collator.IDENTICAL;
                        plainComparison = false;
                    }
                }
                RuleBasedCollator prim = FormulaErrors.createCollator( d );
                prim.setStrength( strengthValue );
                collator = prim;
            }
            else
            {
                collator = FormulaErrors.getDefaultCollator();
            }
        }
        catch( Throwable t )
        {
            // Any failure while reading the configuration or building the collator falls back to
            // the default collator.
            collator = FormulaErrors.getDefaultCollator();
        }
    }

    /**
     * {@inheritDoc}
     */
    public int compare( Object o1, Object o2 )
    {
        return compareValues( o1, o2 );
    }

    /**
     * a help method. We check here:
     * <ul>
     * <li>is one of the values a SortKey?</li>
     * <li>are both values Strings?</li>
     * <li>else use FormulaErrors</li>
     * </ul>
     * 
     * @param o1 value 1
     * @param o2 value 2
     * @return &lt;0 value 1 is smaller, 0 both are equal and &gt;0 value 2 is smaller
     */
    public static int compareValues( Object o1, Object o2 )
    {
        // A SortKey on either side decides the comparison; when it is on the right, the sign is
        // inverted to keep the result from the view of o1.
        if( o1 instanceof SortKey )
        {
            return ((SortKey)o1).compareTo2( o2 );
        }
        else if( o2 instanceof SortKey )
        {
            return -1 * ((SortKey)o2).compareTo2( o1 );
        }
        else
        {
            return compareFallback( o1, o2 );
        }
    }

    /**
     * Return true if two values are equals. Compare to 
     * {@link com.inet.report.formula.FormulaErrors#compare(Object, Object)}, here not a value is smaller or greater.
     * We have all cases by SortKey. 
     * 
     * @param o1 value 1
     * @param o2 value 2
     * @return true, if both are equal
     */
    public static boolean valuesEqual( Object o1, Object o2 )
    {
        if( o1 instanceof SortKey )
        {
            return o1.equals( o2 );
        }
        else if( o2 instanceof SortKey )
        {
            return o2.equals( o1 );
        }
        else
        {
            if( compareFallback( o1, o2 ) == 0 )
            {
                return true;
            }
            return false;
        }
    }

    private static int compareFallback( Object o1, Object o2 )
    {
        // Two Strings are compared with the configured collator rather than by their natural
        // order.
        if( o1 instanceof String && o2 instanceof String )
        {
            // We use the Collator to compare two Strings.
            return collator.compare( o1, o2 );
        }
        else if(o1 instanceof NullComparable || o2 instanceof NullComparable)
        {
            // A NullComparable decides the comparison itself; on the right side its result is
            // negated.
            if(o1 instanceof NullComparable)
            {
                return ((NullComparable)o1).compareTo(o2);
            }else if(o2 instanceof NullComparable)
            {
                return -1 * ((NullComparable)o2).compareTo(o1);
            }
        }
        return FormulaErrors.compare( o1, o2 );
    }
}
