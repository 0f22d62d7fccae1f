package com.inet.report.config.font;

import com.inet.lib.list.CharList;
import com.inet.report.BaseUtils;
import com.inet.report.util.MemoryStream;

import java.util.HashMap;

/**
 * Glyph metrics of the font characters
 */
public class GlyphMetrics implements FontDescriptor{

	private int  ascent;
	private int  capHeight;
	private int  descent;
	private int defaultWidth;
	
	// range of characters of the width array
	private char firstChar;
	private char lastChar;
	
	// the font data
	private FontData font;
	
	/**
	 * Creates the metrics
	 * @param font the font description
	 */
	public GlyphMetrics(FontData font)
	{
        this.firstChar=' ';
        this.lastChar='\u0000';
		this.font=font;
		this.ascent=font.getAscent();
		this.capHeight=font.getCapHeight();
		this.descent=font.getDescent();
		this.defaultWidth=font.getDefaultWidth();
	}
	/**
	 *  Gets Font data
	 *  @return the font data
	 */
	public FontData getFont()
	{
		return font;
	}
	/**
	*  Checks if the font is fixed pitch = monospace = typewriter
	*  @return a boolean indicating if the font is <code>FIXED_PITCH</code>
	*/
	public boolean isFixedPitch() {
		return font.isFixedPitch();
	   }

	/**
     * Gets the ascent
     * @return the ascent
     */
	@Override
	public int getAscent()
	{
		return ascent;
	}

	/**
     * Gets the cap height 
     * @return the capHeight
     */
	@Override
	public int getCapHeight()
	{
		return capHeight;
	}
	/** 
     * returns the descent of the font
     * @return the descent of the font 
     */
	@Override
	public int getDescent()
	{
		return descent;
	}
	
	/**
     * Gets the vertical stem thickness
     * @return the vertical stem thickness
     */
	@Override
	public int getStemV()
	{
		return getFont().stemV;
	}

	/** 
    * returns the left side of the bounding box
    * @return the left side of the bounding box 
    */
	@Override
	public int getBoundingBoxLeft()
	{
		return getFont().boundingBoxLeft;
	}

	/** 
     * returns the bottom side of the bounding box
     * @return the bottom side of the bounding box 
     */
    @Override
    public int getBoundingBoxBottom()
    {
        return getFont().boundingBoxBottom;
    }

    /** 
     * returns the right side of the bounding box
     * @return the right side of the bounding box 
     */
    @Override
    public int getBoundingBoxRight()
    {
        return getFont().boundingBoxRight;
    }

    /** 
     * returns the top side of the bounding box
     * @return the top side of the bounding box 
     */
    @Override
    public int getBoundingBoxTop()
    {
        return getFont().boundingBoxTop;
    }


    /**
     * Is the font embedded?
     * @return true if this font is to be embedded
     */
	public boolean isEmbedded()
	{
	    return font.isEmbedded();
	}

	/**
	 * @return true if the font is italic
	 */
	public boolean isItalic() {
		return getFont().italic;
	}


	/**
	 * @return true if the font is a serif font
	 */
	public boolean isSerif()
	{
		return getFont().serif;
	}

	/**
	 * Gets the flags of the font.
	 * @return the flags
	 */
	@Override
	public int getFlags()
	{
		return getFont().getFlags();
	}
	/**
	 * Called before a width is read. Does nothing by default.
	 */
	public void prepare()
	{
	}
	/**
	 * Gets the font name
	 * @return the fontName
	 */
	public String getFontName()
	{
		
		return font.fontName;
	}
	/**
	 * Notes the highest character used. For not embedded fonts the last character is limited to 255.
	 * @param c the character
	 */
	
	public void noteMaxChar(char c)
	{
		if(lastChar<c)
		{
			lastChar=c;
		}
		if(!isEmbedded() && lastChar>255)
		{
			lastChar=255;
		}
	}
	/**
	 * Returns the width of a character in this font.
	 * @param c the character
	 * @return the width
	 */
	public int getCharWidth(char c)
	{
		prepare();
		int res=0;
		switch(c)
		{
		case '\n':
			  res=0;
			  break;
		case '\r':
			  res=0;
			  break;
		case '\t':
		      if(font.getWidthCount() > 0)
              {
                  res = font.getWidthAt( 0 ) * 4;
              } else
              {
                  res=0;
              }
			  break;
		default:
		{
		    //unicode to code position
		    char cd=font.getGlyphIndex(c);
		    // the char was not found
		    if(cd=='\uffff')
            {
		        if(missingChars==null)
                {
		            missingChars=new CharList();
                }
		        if(missingChars.size()<100 && !missingChars.contains(c))
                {
		            BaseUtils.info( "character "+ c+"="+(int)c+" not found in font "+getFont().file.getFullNames()[getFont().nameIndex][0]);
                    missingChars.addElement( c );
                }
		        if(alternates!=null)
                {
                    GlyphMetrics sub = alternates.get( c );
                    if( sub != null )
                    {
                        char cd2 = sub.font.getGlyphIndex( c );
                        res = sub.getCharWidth( c );
                        if( sub.font.hasSubstitutions )
                        {
                            sub.onGlyphMapped( c, cd2 );
                        }
                    }
                    break;
                }
                cd='\u0000';
            }
			if(cd!='\uffff')
			{
							
                res=font.getGlyphWidth((char)cd);
                if(res==0)
                {
                    BaseUtils.info( "character "+c+"("+(int)c+") has width=0" );
                }
                if(font.hasSubstitutions)
                {
                    onGlyphMapped( c, cd );
                    // also map the alternate glyph forms of this character
                    switch(c)
                    {
                        case '\u0e48':
                        {
                            mapAlternateGlyph( '\u0e69' );
                            mapAlternateGlyph( '\uf70a' );
                            mapAlternateGlyph( '\uf88b' );
                            mapAlternateGlyph( '\u0e77' );
                            mapAlternateGlyph( '\uf705' );
                            mapAlternateGlyph( '\uf88c' );
                            mapAlternateGlyph( '\u0e70' );
                            mapAlternateGlyph( '\uf713' );
                            mapAlternateGlyph( '\uf88a' );
                            break;
                        }
                        case '\u0e49':
                        {
                            mapAlternateGlyph( '\u0e6a' );
                            mapAlternateGlyph( '\uf70b' );
                            mapAlternateGlyph( '\uf88e' );
                            mapAlternateGlyph( '\u0e78' );
                            mapAlternateGlyph( '\uf706' );
                            mapAlternateGlyph( '\uf88f' );
                            mapAlternateGlyph( '\u0e71' );
                            mapAlternateGlyph( '\uf714' );
                            mapAlternateGlyph( '\uf88d' );
                            break;
                        }
                        case '\u0e4a':
                        {
                            mapAlternateGlyph( '\u0e6b' );
                            mapAlternateGlyph( '\uf70c' );
                            mapAlternateGlyph( '\uf891' );
                            mapAlternateGlyph( '\u0e79' );
                            mapAlternateGlyph( '\uf707' );
                            mapAlternateGlyph( '\uf892' );
                            mapAlternateGlyph( '\u0e72' );
                            mapAlternateGlyph( '\uf715' );
                            mapAlternateGlyph( '\uf890' );
                            break;
                        }
                        case '\u0e4b':
                        {
                            mapAlternateGlyph( '\u0e6c' );
                            mapAlternateGlyph( '\uf70d' );
                            mapAlternateGlyph( '\uf894' );
                            mapAlternateGlyph( '\u0e7a' );
                            mapAlternateGlyph( '\uf708' );
                            mapAlternateGlyph( '\uf895' );
                            mapAlternateGlyph( '\u0e73' );
                            mapAlternateGlyph( '\uf716' );
                            mapAlternateGlyph( '\uf893' );
                            break;
                        }
                        case '\u0e4c':
                        {
                            mapAlternateGlyph( '\u0e6d' );
                            mapAlternateGlyph( '\uf70e' );
                            mapAlternateGlyph( '\uf897' );
                            mapAlternateGlyph( '\u0e7b' );
                            mapAlternateGlyph( '\uf709' );
                            mapAlternateGlyph( '\uf898' );
                            mapAlternateGlyph( '\u0e74' );
                            mapAlternateGlyph( '\uf717' );
                            mapAlternateGlyph( '\uf896' );
                            break;
                        }
                        case '\u0e4d':
                        {
                            mapAlternateGlyph( '\u0e6e' );
                            mapAlternateGlyph( '\u0e7c' );
                            mapAlternateGlyph( '\uf711' );
                            mapAlternateGlyph( '\uf899' );
                            mapAlternateGlyph( '\u0e75' );
                            break;
                        }
                        case '\u0e4e':
                        {
                            mapAlternateGlyph( '\u0e7e' );
                            break;
                        }
                        case '\u0e0d':
                        {
                            mapAlternateGlyph( '\u0e60' );
                            mapAlternateGlyph( '\uf70f' );
                            break;
                        }
                        case '\u0e10':
                        {
                            mapAlternateGlyph( '\u0e63' );
                            mapAlternateGlyph( '\uf700' );
                            break;
                        }
                        case '\u0e31':
                        {
                            mapAlternateGlyph( '\u0e61' );
                            mapAlternateGlyph( '\uf710' );
                            mapAlternateGlyph( '\uf884' );
                            break;
                        }
                        case '\u0e33':
                        {
                            mapAlternateGlyph( '\u0e4d' );
                            mapAlternateGlyph( '\u0e32' );
                            break;
                        }
                        case '\u0e34':
                        {
                            mapAlternateGlyph( '\u0e64' );
                            mapAlternateGlyph( '\uf701' );
                            mapAlternateGlyph( '\uf885' );
                            break;
                        }
                        case '\u0e35':
                        {
                            mapAlternateGlyph( '\u0e65' );
                            mapAlternateGlyph( '\uf702' );
                            mapAlternateGlyph( '\uf886' );
                            break;
                        }
                        case '\u0e36':
                        {
                            mapAlternateGlyph( '\u0e66' );
                            mapAlternateGlyph( '\uf703' );
                            mapAlternateGlyph( '\uf887' );
                            break;
                        }
                        case '\u0e37':
                        {
                            mapAlternateGlyph( '\u0e67' );
                            mapAlternateGlyph( '\uf704' );
                            mapAlternateGlyph( '\uf888' );
                            break;
                        }
                        case '\u0e38':
                        {
                            mapAlternateGlyph( '\u0e3c' );
                            mapAlternateGlyph( '\uf718' );
                            break;
                        }
                        case '\u0e39':
                        {
                            mapAlternateGlyph( '\u0e3d' );
                            mapAlternateGlyph( '\uf719' );
                            break;
                        }
                        case '\u0e3a':
                        {
                            mapAlternateGlyph( '\u0e3e' );
                            mapAlternateGlyph( '\uf71a' );
                            break;
                        }
                        case '\u0e47':
                        {
                            mapAlternateGlyph( '\u0e68' );
                            mapAlternateGlyph( '\u0e76' );
                            mapAlternateGlyph( '\uf712' );
                            mapAlternateGlyph( '\uf889' );
                            mapAlternateGlyph( '\u0e6f' );
                            break;
                        }
                    }
                }
			}
			break;
			}
		}
		return res;
	}

    private void mapAlternateGlyph( char c )
    {
        char cd = font.getGlyphIndex( c );
        if( cd != '\uffff' )
        {
            onGlyphMapped( c, cd );
        }
    }
    
    // called for each character that is mapped to a glyph of a font with substitutions
    protected void onGlyphMapped( char c, int mapping )
    {
        // do nothing
    }
	
	private CharList missingChars;
	/**
	 * Creates a width array
	 * @return a width array
	 */
	public MemoryStream buildWidthArray()
	{
		MemoryStream ms=new MemoryStream();
		int newLine=0;
		for(int i=0; i<=(int)(getLastChar()-getFirstChar()); i++)
		{
			int w=getCharWidth(((char)(getFirstChar()+i)));
			if(w<0) w=0;
			ms.write((int)' ');
			ms.writeIntAsString(w);
			if(newLine==15)
			{
			    newLine=0;
			    ms.write('\n');
			}else
			{
			    newLine++;
			}
		}
		return ms;
	}
	
	/**
     * Start Character of the WidthArray
     * 
     * @return lower index of the font range
     */
	public char getFirstChar()
	{
		return firstChar;
	}
	 /**
     * End Character of the WidthArray
     * @return higher index of the font range
     */
	public char getLastChar() {
		return lastChar;
	}
	  /**
	   * Checks if font has the required glyph for this character.
	   * @param aChar the character
	   * @return a boolean value indicating if the character can be
	   * displayed.
	   */
	  public boolean canDisplay(char aChar) 
      {
          switch(aChar)
          {
              case '\n' :
              case '\t' :
              case '\r' :
                  return true;
               default:
                 return font.getGlyphIndex( aChar )!='\uffff';
                    
          }
	  }
	  private HashMap<Character, GlyphMetrics> alternates;
	  /**
	     * Internal: adds an alternative glyph metrics object to a private list.
	     * 
	     * @param aChar
	     *            character
	     * @param sub
	     *            alternative glyph metrics object to add
	     */
	    public void putAlternate(char aChar, GlyphMetrics sub )
	    {
	        if( alternates == null )
	        {
	            alternates = new HashMap<Character, GlyphMetrics>();
	        }

	        alternates.put( aChar, sub );
	    }
	  /**
     * Internal: Retrieve the list of alternatives.
     * @return list of alternatives, or <C>null</C> if none set.
     */
    public HashMap<Character,GlyphMetrics> getAlternates() {
      return alternates;
    }

}
