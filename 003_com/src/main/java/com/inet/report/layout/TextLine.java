/*
 * Builds one output line from chunks (text, paragraph/tab markers, images, other layouts) and adds
 * up their widths against maxWidth. Ascent, descent and leading become the maximum over the fonts
 * and images used. fitText decides how much of a string fits in the remaining width and hands its
 * result to the caller through the package fields consumed, fitCount and lastWidth. appendText
 * then turns the accepted text into chunks and fixes the writing direction from the first chunk.
 * complete, called once the line is finished, strips whitespace from the visual end. Widths and
 * metrics use a 1/15-point scale, as the ×15 and /15f conversions against AWT show.
 */
package com.inet.report.layout;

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
 * Encapsulates the metrics and formatting for a text line.
 */
public final class TextLine
{

    private int maxWidth;

    /**
     * Sum of the chunk widths added so far; forced characters can push it past maxWidth.
     */
    private int width;

    /**
     * Stays true until non-blank text, a positive width or an image is added.
     */
    private boolean empty = true;

    private boolean complete = false;

    private boolean trailingSpace = false;

    private boolean endOfParagraph = false;

    /**
     * For right-to-left lines, new chunks that are not merged go to the front, so index 0 is the
     * logical end.
     */
    private ArrayList<LayoutChunk> chunks = new ArrayList<LayoutChunk>();

    private FontStyleKey style;

    private int ascent;

    private int descent;

    private int leading;

    private boolean suppressed;

    private boolean overflowing;

    private boolean marked;

    /**
     * Value 4 also turns on justifyLastLine.
     */
    private int alignment = 0;

    private ParagraphIndent paragraph;

    private boolean justifyLastLine = false;

    public int getAlignment()
    {
        return alignment;
    }

    public void setAlignment( int alignment )
    {
        this.alignment = alignment;
        setJustifyLastLine( alignment == 4 );
    }

    public TextLine( int maxWidth, ParagraphIndent par, FontStyleKey style )
    {
        this.maxWidth = maxWidth;
        this.paragraph = par;
        this.style = style;
        // Without a style the metrics stay at zero until setStyle is called.
        if( style != null )
        {
            updateMetrics();
        }
    }

    /**
     * @return Returns the chunks.
     */
    public final ArrayList getChunks()
    {
        return chunks;
    }

    private final void updateMetrics()
    {
        if( style == null )
        {
            return;
        }
        LayoutFont f = style.getFont();
        // The first font sets the metrics; after that a font can only make them larger, so the
        // line height covers its tallest font.
        if( empty )
        {
            ascent = f.getAscent();
            descent = f.getDescent();
            leading = f.getLeading();
        }
        else
        {
            int tmp = f.getAscent();
            if( tmp > ascent )
            {
                ascent = tmp;
            }
            tmp = f.getDescent();
            if( tmp > descent )
            {
                descent = tmp;
            }
            tmp = f.getLeading();
            if( tmp > leading )
            {
                leading = tmp;
            }
        }
    }

    /**
     * Measures a String using the Style assiociated with this
     * TextLine.
     */
    public final int measureString( String text )
    {
        // Goes through fitText, so consumed, fitCount and lastWidth change as a side effect.
        return fitText( text, style );
    }

    private boolean isBidiChar( char c )
    {
        // Checks the decimal code-point ranges 1424 to 3711 and 8234 to 8238.
        return c >= 1424 && c < 3712 || c >= 8234 && c < 8239;
    }

    /**
     * Checks wether the whole String will fit on this line.
     *
     * @param text
     *                       String to check
     * @return The width of all chars if the String will fit, or
     * -1
     * otherwise.
     */
    public final int fitText( String text, FontStyleKey style )
    {
        // Starts at -1 so that after the per-character increments it equals the index of the
        // character being examined.
        fitCount = -1;

        int len = text.length();
        int width = 0;
        boolean fits = true;
        int freeWidth = getRemainingWidth();

        FontStyleKey fs = style;
        LayoutFont f = fs.getFont();

        for( int i = 0; fits && i < len; i++ )
        {
            char c = text.charAt( i );
            // The first character in the listed ranges switches to measuring the whole string with
            // the font, ending the per-character loop.
            if( isBidiChar( c ) )
            {
                int strWidth = f.measureString( text );
                fits = freeWidth >= strWidth;
                if( fits )
                {
                    consumed += len;
                    fitCount = len;
                    lastWidth = 0;
                }
                else
                {
                    if( freeWidth > 0 )
                    {
                        // unicode or mixed bidi string
                        HashMap atts = new HashMap();
                        // The font size is kept in 1/15 points, so it is divided back to AWT
                        // points.
                        atts.put( TextAttribute.SIZE, new Float( f.getSize() / 15f ) );
                        atts.put( TextAttribute.FAMILY, f.getName() );
                        AttributedString str = new AttributedString( text, atts );
                        int sCount = 0;
                        if( f instanceof ScaledWrapperFont )
                        {
                            int advance = 0;
                            while( sCount < text.length() )
                            {
                                int chWidth = f.charWidth( text.charAt( sCount ) );
                                if( advance + chWidth > freeWidth )
                                {
                                    break;
                                }
                                advance += chWidth;
                                sCount++;
                            }
                            lastWidth = f.stringWidth( text.substring( 0, sCount ) );
                        }
                        else
                        {
                            LineBreakMeasurer measurer = new LineBreakMeasurer(
                                str.getIterator(), new FontRenderContext( null, false, true ) );
                            // E.g. freeWidth 1500 becomes 100 points for the break measurer.
                            float fWidth = freeWidth / 15f;
                            TextLayout layout = measurer.nextLayout( fWidth );
                            // If even the first layout is too wide, nothing of the string fits.
                            if( layout.getAdvance() > fWidth )
                            {
                                sCount = 0;
                                lastWidth = 0;
                            }
                            else
                            {
                                sCount = layout.getCharacterCount();
                                float advance = layout.getAdvance();
                                // Back to line units, e.g. advance 40.2 gives (40.7)*15 = 610.5,
                                // which truncates to 610.
                                lastWidth = (int) ( ( advance + 0.5f ) * 15 );
                            }
                        }
                        fitCount = sCount;
                        // Used only for the single-character case below, so a one-character string
                        // always takes exactly one character.
                        if( sCount == len || sCount == 0 )
                        {
                            sCount = 1;
                        }
                        if( len == 1 )
                        {
                            consumed += sCount;
                        }
                    }
                    else
                    {
                        fitCount = 0;
                    }
                }
                return fits ? strWidth : -1;
            }

            // Width before this character; if this character overflows, it is the width of the
            // prefix that fits.
            lastWidth = width;
            width += f.charWidth( c );
            fitCount++;
            fits &= freeWidth >= width;
            // If the very first character already fails on a line with no chunks, lastWidth
            // records that character's width instead.
            if( fitCount == 0 && !fits && chunks.size() == 0 )
            {
                lastWidth = width;
            }

            // A single character that does not fit is still taken when the line is empty or the
            // character is a space other than a tab, and its width is returned even though it
            // exceeds the space left.
            if( len == 1 && !fits )
            {
                if( empty )
                {
                    consumed += fitCount + 1;
                    return width;
                }
                else if( isSpaceChar( c ) )
                {
                    consumed += fitCount + 1;
                    return width;
                }
            }

        }
        if( fits )
        {
            // Turns the last index into the length, e.g. for "abc" fitCount goes -1 to 0, 1, 2 and
            // then 3, and consumed grows by 3.
            fitCount++;
            consumed += fitCount;
            lastWidth = 0;
        }

        return fits ? width : -1;
    }

    // text direction: -1 = undetermined, 0 = left to right, 1 = right to left
    private int initialDirection = -1;

    private int direction = initialDirection;

    /**
     * Characters taken by fitText over successive calls; flushText resets it.
     */
    int consumed = 0;

    /**
     * After fitText, the number of leading characters that fit, or the full length on success.
     */
    int fitCount = -1;

    /**
     * Width of the part that fits after a partial fit; 0 after a full fit.
     */
    int lastWidth = -1;

    private final boolean isSpaceChar( char c )
    {
        // A tab does not count as a space here, so a lone tab is not forced onto a full line nor
        // removed as a space chunk by complete.
        if( c == '\t' )
        {
            return false;
        }
        return Character.isWhitespace( c );
    }

    public final boolean isEmpty()
    {
        return empty;
    }

    /**
     * Becomes negative once forced characters overfill the line.
     */
    public final int getRemainingWidth()
    {
        return maxWidth - width;
    }

    public final int getMaxWidth()
    {
        return maxWidth;
    }

    private final LayoutTextElement createTextChunk( String text, int length )
    {
        LayoutTextElement tc = new LayoutTextElement( text, style );
        // The chunk width is added to the line width here, so callers must not add it again.
        width += length;
        tc.setWidth( length );
        return tc;
    }

    public final LayoutParagraph createTabChunk()
    {
        LayoutParagraph tc = new LayoutParagraph( paragraph );
        chunks.add( tc );
        return tc;
    }

    public final ImageLayout addImage( Image image, int width, int height )
    {
        ImageLayout ic = new ImageLayout( image, width, height );
        chunks.add( ic );
        if( isEmpty() )
        {
            // Image height is scaled by 15 into line units; descent and leading are left as they
            // are.
            ascent = height * 15;
        }
        else
        {
            ascent = Math.max( ascent, height * 15 );
        }
        empty = false;
        return ic;
    }

    final void addWidth( int add )
    {
        width += add;
        if( width > 0 )
        {
            // A zero or negative total leaves the line empty.
            empty = false;
        }
    }

    final void flushText( String text )
    {
        // Width built up through addWidth becomes the width of one new text chunk. The running
        // width is zeroed first because createTextChunk adds it back, so the total stays the same.
        int width = this.width;
        this.width = 0;
        appendText( text, width );
        consumed = 0;
    }

    final void appendText( String text, int length )
    {
        // Whitespace-only text does not make the line non-empty.
        if( empty && text.trim().length() > 0 )
        {
            empty = false;
        }

        if( style != null && style.getFont() instanceof ScaledWrapperFont )
        {
            // Scaled fonts force left-to-right for the direction choice made on the first chunk.
            initialDirection = 0;
        }

        // Empty text checks '0', so trailingSpace becomes false.
        trailingSpace = isSpaceChar( text.length() > 0 ? text.charAt( text.length() - 1 ) : '0' );

        LayoutTextElement newChunk = createTextChunk( text, length );

        // ltr or rtl? check first char:
        if( chunks.size() == 0 )
        {
            if( initialDirection == -1 )
            {
                int idx = 0;
                boolean found = false;
                int len = text.length();
                while( !found && idx < len )
                {
                    int dir = Character.getDirectionality( text.charAt( idx++ ) );
                    if( dir == 0 || dir == 15 )
                    {
                        found = true;
                        direction = 0;
                    }
                    else if( dir == 1 || dir == 17 || dir == 2 )
                    {
                        found = true;
                        direction = 1;
                    }
                }
                if( direction == -1 )
                {
                    direction = 0;
                }
            }
            else
            {
                direction = initialDirection;
            }

            chunks.add( newChunk );
        }
        else
        {
            LayoutChunk lastChunk = (LayoutChunk) chunks.get( chunks.size() - 1 );
            if( lastChunk instanceof LayoutTextElement )
            {
                LayoutTextElement last = (LayoutTextElement) lastChunk;
                boolean isSeparator = last.getText().trim().length() == 0;

                // Same-font text merges into the previous text chunk. When the last line is
                // justified, words stay separate chunks unless the previous chunk is only
                // whitespace.
                if( newChunk.hasSameFont( last ) && ( !isJustifyLastLine() || isSeparator ) )
                {
                    last.append( newChunk );
                }
                else
                {
                    if( direction == 1 )
                    {
                        chunks.add( 0, newChunk );
                    }
                    else
                    {
                        chunks.add( newChunk );
                    }
                }
            }
            else
            {
                // Text after a non-text chunk always starts a new chunk, placed according to
                // direction.
                if( direction == 1 )
                {
                    chunks.add( 0, newChunk );
                }
                else
                {
                    chunks.add( newChunk );
                }
            }
        }

    }

    public final void setStyle( FontStyleKey style )
    {
        this.style = style;
        updateMetrics();
    }

    public final boolean isComplete()
    {
        return complete;
    }

    /**
     * Whitespace characters removed by complete and trimLastChunk; it is never reset.
     */
    private int trimmedCount = 0;

    public final int getTrimmedCount()
    {
        return trimmedCount;
    }

    /**
     * Walks the chunks from the visual end: for left-to-right from the last index back, for
     * right-to-left from index 0 forward. Text is trimmed at that end until a chunk with visible
     * text remains. Single space chunks are removed and counted, empty chunks are removed, and
     * non-text chunks are passed over.
     */
    public final void complete()
    {
        for( int i = chunks.size() - 1; i >= 0; i-- )
        {
            int idx = direction == 1 ? chunks.size() - 1 - i : i;
            LayoutChunk chunk = (LayoutChunk) chunks.get( idx );
            if( chunk instanceof LayoutTextElement )
            {
                LayoutTextElement text = (LayoutTextElement) chunk;
                String str = text.getText();
                if( str != null )
                {
                    if( str.length() > 1 )
                    {
                        String tr = direction == 1 ? trimLeading( str ) : trimTrailing( str );
                        if( tr != null && tr.length() < str.length() )
                        {
                            int oldWidth = text.getWidth();
                            text.setText( tr );
                            width = width - oldWidth + text.getWidth();
                        }
                        // An all-whitespace chunk stays as empty text and the walk goes on.
                        if( tr.length() > 0 )
                        {
                            break;
                        }
                    }
                    else if( str.length() == 1 )
                    {
                        if( !isSpaceChar( str.charAt( 0 ) ) )
                        {
                            break;
                        }
                        chunks.remove( idx );
                        trimmedCount++;
                        width -= chunk.getWidth();
                    }
                    else if( str.length() == 0 )
                    {
                        chunks.remove( idx );
                    }
                }
            }
        }

        complete = true;
    }

    private final String trimTrailing( String str )
    {
        int letters = 0;
        int idx = str.length() - 1;
        // Uses Character.isWhitespace, so tabs are trimmed here, unlike isSpaceChar; e.g. "ab  "
        // counts 2 and returns "ab".
        while( idx >= 0 && Character.isWhitespace( str.charAt( idx-- ) ) )
        {
            letters++;
        }
        trimmedCount += letters;
        return str.substring( 0, str.length() - letters );

    }

    private final String trimLeading( String str )
    {
        int letters = 0;
        while( letters < str.length() && Character.isWhitespace( str.charAt( letters ) ) )
        {
            letters++;
        }
        trimmedCount += letters;
        return str.substring( letters );
    }

    /**
     * @return Returns the ascent.
     */
    public final int getAscent()
    {
        return ascent;
    }

    /**
     * @return Returns the descent.
     */
    public final int getDescent()
    {
        return descent;
    }

    /**
     * @return Returns the leading.
     */
    public final int getLeading()
    {
        return leading;
    }

    /**
     * @return Returns the height.
     */
    public final int getHeight()
    {
        return ascent + descent + leading;
    }

    /**
     * @return Returns the trailingSpace.
     */
    public final boolean isTrailingSpace()
    {
        return trailingSpace;
    }

    public final void setTrailingSpace( boolean trailingSpace )
    {
        this.trailingSpace = trailingSpace;
    }

    /**
     * @param isEndOfParagraph
     *                       The isEndOfParagraph to set.
     */
    public final void setEndOfParagraph( boolean isEndOfParagraph )
    {
        this.endOfParagraph = isEndOfParagraph;
    }

    /**
     * @return Returns the isEndOfParagraph.
     */
    public final boolean isEndOfParagraph()
    {
        return endOfParagraph;
    }

    public final FontStyleKey getStyle()
    {
        return style;
    }

    @Override
    public final String toString()
    {
        StringBuffer buf = new StringBuffer();
        Iterator it = chunks.iterator();
        while( it.hasNext() )
        {
            LayoutChunk chunk = (LayoutChunk) it.next();
            buf.append( chunk.toString() + "\n" );
        }
        return buf.toString();
    }

    /**
     * @return Returns the suppressed.
     */
    public final boolean isSuppressed()
    {
        return suppressed;
    }

    public final void setSuppressed( boolean suppressed )
    {
        this.suppressed = suppressed;
    }

    public boolean isMarked()
    {
        return marked;
    }

    public void setMarked( boolean marked )
    {
        this.marked = marked;
    }

    public final boolean isOverflowing()
    {
        return overflowing;
    }

    public final void setOverflowing( boolean overflowing )
    {
        this.overflowing = overflowing;
    }

    final boolean isJustifyLastLine()
    {
        return justifyLastLine;
    }

    final void setJustifyLastLine( boolean rightJustify )
    {
        this.justifyLastLine = rightJustify;
    }

    private boolean overflowed = false;

    public final boolean isOverflowed()
    {
        return overflowed;
    }

    public final void setOverflowed( boolean overflowed )
    {
        this.overflowed = overflowed;
    }

    public final int getWidth()
    {
        return width;
    }

    /**
     * Refuses a chunk wider than the remaining width; unlike addChunk it does not clear the empty
     * flag.
     */
    public boolean tryAddChunk( LayoutChunk layout )
    {
        int rem = getRemainingWidth();
        int w = layout.getWidth();
        if( rem - w < 0 )
        {
            return false;
        }
        width += layout.getWidth();
        return chunks.add( layout );
    }

    /**
     * No width check; the chunk's width is added through addWidth.
     */
    public boolean addChunk( LayoutChunk layout )
    {
        addWidth( layout.getWidth() );
        return chunks.add( layout );
    }

    /**
     * Joins only the text chunks, each followed by a newline.
     */
    public String getText()
    {
        StringBuffer buf = new StringBuffer();
        Iterator it = chunks.iterator();
        while( it.hasNext() )
        {
            LayoutChunk chunk = (LayoutChunk) it.next();
            // text chunks only
            if( chunk instanceof LayoutTextElement )
            {
                buf.append( ( (LayoutTextElement) chunk ).getText() + "\n" );
            }
        }
        return buf.toString();
    }

    public final int getLeftIndent()
    {
        if( paragraph == null )
        {
            return 0;
        }
        return paragraph.getLeftIndent();
    }

    public final int getRightIndent()
    {
        if( paragraph == null )
        {
            return 0;
        }
        return paragraph.getRightIndent();
    }

    /**
     * An absolute spacing overrides the height unless it is the Integer.MIN_VALUE sentinel;
     * otherwise the height is scaled, e.g. 240 * 1.5 = 360.
     */
    public final int getSpacedHeight()
    {
        int h = getHeight();
        if( paragraph != null )
        {
            int abs = paragraph.getLineSpacingAbsolute();
            if( abs != Integer.MIN_VALUE )
            {
                return abs;
            }
            else
            {
                return (int) ( h * paragraph.getLineSpacingRelative() );
            }
        }

        return h;
    }

    public final int getFirstLineIndent()
    {
        if( paragraph == null )
        {
            return 0;
        }
        return paragraph.getFirstLineIndent();
    }

    public final ParagraphIndent getParagraph()
    {
        return paragraph;
    }

    /**
     * Removes trailing whitespace from the last chunk of this line.
     */
    void trimLastChunk()
    {
        // Works on the last list element whatever the direction, and corrects the line width by
        // the width change.
        if( chunks.size() > 0 )
        {
            LayoutChunk chunk = (LayoutChunk) chunks.get( chunks.size() - 1 );
            if( chunk instanceof LayoutTextElement )
            {
                LayoutTextElement text = (LayoutTextElement) chunk;
                int oldWidth = text.getWidth();
                String tr = trimTrailing( text.getText() );
                text.setText( tr );
                int newWidth = text.getWidth();
                width += newWidth - oldWidth;
            }
        }
    }
}
