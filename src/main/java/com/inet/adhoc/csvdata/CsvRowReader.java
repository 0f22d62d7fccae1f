/*
 * Reads CSV text character by character into logical lines and splits each line into a fixed
 * number of fields. readLine ends a line at CR or LF but keeps line breaks inside quotes. The
 * skipNextLf flag carries over between calls, so a CRLF pair ends only one line. splitFields then
 * honours quote and bracket enclosures, unescapes doubled closing characters and trims fields that
 * were not enclosed. readRows repeats these two steps until the input ends.
 */
package com.inet.adhoc.csvdata;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class CsvRowReader {

    private final BufferedReader reader;
    private final char delimiter;
    private final int columnCount;

    /**
     * Set when a CR ends a line, so the next call skips one LF; "a\r\nb" yields "a" and "b" with
     * no empty line between.
     */
    private boolean skipNextLf;

    CsvRowReader( BufferedReader reader, char delimiter, int columnCount ) {
        this.reader = reader;
        this.delimiter = delimiter;
        this.columnCount = columnCount;
    }

    /**
     * Read all lines of the reader and split them into fields.
     *
     * @return the rows with the individual fields
     */
    final List<Object[]> readRows() {
        // An IOException stops reading, but the rows read so far are still returned.
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        try {
            StringBuilder line;
            while( ( line = readLine() ) != null ) {
                rows.add( splitFields( line ) );
            }
        } catch( IOException ex ) {
            ex.printStackTrace();
        }
        return rows;
    }

    private StringBuilder readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        char enclosing = 0;
        for( ;; ) {
            int c = reader.read();
            // At end of input, a last line without a line break is still returned. Null comes only
            // when nothing was read, and that ends the loop in readRows; an empty line in the
            // middle yields an empty builder instead.
            if( c < 0 ) {
                if( line.length() == 0 ) {
                    return null;
                } else {
                    return line;
                }
            }
            char ch = (char)c;
            switch( ch ) {
                case '\r':
                    if( enclosing == 0 ) {
                        if( ch == '\r' ) {
                            skipNextLf = true;
                        }
                        return line;
                    }
                    line.append( ch );
                    break;
                case '\n':
                    if( skipNextLf ) {
                        skipNextLf = false;
                        continue;
                    }
                    if( enclosing == 0 ) {
                        return line;
                    }
                    line.append( ch );
                    break;

                case '\'':
                case '"':
                    // Only ' and " are tracked here. The quote characters stay in the line so
                    // splitFields can interpret them again.
                    if( enclosing == 0 ) {
                        enclosing = ch;
                    } else if( enclosing == ch ) {
                        enclosing = 0;

                    }
                    line.append( ch );
                    break;

                default:
                    line.append( ch );
                    break;
            }
            // Any character other than an LF directly after a CR clears the flag, so a later lone
            // LF ends a line as usual.
            skipNextLf = false;
        }
    }

    /**
     * Split the string into fields based on the delimiters/separator.
     *
     * @param line The line to split.
     * @return Array with the individual fields.
     */
    private Object[] splitFields( StringBuilder line ) {
        char enclosing = 0;
        int index = 0;
        // One slot per expected column; fields the line does not supply stay null.
        Object[] fields = new Object[columnCount];
        boolean enclosed = false;
        StringBuilder value = new StringBuilder();
        int length = line.length();
        for( int i = 0; i < length; i++ ) {
            char character = line.charAt( i );
            // Inside an enclosure, delimiters are ordinary content. A doubled closing character
            // stands for one literal character: "a""b" gives a"b, and [x]]y] gives x]y.
            if( enclosing != 0 ) {
                if( enclosing == character ) {
                    // It was a closing letter here. If the next letter is
                    // also a closing letter, we treat the pair as one content
                    // letter, if not we go just past it.
                    if( i + 1 < length && line.charAt( i + 1 ) == character ) {
                        value.append( character );
                        i++;
                    } else {
                        enclosing = 0;
                    }
                } else {
                    value.append( character );
                }
                continue;
            }
            switch( character ) {
                case '\'':
                case '"':
                    // The opening character is not part of the value, and text after the closing
                    // character in the same field is still appended.
                    enclosing = character;
                    enclosed = true;
                    break;
                case '[':
                    enclosing = ']';
                    enclosed = true;
                    break;

                default:
                    if( character == delimiter ) {
                        String cellValue = value.toString();
                        value.setLength( 0 );
                        // Only fields without an enclosure are trimmed, so spaces inside quotes or
                        // brackets are kept.
                        if( !enclosed ) {
                            cellValue = cellValue.trim();
                        }
                        enclosed = false;
                        fields[index++] = cellValue;
                        // Once every column is filled, the rest of the line is dropped: with 2
                        // columns, "a,b,c" gives [a, b]. This also keeps index below the array
                        // length for the final field.
                        if( index == fields.length ) {
                            return fields;
                        }
                    } else {
                        value.append( character );
                    }
                    break;
            }
        }
        String cellValue = value.toString();
        if( !enclosed ) {
            cellValue = cellValue.trim();
        }
        fields[index] = cellValue;
        return fields;
    }
}
