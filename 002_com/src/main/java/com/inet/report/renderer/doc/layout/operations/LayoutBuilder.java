/*
 * Turns a flat list of writer operations into a tree of layout elements, using a stack whose top
 * is the current container. A band start pushes a new root, and bands, sub-report sections, table
 * grids and, in cell modes, textboxes push containers, while end and page-end operations each pop
 * one. In cell modes a textbox's text rows are measured as they arrive, and the height collected
 * before a row break that needs a split is cut off into a fixed cell while the working cell
 * shrinks. The result wraps the element at the bottom of the stack when the list ends.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.layout.ExpandableRow;
import com.inet.report.layout.TextElement;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.renderer.doc.LayoutMode;
import com.inet.report.renderer.doc.controller.PageEndOperation;
import com.inet.report.renderer.doc.controller.EndTableOperation;
import com.inet.report.renderer.doc.controller.EndTextboxOperation;
import com.inet.report.renderer.doc.controller.StartBand;
import com.inet.report.renderer.doc.controller.BandElement;
import com.inet.report.renderer.doc.controller.SubReportLayout;
import com.inet.report.renderer.doc.controller.TableLayout2;
import com.inet.report.renderer.doc.controller.TextboxLayout;
import com.inet.report.renderer.doc.controller.BoxElement;
import com.inet.report.renderer.doc.controller.PositionedElementCommand;
import com.inet.report.renderer.doc.controller.LineElement;
import com.inet.report.renderer.doc.controller.EndSectionCommand;
import com.inet.report.renderer.doc.controller.WriterKindProvider;
import com.inet.report.renderer.doc.layout.LayoutElement;
import com.inet.report.renderer.doc.layout.LayoutResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class LayoutBuilder {

    private final LayoutMode mode;

    /**
     * Height of the current working cell not yet moved into split-off cells; it is set to the
     * textbox height when a cell starts and reset to 0 when it ends.
     */
    private int remainingHeight;

    /**
     * Sum of measured row heights waiting to be cut off from the current cell as the next fixed
     * piece.
     */
    private int pendingHeight;

    /**
     * Tallest ascent plus descent seen in the current text row; it is reset on each row's first
     * chunk.
     */
    private int rowHeight;

    public LayoutBuilder( LayoutMode mode ) {
        this.mode = mode;
    }

    public LayoutResult build( List<WriterKindProvider> operations ) {
        int bandOffset = 0;
        Stack<LayoutElement> stack = new Stack<LayoutElement>();

        List<WriterKindProvider> operationsCopy = new ArrayList<WriterKindProvider>( operations );
        for( WriterKindProvider operation : operationsCopy ) {
            if( operation instanceof StartBand ) {
                RootLayout root = new RootLayout();
                // This offset applies to every band until the next band start replaces it.
                bandOffset = ((StartBand)operation).getOffsetY();
                stack.push( root );
            } else if( operation instanceof BandElement ) {
                LayoutElement top = stack.peek();
                BandLayout bandLayout;
                // Bands placed directly inside a sub-report section use offset 0, and all other
                // bands are shifted by the band start's offset.
                if( top instanceof SectionLayout ) {
                    bandLayout = new BandLayout( top, (BandElement)operation, 0 );
                } else {
                    bandLayout = new BandLayout( top, (BandElement)operation, bandOffset );
                }
                top.addChild( bandLayout );
                stack.push( bandLayout );
            } else if( operation instanceof EndSectionCommand ) {
                // Pops whatever is on top, so the operation list must close containers in the
                // reverse of the order they were opened.
                stack.pop();
            } else if( operation instanceof SubReportLayout ) {
                LayoutElement top = stack.peek();
                SectionLayout sectionLayout = new SectionLayout( top, (SubReportLayout)operation );
                top.addChild( sectionLayout );
                stack.push( sectionLayout );
            } else if( operation instanceof PageEndOperation ) {
                stack.pop();
            } else if( operation instanceof TextboxLayout ) {
                LayoutElement top = stack.peek();
                // In cell modes the working cell is pushed but never added to the tree; only the
                // fixed pieces split from it, and the remainder at the textbox end, become
                // children.
                if( isCellMode() ) {
                    // work on a copy that is split into separate cells while its content is processed
                    stack.push( new CellLayout( top, new TextboxLayout( (TextboxLayout)operation ) ) );
                    remainingHeight = ((TextboxLayout)operation).getHeight();
                    pendingHeight = 0;
                } else {
                    // Outside cell modes the textbox becomes a single child and is not pushed, and
                    // its content and end operations are not handled.
                    top.addChild( new CellLayout( top, (TextboxLayout)operation ) );
                }
            } else if( operation instanceof PositionedElementCommand && isCellMode() ) {
                // Chunks are measured only while a working cell is the current container.
                if( stack.peek() instanceof CellLayout ) {
                    LayoutChunk chunk = ((PositionedElementCommand)operation).getElement();
                    LayoutElement top = stack.peek();
                    // text chunk
                    if( chunk.getChunkType() == 1 && top != null ) {
                        if( chunk.isFirst() ) {
                            rowHeight = 0;
                        }
                        TextElement ex = (TextElement)chunk;
                        int lineHeight = ex.getFont().getAscent() + ex.getFont().getDescent();
                        // Chunks with fonts of height 12 and 15 in one row give a row height of
                        // 15.
                        rowHeight = Math.max( rowHeight, lineHeight );

                        // Only chunks flagged as continued add the current row height to the
                        // pending total.
                        if( chunk.isContinued() ) {
                            pendingHeight += rowHeight;
                        }
                    }
                    // row chunk
                    if( chunk.getChunkType() == 2 && needsSplit( (ExpandableRow)chunk ) ) {
                        flushPending( top );
                    }
                }
            } else if( operation instanceof EndTextboxOperation && isCellMode() ) {
                LayoutElement top = stack.pop();
                // Any height still left after the splits becomes one last fixed cell copied from
                // the working cell, whose top has moved down with each split.
                if( remainingHeight > 0 ) {
                    TextboxLayout cellCopy = new TextboxLayout( ((CellLayout)top).getCell() );
                    LayoutElement parent = top.getParent();
                    CellLayout newCell = new CellLayout( parent, cellCopy );
                    newCell.setResizable( false );
                    parent.addChild( newCell );
                }
                remainingHeight = 0;
            } else if( operation instanceof BoxElement ) {
                LayoutElement top = stack.peek();
                BoxLayout2 boxLayout = new BoxLayout2( top, (BoxElement)operation );
                top.addChild( boxLayout );
            } else if( operation instanceof LineElement ) {
                LayoutElement top = stack.peek();
                LineLayout lineLayout = new LineLayout( top, (LineElement)operation );
                top.addChild( lineLayout );
            } else if( operation instanceof TableLayout2 ) {
                LayoutElement top = stack.peek();
                CrosstabLayout crosstabLayout = new CrosstabLayout( top, (TableLayout2)operation );
                top.addChild( crosstabLayout );
                stack.push( crosstabLayout );
            } else if( operation instanceof EndTableOperation ) {
                stack.pop();
            }
        }

        // An operation list without a band start fails earlier on peek, or here on get(0), because
        // the stack is empty.
        return new LayoutResult( stack.get( 0 ) );
    }

    private boolean isCellMode() {
        // Any mode outside these four builds one unsplit cell per textbox.
        return mode == LayoutMode.singlecell || mode == LayoutMode.linebreak || mode == LayoutMode.multicells || mode == LayoutMode.oneline;
    }

    private boolean needsSplit( ExpandableRow row ) {
        // In multicells mode every row chunk splits; in the other cell modes only rows without a
        // soft break do.
        return mode == LayoutMode.multicells ? true : !row.isSoftBreak();
    }

    /**
     * Moves the collected line heights of the current cell into a separate, fixed cell and shrinks the current cell accordingly.
     * @param top the current cell
     */
    private void flushPending( LayoutElement top ) {
        // Nothing is collected yet, or the cell is already used up.
        if( pendingHeight == 0 || remainingHeight <= 0 ) {
            return;
        }
        // Clamps the piece to the height left; a pending 40 with 25 remaining moves only 25.
        if( remainingHeight < pendingHeight ) {
            pendingHeight = Math.min( pendingHeight, remainingHeight );
        }
        TextboxLayout cell = ((CellLayout)top).getCell();
        TextboxLayout copy = new TextboxLayout( cell );
        copy.setHeight( pendingHeight );
        remainingHeight -= pendingHeight;
        // The copy is taken before the top moves, so the piece keeps the old top; setTop then
        // shrinks the working cell. For example, top 100, height 60 and a piece of 20 give a copy
        // at 100 with height 20 and a cell at 120 with height 40.
        top.setTop( top.getTop() + pendingHeight );

        LayoutElement parent = top.getParent();
        CellLayout newCell = new CellLayout( parent, copy );
        newCell.setResizable( false );
        parent.addChild( newCell );
        pendingHeight = 0;
    }

}
