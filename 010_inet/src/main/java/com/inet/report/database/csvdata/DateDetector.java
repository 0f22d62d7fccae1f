/*
 * Narrows a set of candidate date and date-time patterns down to those that fit every value
 * scanned. The constructor builds up to twenty patterns per locale from the locale's format data
 * and compiles each into a sequence of date fields and literal strings. Month names, weekday names
 * and every non-numeric literal go into one case-insensitive trie. scanValue splits a value into
 * words found in the trie and runs of other characters, tags a year, month names and am/pm, then
 * drops each pattern the tokens don't fit. After all values of a column are scanned, the patterns
 * left (possibly none) are the candidates.
 */
package com.inet.report.database.csvdata;

import com.inet.report.BaseUtils;
import com.inet.report.ReportStartup;

import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Detects if a given string is expected to be part of a recurring data pattern which contains kind of date / time data. If all strings that
 * correspond to a given column contain kind of the same month name or contain numbers which possibly could be part of a date and all
 * strings appear in the same date or date time pattern, a date or date time column can be assumed.
 */
public class DateDetector
{

    /**
     * One piece of a scanned value, either a trie word or a run of other characters; type stays
     * UNKNOWN until inferYear or matchMonthNames tags it, and value stays -1 unless the text
     * parses as an int or names a month (1 to 12) or am/pm (0).
     */
    private static class Token2
    {
        private DateField type = DateField.UNKNOWN;

        private String text;

        private int value = -1;
    }

    /**
     * Node of a case-insensitive trie of known words; children are keyed by the lowercased
     * character, and terminal marks that a registered word ends here, so one node can end a word
     * and also be the prefix of a longer one.
     */
    private static class TrieNode
    {
        private final HashMap<Character, TrieNode> children = new HashMap<>();

        private boolean terminal;

        /**
         * Reuses an existing child, so registering the same word twice follows the same path.
         */
        private TrieNode addChild( char c )
        {
            Character character = Character.toLowerCase( c );
            TrieNode node = children.get( character );
            if( node == null )
            {
                node = new TrieNode();
                children.put( character, node );
            }
            return node;
        }

        private void setTerminal( boolean terminal )
        {
            this.terminal = terminal;
        }

        private boolean isLast()
        {
            return this.terminal;
        }

        /**
         * Returns null when no registered word continues with this character, which is where
         * tokenize stops its walk.
         */
        private TrieNode getChild( char c )
        {
            Character character = Character.toLowerCase( c );
            return children.get( character );
        }
    }

    private enum DateField
    {
        UNKNOWN, ERA, YEAR, MONTH, DAY, DAY_IN_WEEK, HOUR, MINUTE, SECOND, MILLISECONDS, AM_PM, TIMEZONE
    }

    /**
     * A candidate pattern whose fields hold its compiled form, DateField values and literal
     * strings in pattern order; equality by pattern text and locale lets addPattern skip
     * duplicates.
     */
    static class DatePattern
    {

        private final String pattern;

        private final Locale locale;

        private Object[] fields;

        public DatePattern( String pattern, Locale locale )
        {
            this.pattern = pattern;
            this.locale = locale;
        }

        public void setFields( Object[] fields )
        {
            this.fields = fields;
        }

        @Override
        public boolean equals( Object obj )
        {
            if( !(obj instanceof DatePattern) )
            {
                return false;
            }
            return pattern.equals( ((DatePattern) obj).pattern ) && locale.equals( ((DatePattern) obj).locale );
        }

        public String getPattern()
        {
            return pattern;
        }

        public Locale getLocale()
        {
            return locale;
        }
    }

    /**
     * Root of the trie of every registered word: month and weekday names plus the non-numeric
     * literals of all compiled patterns.
     */
    private final TrieNode trieRoot = new TrieNode();

    /**
     * Maps lowercased full and short month names to their zero-based index and am/pm to -1;
     * matchMonthNames adds one, turning these into 1 to 12 and 0.
     */
    private final HashMap<String, Integer> keywordValues = new HashMap<>();

    /**
     * Candidates still consistent with every value scanned so far; scanValue only removes entries,
     * never adds them.
     */
    private final ArrayList<DatePattern> patterns = new ArrayList<>();

    /**
     * Null locales are skipped when loading names. Names from several locales share the trie and
     * the keyword map, so a name present in two locales keeps the month index put by the later
     * one.
     */
    public DateDetector( Locale... locales )
    {
        for( Locale locale : locales )
        {
            addPatternsForLocale( locale );
        }
        for( Locale locale : locales )
        {
            if( locale == null )
            {
                continue;
            }
            DateFormatSymbols symbols = new DateFormatSymbols( locale );
            String[] months = symbols.getMonths();
            for( int i = 0; i < months.length; i++ )
            {
                registerWord( months[i] );
                keywordValues.put( months[i].toLowerCase(), i );
            }
            String[] shortMonths = symbols.getShortMonths();
            for( int i = 0; i < shortMonths.length; i++ )
            {
                registerWord( shortMonths[i] );
                keywordValues.put( shortMonths[i].toLowerCase(), i );
            }
            String[] shortNames = symbols.getShortWeekdays();
            for( int i = 0; i < shortNames.length; i++ )
            {
                registerWord( shortNames[i] );
            }
            String[] weekdays = symbols.getWeekdays();
            for( int i = 0; i < weekdays.length; i++ )
            {
                registerWord( weekdays[i] );
            }
        }
        // Stored after the names so these two entries win over a name with the same text; -1 makes
        // matchMonthNames tag them AM_PM instead of MONTH. They are not added to the trie here.
        keywordValues.put( "am", -1 );
        keywordValues.put( "pm", -1 );
    }

    void addPattern( String pattern, Locale locale )
    {
        // Compiling happens only for new entries; an IllegalArgumentException from compilePattern
        // reaches the caller before the pattern is added.
        DatePattern datePattern = new DatePattern( pattern, locale );
        if( patterns.contains( datePattern ) )
        {
            return;
        }
        datePattern.setFields( compilePattern( pattern ) );
        patterns.add( datePattern );
    }

    private void addPatternsForLocale( Locale locale )
    {
        // The 1.8 path reads separate DatePatterns and TimePatterns arrays, the older path a
        // single DateTimePatterns array.
        if( ReportStartup.getJavaVersion() >= 1.8 )
        {
            addPatterns( locale );
        }
        else
        {
            addPatternsJava7( locale );
        }
    }

    /**
     * Reads the locale's four date patterns, four time patterns and the first DateTimePatterns
     * entry from the JDK-internal format data by reflection. Each date pattern is added alone and
     * then combined with each time pattern through MessageFormat, the time filling {0} and the
     * date {1}, giving up to 20 candidates. Any failure, including an unsupported pattern letter,
     * is logged and ends this locale's loop while keeping the patterns already added.
     */
    private void addPatterns( Locale locale )
    {
        try
        {
            Class<?> localeClass = Class.forName( "sun.util.resources.LocaleData" );
            ResourceBundle bundle = (ResourceBundle) localeClass.getMethod( "getBundle", String.class,
                                                                            Locale.class ).invoke( null,
                                                                                                   "sun.text.resources.FormatData",
                                                                                                   locale );
            String dateTimePattern = bundle.getStringArray( "DateTimePatterns" )[0];
            String[] times = bundle.getStringArray( "TimePatterns" );
            String[] dates = bundle.getStringArray( "DatePatterns" );
            for( int i = 3; i >= 0; i-- )
            {
                String date = dates[i];
                addPattern( date, locale );
                for( int j = 3; j >= 0; j-- )
                {
                    addPattern( MessageFormat.format( dateTimePattern, times[j], date ), locale );
                }
            }
        }
        catch( Throwable e )
        {
            BaseUtils.error( e );
        }
    }

    /**
     * Same steps for the older layout, where one DateTimePatterns array holds the time patterns at
     * 0 to 3, the date patterns at 4 to 7 and the combining pattern at 8.
     */
    private void addPatternsJava7( Locale locale )
    {
        try
        {
            Class<?> localeClass = Class.forName( "sun.util.resources.LocaleData" );
            ResourceBundle bundle = (ResourceBundle) localeClass.getMethod( "getDateFormatData", Locale.class )
                                                                .invoke( null, locale );
            String[] patterns = bundle.getStringArray( "DateTimePatterns" );
            String dateTimePattern = patterns[8];
            for( int i = 7; i >= 4; i-- )
            {
                String date = patterns[i];
                addPattern( date, locale );
                for( int j = 3; j >= 0; j-- )
                {
                    addPattern( MessageFormat.format( dateTimePattern, patterns[j], date ), locale );
                }
            }
        }
        catch( Throwable e )
        {
            BaseUtils.error( e );
        }
    }

    /**
     * Compiles a SimpleDateFormat-style pattern into one DateField per run of a letter and a
     * literal string for the text between runs, each literal also entered into the trie. Example:
     * dd.MM.yyyy becomes [DAY, ".", MONTH, ".", YEAR]; the second d only raises count, the first
     * '.' flushes DAY and starts pending text, and M flushes that text. Run length is dropped, so
     * d and dd both give DAY.
     */
    private Object[] compilePattern( String pattern ) throws IllegalArgumentException
    {
        ArrayList<Object> result = new ArrayList<>();
        StringBuilder pendingChars = new StringBuilder();
        char repeatedChar = 0;
        int count = 0;
        boolean inString = false;
        for( int i = 0, len = pattern.length(); i < len; i++ )
        {
            char ch = pattern.charAt( i );
            if( inString )
            {
                // Inside quotes every character is literal; the closing quote ends quoting but
                // leaves the text pending.
                if( ch == '\'' )
                {
                    inString = false;
                    repeatedChar = ch; // needed for '', otherwise that might be part of an older symbol that has ended
                    continue;
                }
                pendingChars.append( ch );
                continue;
            }
            // A new symbol starts when the character differs from the current run; the second test
            // lets a quote that directly follows a closing quote through even though it equals
            // repeatedChar, so 'o''clock' yields the literal o'clock.
            if( ch != repeatedChar || repeatedChar == '\'' )
            {
                if( count > 0 )
                {
                    result.add( fieldForChar( repeatedChar ) );
                    count = 0;
                }

                switch( ch )
                {
                    case 'G': // era
                    case 'y': // year
                    case 'M': // month
                    case 'd': // day
                    case 'h': // hour
                    case 'H': // hour
                    case 'm': // minutes
                    case 's': // seconds
                    case 'S': // milliseconds
                    case 'E': // weekday
                    case 'a': // am/pm
                    case 'z': // timezone
                    case 'Z': // timezone
                        repeatedChar = ch;
                        count = 1;
                        // Text collected before this letter is flushed first so fields and
                        // literals keep pattern order.
                        if( pendingChars.length() > 0 )
                        {
                            result.add( registerWord( pendingChars.toString() ) );
                            pendingChars.setLength( 0 );
                        }
                        continue;
                    case '\'': // is it two quotes written one after the other to get one simple quote typed?
                        // True only right after a quoted section closed; the quote is kept as
                        // literal text and quoting resumes.
                        if( ch == repeatedChar )
                        {
                            pendingChars.append( ch );
                        }
                        inString = true;
                        continue;
                    default:
                        // Unquoted ASCII letters outside the cases above are rejected; any other
                        // character becomes literal text and resets repeatedChar so a following
                        // letter starts a new run.
                        if( 'A' <= ch && ch <= 'Z' || 'a' <= ch && ch <= 'z' )
                        {
                            throw new IllegalArgumentException( "Illegal pattern character '" + ch + "'" );
                        }
                        repeatedChar = 0;
                        pendingChars.append( ch );
                        continue;
                }
            }
            count++;
        }
        // At most one of these is pending here, since starting a field flushes pending text and
        // any non-letter flushes the running field.
        if( count > 0 )
        {
            result.add( fieldForChar( repeatedChar ) );
        }
        if( pendingChars.length() > 0 )
        {
            result.add( registerWord( pendingChars.toString() ) );
        }
        return result.toArray();
    }

    /**
     * Both switches list the same letters, and count is only positive after one of them, so the
     * exception is not reached from compilePattern.
     */
    private DateField fieldForChar( char symbol )
    {
        switch( symbol )
        {
            case 'G': // era
                return DateField.ERA;
            case 'y': // year
                return DateField.YEAR;
            case 'M': // month
                return DateField.MONTH;
            case 'd': // day
                return DateField.DAY;
            case 'h': // hour
            case 'H':
                return DateField.HOUR;
            case 'm': // minutes
                return DateField.MINUTE;
            case 's': // seconds
                return DateField.SECOND;
            case 'S': // milliseconds
                return DateField.MILLISECONDS;
            case 'E': // weekday
                return DateField.DAY_IN_WEEK;
            case 'a': // am/pm
                return DateField.AM_PM;
            case 'z': // timezone
            case 'Z': // timezone
                return DateField.TIMEZONE;
        }
        throw new IllegalStateException( String.valueOf( symbol ) );
    }

    /**
     * Returns the word unchanged so callers can use it as a literal field, and adds it to the trie
     * unless it is empty or parses as an int; keeping numbers out lets digits in a scanned value
     * collect into numeric tokens.
     */
    private String registerWord( String word )
    {
        if( word.length() == 0 )
        {
            return word;
        }
        try
        {
            Integer.parseInt( word );
        }
        catch( NumberFormatException e )
        {
            TrieNode node = this.trieRoot;
            for( int i = 0; i < word.length(); i++ )
            {
                node = node.addChild( word.charAt( i ) );
            }
            node.setTerminal( true );
            return word;
        }
        return word;
    }

    /**
     * Meant to be called once per value of a column; afterwards getPatternCount tells whether any
     * candidate is left.
     */
    void scanValue( String value )
    {
        ArrayList<Token2> tokens = tokenize( value );
        inferYear( tokens );
        matchMonthNames( tokens );
        for( int i = 0; i < patterns.size(); i++ )
        {
            DatePattern pattern = patterns.get( i );
            if( !matchesPattern( tokens, pattern.fields ) )
            {
                patterns.remove( i );
                // Steps back so the element shifted into the freed slot is checked too.
                i--;
            }
        }
    }

    int getPatternCount()
    {
        return patterns.size();
    }

    /**
     * Returns the live list, not a copy, so later scanValue calls change what the caller holds.
     */
    ArrayList<DatePattern> getPatterns()
    {
        return patterns;
    }

    /**
     * Tags only the first untyped integer token written with more than two characters, e.g. 2023
     * in 12.03.2023; shorter numbers stay untyped so they fit day, month, hour and similar fields
     * by range, and a two-digit year still fits YEAR through isValueInRange.
     */
    private void inferYear( ArrayList<Token2> tokens )
    {
        for( int i = 0; i < tokens.size(); i++ )
        {
            Token2 token = tokens.get( i );
            if( token.type == DateField.UNKNOWN && token.value >= 0 && token.text.length() > 2 )
            {
                token.type = DateField.YEAR;
                break;
            }
        }
    }

    /**
     * Lookup is case-insensitive; e.g. a month name at index 2 becomes value 3 and type MONTH,
     * while am or pm become value 0 and type AM_PM. Weekday names are not in the map and stay
     * UNKNOWN with value -1.
     */
    private void matchMonthNames( ArrayList<Token2> tokens )
    {
        for( int i = 0; i < tokens.size(); i++ )
        {
            Token2 token = tokens.get( i );
            if( token.type != DateField.UNKNOWN )
            {
                continue;
            }
            Integer value = keywordValues.get( token.text.toLowerCase() );
            if( value != null )
            {
                token.value = value + 1;
                token.type = token.value > 0 ? DateField.MONTH : DateField.AM_PM;
            }
        }
    }

    /**
     * Walks tokens and compiled fields side by side and succeeds only when both are used up
     * together. A field equal to the token's tag consumes it, a literal may consume several
     * consecutive tokens, and an untagged token fits a DateField when its value is in range. A
     * mismatch sets offset past the end, which stops the loop and fails the final check.
     */
    private boolean matchesPattern( ArrayList<Token2> tokens, Object[] fields )
    {
        int index;
        int offset = 0;
        loop1: for( index = 0; index < tokens.size() && offset < fields.length; index++ )
        {
            Token2 token = tokens.get( index );
            Object field = fields[offset++];
            if( field == token.type )
            {
                continue;
            }
            if( field instanceof String )
            {
                String word = ((String) field);
                int len = 0;
                // A literal can span several tokens, so their texts are matched at increasing
                // positions of the literal; continue loop1 then moves past the last of them.
                while( startsWithAt( word, token.text, len ) )
                {
                    len += token.text.length();
                    if( len == word.length() )
                    {
                        continue loop1;
                    }
                    if( index + 1 >= tokens.size() )
                    {
                        return false;
                    }
                    token = tokens.get( ++index );
                }
                // A token that does not continue the literal leaves index below the token count,
                // so the result is false.
                break;
            }
            // Fields are either strings or DateField values, so the field is a DateField here; a
            // token tagged YEAR, MONTH or AM_PM only fits through the equality test above.
            if( token.type == DateField.UNKNOWN && isValueInRange( token.value, (DateField) field ) )
            {
                continue;
            }
            offset = fields.length + 1;
        }
        // Leftover tokens or leftover fields both fail, e.g. a date-only value against a date-time
        // pattern.
        return index == tokens.size() && offset == fields.length;
    }

    /**
     * HOUR allows 0 to 24 to cover both h and H; ERA and DAY_IN_WEEK require -1, i.e. text that is
     * not an int such as a weekday name, and TIMEZONE accepts anything. AM_PM and UNKNOWN fall
     * through to false.
     */
    private boolean isValueInRange( int value, DateField field )
    {
        switch( field )
        {
            case YEAR:
                return value >= 0;
            case MONTH:
                return value >= 1 && value <= 12;
            case DAY:
                return value >= 1 && value <= 31;
            case MILLISECONDS:
                return value >= 0;
            case DAY_IN_WEEK:
                return value == -1;
            case TIMEZONE:
                return true;
            case HOUR:
                return value >= 0 && value <= 24;
            case MINUTE:
            case SECOND:
                return value >= 0 && value <= 59;
            case ERA:
                return value == -1;
        }
        return false;
    }

    private boolean startsWithAt( String text, String prefix, int offset )
    {
        // The whole text is lowercased before offset is applied.
        return text.toLowerCase().startsWith( prefix.toLowerCase(), offset );
    }

    /**
     * From each start the trie is followed as far as the characters allow; if the deepest node
     * reached ends a word, pending characters become a numeric token and the word its own token,
     * otherwise only the character at start goes to the buffer and the walk restarts one further
     * on. Example: 12.03 with '.' registered gives 12, '.', 03.
     */
    private ArrayList<Token2> tokenize( String value )
    {
        int start = 0;
        ArrayList<Token2> result = new ArrayList<>();
        StringBuilder buffer = new StringBuilder();
        int length = value.length();
        while( start < length )
        {
            int end = start;
            TrieNode node = trieRoot;
            TrieNode prevNode = node;
            // follow the known words as far as the characters of the value allow
            for( ; end < length && (node = node.getChild( value.charAt( end ) )) != null; end++ )
            {
                prevNode = node;
            }
            // The walk used up the rest of the value, so node is the last node matched.
            if( end == length )
            {
                if( node.isLast() )
                {
                    if( buffer.length() > 0 )
                    {
                        result.add( newNumericToken( buffer ) );
                    }
                    Token2 token = new Token2();
                    token.text = value.substring( start, end );
                    result.add( token );
                    // One before the end because start++ below moves it to the first character
                    // after the word.
                    start = end - 1;
                }
                else
                {
                    buffer.append( value.charAt( start ) );
                }
            }
            else // there is a character in the value which was rejected
            {
                // prevNode is the deepest node matched before the rejected character; only it
                // decides, and a shorter word passed on the way is not used.
                if( prevNode.isLast() )
                {
                    if( buffer.length() > 0 )
                    {
                        result.add( newNumericToken( buffer ) );
                    }
                    Token2 token = new Token2();
                    token.text = value.substring( start, end );
                    result.add( token );
                    start = end - 1;
                }
                else
                {
                    buffer.append( value.charAt( start ) );
                }
            }
            start++;
        }
        // Characters after the last word form the final token.
        if( buffer.length() > 0 )
        {
            result.add( newNumericToken( buffer ) );
        }
        return result;
    }

    /**
     * Clears the buffer for the next run; text that is not a plain int, such as 12x, keeps value
     * -1, so among the DateField ranges it fits only ERA, DAY_IN_WEEK and TIMEZONE.
     */
    private Token2 newNumericToken( StringBuilder buffer )
    {
        Token2 token = new Token2();
        token.text = buffer.toString();
        try
        {
            token.value = Integer.parseInt( token.text );
        }
        catch( NumberFormatException e )
        {
            //do nothing
        }
        buffer.setLength( 0 );
        return token;
    }

}
