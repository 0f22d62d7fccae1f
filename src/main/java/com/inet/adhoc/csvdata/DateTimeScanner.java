/*
 * Narrows a set of date and time patterns, taken from locale data, down to those that fit every
 * scanned text value. The constructor fills a case-insensitive trie with the patterns' non-numeric
 * literals and with month and weekday names. addPattern converts each pattern string into a list
 * of DateField values and literal strings. matchPatterns splits a value into tokens using the
 * trie, marks a year and month names, and removes each candidate the tokens do not fit, so the
 * list only shrinks across calls. A caller scans all values of a column and then reads
 * getPatternCount or getPatterns to see what remains.
 */
package com.inet.adhoc.csvdata;

import java.lang.reflect.Method;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

public final class DateTimeScanner {

    /**
     * Trie of lowercased literals; a path ending at a node with endOfPattern set spells a
     * registered literal.
     */
    private final PatternTrieNode root = new PatternTrieNode();

    /**
     * Maps lowercased long and short month names to zero-based month indexes, and "am" and "pm" to
     * -1.
     */
    private final HashMap<String, Integer> monthIndexes = new HashMap<String, Integer>();
    /**
     * Remaining candidates: addPattern appends to this list and matchPatterns removes from it.
     */
    private final ArrayList<DateFormatCandidate> patterns = new ArrayList<DateFormatCandidate>();

    public DateTimeScanner( Locale... locales ) {
        for( int i = 0; i < locales.length; i++ ) {
            addLocalePatterns( locales[i] );
        }

        for( int i = 0; i < locales.length; i++ ) {
            Locale locale = locales[i];
            // Null locales are skipped here, so they contribute no month or weekday names.
            if( locale == null ) {
                continue;
            }
            DateFormatSymbols symbol = new DateFormatSymbols( locale );
            String[] monthNames = symbol.getMonths();
            for( int j = 0; j < monthNames.length; j++ ) {
                registerLiteral( monthNames[j] );
                // Names go into the trie so matchPatterns cuts them out as whole tokens, and
                // registerLiteral ignores empty entries. Weekday names below are registered but
                // not indexed, so they stay UNKNOWN tokens with value -1.
                monthIndexes.put( monthNames[j].toLowerCase(), j );
            }
            monthNames = symbol.getShortMonths();
            for( int j = 0; j < monthNames.length; j++ ) {
                registerLiteral( monthNames[j] );
                monthIndexes.put( monthNames[j].toLowerCase(), j );
            }
            monthNames = symbol.getShortWeekdays();
            for( int j = 0; j < monthNames.length; j++ ) {
                registerLiteral( monthNames[j] );
            }
            monthNames = symbol.getWeekdays();
            for( int j = 0; j < monthNames.length; j++ ) {
                registerLiteral( monthNames[j] );
            }
        }
        // Index -1 becomes value 0 in markMonthFields, which marks such a token as AM_PM rather
        // than MONTH.
        monthIndexes.put( "am", -1 );
        monthIndexes.put( "pm", -1 );
    }

    final void addPattern( String pattern, Locale locale ) {
        DateFormatCandidate candidate = new DateFormatCandidate( pattern, locale );

        // Duplicates are detected by pattern text and locale only.
        if( patterns.contains( candidate ) ) {
            return;
        }

        ArrayList<Object> patternParts = new ArrayList<Object>();
        char lastCharacter = 0;
        int characterCount = 0;
        boolean inQuotation = false;
        StringBuilder literal = new StringBuilder();
        // Each run of a letter becomes one field and the run length is dropped, so "yy" and "yyyy"
        // both give YEAR. Other characters and quoted text collect in literal, which is flushed as
        // a registered string before the next field or at the end. For example, "dd.MM.yyyy" gives
        // DAY, ".", MONTH, ".", YEAR.
        for( int i = 0; i < pattern.length(); i++ ) {
            char character = pattern.charAt( i );

            if( inQuotation ) {
                if( character == '\'' ) {
                    inQuotation = false;
                    lastCharacter = character;
                } else {
                    literal.append( character );
                }
            } else if( character == lastCharacter && lastCharacter != '\'' ) {
                // A repeated letter only lengthens the run. A quote right after a closing quote is
                // excluded here so the switch can treat it as an escaped apostrophe.
                characterCount++;
            } else {
                if( characterCount > 0 ) {
                    patternParts.add( fieldForPatternChar( lastCharacter ) );
                    characterCount = 0;
                }
                switch( character ) {
                    case '\'':
                        // A quote directly after a closing quote appends one apostrophe and
                        // reopens quoting, so 'o''clock' yields the literal o'clock.
                        if( character == lastCharacter ) {
                            literal.append( character );
                        }
                        inQuotation = true;
                        break;
                    //Symbol           Meaning
                    //------           -------
                    case 'y':        // year
                    case 'M':        // month in year
                    case 'm':        // minute in hour
                    case 'd':        // day in month
                    case 'E':        // day in week
                    case 'a':        // am/pm marker
                    case 'H':        // hour in day (0-23)
                    case 'h':        // hour in am/pm (1-12)
                    case 's':        // second in minute
                    case 'S':        // millisecond
                    case 'z':        // general time zone
                    case 'Z':        // RFC 822 time zone
                    case 'G':        // era designator
                        characterCount = 1;
                        lastCharacter = character;
                        if( literal.length() > 0 ) {
                            patternParts.add( registerLiteral( literal.toString() ) );
                            literal.setLength( 0 );
                        }
                        break;
                    default:
                        // Any other ASCII letter is rejected. Non-letters become literal text and
                        // reset lastCharacter, so a letter run does not continue across them.
                        if( ( 'A' <= character && 'Z' >= character ) || ( 'a' <= character && 'z' >= character ) ) {
                            throw new IllegalArgumentException( "Illegal pattern character '" + character + "'" );
                        } else {
                            lastCharacter = 0;
                            literal.append( character );
                        }
                }
            }
        }
        if( characterCount > 0 ) {
            patternParts.add( fieldForPatternChar( lastCharacter ) );
        }
        if( literal.length() > 0 ) {
            patternParts.add( registerLiteral( literal.toString() ) );
        }

        candidate.setElements( patternParts.toArray() );
        patterns.add( candidate );
    }

    /**
     * Add the date and datetime patterns of the locale.
     * @param locale the locale
     */
    private void addLocalePatterns( Locale locale ) {
        // The DateTimePatterns array is read through internal JDK classes by reflection. If
        // neither the newer class nor the legacy class can be used, the locale adds no patterns.
        String[] patterns = loadDateFormatPatterns( locale );
        if( patterns == null ) {
            patterns = loadLegacyDatePatterns( locale );
        }
        if( patterns == null ) {
            return;
        }
        // Entries 4 to 7 are used as date patterns. Entry 8 is a MessageFormat that joins one of
        // entries 0 to 3, as argument {0}, with the date pattern, as {1}. Each locale adds up to 4
        // date candidates and 16 combined ones. If entry 8 were "{1} {0}", a combination would be
        // the date pattern, a space, then the other pattern.
        String dateTimeFormat = patterns[8];
        // add Datetime patterns
        for( int index = 7; index >= 4; index-- ) {
            String dateFormat = patterns[index];
            addPattern( dateFormat, locale );
            for( int j = 3; j >= 0; j-- ) {
                String dateTimePattern = patterns[j];
                String pattern = MessageFormat.format( dateTimeFormat, dateTimePattern, dateFormat );
                addPattern( pattern, locale );
            }
        }
    }

    private static String[] loadLegacyDatePatterns( Locale locale ) {
        try {
            // Any failure here, including a missing class or method, is caught and reported as
            // null.
            Class<?> clazz = Class.forName( "sun.text.resources.LocaleData" );
            Method method = clazz.getMethod( "getLocaleElements", Locale.class );
            ResourceBundle res = (ResourceBundle)method.invoke( null, locale );
            return res.getStringArray( "DateTimePatterns" );
        } catch( Throwable e ) {
            // not supported
            return null;
        }
    }

    private static String[] loadDateFormatPatterns( Locale locale ) {
        try {
            Class<?> clazz = Class.forName( "sun.util.resources.LocaleData" );
            Method method = clazz.getMethod( "getDateFormatData", Locale.class );
            ResourceBundle res = (ResourceBundle)method.invoke( null, locale );
            return res.getStringArray( "DateTimePatterns" );
        } catch( Throwable e ) {
            // not supported
            return null;
        }
    }

    /**
     * Several letters share a field: h and H both give HOUR, so both are checked against the same
     * 0 to 24 range, and z and Z both give TIMEZONE.
     */
    private static DateField fieldForPatternChar( char character ) {
        switch( character ) {
            case 'y':
                return DateField.YEAR;
            case 'M':
                return DateField.MONTH;
            case 'd':
                return DateField.DAY;
            case 'm':
                return DateField.MINUTE;
            case 's':
                return DateField.SECOND;
            case 'S':
                return DateField.MILLISECONDS;
            case 'z':
            case 'Z':
                return DateField.TIMEZONE;
            case 'G':
                return DateField.ERA;
            case 'E':
                return DateField.DAY_IN_WEEK;
            case 'h':
            case 'H':
                return DateField.HOUR;
            case 'a':
                return DateField.AM_PM;
        }
        // Only the letters accepted by the switch in addPattern reach this method.
        throw new IllegalStateException( String.valueOf( character ) );
    }

    private String registerLiteral( String text ) {
        // Empty and integer literals are returned without touching the trie. Their digits then
        // reach tokens through createToken and are compared as text in matchesPattern.
        if( text.length() == 0 ) {
            return text;
        }
        try {
            Integer.parseInt( text );
            // numeric literals are not added to the tree
            return text;
        } catch( NumberFormatException e ) {
            // we are fine
        }
        PatternTrieNode current = root;
        for( int i = 0; i < text.length(); i++ ) {
            char character = text.charAt( i );
            PatternTrieNode test;
            // Keys are lowercased so lookups in matchPatterns ignore case.
            Character charObj = Character.toLowerCase( character );
            test = current.children.get( charObj );
            if( test == null ) {
                test = new PatternTrieNode();
                current.children.put( charObj, test );
            }
            current = test;
        }
        current.endOfPattern = true;

        return text;
    }

    final void matchPatterns( String text ) {
        ArrayList<DateToken> tokens = new ArrayList<DateToken>();
        StringBuilder literal = new StringBuilder();
        // From each start position, the trie is walked as far as the text allows. Only if the walk
        // stops on a node that ends a registered literal does that stretch become a token,
        // preceded by any pending unmatched characters. Otherwise the start character joins the
        // pending literal and the scan resumes one position later. A shorter literal passed during
        // the walk is not kept as a fallback. With "." registered, "12.03.2020" gives the tokens
        // "12", ".", "03", ".", "2020".
        for( int i = 0, n = text.length(); i < n; ) {
            int start = i;
            PatternTrieNode current = root;
            int lastFinished = -1;
            while( i < n ) {
                char character = text.charAt( i );
                PatternTrieNode node = current;
                current = node.children.get( Character.toLowerCase( character ) );
                if( current == null ) {
                    if( node.endOfPattern ) {
                        if( literal.length() > 0 ) {
                            createToken( literal, tokens );
                        }
                        lastFinished = i;
                    } else {
                        literal.append( text.charAt( start ) );
                        i = start; // test the next start character
                    }
                    break;
                }
                i++;
            }
            // The text ran out during the walk, so the last node reached decides, just as on a
            // failed step.
            if( i == n ) {
                if( current.endOfPattern ) {
                    if( literal.length() > 0 ) {
                        createToken( literal, tokens );
                    }
                    lastFinished = i;
                } else {
                    literal.append( text.charAt( start ) );
                }
            }
            if( lastFinished >= 0 ) {
                // Tokens matched in the trie keep value -1, so matchesPattern treats them as text.
                DateToken token = new DateToken();
                token.text = text.substring( start, lastFinished );
                tokens.add( token );
                // continue after the matched literal
                i = lastFinished;
            } else {
                i = start + 1;
            }
        }
        if( literal.length() > 0 ) {
            createToken( literal, tokens );

        }

        // Marked tokens are later compared by field rather than by numeric range.
        markYearField( tokens );
        markMonthFields( tokens );

        // test all patterns
        for( int i = 0; i < patterns.size(); i++ ) {
            DateFormatCandidate candidate = patterns.get( i );
            if( !matchesPattern( tokens, candidate.elements ) ) {
                // Stepping i back keeps the loop on the element that moved into this slot. A
                // removed candidate is not restored by later calls.
                patterns.remove( i );
                i--;
            }
        }
    }

    /**
     * Zero means no candidate fits every value scanned so far.
     */
    final int getPatternCount() {
        return patterns.size();
    }

    final ArrayList<DateFormatCandidate> getPatterns() {
        return patterns;
    }

    /**
     * A number with more than 2 digits can only be a year. The first such number is marked as year so that the
     * correct patterns are matched.
     */
    private static void markYearField( ArrayList<DateToken> tokens ) {
        // Only the first qualifying token is marked. A later number with three or more digits
        // stays UNKNOWN and can still match YEAR or MILLISECONDS by value; in "12.03.2020" only
        // "2020" qualifies.
        for( int i = 0; i < tokens.size(); i++ ) {
            DateToken token = tokens.get( i );
            if( token.field == DateField.UNKNOWN && token.value >= 0 && token.text.length() > 2 ) {
                token.field = DateField.YEAR;
                return;
            }
        }
    }

    private void markMonthFields( ArrayList<DateToken> tokens ) {
        for( int i = 0; i < tokens.size(); i++ ) {
            DateToken token = tokens.get( i );
            if( token.field == DateField.UNKNOWN ) {
                Integer index;
                // In an English locale, "March" gives index 2, so value 3 and MONTH; "pm" gives
                // -1, so value 0 and AM_PM.
                if( ( index = monthIndexes.get( token.text.toLowerCase() ) ) != null ) {
                    token.value = index.intValue() + 1;
                    token.field = token.value > 0 ? DateField.MONTH : DateField.AM_PM;
                }
            }
        }
    }

    /**
     * Check if all elements of the pattern match the tokens.
     */
    private boolean matchesPattern( ArrayList<DateToken> tokens, Object[] elements ) {
        // Tokens and elements are walked together. A token already marked YEAR, MONTH or AM_PM
        // matches only the same field, or a literal with the same text. An UNKNOWN token matches a
        // field when its value lies in that field's range, and a literal may consume several
        // tokens.
        int tokenIndex = 0;
        int partIndex = 0;

        for( ; tokenIndex < tokens.size() && partIndex < elements.length; tokenIndex++ ) {
            DateToken token = tokens.get( tokenIndex );
            Object part = elements[partIndex];
            if( part == token.field ) {
                partIndex++;
            } else {
                if( part instanceof String ) {
                    // compare literals;
                    for( int char_count = 0; ; ) {
                        String partStr = (String)part;
                        int tokenLength = token.text.length();
                        // A literal element can span consecutive tokens whose lowercased texts
                        // join to form it. For element "de " and tokens "de" and " ", char_count
                        // goes from 0 to 2 and then to 3, the literal's length.
                        if( !partStr.toLowerCase().startsWith( token.text.toLowerCase(), char_count ) ) {
                            return false;
                        }
                        char_count += tokenLength;
                        if( char_count == partStr.length() ) {
                            // the whole literal is matched - continue to match the next element
                            partIndex++;
                            break;
                        }
                        // compare next token
                        if( ++tokenIndex >= tokens.size() ) {
                            return false;
                        }
                        // The outer loop's increment later moves past the last token consumed by
                        // this literal.
                        token = tokens.get( tokenIndex );
                        // test if the next token matches also
                    }
                } else if( token.field == DateField.UNKNOWN ) {
                    boolean match = false;
                    int value = token.value;
                    switch( (DateField)part ) {
                        case YEAR:
                            match = value >= 0;
                            break;
                        case MONTH:
                            match = value > 0 && value <= 12;
                            break;
                        case DAY:
                            match = value > 0 && value <= 31;
                            break;
                        case HOUR:
                            match = value >= 0 && value <= 24;
                            break;
                        case MINUTE:
                        case SECOND:
                            match = value >= 0 && value <= 59;
                            break;
                        // Non-numeric tokens keep value -1, so any text token, such as a weekday
                        // name, fits ERA and DAY_IN_WEEK.
                        case ERA:
                        case DAY_IN_WEEK:
                            // only non numeric text
                            match = value == -1;
                            break;
                        case TIMEZONE:
                            // Time zones are not checked, so any UNKNOWN token fits.
                            match = true;
                            break;
                        case MILLISECONDS:
                            match = value >= 0;
                            break;
                        case UNKNOWN:
                            break;
                    }
                    if( match ) {
                        partIndex++;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        // Both sides must be used up, so extra tokens or unmatched trailing elements reject the
        // pattern.
        return tokenIndex == tokens.size() && partIndex == elements.length;
    }

    private static DateToken createToken( StringBuilder literal, ArrayList<DateToken> tokens ) {
        DateToken token = new DateToken();
        token.text = literal.toString();
        try {
            // Text that is not an integer keeps the default value -1.
            token.value = Integer.parseInt( token.text );
        } catch( NumberFormatException unused ) {
            // ignore
        }
        tokens.add( token );
        literal.setLength( 0 );
        return token;
    }

    private final static class PatternTrieNode {
        private final HashMap<Character, PatternTrieNode> children = new HashMap<Character, PatternTrieNode>();
        private boolean endOfPattern;
    }

    /**
     * A candidate pattern with its locale and the elements parsed from it by addPattern.
     */
    static final class DateFormatCandidate {
        private Object[] elements;
        private final String pattern;
        private final Locale locale;

        public DateFormatCandidate( String pattern, Locale locale ) {
            this.pattern = pattern;
            this.locale = locale;
        }


        public final void setElements( Object[] elements ) {
            this.elements = elements;
        }

        /**
         * Equality ignores elements; it is what patterns.contains relies on in addPattern.
         */
        @Override
        public final boolean equals( Object other ) {
            if( !( other instanceof DateFormatCandidate ) ) {
                return false;
            }
            return pattern.equals( ( (DateFormatCandidate)other ).pattern ) && locale.equals( ( (DateFormatCandidate)other ).locale );
        }

        public final String getPattern() {
            return pattern;
        }

        public final Locale getLocale() {
            return locale;
        }
    }

    private static final class DateToken {
        private String text;
        /**
         * -1 marks a token that is not a number.
         */
        private int value = -1;
        private DateField field = DateField.UNKNOWN;
    }

    private enum DateField {
        UNKNOWN, ERA, YEAR, MONTH, DAY, DAY_IN_WEEK, HOUR, MINUTE, SECOND, MILLISECONDS, AM_PM, TIMEZONE
    }
}
