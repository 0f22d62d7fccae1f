package com.inet.shared.utils;

/**
 * A enum with cmmon csv separators.
 */
public enum CsvDelimiters {
    /**
     * Each constant carries the single character used to split fields; the constant names are
     * lowercase on purpose.
     */
    tab('\t'),
    space(' '),
    comma(','),
    semicolon(';'),
    pipe('|');

    private final char delimiter;

    private CsvDelimiters(char delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Return the delimiter value.
     * @return the delimiter.
     */
    public char getDelimiter() {
        return delimiter;
    }
}
