package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.message.AnnotationHighlight;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.model.AnnotationElement;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree element which holds an AnnotationHighlight and has child nodes.
 * 
 */
@InternalApi
public class AnnotationTreeEntry implements Comparable<AnnotationTreeEntry>
{

    /**
     * Convert a list of annotations to an tree. the child annotations build the children.
     * 
     * @param annotations annotations
     * @param pagezero 0-based page index
     * @param leftSide true if annotation are on the left side.
     * @return the list of found roots.
     */
    public static List<AnnotationTreeEntry> convertHighlights( List<HighlightData.Highlight> annotations, int pagezero, boolean leftSide )
    {
        // Running position in the input list; used as the last sort key so equal positions keep
        // input order.
        int idx = 0;
        Map<Integer, AnnotationTreeEntry> id2Entry = new HashMap<>();
        List<AnnotationTreeEntry> roots = new ArrayList<>();
        List<AnnotationTreeEntry> childList = new ArrayList<>( annotations.size() );
        for( HighlightData.Highlight h : annotations )
        {
            AnnotationTreeEntry entry = new AnnotationTreeEntry( (AnnotationHighlight)h, pagezero, leftSide, idx++ );
            // Only non-negative ids can be looked up as parents; an entry with a negative id can
            // still be a reply but never a parent.
            if( entry.highlight.getId() >= 0 )
            {
                id2Entry.put( entry.highlight.getId(), entry );
            }
            childList.add( entry );
        }
        // Sorting by position first means roots and children are added top to bottom, then left to
        // right.
        Collections.sort( childList );
        int oldSize = -1;
        // handle reply
        while( childList.size() > 0 && oldSize != childList.size() )
        {
            // this Test is needed to prevent from a endless loop if no matching parent can be found.
            oldSize = childList.size();
            List<AnnotationTreeEntry> remaining = new ArrayList<>();
            for( AnnotationTreeEntry entry : childList )
            {
                // annotations with a parent id are replies
                AnnotationHighlight h = entry.highlight;
                if( h.getIrtID() >= 0 )
                {
                    AnnotationTreeEntry parent = id2Entry.get( h.getIrtID() );
                    if( parent != null )
                    {
                        parent.addChild( entry );
                    }
                    else
                    {
                        // If no parent is there is, currently, move it to an other list.
                        remaining.add( entry );
                    }
                }
                else
                    roots.add( entry );
            }
            // Only the unassigned are left.
            childList = remaining;
        }

        // Replies whose parent id was never found end up as roots instead of being dropped.
        if( childList.size() > 0 )
        {
            // all annotations with an unsupported parent id are added as root
            roots.addAll( childList );
        }
        return roots;
    }

    private AnnotationHighlight highlight;

    private int pageIndex;

    private boolean leftSide;

    private int originalIndex;

    private int indent;

    private AnnotationHighlight markedHighlight;

    private AnnotationHighlight reviewHighlight;

    private AnnotationTreeEntry parent;

    private List<AnnotationTreeEntry> children;


    /**
     * Creates new entry
     *
     * @param h the highlight
     * @param pagezero 0-based page index
     * @param leftSide true if annotation are on the left side.
     * @param originalIndex the original idx of the annotation in the list.
     */
    public AnnotationTreeEntry( AnnotationHighlight h, int pagezero, boolean leftSide, int originalIndex )
    {
        if( h == null )
        {
            throw new IllegalArgumentException( "Cannot create and empty annoation data" );
        }
        this.highlight = h;
        this.pageIndex = pagezero;
        this.leftSide = leftSide;
        this.originalIndex = originalIndex;
    }


    public AnnotationHighlight getHighlight()
    {
        return highlight;
    }


    /**
     * last state of the annotation
     * 
     * @return state
     */
    public AnnotationElement.STATE getStateReviewed()
    {
        return reviewHighlight != null ? reviewHighlight.getState() : null;
    }


    /**
     * last marked state of this annotaton
     * 
     * @return as descibed
     */
    public AnnotationElement.STATE getStateMarked()
    {
        return markedHighlight != null ? markedHighlight.getState() : null;
    }


    /**
     * the data of the last review
     * 
     * @return the date
     */
    public Date getReviewDate()
    {
        return reviewHighlight != null ? reviewHighlight.getCreationDate() : null;
    }


    /**
     * caption of the annotation
     * 
     * @return the caption
     */
    public String getCaption()
    {
        return highlight.getCaption();
    }


    /**
     * creator of the annotation
     * 
     * @return as described
     * @see AnnotationHighlight#getAuthor()
     */
    public String getAuthor()
    {
        return highlight.getAuthor();
    }


    /**
     * same color ad the annotations
     * 
     * @return the color
     * @see AnnotationHighlight#getColor()
     */
    public Color getColor()
    {
        return highlight.getColor();
    }


    /**
     * author of the last review state change
     * 
     * @return the name. Or null
     */
    public String getReviewAuthor()
    {
        return reviewHighlight != null ? reviewHighlight.getAuthor() : null;
    }


    public int getPageIndex()
    {
        return pageIndex;
    }


    public boolean isLeftSide()
    {
        return leftSide;
    }


    public AnnotationTreeEntry getParent()
    {
        return parent;
    }


    public int getIndent()
    {
        return indent;
    }


    public List<AnnotationTreeEntry> getChildren()
    {
        return children;
    }


    /**
     * Adds a child and modify the parentingly state of the annotation
     * 
     * @param entry the child to add.
     */
    public void addChild( AnnotationTreeEntry entry )
    {
        entry.parent = this;
        // Indent is one more than the parent's indent at the time of attaching; later re-parenting
        // of the parent does not update it.
        entry.indent = this.indent + 1;

        AnnotationHighlight ch = entry.highlight;

        // find real Parent for 'ghost' nodes. (parents added BEFORE their children)
        AnnotationTreeEntry updateEntry = getParentToUpdate();
        // A state change (Marked or Review model) on a reply is stored as the latest state of the
        // owning annotation rather than as a visible child. Replies directly under a root always
        // become children, whatever their model.
        if( this.parent != null && ch.getStateModel() == AnnotationElement.STATE_MODEL.Marked )
        {
            updateEntry.markedHighlight = ch;
        }
        else if( this.parent != null && ch.getStateModel() == AnnotationElement.STATE_MODEL.Review )
        {
            updateEntry.reviewHighlight = ch;
        }
        else
        {
            // The children list is created lazily, so it stays null for leaf entries and
            // getChildren may return null.
            if( children == null )
            {
                children = new ArrayList<>();
            }
            children.add( entry );
        }
    }


    /**
     * Modifies the visibility of the annotation and her children
     * 
     * @param visible visibility
     */
    public void setVisible( boolean visible )
    {
        highlight.setVisible( visible );
        if( children != null )
        {
            for( AnnotationTreeEntry e : children )
            {
                e.setVisible( visible );
            }
        }
    }


    /**
     * Retrives the parent annotation in the hierarchy that defines the visibility
     * 
     * @return that annotation
     */
    public AnnotationTreeEntry getParentToUpdate()
    {
        // find real Parent for 'ghost' nodes. (parents added BEFORE their children)
        AnnotationTreeEntry updateParent = this;
        // Walks upward past entries that carry a state model. If it runs off the top of the tree,
        // this entry itself is used.
        while( updateParent != null && updateParent.highlight != null && updateParent.highlight.getStateModel() != null )
        {
            updateParent = updateParent.parent;
        }
        if( updateParent == null )
        {
            updateParent = this;
        }
        return updateParent;
    }


    public List<AnnotationTreeEntry> getAncestors()
    {
        // Returns every descendant in depth-first pre-order, despite the name, or null (not an
        // empty list) when there are no children.
        if( children != null && !children.isEmpty() )
        {
            List<AnnotationTreeEntry> res = new ArrayList<>();
            for( AnnotationTreeEntry e : children )
            {
                res.add( e );
                List<AnnotationTreeEntry> list2 = e.getAncestors();
                if( list2 != null )
                {
                    res.addAll( list2 );
                }
            }
            return res;
        }
        return null;
    }


    @Override
    public int compareTo( AnnotationTreeEntry o )
    {
        // Compares by vertical centre truncated to int, so centres less than one unit apart count
        // as equal and fall through to x, then input order.
        int diff = (int)(highlight.getCenterY() - o.highlight.getCenterY());
        if( diff != 0 )
        {
            return diff;
        }
        diff = highlight.x - o.highlight.x;
        if( diff != 0 )
        {
            return diff;
        }
        return originalIndex - o.originalIndex;
    }

}
