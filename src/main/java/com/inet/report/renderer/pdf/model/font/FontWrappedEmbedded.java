package com.inet.report.renderer.pdf.model.font;

import com.inet.report.layout.FontLayout;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFFont;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Very simple wrapper around an embedded font that is written under a different font name.
 */
public class FontWrappedEmbedded extends PDFFont
{
    /** The embedded font */
    private FontEmbedded font;

    /** The name of the font as used in the PDF-document */
    private String realFontName;

    /**
     * @param context the owning context
     * @param font the embedded font
     * @param realFontName the name of the font as used in the PDF document
     */
    public FontWrappedEmbedded( PDFContext context, FontEmbedded font, String realFontName )
    {
        // The wrapper reports the wrapped font's character range and style, so both stay in step
        // with the embedded font.
        super( context, font.getCharRange(), font.getStyle(), realFontName );
        this.font = font;
        this.realFontName = realFontName;
    }

    /**
     * Returns true if this font can write a text more.
     *
     * @param text the text
     * @return true if the text can be written
     */
    @Override
    public boolean canWriteMoreCharacters( String text )
    {
        return font.canWriteMoreCharacters( text );
    }

    /**
     * @return the font type
     */
    @Override
    public int getType()
    {
        return font.getType();
    }

    /**
     * @param os the stream to which the type is written
     */
    @Override
    protected void writeType( @Nonnull MemoryStream os )
    {
        font.writeType( os );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FontLayout getFontLayout( @Nonnull String txt, int index )
    {
        // Only the wrapped font's name is passed on and the text is ignored, so the layout depends
        // on the name and index alone.
        return font.getFontLayout( realFontName, index );
    }

    /**
     * Writes the given text to the stream, more specific: append the text.
     *
     * @param text the text to write
     * @param os the stream to which will be written
     */
    @Override
    public void writeTextEncoded( String text, MemoryStream os )
    {
        font.writeTextEncoded( text, os );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmbedded()
    {
        // Always true, because every call is handed to an embedded font.
        return true;
    }
}
