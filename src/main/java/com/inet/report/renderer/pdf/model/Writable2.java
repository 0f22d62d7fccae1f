package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * An interface for objects that can write themselves to a stream.
 */
public interface Writable2 {
    /**
     * Write this object to the given stream.
     *
     * @param stream the stream this object is written to.
     */
    public abstract void writeTo( MemoryStream stream );
}
