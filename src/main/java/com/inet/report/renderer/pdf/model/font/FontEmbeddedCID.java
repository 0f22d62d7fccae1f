/*
 * Describes the CIDFontType2 descendant of an embedded subset TrueType font. The constructor
 * builds a FontDescriptor around the font file stream, adding a CIDSet for PDF/A, and fixes the
 * system info to Adobe-Identity-0. On write it emits that info, a default width of 1000, and a /W
 * array holding only the used glyphs whose width differs from that default. FontEmbedded does the
 * text encoding and lists this object under DescendantFonts.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.FontUtils;
import com.inet.report.config.font.truetype.SubFontTT;
import com.inet.report.layout.FontLayout;
import com.inet.report.renderer.pdf.PDFString;
import com.inet.report.renderer.pdf.model.Constants;
import com.inet.report.renderer.pdf.model.PDFAbstractStream;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFFont;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.renderer.pdf.writers.WriteUtil;
import com.inet.report.util.MemoryStream;

import java.util.Set;

/**
 * CIDFontType2 (TrueType) objects.
 */
public class FontEmbeddedCID extends PDFFont {

	private static final byte[] REGISTRY_LABEL    = FontUtils.getBytes(" /CIDSystemInfo << /Registry  "); 
	private static final byte[] ORDERING_LABEL    = FontUtils.getBytes(" /Ordering ");
	private static final byte[] SUPPLEMENT_LABEL  = FontUtils.getBytes(" /Supplement ");
	private static final byte[] DW_DATA           = FontUtils.getBytes(" /DW 1000 ");
	
	private static final int DEFAULT_WIDTH = 1000;
	
	private String fontName;
	private FontDescriptor fontDescriptor;
	private String registry;
	private String ordering;
	private int supplement;

	private SubFontTT installedFont;

	/**
	 * Creates a {@link FontEmbeddedCID} object.
	 * @param context the PDFContext of the report
	 * @param charRange the character range
	 * @param style the font style
	 * @param fontName the font name
	 * @param installedFont the embedded font
	 * @param stream the font file stream
	 */
	public FontEmbeddedCID( PDFContext context, long charRange, int style, String fontName, SubFontTT installedFont, PDFAbstractStream stream ) {
		super( context, charRange, style, fontName );
		this.fontName      = fontName;
		this.installedFont = installedFont;

		put( "BaseFont", new PDFString( fontName ) );
		MemoryStream ms = new MemoryStream(this.fontName.length()+10);
		
		// The font name must be written according to pdf reference
		WriteUtil.writeNameAsBytes(this.fontName , ms);
		// These escaped name bytes become the descriptor's /FontName, while BaseFont holds the
		// plain string.
		byte[] pdfnameBytes = ms.toByteArray();
		
		fontDescriptor = new FontDescriptor( context, pdfnameBytes, installedFont );
		fontDescriptor.setFontFile( stream );
		// PDF/A needs both this CIDSet and, in writeInternal0, the /CIDToGIDMap /Identity entry;
		// both depend on the same config flag.
		if(context.getConfig().isPDFA()) {
			CIDSet cidSet = new CIDSet(context, installedFont);
			fontDescriptor.setCidSet(cidSet);
		}
		put( "FontDescriptor", fontDescriptor );
		// Adobe-Identity-0 pairs with the Identity-H encoding that FontEmbedded sets, so the
		// two-byte codes it writes are taken directly as CIDs.
		ordering   = "Identity";
		registry   = "Adobe";
		supplement = 0;
	}
	
    @Override
    public int getType() {
        return 0;
    }
    
    @Override
    protected void writeType(MemoryStream ms) {
    	ms.write(FontUtils.getBytes("CIDFontType2")); // despite we are writing TrueType, we always write CIDFontType2
    }

    @Override
    protected void writeInternal0( MemoryStream service ) {
        super.writeInternal0( service );

        service.write( REGISTRY_LABEL );
        // Registry and Ordering are passed through WriteUtil with this object's id and context
        // instead of being written as raw bytes.
        WriteUtil.writeEncryptedOrEscaped(FontUtils.getBytes(registry), service, getObjectIDInt(), getContext());
        service.write( ORDERING_LABEL );
        WriteUtil.writeEncryptedOrEscaped(FontUtils.getBytes(ordering), service, getObjectIDInt(), getContext());
        service.write( SUPPLEMENT_LABEL );
        service.writeIntAsString( supplement );
        service.write( Constants.DICT_END );

        // Widths equal to DW are left out of /W, which is why writeCIDFontWidths skips glyphs with
        // width 1000.
        service.write( DW_DATA );
        writeCIDFontWidths( service );
        if(getContext().getConfig().isPDFA()) {
        	service.writeASCII("/CIDToGIDMap /Identity\n");
        }
        
    }

    private void writeCIDFontWidths( MemoryStream ms ) {
        if(installedFont==null){
        	return;
        }
        StringBuffer widths = new StringBuffer("[");
        // The -10 sentinel keeps index 0 from being treated as the continuation of a run.
        int sequencStart=-10;// -10 means no start
        boolean isFirstDataSet = true;
        
		for(int i=0;i<installedFont.getCharsUsed().length; i++){
			// Slots holding 0xFFFF count as unused; every other index is cast to a char, and that
			// char's glyph width is looked up.
			if(installedFont.getCharsUsed()[i]!=0xFFFF){
				char x = (char)i;
				int charWidth = installedFont.getGlyphWidth( x );
				if(charWidth!=DEFAULT_WIDTH){
					// Consecutive indexes share one run and a gap closes it; for example, widths
					// 500 at 3, 600 at 4 and 250 at 7 give [3 [500 600 ]7 [250 ]]. A default-width
					// index also breaks the run, because sequencStart is not moved for it.
					if( i ==sequencStart+1){
						widths.append(" ").append(charWidth);
					} else {
						if(!isFirstDataSet){
							widths.append(" ]");
						}
						isFirstDataSet = false;
						widths.append(i).append(" [").append(charWidth);
					}
					sequencStart = i;
				}	
			}
		}
		// If every used glyph has the default width, /W is left out entirely.
		if(widths.length()>1){ // more than just the "["
			widths.append(" ]]");
			ms.write( FontUtils.getBytes("\n/W ") );
			ms.write( FontUtils.getBytes(widths.toString()));
		}
    }

    @Override
    public boolean canWriteMoreCharacters( String startText ) {
        return false;
    }

	@Override
	public FontLayout getFontLayout( String startText, int size ) {
		// a FontEmbeddedCID can never have a font layout
		return null;
	}

	@Override
	public void writeTextEncoded( String startText, MemoryStream outputBuffer ) {
		// a FontEmbeddedCID can never be used to write text
	}

	/**
	 * Override of base implementation
	 */
	@Override
	public void findContainingObjects( Set<PDFObject> alreadyChecked ) {
		super.findContainingObjects( alreadyChecked );
		// The descriptor is also passed explicitly to the two-argument overload, using the same
		// alreadyChecked set.
		findContainingObjects( alreadyChecked, fontDescriptor );
	}
	
	@Override
	public boolean isEmbedded() {
		return true;
	}
}
