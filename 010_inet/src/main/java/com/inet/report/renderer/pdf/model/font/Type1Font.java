package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.cache.LayoutCacheProvider;
import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.SymbolEncoder;
import com.inet.report.renderer.pdf.font.PdfFontUtil;
import com.inet.report.renderer.pdf.model.PdfConstants;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.report.renderer.pdf.writers.PdfValueWriter;
import com.inet.shared.utils.MemoryStream;

/**
 * A PDF type 1 font as it is specified as standard font. The corresponding font program can assumed to be always
 * available, a font file is never to be embedded.
 */
public class Type1Font extends PdfFont {
    private String baseFontName;

    private String encoding;

    /**
     * Creates a new instance.
     *
     * @param doc The document.
     * @param family The font id.
     * @param style The font style.
     * @param baseFontName The font name of the standard font.
     * @param encoding The encoding.
     * @param fontName The reported font name.
     */
    public Type1Font( PdfDocument doc, long family, int style, String baseFontName, String encoding, String fontName ) {
        super( doc, family, style, fontName );
        this.baseFontName = baseFontName;
        // For Symbol under both names, family 1 gets SymbolEncoding and any other family gets no
        // Encoding entry. The encoding argument is then ignored.
        if ("Symbol".equalsIgnoreCase( baseFontName ) && "Symbol".equalsIgnoreCase( fontName )) { //$NON-NLS-1$ //$NON-NLS-2$
            if (family == 1) {
                this.encoding = "SymbolEncoding"; //$NON-NLS-1$
            } else {
                this.encoding = null;
            }
        } else {
            this.encoding = encoding;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeContent( MemoryStream stream ) {
        super.writeContent( stream );
        stream.write( PdfConstants.BaseFontKey );
        stream.write( FontUtils.getBytes( baseFontName ) );

        // The Encoding entry is left out when the family index marks a custom encoding (index 3),
        // even if an encoding is set.
        if (encoding != null && !hasCustomEncoding()) {
            stream.write( PdfConstants.EncodingKey );
            stream.write( FontUtils.getBytes( encoding ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeSubtype( MemoryStream stream ) {
        stream.write( FontUtils.getBytes( "Type1" ) ); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getType() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayoutFont layoutText( String text, int fontSize ) {
        int index = PdfFontUtil.getStandardFamilyIndex( baseFontName, getId() );
        return LayoutCacheProvider.getInstance().getLayoutCache().getStandardFont( index, text, getStyle(), fontSize, getId() );
    }

    /**
     * Gets the name of the base font.
     *
     * @return the name of the base font.
     */
    public String getBaseFontName() {
        return baseFontName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canEncode( String text ) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeData( String text, MemoryStream stream ) {
        byte[] bytes;
        if (isSymbolic()) {
            // Symbolic text goes through SymbolEncoder. The flag is true unless the encoding is
            // exactly "SymbolEncoding", which includes the null encoding.
            bytes = SymbolEncoder.encode( text, !"SymbolEncoding".equals( encoding ) ); //$NON-NLS-1$
        } else {
            String normalizedText = PdfFontUtil.normalizeFontName( text );
            try {
                // Non-symbolic text is written as Cp1252 bytes, falling back to the platform
                // default if that fails.
                bytes = normalizedText.getBytes( "Cp1252" ); //$NON-NLS-1$
            } catch( Exception ex ) {
                bytes = normalizedText.getBytes();
            }
        }

        PdfValueWriter.writeLiteralString( bytes, stream );
    }

    /**
     * @return <code>true</code> if this font is symbolic.
     */
    private boolean isSymbolic() {
        // && binds tighter than ||, so id 4 or the name "Symbol" is enough on its own. Id 2 counts
        // only together with a custom encoding.
        return this.getId() == 4 || getId() == 2 && hasCustomEncoding() || baseFontName.equals( "Symbol" ); //$NON-NLS-1$
    }

    /**
     * @return <code>true</code> when this font uses a custom encoding.
     */
    private boolean hasCustomEncoding() {
        return PdfFontUtil.getStandardFamilyIndex( baseFontName, getId() ) == 3;
    }
}
