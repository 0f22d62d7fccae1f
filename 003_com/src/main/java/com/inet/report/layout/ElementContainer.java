/*
 * Groups Element2 nodes of one nesting level into an ordered list and links that list into a tree.
 * The constructor sets the level to 0 when there is no parent, and to the parent's level plus one
 * otherwise, and stores itself as the parent's child. Elements added later must carry that same
 * level, and each one then records this container as its owner.
 */
package com.inet.report.layout;

import java.util.Vector;

public class ElementContainer {
    
    private Vector elements;
    private int counter=0;
    int sourceIndex;
    int level;
    int type;
    Element2 parent;

    ElementContainer(Element2 parent,int index,int type) {
        this.parent=parent;
        if (parent==null) {
            level=0;
        }else {
            level=parent.level+1;
            parent.child=this;
        }
        elements=new Vector();
        sourceIndex=index;
        this.type=type;
    }
    
    void addElement(Element2 element) {
        // A mismatch is rejected, not adjusted, so callers must set element.level first, as
        // addNewElement does.
        if (element.level!=level) {
            throw new RuntimeException("element level <> container level: "+element.level+':'+level);
        }
        elements.addElement(element);
        element.owner=this;
    }
    
    int size() {
        return ( elements==null?0:elements.size());
    }
    
    Element2 lastElement() {
        // An empty list gives -1 here, so the method returns null instead of throwing.
        int s=size()-1;
        if (s>=0) {
            return (Element2)elements.elementAt(s);
        }else {
            return null;
        }
    }

    Element2 elementAt(int i) {
        if (elements==null) {
            throw new RuntimeException("elements is not initialized");
        }
        if (i>=0 && i<elements.size()) {
            return (Element2)elements.elementAt(i);
        }else {
            throw new RuntimeException("invalid index : "+i+" size="+elements.size());
        }
    }
    
    /**
     * Creates an empty element on this container's level and adds it.
     */
    Element2 addNewElement() {
        Element2 e=new Element2();
        e.level=level;
        e.empty=true;
        e.sourceIndex=sourceIndex;
        addElement(e);
        return e;
    }
    
}
