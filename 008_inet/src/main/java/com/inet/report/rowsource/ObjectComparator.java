package com.inet.report.rowsource;

import com.inet.report.BaseUtils;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.formula.FormulaFunctions;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Properties;

/**
 * This class compares Objects, used by the sort function of the strategies.
 *
 */
public class ObjectComparator implements Comparator {

    /**
     * Comparator used for string pairs. refreshCollation replaces it when the configuration
     * changes.
     */
    private static Comparator collator = FormulaFunctions.getDefaultComparator();

    private static boolean defaultCollation = true;

    private static String collationLocale;

    private static String collationStrength;

    private static String defaultCollationFlag;


    /**
     * Returns whether the default collation is used.
     */
    static boolean isDefaultCollation() {
        if( collator == null ) {
            refreshCollation();
        }
        return ObjectComparator.defaultCollation;
    }

    /**
     * Build a new Collator if the collation configuration has changed.
     */
    public static void refreshCollation() {
        synchronized (collator) {
            Properties props = ConfigurationManager.getInstance().getCurrent().getProperties();

            String strNewLoc = props.getProperty( "collation.locale" );
            String strNewStrength = props.getProperty( "collation.strength" );
            String strNewDefA = props.getProperty( "collation.defaultCollation", "true" );

            // nothing to do if the configuration is unchanged
            if( compareComparables( strNewLoc, ObjectComparator.collationLocale ) == 0 //
                    && compareComparables( strNewStrength, ObjectComparator.collationStrength ) == 0
                    && compareComparables( strNewDefA, ObjectComparator.defaultCollationFlag ) == 0 ) {
                return;
            }

            // These are cached before the collator is built. If building fails, the same
            // configuration is not retried until it changes.
            ObjectComparator.collationLocale = strNewLoc;
            ObjectComparator.collationStrength = strNewStrength;
            ObjectComparator.defaultCollationFlag = strNewDefA;

            // use the default comparator unless a locale is set and the
            // default collation is disabled
            if( strNewLoc == null || !strNewDefA.equals( "false" ) ) {
                ObjectComparator.collator = FormulaFunctions.getDefaultComparator();
                return;
            }

            // build a rule
            Locale loc = null;
            // Example: "de_AT" gives language "de" and country "AT", and the character at index 2
            // is ignored. A 2-4 character value uses the JVM default country. A value under 2
            // characters passes a null locale.
            if( strNewLoc.length() >= 2 ) {
                String lang = strNewLoc.substring( 0, 2 );
                String country;
                if( strNewLoc.length() >= 5 ) {
                    country = strNewLoc.substring( 3, 5 );
                } else {
                    country = Locale.getDefault().getCountry();
                }
                loc = new Locale( lang, country );
            }

            // 0 is Collator.PRIMARY. An unknown strength name keeps PRIMARY.
            int strength = 0;
            if( strNewStrength != null ) {

                if( strNewStrength.equalsIgnoreCase( "SECONDARY" ) ) {
                    strength = Collator.SECONDARY;
                    ObjectComparator.defaultCollation = false;
                } else if( strNewStrength.equalsIgnoreCase( "TERTIARY" ) ) {
                    strength = Collator.TERTIARY;
                    ObjectComparator.defaultCollation = false;
                } else if( strNewStrength.equalsIgnoreCase( "IDENTICAL" ) ) {
                    strength = Collator.IDENTICAL;
                    ObjectComparator.defaultCollation = false;
                }
            }

            try {
                RuleBasedCollator baseCol = FormulaFunctions.createCollator( loc );

                baseCol.setStrength( strength );
                ObjectComparator.collator = baseCol;
            } catch( ParseException e ) {
                BaseUtils.logError( "Exception by parsing rules for Collator:" );
                BaseUtils.logError( e );

                // If the rules cannot be parsed, sorting continues with the default comparator.
                ObjectComparator.collator = FormulaFunctions.getDefaultComparator();
            }
        }
    }

    private static Comparator getCollator() {
        if( collator == null ) {
            refreshCollation();
        }
        return collator;
    }

    /**
     * Compares its two arguments for order. Returns a negative integer, zero,
     * or a positive integer as the first argument is less than, equal to, or
     * greater than the second.
     *
     * @param object1
     *            first object to be compared
     * @param object2
     *            second object to be compared
     * @return -1,0,+1 result as the first argument is less than, equal to, or
     *         greater than the second
     */
    public int compare( Object object1, Object object2 ) {
        return compareValues( object1, object2 );
    }


    /**
     * comoare tow values
     *
     * @param value1
     *            first object to be compared
     * @param value2
     *            second object to be compared
     * @return int equivalent to compareTo comparison results.
     */
    static public int compareValues( Object value1, Object value2 ) {
        if( value1 instanceof RowSourceBase ) {
            return ((RowSourceBase)value1).compareWith( value2 );
        } else if( value2 instanceof RowSourceBase ) {
            // The result is negated so that it is still seen from value1's side.
            return -1 * ((RowSourceBase)value2).compareWith( value1 );
        } else {
            return compareGeneric( value1, value2 );
        }
    }


    /**
     * comoare tow values of group fields for equality
     *
     * @param value1
     *            first object to be compared
     * @param value2
     *            second object to be compared
     * @return true if both values refer to the same group
     *
     */
    static public boolean valuesEqual( Object value1, Object value2 ) {
        if( value1 instanceof RowSourceBase ) { // GroupValue value
            // If either side is a RowSourceBase, that side's equals decides.
            return value1.equals( value2 );
        } else if( value2 instanceof RowSourceBase ) {
            return value2.equals( value1 );
        } else {
            return compareGeneric( value1, value2 ) == 0;
        }
    }


    /**
     * compares to values based on their content. Strings are compared with
     * the collator, NullMarker values with their own comparison.
     *
     * @param value1
     *            first object to be compared
     * @param value2
     *            second object to be compared
     * @return int equivalent to compareTo comparison results.
     */
    private static int compareGeneric( Object value1, Object value2 ) {
        if( value1 instanceof String && value2 instanceof String ) {
            // Only pairs of strings use the configured collation.
            return getCollator().compare( value1, value2 );
        } else if( value1 instanceof NullMarker || value2 instanceof NullMarker ) {
            if( value1 instanceof NullMarker ) {
                return ((NullMarker)value1).compareTo( value2 );
            }
            if( value2 instanceof NullMarker ) {
                // The result is negated so that it is still seen from value1's side.
                return -1 * ((NullMarker)value2).compareTo( value1 );
            }
        }
        return FormulaFunctions.compareValues( value1, value2 );
    }


    /**
     * Check two values, null is smaller than any other value
     *
     * @param value1
     *            first object to be compared
     * @param value2
     *            second object to be compared
     * @return the same as compareTo
     */
    @SuppressWarnings( "unchecked" )
    public static int compareComparables( Comparable value1, Comparable value2 ) {

        // Null sorts before any value, and two nulls are equal.
        if( value1 != null && value2 != null ) {
            return value1.compareTo( value2 );
        }
        if( value1 != null ) {
            return 1;
        }
        if( value2 != null ) {
            return -1;
        }
        return 0;
    }
}
