/*
 * Holds one parent-tree entry that points to the structure element owning a non-marked object such
 * as an annotation; index is the entry's position in the parent tree.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.util.MemoryStream;

/**
 * Class represent object items of ParentTree table
 */
public class ObjParent implements ParentTreeRef {

    private NodeContainer parentTreeElem;

    /**
     * Index in parent table
     */
    private int index;

    ObjParent( NodeContainer parentTreeElem, int index ) {
        this.index = index;
        this.parentTreeElem = parentTreeElem;
    }

    @Override
    public void writeRef( MemoryStream stream ) {
        stream.write( parentTreeElem.getObjectID() );
    }

    @Override
    public int getParentIndex() {
        return index;
    }
}
