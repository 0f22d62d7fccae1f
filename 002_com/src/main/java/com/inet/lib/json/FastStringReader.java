/*
 * Serves the characters of one fixed string through the Reader interface, using a single position
 * that both read methods advance and that close moves to the end.
 */
package com.inet.lib.json;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader for a string without any synchronization or locking.
 */
public class FastStringReader extends Reader {

    private final String text;
    final private int length;

    private int idx;

    /**
     * @param text to read
     */
    public FastStringReader(String text) {
        this.text = text;
        length = text.length();
    }

    @Override
    public int read(char[] buffer, int off, int len) throws IOException {
        if (length <= idx) {
            return -1;
        }
        // Clamps the request to the characters left; with length 5, idx 3 and len 10, two
        // characters are copied and 2 is returned.
        len = Math.min(length - idx, len);
        text.getChars(idx, idx + len, buffer, off);
        idx += len;
        return len;
    }

    @Override
    public int read() throws IOException {
        if (length <= idx) {
            return -1;
        }
        return text.charAt(idx++);
    }

    @Override
    public void close() throws IOException {
        // Jumping to the end makes every later read return -1.
        idx = length;
    }

}
