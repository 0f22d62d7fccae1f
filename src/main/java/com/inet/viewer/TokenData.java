package com.inet.viewer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.zip.Adler32;

import com.inet.viewer.i18n.MessageBundle;

public class TokenData implements FileHeaderConstants, Runnable {

    protected byte[] data;

    protected int offset;

    protected int tokenSize;

    protected int oldOffset;

    /**
     * Reads the tokens buffered in the data attribute.
     */
    protected void readTokens() {
        offset = 0;
        if (data == null || data.length < 4 || data[offset++] != 26 || data[offset++] != 88
            || data[offset++] != 77 || data[offset++] != 76) {
            if (data == null) {
                data = new byte[0];
            }
            String dump = hexDump(data, 0, Math.min(data.length, 200));
            if (data.length > 200) {
                dump += "\n................";
            } else if (data.length == 0) {
                dump = "<no data received>";
            }
            throw new ViewerException(0, MessageBundle.getMsg("error.data_received"), null, null, null, null,
                0, dump);
        }
        int length = read4ByteInt();
        if (length != data.length) {
            throw new ViewerException(0, "The length of the data is different with the received data", null, null, null, null,
                0, "Header length:" + length + "\nPaket length:" + data.length);
        }
        // check checksum
        offset = data.length - 4;
        int checksum = read4ByteInt();
        Adler32 a32 = new Adler32();
        a32.update(data, 0, data.length - 4);
        int newCheckSum = (int)a32.getValue();
        if (checksum != newCheckSum) {
            throw new ViewerException(0, "There was an error in the data transmission: checksums differ.", null, null, null,
                null, 0, "expected: " + checksum + ", got: " + newCheckSum);
        }
        offset = 8;
        int end = data.length - 4;
        while (offset < end) {
            int token = readInt();
            tokenSize = readInt();
            oldOffset = offset;
            if (!load(token)) {
                // the data process is interrupted;
                break;
            }
            offset = oldOffset + tokenSize;
        }
    }

    /**
     * Updates the data related to the specific token. Returns true to make it possible to continue this update.
     * 
     * @param token the token narrowing the loaded data
     * @return false to break this update cycle.
     */
    protected boolean load( int token ) {
        switch( token ) {
            case 0:
                String serverVersion = readString();
                ViewerUtils.logServerVersion(serverVersion);
                String version = readString();
                ViewerUtils.setVersionInfo(version, serverVersion);
                try {
                    ViewerUtils.setNewProtocol(Double.valueOf(version).doubleValue() > 2.1);
                } catch( NumberFormatException e ) {
                    ViewerUtils.printStackTrace(e);
                }
                break;
            case 1:
                ViewerException viewerException = readError();
                if (viewerException != null) {
                    throw viewerException;
                }
                break;
            case 80:
                PromptData[] prompts = readPrompts();
                if (prompts == null) {
                    break;
                }
                throw new ViewerException(prompts);
        }
        return true;
    }

    /**
     * Reads prompt meta data from the stream.
     * 
     * @return the prompts or null
     */
    protected final PromptData[] readPrompts() {
        int cnt = readInt();
        if (cnt == 0) {
            return null;
        }
        PromptData[] prompts = new PromptData[cnt];
        for( int i = 0; i < cnt; i++ ) {
            if (readInt() == 1) {
                prompts[i] = new PromptData(readString(), readString(), readString(),
                    readStringArray(), readStringArray(),
                    readInt(), readInt() == 1, readInt() == 1, readInt() == 1, readInt() == 1, readInt() == 1, readInt() == 1,
                    readString(), readString(), readString());
                prompts[i].setCascadingParent(readString());
                prompts[i].setDisplayName(readString());
            } else {
                prompts[i] = new PromptData(true);
            }
        }
        return prompts;
    }

    /**
     * Reads an error from the stream.
     * 
     * @return the error, or null if the error number is negative.
     */
    protected ViewerException readError() {
        int number = read4ByteInt();
        String message = readString();
        String longMessage = readString();
        String formatString = readString();
        String formatItems = readString();
        String url = readString();
        int severity = readInt();
        String loggingObject = readString();
        String diagnosticHelp = offset < (oldOffset + tokenSize) ? readString() : null;
        if (number >= 0) {
            return new ViewerException(number, message, longMessage, formatString, formatItems, url, severity, loggingObject, diagnosticHelp);
        }
        return null;
    }

    /**
     * Reads and returns a array of strings.
     * 
     * @return the array of strings.
     */
    protected final String[] readStringArray() {
        String[] array = new String[readInt()];
        for( int i = 0; i < array.length; i++ ) {
            array[i] = readString();
        }
        return array;
    }

    /**
     * Reads and returns an array of floats.
     * 
     * @return the array of floats.
     */
    protected final float[] readFloatArray() {
        int size = readInt();
        if (size < 0) {
            return null;
        }
        float[] array = new float[size];
        for( int i = 0; i < array.length; i++ ) {
            array[i] = readFloat();
        }
        return array;
    }

    /**
     * Reads an integer from the byte array using variabel length scheme for integers.
     * 
     * @return the integer
     */
    protected final int readInt() {
        int value = data[offset++] & 0xFF;
        if (value == 0) {
            return -1;
        }
        int add = 0x80;
        int len = 1;
        // moving the signbit in the byte to the left
        for( ; len < 8 && (value & add) != add; add >>= 1, len++ )
            ;
        if (len > 4) {
            // the ending bit is located at the left of byte. doing sign extension
            len -= 4;
            value = (value ^ add) - add;
        } else {
            value = value ^ add;
        }
        for( int i = 1; i < len; i++ ) {
            value = (value << 8) | (data[offset++] & 0xFF);
        }
        return value;
    }

    /**
     * Reads a boolean from the byte array.
     * 
     * @return the boolean
     */
    protected final boolean readBoolean() {
        int value = readInt();
        return value == 0 ? false : true;
    }

    /**
     * Reads 4 Bytes from the byte array and returns the result as integer.
     * 
     * @return the Integer
     */
    protected final int read4ByteInt() {
        return (data[offset++] << 24) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 8) + (data[offset++] & 0xFF);
    }

    /**
     * Reads 4 Bytes from the byte array and returns the result as float.
     * 
     * @return the Float
     */
    protected final float readFloat() {
        return Float.intBitsToFloat(read4ByteInt());
    }

    /**
     * Reads 8 Bytes (long) from the byte array and returns the long value.
     * 
     * @return the long.
     */
    protected final long read8ByteLong() {
        return (((long)read4ByteInt()) << 32) | ((long)read4ByteInt()) & 0xffffffffL;
    }

    /**
     * Reads 8 Bytes (long) from the byte array and returns the result as double.
     * 
     * @return the Double
     */
    protected final double readDouble() {
        return Double.longBitsToDouble(read8ByteLong());
    }

    /**
     * Reads a string from the byte array.
     * 
     * @return the String
     */
    protected String readString() {
        int length = readInt();
        if (length < 0) {
            return null;
        }
        char[] characters = new char[length];
        for( int i = 0; i < length; i++ ) {
            characters[i] = (char)(((data[offset++]) & 0xFF) << 8 | (data[offset++]) & 0xFF);
        }
        return new String(characters);
    }

    /**
     * Reads a TWIP integer from the byte array.
     * 
     * @return the int
     */
    protected int readTwip() {
        return readInt();
    }

    /**
     * Reads a Polygon object from the stream.
     * 
     * @return the Polygon
     */
    protected Polygon readPolygon() {
        int nPoints = readInt();
        int xPoints[] = new int[nPoints];
        int yPoints[] = new int[nPoints];
        for( int i = 0; i < nPoints; i++ ) {
            xPoints[i] = readTwip();
            yPoints[i] = readTwip();
        }
        return new Polygon(xPoints, yPoints, nPoints);
    }

    /**
     * Reads a Shape from the Data
     * 
     * @return the Shape
     */
    protected Shape readShape() {
        GeneralPath path = new GeneralPath(readInt());
        for( ;; ) {
            switch( readInt() ) {
                case PathIterator.SEG_MOVETO:
                    path.moveTo(readFloat(), readFloat());
                    break;
                case PathIterator.SEG_LINETO:
                    path.lineTo(readFloat(), readFloat());
                    break;
                case PathIterator.SEG_QUADTO:
                    path.quadTo(readFloat(), readFloat(),
                        readFloat(), readFloat());
                    break;
                case PathIterator.SEG_CUBICTO:
                    path.curveTo(readFloat(), readFloat(),
                        readFloat(), readFloat(),
                        readFloat(), readFloat());
                    break;
                case PathIterator.SEG_CLOSE:
                    path.closePath();
                    break;
                case -1:
                    return path;
            }
        }
    }

    /**
     * Reads a gradient paint object from the stream
     * 
     * @return the gradient paint. Never null.
     */
    protected GradientPaint readGradientPaint() {
        return new GradientPaint(readFloat(),
            readFloat(),
            new Color(read4ByteInt(), true),
            readFloat(),
            readFloat(),
            new Color(read4ByteInt(), true),
            readBoolean());
    }

    /**
     * Reads a byte array from the stream
     * 
     * @return the byte array
     */
    protected byte[] readByteArray() {
        int length = readInt();
        if (length < 1 || length > (data.length - offset)) {
            ViewerUtils.printStackTrace(new Exception("Invalid byte array size: " + length + ". Amount of available bytes: " + (data.length - offset)));
            return null;
        }
        byte[] array = new byte[length];
        System.arraycopy(data, offset, array, 0, length);
        offset += length;
        int count = 0;
        for( int i = 0; i < length; i++ ) {
            count += array[i];
        }
        return array;
    }

    /**
     * Reads a transformation matrix from the stream
     * 
     * @return the matrix
     */
    protected AffineTransform readTransform() {
        return new AffineTransform(readDouble(), readDouble(), readDouble(), readDouble(), readDouble(), readDouble());
    }

    /**
     * returns a hexadecimal formated string containing the passed data. example:<br>
     * 
     * <pre>
     * 2a 3d 5f  abc dfg e.
     * 00 00  -
     * </pre>
     * 
     * @param bdata byte array
     * @param offset start index
     * @param len length
     * @return formatted String containing the passed data
     */
    static String hexDump( byte[] bdata, int offset, int len ) {
        StringBuffer sb = new StringBuffer(len);
        byte[] data = bdata.clone();
        final int outlen = 16;
        int end = len + offset;
        // while more lines
        for( int i = offset; i < end; i += outlen ) {
            sb.append(toHex((byte)(i >> 8))).append(toHex((byte)(i))).append("  ");
            appendHexLine(data, i, end - i > outlen ? outlen : end - i, sb);
        }
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Appends one line of the hex dump: the hex values padded to 16 columns, followed by the bytes as text.
     */
    static void appendHexLine( byte[] data, int offset, int outlen, StringBuffer sb ) {
        int i;
        for( i = offset; i < offset + outlen; i++ ) {
            sb.append(toHex(data[i])).append(' ');
            if (data[i] < 32) {
                data[i] = '.';
            }
        }
        for( ; i < offset + 16; i++ ) {
            sb.append("   ");
        }
        sb.append(' ');
        sb.append(new String(data, offset, outlen));
        sb.append('\n');
    }

    static String toHex( byte b ) {
        String toRet = "";
        int high = (b & 0xf0) / 16;
        if (high < 10) {
            toRet += String.valueOf(high);
        } else {
            toRet += (char)('7' + high);
        }
        int low = b & 0x0f;
        if (low < 10) {
            toRet += String.valueOf(low);
        } else {
            toRet += (char)('7' + low);
        }
        return toRet;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
    }
    
    /**
     * Returns the protocol version.
     * 
     * @return protocolVersion.
     */
    protected final double getProtocolVersion() {
        return Double.valueOf(ViewerUtils.getProtocolVersion());
    }
}
