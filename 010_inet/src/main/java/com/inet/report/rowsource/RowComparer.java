package com.inet.report.rowsource;

import com.inet.config.ConfigValues;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;
import com.inet.report.formula.DateFormatCache;
import com.inet.report.formula.FormulaCalendarUtil;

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
 * Static helper to compare values, collation strings and test for equal values.
 */
public class RowComparer implements Comparator<Object>
{

    /**
     * Collation state of one thread. The comparator is used for comparing. The collator, which may
     * be null, is used for collation keys. The locale is used for number parsing and formatting.
     */
    private static class CollationSettings
    {
        private Comparator comparator;

        private Collator collator;

        private Locale locale;
    }

    /**
     * Gives each thread its own settings and its own Collator instance, built on first use in that
     * thread.
     */
    private static class SettingsThreadLocal extends ThreadLocal
    {

        protected CollationSettings buildSettings()
        {
            return RowComparer.buildCollationSettings();
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.ThreadLocal#initialValue()
         */
        @Override
        protected Object initialValue()
        {
            return buildSettings();
        }
    }

    /**
     * Simple Class for Comparing Strings that are combined with doubles and locale information.<br>
     * The difference to the {@link Collator} Class is that the digits of the String was compared
     * correct. That means, the String "2005" will be greater than the String "89", while
     * {@link Collator#compare(String, String)} would result in a smaller value (because the first character
     * of the String is the lower number). <br>
     * The comparable Objects will be split into numbers and the text between theses.
     */
    public static class SortKey implements Comparable
    {

        private String[] textParts;

        private double[] numberParts;

        private int hashCache;

        /**
         * Create a new instance of a SortKey. This method parse the input string and prepare it for
         * the comparing.
         * 
         * @param str value to compare
         */
        public SortKey( String str )
        {
            // Default layout: one text part and no numbers. This also covers null and empty input,
            // where the text part may be null.
            textParts = new String[]{ str };
            numberParts = new double[0];
            if( str == null || str.length() == 0 )
            {
                textParts = new String[]{ str };
                numberParts = new double[0];
                return;
            }
            // test if any number is in the String
            boolean numberFound = false;
            for( int i = 0; i < str.length(); i++ )
            {
                char c = str.charAt( i );
                // A number may start at '+', ',', '-', '.' or a digit. Strings without any of
                // these skip the NumberFormat parsing.
                if( c >= '+' && c <= '9' && c != '/' )
                {
                    numberFound = true;
                    break;
                }
            }
            if( !numberFound )
            {
                // nothing to parse --> make it more fast
                textParts = new String[]{ str };
                numberParts = new double[0];
                return;
            }

            // parse the string into text and number
            NumberFormat nf = DateFormatCache.getNumberFormat( ((CollationSettings)settingsLocal.get()).locale );
            ParsePosition pp = new ParsePosition( 0 );
            List<String> texts = new ArrayList<String>();
            List<Number> numbers = new ArrayList<Number>();
            int index = 0;
            for( int i = 0; i < str.length(); i++ )
            {
                char c = str.charAt( i );
                if( c >= '+' && c <= '9' && c != '/' )
                {
                    pp.setIndex( i );
                    // Parses a number in the locale format at i. If nothing parses, the index does
                    // not move and the character stays part of the text. For example, "Item10b"
                    // gives texts ["Item", "b"] and numbers [10].
                    Number nr = nf.parse( str, pp );
                    if( pp.getIndex() != i )
                    {
                        texts.add( str.substring( index, i ) );
                        numbers.add( nr );
                        index = pp.getIndex();
                        i = index;
                    }
                }
            }
            // add the rest after the last number
            if( index < str.length() )
            {
                texts.add( str.substring( index, str.length() ) );
            }

            // copy the arraylist into the field
            textParts = texts.toArray( new String[texts.size()] );
            numberParts = new double[numbers.size()];
            for( int i = 0; i < numbers.size(); i++ )
            {
                numberParts[i] = numbers.get( i ).doubleValue();
            }
        }

        @Override
        public int hashCode()
        {
            // The hash is cached, with 0 meaning not yet computed, so a key whose hash is 0
            // computes it again on every call.
            int hash = hashCache;
            if( hashCache != 0 )
                return hash;
            for( String s : textParts )
            {
                hash = hash + s.hashCode();
            }
            for( double dbl : numberParts )
            {
                long l = Double.doubleToLongBits( dbl );
                hash = hash + (int)(l ^ (l >>> 32));
            }
            return hashCache = hash;
        }

        @Override
        public boolean equals( Object o )
        {
            if( !(o instanceof SortKey) )
                return false;
            return compareKeys( (SortKey)o ) == 0;
        }

        public int compareKeys( final SortKey o )
        {
            final Comparator compare = ((CollationSettings)settingsLocal.get()).comparator;
            // Walks the alternating parts: even positions compare text with the collator, odd
            // positions compare numbers. "a2" against "a10" compares "a" with "a", then 2 with 10,
            // so "a2" sorts first. If all shared parts are equal, the key with fewer parts sorts
            // first.
            int length = Math.min( textParts.length + numberParts.length, o.textParts.length
                    + o.numberParts.length );
            for( int i = 0; i < length; i++ )
            {
                int cmp;
                if( i % 2 == 0 )
                {
                    String s1 = textParts[i / 2];
                    String s2 = o.textParts[i / 2];
                    if( s1 == null || s2 == null )
                    {
                        // A null text part sorts before any other text; two nulls are equal.
                        return s1 == null ? s2 == null ? 0 : -1 : 1;
                    }
                    cmp = compare.compare( s1, s2 );
                }
                else
                {
                    cmp = Double.compare( numberParts[i / 2], o.numberParts[i / 2] );
                }
                if( cmp != 0 )
                    return cmp;
            }
            return Integer.compare( textParts.length + numberParts.length, o.textParts.length
                    + o.numberParts.length );
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            NumberFormat nf = DateFormatCache.getNumberFormat( ((CollationSettings)settingsLocal.get()).locale );

            int length = textParts.length + numberParts.length;
            for( int i = 0; i < length; i++ )
            {
                if( i % 2 == 0 )
                {
                    sb.append( textParts[i / 2] );
                }
                else
                {
                    // Numbers are written back in the locale format, so the result may differ from
                    // the parsed input. For example, "007" comes back as "7".
                    sb.append( nf.format( numberParts[i / 2] ) );
                }
            }
            return sb.toString();
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo( Object targetObject )
        {
            return compareKeys( (SortKey)targetObject );
        }

    }

    /**
     * Replaced by changed() whenever the watched config values change. Each thread then builds
     * fresh settings on its next get().
     */
    private static SettingsThreadLocal settingsLocal;

    private static final ConfigValues configValues = new ConfigValues()
    {
        protected void changed()
        {
            settingsLocal = new SettingsThreadLocal();
        }
    };

    static
    {
        configValues.init(
                new ConfigKey[]{ ConfigKey.COLLATION_LOCALE, ConfigKey.COLLATION_STRENGTH, ConfigKey.COLLATION_DEFAULTCOLLATION } );
    }

    /**
     * Priority: the first Collator supplied by a plugin, then the configured locale and strength
     * unless the default collation is selected, then a primary-strength default collator.
     */
    private static CollationSettings buildCollationSettings()
    {
        CollationSettings result = new CollationSettings();

        // use a custom collator if one is provided by any plugin
        List<Collator> collators = ServerPluginManager.getInstance().get( Collator.class );
        if( collators.size() > 0 )
        {
            result.locale = Locale.getDefault();
            // The plugin collator is cloned, so each thread gets its own instance.
            result.comparator = result.collator = (Collator)collators.get( 0 ).clone();
            return result;
        }

        String localeStr = (String)configValues.get( ConfigKey.COLLATION_LOCALE );
        String strength = (String)configValues.get( ConfigKey.COLLATION_STRENGTH );
        boolean isDefault = (Boolean)configValues.get( ConfigKey.COLLATION_DEFAULTCOLLATION );
        if( localeStr != null && !isDefault )
        {
            if( localeStr.length() >= 2 )
            {
                // The locale string is read by position. "de_AT" gives language "de" and country
                // "AT". "de" takes the country of the default locale.
                String lang = localeStr.substring( 0, 2 );
                String country = localeStr.length() >= 5 ? localeStr.substring( 3, 5 ) : Locale.getDefault().getCountry();
                result.locale = new Locale( lang, country );
            }
            else
                result.locale = Locale.US;

            int mode;
            // String.valueOf turns a null strength into "null", which, like any unknown value,
            // maps to PRIMARY.
            switch( String.valueOf( strength ) )
            {
                case "SECONDARY":
                    mode = Collator.SECONDARY;
                    break;
                case "TERTIARY":
                    mode = Collator.TERTIARY;
                    break;
                case "IDENTICAL":
                    mode = Collator.IDENTICAL;
                    break;
                default:
                    mode = Collator.PRIMARY;
                    break;
            }
            try
            {
                result.collator = FormulaCalendarUtil.createCollator( result.locale );
                result.collator.setStrength( mode );
                result.comparator = result.collator;
                return result;
            }
            catch( ParseException e )
            {
                // After a rule parse error the default collator below is used instead.
                BaseUtils.error( "Exception by parsing rules for Collator:" ); //$NON-NLS-1$
                BaseUtils.error( e );
            }
        }
        // if there are some problems with loading the localized Comparators, the engine must use the
        // default comparator
        result.locale = Locale.getDefault();
        result.comparator = FormulaCalendarUtil.createPrimaryCollator();
        // When the default comparator is not a Collator, collator stays null and collationHash()
        // falls back to case folding.
        result.collator = result.comparator instanceof Collator ? (Collator)result.comparator : null;
        return result;
    }

    /**
     * Sort keys cached per string for compareWithCache(). The map is created on first use.
     */
    private Map<String, SortKey> saved;

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare( Object obj1, Object obj2 )
    {
        return compareValues( obj1, obj2, 0 );
    }

    /**
     * Compares objects with the group type relevant sorting. It uses the {@link SortKey} class to
     * compare strings for group types of 16 and above.<br>
     * For testing if an object is greater or lower than the other, the value of the
     * {@link SortableValue#signForMode(int)} is applied to the result.
     * 
     * @param o1 the first object to compare
     * @param o2 the second object to compare
     * @param groupType the group type; 0 for normal comparing. 17 is the descended sort type.
     * @return the result of comparing the objects with the given group type.
     */
    public static int compareValues( Object o1, Object o2, int groupType )
    {
        // A SortableValue on either side decides the order. When it is on the right, its result is
        // negated so the order stays the same both ways round.
        if( o1 instanceof SortableValue )
            return ((SortableValue)o1).compareValue( o2, groupType );
        if( o2 instanceof SortableValue )
            return -1 * ((SortableValue)o2).compareValue( o1, groupType );
        // Group types 16 and above compare strings through SortKey, so embedded numbers sort by
        // value.
        if( groupType >= 16 && o1 instanceof String && o2 instanceof String )
            return compareStrings( (String)o1, (String)o2, groupType, null );
        // The sign from signForMode() reverses the order for descending types and makes every pair
        // equal for types 2 and 5.
        return SortableValue.signForMode( groupType ) * compareMixed( o1, o2 );
    }

    /**
     * It is simmilar to the {@link #compareValues(Object, Object, int)} method, but the created
     * {@link SortKey} objects will be cached in this instance.
     * 
     * @param o1 the first object to compare
     * @param o2 the second object to compare
     * @param groupType the group type; 0 for normal comparing. 17 is the descended sort type.
     * @return the result of comparing the objects with the given group type.
     */
    public int compareWithCache( Object o1, Object o2, int groupType )
    {
        if( o1 instanceof SortableValue )
            return ((SortableValue)o1).compareValue( o2, groupType );
        if( o2 instanceof SortableValue )
            return -1 * ((SortableValue)o2).compareValue( o1, groupType );
        if( groupType >= 16 && o1 instanceof String && o2 instanceof String )
        {
            if( saved == null )
                saved = new HashMap<String, SortKey>();
            return compareStrings( (String)o1, (String)o2, groupType, saved );
        }
        return SortableValue.signForMode( groupType ) * compareMixed( o1, o2 );
    }

    private static int compareStrings( final String s1, final String s2, int groupType, final Map<String, SortKey> saved )
    {
        final SortKey k1 = getSortKey( s1, saved );
        final SortKey k2 = getSortKey( s2, saved );
        int signum = SortableValue.signForMode( groupType );
        return k1.compareKeys( k2 ) * signum;
    }

    /**
     * Returns a SortKey instance with the given String as representation.
     * 
     * @param name the string Object that must be used to create a sort key (instance of SortKey)
     * @param saved the cache of created sort keys, can be null
     * @return an instance of SortKey
     */
    private static SortKey getSortKey( final String name, final Map<String, SortKey> saved )
    {
        SortKey s = saved != null ? saved.get( name ) : null;
        if( s != null )
        {
            return s;
        }
        // Null and empty names both get a fresh key of "" that is never put in the cache.
        if( name == null || name.length() == 0 )
        {
            return new SortKey( "" ); //$NON-NLS-1$
        }
        s = new SortKey( name );
        Map<String, SortKey> saved2 = saved;
        if( saved2 == null )
            saved2 = new HashMap<String, SortKey>();
        saved2.put( name, s );
        return s;
    }

    /**
     * Test if two objects are equal or contains the same value. If one of the values is a
     * {@link SortableValue}, the equals method of this object will be used for the comparing.
     * 
     * @param o1 the first object to compare
     * @param o2 the second object to compare
     * @return true, if the objects are equal
     */
    public static boolean equal( Object o1, Object o2 )
    {
        if( o1 instanceof SortableValue )
            return o1.equals( o2 );
        if( o2 instanceof SortableValue )
            return o2.equals( o1 );
        return compareMixed( o1, o2 ) == 0;
    }

    /**
     * Compares two Strings with the current collation comparator.
     * 
     * @param s1 the first string
     * @param s2 the second string
     * @return the result of the collation comparator
     */
    public static int collationCompare( String s1, String s2 )
    {
        return ((CollationSettings)settingsLocal.get()).comparator.compare( s1, s2 );
    }

    /**
     * Returns an int hash value for a String based on the current Locales collation rules.
     * 
     * @param str a String value to hash
     * @return the collation hash
     */
    public static int collationHash( String str )
    {
        CollationSettings collationSettings = (CollationSettings)settingsLocal.get();
        if( collationSettings.collator != null )
        {
            return collationSettings.collator.getCollationKey( str ).hashCode();
        }
        else
        {
            // Upper- then lower-casing in the locale makes strings that differ only in case hash
            // alike.
            return str.toUpperCase( collationSettings.locale ).toLowerCase( collationSettings.locale ).hashCode();
        }
    }

    /**
     * Compare two Objects in this way:
     * <ol>
     * <li>use the current collation comparator if the both objects are Strings.
     * <li>use the {@link SortSentinel#compareTo(Object)} if one of the object is a
     * {@link SortSentinel}.
     * <li>Otherwise use the {@link FormulaCalendarUtil#compareValues(Object, Object)} to compare the
     * objects.
     * </ol>
     * 
     * @param obj1 first object to compare
     * @param obj2 second object to compare
     * @return a negative value, zero or a positive value
     */
    private static int compareMixed( Object obj1, Object obj2 )
    {
        if( obj1 instanceof String && obj2 instanceof String )
            return ((CollationSettings)settingsLocal.get()).comparator.compare( (String)obj1, (String)obj2 );
        if( obj1 instanceof SortSentinel )
            return ((SortSentinel)obj1).compareTo( obj2 );
        if( obj2 instanceof SortSentinel )
            return -1 * ((SortSentinel)obj2).compareTo( obj1 );
        return FormulaCalendarUtil.compareValues( obj1, obj2 );
    }
}
