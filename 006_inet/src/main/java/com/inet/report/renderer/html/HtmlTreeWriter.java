package com.inet.report.renderer.html;

import com.inet.report.renderer.html.tree.Section2;
import com.inet.report.renderer.html.tree.SectionGroup;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.annotation.Nullable;

/**
 * Handles the management of nested sections and their group headers (repeated if a section group is displayed on
 * multiple pages).
 *
 */
public class HtmlTreeWriter
{
  private Stack<Section2> nodeStack = new Stack<Section2>();
  private List<SectionGroup> groupHeaders = new ArrayList<SectionGroup>();

  /**
   * Add a new node to the tree
   *
   * @param node new node
   */
  void pushNode( Section2 node )
  {
    nodeStack.push( node );
  }

  /**
   * Remove the next group header
   * 
   * @return the group header or null, if there is no header
   */
  @Nullable
  SectionGroup removeGroupHeader()
  {
    SectionGroup res = null;
    int groupSize = this.groupHeaders.size();
    if( groupSize != 0 )
    {
      // Takes the header from the end of the list.
      res = this.groupHeaders.remove( groupSize - 1 );
    }
    return res;
  }

  /**
   * Remove and return the last added node of the tree
   * 
   * @return the last added node of the tree or null, if there is no node
   */
  @Nullable
  Section2 popNode()
  {
    return nodeStack.isEmpty() ? null : nodeStack.pop();
  }

  /**
   * Get the last added node of the tree, without removing it
   *
   * @return the last added node of the tree or null, if there is no node
   */
  @Nullable
  Section2 peekNode()
  {
    return nodeStack.isEmpty() ? null : nodeStack.peek();
  }

  /**
   * Close the pending nodes
   *
   * @param out          the output stream to write to
   * @param styleSheet   Style of the HTML page
   * @param all          if true all nodes will be closed. If false only the repeatable nodes on top of the stack.
   */
  void closeNodes( MemoryStream out, HtmlStyleSheet styleSheet, boolean all )
  {
    // The loop would handle an empty stack as well.
    if( this.nodeStack.size() == 0 )
    {
      return;
    }
    Section2 ev = null;
    while( ( ev = popNode() ) != null )
    {
      // Pops until the first non-repeatable node (unless all is set). That node is pushed back, so
      // everything below it stays open.
      if( all || ev.isRepeatable() )
      {
        if( styleSheet != null && ev.isRendered() )
        {
          styleSheet.addGroupStyle( ev );
        }
        out.writeASCII( " </div>" );
        // Nodes pop innermost first, so inserting at the front keeps outer-to-inner order.
        // Example: stack A (outer), B (inner) gives [B] after B, then [A, B] after A.
        this.addGroupHeader( ev.getSectionGroup(), true );
      }
      else
      {
        pushNode( ev );
        break;
      }
    }
  }

  /**
   * Add a new group header
   *
   * @param group the new group for the header, the section will be created later
   * @param first true if the header must be the first in the cache and the nodes will be added in the opposite order
   */
  void addGroupHeader( SectionGroup group, boolean first )
  {
    if( first )
    {
      this.groupHeaders.add( 0, group );
    }
    else
    {
      this.groupHeaders.add( group );
    }
  }

  /**
   * Create all section for the stored group headers and write them to the stream. The created sections will be pushed
   * on the node stack.
   *
   * @param out          the output stream to write to
   * @param shown        if true the group header will be shown on the document
   */
  void writeGroupHeaders( MemoryStream out, boolean shown )
  {
    Section2 parent = peekNode();
    // Each header becomes the parent of the next, so the headers nest in list order. Each one is
    // pushed so a later closeNodes closes it.
    for( SectionGroup group : groupHeaders )
    {
      Section2 node = group.createSection( shown, parent );
      String cssClass = node.getName();
      out.writeASCII( "<div class=\"" + cssClass + "\" style=\"position:relative\">" );
      HtmlDocumentWriter.writeNewline( out );

      out.writeASCII( "<a name='" );
      out.writeUTF8( group.getName() );
      out.writeASCII( "'>" );
      out.writeASCII( "</a>" );
      HtmlDocumentWriter.writeNewline( out );
      pushNode( node );
      HtmlDocumentWriter.debugLog( "writeDelayedGroupHeaders", "open " + node.getName() + "; rewrite: " + node.isRepeatable() );
      parent = node;
    }
    // Cleared so each queued header is written only once.
    groupHeaders.clear();
  }
}
