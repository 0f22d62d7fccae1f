/*
 * Splits decoded CSV text into records and records into fixed-size field arrays. readRecord
 * collects characters up to an unquoted line break and keeps line breaks inside quotes.
 * splitRecord then cuts the record at the delimiter, removing quotes and trimming unquoted fields.
 * readRows repeats this until the input ends, and a read error ends the list early with the rows
 * read so far.
 */
package com.inet.report.database.csvdata;

import com.inet.report.BaseUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class RecordReader {

    private final BufferedReader reader;

    private final char delimiter;

    private final int fieldCount;

    /**
     * True when the last character read was '\r'; it is kept across records so that the '\n' of a
     * CRLF pair, read at the start of the next record, is skipped.
     */
    private boolean afterCarriageReturn;

    RecordReader(BufferedReader reader, char delimiter, int fieldCount) {
        this.reader = reader;
        this.delimiter = delimiter;
        this.fieldCount = fieldCount;
    }

    List<Object[]> readRows() {
        ArrayList<Object[]> res = new ArrayList<>();
        try {
            StringBuilder buf = readRecord();
            while (buf != null) {
                res.add(splitRecord(buf));
                buf = readRecord();
            }
        } catch (IOException e) {
            BaseUtils.printStackTrace(e);
        }
        return res;
    }

    private StringBuilder readRecord() throws IOException {
        StringBuilder buf = new StringBuilder();
        int quote = 0;
        while (true) {
            int i = reader.read();
            if (i < 0) {
                // End of input returns any pending text and returns null only when nothing was
                // read, so a final line break adds no empty row.
                return buf.length() == 0 ? null : buf;
            }
            char ch = (char)i;

            switch (ch) {
            case '\n':
                if (afterCarriageReturn) {
                    break;
                }
                //$FALL-THROUGH$
            case '\r':
                // Outside quotes both '\r' and '\n' end the record; an empty line still returns an
                // empty record, which becomes a row with "" in the first field and null in the
                // rest.
                if (quote == 0) {
                    afterCarriageReturn = ch == '\r';
                    return buf;
                }
                buf.append(ch);
                break;
            case '"':
            case '\'':
                // A ' right after a letter or digit, as in don't, is an apostrophe and opens no
                // quote; square brackets are not tracked here, so a line break inside [...] ends
                // the record.
                if (quote == 0 && !isApostrophe(ch, buf, buf.length())) {
                    quote = ch;
                } else if (quote == ch) {
                    quote = 0;
                }
                buf.append(ch);
                break;
            default:
                buf.append(ch);
                break;
            }
            afterCarriageReturn = false;
        }
    }

    private Object[] splitRecord(StringBuilder buf) {
        char quote = 0;
        char delimChar = delimiter;
        // Records with fewer fields leave the rest null and extra fields are dropped. Example:
        // delimiter ',', three fields, record a,"b,c",d,e gives "a", "b,c", "d".
        Object[] fields = new Object[fieldCount];
        int pos = 0;

        StringBuilder fieldBuf = new StringBuilder();
        boolean useTrim = true;
        for (int i = 0, l = buf.length(); i < l; i++) {
            char ch = buf.charAt(i);
            if (quote != 0) {
                if (quote == ch) {
                    // A doubled closing character inside a quote is a literal, so "say ""hi"""
                    // gives say "hi".
                    if (i + 1 < buf.length() && buf.charAt(i + 1) == ch) {
                        fieldBuf.append(ch);
                        i++;
                    } else {
                        quote = 0;
                    }
                } else {
                    fieldBuf.append(ch);
                }
            } else {
                switch (ch) {
                case '"':
                case '\'':
                    if (isApostrophe(ch, buf, i)) {
                        fieldBuf.append(ch);
                        break;
                    }
                    quote = ch;
                    // Quoted fields keep their spaces; useTrim is reset at each delimiter.
                    useTrim = false;
                    break;
                // '[' opens a quote that only ']' closes.
                case '[':
                    useTrim = false;
                    quote = ']';
                    break;
                default:
                    if (ch == delimChar) { // field ends
                        String fieldStr = fieldBuf.toString();
                        fieldBuf.setLength(0);
                        if (useTrim) {
                            fieldStr = fieldStr.trim();
                        }
                        useTrim = true;
                        fields[pos++] = fieldStr;
                        if (pos == fields.length) {
                            return fields;
                        }
                    } else {
                        fieldBuf.append(ch);
                    }
                    break;
                }
            }
        }
        String fieldStr = fieldBuf.toString();
        if (useTrim) {
            fieldStr = fieldStr.trim();
        }
        fields[pos++] = fieldStr;
        return fields;
    }

    private static boolean isApostrophe(char ch, StringBuilder buf, int pos) {
        return ch == '\'' && pos > 0 && Character.isLetterOrDigit(buf.charAt(pos - 1));
    }
}
