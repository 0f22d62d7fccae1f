package com.inet.report.layout;

import java.util.Vector;

/**
 * Container for the elements of one level.
 */
public class ElementContainer {

    TextStyle parent; //parent element
    int level; //nesting level
    int index; //passed to new elements
    int type;
    private Vector elements;
    private int modCount = 0;

    /**
     * element container
     *
     * @param parent parent element
     * @param index  index for new elements
     * @param type   type of the container
     */
    ElementContainer(TextStyle parent, int index, int type) {
        this.parent = parent;
        if (parent == null) {//root element
            level = 0;
        } else {
            // A child container sits one level below its parent, and the parent's rightBorder
            // points back to this container.
            level = parent.height + 1;
            parent.rightBorder = this;
        }
        this.elements = new Vector();
        this.index = index;
        this.type = type;
    }

    /*=======================================
     * methods for elements
     /*======================================*/

    /**
     * add element to this container
     *
     * @param e - element
     */
    void addElement(TextStyle e) {
        // Elements must have the same level as their container, so a mismatch fails here before
        // the element is stored or linked.
        if (e.height != this.level) {
            throw new RuntimeException("element level <> container level: " + e.height + ':' + this.level);
        }
        this.elements.addElement(e);
        // The back link is set only after a successful add, so a rejected element keeps its old
        // leftBorder.
        e.leftBorder = this;
    }

    /**
     * get number of elements in this container
     *
     * @return size
     */
    int size() {
        // The null check keeps size() at 0 instead of throwing if elements is ever unset.
        return this.elements == null ? 0 : elements.size();
    }

    /**
     * get last element of this container
     *
     * @return last element or <code>null</code> if size()==0
     */
    TextStyle getLastElement() {
        int i = size() - 1;
        return i >= 0 ? (TextStyle) elements.elementAt(i) : null;
    }

    /**
     * get element from container
     *
     * @param index - element index
     * @return the element
     */
    TextStyle getElement(int index) {
        if (elements == null) {
            throw new RuntimeException("elements is not initialized");
        }
        if (index < 0 || index >= elements.size()) {
            throw new RuntimeException("invalid index : " + index + " size=" + elements.size());
        }
        return (TextStyle) this.elements.elementAt(index);
    }

    /**
     * add new element with underline
     *
     * @return new element
     */
    TextStyle addNewElement() {
        TextStyle e = new TextStyle();
        e.height = this.level;
        e.underline = true;
        // New elements get this container's index in their width field, so siblings created here
        // share one value.
        e.width = index;
        addElement(e);
        return e;
    }
}
