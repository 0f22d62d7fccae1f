/*
 * Narrows a list of date and time patterns, written in SimpleDateFormat letters, down to those
 * that fit sample strings. The constructor gathers patterns from each locale's DateTimePatterns
 * resource. It then registers month and weekday names, together with every pattern's literal text,
 * in a case-insensitive trie. tokenize splits one sample into word and number tokens with that
 * trie, marks a year and month names, and removes each pattern whose elements the tokens do not
 * match. Removal is permanent, so calling tokenize for several samples in turn leaves only
 * patterns that fit all of them, as reported by getPatterns and getPatternCount.
 */
package com.inet.adhoc.csvdata;

import java.lang.reflect.Method;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

public final class DateFormatProbe {

    /**
     * One candidate pattern: its text, its locale, and the parsed elements in pattern order, each
     * a DateField2 for a run of letters or a String for literal text. equals looks only at pattern
     * and locale, which lets addPattern use contains to skip duplicates.
     */
    static final class DatePattern {

        private final String pattern;

        private final Locale locale;

        /**
         * Set by addPattern right after parsing; null before that.
         */
        private Object[] elements;

        public DatePattern( String pattern, Locale locale )
        {
            super();
            this.pattern = pattern;
            this.locale = locale;
        }

        public final void setElements( Object[] elements )
        {
            this.elements = elements;
        }

        @Override
        public final boolean equals( Object o )
        {
            if( ! ( o instanceof DatePattern ) )
            {
                return false;
            }
            if( pattern.equals( ( (DatePattern)o ).pattern ) && locale.equals( ( (DatePattern)o ).locale ) )
            {
                return true;
            }
            return false;
        }

        public final String getPattern()
        {
            return pattern;
        }

        public final Locale getLocale()
        {
            return locale;
        }
    }

    enum DateField2 {
        UNKNOWN, ERA, YEAR, MONTH, DAY, DAY_IN_WEEK, HOUR, MINUTE, SECOND, MILLISECONDS, AM_PM, TIMEZONE
    }

    static final class DateToken {

        /**
         * UNKNOWN until markYear or markMonths assigns YEAR, MONTH or AM_PM.
         */
        private DateField2 fieldType = DateField2.UNKNOWN;

        private String text;

        /**
         * The integer value when the text parses as one. After markMonths it is a 1-based month,
         * or 0 for am/pm. Otherwise it stays -1.
         */
        private int number = -1;
    }

    /**
     * Trie node keyed by lower-cased character; terminal marks the end of a registered word, which
     * makes lookup case-insensitive.
     */
    static final class TrieNode {

        private final HashMap<Character, TrieNode> children = new HashMap<>();

        private boolean terminal;
    }

    private final TrieNode trieRoot = new TrieNode();

    /**
     * Lower-cased month names and abbreviations mapped to their 0-based index. "am" and "pm" map
     * to -1. A name shared by two locales keeps the index from the later locale.
     */
    private final HashMap<String, Integer> monthIndex;

    /**
     * Candidate patterns; tokenize removes those that a sample does not match.
     */
    private final ArrayList<DatePattern> patterns;

    /**
     * All patterns of all locales are added before any names are registered. With no locales, only
     * the am/pm entries are set.
     */
    public DateFormatProbe( Locale... locales )
    {
        monthIndex = new HashMap<>();
        patterns = new ArrayList<>();
        for( int i = 0; i < locales.length; i++ )
        {
            Locale locale = locales[i];
            addLocalePatterns( locale );
        }
        for( int i = 0; i < locales.length; i++ )
        {
            Locale locale = locales[i];
            DateFormatSymbols dfs = new DateFormatSymbols( locale );
            String[] tokens = dfs.getMonths();
            for( int j = 0; j < tokens.length; j++ )
            {
                // The trie entry lets tokenize cut a month name out of the surrounding text. Empty
                // strings in the symbol arrays are skipped by registerWord.
                registerWord( tokens[j] );
                monthIndex.put( tokens[j].toLowerCase(), Integer.valueOf( j ) );
            }
            tokens = dfs.getShortMonths();
            for( int j = 0; j < tokens.length; j++ )
            {
                registerWord( tokens[j] );
                monthIndex.put( tokens[j].toLowerCase(), Integer.valueOf( j ) );
            }
            // Weekday names go into the trie only, not into monthIndex. They therefore stay
            // UNKNOWN tokens with number -1, which can match ERA, DAY_IN_WEEK or TIMEZONE
            // elements.
            tokens = dfs.getShortWeekdays();
            for( int j = 0; j < tokens.length; j++ )
            {
                registerWord( tokens[j] );
            }
            tokens = dfs.getWeekdays();
            for( int j = 0; j < tokens.length; j++ )
            {
                registerWord( tokens[j] );
            }
        }
        // markMonths adds 1 to the index, which gives 0 here and so AM_PM.
        monthIndex.put( "am", Integer.valueOf( -1 ) );
        monthIndex.put( "pm", Integer.valueOf( -1 ) );
    }

    /**
     * Parses pattern into elements and appends it, unless an equal pattern with the same locale is
     * already present. Each run of one letter becomes a single DateField2, so "yy" and "yyyy" both
     * give YEAR. Other characters and quoted text collect into literal Strings, which are also
     * registered in the trie. Example: "dd.MM.yyyy" gives [DAY, ".", MONTH, ".", YEAR].
     */
    final void addPattern( String pattern, Locale locale )
    {
        DatePattern datePattern = new DatePattern( pattern, locale );
        if( patterns.contains( datePattern ) )
        {
            return;
        }
        // Holds the letter of the current run, 0 after literal text, or '\'' right after a closing
        // quote.
        char currentField = 0;
        int currentFieldLength = 0;
        boolean inQuote = false;
        StringBuilder normalText = new StringBuilder();

        ArrayList tokenList = new ArrayList();
        for( int i = 0; i < pattern.length(); i++ )
        {
            final char ch = pattern.charAt( i );
            // Inside quotes everything is literal. The closing quote sets currentField to '\'' so
            // that a quote directly after it is appended as a literal quote by the case below;
            // 'o''clock' thus yields o'clock.
            if( inQuote )
            {
                if( ch == '\'' )
                {
                    inQuote = false;
                    currentField = ch;
                }
                else
                {
                    normalText.append( ch );
                }
                continue;
            }
            else if( ch == currentField && currentField != '\'' )
            {
                // Only whether the run is non-zero matters; its length is never used.
                currentFieldLength++;
                continue;
            }
            // A different character ends the run, so the field is emitted before that character is
            // handled, which keeps elements in pattern order.
            if( currentFieldLength > 0 )
            {
                tokenList.add( toDateField( currentField ) );
                currentFieldLength = 0;
            }
            switch (ch)
            {
                case 'y':
                case 'M':
                case 'd':
                case 'H':
                case 'h':
                case 'm':
                case 's':
                case 'S':
                case 'a':
                case 'G':
                case 'z':
                case 'Z':
                case 'E':
                    // Pending literal text is flushed before a new field starts.
                    if( normalText.length() > 0 )
                    {
                        tokenList.add( registerWord( normalText.toString() ) );
                        normalText.setLength( 0 );
                    }
                    currentField = ch;
                    currentFieldLength = 1;
                    break;
                case '\'':
                    if( ch == currentField )
                    {
                        normalText.append( ch );
                    }
                    inQuote = true;
                    break;
                default:
                    // ASCII letters outside the supported set are rejected, and the exception
                    // propagates out of the constructor for locale patterns.
                    if( ch >= 'A' && 'Z' >= ch || ch >= 'a' && 'z' >= ch )
                    {
                        throw new IllegalArgumentException( "Illegal pattern character '" + ch + "'" );
                    }
                    normalText.append( ch );
                    // Reset so that a letter following literal text starts a new run.
                    currentField = 0;
            }
        }
        // Flushes the final run and then any trailing literal.
        if( currentFieldLength > 0 )
        {
            tokenList.add( toDateField( currentField ) );
        }
        if( normalText.length() > 0 )
        {
            tokenList.add( registerWord( normalText.toString() ) );
        }

        datePattern.setElements( tokenList.toArray() );
        patterns.add( datePattern );
    }

    /**
     * Reads the locale's DateTimePatterns array, trying one internal resource class and then
     * another; if neither is reachable, the locale adds no patterns. Entries 7 down to 4 are added
     * on their own. Each of them is also combined with each of entries 3 down to 0, by formatting
     * entry 8 with entry i as argument {0} and entry j as argument {1}. That gives up to 20
     * patterns per locale, fewer after duplicates are skipped.
     */
    private void addLocalePatterns( Locale locale )
    {
        String[] fullParts = fetchDateFormatPatterns( locale );
        if( fullParts == null )
        {
            fullParts = fetchLegacyPatterns( locale );
        }
        if( fullParts == null )
        {
            return;
        }
        String pattern = fullParts[8];
        String timePattern;
        for( int j = 7; j >= 4; j-- )
        {
            timePattern = fullParts[j];
            addPattern( timePattern, locale );
            for( int i = 3; i >= 0; i-- )
            {
                String valueToBeSubstituted = fullParts[i];
                String converted = MessageFormat.format( pattern, valueToBeSubstituted, timePattern );
                addPattern( converted, locale );
            }
        }
    }

    /**
     * Looks the resource up by reflection on an internal JDK class; any Throwable, such as a
     * missing class or method, yields null.
     */
    private static String[] fetchLegacyPatterns( Locale locale )
    {
        try
        {
            Class<?> c = Class.forName( "sun.text.resources.LocaleData" );
            Method m = c.getMethod( "getLocaleElements", new Class[] { Locale.class } );
            ResourceBundle bundle = (ResourceBundle)m.invoke( null, new Object[] { locale } );
            return bundle.getStringArray( "DateTimePatterns" );
        }
        catch( Throwable t )
        {
            // ignore
        }
        return null;
    }

    /**
     * Same lookup through another internal class and method, likewise returning null on any
     * Throwable.
     */
    private static String[] fetchDateFormatPatterns( Locale locale )
    {
        try
        {
            Class<?> c = Class.forName( "sun.util.resources.LocaleData" );
            Method m = c.getMethod( "getDateFormatData", new Class[] { Locale.class } );
            ResourceBundle bundle = (ResourceBundle)m.invoke( null, new Object[] { locale } );
            return bundle.getStringArray( "DateTimePatterns" );
        }
        catch( Throwable t )
        {
            // ignore
        }
        return null;
    }

    /**
     * 'h' and 'H' both map to HOUR, and 'z' and 'Z' both map to TIMEZONE. addPattern passes only
     * letters from its accepted set.
     */
    private static DateField2 toDateField( char ch )
    {
        switch (ch)
        {
            case 'y':
                return DateField2.YEAR;
            case 'M':
                return DateField2.MONTH;
            case 'd':
                return DateField2.DAY;
            case 'H':
                return DateField2.HOUR;
            case 'h':
                return DateField2.HOUR;
            case 'm':
                return DateField2.MINUTE;
            case 's':
                return DateField2.SECOND;
            case 'S':
                return DateField2.MILLISECONDS;
            case 'a':
                return DateField2.AM_PM;
            case 'z':
            case 'Z':
                return DateField2.TIMEZONE;
            case 'E':
                return DateField2.DAY_IN_WEEK;
            case 'G':
                return DateField2.ERA;
        }
        throw new IllegalStateException( String.valueOf( ch ) );
    }

    /**
     * Adds the token to the trie one lower-cased character at a time and returns it unchanged, so
     * addPattern can store the result as a literal element. Empty strings and strings that parse
     * as an int are not added.
     */
    private String registerWord( String token )
    {
        if( token.length() == 0 )
        {
            return token;
        }
        try
        {
            Integer.parseInt( token );
            return token;
        }
        catch( NumberFormatException e )
        {
        }
        TrieNode node = trieRoot;
        for( int i = 0; i < token.length(); i++ )
        {
            Character ch = Character.valueOf( Character.toLowerCase( token.charAt( i ) ) );
            TrieNode child = node.children.get( ch );
            if( child == null )
            {
                child = new TrieNode();
                node.children.put( ch, child );
            }
            node = child;
        }
        node.terminal = true;
        return token;
    }

    /**
     * At each position i the trie is followed as far as the characters match. If the node where
     * the walk stops is terminal, pending plain text becomes one token and the matched word
     * another. Otherwise only the character at i moves to the plain text and the walk restarts at
     * i+1. A shorter word inside a longer partial match is not used: with "mar" and "march"
     * registered, "marc1" stops at the non-terminal "marc", so "m" becomes plain text.
     */
    final void tokenize( String data )
    {
        ArrayList tokens = new ArrayList();
        StringBuilder normalText = new StringBuilder();
        int i = 0;

        int n = data.length();
        for( ; i < n; )
        {

            TrieNode node = trieRoot;
            int j = i;
            for( ; j < n; j++ )
            {

                char ch = data.charAt( j );
                TrieNode child = node.children.get( Character.valueOf( Character.toLowerCase( ch ) ) );
                if( child != null )
                {
                    node = child;
                    continue;
                }
                if( node.terminal )
                {

                    if( normalText.length() > 0 )
                    {
                        tokens.add( makeToken( normalText ) );
                    }
                    DateToken token = new DateToken();
                    token.text = data.substring( i, j );
                    tokens.add( token );
                    // Set to j - 1 because the i++ at the end of the loop then moves on to j, the
                    // first character after the word.
                    i = j - 1;

                }
                else
                {
                    normalText.append( data.charAt( i ) );
                }
                break;
            }

            // The walk reached the end of data. A terminal node here means data ends with a word,
            // and tokenizing is complete.
            if( j == n )
            {
                if( node.terminal )
                {
                    if( normalText.length() > 0 )
                    {
                        tokens.add( makeToken( normalText ) );
                    }
                    DateToken token = new DateToken();
                    token.text = data.substring( i, n );
                    tokens.add( token );
                    break;
                }
                normalText.append( data.charAt( i ) );
            }
            i++;
        }
        if( normalText.length() > 0 )
        {
            tokens.add( makeToken( normalText ) );
        }
        // Example with "." registered: "12.05.2024" gives tokens 12, ".", 05, ".", 2024, and
        // markYear marks 2024. [DAY, ".", MONTH, ".", YEAR] then survives, while [YEAR, "-",
        // MONTH, "-", DAY] is removed at its first "-".
        markYear( tokens );
        markMonths( tokens );

        // remove the patterns that do not match the tokens
        for( int k = 0; k < patterns.size(); k++ )
        {
            DatePattern pattern = patterns.get( k );
            if( !matchesPattern( tokens, pattern.elements ) )
            {
                // Decrementing k makes the element shifted into slot k the next one checked.
                patterns.remove( k-- );
            }
        }
    }

    final int getPatternCount()
    {
        return patterns.size();
    }

    /**
     * Returns the live list itself, so changes made through it affect later tokenize calls.
     */
    final ArrayList<DatePattern> getPatterns()
    {
        return patterns;
    }

    /**
     * Marks only the first unmarked, non-negative numeric token whose text is longer than two
     * characters. In 12.05.2024, "12" and "05" are skipped and "2024" becomes YEAR.
     */
    private static void markYear( ArrayList tokens )
    {
        for( int i = 0; i < tokens.size(); i++ )
        {
            DateToken token = (DateToken)tokens.get( i );
            if( token.fieldType == DateField2.UNKNOWN && token.number >= 0 )
            {
                if( token.text.length() <= 2 )
                {
                    continue;
                }
                token.fieldType = DateField2.YEAR;
                break;
            }
        }
    }

    /**
     * A case-insensitive hit stores index + 1, so the first month gets 1 and MONTH, while the -1
     * of am/pm gives 0 and AM_PM.
     */
    private void markMonths( ArrayList tokens )
    {
        for( int i = 0; i < tokens.size(); i++ )
        {
            DateToken token = (DateToken)tokens.get( i );
            if( token.fieldType == DateField2.UNKNOWN )
            {
                Integer month = monthIndex.get( token.text.toLowerCase() );
                if( month != null )
                {
                    token.number = month.intValue() + 1;
                    token.fieldType = token.number > 0 ? DateField2.MONTH : DateField2.AM_PM;
                }
            }
        }
    }

    /**
     * Walks tokens and elements in step and succeeds only when both run out together. An element
     * equal to the token's marked type consumes both. A literal String may consume several
     * consecutive tokens whose texts spell it out, ignoring case. An unmarked token needs a number
     * in range for the element's field. Every other pairing fails, including an AM_PM element
     * against an unmarked token.
     */
    private boolean matchesPattern( ArrayList tokens, Object[] elements )
    {
        int i = 0;
        int j = 0;
        for( ; i < tokens.size() && j < elements.length; i++ )
        {
            DateToken token = (DateToken)tokens.get( i );
            Object pattern = elements[j];
            if( pattern == token.fieldType )
            {
                j++;
                continue;
            }
            if( pattern instanceof String )
            {
                String patternText = (String)pattern;
                int pos = 0;
                for( ;; )
                {
                    // Each token's text must continue the literal at pos; a literal ", " can be
                    // met by one token ", " or by "," followed by " ".
                    if( patternText.toLowerCase().startsWith( token.text.toLowerCase(), pos ) )
                    {
                        pos += token.text.length();
                        if( pos == patternText.length() )
                        {
                            break;
                        }
                        // A literal longer than the remaining tokens cannot match.
                        if( i + 1 >= tokens.size() )
                        {
                            return false;
                        }
                        token = (DateToken)tokens.get( ++i );
                        continue;
                    }
                    return false;
                }
                // i still points at the last token used by the literal, and the loop's i++ moves
                // past it.
                j++;
                continue;
            }
            if( token.fieldType == DateField2.UNKNOWN )
            {
                int number = token.number;
                boolean ok = false;
                switch( (DateField2)pattern )
                {
                    // Any non-negative integer is accepted, while text tokens (number -1) fail.
                    case YEAR:
                    case MILLISECONDS:
                        ok = number >= 0;
                        break;
                    case MONTH:
                        ok = number > 0 && number <= 12;
                        break;
                    case DAY:
                        ok = number > 0 && number <= 31;
                        break;
                    case HOUR:
                        ok = number >= 0 && number <= 24;
                        break;
                    case MINUTE:
                    case SECOND:
                        ok = number >= 0 && number <= 59;
                        break;
                    // These fields accept only tokens with number -1, the value left for text that
                    // did not parse as an integer.
                    case ERA:
                    case DAY_IN_WEEK:
                    case TIMEZONE:
                        ok = number == -1;
                        break;
                }
                if( ok )
                {
                    j++;
                    continue;
                }
            }
            return false;
        }
        // Leftover tokens or leftover elements mean no match.
        if( i == tokens.size() && j == elements.length )
        {
            return true;
        }
        return false;
    }

    /**
     * Turns the pending plain text into a token, parsing it as an int when possible (number stays
     * -1 otherwise). It clears the buffer so the caller can keep using it.
     */
    private static DateToken makeToken( StringBuilder normalText )
    {
        DateToken token = new DateToken();
        token.text = normalText.toString();
        try
        {
            token.number = Integer.parseInt( token.text );
        }
        catch( NumberFormatException e )
        {
        }
        normalText.setLength( 0 );
        return token;
    }
}
