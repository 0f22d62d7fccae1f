/*
 * Turns the layout engine's callbacks for a report into spreadsheet output. Bands, containers,
 * subreports, tables and groups become calls on a sheet writer and on a per-band writer, both
 * obtained from the XmlWriter context. Text chunks and typed values become text elements or
 * formatted value elements. Coordinates arrive relative to their parent, so each nesting call
 * pushes an offset on a stack whose sum gives the absolute band position, and the matching end
 * call pops it. A state field checked against a transition table rejects some out-of-order calls.
 * startDocument must run first because it creates the sheet, and in buffering layout modes text
 * boxes are opened lazily from stored parameters.
 */
package com.inet.report.renderer.od.spreadsheet;

import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BreakChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.IndentChunk;
import com.inet.report.layout.LayoutFont;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextAttributes;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.BooleanProperties;
import com.inet.report.renderer.doc.CellStyle;
import com.inet.report.renderer.doc.DateProperties;
import com.inet.report.renderer.doc.DateTimeProperties;
import com.inet.report.renderer.doc.DocumentElementWriter;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.ElementStyle;
import com.inet.report.renderer.doc.LayoutMode;
import com.inet.report.renderer.doc.NumberProperties;
import com.inet.report.renderer.doc.TimeProperties;
import com.inet.report.renderer.od.ColorUtils;
import com.inet.report.renderer.od.spreadsheet.MultiSelectField.Alignment;
import com.inet.report.renderer.od.spreadsheet.MultiValue.Border;
import com.inet.report.renderer.od.spreadsheet.MultiValue.LineStyle;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.sql.Date;
import java.sql.Time;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Keeps one mutable cursor through the document: the current sheet, band writer, text box geometry
 * and the pending parameters of a deferred text box. Instances are therefore fed one callback
 * stream at a time, and the start and end calls must be balanced so the offset stack and group
 * level stay correct.
 */
class SpreadsheetRenderer implements DocumentWriter, DocumentElementWriter {

    /**
     * The last accepted callback. checkTransition looks up the set of allowed successors of this
     * value; states that have no entry in allowedTransitions accept any following call.
     */
    enum State {
        NONE,
        START_CONTAINER,
        END_CONTAINER,
        START_SUBREPORT,
        END_SUBREPORT,
        START_TEXT_BOX,
        END_TEXTBOX,
        START_TABLE,
        END_TABLE,
        START_ROW,
        END_ROW,
        START_CELL,
        END_CELL,
        START_GROUP_TREE,
        START_GROUP,
        DRAW_LINE,
        DRAW_IMAGE,
        DRAW_VALUE,
        CREATE_GRAPHICS,
        END_DOCUMENT
    }

    /**
     * Maps a state to the callbacks that may follow it. Only six states get an entry:
     * START_CONTAINER, START_SUBREPORT, START_TEXT_BOX, START_TABLE, START_ROW and START_CELL.
     * After any end, draw or group state no order is enforced.
     */
    private static final Map<State, Set<State>> allowedTransitions = new HashMap<>();
    static {
        // Inside a container, nested elements of any kind may follow, and so may the closing
        // endContainer. endTextBox, endCell and drawChunk are not in this set, so they fail if
        // called directly after startContainer.
        State state = State.START_CONTAINER;
        Set<State> transitions = new HashSet<>();
        transitions.add(State.START_CONTAINER);
        transitions.add(State.START_SUBREPORT);
        transitions.add(State.START_TEXT_BOX);
        transitions.add(State.START_TABLE);
        transitions.add(State.START_GROUP_TREE);
        transitions.add(State.START_GROUP);
        transitions.add(State.START_TEXT_BOX);
        transitions.add(State.DRAW_LINE);
        transitions.add(State.DRAW_IMAGE);
        transitions.add(State.CREATE_GRAPHICS);
        transitions.add(State.END_CONTAINER);
        allowedTransitions.put(state, transitions);

        // A subreport may contain only containers before it is closed, so a text box or line
        // directly after startSubreport throws.
        state = State.START_SUBREPORT;
        transitions = new HashSet<>();
        transitions.add(State.START_CONTAINER);
        transitions.add(State.END_SUBREPORT);
        allowedTransitions.put(state, transitions);

        // A started text box accepts a value or its own end, so an empty box can be closed right
        // away. Once a value has been drawn the state is DRAW_VALUE, which has no entry, so
        // further chunks pass unchecked.
        state = State.START_TEXT_BOX;
        transitions = new HashSet<>();
        transitions.add(State.DRAW_VALUE);
        transitions.add(State.END_TEXTBOX);
        allowedTransitions.put(state, transitions);

        // A table must open a row, or be closed, before any cell or value arrives.
        state = State.START_TABLE;
        transitions = new HashSet<>();
        transitions.add(State.START_ROW);
        transitions.add(State.END_TABLE);
        allowedTransitions.put(state, transitions);

        // A row accepts cells, an image placed directly into the row, or its end. END_CELL has no
        // entry, so after the first cell the next cell or endRow is not checked.
        state = State.START_ROW;
        transitions = new HashSet<>();
        transitions.add(State.START_CELL);
        transitions.add(State.DRAW_IMAGE);
        transitions.add(State.END_ROW);
        allowedTransitions.put(state, transitions);

        // A cell accepts a value, graphics, an image or its end. drawChunk moves the state to
        // DRAW_VALUE, after which anything is accepted until endCell.
        state = State.START_CELL;
        transitions = new HashSet<>();
        transitions.add(State.DRAW_VALUE);
        transitions.add(State.END_CELL);
        transitions.add(State.CREATE_GRAPHICS);
        transitions.add(State.DRAW_IMAGE);
        allowedTransitions.put(state, transitions);
    }

    /**
     * Supplies the settings read in startDocument, creates sheets, formats and font styles, and
     * maps font names.
     */
    private final XmlWriter context;

    /**
     * Current sheet. startDocument sets it, and startGroup replaces it when groups provide sheet
     * titles; startBand asks it for each band writer.
     */
    private SheetWriter     tableLayout;
    /**
     * Writer of the band opened by startBand. Every drawing call goes through it, so nothing may
     * be drawn before the first startBand; endBand finishes it.
     */
    private BandWriter      output;

    /**
     * Element returned by the band writer for the last drawn text or value. drawChunk casts it to
     * TextWriter, so text chunks must follow a text element, not a number or date value, until
     * endCell clears it.
     */
    private ElementWriter   currentElement;
    /**
     * Starts as NONE, which has no entry in the transition table, so the first callback is never
     * rejected.
     */
    private State           state             = State.NONE;
    /**
     * Background colour of the most recently started container. drawBoxBorders blends it with the
     * line colour when a style has a drop shadow.
     */
    private int             backgroundColor   = 0;
    /**
     * True between opening a box (startTextBox or startCell) and the first drawn content. While it
     * is set, drawChunk creates the text element first; value draws clear it so that no text
     * element is created over a value.
     */
    private boolean         textBoxStarted    = false;
    /**
     * Absolute box coordinates are stored because drawChunk and the value methods create elements
     * long after the offsets that produced them.
     */
    private int             boxX;                                 // Calculated (absolute) position to draw
    private int             boxY;                                 // Calculated (absolute) position to draw
    private int             boxHeight;
    private int             boxWidth;
    /**
     * URL passed to createTextElement when the first chunk of the box is drawn.
     */
    private String          url;
    /**
     * Bullet or number label from a list chunk, written before the next text chunk and then
     * cleared.
     */
    private String          pendingLabel;
    private boolean         ignoreContent     = false;            // set for a text box without size; its content is skipped until endTextBox()
    /**
     * When set, createGraphics returns null instead of asking the band writer for a graphics
     * object.
     */
    private boolean         graphicsDisabled  = false;
    /**
     * Passed to closeTextBox in endTextBox and reset afterwards, so it applies to exactly one box.
     */
    private String          hyperlink;
    private boolean         valueDrawn        = false;            // true after a chunk was drawn into the current text box
    /**
     * Counts bands for debug output only; it is incremented only when debugging is on.
     */
    private int             bandNumber        = -1;
    /**
     * Counts containers for debug output only; like bandNumber, it only advances when debugging is
     * on.
     */
    private int             containerNumber   = -1;

    // Offsets of all nested elements. The order of stack is from top to bottom.
    private Stack<Point2D>  offsetStack       = new Stack<Point2D>();

    private Point2D         cachedOffset;                         // sum of offsetStack, cached for fast access
    /**
     * Arguments stored by startTextBox in buffering modes. drawChunk, endTextBox and the value
     * methods replay them through the ten-argument startTextBox. pendingInt1 is the rotation,
     * pendingInt2 the background colour, pendingText1 the url and pendingText2 the hyperlink
     * target.
     */
    private int             pendingX;
    private int             pendingY;
    private int             pendingWidth;
    private int             pendingHeight;
    /**
     * Holds the canGrow flag from the stored startTextBox call.
     */
    private boolean         pendingFlag;
    /**
     * Shared with the caller's style object; a break that does not keep its background sets its
     * back colour to -1 on this object.
     */
    private ElementStyle    pendingStyle;
    private int             pendingInt1;
    private int             pendingInt2;
    private String          pendingText1;
    private String          pendingText2;
    /**
     * Sum of line heights drawn since the last cell break in buffering mode. The next box starts
     * this far below the stored y. For example, two lines of height 15 give 30, which moves
     * pendingY from 100 to 130.
     */
    private int             accumulatedHeight;
    private int             lineHeight;                           // highest font of the current line
    /**
     * Absolute x edges of the current table, one more entry than columns. startCell reads entries
     * column and column + colspan.
     */
    private int[]           columnPositions;
    /**
     * Absolute y edges of the current table rows, built like columnPositions.
     */
    private int[]           rowPositions;
    /**
     * Bottom edge (absY + height) of the last started container. Group starts and ends use it as
     * their position, so a group boundary sits under the container drawn just before it.
     */
    private int             containerBottom;
    private int             maxGroupLevel;                        // Export groups to this level
    /**
     * Current nesting depth of groups. startGroup raises it before its checks, and endGroup lowers
     * it after its checks, so both methods test the same level.
     */
    private int             groupLevel;
    private boolean         compactMode;
    private boolean         titleFromGroups;
    /**
     * Chosen once in startDocument; it decides whether text boxes are buffered and how breaks are
     * written.
     */
    private LayoutMode      layoutMode;

    /**
     * Indentation built from indent chunks, one em space per open level. It is prepended to the
     * first chunk of each line and reset in endTextBox.
     */
    private StringBuilder   pendingText;

    /**
     * Only stores the context. startDocument must run before any band, because tableLayout is
     * still null here.
     */
    SpreadsheetRenderer( XmlWriter context ) throws ReportException {
        this.context = context;
    }

    /**
     * Reads the export settings and creates the first sheet under the report title. When group
     * labels become sheet titles, the first group level is used up as the title, so the limit is
     * raised by one. For example, a limit of 2 becomes 3: level 1 names the sheet and levels 2 and
     * 3 become groups.
     */
    void startDocument() throws ReportException {
        maxGroupLevel = context.getMaxGroupLevel();
        compactMode = context.isCompactMode();
        titleFromGroups = context.isTitleFromGroups();
        if( titleFromGroups ) {
            maxGroupLevel++;
        }
        layoutMode = context.getLayoutMode();
        tableLayout = context.createSheet( context.getTitle() );
    }

    /**
     * Called on start of a band.
     */
    @Override
    public void startBand( int y, int[] rowHeights ) throws ReportException {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "**************************************************************************" );

            BaseUtils.debug( "startBand[number:" + ++bandNumber + "|y:" + y + "]" );
            // Debug only: turns the widths into running right edges, so widths [100, 50] print as
            // positions [100, 150]. Row heights are handled the same way below.
            int[] columnWidths = tableLayout.getColumnWidths();
            if( columnWidths != null ) {
                int[] tempColumnPositions = new int[columnWidths.length];
                int pos = 0;
                for( int i = 0; i < tempColumnPositions.length; i++ ) {
                    pos += columnWidths[i];
                    tempColumnPositions[i] = pos;
                }
                BaseUtils.debug( "ColumnPositions: " + Arrays.toString( tempColumnPositions ) );
                BaseUtils.debug( "ColumnWidths: " + Arrays.toString( columnWidths ) );
            }
            if( rowHeights != null ) {
                int[] tempRowPositions = new int[rowHeights.length];
                int pos = 0;
                for( int i = 0; i < tempRowPositions.length; i++ ) {
                    pos += rowHeights[i];
                    tempRowPositions[i] = pos;
                }
                BaseUtils.debug( "RowPositions: " + Arrays.toString( tempRowPositions ) );
                BaseUtils.debug( "RowHeights: " + Arrays.toString( rowHeights ) );
            }
        }

        // Subtracts the band's y from every nested coordinate until endBand pops it. With y = 500,
        // a child given at y = 520 is written at row position 20 of the band.
        pushOffset( new Point2D.Float( 0, -y ) );

        // A fresh band writer replaces the previous one; all drawing until endBand goes into this
        // band.
        output = tableLayout.createBand( rowHeights );

    }

    /**
     * Called to close the current band.
     */
    @Override
    public void endBand() throws ReportException {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "endBand" );
            BaseUtils.debug( "*************************************" );
        }
        // Removes the band offset pushed by startBand. Unbalanced container, subreport or table
        // offsets would shift later bands, and popping an empty java.util.Stack throws
        // EmptyStackException.
        popOffset();
        output.finish();
    }

    /**
     * @param x relative to to band
     * @param y relative to to band
     * @param width
     * @param height
     * @param backgroundColor
     * @param transparent ignored
     */
    @Override
    public void startContainer( int x, int y, int width, int height, int backgroundColor, boolean transparent ) throws ReportException {
        // Checked against the previous state; state is assigned only at the end, so a rejected
        // call leaves the state unchanged.
        State nextState = State.START_CONTAINER;
        checkTransition( nextState );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "----------------------------------------------------------------------------" );
            BaseUtils.debug( "startContainer[number:" + ++containerNumber + "|band:" + bandNumber + "|x:" + x + "|y:" + y + "|width:"
                    + width + "|height:" + height + "|backgroundColor:" + backgroundColor + "]" );
        }
        // Absolute position in band must be positive or zero.
        int absX = x + getOffsetX();
        // Both axes are checked: a container that would start left of or above the band origin
        // throws IllegalArgumentException. For example, x = -5 with offset 0 fails.
        int absY = y + getOffsetY();
        if( absX < 0 ) {
            throw new IllegalArgumentException( "Container position x '" + absX + "' is outside parent!" );
        }
        if( absY < 0 ) {
            throw new IllegalArgumentException( "Container position y '" + absY + "' is outside parent!" );
        }
        // Remembered so that drop shadows of later boxes in this container can be blended against
        // it.
        this.backgroundColor = backgroundColor;
        // A zero-height container paints no background but still sets containerBottom and pushes
        // its offset.
        if( height > 0 ) {
            output.fillBackground( absX, absY, width, height, backgroundColor );
        }

        // Computed from the absolute y, so a container at y 40 with height 20 sets containerBottom
        // to 60 for the next group start or end.
        containerBottom = absY + height;
        // The relative x and y are pushed, not the absolute ones, because getOffset already sums
        // the parents below it on the stack.
        pushOffset( new Point2D.Float( x, y ) );
        state = nextState;
    }

    /**
     * Pops the container offset. It is accepted directly after startContainer, or after any state
     * without a transition entry.
     */
    @Override
    public void endContainer() throws ReportException {
        State nextState = State.END_CONTAINER;
        checkTransition( nextState );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "endContainer" );
            BaseUtils.debug( "--------------------------------------" );
        }
        popOffset();
        state = nextState;
    }

    /**
     * @param x relative to band
     * @param y relative to band
     * @param width
     * @param height
     * @param style contain border style
     */
    @Override
    public void startSubreport( int x, int y, int width, int height, ElementStyle style, String url ) throws ReportException {
        // The border is drawn at the absolute position before the offset is pushed, so the
        // subreport's own x and y are not counted twice.
        State nextState = State.START_SUBREPORT;
        checkTransition( nextState );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "startSubreport[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]" );
        }
        drawBoxBorders( x + getOffsetX(), y + getOffsetY(), width, height, style, 0 );
        pushOffset( new Point2D.Float( x, y ) );
        state = nextState;
    }

    /**
     * Pops the subreport offset. START_SUBREPORT lists END_SUBREPORT, so an empty subreport may
     * close right away.
     */
    @Override
    public void endSubreport() throws ReportException {
        State nextState = State.END_SUBREPORT;
        checkTransition( nextState );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "endSubreport" );
        }
        popOffset();
        state = nextState;
    }

    /**
     * In buffering layout modes the parameters are only stored and the text box is started later when content is drawn.
     */
    @Override
    public void startTextBox( int x, int y, int width, int height, boolean canGrow, ElementStyle style, int rotation, int backColor, String url,
            String hyperlinkTo, boolean keepHyperlink ) throws ReportException {
        // Buffering modes only store the arguments; no state change or transition check happens
        // here. The box is opened later by a cell break, by a typed value, or by endTextBox.
        // keepHyperlink is not passed on in either branch.
        if( isBufferingLayout() ) {
            pendingX = x;
            pendingY = y;
            pendingWidth = width;
            pendingHeight = height;
            pendingFlag = canGrow;
            pendingStyle = style;
            pendingInt1 = rotation;
            pendingInt2 = backColor;
            pendingText1 = url;
            pendingText2 = hyperlinkTo;
        } else {
            startTextBox( x, y, width, height, canGrow, style, rotation, backColor, url, hyperlinkTo );
        }
    }

    /**
     * Opens a box directly. Buffered boxes are also opened through here, with pendingY and
     * pendingHeight already reduced by the lines drawn. A box with zero or negative width or
     * height is skipped whole: ignoreContent makes chunks and values return early until endTextBox
     * clears it, and the state stays as it was.
     */
    public void startTextBox( int x, int y, int width, int height, boolean canGrow, ElementStyle style, int rotation, int backColor, String url,
            String hyperlinkTo ) throws ReportException {
        // The size test comes before the transition check, so a skipped box never fails
        // checkTransition.
        if( width <= 0 || height <= 0 ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Ignore startTextBox[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]" );
            }
            ignoreContent = true;
            return;
        }
        State nextState = State.START_TEXT_BOX;
        checkTransition( nextState );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "startTextBox[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]" );
        }
        int absX = x + getOffsetX();
        int absY = y + getOffsetY();
        // A second box without any drawn content in between throws. In buffering mode a restart is
        // accepted after content has been drawn, because drawing clears textBoxStarted.
        if( textBoxStarted ) {
            throw new IllegalStateException( "Text box already started!" );
        }
        boxX = absX;
        boxY = absY;
        boxHeight = height;
        boxWidth = width;
        this.url = url;
        hyperlink = hyperlinkTo;
        textBoxStarted = true;
        valueDrawn = false;
        // Background and borders are drawn now; the text element itself is created by the first
        // drawChunk, because textBoxStarted stays true.
        drawBoxBorders( boxX, boxY, boxWidth, boxHeight, style, rotation );
        state = nextState;
    }

    /**
     * Creates the text style for the given font attributes.
     */
    private TextStyle createTextStyle( TextAttributes chunkFont ) {
        // Returns null when no attributes are given. A missing font yields a style with colour and
        // flags but no name or size.
        TextStyle textStyle = null;
        if( chunkFont != null ) { // can be null
            LayoutFont font = chunkFont.getFont();
            textStyle = new TextStyle( context );
            if( font != null ) { // can be null
                // The report font name is translated through the context before it is stored.
                textStyle.setFontName( context.mapFontName( font.getName() ) );
                textStyle.setFontSize( font.getSize() );
            }
            textStyle.setFontColor( chunkFont.getColor() );
            textStyle.setBold( chunkFont.isBold() );
            textStyle.setItalic( chunkFont.isItalic() );
            textStyle.setUnderline( chunkFont.isUnderline() );
            textStyle.setStrikethrough( chunkFont.isStrikethrough() );
        }
        return textStyle;
    }

    /**
     * Draws a chunk of the current text box. In buffering layout modes the line heights are collected and a cell break starts a
     * new text box below the already drawn lines.
     */
    @Override
    public void drawChunk( Chunk chunk, int x, int y, int align ) throws ReportException {

        // Chunks of a skipped box are dropped before any height is counted.
        if( ignoreContent ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Ignore drawChunk[x:" + x + "|y:" + y + "|chunk:" + chunk + "|align:" + align + "]" );
            }
            return;
        }

        // The buffering bookkeeping is skipped while the state is START_CELL, which covers the
        // first chunk drawn into a table cell.
        if( isBufferingLayout() && state != State.START_CELL ) {
            // Line height is the largest ascent plus descent over the chunks of one line. For
            // example, chunks of 12 and 15 give 15. The result is added to accumulatedHeight when
            // the line's last chunk arrives.
            if( chunk.getType() == 1 ) { // text
                if( chunk.isFirst() ) {
                    lineHeight = 0;
                }
                int ascent = ( (TextChunk)chunk ).getFont().getAscent();
                int descent = ( (TextChunk)chunk ).getFont().getDescent();

                lineHeight = Math.max( lineHeight, ascent + descent );

                if( chunk.isLast() ) {
                    accumulatedHeight += lineHeight;
                }
            }
            if( chunk.getType() == 2 ) { // break
                // A break starts a new box below the lines drawn so far. This is skipped only when
                // a just-started box has no drawn lines, so no empty box is stacked above the
                // first line. It still runs when no box has been opened yet (state not
                // START_TEXT_BOX).
                if( shouldBreakCell( (BreakChunk)chunk ) && ( accumulatedHeight != 0 || state != State.START_TEXT_BOX ) ) {

                    // The stored box shrinks from the top. For example, y 100 and height 60 with
                    // 30 accumulated become y 130 and height 30. When nothing is left,
                    // startTextBox marks the content as ignored.
                    pendingHeight -= accumulatedHeight;
                    pendingY += accumulatedHeight;
                    // Changes the shared style, so every later box opened from pendingStyle also
                    // gets no background.
                    if( !( (BreakChunk)chunk ).keepsBackground() ) {
                        pendingStyle.setBackColor( -1 );
                    }
                    startTextBox( pendingX, pendingY, pendingWidth, pendingHeight, pendingFlag, pendingStyle, pendingInt1,
                            pendingInt2, pendingText1, pendingText2 );
                    accumulatedHeight = 0;
                }
            }
        }

        // Checked again because the startTextBox above may just have set ignoreContent for a box
        // with no height left.
        if( ignoreContent ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Ignore drawChunk[x:" + x + "|y:" + y + "|chunk:" + chunk + "|align:" + align + "]" );
            }
            return;
        }
        // drawChunk fails here if no box is open, for example when a buffered box was never
        // started and the previous state does not allow DRAW_VALUE.
        State nextState = State.DRAW_VALUE;
        checkTransition( nextState );
        int absX = x + getOffsetX();
        int absY = y + getOffsetY();
        valueDrawn = true;
        // Only the first chunk of a box creates the text element, so that chunk's alignment
        // applies to the whole box.
        if( textBoxStarted ) {
            currentElement = output.createTextElement( boxX, boxY, boxWidth, boxHeight, url );
            output.setAlignment( boxX, boxY, boxWidth, boxHeight, toAlignment( align ) );
            textBoxStarted = false;
        }

        TextWriter text = (TextWriter)currentElement;
        switch( chunk.getType() ) {
            case 1: // text
                TextChunk textChunk = (TextChunk)chunk;
                FontStyle fontStyleDefault = context.getDefaultFontStyle();
                // Indent and bullet text are written in the default font style, not in the chunk's
                // own font.
                FontStyle fontStyleChunkDefault = context.addFontStyle( fontStyleDefault );
                // The indent is prepended only to the first chunk of a line, and it is not
                // cleared, so every following line gets the indent that is current when it starts.
                if( textChunk.isFirst() && pendingText != null ) {
                    // indent collected from the indent chunks
                    text.addText( pendingText.toString(), fontStyleChunkDefault );
                }
                // A bullet waits for the next text chunk and is followed by an em space, so "●" is
                // written as "● " before the item text.
                if( pendingLabel != null ) {
                    // list bullet collected from the list chunk
                    text.addText( pendingLabel + "\u2003", fontStyleChunkDefault );
                    pendingLabel = null;
                }
                // Each chunk gets its own font style built from its attributes, registered with
                // the context before the text is added.
                TextStyle specialTextStyle = createTextStyle( textChunk.getTextAttributes() );
                FontStyle textStyle = context.createFontStyle( specialTextStyle );
                FontStyle chunkFontStyle = context.addFontStyle( textStyle );
                text.addText( textChunk.getText(), chunkFontStyle );
                break;
            case 2: // break
                // In singlecell and oneline modes soft breaks are dropped so the text stays in one
                // cell line, and only hard breaks write a newline. Every other mode writes every
                // break. A break that is not a line break writes two newlines, which leaves a
                // blank line.
                if( layoutMode != LayoutMode.singlecell && layoutMode != LayoutMode.oneline
                        || shouldBreakCell( (BreakChunk)chunk ) ) {
                    if( !( (BreakChunk)chunk ).isLineBreak() ) {
                        text.newLine();
                    }
                    text.newLine();
                }
                break;
            case 3: // list bullet
                // Only the list types tested here set a label. Any other type leaves pendingLabel
                // as it was.
                ListChunk listElement = (ListChunk)chunk;
                int type = listElement.getListType();
                if( type == 0 ) { // Black circle
                    pendingLabel = "\u25CF";
                } else if( type == 2 ) { // White circle
                    pendingLabel = "\u25CB";
                } else if( type == 1 ) { // Black square
                    pendingLabel = "\u25A0";
                } else if( type == 5 ) { // Number
                    pendingLabel = String.valueOf( listElement.getValue() );
                } else if( type == 9 ) { // Alphabetical
                    pendingLabel = StringFunctions.numberToAlphabetic( listElement.getValue() );
                } else if( type == 8 ) { // Uppercase letter
                    pendingLabel = StringFunctions.numberToAlphabetic( listElement.getValue() ).toUpperCase();
                } else if( type == 6 ) { // Upper case roman numbers
                    pendingLabel = StringFunctions.numberToRomanNumerals( listElement.getValue() );
                } else if( type == 7 ) { // Lower case roman numbers
                    pendingLabel = StringFunctions.numberToRomanNumerals( listElement.getValue() ).toLowerCase();
                }
                // Types 5 and above get a trailing dot, so type 5 with value 3 becomes "3.".
                if( type >= 5 ) { // numbered types end with a dot
                    pendingLabel += ".";
                }
                break;
            case 4: // indent
                // The buffer is created on the first indent chunk of the box. A start appends one
                // em space; an end removes the last one, or does nothing when the buffer is empty.
                pendingText = pendingText == null ? new StringBuilder() : pendingText;
                if( ( (IndentChunk)chunk ).isStart() ) {
                    if( pendingText != null ) {
                        pendingText.append( "\u2003" ); // em space
                    }
                } else if( pendingText.length() > 0 ) {
                    pendingText.delete( pendingText.length() - 1, pendingText.length() );
                }
                break;
            // Chunk types 5 and 6 write nothing but still move the state to DRAW_VALUE.
            case 5:
            case 6:
                break;
            // Any other chunk type aborts with IllegalArgumentException, and the state is not
            // updated.
            default:
                throw new IllegalArgumentException( "Unknown chunk type: " + chunk.getType() );
        }

        state = nextState;
    }

    /**
     * Maps the numeric alignment 0 to 4 onto the field alignment. Any other value, for example 7,
     * falls back to DEFAULT.
     */
    private Alignment toAlignment( int align ) {
        switch( align ) {
            case 0: // default
                return MultiSelectField.Alignment.DEFAULT;
            case 1: // left
                return MultiSelectField.Alignment.LEFT;
            case 2: // center
                return MultiSelectField.Alignment.CENTERED;
            case 3: // right
                return MultiSelectField.Alignment.RIGHT;
            case 4: // justify
                return MultiSelectField.Alignment.JUSTIFIED;
            default:
        }
        return MultiSelectField.Alignment.DEFAULT;

    }

    /**
     * Closes the current box and resets the per-box fields. A box skipped for having no size only
     * clears ignoreContent here, with no transition check and no state change.
     */
    @Override
    public void endTextBox() throws ReportException {
        if( ignoreContent ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Ignore endTextBox" );
            }
            ignoreContent = false;
            return;
        }

        // In buffering mode, the lines drawn since the last break are taken out of the stored
        // area, and the rest is opened as a new box, which is then closed empty below.
        if( isBufferingLayout() && accumulatedHeight != 0 ) {
            pendingHeight -= accumulatedHeight;
            pendingY += accumulatedHeight;
            startTextBox( pendingX, pendingY, pendingWidth, pendingHeight, pendingFlag, pendingStyle, pendingInt1, pendingInt2,
                    pendingText1, pendingText2 );
            accumulatedHeight = 0;
        }

        State nextState = State.END_TEXTBOX;
        checkTransition( nextState );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "endTextBox" );
        }
        // A box with drawn content is closed at its origin with true. A box without content is
        // closed at its right edge x + width with false.
        if( valueDrawn ) {
            output.closeTextBox( boxX, boxY, hyperlink, true );
        } else {
            output.closeTextBox( boxX + boxWidth, boxY, hyperlink, false );
        }
        // The per-box hyperlink and indentation are cleared so they do not carry over into the
        // next box.
        hyperlink = null;
        pendingText = null;
        textBoxStarted = false;
        state = nextState;
    }

    /**
     * @param x
     * @param y
     * @param width
     * @param height
     * @param style description of line color, width and style.
     */
    @Override
    public void drawLine( int x, int y, int width, int height, ElementStyle style ) throws ReportException {
        // A single line is drawn at its absolute position, with its style taken from the top style
        // only.
        State nextState = State.DRAW_LINE;
        checkTransition( nextState );
        LineStyle lineStyle = MultiValue.lineStyleOf( style.getTopStyle() );
        int color = style.getLineColor();
        int lineWidth = style.getLineWidth();
        // A width of 0 is drawn as 1, here and in the border methods, so a line with a style is
        // never invisible.
        if( lineWidth == 0 )
            lineWidth = 1;
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "drawLine[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "|color:" + color
                    + "|mode:" + lineStyle + "|lineWidth:" + lineWidth + "]" );
        }
        int absX = x + getOffsetX();
        int absY = y + getOffsetY();
        // Zero width means a vertical line of the given height; otherwise a horizontal line of the
        // given width is drawn and the height is not used.
        if( width == 0 ) {
            output.drawVerticalLine( absX, absY, height, lineStyle, color, lineWidth, 3 );
        } else {
            output.drawHorizontalLine( absX, absY, width, lineStyle, color, lineWidth, 3 );
        }
        state = nextState;
    }

    /**
     * @param image
     * @param imageData
     * @param mimeType ignored
     * @param bounds border bounds
     * @param location contains image location relative to bounds
     * @param style
     * @param sourceString
     * @param dpi
     * @param restrictedMimeType ignored
     * @throws ReportException
     */
    @Override
    public byte[] drawImage( Image image, byte[] imageData, String mimeType, Rectangle bounds, Rectangle location, ElementStyle style,
            String sourceString, String dpi, String restrictedMimeType ) throws ReportException {
        // Modifies the caller's rectangles in place: location is shifted, and bounds becomes
        // absolute before it is passed on.
        State nextState = State.DRAW_IMAGE;
        checkTransition( nextState );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "drawImage borderRect[" + bounds + "|imageRect[" + location + "|text:" + sourceString + "]" );
        }
        // For example, bounds.x 40, style x 50 and location.x 5 give location.x 15.
        location.x += style.getX() - bounds.x;
        location.y += style.getY() - bounds.y;
        // Transform image location into absolute coordinate
        bounds.x += getOffsetX();
        // The band writer receives bounds in band coordinates, but location keeps its value
        // relative to the bounds.
        bounds.y += getOffsetY();

        int backgroundColor = style.getBackColor();
        MultiValue borders = buildBorders( style );

        output.drawImage( image, imageData, bounds, location, backgroundColor, borders, dpi );

        state = nextState;

        // The image bytes are returned as received; no conversion happens here.
        return imageData;
    }

    /**
     * Builds the border set passed to image and graphics elements. Every side with a non-zero
     * style gets a border, and all sides share the style's line colour and width. A side with
     * style 0 gets Border.NONE.
     */
    private MultiValue buildBorders( ElementStyle style ) {
        final Border borderTop;
        final Border borderBottom;
        final Border borderLeft;
        final Border borderRight;

        int backgroundColor = style.getBackColor();
        int color = style.getLineColor();
        LineStyle lineStyle;
        int lineWidth = style.getLineWidth();
        if( lineWidth == 0 )
            lineWidth = 1;
        // The sides are evaluated independently, so a style with only a bottom line yields NONE
        // for top, left and right.
        if( style.getTopStyle() != 0 ) {
            lineStyle = MultiValue.lineStyleOf( style.getTopStyle() );
            borderTop = new Border( lineStyle, color, lineWidth );
        } else
            borderTop = Border.NONE;
        if( style.getBottomStyle() != 0 ) {
            lineStyle = MultiValue.lineStyleOf( style.getBottomStyle() );
            borderBottom = new Border( lineStyle, color, lineWidth );
        } else
            borderBottom = Border.NONE;
        if( style.getLeftStyle() != 0 ) {
            lineStyle = MultiValue.lineStyleOf( style.getLeftStyle() );
            borderLeft = new Border( lineStyle, color, lineWidth );
        } else
            borderLeft = Border.NONE;
        if( style.getRightStyle() != 0 ) {
            lineStyle = MultiValue.lineStyleOf( style.getRightStyle() );
            borderRight = new Border( lineStyle, color, lineWidth );
        } else
            borderRight = Border.NONE;
        // With a drop shadow, the shadow colour is blended from the style's own back colour and
        // the constant plus the line colour. Without one it is 0.
        boolean background = style.hasDropShadow();
        final int bgcolor;
        if( background ) {
            bgcolor = ColorUtils.getOpaqueColor( backgroundColor, 2130706432 + style.getLineColor() );
        } else
            bgcolor = 0;

        return MultiValue.create( borderTop, borderBottom, borderLeft, borderRight, background, bgcolor );
    }

    /**
     * Gives an element a Graphics2D to paint into, with the style's background and borders. The
     * state still advances when graphics are disabled, so callers must handle a null result.
     */
    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, ElementStyle style, String text,
            String hyperlink ) throws ReportException {
        State nextState = State.CREATE_GRAPHICS;
        checkTransition( nextState );
        int absX = x + getOffsetX();
        int absY = y + getOffsetY();
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "createGraphics[x:" + absX + "|y:" + absY + "|width:" + width + "|height:" + height + "]" );
        }
        int backgroundColor = style.getBackColor();

        MultiValue borders = buildBorders( style );

        Graphics2D result = null;
        // setGraphicsDisabled(true) makes this return null and writes nothing for the area.
        if( !isGraphicsDisabled() ) {
            result = output.createGraphics( absX, absY, width, height, backgroundColor, borders, text );
        }
        state = nextState;
        return result;
    }

    /**
     * @param boundsX position relative to band
     * @param boundsY position relative to band
     * @param colWidths column widths
     * @param rowHeights row heights
     * @param styleBorder border properties of table
     * @param hyperlinkTo
     * @param restrictedMimeType
     * @throws ReportException
     */
    @Override
    public void startTable( int boundsX, int boundsY, int[] colWidths, int[] rowHeights, ElementStyle styleBorder, String hyperlinkTo,
            String restrictedMimeType ) throws ReportException {
        // Builds the absolute row and column grid that startCell reads, draws the table's outer
        // box, and pushes the table offset until endTable.
        State nextState = State.START_TABLE;
        checkTransition( nextState );

        int absX = boundsX + getOffsetX();
        int absY = boundsY + getOffsetY();

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "startTable[x:" + boundsX + "|y:" + boundsY + "|colWidths:" + Arrays.toString( colWidths )
                    + "|rowHeights:" + Arrays.toString( rowHeights ) + "]" );
        }

        // Each array holds n + 1 edges. For example, absX 10 with widths [30, 40] gives [10, 40,
        // 80].
        columnPositions = new int[colWidths.length + 1];
        rowPositions = new int[rowHeights.length + 1];
        columnPositions[0] = absX;
        int cur = absX;
        for( int i = 1; i < columnPositions.length; i++ ) {
            cur += colWidths[i - 1];
            columnPositions[i] = cur;
        }
        rowPositions[0] = absY;
        cur = absY;
        for( int i = 1; i < rowPositions.length; i++ ) {
            cur += rowHeights[i - 1];
            rowPositions[i] = cur;
        }

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "tableColumnPositions[" + Arrays.toString( columnPositions ) + "]" );
            BaseUtils.debug( "tableRowPositions[" + Arrays.toString( rowPositions ) + "]" );
        }

        // draw background and borders
        int width = 0;
        // The outer box size is the sum of all widths and heights, so it matches the last grid
        // edge minus the first.
        for( int i = 0; i < colWidths.length; i++ ) {
            width += colWidths[i];
        }

        int height = 0;
        for( int i = 0; i < rowHeights.length; i++ ) {
            height += rowHeights[i];
        }

        // Drawn at the absolute position before the offset is pushed, as for subreports.
        drawBoxBorders( absX, absY, width, height, styleBorder, 0 );

        // Cells do not use this offset, because the grid is already absolute; it affects only
        // coordinates of nested calls made through getOffset.
        pushOffset( new Point2D.Float( boundsX, boundsY ) );

        state = nextState;
    }

    /**
     * Records the row start. Cells take their position from the grid, not from a row counter.
     */
    @Override
    public void startRow() throws ReportException {
        State nextState = State.START_ROW;
        checkTransition( nextState );
        state = nextState;
    }

    /**
     * Takes the cell box from the table grid. With the grid [10, 40, 80], column 1 and colspan 1
     * give x 40 and width 40. Only the style, decorated background and vertical alignment argument
     * affect the output here.
     */
    @Override
    public void startCell( int column, int row, int colspan, int rowspan, CellStyle bordersMixed,
            ElementStyle decoratedBackground, Insets insets, int vTextAlignment, int hTextAlignment, String cellHyperlink,
            String cellBookmark ) throws ReportException {
        State nextState = State.START_CELL;
        checkTransition( nextState );
        // column + colspan and row + rowspan must not exceed the column and row counts, or the
        // array access throws.
        boxX = columnPositions[column];
        boxY = rowPositions[row];
        boxWidth = columnPositions[column + colspan] - boxX;
        boxHeight = rowPositions[row + rowspan] - boxY;

        // Blends the decorated background into the cell style object itself, so the caller's
        // CellStyle keeps the blended colour.
        if( decoratedBackground != null ) {
            bordersMixed.setBackColor( ColorUtils.getOpaqueColor( bordersMixed.getBackColor(), decoratedBackground.getBackColor() ) );
        }
        // draw background
        drawCellBorders( boxX, boxY, boxWidth, boxHeight, bordersMixed, vTextAlignment );

        // Like startTextBox, this defers creating the text element to the first drawn chunk, and
        // value draws clear it.
        textBoxStarted = true;
        state = nextState;
    }

    /**
     * Clears the element so a text chunk in the next cell cannot write into this cell's element.
     */
    @Override
    public void endCell() throws ReportException {
        State nextState = State.END_CELL;
        checkTransition( nextState );
        state = nextState;
        // currentElement is cleared here so the next cell starts without an element.
        currentElement = null;
        textBoxStarted = false;
    }

    /**
     * Marks the row as closed. END_ROW has no entry in the transition table, so anything may
     * follow.
     */
    @Override
    public void endRow() throws ReportException {
        State nextState = State.END_ROW;
        checkTransition( nextState );
        state = nextState;
    }

    /**
     * Pops the offset pushed by startTable. The grid arrays stay until the next startTable.
     */
    @Override
    public void endTable() throws ReportException {
        State nextState = State.END_TABLE;
        checkTransition( nextState );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "endTable" );
        }
        // The offset is popped here because startTable pushed the relative table position.
        popOffset();
        state = nextState;
    }

    /**
     * Starts a group. With titleFromGroups the first group level is used as title of a new sheet, else groups up to the
     * maximum group level are exported.
     */
    @Override
    public void startGroup( int currentGroupLevel, String label, String color ) throws ReportException {
        // Raises the level first, so the first group is level 1. With titleFromGroups, level 1
        // opens a new sheet named by the label, and all later bands go into it. Deeper levels up
        // to maxGroupLevel open an outline group at the last container's bottom; levels beyond it
        // are counted but not written.
        State nextState = State.START_GROUP;
        checkTransition( nextState );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "======================================================================" );
            BaseUtils.debug( "startGroup[currentGroupLevel:" + currentGroupLevel + "|groupLabel:" + label + "]" );
        }
        groupLevel++;
        if( titleFromGroups && groupLevel == 1 ) {
            tableLayout = context.createSheet( label );
        } else if( groupLevel <= maxGroupLevel ) {
            output.startGroup( containerBottom );
        }
        state = nextState;
    }

    /**
     * Mirrors startGroup's test before lowering the level, so only groups that were opened are
     * closed. It does no transition check and does not change the state. Unbalanced calls leave
     * groupLevel wrong for the rest of the document.
     */
    @Override
    public void endGroup() {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "endGroup" );
            BaseUtils.debug( "======================================================================" );
        }
        // the first group level serves as title if titleFromGroups is set
        if( !( titleFromGroups && groupLevel == 1 ) && groupLevel <= maxGroupLevel ) {
            output.endGroup( containerBottom );
        }
        // The level is lowered after the test, so the test sees the same level startGroup used.
        groupLevel--;
    }

    /**
     * Accepted after any state except the six with restricted successors. It only drops remaining
     * offsets and does not finish the band writer.
     */
    public void endDocument() throws ReportException {
        State nextState = State.END_DOCUMENT;
        checkTransition( nextState );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "endDocument" );
        }
        offsetStack.clear();
        state = nextState;
    }

    /**
     * @param value
     * @param text
     * @param format
     * @param chunkFont
     * @param align
     * @throws ReportException
     */
    @Override
    public void drawNumberValue( Number value, String text, NumberProperties format, TextAttributes chunkFont, int align ) throws ReportException {
        // Writes a formatted number into the open box or cell. In buffering mode, with no box open
        // yet, the stored box is opened first. textBoxStarted is cleared so that no text element
        // is created on top of the value.
        if( ignoreContent ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Ignore drawNumberValue[value:" + value + "|display:" + text + "]" );
            }
            return;
        }
        State nextState = State.DRAW_VALUE;
        // In buffering modes startTextBox only stored the box, so a value arriving outside a box
        // or cell opens it from the stored parameters. That call may set ignoreContent for a
        // zero-size box, but the value is written anyway.
        if( state != State.START_TEXT_BOX && state != State.START_CELL ) {
            startTextBox( pendingX, pendingY, pendingWidth, pendingHeight, pendingFlag, pendingStyle, pendingInt1, pendingInt2,
                    pendingText1, pendingText2 );
        }
        checkTransition( nextState );

        textBoxStarted = false;
        TextStyle specialTextStyle = createTextStyle( chunkFont );

        // The currency path is taken for format type 6, or for type 2 with a non-zero currency
        // symbol type. Type 5 uses a pattern format; all others use the numeric format.
        if( format.getNumberFormatType() == 6 || format.getNumberFormatType() == 2 && format.getCurrencySymbolType() != 0 ) {
            // special format with currency
            NumberFormat currencyFormat = context.createNumberFormat( format );
            FormatSpec formatSpec = context.createFormatSpec( currencyFormat );
            currentElement = output.addCurrencyValue( value, text, format, formatSpec, specialTextStyle, boxX, boxY, boxWidth, boxHeight );
        } else if( format.getNumberFormatType() == 5 ) {
            PatternFormat patternFormat = context.createPatternFormat( format );
            FormatSpec formatSpec = context.createFormatSpec( patternFormat );
            currentElement = output.addPatternValue( value, text, formatSpec, specialTextStyle, boxX, boxY, boxWidth, boxHeight );
        } else {
            NumericFormat numberFormat = context.createNumericFormat( format );
            FormatSpec formatSpec = context.createFormatSpec( numberFormat );
            currentElement = output.addNumberValue( value, text, formatSpec, specialTextStyle, boxX, boxY, boxWidth, boxHeight );
        }

        // Alignment is applied to the box area after the value element is created.
        output.setAlignment( boxX, boxY, boxWidth, boxHeight, toAlignment( align ) );

        state = nextState;
    }

    /**
     * @param value
     * @param txt
     * @param format
     * @param font
     * @param align
     * @throws ReportException
     */
    @Override
    public void drawDateValue( Date value, String txt, DateProperties format, TextAttributes font, int align ) throws ReportException {
        // Same steps as drawNumberValue, with a date format built from the properties. The pending
        // box is opened before the transition check, so the check sees START_TEXT_BOX.
        if( ignoreContent ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Ignore drawDateValue[value:" + value + "|display:" + txt + "]" );
            }
            return;
        }

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "drawDateValue[value:" + value + "|display:" + txt + "]" );
        }

        // Only the states START_TEXT_BOX and START_CELL count as an open box; after a drawn value
        // the stored box is opened again.
        if( state != State.START_TEXT_BOX && state != State.START_CELL ) {
            startTextBox( pendingX, pendingY, pendingWidth, pendingHeight, pendingFlag, pendingStyle, pendingInt1, pendingInt2,
                    pendingText1, pendingText2 );
        }

        State nextState = State.DRAW_VALUE;
        checkTransition( nextState );

        // Cleared before the element is created so a later text chunk does not open a text element
        // over the date.
        textBoxStarted = false;
        DateFormat dateFormat = context.createDateFormat( format );
        FormatSpec formatSpec = context.createFormatSpec( dateFormat );

        TextStyle specialTextStyle = createTextStyle( font );

        currentElement = output.addDateValue( value, txt, formatSpec, specialTextStyle, boxX, boxY, boxWidth, boxHeight );
        output.setAlignment( boxX, boxY, boxWidth, boxHeight, toAlignment( align ) );

        state = nextState;
    }

    /**
     * @param value
     * @param txt
     * @param format
     * @param font
     * @param align
     * @throws ReportException
     */
    @Override
    public void drawTimeValue( Time value, String txt, TimeProperties format, TextAttributes font, int align ) throws ReportException {
        // Writes a time value with a time format; apart from the format it follows drawDateValue
        // step by step, including the lazy opening of a buffered box.
        if( ignoreContent ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "drawTimeValue[value:" + value + "|display:" + txt + "]" );
            }
            return;
        }

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "drawTimeValue[value:" + value + "|display:" + txt + "]" );
        }

        if( state != State.START_TEXT_BOX && state != State.START_CELL ) {
            startTextBox( pendingX, pendingY, pendingWidth, pendingHeight, pendingFlag, pendingStyle, pendingInt1, pendingInt2,
                    pendingText1, pendingText2 );
        }

        State nextState = State.DRAW_VALUE;
        checkTransition( nextState );
        textBoxStarted = false;
        // The format spec is built from a format made from the time properties, as for dates.
        TimeFormat timeFormat = context.createTimeFormat( format );
        FormatSpec formatSpec = context.createFormatSpec( timeFormat );
        TextStyle specialTextStyle = createTextStyle( font );
        currentElement = output.addTimeValue( value, txt, formatSpec, specialTextStyle, boxX, boxY, boxWidth, boxHeight );
        output.setAlignment( boxX, boxY, boxWidth, boxHeight, toAlignment( align ) );

        state = nextState;
    }

    /**
     * @param value
     * @param txt
     * @param datePartType
     * @param dateType
     * @param timeType
     * @param font
     * @param align
     * @throws ReportException
     */
    @Override
    public void drawDateTimeValue( java.util.Date value, String txt, DateTimeProperties datePartType,
            DateProperties dateType, TimeProperties timeType, TextAttributes font, int align ) throws ReportException {
        // Combines three property objects into one date-time format; opening the box and setting
        // alignment work as for the other values.
        if( ignoreContent ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "drawDateTimeValue[value:" + value + "|display:" + txt + "]" );
            }
            return;
        }

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "drawDateTimeValue[value:" + value + "|display:" + txt + "]" );
        }

        if( state != State.START_TEXT_BOX && state != State.START_CELL ) {
            startTextBox( pendingX, pendingY, pendingWidth, pendingHeight, pendingFlag, pendingStyle, pendingInt1, pendingInt2,
                    pendingText1, pendingText2 );
        }
        State nextState = State.DRAW_VALUE;
        checkTransition( nextState );

        textBoxStarted = false;
        // The date-time part type, date type and time type together decide the format.
        DateTimeFormat dateTimeFormat = context.createDateTimeFormat( datePartType, dateType, timeType );
        FormatSpec formatSpec = context.createFormatSpec( dateTimeFormat );
        TextStyle specialTextStyle = createTextStyle( font );
        currentElement = output.addDateTimeValue( value, txt, formatSpec, specialTextStyle, boxX, boxY, boxWidth, boxHeight );
        output.setAlignment( boxX, boxY, boxWidth, boxHeight, toAlignment( align ) );

        state = nextState;
    }

    /**
     * Value is Boolean which can be null.
     *
     * @param value
     * @param txt
     * @param format
     * @param font
     * @param align
     * @throws ReportException
     */
    @Override
    public void drawBooleanValue( Boolean value, String txt, BooleanProperties format, TextAttributes font, int align )
            throws ReportException {
        // Writes a boolean through a boolean format. The value may be null and is passed on as is;
        // the rest follows the other value methods.
        if( ignoreContent ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "drawBooleanValue[value:" + value + "|display:" + txt + "]" );
            }
            return;
        }

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "drawBooleanValue[value:" + value + "|display:" + txt + "]" );
        }

        if( state != State.START_TEXT_BOX && state != State.START_CELL ) {
            startTextBox( pendingX, pendingY, pendingWidth, pendingHeight, pendingFlag, pendingStyle, pendingInt1, pendingInt2,
                    pendingText1, pendingText2 );
        }
        State nextState = State.DRAW_VALUE;
        checkTransition( nextState );

        textBoxStarted = false;
        // The boolean format comes from the properties; the display text txt is passed along with
        // the value.
        BooleanFormat booleanFormat = context.createBooleanFormat( format );
        FormatSpec formatSpec = context.createFormatSpec( booleanFormat );
        TextStyle specialTextStyle = createTextStyle( font );
        currentElement = output.addBooleanValue( value, txt, formatSpec, specialTextStyle, boxX, boxY, boxWidth, boxHeight );
        output.setAlignment( boxX, boxY, boxWidth, boxHeight, toAlignment( align ) );

        state = nextState;
    }

    /**
     * Throws IllegalStateException when the current state lists allowed successors and nextState
     * is not among them. For example, START_TABLE followed by DRAW_VALUE fails. States without an
     * entry accept everything.
     */
    private void checkTransition( State nextState ) {
        Set<State> nextStates = allowedTransitions.get( state );
        // A missing entry means no restriction, so for example END_CELL followed by any call
        // passes.
        if( nextStates != null ) {
            if( !nextStates.contains( nextState ) ) {
                throw new IllegalStateException( "After state '" + state + "' must not follow '" + nextState + "'!" );
            }
        }
    }

    /**
     * Draws background and borders of a box.
     *
     * @param x
     * @param y
     * @param width
     * @param height
     * @param style
     * @param vTextAlignment text rotation in degrees
     */
    private void drawBoxBorders( int x, int y, int width, int height, ElementStyle style, int vTextAlignment ) {
        // The background fill is always sent, even for -1. The area is registered as background
        // only for a real colour.
        output.fillBackground( x, y, width, height, style.getBackColor() );
        if( style.getBackColor() != -1 ) { // -1 means no background
            output.addBackgroundArea( x, y, width, height );
        }
        int color = style.getLineColor();
        LineStyle lineStyle;
        int lineWidth = style.getLineWidth();
        if( lineWidth == 0 )
            lineWidth = 1;
        // Each side with a non-zero style is drawn on the box edge. Bottom and right lines sit at
        // y + height and x + width, so they belong to the next row and column position.
        if( style.getTopStyle() != 0 ) {
            lineStyle = MultiValue.lineStyleOf( style.getTopStyle() );
            output.drawHorizontalLine( x, y, width, lineStyle, color, lineWidth, 1 );
        }
        if( style.getBottomStyle() != 0 ) {
            lineStyle = MultiValue.lineStyleOf( style.getBottomStyle() );
            output.drawHorizontalLine( x, y + height, width, lineStyle, color, lineWidth, 2 );
        }
        if( style.getLeftStyle() != 0 ) {
            lineStyle = MultiValue.lineStyleOf( style.getLeftStyle() );
            output.drawVerticalLine( x, y, height, lineStyle, color, lineWidth, 1 );
        }
        if( style.getRightStyle() != 0 ) {
            lineStyle = MultiValue.lineStyleOf( style.getRightStyle() );
            output.drawVerticalLine( x + width, y, height, lineStyle, color, lineWidth, 2 );
        }

        // The shadow is blended against the background of the last started container, not the
        // box's own back colour as in buildBorders.
        if( style.hasDropShadow() ) {
            int blendedColor = ColorUtils.getOpaqueColor( backgroundColor, 2130706432 + style.getLineColor() );
            output.fillBlended( x, y, width, height, blendedColor );
        }
        // Rotation is applied to the same area after the borders, so 90, 180 and 270 rotate the
        // box text and other values leave it unchanged.
        applyRotation( x, y, width, height, vTextAlignment );
    }

    /**
     * @param x
     * @param y
     * @param width
     * @param height
     * @param mixed
     * @param vTextAlignment
     */
    private void drawCellBorders( int x, int y, int width, int height, CellStyle mixed, int vTextAlignment ) {
        // Same steps as drawBoxBorders, except that each side takes its own colour and width from
        // the CellStyle. A width of 0 is passed on unchanged, and no drop shadow is drawn.
        output.fillBackground( x, y, width, height, mixed.getBackColor() );
        if( mixed.getBackColor() != -1 ) { // -1 means no background
            output.addBackgroundArea( x, y, width, height );
        }
        // Sides with style 0 are skipped, so shared borders between neighbouring cells are drawn
        // only by the cell whose style sets them.
        if( mixed.getTopStyle() != 0 ) {
            LineStyle lineStyle = MultiValue.lineStyleOf( mixed.getTopStyle() );
            output.drawHorizontalLine( x, y, width, lineStyle, mixed.getTopLineColor(), mixed.getTopLineWidth(), 1 );
        }
        if( mixed.getBottomStyle() != 0 ) {
            LineStyle lineStyle = MultiValue.lineStyleOf( mixed.getBottomStyle() );
            output.drawHorizontalLine( x, y + height, width, lineStyle, mixed.getBottomLineColor(), mixed.getBottomLineWidth(), 2 );
        }
        if( mixed.getLeftStyle() != 0 ) {
            LineStyle lineStyle = MultiValue.lineStyleOf( mixed.getLeftStyle() );
            output.drawVerticalLine( x, y, height, lineStyle, mixed.getLeftLineColor(), mixed.getLeftLineWidth(), 1 );
        }
        if( mixed.getRightStyle() != 0 ) {
            LineStyle lineStyle = MultiValue.lineStyleOf( mixed.getRightStyle() );
            output.drawVerticalLine( x + width, y, height, lineStyle, mixed.getRightLineColor(), mixed.getRightLineWidth(), 2 );
        }
        applyRotation( x, y, width, height, vTextAlignment );
    }

    /**
     * Only the exact values 90, 180 and 270 set a rotation. For example, 45 or 0 leaves the area
     * unrotated.
     */
    private void applyRotation( int x, int y, int width, int height, int vTextAlignment ) {
        switch( vTextAlignment ) {
            case 90:
                output.setRotation( x, y, width, height, MultiSelectField.Rotation.TEXT_ROTATION_90_DEGREE );
                break;
            case 180:
                output.setRotation( x, y, width, height, MultiSelectField.Rotation.TEXT_ROTATION_180_DEGREE );
                break;
            case 270:
                output.setRotation( x, y, width, height, MultiSelectField.Rotation.TEXT_ROTATION_270_DEGREE );
                break;
            default:
                // No change
        }
    }

    /**
     * Takes effect for later createGraphics calls only.
     */
    void setGraphicsDisabled( boolean isSet ) {
        graphicsDisabled = isSet;
    }

    boolean isGraphicsDisabled() {
        return graphicsDisabled;
    }

    /**
     * The float sum is truncated to int here and in getOffsetY.
     */
    private int getOffsetX() {
        return (int)getOffset().getX();
    }

    private int getOffsetY() {
        return (int)getOffset().getY();
    }

    /**
     * Sums all stack entries from bottom to top and caches the result until the next push or pop.
     * For example, (0, -500) and (20, 30) give (20, -470).
     */
    private Point2D getOffset() {
        if( cachedOffset != null ) {
            return cachedOffset;
        }
        int x = 0;
        int y = 0;
        Iterator<Point2D> it = offsetStack.iterator();
        while( it.hasNext() ) {
            // Top=Last -> Most inner
            Point2D p = it.next();
            x += p.getX();
            y += p.getY();
        }
        // The cached point is returned until pushOffset or popOffset resets it.
        cachedOffset = new Point2D.Float( x, y );
        return cachedOffset;
    }

    /**
     * The cache must be reset on every stack change, or later elements would be placed with a
     * stale offset.
     */
    private void pushOffset( Point2D offset ) {
        cachedOffset = null;
        offsetStack.push( offset );
    }

    /**
     * Every pop must match an earlier push; popping an empty java.util.Stack throws
     * EmptyStackException.
     */
    private void popOffset() {
        cachedOffset = null;
        offsetStack.pop();
    }

    /**
     * Page widths have no effect on this output.
     */
    @Override
    public void setPageWidths( int[] pageWidths, boolean isDesignMode ) {
        // not implemented
    }

    /**
     * Nothing is buffered here, so there is nothing to flush.
     */
    @Override
    public void flushBuffer() {
        // not implemented
    }

    /**
     * Opens and closes a box in one step, with canGrow false, rotation 0 and back colour 0. text
     * is passed in startTextBox's url position and hyperlink as hyperlinkTo. No chunk is drawn, so
     * only background, borders and the closing call are written.
     */
    @Override
    public void drawTextBoxAt( int x, int y, int width, int height, ElementStyle style, String text, String hyperlink,
            boolean canGrow ) throws ReportException {
        startTextBox( x, y, width, height, false, style, 0, 0, text, hyperlink, false );
        endTextBox();
    }

    /**
     * These four modes defer text boxes; any other mode opens each box directly in startTextBox.
     */
    private boolean isBufferingLayout() {
        return layoutMode == LayoutMode.singlecell || layoutMode == LayoutMode.linebreak || layoutMode == LayoutMode.multicells
                || layoutMode == LayoutMode.oneline;
    }

    /**
     * In multicells mode every break starts a new cell. In the other modes only breaks that are
     * not soft do.
     */
    private boolean shouldBreakCell( BreakChunk chunk ) {
        return layoutMode == LayoutMode.multicells ? true : !chunk.isSoftBreak();
    }

    /**
     * Certificates are not supported; the call always throws ReportException.
     */
    @Override
    public void drawCertificate( int x, int y, int width, int height, ElementStyle style, CertificateInfo certificate )
            throws ReportException {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * Throws ReportException, so callers must not call close on this writer.
     */
    @Override
    public void close() throws ReportException {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * Custom elements are not supported and always throw.
     */
    @Override
    public void drawCustomElement( int x, int y, int width, int height, ElementStyle style, int type, String[] values,
            TextAttributes font, String text ) throws ReportException {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * Spacers write nothing to the sheet.
     */
    @Override
    public void drawSpacer( int x, int y, int width, int height, ElementStyle style, String text, String restrictedMimeType, boolean underlineSpacer )
            throws ReportException {
        // not implemented
    }

    /**
     * Errors are not drawn into the sheet.
     */
    @Override
    public void drawError( Graphics2D g, Exception e ) {
        // not implemented
    }

    /**
     * SVG content writes nothing.
     */
    @Override
    public void drawSvg() {
        // not implemented
    }

}
