package com.inet.report.renderer.pdf.model;

/**
 * This class is the opacity or transparency resources of the document. In fact, pdf specification refers as gsd (short for graphics
 * state dictionary resource) used to define this transparency level on a element.
 */
public class OpacityResources extends ResourceDictionary
{
    /**
     * @param document not null
     */
    public OpacityResources( PdfDocument document )
    {
        super( document, ObjectType.DIRECT );
    }

    /**
     * @param opacity in the range 0 - 255
     * @return key name of the state object
     */
    public String getOpacityName( int opacity )
    {
        if( getDocument().getExporter().isPdfA() )
        {
            // PDF/A does not allow transparency
            throw new IllegalStateException( "Transparency is not allowed in PDFA mode" );
        }
        // The key comes from the 0-255 value, so 128 gives "a128" with alpha 128/255 ≈ 0.502.
        // Repeated calls reuse the same state.
        String key = "a" + opacity;
        if( getEntry( key ) == null )
        {
            putEntry( key, new OpacityState( getDocument(), opacity / 255f ) );
        }
        return key;
    }

}
