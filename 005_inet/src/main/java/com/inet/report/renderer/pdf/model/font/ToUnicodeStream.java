/*
 * Wraps the character-to-Unicode mapping of a Type1CEFont as a PDF stream object placed at the
 * document foot, so that a Type1CFont's /ToUnicode entry can refer to it.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.layout.Type1CEFont;
import com.inet.report.renderer.pdf.model.ByteStreamObject;
import com.inet.report.renderer.pdf.model.IndirectStreamObject.IndirectKind;
import com.inet.report.renderer.pdf.model.PdfDocument;

import javax.annotation.Nonnull;

public class ToUnicodeStream extends ByteStreamObject
{

    private Type1CEFont type1cFont;

    public ToUnicodeStream( PdfDocument parent, @Nonnull Type1CEFont type1cFont )
    {
        super( parent, IndirectKind.INDIRECT_FOOT );
        this.type1cFont = type1cFont;
    }

    @Override
    protected byte[] getContentBytes()
    {
        // The bytes are read from the font's mapping stream each time this method is called.
        return type1cFont.getMappingStream().toByteArray();
    }

    @Override
    protected boolean usesIndirectObject()
    {
        return true;
    }
}
