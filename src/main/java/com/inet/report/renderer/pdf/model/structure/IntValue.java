/*
 * Writes an integer as decimal text; the builder adds one as a kid to record a marked-content id.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.shared.utils.MemoryStream;

public class IntValue implements PdfWritable
{
    private int value;

    public IntValue( int value )
    {
        this.value = value;
    }

    public void writeTo( MemoryStream stream )
    {
        stream.writeIntAsString( value );

    }
}
