package com.inet.report.renderer.pdf.model;

import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.Set;

/**
 * A tree of outline entries. Children are in "items".
 */
public class Outline extends DictionaryObject {

    private final byte level = 0;

    private final ArrayList<OutlineItem> items = new ArrayList<OutlineItem>();

    public Outline( PdfDocument document, ObjectId root ) {
        super( document, ObjectKind.INDIRECT_FOOT );
        root.setOutlines( this );
    }

    @Override
    protected void writeContent( MemoryStream ms ) {
        // An empty outline writes no /Count, /First or /Last entries.
        if( isEmpty() ) {
            return;
        }
        ms.write( PdfConstants.OutlinesCount );
        // The count covers items of every level, because items holds all nodes added, not only
        // top-level ones.
        ms.writeIntAsString( count() );
        ms.write( PdfConstants.FirstKey );
        // Through addItem(int, ...) the first item is always level 1, since deeper items are
        // dropped while the list is empty.
        ms.write( items.get( 0 ).getIndirectBytes() );
        ms.write( PdfConstants.LastKey );
        int last = count() - 1;
        while( last > 0 && items.get( last ).getLevel() > 1 ) {
            last--;
        }
        ms.write( items.get( last ).getIndirectBytes() );
    }

    /**
     * Adds a new OutlineItem and sets the Parent of the new Item
     * 
     * @param node - the level of the node (1 = top level)
     * @param nodeName - node title
     * @param page - the page number
     * @param offset - offset
     */
    public void addItem( int node, String nodeName, PdfPage page, int offset ) {
        // Level 0, negative levels and a null page are ignored; negative levels are logged only in
        // debug mode.
        if( node == 0 ) {
            return;
        } else if( node < 0 ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "PDF export: node " + node );
            }
            return;
        } else if( page == null ) {
            return;
        }

        OutlineItem newItem = new OutlineItem( getDocument(), node, page, offset, nodeName );
        if( node == 1 ) {
            newItem.setParent( this );
        } else {
            // A child level before any item has nowhere to attach and is dropped.
            if( isEmpty() ) {
                return;
            }
            OutlineItem lastItem = items.get( this.count() - 1 );
            // Walks up the parents until one has a level below the new node. Example: last
            // item at level 3, new node at level 2: two steps up reach the level-1 node, which
            // becomes the parent.
            while( node <= lastItem.getLevel() ) {
                lastItem = (OutlineItem)lastItem.getParent();
            }
            newItem.setParent( lastItem );
            if( lastItem != null ) {
                lastItem.addChild( newItem );
            }
        }
        addItem( newItem );
    }

    /**
     * add a OutlineItem to array
     * 
     * @param newItem - OutlineItem which should added
     */
    protected void addItem( OutlineItem newItem ) {
        if( newItem == null ) {
            return;
        }
        items.add( newItem );
    }

    /**
     * @return list of all items which are actually in List
     */
    public ArrayList<OutlineItem> getItems() {
        return items;
    }

    /**
     * @return count of items
     */
    public int count() {
        return items.size();
    }

    /**
     * @return true if List is empty; otherwise return false;
     */
    public boolean isEmpty() {
        return count() == 0;
    }

    @Override
    public void collectReferences( Set<PdfObject> collector ) {
        super.collectReferences( collector );
        collectCollectionReferences( collector, items );
    }
}
