package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Variables relevant for each page
 *
 */
public class PageSection {

    private PdfPage page;

    private Set<PdfObject> objects;

    private Collection<PdfObject> privateObjects;

    private Collection<PdfObject> sharedObjects;

    private int length;

    /**
     * Starts empty so a page skipped by assignIndices (page index 1) reports no shared indices
     * instead of null.
     */
    private Collection<Integer> sharedIndices = new LinkedList<>();

    private int startOffset;

    /**
     * Create an empty page part.
     * 
     * @param page the page
     */
    public PageSection( PdfPage page ) {
        this.page = page;
    }

    /**
     * Find the objects required for displaying this page and all their target objects.
     */
    public void collectObjects() {
        // A set, so an object reached along several paths from the page is held only once.
        objects = new HashSet<>();
        page.collectObjects( objects );
    }

    /**
     * Find the private and shared objects in the object list.
     *
     * @param allShared all shared objects
     */
    public void partitionObjects( Set<PdfObject> allShared ) {
        // Every collected object lands in exactly one of the two lists; collectObjects must have
        // run first, or objects is still null.
        privateObjects = new ArrayList<>();
        sharedObjects = new ArrayList<>();
        for( PdfObject object : objects ) {
            if( allShared.contains( object ) ) {
                sharedObjects.add( object );
            } else {
                privateObjects.add( object );
            }
        }
    }

    /**
     * Collect the indices of the shared objects of this page
     *
     * @param sharedHint index mapping
     */
    public void assignIndices( SharedHint sharedHint ) {
        if( page.getPageIndex() == 1 ) {
            // No shared indices are collected for the first page
            return;
        }
        Set<Integer> indices = new HashSet<>();
        for( PdfObject object : sharedObjects ) {
            int index = sharedHint.indexOf( object );
            if( index != -1 ) {
                indices.add( index );
            }
        }
        // Going through the set drops duplicate indices; the order follows the hash set's
        // iteration, not the order of the objects.
        sharedIndices = new ArrayList<>( indices );
    }

    public PdfPage getPage() {
        return page;
    }

    public Set<PdfObject> getObjects() {
        return objects;
    }

    public Collection<PdfObject> getPrivateObjects() {
        return privateObjects;
    }

    public Collection<PdfObject> getSharedObjects() {
        return sharedObjects;
    }

    public int getLength() {
        return length;
    }

    public void setLength( int length ) {
        this.length = length;
    }

    public Collection<Integer> getSharedIndices() {
        return sharedIndices;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset( int startOffset ) {
        this.startOffset = startOffset;
    }

    /**
     * Whether the page has the index 1.
     *
     * @return <code>true</code> if the page index is 1
     */
    public boolean isSinglePage() {
        return page.getPageIndex() == 1;
    }
}
