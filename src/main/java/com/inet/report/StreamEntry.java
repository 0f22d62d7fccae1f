package com.inet.report;

import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;

/**
 * Defines a OLE2 stream entry<br>
 * <p/>
 * Stores either an OLE2 directory entry or a real stream entry in a stream.
 */
public class StreamEntry implements Serializable
{
  /**
   * Name of entry
   */
  String name;
  /**
   *Description of stream entry type
   */
  short type;
  /**
   * Length of entry name (in characters), at most 32
   */
  short nameLength;
  /**
   * Initialized with -1
   */
  int blipOffset;
  /**
   * Initialized with -1
   */
  int ownerIndex;
  /**
   * Initialized with -1
   */
  int parentIndex;
  int startOffset;
  int endOffset;
  /**
   * Size of this stream data
   */
  int dataSize;
  /**
   * Pointer to the stream to store the data of this entry
   */
  MemoryStream data;
  
  public StreamEntry (String name,MemoryStream data,int indexCount,short type)
  {
    this.data=data;
    this.type=type;
    blipOffset=-1;
    ownerIndex=-1;
    parentIndex=-1;
    this.name=name;
    // Counts the terminating character, so "Workbook" gives 9. The cap is applied only to this
    // count, not to the name.
    nameLength=(short)(name.length()+1);
    if (nameLength>32)
      nameLength=32;
    if (data !=null)
      dataSize=data.size();
  }
}
