/*
 * Groups ParagraphProperties2 children of one nesting level and links them both ways: the
 * constructor hooks the container to its parent paragraph through borderBottom, and addChild hooks
 * each child back through borderTop. The level is 0 without a parent and otherwise the parent's
 * rightIndent plus one, and only children whose rightIndent equals that level are accepted.
 */
package com.inet.report.layout;

import java.util.Vector;

/**
 * Holds the paragraphs of one nesting level. A container with a parent paragraph
 * is one level deeper than its parent.
 *
 *@see ParagraphProperties2
 */
public final class ElementContainer
{
    private Vector children;

    int offset;
    int level;

    int index;

    ParagraphProperties2 parent;

    ElementContainer( ParagraphProperties2 parent, int offset, int index )
    {
        this.parent = parent;
        if( parent == null )
        {
            level = 0;
        }
        else
        {
            // A parent at level 2 gives a container at level 3.
            level = parent.rightIndent + 1;
            parent.borderBottom = this;
        }
        this.children = new Vector();
        this.offset = offset;
        this.index = index;
    }

    final void addChild( ParagraphProperties2 element )
    {
        if( element.rightIndent != level )
        {
            // A child of another level is refused before it is stored, so all children share one
            // level.
            throw new RuntimeException( "element level <> container level: " + element.rightIndent + ':' + level );
        }
        children.addElement( element );
        element.borderTop = this;
    }

    final int getChildCount()
    {
        if( children == null )
        {
            return 0;
        }
        else
        {
            return children.size();
        }
    }

    final ParagraphProperties2 getLastChild()
    {
        // An empty container gives -1 here and so returns null.
        int s = getChildCount() - 1;
        if( s >= 0 )
        {
            return (ParagraphProperties2) children.elementAt( s );
        }
        return null;
    }

    final ParagraphProperties2 getChild( int index )
    {
        if( children == null )
        {
            throw new RuntimeException( "elements is not initialized" );
        }
        if( index >= 0 && index < children.size() )
        {
            return (ParagraphProperties2) children.elementAt( index );
        }
        throw new RuntimeException( "invalid index : " + index + " size=" + children.size() );
    }

    final ParagraphProperties2 addNewChild()
    {
        // A new child takes the container's level and offset and has keepTogether set, so
        // addChild's level check always passes for it.
        ParagraphProperties2 newChild = new ParagraphProperties2();
        newChild.rightIndent = level;
        newChild.keepTogether = true;
        newChild.leftIndent = offset;
        addChild( newChild );
        return newChild;
    }
}
