package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * wrapper for a page object
 */
public class LinearPage {

    private PdfReference source;

    /**
     * Stays null until collectObjects runs, so partitionObjects and getObjects depend on that call
     * coming first.
     */
    private Set<PdfAnnotationKind> objects;

    /** Objects of this page that are not in the shared set */
    private Collection<PdfAnnotationKind> privateObjects;

    /** Objects of this page that are in the shared set */
    private Collection<PdfAnnotationKind> sharedObjects;

    /** The length of the page in bytes */
    private int length;

    /** The indices of shared objects referenced by this page */
    private Collection<Integer> sharedIds = new LinkedList<Integer>();

    /** the offset of the page in the output PDF */
    private int offset;


    /**
     * @param source the page object this wrapper represents
     */
    public LinearPage( PdfReference source ) {
        this.source = source;
    }


    /**
     * Populate the <code>objects</code> field.
     */
    public void collectObjects() {
        // A set, so an object reached through several references of the page is counted once.
        objects = new HashSet<PdfAnnotationKind>();
        source.collectReferences( objects );
    }


    /**
     * Populate the <code>privateObjects</code> and <code>sharedObjects</code> fields.
     * <p>
     * <b>Important:</b> Call only after {@link #collectObjects()} has been called.
     *
     * @param shared the shared objects of all pages
     */
    public void partitionObjects( Set<PdfAnnotationKind> shared ) {
        privateObjects = new ArrayList<PdfAnnotationKind>();
        sharedObjects = new ArrayList<PdfAnnotationKind>();

        // Every collected object goes into exactly one of the two lists, decided by membership in
        // the shared set.
        for( PdfAnnotationKind o : objects ) {
            ( shared.contains( o ) ? sharedObjects : privateObjects ).add( o );
        }
    }


    /**
     * Sets <code>sharedIds</code>.
     * This assumes that <code>sharedObjects</code> has already been populated!
     *
     * @param sharedObjectHint the hint table that provides the indices of the shared objects
     */
    public void assignSharedIds( SharedObjectHint sharedObjectHint ) {
        // no shared ids on the first page
        if( source.getPageNumber() == 1 ) {
            // The first page keeps the empty list from the field initializer, so its hint table
            // entry records no shared references.
            return;
        }

        // The set drops duplicate indices; the resulting list follows HashSet order, not the order
        // of sharedObjects.
        Set<Integer> sharedIdSet = new HashSet<Integer>();
        for( PdfAnnotationKind o : sharedObjects ) {
            int i = sharedObjectHint.indexOf( o );
            if( i != -1 ) {
                sharedIdSet.add( i );
            }
        }

        // Replaces the initial list, so getSharedIds returns a different instance after this call.
        sharedIds = new ArrayList<Integer>( sharedIdSet );
    }


    /**
     * @return the source
     */
    public PdfReference getSource() {
        return source;
    }


    /**
     * @return the objects
     */
    public Set<PdfAnnotationKind> getObjects() {
        return objects;
    }


    /**
     * @return the privateObjects
     */
    public Collection<PdfAnnotationKind> getPrivateObjects() {
        return privateObjects;
    }


    /**
     * @return the sharedObjects
     */
    public Collection<PdfAnnotationKind> getSharedObjects() {
        return sharedObjects;
    }


    /**
     * @return the length
     */
    public int getLength() {
        return length;
    }


    /**
     * @param length the length to set
     */
    public void setLength( int length ) {
        this.length = length;
    }


    /**
     * @return the sharedIds
     */
    public Collection<Integer> getSharedIds() {
        return sharedIds;
    }


    /**
     * @return the offset
     */
    public int getOffset() {
        return offset;
    }


    /**
     * @param offset the offset to set
     */
    public void setOffset( int offset ) {
        this.offset = offset;
    }


    /**
     * @return if the wrapped page has the page number 1
     */
    public boolean isSingle() {
        // Same test assignSharedIds uses to skip shared ids.
        return source.getPageNumber() == 1;
    }

}
