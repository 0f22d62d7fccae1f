/*
 * A bookmark written as an indirect dictionary at the document foot. It holds its level, title,
 * destination object and vertical position, a parent (the OutlineRoot for level 1, otherwise
 * another OutlineItem) and its own children. Prev and Next are not set while the tree is built.
 * writeEntries finds them from the sibling list just before it writes Count, Title, Parent, Prev,
 * Next, Dest, First and Last. So setParent, and the parent's addChild for nested items, must be
 * called before the item is written.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.font.FontUtils;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.pdf.writers.PdfStringWriter;
import com.inet.shared.utils.MemoryStream;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Set;

/**
 * Bookmark object
 */
public class OutlineItem extends PdfContentObject
{

    /**
     * Kept as a byte. Level 1 means a top-level bookmark under the root, and levels below 1
     * produce an empty dictionary.
     */
    private byte level;

    /**
     * Top coordinate written after "/XYZ 0". The only constructor always replaces the -1.
     */
    private int destPage = -1;

    private String title;

    private PdfAnnotationKind parent;

    /**
     * Created on the first addChild. Null means the item has no children, and then no First, Last
     * or Count is written.
     */
    private ArrayList<OutlineItem> children;

    /**
     * Filled only by linkSiblings during writeEntries, so it stays null until the item is written.
     */
    private PdfAnnotationKind next;

    private PdfAnnotationKind prev;

    /**
     * Taken from children.size() at write time and written negated.
     */
    private int childCount;

    private PdfReference destRec;

    /**
     * @param document not null
     * @param level of this bookmark
     * @param destRec not null
     * @param destPage vertical position on the destination page
     * @param title not null
     */
    OutlineItem( PdfDocument document, int level, PdfReference destRec, int destPage, String title )
    {
        super( document, ObjectType.INDIRECT_FOOT );
        this.level = (byte)level;
        this.title = title;
        this.destRec = destRec;
        this.destPage = destPage;
    }

    /**
     * Parent of this bookmark
     * @param r the parent
     */
    public void setParent( PdfAnnotationKind r )
    {
        parent = r;
    }

    /**
     * @return the kind can be {@link OutlineItem} or {@link OutlineRoot}
     */
    public PdfAnnotationKind getParent()
    {
        return parent;
    }

    /**
     * Add a new child into this bookmark.
     * @param item not null
     */
    public void addChild( OutlineItem item )
    {
        if( children == null )
        {
            children = new ArrayList<>();
        }
        children.add( item );
    }

    /**
     * @return the level of this bookmark
     */
    public byte getLevel()
    {
        return level;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeEntries( MemoryStream sb )
    {
        if( level < 1 )
        {
            return;
        }
        if( parent == null )
        {
            return;
        }
        // The cast requires a level-1 item's parent to be the OutlineRoot. The root's list holds
        // items of every level, so linkSiblings skips the deeper ones. For example, with [A(1),
        // B(2), C(1)], A gets C as next.
        if( level == 1 )
        {
            ArrayList<OutlineItem> items = ( (OutlineRoot)parent ).getItems();

            if( items == null || items.isEmpty() )
            {
                return;
            }

            linkSiblings( items );
        }
        else
        {
            if( parent == null )
            {
                return;
            }
            // The parent's children list holds only direct children, so every entry normally has
            // this item's level.
            ArrayList<OutlineItem> crs = ( (OutlineItem)parent ).children;
            if( crs == null || crs.isEmpty() )
            {
                return;
            }
            linkSiblings( crs );
        }

        if( children != null )
        {
            childCount = children.size();
        }
        // A negative Count marks the bookmark as closed in the PDF outline. For example, 3
        // children are written as -3.
        if( childCount > 0 )
        {
            sb.write( PdfSyntax.COUNT_KEY );
            sb.writeIntAsString( -childCount );
        }
        writeDestination( sb );
    }

    /**
     * This item must be in the list. The scan looks backward for the nearest item of equal level
     * to use as prev, and forward for the nearest one to use as next.
     */
    private void linkSiblings( ArrayList<OutlineItem> outlineItems )
    {
        int i = outlineItems.indexOf( this );

        int j = i - 1;

        while( j >= 0 )
        {
            if( outlineItems.get( j ).getLevel() == level )
            {
                prev = outlineItems.get( j );
                break;
            }
            j--;
        }
        j = i + 1;
        while( j < outlineItems.size() )
        {
            if( outlineItems.get( j ).getLevel() == level )
            {
                next = outlineItems.get( j );
                break;
            }
            j++;
        }
    }

    private void writeDestination( MemoryStream sb )
    {
        if( parent != null )
        {
            sb.write( PdfSyntax.OUTLINE_TITLE_KEY );
            byte[] a = null;
            boolean ok = true;
            try
            {
                //a text string in UTF-16BE encoding starts with the byte order marker FE FF
                if( ok )
                {
                    // The title is written as UTF-16BE with the FE FF marker in front, so "A"
                    // becomes FE FF 00 41.
                    String encoding = "UTF-16BE"; //$NON-NLS-1$
                    a = title.getBytes( encoding );
                    MemoryStream bos = new MemoryStream();
                    bos.write( 0xFE );
                    bos.write( 0xFF );

                    for( int i = 0; i < a.length; i++ )
                    {
                        bos.write( a[i] );
                    }
                    a = bos.toByteArray();
                }
            }
            catch( UnsupportedEncodingException e )
            {
                ok = false;
            }

            if( !ok )
            {
                // Used only when UTF-16BE encoding is refused.
                a = FontUtils.getBytes( title );
            }
            // The object number is passed so the string can be encrypted per object when security
            // is set.
            PdfStringWriter.writeEncryptedString( a, sb, getObjectNumber(), getDocument() );

            sb.write( PdfSyntax.PARENT_KEY );
            sb.write( parent.getReferenceBytes() );
            if( prev != null )
            {
                sb.write( PdfSyntax.PREV_KEY );
                sb.write( prev.getReferenceBytes() );
            }
            if( next != null )
            {
                sb.write( PdfSyntax.NEXT_KEY );
                sb.write( next.getReferenceBytes() );
            }
            sb.write( PdfSyntax.DEST_KEY );
            destRec.writeReference( sb );

            // The PDF /XYZ destination takes a left coordinate, here 0, followed by the top
            // coordinate destPage.
            sb.write( FontUtils.getBytes( " /XYZ 0 " ) ); //$NON-NLS-1$
            sb.writeIntAsString( destPage );

            sb.write( PdfSyntax.DEST_END );
        }
        // First and Last follow the order in which addChild was called.
        if( children != null && children.size() > 0 )
        {
            OutlineItem first = children.get( 0 );
            OutlineItem last = children.get( children.size() - 1 );

            if( first != null && first.getReferenceBytes() != null )
            {
                sb.write( PdfSyntax.FIRST_KEY );
                sb.write( first.getReferenceBytes() );
            }
            else
            {
                BaseUtils.info( "PDF Export first elem = " + first + " obj ID=" + new String( first.getReferenceBytes() ) ); //$NON-NLS-1$ //$NON-NLS-2$
            }

            if( last != null && last.getReferenceBytes() != null )
            {
                sb.write( PdfSyntax.LAST_KEY );
                sb.write( last.getReferenceBytes() );
            }
            else
            {
                BaseUtils.info( "PDF Export last elem = " + last + " obj ID=" + new String( last.getReferenceBytes() ) ); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * Children are added so that nested bookmarks are collected along with this item.
     */
    @Override
    public void collectReferences( Set<PdfAnnotationKind> resourceList )
    {
        super.collectReferences( resourceList );
        collectReferences( resourceList, children );
    }
}
