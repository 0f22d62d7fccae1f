/*
 * Represents one outline item: its level, title, target page and y position, its parent and its
 * child nodes. The parent is the outline root for level 1 and another node otherwise. The item is
 * written as an outline item dictionary. The /Prev and /Next sibling links are only found at write
 * time, by scanning the parent's list for the nearest node of equal level, so the parent's lists
 * must be complete before writing. Titles are written as UTF-16BE text with a byte order mark and
 * passed on with this object's number for escaping or encryption.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.BaseUtils;
import com.inet.report.config.font.FontUtils;
import com.inet.report.renderer.pdf.writers.WriteUtil;
import com.inet.report.util.MemoryStream;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Set;

/**
 * Describes a bookmark object.
 *
 */

public class PDFBookmarkNode extends PDFAbstractDictionary {

  /**
   * Stored as a byte, so an int level above 127 wraps to a negative value on the cast, and such a
   * node then writes nothing.
   */
  private byte level;
  private int yFrom = -1;
  private String groupNameValue;
  private PDFObject parent;
  private ArrayList<PDFBookmarkNode> childNodes;
  private PDFObject previous;
  private PDFObject next;
  /**
   * Set from the size of childNodes during writing. It stays 0 for a node without children, and
   * then no /Count entry is written.
   */
  private int childNodesCount;
  private PDFPage page;

  PDFBookmarkNode( PDFContext context, int level, PDFPage page, int y, String groupNameValue ) {
    super( context, Type.INDIRECT_FOOT );
    this.level = (byte)level;
    this.groupNameValue = groupNameValue;
    this.page = page;
    this.yFrom = y;
  }

  /**
   * Maps the node hierarchy.
   *
   * @param parent the parent outline object
   */
  public void setParent( PDFObject parent ) {
    this.parent = parent;
  }

  public PDFObject getParent( ) {
    return this.parent;
  }

  public void addChild( PDFBookmarkNode child ) {
    if( childNodes == null ) {
      childNodes = new ArrayList<>();
    }
    childNodes.add( child );
  }

  void setLevel( int level ) {
    this.level = (byte)level;
  }

  public byte getLevel() {
    return level;
  }

  public void setY( int y ) {
    this.yFrom = y;
  }

  public int getY() {
    return yFrom;
  }

  public void setName( String groupNameValue ) {
    this.groupNameValue = groupNameValue;
  }

  public String getName() {
    return groupNameValue;
  }

  @Override
  protected void writeInternal0( MemoryStream os ) {
    // Nodes below level 1 or without a parent write no entries at all.
    if( level < 1 || parent == null ) {
      return;
    } else if( level == 1 ) {
      // For level 1 the parent must be the PDFBookmark root, or the cast fails. Its flat list
      // holds nodes of every level, which is why siblings are picked by equal level.
      ArrayList<PDFBookmarkNode> nodeList = ( (PDFBookmark)parent ).getNodeList();
      if( nodeList == null || nodeList.isEmpty() ) {
        return;
      }
      identifyPreviousNext( nodeList );
    } else {
      if( parent == null ) {
        return;
      }
      // Deeper nodes search only the direct children of their parent node.
      ArrayList<PDFBookmarkNode> childNodes = ( (PDFBookmarkNode)parent ).childNodes;
      if( childNodes == null || childNodes.isEmpty() ) {
        return;
      }
      identifyPreviousNext( childNodes );
    }
    if( this.childNodes != null ) {
      childNodesCount = this.childNodes.size();
    }
    // the count of the direct children is written as negative value
    if( this.childNodesCount > 0 ) {
      os.write( Constants.OUTLINES_COUNT );
      os.writeIntAsString( -childNodesCount );
    }
    writeList( os );
  }

  /**
   * Connect to the elements on the same level to mimic the hierarchy.
   *
   * @param nodeList the nodes to search for the previous and next node
   */
  private void identifyPreviousNext( ArrayList<PDFBookmarkNode> nodeList ) {
    // If this node is missing from the list, indexOf gives -1: the backward loop does nothing and
    // the forward loop scans the whole list. Example: levels [1,2,2,1] with this node at index 0
    // leave previous null and set next to index 3.
    int myIndex = nodeList.indexOf( this );
    for( int index = myIndex - 1; index >= 0; index-- ) {
      if( nodeList.get( index ).getLevel() == level ) {
        previous = nodeList.get( index );
        break;
      }
    }
    for( int index = myIndex + 1; index < nodeList.size(); index++ ) {
      if( nodeList.get( index ).getLevel() == level ) {
        next = nodeList.get( index );
        break;
      }
    }
  }

  /**
   * Writes the elements in a predefined order. If the element has a parent we should write this field. If there are child nodes
   * the first and last child are written.
   *
   * @param os the output stream
   */
  private void writeList( MemoryStream os ) {
    if( parent != null ) {
      os.write( Constants.OUTLINES_TITLE );
      byte[] asciiBytes = null;
      boolean encoded = true;
      String groupNameValue = this.groupNameValue;
      if( encoded ) {
        try {
          // Prefixing the UTF-16BE bytes with the FE FF byte order mark marks the title as Unicode
          // text in PDF. The FontUtils bytes are used only if the JVM lacks that encoding.
          byte[] bytes = groupNameValue.getBytes( "UTF-16BE" );
          MemoryStream mos = new MemoryStream();
          mos.write( 0xFE );
          mos.write( 0xFF );
          for( int i = 0; i < bytes.length; i++ ) {
            mos.write( bytes[i] );
          }
          asciiBytes = mos.toByteArray();
        } catch( UnsupportedEncodingException e ) {
          encoded = false;
        }
      }
      if( !encoded ) {
        asciiBytes = FontUtils.getBytes( groupNameValue );
      }
      // The object number is passed along with the context, which holds any encrypter, so the
      // title can be handled per object.
      WriteUtil.writeEncryptedOrEscaped( asciiBytes, os, getObjectIDInt(), getContext() );
      os.write( Constants.OUTLINES_PARENT );
      os.write( parent.getObjectID() );
      if( previous != null ) {
        os.write( Constants.OUTLINES_PREV );
        os.write( previous.getObjectID() );
      }
      if( next != null ) {
        os.write( Constants.OUTLINES_NEXT );
        os.write( next.getObjectID() );
      }
      os.write( Constants.OUTLINES_DEST );
      page.writeReference( os );
      // The destination is an /XYZ target on the referenced page, with left 0 and top yFrom.
      os.write( FontUtils.getBytes( " /XYZ 0 " ) );
      os.writeIntAsString( yFrom );
      os.write( Constants.OUTLINES_DESTEND );
    }
    if( childNodes != null && childNodes.size() > 0 ) {
      PDFBookmarkNode first = childNodes.get( 0 );
      PDFBookmarkNode last = childNodes.get( childNodes.size() - 1 );
      // A missing first child, or one without an object ID, is only logged and /First is skipped
      // instead of failing the export. /Last below is handled the same way.
      if( first == null || first.getObjectID() == null ) {
        BaseUtils.info( "PDF Export first elem = " + first + " obj ID=" + ( first == null ? null : first.getObjectID() ) );
      } else {
        os.write( Constants.OUTLINES_FIRST );
        os.write( first.getObjectID() );
      }
      if( last == null || last.getObjectID() == null ) {
        BaseUtils.info( "PDF Export last elem = " + last + " obj ID=" + ( last == null ? null : last.getObjectID() ) );
      } else {
        os.write( Constants.OUTLINES_LAST );
        os.write( last.getObjectID() );
      }
    }
  }

  @Override
  public void findContainingObjects( Set<PDFObject> referencedObjects ) {
    // Collects the child nodes as well, so that every node reachable from this item is gathered
    // with it.
    super.findContainingObjects( referencedObjects );
    findContainingObjects( referencedObjects, childNodes );
  }
}
