package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.awt.color.ICC_Profile;

/**
 * A stream with the data of an ICC-profil
 */
public class IccStream extends StreamObject {

    private ICC_Profile profile;

    /**
     * @param document the document
     * @param profile the ICC profile
     */
    public IccStream( PdfDocument document, ICC_Profile profile ) {
        super( document, ObjectKind.INDIRECT );
        this.profile = profile;
    }

    @Override
    protected void writeExtraDict( MemoryStream ms ) {
        // Writes the base entries, then /N 3, which fixes three color components, so the profile
        // must be an RGB profile.
        super.writeExtraDict( ms );

        /*Number of color components 3 = RGB*/
        ms.writeASCII( "/N 3" );
    }

    @Override
    protected byte[] getData() {
        // profile must be non-null; the constructor does not check it.
        return profile.getData();
    }
}
