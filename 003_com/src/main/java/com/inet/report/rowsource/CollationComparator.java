package com.inet.report.rowsource;

import com.inet.report.BaseUtils;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.formula.FormulaCalendar;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Properties;

/**
 * CollationComparator manage a comparator which honors the collation setting from the configuration.
 */
public class CollationComparator implements Comparator
{
    /** the comparator with the current collation settings. */
    private static Comparator  comparator        = FormulaCalendar.getDefaultComparator();

    /**
     * The flag to indicate whether the collation is the default collation.
     */
    private static boolean     defaultCollation  = true;

    /**
     * The three cached settings below are compared with the configuration, so the collator is
     * rebuilt only when a setting changes.
     */
    private static String      collationLocale;

    private static String      collationStrength;

    private static String      defaultCollationSetting;

    /**
     * return whether the collation setting is the default.
     *
     * @return true means the sorting/compare behavior is the default behavior.
     */
    static boolean usesDefaultCollation() {
        if( comparator == null ) {
            updateCollation();
        }
        return defaultCollation;
    }

    /**
     * Update the collation setting.
     */
    public static void updateCollation() {
        // Locks on the current comparator object. Because updateCollation replaces that object,
        // two callers can lock different objects.
        synchronized( comparator ) {
            Properties props = ConfigurationManager.getInstance().getCurrent().getProperties();
            String localeSetting = props.getProperty( "collation.locale" );
            String strengthSetting = props.getProperty( "collation.strength" );
            String defaultFlag = props.getProperty( "collation.defaultCollation", "true" );
            // compare treats null as equal to null, so settings that are missing both now and
            // before count as unchanged.
            if( compare( localeSetting, collationLocale ) == 0 && compare( strengthSetting, collationStrength ) == 0 && compare( defaultFlag, defaultCollationSetting ) == 0 ) {
                // use cached settings
                return;
            }
            collationLocale = localeSetting;
            collationStrength = strengthSetting;
            defaultCollationSetting = defaultFlag;
            // A custom collator is built only when a locale is set and defaultCollation is exactly
            // "false". Every other case uses the default comparator.
            if( localeSetting != null && defaultFlag.equals( "false" ) ) {
                Locale locale;
                if( localeSetting.length() >= 2 ) {
                    String language = localeSetting.substring( 0, 2 );
                    // Reads the locale as "ll_CC". Example: "de_AT" gives language de and country
                    // AT. A two-letter setting takes its country from the JVM default locale.
                    String country = localeSetting.length() >= 5 ? localeSetting.substring( 3, 5 ) : Locale.getDefault().getCountry();
                    locale = new Locale( language, country );
                } else {
                    locale = Locale.US;
                }
                // PRIMARY keeps defaultCollation unchanged. Only the stronger strengths clear it,
                // and none of these branches sets it back to true.
                int collStrength = Collator.PRIMARY;
                if( strengthSetting != null ) {
                    if( strengthSetting.equalsIgnoreCase( "SECONDARY" ) ) {
                        collStrength = Collator.SECONDARY;
                        // default depends from strength
                        defaultCollation = false;
                    } else if( strengthSetting.equalsIgnoreCase( "TERTIARY" ) ) {
                        collStrength = Collator.TERTIARY;
                        // default depends from strength
                        defaultCollation = false;
                    } else if( strengthSetting.equalsIgnoreCase( "IDENTICAL" ) ) {
                        collStrength = Collator.IDENTICAL;
                        // default depends from strength
                        defaultCollation = false;
                    }
                }
                RuleBasedCollator collator;
                try {
                    collator = FormulaCalendar.createCollator( locale );
                    collator.setStrength( collStrength );
                    comparator = collator;
                } catch( ParseException ex ) {
                    BaseUtils.error( "Exception by parsing rules for Collator:" );
                    BaseUtils.error( ex );
                    comparator = FormulaCalendar.getDefaultComparator();
                }
            } else {
                // default is the system collation
                comparator = FormulaCalendar.getDefaultComparator();
            }
        }
    }

    private static Comparator getComparator() {
        if( comparator == null ) {
            updateCollation();
        }
        return comparator;
    }

    /**
     * Compare two values for sort.
     *
     * @param val1 the first value.
     * @param val2 the second value.
     * @return lesser than zero iff the first value is 'lesser', greater than zero iff the first value is greater and zero iff the
     *         values are equal.
     */
    public int compare( Object val1, Object val2 ) {
        return compareValues( val1, val2 );
    }

    /**
     * This class cannnot be used as comperator for sorting output arrays
     * because it not provides a correct compare implementation.
     * This since it supports only the case <code>val1</code> is comparable
     * to <code>val2</code>.
     *
     * @param val1 the first object to compare
     * @param val2 the second object to compare
     * @return 0 if both x and y has the same value,
     *         >0 if x > y numeric and ordered greater then y,
     *         <0 if x < y and ordered less then y.
     */
    public static int compareValues( Object val1, Object val2 ) {
        // A SortKey always decides the comparison. When it is the second argument, its result is
        // negated to keep the direction.
        if( val1 instanceof SortKey ) {
            return ( (SortKey)val1 ).compareToValue( val2 );
        }
        if( val2 instanceof SortKey ) {
            return -1 * ( (SortKey)val2 ).compareToValue( val1 );
        }
        return compareMixed( val1, val2 );
    }

    /**
     * Returns whether the two values are equal.
     *
     * @param val1 the first object to check
     * @param val2 the second object to check
     * @return true iff the value is identical.
     */
    public static boolean equal( Object val1, Object val2 ) {
        if( val1 instanceof SortKey ) {
            return val1.equals( val2 );
        }
        if( val2 instanceof SortKey ) {
            return val2.equals( val1 );
        }
        return compareMixed( val1, val2 ) == 0;
    }

    /**
     * Is a helper method which supports the combination string and ReportTimeSpan
     *
     * @param val1 the first object to compare
     * @param val2 the second object to compare
     * @return 0 if both x and y has the same value,
     *         >0 if x > y numeric and ordered greater then y,
     *         <0 if x < y and ordered less then y.
     */
    private static int compareMixed( Object val1, Object val2 ) {
        if( ( val1 instanceof String ) && ( val2 instanceof String ) ) {
            return getComparator().compare( val1, val2 );
        }
        // A ReportTimeSpan on either side is compared through its own compareTo, negated when it
        // is the second argument.
        if( ( val1 instanceof ReportTimeSpan ) || ( val2 instanceof ReportTimeSpan ) ) {
            // support the ReportTimeSpan: the logic of ReportTimeSpan is self compatible
            if( val1 instanceof ReportTimeSpan ) {
                return ( (ReportTimeSpan)val1 ).compareTo( val2 );
            } else if( val2 instanceof ReportTimeSpan ) {
                return -1 * ( (ReportTimeSpan)val2 ).compareTo( val1 );
            }
        }

        // this method works if val1 implements and is comparable to val2
        return FormulaCalendar.compare( val1, val2 );
    }

    /**
     * Compare of two object which are implements Comparable.
     *
     * @param x the first object to compare
     * @param y the second object to compare
     * @return 0 if both x and y has the same value,
     *         >0 if x > y numeric and ordered greater then y,
     *         <0 if x < y and ordered less then y.
     */
    public static int compare( Comparable x, Comparable y ) {
        // Null sorts before any non-null value, and two nulls compare as equal.
        if( x != null && y != null ) {
            return x.compareTo( y );
        } else if( x != null ) {
            // x > y
            return 1;
        } else if( y != null ) {
            // x < y
            return -1;
        }
        // both null: equal
        return 0;
    }

}
