package com.inet.report.layout;

import com.inet.report.ParagraphProperties;

import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Collects chunks until the maximum width is reached. The layout manager may
 * then extract the text to render it. LayoutContainer also tracks possible split
 * positions, i.e. positions in the text which can be broken for line-wraps.
 */
public final class LayoutContainer {

    private boolean empty = true;
    private boolean skipNext = false;
    private boolean finished = false;
    private boolean endsWithSpace = false;
    private boolean justified = false;
    private ArrayList chunks = new ArrayList();
    private TextRun format;
    private int ascent, descent, leading, maxWidth, usedWidth;
    private boolean lastLine, split;
    private ParagraphProperties properties;
    /**
     * Any value other than 4 turns justify mode off again.
     */
    private int alignment = 0;
    // set for alignment 4; a new text chunk is then only merged into a
    // preceding text chunk that contains nothing but spaces.
    private boolean justifyMode = false;
    // text direction: 1 is right-to-left, 0 left-to-right, -1 taken from the first text
    private int direction = -1;
    /**
     * Set when the first chunk is added and then used for the rest of the line's chunk order and
     * trimming.
     */
    private int visualDirection = direction;

    /**
     * Returns the current default horizontal alignment in the container.
     * 
     * @return current horizontal alignment of the container's text
     */
    public final int getAlignment() {
        return alignment;
    }

    /**
     * Set the default horizontal alignment. Note, that this is a hint only. The
     * layout manager will perform the final alignment when it checks the
     * container's justified flag.
     * 
     * @param align
     *            the alignment; 4 enables the justify mode
     */
    public final void setAlignment(int align) {
        alignment = align;
        justifyMode = (align == 4);
    }

    /**
     * With a null format, ascent, descent and leading stay 0 until setFormat is called.
     */
    public LayoutContainer(int maxWidth, ParagraphProperties props, TextRun format) {
        this.maxWidth = maxWidth;
        this.properties = props;
        this.format = format;
        if (this.format != null) {
            updateMetrics();
        }
    }

    public final ArrayList getChunks() {
        return chunks;
    }

    /**
     * While the line is still empty the metrics are replaced by the current font's. After that
     * they only grow, so the line height covers the tallest font used. Blank text does not clear
     * the empty flag.
     */
    private final void updateMetrics() {
        if (format == null) {
            return;
        }

        FontDescriptor f = format.getFont();
        int v;
        if (empty) {
            ascent = f.getAscent();
            descent = f.getDescent();
            leading = f.getLeading();
        } else {
            if ((v = f.getAscent()) > ascent) {
                ascent = v;
            }
            if ((v = f.getDescent()) > descent) {
                descent = v;
            }
            if ((v = f.getLeading()) > leading) {
                leading = v;
            }
        }
    }

    /**
     * These are outputs of fitTextInLayout for the caller. breakIndex is the number of characters
     * that fit and breakWidth is their width. consumed keeps accumulating until addText resets it.
     */
    int breakIndex = -1, breakWidth = -1, consumed = 0; // next index,
    // next offset

    /**
     * Try to fit the text in the container's remaining space. Determine and
     * return the desired width of the text unless the text does not fit at all.
     * 
     * @param text
     *            the text to measure
     * @return Width of chunk with <code>text</code>, or -1 if the chunk does
     *         not fit
     * @see LayoutContainer#breakIndex
     * @see LayoutContainer#breakWidth
     */
    public final int fitText(String text) {
        return fitTextInLayout(text, format);
    }

    /**
     * Check character if RTL
     */
    private static boolean isRtlChar(char ch) {
        return (ch >= '\u0590' && ch < '\u0E80') || (ch >= '\u202a' && ch < '\u202f');
    }

    /**
     * @see LayoutContainer#fitText(String)
     */
    public final int fitTextInLayout(String text, TextRun format) {
        // Sums character widths until the available width is exceeded. Returns the full width when
        // everything fits, otherwise -1, leaving the break point in breakIndex and breakWidth.
        int index = 0, width = 0;
        breakIndex = -1;
        int len = text.length();
        boolean fits = true;
        int maxw = getAvailableWidth();
        FontDescriptor f = format.getFont();
        while (fits && (index < len)) {
            char c = text.charAt(index++);
            // Any right-to-left character switches the whole text to an all-or-nothing check
            // against its complex width.
            if ( isRtlChar( c )) {
                int rtlWidth = f.measureComplex( text );
                // all or nothing
                boolean allFits = maxw >= rtlWidth;
                if ( allFits ) { // everything fits
                    consumed += len;
                    breakIndex = len;
                    breakWidth = 0;
                }
                else if ( maxw > 0 ) {

                    // Use AWT Font instead, which does support RTL languages (e.g. Arabic)
                    HashMap attrs = new HashMap();
                    // Integer division happens before the Float is created, so a size of 250
                    // becomes 16.0.
                    attrs.put( TextAttribute.SIZE, new Float( f.getSize() / 15 ) );
                    attrs.put( TextAttribute.FAMILY, f.getFamily() );
                    AttributedString atext = new AttributedString( text, attrs );

                    // calculate text width
                    int idx = 0;
                    // For wrapped fonts characters are counted greedily by their width; the width
                    // of the accepted prefix is then measured again.
                    if ( f instanceof FontWrapper  ) {
                        int fitLen = 0;
                        for ( ; idx < text.length(); idx++ ) {
                            int cw = f.charWidth( text.charAt( idx ) );
                            if ( fitLen + cw > maxw ) {
                                break;
                            }
                            fitLen += cw;
                        }
                        breakWidth = f.measureText( text.substring( 0, idx ) );
                    } else {
                        // The limit is converted with / 15 and the advance is converted back with
                        // * 15. If even the first layout exceeds the limit, no character fits.
                        LineBreakMeasurer measurer = new LineBreakMeasurer( atext.getIterator(), new FontRenderContext( null, false, true ) );
                        TextLayout nextLayout;
                        float limit =  maxw / 15F;
                        if ( ( nextLayout = measurer.nextLayout( limit ) ).getAdvance() > limit ) {
                            idx = 0;
                            breakWidth = 0;
                        } else {
                            // This calculation of the number of characters which fit into a certain width does not work
                            // correctly with non-printable characters, like line break "\n".
                            idx = nextLayout.getCharacterCount();
                            breakWidth = (int) ( ( nextLayout.getAdvance() + 0.5F ) * 15 );
                        }
                    }

                    breakIndex = idx;
                    // idx is raised to 1 after breakIndex has been set, so this only changes
                    // consumed for a single-character text.
                    if ( idx == len || idx == 0 ) {
                        idx = 1;
                    }
                    if ( len == 1 ) {
                        // when there is only a single character in the text, we have handled that character,
                        // so 'consume' it.
                        consumed += idx;
                    }
                } else {
                    // With no room left at all, the break falls at the start.
                    breakIndex = 0;
                }

                // Only a complete fit returns a width; a partial right-to-left break still returns
                // -1.
                if ( allFits ) {
                    return rtlWidth;
                } else {
                    return -1;
                }
            }

            // breakWidth is the width before the current character, so on overflow it covers only
            // the characters that fit.
            breakWidth = width;

            width += f.charWidth(c);
            breakIndex++;

            fits = fits && (maxw >= width);
            // breakIndex 0 means the very first character overflowed. On a line with no chunks its
            // width is kept so that one character can still be placed.
            if (breakIndex == 0 && !fits && chunks.size() == 0) {
                // minimum width (1 character)
                breakWidth = width;
            }

            // a single character which does not fit
            if ((len == 1) && !fits) {

                // A single character that overflows is still accepted on an empty line, so a line
                // never stays empty for lack of width.
                if (empty) {
                    consumed += breakIndex + 1;
                    // break char is included, after the test for empty
                    return width;
                }
                // A lone overflowing space after text is consumed and counted as trimmed, and
                // skipNext makes the next appendText drop it.
                if (isSpaceChar(c) && hasTextChunks()) {
                    skipNext = true;
                    trimmedCount++;
                    consumed += breakIndex + 1;
                    return width;
                }
            }
        }
        // everything has fit
        if (fits) {
            // After all characters fit, breakIndex is len - 1, so this adds the full length.
            consumed += ++breakIndex;
            breakWidth = 0;
        }

        return fits ? width : -1;
    }

    private static boolean isSpaceChar(char c) {
        // Tabs do not count here, but trimEnd and trimStart remove any whitespace, tabs included.
        return c != '\t' && Character.isWhitespace(c);
    }

    /**
     * Returns whether the container is empty or whether it is safe to add some
     * more text.
     * 
     * @return true if the container is empty, false otherwise.
     */
    public final boolean isLineEmpty() {
        return empty;
    }

    /**
     * @return remaining width
     */
    public final int getAvailableWidth() {
        return maxWidth - usedWidth;
    }

    /**
     * returns the max width of the container
     */
    public final int getMaxWidth() {
        return maxWidth;
    }

    /**
     * Creates a new text chunk with the given text and width and adds the
     * width to the used width of the container.
     * 
     * @param s
     *            the text string
     * @param w
     *            the text width
     * @return a new layout text item with the given text string and width
     */
    private final LayoutTextItem createTextChunk(String s, int w) {
        LayoutTextItem chunk = new LayoutTextItem(s, format);

        // The width is counted here even if the chunk is merged later; appendChunk carries it into
        // the surviving chunk.
        usedWidth += w;
        chunk.setWidth(w);

        return chunk;
    }
    
    /**
     * Adds a paragraph chunk with the container's paragraph properties.
     * 
     * @return the new paragraph chunk
     */
    public final BreakMarker addParagraphBreak() {
        BreakMarker paragraph = new BreakMarker(properties);
        chunks.add(paragraph);
        return paragraph;
    }

    /**
     * Adds an image chunk.
     * 
     * @param image
     *            the image
     * @param width
     *            the scaled image width
     * @param height
     *            the scaled image height
     */
    public final ImageItem addImage(Image image, int width, int height) {
        ImageItem chunk = new ImageItem(image, width, height);
        chunks.add(chunk);
        if (isLineEmpty()) {
            // Only ascent grows for an image. Descent and leading keep their text values.
            ascent = height * 15;
        } else {
            ascent = Math.max(ascent, height * 15);
        }

        // Treat image as normal text now
        empty = false;

        return chunk;
    }

    final void addWidth( int width ) {
        usedWidth += width;
        // A zero or negative width leaves the line marked empty.
        if ( usedWidth > 0 ) {
            empty = false;
        }
    }

    /**
     * Adds the given text as a chunk whose width is the currently used width.
     * 
     * @param text
     *            the text to add
     */
    final void addText(String text) {
        // usedWidth already holds the width collected by addWidth. It is reset because
        // createTextChunk adds it again, which would otherwise count it twice.
        int w = usedWidth;
        usedWidth = 0;
        appendText(text, w);

        consumed = 0; // cache must be recalculated
    }

    final void appendText(String s, int w) {

        // Drops exactly one append, the space already accepted by fitTextInLayout.
        if (skipNext) {
            skipNext = false;
            return;
        }
        if (empty) {
            // Whitespace-only text does not make the line non-empty.
            if (s.trim().length() > 0) {
                empty = false;
            }
        }
        // wrapped fonts always use the left-to-right direction
        if (format != null) {
            if (format.getFont() instanceof FontWrapper) {
                direction = 0;
            }
        }
        // For an empty string the placeholder '0' makes endsWithSpace false.
        endsWithSpace = isSpaceChar(s.length() > 0 ? s.charAt(s.length() - 1) : '0');
        LayoutTextItem newChunk = createTextChunk(s, w);

        if (chunks.size() == 0) {
            // The first character with a strong direction decides the visual direction; text
            // without one falls back to left-to-right.
            if (direction == -1) {
                // figure out the direction from this first text.
                int index = 0;
                boolean resolved = false;
                int len = s.length();
                while (!resolved && index < len) {
                    char c = s.charAt(index++);
                    byte cd = Character.getDirectionality(c);

                    // first declared direction?
                    if (cd == Character.DIRECTIONALITY_LEFT_TO_RIGHT || cd == Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE) {
                        visualDirection = 0;
                        resolved = true;
                    } else if (cd == Character.DIRECTIONALITY_RIGHT_TO_LEFT || cd == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE
                            || cd == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {

                        visualDirection = 1;
                        resolved = true;
                    }
                }

                // Only a leftover -1 is replaced here; any other earlier value is kept.
                if (visualDirection == -1) {
                    visualDirection = 0;
                }
            } else {
                visualDirection = direction;
            }

            chunks.add(newChunk);
            return;
        }

        // make sure the new chunk is of the same format
        // and all data is in the preceding TextItem
        LayoutTextItem lastChunk;
        Object o = chunks.get(chunks.size() - 1);
        if (o instanceof LayoutTextItem) {
            lastChunk = (LayoutTextItem) o;

            // in justify mode a chunk is only merged into a preceding chunk
            // that contains nothing but spaces
            boolean blankLastChunk = (lastChunk.getText().trim().length() == 0);
            boolean canMerge;
            // Formats must be the same TextRun instance. In justify mode only a whitespace-only
            // chunk absorbs the next one, so words stay separate chunks for the space correction.
            canMerge = newChunk.hasSameFormat(lastChunk) && (!isJustifyMode() || blankLastChunk);

            if (canMerge) {
                lastChunk.appendChunk(newChunk);
            } else {
                // add the new chunk in front of the old too, as we reverse
                // the order
                if (visualDirection == 1) {
                    // For right-to-left lines chunks are inserted at the front, so the list is
                    // kept in visual order.
                    chunks.add(0, newChunk);
                } else {
                    chunks.add(newChunk);
                }
            }
        } else {
            // add the new chunk in front of the old too, as we reverse
            // the order.
            if (visualDirection == 1) {
                chunks.add(0, newChunk);
            } else {
                chunks.add(newChunk);
            }
        }
    }

    /**
     * Set the format to be used for the following chunks, e.g. text.
     * 
     * @param format
     *            the new text format passed as <code>TextRun</code>
     * 
     * @see TextRun
     * @see LayoutContainer#format
     */
    public final void setFormat( TextRun format ) {

        this.format = format;
        updateMetrics();
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * The total number of white-space characters removed by trimming.
     */
    private int trimmedCount;

    public final int getTrimmedCount() {
        return trimmedCount;
    }

    /**
     * After the container has been filled with text, this method is called to
     * remove the trailing white-space characters (the leading ones for
     * right-to-left text), which will no longer contribute to the container
     * content.
     */
    public final void trimEdges() {
        // remove all beginning and end spaces
        for (int i = chunks.size() - 1; i >= 0; i--) {

            // for RTL get the first chunk.
            int currentIndex = (visualDirection == 1) ? chunks.size() - 1 - i : i;

            // Non-text chunks such as images and breaks are passed over, and trimming continues
            // past them.
            Chunk chunk = (Chunk) chunks.get(currentIndex);
            if (chunk instanceof LayoutTextItem) {
                LayoutTextItem t = (LayoutTextItem) chunk;
                String text = t.getText();
                if (text == null) {
                    continue;
                }
                if (text.length() > 1) {
                    String s = (visualDirection == 1) ? trimStart(text) : trimEnd(text);
                    if (s != null && s.length() < text.length()) {
                        int w = t.getWidth();
                        t.setText(s);
                        // setText remeasures the chunk, so usedWidth shrinks by the width of the
                        // removed whitespace.
                        usedWidth += t.getWidth() - w;
                    }
                    if (s.length() > 0) {
                        break;
                    }
                } else if (text.length() == 1) {
                    // single chars are dropped if they are spaces
                    if (isSpaceChar(text.charAt(0))) {
                        chunks.remove(currentIndex);
                        trimmedCount++;
                        usedWidth -= chunk.getWidth();
                    } else {
                        break;
                    }
                } else if (text.length() == 0) {
                    // Empty chunks are removed without adding to trimmedCount.
                    chunks.remove(currentIndex);
                }
            }
        }
        finished = true;
    }

    private final String trimEnd(String s) {
        int i, k = s.length() - 1;
        for (i = 0; k >= 0; k--) {
            char c = s.charAt(k);
            if (!Character.isWhitespace(c)) {
                break;
            }
            i++;
        }
        // Counts every trailing whitespace character, tabs included.
        trimmedCount += i;
        return s.substring(0, s.length() - i);
    }

    private final String trimStart(String s) {
        int i;
        for (i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isWhitespace(c)) {
                break;
            }
        }

        trimmedCount += i;
        return s.substring(i);
    }

    public final int getAscent() {
        return ascent;
    }

    public final int getDescent() {
        return descent;
    }

    public final int getLeading() {
        return leading;
    }

    /**
     * Returns the layout container's height.
     * 
     * @return total height of line, in twips (1/20 Point)
     */
    public final int getHeight() {
        return ascent + descent + leading;
    }

    /**
     * @return true if the last character is a space or EOL
     */
    public final boolean endsWithSpace() {
        return endsWithSpace;
    }

    public final void setEndsWithSpace(boolean b) {
        this.endsWithSpace = b;
    }

    /**
     * A justified container indicates that it must be rendered by instructing
     * each text chunk to append a correction value to each space.
     * 
     * @param justify
     */
    public final void setJustified(boolean justify) {
        this.justified = justify;
    }

    public final boolean isJustified() {
        return justified;
    }
    
    public final TextRun getFormat() {
        return format;
    }
    
    public final void setLastLine(boolean last) {
        this.lastLine = last;
    }
    public final boolean isLastLine() {
        return lastLine;
    }

    public final void setSplit(boolean split) {
        this.split = split;
    }
    
    /**
     * Returns true if this line ends with a split. 
     * @return returns true if this line is the last line in a split.
     */
    public final boolean isSplit() {
        return split;
    }

    final boolean isJustifyMode() {
        return justifyMode;
    }

    private boolean firstLineDone = false;

    public final boolean isFirstLineDone() {
        return firstLineDone;
    }

    public final void setFirstLineDone(boolean done) {
        this.firstLineDone = done;
    }

    public final int getUsedWidth() {
        return usedWidth;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        Iterator itr = chunks.iterator();
        while (itr.hasNext()) {
            // just append chunk sequence
            sb.append(((Chunk) itr.next()).toString() + "\n");
        }
        return sb.toString();
    }

    public final String getPlainText() {
        StringBuffer sb = new StringBuffer();
        Iterator itr = chunks.iterator();
        while (itr.hasNext()) {
            // just append chunk sequence
            Chunk ch = (Chunk) itr.next();
            // Height 1 identifies LayoutTextItem chunks; other chunk kinds are left out.
            if (ch.getHeight() == 1) {
                sb.append(((LayoutTextItem) ch).getText() + "\n");
            }
        }
        return sb.toString();
    }

    public final int getLeftIndent() {
        if (properties == null) {
            return 0;
        }
        return properties.getLeftIndent();
    }

    public final int getRightIndent() {
        if (properties == null) {
            return 0;
        }
        return properties.getRightIndent();
    }

    /**
     * An absolute spacing wins unless it is the Integer.MIN_VALUE sentinel. Relative spacing is
     * truncated, so 300 * 1.15 gives 345.
     */
    public final int getLineSpacing() {
        int h = getHeight();
        if (properties != null) {
            int abs = properties.getLineSpacingAbsolute();
            if (abs != Integer.MIN_VALUE) {
                return abs;
            }

            // line spacing is defined relative to line height
            return (int) (h * properties.getLineSpacingRelative());
        }
        return h;
    }

    public final int getFirstLineIndent() {
        if (properties == null) {
            return 0;
        }

        return properties.getFirstLineIndent();
    }

    public final ParagraphProperties getParagraphProperties() {
        return properties;
    }

    final void trimTrailingWhitespace() {
        if (chunks.size() > 0) {
            // Only the last chunk is trimmed, and only when it is text.
            Object o = chunks.get(chunks.size() - 1);
            if (o instanceof LayoutTextItem) {
                LayoutTextItem t = (LayoutTextItem) o;
                int w = t.getWidth();
                t.setText(trimEnd(t.getText()));
                int nw = t.getWidth();
                usedWidth += nw - w;
            }
        }
    }
    /**
     * Checks whether this container contains chunks other than paragraph breaks.
     */
    private boolean hasTextChunks() {
        for (int i = 0; i < chunks.size(); i++) {
            Chunk c = (Chunk) chunks.get(i);
            // Any chunk other than a break marker counts as text.
            if (c.getHeight() != 2) {
                //2 ~ BreakMarker#getHeight()
                return true;
            }
        }
        return false;
    }

    public final boolean tryAddChunk(Chunk layoutObject) {
        int width = layoutObject.getWidth();
        // An exact fit is accepted. Unlike forceAddChunk, this does not clear the empty flag.
        if (getAvailableWidth() - width < 0) {
            return false;
        }
        usedWidth += layoutObject.getWidth();
        return chunks.add(layoutObject);

    }

    public final boolean forceAddChunk(Chunk layoutObject) {
        // Adds the chunk even when it overflows the line; a positive width marks the line as
        // non-empty.
        addWidth( layoutObject.getWidth() );
        return chunks.add(layoutObject);
    }
}
