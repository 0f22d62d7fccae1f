package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlStyledLayout;
import com.inet.report.renderer.html.tree.GroupPart;
import com.inet.report.util.MemoryStream;

/**
 * Appender for the the section Html element wrapping with reamer layers visibility.
 */
public class UnderlyingSectionAppender implements SectionAppender {

    /** The output stream for all elements that should always be written */
    private MemoryStream overlappingStream;
    /** The output stream for all elements written after the layers element or after the nested section elements */
    private MemoryStream baseStream;

    /** The HTML-section element fitting all elements of the given "underlyingSection" sections. */
    private HtmlStyledLayout.SectionHtml wrappingSection;

    /** The TML layout - generates all HTML elements except the wrapping section */
    private HtmlStyledLayout layout;

    /** The y position of the wrapparing-section bottom position */
    private int bottomPosOfUnderlyingRegion;
    /** The bottom position of the section coming before the wrapping */
    private int prevSectionBottomPos;
    /** The column container of the layout */
    private ColumnContainerHtml columnLayout;

    /**
     * The wrapping section's origin is captured once so later sections can be written relative to
     * it, even after wrappingSection is nulled when the region closes.
     */
    private final int wrappingSectionX;
    private final int wrappingSectionY;
    /** Should all collapsed areas be closed after this appender is closed. */
    private boolean closeAtferFinish;

    /**
     * Creates new UnderlyingSectionAppender.
     *
     * @param section the Html section element wrapping other elements
     * @param layout the Html tree layout element
     * @param prevSectionBottomPos the bottom position of the section coming before the wrapping
     * @param child {@code true} if the wrapping section should be started, {@code false} otherwise
     * @param baseStream the output stream for all elements written after the layers element or after
     *            the nested section elements
     * @param overlapping the output stream for all elements that should always be written
     * @param closeAtferFinish should all collapsed areas be closed after this appender is closed.
     */
    public UnderlyingSectionAppender( HtmlStyledLayout.SectionHtml section, HtmlStyledLayout layout,
                                      int prevSectionBottomPos, boolean child, MemoryStream baseStream,
                                      MemoryStream overlapping, boolean closeAtferFinish) {
        wrappingSection = section;
        wrappingSectionX = section.getX();
        wrappingSectionY = section.getY();
        this.prevSectionBottomPos = prevSectionBottomPos;
        this.layout = layout;
        this.columnLayout = layout.getCurrentReportContainer().getColumnContainer();
        if (child) {
            section.start( layout, 0 );
        }
        // The underlying region initially ends at the wrapping section's minimum height; it grows
        // as overlapping sections extend below it.
        this.bottomPosOfUnderlyingRegion = wrappingSectionY + section.getMinHeight();
        this.baseStream = baseStream;
        this.overlappingStream = overlapping;
        this.closeAtferFinish = closeAtferFinish;
    }

    @Override
    public void startAppendSection( int oldX, int oldY, int width, int height, int columnIndex, boolean checkCollapse ) {
        // A section starting above the current region bottom overlaps the wrapping section and is
        // nested into it; anything at or below the bottom leaves the region.
        if (oldY < bottomPosOfUnderlyingRegion) {
            // append section to the wrapping section
            layout.setElementStream( baseStream );
            // Extend the region so later sections starting inside this one are still treated as
            // overlapping. Example: bottom 100, section at y 80 with height 50 moves the bottom to
            // 130.
            if (oldY + height > bottomPosOfUnderlyingRegion) {
                bottomPosOfUnderlyingRegion = oldY + height;
            }
            // Coordinates inside the wrapping section are relative to its origin. Example:
            // wrapping y 200, section y 230 gives a shift of 30.
            int yShift = oldY - wrappingSectionY;
            layout.writeSectionBgAsBox( oldX - wrappingSectionX, yShift, width, height, columnIndex );
            // Background boxes go to the base stream, the section's elements go to the overlapping
            // stream, which is merged into the base stream only when the region closes.
            layout.setElementStream( overlappingStream );
            if (layout.isWritingeGroupMarksAfterPageBreakAllowed()) {
                layout.writeDelayedGroupHeaders( overlappingStream, true );
                layout.setGroupSizeAndPosition( yShift, width, yShift + height );
                yShift = layout.getSectionShiftRelativeGroup( yShift );
            }
            layout.getCurrentReportContainer().setSectionShiftY( yShift );
        } else {
					// Only a single-column container closes the region here; multi-column
					// containers switch areas in getNextSectionAppender instead.
					if (layout.getCurrentReportContainer().getColumnContainer() instanceof SingleColumnContainerHtml) {

						closeUnderlayedRegion();
					}
            layout.getCurrentReportContainer().setSectionShiftY( 0 );
            // append other section to the base stream
            SimpleSectionAppender newSectionAppender = new SimpleSectionAppender(layout, prevSectionBottomPos, baseStream );
            columnLayout.setAppender(newSectionAppender);
            newSectionAppender.startAppendSection( oldX, oldY, width, height, columnIndex, checkCollapse );
		}
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.html.containers.SectionAppender#closeUnderlayedRegion()
     */
    @Override
    public void closeUnderlayedRegion() {
        // Group breaks are written to the overlapping stream before it is merged, so they stay
        // inside the wrapping section.
        layout.handleGroupBreak( overlappingStream, true, false );
        // The overlapping content is copied before the section is closed, so it ends up inside the
        // closing tag; nulling wrappingSection makes a second call write no second close.
        if(closeAtferFinish){
            overlappingStream.writeTo( baseStream );
            overlappingStream.reset();
            if(wrappingSection != null){
                wrappingSection.closeSection( baseStream );
                wrappingSection = null;
            }
        }
    }

    @Override
    public boolean endAppendSection() {
        layout.setElementStream( baseStream );
        layout.endTextBox();
        layout.getCurrentReportContainer().setSectionShiftY( 0 );
        // Always false; this appender never reports that it must be replaced on ending a section.
        return false;
    }

    @Override
    public SectionAppender createCopy() {
        // The copy gets fresh, empty streams and does not restart the section, so output written
        // through it stays separate from this appender's streams.
        return new UnderlyingSectionAppender( wrappingSection, layout, prevSectionBottomPos, false, new MemoryStream(),
                                              new MemoryStream(), closeAtferFinish );
    }

    @Override
    public void startAddSubreport( int oldX, int oldY, int width, int height, Adornment adornment, String linkedId,
                                   HtmlStyledLayout.ReportContainerHtml csReport ) {
        layout.startReport( oldX, oldY, width, height, adornment, overlappingStream, linkedId );
    }

    @Override
    public int getMaxY() {
        return bottomPosOfUnderlyingRegion;
    }

    @Override
    public SectionAppender getNextSectionAppender( int oldX, int oldY, int width, int height, int columnIndex,
                                                   boolean checkCollapse, int yPos, int subreportIndex ) {
        // Same overlap rule as startAppendSection: the appender stays in use and only widens its
        // region.
        if (oldY < bottomPosOfUnderlyingRegion) {
            if (oldY + height > bottomPosOfUnderlyingRegion) {
                bottomPosOfUnderlyingRegion = oldY + height;
            }
            return this;
        }
        MemoryStream appendStream = baseStream;
        SingleColumnContainerHtml nextAppender = null;
        // Captured before any area switch so a new wrapping appender knows where the previous
        // region ended.
        int oldPosition = bottomPosOfUnderlyingRegion;
        if (layout.getCurrentReportContainer().getColumnContainer() instanceof MultiColumnContainerHtml) {
            MultiColumnContainerHtml multiContainer = (MultiColumnContainerHtml)layout.getCurrentReportContainer()
                    .getColumnContainer();
            MultiColumnAreaHtml currentColumnArea = multiContainer.getCurrentArea( subreportIndex );
            // A prior appender means the current multicolumn area is already used, so output moves
            // on to the next area.
            if (currentColumnArea.getPrevAppender() != null) {
                //this means we are not in the first multicolumn area - switch to the next one
                MultiColumnAreaHtml nextColumnArea = currentColumnArea.next();
                if (nextColumnArea == null) {
                    // the last area is currently in use - create the new multicolumn area
                    int maxY = currentColumnArea.getMaxY();
                    SingleColumnContainerHtml columnContainer = currentColumnArea.getColumnContainer( subreportIndex );
                    int currentAreaRealMaxY = columnContainer.getMaxY();
                    // The area's recorded bottom is raised to the real content bottom so the new
                    // area starts below all content.
                    if (currentAreaRealMaxY > maxY) {
                        currentColumnArea.setMaxY( currentAreaRealMaxY );
                    }
                    nextColumnArea = multiContainer.getMultiColumnArea( null, currentAreaRealMaxY );
                    currentColumnArea.setNext( nextColumnArea );
                }
                nextAppender = nextColumnArea.getColumnContainer( subreportIndex );
                multiContainer.setCurrentArea( nextColumnArea, subreportIndex );
                multiContainer.setCurrentSingleRegion( nextAppender );
            }
            if (nextAppender != null) {
                appendStream = nextAppender.getStream();
            }
        }

        // In both branches the current region is closed first so its content is flushed before the
        // next appender writes to the stream.
        if (checkCollapse) {
            closeUnderlayedRegion();
            HtmlStyledLayout.SectionHtml section = new HtmlStyledLayout.SectionHtml( oldX, oldY, width, height, -1,
                                                                                     null, appendStream,
                                                                                     layout.isLayoutNotEmpty() );
            UnderlyingSectionAppender appender = new UnderlyingSectionAppender( section, layout, oldPosition, true, appendStream,
                                                        new MemoryStream(), true );
            if (nextAppender != null) {
                nextAppender.setAppender( appender );
            }
            return appender;
        } else {
            closeUnderlayedRegion();
            return new SimpleSectionAppender( layout, bottomPosOfUnderlyingRegion, appendStream );
        }
    }

    /**
     * Returns the wrapping Html section element.
     *
     * @return the wrapping Html section element
     */
    HtmlStyledLayout.SectionHtml getWrappingSection() {
        return wrappingSection;
    }

    @Override
    public void endGroup( GroupPart lastGroup ) {
        layout.writeDelayedGroupHeaders( overlappingStream, false );
        // Closes the group element opened for this group inside the overlapping stream, after any
        // delayed headers.
        overlappingStream.writeASCII( "</div>" );
    }

    /**
     * Writres nested HTML elements to wrapping section.
     *
     * @param stream the stream containing all nested (of the wrapping section) HTML elements
     */
    public void writeOverlappingStream(MemoryStream stream) {
        stream.writeTo(overlappingStream);
    }

    @Override
    public void finishSubreport() {
        // Closes the two nested elements opened for the subreport.
        overlappingStream.writeASCII( "</div></div>\n" );
    }

}
