package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.awt.color.ICC_Profile;

/**
 * This class contain data of a specific color profile.
 */
public class IccProfileStream extends PdfStreamObject
{
    private ICC_Profile profile;

    /**
     * @param document not null
     * @param profile not null
     */
    public IccProfileStream( PdfDocument document, ICC_Profile profile )
    {
        // profile must have three color components, such as an RGB or sRGB profile, because /N is
        // fixed at 3.
        super( document, ObjectType.INDIRECT );
        this.profile = profile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeImageBody( MemoryStream sb )
    {
        super.writeImageBody( sb );
        // The number of color components in the color space represented by the profile data in the stream.
        // This shall match the number of color components specified for the ICCBased color space.
        // Valid values are 1, 3, and 4.
        // We use RGB or sRGB profile so 3 is the color component.
        sb.writeASCII( "/N 3" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] takeData()
    {
        // The raw profile bytes become the stream data. Their component count must match the /N 3
        // written above.
        return profile.getData();
    }

}
