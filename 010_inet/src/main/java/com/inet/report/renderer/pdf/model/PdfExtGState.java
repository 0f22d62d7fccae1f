package com.inet.report.renderer.pdf.model;

/**
 * Our own class for the external graphic state dictionary.
 */
public class PdfExtGState extends PdfDictionary {

    public PdfExtGState( PdfDocument document ) {
        super( document, ObjectKind.DIRECT );
    }

    /**
     * @param opacity the opacity between 0 and 255
     * @return name in the dictionary
     */
    public String getOpacityName( int opacity ) {
        if( getDocument().getDocument().isPdfA() ) {
            // Transparency is forbidden in PDF/A, so this throws in PDF/A mode.
            throw new IllegalStateException( "Transparency is not allowed in PDFA mode" );
        }
        // One shared entry per opacity level, e.g. 128 gives "a128" with the value 128/255 ≈
        // 0.502.
        String name = "a" + opacity;
        if( getEntry( name ) == null ) {
            putEntry( name, new OpacityState( getDocument(), ( (float)opacity / 255 ) ) );
        }
        return name;
    }

}
