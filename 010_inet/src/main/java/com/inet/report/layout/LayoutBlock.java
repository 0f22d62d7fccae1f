package com.inet.report.layout;

import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;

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
 * LayoutBlock is a unit of text intended to be placed as one line of laid-out
 * text. It comprises a set of chunks. Can also contain images.
 */
public final class LayoutBlock {

    /**
     * The maximum width available to the layoutBlock.
     */
    private int                       maxWidth;

    /**
     * The current chunk width in the layoutBlock.
     */
    private int                       width;

    // true if the layoutBlock does not contain any text.
    private boolean                   empty       = true;

    // this is true when the layoutBlock has been completed with ending
    // whitespace trimmed.
    private boolean                   complete    = false;

    /**
     * Do the trailing chunks have trailing space?
     */
    private boolean                   endsWithSpace = false;

    // overflow flag of the layoutBlock.
    private boolean                   overflow    = false;

    /*
     * This is the list of chunks in this layoutBlock.
     */
    private ArrayList<LayoutElement>  chunks      = new ArrayList<LayoutElement>();

    /*
     * the current font for these chunks.
     */
    private StyledFontKey             font;

    // minimum ascent and descent for this row of text
    private int                       ascent, descent, leading;

    /**
     * Set if text in this layoutBlock was hyphenated to get it to fit.
     */
    private boolean                   hyphenated;

    /**
     * Stored and returned by its accessors only; nothing in this class reads it.
     */
    private boolean                   keepTogether;

    private boolean                   forceBreak;

    /**
     * May be null; then the indents are 0 and getLineSpacedHeight returns the plain height.
     */
    private ParagraphIndent           format;

    /**
     * alignment of the layoutBlock.
     */
    private int                       alignment   = 0;

    /**
     * @return Returns the alignment.
     */
    public int getAlignment() {
        return alignment;
    }

    /**
     * @param alignment The alignment to set.
     */
    public void setAlignment( int alignment ) {
        // Setting any other alignment clears justification, and justification changes how addText
        // merges chunks.
        this.alignment = alignment;
        /*
         * Alignment 4 marks this block as justified.
         */
        setJustified( alignment == 4 );
    }

    /**
     * Read by addText: in a justified block a new chunk is merged only into a preceding
     * whitespace-only chunk, so words stay separate chunks.
     */
    private boolean justified = false;

    /**
     * Creates a new LayoutBlock.
     * 
     * @param maxWidth the maximum width of the layoutBlock
     * @param format the paragraph format, may be null
     * @param font the font, may be null
     */
    public LayoutBlock( int maxWidth, ParagraphIndent format, StyledFontKey font ) {
        this.maxWidth = maxWidth;
        this.format = format;
        this.font = font;
        // With a null font, ascent, descent and leading stay 0 until setFont is called.
        if( font != null ) updateMetrics();
    }

    /**
     * Returns the list of chunk objects.
     * 
     * @return the list of chunk objects.
     */
    public final ArrayList getChunks() {
        // This is the internal list itself. Adding or removing through it leaves width and the
        // empty flag unchanged.
        return chunks;
    }

    /**
     * get the maximum metrics for this layoutBlock. This method returns the
     * maximum metrics for text chunks added to the layoutBlock.
     */
    private final void updateMetrics() {
        if( font == null ) return;
        /*
         * If this is the first chunk, then record the ascent, descent, and
         * leading.
         */
        LayoutFont layoutFont = font.getFont();
        // While no text has been added, metrics are replaced rather than maximised. Switching
        // fonts before any text therefore drops the larger metrics of the earlier font.
        if( empty ) {
            ascent = layoutFont.getAscent();
            descent = layoutFont.getDescent();
            leading = layoutFont.getLeading();
        } else {
            /*
             * Any other time ensure that the layoutBlock metrics reflect the
             * maximum current fonts in the layoutBlock.
             */
            int aAscent = layoutFont.getAscent();
            if( aAscent > ascent ) {
                ascent = aAscent;
            }
            int aDescent = layoutFont.getDescent();
            if( aDescent > descent ) {
                descent = aDescent;
            }
            int aLeading = layoutFont.getLeading();
            if( aLeading > leading ) {
                leading = aLeading;
            }
        }
    }

    /**
     * Fit as much of the string as possible into this <code>LayoutBlock</code>
     * with the current font.
     * 
     * @param str the string to chunk
     * @return the width of the string on success, or <code>-1</code>
     *         otherwise.
     */
    public final int fitText( String str ) {
        // The block font must be non-null here, because fitString calls getFont on it directly.
        return fitString( str, font );
    }

    /**
     * Returns <code>true</code> if the supplied character is a right-to-left
     * directionality character.
     * 
     * @param cb a character
     * @return <code>true</code> if the supplied character is a right-to-left
     *         directionality character.
     */
    private boolean isRtlChar( char cb ) {
        // Both upper bounds are exclusive: 0x0E80 and 0x202F are not counted as right-to-left.
        return cb >= 0x0590 && cb < 0x0e80 || // the main bidi characters
                cb >= 0x202a && cb < 0x202f; // bidi punctuation
    }

    /**
     * This fits the string to characters in the specified font metrics.
     * 
     * @param str the string to fit
     * @param fontk a reference to a possibly styled font to fit
     * @return the width of the string on success, or <code>-1</code>
     *         otherwise.
     */
    public final int fitString( String str, StyledFontKey fontk ) {
        // Results are left in fields. totalChars accumulates, and charCount and lastWidth describe
        // the last fit. Starting charCount at -1 makes the first increment below yield index 0.
        charCount = -1;
        int length = str.length();
        int currentWidth = 0;
        boolean fits = true;
        // Captured once; the width of this block does not change during the fit.
        int remainingWidth = getRemainingWidth();
        LayoutFont aFont = fontk.getFont();
        // cycle over characters ...
        for( int idx = 0; fits && idx < length; idx++ ) {
            char cb = str.charAt( idx );
            // The first right-to-left character switches to measuring the whole string as one run.
            // The method then returns from inside the loop, whatever the earlier characters did.
            if( isRtlChar( cb ) ) {
                // This local shadows the field width; the block width is not changed by fitting.
                int width = aFont.complexStringWidth( str );
                fits = remainingWidth >= width;
                if( fits ) {
                    totalChars += length;
                    charCount = length;
                    // This is a complex layout; we don't need to record the
                    // last
                    // character width
                    lastWidth = 0;
                } else {
                    /*
                     * If there is some room in this layoutBlock, then fit as
                     * many characters as possible.
                     */
                    if( remainingWidth > 0 ) {
                        int fittedChars = 0;
                        /*
                         * Only size and family are set on the attributed string.
                         */
                        HashMap map = new HashMap();
                        // Size and wrapping width are both divided by 15 for the AWT measurement,
                        // and the advance is multiplied by 15 on the way back. Example:
                        // remainingWidth 300 gives a wrapping width of 20.0.
                        map.put( TextAttribute.SIZE, new Float( aFont.getSize() / 15.0F ) );
                        map.put( TextAttribute.FAMILY, aFont.getName() );
                        AttributedString as = new AttributedString( str, map );
                        // Rotated fonts are fitted greedily character by character with charWidth,
                        // stopping before the first character that would exceed the remaining
                        // width.
                        if( aFont instanceof RotatedFontMetrics ) {
                            /*
                             * No need to have LineBreakMeasurer support RTL in
                             * that case. Just fit as many characters in as the
                             * remaining width will support.
                             */
                            int fittedWidth = 0;
                            for( ; fittedChars < str.length(); fittedChars++ ) {
                                /*
                                 * Fit characters till they run out!
                                 */
                                int nextWidth = aFont.charWidth( str.charAt( fittedChars ) );
                                if( fittedWidth + nextWidth > remainingWidth ) {
                                    break;
                                }
                                fittedWidth += nextWidth;
                            }
                            /*
                             * Record the width of the fitted characters.
                             */
                            lastWidth = aFont.stringWidth( str.substring( 0, fittedChars ) );
                        } else {
                            // The render context uses the identity transform, no antialiasing and
                            // fractional metrics.
                            LineBreakMeasurer linebreaker =
                                    new LineBreakMeasurer( as.getIterator(), new FontRenderContext( null, false, true ) );
                            float wrapping = remainingWidth / 15.0F;
                            /*
                             * Break as much as we can into a string. This might
                             * go beyond the remaining width, in which case
                             * failure is signaled.
                             */
                            TextLayout pLayout = linebreaker.nextLayout( wrapping );
                            // A layout wider than the wrapping width is treated as no fit: 0
                            // characters and lastWidth 0.
                            if( pLayout.getAdvance() > wrapping ) {
                                /*
                                 * Reverse numChars to prepare to signal failure.
                                 */
                                fittedChars = 0;
                                lastWidth = 0; // signify failure.
                            } else {
                                fittedChars = pLayout.getCharacterCount();
                                /*
                                 * Save the last character width, too.
                                 */
                                lastWidth = (int)( ( pLayout.getAdvance() + 0.5F ) * 15.0F );
                            }
                        }
                        /*
                         * Need to set the numChars, and widths.
                         */
                        charCount = fittedChars;
                        /*
                         * If we fit the whole string, or no string, then we
                         * arbitrarily fit one character, to get things moving
                         */
                        if( fittedChars == length || fittedChars == 0 ) {
                            fittedChars = 1;
                        }
                        /*
                         * If we only have one character in this layoutBlock,
                         * then we add it to totalChars.
                         */
                        if( length == 1 ) {
                            totalChars += fittedChars;
                        }
                    } else {
                        /*
                         * The layoutBlock already has a full width of chars, so
                         * it's a failure.
                         */
                        charCount = 0;
                    }
                }
                // The complex path returns either the full string width or -1, never a partial
                // width. Partial results are only in charCount and lastWidth.
                return ( fits ) ? width : -1;
            }
            /*
             * Text is not complex string writing direction. We need to save the
             * last fitting character width. We have to be careful to save the
             * last fit character rather than simply the last character.
             */
            lastWidth = currentWidth;
            /*
             * Add the width of the character just processed (not necessarily
             * the last) to currentWidth, and check if we broke the allowable
             * limit (fits is true as long as we do not break).
             */
            currentWidth += aFont.charWidth( cb );
            charCount++;
            fits = fits && ( remainingWidth >= currentWidth );
            /*
             * If this is the first character of the string, and it does not
             * fit, then we still fit it.
             */
            if( charCount == 0 && !fits && chunks.size() == 0 ) {
                // This keys on the chunk list being empty (no text, break or image yet). The
                // single-character case below keys on the text-empty flag instead. charCount stays
                // 0 while lastWidth carries the overwide width.
                lastWidth = currentWidth;
            }
            /*
             * If it's just one character long and does not fit, it may still
             * be taken.
             */
            if( length == 1 ) {
                if( !fits ) {
                    /*
                     * If the layoutBlock is still empty, the character is
                     * fitted anyway.
                     */
                    if( empty ) {
                        // charCount is 0 here, so this adds one character, and the overwide width
                        // is returned instead of -1.
                        totalChars += charCount + 1;
                        return currentWidth;
                    }
                    /*
                     * A single whitespace character is fitted even if it does
                     * not fit.
                     */
                    if( isSpaceChar( cb ) ) {
                        totalChars += charCount + 1;
                        return currentWidth;
                    }
                }
            }
        }
        // Example: remaining width 25, "abcd" with each char 10 wide. The fit fails at index 2 and
        // returns -1, leaving charCount 2 (chars that fit) and lastWidth 20.
        if( fits ) {
            // On success charCount ends at length-1 in the loop; the pre-increment makes it the
            // full length.
            totalChars += ++charCount;
            /*
             * Signal that the entire string fits, and no residue has to be
             * saved.
             */
            lastWidth = 0;
        }
        return ( fits ) ? currentWidth : -1;
    }

    /**
     * The base biDi direction for the layoutBlock
     */
    private int baseDirection = Character.DIRECTIONALITY_UNDEFINED;

    /**
     * Keeps track of the BiDi direction of the layoutBlock, which is one of:
     * <ul>
     * <li>Character.DIRECTIONALITY_LEFT_TO_RIGHT
     * <li>Character.DIRECTIONALITY_RIGHT_TO_LEFT
     * <li>Character.DIRECTIONALITY_UNDEFINED
     * </ul>
     * If no direction can be found in the first text, left to right is
     * assumed.
     */
    private int direction = baseDirection;

    /**
     * Total number of characters in the layoutBlock after addText is called.
     */
    int                        totalChars = 0;

    /**
     * Number of characters fitted by the last fit.
     */
    int                        charCount  = -1;

    /**
     * Set by fitString: the width of the characters that fit before the first overflowing one, or
     * 0 after a full fit.
     */
    int                        lastWidth  = -1;

    /**
     * Returns <code>true</code> if the char is a whitespace character other
     * than a tab.
     * 
     * @param cb a char
     * @return <code>true</code> if the char is a whitespace character
     */
    private final boolean isSpaceChar( char cb ) {
        // Tabs are excluded here, so a trailing tab does not set endsWithSpace and a lone tab is
        // never force-fitted or removed by complete(). trimTrailing and trimLeading still strip
        // tabs inside longer text.
        if( cb == '\t' ) {
            return false;
        }
        return Character.isWhitespace( cb );
    }

    /**
     * Used to determine if this layoutBlock can accept another word.
     * 
     * @return <code>true</code> if this layoutBlock has no text in it.
     */
    public final boolean isEmpty() {
        return empty;
    }

    /**
     * @return the width remaining on the current layoutBlock
     */
    public final int getRemainingWidth() {
        // Can be negative: addWidth, appendChunk and force-fitted characters do not check
        // maxWidth.
        return maxWidth - width;
    }

    /**
     * Returns the total allowable width for this <code>LayoutBlock</code>.
     * 
     * @return the total allowable width for this <code>LayoutBlock</code> at
     *         the time it was constructed.
     */
    public final int getMaxWidth() {
        return maxWidth;
    }

    /**
     * Construct a new chunk from the supplied string, with the provided total
     * width of all characters contained in the chunk. This method is private.
     * It creates the chunk, stores the total width, and returns the chunk for
     * storage.
     * 
     * @param chunk the text to store in the new chunk
     * @param chunkWidth the total width of the chunk in the layout engine units
     * @return the newly created chunk containing the built text
     */
    private final TextChunk newTextChunk( String chunk, int chunkWidth ) {
        // The width is added to the block here, before addText decides to merge, prepend or
        // append. It counts even when the chunk is merged into the previous one.
        TextChunk lchunk = new TextChunk( chunk, font );
        width += chunkWidth;
        lchunk.setWidth( chunkWidth );
        return lchunk;
    }

    /**
     * Create a new ParagraphBreak chunk and add it to the internal list of
     * chunks.
     * 
     * @return the new ParagraphBreak chunk
     */
    public final ParagraphBreak newBreakChunk() {
        // A break adds no width and leaves the empty flag untouched.
        ParagraphBreak newChunk = new ParagraphBreak( format );
        chunks.add( newChunk );
        return newChunk;
    }

    /**
     * Add image to the list of chunks.
     * 
     * @param image some image
     * @param width the width of this image.
     * @param height the height of this image.
     */
    public final ImageElement addImage( Image image, int width, int height ) {
        ImageElement spec = new ImageElement( image, width, height );
        /*
         * Add the image to the list of chunks.
         */
        chunks.add( spec );
        /*
         * Set the ascent for the first image, and then set the ascent for
         * subsequent images if it is higher than the maximum seen for the
         * layoutBlock.
         */
        if( isEmpty() ) {
            // Only ascent is affected by images; descent and leading keep their font values.
            // Example: image height 20 gives ascent 300. The first image replaces any font ascent
            // set while the block had no text.
            ascent = height * 15;
        } else {
            ascent = Math.max( ascent, height * 15 );
        }
        empty = false;
        return spec;
    }

    /**
     * Manually add some width to the layoutBlock.
     * 
     * @param anInt the width to add
     */
    final void addWidth( int anInt ) {
        width += anInt;
        // Empty is cleared only while the total width is positive; negative additions are
        // accepted.
        if( width > 0 ) {
            empty = false;
        }
    }

    /**
     * Add the text as one chunk carrying the width accumulated so far, and
     * reset the total character count.
     * 
     * @param text some text to reassign
     */
    final void flushText( String text ) {
        // Width is zeroed before addText so newTextChunk adds the old total back. Example: width
        // 120 becomes 0, then 120 again, in one chunk of width 120.
        int oldWidth = width;
        width = 0;
        addText( text, oldWidth );
        totalChars = 0;
    }

    /**
     * Add text to the current list of chunks.
     * 
     * @param text some text to add. Once fit, the chunk is stored in this
     *            class.
     * @param chunkWidth the width of the text
     */
    final void addText( String text, int chunkWidth ) {
        // Whitespace-only text adds width and a chunk but keeps the block counted as empty.
        if( empty && text.trim().length() > 0 ) {
            empty = false;
        }
        // Rotated fonts fix the base direction to left-to-right for the rest of this block's life.
        if( font != null && font.getFont() instanceof RotatedFontMetrics ) {
            baseDirection = Character.DIRECTIONALITY_LEFT_TO_RIGHT;
        }
        // Empty text checks the placeholder '0', which yields false.
        endsWithSpace = isSpaceChar( text.length() > 0 ? text.charAt( text.length() - 1 ) : '0' );

        TextChunk chunk = newTextChunk( text, chunkWidth );
        // Direction is decided once, from the first chunk: the first strongly directional
        // character wins, and later chunks follow that direction.
        if( chunks.size() == 0 ) {
            if( baseDirection == Character.DIRECTIONALITY_UNDEFINED ) {
                int i = 0;
                boolean found = false;
                int length = text.length();
                while( !found && i < length ) {
                    byte ch_dir = Character.getDirectionality( text.charAt( i++ ) );
                    switch( ch_dir ) {
                        case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                        case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                        {
                            direction = Character.DIRECTIONALITY_LEFT_TO_RIGHT;
                            found = true;
                            break;
                        }
                        case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                        case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                        case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                        {
                            direction = Character.DIRECTIONALITY_RIGHT_TO_LEFT;
                            found = true;
                            break;
                        }
                        default:
                            // Do nothing if it's not known.
                            break;
                    }
                }
                /*
                 * Default to left to right if no strong direction was found.
                 */
                if( direction == Character.DIRECTIONALITY_UNDEFINED ) {
                    direction = Character.DIRECTIONALITY_LEFT_TO_RIGHT;
                }
            } else {
                direction = baseDirection;
            }
            chunks.add( chunk );
        } else {
            LayoutElement last = (LayoutElement)chunks.get( chunks.size() - 1 );
            if( last instanceof TextChunk ) {
                TextChunk lastText = (TextChunk)last;
                // is this chunk a whitespace chunk?
                boolean isWhite = ( lastText.getText().trim().length() == 0 );
                // Chunks merge only when the fonts match. In a justified block they merge only
                // into a whitespace-only chunk.
                if( chunk.hasSameFont( lastText ) && ( !isJustified() || isWhite ) ) {
                    lastText.appendChunk( chunk );
                } else if( direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT ) {
                    // For right-to-left blocks, unmerged chunks go to index 0, so the list runs
                    // from last-added to first-added. complete() walks from index 0 in that case.
                    chunks.add( 0, chunk );
                } else {
                    chunks.add( chunk );
                }
            } else if( direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT ) {
                chunks.add( 0, chunk );
            } else {
                chunks.add( chunk );
            }
        }
    }

    /**
     * Set the font for this layoutBlock and update the metrics.
     * 
     * @param styledFont the styled font spec to use
     */
    public final void setFont( StyledFontKey styledFont ) {
        // After text exists, updateMetrics only raises ascent, descent and leading; switching to a
        // smaller font never lowers them.
        font = styledFont;
        updateMetrics();
    }

    /**
     * Returns true if the layout is complete (e.g. has had its whitespace
     * trimmed).
     * 
     * @return <code>true</code> if the layout is complete.
     */
    public final boolean isComplete() {
        return complete;
    }

    /**
     * Number of characters trimmed from this layoutBlock.
     */
    private int trimmedCount = 0;

    /**
     * Return the number of chars trimmed from the layoutBlock.
     * 
     * @return the number of characters trimmed.
     */
    public final int getTrimmedCount() {
        return trimmedCount;
    }

    /**
     * Trims the trailing whitespace (leading for right to left text) of the
     * chunks and marks the layoutBlock as complete.
     */
    public final void complete() {
        /*
         * Trim iteratively from the last chunk.
         */
        for( int i = chunks.size() - 1; i >= 0; i-- ) {
            // In right-to-left mode this visits index 0 upward. After a removal, size-1-i still
            // lands on index 0, because size and i both drop by one.
            int idx = ( direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT ) ? chunks.size() - 1 - i : i;
            LayoutElement chunk = (LayoutElement)chunks.get( idx );
            // Images, breaks and other non-text chunks are skipped and do not stop the trimming.
            if( chunk instanceof TextChunk ) {
                TextChunk last = (TextChunk)chunk;
                String text = last.getText();
                /*
                 * If the chunk has no text, then leave it alone!
                 */
                if( text != null ) {
                    // Longer chunks are trimmed in place, never removed. A chunk that trims to
                    // empty stays in the list and trimming continues with the next one.
                    if( text.length() > 1 ) {
                        String newText;
                        if( direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT ) {
                            newText = trimLeading( text );
                        } else {
                            newText = trimTrailing( text );
                        }
                        if( newText != null && newText.length() < text.length() ) {
                            int oldWidth = last.getWidth();
                            last.setText( newText );
                            width = width - oldWidth + last.getWidth();
                        }
                        /*
                         * If the last chunk has non whitespace characters in it,
                         * then we are done.
                         */
                        if( newText.length() > 0 ) {
                            break;
                        }
                    } else if( text.length() == 1 ) {
                        // A single non-whitespace character, including a tab, ends trimming. A
                        // single whitespace character is removed, with its width and one trimmed
                        // character recorded.
                        if( !isSpaceChar( text.charAt( 0 ) ) ) {
                            break;
                        }
                        // remove the whitespace char chunk
                        chunks.remove( idx );
                        trimmedCount++;
                        width -= chunk.getWidth();
                    } else if( text.length() == 0 ) {
                        // remove the empty chunk
                        chunks.remove( idx );
                    }
                }
            }
        }
        complete = true;
    }

    /**
     * Trim the text of <code>text</code> by removing all whitespace from the
     * end of the text.
     * 
     * @param text the text
     * @return the text, trimmed of whitespace at the end.
     */
    private final String trimTrailing( String text ) {
        // Adds to trimmedCount as a side effect. Example: "ab  " gives "ab" and count 2;
        // all-whitespace text gives "".
        int idx = text.length() - 1;
        int count = 0;
        while( idx >= 0 && Character.isWhitespace( text.charAt( idx ) ) ) {
            idx--;
            count++;
        }
        trimmedCount += count;
        return text.substring( 0, text.length() - count );
    }

    /**
     * Trim the leading whitespace from the text, and return the result.
     * 
     * @param text the text to trim
     * @return the text, trimmed of whitespace at the beginning
     */
    private final String trimLeading( String text ) {
        // Adds to trimmedCount as a side effect; all-whitespace text gives "".
        int i;
        for( i = 0; i < text.length() && Character.isWhitespace( text.charAt( i ) ); i++ ) {
            ;
        }
        trimmedCount += i;
        return text.substring( i );
    }

    /**
     * Return the ascent of the layoutBlock.
     * 
     * @return the ascent currently set for the layoutBlock.
     */
    public final int getAscent() {
        return ascent;
    }

    /**
     * Return the descent of the layoutBlock.
     * 
     * @return the descent currently set for the layoutBlock.
     */
    public final int getDescent() {
        return descent;
    }

    /**
     * Return the leading of the layoutBlock.
     * 
     * @return the leading currently set for the layoutBlock.
     */
    public final int getLeading() {
        return leading;
    }

    /**
     * Return the height of the layoutBlock. The height is measured as the
     * ascent + descent + leading.
     * 
     * @return the height currently set by the chunks for the layoutBlock.
     */
    public final int getHeight() {
        return ascent + descent + leading;
    }

    /**
     * Method endsWithSpace.
     * 
     * @return boolean
     */
    public final boolean endsWithSpace() {
        return endsWithSpace;
    }

    /**
     * Set whether this layoutBlock ends with one or more spaces.
     * 
     * @param flag true if the layoutBlock ends with whitespace
     */
    public final void setEndsWithSpace( boolean flag ) {
        endsWithSpace = flag;
    }

    /**
     * Set the overflow flag of this layoutBlock.
     * 
     * @param overflow the overflow flag
     */
    public final void setOverflow( boolean overflow ) {
        this.overflow = overflow;
    }

    /**
     * Return the overflow flag of this layoutBlock.
     * 
     * @return the overflow flag
     */
    public final boolean isOverflow() {
        return overflow;
    }

    /**
     * Return the current font of this layoutBlock.
     * 
     * @return the current font
     */
    public final StyledFontKey getFont() {
        return font;
    }

    /**
     * Return the chunks of this layoutBlock, one per line.
     * 
     * @return the chunks as string
     */
    @Override
    public final String toString() {
        StringBuilder out = new StringBuilder();
        Iterator chunkIt = chunks.iterator();
        while( chunkIt.hasNext() ) {
            LayoutElement chunk = (LayoutElement)chunkIt.next();
            out.append( chunk.toString() + "\n" ); //$NON-NLS-1$
        }
        return out.toString();
    }

    /**
     * Was this layoutBlock hyphenated?
     * 
     * @return true if hyphenated
     */
    public final boolean isHyphenated() {
        return hyphenated;
    }

    /**
     * Set hyphenation in this layoutBlock
     * 
     * @param b the hyphenation flag
     */
    public final void setHyphenated( boolean b ) {
        hyphenated = b;
    }

    /**
     * @return Returns the forceBreak.
     */
    public boolean isForceBreak() {
        return forceBreak;
    }

    /**
     * @param forceBreak The forceBreak to set.
     */
    public void setForceBreak( boolean forceBreak ) {
        this.forceBreak = forceBreak;
    }

    /**
     * Should this layoutBlock attempt to stay together?
     * 
     * @return the keep together flag
     */
    public final boolean isKeepTogether() {
        return keepTogether;
    }

    /**
     * Set/Unset layoutBlock keep together.
     * 
     * @param b the keep together flag
     */
    public final void setKeepTogether( boolean b ) {
        keepTogether = b;
    }

    /**
     * Is this layoutBlock in a justified format?
     * 
     * @return the justified flag
     */
    final boolean isJustified() {
        return justified;
    }

    /**
     * Set justified in this layoutBlock
     * 
     * @param b the justified flag
     */
    final void setJustified( boolean b ) {
        justified = b;
    }

    /**
     * is this layoutBlock invisible?
     */
    private boolean invisible = false;

    public final boolean isInvisible() {
        return invisible;
    }

    public final void setInvisible( boolean invisible ) {
        this.invisible = invisible;
    }

    /**
     * Get the current width of the chunks.
     * 
     * @return the width
     */
    public final int getWidth() {
        return width;
    }

    /**
     * Rejects a chunk wider than the remaining width; an exact fit is accepted. The empty flag and
     * the metrics are not updated.
     */
    public boolean addChunk( LayoutElement cb ) {
        int newWidth = cb.getWidth();
        int remainingWidth = getRemainingWidth() - newWidth;
        if( remainingWidth < 0 ) {
            return false;
        }
        this.width += cb.getWidth();
        return chunks.add( cb );
    }

    public boolean appendChunk( LayoutElement cb ) {
        // No width check, so the remaining width can go negative. Empty is cleared only if the
        // total width ends up positive.
        addWidth( cb.getWidth() );
        return chunks.add( cb );
    }

    public String getText() {
        StringBuilder sb = new StringBuilder();
        Iterator chunkIt = chunks.iterator();
        while( chunkIt.hasNext() ) {
            LayoutElement chunk = (LayoutElement)chunkIt.next();
            // element type 1 is text
            if( chunk.getElementType() == 1 ) {
                // Every text chunk is followed by a newline, so non-empty output ends with '\n'.
                sb.append( ( (TextChunk)chunk ).getText() + '\n' ); //$NON-NLS-1$
            }
        }
        return sb.toString();
    }

    /**
     * Convenience method for returning the left indent if the format is
     * non-null, zero otherwise.
     * 
     * @return the left indent
     */
    public final int getLeftIndent() {
        if( format == null ) {
            return 0;
        }
        return format.getLeftIndent();
    }

    /**
     * Get the right indent, zero if none.
     * 
     * @return the right indent
     */
    public final int getRightIndent() {
        if( format == null ) {
            return 0;
        }
        return format.getRightIndent();
    }

    /**
     * Return the height of the layoutBlock adjusted by line spacing.
     * 
     * @return the line spaced height
     */
    public final int getLineSpacedHeight() {
        int height = getHeight();
        // if no format, return pure height value
        if( format != null ) {
            // if absolute spacing is not set use relative
            // spacing
            int absoluteSpacing = format.getLineSpacingAbsolute();
            // Integer.MIN_VALUE means no absolute spacing. Example: height 100 with relative 1.5
            // gives 150; the cast truncates fractions.
            return ( absoluteSpacing != Integer.MIN_VALUE ) ? absoluteSpacing : (int)(height * format.getLineSpacingRelative());
        }
        return height;
    }

    /**
     * The first line indent of line if working on the first line.
     * 
     * @return The first line indent
     */
    public final int getFirstLineIndent() {
        if( format == null ) {
            return 0;
        }
        return format.getFirstLineIndent();
    }

    /**
     * get the associated format
     * 
     * @return the format
     */
    public final ParagraphIndent getFormat() {
        return format;
    }

    /**
     * Trims only the last list element, and only trailing whitespace. Nothing changes when that
     * element is not text. The trimmed characters are added to trimmedCount.
     */
    void trimLastChunk() {
        LayoutElement lastChunk = null;
        if( chunks.size() > 0 ) {
            lastChunk = (LayoutElement)chunks.get( chunks.size() - 1 );
            if( lastChunk instanceof TextChunk ) {
                TextChunk tc = (TextChunk)lastChunk;
                int oldWidth = tc.getWidth();
                tc.setText( trimTrailing( tc.getText() ) );
                int newWidth = tc.getWidth();
                this.width += ( newWidth - oldWidth );
            }
        }
    }

}
