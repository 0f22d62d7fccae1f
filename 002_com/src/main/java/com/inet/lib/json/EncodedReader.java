package com.inet.lib.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Obfuscate written JSON to a system where the wrong user senses the text in general as gibberish, not as JSON or Base64.<br>
 * If the first char written is a '{' the streaming is done normally. If it is {@link #OLD_DECODING} the old reversed decoding is used.
 * In all other cases the streaming is decoded with start with {@link #START_XOR} and also includes this char.<br>
 * The stream will be BOM-Less UTF-8.
 */
public class EncodedReader extends Reader {

    /**
     * The default XOR-key for encoding.
     */
    static final char START_XOR = 'G';

    /**
     * Character of Version 1. Version 2 written with XOR.
     */
    private static final char OLD_DECODING = '~';

    /**
     * Charset of the strings read.
     */
    static final Charset charset = Charset.forName("UTF8");

    private boolean oldDecoding;

    private boolean started;

    private int xorKey;

    private Reader reader;

    /**
     * @param is stream
     */
    public EncodedReader(InputStream is) {
        reader = new InputStreamReader(is, charset);
    }

    @Override
    public int read() throws IOException {
        if (!started) {
            // Before the first bulk read the one-char read goes through read(char[],int,int),
            // which detects the format.
            return super.read();
        }
        if (oldDecoding) {
            return reader.read();
        }
        int read = reader.read();
        if (read < 0) {
            return -1;
        }
        // Each char is XORed with the low byte of the previous decoded char; the first key is 'G'.
        char c = (char)(read ^ xorKey);
        xorKey = c;
        // Only the low byte is kept as the key, matching the writer's c & 0xFF.
        xorKey = xorKey & 0xFF;
        return c;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int index = 0;
        if (!started) {
            if (len == 0) {
                return 0;
            }
            started = true;
            int start = reader.read();
            if (start < 0) {
                return -1;
            }
            switch (start) {
                case '{':
                    // this is no converted stream, read it unchanged
                    oldDecoding = true;
                    cbuf[off] = (char)start;
                    // A leading '{' is plain JSON; it is returned as is and the rest passes
                    // through. When len is 1 this reads zero chars and returns 1.
                    return reader.read(cbuf, off + 1, len - 1) + 1;
                case OLD_DECODING:
                    {
                        // this is the old decoding, read now full and build a reversed string and then read this string
                        oldDecoding = true;
                        StringBuilder sb = new StringBuilder();
                        sb.append((char)start); // add the start char now
                        char[] buffer2 = new char[1024];
                        for (int read; (read = reader.read(buffer2)) > 0;) {
                            sb.append(buffer2, 0, read);
                        }
                        char[] buffer3 = new char[sb.length()];
                        for (int p = buffer3.length - 1, p2 = 0; p >= 0; p--, p2++) {
                            buffer3[p2] = (char)(sb.charAt(p) - 1);
                        }
                        reader.close();
                        reader = new FastStringReader(String.valueOf(buffer3));
                        // Falls through to the oldDecoding branch below, which reads from the
                        // decoded string.
                        break;
                    }
                default:
                    oldDecoding = false;
                    xorKey = START_XOR;
                    char c = (char)(start ^ xorKey);
                    cbuf[off + index] = c;
                    xorKey = c;
                    xorKey = xorKey & 0xFF;
                    index++;
                    break;
            }
        }

        if (oldDecoding) {
            return reader.read(cbuf, off, len);
        }

        for (; index < len; index++) {
            int read = reader.read();
            if (read < 0) {
                // Returns the chars already decoded, or -1 if the stream ended before any.
                return index == 0 ? -1 : index;
            }
            char c = (char)(read ^ xorKey);
            cbuf[off + index] = c;
            xorKey = c;
            xorKey = xorKey & 0xFF;
        }
        return index;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        reader.close();
    }

    /**
     * @return the oldDecoding
     */
    public boolean isOldDecoding() {
        return oldDecoding;
    }

}
