/*
 * Represents one entry of a PDF outline (bookmark) tree and writes its dictionary. An item is
 * created with a level, a target page and a top offset; the parent and children are attached
 * later, and the sibling links are computed only at write time by scanning the parent's list for
 * the nearest items of the same level. A level-1 item expects an Outline as parent and uses that
 * outline's full item list; a deeper item expects an OutlineItem parent and uses that parent's
 * children. The title is written as UTF-16BE with a byte-order mark through the document's string
 * writer.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.font.FontUtils;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.pdf.writers.PdfValueWriter;
import com.inet.shared.utils.MemoryStream;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Set;

/**
 * One node of the outline tree.
 */
public class OutlineItem extends DictionaryObject {

    /**
     * The level is 1 for top-level entries. The constructor's byte cast wraps values above 127, so
     * 128 becomes -128 and such an item then writes no entries of its own.
     */
    private byte level;

    /**
     * Used as the top value of the /XYZ destination; the constructor always replaces the -1
     * default with the given offset.
     */
    private int destTop = -1;

    private String title;

    private PdfObject parent;

    /**
     * Stays null until addChild is first called; a childless item writes neither /Count nor /First
     * and /Last.
     */
    private ArrayList<OutlineItem> children;

    private PdfObject prev;

    private PdfObject next;

    /**
     * Refreshed from children on each write and left at 0 when there are no children.
     */
    private int childCount;

    private PdfPage destination;

    OutlineItem( PdfDocument document, int level2, PdfPage destination, int offset, String name ) {
        super( document, ObjectKind.INDIRECT_FOOT );
        this.level = (byte)level2;
        this.title = name;
        this.destination = destination;
        this.destTop = offset;
    }

    /**
     * set parent of this OutlineItem
     * 
     * @param newItem - OutlineItem which is the parent node
     */
    public void setParent( PdfObject newItem ) {
        parent = newItem;
    }

    /**
     * return the parent node of this OutlineItem
     * 
     * @return parent node
     */
    public PdfObject getParent() {
        return parent;
    }

    /**
     * add a child node to this OutlineItem
     * 
     * @param newItem - OutlineItem which should added
     */
    public void addChild( OutlineItem newItem ) {
        if( children == null ) {
            children = new ArrayList<OutlineItem>();
        }
        children.add( newItem );
    }

    /**
     * Return the Level of this Node
     * 
     * @return level(position in the hierarchy) of this node
     */
    public byte getLevel() {
        return level;
    }

    @Override
    protected void writeContent( MemoryStream ms ) {
        // Items with a level below 1 or without a parent write none of their own entries.
        if( level < 1 || parent == null ) {
            return;
        }

        if( level == 1 ) {
            // Casts the parent, so a level-1 item whose parent is not the Outline fails here.
            // Outline keeps items of every level in one list, which is why linkSiblings filters by
            // level.
            ArrayList<OutlineItem> items = ((Outline)parent).getItems();
            if( items == null || items.isEmpty() ) {
                return;
            }
            linkSiblings( items );
        } else {
            if( parent == null ) {
                return;
            }
            // Deeper items take their siblings from the parent item's own children list.
            ArrayList<OutlineItem> items = ((OutlineItem)parent).children;
            if( items == null || items.isEmpty() ) {
                return;
            }
            linkSiblings( items );
        }

        if( children != null ) {
            childCount = children.size();
        }

        if( childCount > 0 ) {
            ms.write( PdfConstants.CountKey );
            // The count is written negated, so three children give /Count -3, which PDF reads as a
            // closed entry.
            ms.writeIntAsString( -childCount );
        }

        // Must run after linkSiblings, because writeLinks reads the prev and next links it sets.
        writeLinks( ms );
    }

    private void linkSiblings( ArrayList<OutlineItem> items ) {
        // Searches backwards for the nearest earlier item of the same level and forwards for the
        // nearest later one, skipping other levels. Example: with levels [1,2,2,1], the first item
        // gets the fourth as next. If this item is missing from the list, the index is -1 and only
        // the forward search runs.
        int index = items.indexOf( this );
        for( int i = index - 1; i >= 0; i-- ) {
            if( items.get( i ).getLevel() == this.level ) {
                prev = items.get( i );
                break;
            }
        }
        for( int i = index + 1; i < items.size(); i++ ) {
            if( items.get( i ).getLevel() == this.level ) {
                next = items.get( i );
                break;
            }
        }
    }

    /**
     * write title, destination and the parent, sibling and first, last node references
     * 
     * @param ms - the OutputStream
     */
    private void writeLinks( MemoryStream ms ) {
        if( parent != null ) {
            ms.write( PdfConstants.OutlineTitleKey );
            boolean encoded = true;
            byte[] buffer = null;
            //try simple encoding
            if( encoded ) {
                try {
                    // UTF-16BE bytes prefixed with FE FF form a PDF text string with a byte-order
                    // mark; for example, the title "A" becomes FE FF 00 41.
                    buffer = title.getBytes( "UTF-16BE" );
                    MemoryStream be = new MemoryStream();
                    be.write( 0xFE );
                    be.write( 0xFF );
                    for( int i = 0; i < buffer.length; i++ ) {
                        be.write( buffer[i] );
                    }
                    buffer = be.toByteArray();
                } catch( UnsupportedEncodingException e ) {
                    // Reached only if the UTF-16BE charset is unavailable; the title then goes
                    // through FontUtils.getBytes instead.
                    encoded = false;
                }
            }
            //fall back to default encoding
            if( !encoded ) {
                buffer = FontUtils.getBytes( title );
            }
            // Passes this object's number together with the bytes, so that the document-level
            // writer can apply the per-object string encryption.
            PdfValueWriter.writeEncryptedString( buffer, ms, getObjectNumber(), getDocument() );

            ms.write( PdfConstants.ParentKey );
            ms.write( parent.getIndirectBytes() );
            if( prev != null ) {
                ms.write( PdfConstants.PrevKey );
                ms.write( prev.getIndirectBytes() );
            }
            if( next != null ) {
                ms.write( PdfConstants.NextKey );
                ms.write( next.getIndirectBytes() );
            }
            ms.write( PdfConstants.DestKey );
            // The destination is the page reference followed by /XYZ with left 0 and top destTop;
            // an offset of 500 gives "/XYZ 0 500" before DestEnd.
            destination.writeStoredBytes( ms );
            ms.write( FontUtils.getBytes( " /XYZ 0 " ) );
            ms.writeIntAsString( destTop );
            ms.write( PdfConstants.DestEnd );
        }
        if( children != null && children.size() > 0 ) {
            OutlineItem first;
            OutlineItem last;

            // First and last come from the children list in insertion order, whatever their
            // levels.
            first = children.get( 0 );
            last = children.get( children.size() - 1 );

            if( first != null && first.getIndirectBytes() != null ) {
                ms.write( PdfConstants.FirstKey );
                ms.write( first.getIndirectBytes() );
            } else {
                BaseUtils.info( "PDF Export first elem = " + first + " obj ID=" + new String( first.getIndirectBytes() ) );
            }
            if( last != null && last.getIndirectBytes() != null ) {
                ms.write( PdfConstants.LastKey );
                ms.write( last.getIndirectBytes() );
            } else {
                BaseUtils.info( "PDF Export last elem = " + last + " obj ID=" + new String( last.getIndirectBytes() ) );
            }
        }
    }

    @Override
    public void collectReferences( Set<PdfObject> collector ) {
        // Collects the children in addition to what the base class collects.
        super.collectReferences( collector );
        collectCollectionReferences( collector, children );
    }
}
