package com.inet.report.renderer.pdf.writers;

import com.inet.font.FontUtils;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.sec.FormulaEvalHelper;
import com.inet.shared.utils.MemoryStream;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Common methods to write PDF atomic data (Strings, numbers etc)
 */
public class PdfValueWriter {

    /**
     * Write byte to pdf/ps used the escaped symbols: new line, carriage return, formfeed, backspace, horisontal tab or brackets
     *
     * @param ub     byte to write
     * @param buffer buffer
     */
    public static void writeEscapedByte( byte ub, MemoryStream buffer ) {
        // Line breaks, form feed, backspace, tab, backslash and both parentheses become backslash
        // escapes, so a literal string stays balanced; 10 becomes "\n".
        switch (ub) {
            case 10:
                buffer.write( 92 );
                buffer.write( 110 );
                break;
            case 13:
                buffer.write( 92 );
                buffer.write( 114 );
                break;
            case 12:
                buffer.write( 92 );
                buffer.write( 102 );
                break;
            case 8:
                buffer.write( 92 );
                buffer.write( 98 );
                break;
            case 9:
                buffer.write( 92 );
                buffer.write( 116 );
                break;
            case 92:
            case 40:
            case 41:
                buffer.write( 92 );
                buffer.write( ub );
                break;
            default:
                buffer.write( ub );
        }
    }

    /**
     * Write String object to pdf data
     *
     * @param str    String to write
     * @param buffer result data sink
     */
    public static void writeLiteralString( byte[] str, MemoryStream buffer ) {
        if( str != null ) {
            // A null input writes nothing at all, not even "()".
            buffer.write( 40 );

            for( int i = 0; i < str.length; ++i ) {
                writeEscapedByte( str[i], buffer );
            }

            buffer.write( 41 );
        }
    }

    /**
     * Write a date object to the buffer, encrypted if the document is encrypted
     *
     * @param d      date object to encode
     * @param buffer result data sink
     */
    public static void writeDate( Date d, MemoryStream buffer, int id, PdfDocument doc ) {

        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime( d );

        DecimalFormat df = new DecimalFormat( "00" );
        MemoryStream m = new MemoryStream();

        m.write( FontUtils.getBytes( "D:" ) );
        // Calendar fields 1, 2, 5, 11, 12, 13 and 15 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY,
        // MINUTE, SECOND and ZONE_OFFSET; MONTH counts from 0, hence the +1.
        m.writeIntAsString( gc.get( 1 ) );
        m.write( FontUtils.getBytes( df.format( gc.get( 2 ) + 1 ) ) );
        m.write( FontUtils.getBytes( df.format( gc.get( 5 ) ) ) );
        m.write( FontUtils.getBytes( df.format( gc.get( 11 ) ) ) );
        m.write( FontUtils.getBytes( df.format( gc.get( 12 ) ) ) );
        m.write( FontUtils.getBytes( df.format( gc.get( 13 ) ) ) );
        // The zone offset excludes daylight saving time, which is counted in a separate calendar
        // field (16, DST_OFFSET) and added here.
        int offset = gc.get( 15 ) + gc.get( 16 );
        // the sign is written separately, so hours and minutes are absolute
        int ih = Math.abs( offset ) / 3600000;
        int im = Math.abs( offset ) % 3600000 / '\uea60';
        if( offset > 0 ) {
            m.write( 43 );
        } else if( offset < 0 ) {
            m.write( 45 );
        } else {
            // A zero offset writes 'z' followed by 00'00.
            m.write( 122 );
        }

        m.write( FontUtils.getBytes( df.format( ih ) ) );
        m.write( 39 );
        m.write( FontUtils.getBytes( df.format( im ) ) );

        if( doc.getEncryptor() != null ) {
            // The encryptor key depends on the object number, so this has to be set before every
            // encrypt call.
            doc.getEncryptor().setObjectNumber( id, 0 );
            byte[] buffer2 = doc.getEncryptor().encrypt( m.toByteArray() ).toByteArray();
            buffer.write( FormulaEvalHelper.toPdfString( buffer2, buffer2.length ) );
        } else {
            buffer.write( 40 );
            m.writeTo( buffer );
            // The unencrypted form ends with an apostrophe after the minutes, which the encrypted
            // branch does not add.
            buffer.write( 39 );
            buffer.write( 41 );
        }
    }

    /**
     * Write a string, encrypted if the document is encrypted
     */
    public static void writeEncryptedString( byte[] str, MemoryStream buffer, int id, PdfDocument doc ) {
        if( doc.getEncryptor() != null ) {
            doc.getEncryptor().setObjectNumber( id, 0 );
            byte[] buffer2 = doc.getEncryptor().encrypt( str ).toByteArray();
            buffer.write( FormulaEvalHelper.toPdfString( buffer2, buffer2.length ) );
        } else {
            writeLiteralString( str, buffer );
        }
    }

    /**
     * Write name data to the pdf layer.
     * The name class is used for easy recognizing of indirect objects.
     * Delimiters and non printable characters are replaced by escaped symbols.
     *
     * @param name   name to encode
     * @param buffer result data sink
     */
    public static void writeName( String name, MemoryStream buffer ) {
        for( int i = 0; i < name.length(); ++i ) {
            char c = name.charAt( i );

            //characters outside the printable ASCII range are written hex escaped
            if( c < '!' || c > '~' ) {
                // Characters above 255 are written as two hex escapes, high byte first; 'é' (0xE9)
                // becomes "#E9".
                byte b2 = (byte)((int)(c >> 8) & 255);
                byte b1 = (byte)((int)c & 255);

                if( b2 != 0 ) {
                    buffer.write( 35 );
                    buffer.writeByteAsHexString( b2 );
                }

                buffer.write( 35 );
                buffer.writeByteAsHexString( b1 );
            } else {
                // PDF delimiters and '%' are hex escaped so they cannot end the name; '/' becomes
                // "#2F".
                switch( c ) {
                    case '%':
                    case '(':
                    case ')':
                    case '/':
                    case '<':
                    case '>':
                    case '[':
                    case ']':
                    case '{':
                    case '}':
                        byte b = (byte)(c & 255);
                        buffer.write( 35 );
                        buffer.writeByteAsHexString( b );
                        break;
                    default:
                        buffer.write( c );
                }
            }
        }
    }

    /**
     * Write zero padded number int a stream
     *
     * @param oos     destination stream
     * @param number  number to write
     */
    public static void writePaddedInt(MemoryStream oos, int number) {
        // Always pads to ten digits, the width of a cross-reference offset; negative numbers get a
        // leading minus.
        oos.write(new DecimalFormat("0000000000" ).format(number).getBytes());
    }

}
