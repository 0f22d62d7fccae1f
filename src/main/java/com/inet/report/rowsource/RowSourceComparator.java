package com.inet.report.rowsource;

import com.inet.config.ConfigValues;
import com.inet.plugin.ServerPluginManager;
import com.inet.jfree.chart.NullComparable;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.formula.ObjectPool;

import java.text.CollationKey;
import java.text.Collator;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Comparator for compare row source data.
 */
public class RowSourceComparator implements Comparator<Object> {

    /**
     * Per-thread comparison state; Collator instances are not thread safe, so each thread gets its
     * own clone or instance.
     */
    private static class ComparatorData {

        private Comparator stringComparator;

        private Collator collator;

        private Locale locale;
    }

    /**
     * Creates the comparison state lazily the first time a thread asks for it.
     */
    private static class ThreadData extends ThreadLocal<ComparatorData> {

        /**
         * {@inheritDoc}
         */
        @Override
        protected ComparatorData initialValue() {
            return createComparatorData();
        }
    }

    /**
     * A string split into text and number parts, compared alternately: text part, number part,
     * text part, and so on.
     */
    private static class AlphaNumericValue {

        private String[] alphaParts;

        private double[] numericParts;

        /**
         * A string without digit characters is a single text part with no numbers.
         */
        public AlphaNumericValue(String text) {
            alphaParts = new String[] { text };
            numericParts = new double[0];
        }

        public AlphaNumericValue(List<String> alpha, List<Number> numbers) {
            alphaParts = alpha.toArray(new String[alpha.size()]);
            numericParts = new double[numbers.size()];
            for (int i = 0; i < numbers.size(); i++) {
                numericParts[i] = numbers.get(i).doubleValue();
            }
        }
    }

    /**
     * Replacing the ThreadLocal on a configuration change makes every thread rebuild its collator
     * with the new settings on next use.
     */
    private static final ConfigValues VALUES = new ConfigValues() {
        @Override
        protected void changed() {
            threadData = new ThreadData();
        }
    };
    static {
        VALUES.init(new ConfigKey[] { ConfigKey.COLLATION_LOCALE, ConfigKey.COLLATION_STRENGTH, ConfigKey.COLLATION_DEFAULTCOLLATION });
    }

    private static ThreadData threadData;

    private Map<String, AlphaNumericValue> alphaNumericCache;

    /**
     * Create the ComparatorData object for the current thread.
     *
     * @return the data
     */
    private static ComparatorData createComparatorData() {
        ComparatorData data = new ComparatorData();
        // A Collator supplied by a plugin takes precedence over the collation configuration; it is
        // cloned so this thread owns its copy.
        List<Collator> collators = ServerPluginManager.getInstance().get(Collator.class);
        if (collators.size() > 0) {
            data.locale = Locale.getDefault();
            data.stringComparator = data.collator = (Collator)collators.get(0).clone();
        } else {
            String localeString = (String)VALUES.get(ConfigKey.COLLATION_LOCALE);
            String strength = (String)VALUES.get(ConfigKey.COLLATION_STRENGTH);
            boolean useDefault = (Boolean)VALUES.get(ConfigKey.COLLATION_DEFAULTCOLLATION);
            if (localeString != null && !useDefault) {
                if (localeString.length() >= 2) {
                    String lang = localeString.substring(0, 2);
                    // The locale string is read as a language code at index 0-1 and a country code
                    // at index 3-4, for example "de_AT" gives language "de" and country "AT".
                    String country = localeString.length() >= 5 ? localeString.substring(3, 5)
                                                                : Locale.getDefault().getCountry();
                    data.locale = new Locale(lang, country);
                } else {
                    data.locale = Locale.US;
                }
                // Any strength value other than SECONDARY, TERTIARY or IDENTICAL, including null,
                // gives PRIMARY.
                int collatorStrength = Collator.PRIMARY;
                switch (String.valueOf(strength)) {
                    case "SECONDARY":
                        collatorStrength = Collator.SECONDARY;
                        break;
                    case "TERTIARY":
                        collatorStrength = Collator.TERTIARY;
                        break;
                    case "IDENTICAL":
                        collatorStrength = Collator.IDENTICAL;
                        break;
                }
                try {
                    data.collator = FormulaUtils.getRuleBasedCollator(data.locale);
                    data.collator.setStrength(collatorStrength);
                    data.stringComparator = data.collator;
                    // Returning here skips the default comparator below; it is reached only when
                    // building the rule based collator fails or no locale is configured.
                    return data;
                } catch (ParseException e) {
                    BaseUtils.error("Exception by parsing rules for Collator:");
                    BaseUtils.error(e);
                }
            }
            data.locale = Locale.getDefault();
            data.stringComparator = FormulaUtils.generateDefaultComparator();
            // The default comparator may not be a Collator, in which case hashCode(String) falls
            // back to case folding.
            data.collator = data.stringComparator instanceof Collator ? (Collator)data.stringComparator : null;
        }
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare( Object o1, Object o2 ) {
        return compareObjects(o1, o2, 0);
    }

    /**
     * Compares two objects. (null handling included)
     *
     * @param obj1
     *             The first object.
     * @param obj2
     *             The second object.
     * @return Returns a negative integer, zero, or a positive integer if a {@link RowSourceObject} is less, equal, or
     *         greater than the specified {@link RowSourceObject}.
     */
    public static int compareObjects( Object obj1, Object obj2, int order ) {
        // RowSourceObject wrappers decide the comparison themselves; when only the second value is
        // wrapped the result is negated to keep the sign consistent.
        if( obj1 instanceof RowSourceObject ) {
            return ( (RowSourceObject)obj1 ).compareRowSourceObject( obj2, order );
        }
        if( obj2 instanceof RowSourceObject ) {
            return -1 * ( (RowSourceObject)obj2 ).compareRowSourceObject( obj1, order );
        }

        // orders from 16 on are the alphanumerical ones
        if( order >= 16 && obj1 instanceof String && obj2 instanceof String ) {
            return compareAlphaNumeric( (String)obj1, (String)obj2, order, null );
        }

        // The factor is -1 for descending orders and 0 for orders 2 and 5, which makes all values
        // compare equal.
        return RowSourceObject.getFactorForOrder(order) * compareJavaTypes(obj1, obj2);
    }

    /**
     * Compares two objects. (null handling included). The given cache was used for check alphanumerical objects for
     * repeating same calculating. This method must be same or invalidate results.
     *
     * @param obj1
     *             The first object.
     * @param obj2
     *             The second object.
     * @return Returns a negative integer, zero, or a positive integer if a {@link RowSourceObject} is less, equal, or
     *         greater than the specified {@link RowSourceObject}.
     */
    public int compareObjectsCached( Object obj1, Object obj2, int order ) {
        if( obj1 instanceof RowSourceObject ) {
            return ( (RowSourceObject)obj1 ).compareRowSourceObject( obj2, order );
        }
        if( obj2 instanceof RowSourceObject ) {
            return -1 * ( (RowSourceObject)obj2 ).compareRowSourceObject( obj1, order );
        }

        // Must behave like compareObjects; only the memoised splitting differs, otherwise cached
        // and uncached sorts would disagree.
        if( order >= 16 && obj1 instanceof String && obj2 instanceof String ) {
            // The cache lives as long as this comparator instance and is never cleared.
            if( alphaNumericCache == null ) {
                alphaNumericCache = new HashMap<>();
            }
            return compareAlphaNumeric( (String)obj1, (String)obj2, order, alphaNumericCache );
        }

        return RowSourceObject.getFactorForOrder(order) * compareJavaTypes(obj1, obj2);
    }

    /**
     * Compares two strings.
     *
     * @param s1    the first string
     * @param s2    the second string
     * @param order the order
     * @param cache a cache for alphanumerical data or null if not use
     * @return 0 if strings match, -1 if the first one is less than the second one, 1 otherwise
     */
    private static int compareAlphaNumeric(String s1, String s2, int order, Map<String, AlphaNumericValue> cache) {
        AlphaNumericValue part1 = convertAlphaNumeric(s1, cache);
        AlphaNumericValue part2 = convertAlphaNumeric(s2, cache);
        Comparator comparator = threadData.get().stringComparator;

        int compareFactor = RowSourceObject.getFactorForOrder(order);
        // Parts are interleaved, so index i uses the text part at i/2 when even and the number
        // part at i/2 when odd.
        int count = Math.min(part1.alphaParts.length + part1.numericParts.length, part2.alphaParts.length + part2.numericParts.length);
        for (int i = 0; i < count; i++) {
            int result;
            if (i % 2 == 0) {
                result = comparator.compare(part1.alphaParts[i / 2], part2.alphaParts[i / 2]);
            } else {
                result = Double.compare(part1.numericParts[i / 2], part2.numericParts[i / 2]);
            }
            if (result != 0) {
                return result * compareFactor;
            }
        }
        // When all shared parts are equal, the value with fewer parts sorts first, for example
        // "a1" before "a1b".
        return Integer.compare(part1.alphaParts.length + part1.numericParts.length, part2.alphaParts.length + part2.numericParts.length) * compareFactor;
    }

    /**
     * Splits a string into alternating text and number parts.
     *
     * @param s1    the string
     * @param cache a cache for alphanumerical data or null if not use
     * @return the split value
     */
    private static AlphaNumericValue convertAlphaNumeric( String s1, Map<String, AlphaNumericValue> cache ) {
        AlphaNumericValue data = cache != null ? cache.get( s1 ) : null;
        if( data != null ) {
            return data;
        }
        // Null and empty strings both become a single empty text part and are not cached.
        if( s1 == null || s1.length() == 0 ) {
            return new AlphaNumericValue( "" );
        }
        boolean containDigets = false;
        for( int i = 0; i < s1.length(); i++ ) {
            char ci = s1.charAt( i );
            // Characters from '+' to '9' except '/' are '+', ',', '-', '.' and the digits, all of
            // which may begin a number.
            if( ci >= '+' && ci <= '9' && ci != '/' ) {
                containDigets = true;
                break;
            }
        }
        if( !containDigets ) {
            AlphaNumericValue result = new AlphaNumericValue( s1 );
            if( cache != null ) {
                cache.put( s1, result );
            }
            return result;
        }
        // Numbers are parsed with the format of the collation locale, so decimal and grouping
        // separators follow that locale.
        NumberFormat nformat = ObjectPool.getNumberFormat( threadData.get().locale );
        ParsePosition pos = new ParsePosition( 0 );
        List<String> alpha = new ArrayList<>();
        List<Number> numbers = new ArrayList<>();
        int s0 = 0;
        for( int i = 0; i < s1.length(); i++ ) {
            char ci = s1.charAt( i );
            if( ci >= '+' && ci <= '9' && ci != '/' ) {
                pos.setIndex( i );
                Number no = nformat.parse( s1, pos );
                // An unchanged index means no number could be parsed here and the character stays
                // in the current text part.
                if( pos.getIndex() != i ) {
                    // Each number is preceded by its text part, possibly empty, which keeps the
                    // even/odd interleaving aligned.
                    alpha.add( s1.substring( s0, i ) );
                    numbers.add( no );
                    // The loop increment then skips the character right after the number; the text
                    // part starts at the end of the number anyway.
                    i = pos.getIndex();
                    s0 = i;
                }
            }
        }
        if( s0 < s1.length() ) {
            alpha.add( s1.substring( s0, s1.length() ) );
        }
        AlphaNumericValue result = new AlphaNumericValue( alpha, numbers );
        if( cache != null ) {
            cache.put( s1, result );
        }
        return result;
    }

    /**
     * Compare two objects for equal handling. (null handling included)
     *
     * @param oleft
     *            The first object.
     * @param oright
     *            The second object.
     * @return true if both equal
     */
    public static boolean equal( Object oleft, Object oright ) {
        // Wrapped values use their own equality so that group comparison rules apply.
        if( oleft instanceof RowSourceObject ) {
            return oleft.equals( oright );
        }
        if( oright instanceof RowSourceObject ) {
            return oright.equals( oleft );
        }
        return compareJavaTypes( oleft, oright ) == 0;
    }

    /**
     * Compares two strings.
     *
     * @param s1 string1
     * @param s2 string2
     * @return 0 if strings match, -1 if string1 is less than string2, 1 otherwise
     */
    public static int compareStrings( String s1, String s2 ) {
        return threadData.get().stringComparator.compare( s1, s2 );
    }

    /**
     * Calculates a hash code for a string that matches the string comparison.
     *
     * @param value the string
     * @return the hash code
     */
    public static int hashCode( String value ) {
        // The hash is derived from the collation key so that strings the collator treats as equal
        // get the same hash.
        ComparatorData data = threadData.get();
        if( data.collator != null ) {
            CollationKey key = data.collator.getCollationKey( value );
            return key.hashCode();
        }
        // Without a collator, upper then lower casing gives one hash for strings differing only in
        // case.
        return value.toUpperCase(data.locale).toLowerCase(data.locale).hashCode();
    }

    private static int compareJavaTypes( Object obj1, Object obj2 ) {
        if( obj1 instanceof String && obj2 instanceof String ) {
            return threadData.get().stringComparator.compare( obj1, obj2 );
        }
        if( obj1 instanceof NullComparable ) {
            return ( (NullComparable)obj1 ).compareTo( obj2 );
        }
        if( obj2 instanceof NullComparable ) {
            return -1 * ( (NullComparable)obj2 ).compareTo( obj1 );
        }
        return FormulaUtils.compareStatic( obj1, obj2 );
    }
}
