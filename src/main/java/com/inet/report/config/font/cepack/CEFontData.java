package com.inet.report.config.font.cepack;

import com.inet.report.BaseUtils;
import com.inet.report.config.font.CharGlyphMap;

/**
* Class CEFontData
* Contains core font metric information and the methods 
* to return glyph widths for all characters.
*/
public class CEFontData
{

    /**  Single instances of the core font data */
    private static CEFontData[][] ceFontData = new CEFontData[3][4];
    
    /**
     * Width returned for characters that have no glyph in the map.
     */
    static final int MISSING_WIDTH = 500;

    /** Character glyph map */
    private CharGlyphMap charGlyphMap;

    /** Widths for all glyphs in the font at given style */
    private int[] glyphWidths;
	
    /** Style for which the font is valid */
    private int style;

    /** Angle of italic */
    private int italicAngle;

    /** Ascent */
    private int ascent;

    /** Descent */
    private int descent;

    /** Leading */
    private int leading;

    /** Height of Caps */
    private int capHeight;

    /** minimum x */
    private int bboxXMin;
	
    /** minimum y */
    private int bboxYMin;
	  
    /** maximum x */
    private int bboxXMax;

    /** maximum y */
    private int bboxYMax;

    /** vertical stem width */
    private int stemV;

    /** flags */
    private int flags;
    
    /** Line gap */
    private int lineGap;

    /**
    * Constructor:
    * Creates a core font characters success widths array and assigns style
    * @param charGlyphMap character map
    * @param glyphWidths widths for all the glyphs in the font for the style
    * @param style style for which this font is valid
    */
    CEFontData(CharGlyphMap charGlyphMap, int[] glyphWidths, int style)
    {
    	// The line gap is fixed at 200 for every core font; setFontParams does not change it.
    	lineGap = 200;
    	this.charGlyphMap = charGlyphMap;
    	// The array is stored as given; subclasses pass their static width tables.
    	this.glyphWidths = glyphWidths;
    	this.style = style;
    }

    /**
    * Sets the font parameter for this font
    * @param italicAngle italic angle of font
    * @param ascent ascent of font
    * @param descent descent of font
    * @param capHeight height of Caps of alphabet
    * @param stemV vertical stem width
    * @param flags flags for the writer
    */
    void setFontParams(
        int italicAngle,
        int ascent,
        int descent,
        int leading,
        int capHeight,
        int bboxXMin,
		int bboxYMin,
        int bboxXMax,
		int bboxYMax,
        int stemV,
        int flags)
    {
        this.italicAngle = italicAngle;
        this.ascent = ascent;
        this.descent = descent;
        this.leading = leading;
        this.capHeight = capHeight;
        this.bboxXMin = bboxXMin;
        this.bboxYMin = bboxYMin;
        this.bboxXMax = bboxXMax;
        this.bboxYMax = bboxYMax;
        this.stemV = stemV;
        this.flags = flags;
    }

    /**
    * return the ascent
    * @return the ascent
    */
    public int getAscent()
    {
        return ascent;
    }

    /**
    * return the descent
    * @return descent
    */
    public int getDescent()
    {
        return descent;
    }

    /**
    * return the leading
    * @return leading
    */
    public int getLeading()
    {
        return leading;
    }

    /**
    * return the stemV
    * @return stemV
    */
    public int getStemV()
    {
        return stemV;
    }

    /**
    * return the italic angle
    * @return italic angle
    */
    public int getItalicAngle()
    {
        return italicAngle;
    }

    /**
    * return the flags
    * @return flags
    */
    public int getFlags()
    {
        return flags;
    }

    /**
    * return bboxXMin
    * @return bboxXMin
    */
    public int getBBoxXMin()
    {
        return bboxXMin;
    }

    /**
    * return bboxYMin
    * @return bboxYMin
    */
    public int getBBoxYMin()
    {
        return bboxYMin;
    }

    /**
    * return bboxXMax
    * @return bboxXMax
    */
    public int getBBoxXMax()
    {
        return bboxXMax;
    }

    /**
    * return bboxYMax
    * @return bboxYMax
    */
    public int getBBoxYMax()
    {
        return bboxYMax;
    }

    /**
    * returns the width of the given character
    * @param ch character
    * @return character width
    */
    public int getWidth(char ch)
    {
    	char glyfNo = charGlyphMap.get( ch );
    	if( glyfNo != '\uffff' )
    		return glyphWidths[glyfNo];
        return MISSING_WIDTH;     
    }

    /**
     * returns the style for which the core font is valid
     * @return style
     */
    public int getStyle()
    {
        return style;
    }

    /**
    * returns the height of big caps
    * @return height of big caps
    */
    public int getCapHeight()
    {
        return capHeight;
    }
    
    /**
     * returns the line gap
     * @return line gap
     */
    public int getLineGap()
    {
    	return lineGap;
    }

    /**
     * returns the appropriate core font data
     * @param name index of the font: 0 serif, 1 sans serif, 2 monospaced
     * @param style style to be used
     * @return core font data
     */
    public static CEFontData getFont(int name, int style)
    {
    	// name 0 to 2 and style 0 to 3, where style bit 1 is bold and bit 2 is italic, matching
    	// the case values below.
    	if( name < 0 || name > 2 || style < 0 || style > 3 ) { throw new RuntimeException("Illegal font parameter: "+name+":"+style); }
        // use single instance

        CEFontData data = ceFontData[name][style];
        if (data == null)
        {
        	switch (name)
            {
            case 0 : // Serif
        		switch (style)
                {
                case 0 : // Plain
                    data = new CESerifRegData();
                    break;
                case 1 : // Bold
                    data = new CESerifBoldData();
                    break;
                case 2 : // Italic
                    data = new CESerifItalicData();
                    break;
                case 3 : // BoldItalic
                    data = new CESerifBoldItalicData();
                    break;
                default :
                	BaseUtils.error( "invalid font style " + style );
                    data = new CESerifRegData();
                }
            	break;
            	
            case 1 : // SansSerif
            	switch (style)
                {
                case 0 : // Plain
                    data = new CESansSerifRegData();
                    break;
                case 1 : // Bold
                    data = new CESansSerifBoldData();
                    break;
                case 2 : // Italic
                    data = new CESansSerifItalicData();
                    break;
                case 3 : // BoldItalic
                    data = new CESansSerifBoldItalicData();
                    break;
                default :
                	BaseUtils.error( "invalid font style " + style );
                    data = new CESansSerifRegData();
                }
                break;

            // All four monospaced styles share the one instance stored at style 0.
            case 2 : // Monospaced, same data for all styles
    			data = ceFontData[name][0];
    			if (data == null)
    			{
    				data = new CEMonoRegData();
    				ceFontData[name][0] = data;
    			}
    			break;
            default :
                break;
            }
        	// Stored under the requested style, so later calls return this same instance.
        	ceFontData[name][style] = data;
        }
        return data;
    }

}
