package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Allows simple writing of the data without the need to create an custom {@link PDFAbstractStream}
 */
public interface PDFWritableDirect {
    
    /**
     * Writes data to the {@link MemoryStream}. The dictionary with "/Length" is automatically written.
     * If you use some kind of compression, please make sure you use the same compression as specified by {@link PDFAbstractStream#isCompression()}.
     * Also, there must not be a new line between "stream" and the content.
     * Do not forget to close the stream after writing the data with "endstream".
     * 
     * @param stream the stream to write to
     */
    void writeDirect( @Nonnull MemoryStream stream );

}
