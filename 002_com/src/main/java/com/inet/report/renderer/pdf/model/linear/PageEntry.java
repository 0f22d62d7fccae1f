package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * A page of the document.
 */
public class PageEntry {

    private PdfPage page;
    /**
     * Filled by loadObjects; partitionObjects and getObjects see null until it has run.
     */
    private Set<PdfObject> objects;
    private Collection<PdfObject> privateObjects;
    private Collection<PdfObject> sharedObjects;
    private int length;
    /**
     * Starts empty, so the first page, which collectSharedPageIndices skips, reports zero shared
     * indices rather than null.
     */
    private Collection<Integer> sharedPageIndices = new LinkedList<Integer>();
    private int offset;

    /**
     * Create a new PageEntry
     *
     * @param page
     *            the corresponding PdfPage
     */
    public PageEntry( PdfPage page ) {
        this.page = page;
    }

    /**
     * Inspect the page object to collect all referenced objects.
     */
    public void loadObjects() {
        // A fresh set on every call, so loading twice does not accumulate objects, and an object
        // referenced several times is held once.
        objects = new HashSet<PdfObject>();
        page.collectReferences( objects );
    }

    /**
     * Divide the objects of the page into shared and private objects.
     *
     * @param firstPageObjects
     *            objects that are counted as shared objects.
     */
    public void partitionObjects( Set<PdfObject> firstPageObjects ) {
        // Requires loadObjects to have run first. The order of both lists follows the set's
        // iteration order.
        privateObjects = new ArrayList<PdfObject>();
        sharedObjects = new ArrayList<PdfObject>();
        for( PdfObject object : objects ) {
            // Membership in the first page's set is the only test. An object used by several later
            // pages but not by the first page counts as private.
            if( firstPageObjects.contains( object ) ) {
                sharedObjects.add( object );
            } else {
                privateObjects.add( object );
            }
        }
    }

    /**
     * Calculate the indices of the shared objects of this page in the shared object hint table.
     * Does nothing for the first page.
     *
     * @param hints
     *            Table containing the indices of shared objects.
     */
    public void collectSharedPageIndices( SharedObjectHints hints ) {
        // The first page keeps the empty default list.
        if( page.getPageNumber() == 1 ) {
            return;
        }
        // A set so that objects mapping to the same index list that index once. The resulting list
        // order is the set's, not the order of sharedObjects.
        HashSet<Integer> ids = new HashSet<Integer>();
        for( PdfObject object : sharedObjects ) {
            int id = hints.indexOf( object );
            if( id != -1 ) {
                ids.add( id );
            }
        }
        sharedPageIndices = new ArrayList<Integer>( ids );
    }

    /**
     * Get the corresponding PdfPage.
     *
     * @return The page.
     */
    public PdfPage getPage() {
        return page;
    }

    /**
     * Get all the objects referenced by the PdfPage
     *
     * @return The set of objects
     */
    public Set<PdfObject> getObjects() {
        return objects;
    }

    /**
     * Get the private objects of this page.
     *
     * @return private objects.
     */
    public Collection<PdfObject> getPrivateObjects() {
        return privateObjects;
    }

    /**
     * Get the shared objects of this page.
     *
     * @return Shared objects.
     */
    public Collection<PdfObject> getSharedObjects() {
        return sharedObjects;
    }

    /**
     * Length of the page's data.
     *
     * @return The length of the page's data
     */
    public int getLength() {
        return length;
    }

    /**
     * Set the length of the page's data.
     *
     * @param length
     *            The length of the page's data.
     */
    public void setLength( int length ) {
        this.length = length;
    }

    /**
     * Get the indices of the shared objects of this page in the shared object hint table.
     *
     * @return The list of indices.
     */
    public Collection<Integer> getSharedPageIndices() {
        return sharedPageIndices;
    }

    /**
     * Offset of the data of the page in the linearized document.
     *
     * @return The offset
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Offset of the data of the page in the linearized document.
     *
     * @param offset
     *            The offset
     */
    public void setOffset( int offset ) {
        this.offset = offset;
    }

    /**
     * Is this the first page of the document?
     *
     * @return <code>true</code> if the page comes first in the document
     *         <code>false</code> otherwise.
     */
    public boolean isFirstPage() {
        return page.getPageNumber() == 1;
    }
}
