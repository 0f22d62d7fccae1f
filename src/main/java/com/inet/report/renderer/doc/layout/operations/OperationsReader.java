package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.layout.Chunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.controller.DocumentOperation;
import com.inet.report.renderer.doc.controller.DrawBox;
import com.inet.report.renderer.doc.controller.DrawChunk;
import com.inet.report.renderer.doc.controller.DrawLine;
import com.inet.report.renderer.doc.controller.EndSection;
import com.inet.report.renderer.doc.controller.EndSubReport;
import com.inet.report.renderer.doc.controller.EndTable;
import com.inet.report.renderer.doc.controller.EndTextbox;
import com.inet.report.renderer.doc.controller.StartBand;
import com.inet.report.renderer.doc.controller.StartSection;
import com.inet.report.renderer.doc.controller.StartSubReport;
import com.inet.report.renderer.doc.controller.StartTable;
import com.inet.report.renderer.doc.controller.StartTextbox;
import com.inet.report.renderer.doc.layout.LayouterShape;
import com.inet.report.renderer.doc.layout.ReportLayoutVertical;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Reads the operations and adds the contained elements to the ReportLayout
 * 
 *
 */
public class OperationsReader
{

    /**
     * Summed height of the text rows collected since the last textbox slice.
     */
    private int heightPart;

    /**
     * Height still left in the textbox being sliced; a value above 0 means a slice is open.
     */
    private int maxHeight;
    
    /**
     * Tallest ascent plus descent seen in the current text row.
     */
    private int currentChunkHeight;

    private final CellDistribution cellDistribution;

    /**
     * @param cellDistribution the {@link CellDistribution}
     */
    public OperationsReader( CellDistribution cellDistribution )
    {
        this.cellDistribution = cellDistribution;
    }

    /**
     * Read the operations and add the elements to the {@link ReportLayoutVertical}
     * 
     * @param operations the document operations
     * @return the layout built from the operations
     */
    public ReportLayoutVertical readOperations( List<DocumentOperation> operations )
    {
        int offset = 0;
        Stack<LayouterShape> stack = new Stack<>();
        
        // The loop iterates over a copy, so the caller's list can change without breaking the
        // iteration.
        for( DocumentOperation operation : new ArrayList<>( operations ) ) //copy!
        {
            if( operation instanceof StartBand )
            {
                StartBandOperationShape shape = new StartBandOperationShape();
                // Sections that follow are placed relative to this band's y offset.
                offset = ((StartBand)operation).getYOffset();
                stack.push( shape );
            }
            else if( operation instanceof StartSection )
            {
                LayouterShape parent = stack.peek();
                StartSectionOperationShape child;
                // Sections inside a subreport are not shifted by the band offset.
                if( parent instanceof StartSubReportOperationShape )
                {
                    child = new StartSectionOperationShape( parent, (StartSection)operation, 0 );
                }
                else
                {
                    child = new StartSectionOperationShape( parent, (StartSection)operation, offset );
                }
                parent.addChild( child );
                stack.push( child );
            }
            else if( operation instanceof EndSection )
            {
                // Start and end operations must be balanced; an unmatched end pops the wrong shape
                // or throws on an empty stack.
                stack.pop();
            }
            else if( operation instanceof StartSubReport )
            {
                LayouterShape parent = stack.peek();

                StartSubReportOperationShape child = new StartSubReportOperationShape( parent,
                                                                                       (StartSubReport)operation );
                parent.addChild( child );
                stack.push( child );
            }
            else if( operation instanceof EndSubReport )
            {
                stack.pop();
            }
            else if( operation instanceof StartTextbox )
            {
                LayouterShape peek = stack.peek();
                // When textboxes are sliced, the original shape is only pushed and is never added
                // to the parent; slices are added as line breaks arrive.
                if( isAdditional() )
                {
                    // Works on a copy, so the slices below do not change the original operation.
                    StartTextbox newTextbox = new StartTextbox( (StartTextbox)operation );
                    StartTextboxOperationShape child = new StartTextboxOperationShape( peek, newTextbox );
                    stack.push( child );
                    
                    //start new Layout SHape
                    maxHeight = ((StartTextbox)operation).getHeight();
                    heightPart = 0;
                }
                else
                {
                    peek.addChild( new StartTextboxOperationShape( peek, (StartTextbox)operation ) );
                }
            }
            else if(operation instanceof DrawChunk && isAdditional())
            {
                if( stack.peek() instanceof StartTextboxOperationShape )
                {
                    Chunk chunk = ((DrawChunk)operation).getChunk();
                    LayouterShape shape = stack.peek();
                    // chunk type 1 is a text chunk
                    if( chunk.getChunkType() == 1 && shape != null )
                    {
                        // A row's height is the largest ascent plus descent of its chunks, added
                        // to heightPart once the row's last chunk is reached.
                        if( chunk.isFirst() )
                            currentChunkHeight = 0;
                        TextChunk textChunk = (TextChunk)chunk;
                        int ascent = textChunk.getFontLayout().getAscent();
                        int descent = textChunk.getFontLayout().getDescent();
                        currentChunkHeight = Math.max( currentChunkHeight, ascent + descent );
                        if( chunk.getIsLast() )
                        {
                            heightPart += currentChunkHeight;
                        }
                    }
                    // chunk type 2 is a line break chunk
                    if(chunk.getChunkType()==2)
                    {
                        if( isNewTextboxStart( (LineBreakChunk)chunk ) )
                        {
                            addNewStartTextbox( shape );
                        }
                    }
                }
            }
            else if( operation instanceof EndTextbox && isAdditional() )
            {
                LayouterShape child = stack.pop();
                // The remainder becomes the final slice; if the height is used up (maxHeight 0) no
                // empty slice is added.
                if(maxHeight>0)
                {
                //Add the last lineLayout to parent
                StartTextbox startTextbox = ((StartTextboxOperationShape)child).getStartTextbox();
                StartTextbox newStartTextbox = new StartTextbox( startTextbox );
                
                LayouterShape parent = child.getParent();
                StartTextboxOperationShape newChild = new StartTextboxOperationShape( parent, newStartTextbox );
                // in case of the end textbox the size is already calculated -> do not resize!
                newChild.setResizable( false );
                parent.addChild( newChild );
                }
                //Reset height values
                maxHeight = 0;
            }
            else if( operation instanceof DrawBox )
            {
                LayouterShape parent = stack.peek();
                DrawBoxOperationShape child = new DrawBoxOperationShape( parent, (DrawBox)operation );
                parent.addChild( child );
            }
            else if( operation instanceof DrawLine )
            {
                LayouterShape parent = stack.peek();

                DrawLineOperationShape child = new DrawLineOperationShape( parent, (DrawLine)operation );
                parent.addChild( child );
            }
            else if( operation instanceof StartTable )
            {
                LayouterShape parent = stack.peek();

                StartTableOperationShape child = new StartTableOperationShape( parent, (StartTable)operation );
                parent.addChild( child );
                stack.push( child );
            }
            else if( operation instanceof EndTable )
            {
                stack.pop();
            }
        }
        //the first shape is the root shape
        return new ReportLayoutVertical( stack.get( 0 ) );
    }

    /**
     * If calculate additional lines
     * 
     * @return true, if additional lines should be calculated
     */
    private boolean isAdditional()
    {
        // True for every distribution except any not listed here; only then are textboxes split
        // into row slices.
        return cellDistribution == CellDistribution.singlecell || cellDistribution == CellDistribution.linebreak || cellDistribution == CellDistribution.multicells || cellDistribution == CellDistribution.oneline;
    }

    /**
     * The conditions of the attribute WordWrap are moved to this abstraction layer.
     * For multi cells every line break results in a new text box.
     * Otherwise only line breaks which are not caused by word wrap start a new textbox.
     * 
     * @param chunk the line break chunk
     * @return true, if it is the start of a new textbox
     */
    private boolean isNewTextboxStart(LineBreakChunk chunk)
    {
        return cellDistribution == CellDistribution.multicells ? true : !chunk.isWordWrapLineBreak();
    }

    /**
     * Adds a new start textbox, if an text row exist in the current shape.
     * 
     * @param shape the current shape
     */
    private void addNewStartTextbox( LayouterShape shape )
    {
        if( heightPart != 0 && maxHeight > 0 )
        {
            // Clamps the slice to the height left, so the slices never add up to more than the
            // original textbox.
            if(maxHeight < heightPart)
                heightPart = Math.min( heightPart, maxHeight );
            StartTextbox startTextbox = ((StartTextboxOperationShape)shape).getStartTextbox();
            StartTextbox newStartTextbox = new StartTextbox( startTextbox );
            // The slice takes the top heightPart of the box; the shape's top then moves down by
            // that amount, so it shrinks to the rest.
            newStartTextbox.setHeight( heightPart );
            maxHeight -= heightPart;
            shape.setY1( shape.getY1() + heightPart );
            //Add a new lineLayout to parent
            LayouterShape parent = shape.getParent();
            StartTextboxOperationShape newShape = new StartTextboxOperationShape( parent, newStartTextbox );
            // in case of sliced textboxes the size is already calculated -> do not resize!
            newShape.setResizable( false );
            parent.addChild( newShape );
            
            // Rows collected from now on count toward the next slice.
            heightPart = 0;
        }
    }

}
