package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.encode.BlobImage;
import com.inet.report.encode.ImageFactory;
import com.inet.report.encode.PngEncoder;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.layout.BulletLayout;
import com.inet.report.layout.FontStyleKey;
import com.inet.report.layout.ImageLayout;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutTextElement;
import com.inet.report.layout.PositionedItem;
import com.inet.report.renderer.AlignAttributes;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.renderer.ScalingAttributes;
import com.inet.report.renderer.base.RenderBand;
import com.inet.report.renderer.base.RenderMark;
import com.inet.report.renderer.base.RenderMarkImpl;
import com.inet.report.svg.SVGUtils;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.ImageUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A renderer for the export into a SVG file.
 */
class SvgFormatContext extends ExportRenderer {
    
    // constants
    private static final String BULLET_POSTFIX = ". ";
    
    private ArrayList bulletItems = null;
    private String rotatedText = "";
    private int fillColor;
    
    private transient LayoutHelper elementFitter;
    private transient int sizeMark;
    private int clipIdCounter;
    
    private SvgFormatContext( SvgFormatContext renderer ) {
        super( renderer );
    }
    
    /**
     * The Constructor.
     *
     * @param recordingRenderer the engine
     */
    SvgFormatContext( Engine recordingRenderer )  {
        setEngine( recordingRenderer );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Graphics2D createGraphics() {
        // The graphics write into the buffer that beanBuffer refers to at the time of the call.
        // Later replacements of the field do not affect them.
        return new ReportGraphics( beanBuffer );
    }

    /**
     * {@inheritDoc}
     *
     * @throws ReportException on errors
     */
    @Override
    protected final void onRenderStart() throws ReportException {
        // prepare the subrenderer to check the fitting of elements
        elementFitter = LayoutHelper.create(this);
    }

    /**
     * creates the restorePart state
     *
     * @return the state
     */
    @Override
    protected RenderMark createRenderState() {
        return new RenderMarkImpl();
    }

    /**
     * {@inheritDoc}
     *
     * @param state the state to fill
     */
    @Override
    protected void afterSaveTransaction( RenderMark state ) {
        ((RenderMarkImpl)state).detailCount = beanBuffer.size();
    }

    /**
     * {@inheritDoc}
     *
     * @param state the state to restore
     */
    @Override
    protected void afterRestoreTransaction( RenderMark state ) {
        // A restore only truncates the buffer back to the saved length. If the buffer is already
        // shorter than the mark, the lost bytes cannot be recovered, so this throws.
        RenderMarkImpl mark = (RenderMarkImpl)state;
        if (mark.detailCount > beanBuffer.size()) {
            throw new RuntimeException( "restore impossible, data lost" );
        }
        beanBuffer.setLength(mark.detailCount);
    }

    /**
     * Evaluates if the saved data are sufficient for a restore
     *
     * @return always true
     */
    @Override
    protected boolean canRestore() {
        return true;
    }

    /**
     * Save the state of the variables which could be changed by the renderer.
     * overwritten to handle special export states too
     *
     * @param part section to draw
     * @param height the height
     */
    @Override
    protected void savePreviousFlags( RenderBand part, int height ) {
        super.savePreviousFlags( part, height );
        // Remembers the buffer length at this point. onRenderPart truncates back to it, and
        // renderPartLayout inserts the background here.
        sizeMark = beanBuffer.size();
    }

    /**
     * {@inheritDoc}
     * @throws ReportException on errors
     */
    @Override
    protected void onRenderPart( RenderBand part, boolean forced ) throws ReportException {
        // Bytes written after the last saved mark belong to an unfinished part and are discarded
        // before the part is rendered again.
        if (sizeMark < beanBuffer.size()) {
            beanBuffer.setLength(sizeMark);
        }
    }

    /**
     * Store the current size of the buffer
     *
     * @param section the section to draw
     */
    @Override
    protected void recordRowIndex( Section section ) {
        super.recordRowIndex( section );
        sizeMark = beanBuffer.size();
    }

    //-- hierarchy ---------------------------------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     *
     * @return new renderer
     */
    @Override
    protected ReportRenderer createSubRenderer() {
        return new SvgFormatContext( this );
    }

    /**
     * {@inheritDoc}
     * 
     * @throws ReportException on errors
     */
    @Override
    protected void onReportFinish() throws ReportException {
        // Deferred elements are written before the paging state is touched, so the clip id counter
        // is reset only after the last ids of this report have been used.
        writeGroupedElements();
        if (isPaged()) {
            clipIdCounter = 0;
        }
    }

    /**
     * Writes the deferred elements into the stored data of their pages.
     * @throws ReportException on errors
     */
    private void writeGroupedElements() throws ReportException {
        ObjectList items = getDeferredErrors();
        if (items == null || items.isEmpty()) {
            return;
        }
        // The page count is marked as known only while deferred elements are written back, and is
        // cleared again after the loop.
        setPageCountKnown(true);
        // group all the items by page
        Hashtable hash = new Hashtable();
        for (int i = 0; i < items.size(); i++) {
            ElementState el = (ElementState)items.getObjectAt(i);
            if (el.element != null) {
                Integer page = new Integer(el.savedPage);
                ArrayList pageElements = (ArrayList)hash.get(page);
                if (pageElements == null) {
                    pageElements = new ArrayList();
                    hash.put(page, pageElements);
                }
                pageElements.add(el);
            }
        }
        
        // and write them again
        int moffset = pageIndex - baseIndex;
        // Hashtable keys come in no defined order, so pages are rewritten in no particular
        // sequence. Each page is rebuilt from its own stored data.
        Enumeration pages = hash.keys();
        while (pages.hasMoreElements()) {
            Integer pageIndex = (Integer)pages.nextElement();
            ArrayList pageElements = (ArrayList)hash.get(pageIndex);
            byte[] data = getStoredPageData(pageIndex);
            // Each page gets a fresh writer. The field is left pointing at the last rebuilt page,
            // so el.write, which is called without a buffer argument, has to write into
            // beanBuffer.
            beanBuffer = new BinaryWriter();            
            // Every stored page must end with a 13-byte footer. The body is copied without it, the
            // deferred elements are appended, and then the footer is appended again. Data shorter
            // than 13 bytes makes these offsets negative.
            beanBuffer.write(data, 0, data.length-13 );
            for (int i = 0; i < pageElements.size(); i++) {
                ElementState el = (ElementState)pageElements.get(i);
                el.write(moffset);
            }
            // now write the footer
            beanBuffer.write(data, data.length-13, 13);

            // remember the new data
            setPageStream(pageIndex.intValue(), beanBuffer);
        }
        setPageCountKnown(false);
    }

    /**
     * Prepares/initializes drawing of a new page.
     */
    @Override
    protected void onPageStart() {
        // In paged output, a transform shifts everything on the page by the left and top margins.
        // writePage closes it again before the page footer.
        SVGUtils.writePage(beanBuffer, pageBuffer, isPaged(), 
                getReportProperties().getPaperWidth(), getReportProperties().getPaperHeight(), pageIndex);
        if( isPaged() ) {
            beginTransform(AffineTransform.getTranslateInstance( getReportProperties().getMarginLeft(), getReportProperties().getMarginTop() ) );
        }
    }


    /**
     * Finishes the current page and writes its data.
     *
     * @param lastPage The flag indicating, that it is the last page
     * @throws ReportException on errors
     */
    @Override
    protected void writePage( boolean lastPage ) throws ReportException {
        if( isPaged() ) {
            // This closes the margin transform opened in onPageStart, and must come before the
            // footer.
            endTransform();
            SVGUtils.writePageFooter(beanBuffer);
        }
        
        writePageData(beanBuffer, currentY);
        
    }


    /**
     * Draw the rectangle at the start of new part, according to the background color
     *
     * @param part the new rendered part
     * @param paintRectX width of the rect
     * @param paintRectHeight height for the rect
     */
    @Override
    protected void renderPartLayout( RenderBand part, int paintRectX, int paintRectHeight ) {
        Section section = part.getSection();
        int backColor = part.getBackColor(this);
        
        // The rectangle is inserted in front of the elements of this part.
        if (backColor != -1) {
            int border = -1;
            BinaryWriter oldBuffer = beanBuffer;
            beanBuffer = new BinaryWriter();
            int px = section.getX();
            int py = section.getY();
            SVGUtils.writeRect(beanBuffer, px, py, paintRectX, paintRectHeight, border, backColor);
            // The background is built in a separate writer and inserted at sizeMark, the buffer
            // size at the start of the part. That places it before the part's elements, and SVG
            // paints in document order, so the background ends up beneath them. Appending it would
            // cover the elements.
            oldBuffer.insertAt(sizeMark, beanBuffer);
            beanBuffer = oldBuffer;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param part the part
     * @param flag the cutoff
     */
    @Override
    protected void onPartLaidOut( RenderBand part, int flag ) {
        // do nothing
    }

    
    /**
     * The layoutText routine is responsible to draw the actual text lines
     * to the screen.
     *
     * @param text Text the output text object
     * @param height int the cutoff height
     * @return int the height written
     * @throws ReportException generation canceled
     */
    @Override
    protected int layoutText( Text text, int height ) throws ReportException {
        return writeClippedElement(text, height);
    }


    /**
     * layoutField is the handler method for all fields. Using it, a field is drawn within its field object's
     * boundaries. The border and shading are drawn here. Again, dependent on these model properties the service
     * method returns a (potentially increased) cutoff-value.
     *
     * @param field FieldElement the Field being drawn
     * @param height int the actual cutoff section
     * @return int the document height/ cutoff
     * @throws ReportException ReportException generation canceled
     */
    @Override
    protected int layoutFieldElement( FieldElement field, int height )
            throws ReportException {
        return writeClippedElement(field, height);
    }

    /**
     * Draws a line segment.
     *
     * @param x0 int the start x coordinate of the line
     * @param y0 int the start y coordinate of the line
     * @param x1 int the end x coordinate of the line
     * @param y1 int the end y coordinate of the line
     * @param line Line the encapsulating oject
     * @param resetBaseLine not used
     */
    @Override
    protected void drawLineSegment(int x0, int y0, int x1, int y1, Line line, boolean resetBaseLine) {
        boolean isVertical = (x0==x1);
        int lineStyle = line.getLineStyle();
        int b =  line.getLineWidth();
        if( b<1 ) {
            b=1;
        }
        // Offsets the line by half its width, using integer division. For example, width 1 gives
        // 0, and width 5 gives 2. A double line (style 2) triples the offset, so width 5 gives 6.
        // Widths below 1 are treated as 1.
        float pos = b/2;
        // double line
        if( lineStyle==2 ) {
            pos *= 3;
        }
        if( isVertical ) {
            x0 = (int)( x0 + pos);
            x1 = (int)( x1 + pos);
        } else {
            y0 = (int)( y0 + pos);
            y1 = (int)( y1 + pos);
        }

        x0 += currentX;
        x1 += currentX;

        int color = line.getForeColor();

        SVGUtils.writeLine(beanBuffer, x0, y0, x1, y1, lineStyle, b, color);
    }


    /**
     * Draw a rectangle/frame according to the actual elements attributes.
     *
     * @param x0 Left x border pos for the rectangle
     * @param y0 upper y border pos for the rectangle
     * @param x1 Right x border pos for the rectangle
     * @param y1 Bottom y border pos for the rectangle
     * @param elem Element that encapsulates the border
     * @param resetBaseLine not used
     */
    @Override
    protected void drawElementSegment( int x0, int y0, int x1, int y1, Element elem, boolean resetBaseLine ) {
        BinaryWriter writer = beanBuffer;
        x0 += currentX;
        x1 += currentX;

        if (elem instanceof Box) {
            Box box = (Box)elem;
            int lineWidth = box.getLineWidth();
            // Insets the rectangle by half the line width so the stroke stays inside the element
            // bounds. For example, lineWidth 20, x0 0 and x1 1000 give rectX 10 and rectWidth 980.
            int offset = lineWidth/2;
            int rectX = x0 + offset;
            int rectY = y0 + offset;
            int rectWidth = x1-rectX-offset;
            int rectHeight = y1-rectY-offset;
            int foreColor = BorderUtil.getForeColor(box);
            int backColor = BorderUtil.getBackColor(box);
            int bColor =foreColor;

            // The shadow uses the fore color with alpha 128. A color of -1 is kept as is.
            if (bColor != -1) {
                Color bc = RDC.toJavaColor(bColor);
                bColor = RDC.toCcColor(new Color(bc.getRed(), bc.getGreen(), bc.getBlue(), 128));
            }

            int startXCorner = box.getCornerEllipseWidth()/2;
            int endXCorner = box.getCornerEllipseHeight()/2;

            int lineStyle = box.getLineStyle();

            // no line
            if (lineStyle == 0) {
                foreColor = -1;
            }
            
            if (box.isDropShadow()) {
                int shadowWidth = rectWidth+lineWidth;
                int shadowHeight = rectHeight+lineWidth;
                byte[] clipBytes = SVGUtils.writeShadowClip(writer, nextClipId(), x0, y0, shadowWidth, shadowHeight, box.getCornerEllipseWidth(), box.getCornerEllipseHeight());
                SVGUtils.writeDropShadow(writer, x0,y0,shadowWidth,shadowHeight, bColor, startXCorner, endXCorner);
                // The closing clip bytes returned by writeShadowClip are written after the shadow,
                // so that the shadow lies inside the clip.
                writer.write(clipBytes);
            }
            
            // double line
            if (lineStyle == 2) {
                // For a double line, the outer rectangle is drawn without fill and the inner one
                // is inset by twice the line width on each side and filled. For example, lineWidth
                // 20 gives an inset of 40, and the inner rectangle is 160 smaller in each
                // direction. Inner corner radii are clamped to 0.
                int offset2 = lineWidth*2;
                SVGUtils.writeRect(writer, rectX, rectY, rectWidth, rectHeight, lineWidth, 1, foreColor, -1, endXCorner, startXCorner );
                int smallerRect1 = rectWidth - 2 * offset2;
                int smallerRect2 = rectHeight - 2 * offset2;
                int smallerCorner1 = startXCorner - offset2;
                if (smallerCorner1 < 0) {
                    smallerCorner1 = 0;
                }
                int smallerCorner2 = endXCorner - offset2;
                if (smallerCorner2 < 0) {
                    smallerCorner2 = 0;
                }
                SVGUtils.writeRect(writer, rectX + offset2, rectY + offset2, smallerRect1, smallerRect2, lineWidth, 1, foreColor, backColor, smallerCorner2, smallerCorner1);
            } else {
                SVGUtils.writeRect(writer, rectX, rectY, rectWidth, rectHeight, lineWidth, lineStyle, foreColor, backColor, endXCorner, startXCorner );
            }
            
        } else if (elem instanceof CrossTabBorderLine) {
            // The fill uses fillColor, so the field has to be set before it is written.
            fillColor = BorderUtil.getBackColor(elem);
            SVGUtils.writeRect(writer, x0, y0, x1-x0, y1-y0, -1, fillColor);
            SVGUtils.writeCompositeRect(writer, x0, y0, x1-x0, y1-y0, elem, false);
        }
    }


    /**
     * Get an image-object from elem, draw a border around it and write down the image data
     * plus the border-lines into a stream for further use.
     *
     * @param elem Pictureelement from which to get the image
     * @return int the documentheight/cutoffs/pageheight
     */
    @Override
    protected int layoutPicture( Picture elem ) {
        return writePicture(elem, elem.createImage(this));
    }

    /**
     * It writes down a border, shading, image and shadow to the final stream
     * for a picture/dbpicture that should appear on the page.
     *
     * @param elem the element to write down as image
     * @param elemImage the image of the picture element
     *
     * @return int a cutoff of drawing
     */
    private int writePicture( AbstractPictureElement elem, Image elemImage ) {
        BinaryWriter binOut = beanBuffer;
        // Remembers the buffer length so that a failure below can truncate away everything this
        // picture has written so far.
        int streamPos = binOut.size();
        Image image = elemImage;

        image = ImageUtil.cropToElement( image, elem );

        // Retrieve the rectangle in which the image is to be drawn.
        Rectangle r = new Rectangle( elem.getX(), elem.getY(),
                elem.getWidth(), elem.getHeight() );
        Rectangle box = computePictureBounds( elem, image, r );
        // Clamps the computed image bounds to the element rectangle.
        box.setBounds( Math.max(box.x, r.x ), Math.max( box.y, r.y ),
                Math.min(box.width, r.width), Math.min(box.height,r.height) );

        image = clipImage(image, r, box);

        // The writing should happen at the actual position on the page
        box.x += currentX;
        box.y += currentY;

        // Draw the border/shading, by using the Rectangle
        int posX = (int)r.getX();
        int posY = (int)r.getY();
        int sizeX = (int)r.getWidth();
        int sizeY = (int)r.getHeight();
        posX += currentX;
        posY += currentY;
        if( sizeX<0 ) {
            sizeX=0;
        } 
        if( sizeY<0 ) {
            sizeY=0;
        }
        r.setBounds(posX,posY,sizeX,sizeY);
        
        //-- border
        posX -= 15;
        posY -= 15;
        sizeX += 30;
        sizeY += 30;
        
        try {
            String clipId = nextClipId();
            SVGUtils.writeBorderAndShadow(binOut, elem, posX, posY, sizeX, sizeY, elem.evaluateMinHeight(this), clipId);
            
            // Crop the image to the viewport if it is not null and the width and height meet the minimum limit
            if( image!=null && r.width>=15 && r.height>=15) {
                // scaling option 0: no scaling, 6: auto fit
                boolean isStaticPict = (elem.getScalingOption()==0);
                boolean isAutoFitPict = (elem.getScalingOption() == 6);
                if (!isStaticPict && !isAutoFitPict) {
                    double correctedWidth = (r.getWidth() / elem.getWidthRenderingFactor());
                    int pictureWidth = (int)Math.round(correctedWidth/15);
                    double correctedHeight = (r.getHeight() / elem.getHeightRenderingFactor());
                    int pictureHeight = (int)Math.round(correctedHeight/15);
                    int horizontal = ScalingAttributes.getHorizontalAlignment(elem);
                    int vertical = AlignAttributes.getVerticalAlignment(elem);
                    image = ImageUtil.cropToViewport(image, pictureWidth, pictureHeight, horizontal, vertical);
                }
            }
            if(r.getWidth() > 0 && r.getHeight() > 0) {
                if (image != null) {
                    Panel panel = new Panel();
                    int scaledWidth = (int) box.getWidth();
                    int scaledHeight = (int) box.getHeight();

                    String url = elem.getHyperlinkUrl();
                    try {
                        byte[] imageData = PngEncoder.encodePng(image);
                        // If encoding yields no data, an error image is written into the element
                        // rectangle r instead of the clamped box.
                        if(imageData == null) {
                            Image textErrorImage = ImageFactory.createTextImage("Encoding Error", scaledWidth, scaledHeight);
                            imageData = PngEncoder.encodePngScaled(textErrorImage, scaledWidth, scaledHeight, panel);
                            SVGUtils.writeImage(binOut, imageData, url, r);
                        } else {
                            SVGUtils.writeImage(binOut, imageData, url, box);
                        }
                    } catch(Throwable e) {
                        if(BaseUtils.isDebug()) {
                            BaseUtils.debug(e);
                        }
                        SVGUtils.writeImage(binOut, null, url, elem.getX(), elem.getY(), scaledWidth, scaledHeight);
                    }
                }
            }
        } catch (Throwable t) {
            // do not allow any exception to break the generation complete - log it only
            getEngine().setErrorMsg( t.getMessage() );
            BaseUtils.printStackTrace( t );
            // A failure never aborts the export. The error is recorded and partial output of this
            // picture is removed.
            binOut.setLength( streamPos );
        }
        // Returns the bottom of the element, relative to the current position and the subreport
        // offset.
        return (int)(r.getY()+r.getHeight())-currentY-subreportOffsetY;
    }

    /**
     * Returns the id which should be used for the next new clip. 
     * @return the id
     */
    private String nextClipId() {
        int id;
        // A sub-renderer takes ids from its parent's counter, so clip ids do not repeat within the
        // parent's output. Ids take the form clippath_ID_0, clippath_ID_1 and so on.
        if( getParentRenderer()instanceof SvgFormatContext ) {
            id = ((SvgFormatContext) getParentRenderer()).clipIdCounter++;
        } else {
            id = clipIdCounter++;
        }
        return "clippath_ID_"+id;
    }

    /**
     * Checks the type of elem and calls the appropriate method to draw down the object, draw a border around
     * it and write down the image-data into a stream for further use.
     *
     * @param elem Generic Element, like box, line ...
     *
     * @return int the documentheight/cutoffs/pageheight
     */
    @Override
    protected int layoutGenericElement( Element elem ) {

        BinaryWriter binOut = beanBuffer;
        // streamPos is taken before the border is written, so a drawing failure removes the border
        // as well.
        int streamPos = binOut.size();

        int posX = elem.getX();
        int posY = elem.getY();

        posX += currentX;
        posY += currentY;

        int xSave = subreportOffsetX;
        int ySave = subreportOffsetY;
        // The subreport offsets are zeroed while the chart draws and are restored afterwards, also
        // after an error.
        subreportOffsetX = 0;
        subreportOffsetY = 0;
        
        drawBorderForElement( elem );

        // Any element that is not a Chart2 fails this cast. The catch below then removes the
        // partial output.
        try {
            ((Chart2)elem).draw( createGraphics() );
        } catch (Throwable t) {
            getEngine().setErrorMsg( t.getMessage() );
            BaseUtils.printStackTrace( t );
            binOut.setLength( streamPos );
        }

        subreportOffsetX = xSave;
        subreportOffsetY = ySave;

        return elem.getY()+elem.getHeight();
    }

    /**
     * Gets a byte array or string from the database and tries to convert it
     * to an image. This image is written to the stream.
     *
     * @param elem DatabasePicture that reads the image from DB and builds an image-object
     * out of those data.
     * @return int the documentheight/cutoffs/pageheight
     * @throws ReportException cursor exception
     */
    @Override
    protected int layoutDatabasePicture( DatabasePicture elem )
            throws ReportException {
        Object src = null;
        try {
            // A cursor error leaves src null, and it is then handled like any other unreadable
            // source.
            src = getDataCursor().getFieldValue( false, elem.field );
        } catch( ReportException ignore ) {
        }
        BlobImage blobImage = ImageFactory.fromObject( src );

        // With no decodable source, nothing is written and the cutoff is 0.
        if (blobImage == null) {
            return 0;
        }

        // Get the image with source size
        Image image = blobImage.getImage( elem.getWidth() / 15, elem.getHeight() / 15 );
        elem.setDecodedImage(blobImage);

        if( image==null ) {
            // the image could not be created, please log out that event and create an error
            // image with the text
            String msg = LocalizedMessages.getMsg("UnknownBlobData");
            // The fallback text image uses the same size as the requested image, the element size
            // divided by 15.
            image = ImageFactory.createTextImage( msg, elem.width/15, elem.height/15 );
            // log that event
            BaseUtils.error(msg);
        }

        return writePicture(elem, image);
    }

    /**
     * {@inheritDoc}
     *
     * @param subRenderer the recording renderer
     * @param box the subreport element
     * @param sectionHeight the current part height, without margins and footer
     * @param startNewPartAfter not used
     * @param partData the not null, if the subreport should be printed into the part of the parent document
     * @throws ReportException on error
     */
    @Override
    protected void drawSubreportPage( ReportRenderer subRenderer, Subreport box, int sectionHeight,
                                      boolean startNewPartAfter, byte[] partData) throws ReportException {

        BinaryWriter binOut = beanBuffer;

        int posX = box.getX();
        int posY = box.getY();
        int sizeX = box.getWidth();

        positionElement( posX, posY, sizeX, sectionHeight, box );
        
        // Write the background color for this rectangle
        fillColor = BorderUtil.getBackColor(box);
        fillRect(posX, posY, sizeX, sectionHeight);


        if (!box.onDemand) {            
            // Set a new translation, so the real subreport can appear on its area.
            byte[] clipParts = SVGUtils.beginGrouping(binOut, box.x + currentX, box.y + currentY);
            // write the subreport data into the document stream
            if( partData!=null ) {
                binOut.write( partData );
            } else if (BaseUtils.isDebug()) {
                BaseUtils.debug("Subreport data is null");   
            }
            
            binOut.write(clipParts);
            
        } else {
            // An on-demand subreport is written as a text with a hyperlink instead of its content.
            Text text = createSubreportText( box );
            text.hyperlinkUrl = buildSubreportUrl( "svg", box );
            layoutText( text, sectionHeight );
        }
    }

    private void drawBorderForElement( Element elem ) {
        int posX = elem.x;
        int posY = elem.y;

        int sizeX = elem.width;
        int sizeY = elem.height;

        positionElement( posX, posY, sizeX, sizeY, elem );
    }
    
    @Override
    protected void positionElement( int posX, int posY, int sizeX, int sizeY, Element elem ) {
        posX += currentX;
        posY += currentY;
        
        // Same 15-unit expansion on each side as the picture border in writePicture.
        posX -= 15;
        posY -= 15;
        sizeX += 30;
        sizeY += 30;

        String clipId = nextClipId();
        int minHeight = elem.evaluateMinHeight(this);
        
        SVGUtils.writeBorderAndShadow(beanBuffer, elem, posX, posY, sizeX, sizeY, minHeight, clipId);
    }
    

    /**
     * {@inheritDoc}
     *
     * @param layoutElement the element to draw
     * @param x the x position of the element
     * @param y the y position of the element
     * @param height the cutoff
     */
    @Override
    public final void paintLayoutBox(LayoutChunk layoutElement, int x, int y, int height) {
        BinaryWriter binOut = beanBuffer;
        // getBaseWidth selects the kind of chunk. Codes other than 1, 2, 3 and 6 write nothing.
        switch (layoutElement.getBaseWidth()) {
        case 1: // rotated text
            writeRotatedText(layoutElement, x, y, height, binOut);
            break;

        case 2: // end of rotated text
            resetRotatedText(layoutElement);
            break;

        case 3: // bullet
            writeLayoutObject(layoutElement, x, y);
            break;
            
        case 6: // image
            writeImageLayout(layoutElement, x, y, binOut);
            break;
            
        }
    }

    private void writeImageLayout(LayoutChunk layoutElement, int x, int y, BinaryWriter binOut) {
        ImageLayout imageLayout = (ImageLayout)layoutElement;
        Image image = imageLayout.getImage();
        int sizeY = imageLayout.getHeight()*15;
        int sizeX = imageLayout.getWidth()*15;
        byte[] imageData = null;
        try {
            // If encoding fails, imageData stays null, and writeImage is still called with it.
            imageData = PngEncoder.encodePngScaled(image, sizeX, sizeY, null);
        } catch( Throwable t ) {
            // the image could not be encoded
            if(BaseUtils.isDebug()) {
                BaseUtils.debug(t);
            }
        }
        
        SVGUtils.writeImage(binOut, imageData, null, x+currentX, y+currentY, sizeX, sizeY);       
    }

    private void writeLayoutObject(LayoutChunk layoutElement, int startXpos,
            int startYpos) {
        writeBulletText( (BulletLayout)layoutElement, startXpos, startYpos);
    }

    private void resetRotatedText(LayoutChunk layoutElement) {
        rotatedText = "";
    }

    private void writeRotatedText(LayoutChunk layoutElement, int startXpos,
            int startYpos, int textHeight, BinaryWriter binOut) {

        int xPos = startXpos + currentX;
        startYpos += currentY;

        // This reads the element set by setCurrentElement in writeClippedElement, which must be a
        // TextProperties.
        int rotate = TextPropertyUtils.textRotationOf((TextProperties) getCurrentElement() );

        // For a rotation of 180, the text is anchored at the right end of the chunk.
        if (rotate == 180) {
            xPos = startXpos + currentX + layoutElement.getWidth();
        }

        LayoutTextElement textNValue = (LayoutTextElement)layoutElement;
        FontStyleKey ref = textNValue.getFontRef();
        String writeText = ((LayoutTextElement)layoutElement).getText();
        
        SVGUtils.writeRotateString(binOut, writeText, xPos, startYpos, rotate, ref);
        rotatedText += writeText;
    }

    /**
     * Writes the label of a numbered bullet. Other bullets are collected
     * and drawn later.
     *
     * @param bulletItem of type LayoutObject
     * @param xPos X start position
     * @param yPos Y start position
     */
    private void writeBulletText(BulletLayout bulletItem, int xPos, int yPos) {
        // get the bullet item
        switch (bulletItem.getIndent()) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            break;

        default:
            addBullet(bulletItem, xPos, yPos, bulletItem.getIndent());
        	return;
        }

        // at first draw the new bullet text
        FontStyleKey ref = bulletItem.getFontRef();
        String bulletVal = bulletItem.getValue();
        String text = EngineUtils.formatBulletLabel(bulletVal, bulletItem.getIndent());
        text = text+BULLET_POSTFIX;
        int rotate = TextPropertyUtils.textRotationOf((TextProperties) getCurrentElement() );
        if( ref!=null ) {
            SVGUtils.writeRotateString(beanBuffer, text, xPos + currentX, yPos + currentY, rotate, ref);
        } else {
            if(BaseUtils.isDebug()) {
                BaseUtils.debug("There should be a font context.");
            }
            // This is a fallback when the bullet carries no font reference.
            SVGUtils.writeRotateString(beanBuffer, text, xPos + currentX, yPos + currentY, rotate, "SANSSERIF", 0, 180, 0);
        }
    }

    /**
     * Adds a bullet and its screen position to the internal list of bullets.
     *
     * @param bulletItem the bullet
     * @param xPos X start position
     * @param yPos Y start position
     * @param key the bullet type
     */
    private void addBullet( BulletLayout bulletItem, int xPos, int yPos, int key ) {
        if(bulletItems==null) {
            bulletItems = new ArrayList();
        }
        bulletItems.add( new PositionedItem( bulletItem, xPos, yPos, key ) );
    }

    /**
     * Draws all collected bullets and clears the list.
     */
    private void flushBullets() {
        if(bulletItems!=null) {
            for( PositionedItem bulletItem : (ArrayList<PositionedItem>)bulletItems) {
                int xPos = bulletItem.getX();
                int yPos = bulletItem.getY();
                BulletLayout bullet = bulletItem.getBox();
                // The index is the indent stored by addBullet. Index 1 draws a 75x75 rectangle,
                // index 2 a 90x90 oval with the first color argument, and any other index a 90x90
                // oval with the second. Each is raised by the bullet width.
                switch(bulletItem.getIndex()) {
                case 1:
                    SVGUtils.writeRect(beanBuffer,xPos+currentX,yPos - bullet.getBulletWidth() + currentY,75,75,-1,0);
                    break;
                case 2:
                    SVGUtils.writeOval(beanBuffer,xPos+currentX,yPos - bullet.getBulletWidth() + currentY,90,90,0,-1); 
                    break;                    
                default:
                    SVGUtils.writeOval(beanBuffer,xPos+currentX,yPos - bullet.getBulletWidth() + currentY,90,90,-1,0);
                    break;
                }                
            }
            // Clearing the list ensures each collected bullet is drawn only once.
            bulletItems = null;
        }
    }
    
    /**
     * These helpers draw with the current fillColor, so callers set it first. Positions are
     * shifted by currentX and currentY.
     */
    public void fillRect( int xPos, int yPos, int width, int height) {
        SVGUtils.writeRect(beanBuffer,xPos+currentX,yPos+currentY,width,height,-1,fillColor);
    }

    public void drawOval( int xPos, int yPos, int width, int height) {
        SVGUtils.writeOval(beanBuffer,xPos+currentX,yPos+currentY,width,height,fillColor,-1);
    }
    
    public void fillOval( int xPos, int yPos, int width, int height) {
        SVGUtils.writeOval(beanBuffer,xPos+currentX,yPos+currentY,width,height,-1,fillColor);
    }
    

    /**
     * Write a element that should be clipped to its rect to the stream. This
     * method creates a new clip and writes the given object into it.
     *
     * @param element the element to write
     * @param height the heigth to layout this object
     * @return the positon for an exported element
     * @throws ReportException on error
     */
    private int writeClippedElement( Element element, int height )  throws ReportException {
        BinaryWriter binOut = beanBuffer;
        int x = element.getX();
        int y = element.getY();
        int width = element.getWidth();

        // The fitter returns the height the element actually needs. A height of zero or less
        // writes nothing and yields 0.
        height = elementFitter.layoutElement(element, height, true );
        
        if (height <= 0 ) {
            return 0;
        }
        
        // Order matters here. The borders come first and lie outside the clip. Then the clip is
        // opened, the content and the bullets are written inside it, and finally the clip is
        // closed.
        int result = layoutElementWithBorders(x, y, width, height, element, binOut);
        byte[][] clipParts = writeClipBytes(binOut, element, height);
        // This must be set before the content is written, because the rotated text and bullet
        // writers read the current element.
        setCurrentElement(element);
        onElementWithBuffer(0, 0, width, height, element, binOut );
        elementFitter.writeElement(element);
        // Bullets collected while writing this element are drawn before the clip closes, so they
        // lie inside it.
        flushBullets();
        SVGUtils.writeBytes(binOut, clipParts);
        
        return result;
    }


    /**
     * Creates a clip for the given element and returns the parts the should 
     * surround the elements parts.
     * 
     * @param binOut the out stream
     * @param element the element to clip
     * @param height the elements height
     * @return the parts
     */
    private byte[][] writeClipBytes(BinaryWriter binOut, Element element, final int height) {
        int x = element.getX()+currentX;
        int y = element.getY()+currentY;
        int width = element.getWidth();
        int finalHeight = height;

        String hyperlinkUrl = element.getHyperlinkUrl();

        // start a new clip context and return the data enclosing it
        return SVGUtils.writeClip(binOut, nextClipId(), hyperlinkUrl, x, y, width, finalHeight);
    }

    /**
    * Draw a standard java bean to the stream.
    * 
    * @param ds
    *            the bean
    */
    @Override
    protected void drawBean( JavaBean ds ) {
        BinaryWriter binOut = beanBuffer;
        byte[][] clipParts = writeClipBytes(binOut, ds, ds.getHeight());

        AffineTransform at = null;
        // In unpaged output, the bean is scaled by 15 and shifted back by the subreport offsets.
        // In paged output, no transform is passed.
        if (!isPaged() ) {
            double x = -subreportOffsetX;
            double y = -subreportOffsetY;
            at = new AffineTransform(15, 0, 0, 15, x, y);
        }

        Graphics2D g = null;
        if (ds.getBeanClassName().endsWith("JMathComponent")) { //$NON-NLS-1$
            // create() returns the same graphics for this bean
            g = new ReportGraphics(binOut, at) {
                @Override
                public Graphics create() {
                    return this;
                }
            };

        } else {
            g = new ReportGraphics(binOut, at);
        }
        try {
            ds.draw( g );
        } finally {
            // The graphics are disposed even if the bean throws. The clip is closed only after a
            // successful draw.
            g.dispose();
        }
        
        SVGUtils.writeBytes(binOut, clipParts);
    }

	public void beginTransform(AffineTransform at) {
        SVGUtils.writeStartTransform(beanBuffer, at);
	}

	public void endTransform() {
		SVGUtils.writeEndTransform(beanBuffer);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExportOnly() {
        return true;
    }


}
