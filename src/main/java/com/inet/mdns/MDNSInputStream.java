package com.inet.mdns;

import com.inet.lib.io.FastByteArrayInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Input Stream for MDNS format.
 */
public class MDNSInputStream extends FastByteArrayInputStream {

    /**
     * Maps the byte offset of each label read so far to the full name from that label on, so
     * compression pointers read later can be resolved.
     */
    private Map<Integer, String> nameCache = new HashMap<>();

    /**
     * Create a new Stream.
     *
     * @param buffer the buffer
     * @param offset the start offset
     * @param length the length
     */
    public MDNSInputStream(byte[] buffer, int offset, int length) {
        super(buffer, offset, length);
    }

    /**
     * Read unsigned short.
     *
     * @return the value
     * @throws IOException if an I/O error occurs.
     */
    public int readUnsignedShort() throws IOException {
        // Big-endian; for example bytes 0x01 0x02 give 258.
        return readByte() << 8 | readByte();
    }

    /**
     * Read the next int.
     *
     * @return the int value
     * @throws IOException if an I/O error occurs.
     */
    public int readInt() throws IOException {
        return readUnsignedShort() << 16 | readUnsignedShort();
    }

    /**
     * Read bytes.
     *
     * @param len the number of bytes to read
     * @return the data
     */
    public byte[] readBytes(int len) {
        byte[] data = new byte[len];
        read(data, 0, len);
        return data;
    }

    /**
     * Read a UTF8 string.
     *
     * @param len the number of bytes
     * @return the string
     * @throws IOException if an I/O error occurs.
     */
    public String readUTF(int len) throws IOException {
        StringBuilder builder = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            int c = readByte();
            // The high nibble of the lead byte decides how many bytes form the character; len
            // counts bytes, so i advances for each continuation byte.
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    break;
                case 12:
                case 13:
                    c = ((c & 0x1f) << 6) | (readByte() & 0x3f);
                    i++;
                    break;
                case 14:
                    c = ((c & 0x0f) << 12) | ((readByte() & 0x3f) << 6) | (readByte() & 0x3f);
                    i++;
                    i++;
                    break;
                default:
                    // Lead bytes 0x80 to 0xBF are not valid UTF-8 leads; they are combined with
                    // the next byte here rather than rejected.
                    c = ((c & 0x3f) << 4) | (readByte() & 0x0f);
                    i++;
                    break;
            }
            builder.append((char)c);
        }
        return builder.toString();
    }

    private int readByte() throws IOException {
        int i = super.read();
        if (i < 0) {
            throw new EOFException();
        }
        return i;
    }

    /**
     * Read a name.
     *
     * @return the name
     * @throws IOException if an I/O error occurs.
     */
    public String readName() throws IOException {
        Map<Integer, StringBuilder> nameStack = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        boolean finished = false;
        while (!finished) {
            int len = readByte();
            if (len == 0) {
                finished = true;
                break;
            }
            // Top two bits clear means a plain label of up to 63 bytes; set means a 14-bit pointer
            // to an earlier offset.
            if ((len & 0xc0) == 0) {
                // pos was advanced by the length byte, so pos - 1 is where this label starts, the
                // offset a later pointer would name.
                int pos = this.pos - 1;
                String name = readUTF(len) + ".";
                sb.append(name);
                // Each earlier label on this name gains the new suffix, so every cached offset
                // maps to the complete remaining name.
                for (StringBuilder builder : nameStack.values()) {
                    builder.append(name);
                }
                nameStack.put(pos, new StringBuilder(name));
            } else {
                // compressed name: pointer to an earlier read name
                int start = ((len & 0x3f) << 8) | readByte();
                String name = nameCache.get(start);
                // A pointer to an offset not seen in this stream yields an empty suffix rather
                // than failing.
                if (name == null) {
                    name = "";
                }
                sb.append(name);
                for (StringBuilder builder : nameStack.values()) {
                    builder.append(name);
                }
                // A pointer always ends a name.
                finished = true;
            }
        }

        for (Integer key : nameStack.keySet()) {
            nameCache.put(key, nameStack.get(key).toString());
        }

        return sb.toString();
    }

}
