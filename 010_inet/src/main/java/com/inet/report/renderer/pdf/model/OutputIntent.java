package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;

/**
 * Implements the additional PDF elements needed for PDF/A.
 * We need an output intent dictionary and its ICC profile stream.
 */
public class OutputIntent extends DictionaryObject {

    /** The IccStream for this OutputIntent*/
    private IccStream iccProfile;

    /**
     * Constructs a new OutputIntent dictionary belonging to the given PDF document.
     * @param document the PdfDocument the output intent dictionary belongs to
     */
    public OutputIntent( PdfDocument document )
    {
        super( document, PdfObject.ObjectKind.INDIRECT );
        // The ICC profile is written inline as the value of DestOutputProfile.
        iccProfile = new IccStream( getDocument(), ICC_Profile.getInstance( ColorSpace.CS_sRGB ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeContent( MemoryStream stream )
    {
        // These fixed values declare an sRGB output intent for PDF/A-1.
        stream.writeASCII( "/RegistryName (http://www.color.org)\n" +
                           "/Type /OutputIntent\n" +
                           "/S /GTS_PDFA1\n" +
                           "/OutputConditionIdentifier (sRGB IEC61966-2.1)\n" +
                           "/Info (sRGB IEC61966-2.1)\n"
        );
        stream.writeASCII( "/DestOutputProfile " );
        iccProfile.writeTo( stream );
    }
}
