/*
 * Turns laid-out text chunks into RTF markup written to a MemoryStream. drawCTCell, drawTextChunk
 * and drawEditableTextChunk look up the chunk's font and color indices through the writer's font
 * and color handlers and read its style bits and underline and strikethrough flags. They then hand
 * these to drawText, which writes formatting control words followed by the escaped characters.
 * drawTextChunk can first write an exact line spacing. Static helpers write alignment, frame
 * rotation, frame reference and paragraph-reset tokens. Each instance keeps the formatting toggle
 * state and a pending word-wrap prefix, which the next drawText call writes once.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.TextChunk;
import com.inet.report.util.MemoryStream;

public class RTFText {
    /**
     * RTF paragraph alignment control words; writePar picks one of the four.
     */
    static final byte[] QL = BaseUtils.getBytes("\\ql");
    static final byte[] QC = BaseUtils.getBytes("\\qc");
    static final byte[] QR = BaseUtils.getBytes("\\qr");
    static final byte[] QJ = BaseUtils.getBytes("\\qj");
    private static final byte[] FORECOL = BaseUtils.getBytes("\\cf");
    private static final byte[] SLF = BaseUtils.getBytes("\\f");
    static final byte[] SLTS = BaseUtils.getBytes("\\fs");
    private static final byte[] SLI = BaseUtils.getBytes("\\i");
    private static final byte[] SLI0 = BaseUtils.getBytes("\\i0");
    private static final byte[] SLB = BaseUtils.getBytes("\\b");
    private static final byte[] SLB0 = BaseUtils.getBytes("\\b0");
    private static final byte[] SLU = BaseUtils.getBytes("\\ul");
    private static final byte[] SLU0 = BaseUtils.getBytes("\\ul0");
    private static final byte[] STRIKE = BaseUtils.getBytes("\\strike");
    private static final byte[] STRIKE0 = BaseUtils.getBytes("\\strike0");
    static final byte[] SLPAR = BaseUtils.getBytes("\\par");
    static final byte[] SLPARD = BaseUtils.getBytes("\\pard");
    static final byte[] SLTS2 = BaseUtils.getBytes("\\fs2");
    static final byte[] LINE_SPACE = BaseUtils.getBytes("\\sl");
    private static final byte[] LINE_SPACE_MULT0 = BaseUtils.getBytes("\\slmult0");

    static final byte[] FLDENDBRACETS = BaseUtils.getBytes("}}}\n");
    private static final byte[] FLD90GRAD = BaseUtils.getBytes("\\frmtxbtlr");
    private static final byte[] FLD270GRAD = BaseUtils.getBytes("\\frmtxtbrl");
    private static final byte[] UNICODE = BaseUtils.getBytes("\\u");

    /*default relative line spacing*/
    static final double DEFAULT_RELATIVE_LINE_SPACING = 1.0;

    private RTFDocumentWriter writer;
    private RTFFont fontHandler;
    private RTFColor colorHandler;

    /**
     * Filled by evaluateFontParams and read only by drawCTCell; the other draw methods use locals
     * instead.
     */
    private int font_id;
    private int color_id;
    private int font_size;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private boolean strikeout;

    /**
     * Toggle state that drawText compares against so each style word is written only on a change;
     * drawText resets all four to false before it returns.
     */
    private boolean lastBold;
    private boolean lastItalic;
    private boolean lastUnderlined;
    private boolean lastStrikethrough;

    private boolean firstLine = false;
    /**
     * A one-shot flag: when true, the next drawText call writes wordWrapDiff before the text and
     * then clears the flag.
     */
    private boolean wordWrapLineBreak = false;
    private String wordWrapDiff = "";
    private int languageIndexGlobal = -1;

    /**
     * The language index is read once here; a value of 0 lets drawText write characters 0x80 to
     * 0xFF as hex escapes instead of Unicode tokens.
     */
    RTFText(RTFDocumentWriter writer){
        this.writer = writer;
        this.colorHandler = writer.getColorHandler();
        this.fontHandler = writer.getFontHandler();
        this.languageIndexGlobal = fontHandler.getLanguageIndexGlobal();
    }

    /**
     * Bit 1 of the style sets bold and bit 2 sets italic, so style 3 gives both.
     */
    private void evaluateFontParams(TextChunk tmpText) {
        FontLayout fl = tmpText.getFontLayout();
        FontContext fc = tmpText.getFontContext();
        font_id = fontHandler.getFontID(fl);
        int col_code = RTFColor.getRGBColor(fc.getColor());
        color_id = colorHandler.getColorID(col_code);
        int style = fc.getCcStyle();
        bold = (style & 1) != 0;
        italic = (style & 2) != 0;
        font_size = fl.getSizePoints();
        underline = fc.isUnderline();
        strikeout = fc.isStrikethrough();
    }

    /**
     * The chunk must be a TextChunk because of the cast below; a null chunk is only logged in
     * debug mode.
     */
    void drawCTCell(Chunk txt, int x, int y, int wd, String hyperlink,MemoryStream memoryStream) {
        if (txt == null) {
           if(BaseUtils.isDebug()) BaseUtils.debug("CT Cell: text part == null");
            return;
        }
        RTFUtils.setLink(memoryStream, hyperlink);
        TextChunk tmpText = (TextChunk) txt;
        if (tmpText.getText().length() == 0)
            return;
        evaluateFontParams(tmpText);
        drawText(tmpText, color_id, font_id, bold, italic, font_size, underline, strikeout, memoryStream);
    }

    void drawTextChunk(Chunk txt, int absLineSpacing, int textExtraLeading, double relLineSpacing, MemoryStream memoryStream) {
        if (txt == null) {
            return;
        }
        TextChunk tmpText = (TextChunk) txt;
        // The new stream is registered with the writer through addObject(0, ...) so the text is
        // still output.
        if(memoryStream == null) {// no stream given, so a new paragraph is needed
            memoryStream = new MemoryStream();
            writer.addObject(0, memoryStream);
        }
        FontLayout fl = tmpText.getFontLayout();
        FontContext fc = tmpText.getFontContext();
        int fid = fontHandler.getFontID(fl);
        int col_code = RTFColor.getRGBColor(fc.getColor());
        int cid = colorHandler.getColorID(col_code);
        int style = fc.getCcStyle();
        boolean bold = (style & 1) != 0;
        boolean italic = (style & 2) != 0;
        int fontSize = fl.getSizePoints();
        boolean underlined = fc.isUnderline();
        boolean strikethrough = fc.isStrikethrough();
        
        // Absolute spacing is forced only when absLineSpacing equals Integer.MIN_VALUE and the
        // font has extra leading or the relative spacing differs from 1.0.
        boolean force_abs_linespacing = absLineSpacing == Integer.MIN_VALUE && (fl.getExtraLeading() != 0 || relLineSpacing != DEFAULT_RELATIVE_LINE_SPACING);
        boolean textHasExtraLeading = fl.getExtraLeading() != 0;
        
        if(force_abs_linespacing){
            int ascentMaxPT = fl.getAscent();
            // For example, ascent 10, descent 3, leading 2 and relLineSpacing 1.5 give (int)(15 *
            // 1.5) = 22.
            int lineHeight = (int)((ascentMaxPT + fl.getDescent() + fl.getLeading()) * relLineSpacing);//linespacing
            writeAbsLineSpacing(memoryStream, lineHeight, textHasExtraLeading, relLineSpacing);
            // lineHeight already includes the ascent, so the difference can only be positive when
            // relLineSpacing is below 1. For example, ascent 30, descent 6, leading 0 and factor
            // 0.5 give lineHeight 18, and a further \sl12 is written.
            if(firstLine && tmpText.isFirst()){
                // char height
                int charHeight = ascentMaxPT;
                // difference between char height and line spacing
                int char_line_spacing_diff = charHeight - lineHeight;
                // enlarge line spacing if charHeight > lineHeight
                if (char_line_spacing_diff > 0) {
                    memoryStream.write(LINE_SPACE);
                    memoryStream.writeIntAsString(char_line_spacing_diff);
                }
            }
        }

        drawText(tmpText, cid, fid, bold, italic, fontSize, underlined, strikethrough, memoryStream);
    }

    /**
     * Writes the font size, the style toggles, the color and the font, then the characters.
     * Afterwards it closes underline, strikethrough, bold and italic, so every chunk starts and
     * ends with these off.
     */
    private void drawText(TextChunk tmpText, int cid, int fid, boolean bold, boolean italic, int fontSize, boolean underlined, boolean strikethrough, MemoryStream memoryStream) {
        int lastFontID = -1;
        int lastFontSize = -1;
        int beforeSize = memoryStream.size();
        // lastFontSize is a local set to -1 just above, so \fs is written on every call. The size
        // is in half-points, so a 12 pt font gives \fs24.
        if (lastFontSize == -1 || lastFontSize != fontSize) {
            memoryStream.write(RTFText.SLTS);
            memoryStream.writeIntAsString(2 * fontSize);
            lastFontSize = fontSize;
        }
        if (italic && !lastItalic) {
            memoryStream.write(RTFText.SLI);
        } else if (!italic && lastItalic) {
            memoryStream.write(RTFText.SLI0);
        }
        lastItalic = italic;
        if (bold && !lastBold) {
            memoryStream.write(RTFText.SLB);
        } else if (!bold && lastBold) {
            memoryStream.write(RTFText.SLB0);
        }
        lastBold = bold;
        if (underlined) {
            if (!lastUnderlined)
                memoryStream.write(RTFText.SLU);
        } else if (!underlined && lastUnderlined)
            memoryStream.write(RTFText.SLU0);
        lastUnderlined = underlined;
        if (strikethrough && !lastStrikethrough) {
            memoryStream.write(RTFText.STRIKE);
        } else if (!strikethrough && lastStrikethrough) {
            memoryStream.write(RTFText.STRIKE0);
        }
        lastStrikethrough = strikethrough;
        memoryStream.write(RTFText.FORECOL);
        memoryStream.writeIntAsString(cid);
        memoryStream.write(RTFText.SLF);
        memoryStream.writeIntAsString(fid);
        // The space ends the last control word, so that a leading digit or letter of the text is
        // not read as part of it, for example as part of the font number.
        if (beforeSize != memoryStream.size()) {
            memoryStream.write(' ');
        }
        boolean ucf = false;//unicode token written before, so a delimiting space is needed
        String content = tmpText.getText();
        // The prefix is written as raw bytes before the text and is not passed through addByte.
        if(wordWrapLineBreak){
            if(wordWrapDiff.length() != 0){
                memoryStream.write(BaseUtils.getBytes(wordWrapDiff));
            }
            wordWrapLineBreak = false;
        }
        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            // ASCII goes through addByte, which escapes braces and backslashes and turns tabs into
            // two spaces.
            if (ch <= 0x7F) {
                if(ucf) {
                    memoryStream.write(' ');
                    ucf = false;
                }
                addByte(memoryStream, (byte) ch);
            }else
            if (languageIndexGlobal == 0 && ch <=  0xFF) {
                if(ucf) {
                    memoryStream.write(' ');
                    ucf = false;
                }
                addNotAsciiByte(memoryStream,ch);
            } else {
                memoryStream.write(UNICODE);/*using unicode token*/
                memoryStream.writeIntAsString((short)ch);/*writing unicode value*/
                // Marks that a space must come before the next literal character, so a following
                // digit would not extend the number.
                ucf = true;
            }
        }

        if (lastUnderlined) {
            lastUnderlined = false;
            memoryStream.write(RTFText.SLU0);
        }
        if (lastStrikethrough) {
            lastStrikethrough = false;
            memoryStream.write(RTFText.STRIKE0);
        }

        if (lastBold) {
            lastBold = false;
            memoryStream.write(RTFText.SLB0);
        }
        if (lastItalic) {
            lastItalic = false;
            memoryStream.write(RTFText.SLI0);
        }
    }

    /**
     * Sets the horizontal and vertical reference (page or margin) of the surrounding frame.
     *
     * @param mstreamTmp the stream to write to
     * @param RTFDoc the document providing the start positions
     */
    static void defineRelativeTextPos(MemoryStream mstreamTmp, RTFDocument RTFDoc) {
        if (RTFDoc.getXStartPos() == 0)
            mstreamTmp.write(RTFDocument.PHPG);
        else if (RTFDoc.getXStartPos() == 1)
            mstreamTmp.write(RTFDocument.PHMRG);
        if (RTFDoc.getYStartPos() == 0)
            mstreamTmp.write(RTFDocument.PVPG);
        else if (RTFDoc.getYStartPos() == 1)
            mstreamTmp.write(RTFDocument.PVMRG);
    }

    protected void setWordWrapLineBreak(boolean wordWrapLineBreak){
        this.wordWrapLineBreak = wordWrapLineBreak;
    }

    protected void setWordWrapDiff(String wordWrapDiff){
        this.wordWrapDiff = wordWrapDiff;
    }

    /**
     * Writes the text flow direction for a rotation of 90 or 270 degrees.
     */
    static void setRotation(MemoryStream mstream, int rotation) {
        switch (rotation) {
            case 90: {
                mstream.write(RTFText.FLD90GRAD);
                break;
            }
            case 270: {
                mstream.write(RTFText.FLD270GRAD);
                break;
            }
            default:
        }
    }

    /* line break handling */
    static void writePar(MemoryStream mstream, int alignment, boolean setPar) {
        if (setPar) {
            mstream.write(SLPAR);
        }
        switch (alignment) {
            case 2: {
                mstream.write(RTFText.QC);
                break;
            }
            case 3: {
                mstream.write(RTFText.QR);
                break;
            }
            case 4: {
                mstream.write(RTFText.QJ);
                break;
            }
            default:
                mstream.write(RTFText.QL);
                break;
        }
    }

    /**
     * A negative \sl value with \slmult0 asks RTF for exactly this spacing. Values below 40 are
     * raised to 40, so a height of 22 is written as \sl-40\slmult0. The last two parameters are
     * not read here.
     */
    static void writeAbsLineSpacing(MemoryStream memoryStream, int linespacing, boolean textHasExtraLeading, double relLineSpacing) {
        memoryStream.write(LINE_SPACE);
        if(linespacing < 40){
            linespacing = 40;
        }
        memoryStream.writeIntAsString(-linespacing);
        memoryStream.write(LINE_SPACE_MULT0);
    }

    private static void addByte(MemoryStream mstream, byte b) {
        // Braces and backslashes fall through to the write below after a backslash prefix, while a
        // tab returns early having written two spaces.
        switch (b) {
            case '{':
            case '}':
            case '\\': {
                mstream.write('\\');
                break;
            }
            case 9: {
                mstream.write(' ');
                mstream.write(' ');
                return;
            }
            default:
        }
        mstream.write(b);
    }

    /**
     * Writes \' and the char's low byte as two hex digits, so callers must pass only chars up to
     * 0xFF.
     */
    private static void addNotAsciiByte(MemoryStream mstream, char c) {
        mstream.write('\\');
        mstream.write('\'');
        mstream.writeByteAsHexString((byte)c);
    }

    /*create tab stops for text alignment*/
    void createTabStops(MemoryStream mstream){
        mstream.write(RTFUtils.SLPARD);
        mstream.write(BaseUtils.getBytes("\\plain"));
        mstream.write(BaseUtils.getBytes("\\ltrpar"));
        mstream.write(RTFText.QL);
        mstream.write(BaseUtils.getBytes("\\li0\\ri0"));
        mstream.write(BaseUtils.getBytes("\\slmult1"));
    }

    /**
     * Works like drawTextChunk but never writes line spacing, and likewise needs a TextChunk and
     * makes a registered stream when none is given.
     */
    void drawEditableTextChunk(Chunk txt, MemoryStream memoryStream) {
        if (txt == null) {
            return;
        }
        TextChunk tmpText = (TextChunk) txt;
        if(memoryStream == null) {
            memoryStream = new MemoryStream();
            writer.addObject(0, memoryStream);
        }
        FontLayout fl = tmpText.getFontLayout();
        FontContext fc = tmpText.getFontContext();
        int fid = fontHandler.getFontID(fl);
        int col_code = RTFColor.getRGBColor(fc.getColor());
        int cid = colorHandler.getColorID(col_code);
        int style = fc.getCcStyle();
        boolean bold = (style & 1) != 0;
        boolean italic = (style & 2) != 0;
        int fontSize = fl.getSizePoints();
        boolean underlined = fc.isUnderline();
        boolean strikethrough = fc.isStrikethrough();
        drawText(tmpText, cid, fid, bold, italic, fontSize, underlined, strikethrough, memoryStream);
    }
}
