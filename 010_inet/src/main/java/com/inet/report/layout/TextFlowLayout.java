package com.inet.report.layout;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.LayoutItemCollector;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class fits text, images and list markers into lines of a given width.
 */
public final class TextFlowLayout {
    /** Space bewteen tabstops */

    private int tabWidth = 1075;
    /**
     * Font for text added next; reset clears it to null, and wrapWord reads its metrics, so it
     * must be set before text is wrapped.
     */
    private StyledFontKey font;
    private int maxWidth;

    /**
     * Current working line
     */
    private LayoutBlock currentLine;

    private LayoutBlock previousLine;

    /**
     * Applied in array order by applyRules; the first rule whose tryFit returns false ends the
     * pass and marks the layout overflowed.
     */
    private LineFitter[] rules;

    int leadingSpaces;

    private boolean allowFieldClipping = false;

    /**
     * Once true, every adding method returns early; only reset clears it.
     */
    public boolean overflowed = false;

    private boolean maskOverflow = false;

    /**
     * Collect the text as plain text instead of layout elements.
     */
    private boolean plainTextMode = false;
    /**
     * Activate plain text mode.
     */
    public void enablePlainTextMode() {
        this.plainTextMode = true;
    }

    private boolean preformatted = false;
    public void setPreformatted(boolean preformatted) {
       this.preformatted = preformatted;
    }

    public TextFlowLayout(final int width, final LineFitter[] rules) {
        this.setMaxWidth(width);
        this.rules = rules;
    }

    /**
     * Reset data for re-use.
     *
     * @param paraWidth - the width of the rectangle the text is going to be in
     * @param rules     - the rules that apply to the text
     */
    public void reset(final int paraWidth,
                             final LineFitter[] rules) {
        // Width, rules and per-run flags are restored, but alignment, style and the tab widths are
        // kept from the previous use.
        this.setMaxWidth(paraWidth);
        this.rules = rules;
        font = null;
        currentLine = null;
        this.previousLine = null;
        leadingSpaces = 0;
        overflowed = false;
        preformatted = false;
        plainTextMode = false;
        maskOverflow = false;
        allowFieldClipping = false;
        forcedBreak = false;
        currentToken = null;
        lastChunk = false;
        extraSpacing = 0;
    }


    /**
     * Closes the current line.
     *
     * @throws LayoutException
     */
    public final void flushLine() throws LayoutException {
        if (currentLine != null) {
            // The overflow mark makes JustifiedLayoutRule skip this line, so a closing line is
            // never stretched.
            currentLine.setOverflow(true);
            handleOverflow(currentLine);
            // A rejected line is not committed and stays the current line.
            if (overflowed) {
                return;
            }
            commitLine(currentLine);
            currentLine = null;
            forcedBreak = false;
        }
    }
    /**
     * Set the font for ensuing text
     *
     * @param f the font to be applied
     */
    public final void setFont(final StyledFontKey f) {
        this.font = f;
    }

    int alignment = 1;
    private boolean forcedBreak;
    /**
     * Sets the alignment for lines created later; the current line is not changed.
     *
     * @param alignment alignment constant
     */
    public final void setDefaultAlignment(final int alignment) {
        this.alignment = alignment;
    }
    /**
     * Set alignment for all text that is to be placed in the ensuing line
     *
     * @param align the alignment for the text
     */
    public final void setAlignment(final int align) {
        this.alignment = align;
        if (currentLine != null) {
            currentLine.setAlignment(align);
        }
    }
    /**
     * Set truncation of overflow text with mask. mask is defined by length of
     * field width and width of specified replacement char. Default value is false.
     *
     * @param mask true to mask overflow text, false to disable this feature.
     */
    public final void setMaskOverflow(final boolean mask) {
        this.maskOverflow = mask;
    }

    /**
     * Set flag to allow clipping of field's content.
     */
    public final void setAllowFieldClipping(final boolean allowClipping) {
        this.allowFieldClipping = allowClipping;
    }

    private final LayoutBlock ensureLine() {
        if (currentLine != null) {
            return currentLine;
        }
        // The width is taken while currentLine is still null, so availableWidth subtracts the
        // first-line indent when there is no previous line or the previous one is marked overflow.
        currentLine = new LayoutBlock(this.availableWidth(), this.style, null);
        currentLine.setAlignment(alignment);
        currentLine.setFont(font);
        return currentLine;
    }

    private final void commitLine(final LayoutBlock l) throws LayoutException {
        // Null is ignored, so callers may pass previousLine before any line exists.
        if (l == null) {
            return;
        }
        if (!plainTextMode) {
            l.complete();
        }
        previousLine = l;
    }

    /**
     * The caller must store the returned block as currentLine. The width is computed while the
     * currentLine field still holds the old line, so wrapped lines never get the first-line
     * indent.
     */
    private final LayoutBlock startNextLine(final LayoutBlock currentLine) throws LayoutException {
        if (!plainTextMode) {
            currentLine.complete();
        }
        previousLine = currentLine;
        LayoutBlock block = new LayoutBlock(this.availableWidth(), this.style, font);
        block.setAlignment(alignment);
        return block;
    }

    public final void applyRules(final LayoutBlock l) throws LayoutException {
        boolean broke = false;
        for (int i = 0; i < rules.length; i++) {
            // Each rule's flag is cleared first so a flag from an earlier line cannot force a
            // break here.
            rules[i].overflowed = false;
            if (!rules[i].tryFit(l)) {
                overflowed = true;
                return;
            }
            // Once true, broke stays true: it records whether any rule reported overflowed while
            // still accepting the line.
            broke = !broke && !rules[i].overflowed ? false : true;
        }
        if (broke) {
            forcedBreak = true;
        }
        // Only a fully accepted line becomes previousLine.
        previousLine = l;
    }

    public final ArrayList getItems() {
        // The first LayoutItemCollector among the rules supplies the items; otherwise a new empty
        // list is returned, so callers can test size() without a null check.
        for (int i = 0; i < rules.length; i++) {
            if (rules[i] instanceof LayoutItemCollector) {
                return ((LayoutItemCollector) rules[i]).getItems();
            }
        }
        return new ArrayList();
    }

    private final TextTokenizer tokenizer = new TextTokenizer();
    private String currentToken;
    /**
     * @return the text not yet consumed by the tokenizer
     */
    public final String getRemainder() {
        return tokenizer.remainingText();
    }
    /**
     * Fits the given text into lines.
     *
     * @param text the string to fit
     * @throws LayoutException
     */
    public final void addText(final String text) throws LayoutException {
        // Text must not be null. Whitespace-only text on a blank line is dropped.
        if (this.isBlank() && text.trim().length() == 0) {
            return;
        }

        int breaks = 0;
        // A tab, or alignment 4, turns preformatted mode off for this and all later calls until
        // setPreformatted or reset.
        if (text.indexOf('\t') != -1 //check for tabs
                || alignment == 4) {
            this.preformatted = false; //if so, then reset preformatted to false.
        }

        if (plainTextMode) {
            addPlainText(text);
            return;
        }

        LayoutBlock line = ensureLine();
        // add spacing at the beginning, if there is no marker at the begin of this line.
        if (extraSpacing > 0) {
            boolean markerFound = false;
            if (currentLine != null && currentLine.getChunks() != null) {
                for (LayoutElement e: (ArrayList<LayoutElement>) currentLine.getChunks()) {
                    // Elements of type 3 or 5 on the line suppress the indent from extraSpacing.
                    if (e.getElementType() == 3 || e.getElementType() == 5) {
                        markerFound = true;
                        break;
                    }
                }
            }
            if (!markerFound) {
                applySpacing(line);
            }
        }

        int textPos = 0;
        if (line.getFont() == null) {
            line.setFont(font);
        }
        tokenizer.init(text);
        currentToken = tokenizer.nextWord();
        int crlen = -1;
        while (currentToken != null && currentToken.length() != 0) {
            if ("\n" == currentToken) { //$NON-NLS-1$
                // Only newlines on a line without characters count as pending breaks; a newline
                // after text just closes the line.
                if (line.totalChars==0) {
                    breaks++;
                }
                currentToken = tokenizer.nextWord();

                // In preformatted mode the raw source range is copied into the line, because only
                // widths were recorded while fitting.
                if (preformatted) {
                    String blank = text.substring(textPos, textPos + line.totalChars);
                    if (blank.length() > 0) {
                        line.flushText(blank);
                    }
                    textPos = tokenizer.tokenStart;
                }
                if (breaks ==0) {
                    flushLine();
                    line = ensureLine();
                }
                continue;
            }

            if (breaks >= 1) {//Always flush the line.
                // An empty current line is dropped so the pending break does not commit a blank
                // line first.
                if (currentLine!= null && currentLine.getChunks().size()==0) {
                    currentLine = null;
                }
                ParagraphBreak pb = addBlock();
                line = ensureLine();
                if (getItems().size() == 0) {
                    pb.setKeepTogether(true);
                }
                if (overflowed) {
                    return;
                }
            }
            // Each further pending break adds a single-break paragraph and repeats the list
            // indent.
            while (breaks > 1) {
                //For multiple line breaks set the line breaks
                ParagraphBreak pb = addBlock();
                line = ensureLine();
                if (overflowed) {
                    return;
                }
                pb.setSingleBreak(true);
                breaks--;
                applySpacing(line);
            }
            breaks = 0;
            if (currentToken.equals("\t")) { //$NON-NLS-1$
                //now if a tab occurs, take up till the next tabstop.
                currentToken = tokenizer.nextWord();
                // The tab fills up to the next multiple of tabWidth; for a width of 2500 and
                // tabWidth 1075, rem is 350 and the tab is 725 wide.
                final int rem = line.getWidth() % tabWidth;
                line.setFont(font);
                line.addChunk(new TabElement(tabWidth - rem, true));
                continue;
            } else if (forcedBreak) {
                final char[] chars = new char[this.leadingSpaces + previousLine.getTrimmedCount()];
                Arrays.fill(chars, ' ');
                forcedBreak = false;
                String t = new String(chars);
                t += currentToken;
                previousLine.fitString(t, font);
                currentToken = wrapWord(t, this.previousLine, false);
                currentLine = null;
                return;
            }

            int fit = -1;
            // A result of 0 or more is the width the token takes on the line; a negative result
            // means it does not fit.
            if ((fit = line.fitString(currentToken, font)) >= 0) {
                line.setFont(font);
                if (!preformatted) {
                    line.addText(currentToken, fit);
                }
                else {
                    // Preformatted text only reserves width here; its characters are copied later
                    // through flushText.
                    line.addWidth(fit);
                }
                currentToken = tokenizer.nextWord();
            }
            else if (maskOverflow) { // overflow is not allowed, so clip the most right part
                if (this.allowFieldClipping) {
                    if (preformatted) {
                        String blank = text.substring(textPos, textPos + line.totalChars);
                        textPos += line.totalChars;
                        if (blank.length() > 0) {
                            line.flushText(blank);
                        }
                    }
                    wrapWord(currentToken, line, true);
                    if (overflowed) {
                        //Should roll back
                        return;
                    }
                    currentLine = line = startNextLine(line);
                    // Setting the token to null ends the loop, so the rest of the text is dropped
                    // when overflow is masked.
                    currentToken = null;
                }
                else {
                    // Without clipping, the word is replaced by as many '#' characters as it has.
                    char[] chars = new char[currentToken.length()];
                    Arrays.fill(chars, '#');
                    String mask = new String(chars);
                    line.fitText(mask);
                    wrapWord(mask, line, true);
                    if (overflowed) {
                        //Should roll back
                        return;
                    }
                    currentLine = line = startNextLine(line);
                    currentToken = null;
                }
            }
            // If the current word does not fit in line and we are at the
            // beginning of the line or inside a word, wrap the word.
            else if ((line.totalChars == 0 && line.isEmpty())
                    || (!line.endsWithSpace() && !currentToken.startsWith(" "))) {

                if (preformatted) {
                    String blank = text.substring(textPos, textPos + line.totalChars);
                    // At least one character is consumed so textPos always moves forward.
                    int length = line.totalChars + line.charCount;
                    if (length == 0) {
                        length = 1;
                    }
                    textPos += length;
                    if (blank.length() > 0) {
                        line.flushText(blank);
                    }
                }
                currentToken = wrapWord(currentToken, line, true);
                if (overflowed) {
                    //Should roll back
                    return;
                }
                currentLine = line = startNextLine(line);
                // to count correctly tabs at the line begging
                int trimCount = 0;
                // Spaces trimmed from the previous line are carried as leading spaces into the
                // break chunk of the new line.
                if (this.previousLine != null) {
                    trimCount = previousLine.getTrimmedCount();
                }
                // On subsequent lines, if there existed leading
                // spaces on the previous line, carry those spaces to this next line.
                final ParagraphBreak pb = line.newBreakChunk();
                pb.setSingleBreak(true);
                pb.setFirstOfSection(true);

                StyledFontKey keyToUse = (trimCount > 0 ? previousLine.getFont() : font);
                StringBuilder sb = new StringBuilder();
                while (trimCount > 0) {
                    sb.append(" "); //$NON-NLS-1$
                    trimCount--;
                }
                pb.applyRun(new TextChunk(sb.toString(), keyToUse));
                applySpacing(line);
            }

            else {
                if (preformatted) {
                    String blank = text.substring(textPos, textPos + line.totalChars);
                    textPos += line.totalChars;
                    if (blank.length() > 0) {
                        line.flushText(blank);
                    }

                    // If only whitespace is left in the source, the line is trimmed and the layout
                    // ends as overflowed instead of opening an empty line.
                    String blank2 = text.substring(textPos + line.totalChars);
                    if (blank2.trim().length() == 0) {
                        line.trimLastChunk();
                        handleOverflow(line);
                        overflowed = true;
                        return;
                    }
                }
                handleOverflow(line);
                if (overflowed) {
                    return;
                }
                currentLine = line = startNextLine(line);


                int trimCount = 0;
                if (this.previousLine != null) {
                    trimCount = previousLine.getTrimmedCount();
                }
                // On subsequent lines, if there existed leading
                // spaces on the previous line, carry those spaces to this next line.
                final ParagraphBreak pb = line.newBreakChunk();
                pb.setSingleBreak(true);
                pb.setFirstOfSection(true);
                applySpacing(line);
                leadingSpaces = 0;
                int currentTrim = 0;
                //spaces in first token - carry to the next line
                while (currentToken.trim().length() == 0 && currentToken.length() > 0) {
                    final int length = currentToken.length();
                    tokenizer.tokenStart += length;
                    trimCount += length;
                    textPos += length;
                    currentToken = tokenizer.nextWord();
                    leadingSpaces += length;
                    if (currentToken == null) { //current token should not be null, but just in case
                        currentToken = ""; //$NON-NLS-1$
                        break;
                    }
                }
                //first non-whitespace token - carry number of ' '
                //spaces length of previous + trim count
                for (currentTrim = 0; currentTrim < currentToken.length(); currentTrim++) {
                    if (currentToken.charAt(currentTrim) > 0x20) {
                        break;
                    }
                }

                StyledFontKey keyToUse = (trimCount > 0 ? previousLine.getFont() : font);
                final char[] chars2 = new char[trimCount];
                Arrays.fill(chars2, ' ');
                String t2 = new String(chars2);
                int lastWidth = 0;
                pb.applyRun(new TextChunk(t2 + currentToken.substring(0, currentTrim), keyToUse));
                currentToken = currentToken.substring(currentTrim);
                leadingSpaces += currentTrim;
                textPos += currentTrim;
                tokenizer.tokenStart += currentTrim;
            }
        }
        // Copies the characters of the last unfinished preformatted line.
        if (preformatted) {
            line.flushText(text.substring(textPos, textPos + line.totalChars));
        }
        if (breaks >= 1) {//Always flush the line.
            if (currentLine!= null && currentLine.getChunks().size()==0) {
                currentLine = null;
            }
            ParagraphBreak pb = addBlock();
            line = ensureLine();
            // When no items have been collected yet, the break is made single and kept together.
            if (getItems().size() == 0) { //first chunk
                pb.setSingleBreak(true);
                pb.setKeepTogether(true);
            }
            if (overflowed) {
                return;
            }
        }
        while (breaks > 1) {
            //For multiple line breaks set the line breaks
            ParagraphBreak pb = addBlock();
            line = ensureLine();
            line.complete();
            if (overflowed) {
                return;
            }
            pb.setSingleBreak(true);
            breaks--;
            applySpacing(line);
        }
        // A completed line is not kept as current, so the next text opens a new line.
        currentLine = line.isComplete() ? null : line;
    }


    /**
     * Indents by one default tab per extra level plus one tab of extraSpacingWidth; zero or a
     * negative count adds nothing.
     */
    private void applySpacing(LayoutBlock line) {
        if (extraSpacing > 0) {
            for (int k = 0; k < extraSpacing; k ++) {
                line.addChunk(TabElement.DEFAULT_TAB);
            }
            line.addChunk(new TabElement(extraSpacingWidth));
        }
    }

    /**
     * Used when plainTextMode is enabled.
     *
     * @param text
     */
    public void addPlainText(final String text) {
        // Plain text mode keeps all text in one chunk. If the first chunk is a paragraph break, a
        // new block replaces the current line; if it is a text chunk, the text is appended. With
        // any other first chunk, the text is not added.
        currentLine = ensureLine();
        ArrayList list = currentLine.getChunks();
        if (list.isEmpty()) {
            currentLine.setFont(font);
            currentLine.addText(text, 0);
        }
        else if (list.get(0) instanceof ParagraphBreak) {
            // This width is the full maxWidth, without the indents that availableWidth would
            // subtract.
            currentLine = new LayoutBlock(this.getMaxWidth(), this.style, null);
            currentLine.setFont(font);
            currentLine.addText(text, 0);
            currentLine.setAlignment(alignment);
        }
        else if (list.get(0) instanceof TextChunk) {
            TextChunk tk = ((TextChunk) list.get(0));
            tk.appendText(text);
        }
    }

    /**
     * Add image.
     *
     * @param image image to add to line
     * @param width original width of image
     * @param height original height of image
     * @param imageAlign alignment of the line holding the image
     * @return image element to set links, url and anchors.
     * @throws LayoutException LayoutException
     */
    public final ImageElement addImage(Image image, int width, int height,
                                       int imageAlign) throws LayoutException {
        if (plainTextMode) {
            addPlainText(" <img> ");
            return new ImageElement(image, width, height);
        }
        // -1 takes the size from the image; AWT returns -1 while that size is still unknown.
        if (width == -1) {
            width = image.getWidth(null);
        }
        if (height == -1) {
            height = image.getHeight(null);
        }

        if (currentLine != null) {
            // The current line is flushed unless it is empty or holds exactly one chunk and that
            // chunk is a paragraph break.
            boolean markerOnly = (currentLine.getChunks().size() > 1 || (currentLine.getChunks().size() == 1 && !( currentLine.getChunks().get(0) instanceof ParagraphBreak)));
            if (markerOnly) {
                flushLine();
            }

        }
        final ImageElement e = ensureLine().addImage(image, width, height);
        // Only this line gets imageAlign; the alignment for later lines is unchanged.
        currentLine.setAlignment(imageAlign);
        // An image always ends its line.
        flushLine();
        return e;
    }

    public final ParagraphBreak addBlock() throws LayoutException {
        // In plain text mode a space stands in for the break, and the returned break is not
        // attached to any line.
        if (plainTextMode) {
            addPlainText(" ");
            return new ParagraphBreak(style);
        }
        flushLine();
        return ensureLine().newBreakChunk();
    }
    /**
     * Applies the rules to the line; on overflow the first text chunk is fitted into the previous line.
     */
    private final void handleOverflow(final LayoutBlock line) throws LayoutException {
        // When the rules reject the line, its first text chunk is prefixed with spaces and wrapped
        // into the previous line, unless that line is marked overflow or justified; overflowed
        // stays true.
        applyRules(line);
        if (overflowed) {
            if (previousLine != null && !previousLine.isOverflow() && !previousLine.isJustified()) {
                Object ii = null;
                for (int i = 0; i < line.getChunks().size(); i++) {
                    LayoutElement tempChunk = (LayoutElement) line.getChunks().get(i);
                    if (tempChunk instanceof TextChunk) {
                        String text = ((TextChunk) tempChunk).getText();
                        final char[] chars2 = new char[this.leadingSpaces + previousLine.getTrimmedCount()];
                        Arrays.fill(chars2, ' ');
                        String t2 = new String(chars2) + text;
                        previousLine.fitString(t2, ((TextChunk) tempChunk).getFont());
                        this.font = ((TextChunk) tempChunk).getFont();
                        wrapWord(t2, this.previousLine, false);
                        break;
                    }
                }
            }
            return;
        }
    }
    /**
     * Set when a word exactly fills the line; the overflow branch in wrapWord clears it, as does
     * reset.
     */
    private boolean lastChunk = false;
    /**
     * Wraps and fits the word into the line.
     *
     * @param tempCurrentToken the word to wrap
     * @param line the line to fit the word into
     * @param apply whether the rules are applied to the line
     * @return the part of the word that did not fit, or null on overflow
     * @throws LayoutException
     */
    private final String wrapWord(String tempCurrentToken, final LayoutBlock line, final boolean apply) throws LayoutException {
        // Wraps at line.charCount, the number of characters that fit. The return value is the rest
        // of the word; it is null once the layout has overflowed.
        if (tempCurrentToken.length() == 0) {
            return tempCurrentToken;
        }
        //Last char was not able to fit.
        int idx = line.charCount;
        // On an empty line at least one character is placed so the loop always advances; its width
        // is measured with this.font.
        if (line.isEmpty() && idx == 0) {
            idx = 1;
            char ch;
            if (currentToken != null) {
                ch = this.currentToken.charAt(0);
            }
            else {
                ch = tempCurrentToken.charAt(0);
            }
            line.lastWidth = this.font.getFont().charWidth(ch);
        }

        if (idx > tempCurrentToken.length()) {
            // Everything fits no need to wrap the word.
            return tempCurrentToken;
        }

        if (idx == tempCurrentToken.length()) {
            lastChunk = true;
        }
        String buf = tempCurrentToken.substring(0, idx >= 0 ? idx : 0);
        if (buf.length() > 0) {
            line.setFont(font);
            line.addText(buf, line.lastWidth);
        }
        String remainder = tempCurrentToken.substring(idx);
        if (lastChunk) {
            return remainder;
        }
        // Keeps the tokenizer position after the characters placed on this line.
        tokenizer.tokenStart += idx;
        line.setEndsWithSpace(true);
        if (apply) {
            applyRules(line);
            if (overflowed) {
                if (previousLine != null && !previousLine.isOverflow()
                        && !lastChunk) {
                    lastChunk = true;
                    Object ii = null;
                    ArrayList list = line.getChunks();
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        LayoutElement tempChunk = (LayoutElement) list.get(i);
                        if (tempChunk instanceof TextChunk) {
                            String text = ((TextChunk) tempChunk).getText();
                            final char[] chars2 = new char[this.leadingSpaces + previousLine.getTrimmedCount()];
                            Arrays.fill(chars2, ' ');
                            String t2 = new String(chars2) + text;
                            previousLine.fitString(t2, ((TextChunk) tempChunk).getFont());
                            this.font = ((TextChunk) tempChunk).getFont();
                            wrapWord(t2, previousLine, false);
                            break;
                        }
                    }
                }
                lastChunk = false;
                // The previous line is committed on overflow because the caller returns at once
                // and never flushes it.
                commitLine(previousLine);
                return null;
            }
        }
        // Only side effects are used here: the line is completed and becomes previousLine.
        startNextLine(line);
        return remainder;
    }
    /**
     * Getter for property forcedBreak.
     *
     * @return Value of property forcedBreak.
     */
    public boolean isForcedBreak() {
        return forcedBreak;
    }

    private int extraSpacing = 0; //number of levels marker is offset
    /**
     * alter number of spaces added before a marker
     *
     * @param aFactor
     */
    public void setExtraSpacing(int aFactor) {
        this.extraSpacing = aFactor;
    }
    /**
     * Width of the closing tab added by applySpacing.
     */
    private int extraSpacingWidth = 360;
    private ParagraphIndent style;

    /**
     * Starts a bullet on a new line unless the line is blank; level 0 gets a 45-wide tab instead
     * of default tabs.
     */
    public boolean addRule(int tabWidth, int maxOffset, final int offsetFactor) throws LayoutException {
        if (plainTextMode) {
            addPlainText(" ");
            return true;
        }
        if (!isBlank()) {
            flushLine();
        }
        this.ensureLine();
        for (int i = 0; i < offsetFactor; i ++) {
            currentLine.addChunk(TabElement.DEFAULT_TAB);
        }

        if (offsetFactor == 0) {
            currentLine.addChunk(new TabElement(45)); // small offset for level 0
        }
        BulletChunk bullet = new BulletChunk(tabWidth, maxOffset, offsetFactor, font);
        return (currentLine.addChunk(bullet));
    }
    /**
     * True only when a beginning list chunk (type 4) comes after the last element of type 3 or the
     * last non-blank text chunk.
     */
    boolean isBlank() {
        boolean blank = false;
        if (currentLine != null) {
            for (LayoutElement e: (ArrayList<LayoutElement>) currentLine.getChunks()) {
                if (e.getElementType() == 3 || e.getElementType() == 1) {
                    if (e.getElementType() == 1 && ((TextChunk) e).getText().trim().length() == 0) {
                        continue;
                    }
                    blank = false;
                }
                else if (e.getElementType() == 4 && ((ListChunk) e).isBeginning()) {
                    blank = true;
                }
            }
        }
        return blank;
    }
    public boolean addMarker(final int markerId, int extraLevel, final boolean isStart) throws LayoutException {
        if (plainTextMode) {
            return true;
        }

        this.extraSpacing = extraLevel;
        // A start marker needs a blank line; an end marker needs a line without content.
        if ((!isBlank() && isStart) || (hasContent(currentLine) && !isStart)) {
            flushLine();
        }

        ListChunk marker = new ListChunk(markerId, isStart, extraLevel);
        if (isStart) {
            extraLevel++;
        } else {
            extraLevel--;
        }
        LayoutBlock line;
        // An end marker closes the list on the previous line; a start marker marks that line
        // overflow, which also gives the new line the first-line indent.
        if (previousLine != null && !isStart) {
            line = previousLine;
        } else {
            if (previousLine != null) {
                previousLine.setOverflow(true);
            }
            line = ensureLine();
        }

        boolean added = line.addListMarker(marker);
        if (!added) {
            // If the line refuses the marker, it is tried once more on the current line.
            line = ensureLine();
            added = line.addListMarker(marker);
        }
        if (hasContent(line)) {
            // marker starts new line
            line.setOverflow(true);
        }
        return added;
    }

    private boolean hasContent(final LayoutBlock line) {
        if (line != null) {
            for (LayoutElement e: (ArrayList<LayoutElement>) line.getChunks()) {
                // Content means an element of type 3 or a text chunk with non-whitespace text.
                if (e.getElementType() == 3 || e.getElementType() == 1) {
                    if (e.getElementType() == 1 && ((TextChunk) e).getText().trim().length() == 0) {
                        continue;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public void setStyle(final ParagraphIndent style) {
        this.style = style;
    }

    /**
     * @param maxWidth The maxWidth to set.
     */
    private void setMaxWidth(final int maxWidth) {
        this.maxWidth = maxWidth;
    }
    /**
     * @return Returns the maxWidth.
     */
    private int getMaxWidth() {
        return maxWidth;
    }

    /**
     * Get width available to write layout block. Width depends on ident settings from justification.
     * Setting for first line can be ignored for line with more than one block.
     *
     * @return value maxWidth minus left indent minus right indent (minus first line indent)
     */
    private int availableWidth() {
        if (style != null) {
            int width = maxWidth - style.getLeftIndent() - style.getRightIndent();
            // For example, maxWidth 10000 with left 500, right 300 and first-line 700 gives 8500
            // on a first line and 9200 on later lines. The result is clamped to the range 0 to
            // maxWidth.
            if ((previousLine == null) || (previousLine.isOverflow() && (currentLine == null))) {
                width -= style.getFirstLineIndent();
            }
            if (width < 0) {
                width = 0;
            } else if (width > maxWidth) {
                width = maxWidth;
            }
            return width;
        }
        return maxWidth;
    }
}
