/*
 * Collects candidate date and date-time patterns from the locale data of each given locale and
 * compiles each one into a sequence of date parts and literal strings. It then narrows that list
 * as sample values are passed to scanValue. The constructor builds a shared, case-insensitive
 * character tree of pattern literals and month and weekday names. tokenize uses that tree to split
 * a value into named pieces and runs of other characters. Each scanned value is tokenized and
 * classified by two rules, and every pattern it does not fit is removed, so the patterns left are
 * those consistent with all values scanned so far, in the order they were added.
 */
package com.inet.report.database.csvdata;

import com.inet.report.BaseUtils;
import com.inet.report.Utils;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class parsing a value and try to detect if the value is a DateTime pattern
 */
public class DateTimeScanner {

    /**
     * Root of the character tree. compilePattern adds pattern literals to it and the constructor
     * adds names, so it is complete before any scanValue call.
     */
    private final Node searchRoot = new Node();
    /**
     * Lowercased month names mapped to their zero-based month index, plus the am and pm markers
     * mapped to -1. Read by ruleFindNamedDateParts.
     */
    private final HashMap<String, Integer> monthMaps = new HashMap<>();
    /**
     * Candidate patterns in insertion order. scanValue removes entries, so index 0 is the earliest
     * added pattern still consistent with every scanned value.
     */
    private final ArrayList<PatternDescription> patterns = new ArrayList<>();

    /**
     * Patterns are gathered for all locales before any names are added. A null locale contributes
     * no names, and am and pm are mapped once at the end for all locales.
     */
    public DateTimeScanner(Locale... locale){
        for(Locale l : locale){
            getPatternFromJava(l);
        }
        for(Locale l : locale) {
            if(l != null) {
                DateFormatSymbols symbols = new DateFormatSymbols(l);
                String[] months = symbols.getMonths();
                for (int i = 0; i < months.length; i++) {
                    addToSearchTree(months[i]);
                    monthMaps.put(months[i].toLowerCase(), i);
                }
                months = symbols.getShortMonths();
                for (int i = 0; i < months.length; i++) {
                    addToSearchTree(months[i]);
                    monthMaps.put(months[i].toLowerCase(), i);
                }
                months = symbols.getShortWeekdays();
                for (int i = 0; i < months.length; i++) {
                    addToSearchTree(months[i]);
                }
                months = symbols.getWeekdays();
                for (int i = 0; i < months.length; i++) {
                    addToSearchTree(months[i]);
                }
            }
        }
        // After ruleFindNamedDateParts adds one, -1 becomes 0, which it classifies as AM_PM rather
        // than MONTH.
        monthMaps.put("am", -1);
        monthMaps.put("pm", -1);
    }

    /**
     * Duplicates are detected by pattern text and locale before compiling, so a pattern reached
     * through several style combinations is kept once, at its first position. If compilePattern
     * throws IllegalArgumentException, nothing is added.
     */
    void addPattern(String pattern, Locale locale) {
        PatternDescription patternDescription = new PatternDescription(pattern, locale);
        if(patterns.contains(patternDescription)) {
            return;
        }
        patternDescription.setCompiled(compilePattern(pattern));
        patterns.add(patternDescription);
    }

    /**
     * Chooses the locale-data lookup by the version number that Utils.getJavaVersion reports.
     */
    @SuppressWarnings("deprecation")
    private void getPatternFromJava(Locale locale) {
        if (Utils.getJavaVersion() >= 1.8) {
            getPatternFromJava8(locale);
        } else {
            getPatternFromJava6(locale);
        }
    }

    private void getPatternFromJava8(Locale locale) {
        try {
            Method getBundle = Class.forName("sun.util.resources.LocaleData").getMethod("getBundle", new Class[] {
                    String.class, Locale.class });
            ResourceBundle res = (ResourceBundle) getBundle.invoke(null, new Object[] {
                    "sun.text.resources.FormatData", locale });
            String dateTime = res.getStringArray("DateTimePatterns")[0];
            String[] timePatterns = res.getStringArray("TimePatterns");
            String[] datePatterns = res.getStringArray("DatePatterns");
            // Index 3 down to 0 runs from the shortest style to the longest. Each date pattern is
            // added alone and then combined with every time style.
            for (int d = 3; d >= 0; d--) {
                String datePattern = datePatterns[d];
                addPattern(datePattern, locale);
                for (int t = 3; t >= 0; t--) {
                    // The first DateTimePatterns entry takes the time pattern as argument 0 and
                    // the date pattern as argument 1.
                    String format = MessageFormat.format(dateTime, timePatterns[t], datePattern);
                    addPattern(format, locale);
                }
            }
        } catch (Throwable e) {
            // The JDK-internal locale data is not exported (module system): the public formats of the
            // locale give the same date and date-time patterns, also from shortest to longest.
            for (int d = DateFormat.SHORT; d >= DateFormat.FULL && locale != null; d--) {
                // An exception from the try part, including one thrown by compilePattern, also
                // lands here. Patterns added before it stay, and addPattern skips the ones
                // repeated here. With a null locale the loop condition ends the loop at once.
                addPattern(((SimpleDateFormat) DateFormat.getDateInstance(d, locale)).toPattern(), locale);
                for (int t = DateFormat.SHORT; t >= DateFormat.FULL; t--) {
                    addPattern(((SimpleDateFormat) DateFormat.getDateTimeInstance(d, t, locale)).toPattern(), locale);
                }
            }
        }
    }

    private void getPatternFromJava6(Locale locale) {
        try {
            Method getDateFormatData = Class.forName("sun.util.resources.LocaleData").getMethod("getDateFormatData", new Class[] {Locale.class});
            ResourceBundle res = (ResourceBundle) getDateFormatData.invoke(null, new Object[] {locale});
            // This array is read as time patterns at 0 to 3, date patterns at 4 to 7 and the
            // date-time combination at 8.
            String[] patterns = res.getStringArray("DateTimePatterns");
            String dateTime = patterns[8]; // dateTime
            // As in getPatternFromJava8, each date pattern from 7 down to 4 is added alone and
            // then combined with each time pattern from 3 down to 0.
            for (int i = 7; i >= 4; i--) {
                String pattern = patterns[i];// date pattern
                addPattern(pattern, locale);
                for (int ii = 3; ii >= 0; ii--) {
                    String format = MessageFormat.format(dateTime, patterns[ii], pattern);
                    addPattern(format, locale);
                }
            }
        } catch (Throwable e) {
            // class not exist
            BaseUtils.error(e);
        }
    }


    /**
     * Compile a date pattern in a array on date parts.
     * @param pattern the pattern to compile
     * @return a array with date parts and strings
     */
    private Object[] compilePattern(String pattern) throws IllegalArgumentException {
        // Scans the pattern once. Each run of one pattern letter becomes a single DatePart, and
        // everything between runs becomes a literal string that is also added to the search tree.
        // For example, "dd.MM.yyyy" gives DAY, ".", MONTH, ".", YEAR, and "h 'Uhr'" gives HOUR, "
        // Uhr". The run length is not kept, so "d" and "dd" compile alike.
        ArrayList<Object> result = new ArrayList<>();
        char lastPatternChar = 0;
        StringBuilder lastString = new StringBuilder();
        int lastCount = 0;
        boolean isString = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // Inside quotes every character is literal. A closing quote sets lastPatternChar to a
            // quote, so that an immediately following quote is treated as an escaped one below.
            if (isString) {
                if (c == '\'') {
                    isString = false;
                    lastPatternChar = c;
                    continue;
                }
                lastString.append(c);
                continue;
            }
            // A repeated letter extends the current run. The quote is excluded because two quotes
            // in a row form an escape, not a run.
            if (c == lastPatternChar && lastPatternChar != '\'') {
                lastCount++;
                continue;
            }
            // Any other character ends the run, which is emitted before that character is handled.
            if (lastCount > 0) {
                result.add(getDatePart(lastPatternChar));
                lastCount = 0;
            }
            switch (c) {
            // For "'o''clock'", the second quote closes the section. The third quote sees
            // lastPatternChar as a quote, so it appends a literal quote and reopens the section,
            // giving the literal "o'clock".
            case '\'':
                if (c == lastPatternChar) {
                    lastString.append(c);
                }
                isString = true;
                break;
            case 'E':
            case 'G':
            case 'H':
            case 'M':
            case 'S':
            case 'Z':
            case 'a':
            case 'd':
            case 'h':
            case 'm':
            case 's':
            case 'y':
            case 'z':
                // Pending literal text is flushed only when a new letter run starts, so all
                // literal characters between two runs form one string.
                lastPatternChar = c;
                lastCount = 1;
                if (lastString.length() > 0) {
                    // add last string
                    result.add(addToSearchTree(lastString.toString()));
                    lastString.setLength(0);
                }
                break;
            default:
                // Unsupported letters such as 'k' or 'u' throw. Digits, punctuation and spaces
                // become literal text, and resetting lastPatternChar keeps them from counting as a
                // run.
                if ((c >= 'A' && 'Z' >= c) || (c >= 'a' && 'z' >= c)) {
                    throw new IllegalArgumentException("Illegal pattern character '" + c + "'");
                }
                lastPatternChar = 0;
                lastString.append(c);
            }
        }
        // The last run or literal has no following character to flush it.
        if (lastCount > 0) {
            result.add(getDatePart(lastPatternChar));
        }
        if (lastString.length() > 0) {
            result.add(addToSearchTree(lastString.toString()));
        }

        return result.toArray();
    }

    /**
     * Both 'h' and 'H' give HOUR, and both 'z' and 'Z' give TIMEZONE. Only letters accepted by
     * compilePattern reach this method.
     */
    private DatePart getDatePart(char lastPatternChar) {
        switch (lastPatternChar) {
            case 'G':
                return DatePart.ERA;
    
            case 'y':
                return DatePart.YEAR;
    
            case 'M':
                return DatePart.MONTH;

            case 'd':
                return DatePart.DAY;

            case 'h':
            case 'H':
                return DatePart.HOUR;
    
            case 'm':
                return DatePart.MINUTE;
    
            case 's':
                return DatePart.SECOND;
    
            case 'S':
                return DatePart.MILLISECONDS;
    
            case 'z':
            case 'Z':
                return DatePart.TIMEZONE;
    
            case 'E':
                return DatePart.DAY_IN_WEEK;
    
            case 'a':
                return DatePart.AM_PM;
    
            default:
                throw new IllegalStateException(String.valueOf(lastPatternChar));
        }
    }

    /**
     * Stores the string character by character, lowercased, and marks its end node. Empty strings
     * and strings that parse as int are not stored, so digits stay in the unnamed runs that
     * tokenize turns into numeric tokens. The argument is returned unchanged, so compilePattern
     * keeps literals in their original case.
     */
    private String addToSearchTree(String stringToAdd) {
        if (stringToAdd.length() == 0) {
            return stringToAdd;
        }
        try {
            Integer.parseInt(stringToAdd);
            return stringToAdd;
        } catch (NumberFormatException e) {
            // not a number, add it to the search tree
        }
        Node current = searchRoot;
        for (int i = 0; i < stringToAdd.length(); i++) {
            current = current.addChar(stringToAdd.charAt(i));
        }
        current.setLast(true);
        return stringToAdd;
    }

    /**
     * Tokenizing and both rules must run before matching, because matchPattern relies on their
     * YEAR, MONTH and AM_PM classification. Example: "3.4.2020" gives the tokens 3, ".", 4, ".",
     * 2020, and rule4DigitYear makes 2020 a YEAR. DAY, ".", MONTH, ".", YEAR then matches, while a
     * pattern with an added time part is removed.
     */
    void scanValue(String value) {
        ArrayList<Token> tokens = tokenize(value);
        rule4DigitYear(tokens);
        ruleFindNamedDateParts(tokens);
        // The index is decremented after a removal so the element shifted into position i is
        // checked too.
        for (int i = 0; i < patterns.size(); i++) {
            PatternDescription patternDescription = patterns.get(i);
            if (!matchPattern(tokens, patternDescription.compiled)) {
                patterns.remove(i);
                i--;
            }
        }
    }
    
    /**
     * Walks tokens and compiled elements in step and succeeds only if both run out together. A
     * DatePart equal to a token's classified part matches directly, and a literal string may
     * consume several consecutive tokens. An unclassified token matches a DatePart when its value
     * is in range.
     */
    private boolean matchPattern(ArrayList<Token> tokens, Object[] compiled) {
        int i;
        int p;
        for (i = 0, p = 0; i < tokens.size() && p < compiled.length; i++) {
            Token token = tokens.get(i);
            Object pattern = compiled[p];
            if (pattern == token.part) {
                p++;
                continue;
            }
            // Example: the literal ". " against the tokens "." and " ". pos becomes 1 after the
            // first token and 2 after the second, which equals the length, so the literal is
            // consumed. i is left on the last used token, and the for loop steps past it.
            if (pattern instanceof String) {
                // match strings like " - " to a single delimiter " ", "-", " ".
                int pos = 0;
                String str = (String) pattern;
                while (startsWidthIgnoreCase(str, token.str, pos)) {
                    pos += token.str.length();
                    if (pos == str.length()) {
                        // fully match
                        p++;
                        break;
                    }
                    if (i + 1 >= tokens.size()) {
                        return false;
                    }
                    token = tokens.get(++i);
                }
                // This also covers a token that does not start the literal: the while body never
                // runs and pos stays 0.
                if (pos != str.length()) {
                    // no fully match
                    return false;
                }
                continue;
            }
            // Classified tokens never reach this range test, so a four-digit year cannot match DAY
            // or HOUR.
            if (token.part == DatePart.UNKNOWN && valueInRange(token.value, (DatePart) pattern)) {
                p++;
                continue;
            }
            return false;
        }
        // Leftover tokens or pattern elements mean the value is longer or shorter than the
        // pattern.
        if (i != tokens.size()) {
            return false;
        }
        if (p != compiled.length) {
            return false;
        }

        return true;
    }

    /**
     * A value of -1 marks a non-numeric token, so only DAY_IN_WEEK, ERA and TIMEZONE can match a
     * name here. YEAR accepts any non-negative number, so a two-digit year such as 20 matches.
     */
    private boolean valueInRange(int value, DatePart datePart) {
        switch (datePart) {
            case DAY:
                return value >= 1 && value <= 31;

            case DAY_IN_WEEK: // don't support Day_IN_Week without the day
            case ERA: // don't have era values that have a size of less than 3. Years will match.
                return value == -1;
    
            case HOUR:
                return value >= 0 && value <= 24;
    
            case MILLISECONDS:
            case YEAR:
                return value >= 0;
    
            case MINUTE:
            case SECOND:
                return value >= 0 && value <= 59;
    
            case MONTH:
                return value >= 1 && value <= 12;

            case TIMEZONE: // help for Timezones
                return true;
    
            // AM_PM is matched only through the classification made by ruleFindNamedDateParts,
            // never by a plain value.
            case AM_PM:
            default:
                return false;
        }
    }

    int getPatternCount() {
        return patterns.size();
    }

    ArrayList<PatternDescription> getPatterns() {
        return patterns;
    }

    private boolean startsWidthIgnoreCase(String str, String start, int startPos) {
        return str.toLowerCase().startsWith(start.toLowerCase(), startPos);
    }

    /**
     * Only the first unclassified number with more than two characters becomes YEAR; in
     * "12.05.2020" that is 2020. The text length is tested, not the value, so "005" also counts.
     * Later long numbers stay unclassified and must fit by range.
     */
    private void rule4DigitYear(ArrayList<Token> tokens) {
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            if (token.part == DatePart.UNKNOWN && token.value >= 0 && token.str.length() > 2) {
                // year with 2, is not possible because this value could also be a day or a month part
                token.part = DatePart.YEAR;
                return;
            }
        }
    }

    /**
     * January (index 0) becomes MONTH with value 1, and am or pm (-1) becomes value 0 and AM_PM.
     * Weekday names are in the search tree but not in the map, so they stay unclassified with
     * value -1.
     */
    private void ruleFindNamedDateParts(ArrayList<Token> tokens) {
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            if (token.part == DatePart.UNKNOWN) {
                Integer month = monthMaps.get(token.str.toLowerCase());
                if (month != null) {
                    token.value = month + 1;
                    token.part = token.value > 0 ? DatePart.MONTH : DatePart.AM_PM;
                }
            }
        }
    }

    /**
     * At each position, walks the search tree as far as the characters match. If the walk stops on
     * an end node, pending unnamed characters are flushed as their own token, the matched text
     * becomes a named token, and i jumps past it. Otherwise only the character at i moves to the
     * unnamed buffer, and the walk restarts at i + 1. Only the node where the walk stops is
     * tested, not shorter matches along the way.
     */
    private ArrayList<Token> tokenize(String value) {
        ArrayList<Token> result = new ArrayList<>();
        StringBuilder nonNamedString = new StringBuilder();
        int valueLength = value.length();
        for (int i = 0; i < valueLength; i++) {
            Node current = searchRoot;
            {
                int pos;
                for (pos = i; pos < valueLength; pos++) {
                    char c = value.charAt(pos);
                    Node tmp = current;
                    current = current.get(c);
                    if (current == null) {
                        if (tmp.isLast()) {
                            // write last number as token
                            if (nonNamedString.length() > 0) {
                                result.add(createToken(nonNamedString));
                            }
                            Token token = new Token();
                            token.str = value.substring(i, pos);
                            result.add(token);
                            // i is set one before pos because the for loop increments it.
                            i = pos - 1;
                        } else {
                            // write to 'nonNamedString' the string parts that are no new nodes
                            nonNamedString.append(value.charAt(i));
                        }
                        break;
                    }
                }
                // Reached only when the walk ran to the end of the value without a missing child,
                // which handles a name that ends the value.
                if (pos == valueLength) {
                    if (current.isLast()) {
                        // write last number as token
                        if (nonNamedString.length() > 0) {
                            result.add(createToken(nonNamedString));
                        }
                        Token token = new Token();
                        token.str = value.substring(i, pos);
                        result.add(token);
                        i = pos - 1;
                    } else {
                        // write to 'nonNamedString' the string parts that are no new nodes
                        nonNamedString.append(value.charAt(i));
                    }
                }
            }
        }
        // Trailing unnamed characters, usually the last number, form the final token.
        if (nonNamedString.length() > 0) {
            result.add(createToken(nonNamedString)); // last digits
        }

        return result;
    }

    /**
     * Numeric text gets its int value, and other text keeps -1, which valueInRange treats as a
     * name. The buffer is cleared so the next run starts empty.
     */
    private Token createToken(StringBuilder nonNamedString) {
        Token token = new Token();
        token.str = nonNamedString.toString();
        try {
            token.value = Integer.parseInt(token.str);
        } catch (NumberFormatException e) {
            // is not a number -> -1
        }
        nonNamedString.setLength(0);
        return token;
    }

    /**
     * Pairs a pattern with its locale; equals compares both. The compiled form is attached after
     * addPattern's duplicate check.
     */
    static class PatternDescription {
        private final String pattern;
        private final Locale locale;
        /**
         * Sequence of DatePart values and literal strings produced by compilePattern and read by
         * matchPattern.
         */
        private Object[] compiled;

        public PatternDescription(String pattern, Locale locale) {
            this.pattern = pattern;
            this.locale = locale;
            
        }

        public void setCompiled(Object[] compiled) {
            this.compiled = compiled;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PatternDescription)) {
                return false;
            }
            return pattern.equals(((PatternDescription) obj).pattern) && locale.equals(((PatternDescription) obj).locale);
        }

        public String getPattern() {
            return pattern;
        }

        public Locale getLocale() {
            return locale;
        }

    };

    /**
     * part stays UNKNOWN until a rule classifies the token, and value stays -1 for non-numeric
     * text.
     */
    private static class Token {
        private DatePart part = DatePart.UNKNOWN;
        private String str;
        private int value = -1;
    }

    private enum DatePart {
        UNKNOWN, ERA, YEAR, MONTH, DAY, DAY_IN_WEEK, HOUR, MINUTE, SECOND, MILLISECONDS, AM_PM, TIMEZONE;
    }

    /**
     * Characters are lowercased on insert and lookup, so names match regardless of case. last
     * marks that a stored string ends here, which tokenize needs because one stored string can be
     * a prefix of another.
     */
    private static class Node {
        private final HashMap<Character, Node> map = new HashMap<Character, Node>();
        private boolean last;

        /**
         * Returns the existing child or creates one, so strings with a shared prefix share one
         * path.
         */
        private Node addChar(char c) {
            c = Character.toLowerCase(c);
            Node n = map.get(c);
            if (n == null) {
                map.put(c, n = new Node());
            }
            return n;
        }

        private void setLast(boolean last) {
            this.last = last;
        }

        private boolean isLast() {
            return last;
        }

        private Node get(char c) {
            c = Character.toLowerCase(c);
            return map.get(c);
        }
    }

}
