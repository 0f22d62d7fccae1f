package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

/**
 * This interface class contains the main method for adding annotations to primary object
 */
public interface IAnnotation 
{
    /**
     * Writes a reference to this object to the specified stream.
     *
     * @param out {@link MemoryStream} the stream to write with
     */
    void writeReference(MemoryStream out);

}
