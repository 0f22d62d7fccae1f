/*
 * Turns the flat operation sequence into a Shape2 tree in one pass, using a stack of open
 * containers: a page pushes a new root, sections, groups and tables are added under the current
 * top and pushed until their end operation pops them, and textboxes, rectangles and lines become
 * leaves under the top. In the compact layout types a textbox also pushes a working copy of
 * itself, text lines inside it accumulate height, and at RTF elements that need it that height is
 * cut off into a separate box.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.RtfElement;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.LayoutType;
import com.inet.report.renderer.doc.controller.DrawLineOperation;
import com.inet.report.renderer.doc.controller.DrawRectangleOperation;
import com.inet.report.renderer.doc.controller.EndGroupOperation;
import com.inet.report.renderer.doc.controller.EndSectionOperation;
import com.inet.report.renderer.doc.controller.EndTableOperation;
import com.inet.report.renderer.doc.controller.EndTextboxOperation;
import com.inet.report.renderer.doc.controller.GroupOperation;
import com.inet.report.renderer.doc.controller.LayoutElementOperation;
import com.inet.report.renderer.doc.controller.Operation;
import com.inet.report.renderer.doc.controller.PageOperation;
import com.inet.report.renderer.doc.controller.SectionOperation;
import com.inet.report.renderer.doc.controller.StartTableOperation;
import com.inet.report.renderer.doc.controller.TextboxOperation;
import com.inet.report.renderer.doc.layout.Shape2;
import com.inet.report.renderer.doc.layout.VerticalPositionMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Builds a tree of shapes from a flat list of operations.
 */
public class LayoutBuilder
{

    private final LayoutType layoutType;

    /**
     * True for singlecell, linebreak, multicells and oneline; only then are textboxes split into
     * stacked slices.
     */
    private final boolean compact;

    /**
     * Sum of finished text line heights in the current compact textbox that has not yet been moved
     * into its own slice.
     */
    private int pendingHeight;

    /**
     * Height still left in the working copy of the current compact textbox; set from the box
     * height when it opens and reduced by each slice.
     */
    private int bandHeight;

    private int lineHeight;

    /**
     * Constructor
     *
     * @param layoutType current layout type
     */
    public LayoutBuilder( LayoutType layoutType )
    {
        this.layoutType = layoutType;
        switch( layoutType )
        {
            case singlecell:
            case linebreak:
            case multicells:
            case oneline:
                compact = true;
                break;
            default:
                compact = false;
                break;
        }
    }

    /**
     * Builds the hierarchy of operations from the flat list sent by the report engine.
     *
     * @param operations the flat list of operations
     * @return a VerticalPositionMap that contains the root of the hierarchy
     */
    public VerticalPositionMap build( List<Operation> operations )
    {
        // Taken from the most recent page and subtracted from the y of sections that are not
        // nested directly in a group.
        int sectionOffset = 0;
        // the stack needed to handle the hierarchy
        Deque<Shape2> stack = new ArrayDeque<>();
        // iterate over a copy of the list
        List<Operation> copy = new ArrayList<>( operations );
        for( Operation op : copy )
        {
            // Every other operation peeks at the stack, so a page operation must come first; peek
            // on an empty deque returns null and the following addChild call throws a
            // NullPointerException.
            if( op instanceof PageOperation )
            {
                RootOperation root = new RootOperation();
                sectionOffset = ( (PageOperation)op ).getYOffset();
                stack.push( root );
            }
            else if( op instanceof SectionOperation )
            {
                Shape2 parent = stack.peek();
                Shape2 bb;
                if( parent instanceof ElementOperation )
                {
                    bb = new BandOperation( parent, (SectionOperation)op, 0 );
                }
                else
                {
                    bb = new BandOperation( parent, (SectionOperation)op, sectionOffset );
                }
                parent.addChild( bb );
                stack.push( bb );
            }
            else if( op instanceof EndSectionOperation )
            {
                stack.pop();
            }
            else if( op instanceof GroupOperation )
            {
                Shape2 parent = stack.peek();
                ElementOperation bo = new ElementOperation( parent, (GroupOperation)op );
                parent.addChild( bo );
                stack.push( bo );
            }
            else if( op instanceof EndGroupOperation )
            {
                stack.pop();
            }
            else if( op instanceof TextboxOperation )
            {
                Shape2 parent = stack.peek();
                BoxOperation bo = new BoxOperation( parent, (TextboxOperation)op );
                parent.addChild( bo );
                // The original box stays as a leaf; a second BoxOperation over a copy is pushed
                // but not added as a child, so it serves as a working shape whose top edge moves
                // down as slices are cut off.
                if( compact )
                {
                    stack.push( new BoxOperation( parent, new TextboxOperation( (TextboxOperation)op ) ) );
                    bandHeight = ( (TextboxOperation)op ).getHeight();
                    pendingHeight = 0;
                }
            }
            else if( op instanceof LayoutElementOperation && compact )
            {
                // Layout elements only count while a compact textbox's working shape is on top of
                // the stack.
                if( stack.peek() instanceof BoxOperation )
                {
                    LayoutElement layoutElement = ( (LayoutElementOperation)op ).getLayoutElement();
                    Shape2 parent = stack.peek();
                    // 1: text element
                    if( layoutElement.getElementType() == 1 && parent != null )
                    {
                        if( layoutElement.isFirst() )
                        {
                            lineHeight = 0;
                        }
                        TextChunk textChunk = (TextChunk)layoutElement;
                        int ascent = textChunk.getLayoutFont().getAscent();
                        int descent = textChunk.getLayoutFont().getDescent();
                        // A line's height is the largest ascent plus descent among its chunks,
                        // added to the pending height when the last chunk arrives: chunks
                        // measuring 10+3 and 12+4 give a line of 16.
                        lineHeight = Math.max( lineHeight, ascent + descent );
                        if( layoutElement.isLast() )
                        {
                            pendingHeight += lineHeight;
                        }
                    }
                    // 2: RTF element
                    if( layoutElement.getElementType() == 2 )
                    {
                        if( needsFlush( (RtfElement)layoutElement ) )
                        {
                            flushBand( parent );
                        }
                    }
                }
            }
            else if( op instanceof EndTextboxOperation && compact )
            {
                Shape2 parent = stack.pop();
                // Whatever height was not already cut off becomes one more box copied from the
                // working shape, whose top has moved below the earlier slices; unflushed pending
                // lines fall inside this remainder.
                if( bandHeight > 0 )
                {
                    TextboxOperation box = new TextboxOperation( ( (BoxOperation)parent ).getBox() );
                    Shape2 owner = parent.getParent();
                    owner.addChild( new BoxOperation( owner, box ) );
                }
                bandHeight = 0;
            }
            else if( op instanceof DrawRectangleOperation )
            {
                Shape2 parent = stack.peek();
                parent.addChild( new RectOperation( parent, (DrawRectangleOperation)op ) );
            }
            else if( op instanceof DrawLineOperation )
            {
                Shape2 parent = stack.peek();
                parent.addChild( new LineOperation( parent, (DrawLineOperation)op ) );
            }
            else if( op instanceof StartTableOperation )
            {
                Shape2 parent = stack.peek();
                Shape2 table = new TableOperation( parent, (StartTableOperation)op );
                parent.addChild( table );
                stack.push( table );
            }
            else if( op instanceof EndTableOperation )
            {
                stack.pop();
            }
        }
        // getLast returns the element pushed earliest that is still on the stack, which is the
        // first page's root; with no page operation the stack is empty and it throws
        // NoSuchElementException.
        return new VerticalPositionMap( stack.getLast(), layoutType );
    }

    private boolean needsFlush( RtfElement rtfElement )
    {
        // In multicells every RTF element cuts a slice; in the other compact types the first RTF
        // element of a section does not.
        return layoutType == LayoutType.multicells || !rtfElement.isFirstOfSection();
    }

    private void flushBand( Shape2 parent )
    {
        if( pendingHeight == 0 || bandHeight <= 0 )
        {
            return;
        }
        // The slice cannot exceed what is left of the box: 55 pending with 40 left gives a slice
        // 40 high.
        if( bandHeight < pendingHeight )
        {
            pendingHeight = Math.min( pendingHeight, bandHeight );
        }
        TextboxOperation box = ( (BoxOperation)parent ).getBox();
        final TextboxOperation box1 = new TextboxOperation( box );
        box1.setHeight( pendingHeight );
        bandHeight -= pendingHeight;
        // BoxOperation.setY1 also shrinks the height, so the working shape keeps its bottom: a box
        // at y 100 with height 100 and 30 pending yields a slice at 100 high 30 and leaves the
        // working shape at 130 high 70.
        parent.setY1( parent.getY1() + pendingHeight );
        Shape2 owner = parent.getParent();
        owner.addChild( new BoxOperation( owner, box1 ) );
        pendingHeight = 0;
    }
}
