package com.inet.report.renderer.pdf.writers;

import com.inet.font.FontUtils;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.sec.ObjectEncryptor;
import com.inet.shared.utils.MemoryStream;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The String writer for PDF. It escapes strings and handle encrypted strings.
 *
 */
public class PdfStringWriter {

    /**
     * Writes a byte with escaping.
     *
     * @param b
     * @param out
     */
    public static void writeEscapedByte(byte b, MemoryStream out) {
        // Bytes of 0x80 and above are negative here, so they reach the default branch and are
        // written unchanged.
        switch ((int) b) {
        case '(':
        case ')':
        case '\\':
            // Parentheses and backslash delimit or escape literal strings, so they get a backslash
            // prefix.
            out.write('\\');
            out.write(b);
            break;
        case 0x0a: // line feed
            out.write('\\');
            out.write('n');
            break;
        case 0x0d: // carriage return
            out.write('\\');
            out.write('r');
            break;
        case 0x09: // horizontal tab
            out.write('\\');
            out.write('t');
            break;
        case 0x08: // backspace
            out.write('\\');
            out.write('b');
            break;
        case 0x0c: // form feed
            out.write('\\');
            out.write('f');
            break;
        default:
            out.write(b);
        }
    }

    /**
     * Writes a literal string. The PDF specification recommends to use little bytes, but even in the example files of the technical
     * specification 8-Bit bytes are used. The content is not written encrypted. If there is a special encryption, for example for
     * metadata, it has to be done before coming to this method.
     *
     * @param byteString
     * @param out
     */
    public static void writeLiteralString(byte[] byteString, MemoryStream out) {
        // Null writes nothing, not even empty parentheses.
        if (byteString != null) {
            out.write('(');
            for (int i = 0; i < byteString.length; i++) {
                writeEscapedByte(byteString[i], out);
            }
            out.write(')');
        }
    }

    /**
     * Writes a date in PDF format. If the document has an encryption, the date is written as hex string. If not, the date is written as
     * literal string.
     *
     * @param date
     * @param out
     * @param objectNumber of the object, where the date will be written
     * @param pdfDocument
     */
    public static void writeDate(Date date, MemoryStream out, int objectNumber, PdfDocument pdfDocument) {
        // convert date to string
        GregorianCalendar calendar = new GregorianCalendar();
        // Uses the default time zone. The result reads D:YYYYMMDDHHmmSS followed by the offset.
        calendar.setTime(date);
        DecimalFormat df = new DecimalFormat("00");
        MemoryStream pdfDateOut = new MemoryStream();
        pdfDateOut.write(FontUtils.getBytes("D:"));
        pdfDateOut.writeIntAsString(calendar.get(GregorianCalendar.YEAR));
        pdfDateOut.write(FontUtils.getBytes(df.format(calendar.get(GregorianCalendar.MONTH) + 1)));
        pdfDateOut.write(FontUtils.getBytes(df.format(calendar.get(GregorianCalendar.DAY_OF_MONTH))));
        pdfDateOut.write(FontUtils.getBytes(df.format(calendar.get(GregorianCalendar.HOUR_OF_DAY))));
        pdfDateOut.write(FontUtils.getBytes(df.format(calendar.get(GregorianCalendar.MINUTE))));
        pdfDateOut.write(FontUtils.getBytes(df.format(calendar.get(GregorianCalendar.SECOND))));
        // Time zone offset
        int offset = calendar.get(GregorianCalendar.ZONE_OFFSET) + calendar.get(GregorianCalendar.DST_OFFSET);
        // the sign is written separately, so hours and minutes are absolute
        int hours = Math.abs(offset) / (60 * 60 * 1000);
        // For example, -18000000 ms gives 5 hours and 0 minutes, written as -05'00.
        int minutes = (Math.abs(offset) % (60 * 60 * 1000)) / (60 * 1000);
        if (offset > 0) {
            pdfDateOut.write('+');
        } else if (offset < 0) {
            pdfDateOut.write('-');
        } else {
            // A zero offset writes z followed by 00'00.
            pdfDateOut.write('z');
        }
        // hours and minutes of the offset, separated by an apostrophe
        pdfDateOut.write(FontUtils.getBytes(df.format(hours)));
        pdfDateOut.write('\'');
        pdfDateOut.write(FontUtils.getBytes(df.format(minutes)));
        // Encryption is keyed by object number and generation 0, so objectNumber must be the
        // number of the object that holds the date. The encrypted form has no trailing apostrophe.
        if (pdfDocument.getSecurity() != null) {
            pdfDocument.getSecurity().initObject(objectNumber, 0);
            byte[] byteString = pdfDocument.getSecurity().encrypt(pdfDateOut.toByteArray()).toByteArray();
            out.write(ObjectEncryptor.toHexString(byteString, byteString.length));
        } else {
            out.write('(');
            pdfDateOut.writeTo(out);
            // if Document is not encrypted, terminate date
            out.write('\'');
            out.write(')');
        }
    }

    /**
     * Writes a string in PDF format. If the document has an encryption, the string is written as hex string. If not, the string is
     * written as literal string.
     *
     * @param byteString
     * @param out
     * @param objectNumber of the object, where the string will be written
     * @param pdfDocument
     */
    public static void writeEncryptedString(byte[] byteString, MemoryStream out, int objectNumber, PdfDocument pdfDocument) {
        if (pdfDocument.getSecurity() != null) {
            // Set per object before encrypting, as for dates, with generation 0.
            pdfDocument.getSecurity().initObject(objectNumber, 0);
            byte[] temp = pdfDocument.getSecurity().encrypt(byteString).toByteArray();
            out.write(ObjectEncryptor.toHexString(temp, temp.length));
        } else {
            writeLiteralString(byteString, out);
        }
    }

    /**
     * Writes a name in PDF format. Only single byte chars are allowed.
     *
     * @param name
     * @param out
     */
    public static void writeName(String name, MemoryStream out) {
        // According to the specification the name must contain one byte chars
        // only (up to 0x7f). Only a small set of special characters are
        // allowed in a name. The technical specification defines a special
        // handling for some chars. The two bytes of a char are encoded as hex
        // if the char should not be written as byte.
        // The technical specification also allows multi byte chars, but we
        // don't want this here.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Space, control and non-ASCII chars become #xx. A char above 0xFF gives two pairs;
            // for example, 0x0141 yields the bytes 0x01 and 0x41.
            if (c < '!' || c > '~') {
                byte highByte = (byte) ((c >> 8) & 0xff);
                byte lowByte = (byte) (c & 0xff);
                if (highByte != 0) {
                    out.write('#');
                    out.writeByteAsHexString(highByte);
                }
                out.write('#');
                out.writeByteAsHexString(lowByte);
                continue;
            }
            // PDF delimiters inside a name are hex-escaped too.
            switch (c) {
                case '/':
                case '%':
                case '(':
                case ')':
                case '[':
                case ']':
                case '<':
                case '>':
                case '{':
                case '}':
                    byte b = (byte) (c & 0xff);
                    out.write('#');
                    out.writeByteAsHexString(b);
                    break;
                default:
                    // Only chars from '!' to '~' reach this point, so each fits in one byte.
                    out.write(c);
                    break;
            }
        }
    }

    /**
     * Creates a string with format %010d
     *
     * @param out
     * @param num to encode
     */
    public static void writeXrefOffset(MemoryStream out, int num) {
        // Zero-padded to ten digits. For example, 1234 gives 0000001234.
        out.write(new DecimalFormat("0000000000").format(num).getBytes());
    }

}
