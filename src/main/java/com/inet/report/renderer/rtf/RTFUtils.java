package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.util.MemoryStream;

public class RTFUtils {

    static final boolean CORRECT_FOR_CURRENCY = true;

    static final int TX = 0;
    static final int MS = 1;
    static final int BG = 2;

    static final byte[] DEFF = BaseUtils.getBytes("\\deff");

    static final byte[] BACKSLASHF = BaseUtils.getBytes("{\\f");
    static final byte[] COLBRE = BaseUtils.getBytes(";}");

    /*Frame*/
    static final byte[] POSX = BaseUtils.getBytes("\\posx");/*posx*/
    static final byte[] POSY = BaseUtils.getBytes("\\posy");/*posy*/

    /*for all RTFShapeTypes*/
    static final byte[] DO = BaseUtils.getBytes("{\\*\\do");/*drawobject-container*/

    /*Drawobject*/
    static final byte[] DPX = BaseUtils.getBytes("\\dpx");/*dpx*/
    static final byte[] DPY = BaseUtils.getBytes("\\dpy");/*dpy*/

    static final byte[] DPXSIZE = BaseUtils.getBytes("\\dpxsize");/*dpxsize*/
    static final byte[] DPYSIZE = BaseUtils.getBytes("\\dpysize");/*dpysize*/

    static final byte[] DPPTX = BaseUtils.getBytes("\\dpptx");/*Reference point for dpx*/
    static final byte[] DPPTY = BaseUtils.getBytes("\\dppty");/*Reference point for dpy*/

    static final byte[] ABSW = BaseUtils.getBytes("\\absw");
    static final byte[] ABSH = BaseUtils.getBytes("\\absh");

    private static final byte[] FIELD = BaseUtils.getBytes("{\\field{\\*\\fldinst {");
    private static final byte[] HYPERLINK = BaseUtils.getBytes(" HYPERLINK \"");
    private static final byte[] FLDRSLT = BaseUtils.getBytes("\"}}\n{\\fldrslt {");
    private static final byte[] FLDEND = BaseUtils.getBytes(" \\par}}}\n");

    /* RichText fields.
     *
     * The PAR operator resets font id and font size
     * to the first defined values in the document. */
    static final byte[] SLPAR = BaseUtils.getBytes("\\par");
    static final byte[] SLPARD = BaseUtils.getBytes("\\pard");

    /**
     * Checks if the last element in the stream is a carriage return.
     * So it seeks in the last element in the stream for the PAR
     * or a PAR with following PARD operator.
     *
     * @param buffer the byte array to search in
     * @return true if the last relevant operator in the buffer is PAR or PAR followed by PARD
     */
    static boolean containsParAsLastOperator(byte buffer[]) {
        // some magic number, but we have to take a reasonable large limit to
        // check for PAR operators
        if (buffer.length > 15) {
            int indx = buffer.length - 1;
            // Only the last 14 bytes are scanned, backwards, skipping the bytes listed below; any
            // other byte ends the search with false.
            for (int i = 0; i < 14; i++) {
                byte[] cmp = null;
                switch (buffer[indx - i]) {
                    case '}':
                    case ' ':
                    case '\n':
                    case '\r':
                        continue;
                    case 'r':
                        cmp = PAR;
                        break;
                    case 'd':
                        cmp = PAR_PARD;
                        break;
                    default:
                        return false;
                }
                if (cmp != null) {
                    // st becomes the start index of the token whose last byte is at indx - i; for
                    // "...\par}" it points at the backslash four bytes before the end.
                    int st = indx - i - cmp.length;
                    if (++st < 0) {
                        return false;
                    }
                    // The last byte of the token is not compared again because the switch has
                    // already matched it.
                    for (int j = 0; j < cmp.length - 1; j++) {
                        if (buffer[st + j] != cmp[j]) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These are read only at call time, so declaring them after the method does not matter for
     * static initialization.
     */
    private static byte[] PAR_PARD = "\\par\\pard".getBytes();

    private static byte[] PAR = "\\par".getBytes();


    /**
     * Null or empty links write nothing; otherwise the field result group stays open, so the text
     * written next becomes the visible link text.
     */
    static void setLink(MemoryStream memoryStream, String hyperlink) {
        if (hyperlink != null && hyperlink.length() != 0) {
            memoryStream.write(FIELD);
            memoryStream.write(HYPERLINK);
            // escape RTF control characters so the link cannot break the document structure
            memoryStream.write(BaseUtils.getBytes(escape(hyperlink)));
            memoryStream.write(FLDRSLT);
        }
    }

    /**
     * Puts a backslash before each backslash and brace of the text.
     */
    static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '{' || c == '}') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }
}
