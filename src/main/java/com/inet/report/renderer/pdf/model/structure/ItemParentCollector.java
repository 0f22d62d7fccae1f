package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.renderer.pdf.model.PDFPage;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.List;

/**
 * Class generates a array of StructElem objects.
 *
 * It writes IDs of StructElem objects in the format: "[ID1 ID2 ID3 ...]"
 */
public class ItemParentCollector extends PDFObject implements ParentTreeRef {

    /**
     * Index in ParentTree
     */
    private int index;

    /**
     * Order is the MCID order: entry n is the structure element that owns marked content n on the
     * page.
     */
    private List<NodeContainer> itemParentList = new ArrayList<>();

    /**
     * The page argument is not kept; the index must be the position this collector takes in the
     * parent tree.
     */
    public ItemParentCollector( PDFContext context, PDFPage page, int index ) {
        super( context, Type.INDIRECT );
        this.index = index;
    }

    @Override
    protected void writeInternal( MemoryStream stream ) {
        // An empty collector still writes a valid empty array "[]".
        stream.write( '[' );
        for( PDFObject structElem : itemParentList ) {
            // No separator is written here, so getObjectID() must supply its own spacing between
            // references.
            stream.write( structElem.getObjectID() );
        }
        stream.write( ']' );
    }

    /**
     *
     * @return  the number of elements in this parent collector
     */
    public int size() {
        // Equals the next free MCID on the page, since startMarkedContent uses it before adding.
        return itemParentList.size();
    }

    void add( NodeContainer structElem ) {
        itemParentList.add( structElem );
    }

    @Override
    public int getParentIndex() {
        return index;
    }

    @Override
    public void writeRef( MemoryStream stream ) {
        // Refers to this collector as an indirect object, not to its array contents.
        stream.write( getObjectID() );
    }
}
