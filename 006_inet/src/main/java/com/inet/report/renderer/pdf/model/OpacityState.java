package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * This class represent a opacity object in the document.
 */
public class OpacityState extends PdfContentObject
{
    private float opacity;

    /**
     * @param document not null, the document that this object belongs to
     * @param opacity the opacity in the range 0 - 1
     */
    public OpacityState( PdfDocument document, float opacity )
    {
        super( document, ObjectType.DIRECT );
        // Stored as given. OpacityResources passes opacity / 255f, so 128 becomes about 0.502.
        this.opacity = opacity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeEntries( MemoryStream sb )
    {
        //Opacity or alpha in the range 0 - 1
        //0 means completely transparent, 1 means completely opaque
        sb.writeASCII( "/ca " );
        // The same value goes to fill alpha (/ca) and stroke alpha (/CA), so strokes and fills
        // always share one transparency.
        sb.writeFloatAsString( opacity );
        sb.write( ' ' );
        sb.writeASCII( "/CA " );
        sb.writeFloatAsString( opacity );
    }
}
