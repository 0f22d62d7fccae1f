package com.inet.report;

import com.inet.report.util.MemoryStream;

import java.io.Serializable;

/**
 * Each OLE-Element stands for one section-element in a ole based memory strippet.
 */
public class XLSOleElem implements Serializable {
   private static final long serialVersionUID = -3554166736528645559L;
   short type;
   int previous;
   int next;
   int dir;
   int stream_size;
   int rel_offset_1stBlock;
   int rel_offset_number_blocks;
   short name_size;
   
   static final short ROOT_TYPE = 5;
   
   // points to the startblock offset in the content of the ole-object
   static final int PPS_STARTBLOCK_OFFSET = 116;
   static final int PPS_SIZE_OFFSET       = 120;
    private static final short MAX_NAME_SIZE = 32;
   String name;
   MemoryStream data;
   
   /**
    * constructor for XlsOleElem
    * @param name_ the name of the object
    * @param data_ the content of the object
    * @param childID
    * @param type_ root or entry/directory/storage
    */
   public XLSOleElem( String name_, MemoryStream data_, int childID, short type_ ) {
      this.data = data_;
      this.type = type_;
      this.previous = -1;
      this.next = -1;
      this.dir = -1;
      this.name = name_;
      // The size counts a terminating character, e.g. "Root" gives 5; it is capped at 32, so
      // longer names are truncated in the count.
      this.name_size = (short) ( name.length()+1 );
      if( this.name_size > MAX_NAME_SIZE ) {
         this.name_size = MAX_NAME_SIZE;
      }
      
      // init stream size
      if( this.data != null ) {
         // Without data the size stays 0.
         this.stream_size = this.data.size();
      }
   }
}
