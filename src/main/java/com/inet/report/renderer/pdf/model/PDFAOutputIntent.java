package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;

/**
 * The output intent of a PDF/A document with an sRGB color profile
 */
public class PDFAOutputIntent extends PDFAbstractDictionary
{

    /**
     * Embedded sRGB profile that /DestOutputProfile refers to.
     */
    private PDFColorProfile colorProfile;

    /**
     * Creates the output intent
     *
     * @param context {@link PDFContext} the context of the document
     */
    public PDFAOutputIntent( PDFContext context )
    {
        // Indirect, so it can be referenced from other objects.
        super( context, Type.INDIRECT );
        colorProfile = new PDFColorProfile( getContext(), ICC_Profile.getInstance( ColorSpace.CS_sRGB ) );
    }

    @Override
    protected void writeInternal0( MemoryStream out )
    {
        out.writeASCII( "/RegistryName (http://www.color.org)\n" );
        out.writeASCII( "/Type /OutputIntent\n" );
        // GTS_PDFA1 marks this as the PDF/A output intent. The identifier and the info text name
        // the embedded sRGB profile.
        out.writeASCII( "/S /GTS_PDFA1\n" );
        out.writeASCII( "/OutputConditionIdentifier (sRGB IEC61966-2.1)\n" );
        out.writeASCII( "/Info (sRGB IEC61966-2.1)\n" );
        out.writeASCII( "/DestOutputProfile " );
        colorProfile.writeReference( out );
    }
}
