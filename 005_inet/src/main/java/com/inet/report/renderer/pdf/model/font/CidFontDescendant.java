/*
 * Builds the CIDFont dictionary that a Type0 font points to through its DescendantFonts array. The
 * constructor wraps the given font file in a FontDescriptor and adds a CIDSet stream when the
 * document settings ask for an identity CID-to-GID map. It also fixes the CID system info to
 * Adobe, Identity and 0. When the object is written, writeContent emits that system info, a
 * default width of 1000 and a /W array built from the subfont's used CIDs. collectObjects
 * registers the descriptor so that it is written as its own indirect object.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.layout.FontLayout;
import com.inet.font.truetype.SubFontTT;
import com.inet.report.renderer.pdf.NameObject;
import com.inet.report.renderer.pdf.model.ByteStreamObject;
import com.inet.report.renderer.pdf.model.FontObject;
import com.inet.report.renderer.pdf.model.IndirectStreamObject;
import com.inet.report.renderer.pdf.model.PdfConstants;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.writers.PdfWriterUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.Set;

/**
 * The descendant font. This defines information about how to display the font.
 */
public class CidFontDescendant extends FontObject {

    private static final byte[] SYSTEM_INFO_BYTES = FontUtils.getBytes( " /CIDSystemInfo << /Registry  " );
    private static final byte[] ORDERING_BYTES = FontUtils.getBytes( " /Ordering " );
    private static final byte[] SUPPLEMENT_BYTES = FontUtils.getBytes( " /Supplement " );
    private static final byte[] DEFAULT_WIDTH_BYTES = FontUtils.getBytes( " /DW 1000 " );

    private String fontName;
    private FontDescriptor fontDescriptor;
    private String registry;
    private String ordering;
    private int supplement;

    private SubFontTT subFont;

    /**
     * @param doc {@link PdfDocument}
     * @param id The id of the related font.
     * @param flags The flags of the font for caching.
     * @param realNameWithoutSpecial the font name
     * @param subFont the {@link SubFontTT}
     * @param fontFile The file of the related font.
     */
    public CidFontDescendant( PdfDocument doc, long id, int flags, String realNameWithoutSpecial, SubFontTT subFont,
            ByteStreamObject fontFile ) {
        super( doc, id, flags, realNameWithoutSpecial );
        this.fontName = realNameWithoutSpecial;
        this.subFont = subFont;
        put( "BaseFont", new NameObject( fontName ) );
        // The name goes through writeFontName into a byte buffer with ten bytes of slack, because
        // the descriptor keeps the name as bytes that it writes after /FontName.
        MemoryStream bos = new MemoryStream( fontName.length() + 10 );
        PdfWriterUtils.writeFontName( fontName, bos );
        byte[] fontNameBytes = bos.toByteArray();
        fontDescriptor = new FontDescriptor( doc, fontNameBytes, subFont );
        fontDescriptor.setFontFile( fontFile );
        // writeContent checks this same setting again to add /CIDToGIDMap /Identity, so the CIDSet
        // and the identity map depend on one switch.
        if( doc.getSettings().isCidToGidIdentity() ) {
            CidSetObject cidSetObject = new CidSetObject( doc, subFont );
            fontDescriptor.setCidSet( cidSetObject );
        }
        put( "FontDescriptor", fontDescriptor );
        ordering = "Identity";
        registry = "Adobe";
        supplement = 0;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    protected void writeSubtype( MemoryStream oos ) {
        // A font from a Type 1 collection is declared as CIDFontType0; any other font is declared
        // as CIDFontType2.
        if( subFont.getTTFont().getFontCollection().isType1() ) {
            oos.write( FontUtils.getBytes( "CIDFontType0" ) );
        } else {
            oos.write( FontUtils.getBytes( "CIDFontType2" ) );
        }
    }

    @Override
    protected void writeContent( final MemoryStream oos ) {
        // The superclass writes the common dictionary entries first. The CIDSystemInfo
        // sub-dictionary is then closed by DICT_END before DW and W follow at the outer level.
        super.writeContent( oos );
        oos.write( SYSTEM_INFO_BYTES );
        PdfWriterUtils.writeString( FontUtils.getBytes( registry ), oos, getObjectNumber(), getDocument() );
        oos.write( ORDERING_BYTES );
        PdfWriterUtils.writeString( FontUtils.getBytes( ordering ), oos, getObjectNumber(), getDocument() );
        oos.write( SUPPLEMENT_BYTES );
        oos.writeIntAsString( supplement );
        oos.write( PdfConstants.DICT_END );
        oos.write( DEFAULT_WIDTH_BYTES );
        writeWidths( oos );
        if( getDocument().getSettings().isCidToGidIdentity() ) {
            oos.writeASCII( "/CIDToGIDMap /Identity\n" );
        }
    }

	/**
	 * Emits /W as runs of the form CID [w1 w2 ...] for consecutive CIDs whose width differs from
	 * the DW of 1000. An index whose charsUsed entry is 0xFFFF is unused and skipped. Example:
	 * CIDs 3 and 4 with widths 500 and 600, plus CID 7 with width 250, give [3 [500 600 ]7 [250
	 * ]].
	 */
	private void writeWidths(MemoryStream oos) {
		if (subFont != null) {
			StringBuffer sb = new StringBuffer("[");
			// Starting at -10 keeps the first CID, even 0, from being read as the continuation of
			// a run.
			int prev = -10;
			boolean firstRange = true;
			for (int i = 0; i < subFont.getCharsUsed().length; i++) {
				if (subFont.getCharsUsed()[i] != 0xFFFF) {
					int scaledWidth = subFont.getGlyphWidth((char) i);
					// A CID with width 1000 is left out, and because prev is not updated, it also
					// ends the current run.
					if (scaledWidth != 1000) { // 1000 is default DW
						if (i == prev + 1) {
							sb.append(" ").append(scaledWidth);
						} else {
							if (!firstRange) {
								sb.append(" ]");
							}
							firstRange = false;
							sb.append(i).append(" [").append(scaledWidth);
						}
						prev = i;
					}
				}
			}
			// A buffer holding only the opening bracket means no CID needed an explicit width, so
			// /W is left out entirely.
			if (sb.length() > 1) {
				sb.append(" ]]");
				oos.write(FontUtils.getBytes("\n/W "));
				oos.write(FontUtils.getBytes(sb.toString()));
			}
		}
	}

    @Override
    public boolean canEmbed( String realName ) {
        return false;
    }

    @Override
    public FontLayout getFontLayout( String font, int size ) { // NOSONAR unused parameters
        return null;
    }

    @Override
    public void writeText( String string, MemoryStream oos ) {
        // not needed
    }

    @Override
    public void collectObjects( Set<IndirectStreamObject> set ) {
        // Adds the font descriptor to the collected objects next to the superclass's own, so that
        // it is written as an indirect object.
        super.collectObjects( set );
        addReference( set, fontDescriptor );
    }

    @Override
    public boolean isCidFont() {
        return true;
    }

}
