/*
 * Turns layout callbacks into PostScript text held in memory streams that come from a
 * PSDocumentWriter, drawing each box, line, image and text chunk at page coordinates. A page
 * coordinate is the element's own x and y plus the page margins, the offset of the current
 * container and, inside a subreport, the subreport position and the subreport's own container
 * offset. The isMain flag decides which streams, offsets and background colour are used, and
 * callers must pair startSubreport with endSubreport and startTextBox with endTextBox. Each start
 * call writes a graphics-state save and its end call writes the matching restore. Subreport
 * backgrounds are gathered in separate streams and spliced into the element stream when the
 * subreport ends.
 */
package com.inet.report.renderer.postscript;

import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.PaintedLayout;
import com.inet.report.util.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Renders the page elements as PostScript into the streams of a PSDocumentWriter.
 *
 */
class PSPaintedLayout implements PaintedLayout
{

    /** the associated PostScript document writer */
    private final PSDocumentWriter writer;

    /** the box handler used to draw all kind of boxes within pages */
    private final PSBox boxHandler;

    /**
     * Holds the GraphicsPS from the latest createGraphics call, or nothing when that call returned
     * null, because the list is cleared on every call.
     */
    private ArrayList<GraphicsPS> instances;  

    /**
     * Section stream of the writer; main-report container backgrounds are filled into it.
     */
    private final MemoryStream sectionHeader; 
    /**
     * Collects the subreport's container backgrounds and its box, plus its global boxes at the
     * end; endSubreport splices it into outSec and then resets it.
     */
    private final MemoryStream sectionHeaderSub; 
    /**
     * Receives boxes drawn with global set while the main report is active.
     */
    private final MemoryStream globalBox;
    /**
     * Receives global boxes while a subreport is active; endSubreport appends it to
     * sectionHeaderSub.
     */
    private final MemoryStream globalBoxSub;
    /**
     * Element stream that gets text-box clips, text, lines and subreport clips.
     */
    private final MemoryStream outSec;
    /**
     * Image stream that gets the box written by createGraphics.
     */
    private final MemoryStream chartImage;
    /**
     * Length of outSec when the subreport started, so its backgrounds are inserted before all of
     * the subreport's elements.
     */
    private int sectionStreamPos;

    /**
     * Background colour passed to the box handler; -1 means that no container is open.
     */
    private int sectionColor = -1;
    private int sectionColor_Sub = -1;

    /**
     * True while the main report is rendered, false while a subreport is rendered.
     */
    private boolean isMain = true;

    
    /** True if the graphics in an report has to or can be converted to images. Otherwise the graphics will be exported in postscript draw/path commands. */
    private boolean exportGraphicsAsImages;


    /**
     * The clip bounds of the current text box or image box.
     */
    private int[] clipImageChunk = new int[4];

    /**
     * The bounds of the image that is currently drawn.
     */
    private int[] imageBounds = new int[4];


    /**
     * The current y offset within the page.
     */
    private transient int y_Offset;

    /**
     * The current x offset within the page.
     */
    private transient int x_Offset;

    /**
     * The current subreport y offset within the page.
     */
    private transient int y_Offset_Sub;

    /**
     * The current subreport x offset within the page.
     */
    private transient int x_Offset_Sub;

    /**
     * The current x offset within a subreport.
     */
    private int sub_x;

    /**
     * The current y offset within a subreport.
     */
    private int sub_y;

    /**
     * The current rotation of a textbox.
     */
    private int rotation;

    /**
     * The glyph orientation of a textbox.
     */
    private int glyphOrientation;

    /**
     * Creates a new PsPaintedLayout. All data will be output in the given writer.
     *
     * @param writer the <code>PSDocumentWriter</code> for all output
     */
    PSPaintedLayout(PSDocumentWriter writer)
    {
        // The streams are fetched once, so these fields always refer to the writer's stream
        // objects.
        this.writer = writer;
        boxHandler = new PSBox(this);
        instances = new ArrayList<GraphicsPS>();

        sectionHeader = writer.getSectionStream();
        globalBox = writer.getMSOStream();
        outSec    = writer.getElementStream();
        chartImage = writer.getImageStream();

        sectionHeaderSub = new MemoryStream();
        globalBoxSub = new MemoryStream();
        sectionStreamPos = 0;
        setIsMain(true);
    }

    /**
     * {@inheritDoc}
     */
    public void startContainer(int x, int y, int w, int h, int color, boolean complete) throws ReportException
    {
        // The offsets and colour are stored before the alpha test below, so later elements still
        // use this container's position even when no rectangle is written.
        MemoryStream writeStream;
        if(isMain)
        {
            setXOffset(x);
            setYOffset(y);
            sectionColor = color;
            writeStream = sectionHeader;
        }
        else
        {
            setXOffsetSub(x);
            setYOffsetSub(y);
            sectionColor_Sub = color;
            writeStream = sectionHeaderSub;
        }
        // A colour whose top byte is all ones returns here without a fill and without changing the
        // current memory stream; for example, 0xFF00FF00 returns here, while 0x0000FF00 is filled.
        if((color & 0xFF000000) == 0xFF000000) return; // no sense to insert path for nothing except alpha
        int subPosX = getSubX();
        int subPosY = getSubY();
        // In a subreport the rectangle also moves by the enclosing main container offset; for
        // example, x 50 with left margin 720, subX 100 and xOffset 200 gives 1070.
        if(!isMain)
        {
            subPosX += getXOffset();
            subPosY += getYOffset();
        }
        ArtBpathList b = ArtBpath.draw_rect(x + writer.getLeftMargin() + subPosX, y + writer.getTopMargin() + subPosY, w, h);
        ArtBpath.writeFilledBpath(writeStream, b, 1, color);
        // The current stream is switched only after the fill, so text drawn next lands in the
        // section stream.
        writer.setCurrentMemoryStream(writeStream);
    }


    /**
     * {@inheritDoc}
     */
    public void endContainer() throws ReportException
    {
        // Only the main colour is cleared here; the subreport colour is cleared in endSubreport.
        if (isMain)
        {
            sectionColor = -1;
        }
    }

    /**@inheritDoc **/
    @Override
    public void startSubreport(int x, int y, int w, int h, Adornment adornment, String name) throws ReportException
    {
        // Because subX and subY are set to x and y first, the relative position given to writeBox
        // at 186 is always 0,0.
        setSubX(x);
        setSubY(y);
        setIsMain(false);
        // remember where the subreport starts so that its section header can be inserted there later
        sectionStreamPos = outSec.getLength();
        MemoryStream stream = sectionHeaderSub;
        writer.setCurrentMemoryStream(stream);
        boxHandler.writeBox(x - getSubX(), y - getSubY(), w, h, writer.getLeftMargin(), writer.getTopMargin(), adornment, adornment.getBackColor(), true, stream);
        // The clip uses only the main container offsets; its save is closed by the restore in
        // endSubreport.
        PSUtils.setShapeClip(x + writer.getLeftMargin() + getXOffset(), y + writer.getTopMargin() + getYOffset(), w, h, outSec);
    }

    /**@inheritDoc **/
    @Override
    public void endSubreport() throws ReportException
    {
        // Offsets are cleared and isMain restored before splicing, so elements drawn after this
        // call use main-report coordinates.
        PSUtils.writeGrestore(outSec);
        setSubX(0);
        setSubY(0);
        setXOffsetSub(0);
        setYOffsetSub(0);
        sectionColor_Sub = -1;
        setIsMain(true);
        // Global boxes follow the section backgrounds, and the combined block is inserted where
        // the subreport began, so it precedes, and is painted beneath, the subreport's elements.
        globalBoxSub.writeTo(sectionHeaderSub);
        outSec.insertBytes(sectionStreamPos, sectionHeaderSub);
        // Both buffers and the position are reset so that the next subreport starts empty.
        sectionHeaderSub.reset();
        globalBoxSub.reset();
        sectionStreamPos = 0;
    }

    /**@inheritDoc **/
    @Override
    public void drawBox(int x, int y, int w, int h, Adornment adornment, String toolTip, String key, boolean global) throws ReportException
    {
        // Non-global boxes go to outSec, while global ones go to globalBox or globalBoxSub
        // depending on isMain.
        MemoryStream stream = outSec;
        if (global)
        {
            if (isMain)
            {
                stream = globalBox;
            }
            else
            {
                stream = globalBoxSub;
            }
        }
        writer.setCurrentMemoryStream(stream);
        boxHandler.writeBox(x, y, w, h, writer.getLeftMargin(), writer.getTopMargin(), adornment, isMain ? sectionColor:sectionColor_Sub, false, stream);
    }

    /**@inheritDoc **/
    @Override
    public void startTextBox(int x, int y, int w, int h, boolean complete, Adornment adornment, int rotation, int glyphOrientation, String toolTip, String key, boolean button) throws ReportException
    {
        // Rotation and glyph orientation apply to every text chunk drawn until endTextBox clears
        // them.
        this.rotation = rotation;
        this.glyphOrientation = glyphOrientation;
        MemoryStream stream = outSec;
        writer.setCurrentMemoryStream(stream);
        boxHandler.writeBox(x, y, w, h, writer.getLeftMargin(), writer.getTopMargin(), adornment, isMain ? sectionColor:sectionColor_Sub, true, stream);
        // The clip rectangle is kept for image chunks inside this box; for example, x 100, margin
        // 720, subX 300 and xOffsetSub 50 give 1170.
        clipImageChunk[0] = x + writer.getLeftMargin() + getXOffset() + getSubX() + getXOffsetSub();
        clipImageChunk[1] = y + writer.getTopMargin() + getYOffset() + getSubY() + getYOffsetSub();
        clipImageChunk[2] = w;
        clipImageChunk[3] = h;
        // Saves the state and clips to the box; endTextBox writes the matching restore.
        PSUtils.setShapeClip(x + writer.getLeftMargin() + getXOffset() + getSubX() + getXOffsetSub(), y + writer.getTopMargin() + getYOffset() + getSubY() + getYOffsetSub(), w, h, stream);
    }
    
    /**@inheritDoc **/
    @Override
    public void endTextBox() throws ReportException
    {
        // Closes the save from startTextBox, then clears rotation, orientation and the stored clip
        // back to zero.
        PSUtils.writeGrestore(outSec);
        rotation = 0;
        glyphOrientation = 0;
        clipImageChunk[0] = 0;
        clipImageChunk[1] = 0;
        clipImageChunk[2] = 0;
        clipImageChunk[3] = 0;
    }

    /**@inheritDoc **/
    @Override
    public void drawChunk(Chunk chunk, int x, int y, int lastX) throws ReportException
    {
        // Falls back to the element stream when no stream has been selected yet.
        if (writer.getCurrentMemoryStream() == null)
        {
            writer.setCurrentMemoryStream(writer.getElementStream());
        }
        switch (chunk.getChunkType())
        {
            // Image size is given in pixels and scaled to twips; for example, 20 by 10 pixels
            // gives 300 by 150.
            case 6: // image
                writer.setCurrentMemoryStream(writer.getElementStream());
                ImageChunk ic = (ImageChunk) chunk;
                // As in the text box clip, the x position adds the subreport x offset.
                imageBounds[0] = x + writer.getLeftMargin() + getXOffset() + getSubX() + getXOffsetSub();
                imageBounds[1] = y + writer.getTopMargin() + getYOffset() + getSubY() + getYOffsetSub();
                imageBounds[2] = ic.getWidth() * PSUtils.TWIPS_PER_PIXEL_INT;
                imageBounds[3] = ic.getHeight() * PSUtils.TWIPS_PER_PIXEL_INT;
                // Clips to the stored text-box rectangle, moves to the image origin with the "m"
                // command, and closes the save with a restore after the image.
                PSUtils.setShapeClip(clipImageChunk[0], clipImageChunk[1], clipImageChunk[2], clipImageChunk[3], writer.getElementStream());
                writer.getElementStream().writeString(x + writer.getLeftMargin() + getXOffset() + getSubX() + getXOffsetSub() + PSUtils.SPACE + PSUtils.SPACE + (y + writer.getTopMargin() + getYOffset() + getSubY() + getYOffsetSub()) + " m" + PSUtils.EOL);
                writer.getImageHandler().writeImage(ic.getImage(), imageBounds, writer.getElementStream(), null, true, false, null);
                PSUtils.writeGrestore(writer.getElementStream());
                break;
            case 4: // list
                ListChunk lc = (ListChunk)chunk;
                // List chunks are drawn without the x and y passed in.
                writer.getTextHandler().drawListChunk(lc);                               
                break;
            case 3: // bullet
                BulletChunk bc = (BulletChunk)chunk;
                writer.getTextHandler().drawBullet(bc, x, y, lastX);
                break;
            case 1: // text
            {
                // Text goes to whichever stream the last start or draw call selected, using the
                // stored rotation.
                MemoryStream textStream = writer.getCurrentMemoryStream();
                if (textStream == null)
                {
                    textStream = writer.getElementStream();
                }
                writer.getTextHandler().drawTextChunk(chunk, x, y, lastX, rotation, glyphOrientation, textStream);
                // check for bullet
                if(writer.getTextHandler().getCommandsForLater()!=null)
                {
                    writer.getTextHandler().drawBulletsAfter();
                }
                break;
            }
            default:
                // we may have unknown chunks, so ignore these chunks
                break;
        }
    }

    /**@inheritDoc **/
    @Override
    public void drawLine(int x, int y, int width, int height, Adornment adornment) throws ReportException
    {
    	// Being a constant false, it sends both strokes to outSec.
    	final boolean INSTERTLINEPLAIN = false;
        boolean horz = false, vert = false;
        // A width of zero means vertical and a height of zero means horizontal; both being zero
        // draws nothing, and neither gives a diagonal that is stroked without adjustment.
        if (width == 0)
        {
            vert = true;
        }
        if (height == 0)
        {
            horz = true;
        }
        if (horz && vert)
            return;  //wrong. start=end

        writer.setCurrentMemoryStream(outSec);
        int yAdd = 0;
        int xAdd = 0;
        int borderWidth  = adornment.getLineWidth();
        if (borderWidth >= PSUtils.TWIPS_PER_POINT)
        { // its neccessary add half of the border at the cross point HORZ/VERT
            if (horz)
            {
                yAdd = borderWidth / 2;  // need additional highth because the border has a width
            }
            if (vert)
            {
                xAdd = borderWidth / 2;
            }
        }
        int adJColor = 0;
        adJColor = adornment.getBorderColor();
        // The end point is inclusive, hence the minus one on width and height.
        ArtBpathList bp = ArtBpath.draw_line(x + xAdd + writer.getLeftMargin() + getXOffset() + getSubX() + getXOffsetSub(), y + yAdd + writer.getTopMargin() + getYOffset() + getSubY() + getYOffsetSub(), x + width - 1 + xAdd + writer.getLeftMargin() + getXOffset() + getSubX() + getXOffsetSub(), y + height - 1 + yAdd + writer.getTopMargin() + getYOffset() + getSubY() + getYOffsetSub());
               MemoryStream target = outSec;
        if (INSTERTLINEPLAIN)
        {
            target =  isMain ? globalBox : globalBoxSub;
        }
        PSBox.writeStroke(target, bp, adJColor, adornment, horz);

        // Line style 2 adds a parallel second stroke, offset by (int)(2 × width / 15 / 0.05); for
        // example, a width of 30 gives 80, and no half-width shift is applied.
        if (adornment.getLineStyle(horz) == 2)
        { //draw also the second line if its necceesary
            int borderInPixel = (int) (2 * borderWidth / PSUtils.TWIPS_PER_PIXEL / PSUtils.DEVICE);
           ArtBpathList bp2;
            // A vertical line's copy moves right; otherwise the copy moves down.
            if (vert)
                 {
                     bp2 = ArtBpath.draw_line(                                                                          // draw second line
                                         x + (borderInPixel)+getSubX() + writer.getLeftMargin() + getXOffset() + getXOffsetSub(), // vert ->xAdd
                                         y +                getSubY() + writer.getTopMargin()  + getYOffset() + getYOffsetSub(),
                                         x + width - 1 + (borderInPixel) + getSubX() + writer.getLeftMargin() +getXOffset() + getXOffsetSub(),
                                         y + height - 1 +                 getSubY() + writer.getTopMargin() + getYOffset() + getYOffsetSub());
                 }
                 else
                 {                       //yAdd
                     bp2 = ArtBpath.draw_line(x + getSubX() + getXOffsetSub() + writer.getLeftMargin() + getXOffset(),
                                              y + (borderInPixel)+getSubY()  + writer.getTopMargin() + getYOffset() + getYOffsetSub(),
                                              x + width - 1 + getSubX() + writer.getLeftMargin() + getXOffset() + getXOffsetSub(),
                                              y + height - 1 + (borderInPixel) + getSubY() + writer.getTopMargin() +getYOffset() + getYOffsetSub());
                 }
                 target = outSec;
                 if (INSTERTLINEPLAIN)
                 {
                     target =  isMain ? globalBox : globalBoxSub;
                 }
            PSBox.writeStroke(target, bp2, adJColor, adornment, horz);
        }
    }


    /**@inheritDoc **/
    @Override
    public void startGroup(int level, String name, String id) throws ReportException
    {
        // nope
    }

    /**@inheritDoc **/
    @Override
    public void endGroup()
    {
        // nope
    }


    /**@inheritDoc **/
    @Override
    public byte[] drawImage(Image img, byte[] data, String mimetyp, Rectangle r, Rectangle c, Adornment adornment, String toolTip, String type, String key) throws ReportException
    {
        // The current stream becomes the image stream, while the box and the image are written to
        // the element stream.
        MemoryStream target;
        
          target = writer.getImageStream();
          writer.setCurrentMemoryStream(target);
        
        MemoryStream imageStream;
           imageStream = writer.getElementStream();
       
        // A back colour of -1 is replaced in the passed adornment itself with the current
        // container colour.
        if(adornment.getBackColor() == -1)
        {
            adornment.setBackColor(isMain ? sectionColor:sectionColor_Sub);
        }
        
        // draw the background/border of the box
        boxHandler.writeBox(r.x, r.y, r.width, r.height, writer.getLeftMargin(), writer.getTopMargin(), adornment, isMain ? sectionColor:sectionColor_Sub, true, writer.getElementStream());

        // Stores the outer box as the clip for later image chunks; it stays until endTextBox
        // clears it.
        clipImageChunk[0] = r.x + writer.getLeftMargin() + getXOffset() + getSubX() + getXOffsetSub();
        clipImageChunk[1] = r.y + writer.getTopMargin() + getYOffset() + getSubY() + getYOffsetSub();
        clipImageChunk[2] = r.width;
        clipImageChunk[3] = r.height;
        // draw the image itself

        imageBounds[0] = c.x + writer.getLeftMargin() + getXOffset() + getSubX() + getXOffsetSub();
        imageBounds[1] = c.y + writer.getTopMargin() + getYOffset() + getSubY() + getYOffsetSub();
        imageBounds[2] = c.width;
        imageBounds[3] = c.height;
            
        PSUtils.setShapeClip(imageBounds[0], imageBounds[1], imageBounds[2], imageBounds[3], imageStream);              
            
        imageStream.writeString(imageBounds[0] + PSUtils.SPACE + PSUtils.SPACE +imageBounds[1] + " m" + PSUtils.EOL);
        // With no image, only the clip, moveto and restore are written, so saves and restores stay
        // balanced.
        if(img!=null)
        {
            writer.getImageHandler().writeImage(img, imageBounds, imageStream, mimetyp, mimetyp==null, false, null);
        }
        PSUtils.writeGrestore(imageStream);
            
        // Returns the given bytes unchanged.
        return data;
    }

    /**@inheritDoc **/
    @Override
    public Graphics2D createGraphics(int x, int y, int w, int h, Adornment adornment, String toolTip, String key) throws ReportException
    {
        // The chart box goes to the image stream.
        MemoryStream outputStream = chartImage;

        writer.setCurrentMemoryStream(outputStream);
        boxHandler.writeBox(x, y, w, h, writer.getLeftMargin(), writer.getTopMargin(), adornment, isMain ?sectionColor:sectionColor_Sub, true, outputStream);

        GraphicsPS graphics = null;
        // When graphics are exported as images, no GraphicsPS is made and the caller receives
        // null.
        if (!isExportGraphicsAsImages())
        {
            
            // The origin adds container and subreport offsets but not page margins.
            graphics = new GraphicsPS(x + getXOffset() + getSubX() + getXOffsetSub(), y + getYOffset() + getSubY() + getYOffsetSub(), w, h, writer);
            if (graphics != null)
            {
                // The clip is in pixels via integer division; for example, a width of 1500 twips
                // gives 100.
                Rectangle2D.Double clipBound2 = new Rectangle2D.Double(0, 0, w / PSUtils.TWIPS_PER_PIXEL_INT, h / PSUtils.TWIPS_PER_PIXEL_INT);
                graphics.setClip(clipBound2);
            }
        }
        /*
         *    instances holds the GraphicsPS of the current object
        */
        instances.clear();
        if (graphics != null)
        {
            instances.add(graphics);
        }
        return graphics;
    }

    /**@inheritDoc **/
    @Override
    public void removeGraphics(Graphics2D graphics, Exception ex)
    {
        // nothing to do
    }


    /**@inheritDoc **/
    @Override
    public void startBand(int depth, int[] bounds) throws ReportException
    {
        // not used
    }

    /**@inheritDoc **/
    @Override
    public void endBand() throws ReportException
    {
        // not used
    }

    /**
     * Selects between main and subreport streams, offsets and colours in every drawing method.
     */
    protected void setIsMain(boolean b)
    {
        isMain = b;
    }
    
    protected boolean isMain()
    {
        return isMain;
    }
    
    private void setXOffset(int x)
    {
        x_Offset = x;
    }
    
    protected int getXOffset()
    {
        return x_Offset;
    }
    
    private void setYOffset(int y)
    {
        y_Offset = y;
    }
    
    protected int getYOffset()
    {
        return y_Offset;
    }
    
    private void setXOffsetSub(int x)
    {
        x_Offset_Sub = x;
    }
    
    protected int getXOffsetSub()
    {
        return x_Offset_Sub;
    }
    
    private void setYOffsetSub(int y)
    {
        y_Offset_Sub = y;
    }
    
    protected int getYOffsetSub()
    {
        return y_Offset_Sub;
    }
    
    private void setSubX(int x)
    {
        sub_x = x;
    }
    
    protected int getSubX()
    {
        return sub_x;
    }
    
    private void setSubY(int y)
    {
        sub_y = y;
    }
    
    protected int getSubY()
    {
        return sub_y;
    }
    
    /**
     * Returns -1 when no main container is open.
     */
    protected int getSectionColor()
    {
        return sectionColor;
    }
    
    protected int getSubSectionColor()
    {
        return sectionColor_Sub;
    }
        
    /**
     * Returns the live list, so changes made by callers are visible here.
     */
    protected ArrayList<GraphicsPS> getInstances()
    {
        return instances;
    }
    
    
    /** Sets true to convert the graphics in an document in images. Enables the exportGraphicsAsimages  */
    void setExportGraphicsAsImages(boolean exportGraphicsAsImages)
    {
        this.exportGraphicsAsImages = exportGraphicsAsImages;
    }

    /**
     * @return True if the graphics in an report has to or can be converted to images. Otherwise the graphics will be
     *         exported in postscript draw/path commands.
     */
    boolean isExportGraphicsAsImages()
    {
        return exportGraphicsAsImages;
    }


    /**@inheritDoc **/
    @Override
    public void startSignature(int x, int y, int w, int h, Adornment adornment, CertificateInfo certificateInfo) throws ReportException
    {
        // Signatures, like form fields below, make this format throw a ReportException.
        throw new ReportException("Feature not supported for this format", 0);
    }

    /**@inheritDoc **/
    @Override
    public void endSignature() throws ReportException
    {
        throw new ReportException("Feature not supported for this format", 0);
    }

    /**@inheritDoc **/
    @Override
    public void drawFormField(int x, int y, int width, int height, Adornment adornment, int value, String[] strings, FontContext fontContext, String currentUnderlineTyp) throws ReportException
    {
        throw new ReportException("Feature not supported for this format", 0);
    }

    /**@inheritDoc **/
    @Override
    public void drawSorting(int x, int y, int w, int h, Adornment styleInformation, String toolTip, String key, boolean up, boolean upOut) throws ReportException
    {
        // do nothing
    }

}
