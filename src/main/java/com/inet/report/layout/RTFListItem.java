/*
 * Data for one list entry, linked to its own list and any nested list.
 */
package com.inet.report.layout;

/**
 * RTF List Item
 */
public
class RTFListItem {

  int listID;
  int elementLevel;
  String caption;
  int captionFontSizeTwips=240;
  RTFList containingList;
  RTFList nextLayerList;
  boolean empty=false;
  String fontName;
  int ccStyle;

}
