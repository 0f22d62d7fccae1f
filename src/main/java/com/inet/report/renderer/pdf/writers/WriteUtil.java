package com.inet.report.renderer.pdf.writers;

import com.inet.report.config.font.FontUtils;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.sec.CryptUtils;
import com.inet.report.util.MemoryStream;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * PDF write helper methods
 */
public class WriteUtil {

    /**
     * Write the byte and escape, if necessary,.
     * 
     * @param b The Byte to write.
     * @param out The output stream.
     */
    public static void writeBytesEsc(byte b, MemoryStream out) {
        // Escapes a byte for a PDF literal string. The control bytes 8, 9, 10, 12 and 13 get their
        // named escape.
        switch (b) {
            case 8:
                out.write('\\');
                out.write('b');
                break;
            case 9:
                out.write('\\');
                out.write('t');
                break;
            case 10:
                out.write('\\');
                out.write('n');
                break;
            case 12:
                out.write('\\');
                out.write('f');
                break;
            case 13:
                out.write('\\');
                out.write('r');
                break;
            // Parentheses and the backslash are escaped so that unbalanced parentheses cannot end
            // the string early.
            case '(':
            case ')':
            case '\\':
                out.write('\\');
                out.write(b);
                break;
            default:
                out.write(b);
                break;
        }
    }

    /**
     * Write the bytes and escape, if necessary, in brace.<br>
     * Writes first a '(' into the output stream, then each byte of the array, escaped if necessary, and at last the
     * ')' delimiter.
     * 
     * @param bs The byte array to write.
     * @param out The output stream.
     */
    public static void writeBytesEscapedInBraces(byte[] bs, MemoryStream out) {

        // A null array writes nothing, not even "()".
        if (bs != null) {
            out.write('(');
            for (int i = 0; i < bs.length; i++) {
                writeBytesEsc(bs[i], out);
            }
            out.write(')');
        }

    }

    /**
     * Write the date with adding the time zone offset from the GMT date in to the output stream.
     * 
     * @param theDate The date.
     * @param theOut The output stream.
     * @param theObjId the object id.
     * @param pdfContext The {@link PDFContext}
     */
    public static void writeDateInfo(final Date theDate, final MemoryStream theOut, final int theObjId,
            final PDFContext pdfContext) {

        final GregorianCalendar theCal = new GregorianCalendar();

        theCal.setTime(theDate);

        final DecimalFormat theDecFormat = new DecimalFormat("00");
        MemoryStream theBuf = new MemoryStream();
        theBuf.write(FontUtils.getBytes("D:"));
        // Builds "D:YYYYMMDDHHmmSS", then the zone. MONTH is 0-based, hence the +1. The year is
        // written without padding.
        theBuf.writeIntAsString(theCal.get(Calendar.YEAR));
        theBuf.write(FontUtils.getBytes(theDecFormat.format(theCal.get(Calendar.MONTH) + 1)));
        theBuf.write(FontUtils.getBytes(theDecFormat.format(theCal.get(Calendar.DAY_OF_MONTH))));
        theBuf.write(FontUtils.getBytes(theDecFormat.format(theCal.get(Calendar.HOUR_OF_DAY))));
        theBuf.write(FontUtils.getBytes(theDecFormat.format(theCal.get(Calendar.MINUTE))));
        theBuf.write(FontUtils.getBytes(theDecFormat.format(theCal.get(Calendar.SECOND))));

        // The zone offset includes daylight saving time (DST_OFFSET), as the local hour does.
        int theZoneOffset = theCal.get(Calendar.ZONE_OFFSET) + theCal.get(Calendar.DST_OFFSET);
        // For example, +5:30 is 19800000 ms, which gives hours 5 and minutes 30 and is written as
        // "+05'30".
        final int theZoneOffsetHours = Math.abs(theZoneOffset) / (60 * 60 * 1000);
        final int theZoneOffsetMin = (Math.abs(theZoneOffset) % (60 * 60 * 1000)) / (60 * 1000);

        // A zero offset writes "Z" followed by "00'00".
        if (theZoneOffset > 0) {
            theBuf.write('+');
        } else if (theZoneOffset < 0) {
            theBuf.write('-');
        } else {
            theBuf.write('Z');
        }

        theBuf.write(FontUtils.getBytes(theDecFormat.format(theZoneOffsetHours)));
        theBuf.write('\'');
        theBuf.write(FontUtils.getBytes(theDecFormat.format(theZoneOffsetMin)));
        if (pdfContext.getEncrypter() != null) {
            // updateKeyParams must be called with this object's id before encrypt, so that the
            // encryption matches the object the string is written into.
            pdfContext.getEncrypter().updateKeyParams(theObjId, 0);
            final byte[] theEnc = pdfContext.getEncrypter().encrypt(theBuf.toByteArray()).toByteArray();
            // The encrypted bytes are written in the hex string form rather than as a literal.
            theOut.write(CryptUtils.makeEscapedStringHex(theEnc, theEnc.length));
        } else {
            theOut.write('(');
            theBuf.writeTo(theOut);
            theOut.write('\'');
            theOut.write(')');
        }
    }

    /**
     * Writes the bytes encrypted as hex string, or escaped in braces if there is no encryption.
     * 
     * @param theArray byte array
     * @param theOut the output stream.
     * @param theObjId object id.
     * @param pdfContext the {@link PDFContext}
     */
    public static void writeEncryptedOrEscaped(final byte[] theArray, final MemoryStream theOut, final int theObjId, final PDFContext pdfContext) {
        // The same rule as in writeDateInfo applies: updateKeyParams is called for theObjId before
        // encrypt.
        if (pdfContext.getEncrypter() != null) {
            pdfContext.getEncrypter().updateKeyParams(theObjId, 0);
            byte[] encrypted = pdfContext.getEncrypter().encrypt(theArray).toByteArray();
            theOut.write(CryptUtils.makeEscapedStringHex(encrypted, encrypted.length));
        } else {
            writeBytesEscapedInBraces(theArray, theOut);
        }
    }

    /**
     * Writes the given name as raw bytes without any leading '/'.
     * 
     * @param theName The name which should be written.
     * @param theOut The output stream, where to write.
     */
    static public void writeNameAsBytes(final String theName, final MemoryStream theOut) {
        for (int i = 0; i < theName.length(); i++) {
            final char theC = theName.charAt(i);
            // Only printable ASCII from '!' to '~' can appear literally. Space and other
            // characters become '#' escapes.
            if (theC >= '!' && theC <= '~') {
                switch (theC) {
                    case '#':
                    case '/':
                    case '[':
                    case ']':
                    case '(':
                    case ')':
                    case '{':
                    case '}':
                    case '<':
                    case '>':
                    // PDF name delimiters and '#' itself are written as '#' plus the hex of the
                    // byte. For example, '/' becomes '#' followed by the hex of 0x2F.
                    case '%': {
                        final byte b = (byte)(theC & 0xFF);
                        theOut.write('#');
                        theOut.writeByteAsHexString(b);
                        break;
                    }
                    default:
                        theOut.write(theC);
                        break;
                }
            } else {
                // A char above 0xFF produces two escapes, high byte first. For example, U+0100
                // gives the escape for 0x01 and then the one for 0x00.
                final byte b1 = (byte)((theC >> 8) & 0xFF);
                final byte b2 = (byte)(theC & 0xFF);
                // write the high byte first, if present
                if (b1 != 0) {
                    theOut.write('#');
                    theOut.writeByteAsHexString(b1);
                }
                theOut.write('#');
                theOut.writeByteAsHexString(b2);
            }
        }
    }

    /**
     * Draw the bytes into the char.
     * 
     * @param bs byte array.
     * @param out the output stream.
     */
    public static void drawTextBytes(byte[] bs, MemoryStream out) {
        if (bs != null) {
            for (int i = 0; i < bs.length; i++) {
                byte b = bs[i];
                switch (b) {
                    // A tab is written as a space.
                    case 9:
                        out.write(' ');
                        break;
                    case '(':
                    case ')':
                    case '\\':
                        // The case deliberately falls through to default, so the escaped byte
                        // itself follows the backslash.
                        out.write('\\');
                    default:
                        out.write(b);
                }
            }
        }
    }

    /**
     * Writes an int padded with leading zeros to 10 digits.
     * 
     * @param out The output stream.
     * @param theValue The value.
     */
    public static void writeIntWithTrailingZeros(final MemoryStream out, final int theValue) {
        // The value is padded to at least 10 digits, so 42 becomes "0000000042". Longer values are
        // not cut, and a negative value keeps its leading '-'.
        out.write(new DecimalFormat("0000000000").format(theValue).getBytes());
    }

}
