package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.SpacingChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.ExtendedAdornment;
import com.inet.report.renderer.doc.LayoutRenderer;
import com.inet.report.renderer.doc.PageDrawer;
import com.inet.shared.utils.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Renderer for RTF
 */
class RtfRenderer extends RtfBaseRenderer implements LayoutRenderer, PageDrawer
{
    /** Output stream for the report data */
    private RtfDocumentWriter context;

    /** Used to write paragraph text */
    private TextRunWriter paragraphWriter;

    /** Used to write image data */
    private ImageWriter imageWriter;

    /** Used to write cell borders */
    private ElementWriter borderWriter;

    /** Indicates that no paragraph has yet been written, used to create the accumulator for text data */
    private boolean first;

    /** Accumulates Paragraph tab information */
    private MemoryStream tabStream;

    /** Accumulates Paragraph text information */
    private MemoryStream textStream;

    /** Stream buffer taken when a list is started */
    private MemoryStream pendingStream;

    /** List for accumulating current tab stop positions */
    private ArrayList<Integer> tabStops;

    /** List of flags for accumulating tab stop states */
    private ArrayList<Boolean> tabFlags;

    /** The last tab stop position that was set */
    private int currentTabStop;

    /** Buffer for image bounding rectangle */
    private int[] imageRect = new int[4];

    /** Buffer for image clipping rectangle */
    private int[] imageBounds = new int[4];

    /** Indicates that a list level is skipped because it is nested too deeply */
    private boolean skipping;

    /** Indicates that a bullet list is open */
    private boolean inParagraph;

    /** Counter for list IDs */
    private int sequence;

    /** Indicates that a bullet has been written */
    private boolean pendingBreak;

    /** Indicates that the paragraph is not empty */
    private boolean lineOpen;

    /** Indicates that a brace has been opened for a list item */
    private boolean braceOpen;

    /** Object used to compute and translate positions for bullet list items */
    private BulletList levelState;

    /** Accumulated spacing for the current level */
    private int spaceWidth;

    /** Accumulated width for the current item */
    private int indentWidth;

    /** Indicates that a frame is active */
    private boolean inFrame;

    /** Writer state variable for the frame's x position */
    private int frameX;

    /** Writer state variable for the frame's y position */
    private int frameY;

    /** x position of the current cell's content */
    private int contentX;

    /** y position of the current cell's content */
    private int contentY;

    /** Object used to write frame data */
    private CrossTabWriter frame;

    /** Used to receive column widths when a frame is created */
    private int[] columnWidths;

    /** Used to receive row heights when a frame is created */
    private int[] rowHeights;

    /**
     * Creates the writer state variables
     *
     * @param context the output stream
     */
    public RtfRenderer(RtfDocumentWriter context) {
        // The tab stream is registered before the text stream. moveTo writes tab stop definitions
        // into the first and the matching \tab tokens into the second.
        this.context = context;

        paragraphWriter = new TextRunWriter(context);
        imageWriter = new ImageWriter(context);
        borderWriter = new ElementWriter(context);

        // addToPageBuffer is called for the tab stream before the text stream. finishLayout
        // repeats this pair, in the same order, for each later paragraph.
        tabStream = new MemoryStream();
        context.addToPageBuffer(0, tabStream);

        textStream = new MemoryStream();
        context.addToPageBuffer(0, textStream);

        tabStops = new ArrayList<Integer>();
        tabFlags = new ArrayList<Boolean>();

        // Each paragraph's tab stream begins with the paragraph defaults, so tab definitions
        // written by moveTo follow them.
        paragraphWriter.writeParagraphDefaults(tabStream);
        imageWriter.setStream(textStream);

        // Lets the first finishLayout keep these streams instead of opening a new pair, as long as
        // no tab stop was set.
        this.first = true;
    }

    /**
     * Writes the specified layout chunk to the output stream. The writer selects a separate operation for
     * each chunk type.
     *
     * @param chunk the layout chunk describing the object
     * @param currentAlignment the current alignment setting
     * @param currentFormat the current formatting setting
     * @throws ReportException in case data cannot be written to the output stream
     */
    @Override
    public void drawLayout(LayoutChunk chunk, int currentAlignment, int currentFormat) throws ReportException
    {
        // Chunk types handled: 1 text, 3 bullet, 4 list start or end, 5 spacing. Any other type
        // writes nothing.
        switch(chunk.getType())
        {
        case 1: // text
            // Inside a frame, text goes to the frame's stream at the cell content position set by
            // drawCell, not to the paragraph text stream.
            if (inFrame == true && frame != null) {
                TextRunWriter.writeAlignment(frame.getStream(), currentAlignment, false);
                paragraphWriter.writeTextPart(chunk, contentX, contentY, 0, null, frame.getStream(), currentFormat);
            } else {
                // The first text after a bullet opens a group and writes the bullet. braceOpen
                // records the group so finishLayout can close it. Levels beyond the ninth get no
                // bullet.
                if(pendingBreak && skipping == false) {
                    textStream.write('{');

                    // The indent is the level indent plus the bullet width. For example, a level
                    // indent of 360 plus a bullet width of 200 gives 560.
                    int listLevel = levelState.indentOf(getLevel()) + indentWidth;

                    levelState.writeBullet(listLevel, getLevel(), textStream);
                    pendingBreak = false;
                    braceOpen = true;
                    lineOpen = true;
                } else if(lineOpen == true && inParagraph == true) {
                }

                paragraphWriter.writeTextRunWithColor(chunk, textStream, currentFormat);
            }
            break;
        case 3: // bullet item
            BulletChunk bullet = (BulletChunk) chunk;

            // The width is kept even when the bullet itself is not written, and is used by the
            // next text chunk and by finishLayout.
            indentWidth = bullet.getWidth();

            // Bullets at level 0, outside any list, and in skipped levels produce no output.
            if (getLevel() > 0 && skipping == false) {
                pendingBreak = true;
                lineOpen = false;
                // The bullet sits at the last tab stop plus the spacing gathered since. For
                // example, a tab stop of 720 plus spacing of 120 gives 840. Spacing restarts from
                // 0 afterwards.
                levelState.setPosition(currentTabStop + spaceWidth, getLevel());

                textStream.write('\n');
                levelState.writeBullet(bullet, getLevel(), textStream);
                spaceWidth = 0;
            }
            break;
        case 5: // spacing
            // Spacing adds up until the next bullet or list chunk resets it.
            spaceWidth += ((SpacingChunk) chunk).getWidth();
            break;
        case 4: // list start or end
            ListChunk list = (ListChunk) chunk;
            spaceWidth = 0;
            indentWidth = 0;

            // Discards the tab definitions of the current paragraph. A trailing "\tab" token (4
            // characters) left by moveTo is removed from the text.
            if (tabStream != null) {
                tabStream.reset();

                if (textStream.toString().endsWith("tab"))
                    textStream.setLength(textStream.size() - 4);
            }

            if (list.isBeginning()) {
                // Nesting is limited to nine levels. The begin chunk of a tenth level only sets
                // skipping. Because the flag is a boolean rather than a counter, the first end
                // chunk after that clears it without changing the level.
                if (getLevel() == 9) {
                    skipping = true; // deeper levels are skipped
                    return;
                }

                // With no list state, the level restarts at 0, so a new outermost list always
                // opens as level 1.
                if (levelState == null)
                    setLevel(0);

                inParagraph = true;
                setLevel(getLevel() + 1);

                // Level 1 starts a new list whose ID is the incremented sequence. Any list state
                // still present first receives the pending stream buffer and the tab stream.
                if (getLevel() == 1) {
                    // start a new list
                    pendingStream = getListFactory().takeStreamBuffer();

                    if (levelState != null) {
                        levelState.setPending(pendingStream);
                        levelState.setTabStream(getListFactory().getTabStream());
                    }
                    levelState = getListFactory().createList(++sequence, 0, context.getFontTable());
                }
                levelState.open(list.getListType(), getLevel());
            } else {
                if (skipping == true) {
                    skipping = false;
                    return;
                }

                setLevel(getLevel() - 1);

                // Returning to level 0 closes the list and drops its state. Clearing inParagraph
                // makes moveTo write tab definitions again.
                if (getLevel() == 0) {
                    // end the base list associated with the paragraph
                    levelState.setTabStream(getListFactory().getTabStream());
                    levelState.setPending(getListFactory().takeStreamBuffer());
                    levelState.close(true);
                    levelState = null;
                    inParagraph = false;
                }

                // An item line that is still open is ended with a paragraph tag, and its group is
                // closed.
                if(lineOpen == true)
                {
                    textStream.write(TextRunWriter.parTag);
                    textStream.write('}');
                    textStream.write('\n');
                    lineOpen = false;
                }
            }
            // Any list start or end clears all per-item spacing, indent and bullet state.
            spaceWidth = 0;
            indentWidth = 0;
            pendingBreak = false;
            lineOpen = false;
        }
    }

    /**
     * Sets the next tab stop and writes its definition if it has not been defined yet.
     *
     * @param xValue x position, 1/1440 inches
     * @param alignment the tab stop alignment
     */
    @Override
    public void moveTo(int xValue, int alignment) {
        // Tab positions are clamped to at least 1. For example, -50 becomes 1.
        if (xValue <= 0) // tab stops cannot be zero or less
            xValue = 1;

        // Updated even inside lists, because bullet positioning reads it.
        currentTabStop = xValue;

        if (inParagraph == true) // do not write tab positions inside bullet lists
            return;

        Integer tablePos = new Integer(xValue);

        // Each position is defined once per paragraph. Alignment 2 is centered, 3 is right
        // aligned, and any other value gives the default tab.
        if (tabStops.contains(tablePos) == false) {
            tabStops.add(tablePos);

            switch(alignment) {
            case 2: // centered
                tabStream.write(BaseUtils.getBytes("\\tqc"));
                break;
            case 3: // right aligned
                tabStream.write(BaseUtils.getBytes("\\tqr"));
                break;
            }

            tabStream.write(BaseUtils.getBytes("\\tx"));
            tabStream.writeIntAsString(xValue);
        }

        // A \tab is written only when a new position was just added, so moving again to a known
        // position writes no tab.
        if (tabFlags.size() < tabStops.size()) {
            textStream.write(BaseUtils.getBytes("\\tab"));
            tabFlags.add(Boolean.TRUE);
        }
    }

    /**
     * Completes the paragraph and writes any necessary ending tags.
     * Clears various layout chunk state variables.
     */
    @Override
    public void finishLayout()
    {
        // The paragraph tag is written in every case, including inside a frame.
        textStream.write(TextRunWriter.parTag);

        // Inside a frame, streams and tab lists are kept as they are.
        if (inFrame == true)
            return;
        else if (inParagraph == true) {
            // Inside a list the current streams are kept. An open line has its item group closed
            // and gets an \fi value of level indent plus bullet width.
            if (lineOpen == true) 
            {
                if(braceOpen == true) 
                {
                    textStream.write('}');
                    braceOpen = false;
                }

                textStream.write('\n');
                textStream.write(BaseUtils.getBytes("\\fi"));
                int listLevel = levelState.indentOf(getLevel()) + indentWidth;
                textStream.writeIntAsString(listLevel);

                lineOpen = false;
            }

            if (!tabStops.isEmpty()) {
                tabStops.clear();
                tabFlags.clear();
            }

            return;
        }

        if (braceOpen == true && inParagraph == false)
            braceOpen = false;

        // The constructor's streams are reused only by a first paragraph without tab stops. first
        // is cleared when the first paragraph ends. Otherwise a new tab/text pair is appended, each
        // starting with the paragraph defaults.
        if (first == true && tabStops.isEmpty() == true)
            first = false;   
        else {
            first = false;
            tabStream = new MemoryStream();
            context.addToPageBuffer(0, tabStream);
            paragraphWriter.writeParagraphDefaults(tabStream);

            textStream = new MemoryStream();
            context.addToPageBuffer(0, textStream);
        }

        tabStops.clear();
        tabFlags.clear();
    }

    /**
     * Draws the specified image into the output document.
     *
     * @param img the java.awt.Image
     * @param imageData the original image bytes to be embedded
     * @param fullQualifiedName the file name of the image; not used
     * @param bounds the image's position and dimensions
     * @param clip the image's clipping rectangle
     * @param adornment the image's adornment
     * @param altText the image's alternative text, if provided; not used
     * @param hyperLink target of a hyperlink, if provided; not used
     * @param hint additional information; not used
     * @return always null
     * @throws ReportException if the image cannot be written
     */
    @Override
    public byte[] drawImage(Image img, byte[] imageData, String fullQualifiedName, Rectangle bounds, Rectangle clip, Adornment adornment, String altText, String hyperLink, String hint) throws ReportException
    {
        // Images inside a frame are not written.
        if (inFrame == true)
            return null;

        // The same two arrays are refilled and passed on each call.
        imageRect[0] = bounds.x;
        imageRect[1] = bounds.y;
        imageRect[2] = bounds.width;
        // A zero height becomes 1, and a zero width is passed through. For example, bounds of
        // 0,0,200,0 give 0,0,200,1.
        imageRect[3] = (bounds.height == 0) ? 1 : bounds.height;

        imageBounds[0] = clip.x;
        imageBounds[1] = clip.y;
        imageBounds[2] = clip.width;
        imageBounds[3] = (clip.height == 0) ? 1 : clip.height;

        imageWriter.writeImage(img, imageData, imageRect, imageBounds, adornment, textStream);

        return null;
    }

    /**
     * Begins a frame
     *
     * @param x the frame's horizontal position
     * @param y the frame's vertical position
     * @param width the frame's width
     * @param height the frame's depth
     * @param adornment the frame's adornments
     * @param hyperlink link target, if provided
     * @param hint additional information
     * @return always null
     * @throws ReportException if the frame cannot be started
     */
    @Override
    public Graphics2D beginFrame(int x, int y, int width, int height, Adornment adornment, String hyperlink, String hint) throws ReportException
    {
        // Only the size is passed on. The position, adornment, hyperlink and hint are not used,
        // and a call while a frame is active does nothing.
        if (inFrame == true)
            return null;

        initFrame(width, height);

        return null;
   }

    /**
     * Used in case of an error in the printing system. This method will reset the renderer's state
     *
     * @param graphics object not used in this context
     * @param e the exception context object not used in this context
     */
    @Override
    public void handleError(Graphics2D graphics, Exception e) {
        resetState();
    }

    /**
     * Starts a frame with the given column widths and row heights. Only one frame can be active at any given time.
     *
     * @param x the frame's horizontal position
     * @param y the frame's vertical position
     * @param columnWidths the array of column widths
     * @param rowHeights the array of row heights
     * @param adornment the frame's adornments
     * @param hyperlink link target, if provided
     * @param hint info
     * @throws ReportException Exception if frame cannot be drawn.
     */
    @Override
    public void drawPolygon(int x, int y, int[] columnWidths, int[] rowHeights, Adornment adornment, String hyperlink, String hint) throws ReportException
    {
        // The arrays are kept by reference, and drawCell sums them to find cell offsets.
        this.columnWidths = columnWidths;
        this.rowHeights = rowHeights;
        frameX = x;
        frameY = y;

        // Ends the current paragraph before the frame's content.
        textStream.write(TextRunWriter.parTag);

        // Any earlier frame object is replaced without being ended.
        frame = new CrossTabWriter(frameX, frameY, columnWidths, rowHeights, context, true);

        inFrame = true;
    }

    /**
     * Finishes the last group within the frame and closes the frame
     *
     * @throws ReportException if the data cannot be written
     */
    @Override
    public void endGroup() throws ReportException
    {
        // After the frame closes, a new text stream is appended so later text follows the frame's
        // output. The tab stream is not renewed.
        frame.endGroup();

        frame = null;
        inFrame = false;

        textStream = new MemoryStream();
        context.addToPageBuffer(0, textStream);
    }

    /**
     * Starts a new page
     *
     * @throws ReportException if the data cannot be written
     */
    @Override
    public void beginPage() throws ReportException
    {
        // Valid only between drawPolygon and endGroup. Otherwise frame is null.
        frame.startPage();
    }

    /**
     * Starts a new group
     *
     * @throws ReportException if the data cannot be written
     */
    @Override
    public void beginGroup() throws ReportException
    {
        // Same precondition as beginPage: a frame must be active.
        frame.startGroup();
    }

    /**
     * Draws a cell in a frame
     *
     * @param row the cell's index into the column widths
     * @param column the cell's index into the row heights
     * @param width the cell's width
     * @param height the cells height
     * @param rc the cell's border selections
     * @param adornment the cell's adornment; its background colour is used
     * @param insets the margins to use between the cell's edge and its content
     * @param alignment the alignment that applies to the cell; not used
     * @param isGroup the cell's group flag
     * @param hyperlink link target, if provided
     * @param hint info
     * @throws ReportException if the data cannot be written
     */
    @Override
    public void drawCell(int row, int column, int width, int height, ExtendedAdornment rc, Adornment adornment, Insets insets, int alignment, int isGroup, String hyperlink, String hint) throws ReportException
    {
        // x adds the columnWidths entries before index row. For example, frameX 100 with
        // columnWidths {500, 700} and row 2 gives 1300. row must not exceed the array length.
        int x = frameX;

        for (int i = 0; i < row; i++)
            x += columnWidths[i];

        int y = frameY;

        // y adds the rowHeights entries before index column, so column must not exceed that
        // array's length.
        for (int i = 0; i < column; i++)
            y += rowHeights[i];

        // Missing insets count as zero.
        contentX = x + ((insets == null)?0:insets.left);
        contentY = y + ((insets == null)?0:insets.top);

        // The cell alignment is not passed on. 0 is used instead.
        frame.addCell(row, column, width, height, rc, insets, 0, isGroup);

        Adornment cellAdornment = null;

        // Only the background colour is carried over. Without an adornment, null is passed to
        // writeBorder.
        if (adornment != null) {
            cellAdornment = new Adornment(adornment.getBackColor());
        }
        borderWriter.writeBorder(cellAdornment, 0, frame.getStream(), false);
    }

    /**
     * Notifies the renderer that the page has ended
     *
     * @throws ReportException if the data cannot be written
     */
    @Override
    public void endPage() throws ReportException
    {
        // Ends the frame row and resets the content position for the next page.
        frame.getStream().write(CrossTabWriter.rowEndToken);
        frame.getStream().write('\n');
        contentX = 0;
        contentY = 0;
    }
}
