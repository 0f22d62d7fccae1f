/*
 * Holds one page's objects and layout numbers for linearized output. collectObjects gathers every
 * object reachable from the page tree, partitionObjects splits them by the given shared set, and
 * computeSharedIndices turns the shared ones into indices from the shared object table. That order
 * is required, because each step reads the collection the previous one filled. Length and offset
 * are only stored here and are set by the code that lays out the file.
 */
package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.IndirectStreamObject;
import com.inet.report.renderer.pdf.model.PdfDocument2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * A single page of a linearized document.
 */
public class LinearPage {

    private PdfDocument2             pageTree;
    private Set<IndirectStreamObject> allObjects;
    private Collection<IndirectStreamObject> privateObjects;
    private Collection<IndirectStreamObject> sharedObjects;

    private int length;
    /**
     * Starts empty and stays empty for page number 1, which computeSharedIndices skips.
     */
    private Collection<Integer> sharedIndices = new LinkedList<>();
    private int offset;

    /**
     * @param pageTree The tree
     */
    public LinearPage(PdfDocument2 pageTree) {
        this.pageTree = pageTree;
    }

    public void collectObjects() {
        allObjects = new HashSet<>();
        pageTree.collectReferences(allObjects);
    }

    /**
     * Partition collected page objects into private and shared objects.
     * 
     * @param shared Set of all shared objects
     */
    public void partitionObjects(Set<IndirectStreamObject> shared) {
        privateObjects = new ArrayList<>();
        sharedObjects = new ArrayList<>();
        for (IndirectStreamObject obj : allObjects) {
            // Each collected object lands in exactly one of the two lists.
            if (shared.contains(obj)) {
                sharedObjects.add(obj);
            } else {
                privateObjects.add(obj);
            }
        }
    }

    /**
     * @param sharedHints shared hints table
     */
    public void computeSharedIndices(SharedObjectHints sharedHints) {
        // The first page's own private and shared objects are already numbered inside the shared
        // object table, so this page lists no shared indices.
        if (pageTree.getPageNumber() == 1) {
            return;
        }
        // The set makes each shared index appear once per page; the resulting list follows the
        // set's iteration order, not the order of sharedObjects.
        HashSet<Integer> indices = new HashSet<>();
        for (IndirectStreamObject obj : sharedObjects) {
            int index = sharedHints.getIndex(obj);
            if (index != -1) {
                indices.add(index);
            }
        }
        sharedIndices = new ArrayList<>(indices);
    }

    public PdfDocument2 getPageTree() {
        return pageTree;
    }

    public Set<IndirectStreamObject> getAllObjects() {
        return allObjects;
    }

    public Collection<IndirectStreamObject> getPrivateObjects() {
        return privateObjects;
    }

    public Collection<IndirectStreamObject> getSharedObjects() {
        return sharedObjects;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public Collection<Integer> getSharedIndices() {
        return sharedIndices;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean isSinglePage() {
        return pageTree.getPageNumber() == 1;
    }
}
