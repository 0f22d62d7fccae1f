/*
 * Collects the text chunks, images and graphics that the report renderer draws into TextLine
 * objects, kept in ascending order of their bottom y. When a section footer is written, it flushes
 * those lines in order into the shared OperationList: empty spacer lines, each line's own
 * operations, its tab stops with their parts, then a NewLine. Subreport and crosstab output is
 * handled differently. subX and subY shift every coordinate while a subreport is open. Crosstab
 * chunks go straight to the list, and afterWriteCrossTab later moves each table into a special
 * line. Bullet lists collect into one special line until their list nesting closes.
 * setOperationList must be called before any section is written, because every write method uses
 * the operation list.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.AbstractLineElement;
import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.Line;
import com.inet.report.Report;
import com.inet.report.ReportException;
import com.inet.report.RichTextLayouter;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.TextProperties;
import com.inet.report.TextPropertiesUtils;
import com.inet.report.Utils;
import com.inet.report.XYLayoutLineProcessor;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.base.ElementState;
import com.inet.report.renderer.base.FieldElementState;
import com.inet.report.renderer.base.PaintLaterState;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.BufferedGraphics2D;
import com.inet.report.renderer.doc.EditableLayout;

import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.text.Position;

/**
 * The editable strategy creates a document tree.  This tree can later be printed on an {@link EditableLayout}.
 */
class EditableLayoutStrategy extends LayoutStrategy {

    /**
     * Source of the adornments created for borders in setBounds.
     */
    private final RendererDocument renderer;

    /**
     * Lines of the current section, sorted ascending by bottom y (TextLine.getOffset) so that
     * binarySearch can locate and insert lines.
     */
    private final ArrayList<TextLine> lines = new ArrayList<>();
    private final RichTextLayouter textElementLayouter;
    /**
     * Target list shared with the caller; set through setOperationList before any other write
     * call.
     */
    private OperationList operations;
    /**
     * Size of the operation list when the current section began; resetSectionImpl and
     * afterWriteCrossTab use it as the lower bound.
     */
    private int sectionStart;
    /**
     * Horizontal extent of the text element being written, set in writeFieldOrText and read by
     * drawChunk to place tab stops.
     */
    private int boxLeft;
    private int boxRight;
    /**
     * Tab position and alignment chosen at the last new-line chunk; later text chunks are grouped
     * under the tab stop at this x.
     */
    private int tabPos;
    private int tabAlignment;
    /**
     * Bottom y of the last flushed line, relative to the coordinates of the section being flushed;
     * the vertical gap to the next line is measured from here.
     */
    private int lineOffset;

    /**
     * Height and font of the previous flushed line, remembered so that addEmptyLines can size
     * spacer lines when a line has no font of its own.
     */
    private int lastLineHeight;
    private FontLayout lastLineFontLayout;

    /**
     * Offset of the open subreport, added to every coordinate while isSubreport is true.
     */
    private int subX;
    private int subY;
    private boolean isSubreport;

    /**
     * True between beforeWriteCrossTab and afterWriteCrossTab; chunks and images then go directly
     * to the operation list instead of into lines.
     */
    private boolean isCrosstab;
    /**
     * Special line that is open while a bullet list is collected, and the current nesting depth of
     * list begin/end tags.
     */
    private TextLine bulletList;
    private int bulletLevel;

    /**
     * Fallback line height of 240, used when no previous line height or font is known and as the
     * assumed height of images and graphics.
     */
    private static final int DEFAULT_LINE_HEIGHT = 12 * 20;

    /**
     * Create a layout strategy for editable elements. The xy-layout strategy is used to layout the text on all
     * elements.
     *
     * @param renderer the report document
     */
    EditableLayoutStrategy( RendererDocument renderer ) {
        this.renderer = renderer;
        // Text elements are laid out with an XYLayoutLineProcessor, so the results arrive as
        // positioned chunks through drawChunk.
        this.textElementLayouter = RichTextLayouter.create( renderer, new XYLayoutLineProcessor( false, false ) );
        // Must run before any rendering, so that all text is laid out without rotation.
        patch( renderer );
    }

    /**
     * Walks every section of the report and clears text rotation on its elements.
     */
    private static void patch( final Report report ) {
        final ArrayList<Section> sections = report.getSections();
        final int size = sections.size();
        for( int i = 0; i < size; i++ ) {
            final Section section = sections.get( i );

            patch( section );
        }
    }

    /**
     * Sets text rotation and glyph orientation to 0 and removes their formulas, so that chunks
     * arrive horizontal and can be merged into lines. Subreports are patched recursively through
     * their own renderer.
     */
    private static void patch( Section section ) {
        final int reportElementsCount = section.getReportElementsCount();
        for( int i = 0; i < reportElementsCount; i++ ) {
            final Element element = section.getReportElement( i );

            if( element instanceof TextProperties ) {
                TextProperties txtProps = (TextProperties)element;
                txtProps.setTextRotation( 0 );
                txtProps.setTextRotationFormula( null );
                txtProps.setGlyphOrientation( 0 );
                txtProps.setGlyphOrientationFormula( null );
            }

            switch( element.getType() ) {

                case 39: // subreport
                    patch( Utils.getRenderer( ( (Subreport)element ).getEngine() ) );
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    void setOperationList( @Nonnull OperationList operations ) {
        this.operations = operations;
    }

    @Override
    void finishPageImpl() {
        // Nothing
    }

    @Override
    void restoreSavePointImpl( RendererDocumentSavePoint panel ) {
        // Nothing
    }

    @Override
    void updateSavePointImpl( RendererDocumentSavePoint panel ) {
        // Nothing
    }

    @Override
    void startMultiColumnHook( int columnCount, int columnWidth, int spaceBetweenColumns ) {
        // Nothing
    }

    @Override
    void endMultiColumnHook() {
        // Nothing
    }

    @Override
    void resetSectionImpl() {
        // Discards every operation added since writeSectionImpl recorded sectionStart, so the
        // section can be written again.
        operations.removeAllOperationsFrom( sectionStart );
    }

    @Override
    void handleSuppressSection() {
        // Nothing
    }

    @Override
    void writeSectionImpl( SectionState section, int secStart ) {
        // Records where this section's operations begin in the list.
        sectionStart = operations.size();
    }

    @Override
    void writeSectionHeader( SectionState state, int secHeaderHeight, int secTop ) {
        // Nothing
    }

    @Override
    void writeSectionFooter( SectionState state, int offset ) {
        // A bullet list still open at the footer is closed first, so its special line gets its
        // final y and height before the flush.
        if( bulletList != null ) {
            bulletList.updateBulletList();
            bulletList = null;
        }
        // Inside a subreport, lines are not flushed; subY grows by the section offset, so the next
        // section's lines stack below in the same line set. They are flushed with the enclosing
        // section.
        if( isSubreport ) {
            subY += offset;
        } else {
            // Lines are already sorted by y, so they are emitted top to bottom. Spacer lines fill
            // the gap between the previous line's bottom and this line's top.
            for( int i = 0; i < lines.size(); i++ ) {
                TextLine line = lines.get( i );

                int lineHeight = line.getHeight();
                addEmptyLines( line.getY() - lineOffset, lineHeight, line.getFontLayout() );

                line.addTo( operations );
                ArrayList<TabStop> tabs = line.getTabs();
                for( TabStop tabStop : tabs ) {
                    operations.add( tabStop );
                    final ArrayList<LinePart> parts = tabStop.getLineParts();
                    operations.addAll( parts );
                }

                operations.add( NewLine.INSTANCE );

                lineOffset = line.getOffset();
            }
            // Makes lineOffset relative to the next section, whose coordinates start at 0.
            // Example: last line bottom 500, section offset 1000 gives -500. A next line with top
            // 100 then sees a gap of 600.
            lineOffset -= offset;
            lines.clear();
        }
    }

    /**
     * Emits blank text lines to cover a vertical gap y. A spacer is added while more than half of
     * a spacer height remains. Example: gap 600 and height 240 give 600>120 and 360>120, but not
     * 120>120, so two blank lines.
     */
    private void addEmptyLines( int y, int lineHeight, FontLayout fontLayout ) {

        if( lastLineHeight <= 0 ) {
            lastLineHeight = DEFAULT_LINE_HEIGHT;
        }
        // minHeight is only used to size the EmptyFontLayout when neither this line nor the
        // previous one has a font.
        int minHeight = Math.min( lineHeight, lastLineHeight );

        if( fontLayout == null ) {
            fontLayout = lastLineFontLayout != null ? lastLineFontLayout : new EmptyFontLayout( minHeight );
        }
        // The smaller of this font's and the last font's ascent+descent+leading is used, so that
        // the spacers do not overshoot the gap.
        int hl = fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading();
        if( lastLineFontLayout != null ) {
            int lasthl = lastLineFontLayout.getAscent() + lastLineFontLayout.getDescent()
                    + lastLineFontLayout.getLeading();
            if( lasthl < hl ) {
                fontLayout = lastLineFontLayout;
                hl = lasthl;
            }
        }
        while( y > hl / 2 ) {
            operations.add( new LinePart( new TextChunk( "", new FontContext( fontLayout, 0, 0 ) ), 0, 0, 0 ) );
            operations.add( NewLine.INSTANCE );
            y -= hl;
        }

        // Remembered for the next call, even when no spacer was emitted.
        lastLineHeight = lineHeight;
        lastLineFontLayout = fontLayout;
    }

    @Override
    void beforeWriteCrossTab() {
        isCrosstab = true;
    }

    @Override
    void afterWriteCrossTab() {
        isCrosstab = false;
        // Tables are processed from the last one backwards. Each pass removes the operations from
        // the table to the end, so the next search finds the previous table, whose tail then holds
        // only its own operations. The loop stops once the index drops below sectionStart.
        for( int i = operations.lastIndexOfClassSkipSubreports( StartTable.class ); i >= sectionStart; i = operations
                .lastIndexOfClassSkipSubreports( StartTable.class ) ) {
            StartTable startTable = (StartTable)operations.get( i );
            int y = startTable.getY();
            int height = 0;
            int[] rowHeights = startTable.getRowHeights();
            for( int rowHeight : rowHeights ) {
                height += rowHeight;
            }
            // The special line's bottom is the table top plus the sum of its row heights, and its
            // height is that sum. The table therefore occupies exactly the line.
            TextLine line = createSpecialLine( y + height, height );
            // The table is now positioned by its line, so its own y is reset.
            startTable.setY( 0 );
            for( int j = i; j < operations.size(); j++ ) {
                DocumentOperation op = operations.get( j );
                line.add( op );
            }
            operations.removeAllOperationsFrom( i );
        }
    }

    //
    // The element layout instruction.
    // All elements are set directly in the line.
    //
    @Override
    void writeBox( int x, int y, int width, int height, AbstractLineElement element, boolean rounded ) {
        // Nothing
    }

    @Override
    void writePaintLater( @Nonnull PaintLaterState psb, int x, int y, int secStart, int height,
            @Nonnull AbstractLineElement element ) throws ReportException {
        // Nothing
    }

    @Override
    void writeLine( int x, int y, int width, int height, @Nonnull Line element, boolean rounded ) {
        // Nothing
    }

    @Override
    void writeSubreportStart( Subreport subreport ) {
        this.subX = subreport.getX();
        this.subY = subreport.getY();
        this.isSubreport = true;
    }

    @Override
    void writeSubreportFinish( int secHeight ) {
        this.subX = this.subY = 0;
        this.isSubreport = false;
    }

    @Override
    void breakSubreport() {
        this.subX = this.subY = 0;
        this.isSubreport = false;
    }

    /**
     * Writes one text or field element. Returns the computed height even when it is 0 or less and
     * nothing was written.
     */
    @Override
    int writeFieldOrText( ElementState<? extends Element> state, int offset, StartCell startCell )
            throws ReportException {
        if( bulletList != null ) {
            bulletList.updateBulletList();
            bulletList = null;
        }
        if( startCell != null ) {
            operations.add( startCell );
        }
        Element element = state.getModel();
        // An open bullet list was closed above, because a new element starts fresh content.
        int height = textElementLayouter.computeHeight( element, offset, true );
        if( height > 0 ) {
            // The box edges set here are what drawChunk uses for the left, centered and right tab
            // positions of this element's lines.
            boxLeft = element.getX();
            boxRight = boxLeft + element.getWidth();
            int opsSize = operations.size();

            textElementLayouter.writeTextElement( element );

            // Only when the element produced exactly one operation, and that operation is a
            // DrawGraphics, is it moved into a line with its bounds set.
            DocumentOperation operation = opsSize == operations.size() - 1
                    ? operations.get( opsSize )
                    : null;
            if( operation instanceof DrawGraphics ) {
                setBounds( (DrawGraphics)operation, element, height );
            }
        }
        if( startCell != null ) {
            operations.add( EndCell.INSTANCE );
        }
        return height;
    }

    /**
     * Positions a graphics operation relative to the line that holds the element's y, with a probe
     * height of 240. It then moves the operation from the end of the flat list into that line.
     * Precondition: graphics must be the last operation in the list.
     */
    @Override
    void setBounds( @Nonnull DrawGraphics graphics, @Nonnull Element element, int height ) {
        Adornment adornment = renderer.createAdornment( (BorderProperties)element );
        int textRotation = 0;
        if( element instanceof TextProperties ) {
            textRotation = TextPropertiesUtils.evalTextRotation( (TextProperties)element );
        }
        // The element's top y is passed as the line bottom, so the graphics hang below that line's
        // top by element.getY() - (line.getY() - subY).
        EditableLayoutStrategy.TextLine line = findLine( element.getY(), 240 );
        graphics.setBounds( element.getX() + subX, element.getY() - ( line.getY() - subY ), element.getWidth(), height,
            adornment, textRotation, null, null );
        operations.remove( operations.size() - 1 );
        line.add( graphics );
    }

    @Override
    int writeField( FieldElementState state, int offset, StartCell startCell ) throws ReportException {
        return writeFieldOrText( state, offset, startCell );
    }

    /**
     * Text chunks in lines are grouped by tab stop. New-line chunks set the tab position for the
     * following text. A list chunk (type 4) opens a bullet list that captures every chunk until
     * its begin/end tags balance. Any other chunk type outside a bullet list is dropped.
     */
    @Override
    void drawChunk( @Nonnull Chunk chunk, int x, int y, int alignment ) {
        if( isCrosstab ) {
            operations.add( new LinePart( chunk, x + subX, y + subY, alignment ) );
        } else {
            switch( chunk.getChunkType() ) {
                case 2: // new line
                    if( bulletList != null ) {
                        bulletList.add( NewLine.INSTANCE );
                    } else {
                        tabAlignment = alignment;
                        // Alignments 0, 1 and 4 tab from the box's left edge. Example: box
                        // 1000..3000 with subX 0 centers at 2000 and right-aligns at 3000.
                        switch( alignment ) {
                            case 0:
                            case 1:
                            case 4:
                                tabPos = boxLeft + subX;
                                break;
                            case 2: // centered
                                tabPos = ( ( boxLeft + boxRight ) / 2 ) + subX;
                                break;
                            case 3: // right aligned
                                tabPos = boxRight + subX;
                                break;
                            default:
                                // keep X
                        }
                    }
                    break;
                case 1: { // text
                    if( bulletList != null ) {
                        bulletList.add( new LinePart( chunk, x + subX, y + subY, alignment ) );
                    } else {
                        TextChunk textChunk = (TextChunk)chunk;
                        FontLayout fontLayout = textChunk.getFontLayout();
                        int height = fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading();
                        // The chunk's y is treated as the line bottom, and its font height is the
                        // probe height for matching an existing line.
                        TextLine line = findLine( y, height );
                        // Keeps the tallest font seen on the line, which sets the line's height
                        // and the spacing around it.
                        line.updateFontLayout( height, fontLayout );
                        // Text at the same tab position joins one TabStop, which is created and
                        // inserted sorted by x when it is new.
                        TabStop tab = line.findTab( tabPos, tabAlignment );
                        tab.addLinePart( new LinePart( textChunk, x + subX, y + subY, alignment ) );
                    }
                    break;
                }
                default:
                    if( bulletList == null ) {
                        // only a list chunk starts a bullet list
                        if( chunk.getChunkType() != 4 ) {
                            return;
                        }
                        // The special line starts with a height of at most y (for example y=100,
                        // last height 240 gives 100), and a TabStop at the list's x opens it.
                        // updateBulletList later recomputes y and height.
                        bulletList = createSpecialLine( y, Math.min( y, lastLineHeight > 0 ? lastLineHeight
                                : DEFAULT_LINE_HEIGHT ) );
                        bulletList.add( new TabStop( x + subX, alignment ) );
                    }
                    bulletList.add( new LinePart( chunk, x + subX, y + subY, alignment ) );
                    // Nesting is counted only on list chunks. When it returns to 0, the list line
                    // is finalized and the capture ends.
                    if( chunk.getChunkType() == 4 ) {
                        if( ( (ListChunk)chunk ).isBeginningTag() ) {
                            bulletLevel++;
                        } else {
                            bulletLevel--;
                            if( bulletLevel == 0 ) {
                                bulletList.updateBulletList();
                                bulletList = null;
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Outside a crosstab, the image is added to a line whose bottom is its top plus 240. rect is
     * shifted in place: x by subX, and y to be relative to that line's top.
     */
    @Override
    void drawImage( Image image, byte[] data, String format, HashMap<String, byte[]> imageMap, Rectangle srcRect,
            Rectangle rect, Adornment adornment, String title, String description ) {
        DrawImage op = new DrawImage( image, data, format, imageMap, rect, rect, adornment, title, description );
        if( isCrosstab ) {
            operations.add( op );
        } else {
            TextLine line = findLine( rect.y + DEFAULT_LINE_HEIGHT, DEFAULT_LINE_HEIGHT );
            rect.x += subX;
            rect.y -= line.getY() - subY;
            line.add( op );
        }
    }

    /**
     * Works like drawImage for graphics and returns the operation so the caller can still set its
     * bounds.
     */
    @Override
    DrawGraphics drawGraphics( int x, int y, int width, int height, Adornment adornment, BufferedGraphics2D graphics,
            String svg, String title ) {
        EditableLayoutStrategy.TextLine line = findLine( y + DEFAULT_LINE_HEIGHT, DEFAULT_LINE_HEIGHT );
        y = y - ( line.getY() - subY );
        DrawGraphics op = new DrawGraphics( x + subX, y, width, height, adornment, graphics, svg, title );
        line.add( op );

        return op;
    }

    /**
     * Creates a line that findLine's nearest-match step never returns, for tables and bullet
     * lists. It is inserted at its sorted position, before any line with the same bottom y.
     */
    TextLine createSpecialLine( int yPos, int height ) {
        yPos += subY;
        int i = binarySearch( lines, yPos );
        if( i < 0 ) {
            i = -i - 1;
        }
        TextLine line = new TextLine( yPos, height );
        line.setSpecial();
        lines.add( i, line );
        return line;
    }

    /**
     * One positioned chunk. Drawing forwards only the chunk and alignment; x serves as the
     * Position offset, and y is read by updateBulletList.
     */
    static class LinePart extends EditableLayoutOperation implements Position {

        private Chunk chunk;
        private int x;
        private int y;
        private int alignment;

        LinePart( @Nonnull Chunk chunk, int x, int y, int alignment ) {
            this.chunk = chunk;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.text.Position#getOffset()
         */
        @Override
        public int getOffset() {
            return x;
        }

        Chunk getChunk() {
            return chunk;
        }

        @Override
        void draw( @Nonnull EditableLayout layout ) throws ReportException {
            layout.drawChunk( chunk, alignment );
        }

        public int getY() {
            return y;
        }
    }

    /**
     * A tab position in a line, holding the chunks laid out from it. The flush emits the tab, then
     * its parts in insertion order.
     */
    static class TabStop extends EditableLayoutOperation implements Position {

        private int x;
        private int alignment;
        private ArrayList<LinePart> parts = new ArrayList<>();

        TabStop( int x, int alignment ) {
            this.x = x;
            this.alignment = alignment;
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.text.Position#getOffset()
         */
        @Override
        public int getOffset() {
            return x;
        }

        @Override
        void draw( @Nonnull EditableLayout layout ) throws ReportException {
            layout.tab( x, alignment );
        }

        void addLinePart( LinePart part ) {
            parts.add( part );
        }

        ArrayList<LinePart> getLineParts() {
            return parts;
        }
    }

    /**
     * A row of output keyed by its bottom y (getOffset). getY returns the top, y - height. It
     * holds tab stops for text and a lazily created list of other operations, such as images,
     * graphics, tables or bullet content.
     */
    static class TextLine implements Position {

        private int y;
        private int height;
        private ArrayList<TabStop> tabs = new ArrayList<>();
        private ArrayList<DocumentOperation> operations;
        private FontLayout layout;
        private boolean special;

        /**
         * A height of 0 or less is rejected, because match divides by heights and getY depends on
         * the height being positive.
         */
        TextLine( int y, int height ) {
            this.y = y;
            this.height = height;
            if( height <= 0 ) {
                throw new IllegalStateException( "height: " + height );
            }
        }

        /**
         * The first font is always taken; after that, a font replaces it only when it is taller.
         */
        void updateFontLayout( int height, @Nonnull FontLayout layout ) {
            if( this.layout == null || height > this.height ) {
                this.layout = layout;
                this.height = height;
            }
        }

        @Nullable
        FontLayout getFontLayout() {
            return layout;
        }

        void add( @Nonnull DocumentOperation operation ) {
            if( operations == null ) {
                operations = new ArrayList<>();
            }
            operations.add( operation );
        }

        void addTo( OperationList list ) {
            if( operations != null ) {
                list.addAll( operations );
            }
        }

        // y position of line is set to the y position of the last line part
        void updateBulletList() {
            // Uses the y of the last LinePart, not the largest. Example: created at y=1000, last
            // part at 1600, font height 240 gives height 840 and y 1600, so the top stays at 760.
            int yMax = 0;
            for( DocumentOperation op : operations ) {
                if( op instanceof LinePart ) {
                    LinePart part = (LinePart)op;
                    if( layout == null && part.getChunk().getChunkType() == 1 ) {
                        layout = ( (TextChunk)part.getChunk() ).getFontLayout();
                    }
                    yMax = part.getY();
                }
            }
            int hl = layout != null ? layout.getAscent() + layout.getDescent() + layout.getLeading()
                    : DEFAULT_LINE_HEIGHT;

            height = yMax - this.y + hl;
            this.y = yMax;
        }

        float match( int lineY, int lheight ) {
            if( special ) {
                return 0;
            }

            int y0 = Math.max( lineY - lheight, y - height );
            int y1 = Math.min( lineY, y );

            int h = y1 - y0;
            if( h >= 0 ) {
                return (float)h / lheight;
            }

            return 0;
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.text.Position#getOffset()
         */
        @Override
        public int getOffset() {
            return y;
        }

        /**
         * Top edge of the line; writeSectionFooter measures gaps from it, and positions of images
         * and graphics are made relative to it.
         */
        public int getY() {
            return y - height;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Marks this line as special so that it never matches another position.
         */
        public void setSpecial() {
            this.special = true;
        }

        /**
         * @return the tab stops
         */
        public ArrayList<TabStop> getTabs() {
            return tabs;
        }

        /**
         * Returns the tab stop at exactly x. Otherwise it inserts a new one at the sorted
         * position. The alignment is only used when a tab stop is created.
         */
        TabStop findTab( int x, int alignment ) {
            final int index = binarySearch( tabs, x );

            if( index >= 0 ) {
                return tabs.get( index );
            }

            TabStop tabStop = new TabStop( x, alignment );
            tabs.add( -index - 1, tabStop );

            return tabStop;
        }

    }

    /**
     * Works like Arrays.binarySearch, using each element's getOffset. The list must be sorted
     * ascending by offset. With duplicate offsets, any one of them may be found. When nothing is
     * found, it returns -(insertion point + 1).
     */
    static final int binarySearch( List<? extends Position> list, int offset ) {
        int low = 0;
        int high = list.size() - 1;

        while( low <= high ) {
            int mid = ( low + high ) >>> 1;
            Position p = list.get( mid );
            int midVal = p.getOffset();

            if( midVal < offset ) {
                low = mid + 1;
            } else if( midVal > offset ) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -( low + 1 );
    }

    /**
     * Returns the line that a band ending at yPos with the given height belongs to, creating one
     * if needed.
     */
    @Nonnull
    TextLine findLine( int yPos, int height ) {
        yPos += subY;
        int i = binarySearch( lines, yPos );
        // An exact bottom match is returned even if that line is special, because match is not
        // consulted here.
        if( i >= 0 ) {
            // perfect match
            return lines.get( i );
        }
        // find nearest match
        i = -i - 1;

        TextLine nearestFollowing = null;
        TextLine nearestPriorLine = null;
        float followingMatch = 0;
        float priorLineMatch = 0;
        // Only the two neighbours of the insertion point are tested. The following line wins over
        // the prior one, and either needs more than half of the probe height to overlap.
        if( i < lines.size() ) {
            nearestFollowing = lines.get( i );
            followingMatch = nearestFollowing.match( yPos, height );
        }
        if( i > 0 && i <= lines.size() ) {
            nearestPriorLine = lines.get( i - 1 );
            priorLineMatch = nearestPriorLine.match( yPos, height );
        }
        if( followingMatch > 0.5 ) {
            return nearestFollowing;
        }
        if( priorLineMatch > 0.5 ) {
            return nearestPriorLine;
        }

        // create new line
        TextLine line = new TextLine( yPos, height );
        lines.add( i, line );

        return line;
    }

    /**
     * Stateless operation that ends the current line on the layout; one shared instance is reused.
     */
    static class NewLine extends EditableLayoutOperation {
        static final NewLine INSTANCE = new NewLine();

        @Override
        void draw( @Nonnull EditableLayout layout ) throws ReportException {
            layout.newline();
        }
    }

    static class EmptyFontLayout extends FontLayout {

        EmptyFontLayout( int size ) {
            super( "SansSerif", Font.PLAIN, size );
        }

        /*
         * (non-Javadoc)
         * @see com.inet.report.layout.FontLayout#stringWidthSpecial(java.lang.String)
         */
        @Override
        public int stringWidthSpecial( String string ) {
            // Nothing
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int charWidth( char c ) {
            return 0;
        }

        /*
         * (non-Javadoc)
         * @see com.inet.report.layout.FontLayout#getAscent()
         */
        @Override
        public int getAscent() {
            return getSizeTwips();
        }

        /*
         * (non-Javadoc)
         * @see com.inet.report.layout.FontLayout#getDescent()
         */
        @Override
        public int getDescent() {
            return 0;
        }

        /*
         * (non-Javadoc)
         * @see com.inet.report.layout.FontLayout#getLeading()
         */
        @Override
        public int getLeading() {
            return 0;
        }
    }

}
