package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * An interface class used for writing objects to a file.
 */
public interface Writable
{
    /**
     * Writes this element to a stream.
     * @param stream the array to write the data to.
     */
    public abstract void writeTo( @Nonnull MemoryStream stream );

}
