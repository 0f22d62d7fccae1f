package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

/**
 * A Base Class for all PDFFunction types like PDFFunctionGradient or
 * PDFFunctionRepeat
 *
 * @see PDFFunctionGradient
 * @see PDFFunctionRepeat
 */
public abstract class PDFFunction extends PDFAbstractDictionary {

    /**
     * Creates a PDFFunction with functionType and domain values. These values
     * are written in writeInternal0() later
     *
     * @param context
     *            the associated PDF context.
     * @param functionType
     *            must be 1,2 or 3; 1=Sampled; 2=Exponential; 3=Stitching
     * @param min
     * @param max
     *            the min/max input value, usally [0;1]
     * @see #writeInternal0(MemoryStream)
     */
    protected PDFFunction( PDFContext context, int functionType, float min, float max ) {
        // Functions are indirect objects, but subclasses also embed them directly, as in Functions
        // arrays.
        super( context, Type.INDIRECT );
        this.functionType = functionType;
        domainMin = min;
        domainMax = max;
    }

    /**
     * Returns the Lower Bound of the input domain. Defines the shape of the
     * gradient.
     *
     * @return the Lower Bound of the input domain.
     */
    public float getDomainMin() {
        return domainMin;
    }

    /**
     * Returns the Upper Bound of the input domain. Defines the shape of the
     * gradient.
     *
     * @return the Upper Bound of the input domain.
     */
    public float getDomainMax() {
        return domainMax;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.inet.report.renderer.pdf.model.PDFAbstractDictionary#writeInternal0(com.inet.report.util.MemoryStream)
     */
    @Override
    protected void writeInternal0( MemoryStream out ) {
        // The subclass writes its own keys after this output, so the type and domain always come
        // first in the dictionary.
        out.writeASCII( "/FunctionType " );
        out.writeIntAsString( functionType );
        out.writeASCII( " /Domain [" );
        out.writeFloatAsString( domainMin );
        out.write( ' ' );
        out.writeFloatAsString( domainMax );
        out.writeASCII( "]\n" );
    }

    private int functionType;

    private float domainMin;

    private float domainMax;
}
