package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.util.MemoryStream;

import java.io.Serializable;

/**
 * Segment of a text.
 */
class TextSegment implements Serializable {

  /**
   * Sizes in descending order, from 32768 down to 128.
   */
  final static int[] SIZE_STEPS = new int[]{ 32768, 16384, 8192, 2048, 512, 256, 128 };

  /** the parent segment */
  private TextSegment parent;

  /** the stream of this segment */
  private MemoryStream stream;

  /** The start index of this field */
  private int startIndex;

  /** The end index of this field */
  private int endIndex;

  /** The raw value of this field */
  private String value;

  /** width of this field */
  private int width;

  /** height of this field */
  private int height;

  /** the list of this segment */
  private ObjectList list;

  /** section for the field segments */
  private Section section;

  /** the enabled flag of this segment */
  private boolean enabled;

  /**
   * @param parent the parent to set
   */
  void setParent(TextSegment parent) {
    this.parent = parent;
  }

  /**
   * @return the parent
   */
  TextSegment getParent() {
    return parent;
  }

  /**
   * @param stream the stream to set
   */
  void setStream(MemoryStream stream) {
    this.stream = stream;
  }

  /**
   * @return the stream
   */
  MemoryStream getStream() {
    return stream;
  }

  /**
   * @param startIndex the startIndex to set
   */
  void setStartIndex(int startIndex) {
    this.startIndex = startIndex;
  }

  /**
   * @return the startIndex
   */
  int getStartIndex() {
    return startIndex;
  }

  /**
   * @param endIndex the endIndex to set
   */
  void setEndIndex(int endIndex) {
    this.endIndex = endIndex;
  }

  /**
   * @return the endIndex
   */
  int getEndIndex() {
    return endIndex;
  }

  /**
   * @param value the value to set
   */
  void setValue(String value) {
    this.value = value;
  }

  /**
   * @return the value
   */
  String getValue() {
    return value;
  }

  /**
   * @param width the width to set
   */
  void setWidth(int width) {
    this.width = width;
  }

  /**
   * @return the width
   */
  int getWidth() {
    return width;
  }

  /**
   * @param height the height to set
   */
  void setHeight(int height) {
    this.height = height;
  }

  /**
   * @return the height
   */
  int getHeight() {
    return height;
  }

  /**
   * @param list the list to set
   */
  void setList(ObjectList list) {
    this.list = list;
  }

  /**
   * @return the list
   */
  ObjectList getList() {
    return list;
  }

  /**
   * @param section the section to set
   */
  void setSection(Section section) {
    this.section = section;
  }

  /**
   * @return the section
   */
  Section getSection() {
    return section;
  }

  /**
   * @param enabled the enabled to set
   */
  void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * @return the enabled
   */
  boolean isEnabled() {
    return enabled;
  }

  /**
   * Extend or shorten the text of this field. An extended field is filled with spaces
   * 
   * @param newLength The length of the new field.
   */
  void setLength(int newLength) {
    // A null value counts as length 0. When newLength equals the current length, nothing changes.
    // A null value with newLength 0 stays null. A negative newLength with a non-null value makes
    // substring throw StringIndexOutOfBoundsException.
    int len = value != null ? value.length() : 0;
    // Longer lengths pad with spaces, e.g. "ab" set to 5 becomes "ab" followed by three spaces.
    if( newLength > len ) {
      StringBuilder sb;
      if( value != null ) {
        sb = new StringBuilder( value );
      } else {
        sb = new StringBuilder();
      }
      for( int i = 0; i < newLength - len; i++ ) {
        sb.append( ' ' );
      }
      value = sb.toString();
    } else if( newLength < len ) {
      // Shorter lengths cut from the end, e.g. "abcdef" set to 3 becomes "abc".
      value = value.substring( 0, newLength );
    }
  }
}
