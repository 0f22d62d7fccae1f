/*
 * Spreads sections over columns whose boundaries are given as x positions, so n positions yield
 * n-1 columns. The constructor builds a root MultiColumnAreaHtml with one
 * SingleColumnInMultiRegion per column. That area is optionally chained to the underlying appender
 * of the enclosing single column container, and every column is pointed at it. startSection maps a
 * section's x to a column and forwards the section to that column's container, which then also
 * receives endSection and endGroup. finish walks the linked areas and finishes each one, then
 * stores the lowest bottom as the report container's previous section bottom.
 */
package com.inet.report.renderer.html.containers;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.html.HtmlStyledLayout;
import com.inet.report.renderer.html.tree.GroupPart;
import com.inet.report.util.MemoryStream;

/**
 * 
 * The container supporting multi column layout
 * 
 *
 */
public class MultiColumnContainerHtml implements ColumnContainerHtml {

    /**
     * Column i spans from columnPositions[i] to columnPositions[i+1], so the last entry serves
     * only as a right edge.
     */
    private int[] columnPositions;

    /**
     * Containers of the most recently built area; each call to getMultiColumnArea replaces them.
     */
    private SingleColumnContainerHtml[] columnLayouts;

    /**
     * For each column, the area that currently receives its sections; all start at rootArea and
     * can be swapped through setCurrentArea.
     */
    private MultiColumnAreaHtml[] currentColumnAreas;

    private MultiColumnAreaHtml rootArea;

    private HtmlStyledLayout layout;

    private MemoryStream mainStream;

    private int posX;

    private SingleColumnContainerHtml currentSingleColumnContainer;

    public MultiColumnContainerHtml( int[] columnPositions, int previousBottomPos, HtmlStyledLayout layout,
                                     MemoryStream mainStream ) {
        this.columnPositions = columnPositions;
        this.layout = layout;
        this.mainStream = mainStream;
        // The first boundary is the left edge passed to every area's table.
        posX = columnPositions[0];
        // With a single position there are no columns, so no area is built, and startSection
        // always throws because no index passes its range check.
        if( columnPositions.length > 1 ) {
            currentColumnAreas = new MultiColumnAreaHtml[columnPositions.length - 1];
            // The root area is built only when the report's current column container is a single
            // column one; an UnderlyingSectionAppender used there becomes the wrapper, and any
            // other appender counts as no wrapper.
            ColumnContainerHtml currentContainer = layout.getCurrentReportContainer().getColumnContainer();
            if( currentContainer instanceof SingleColumnContainerHtml ) {
                SectionAppender wrappingAppender = ((SingleColumnContainerHtml)currentContainer).getAppender();
                UnderlyingSectionAppender prevUnderlyingAppender = null;
                if( wrappingAppender instanceof UnderlyingSectionAppender ) {
                    prevUnderlyingAppender = (UnderlyingSectionAppender)wrappingAppender;
                }
                rootArea = getMultiColumnArea( prevUnderlyingAppender, previousBottomPos );
                for( int i = 0; i < columnPositions.length - 1; i++ ) {
                    currentColumnAreas[i] = rootArea;
                }
            } else {
                // In this case the area slots stay null, so any later startSection fails with
                // "multi column area is not defined".
                BaseUtils.warning( "Layout preceeding the multi column layout is not a single column layout" );//should never happend
            }
        }
    }

    public void startSection( int x, int y, int width, int height, int sectionShiftY, boolean underlaying ) {
        // x must equal a boundary exactly and must not be the last one; for example, positions
        // {0,200,400} accept 0 or 200 but reject 400 or 50.
        int columnIndex = getIndex( x );
        if( columnIndex == -1 || columnIndex >= columnPositions.length - 1 ) {
            throw new IllegalArgumentException( "column position " + x + " has not been found" );
        }

        // A section wider than its column is clipped; with positions {0,200,400}, a section at 200
        // with width 300 becomes 200 wide.
        int columnWidth = columnPositions[columnIndex + 1] - columnPositions[columnIndex];
        if( width > columnWidth ) {
            width = columnWidth;
        }
        MultiColumnAreaHtml currentColumnArea = currentColumnAreas[columnIndex];
        if( currentColumnArea == null ) {
            throw new IllegalArgumentException( "multi column area is not defined" );
        }
        // Remembered so that endSection and endGroup reach the same column.
        currentSingleColumnContainer = currentColumnArea.getColumnContainer( columnIndex );
        currentSingleColumnContainer.startSection( x, y, width, height, sectionShiftY, underlaying );
        // When a column reuses its appender it does not update its own bottom, so the bottom is
        // set here to y + height for the next section's gap handling.
        currentSingleColumnContainer.setPrevSectionBottomPosition( y + height );
    }

    @Override
    public void endSection() {
        currentSingleColumnContainer.endSection();
    }

    @Override
    public void finish() {
        // currentMaxY starts at 0, so if no area exists the report's previous bottom becomes 0.
        MultiColumnAreaHtml area = rootArea;
        int currentMaxY = 0;
        while( area != null ) {
            area.finish();
            // Areas with a wrapping appender already handed their table to it in finish, so only
            // unwrapped areas are copied to the main stream.
            if( area.getPrevAppender() == null ) {
                area.writeContentTo( mainStream );
            }
            int currentY = area.getMaxY();
            if( currentY > currentMaxY ) {
                currentMaxY = currentY;
            }
            area = area.next();
        }
        HtmlStyledLayout.ReportContainerHtml container = layout.getCurrentReportContainer();
        // Content that follows starts below the lowest column of any area.
        container.setPrevSectionBottomPos( currentMaxY );
    }

    @Override
    public void setAppender( SectionAppender appender ) {
        // Each column gets its own copy from createCopy instead of sharing one instance; only the
        // columns of the latest area are reached.
        for( int i = 0; i < columnLayouts.length; i++ ) {
            columnLayouts[i].setAppender( appender.createCopy() );
        }
    }

    public void closeUnderlayedRegion() {
        for( int i = 0; i < columnLayouts.length; i++ ) {
            columnLayouts[i].closeUnderlayedRegion();
        }
    }

    private int getIndex( int columnPos ) {
        for( int i = 0; i < columnPositions.length; i++ ) {
            if( columnPositions[i] == columnPos ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a new area in which every column is a SingleColumnInMultiRegion with a fresh stream
     * starting at previousBottomPosition, and makes those containers the current columnLayouts.
     */
    MultiColumnAreaHtml getMultiColumnArea( UnderlyingSectionAppender wrapperAppender, int previousBottomPosition ) {
        SingleColumnContainerHtml[] columnLayouts = new SingleColumnContainerHtml[columnPositions.length - 1];
        this.columnLayouts = columnLayouts;
        // The array has two more slots than there are columns, and only the column slots are
        // filled; for example, {0,200,500} gives {200,300,0,0}.
        int[] columnWidths = new int[columnPositions.length + 1];
        for( int i = 0; i < columnPositions.length - 1; i++ ) {
            columnWidths[i] = columnPositions[i + 1] - columnPositions[i];
        }
        for( int i = 0; i < columnPositions.length - 1; i++ ) {
            MemoryStream columnStream = new MemoryStream();
            columnLayouts[i] =
                new SingleColumnInMultiRegion( layout, previousBottomPosition, columnStream, i );
            // With a wrapper, each column gets an UnderlyingSectionAppender built on the wrapper's
            // section, given that section's main stream and the column's own stream.
            if( wrapperAppender != null ) {
                MemoryStream underlyingStream = wrapperAppender.getWrappingSection().getMainStream();
                UnderlyingSectionAppender appender =
                    new UnderlyingSectionAppender( wrapperAppender.getWrappingSection(), layout,
                                                   previousBottomPosition, false, underlyingStream,
                                                   columnLayouts[i].getStream(), false );
                columnLayouts[i].setAppender( appender );
            }
        }

        return new MultiColumnAreaHtml( wrapperAppender, columnLayouts, columnWidths, posX, previousBottomPosition );
    }

    public MultiColumnAreaHtml getCurrentArea( int index ) {
        return currentColumnAreas[index];
    }

    public void setCurrentArea( MultiColumnAreaHtml area, int index ) {
        currentColumnAreas[index] = area;
    }

    @Override
    public void endGroup( GroupPart group ) {
        // Forwarded to the column that received the last section, passing null in place of the
        // given group.
        currentSingleColumnContainer.endGroup( null );
    }

    public void setCurrentSingleRegion( SingleColumnContainerHtml currentSingleColumnContainer ) {
        this.currentSingleColumnContainer = currentSingleColumnContainer;
    }

    /**
     * Uses the same maximum walk as finish but without finishing any area, so an unfinished area
     * contributes only its starting value or a value set through setMaxY.
     */
    public int getNextStartPos() {
        MultiColumnAreaHtml area = rootArea;
        int currentMaxY = 0;
        while( area != null ) {
            int currentY = area.getMaxY();
            if( currentY > currentMaxY ) {
                currentMaxY = currentY;
            }
            area = area.next();
        }
        return currentMaxY;
    }

    public SingleColumnContainerHtml getCurrentSingleColumnContainer() {
        return currentSingleColumnContainer;
    }
}
