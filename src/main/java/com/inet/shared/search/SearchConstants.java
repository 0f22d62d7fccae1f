/*
 * Holds the shared delimiter sets for splitting text into search tokens, both as a plain string
 * and as precompiled regex patterns.
 */
package com.inet.shared.search;

import java.util.regex.Pattern;

/**
 * Class contains static search related constants.
 *
 */
public class SearchConstants {

    public static final String HTML_ELLIPSIS = "&hellip;";
    public static final String NEWLINE_RETURN_TAB = "\n\r\t";
    
    private static final String NON_BREAKING_SPACE = "\u00A0";
    /**
     * Escaped for use inside a regex character class, and lacks the colon that DELIMITERS
     * contains.
     */
    private static final String PATTERN = NON_BREAKING_SPACE + " \\.!?_<>§$%&,#'´`\\^|+*~\"/\\\\()\\[\\]={};@-";
    
    public static final String DELIMITERS = "\u00A0 .!?_<>§$%&,:#'´`^|+*~\"/\\()[]={};@-";
    public static final String TEXT_TOKENIZER_SPLIT_REGEX = "[:\n\r\t" + PATTERN + "]";
    public static final Pattern TEXT_TOKENIZER_SPLIT_PATTERN = Pattern.compile(TEXT_TOKENIZER_SPLIT_REGEX);
    /**
     * Unlike the tokenizer pattern, this does not split on colon, newline, return or tab.
     */
    public static final String SEARCH_CONDITION_SPLIT_REGEX = "[" + PATTERN + "]";
    public static final Pattern SEARCH_CONDITION_SPLIT_PATTERN = Pattern.compile(SEARCH_CONDITION_SPLIT_REGEX);
}
