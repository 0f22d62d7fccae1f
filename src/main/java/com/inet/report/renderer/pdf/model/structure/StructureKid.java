package com.inet.report.renderer.pdf.model.structure;

import com.inet.shared.utils.MemoryStream;

/**
 * An entry of the ParentTree.
 *
 */
interface StructureKid
{

    /**
     * Written as the value for one key of the parent tree.
     */
    public void writeTo( MemoryStream stream );

}
