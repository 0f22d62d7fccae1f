package com.inet.report.renderer.pdf.model;

import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.Set;

/**
 * Root bookmark of the pdf document.
 */
public class OutlineRoot extends PdfContentObject
{
    private final byte level = 0;

    private final ArrayList<OutlineItem> items = new ArrayList<>();

    /**
     * @param document not null
     * @param root set us as outlines of this catalog.
     */
    public OutlineRoot( PdfDocument document, DocumentCatalog root )
    {
        super( document, ObjectType.INDIRECT_FOOT );
        root.setOutlines( this );
    }

    /**
     * Add a new bookmark to the document.
     * @param level min value 1 ,if under 1 method return without action
     * @param title not null
     * @param destRec the destination page, if null nothing is added
     * @param destPage vertical position on the destination page
     */
    public void addOutlineItem( int level, String title, PdfReference destRec, int destPage )
    {
        // Level 0 is the root's own level and is ignored silently. Negative levels are logged, and
        // only in debug mode.
        if( level == 0 )
        {
            return;
        }
        if( level < 0 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "PDF export: node " + level ); //$NON-NLS-1$
            }
            return;
        }
        // Items without a destination are dropped, so later deeper items attach to an earlier item
        // instead.
        if( destRec == null )
        {
            return;
        }
        OutlineItem item = new OutlineItem( getDocument(), level, destRec, destPage, title );

        // Top-level items hang off the root and are not added as anyone's child.
        if( level == 1 )
        {
            item.setParent( this );
        }
        else
        {
            // A deeper item that arrives before any top-level item has no parent to attach to, so
            // it is dropped.
            if( isEmpty() )
            {
                return;
            }
            OutlineItem lastItem = items.get( itemCount() - 1 );

            // Climbs from the last item until it reaches an item whose level is above the new level.
            // For example, last at 3 and new at 2 climbs to the level-1 ancestor, even when a
            // level was skipped in between.
            while( level <= lastItem.getLevel() )
            {
                lastItem = (OutlineItem)lastItem.getParent();
            }
            item.setParent( lastItem );
            if( lastItem != null )
            {
                lastItem.addChild( item );
            }
        }
        // Every accepted item joins the flat list in document order. Sibling linking and /Last
        // depend on that order.
        addItem( item );
    }

    protected void addItem( OutlineItem item )
    {
        if( item == null )
        {
            return;
        }
        items.add( item );
    }

    /**
     * @return all bookmarks of the document
     */
    public ArrayList<OutlineItem> getItems()
    {
        return items;
    }

    /**
     * Number of bookmark.
     */
    public int itemCount()
    {
        return items.size();
    }

    public boolean isEmpty()
    {
        return itemCount() == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeEntries( MemoryStream sb )
    {
        if( isEmpty() )
        {
            return;
        }
        sb.write( PdfSyntax.OUTLINES_TYPE );
        // itemCount() counts items at every level, not only top-level ones.
        sb.writeIntAsString( itemCount() );

        sb.write( PdfSyntax.FIRST_KEY );
        sb.write( items.get( 0 ).getReferenceBytes() );

        sb.write( PdfSyntax.LAST_KEY );
        // /Last must be the last top-level item, found by climbing from the last entry of the
        // list.
        sb.write( findLastAtLevel( 1 ) );
    }

    @Override
    public void collectReferences( Set<PdfAnnotationKind> resourceList )
    {
        super.collectReferences( resourceList );
        collectReferences( resourceList, items );
    }

    byte[] findLastAtLevel( int searchLevel )
    {
        // Requires a non-empty list. writeEntries checks isEmpty first.
        OutlineItem item = items.get( itemCount() - 1 );

        byte itemLevel = item.getLevel();
        while( itemLevel > searchLevel )
        {
            item = (OutlineItem)item.getParent();
            itemLevel = item.getLevel();
        }
        return item.getReferenceBytes();
    }

}
