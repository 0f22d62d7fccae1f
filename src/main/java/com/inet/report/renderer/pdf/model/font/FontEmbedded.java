package com.inet.report.renderer.pdf.model.font;

import com.inet.report.BaseUtils;
import com.inet.report.config.font.CharUnicodeRange;
import com.inet.report.config.font.FontFamily;
import com.inet.report.config.font.FontPool;
import com.inet.report.config.font.FontUtils;
import com.inet.report.config.font.truetype.SubFontTT;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.SoftFontLayoutMap;
import com.inet.report.layout.TTFontLayout;
import com.inet.report.renderer.FontCacheLocator;
import com.inet.report.renderer.pdf.PDFString;
import com.inet.report.renderer.pdf.font.thai.ThaiCharReplace;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFFont;
import com.inet.report.renderer.pdf.model.PDFWritableDirect;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *         PDF Type0 Font object for embedded fonts.
 */
public class FontEmbedded extends PDFFont {

	private static final String DESCENDANT = "DescendantFonts";
	private static final byte[] TYPE       = FontUtils.getBytes( "Type0" );

	private String fontName;
	private String baseFontName;
	private FontEmbeddedCID cidFont;
	private FontEmbeddedToUnicode unicodeContent;

	private SubFontTT installedFont;
	private FontEmbeddedFontFile fontFile;
	
	private Hashtable ttBaseFonts; 
	private SoftFontLayoutMap ttFontLayouts;

	public FontEmbedded( PDFContext context, long charRange, int style, String baseFontName, String fontName, SubFontTT installedFont, Hashtable ttBaseFonts, SoftFontLayoutMap ttFontLayouts) {
		super(context, charRange, style, fontName);
		this.fontName = fontName;
		this.installedFont = installedFont;
		this.baseFontName = baseFontName;
		this.ttBaseFonts = ttBaseFonts;
		this.ttFontLayouts = ttFontLayouts;
		init(context);
	}

    private FontEmbedded(@Nonnull PDFContext context, long charRange, int style, @Nonnull String baseFontName, @Nonnull String fontName, @Nonnull SubFontTT installedFont, Hashtable ttBaseFonts, SoftFontLayoutMap ttFontLayouts,
	                     @Nonnull FontEmbeddedCID cidFont, @Nonnull FontEmbeddedToUnicode unicodeContent, @Nonnull FontEmbeddedFontFile fontFile ) {
		super(context, charRange, style, fontName);
		this.fontName       = fontName;
		this.installedFont  = installedFont;
		this.baseFontName   = baseFontName;
		this.ttBaseFonts    = ttBaseFonts;
		this.ttFontLayouts  = ttFontLayouts;
        this.cidFont        = cidFont;
        this.fontFile       = fontFile;
        this.unicodeContent = unicodeContent;
        init(context, fontFile, cidFont, unicodeContent);
	}
	
	private void init(PDFContext context, @Nullable FontEmbeddedFontFile fontFile, @Nullable FontEmbeddedCID cidFont, @Nullable FontEmbeddedToUnicode unicodeContent) {
		// The BaseFont name joins the two names with '+', the form used for a subset font name.
		String filename = baseFontName + '+' + fontName;
		put("BaseFont", new PDFString(filename));
		
		//Fontfile2
		if(fontFile==null){
			fontFile = new FontEmbeddedFontFile(getContext(), installedFont );
		}
		// A font file handed in by another instance is reused, so styled variants share one
		// embedded stream.
		this.fontFile = fontFile; //always used
		//CIDFont
		if(cidFont==null){
			cidFont  = new FontEmbeddedCID( context, getCharRange(), getStyle(), filename, installedFont, fontFile );
		}
		this.cidFont = cidFont;//always used
		// The anonymous class reads the cidFont field when it writes, not a value captured at this
		// point.
		PDFWritableDirect descendantValue = new PDFWritableDirect() {
			
			@Override
			public void writeDirect( MemoryStream service ) {
				service.write( '[' );
				FontEmbedded.this.cidFont.writeDirect( service );
				service.write( ' ' );
				service.write( ']' );
			}
		};
		put( DESCENDANT, descendantValue);
		
		if(unicodeContent==null){
			unicodeContent = new FontEmbeddedToUnicode(getContext(), installedFont);
		}		
		this.unicodeContent = unicodeContent;//always used
		put("ToUnicode",this.unicodeContent);
		// Identity-H means each two-byte code in the text is written as a glyph CID, which matches
		// writeTextEncoded.
		put("Encoding", new PDFString("Identity-H"));
	}
	
	private void init(PDFContext context) {
		String filename = baseFontName + '+' + fontName;
		put("BaseFont", new PDFString(filename));
		
		//Fontfile2
		fontFile        = new FontEmbeddedFontFile(getContext(), installedFont );
		//CIDFont
		cidFont         = new FontEmbeddedCID( context, getCharRange(), getStyle(), filename, installedFont, fontFile );
		 PDFWritableDirect descendantValue = new PDFWritableDirect() {
			
			@Override
			public void writeDirect( MemoryStream service ) {
				service.write( '[' );
				cidFont.writeDirect( service );
				service.write( ' ' );
				service.write( ']' );
			}
		};
		put( DESCENDANT, descendantValue);
		
		unicodeContent = new FontEmbeddedToUnicode(getContext(), installedFont);
		put("ToUnicode", unicodeContent);
		
		put("Encoding", new PDFString("Identity-H"));
	}

	/**
	 * Always returns true, since missing characters can be taken from replacement fonts instead of
	 * needing a new font. When that option is on, it also records the replacements as a side
	 * effect.
	 */
	@Override
	public boolean canWriteMoreCharacters( String text ) {
		if(getContext().getConfig().isReplaceMissingChars()) {
			CharUnicodeRange requestRange = CharUnicodeRange.getCharUnicodeRange( text );
			makeTextDisplayable( text, requestRange );
		}
		return true;
	}
	
    @Override
    public int getType() {
        return 4;
    }
    
    @Override
    protected void writeType(MemoryStream ms) {
		ms.write(TYPE);
    }

    
    @Override
    public FontLayout getFontLayout(String fontname, int size){
    	return FontCacheLocator.get().getFontCache().getTTFontLayout(fontname, getStyle(),size, ttFontLayouts, ttBaseFonts);
    }

	@Override
	public void writeTextEncoded( String text, MemoryStream buffer ) {
		// Replacement of Thai characters which require shapping
		byte thai = ThaiCharReplace.findUnicodeRange( installedFont );
		if( thai != -1 ) {
			text = ThaiCharReplace.replace( text, thai );
		}
		
		// collect characterCID and width of each character Glyphs
		buffer.write( '<' );
		// Each kept character becomes four hex digits, high byte first; e.g. CID 0x012A is written
		// as "012A".
		for(int i=0; i<text.length(); i++){
			char c = text.charAt( i );
			// Tabs are drawn as spaces, and line breaks are left out of the text string.
			if(c=='\t') c = ' ';
			if(c=='\n' || c=='\r') continue;// do not appear on text.			
			// The return value is ignored; the call is made for its effect on the subset font.
			installedFont.getCharFullWidthTT( c );
	        char cid = installedFont.getCharCID( c );

	        byte high = (byte)(cid >> 8);
	        byte low  = (byte)(cid & 0xFF);
	        
	        buffer.writeByteAsHexString(high);
	        buffer.writeByteAsHexString(low);
		}
		buffer.write( '>' );
	}
	
    /**
     * Checks whether the characters of the passed String can be displayed. For characters that
     * cannot be displayed the method get a charater from an reasonable installed font.  
     * 
     * @param startText original text which maybe conatains missing charaters.
     * @param range the unicode range of the text
     */
    private void makeTextDisplayable( String startText, CharUnicodeRange range ) {
        for(int i=0; i<startText.length(); i++){
        	char c = startText.charAt( i );
        	if( Character.isWhitespace(c) ) {
        		continue;
        	}
        	// Whitespace is never replaced. Other characters the font lacks are taken from the
        	// first suitable installed font, and if none is found they stay as they are.
        	if( !installedFont.canDisplay( c ) ) {
        		TTFontLayout replacementFont = findInstalledFontContaining(startText.charAt(i), range);
        		if(replacementFont!=null){
        			SubFontTT repFont = (SubFontTT) replacementFont.getInstalledFontTT();
        			if( replacementFont != null ) {
        				installedFont.addMissingChar( startText.charAt(i), repFont );
        				setUseReplacingFont( true );
        			}
        		}
        	}
        }
    }
    
	/**
	 * Looks for all installed fonts for the character in the startText with the same range as the last added char. If any font contains this character
	 * this font is returned.
	 * 
	 * @param c
	 *            The character which has to be found in another font.
	 * @param range
	 *            the unicode range of the text
	 * @return If a font can be found which contains the missing character, that font is returned, otherwise null.
	 */
	private TTFontLayout findInstalledFontContaining( char c, CharUnicodeRange range ) {
		// The layout size is fixed because only the character coverage of the layout is used here.
		int size=200;
		String fontFamilyName = fontName;
		
		if (FontUtils.findFontFamilyType(fontFamilyName) == null) {
		    if(BaseUtils.isDebug()) {
		        BaseUtils.debug("Font " + fontFamilyName + " is not found in the list of replacable fonts");
		    }
		    String defaultFamilyName = "SERIF";
		}
		List<FontFamily> replacingFonts = getListOfReplacingFonts( range );
		String fontMapping = FontUtils.getFontMapping(fontFamilyName);
		for(int index = 0; index < replacingFonts.size(); index++){
			String name = replacingFonts.get(index).getName();
			
			String mappedName = FontUtils.getFontMapping(name);
			// A candidate is accepted when its mapping matches, when the original font is not
			// monospaced, or when the candidate is not proportional. So monospaced text only gets
			// monospaced or matching replacements.
			if( mappedName.equalsIgnoreCase( fontMapping ) || !fontMapping.equals("MONOSPACED") || FontUtils.isNotProportional(name)){
									
				TTFontLayout ttFontLayout = FontCacheLocator.get().getFontCache().getTTFontLayout(name, getStyle(), size, ttFontLayouts, ttBaseFonts);
				if(ttFontLayout!=null){
					SubFontTT rep = (SubFontTT) ttFontLayout.getInstalledFontTT();
					if( rep.getTTFont().canDisplay( c ) ) {
						if( BaseUtils.isDebug() ) {
							BaseUtils.debug( "Char " + (int) c + " is displayed with the font " + rep.filenameOfTTFont() );
						}
						return ttFontLayout;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Searches for all installed fonts which has the character c in their range and have a good rank (default under 10) are sorted by rank 
	 *
	 * @param range of the char which has to be found a substitute
	 * @return a sorted List of fonts with good ranking
	 */
	private List<FontFamily> getListOfReplacingFonts(CharUnicodeRange range) {
		// Fonts ranked 10 or higher, symbolic fonts, and fonts whose ranges do not cover the whole
		// range are all left out.
		int rankMargin = 10; // Exclude all fonts with this rank or higher
		
		List<FontFamily> familyList = FontPool.getFontInstalled();
		List<FontFamily> replacingFonts1 = new ArrayList<>();

		// search for all fonts having the character in their character list
		for (int i = 0; i < familyList.size(); i++) {
			FontFamily f = familyList.get(i);
			if(!f.isSymbolicFont()){
				CharUnicodeRange usedRange = f.getRanges();
				if (usedRange!=null && usedRange.contains(range)) {
					int rank = FontUtils.getFontRank(f.getName());
					if (rank < rankMargin) {
						// Set rank in list to be found later
						f.setFontRank(rank);
						replacingFonts1.add(f);
					}
				}
			}    
		}
		// sort the fonts by rank
		Collections.sort(replacingFonts1, new Comparator<FontFamily>() {

			@Override
			public int compare(FontFamily first, FontFamily second) {
				// Sorts in ascending order, so the lowest rank is tried first. Subtraction is safe
				// here because every rank is below 10.
				return first.getFontRank()-second.getFontRank();
			}
		});
		return replacingFonts1;
	}
	
	@Override
	public boolean isEmbedded() {
		return true;
	}
	
	/**
	 * create new font with changed style and fontname
	 * 
	 * @param newFontName must be without style postfix
	 * @param emulation the emulated style
	 * @return new created FontEmbedded
	 */
	@Override
	public PDFFont createStyledInstance( String newFontName, int emulation ) {
		// The variant reuses the CID font, ToUnicode stream and font file, so all styles write one
		// shared set of objects.
		FontEmbedded newFont = new FontEmbedded( getContext(), getCharRange(), emulation, newFontName, fontName, installedFont, ttBaseFonts, ttFontLayouts, cidFont, unicodeContent, fontFile );
		newFont.setEmulated( emulation );
		return newFont;
	}
	
    public CharUnicodeRange getFontRange() {
        return installedFont.getTTFont().getFontCharUnicodeRange();
    }

}
