package com.inet.report.layout;

import java.awt.Image;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nonnull;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.TextStyle;

/**
 * LayoutLine stores a single line of text (or blocks or images) to be
 * wrapped
 */
public final class LayoutLine {
	/**
	 * Widths are in layout units; the code multiplies and divides by 15 where it converts to and
	 * from AWT point values.
	 */
	private int						maxWidth;
	private int						width;
	private boolean					empty			= true;
	private boolean					finished		= false;
	private boolean					endsWithSpace	= false;
	private boolean					ended			= false;
	private ArrayList<LayoutChunk>	chunks			= new ArrayList<LayoutChunk>();
	private TextStyle		 		font;
	private int						ascent;
	private int						descent;
	private int						leading;
	private boolean					forced;
	private boolean                 keepTogether;
	private boolean					suppressed;
	private TextChunk				lastTextChunk;
	private ParagraphFormat			format;
	private int                     extraIndent;
	private int                     alignment = 0;
	
	/**
     * @return Returns the alignment.
     */
    public int getAlignment() {
        return alignment;
    }

    public void setAlignment( int alignment ) {
        this.alignment = alignment;
        // Only alignment value 4 marks the line as centered, which stops addText from merging
        // differently placed text into one chunk.
        setCentered(alignment == 4 );
    }


    private boolean                 centered = false;
    // -1 = not yet detected, 0 = left to right, 1 = right to left
	private int  					direction;
	
	
	/**
	 * LayoutLine
	 * @param maxWidth the maximum width of the line
	 * @param format the paragraph format
	 * @param font the initial font
	 * @param manualRtl true if the text direction is detected from the first text
	 */
    public LayoutLine(int maxWidth, ParagraphFormat format, TextStyle font, boolean manualRtl) {
		this.maxWidth = maxWidth;
		this.format = format;
        setFont( font );
        // With manualRtl the direction stays -1 until addText sees the first text and detects it.
        direction = manualRtl ? -1 : 0;
	}
	
	
	
	public final ArrayList<LayoutChunk> getChunks() {
		return chunks;
	}

	private final void updateMetrics() {
	    if (font == null) {
	        return;
	    }
	    AbstractFontLayout fl = font.getLayout();
	    // Until content is added the current font decides the line height outright, so a font
	    // change before any text replaces the metrics instead of growing them.
	    if (empty) {
	        //an empty line *sets* its height
	        ascent = fl.getAscent();
	        descent = fl.getDescent();
	        leading = fl.getLeading();
	    } else {
	        //lines with text iterate upwards
	        int a = fl.getAscent();
	        if (a > ascent) {
	            ascent = a;
	        }
	        a = fl.getDescent();
	        if (a > descent) {
	            descent = a;
	        }
	        a = fl.getLeading();
	        if (a > leading) {
	            leading = a;
	        }
	    }
	}
	
	public final int fitChars(String s) {
		return fitText(s, font);
	}
	
	// right-to-left scripts, directional formatting characters and surrogates
	private boolean isComplexChar(char ch){
		// Characters in these ranges make fitText give up per-character summing and measure the
		// whole string at once.
		return (ch >=1424 && ch< 3712 || ch >=8234 && ch <8239 || Character.isSurrogate(ch) );
	}
	
	/**
	 * Fits text on the current line. This method adds glyphs to the current line
	 * until the maximum width is reached. Updates the following members: charCount -
	 * number of characters added, breakIndex - index where the break was made,
	 * lastAdvance - width before the break
	 * @param s the text to fit
	 * @param f the font of the text
	 * @return the width of the fitting text or -1 if it does not fit
	 */
	public final int fitText(String s, TextStyle f) {
		// charCount accumulates across calls and is only reset by endText; breakIndex and
		// lastAdvance are reset or overwritten on every call.
		breakIndex = -1;
		int length = s.length();
		int tempWidth = 0;
		boolean fits = true;
		int availWidth = getAvailableWidth();
		AbstractFontLayout fl = f.getLayout().resolve();
		for (int i = 0; fits && i < length; i++) {
			char ch = s.charAt(i);
			if ( isComplexChar(ch) ) { // complex text, measure with java.awt
				// A single complex character switches the whole string to whole-text measurement,
				// so the return value is either the full width or -1.
				int width = fl.textWidth(s);
				if (fits = (availWidth >= width)) {
					// s fits completely.
					charCount+=length;
					breakIndex = length;
					lastAdvance = 0;
				} else if ( availWidth > 0 ) {
					HashMap map = new HashMap();
					// Layout sizes are in 1/15 point units, so a size of 150 becomes a 10 point
					// AWT font.
					map.put(java.awt.font.TextAttribute.SIZE, new Float((float)fl.getSize()/15f));  
					map.put(java.awt.font.TextAttribute.FAMILY, fl.getName());

					AttributedString str = new AttributedString(s, map);

					int end = 0;
					if( fl instanceof FontMetricsWrapper ){
						int w=0;
						// Greedy fit: sums character widths until the next one would pass
						// availWidth, leaving end as the count of characters that fit.
						for( end=0 ; end<s.length() ; end++ ) {
							int cw = fl.charWidth( s.charAt( end )) ;
							if( w+cw > availWidth ) break;
							w+=cw;
						}
						lastAdvance = fl.stringWidth( s.substring( 0, end )  ); 
					} else {                   
						LineBreakMeasurer lbm= new LineBreakMeasurer(str.getIterator(), new java.awt.font.FontRenderContext(null, false, true));
						// Converts layout units to points for AWT, e.g. 1500 units wrap at 100
						// points.
						float wrappingWidth = (float) availWidth / 15;
						TextLayout lbmLayout = lbm.nextLayout(wrappingWidth);
						// The measurer may return a layout wider than requested when not even one
						// break fits, which is treated as nothing fitting.
						if( lbmLayout.getAdvance() > wrappingWidth ) {
							lastAdvance=0;
							end=0;
						} else {
							end = lbmLayout.getCharacterCount();
							// Rounds the AWT advance and converts back to layout units, e.g. 10.3
							// points gives 162 units.
							lastAdvance = (int) ((float) ((lbmLayout.getAdvance() + 0.5f) * 15f));
						}

					} 
					breakIndex = end;
					// end is forced to at least 1 for the single-character case below, so a lone
					// character always advances; breakIndex keeps the real value.
					if (end == length || end == 0)
					    end = 1;
					if ( length == 1 ) {
					    charCount += end;
					}
				} else {
					breakIndex = 0;
				}
				return fits ? width : -1;
			}
			lastAdvance = tempWidth;// width before the current character
			tempWidth += fl.charWidth(ch);

			breakIndex++;
			fits = fits && (availWidth >= tempWidth);
			// On an empty line with no chunks, lastAdvance records the width of the first
			// character even though it overflows.
			if (breakIndex == 0 && !fits && chunks.size() == 0)
				lastAdvance = tempWidth;
			if (length == 1 && !fits) {
				// A single character that does not fit is still placed on an empty line so
				// wrapping cannot loop forever without progress.
				if (empty) {
					/*
					 * if item doesn't fit but is single word and line is empty,
					 * add anyway.
					 */
                    charCount += ( breakIndex)+1;
                    return tempWidth;
                } else if (isSpace(ch)) {
                    charCount += ( breakIndex)+1;
                    return tempWidth;
				}
			}
		}
		if (fits == true) {
            // breakIndex ends one below the number of characters, so it is incremented to turn it
            // into a count.
            charCount += ( ++breakIndex);
            lastAdvance = 0;
		}
		return fits ? tempWidth : -1;
	}
	int charCount = 0;
	int breakIndex = -1;
	int lastAdvance = -1;
	
	/**
	 * @param ch the character to check
	 * @return true if the character is a whitespace other than a tab
	 */
	private final boolean isSpace(char ch) {
		// tabs are not treated as break spaces
		if(ch=='\t' )
			return false;
		
		return Character.isWhitespace(ch);
	}
	
	/**
	 * @return true if the line has no content yet
	 */
	public final boolean isEmpty() {
		return empty;
	}
	
	/**
	 * @return the width that is still free on this line
	 */
	public final int getAvailableWidth() {
		return maxWidth - width;
	}
	
	public final int getMaxWidth(){
		return maxWidth;
	}
	
	private final TextChunk newTextChunk(String s, int width) {
		TextChunk c = new TextChunk(s, font);
		this.width += width;
		c.setWidth(width);
		return c;
	}
	
	public final BlockChunk addBlockChunk() {
		BlockChunk b = new BlockChunk(format);
		chunks.add(b);
		lastTextChunk = null;
		return b;
	}
	
	
	public final ImageChunk addImage(Image image, int w, int h) {
		lastTextChunk = null;
		ImageChunk img = new ImageChunk(image, w, h);
		chunks.add(img);
		
		if( isEmpty() )
			ascent = h*15; // images define the height of the line then...
		else
			ascent = Math.max( ascent , h*15) ;
		
        empty = false;
		return img;
	}
	
	final void addWidth(int w) {
        // A zero or negative width leaves the line counted as empty.
        width += w;
        if (width > 0) {
            empty = false;
        }
    }

	final void endText(String s) {
		// Width is cleared first because addText adds its width argument on top, so the line width
		// becomes exactly oldWidth.
		int oldWidth = width;
		width = 0;
		addText(s, oldWidth);
		charCount=0;
	}
	/**
	 * @param s the text to add
	 * @param width the width of the text
	 */
	final void addText(String s, int width) {
		// Whitespace-only text does not make the line non-empty, so it does not fix the line
		// height either.
		if (empty && s.trim().length() > 0)
			empty = false;

		// remember if the content ended with breaking whitespace, for generating textchunks
		char ch;
		// The placeholder character is not whitespace, so empty text never counts as ending with a
		// space.
		ch = s.length() > 0 ? s.charAt(s.length() - 1) : '0';
		endsWithSpace = isSpace(ch);
		
		// shift the line by the italic skew of the font
		if( chunks.size() == 0 && (alignment==3 || alignment==4) ) { 
			int skew = font.getLayout().getItalicSkew(); 
			extraIndent += skew;
			maxWidth-=skew;
		}
		
		TextChunk tc = newTextChunk(s, width);
		if( direction == -1 ) {
			// Text measured through FontMetricsWrapper is always treated as left to right.
			if ( font!= null && font.getLayout().resolve() instanceof FontMetricsWrapper ){
				direction = 0;
			} else {
				direction = getTextDirection(s);
			}
		}
		
		if( chunks.size() == 0 ){
			chunks.add(tc);
        } else {
			if( lastTextChunk!= null  ) {
				boolean justSpacesInTextChunk = lastTextChunk.getText().trim().length() == 0 ;
				// Text in the same font is merged into the previous text chunk; on centered lines
				// it is merged only after a whitespace-only chunk.
				if( tc.getFont().equals( lastTextChunk.getFont() ) && ( !isCentered() ||
					  justSpacesInTextChunk ) ) {
					lastTextChunk.appendChunk(tc);
					return;
				}
			}
			
			// On right to left lines new chunks go in front, but after a leading type 2 chunk so
			// that chunk stays first.
			if( direction == 1 ) {
				if( tc.getType()==1 ) {
					int tdir = getTextDirection(s);
					// A neutral or left to right piece inside right to left text loses its leading
					// space, which would otherwise appear on the wrong side.
					if( tdir != 1 )
						tc.trimLeadingSpace();
				}
				int ndx = ( (chunks.get( 0 ).getType() == 2)  ) ? 1 : 0;
				chunks.add(ndx, tc );
			} else {
				chunks.add(tc);
			}
        }
		lastTextChunk =tc;
	}
	
	/**
	 * @param s the text to check
	 * @return 1 for right to left, 0 for left to right, -1 if no strong direction was found
	 */
	private final static int getTextDirection(@Nonnull String s) {
		int textDir = -1;
		for (int i = 0, n = s.length(); i < n; ) {
            switch (Character.getDirectionality(s.charAt(i++))) {
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                    textDir = 1;
                    n = 0;
                    break;
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                    textDir = 0;
                    n = 0;
                    break;
            }
        }
		return textDir;
	}



	/**
	 * @param f the new font
	 */
	public final void setFont(TextStyle f) {
		font = f;
		updateMetrics();
	}
	
	/**
	 * @return true if trailing space was trimmed
	 */
	public final boolean isFinished() {
		return finished;
	}
	
	private int trimmedChars=0;
	final public int getTrimmedChars(){ return trimmedChars; }

	public final void trimTrailingSpace() {
		int rev=0;
		// For right to left lines the visual end of the line is the first chunk, so the walk
		// starts at index 0.
		if ( direction == 1 ) {
			rev = 1;
		}
		// Walks from the line end and stops at the first chunk that keeps visible text.
		for( int i=chunks.size()-1; i >=0 ; i-- ) {
			int id=i;
			if( rev == 1 )
				id = chunks.size()-1-i;
			
			LayoutChunk ch = chunks.get( id );
			if (ch.getType() == 1) {
				TextChunk tc = (TextChunk)ch;
				String s = tc.getText();
					if (s.length() > 1) {
						String s2 = trimTrailingWhitespace(s);
						if (s2.length() < s.length()) {
							int w = tc.getWidth();
							tc.setText(s2);
							width -= w;
							width += tc.getWidth();
						}
						if( s2.length()> 0 )
							break; // finished
					} else if (s.length() == 1) {
						if( isSpace(s.charAt(0))) {
							chunks.remove( id );
							trimmedChars++;
							width -= ch.getWidth();
						} else {
							break;
						}
					} else if( s.length() ==0 ) {
						// Empty chunks are removed without width or trimmedChars changes.
						chunks.remove( id );
					}
				}
			}
		finished = true;
	}
	
	/**
	 * @param s the text to trim
	 * @return the text without trailing whitespace
	 */
	private final String trimTrailingWhitespace(String s) {
		int pos = s.length() - 1, trimmedChars = 0;
		// Strips every whitespace, tabs included, unlike isSpace, and adds the count to the line's
		// trimmedChars.
		while (pos >= 0 && Character.isWhitespace(s.charAt(pos))) {
			pos--;
			trimmedChars++;
		}
		this.trimmedChars += trimmedChars;
		return (trimmedChars == 0) ? s : s.substring(0, pos + 1);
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
	
	public final int getHeight() {
		return ascent + descent + leading;
	}
	
	public final boolean isEndsWithSpace() {
		return endsWithSpace;
	}

    public final void setEndsWithSpace(boolean endsWithSpace) {
        this.endsWithSpace = endsWithSpace;
    }
    public final void setEnded(boolean ended)
    {
        this.ended =ended;
    }
    public final boolean isEnded()
    {
        return ended;
    }
    public final TextStyle getFont()
    {
    	return font;
    }
    
	@Override
	public final String toString(){
		StringBuilder builder = new StringBuilder();
		for (LayoutChunk c : chunks) {
			builder.append(c.toString()+"\n");
		}
		return builder.toString();
	}

	
	public final boolean isForced() {
		return forced;
	}

	public final void setForced(boolean forced) {
		this.forced = forced;
	}
    
	public boolean isSuppressed() {
		return suppressed;
	}
	public void setSuppressed( boolean suppressed) {
		this.suppressed = suppressed;
	}
	
   public final boolean isKeepTogether()
    {
        return keepTogether;
    }
    public final void setKeepTogether(boolean keepTogether)
    {
    	this.keepTogether=keepTogether;
    }
    
	final boolean isCentered() {
		return centered;
	}
	
	final void setCentered(boolean centered) {
		this.centered = centered;
	}
	
	private boolean expanded = false;
    public final boolean isExpanded()
    {
        return expanded;
    }    
    public final void setExpanded(boolean expanded)
    {
        this.expanded =expanded;
    }
    
    public final int getWidth() {
        return width;
    }


    /**
     * Adds a chunk to the line if it fits into the available width.
     * 
     * @param chunk the chunk to add
     * @return false if the chunk does not fit
     */
	public boolean addChunk(LayoutChunk  chunk ) {
		int availWidth = getAvailableWidth();
		// A chunk is only placed if it fits fully into the remaining width.
		int avialLength= availWidth- chunk.getWidth();
		if( avialLength < 0 ){
			return false;
		}
		
		lastTextChunk =null;
		width += chunk.getWidth();
		return chunks.add( chunk );
		
	}

    public boolean appendChunk(LayoutChunk video) {
        // Added without a width check, so the line may grow past maxWidth.
        addWidth(video.getWidth());
        return chunks.add(video);
    }

    public String getText(){
        StringBuilder builder = new StringBuilder();
        for (LayoutChunk layoutChunk : chunks) {
            if (layoutChunk.getType() == 1) {
                // Every text chunk is followed by a newline, including the last one.
                builder.append(((TextChunk) layoutChunk).getText() + "\n");
            }
        }
        return builder.toString();
    }
    /** 
     * @return ParagraphFormat.getLeftIndent
     */
    final public int getLeftIndent() {
        return format == null ? 0 : format.getLeftIndent();
    }

    /**
     * @return ParagraphFormat.getRightIndent plus the italic skew shift
     */
    final public int getRightIndent() {
        return format == null ? 0 : format.getRightIndent() + extraIndent;
    }
	/**
	 * @return the line height including the line spacing of the format
	 */
	final public int getLineHeight() {
		int height = getHeight();
		if (format != null) {
			int abs = format.getLineSpacingAbsolute();
			// Integer.MIN_VALUE means no absolute spacing is set; otherwise the absolute value
			// replaces the measured height, e.g. height 300 at relative 1.5 gives 450.
			if (abs != Integer.MIN_VALUE) {
				return abs;
			} else {
				double rel = format.getLineSpacingRelative();
				return (int) (height * rel);
			}
		} else {
			return height;
		}
	}

	/**
	 * @return ParagraphFormat.getFirstLineIndent
	 */
	final public int getFirstLineIndent() {
		return format == null ? 0 : format.getFirstLineIndent();
	}
	
	/**
	 * @return the current format
	 */
	final public ParagraphFormat getFormat() {
		return format;
	}

	/**
     * Removes trailing whitespace from the last chunk if it is a text chunk.
     */
    void trimLastChunk() {
        if( chunks.size() >0 ) {
            LayoutChunk tc = chunks.get( chunks.size()-1) ;
            if( tc instanceof TextChunk ) {
                TextChunk ch = (TextChunk)tc;
                int w = ch.getWidth();
                ch.setText(trimTrailingWhitespace( ch.getText() ));
                int dw = ch.getWidth();
                // Width is corrected by the difference, so the line stays consistent with its
                // chunks.
                width += dw-w;
            }
        }
    }    
}
