/*
 * Candidate field separators for delimiter detection, tried in declaration order; when several fit
 * equally, detection keeps the one declared last.
 */
package com.inet.report.database.csvdata;

import com.inet.annotations.InternalApi;

@InternalApi
public enum CsvDelimiters {

    tab('\t'),
    space(' '),
    comma(','),
    semicolon(';'),
    pipe('|');

    private final char delimiter;

    private CsvDelimiters(char delimiter) {
        this.delimiter = delimiter;
    }

    public char getDelimiter() {
        return delimiter;
    }

}
