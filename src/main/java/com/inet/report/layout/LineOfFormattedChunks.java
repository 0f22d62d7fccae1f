package com.inet.report.layout;

import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;

public final class LineOfFormattedChunks {

    private boolean empty = true;
    private boolean complete = false;
    private boolean lastCharAWhiteSpace = false;
    private boolean endsWithLineBreak = false;
    private ArrayList<Chunk> lineChunks = new ArrayList<Chunk>();

    // The font context used for text chunks added to this line.
    private FontContext fontContext;

    private int allowedWidth;
    private int ascent;
    private int descent;
    private int leading;
    private int width;

    private boolean isFirstLine, isLastLine, isFirstInPara;

    private EvaluatedParagraphProperties paragraphProperties;

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int align) {
        this.alignment = align;
        // An alignment value of 4 is what turns on justification. The justifier and addTextChunk
        // both read this flag.
        setJustified(align == 4);
    }
    private int alignment = 0;
    private boolean justified = false;

    public LineOfFormattedChunks( int allowedWidth, EvaluatedParagraphProperties properties,
            FontContext fontContext ) {
        this.allowedWidth = allowedWidth;
        this.paragraphProperties = properties;
        this.fontContext = fontContext;
        // Without a font context, ascent, descent and leading stay 0 until setFontContext is
        // called.
        if (fontContext != null)
            updateFontGeometry();
    }

    public final ArrayList getChunks() {
        return lineChunks;
    }

    private final void updateFontGeometry() {
        if (fontContext == null)
            return;
        FontLayout fl = fontContext.getFontLayout();
        // The first font on an empty line sets the metrics directly. After that each metric only
        // grows to the maximum over all fonts used.
        if (empty) {
            ascent = fl.getAscent();
            descent = fl.getDescent();
            leading = fl.getLeading();
        } else {
            int h = fl.getAscent();
            if (h > ascent)
                ascent = h;
            h = fl.getDescent();
            if (h > descent)
                descent = h;
            h = fl.getLeading();
            if (h > leading)
                leading = h;
        }
    }

    /**
     * Checks if the next string will fit into the current line (uses the width that is returned by getWidthLeft) or if the next string must go
     * to the next line (returns -1).
     * @return the width of the string if it fits, else -1 to indicate that a break
     * must be made before and the string must be added to the next line.
     */
    public final int fits( String text ) {
        return fits( text, fontContext );
    }

    private boolean requiresSpecialLayout( char c ) {
        // These two code point ranges send the whole string to stringWidthSpecial instead of being
        // summed char by char.
        return ( ( c >= (char) 1424 && c < (char) 3712 ) || ( c >= (char) 8234 && c < (char) 8239 ) );
    }

    public final int fits( String text, FontContext fc ) {
        // The -1 start means the first increment leaves the count at 0 after one character. The
        // count is therefore one less than the number of characters measured, and the ++ on
        // success makes it exact.
        numberOfCharsInWordBeforeBreak = -1;
        int len = text.length();
        int wCount = 0;
        boolean fits = true;
        int widthLeft = getWidthLeft();
        FontLayout fl = fc.getFontLayout();
        for (int i = 0; fits && i < len; i++) {
            char c = text.charAt(i);
            // Strings with such characters are measured as a whole
            if (requiresSpecialLayout(c)) {
                // Returns from inside the loop on the first such character, so later characters
                // are never measured one by one.
                int theWidth = fl.stringWidthSpecial(text);
                if (fits = widthLeft >= theWidth) {
                    numberOfCharsInLineBeforeBreak += len;
                    numberOfCharsInWordBeforeBreak = len;
                    stringWidthOfWordBeforeBreak = 0;
                } else if (widthLeft > 0) {
                    HashMap<TextAttribute, Object> map = new HashMap<TextAttribute, Object>();
                    // The font size is held in twips; dividing by 15 gives points, for example 180
                    // twips is 12 pt.
                    map.put(TextAttribute.SIZE, new Float(fl.getSizeTwips() / 15.0F));
                    map.put(TextAttribute.FAMILY, fl.getName());
                    AttributedString as = new AttributedString(text, map);
                    int countWordCharsBeforeBreak = 0;
                    if ( fl instanceof RotatedGlyphFontLayout ) {
                        int widthDev = 0;
                        for (int j = 0; j < text.length(); j++) {
                            int charWidthDev = fl.charWidth(text.charAt(j));
                            // Rotated glyph layouts are measured character by character, since
                            // LineBreakMeasurer is not used for them.
                            if (widthDev + charWidthDev > widthLeft)
                                break;
                            widthDev += charWidthDev;
                            countWordCharsBeforeBreak++;
                        }
                        stringWidthOfWordBeforeBreak = fl.stringWidth(text.substring(0, countWordCharsBeforeBreak));
                    } else {
                        LineBreakMeasurer lbm = new LineBreakMeasurer(as.getIterator(), new FontRenderContext(null, false, true));
                        // LineBreakMeasurer works in points, so the twip width is divided by 15
                        // here. The result is scaled back by 15 after rounding.
                        float widthPt = widthLeft / 15.0F;
                        TextLayout layout = lbm.nextLayout(widthPt);
                        // if the returned layout is wider than requested, nothing fits
                        if( layout.getAdvance()>widthPt ) {
                            countWordCharsBeforeBreak = 0;
                            stringWidthOfWordBeforeBreak = 0;
                        } else {
                            countWordCharsBeforeBreak = layout.getCharacterCount();
                            stringWidthOfWordBeforeBreak = (int) ( ( layout.getAdvance() + 0.5f ) * 15.0F );
                        }
                    }
                    numberOfCharsInWordBeforeBreak = countWordCharsBeforeBreak;
                    // A count of 0 or the full length is raised to 1 so the caller always makes
                    // progress. numberOfCharsInWordBeforeBreak above still holds the real count.
                    if (countWordCharsBeforeBreak == len || countWordCharsBeforeBreak == 0) {
                        countWordCharsBeforeBreak = 1; // Ensure progress
                    }
                    if (len == 1)
                        numberOfCharsInLineBeforeBreak += countWordCharsBeforeBreak;
                } else {
                    numberOfCharsInWordBeforeBreak = 0;
                }
                return fits ? theWidth : -1;
            }

            // Before the current character is added, this keeps the width of the characters that
            // fit so far.
            stringWidthOfWordBeforeBreak = wCount;
            wCount += fl.charWidth(c);
            numberOfCharsInWordBeforeBreak++;
            fits = fits && widthLeft >= wCount;
            // This line only sees a count of 0 on the first character, when the first character
            // already does not fit on a line with no chunks.
            if( numberOfCharsInWordBeforeBreak==0 && !fits && lineChunks.size()==0 ) {
                stringWidthOfWordBeforeBreak = wCount; // We must add the first word with only one big character
            }
            // A single oversize character is still reported as fitting in two cases: the line is
            // empty, or the character is whitespace other than a tab. This lets the caller place
            // it rather than loop.
            if (len == 1) {
                if (!fits) {
                    if (empty) {
                        // Empty line, and some character is too large for the page
                        // Return the width, so the caller can decide to necessarily add the word even if it does not fit.
                        numberOfCharsInLineBeforeBreak += numberOfCharsInWordBeforeBreak + 1;
                        return wCount;
                    } else {
                        if (isWhiteSpaceNoTAB(c)) {
                            numberOfCharsInLineBeforeBreak += numberOfCharsInWordBeforeBreak + 1;
                            return wCount;
                        }
                    }
                }
            }
        }
        // Whole string could be added
        if (fits) {
            // The pre-increment corrects the -1 start, so the line count grows by the number of
            // characters in the string.
            numberOfCharsInLineBeforeBreak += ++numberOfCharsInWordBeforeBreak;
            stringWidthOfWordBeforeBreak = 0;
        }
        return fits ? wCount : -1;

    }

    private int defaultDirectionality = -1;
    /**
     * Starts at -1, meaning undecided. It is fixed by the first text chunk added to the line.
     */
    private int currDirectionality = defaultDirectionality;
    /**
     * The counters below are state shared with the caller. fits() updates them, and
     * addTextChunkAllAtOnce resets the line count.
     */
    int numberOfCharsInLineBeforeBreak = 0;
    int numberOfCharsInWordBeforeBreak = -1;
    int stringWidthOfWordBeforeBreak = -1;

    private final boolean isWhiteSpaceNoTAB( char c ) {
        // Tabs are treated as content, so they neither count as trailing whitespace nor allow an
        // oversize single-character fit.
        if (c == '\t')
            return false;
        return Character.isWhitespace(c);
    }

    /**
     * 
     * @return true if the line has no chunks (empty)
     */
    public final boolean isEmpty() {
        return empty;
    }

    /**
     * Calculates the width left
     * @return the width left
     */
    public final int getWidthLeft() {
        // The result can be negative after forced adds such as forceAddGenericChunk or an oversize
        // word.
        return allowedWidth - width;
    }

    public final int getAllowedWidth() {
        return allowedWidth;
    }

    private final TextChunk createTextChunk( String text, int stringWidth ) {
        TextChunk chunk = new TextChunk( text, fontContext );
        width += stringWidth;
        chunk.setWidth( stringWidth );
        return chunk;
    }

    /**
     * Adds a paragraph chunk for the line break.
     */
    public final LineBreakChunk addParagraphChunk() {
        LineBreakChunk chunk = new LineBreakChunk( paragraphProperties );
        lineChunks.add( chunk );
        return chunk;
    }

    public final ImageChunk addImageChunk( Image image, int fitWidth, int fitHeight ) {
        ImageChunk chunk = new ImageChunk( image, fitWidth, fitHeight );
        lineChunks.add( chunk );
        if (isEmpty()) {
            // The image height is multiplied by 15 to store the ascent in twips. Descent and
            // leading are left unchanged.
            ascent = fitHeight*15;
        } else {
            ascent = Math.max(ascent, fitHeight*15);
        }
        empty = false;
        return chunk;
    }

    final void addWidthManually( int extraWidth ) {
        width += extraWidth;
        // Only a positive total width marks the line as non-empty.
        if (width > 0)
            empty = false;
    }

    final void addTextChunkAllAtOnce( String text ) {
        int w = width;
        // width is cleared before createTextChunk adds w again, so the whole current width goes
        // into this one chunk instead of being counted twice.
        width = 0;
        addTextChunk( text, w );
        numberOfCharsInLineBeforeBreak = 0;
    }

    /**
     * Adds a text chunk to the line
     * @param text The text
     * @param width The pre-calculated text width
     */
    final void addTextChunk( String text, int width ) {
        // A whitespace-only chunk leaves the line marked empty.
        if (empty && text.trim().length() > 0) {
            empty = false;
        }
        // Rotated glyph layouts force left-to-right order whatever characters the text contains.
        if ( fontContext != null && fontContext.getFontLayout() instanceof RotatedGlyphFontLayout ) {
            defaultDirectionality = Character.DIRECTIONALITY_LEFT_TO_RIGHT;
        }
        int strlen = text.length();
        // For empty text the placeholder '0' is not whitespace, so the flag becomes false.
        lastCharAWhiteSpace = isWhiteSpaceNoTAB( strlen > 0 ? text.charAt( strlen - 1 ) : '0' );

        TextChunk chunk = createTextChunk( text, width );
        if( lineChunks.size()==0 ) {
            if( defaultDirectionality==-1 ) {
                int i = 0;
                boolean determined = false;
                // The first strong directional character in the first chunk decides the order for
                // the whole line. If none is found, the line falls back to left-to-right.
                while( !determined && i<strlen ) {
                    byte dir = Character.getDirectionality( text.charAt( i++ ) );
                    if( dir==Character.DIRECTIONALITY_LEFT_TO_RIGHT || dir==Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE ) {
                        this.currDirectionality = Character.DIRECTIONALITY_LEFT_TO_RIGHT;
                        determined = true;
                    } else if( dir==Character.DIRECTIONALITY_RIGHT_TO_LEFT || dir==Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE || dir==Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ) {
                        this.currDirectionality = Character.DIRECTIONALITY_RIGHT_TO_LEFT;
                        determined = true;
                    }
                }
                if( this.currDirectionality==-1 ) {
                    this.currDirectionality = Character.DIRECTIONALITY_LEFT_TO_RIGHT;
                }
            } else {
                this.currDirectionality = defaultDirectionality;
            }
            lineChunks.add( chunk );
        } else {
            Chunk prev = lineChunks.get( lineChunks.size() - 1 );
            if (prev instanceof TextChunk) {
                TextChunk prevTextChunk = (TextChunk) prev;
                boolean isBlank = prevTextChunk.getText().trim().length()==0;
                // On a justified line each non-blank-following chunk is kept separate, so the
                // justifier can widen the chunk before each space. Chunks in the same context are
                // otherwise merged.
                if( ( !chunk.sameContext( prevTextChunk ) || ( isJustified() && !isBlank ) ) ) {
                    if( this.currDirectionality==Character.DIRECTIONALITY_RIGHT_TO_LEFT ) {
                        // In right-to-left lines new chunks are put at the front, so the list
                        // stays in visual order.
                        lineChunks.add( 0, chunk );
                    } else {
                        lineChunks.add( chunk );
                    }
                } else {
                    prevTextChunk.append( chunk );
                }
            } else {
                if( this.currDirectionality==Character.DIRECTIONALITY_RIGHT_TO_LEFT ) {
                    lineChunks.add( 0, chunk );
                } else {
                    lineChunks.add( chunk );
                }
            }
        }

    }

    /**
     * Sets the font context and updates the font geometry of the line.
     */
    public final void setFontContext( FontContext fontContext ) {
        this.fontContext = fontContext;
        updateFontGeometry();
    }

    /**
     * @return whether complete() has been called for this line
     */
    public final boolean isComplete() {
        return complete;
    }

    private int spacesRemovedFromRight = 0;

    /**
     * @return The number of whitespace characters removed from the end of the line.
     */
    public final int getSpacesRemovedFromRight() {
        return spacesRemovedFromRight;
    }

    /**
     * Removes the trailing whitespace of the line and marks it as complete.
     */
    public final void complete() {
        for( int i = lineChunks.size()-1; i >= 0; i-- ) {
            // In right-to-left lines the trailing text sits at the front of the list, so the index
            // is mirrored.
            int j = currDirectionality==Character.DIRECTIONALITY_RIGHT_TO_LEFT ? lineChunks.size()-1-i : i;
            Chunk c = lineChunks.get( j );
            if( c instanceof TextChunk ) {
                TextChunk tc = (TextChunk)c;
                String text = tc.getText();
                if( text!=null ) {
                    if( text.length()>1 ) {
                        String trimmed = currDirectionality==Character.DIRECTIONALITY_RIGHT_TO_LEFT ? leftTrim( text ) : rightTrim( text );
                        if( trimmed!=null && trimmed.length()<text.length() ) {
                            int oldWidth = tc.getWidth();
                            tc.setText( trimmed );
                            width = width - oldWidth+tc.getWidth();
                        }  
                        // trimmed is dereferenced here without the null check made above. The loop
                        // stops at the first chunk with visible text left.
                        if( trimmed.length()>0 ) {
                            break;
                        }
                    } else if( text.length()==1 ) {
                        if( !isWhiteSpaceNoTAB( text.charAt( 0 ) ) ) {
                            break;
                        }
                        // Removing at j while counting i down stays valid in both directions,
                        // because the index is recomputed from the current size on each pass.
                        lineChunks.remove( j );
                        spacesRemovedFromRight++;
                        width -= c.getWidth();
                    } else if( text.length()==0 ) {
                        // An empty chunk is dropped without changing width or the removed-spaces
                        // count.
                        lineChunks.remove( j );
                    }
                }
            }
        }
        complete = true;
    }

    /**
     * Right trims the text and adds the number of right trimmed spaces to spacesRemovedFromRight.
     * @param text The string to be trimmed
     * @return The rigth trimmed string
     */
    private final String rightTrim( String text ) {
        int trimCount = 0, len = text.length();
        for (int i = len-1; i>=0; i--) {
          if ( Character.isWhitespace( text.charAt(i) ) ) {
              trimCount++;
          } else {
              break;
          }
        }
        spacesRemovedFromRight += trimCount;
        // All Character.isWhitespace characters are trimmed here, tabs included, unlike
        // isWhiteSpaceNoTAB.
        return trimCount==0 ? text : text.substring(0, text.length()-trimCount);
      }

    /**
     * Trims the left whitespaces and adds their number to spacesRemovedFromRight.
     * @param text The string to be trimmed
     * @return The left trimmed string
     */
    private final String leftTrim( String text ) {
        int trimCount = 0;
        int i;
        for (i = 0; i < text.length(); i++) {
          if ( Character.isWhitespace (text.charAt(i)) ) {
              trimCount++;
          } else {
              break;
          }
        }
        // In right-to-left lines the leading whitespace is the visual end of the line, so it is
        // counted as removed from the right.
        spacesRemovedFromRight += trimCount;
        return text.substring(trimCount);
      }

    /**
     * Gets the maximum of all chunks ascent
     * @return the ascent in twips
     */
    public final int getAscent() {
        return ascent;
    }

    /**
     * Gets the maximum of all chunks descent
     * @return the descent in twips
     */
    public final int getDescent() {
        return descent;
    }

    /**
     * Gets the maximum of all chunks leading
     * @return the leading in twips
     */
    public final int getLeading() {
        return leading;
    }

    /**
     * 
     * @return the height of the line (ascent + descent + leading) in twips
     */
    public final int getHeight() {
        return ascent + descent + leading;
    }

    /**
     * For internal calculations
     * @return whether the last character of the current line is a whitespace character
     */
    public final boolean isLastCharAWhiteSpace() {
        return lastCharAWhiteSpace;
    }

    public final void setLastCharAWhiteSpace( boolean b ) {
        lastCharAWhiteSpace = b;
    }

    public final void setEndsWithLineBreak( boolean endsWithLineBreak ) {
        this.endsWithLineBreak = endsWithLineBreak;
    }

    public final boolean getEndsWithLineBreak() {
        return endsWithLineBreak;
    }

    /**
     * @return the fontContext
     */
    public final FontContext getFontContext() {
        return fontContext;
    }

    /**
     * Prints the text inside of all chunks
     * @return a representation of the chunks that are in the line
     */
    @Override
    public final String toString() {
        StringBuilder text = new StringBuilder();
        for (Chunk elem : lineChunks) {
            text.append( elem.toString() + "\n" );
        }
        return text.toString();
    }

    /**
     * @return Returns the isFirstLine.
     */
    public final boolean isFirstLine() {
        return isFirstLine;
    }

    /**
     * @param isFirstLine The isFirstLine to set.
     */
    public final void setIsFirstLine( boolean isFirstLine ) {
        this.isFirstLine = isFirstLine;
    }

    public boolean isFirstLineInParagraph() {
        return isFirstInPara;
    }

    public void setIsFirstLineInParagraph( boolean isFirstInPara ) {
        this.isFirstInPara = isFirstInPara;
    }

    /**
     * Ob Zeile Letzte im Format-Bereich ist
     * @return the isLastLine
     */
    public final boolean isLastLine() {
        return isLastLine;
    }

    /**
     * @param isLastLine the isLastLine to set
     */
    public final void setIsLastLine( boolean isLastLine ) {
        this.isLastLine = isLastLine;
    }

    /**
     * @return justified
     */
    final boolean isJustified() {
        return justified;
    }

    /**
     * @param justified justified
     */
    final void setJustified( boolean justified ) {
        this.justified = justified;
    }

    private boolean isPageBreaker = false;

    /**
     * @return the isPageBreaker
     */
    public final boolean isPageBreaker() {
        return isPageBreaker;
    }

    /**
     * @param isPageBreaker the isPageBreaker to set
     */
    public final void setPageBreaker( boolean isPageBreaker ) {
        this.isPageBreaker = isPageBreaker;
    }

    /**
     * @return the width
     */
    public final int getWidth() {
        return width;
    }

    public boolean addGenericChunk( Chunk chunk ) {
        int w = chunk.getWidth();
        // Fails without adding when the chunk would overflow the allowed width;
        // forceAddGenericChunk skips this check.
        if (getWidthLeft() - w < 0)
            return false;
        width += chunk.getWidth();
        return lineChunks.add( chunk );
    }

    public boolean forceAddGenericChunk( Chunk chunk ) {
        addWidthManually( chunk.getWidth() );
        return lineChunks.add( chunk );
    }

    public String getText() {
        StringBuilder text = new StringBuilder();
        for (Chunk elem : lineChunks) {
            // Chunk type 1 is cast to TextChunk, so only chunks of that type add text.
            if (elem.getChunkType() == 1)
                text.append( ((TextChunk) elem).getText() + "\n" );
        }
        return text.toString();
    }

    /**
     * Return the left indent to use for this line.
     * @return the left indent to use of this line.
     */
    public final int getLeftIndent() {
        if (paragraphProperties == null)
            return 0;
        return paragraphProperties.getLeftIndent();
    }

    public final int getRightIndent() {
        if (paragraphProperties == null)
            return 0;
        return paragraphProperties.getRightIndent();
    }

    /**
     * Return line spacing, which is calculated either absolutely (absolute value is given in paragraph properties)
     * or relatively (relative line spacing of the paragraph * line height).
     * @return Line spacing that the next line has to follow.
     */
    public final int getLineSpacing() {
        int halfLeading = getHeight();
        int absoluteLineSpacing = paragraphProperties == null ? Integer.MIN_VALUE : paragraphProperties.getLineSpacingAbsolute();
        // Integer.MIN_VALUE means no absolute spacing is set, so the height is scaled by the
        // relative factor. The product is truncated back to an int.
        if (absoluteLineSpacing == Integer.MIN_VALUE) {
            if (paragraphProperties != null)
                halfLeading *= paragraphProperties.getLineSpacingRelative();
            return halfLeading;
        } else
            return absoluteLineSpacing;
    }

    /**
     * Return the first line indent to use for this line.
     * @return the first line indent to use of this line.
     */
    public final int getFirstLineIndent() {
        if (paragraphProperties == null)
            return 0;
        return paragraphProperties.getFirstLineIndent();
    }

    /**
     * De-facto grant access to the paragraph properties object.
     * @return the paragraphProperties
     */
    public final EvaluatedParagraphProperties getParagraphProperties() {
        return paragraphProperties;
    }

    void trimRight() {
        if( lineChunks.size()>0 ) {
            Chunk chunk = lineChunks.get( lineChunks.size()-1 );
            if( chunk instanceof TextChunk ) {
                TextChunk tc = (TextChunk)chunk;
                int oldWidth = tc.getWidth();
                tc.setText( rightTrim( tc.getText() ) );
                int newWidth = tc.getWidth();
                width += newWidth-oldWidth; 
            }
        }
    }

}
