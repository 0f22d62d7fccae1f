package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.renderer.pdf.model.PDFAbstractDictionary;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.renderer.pdf.model.PDFPage;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates the number tree of the parent tree in the format
 * <code>
 * <<
 *  /Nums[ 0 58 0 R 1 60 0 R 2 62 0 R 3 64 0 R
 *   4 66 0 R ...]
 * >>
 * </code>
 *  with 4 entries per row.
 */
public class ParentTree extends PDFAbstractDictionary {

    /**
     * the number of entries per row
     */
    private static final int PRINT_COUNT = 4;

    /**
     * the entries of the parent tree. The index of an entry is written as StructParents of the page
     * or StructParent of an object to connect it with the structure.
     */
    private List<ParentTreeRef> topLevelObjRefs = new ArrayList<>();

    /**
     * Null between pages until the first marked content on the page.
     */
    private ItemParentCollector currentPageItemCollector;

    public ParentTree( PDFContext context ) {
        // Written with the trailing objects, after all pages have added their entries.
        super( context, PDFObject.Type.INDIRECT_FOOT );
    }

    @Override
    protected void writeInternal0( MemoryStream stream ) {
        stream.writeASCII( "/Nums[" );

        int counter = 0;
        // The loop index is the key, so every entry's getParentIndex must equal its list position.
        for( int i = 0; i < topLevelObjRefs.size(); i++ ) {
            // Line break every 4 entries only for readability; the output is the same number tree.
            if( counter == PRINT_COUNT ) {
                counter = 0;
                stream.write( '\n' );
            }
            stream.write( ' ' );
            stream.writeIntAsString( i );
            stream.write( ' ' );
            ParentTreeRef ref = topLevelObjRefs.get( i );
            ref.writeRef( stream );
            counter++;
        }
        stream.write( ']' );
    }

    public ItemParentCollector getPageParents( PDFPage page ) {
        if( currentPageItemCollector == null ) {
            // The index is taken before the add, so it equals the collector's position in the
            // list.
            currentPageItemCollector = new ItemParentCollector( getContext(), page, topLevelObjRefs.size() );
            topLevelObjRefs.add( currentPageItemCollector );
            page.setStructureParentIndex( currentPageItemCollector.getParentIndex() );
        }
        return currentPageItemCollector;
    }

    /**
     * Create an indexed link to a non marked element, e.g. an annotation.
     *
     * @param structElem related structure element
     * @return the new entry
     */
    public ObjParent addObjRef( NodeContainer structElem ) {
        // With 5 entries already present, the new entry gets key 5.
        ObjParent objParent = new ObjParent( structElem, topLevelObjRefs.size() );
        topLevelObjRefs.add( objParent );
        return objParent;
    }

    /**
     * The mcid is unique only on each page
     */
    public void clearPageItemCollector() {
        // The next getPageParents call then creates a new collector for the new page.
        currentPageItemCollector = null;
    }
}
