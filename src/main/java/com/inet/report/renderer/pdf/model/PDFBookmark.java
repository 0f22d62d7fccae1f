package com.inet.report.renderer.pdf.model;

import com.inet.report.BaseUtils;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.Set;

/**
 * The relationship between the document objects and the contents of the document outline is shown. The outline entries are
 * children of an outline object.
 *
 */
public class PDFBookmark extends PDFAbstractDictionary {

  /**
   * The root always has level 0, below every node, which starts at 1.
   */
  private final byte level = 0;
  private final ArrayList<PDFBookmarkNode> bookmarkNodes = new ArrayList<>();

  public PDFBookmark( PDFContext context, PDFCatalog catalog ) {
    // Creating the root registers it as the catalog's outline object.
    super( context, Type.INDIRECT_FOOT );
    catalog.setOutlineObject( this );
  }

  public byte getLevel() {
    return level;
  }

  /**
   * Levels of 0 or below and a null page are ignored. A level above 1 is dropped while no node
   * exists yet.
   */
  public void addNode( int level, String groupNameValue, PDFPage page, int y ) {
    if( level == 0 )
    {
      return;
    } else if( level < 0 ) {
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( "PDF export: node " + level );
      }
      return;
    } else if( page == null )
    {
      return;
    }
    PDFBookmarkNode node = new PDFBookmarkNode( getContext(), level, page, y, groupNameValue );
    if( level == 1 ) {
      node.setParent( this );
    } else {
      if( isEmpty() ) {
        return;
      }

      // walk up from the last node until a node with a lower level is found
      PDFBookmarkNode lastNode = bookmarkNodes.get( getNodesCount() - 1 );
      // Step up while the current node's own level is not below the new level. Example: last node at level 3, new level 2:
      // two steps up reach the level-1 node, which becomes the parent.
      while( level <= lastNode.getLevel() ) {
        lastNode = (PDFBookmarkNode)lastNode.getParent();
      }
      node.setParent( lastNode );
      if( lastNode != null ) {
        lastNode.addChild( node );
      }
    }
    // Nodes of every depth go into this flat list in creation order.
    addNode( node );
  }

  protected void addNode( PDFBookmarkNode node ) {
    if( node == null ) {
      return;
    } else {
      bookmarkNodes.add( node );
    }
  }

  public ArrayList<PDFBookmarkNode> getNodeList() {
    return this.bookmarkNodes;
  }

  public int getNodesCount() {
    return bookmarkNodes.size();
  }

  public boolean isEmpty() {
    return getNodesCount() == 0;
  }

  @Override
  protected void writeInternal0( MemoryStream os ) {
    if( isEmpty() ) {
      return;
    }
    os.write( Constants.OUTLINES_BEG );
    // The count is the total of nodes at all depths; first and last are the first and last top-level nodes of the flat list.
    os.writeIntAsString( getNodesCount() );
    os.write( Constants.OUTLINES_FIRST );
    os.write( bookmarkNodes.get( 0 ).getObjectID() );
    os.write( Constants.OUTLINES_LAST );
    int last = getNodesCount() - 1;
    while( bookmarkNodes.get( last ).getLevel() != 1 ) {
      last--;
    }
    os.write( bookmarkNodes.get( last ).getObjectID() );
  }

  @Override
  public void findContainingObjects( Set<PDFObject> referencedObjects ) {
    super.findContainingObjects( referencedObjects );
    findContainingObjects( referencedObjects, bookmarkNodes );
  }
}
