package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * A PdfDictionary representing a state for the "gs" instruction to set the
 * opacity of Fill and/or Stroke paths. This object must be a direct object,
 * because this dict is just a parameter for "gs".
 */
public class OpacityState extends DictionaryObject {

    private float value;

    public OpacityState( PdfDocument document, float value ) {
        super( document, ObjectKind.DIRECT );
        this.value = value;
    }

    @Override
    protected void writeContent( MemoryStream ms ) {
        // The same value goes to fill (/ca) and stroke (/CA), so one state sets both opacities;
        // PdfExtGState passes 0..1.
        ms.writeASCII( "/ca " );
        ms.writeFloatAsString( value );
        // 32 is an ASCII space separating the two entries.
        ms.write( 32 );
        ms.writeASCII( "/CA " );
        ms.writeFloatAsString( value );
    }
}
