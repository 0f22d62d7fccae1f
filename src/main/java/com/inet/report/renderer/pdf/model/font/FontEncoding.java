/*
 * Builds a direct /Encoding dictionary that starts from WinAnsiEncoding and adds the /Differences
 * list supplied by a HasEncodingDifferences source. The list is fetched when the dictionary is
 * written, not when it is constructed.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.FontUtils;
import com.inet.report.layout.HasEncodingDifferences;
import com.inet.report.renderer.pdf.model.PDFAbstractDictionary;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Beschreibt ein /Encoding Dictionary mit den /Differences zum WinAnsiEncoding
 */
public class FontEncoding extends PDFAbstractDictionary
{

    private HasEncodingDifferences fontEncoder = null;

    public FontEncoding( PDFContext context, @Nonnull HasEncodingDifferences fontEncoder )
    {
        super( context, PDFObject.Type.DIRECT );
        this.fontEncoder = fontEncoder;
    }

    @Override
    protected void writeInternal0( MemoryStream out )
    {
        // The leading space keeps these entries apart from whatever the superclass wrote before
        // them.
        out.write( FontUtils.getBytes( " /Type /Encoding /BaseEncoding /WinAnsiEncoding /Differences [" ) );
        // The bytes of the differences stream are copied unchanged between the brackets, so they
        // must already be valid PDF array items.
        fontEncoder.getDifferences().writeTo( out );
        out.write( ']' );
    }
}
