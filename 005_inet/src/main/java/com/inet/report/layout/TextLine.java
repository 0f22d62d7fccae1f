package com.inet.report.layout;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;

import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Object that holds all layoutable elements for a single line. A TextLine can contain
 * following {@link LayoutChunk}s:<br>
 * <ul>
 * <li> {@link LayoutGroup}: marks the start of a paragraph.
 * <li> {@link ListChunk}: The line is a list item.
 * <li> {@link ImageChunk}: The line contains an image.
 * <li> {@link TextChunk}: The line contains a text fragment.
 * </ul>
 * <b>Adding content</b><br>
 * Before text is added, {@link #fitText(String, FontContext)} measures how many characters
 * fit in the remaining width of the line. Chunks with a known width can be added using
 * {@link #tryAddChunk(LayoutChunk)}, which refuses chunks that do not fit.
 */
public final class TextLine
{

    /**
     * Usable width in twips. For lines in mode 3 or 4, addText takes the italic indent of the
     * first text chunk off this value.
     */
    private int maxWidth;

    /**
     * Width already taken by chunks, in twips. getAvailableWidth is maxWidth minus this value, and
     * it can go negative after appendChunk or addWidth.
     */
    private int width;

    /**
     * If no content has yet been added, this value is true.
     */
    private boolean empty = true;
    private boolean trimmed = false;
    private boolean endsWithSpace = false;
    private boolean wrapAllowed = false;
    private ArrayList<LayoutChunk> chunks = new ArrayList<LayoutChunk>();

    private FontContext fontContext;

    /**
     * Once the line has content, these only grow to the largest value of any font context set, and
     * they are never reduced. See updateMetrics.
     */
    private int ascent, descent, leading;
    private boolean justified;
    private boolean hidden;
    private boolean compact;
    /**
     * Text chunk that the next addText may merge into. It is cleared whenever a non-text chunk is
     * added, so text never merges across such a chunk.
     */
    private TextChunk lastChunk;
    private ParagraphIndents paragraph;

    /**
     * Line start mode of the line
     */
    private int mode = 0;

    /**
     * Gets the line start mode of the line
     *
     * @return the line start mode
     */
    public int getMode()
    {
        return mode;
    }

    /**
     * Sets the line start mode of the line. Mode 4 marks a line that starts with a list item.
     *
     * @param mode the line start mode
     */
    public void setMode( int mode )
    {
        this.mode = mode;
        // Only mode 4 marks a list item line. Mode 3 shares the italic indent handling in addText.
        setListItemLine( mode == 4 );
    }

    /**
     * Flag that marks that this Line has a list item at his start.
     */
    private boolean listItemLine = false;

    private int direction;

    private int italicIndent;

    /**
     * Creates a new TextLine with given width. Width is always specified in Twips, so
     * 1 TWIP equals to a 1/1440 Inches.
     *
     * @param width the width over all in twips
     * @param paragraph the paragraph this line belongs to
     * @param context may be null for non text lines.
     * @param autoDirection true if the text direction is detected from the added text,
     *            false for left to right
     */
    public TextLine( int width, ParagraphIndents paragraph, FontContext context, boolean autoDirection )
    {
        this.maxWidth = width;
        this.paragraph = paragraph;
        setFontContext( context );
        // DIRECTION_LOCALE is a pending state. The first addText whose text has a strongly
        // directional character replaces it.
        this.direction = autoDirection ? DIRECTION_LOCALE : DIRECTION_LTR;
    }

    /**
     * The chunks contains all layoutable elements of this line in the order to be rendered.
     * It is not allowed to add or delete directly from this list, to ensure proper width
     * count. Use the method {@link #tryAddChunk(LayoutChunk)} or create a new TextLine instead
     *
     * @return the chunks
     */
    public final ArrayList<LayoutChunk> getChunks()
    {
        return chunks;
    }

    /**
     * Recalculate the ascent and the descent of the line. This method might be necessary
     * since we do not have any information of the fonts used in the paragraph, until this
     * point.
     */
    private final void updateMetrics()
    {
        if( fontContext == null )
        {
            return;
        }
        FontLayout layout = fontContext.getFontLayout();
        // An empty line takes the current font's metrics as they are. Once content exists, each
        // metric only grows, so switching to a smaller font mid-line keeps the larger height.
        if( empty )
        {
            ascent = layout.getAscent();
            descent = layout.getDescent();
            leading = layout.getLeading();
        }
        else
        {
            int contextAscent = layout.getAscent();
            if( contextAscent > ascent )
            {
                ascent = contextAscent;
            }
            int contextDescent = layout.getDescent();
            if( contextDescent > descent )
            {
                descent = contextDescent;
            }
            int contextLeading = layout.getLeading();
            if( contextLeading > leading )
            {
                leading = contextLeading;
            }
        }
    }

    public final int measureString( String text )
    {
        // Uses the line's current font context. fitText dereferences it, so this needs a non-null
        // context.
        return fitText( text, fontContext );
    }

    /**
     * Checks if a char requires layouting, which means the char belongs to a complex text.
     * Complex texts are:<br>
     * <ul>
     * <li> chars in the range 1424 to 3711
     * <li> directional formatting chars in the range 8234 to 8238
     * <li> surrogate chars
     * </ul>
     * If a char is of this kind then it has to be handled differently while added to the
     * already formatted line.
     *
     * @param c the char to be checked
     * @return true if the char is a complex char
     */
    private boolean isComplexChar( char c )
    {
        /*
         * Characters with the range 1424 to 3711 seem to be RTL languages. Since within
         * one String direction must be used, we may only add to RTL elements of RTL
         * languages. Similar applies to the range 8234 to 8239. This range is also incldued.
         */
        if( (c >= 1424 && c < 3712) || (c >= 8234 && c < 8239) )
        {
            return true;
        }
        // 55296 to 57343 is the UTF-16 surrogate range. Such text is measured as a whole string
        // rather than char by char.
        if( c >= 55296 && c <= 57343 )
        {
            return true;
        }
        return false;
    }

    /**
     * Measures the maximum number of characters for given font context that do fit in the
     * line.
     *
     * @param text the text to be formatted
     * @param context font context if not last FontContext is used
     * @return the visual width of the string that fits in the line. If no characters of
     *         the text fits nowhere, -1 is returned
     */
    public final int fitText( String text, FontContext context )
    {
        // fitText also reports through fields. consumed grows by the characters taken, lastBreak
        // holds the break index and lastWidth the width before the break. Only flushText resets
        // consumed.
        lastBreak = -1;
        int len = text.length();
        int width = 0;
        boolean nowrap = true;
        int maxWidth = getAvailableWidth();
        FontLayout hierarchic = context.getFontLayout();
        FontLayout layout = hierarchic.unwrap();
        // The loop stops after the first character that overflows, and lastBreak is left at that
        // character's index.
        for( int i = 0; nowrap && i < len; i++ )
        {
            char c = text.charAt( i );
            boolean complexChars = isComplexChar( c );
            if( complexChars )
            {
                // The first complex character sends the whole string through a single measurement,
                // including any plain characters before it. The width summed so far is discarded.
                int special = layout.stringWidthSpecial( text );
                boolean fit = maxWidth >= special;
                nowrap = fit;
                if( fit )
                {
                    consumed += len;
                    lastBreak = len;
                    lastWidth = 0;
                }
                else if( maxWidth > 0 )
                {
                    /*
                     * Break the string because it is too long (in width). First find the
                     * first possible line break point.
                     */
                    HashMap<TextAttribute, Object> attrib = new HashMap<TextAttribute, Object>();
                    attrib.put( TextAttribute.SIZE, new Float( layout.getSizeTwips() / 15f ) );
                    attrib.put( TextAttribute.FAMILY, layout.getName() );
                    AttributedString text2 = new AttributedString( text, attrib );
                    AttributedCharacterIterator iterator = text2.getIterator();
                    int end = 0;
                    if( layout instanceof WrappedFontLayout )
                    {
                        // The break is found by summing per-character widths until the next one
                        // would exceed the remaining width.
                        int miniWidth = 0;
                        for( end = 0; end < text.length(); end++ )
                        {
                            int width2 = layout.charWidth( text.charAt( end ) );
                            if( miniWidth + width2 > maxWidth )
                            {
                                break;
                            }
                            miniWidth += width2;
                        }
                        int advance = layout.stringWidth( text.substring( 0, end ) );
                        lastWidth = advance;
                    }
                    else
                    {
                        LineBreakMeasurer measurer = new LineBreakMeasurer( iterator, new FontRenderContext( null, false, true ) );
                        // The line breaker works in twips divided by 15. For 1500 twips the
                        // wrapping width is 100.
                        float wrappingWidth = maxWidth / 15f;
                        TextLayout value = measurer.nextLayout( wrappingWidth );
                        // A first segment wider than the limit means no break point fits, so
                        // nothing is taken.
                        if( value.getAdvance() > wrappingWidth )
                        {
                            end = 0;
                            lastWidth = 0;
                        }
                        else
                        {
                            end = value.getCharacterCount();
                            float advance = value.getAdvance();
                            // Converts back to twips. An advance of 10.2 gives 10.7 * 15
                            // truncated, which is 160.
                            lastWidth = (int)((advance + .5f) * 15);
                        }
                    }

                    /*
                     * two cases: either 'end' is a complex line break, or some part of
                     * the string has to be rendered manually
                     */
                    if( (lastBreak = end) == len || end == 0 )
                    {
                        end = 1;
                    }
                    if( len == 1 )
                    {
                        consumed += end;
                    }

                }
                else
                {
                    /*
                     * No width left in the line. Start a new line.
                     */
                    lastBreak = 0;
                }
                // The width is returned only when the whole string fits. A partial break returns
                // -1 and is reported through lastBreak and lastWidth.
                return fit ? special : -1;
            }
            // Simulate the line break.
            lastWidth = width;
            width += layout.charWidth( c );
            // lastBreak starts at -1, so after this increment it is the index of the current
            // character.
            lastBreak++;
            nowrap &= maxWidth >= width;
            // If the very first character overflows while there are no chunks, lastWidth includes
            // that character instead of being 0.
            if( lastBreak == 0 && !nowrap && chunks.size() == 0 )
            {
                lastWidth = width;
            }
            // A single character that does not fit is still taken if the line is empty
            // or if the character is a wrap space.
            if( len == 1 && !nowrap )
            {
                if( empty )
                {
                    consumed += lastBreak + 1;
                    return width;
                }
                else if( isWrapSpace( c ) )
                {
                    // The White Space which is added without scanning for overflow is
                    // removed after line-layout completion.
                    consumed += lastBreak + 1;
                    return width;
                }
            }
        }
        if( nowrap )
        {
            // Turns the last index into a count. When "abc" fits, lastBreak goes from 2 to 3 and
            // consumed grows by 3.
            consumed += ++lastBreak;
            lastWidth = 0;
        }
        // -1 means a character overflowed. consumed is then unchanged, and lastWidth is the width
        // before the overflowing character.
        return nowrap ? width : -1;
    }

    int consumed = 0;
    int lastBreak = -1;
    int lastWidth = -1;

    /**
     * Checks if a given char is a char which can be used for word wrapping. This is<br>
     * <ul>
     * <li> for all whitespace characters except TAB.
     * </ul>
     *
     * @param c char to be checked
     * @return true if space allows word wrapping in the given char
     */
    private final boolean isWrapSpace( char c )
    {
        // Tab is excluded. So a single tab that does not fit is never forced onto a non-empty
        // line, and a lone tab chunk stops trimTrailingSpaces.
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
     * Returns the remaining width to the right border
     *
     * @return available width
     */
    public final int getAvailableWidth()
    {
        return maxWidth - width;
    }

    /**
     * Return the total width, which equals the width of the paper if it was not changed
     *
     * @return total width
     */
    public final int getMaxWidth()
    {
        return maxWidth;
    }

    /**
     * Creates the text chunk and adds its width to the line
     *
     * @param str the string to add
     * @param width the measured width returned by {@link #measureString(String)}
     * @return the created chunk
     */
    private final TextChunk createTextChunk( String str, int width )
    {
        TextChunk chunk = new TextChunk( str, fontContext );
        this.width += width;
        chunk.setWidth( width );
        return chunk;
    }

    /**
     * Adds a new chunk to mark the start of a new paragraph.
     *
     * @return the new chunk
     */
    public final LayoutGroup addParagraphChunk()
    {
        LayoutGroup group = new LayoutGroup( paragraph );
        chunks.add( group );
        // Resetting lastChunk keeps text after the paragraph marker from merging into text before
        // it.
        lastChunk = null;
        return group;
    }

    /**
     * Adds an image to this TextLine. The image is added using the real image size.
     *
     * @param image the image to add
     */
    public final ImageChunk addImage( Image image, int imgWidth, int imgHeight )
    {
        lastChunk = null;
        ImageChunk chunk = new ImageChunk( image, imgWidth, imgHeight );
        chunks.add( chunk );
        // The image height times 15 sets the twip ascent, so an image 20 high gives 300. This
        // method does not change the line width.
        if( isEmpty() )
        {
            // If the image is added in a new line, for which no text was added before
            // then the ascent of the empty line is replaced.
            ascent = imgHeight * 15;
        }
        else
        {
            ascent = Math.max( ascent, imgHeight * 15 );
        }
        empty = false;
        return chunk;
    }

    /**
     * Increase the count of width used by this line by the value specified. This may be
     * used to add non text objects to the text line.
     *
     * @param twips width to add
     */
    final void addWidth( int twips )
    {
        width += twips;
        // Zero or negative totals leave an empty line empty.
        if( width > 0 )
        {
            empty = false;
        }
    }

    final void flushText( String text )
    {
        // restore width so that new text can be added.
        int w = width;
        // The accumulated width is handed to the new chunk. width drops to 0 and createTextChunk
        // adds it back, so the line total is unchanged while the chunk receives all of it.
        width = 0;
        addText( text, w );
        // Ends a measuring run. The next fitText counts consumed characters from zero.
        consumed = 0;
    }

    /**
     * Appends some string to the current content
     *
     * @param str the string to be added
     * @param measuredValue the measureValue calculated using {@link #measureString(String)}
     */
    final void addText( String str, int measuredValue )
    {
        // A string containing only whitespace does not mark the line as non-empty.
        if( empty && str.trim().length() > 0 )
        {
            empty = false;
        }

        // An empty string has no last character. The placeholder is not whitespace, so
        // endsWithSpace becomes false.
        char c = str.length() > 0 ? str.charAt( str.length() - 1 ) : '0';
        endsWithSpace = isWrapSpace( c );

        // The italic indent is taken once per line, at its first chunk, and moves from the usable
        // width to the right indent. This needs a non-null font context.
        if( chunks.size() == 0 && (mode == 3 || mode == 4) )
        {
            int indent = fontContext.getFontLayout().getItalicIndent();
            italicIndent += indent;
            maxWidth -= indent;
        }
        TextChunk chunk = createTextChunk( str, measuredValue );

        if( direction == DIRECTION_LOCALE )
        {
            // Text drawn through a WrappedFontLayout fixes the line to left to right. A string
            // without strongly directional characters leaves the direction pending for the next
            // call.
            if( fontContext != null && fontContext.getFontLayout().unwrap() instanceof WrappedFontLayout )
            {
                direction = DIRECTION_LTR;
            }
            else
            {
                direction = detectDirection( str );
            }
        }

        if( chunks.size() == 0 )
        {
            chunks.add( chunk );
        }
        else
        {
            if( lastChunk != null )
            {
                // Text with the same font context merges into the previous chunk. On list item
                // lines this happens only when the previous chunk is blank.
                boolean compatibleWithLastChunk = lastChunk.getText().trim().length() == 0;
                if( chunk.getContext().equals( lastChunk.getContext() ) && (!isListItemLine() || compatibleWithLastChunk) )
                {
                    lastChunk.append( chunk );
                    // createTextChunk already added the width, and lastChunk stays the chunk that
                    // grew.
                    return;
                }
            }
            if( direction == DIRECTION_RTL )
            {
                // On a right to left line, later text is inserted before earlier text, and a
                // leading chunk of type 2 keeps first place. Text that is not itself right to left
                // loses its leading space.
                if( chunk.getType() == 1 && detectDirection( str ) != DIRECTION_RTL )
                {
                    chunk.trimLeadingSpace();
                }
                int index = 0;
                if( chunks.get( 0 ).getType() == 2 )
                {
                    index++;
                }
                chunks.add( index, chunk );
            }
            else
            {
                chunks.add( chunk );
            }
        }
        lastChunk = chunk;
    }

    private final static int DIRECTION_LTR = 0;
    private final static int DIRECTION_LOCALE = -1;
    private final static int DIRECTION_RTL = 1;

    private final static int detectDirection( @Nonnull String str )
    {
        // The first strong character decides. Digits, spaces and punctuation alone give
        // DIRECTION_LOCALE.
        int i = 0;
        int len = str.length();
        while( i < len )
        {
            switch( Character.getDirectionality( str.charAt( i++ ) ) )
            {
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                    return DIRECTION_LTR;
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                    return DIRECTION_RTL;
            }
        }
        return DIRECTION_LOCALE;
    }

    /**
     * Sets the last appended font context that shall be used for adding text
     *
     * @param context the context to use for text
     */
    public final void setFontContext( FontContext context )
    {
        fontContext = context;
        updateMetrics();
    }

    /**
     * Indicates whether trailing white spaces have been trimmed
     *
     * @return true if the trailing white spaces were trimmed
     * @see #trimTrailingSpaces()
     */
    public final boolean isTrimmed()
    {
        return trimmed;
    }

    private int trimmedCount = 0;

    /**
     * Returns the number of white spaces characters that were trimmed
     *
     * @return number of trimmed chars
     */
    public final int getTrimmedCount()
    {
        return trimmedCount;
    }

    /**
     * Remove trailing white spaces from the line. White spaces are removed starting with
     * the last text chunk in visual order.
     *
     * @see #isTrimmed()
     */
    public final void trimTrailingSpaces()
    {
        // if the direction for this line is RTL, then the first chunk of
        // the line is always the last chunk of the visual order. This requires
        // trimming of the first chunk in the chunk array.
        boolean rtl = direction == DIRECTION_RTL;
        // Walks from the visual end of the line, which for right to left lines is the front of the
        // list. Only text chunks are examined, and other chunk types are passed over.
        for( int i = chunks.size() - 1; i >= 0; i-- )
        {
            int index = rtl ? (chunks.size() - 1 - i) : i;
            LayoutChunk chunk = chunks.get( index );
            if( chunk.getType() == 1 )
            {
                TextChunk textChunk = (TextChunk)chunk;
                String text = textChunk.getText();
                if( text.length() > 1 )
                {
                    String value = stripTrailingWhitespace( text );
                    if( value.length() < text.length() )
                    {
                        int lastWidth = textChunk.getWidth();
                        textChunk.setText( value );
                        // Adjust the line width by the width removed from the chunk.
                        width += (-lastWidth + textChunk.getWidth());
                    }
                    // A chunk with text left after stripping ends the trimming.
                    if( value.length() > 0 )
                    {
                        break;
                    }
                }
                else if( text.length() == 1 )
                {
                    if( !isWrapSpace( text.charAt( 0 ) ) )
                    {
                        break;
                    }
                    // Single-space chunks are removed whole, so the count and line width are
                    // updated here rather than in stripTrailingWhitespace.
                    chunks.remove( index );
                    trimmedCount++;
                    width -= chunk.getWidth();
                }
                else if( text.length() == 0 )
                {
                    // Empty text chunks are dropped without changing the width or the count.
                    chunks.remove( index );
                }
            }
        }
        // Set even when nothing was removed.
        trimmed = true;
    }

    private final String stripTrailingWhitespace( String text )
    {
        int pos = text.length() - 1;
        int trimmedLen = 0;
        while( (pos >= 0) && Character.isWhitespace( text.charAt( pos ) ) )
        {
            pos--;
            trimmedLen++;
        }
        // Adds to trimmedCount on every call, including calls from trimLastChunk. "ab  " returns
        // "ab" and adds 2, and an all-whitespace string returns an empty string.
        trimmedCount += trimmedLen;
        return (trimmedLen == 0 ? text : text.substring( 0, pos + 1 ));
    }

    // get-methods for the metrics of the line.

    public final int getAscent()
    {
        return ascent;
    }

    public final int getDescent()
    {
        return descent;
    }

    public final int getLeading()
    {
        return leading;
    }

    public final int getHeight()
    {
        return ascent + descent + leading;
    }

    /**
     * Indicates that the last char of this line was a space.
     *
     * @return true if last char was a whitespace
     */
    public final boolean isEndsWithSpace()
    {
        return endsWithSpace;
    }

    /**
     * Sets the space marker that indicates if the last char of the line was a space.
     *
     * @param endsWithSpace space marker
     */
    public final void setEndsWithSpace( boolean endsWithSpace )
    {
        this.endsWithSpace = endsWithSpace;
    }

    public final void setWrapAllowed( boolean wrapAllowed )
    {
        this.wrapAllowed = wrapAllowed;
    }

    public final boolean isWrapAllowed()
    {
        return wrapAllowed;
    }

    public final FontContext getFontContext()
    {
        return fontContext;
    }

    @Override
    public final String toString()
    {
        StringBuilder b = new StringBuilder();
        for( LayoutChunk ch : chunks )
        {
            b.append( ch.toString() + "\n" );
        }
        return b.toString();
    }

    public final boolean isJustified()
    {
        return justified;
    }

    public final void setJustified( boolean justified )
    {
        this.justified = justified;
    }

    public boolean isCompact()
    {
        return compact;
    }

    public void setCompact( boolean compact )
    {
        this.compact = compact;
    }

    public final boolean isHidden()
    {
        return hidden;
    }

    public final void setHidden( boolean hidden )
    {
        this.hidden = hidden;
    }

    final boolean isListItemLine()
    {
        return listItemLine;
    }

    final void setListItemLine( boolean listItemLine )
    {
        this.listItemLine = listItemLine;
    }

    private boolean complete = false;

    /**
     * Determines if the transform of this line was succesuful.
     */
    public final boolean isComplete()
    {
        return complete;
    }

    public final void setComplete( boolean complete )
    {
        this.complete = complete;
    }

    /**
     * Gets the width of the LayoutChunks in this TextLine.
     *
     * @return the width
     */
    public final int getWidth()
    {
        return width;
    }

    /**
     * Tries to add a new Chunk to this line. This method returns true if the
     * chunk fits in the line, false if the chunk is too large for the line.
     *
     * @param c the chunk that should be added
     * @return true if the chunk fits in the line
     */
    public boolean tryAddChunk( LayoutChunk c )
    {
        int w = c.getWidth();
        // A chunk exactly as wide as the remaining space still fits.
        if( (getAvailableWidth() - w) < 0 )
        {
            return false;
        }
        lastChunk = null;
        width += c.getWidth();
        return chunks.add( c );
    }

    /**
     * Just adds a Chunk to the chunk-List. This method should be called only in rare
     * cases.
     *
     * @param c the chunk that shall be added
     * @return true
     * @see #tryAddChunk(LayoutChunk)
     */
    public boolean appendChunk( LayoutChunk c )
    {
        // There is no fit check here, so the available width can become negative.
        addWidth( c.getWidth() );
        return chunks.add( c );
    }

    /**
     * Returns the text in the line
     *
     * @return value with all text on that line.
     */
    public String getText()
    {
        StringBuilder b = new StringBuilder();
        for( LayoutChunk chunk : chunks )
        {
            if( chunk.getType() == 1 )
            {
                // Each text chunk is followed by a newline, so merged and separate chunks read
                // differently.
                b.append( ((TextChunk)chunk).getText() + "\n" );
            }
        }
        return b.toString();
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
        // Includes the italic indent taken from the usable width of mode 3 and 4 lines.
        return paragraph.getRightIndent() + italicIndent;
    }

    public final int getLineHeight()
    {
        int height = getHeight();
        if( paragraph != null )
        {
            int spacing = paragraph.getLineSpacingAbsolute();
            // Integer.MIN_VALUE means no absolute spacing. A set absolute value replaces the font
            // height even when it is smaller. Otherwise the height is scaled, so 300 at 1.5 gives
            // 450.
            if( spacing != Integer.MIN_VALUE )
            {
                return spacing;
            }
            return (int)(height * paragraph.getLineSpacingRelative());
        }
        return height;
    }

    public final int getFirstLineIndent()
    {
        if( paragraph == null )
        {
            return 0;
        }
        return paragraph.getFirstLineIndent();
    }

    public final ParagraphIndents getParagraph()
    {
        return paragraph;
    }

    void trimLastChunk()
    {
        if( chunks.size() > 0 )
        {
            LayoutChunk last = chunks.get( chunks.size() - 1 );
            if( last instanceof TextChunk )
            {
                TextChunk textChunk = (TextChunk)last;
                int w = textChunk.getWidth();
                // Only the last chunk in list order is trimmed, whatever the direction. The line
                // width follows the chunk's width before and after setText.
                String text = stripTrailingWhitespace( textChunk.getText() );
                textChunk.setText( text );
                int nw = textChunk.getWidth();
                width += (nw - w);
            }
        }
    }

}
