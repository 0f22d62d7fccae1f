package com.inet.report.renderer.postscript;

import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Much PostScript is coded byte by byte, this class strives to reduce boilerplate code and enforce consistency
 * in the format of the raw PostScript.
 */
class PsStreamUtil {

    /**
     * Convenience copy of hex digits, indexable when value is one nibble.
     */
    static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private static boolean debugEnabled = false;


    /**
     * String append of a single byte as two hexadecimals
     *
     * @param sb the target buffer
     * @param c the byte value
     */
    static void appendHexByte(StringBuffer sb, int c) {
        // Masking with 0xFF maps negative Java bytes to 0..255, so the high nibble index stays
        // within 0..15; e.g. -1 gives FF.
        sb.append(HEX_DIGITS[(c & 0xFF) / 16]);
        sb.append(HEX_DIGITS[c & 0x0F]);
    }

    /**
     * Convert a byte array to String of Ascii Hexadecimal in &lt;&gt; format, 32 bytes per line, 64 digits. This method
     * performs no checking on the input.
     *
     * @param data - a array of bytes
     *
     * @return the hexadecimal string
     */
    static String toHexString(byte[] data) {
        int len = data.length;
        StringBuffer sb = new StringBuffer();
        sb.append(" < ");
        // Each line holds 32 bytes, which is 64 hex digits.
        for (int i = 0; i < len; i += 32) {
            for (int j = 0; j < 32; j++) {
                if (i + j >= len) {
                    break;
                }
                appendHexByte(sb, data[i + j]);
            }
            // 65504 is 2047 lines of 32 bytes. After every 65504 bytes the hex string is closed
            // and a new one is opened, so no single string holds more than that.
            if (i % 65504 == 65472) {
                sb.append("> \n <");
            } else if (i + 32 < len) {
                sb.append("\n");
            }
        }
        // Pads with zero bytes to a multiple of 4; e.g. 5 bytes get 3 bytes of 00. Empty input
        // gets no padding.
        if ((len & 3) != 0) {
            // need padding
            int pad = 4 - (len & 3);
            for (int i = 0; i < pad; i++) {
                sb.append("00");
            }
        }
        sb.append(" > ");
        return new String(sb);
    }

    static void writePageTransform(int pageHeight, MemoryStream ms) {
        // Scales one unit to 1/20 point and flips y so it grows downward. The translate, given in
        // the scaled system, then moves the origin to the top of the page.
        ms.writeString("0.05 -0.05 scale\n");
        ms.writeString("0 " + (0 - pageHeight) + " translate" + "\n");
    }

    static void writeLineWidth(double lineWidth, MemoryStream ms) {
        ms.writeString(lineWidth + "  w" + "\n");
    }

    static void writePageTrailer(MemoryStream ms) {
        ms.writeString("SP" + "\n");
        ms.writeString("%%PageTrailer" + "\n");
    }

    static void writeCharts(MemoryStream ms, MemoryStream chartPages) {
        ms.writeString("%charts" + "\n");
        chartPages.writeTo(ms);
        ms.writeString("%end charts" + "\n");
    }

    static void saveGraphicsState(MemoryStream dest) {
        dest.writeString("q\n");
    }

    static void restoreGraphicsState(MemoryStream dest) {
        dest.writeString("Q\n");
    }

    static void writeClip(MemoryStream dest, Bounds bounds, int fillType) {
        PostScriptGeometry.writeBounds(dest, bounds);
        dest.writeByte('W');
        // fillType 1 writes W; any other value writes W*.
        if (fillType != 1) {
            dest.writeByte('*');
        }
        dest.writeByte('\n');
    }

    static void writeRectClip(int x, int y, int width, int height, MemoryStream dest) {
        // Opens a saved state that is not closed here, so callers must write the matching restore.
        saveGraphicsState(dest);
        writeClip(dest, PostScriptGeometry.fromRect(x, y, width, height), 1);
    }

    static void writeConcat(MemoryStream dest, double[] matrix) {
        writeMatrix(dest, matrix);
        dest.writeString(" concat");
        dest.write('\n');
    }

    /**
     * Needs at least six values; only the first six are written.
     */
    private static void writeMatrix(MemoryStream dest, double[] doubles) {
        dest.write('[');
        dest.writeString(Double.toString(doubles[0]));
        dest.write(' ');
        dest.writeString(Double.toString(doubles[1]));
        dest.write(' ');
        dest.writeString(Double.toString(doubles[2]));
        dest.write(' ');
        dest.writeString(Double.toString(doubles[3]));
        dest.write(' ');
        dest.writeString(Double.toString(doubles[4]));
        dest.write(' ');
        dest.writeString(Double.toString(doubles[5]));
        dest.write(']');
    }

    /**
     * No space is written before the operator, so the operator string must carry its own leading
     * space.
     */
    static void writeIntPair(MemoryStream dest, int x, int y, @Nonnull String operator) {
        dest.writeIntAsString(x);
        dest.write(' ');
        dest.writeIntAsString(y);
        dest.writeString(operator);
    }

    static void writeDoublePair(MemoryStream dest, double x, double y, @Nonnull String operator) {
        dest.writeString(Double.toString(x));
        dest.write(' ');
        dest.writeString(Double.toString(y));
        dest.writeString(operator);
    }

    static void writeDoubleTriple(MemoryStream dest, double x, double y, double z, @Nonnull String operator) {
        dest.writeString(Double.toString(x));
        dest.write(' ');
        dest.writeString(Double.toString(y));
        dest.write(' ');
        dest.writeString(Double.toString(z));
        dest.writeString(operator);
    }
}
