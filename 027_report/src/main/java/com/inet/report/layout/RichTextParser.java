/*
 * Turns an RTF string into text runs, line breaks, list items and images on a LineWriter.
 * emitField stores the input and the starting font style. process then walks the characters:
 * backslashes go to readControlWord, braces push and pop RtfGroup objects on groupStack, and plain
 * or hex-encoded characters collect in text or bufferedBytes. When the active group's style
 * differs from the style last loaded into the parser fields, the buffered text is first emitted as
 * one TextRun in the older style, and then the new style is loaded. List paragraphs build an
 * ElementContainer tree that is written when the list ends, and hex picture data collects in
 * Picture and is decoded when its group ends. The package-private begin, end and setter methods
 * share these fields with process, so they act on whatever group and state the parse has reached.
 */
package com.inet.report.layout;

import com.inet.report.ReportContext;
import com.inet.report.ReportViewerSupport;
import com.inet.report.encode.PictureDecoder;
import com.inet.report.list.CharBytesCache;
import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList;
import com.inet.report.util.ByteWriter;
import java.awt.Font;
import java.awt.Image;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;

/**
 * emitField must run before process, because process reads input and the font fields that
 * emitField sets.
 */
public final class RichTextParser extends RtfHandler
{
    /**
     * Records whether a shape group has ended; beginShape clears the flag and endShape sets it.
     */
    final class Shape
    {
        boolean visible = false;

        final void clear()
        {
            visible = false;
        }

        final void markVisible()
        {
            if (!visible)
            {
                visible = true;
            }
        }

    }

    /**
     * Collects one picture. The w97 and w95 flags tell which of the two picture variants were
     * begun and finished, the size fields come from setPictureProperty, and data holds the bytes
     * decoded from hex in state 3.
     */
    final class Picture
    {
        boolean w97 = false;
        boolean w97Done = false;
        boolean w95 = false;
        boolean w95Done = false;

        int goalWidth;
        int goalHeight;

        /**
         * 100 means unscaled: endPicture computes picWidth * scaleX / 1500, which for 100 equals
         * picWidth / 15.
         */
        int scaleX = 100;
        int scaleY = 100;
        int picWidth, picHeight;

        ByteWriter data = new ByteWriter();

        /**
         * Restores the values of a new Picture, so a reused instance carries no size or bytes from
         * the previous picture.
         */
        final void reset()
        {
            w97 = false;
            w97Done = false;
            w95 = false;
            w95Done = false;

            goalWidth = 0;
            goalHeight = 0;
            scaleX = 100;
            scaleY = 100;
            picWidth = 0;
            picHeight = 0;

            data.setLength(0);
        }
    }

    /**
     * Both are created lazily by beginShape and beginPicture and reused afterwards. picture must
     * exist before beginBinaryData or setPictureProperty runs, since both dereference it.
     */
    Shape shape = null;
    Picture picture = null;
    /**
     * Parser state: 0 = text, 2 = hex encoded character, 3 = hex encoded picture data.
     */
    int state;

    /**
     * Property stack.
     */
    private RtfGroup currentGroup;
    private Stack groupStack = new Stack();
    private int groupDepth = 0;
    /**
     * Font table.
     */
    Hashtable fontTable;
    /**
     * Color table.
     */
    IntList colorTable = new IntList();
    /**
     * Accumulated text in a buffer.
     */
    StringBuffer text = new StringBuffer();
    /**
     * Name of the currently reading control word.
     */
    StringBuffer controlWord = new StringBuffer();
    /**
     * Parameter of the currently reading control word.
     */
    StringBuffer controlParam = new StringBuffer();
    /**
     * Bytes of hex encoded characters that are not yet decoded.
     */
    IntList bufferedBytes = new IntList();

    /**
     * When reuseChar is false, the next nextChar call returns the character it is given instead of
     * reading on. failed is set when a LayoutException leaves process, and it silences the unread
     * content log.
     */
    private boolean reuseChar = true, failed;

    /**
     * Last TextRun built by makeFontContext.
     */
    TextRun fontContext;
    /**
     * fontFace through fontCharset hold the style of the text now buffered; loadGroupState copies
     * them from the current group, and styleChanged compares them with it.
     */
    int fontFace;
    String fontFamily;
    boolean bold, italic, underline, strike;
    int fontSize, colorIndex = -1;
    int fontCharset, codePage;
    /**
     * True while inside a group whose parent has type 0; characters and keywords are then dropped
     * until the next '}', which resets it.
     */
    boolean skipping = false;
    /**
     * The RTF string from emitField; position is the index of the last character read, and -1
     * before the first.
     */
    private String input;

    private int position = -1;

    /**
     * listCurrent is the container that receives the next list element, and listRoot is the
     * outermost one; both are null while no list is open.
     */
    private ElementContainer listCurrent;
    private ElementContainer listRoot;
    /**
     * Paragraph that startListItem adds to the list tree; storeListText fills its text first.
     */
    ParagraphProperties2 listElement;

    /**
     * Nesting depth passed to the LineWriter while writeList recurses.
     */
    private int listDepth;
    /**
     * Number of the font in the font table, -1 if not set.
     */
    int fontNumber = -1;
    String fontName;
    int defaultFontSize;

    int defaultCharWidth;
    /**
     * Style given to emitField, kept apart from the fields that groups change.
     */
    boolean initialBold, initialItalic, initialUnderline, initialStrike;
    int initialCharset;
    /**
     * Every Numeration built by createNumeration, in creation order; null until the first one.
     */
    private ObjectList numerations;
    /**
     * initKeywords runs once when the class loads, ahead of the RtfKeyword.getValue lookups in
     * applyControl.
     */
    static
    {
        RtfKeyword.initKeywords();
    }
    /**
     * Stays true until the outermost group closes; if it is still true when the input runs out,
     * process logs that content may be left.
     */
    private boolean expectContent = true;
    /**
     * Only while this is set does needsFlush check for a style change before the next character.
     */
    private boolean textPending = false;
    /**
     * Number of line breaks endList emits before writing the list.
     */
    private int listEndCount = 0;
    /**
     * The numeration that setNumerationValue and setUnicodeNumeration write to; numerationStart
     * and numerationId are staged by setNumerationCounter for updateNumerations.
     */
    Numeration numeration;
    int numerationStart;
    int numerationId;

    /**
     * Writer and context of the running process call, used by the flush and list methods.
     */
    private LineWriter lineWriter;
    private ReportContext context;

    /**
     * 32 entries, one for each byte 0x80 to 0x9F, indexed by the byte minus 0x80 in toWindowsChar.
     */
    static int[] cp1252Table = {8364, 129, 8218, 402, 8222, 8230, 8224, 8225, 710, 8240, 352, 8249, 338, 141, 381, 143, 144, 8216, 8217, 8220, 8221, 8226, 8211, 8212, 732, 8482, 353, 8250,
        339, 157, 382, 376};

    /**
     * One list definition with settings for nine levels, indexes 0 to 8. level selects the slot
     * that the setters write and starts at -1, so it has to be 0 to 8 before setNumerationValue or
     * setUnicodeNumeration runs.
     */
    final class Numeration
    {

        int[] levelTypes;
        int[] firstIndents;
        int[] indentOffsets;
        int[][] firstIndentTabs;
        int[][] indentOffsetTabs;
        int level = -1;
        int id;
        int start;

        Numeration()
        {
            levelTypes = new int[9];
            firstIndents = new int[9];
            indentOffsets = new int[9];
            firstIndentTabs = new int[9][];
            indentOffsetTabs = new int[9][];
        }
    }

    /**
     * Resets the read position and loads the starting style. fontStyle uses the same bits as
     * computeStyleFlags, so 1|4 = 5 starts bold and underlined, and a defaultCharWidth of -1 is
     * stored as 0.
     */
    public final void emitField(String text, String fontName, int fontSize, int fontStyle, int defaultCharWidth, int defaultCharSet)
    {
        this.input = text;
        position = -1;

        this.fontFamily = fontName;
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.defaultFontSize = fontSize;
        italic = (fontStyle & Font.ITALIC) > 0;

        bold = (fontStyle & Font.BOLD) > 0;
        initialBold = bold;
        initialItalic = italic;
        underline = initialUnderline = (fontStyle & 4) > 0;
        strike = initialStrike = (fontStyle & 0x8) > 0;
        fontCharset = defaultCharSet;
        initialCharset = defaultCharSet;
        this.defaultCharWidth = defaultCharWidth == -1 ? 0 : defaultCharWidth;

        // With colorIndex 0, makeFontContext reads the first colorTable entry once a table exists.
        colorIndex = 0;
    }

    private char nextChar(char c)
    {
        if (position >= input.length() - 1)
        {
            return '\uffff';
        }
        if (reuseChar)
        {
            c = input.charAt(++position);
        }
        else
        {
            reuseChar = true;
        }
        return c;
    }

    /**
     * Reads input to its end, dispatching on each character, then flushes what remains with
     * finish2. A LayoutException marks the parser failed, drops the buffered text and is passed
     * on. Any other error is written into the output as an Arial 12 run, with a missing-'{'
     * message when the input did not begin with one.
     */
    public final void process(LineWriter writer, ReportContext ctx) throws LayoutException
    {
        // After emitField position is -1, so this starts false and becomes true only if '{' is
        // read at index 0.
        boolean beginsWithCurlyBrace = position != -1;
        this.lineWriter = writer;
        this.context = ctx;
        try
        {
            // hbNdx counts the hex digits read for the current byte, and hbValue accumulates them.
            int hbNdx = 0;
            int hbValue = 0;
            char c = 0;

            while (position < input.length() - 1)
            {
                c = nextChar(c);
                switch (c)
                {
                    // readControlWord may leave its delimiter for reuse; passing c back to
                    // nextChar on the next round returns it.
                    case '\\':
                        c = readControlWord();
                        continue;
                    case '{':
                        openGroup();
                        if (position == 0)
                        {
                            beginsWithCurlyBrace = true;
                        }
                        continue;
                    case '}':
                        closeGroup();
                        continue;
                    // Line breaks in the RTF source carry no text, which also lets hex data span
                    // lines.
                    case '\r':
                    case '\n':
                        continue;
                    // Inside groups of types 4, 5 and 6 a semicolon ends the current item;
                    // elsewhere it is text.
                    case ';':
                        if (currentGroup.type == 6 || currentGroup.type == 4 || currentGroup.type == 5)
                        {
                            currentGroup.endItem();
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                // Checked after the brace cases, so a '}' still closes a skipped group.
                if (skipping)
                {
                    continue;
                }
                if (state == 0)
                {
                    writeChar(c);
                }
                else if (state == 2 || state == 3)
                {
                    // Each hex digit shifts in four bits. For "\'e9", 'e' gives 14 and '9' gives
                    // 14*16+9 = 233, which goes to writeByte. A non-hex character throws, ending
                    // the parse through the generic catch.
                    hbValue <<= 4;
                    if (Character.isDigit(c))
                    {
                        hbValue += c - '0';
                    }
                    else if (Character.isLowerCase(c))
                    {
                        if ((c < 'a') || (c > 'f'))
                        {
                            throw new RuntimeException("invalid hex: " + c);
                        }
                        hbValue += c - 'a' + 10;
                    }
                    else
                    {
                        // Upper case
                        if ((c < 'A') || (c > 'F'))
                        {
                            throw new RuntimeException("invalid hex: " + c);
                        }
                        hbValue += c - 'A' + 10;
                    }

                    hbNdx++;
                    if (hbNdx == 2)
                    {
                        // State 3 keeps adding bytes to the picture until its group closes; state
                        // 2 covers exactly one escaped byte, so it falls back to text.
                        if (state == 3)
                        {
                            picture.data.write(hbValue);
                        }
                        else
                        {
                            writeByte(hbValue);
                            state = 0;
                        }
                        hbValue = hbNdx = 0;
                    }
                }
                else
                {
                    // State
                    throw new Exception("Binary state processing is not implemented");
                }
            }
            // Content is left when the outermost group never closed; failed, set by an earlier
            // LayoutException, silences this log.
            if (expectContent && !failed)
            {
                ReportViewerSupport.logError("An unread content may be left");
            }
            finish2();
        }
        catch (LayoutException le)
        {
            // Marks the parser failed and drops the buffered text before passing the exception on.
            failed = true;
            text.setLength(0);
            throw le;
        }
        catch (Throwable e)
        {
            Font font = new Font("Arial", Font.PLAIN, 12);
            FontSpec fontSpec = new FontSpec(font, "Arial", 240);
            TextRun fc = new TextRun(fontSpec, 255, Font.PLAIN);
            lineWriter.addRun(fc);
            if (!beginsWithCurlyBrace)
            {
                lineWriter.addText("Invalid RTF text:\nThe text doesn't\nbegin with '{'.");
            }
            else
            {
                ReportViewerSupport.logTrace(e);
                // toString names the exception type even when getMessage is null.
                if (e instanceof NullPointerException)
                {
                    lineWriter.addText("Error by processing RTF text: " + e);
                }
                else
                {
                    lineWriter.addText("Invalid RTF text:\n" + e.getMessage());
                }
            }
            return;
        }
    }

    /**
     * Handle a '{' -- start a new group.
     */
    private void openGroup()
    {
        // The new group's parent is the current group when that group is shallower than the new
        // depth, otherwise its parent. Example: with a depth-1 group open, '{' makes depth 2 and
        // the depth-1 group becomes the parent. The previous group is pushed, null for the first
        // brace, so popGroup can restore it.
        groupDepth++;

        RtfGroup lastGroup = null;
        if (currentGroup != null)
        {
            if (currentGroup.level == groupDepth)
            {
                lastGroup = currentGroup.parent;
            }
            else if (currentGroup.level < groupDepth)
            {
                lastGroup = currentGroup;
            }
            else
            {
                lastGroup = currentGroup.parent;
            }
        }

        RtfGroup newGroup = new RtfGroup(this, lastGroup, groupDepth);
        groupStack.push(currentGroup);
        currentGroup = newGroup;
        // Groups nested directly in a type-0 group are flagged, and their content is skipped until
        // '}'.
        if (lastGroup != null && lastGroup.type == 0)
        {
            currentGroup.setFlag(0);
            skipping = true;
        }
    }

    /**
     * Applies a property control word to the current group.
     *
     * @return true if the group handled the control word
     */
    private boolean applyGroupProperty(int id, int param, boolean hasParam)
    {
        return currentGroup.applyProperty(id, param, hasParam);
    }

    /**
     * Handle a '}' -- close a group.
     */
    private void closeGroup()
    {
        // The group's own end handling runs while it is still current, before the parent is
        // restored.
        currentGroup.endGroup();
        skipping = false;
        popGroup();
    }

    /**
     * At depth 0 the outermost group stays current and nothing is popped; this marks the document
     * as closed. Deeper closes restore the previous group and its parse state, so a picture group
     * in state 3 returns to its parent's state. An extra '}' drives the depth below 0 and throws.
     */
    private void popGroup()
    {
        groupDepth--;
        if (groupDepth < 0)
        {
            throw new RuntimeException("negative group count found= " + groupDepth);
        }
        if (groupDepth == 0)
        {
            expectContent = false;
        }
        else
        {
            currentGroup = (RtfGroup) groupStack.pop();
            state = currentGroup.state;
        }
    }

    /**
     * Reads a control word with its optional numeric parameter and applies it.
     *
     * @return the character that follows the control word
     * @throws LayoutException if writing the text fails
     */
    private char readControlWord() throws LayoutException
    {
        // Letters form the keyword, and an optional '-' plus digits form the parameter. "\fs24 "
        // gives fs and 24 with the space consumed; "\b}" gives b without a parameter and leaves
        // '}' for the main loop. Non-letter starts go to handleSymbol first; any it does not
        // handle, such as '*', become one-character keywords.
        boolean hasParam = false;
        int param = 0;

        // Read the cword
        controlWord.setLength(0);
        controlParam.setLength(0);
        char c = nextChar((char) 0);
        // In skipped groups the character after the backslash is consumed unread, so an escaped
        // brace there does not change the group depth.
        if (skipping)
        {
            return c;
        }
        if (!Character.isLetter(c))
        {
            if (handleSymbol(c))
            {
                return c;
            }
        }
        controlWord.append(c);

        c = nextChar(c);
        while (Character.isLetter(c))
        {
            controlWord.append(c);
            c = nextChar(c);
        }
        // In groups of type 6 one space after the keyword is stepped over, so a parameter
        // separated by that space is still read as the parameter.
        if (c == ' ')
        {
            if (currentGroup.type == 6)
            {
                c = nextChar(c);
            }
        }
        if (c == -1)
        {
            throw new RuntimeException("unexpected end of file");
        }

        boolean negativeParam = false;

        // Read the parameter
        if (c == '-')
        {
            negativeParam = true;
            c = nextChar(c);
            if (c == -1)
            {
                throw new RuntimeException("unexpected end of file");
            }
        }
        if (Character.isDigit(c))
        {
            hasParam = true;
            while (Character.isDigit(c))
            {
                controlParam.append(c);
                c = nextChar(c);
            }
            // A value too large for int is logged and leaves param at 0, while hasParam stays
            // true.
            try
            {
                param = Integer.parseInt(controlParam.toString());
            }
            catch (Throwable x)
            {
                ReportViewerSupport.logTrace(x);
                controlParam.setLength(0);
            }
            if (negativeParam)
            {
                param = -param;
            }
        }
        else if (negativeParam)
        {
            throw new RuntimeException("negative Number not defined");
        }

        // The keyword is applied before its delimiter is looked at, so a ';' ends an item only
        // after the keyword has taken effect.
        applyControl(param, hasParam);
        if (c == ';')
        {
            currentGroup.endItem();
        }
        else if (Character.isWhitespace(c))
        {
            // A whitespace delimiter belongs to the keyword and is consumed; in a type-60 group it
            // also starts hex picture data through beginBinaryData.
            if (currentGroup.type == 60)
            {
                beginBinaryData();
            }
        }
        else
        {
            // Any other delimiter, such as '\' or '}', is handed back to the main loop through
            // nextChar.
            reuseChar = false;
        }
        return c;
    }

    /**
     * With code page 1252 the byte is converted directly. Any other code page, including 0,
     * buffers the byte so that multi-byte sequences decode together. Example: with codePage 0 byte
     * 233 is buffered; the first flushBytes sets codePage to 1252, and later bytes take the direct
     * path.
     */
    private void writeByte(int b) throws LayoutException
    {
        switch (codePage)
        {
            case 1252:
                writeChar(toWindowsChar((char) b));
                break;
            default:
                writeRawByte(b);
                break;
        }
    }

    /**
     * Buffered bytes are decoded first so that they come before c in text. When a style check is
     * pending and the group's style differs from the loaded one, the text so far is emitted in the
     * old style before the group's style is loaded. A positive skipCount drops c and counts down
     * instead. Non-blank characters outside skipped groups set flag -1 on the group.
     */
    final void writeChar(char c) throws LayoutException
    {
        flushBytes();
        if (needsFlush())
        {
            if (text.length() > 0)
            {
                textPending = false;
                flushText();
                text.setLength(0);
            }
            loadGroupState();
            textPending = false;
        }
        if (0 < currentGroup.skipCount)
        {
            --currentGroup.skipCount;
        }
        else
        {
            text.append(c);
        }
        if (currentGroup == null)
        {
            if (ReportViewerSupport.isDetailEnabled())
            {
                ReportViewerSupport.logDebug((Object) "currentGroupProperties==null");
            }
        }
        else if (!currentGroup.isSkipped() && !Character.isWhitespace(c))
        {
            currentGroup.setFlag(-1);
        }
    }

    /**
     * Decodes the buffered bytes with the current code page and appends them to the text.
     */
    final void flushBytes()
    {
        // All bytes are decoded in one call, so multi-byte characters stay whole. A codePage of 0
        // is changed to 1252 in the field itself. The charset name is "Cp" plus the code page, so
        // 1251 gives "Cp1251". If Java lacks that charset, the file.encoding property is tried
        // through CharBytesCache, then the platform default.
        if (bufferedBytes.size() > 0)
        {
            byte[] bytes = new byte[bufferedBytes.size()];
            for (int i = 0; i < bufferedBytes.size(); i++)
            {
                bytes[i] = (byte) bufferedBytes.get(i);
            }
            if (codePage == 0)
            {
                codePage = 1252;
            }
            String s = null;
            try
            {
                s = new String(bytes, "Cp" + codePage);
            }
            catch (UnsupportedEncodingException e)
            {
                ReportViewerSupport.logTrace(e);
                try
                {
                    CharBytesCache cbc = new CharBytesCache(System.getProperty("file.encoding"));
                    s = new String(bytes, cbc.toString());
                }
                catch (UnsupportedEncodingException uee)
                {
                    ReportViewerSupport.logTrace(uee);
                    s = new String(bytes);
                }
            }

            for (int i = 0; i < s.length(); i++)
            {
                text.append(s.charAt(i));
            }
            bufferedBytes.clear();
        }
    }

    /**
     * Counterpart of writeChar for bytes in code pages other than 1252. It flushes on a style
     * change the same way, but buffers b. Here bufferedBytes is decoded only during that flush;
     * otherwise it waits for the next writeChar or flushText.
     */
    private void writeRawByte(int b) throws LayoutException
    {
        if (needsFlush())
        {
            flushBytes();
            if (text.length() > 0)
            {
                textPending = false;
                flushText();
                text.setLength(0);
            }
            loadGroupState();
            textPending = false;
        }
        if (0 < currentGroup.skipCount)
        {
            --currentGroup.skipCount;
        }
        else
        {
            bufferedBytes.add(b);
        }
        if (currentGroup == null)
        {
            if (ReportViewerSupport.isDetailEnabled())
            {
                ReportViewerSupport.logDebug((Object) "currentGroupProperties==null");
            }
        }
        else if (!currentGroup.isSkipped() && !Character.isWhitespace((char) b))
        {
            currentGroup.setFlag(-1);
        }
    }

    /**
     * True only when textPending is set, the group has type 1 or -1, and styleChanged reports a
     * difference; while textPending is false no style switch happens.
     */
    private boolean needsFlush()
    {
        if (textPending && (currentGroup.type == 1 || currentGroup.type == -1) && styleChanged())
        {
            return true;
        }
        return false;
    }

    /**
     * Emits text as one run styled from the parser fields, after decoding any buffered bytes. text
     * is cleared in every case. On a LayoutException textPending is set before the rethrow, so the
     * next character checks the style again.
     */
    private void flushText() throws LayoutException
    {
        if (currentGroup != null)
        {
            lineWriter.setStyle(currentGroup.charset);
        }
        flushBytes();
        String s = text.toString();
        TextRun fc = makeFontContext(context, s, null);
        lineWriter.addRun(fc);
        try
        {
            lineWriter.addText(s);
        }
        catch (Throwable t)
        {
            if (t instanceof LayoutException)
            {
                setTextPending(true);
                throw (LayoutException) t;
            }
            ReportViewerSupport.logTrace(t);
        }
        finally
        {
            text.setLength(0);
        }
    }

    final void setTextPending(boolean b)
    {
        textPending = b;
    }

    /**
     * Runs once the input is exhausted: it emits leftover text and writes any open list. Only a
     * LayoutException propagates; other failures are logged.
     */
    private void finish2() throws LayoutException
    {
        try
        {

            if (text.length() > 0)
            {
                flushText();
            }
            endList();
        }
        catch (Throwable t)
        {
            if (t instanceof LayoutException)
            {
                text.setLength(0);
                throw (LayoutException) t;
            }
            ReportViewerSupport.logTrace(t);
        }
    }

    /**
     * Ends a paragraph. Inside a list the text becomes listElement's text and joins the list tree.
     * Otherwise the text is emitted, followed by any open list. In both cases a line is added and
     * its break is marked.
     */
    final void finishGroup() throws LayoutException
    {
        try
        {
            if (currentGroup.inList)
            {
                storeListText();
                text.setLength(0);
                startListItem();
            }
            else
            {
                if (text.length() > 0 || bufferedBytes.size() > 0)
                {
                    flushText();
                }
                if (listRoot != null)
                {
                    endList();
                }
            }
            lineWriter.addLine(fontCharset);
            BreakMarker bm = lineWriter.getBreak();
            bm.setBreak(true);
        }
        catch (Throwable t)
        {
            if (t instanceof LayoutException)
            {
                text.setLength(0);
                throw (LayoutException) t;
            }
            ReportViewerSupport.logTrace(t);
        }
    }


	/**
	 * Takes the same steps as finishGroup: list text goes into the tree, or else the text and then
	 * any open list are written, and a closing line gets a break.
	 */
	final void finishDocument() throws LayoutException {
	    try {
	        if (currentGroup.inList) {
	            storeListText();
	            text.setLength(0);
	            startListItem();
	        }
	        else {
	            if (text.length() > 0 || bufferedBytes.size() > 0) {
	                flushText();
	            }
	            if (listRoot != null) endList();
	        }
	        lineWriter.addLine(fontCharset);
	        BreakMarker bm = lineWriter.getBreak();
	        bm.setBreak(true);
	    } catch (Throwable t) {
	        if (t instanceof LayoutException) {
	            text.setLength(0);
	            throw (LayoutException) t;
	        }
	        ReportViewerSupport.logTrace(t);
	    }
	}


    /**
     * Returns true when the symbol is fully handled here. Escaped braces and backslash become
     * literal text, and \' switches to hex state 2 for the next two characters. '-', ':', '_', '|'
     * and '~' are consumed without output. False makes readControlWord treat the symbol as a
     * keyword name.
     */
    private boolean handleSymbol(char symbol) throws LayoutException
    {
        switch (symbol)
        {
            // ignored symbols
            case '-':
            case ':':
            case '_':
            case '|':
            case '~':
                break;
            case '{':
            case '}':
            case '\\':
                writeChar(symbol);
                break;
            case '\'':
                // this must be processed later
                state = 2;
                break;
            case '*':
                return false;
            default:
                return false;
        }
        return true;
    }


    /**
     * Apply a control word.
     *
     * @throws LayoutException if writing the text fails
     */
    private void applyControl(int param, boolean hasParam) throws LayoutException
    {
        // Keyword 22 becomes id 0 once any numeration exists. Properties apply only outside
        // skipped groups: id 10 sets textFlag and restores the group's state, id -1 inside a
        // textFlag group applies property 0, and other ids go to applyGroupProperty. Anything not
        // taken, including ids below -1, reaches applyText with its name.
        String name = controlWord.toString();
        int id = RtfKeyword.getValue(name);
        if (id == 22)
        {
            if (numeration != null || numerations != null && numerations.size() != 0)
            {
                id = 0;
            }
        }
        if (id >= -1 && !currentGroup.isSkipped())
        {
            //simple properties
            if (id == 10)
            {
                currentGroup.textFlag = true;
                state = currentGroup.state;
                return;
            }
            if (currentGroup.textFlag && id == -1)
            {
                currentGroup.applyProperty(0, 0, false);
                return;
            }
            if (applyGroupProperty(id, param, hasParam))
            {
                return;
            }
        }
        currentGroup.applyText(name, param, hasParam);
    }


    /**
     * A second call logs and then replaces the table, dropping the earlier entries.
     */
    final void createFontTable()
    {
        if (fontTable != null)
        {
            ReportViewerSupport.logDebug((Object) "rich text parser: font table has been already created");
        }
        fontTable = new Hashtable();
    }

    /**
     * Appends value to colorTable, so entries are indexed in arrival order by colorIndex in
     * makeFontContext.
     */
    final void bufferByte(int value)
    {
        colorTable.add(value);
    }

    /**
     * Builds a TextRun from the list paragraph's own font, or from the parser's style fields when
     * par is null, and stores it in fontContext. A fontSize of 0 is replaced by defaultFontSize in
     * the field itself. Color stays 0 without a color table; otherwise colorTable.get(colorIndex)
     * is read, so colorIndex must lie within the table.
     */
    private TextRun makeFontContext(final ReportContext context, final String text, final ParagraphProperties2 par)
    {
        int flags = computeStyleFlags();
        if (fontSize == 0)
        {
            fontSize = defaultFontSize;
        }
        int color = 0;
        if (colorTable != null && colorTable.size() != 0)
        {
            color = colorTable.get(colorIndex);
        }
        FontDescriptor fd;
        if (par != null)
        {
            fd = context.createFontDescriptor(par.fontFamily, par.fontStyle, par.fontSize, par.text);
        }
        else
        {
            fd = context.createFontDescriptor(fontFamily, flags, fontSize, text);
        }
        fontContext = new TextRun(fd, color, flags);
        return fontContext;
    }


    /**
     * Makes the parser fields match the current group; later text is flushed with this style.
     */
    private void loadGroupState()
    {
        fontFace = currentGroup.fontName;
        fontFamily = currentGroup.fontFamily;
        bold = currentGroup.bold;
        italic = currentGroup.italic;
        underline = currentGroup.underline;
        strike = currentGroup.strike;
        fontSize = currentGroup.fontSize;
        colorIndex = currentGroup.colorIndex();
        fontCharset = currentGroup.charset;
    }

    /**
     * Packs the style into the bits emitField reads: bold 1, italic 2, underline 4, strike 8. Bold
     * with strike gives 9.
     */
    private int computeStyleFlags()
    {
        int flags = 0;
        if (bold)
        {
            flags = Font.BOLD;
        }
        if (italic)
        {
            flags |= 2;
        }
        if (underline)
        {
            flags |= 4;
        }
        if (strike)
        {
            flags |= 0x8;
        }
        return flags;
    }

    /**
     * Compares every loaded field with the current group. Because sameName treats null as
     * different, a null family on either side always reports a change.
     */
    private boolean styleChanged()
    {
        if (fontFace == currentGroup.fontName && sameName(fontFamily, currentGroup.fontFamily) && bold == currentGroup.bold && italic == currentGroup.italic && underline == currentGroup.underline
            && strike == currentGroup.strike && fontSize == currentGroup.fontSize && colorIndex == currentGroup.colorIndex() && fontCharset == currentGroup.charset)
        {
            return false;
        }

        return true;
    }

    private static boolean sameName(String a, String b)
    {
        if (a == null || b == null)
        {
            return false;
        }
        if (a.equals(b))
        {
            return true;
        }
        return false;
    }

    /**
     * Looks up the key "f" plus fontNumber, so 2 gives "f2", and keeps the old fontName when the
     * key is absent. fontTable must exist once fontNumber is set, because the lookup does not
     * check for null.
     */
    final void resolveFont()
    {
        if (fontNumber != -1)
        {
            String key = "f" + fontNumber;
            String fontName;
            if ((fontName = (String) fontTable.get(key)) != null)
            {
                this.fontName = fontName;
            }
        }
    }

    /**
     * A tab becomes four spaces in the buffered text.
     */
    final void appendTab()
    {
        for (int i = 0; i < 4; i++)
        {
            text.append(' ');
        }
    }

    /**
     * Reports whether text is still buffered.
     */
    public final boolean isComplete()
    {
        if (text.length() > 0)
        {
            return true;
        }
        return false;
    }


    /**
     * Adds listElement to the list tree at its level. With no open list the element must have
     * level 0, and it starts a root container. For the same list, or when either level is nonzero,
     * the current container moves. Deeper levels nest new containers under the last child,
     * creating an empty child if needed. Shallower levels climb through parent containers, or fall
     * back to the root. Two different lists both at level 0 end the old list and start a new root.
     */
    private void startListItem() throws LayoutException
    {
        currentGroup.prepareItem();
        ParagraphProperties2 element = listElement;
        if (listCurrent == null)
        {
            if (element.level != 0)
            {
                throw new RuntimeException("list element level != 0 :" + element.level);
            }
            int nummerator = getNumerationValue(0);
            listCurrent = new ElementContainer(null, element.listId, nummerator);
            listRoot = listCurrent;
        }
        else if (listCurrent.listId == element.listId || !(listCurrent.level == 0 && element.level == 0))
        {
            if (element.level > listCurrent.level)
            {
                while (element.level > listCurrent.level)
                {
                    ParagraphProperties2 last = listCurrent.getLastChild();
                    if (last == null)
                    {
                        last = listCurrent.addNewChild();
                    }
                    int level = last.level + 1;
                    listCurrent = new ElementContainer(last, element.listId, level);
                }
            }
            else if (element.level < listCurrent.level)
            {
                while (listCurrent.level > element.level)
                {
                    ParagraphProperties2 last = listCurrent.parent;
                    if (last == null)
                    {
                        listCurrent = listRoot;
                        break;
                    }
                    listCurrent = last.container;
                }
            }
        }
        else
        {
            endList();
            int nummerator = getNumerationValue(0);
            listCurrent = new ElementContainer(null, element.listId, nummerator);
            listRoot = listCurrent;
        }
        listCurrent.addChild(element);
    }


    /**
     * Writes the collected list after listEndCount line breaks, then clears the list pointers so
     * the next list item starts a new root. With no list open, writeList returns at once.
     */
    private void endList() throws LayoutException
    {
        visitList(listRoot);
        while (0 < listEndCount)
        {
            --listEndCount;
            lineWriter.addLine(fontCharset);
            BreakMarker bm = lineWriter.getBreak();
            bm.setBreak(true);
        }
        writeList(listRoot);
        listCurrent = null;
        listRoot = null;
    }


    /**
     * Brackets the container's children with setListState on and off at a depth one deeper. Errors
     * are logged and not passed on.
     */
    private void writeList(ElementContainer list) throws LayoutException
    {
        if (list == null || list.getChildCount() == 0)
        {
            return;
        }
        try
        {
            lineWriter.setListState(list.type, ++listDepth, true);
            for (int i = 0; i < list.getChildCount(); i++)
            {
                writeListElement(list.getChild(i), i, list.type);
            }
            lineWriter.setListState(list.type, --listDepth, false);
        }
        catch (Throwable ex)
        {
            ReportViewerSupport.logTrace(ex);
        }
    }

    /**
     * Items are numbered from 1 by their index in the container; container elements write nothing
     * themselves. Nested children are written after the element, and writeList ignores null
     * children.
     */
    private void writeListElement(ParagraphProperties2 element, int i, int type) throws LayoutException
    {
        if (!element.isContainer) // child container
        {
            try
            {
                lineWriter.setListDepth(listDepth);
                lineWriter.addListItem(i + 1, type, listDepth);
                TextRun fc = makeFontContext(context, element.text, element);
                if (fc == null)
                {
                    ReportViewerSupport.logWarning("rtf parser: fontContext==null");
                }
                lineWriter.addRun(fc);
                lineWriter.addText(element.text);
            }
            catch (Throwable ex)
            {
                ReportViewerSupport.logTrace(ex);
            }
        }
        writeList(element.children);
    }

    /**
     * The new numeration also becomes the current one, so the setters that follow fill it.
     */
    final void createNumeration()
    {
        numeration = new Numeration();
        if (numerations == null)
        {
            numerations = new ObjectList();
        }
        numerations.add(numeration);
    }

    /**
     * Only key 202 is stored, as the id that updateNumerations matches.
     */
    final void setNumerationField(int key, int value)
    {
        switch (key)
        {
            case 35:
                break;
            case 202:
                numeration.id = value;
                break;
            default:
                break;
        }
    }

    /**
     * Writes into the slot of numeration.level; keys 36 and 37 store the type from
     * toNumerationType.
     */
    final void setNumerationValue(int key, int value)
    {
        switch (key)
        {
            case 3:
            case 33:
                numeration.firstIndents[numeration.level] = value;
                break;
            case 5:
                numeration.indentOffsets[numeration.level] = value;
                return;
            case 36:
            case 37:
                numeration.levelTypes[numeration.level] = toNumerationType(value);
                break;
            default:
                break;
        }
    }

    /**
     * Only key 300 is handled. The first pair of values sets type 1. The second pair sets type 0,
     * but only over a type of -2 or -1, and throws for any other existing type. Other values are
     * logged.
     */
    final void setUnicodeNumeration(int key, int value)
    {
        switch (key)
        {
            case 300:
                if (value == -3929 || value == 0xE00A)
                {
                    numeration.levelTypes[numeration.level] = 1;
                }
                else if (value == -3913 || value == 8226)
                {
                    if (numeration.levelTypes[numeration.level] == -2 || numeration.levelTypes[numeration.level] == -1)
                    {
                        numeration.levelTypes[numeration.level] = 0;
                    }
                    else
                    {
                        throw new RuntimeException("numeration type not allowed here: " + numeration.levelTypes[numeration.level]);
                    }
                }
                else
                {
                    ReportViewerSupport.logError("rich text parser unicode character not recognized " + value);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unlisted values give -2. mapRtfNumberType maps most results back: 0 gives 5 and 5 maps to 0,
     * 18 gives 2 and 2 maps to 18, and 23 gives -1, which maps to -1.
     */
    private static int toNumerationType(int value)
    {
        int type = -2;
        switch (value)
        {
            case 0:
                type = 5;
                break;
            case 1:
                type = 6;
                break;
            case 2:
                type = 7;
                break;
            case 3:
                type = 8;
                break;
            case 4:
                type = 9;
                break;
            case 5:
                type = 5;
                break;
            case 6:
                type = 5;
                break;
            case 7:
                type = 5;
                break;
            case 14:
                type = 9;
                break;
            case 15:
                type = 9;
                break;
            case 18:
                type = 2;
                break;
            case 23:
                type = -1;
                break;
            default:
                break;
        }
        return type;
    }


    /**
     * Unlisted values give -1, and value 1 gives -2.
     */
    public static int mapRtfNumberType(int value)
    {
        int type = -1;
        switch (value)
        {
            case 1:
                type = -2;
                break;
            case 5:
                type = 0;
                break;
            case 6:
                type = 1;
                break;
            case 7:
                type = 2;
                break;
            case 8:
                type = 3;
                break;
            case 9:
                type = 4;
                break;
            case 2:
                type = 18;
                break;
            default:
                break;
        }
        return type;
    }

    private void storeListText()
    {
        listElement.text = text.toString();
    }

    /**
     * Returns the stored type for level i of the current numeration, or 0 when there is none or i
     * is out of range. A missing numeration is logged only when warnings are enabled.
     */
    private int getNumerationValue(int i)
    {
        if (numeration == null)
        {
            if (ReportViewerSupport.isWarningEnabled())
            {
                ReportViewerSupport.logError("rich text 6.0 found");
            }
            return 0;
        }
        if (numeration.levelTypes != null && numeration.levelTypes.length > i)
        {
            return numeration.levelTypes[i];
        }
        return 0;
    }

    /**
     * Stages the id and start for updateNumerations, so both keys must arrive before it runs.
     */
    final void setNumerationCounter(int key, int value)
    {
        switch (key)
        {
            case 202:
                numerationId = value;
                break;
            case 201:
                numerationStart = value;
                break;
            default:
                break;
        }
    }

    /**
     * Walks only the top-level children and keeps no result.
     */
    private static void visitList(ElementContainer lst)
    {
        if (lst == null)
        {
            return;
        }
        for (int i = 0; i < lst.getChildCount(); i++)
        {
            lst.getChild(i);
        }
    }

    /**
     * Gives every numeration whose id equals numerationId the staged start value; when several
     * match, each gets it.
     */
    final void updateNumerations()
    {
        if (numerations == null)
        {
            ReportViewerSupport.logWarning("Numeration not saved");
            return;
        }
        for (int i = 0; i < numerations.size(); i++)
        {
            Numeration n = (Numeration) numerations.get(i);
            if (n.id == numerationId)
            {
                n.start = numerationStart;
            }
        }
    }

    /**
     * update the current Numeration pointer for setting the right NumerationValues.
     *
     * @param value the valueoffset - e.g. NumerationStart
     */
    final void selectNumeration(int value)
    {
        // Keeps the current numeration when its start already matches, otherwise takes the first
        // one with that start. With no match the current one stays and a warning is logged.
        if (numerations == null)
        {
            ReportViewerSupport.logWarning("numeration list not found");
            return;
        }
        if (numeration != null && numeration.start == value)
        {
            return;
        }
        for (int i = 0; i < numerations.size(); i++)
        {
            Numeration n = (Numeration) numerations.get(i);
            if (n.start == value)
            {
                numeration = n;
                return;
            }
        }
        ReportViewerSupport.logWarning("numeration not found: " + value);
    }

    /**
     * Reuses the single Shape instance, clearing its flag.
     */
    final void beginShape()
    {
        if (shape == null)
        {
            shape = new Shape();
        }
        else
        {
            shape.clear();
        }
    }

    final void endShape()
    {
        if (shape != null)
        {
            shape.markVisible();
        }
    }

    /**
     * Drops the bytes collected so far and makes the main loop route hex pairs into picture.data.
     */
    final void beginBinaryData()
    {
        picture.data.setLength(0);
        state = 3;
    }

    /**
     * A w95 part that follows a w97 part keeps the Picture, so the sizes set for the w97 part
     * stay; any other start resets it. The w95 part also clears data.
     */
    final void beginPicture(boolean w95)
    {
        if (picture == null)
        {
            picture = new Picture();
        }
        else
        {
            if (!w95 || !picture.w97)
            {
                picture.reset();
            }
        }
        if (w95)
        {
            picture.w95 = true;
            picture.data.setLength(0);
        }
        else
        {
            picture.w97 = true;
        }
    }

    /**
     * A w97 end only marks that part done. A w95 end decodes the collected bytes at a computed
     * size and draws them. If picWidth or picHeight is 0, the goal size is divided by 15, so 3000
     * gives 200; otherwise picWidth*scaleX/1500, so 2000 at scale 150 gives 200. An end without
     * its begin, or a repeated end, logs and leaves state unchanged; otherwise state returns to 0.
     */
    final void endPicture(boolean w95)
    {
        if (picture == null)
        {
            ReportViewerSupport.logWarning("rtf parser: no current picture found");
            return;
        }

        if (!w95)
        {
            if (!picture.w97 || picture.w97Done)
            {
                ReportViewerSupport.logWarning("rtf parser: picture format w97 expected; found " + picture.w97 + " : " + picture.w97Done);
                return;
            }

            picture.w97Done = true;
        }
        else
        {
            if (!picture.w95 || picture.w95Done)
            {
                ReportViewerSupport.logWarning("rtf parser: picture format w95 expected; found " + picture.w95 + " : " + picture.w95Done);
                return;
            }
            byte[] bytes = picture.data.toByteArray();
            int len = bytes.length;
            PictureDecoder e = new PictureDecoder(bytes, 0, len);
            // Bild
            final int wmfScale = 1500;
            int width = 0, height = 0;
            if (picture.picWidth == 0 || picture.picHeight == 0)
            {
                width = picture.goalWidth / 15;
                height = picture.goalHeight / 15;
            }
            else
            {
                width = (picture.picWidth * picture.scaleX) / wmfScale;
                height = (picture.picHeight * picture.scaleY) / wmfScale;
            }
            final int padding = 0;
            Image img = e.decode(width, height);
            try
            {
                lineWriter.drawImage(img, -1, -1, padding);
            }
            catch (Throwable t)
            {
                ReportViewerSupport.logTrace(t);
            }
            picture.w95Done = true;
        }
        state = 0;
    }

    /**
     * Keys 411 to 416 store sizes and scales in the current picture; 401 to 403 and all others are
     * ignored.
     */
    final void setPictureProperty(int key, int value)
    {
        switch (key)
        {
            case 401:
                break;
            case 402:
                break;
            case 403:
                break;
            case 411:
                picture.goalWidth = value;
                break;
            case 412:
                picture.goalHeight = value;
                break;
            case 413:
                picture.picWidth = value;
                break;
            case 414:
                picture.picHeight = value;
                break;
            case 415:
                picture.scaleX = value;
                break;
            case 416:
                picture.scaleY = value;
                break;
            default:
                break;
        }
    }


    /**
     * Writes plain text in the parser's current style, without RTF parsing. Leading spaces are
     * counted into writer.indent and cut off, so "   abc" gives indent 3 and text "abc". A
     * LayoutException clears the parser's own buffer, not the argument, and is rethrown; other
     * errors are logged.
     */
    public final void parseText(LineWriter writer, ReportContext context, String text) throws LayoutException
    {
        try
        {
            TextRun fc = makeFontContext(context, text, null);
            writer.addRun(fc);
            // leading blanks are passed to the writer as indent
            int i = 0;
            int length = text.length();
            for (; i < length && text.charAt(i) == ' '; i++)
            {
            }
            String trimmed = text.substring(i);
            writer.indent = i;
            writer.addText(trimmed);
        }
        catch (Throwable t)
        {
            if (t instanceof LayoutException)
            {
                this.text.setLength(0);
                throw (LayoutException) t;
            }
            ReportViewerSupport.logTrace(t);
        }
    }

    /*
     * Maps the bytes 0x80-0x9F of the Windows-1252 encoding to their Unicode characters.
     */
    private static char toWindowsChar(char c)
    {
        // Only 0x80 to 0x9F use the table, so 0x85 reads entry 5; all other values return
        // unchanged.
        if (c < 0xA0)
        {
            // if the character is equals to 0x80 and more
            if (c >= 0x80)
            {
                return (char) cp1252Table[c - 0x80];
            }
        }
        return c;
    }
}
