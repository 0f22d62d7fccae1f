package com.inet.report.layout;

import java.util.Vector;

/**
 * ElementContainer for handle/store single elements
 *
 */
public class ElementContainer{

    private Vector elements;

    private int counter = 0;

    /**
     * StartX of the LayoutElement
     */
    int startX;

    /**
     * depth of the current container
     */
    int level;

    /**
     * Type of the current container
     */
    int type;

    /**
     * The parent element; its depth determines the level of this container
     */
    LayoutElement parentElement;

    /**
     * Creates a new ElementContainer
     *
     * @param parentElement Parent layoutElement for the new ElementContainer
     * @param startX X-position of every Element in the new ElementContainer
     * @param type Type of this container
     */
    ElementContainer(LayoutElement parentElement, int startX, int type){
        // Links this container to its parent element first, so the level below can be taken from
        // the parent's depth.
        this.parentElement = parentElement;
        if(parentElement == null){
            this.level = 0; // root
        }else{
            // One level below the parent element: a parent of depth 0 gives level 1, and a root
            // container is level 0.
            this.level = parentElement.depth + 1;
            // Registering here replaces any container the parent already had as its child.
            parentElement.childContainer = this;
        }
        this.elements = new Vector();
        this.startX = startX;
        this.type = type;
    }

    /**
     * Could only append if the new element depth equal the containers level
     * @param element with same depth
     */
    void addElement(LayoutElement element){
        // A container holds elements of a single depth only, so mixed depths fail at once instead
        // of being stored.
        if(element.depth != level) {
            throw new RuntimeException("element level <> container level: " + element.depth + ':' + level);
        }
        elements.addElement(element);
        // The back-reference is set only after the depth check has passed.
        element.container = this;
    }

    /**
     * Returns the size of all contained elements
     * @return Size of all contained elements
     */
    int size(){
        return elements == null ? 0 : elements.size();
    }

    /**
     * Returns the last added element or null, if there is no one.
     *
     * @return last element
     */
    LayoutElement lastElement(){
        // An empty container gives -1 here, so null is returned instead of indexing the vector.
        int size = size() - 1;
        return size >= 0 ? (LayoutElement)elements.elementAt(size) : null;
    }

    /**
     * Returns the element at the given index.
     */
    LayoutElement elementAt(int index) {
        if(elements==null){
            throw new RuntimeException("elements is not initialized");
        }
        if(index<0 || index>=elements.size()){
            throw new RuntimeException("invalid index : "+index+" size="+elements.size());
        }
        return (LayoutElement)elements.elementAt(index);
    }

    /**
     * Appends a empty element to this container
     * @return The new empty element
     */
    LayoutElement appendEmpty(){
        LayoutElement layoutElement = new LayoutElement();
        // Depth must equal the level before addElement is called, or the depth check in addElement
        // throws.
        layoutElement.depth = level;
        layoutElement.empty=true;
        layoutElement.startX = startX;
        addElement(layoutElement);
        return layoutElement;
    }

}
