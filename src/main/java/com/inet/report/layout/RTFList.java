/*
 * Holds one level of a nested RTF list as a vector of items, and every item's elementLevel must
 * equal the list's level. A list built under a parent item sits one level deeper and becomes that
 * item's nextLayerList. getEmptyElement appends a placeholder item that carries this list's ID.
 */
package com.inet.report.layout;

import java.util.Vector;

/**
 * RTF List
 */
public class RTFList {
  private int counter=0;
  private Vector elements;
  int listID;
  int level;
  int type;
  RTFListItem parent;

  RTFList(RTFListItem parent, int listID,int type) {
    this.parent=parent;
    if(parent==null)
      level=0;
    else {
      // Top-level lists are level 0, so a list under a level-1 item is level 2.
      level=parent.elementLevel+1;
      parent.nextLayerList=this;
    }
    elements=new Vector();
    this.listID=listID;
    this.type=type;
  }

  /**
   * Throws instead of adding a mismatched item, and on success sets the item's containingList
   * back-pointer.
   */
  void addListElement(RTFListItem e) {
    if(e.elementLevel!=level)
      throw new RuntimeException("element level <> container level: "+e.elementLevel+':'+level);
    elements.addElement(e);
    e.containingList=this;
  }

  //---------- all about the size of the list
  int size() {
    return elements==null ? 0 : elements.size();
  }

  RTFListItem getLastElement() {
    int s;
    if((s=size()-1)>=0)
      return (RTFListItem)elements.elementAt(s);
    else
      return null;
  }

  RTFListItem elementAt(int index) {
    if(elements==null)
      throw new RuntimeException("elements is not initialized");
    if(index<0||index>=elements.size())
      throw new RuntimeException("invalid index : "+index+" size="+elements.size());
    return (RTFListItem)elements.elementAt(index);
  }

  RTFListItem getEmptyElement() {
    RTFListItem e=new RTFListItem();
    e.elementLevel=level;
    e.empty=true;
    e.listID=listID;
    addListElement(e);
    return e;
  }
}
