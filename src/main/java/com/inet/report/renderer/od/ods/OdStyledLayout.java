/*
 * Turns the report engine's layout calls into cells, borders, styles and group markers in the
 * spreadsheet tables of an OdsDocument. The calls cover bands, containers, subreports, text boxes,
 * tables, images, lines, groups and typed values. Each call makes its relative coordinates
 * absolute by adding the sum of a stack of offsets, which bands, containers, subreports and tables
 * push and pop. It then hands the result to the OdTableSection of the open band. A small state
 * machine checks that each call may follow the previous one. Depending on the document's cell
 * distribution, text boxes are cut into parts with one cell each, and groups become new sheets or
 * outline row groups. startDocument must run before the first band.
 */
package com.inet.report.renderer.od.ods;

import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.BooleanValueFormat;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DateTimeValueFormat;
import com.inet.report.renderer.doc.DateValueFormat;
import com.inet.report.renderer.doc.NumberValueFormat;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.doc.TimeValueFormat;
import com.inet.report.renderer.doc.ValueLayout;
import com.inet.report.renderer.od.OdHelper;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.sql.Date;
import java.sql.Time;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * This implementation of {@link StyledLayout} and {@link ValueLayout} does use the drawing API publishes by
 * {@link OdsDocument}.<br>
 * Nearly every method implementation starts with checking the current state.
 *
 */
@SuppressWarnings("boxing")
class OdStyledLayout implements StyledLayout, ValueLayout {

    /**
     * Kinds of layout calls; one value holds the last accepted call and another is checked against
     * it as the next call.
     */
    enum State {
        NONE, START_CONTAINER, END_CONTAINER, START_SUBREPORT, END_SUBREPORT, START_TEXT_BOX, END_TEXTBOX,
        START_TABLE, END_TABLE, START_ROW, END_ROW, START_CELL, END_CELL, START_GROUP_TREE, START_GROUP, DRAW_LINE,
        DRAW_IMAGE, DRAW_VALUE, CREATE_GRAPHICS, END_DOCUMENT;
    }

    /**
     * Maps a state to the states allowed directly after it; a state without an entry puts no limit
     * on the next call.
     */
    private static final Map<State, Set<State>> stateMapping = new HashMap<>();

    static {
        // Only the six start states get successor sets, so after NONE, any end state, DRAW_VALUE,
        // DRAW_LINE, DRAW_IMAGE or CREATE_GRAPHICS any call passes checkState. For example, a
        // container accepts text boxes, tables, lines, images and graphics, but DRAW_VALUE
        // directly after START_CONTAINER throws, while a cell accepts values, graphics and images.
        State state = State.START_CONTAINER;
        Set<State> suc = new HashSet<State>();
        suc.add(State.START_CONTAINER);
        suc.add(State.START_SUBREPORT);
        suc.add(State.START_TEXT_BOX);
        suc.add(State.START_TABLE);
        suc.add(State.START_GROUP_TREE);
        suc.add(State.START_GROUP);
        suc.add(State.START_TEXT_BOX);
        suc.add(State.DRAW_LINE);
        suc.add(State.DRAW_IMAGE);
        suc.add(State.CREATE_GRAPHICS);
        suc.add(State.END_CONTAINER);
        stateMapping.put(state, suc);

        state = State.START_SUBREPORT;
        suc = new HashSet<State>();
        suc.add(State.START_CONTAINER);
        suc.add(State.END_SUBREPORT);
        stateMapping.put(state, suc);

        state = State.START_TEXT_BOX;
        suc = new HashSet<State>();
        suc.add(State.DRAW_VALUE);
        suc.add(State.END_TEXTBOX);
        stateMapping.put(state, suc);

        state = State.START_TABLE;
        suc = new HashSet<State>();
        suc.add(State.START_ROW);
        suc.add(State.END_TABLE);
        stateMapping.put(state, suc);

        state = State.START_ROW;
        suc = new HashSet<State>();
        suc.add(State.START_CELL);
        suc.add(State.DRAW_IMAGE);
        suc.add(State.END_ROW);
        stateMapping.put(state, suc);

        state = State.START_CELL;
        suc = new HashSet<State>();
        suc.add(State.DRAW_VALUE);
        suc.add(State.END_CELL);
        suc.add(State.CREATE_GRAPHICS);
        suc.add(State.DRAW_IMAGE);
        stateMapping.put(state, suc);
    }

    /**
     * Target document; it supplies the settings, the tables and the registered font, text and
     * value styles.
     */
    private final OdsDocument document;

    /**
     * Sheet table written at the moment; startGroup replaces it when a group at depth one starts a
     * new sheet.
     */
    private OdTable table;

    /**
     * Section of the current table for the open band; every cell, border, background, tooltip and
     * group marker goes here in absolute coordinates.
     */
    private OdTableSection tableSection;

    /** The row heights of the open band, null between the bands and once a group start has finished the band. */
    private int[] bandRowHeights;

    /**
     * Cell created by the first content of the current text box part or table cell; later text
     * chunks append to it, and endCell sets it back to null.
     */
    private OdTableValue newTableCell;

    /**
     * Last accepted call as seen by checkState; startBand, endBand and endGroup neither check nor
     * change it.
     */
    private State lastState = State.NONE;

    /**
     * Background color of the most recently started container, used by setAdornment as the base
     * when it blends a border shadow.
     */
    private int backgroundColor = 0;

    /**
     * Set when a text box part or table cell starts and cleared once its first content has created
     * the table cell, so later chunks of the same box append to that cell instead of creating
     * another.
     */
    private boolean textBoxStarted = false;

    /**
     * True between a table cell start and its end.
     */
    private boolean cellStarted = false;

    /**
     * Absolute bounds of the current text box part or table cell; drawChunk and the value methods
     * create their cell at exactly these bounds, and endTextBox places the tooltip from them.
     */
    private int textBoxPosX;

    private int textBoxPosY;

    private int textBoxHeight;

    private int textBoxWidth;

    /**
     * Link of the current text box or cell, handed to the text cell when drawChunk creates it.
     */
    private String url;

    /**
     * Bullet text from the last bullet chunk, waiting to be written before the next text chunk and
     * then set back to null.
     */
    private String lastBullet;

    /**
     * Set by startTextBox0 for a box with no width or height; chunks and values are then dropped
     * until endTextBox clears the flag.
     */
    private boolean ignoreTextBox = false;

    /**
     * Tooltip of the current text box, placed by endTextBox and then set back to null.
     */
    private String toolTip;

    /**
     * Whether a chunk was drawn since the last text box part started; endTextBox uses it to pick
     * where the tooltip goes.
     */
    private boolean textBoxConnected = false;

    /**
     * Running band count, used only in debug output.
     */
    private int bandNumber = -1;

    /**
     * Running container count, used only in debug output.
     */
    private int containerNumber = -1;

    /**
     * Offsets pushed by bands, containers, subreports and tables; their sum maps relative
     * coordinates to absolute ones, so each push needs a matching pop in reverse order.
     */
    private Stack<Point2D> offsetStack = new Stack<>();

    /**
     * Cached sum of offsetStack; set to null on every push and pop and recomputed on the next
     * request.
     */
    private Point2D currentOffset;

    // parameters for textBoxes
    private int xCurrentTextbox;

    /**
     * The stored coordinates stay relative to the parent offset, because startTextBox0 adds the
     * offset again for each part; each new part moves this y down by the height the previous lines
     * used.
     */
    private int yCurrentTextbox;

    private int widthCurrentTextbox;

    private int heightCurrentTextbox;

    private boolean canGrowCurrentTextbox;

    /**
     * One adornment object is shared by all parts of a box; drawChunk sets its back color to -1
     * for parts that do not start at the first line.
     */
    private Adornment adornmentCurrentTextbox;

    private int rotationCurrentTextbox;

    private int glyphOrientationCurrentTextbox;

    private String urlCurrentTextbox;

    private String toolTipCurrentTextbox;

    // height of current textbox part to calculate point of new one
    private int heightTextboxPart;

    /**
     * Tallest ascent plus descent among the text chunks of the line being measured, e.g. chunks of
     * 13 and 15 give 15.
     */
    private int currentChunkHeight;

    /**
     * Absolute column boundaries of the current table, one more than the number of columns;
     * startCell reads a cell's left and right edges from it by index and span.
     */
    private int[] tableColumnPositions;

    /**
     * Absolute row boundaries of the current table, built the same way as the column boundaries.
     */
    private int[] tableRowPositions;

    /**
     * Absolute bottom of the last started container; group start and end markers are placed at
     * this y, and startGroup compares it with the band height.
     */
    private int containerEnd;

    /**
     * Number of group depths that become outline row groups, plus one when the first depth becomes
     * sheets.
     */
    private int groupLevel;

    /**
     * Nesting depth of the current group, raised by startGroup and lowered by endGroup; 0 outside
     * any group.
     */
    private int groupCounter;

    /**
     * Truncation setting read from the document in startDocument.
     */
    private boolean cellTruncate;

    /**
     * When set, each group at depth one starts a new sheet titled with its label instead of an
     * outline group.
     */
    private boolean firstGroupAsSheets;

    /**
     * Document setting that decides whether text boxes are cut into parts; see isAdditional and
     * isNewTextboxStart.
     */
    private CellDistribution cellDistribution;

    /**
     * Holds one em space per open list level; written before each text chunk flagged as first, and
     * set back to null when the text box ends.
     */
    private StringBuilder lastIndent;

    /**
     * Constructor
     * 
     * @param document the odf document to draw to
     * @throws ReportException
     */
    OdStyledLayout( final OdsDocument document ) throws ReportException {
        // Only stores the document; settings and the first table come from startDocument, which
        // must run before any band.
        this.document = document;
    }

    /**
     * Reads the settings of the document and adds the first table.
     */
    void startDocument() throws ReportException {
        // The settings are read once here. Raising groupLevel keeps the configured outline depth
        // below the sheet level: a level of 2 with sheets becomes 3, so depth 1 makes sheets and
        // depths 2 and 3 make outline groups.
        groupLevel = document.getGroupLevel();
        cellTruncate = document.isCellTruncate();
        firstGroupAsSheets = document.isFirstGroupAsSheets();
        if( firstGroupAsSheets ) {
            groupLevel++;
        }
        cellDistribution = document.getCellDistribution();
        // The first sheet is titled with the document title; sheets started by groups take their
        // group labels.
        table = document.addTable( document.getTitle() );
    }

    /**
     * {@inheritDoc}<br>
     * Some debug stuff about column- and rowHeight can be found here:
     * 
     * <pre>
     * Title		Debug column positions
     * Debug Log	ColumnPositions: [100]
     * Debug Log	ColumnWidths: [100]
     * Debug Log	RowPositions: [20]
     * Debug Log	RowHeights: [20]
     * </pre>
     * 
     */
    @Override
    public void startBand( final int y, final int[] rowHeights ) throws ReportException {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "**************************************************************************" );
            BaseUtils.debug( "startBand[number:" + ++bandNumber + "|y:" + y + "]" );

            // Debug only: widths and heights become running end positions, e.g. heights [20, 30]
            // print positions [20, 50].
            int[] columnWidths = table.getColumnWidths();
            if( columnWidths != null ) {
                int[] columnPositions = new int[columnWidths.length];
                int currentPosition = 0;
                for( int i = 0; i < columnPositions.length; i++ ) {
                    currentPosition += columnWidths[i];
                    columnPositions[i] = currentPosition;
                }
                BaseUtils.debug( "ColumnPositions: " + Arrays.toString( columnPositions ) );
                BaseUtils.debug( "ColumnWidths: " + Arrays.toString( columnWidths ) );
            }
            if( rowHeights != null ) {
                int[] rowPositions = new int[rowHeights.length];
                int currentPosition = 0;
                for( int i = 0; i < rowPositions.length; i++ ) {
                    currentPosition += rowHeights[i];
                    rowPositions[i] = currentPosition;
                }

                BaseUtils.debug( "RowPositions: " + Arrays.toString( rowPositions ) );
                BaseUtils.debug( "RowHeights: " + Arrays.toString( rowHeights ) );
            }
        }
        // Band coordinates start at y, so the offset (0, -y) moves them to the top of the new
        // section, e.g. a band at 100 draws an element at 120 on row position 20; endBand pops it.
        addOffset( new Point2D.Float( 0f, -y ) );
        // Each band gets its own section with the band's row heights; the heights are kept so
        // startGroup can finish the section or open a matching one in a new table.
        tableSection = table.addSection( rowHeights );
        bandRowHeights = rowHeights;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endBand() throws ReportException {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "endBand" );
            BaseUtils.debug( "*************************************" );
        }
        // The band offset must be the top of the stack here, so every container, subreport and
        // table inside the band must have ended before.
        removeLastOffset();
        // a band that ended at a group start is finished there already
        if( bandRowHeights != null ) {
            tableSection.finishWrite();
        }
        // Null marks that no band is open; startGroup reads this to write an outline group start
        // straight into the document.
        bandRowHeights = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startContainer( final int x, final int y, final int width, final int height, final int backgroundColor,
                                final boolean clipped ) throws ReportException {
        final State newState = State.START_CONTAINER;
        // After an open text box or table this throws, since those states do not allow a container
        // to follow.
        checkState( newState );

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "----------------------------------------------------------------------------" );
            BaseUtils.debug( "startContainer[number:" + ++containerNumber + "|band:" + bandNumber + "|x:" + x + "|y:"
                    + y + "|width:" + width + "|height:" + height + "|backgroundColor:" + backgroundColor + "]" );
        }

        // The container's origin is made absolute with its parents' offsets, but the pushed offset
        // is its relative position, so nested sums come out absolute: band y 100 and container
        // (10, 120) give (10, 20), and a child at (5, 5) lands on (15, 25).
        int actualX = x + getXOffset();
        int actualY = y + getYOffset();
        // check if container can be add to new table with column position
        if( actualX < 0 ) {
            throw new IllegalArgumentException( "Container position x '" + actualX + "' is outside parent!" );
        }
        if( actualY < 0 ) {
            throw new IllegalArgumentException( "Container position y '" + actualY + "' is outside parent!" );
        }

        this.backgroundColor = backgroundColor;
        // A container without height sets no background, but its bottom edge is still recorded for
        // group markers.
        if( height > 0 ) {
            tableSection.setBackgroundColor( actualX, actualY, width, height, backgroundColor );
        }
        containerEnd = actualY + height;
        addOffset( new Point2D.Float( x, y ) );

        lastState = newState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endContainer() throws ReportException {
        final State newState = State.END_CONTAINER;
        checkState( newState );

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "endContainer" );
            BaseUtils.debug( "--------------------------------------" );
        }

        // Pops the offset of the matching startContainer; containerEnd keeps the bottom of the
        // container started last.
        removeLastOffset();

        lastState = newState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startSubreport( final int x, final int y, final int width, final int height, final Adornment adornment,
            final String url ) throws ReportException {
        final State newState = State.START_SUBREPORT;
        checkState( newState );

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "startSubreport[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]" );
        }
        // Border, background and shadow cover the whole subreport area before its content is
        // drawn, with no rotation.
        setAdornment( x + getXOffset(), y + getYOffset(), width, height, adornment, 0 );
        // The subreport's relative origin becomes part of the offset for its containers until
        // endSubreport.
        addOffset( new Point2D.Float( x, y ) );

        lastState = newState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endSubreport() throws ReportException {
        final State newState = State.END_SUBREPORT;
        checkState( newState );

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "endSubreport" );
        }

        // Pops the offset pushed by startSubreport.
        removeLastOffset();

        lastState = newState;
    }

    /**
     * {@inheritDoc} Every outer editable textbox will be a cell in a table.<br>
     * If the cell distribution splits text boxes, the parameters are only stored here and the text box parts are
     * started while drawing the chunks.
     */
    @Override
    public void startTextBox( final int x, final int y, final int width, final int height, final boolean grow,
            final Adornment adornment, final int textRotation, final int textGridMode, final String url,
            final String toolTip, boolean lineBreakTrailingTag ) throws ReportException {
        // Under a splitting distribution nothing is drawn yet: the parameters are kept, and a
        // later line break chunk, the end of the box or a value starts the parts from them.
        if( isAdditional() ) {
            xCurrentTextbox = x;
            yCurrentTextbox = y;
            widthCurrentTextbox = width;
            heightCurrentTextbox = height;
            canGrowCurrentTextbox = grow;
            adornmentCurrentTextbox = adornment;
            rotationCurrentTextbox = textRotation;
            glyphOrientationCurrentTextbox = textGridMode;
            urlCurrentTextbox = url;
            toolTipCurrentTextbox = toolTip;
        } else {
            // Other distributions start the whole box as a single part right away.
            startTextBox0( x, y, width, height, grow, adornment, textRotation, textGridMode, url, toolTip );
        }
    }

    /**
     * Starts a text box with the given bounds. A text box without width or height is ignored until its end.
     * 
     * @throws ReportException
     */
    public void startTextBox0( final int x, final int y, final int width, final int height, final boolean grow,
            final Adornment adornment, final int textRotation, final int textGridMode, final String url,
            final String toolTip ) throws ReportException {
        // A box with no area is skipped without a state check and stays skipped until endTextBox;
        // a split part whose remaining height has run out ends up here as well.
        if( width <= 0 || height <= 0 ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Ignore startTextBox[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]" );
            }
            ignoreTextBox = true;
            return;
        }

        final State newState = State.START_TEXT_BOX;
        checkState( newState );

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "startTextBox[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]" );
        }

        // Stored parameters are relative, so the offset is added here for every part.
        int actualX = x + getXOffset();
        int actualY = y + getYOffset();
        // Starting a part while the previous one has neither drawn content nor ended throws,
        // because textBoxStarted is cleared only by the first content or by endTextBox.
        if( !textBoxStarted ) {
            this.textBoxPosX = actualX;
            this.textBoxPosY = actualY;
            this.textBoxHeight = height;
            this.textBoxWidth = width;
            this.url = url;
            this.toolTip = toolTip;
            textBoxStarted = true;
            textBoxConnected = false;
            // Background, borders and rotation are applied to the part's area at once, so a part
            // without content still shows its adornment.
            setAdornment( textBoxPosX, textBoxPosY, textBoxWidth, textBoxHeight, adornment, textRotation );
            lastState = newState;
        } else {
            throw new IllegalStateException( "Text box already started!" );
        }
    }

    /**
     * create an OdTextProperties instance, if fontContext is not null.
     * 
     * @param fontContext fontContext of chunk
     * @return an OdTextProperties instance, if fontContext is not null
     */
    private OdTextProperties createTextProperties( final FontContext fontContext ) {
        // Returns null without a font context. With a context but no font layout, only color,
        // bold, italic, underline and strikethrough are set; name and size stay unset.
        OdTextProperties odTextProperties = null;
        if( fontContext != null ) {
            final FontLayout fontLayout = fontContext.getFontLayout();

            odTextProperties = new OdTextProperties( document );
            if( fontLayout != null ) {
                // The font name is registered with the document's font styles, and the name
                // returned from the registry is the one used.
                odTextProperties.setFontName( document.addFontStyle( fontLayout.getName() ) );
                odTextProperties.setFontSize( fontLayout.getSizePoints() );
            }

            odTextProperties.setFontColor( fontContext.getColor() );
            odTextProperties.setBold( fontContext.isBold() );
            odTextProperties.setItalic( fontContext.isItalic() );
            odTextProperties.setUnderline( fontContext.isUnderline() );
            odTextProperties.setStrikethrough( fontContext.isStrikethrough() );
        }
        return odTextProperties;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawChunk( final Chunk chunk, final int x, final int y, final int horizontalAlignment )
                    throws ReportException {
        // Content of a skipped box is dropped before any measuring or state check.
        if( ignoreTextBox ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Ignore drawChunk[x:" + x + "|y:" + y + "|chunk:" + chunk + "|align:"
                        + horizontalAlignment + "]" );
            }
            return;
        }

        // Splitting only happens outside table cells; inside a cell every chunk goes into the one
        // cell.
        if( isAdditional() && !cellStarted ) {
            // Text chunks measure the line: the first chunk resets the height, each chunk raises
            // it to its ascent plus descent, and the last adds it to the used height, e.g. ascent
            // 10 and descent 3 add 13.
            if( chunk.getChunkType() == 1 ) {
                if( chunk.isFirst() ) {
                    currentChunkHeight = 0;
                }
                TextChunk textChunk = (TextChunk)chunk;
                int ascent = textChunk.getFontLayout().getAscent();
                int descent = textChunk.getFontLayout().getDescent();
                currentChunkHeight = Math.max( currentChunkHeight, ascent + descent );
                if( chunk.getIsLast() ) {
                    heightTextboxPart += currentChunkHeight;
                }
            }
            // A line break that starts a part cuts the used height off the stored box, e.g. y 0,
            // height 60 and 26 used give a new part at y 26 with height 34.
            if( chunk.getChunkType() == 2 && isNewTextboxStart( (LineBreakChunk)chunk ) ) {
                // A break right after a new part with no height used starts nothing. Before the
                // first part lastState is not START_TEXT_BOX, so the first break starts it.
                if( heightTextboxPart != 0 || lastState != State.START_TEXT_BOX ) {
                    heightCurrentTextbox = heightCurrentTextbox - heightTextboxPart;
                    yCurrentTextbox = yCurrentTextbox + heightTextboxPart;
                    // Only the part that starts at the first line keeps its background; the back
                    // color -1 set here stays on the shared adornment for all later parts of this
                    // box.
                    if( !((LineBreakChunk)chunk).isFirstLine() ) {
                        adornmentCurrentTextbox.setBackColor( -1 );
                    }
                    startTextBox0( xCurrentTextbox, yCurrentTextbox, widthCurrentTextbox, heightCurrentTextbox,
                            canGrowCurrentTextbox, adornmentCurrentTextbox, rotationCurrentTextbox,
                            glyphOrientationCurrentTextbox, urlCurrentTextbox, toolTipCurrentTextbox );
                    // The next part measures its lines from zero.
                    heightTextboxPart = 0;
                }
            }
        }

        // The part just started may have had no height left, in which case startTextBox0 set the
        // skip flag and this chunk is dropped.
        if( ignoreTextBox ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Ignore drawChunk[x:" + x + "|y:" + y + "|chunk:" + chunk + "|align:"
                        + horizontalAlignment + "]" );
            }

            return;
        }
        final State newState = State.DRAW_VALUE;
        // After an ignored or unstarted box this throws, since START_CONTAINER and similar states
        // do not allow DRAW_VALUE.
        checkState( newState );

        int actualX = x + getXOffset();
        int actualY = y + getYOffset();
        // Marks that content reached this part, so endTextBox anchors the tooltip on it.
        textBoxConnected = true;
        // create new cell when the first chunk occurs
        if( textBoxStarted ) {
            // The cell spans the whole part or table cell and is created once per part; clearing
            // the flag makes later chunks append to it.
            newTableCell = tableSection.addTextTableCell( textBoxPosX, textBoxPosY, textBoxWidth, textBoxHeight, url );
            tableSection.setHorizontalAlignment( textBoxPosX, textBoxPosY, textBoxWidth, textBoxHeight,
                    getAsHorizontalAlignment( horizontalAlignment ) );

            textBoxStarted = false;
        }
        // All chunks after the first write into this cell, so chunks require the current cell to
        // be a text cell.
        OdTextTableValue textCell = (OdTextTableValue)newTableCell;

        switch( chunk.getChunkType() ) {
            case 1: {
                final TextChunk textChunk = (TextChunk)chunk;
                // A text style without properties is registered and used for the indent and bullet
                // text, so they do not take the chunk's font.
                OdTextStyle currentTextStyle = document.createTextStyle();
                OdTextStyle defTextStyle = document.addTextStyle( currentTextStyle );

                // The list indent goes before a chunk flagged as first, e.g. two em spaces inside
                // two nested lists.
                if( textChunk.isFirst() && lastIndent != null ) {
                    textCell.addText( lastIndent.toString(), defTextStyle );
                }

                if( this.lastBullet != null ) {
                    // The bullet plus an em space is written once, before the first text chunk
                    // that follows it.
                    textCell.addText( this.lastBullet + "\u2003", defTextStyle );
                    this.lastBullet = null;
                }

                OdTextProperties odTextProperties = createTextProperties( textChunk.getFontContext() );
                // The chunk's font properties become a text style, and the style returned by the
                // document's registry is used for the text.
                OdTextStyle textStyle = document.createTextStyle( odTextProperties );
                OdTextStyle newTextStyle = document.addTextStyle( textStyle );

                // set text and style
                textCell.addText( textChunk.getText(), newTextStyle );
                break;
            }
            case 2: {
                // With single-cell or one-line distribution a word-wrap break adds nothing, so the
                // wrapped text flows on in the same paragraph. Other breaks, and all breaks under
                // other distributions, add paragraphs.
                if( (cellDistribution == CellDistribution.singlecell || cellDistribution == CellDistribution.oneline)
                        && !isNewTextboxStart( (LineBreakChunk)chunk ) ) {
                    break;
                }
                LineBreakChunk lineBreak = (LineBreakChunk)chunk;
                // A break that does not report itself as only a line break adds one more
                // paragraph, two in all.
                if( !lineBreak.isOnlyLineBreak() ) {
                    textCell.addParagraph();
                }
                textCell.addParagraph();
                break;
            }
            case 3: {
                BulletChunk bulletChunk = (BulletChunk)chunk;
                // Each bullet type picks its text, e.g. type 5 with value 3 gives "3." and type 0
                // gives a filled circle with no dot. Types not listed leave the pending bullet as
                // it was.
                int bulletType = bulletChunk.getBulletType();
                // 0: disc, 1: square, 2: circle, 5 and above: numbered
                if( bulletType == 0 ) {
                    this.lastBullet = "\u25CF"; // Geometric Shapes
                } else if( bulletType == 2 ) {
                    this.lastBullet = "\u25CB"; // Geometric Shapes
                } else if( bulletType == 1 ) {
                    this.lastBullet = "\u25A0"; // Geometric Shapes
                } else if( bulletType == 5 ) {
                    this.lastBullet = String.valueOf( bulletChunk.getValue() );
                } else if( bulletType == 9 ) {
                    this.lastBullet = StringFunctions.numberToAlphabetic( bulletChunk.getValue() );
                } else if( bulletType == 8 ) {
                    this.lastBullet = StringFunctions.numberToAlphabetic( bulletChunk.getValue() ).toUpperCase();
                } else if( bulletType == 6 ) {
                    this.lastBullet = StringFunctions.numberToRomanNumerals( bulletChunk.getValue() );
                } else if( bulletType == 7 ) {
                    this.lastBullet = StringFunctions.numberToRomanNumerals( bulletChunk.getValue() ).toLowerCase();
                }
                // if bullet number add dot after number
                if( bulletType >= 5 ) {
                    this.lastBullet = lastBullet + ".";
                }
                break;
            }
            case 4: {
                // The builder is created by the first list chunk of a box; endTextBox sets it back
                // to null.
                lastIndent = lastIndent == null ? new StringBuilder() : lastIndent;
                // Each opening list tag adds one em space and each closing tag removes one, so the
                // length equals the open list depth; a closing tag with no indent left changes
                // nothing.
                if( ((ListChunk)chunk).isBeginningTag() ) {
                    if( lastIndent != null ) {
                        lastIndent.append( "\u2003" );
                    }
                } else {
                    if( lastIndent.length() > 0 ) {
                        lastIndent.delete( lastIndent.length() - 1, lastIndent.length() );
                    }
                }
                break;
            }
            // Chunk types 5 and 6 write nothing, but they still count as DRAW_VALUE for the state
            // machine.
            case 5:
            case 6:
                break;
            default: {
                // Any other chunk type fails before lastState changes.
                throw new IllegalArgumentException( "Unknown chunk type: " + chunk.getChunkType() );
            }
        }
        // Recording DRAW_VALUE lets the value methods see that the part has already received
        // content.
        lastState = newState;
    }

    /**
     * Maps the engine's alignment codes 0 to 4 to the cell alignment; any other code falls back to
     * DEFAULT, like 0.
     */
    private OdTableCellStyle.HorizontalAlignment getAsHorizontalAlignment( final int horizontalAlignment ) {
        OdTableCellStyle.HorizontalAlignment result;
        switch( horizontalAlignment ) {
            case 0:
                result = OdTableCellStyle.HorizontalAlignment.DEFAULT;
                break;
            case 1:
                result = OdTableCellStyle.HorizontalAlignment.LEFT;
                break;
            case 2:
                result = OdTableCellStyle.HorizontalAlignment.CENTERED;
                break;
            case 3:
                result = OdTableCellStyle.HorizontalAlignment.RIGHT;
                break;
            case 4:
                result = OdTableCellStyle.HorizontalAlignment.JUSTIFIED;
                break;
            default:
                result = OdTableCellStyle.HorizontalAlignment.DEFAULT;
                break;
        }
        return result;
    }

    /**
     * {@inheritDoc} Every outer textbox can consist of more than
     * one inner textbox, so a remaining part is started before it is finished.
     */
    @Override
    public void endTextBox() throws ReportException {
        // A skipped box is closed here without a state check, which clears the flag for the next
        // box.
        if( ignoreTextBox ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Ignore endTextBox" );
            }
            ignoreTextBox = false;
            return;
        }

        // Under a splitting distribution the area below the drawn lines gets its own part, so the
        // box's adornment still covers it, e.g. height 60 with 40 used adds a part at y + 40 with
        // height 20. With no height used, no part is added.
        if( isAdditional() && heightTextboxPart != 0 ) {
            heightCurrentTextbox = heightCurrentTextbox - heightTextboxPart;
            yCurrentTextbox = yCurrentTextbox + heightTextboxPart;
            startTextBox0( xCurrentTextbox, yCurrentTextbox, widthCurrentTextbox, heightCurrentTextbox,
                    canGrowCurrentTextbox, adornmentCurrentTextbox, rotationCurrentTextbox,
                    glyphOrientationCurrentTextbox, urlCurrentTextbox, toolTipCurrentTextbox );
            heightTextboxPart = 0;
        }
        final State newState = State.END_TEXTBOX;
        // After an open container or table this throws; after a text box part or drawn content it
        // passes.
        checkState( newState );

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "endTextBox" );
        }
        // With drawn content the tooltip sits on the part's origin; without, it sits at the part's
        // right edge, and the boolean tells the section which case applies.
        if( textBoxConnected ) {
            tableSection.setToolTip( textBoxPosX, textBoxPosY, toolTip, true );
        } else {
            tableSection.setToolTip( textBoxPosX + textBoxWidth, textBoxPosY, toolTip, false );
        }
        // Tooltip, indent and the started flag are reset, so the next box begins without them.
        toolTip = null;
        lastIndent = null;
        textBoxStarted = false;
        lastState = newState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawLine( final int x, final int y, final int width, final int height, final Adornment adornment )
                    throws ReportException {
        final State newState = State.DRAW_LINE;
        // Lines are accepted in containers but not directly inside a text box, table, row or cell
        // start.
        checkState( newState );

        // The line takes its style only from the adornment's top style; a line width of 0 is drawn
        // as 1.
        OdTableCellBorder.LineMode lineMode = OdTableCellBorder.convertToBorderMode( adornment.getTopStyle() );
        int lineColor = adornment.getBorderColor();
        int lineWidth = adornment.getLineWidth();
        lineWidth = lineWidth == 0 ? 1 : lineWidth;

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "drawLine[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "|color:"
                    + lineColor + "|mode:" + lineMode + "|lineWidth:" + lineWidth + "]" );
        }
        int actualX = x + getXOffset();
        int actualY = y + getYOffset();
        // A width of 0 means a vertical line of the given height; anything else, including a
        // height of 0, is drawn horizontally. The last argument is 3 here, where border drawing
        // passes 1 or 2.
        if( width == 0 ) {
            tableSection.drawVerticalLine( actualX, actualY, height, lineMode, lineColor, lineWidth, 3 );
        } else {
            tableSection.drawHorizontalLine( actualX, actualY, width, lineMode, lineColor, lineWidth, 3 );
        }

        lastState = newState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] drawImage( final Image image, final byte[] imageData, final String imageFormat,
            final Rectangle borderRect, final Rectangle imageGraphicsRect, final Adornment adornment,
            final String field, final String url, final String toolTip ) throws ReportException {
        final State newState = State.DRAW_IMAGE;
        // Images are accepted in containers, rows and cells, but directly after a text box start
        // this throws.
        checkState( newState );

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "drawImage borderRect[" + borderRect + "|imageRect[" + imageGraphicsRect + "|text:"
                    + field + "]" );
        }

        // normalize image position and size: borderRect.(x/y) is position of image + borderwidth
        imageGraphicsRect.x += adornment.getLeftBorderSize() - borderRect.x;
        // E.g. border x 100, image x 102 and left border 2 give image x 4; y works the same way
        // with the top border.
        imageGraphicsRect.y += adornment.getTopBorderSize() - borderRect.y;
        // Only the border rectangle is made absolute; both rectangles passed in are changed in
        // place.
        borderRect.x += getXOffset();
        borderRect.y += getYOffset();

        int backgroundColor = adornment.getBackColor();
        OdTableCellBorder border = getBorder( adornment );
        tableSection.addImage( image, imageData, borderRect, imageGraphicsRect, backgroundColor, border, url );

        lastState = newState;
        // The image bytes are returned as they came in.
        return imageData;
    }

    /**
     * Creates and returns an {@link OdTableCellBorder}, based on the given {@link Adornment}.
     */
    private OdTableCellBorder getBorder( final Adornment adornment ) {
        // Each side is built on its own: style 0 uses the DEFAULT line, any other style its mode
        // with the shared border color and line width, a width of 0 counting as 1.
        int backColor = adornment.getBackColor();
        int borderColor = adornment.getBorderColor();
        int lineWidth = adornment.getLineWidth();
        lineWidth = lineWidth == 0 ? 1 : lineWidth;

        OdTableCellBorder.OdTableCellBorderLine top;
        if( adornment.getTopStyle() != 0 ) {
            OdTableCellBorder.LineMode mode = OdTableCellBorder.convertToBorderMode( adornment.getTopStyle() );
            top = new OdTableCellBorder.OdTableCellBorderLine( mode, borderColor, lineWidth );
        } else {
            top = OdTableCellBorder.OdTableCellBorderLine.DEFAULT;
        }
        OdTableCellBorder.OdTableCellBorderLine bottom;
        if( adornment.getBottomStyle() != 0 ) {
            OdTableCellBorder.LineMode mode = OdTableCellBorder.convertToBorderMode( adornment.getBottomStyle() );
            bottom = new OdTableCellBorder.OdTableCellBorderLine( mode, borderColor, lineWidth );
        } else {
            bottom = OdTableCellBorder.OdTableCellBorderLine.DEFAULT;
        }
        OdTableCellBorder.OdTableCellBorderLine left;
        if( adornment.getLeftStyle() != 0 ) {
            OdTableCellBorder.LineMode mode = OdTableCellBorder.convertToBorderMode( adornment.getLeftStyle() );
            left = new OdTableCellBorder.OdTableCellBorderLine( mode, borderColor, lineWidth );
        } else {
            left = OdTableCellBorder.OdTableCellBorderLine.DEFAULT;
        }
        OdTableCellBorder.OdTableCellBorderLine right;
        if( adornment.getRightStyle() != 0 ) {
            OdTableCellBorder.LineMode mode = OdTableCellBorder.convertToBorderMode( adornment.getRightStyle() );
            right = new OdTableCellBorder.OdTableCellBorderLine( mode, borderColor, lineWidth );
        } else {
            right = OdTableCellBorder.OdTableCellBorderLine.DEFAULT;
        }
        boolean shadow = adornment.isShadow();
        int shadowColor = 0;
        if( shadow ) {
            // 0.5f alpha value
            shadowColor = 0x7f000000 + adornment.getBorderColor();
            // The half-transparent border color is blended onto the adornment's own back color to
            // get an opaque shadow color.
            shadowColor = OdHelper.getOpaqueColor( backColor, shadowColor );
        }

        return OdTableCellBorder.get( top, bottom, left, right, shadow, shadowColor );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics2D createGraphics( final int x, final int y, final int width, final int height,
            final Adornment adornment, final String url, final String toolTip ) throws ReportException {
        final State newState = State.CREATE_GRAPHICS;
        // Graphics are accepted in containers and cells.
        checkState( newState );

        int actualX = x + getXOffset();
        int actualY = y + getYOffset();

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "createGraphics[x:" + actualX + "|y:" + actualY + "|width:" + width + "|height:" + height
                    + "]" );
        }
        int backgroundColor = adornment.getBackColor();
        OdTableCellBorder border = getBorder( adornment );
        // The section reserves a drawing area at these absolute bounds with background and border,
        // and the returned graphics draw into it.
        Graphics2D g2d = tableSection.addGraphics( actualX, actualY, width, height, backgroundColor, border, url );

        lastState = newState;
        return g2d;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startTable( final int x, final int y, final int[] columnWidths, final int[] rowHeights,
            final Adornment adornment, final String url, final String toolTip ) throws ReportException {
        final State newState = State.START_TABLE;
        checkState( newState );

        int actualX = x + getXOffset();
        // Only the table origin is made absolute; cells later use the boundary arrays built from
        // it.
        int actualY = y + getYOffset();

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "startTable[x:" + x + "|y:" + y + "|colWidths:" + Arrays.toString( columnWidths )
                    + "|rowHeights:" + Arrays.toString( rowHeights ) + "]" );
        }

        // calculate positions of columns/rows
        tableColumnPositions = new int[columnWidths.length + 1];
        // n widths give n+1 boundaries starting at the absolute origin, e.g. x 10 and widths [20,
        // 30] give [10, 30, 60]; rows are built the same way from y.
        tableRowPositions = new int[rowHeights.length + 1];
        tableColumnPositions[0] = actualX;
        int currentPositionX = actualX;
        for( int i = 1; i < tableColumnPositions.length; i++ ) {
            currentPositionX += columnWidths[i - 1];
            tableColumnPositions[i] = currentPositionX;
        }

        tableRowPositions[0] = actualY;
        int currentPositionY = actualY;
        for( int i = 1; i < tableRowPositions.length; i++ ) {
            currentPositionY += rowHeights[i - 1];
            tableRowPositions[i] = currentPositionY;
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "tableColumnPositions[" + Arrays.toString( tableColumnPositions ) + "]" );
            BaseUtils.debug( "tableRowPositions[" + Arrays.toString( tableRowPositions ) + "]" );
        }

        // The summed widths and heights give the table area that receives the adornment.
        int colSum = 0;
        for( int i = 0; i < columnWidths.length; i++ ) {
            colSum += columnWidths[i];
        }
        int rowSum = 0;
        for( int i = 0; i < rowHeights.length; i++ ) {
            rowSum += rowHeights[i];
        }
        setAdornment( actualX, actualY, colSum, rowSum, adornment, 0 );
        // The pushed relative origin applies to anything drawn inside the table with coordinates,
        // such as images; cells use the absolute boundaries instead.
        addOffset( new Point2D.Float( x, y ) );

        lastState = newState;
    }

    @Override
    public void startRow() throws ReportException {
        // Rows only move the state machine forward; cells get their place from the indexes given
        // to startCell.
        final State newState = State.START_ROW;
        checkState( newState );

        lastState = newState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startCell( final int xPosition, final int yPosition, final int columnSpan, final int rowSpan,
            CellAdornment adornment, final Adornment bandAdornment, final Insets padding, final int textRotation,
            final int textFlow, final String url, final String toolTip ) throws ReportException {
        final State newState = State.START_CELL;
        checkState( newState );

        // Cell bounds come from the boundaries, e.g. [10, 30, 60] with column 1 and span 1 give x
        // 30 and width 30; an index or span past the last boundary throws
        // ArrayIndexOutOfBoundsException.
        textBoxPosX = tableColumnPositions[xPosition];
        textBoxPosY = tableRowPositions[yPosition];
        textBoxWidth = tableColumnPositions[xPosition + columnSpan] - textBoxPosX;
        textBoxHeight = tableRowPositions[yPosition + rowSpan] - textBoxPosY;
        // A band adornment's background is blended with the cell's own color, and the result is
        // written back into the cell adornment before it is drawn.
        if( bandAdornment != null ) {
            int backgroundColor = adornment.getBackColor();
            backgroundColor = OdHelper.getOpaqueColor( backgroundColor, bandAdornment.getBackColor() );
            adornment.setBackColor( backgroundColor );
        }
        setCellAdornment( textBoxPosX, textBoxPosY, textBoxWidth, textBoxHeight, adornment, textRotation );

        this.url = url;
        // cellStarted keeps drawChunk from splitting text inside the cell; textBoxStarted lets the
        // first content create the cell at these bounds.
        cellStarted = true;
        textBoxStarted = true;
        lastState = newState;
    }

    /**
     * Calculates the sum of the subarray with the given start and end.
     * 
     * @param array the array to get the subarray from.
     * @param start the index to start with.
     * @param end the index to end with.
     * @return 0 if the array is null or empty and otherwise the sum of subarray.
     */
    static int calculateSum( final int[] array, final int start, final int end ) {
        // Sums the half-open range from start up to end - 1, e.g. [1, 2, 3] with 0 and 2 gives 3;
        // a null or empty array gives 0 without looking at the range.
        if( array != null && array.length != 0 ) {
            int sum = 0;
            for( int i = start; i < end; i++ ) {
                sum += array[i];
            }
            return sum;
        } else {
            return 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endCell() throws ReportException {
        final State newState = State.END_CELL;
        checkState( newState );

        lastState = newState;
        // With no cell kept, the next cell's first content creates a fresh one.
        newTableCell = null;
        cellStarted = false;
        textBoxStarted = false;
    }

    @Override
    public void endRow() throws ReportException {
        final State newState = State.END_ROW;
        checkState( newState );

        lastState = newState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endTable() throws ReportException {
        final State newState = State.END_TABLE;
        checkState( newState );

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "endTable" );
        }

        // Pops the offset pushed by startTable.
        removeLastOffset();

        lastState = newState;
    }

    /**
     * {@inheritDoc} Creates a new sheet with the group label or marks the start of a group in the current section.
     */
    @Override
    public void startGroup( final int innerLevel, final String groupLabel, final String groupParameters )
                    throws ReportException {
        final State newState = State.START_GROUP;
        // Groups may start only where the last call's state allows them, e.g. inside a container
        // or after any end call.
        checkState( newState );

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "======================================================================" );
            BaseUtils.debug( "startGroup[currentGroupLevel:" + innerLevel + "|groupLabel:" + groupLabel + "]" );
        }

        // The counter now equals this group's depth, 1 for the outermost group.
        groupCounter++;
        // With sheets enabled, each level 1 group starts a new sheet titled with its label.
        if( firstGroupAsSheets && groupCounter == 1 ) {
            // a band can span the group start: what it holds so far stays in the previous table, the rest of
            // the band goes into the group's table on the same rows. A band that ends at the group start stays
            // whole in the previous table.
            if( bandRowHeights != null ) {
                tableSection.finishWrite();
                // E.g. band rows [20, 30] sum to 50. A container ending at 50 means the band is
                // done and the new table gets no section; one ending at 20 moves the rest of the
                // band into a new section with the same row heights.
                if( containerEnd >= Arrays.stream( bandRowHeights ).sum() ) {
                    bandRowHeights = null;
                }
            }
            // a new table for the group content
            table = document.addTable( groupLabel );
            // Later content of the continued band goes into this section, and endBand finishes it.
            if( bandRowHeights != null ) {
                tableSection = table.addSection( bandRowHeights );
            }
        } else {
            // Only depths up to groupLevel become outline groups; deeper groups leave no marker.
            if( groupCounter <= groupLevel && bandRowHeights == null ) {
                // the band ended at the start of this group's table: the outline group opens before its first row
                document.writeStartElement( "table:table-row-group" );
                // The row group is opened with its rows shown.
                document.writeAttribute( "table:display", "true" );
            } else if( groupCounter <= groupLevel ) {
                // Inside a band, the section records the group start at the bottom of the last
                // started container.
                tableSection.setAddStartGroup( containerEnd );
            }
        }

        lastState = newState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endGroup() {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "endGroup" );
            BaseUtils.debug( "======================================================================" );
        }

        // The test uses the depth before it is lowered, so a group's end takes the same branch as
        // its start did.
        if( (firstGroupAsSheets && groupCounter == 1) ) {
            // the first group level is split into sheets, so there is no group to end
        } else {
            if( groupCounter <= groupLevel ) {
                // The end marker goes at the bottom of the last started container in the current
                // section.
                tableSection.setAddEndGroup( containerEnd );
            }
        }

        // Lowered last, so the next sibling group gets the same depth again.
        groupCounter--;
    }

    /**
     * Finishes the layout and clears the offsets.
     */
    public void endDocument() throws ReportException {
        final State newState = State.END_DOCUMENT;
        // Ending the document right after an open start state throws, e.g. while a container is
        // still open.
        checkState( newState );

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "endDocument" );
        }

        // Offsets still on the stack are discarded rather than popped one by one.
        offsetStack.clear();
        lastState = newState;
    }

    OdsDocument getDocument() {
        return document;
    }

    //********************************************* getAsString methods for debugging *****************************************************

    String getAdornmentAsString( Adornment adornment ) {
        // Debug text of an adornment's colors, side styles, line style, width, rounding and
        // shadow.
        StringBuilder builder = new StringBuilder();
        builder.append( "Adornment" );
        builder.append( "[backColor:" + adornment.getBackColor() );
        builder.append( "[borderColor:" + adornment.getBorderColor() );

        builder.append( "|topStyle:" + adornment.getTopStyle() );
        builder.append( "|bottomStyle:" + adornment.getBottomStyle() );
        builder.append( "|leftStyle:" + adornment.getLeftStyle() );
        builder.append( "|rightStyle:" + adornment.getRightStyle() );
        int style = adornment.getLineStyle( true );
        builder.append( "|lineStyle:" + style );

        int lineWidth = adornment.getLineWidth();
        builder.append( "|lineWidth:" + lineWidth );
        int roundingWidth = adornment.getRoundingWidth();
        builder.append( "|roundingWidth:" + roundingWidth );
        int roundingHeight = adornment.getRoundingHeight();
        builder.append( "|roundingHeight:" + roundingHeight );

        boolean shadow = adornment.isShadow();
        builder.append( "|isShadow:" + shadow + "]" );
        return builder.toString();
    }

    String getChunkAsString( Chunk chunk ) {
        // Types 1 to 4 get their own debug text; any other type returns null.
        switch( chunk.getChunkType() ) {
            case 1:
                return getTextChunkAsString( (TextChunk)chunk );
            case 2:
                return getLineBreakChunkAsString( (LineBreakChunk)chunk );
            case 3:
                return getBulletChunkAsString( (BulletChunk)chunk );
            case 4:
                return getListChunkAsString( (ListChunk)chunk );
        }
        return null;
    }

    /**
     * The nested font helpers return null for a missing layout or context, which StringBuilder
     * appends as the text "null".
     */
    String getTextChunkAsString( TextChunk textChunk ) {
        StringBuilder builder = new StringBuilder();
        builder.append( "TextChunk" );
        builder.append( "[color:" + textChunk.getColor() );
        builder.append( "|text:" + textChunk.getText() );
        builder.append( "|width:" + textChunk.getWidth() );
        builder.append( "|last:" + textChunk.getIsLast() );
        builder.append( "|first:" + textChunk.isFirst() + "]\n" );
        builder.append( getFontLayoutAsString( textChunk.getFontLayout() ) );
        builder.append( getFontContextAsString( textChunk.getFontContext() ) );
        return builder.toString();
    }

    /**
     * Lists every line break property and its word-wrap font context for debug output.
     */
    String getLineBreakChunkAsString( LineBreakChunk lineBreakChunk ) {
        StringBuilder builder = new StringBuilder();
        builder.append( "LineBreakChunk" );
        builder.append( "|firstLineIndent:" + lineBreakChunk.getFirstLineIndent() );
        builder.append( "|leftIndent:" + lineBreakChunk.getLeftIndent() );
        builder.append( "|lineSpacingAbsolute:" + lineBreakChunk.getLineSpacingAbsolute() );
        builder.append( "|lineSpacingRelative:" + lineBreakChunk.getLineSpacingRelative() );
        builder.append( "|rightIndent:" + lineBreakChunk.getRightIndent() );
        builder.append( "|wordWrapDiff:" + lineBreakChunk.getWordWrapDiff() );
        builder.append( "|wordWrapDiffFontContext:" + lineBreakChunk.getWordWrapDiffFontContext() );
        builder.append( "|alignmentChanger:" + lineBreakChunk.isAlignmentChanger() );
        builder.append( "|firstLine:" + lineBreakChunk.isFirstLine() );
        builder.append( "|lastLine:" + lineBreakChunk.isLastLine() );
        builder.append( "|onlyLineBreak:" + lineBreakChunk.isOnlyLineBreak() );
        builder.append( "|wordWrapLineBreak:" + lineBreakChunk.isWordWrapLineBreak() );
        builder.append( "|width:" + lineBreakChunk.getWidth() );
        builder.append( "|last:" + lineBreakChunk.getIsLast() );
        builder.append( "|first:" + lineBreakChunk.isFirst() + "]" );
        builder.append( getFontContextAsString( lineBreakChunk.getWordWrapDiffFontContext() ) );
        return builder.toString();
    }

    /**
     * Debug text of a bullet's value, type, offsets and font context.
     */
    String getBulletChunkAsString( BulletChunk bulletChunk ) {
        StringBuilder builder = new StringBuilder();
        builder.append( "BulletChunk" );
        builder.append( "[value:" + bulletChunk.getValue() );
        builder.append( "|heightOffset:" + bulletChunk.getHeightOffset() );
        builder.append( "|bulletType:" + bulletChunk.getBulletType() );
        builder.append( "|symbolWidth:" + bulletChunk.getSymbolWidth() );
        builder.append( "|width:" + bulletChunk.getWidth() );
        builder.append( "|last:" + bulletChunk.getIsLast() );
        builder.append( "|first:" + bulletChunk.isFirst() + "]\n" );
        builder.append( getFontContextAsString( bulletChunk.getFontContext() ) );
        return builder.toString();
    }

    String getListChunkAsString( ListChunk listChunk ) {
        StringBuilder builder = new StringBuilder();
        builder.append( "ListChunk" );
        builder.append( "[listType:" + listChunk.getListType() );
        builder.append( "[beginningTag:" + listChunk.isBeginningTag() );
        builder.append( "|width:" + listChunk.getWidth() );
        builder.append( "|last:" + listChunk.getIsLast() );
        builder.append( "|first:" + listChunk.isFirst() + "]\n" );
        return builder.toString();
    }

    String getFontLayoutAsString( FontLayout fontLayout ) {
        StringBuilder builder = new StringBuilder();
        // No layout gives null instead of text.
        if( fontLayout == null ) {
            return null;
        }
        builder.append( " \\FontLayout" );
        builder.append( "[name:" + fontLayout.getName() );
        builder.append( "[sizePoints:" + fontLayout.getSizePoints() );
        builder.append( "|sizeTwips:" + fontLayout.getSizeTwips() );
        builder.append( "|style:" + fontLayout.getStyle() + "]\n" );
        return builder.toString();
    }

    String getFontContextAsString( FontContext fontContext ) {
        StringBuilder builder = new StringBuilder();
        // No context gives null instead of text.
        if( fontContext == null ) {
            return null;
        }
        builder.append( " \\FontContext" );
        builder.append( "[ccStyle:" + fontContext.getCcStyle() );
        builder.append( "[color:" + fontContext.getColor() );
        builder.append( "|strikethrough:" + fontContext.isStrikethrough() );
        builder.append( "|underline:" + fontContext.isUnderline() );
        builder.append( "|italic:" + fontContext.isItalic() );
        builder.append( "|bold:" + fontContext.isBold() + "]\n" );
        return builder.toString();
    }

    // ***************************************************************** new value api *************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawNumberValue( final Number value, final String text, final NumberValueFormat format,
            final FontContext fontContext, final int horizontalAlignment ) throws ReportException {
        // A value in a skipped box is dropped without a state check.
        if( ignoreTextBox ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Ignore drawNumberValue[value:" + value + "|display:" + text + "]" );
            }
            return;
        }
        final State newState = State.DRAW_VALUE;
        // Under a splitting distribution the box was only stored, so a value that does not come
        // directly after a part or cell start starts a part from the stored parameters first.
        if( lastState != State.START_TEXT_BOX && lastState != State.START_CELL ) {
            startTextBox0( xCurrentTextbox, yCurrentTextbox, widthCurrentTextbox, heightCurrentTextbox,
                    canGrowCurrentTextbox, adornmentCurrentTextbox, rotationCurrentTextbox,
                    glyphOrientationCurrentTextbox, urlCurrentTextbox, toolTipCurrentTextbox );
        }
        checkState( newState );

        // Cleared so that a following chunk does not create a text cell over this value cell.
        textBoxStarted = false;

        OdTextProperties odTextProperties = createTextProperties( fontContext );

        // Format type 6, or type 2 with a non-zero currency symbol type, gives a currency cell;
        // type 5 gives a percentage cell; any other type gives a plain number cell. Each style is
        // registered with the document before use.
        if( format.getNumberFormatType() == 6
                || format.getNumberFormatType() == 2 && format.getCurrencySymbolType() != 0 ) {

            final OdCurrencyValueStyle currencyValueStyle = document.createCurrencyValueStyle( format );
            final OdAbstractValueStyle defaultDateStyle = document.addValueStyle( currencyValueStyle );

            // The currency cell is the only one that also receives the format itself, besides the
            // registered style.
            newTableCell = tableSection.addCurrencyTableCell( value, text, format, defaultDateStyle, odTextProperties,
                    textBoxPosX, textBoxPosY, textBoxWidth, textBoxHeight );
        } else if( format.getNumberFormatType() == 5 ) {

            final OdPercentageValueStyle percentageValueStyle = document.createPercentageValueStyle( format );
            final OdAbstractValueStyle defaultDateStyle = document.addValueStyle( percentageValueStyle );

            newTableCell = tableSection.addPercentageTableCell( value, text, defaultDateStyle, odTextProperties,
                    textBoxPosX, textBoxPosY, textBoxWidth, textBoxHeight );
        } else {

            final OdNumberValueStyle numberValueStyle = document.createNumberValueStyle( format );
            final OdAbstractValueStyle defaultDateStyle = document.addValueStyle( numberValueStyle );
            newTableCell = tableSection.addNumberTableCell( value, text, defaultDateStyle, odTextProperties,
                    textBoxPosX, textBoxPosY, textBoxWidth, textBoxHeight );
        }
        // The alignment applies to the whole area of the part or cell.
        tableSection.setHorizontalAlignment( textBoxPosX, textBoxPosY, textBoxWidth, textBoxHeight,
                getAsHorizontalAlignment( horizontalAlignment ) );

        lastState = newState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawDateValue( final Date value, final String text, final DateValueFormat format,
            final FontContext fontContext, final int horizontalAlignment ) throws ReportException {
        if( ignoreTextBox ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Ignore drawDateValue[value:" + value + "|display:" + text + "]" );
            }
            return;
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "drawDateValue[value:" + value + "|display:" + text + "]" );
        }

        // Under a splitting distribution this starts the part the date goes into, as for numbers.
        if( lastState != State.START_TEXT_BOX && lastState != State.START_CELL ) {
            startTextBox0( xCurrentTextbox, yCurrentTextbox, widthCurrentTextbox, heightCurrentTextbox,
                    canGrowCurrentTextbox, adornmentCurrentTextbox, rotationCurrentTextbox,
                    glyphOrientationCurrentTextbox, urlCurrentTextbox, toolTipCurrentTextbox );
        }
        final State newState = State.DRAW_VALUE;
        checkState( newState );

        textBoxStarted = false;

        // The date format becomes a value style, and the one returned by the document's registry
        // is used for the cell.
        final OdDateValueStyle dateValueStyle = document.createDateValueStyle( format );
        final OdAbstractValueStyle defaultDateStyle = document.addValueStyle( dateValueStyle );

        final OdTextProperties odTextProperties = createTextProperties( fontContext );

        // The cell keeps both the date value and its display text.
        newTableCell = tableSection.addDateTableCell( value, text, defaultDateStyle, odTextProperties, textBoxPosX,
                textBoxPosY, textBoxWidth, textBoxHeight );
        tableSection.setHorizontalAlignment( textBoxPosX, textBoxPosY, textBoxWidth, textBoxHeight,
                getAsHorizontalAlignment( horizontalAlignment ) );

        lastState = newState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawTimeValue( final Time value, final String text, final TimeValueFormat format,
            final FontContext fontContext, final int horizontalAlignment ) throws ReportException {
        if( ignoreTextBox ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "drawTimeValue[value:" + value + "|display:" + text + "]" );
            }
            return;
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "drawTimeValue[value:" + value + "|display:" + text + "]" );
        }

        // Under a splitting distribution this starts the part the time goes into, as for numbers.
        if( lastState != State.START_TEXT_BOX && lastState != State.START_CELL ) {
            startTextBox0( xCurrentTextbox, yCurrentTextbox, widthCurrentTextbox, heightCurrentTextbox,
                    canGrowCurrentTextbox, adornmentCurrentTextbox, rotationCurrentTextbox,
                    glyphOrientationCurrentTextbox, urlCurrentTextbox, toolTipCurrentTextbox );
        }
        final State newState = State.DRAW_VALUE;
        checkState( newState );

        textBoxStarted = false;

        // The time format becomes a value style registered with the document.
        final OdTimeValueStyle timeValueStyle = document.createTimeValueStyle( format );
        final OdAbstractValueStyle defaultTimeStyle = document.addValueStyle( timeValueStyle );

        final OdTextProperties odTextProperties = createTextProperties( fontContext );

        newTableCell = tableSection.addTimeTableCell( value, text, defaultTimeStyle, odTextProperties, textBoxPosX,
                textBoxPosY, textBoxWidth, textBoxHeight );
        tableSection.setHorizontalAlignment( textBoxPosX, textBoxPosY, textBoxWidth, textBoxHeight,
                getAsHorizontalAlignment( horizontalAlignment ) );

        lastState = newState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawDateTimeValue( final java.util.Date value, final String text, final DateTimeValueFormat format,
            final DateValueFormat dateFormat, final TimeValueFormat timeFormat, final FontContext fontContext,
            final int horizontalAlignment ) throws ReportException {
        if( ignoreTextBox ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "drawDateTimeValue[value:" + value + "|display:" + text + "]" );
            }
            return;
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "drawDateTimeValue[value:" + value + "|display:" + text + "]" );
        }

        // Under a splitting distribution this starts the part the value goes into, as for numbers.
        if( lastState != State.START_TEXT_BOX && lastState != State.START_CELL ) {
            startTextBox0( xCurrentTextbox, yCurrentTextbox, widthCurrentTextbox, heightCurrentTextbox,
                    canGrowCurrentTextbox, adornmentCurrentTextbox, rotationCurrentTextbox,
                    glyphOrientationCurrentTextbox, urlCurrentTextbox, toolTipCurrentTextbox );
        }
        final State newState = State.DRAW_VALUE;
        checkState( newState );

        textBoxStarted = false;

        // One style is built from the combined format together with its date and time parts.
        final OdDateTimeValueStyle dateTimeValueStyle = document.createDateTimeValueStyle( format, dateFormat,
                timeFormat );
        final OdAbstractValueStyle defaultDateTimeStyle = document.addValueStyle( dateTimeValueStyle );

        final OdTextProperties odTextProperties = createTextProperties( fontContext );

        newTableCell = tableSection.addDateTimeTableCell( value, text, defaultDateTimeStyle, odTextProperties,
                textBoxPosX, textBoxPosY, textBoxWidth, textBoxHeight );
        tableSection.setHorizontalAlignment( textBoxPosX, textBoxPosY, textBoxWidth, textBoxHeight,
                getAsHorizontalAlignment( horizontalAlignment ) );

        lastState = newState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawBooleanValue( final Boolean value, final String text, final BooleanValueFormat format,
            final FontContext fontContext, final int horizontalAlignment ) throws ReportException {

        if( ignoreTextBox ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "drawBooleanValue[value:" + value + "|display:" + text + "]" );
            }
            return;
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "drawBooleanValue[value:" + value + "|display:" + text + "]" );
        }

        // Under a splitting distribution this starts the part the value goes into, as for numbers.
        if( lastState != State.START_TEXT_BOX && lastState != State.START_CELL ) {
            startTextBox0( xCurrentTextbox, yCurrentTextbox, widthCurrentTextbox, heightCurrentTextbox,
                    canGrowCurrentTextbox, adornmentCurrentTextbox, rotationCurrentTextbox,
                    glyphOrientationCurrentTextbox, urlCurrentTextbox, toolTipCurrentTextbox );
        }
        final State newState = State.DRAW_VALUE;
        checkState( newState );

        textBoxStarted = false;

        // The boolean format becomes a value style registered with the document.
        final OdBooleanValueStyle booleanValueStyle = document.createBooleanValueStyle( format );
        final OdAbstractValueStyle defaultBooleanStyle = document.addValueStyle( booleanValueStyle );

        final OdTextProperties odTextProperties = createTextProperties( fontContext );
        newTableCell = tableSection.addBooleanTableCell( value, text, defaultBooleanStyle, odTextProperties,
                textBoxPosX, textBoxPosY, textBoxWidth, textBoxHeight );
        tableSection.setHorizontalAlignment( textBoxPosX, textBoxPosY, textBoxWidth, textBoxHeight,
                getAsHorizontalAlignment( horizontalAlignment ) );

        lastState = newState;
    }

    //************************************************ helper methods *******************************************

    /**
     * Checks that the next state is valid after the current.
     * 
     * @param newState the new state to check
     * @throws IllegalStateException if the new state is not expected after the current.
     */
    private void checkState( final State newState ) {
        // A last state without an entry lets any call follow; otherwise the new state must be in
        // its set, e.g. START_TABLE followed by START_CELL throws because a row has to start
        // first.
        final Set<State> suc = stateMapping.get( lastState );

        if( suc != null && !suc.contains( newState ) ) {
            throw new IllegalStateException( "After state '" + lastState + "' must not follow '" + newState + "'!" );
        }
    }

    private void setAdornment( final int x, final int y, final int width, final int height,
                               final Adornment adornment, final int rotation ) {
        // The background is set for any color. A color other than -1 also removes borders drawn
        // earlier in the area, so the borders drawn below replace them.
        tableSection.setBackgroundColor( x, y, width, height, adornment.getBackColor() );
        if( adornment.getBackColor() != -1 ) {
            tableSection.removeOldBorder( x, y, width, height );
        }

        int lineColor = adornment.getBorderColor();
        int lineWeight = adornment.getLineWidth();
        // A weight of 0 is drawn as 1. Top and bottom are horizontal lines at y and y + height,
        // left and right vertical at x and x + width; the last argument is 1 for top and left and
        // 2 for bottom and right.
        lineWeight = lineWeight == 0 ? 1 : lineWeight;
        if( adornment.getTopStyle() != 0 ) {
            OdTableCellBorder.LineMode mode = OdTableCellBorder.convertToBorderMode( adornment.getTopStyle() );
            tableSection.drawHorizontalLine( x, y, width, mode, lineColor, lineWeight, 1 );
        }
        if( adornment.getBottomStyle() != 0 ) {
            OdTableCellBorder.LineMode mode = OdTableCellBorder.convertToBorderMode( adornment.getBottomStyle() );
            tableSection.drawHorizontalLine( x, y + height, width, mode, lineColor, lineWeight, 2 );
        }
        if( adornment.getLeftStyle() != 0 ) {
            OdTableCellBorder.LineMode mode = OdTableCellBorder.convertToBorderMode( adornment.getLeftStyle() );
            tableSection.drawVerticalLine( x, y, height, mode, lineColor, lineWeight, 1 );
        }
        if( adornment.getRightStyle() != 0 ) {
            OdTableCellBorder.LineMode mode = OdTableCellBorder.convertToBorderMode( adornment.getRightStyle() );
            tableSection.drawVerticalLine( x + width, y, height, mode, lineColor, lineWeight, 2 );
        }
        if( adornment.isShadow() ) {
            // The shadow blends the half-transparent border color onto the background of the last
            // started container, not onto the adornment's own back color.
            int shadowColor = 0x7f000000 + adornment.getBorderColor();
            shadowColor = OdHelper.getOpaqueColor( backgroundColor, shadowColor );
            tableSection.setBorderShadowColor( x, y, width, height, shadowColor );
        }
        setRotation( x, y, width, height, rotation );
    }

    private void setCellAdornment( final int x, final int y, final int width, final int height,
            final CellAdornment adornment, final int rotation ) {

        // Works like setAdornment, but each side takes its own color and width, widths are passed
        // as given, and no shadow is drawn.
        tableSection.setBackgroundColor( x, y, width, height, adornment.getBackColor() );
        if( adornment.getBackColor() != -1 ) {
            tableSection.removeOldBorder( x, y, width, height );
        }

        if( adornment.getTopStyle() != 0 ) {
            OdTableCellBorder.LineMode mode = OdTableCellBorder.convertToBorderMode( adornment.getTopStyle() );
            tableSection.drawHorizontalLine( x, y, width, mode, adornment.getTopBorderColor(),
                    adornment.getTopLineWidth(), 1 );
        }
        if( adornment.getBottomStyle() != 0 ) {
            OdTableCellBorder.LineMode mode = OdTableCellBorder.convertToBorderMode( adornment.getBottomStyle() );
            tableSection.drawHorizontalLine( x, y + height, width, mode, adornment.getBottomBorderColor(),
                    adornment.getBottomLineWidth(), 2 );
        }
        if( adornment.getLeftStyle() != 0 ) {
            OdTableCellBorder.LineMode mode = OdTableCellBorder.convertToBorderMode( adornment.getLeftStyle() );
            tableSection.drawVerticalLine( x, y, height, mode, adornment.getLeftBorderColor(),
                    adornment.getLeftLineWidth(), 1 );
        }
        if( adornment.getRightStyle() != 0 ) {
            OdTableCellBorder.LineMode mode = OdTableCellBorder.convertToBorderMode( adornment.getRightStyle() );
            tableSection.drawVerticalLine( x + width, y, height, mode, adornment.getRightBorderColor(),
                    adornment.getRightLineWidth(), 2 );
        }
        setRotation( x, y, width, height, rotation );
    }

    private void setRotation( final int x, final int y, final int width, final int height, final int rotation ) {
        // Only 90, 180 and 270 set a rotation; any other value, including 0, leaves the area's
        // rotation as it is.
        switch( rotation ) {
            case 90:
                tableSection.setTextRotation( x, y, width, height, OdTableCellStyle.TextRotation.TEXT_ROTATION_90_DEGREE );
                break;
            case 180:
                tableSection.setTextRotation( x, y, width, height, OdTableCellStyle.TextRotation.TEXT_ROTATION_180_DEGREE );
                break;
            case 270:
                tableSection.setTextRotation( x, y, width, height, OdTableCellStyle.TextRotation.TEXT_ROTATION_270_DEGREE );
                break;
        }
    }

    /**
     * @return the combined offset from all parent containers/subreports
     */
    private int getXOffset() {
        // Reads the cached sum, so a series of calls between pushes adds up the stack only once.
        return (int)getCurrentOffset().getX();
    }

    /**
     * @return the combined offset from all parent containers/subreports
     */
    private int getYOffset() {
        return (int)getCurrentOffset().getY();
    }

    private Point2D getCurrentOffset() {
        if( currentOffset != null ) {
            return currentOffset;
        }

        // Sums all pushed offsets, e.g. (0, -100) from a band plus (10, 120) from a container give
        // (10, 20).
        int x = 0;
        int y = 0;
        for( Point2D e : offsetStack ) {
            x += e.getX();
            y += e.getY();
        }
        currentOffset = new Point2D.Float( x, y );
        return currentOffset;
    }

    private void addOffset( final Point2D offset ) {
        // The cache is cleared before the push so the next read includes the new offset.
        currentOffset = null;
        offsetStack.push( offset );
    }

    private void removeLastOffset() {
        currentOffset = null;
        // Popping without a matching push throws EmptyStackException from Stack.
        offsetStack.pop();
    }

    @Override
    public void startMulticolumnRegion( int[] blockWidths, boolean continueBlock ) {
        // not needed for this format
    }

    @Override
    public void endMulticolumnRegion() {
        // not needed for this format
    }

    @Override
    public void drawBox( int x, int y, int width, int height, Adornment adornment, String url, String toolTip,
                         boolean closeRow ) throws ReportException {
        // A box is drawn as a text box with no growth, rotation or content, started and ended at
        // once.
        startTextBox( x, y, width, height, false, adornment, 0, 0, url, toolTip, false );
        endTextBox();
    }

    /**
     * This method compare positions.
     * 
     * @param positions The positions to compare with
     * @param position the position to check
     * @param errorMessage The error message if there no position is valid.
     * @throws IllegalArgumentException If the position is not in range of positions.
     */
    static void checkPosition( final int[] positions, final int position, final String errorMessage ) {
        // Linear search for an exact match; a position between two entries is not valid.
        boolean valid = false;
        for( int element : positions ) {
            if( element == position ) {
                valid = true;
                break;
            }
        }
        if( !valid ) {
            // MessageFormat puts the position into the {0} placeholder, e.g. "Position {0}
            // invalid" with 15 gives "Position 15 invalid".
            String message = MessageFormat.format( errorMessage, position );
            throw new IllegalArgumentException( message );
        }
    }

    /**
     * Checks whether the cell distribution splits text boxes into separate parts.
     * 
     * @return true if text boxes are started on demand while drawing, otherwise false
     */
    private boolean isAdditional() {
        // The four distributions named here defer text boxes and cut them into parts; with any
        // other value, boxes start directly as one part.
        return cellDistribution == CellDistribution.singlecell || cellDistribution == CellDistribution.linebreak
                || cellDistribution == CellDistribution.multicells || cellDistribution == CellDistribution.oneline;
    }

    /**
     * Checks whether the given line break starts a new text box part.
     * 
     * @param lineBreakChunk the line break to check
     * @return true for every line break with multiple cells, otherwise true if it is not a word wrap
     */
    private boolean isNewTextboxStart( LineBreakChunk lineBreakChunk ) {
        // With multicells every line break starts a part, so each line gets its own cell;
        // otherwise only breaks that are not word wraps do, so wrapped lines stay in one part.
        return cellDistribution == CellDistribution.multicells ? true : !lineBreakChunk.isWordWrapLineBreak();
    }

    @Override
    public void startSignature( final int x, final int y, final int width, final int height,
            final Adornment border, final CertificateInfo certificate ) throws ReportException {
        // Signatures are rejected with a ReportException carrying code 0.
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    @Override
    public void endSignature() throws ReportException {
        // Ending a signature is rejected the same way as starting one.
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    @Override
    public void drawFormField( int x, int y, int width, int height, Adornment border, int type, String[] text,
            FontContext fontContext, String anchorName ) throws ReportException {
        // Form fields are rejected with a ReportException carrying code 0.
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    @Override
    public void drawSorting( int x, int y, int width, int height, Adornment border, String field, String style,
            boolean ascending, boolean descending ) throws ReportException {
        // not supported for this format, so do nothing
    }

    @Override
    public void removeGraphics( Graphics2D g2d, Exception ex ) {
        // nothing to do here
    }

    @Override
    public void repeatGroupHeaders() {
        // not supported
    }
}
