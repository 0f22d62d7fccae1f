package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.renderer.pdf.model.PDFPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * 
 * (g) Page included objects: list of objects in a page (including trailer, catalog, all pages).
 * 
 */
public class LinearPage
{
    /** the real page */
    private PDFPage pdfPage;

    /**
     * Null until findContainingObjects has run; the other computations read it.
     */
    private Set<PDFObject> allObjects;

    private Collection<PDFObject> privateObjects;

    private Collection<PDFObject> sharedObjects;

    private int length;

    /**
     * Stays empty for the first page, because computeSharedIndices returns early there.
     */
    private Collection<Integer> sharedObjectIndices = new LinkedList<Integer>();

    private int objectCount;

    /**
     * Creates a new instance.
     * 
     * @param page the page
     */
    public LinearPage( PDFPage page )
    {
        this.pdfPage = page;
    }

    /**
     * dump all objects
     */
    public void dump()
    {
        System.out.println( "PDFLinearizer.page " + pdfPage.getPageNumber() + //
                " ___\n" + "Objects:" + allObjects + "\n" + "Shared:" + sharedObjects + "\n" + "Private:" + privateObjects );
    }

    /**
     * Find and store corresponding objects
     */
    public void findContainingObjects()
    {
        allObjects = new HashSet<PDFObject>();
        pdfPage.findContainingObjects( allObjects );
    }

    /**
     * Find shared an private objects
     * 
     * @param sharedObjects
     */
    public void computeSharedAndPrivateObjects( Set<PDFObject> sharedObjects )
    {
        privateObjects = new ArrayList<PDFObject>();
        this.sharedObjects = new ArrayList<PDFObject>();
        // Each object of the page goes into exactly one of the two lists, depending on whether the
        // given set contains it.
        for( PDFObject obj : allObjects )
        {
            ( sharedObjects.contains( obj ) ? this.sharedObjects : privateObjects ).add( obj );
        }
    }

    /**
     * Compute the shared indeces
     * 
     * @param sharedObjectHintTable
     */
    public void computeSharedIndices( SharedObjectHintTable sharedObjectHintTable )
    {
        // The first page lists no shared groups, so its index list stays empty.
        if( pdfPage.getPageNumber() == 1 )
            return;

        // The set merges duplicate group indices, but its iteration order is not sorted.
        Set<Integer> set = new HashSet<Integer>();

        for( PDFObject obj : sharedObjects )
        {
            // The hint table must know every shared object, because the lookup unboxes a map
            // value.
            int idx = sharedObjectHintTable.indexOfSharedGroup( obj );
            if( idx != -1 )
                set.add( idx );
        }

        sharedObjectIndices = new ArrayList<Integer>( set );
    }

    /**
     * Get the page
     * 
     * @return the page
     */
    public PDFPage getPdfPage()
    {
        return pdfPage;
    }

    /**
     * @return all objects of page.
     */
    public Set<PDFObject> getAllObjects()
    {
        return allObjects;
    }

    /**
     * 
     * @return private objects
     */
    public Collection<PDFObject> getPrivateObjects()
    {
        return privateObjects;
    }

    /**
     * 
     * 
     * @return shared objetcts
     */
    public Collection<PDFObject> getSharedObjects()
    {
        return sharedObjects;
    }

    /**
     * 
     * 
     * @return length
     */
    public int getLength()
    {
        return length;
    }

    /**
     * Set the length
     * 
     * @param length the length
     */
    public void setLength( int length )
    {
        this.length = length;
    }

    /**
     * @return the indices
     */
    public Collection<Integer> getSharedObjectIndices()
    {
        return sharedObjectIndices;
    }

    /**
     * 
     * @return the object cout
     */
    public int getObjectCount()
    {
        return objectCount;
    }

    /**
     * Store the object count
     * 
     * @param objectCount the object count
     */
    public void setObjectCount( int objectCount )
    {
        this.objectCount = objectCount;
    }

    /**
     * 
     * 
     * @return true iff it is the first page
     */
    public boolean isFirstPage()
    {
        return pdfPage.getPageNumber() == 1;
    }
}
