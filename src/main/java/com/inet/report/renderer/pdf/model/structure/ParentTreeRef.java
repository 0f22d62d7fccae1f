package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.util.MemoryStream;

/**
 * An entry of the parent tree.
 */
interface ParentTreeRef {

    /**
     * Writes the reference of this entry.
     *
     * @param stream the stream to write to
     */
    void writeRef( MemoryStream stream );

    /**
     * @return the index of this entry in the parent tree
     */
    int getParentIndex();
}
