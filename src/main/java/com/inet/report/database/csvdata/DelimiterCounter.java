/*
 * Counts commas, semicolons, tabs, spaces and pipes in one value in a single pass, skipping
 * characters inside quoted or bracketed sections. getCount reads a count, and setInvalid marks a
 * delimiter as ruled out.
 */
package com.inet.report.database.csvdata;

/**
 * Count Delimiter in a value. If a string start with " or ' or [ the delimiter in it will not be counted.
 */
class DelimiterCounter {

    private int pipes;
    private int semicolons;
    private int commas;
    private int tabs;
    private int spaces;

    DelimiterCounter(String value) {
        // 0 means not inside a section; otherwise it holds the character that closes the section,
        // a quote or ']'.
        char stringIndicator = 0;
        // A section opens only at the start of the value or right after a delimiter, so the
        // apostrophe in it's does not start one. For example, "a,b",c gives one comma. An unclosed
        // section hides every later delimiter.
        boolean startOfWord = true;
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            // After the closing character startOfWord stays false, so a quote directly after a
            // closed section is an ordinary character.
            if (stringIndicator != 0) {
                if (stringIndicator == c) {
                    stringIndicator = 0;
                }
                continue;
            }

            switch (c) {
            case ',':
                commas++;
                startOfWord = true;
                break;
            case ';':
                semicolons++;
                startOfWord = true;
                break;
            case '\t':
                tabs++;
                startOfWord = true;
                break;
            case ' ':
                spaces++;
                startOfWord = true;
                break;
            case '|':
                pipes++;
                startOfWord = true;
                break;
            case '\'':
            case '\"':
                if (startOfWord) {
                    stringIndicator = c;
                    startOfWord = false;
                }
                break;
            case '[':
                if (startOfWord) {
                    stringIndicator = ']';
                    startOfWord = false;
                }
                break;
            default:
                // the value is no the first position
                startOfWord = false;
                break;
            }
        }
    }

    /**
     * Returns -1 once setInvalid was called for this delimiter; any other character throws.
     */
    int getCount(char delimiter) throws IllegalArgumentException {
        switch (delimiter) {
        case ',':
            return commas;
        case ';':
            return semicolons;
        case '\t':
            return tabs;
        case ' ':
            return spaces;
        case '|':
            return pipes;
        default:
            throw new IllegalArgumentException("Illegal delimiter.");
        }    
    }

    /**
     * Set the delimiter to a invalid value.
     * 
     * @param delimiter the delimiter to set invalid
     * @throws IllegalArgumentException if the delimiter does not exist in this class.
     */
    void setInvalid(char delimiter) throws IllegalArgumentException {
        // -1 differs from every real count, which is never negative, so an invalid delimiter is
        // distinguishable from one that occurs zero times.
        switch (delimiter) {
        case ',':
            commas = -1;
            break;
        case ';':
            semicolons = -1;
            break;
        case '\t':
            tabs = -1;
            break;
        case ' ':
            spaces = -1;
            break;
        case '|':
            pipes = -1;
            break;
        default:
            throw new IllegalArgumentException("Illegal delimiter.");
        }
    }
}
