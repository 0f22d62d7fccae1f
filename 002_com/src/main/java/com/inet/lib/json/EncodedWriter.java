package com.inet.lib.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * This class changes the encoding of the stream and forwards the data. Without buffering every char is XOR-ed with the previous char,
 * with buffering the whole text is written reversed and shifted on flush.
 */
public class EncodedWriter extends Writer {

    private final Writer writer;

    private int xorKey = EncodedReader.START_XOR;

    private StringBuilder sb;

    public EncodedWriter(OutputStream os) {
        writer = new OutputStreamWriter(os, EncodedReader.charset);
    }

    public EncodedWriter(OutputStream os, boolean buffering) {
        if (buffering) {
            sb = new StringBuilder();
        }
        writer = new OutputStreamWriter(os, EncodedReader.charset);
    }

    @Override
    public void write(int c) throws IOException {
        if (sb != null) {
            // In buffered mode nothing is written before flush.
            sb.append((char)c);
        } else {
            // The key is the low byte of the plain char, so reader and writer chain the same
            // values.
            char key2 = (char)(c & 0xFF);
            writer.write(c ^ xorKey);
            xorKey = key2;
        }
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (sb != null) {
            sb.append(cbuf, off, len);
        } else {
            for (int i = 0; i < len; i++) {
                write(cbuf[off + i]);
            }
        }
    }

    @Override
    public void flush() throws IOException {
        if (sb != null) {
            char[] buffer = new char[sb.length()];
            for (int p = sb.length() - 1, p2 = 0; p >= 0; p--, p2++) {
                // Reversed and shifted by +1; EncodedReader undoes this when the first char is
                // '~'.
                buffer[p2] = (char)(sb.charAt(p) + 1);
            }
            // The buffer is cleared, so flushing twice does not write the text again.
            writer.write(buffer);
            sb.setLength(0);
        }
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        // Flush first so buffered text is written before the stream closes.
        flush();
        writer.close();
    }

}
