package com.inet.report.renderer.pdf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.certificate.PDFSignatureProcessor;
import com.inet.report.layout.BidiString;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.PaintedLayout;
import com.inet.report.renderer.pdf.interactive.PDFAPObject;
import com.inet.report.renderer.pdf.interactive.PDFField;
import com.inet.report.renderer.pdf.interactive.PDFGroupField;
import com.inet.report.renderer.pdf.interactive.PDFSignatureField;
import com.inet.report.renderer.pdf.model.Constants;
import com.inet.report.renderer.pdf.model.PDFAnnotation;
import com.inet.report.renderer.pdf.model.PDFBookmark;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFFont;
import com.inet.report.renderer.pdf.model.PDFForm;
import com.inet.report.renderer.pdf.model.PDFImage;
import com.inet.report.renderer.pdf.model.PDFImageJPG;
import com.inet.report.renderer.pdf.model.PDFImagePNG;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.renderer.pdf.model.PDFPage;
import com.inet.report.renderer.pdf.model.PDFSignature;
import com.inet.report.renderer.pdf.model.PDFStream;
import com.inet.report.renderer.pdf.model.structure.PDFStructureGenerator;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The painted layout of the PDF export: draws the operations of a page (sections, subreports, text
 * boxes with their chunks, boxes, lines, images, graphics, bookmarks, form fields and the signature)
 * on a {@link PDFCanvas} of the current {@link PDFPage}.
 * <p>
 * Coordinates handed in are in twips relative to the current section; the canvas offsets hold the
 * absolute origin of that section. The canvas has three layers: section backgrounds, boxes that
 * span several sections, and all other elements, so backgrounds never cover elements.
 * </p>
 * Form field appearances are painted by their {@link com.inet.report.renderer.pdf.interactive.painters.IPainter}s
 * through this layout: while a form is painted, the current page is the form and the current canvas
 * draws into the form's content stream.
 */
public class PDFPaintedLayout implements PaintedLayout {

    /** layer of the section backgrounds */
    private static final int Z_BACKGROUND = 0;

    /** layer of the boxes spanning several sections */
    private static final int Z_BOXES = 1;

    /** layer of all other elements */
    private static final int Z_ELEMENTS = 2;

    private static final int Z_COUNT = 3;

    /** size of a square bullet in twips */
    private static final int BULLET_SQUARE = 75;

    /** diameter of a round bullet in twips */
    private static final int BULLET_CIRCLE = 90;

    /** width in pt of the outline that emulates a bold font */
    private static final double EMULATED_BOLD_LINE_WIDTH = 0.12;

    private final PDFDocument doc;

    private final PDFContext context;

    @Nullable
    private PDFStructureGenerator structGenerator;

    private PDFPage currentPage;

    private PDFCanvas pageCanvas;

    private PDFCanvas currentCanvas;

    /** absolute origin of the current section */
    private int sectionX, sectionY;

    /** absolute origin of the current report or subreport */
    private int reportX, reportY;

    /** absolute origin of the canvas target: 0 for a page, the signature box for a signature */
    private int originX, originY;

    /** for each open subreport: the report and section origin around it */
    private final ArrayDeque<int[]> subreports = new ArrayDeque<>();

    /** rotation of the current text box in degrees */
    private int rotation;

    /** true while a text box is open, its graphics state must be restored at its end */
    private boolean textBoxOpen;

    @Nullable
    private PDFBookmark bookmarks;

    @Nullable
    private PDFSignature signature;

    @Nullable
    private PDFSignatureField signatureField;

    /** the page state around an open signature */
    @Nullable
    private PageParams signatureParams;

    /**
     * The page and canvas that were current before a form was painted, so they can be restored.
     */
    public static class PageParams {

        private final PDFPage page;

        private final PDFCanvas canvas;

        private final int originX;

        private final int originY;

        /**
         * @param page the page
         * @param canvas the canvas of the page
         * @param originX absolute x origin of the canvas target
         * @param originY absolute y origin of the canvas target
         */
        PageParams( PDFPage page, PDFCanvas canvas, int originX, int originY ) {
            this.page = page;
            this.canvas = canvas;
            this.originX = originX;
            this.originY = originY;
        }

        /**
         * @return the page
         */
        public PDFPage getPage() {
            return page;
        }

        /**
         * @return the canvas of the page
         */
        public PDFCanvas getCanvas() {
            return canvas;
        }
    }

    /**
     * Creates the layout.
     *
     * @param doc the PDF document
     * @param context the context of the document
     */
    public PDFPaintedLayout( PDFDocument doc, PDFContext context ) {
        this.doc = doc;
        this.context = context;
    }

    /**
     * Sets the generator of the structure tree (tagged PDF).
     *
     * @param structGenerator the generator or null
     */
    public void setStructGenerator( @Nullable PDFStructureGenerator structGenerator ) {
        this.structGenerator = structGenerator;
    }

    /**
     * Starts a new page: creates it, adds it to the pages of the document and creates its canvas.
     *
     * @return the new page
     */
    public PDFPage startPage() {
        PDFDocument.PageLayout pageLayout = doc.getPageLayout();
        currentPage = context.getObjectFactory().createPage( doc.getPages() );
        doc.getPages().addPage( currentPage );
        pageCanvas = new PDFCanvas( currentPage, Z_COUNT, 0, 0, pageLayout.getLeftMargin(), pageLayout.getTopMargin(), pageLayout.getHeight() );
        pageCanvas.setZIndex( Z_ELEMENTS );
        currentCanvas = pageCanvas;
        sectionX = sectionY = reportX = reportY = originX = originY = 0;
        subreports.clear();
        rotation = 0;
        textBoxOpen = false;
        if( structGenerator != null ) {
            structGenerator.startPage( currentPage );
        }
        return currentPage;
    }

    /**
     * Finishes the current page: writes its canvas into the content stream of the page and adds the
     * annotations of the canvas to the page.
     */
    public void endPage() {
        if( currentPage == null ) {
            return;
        }
        if( signatureField != null ) {
            endSignatureImpl();
        }
        PDFStream contents = context.getObjectFactory().createStream( false );
        pageCanvas.writeTo( contents );
        currentPage.setContents( contents );
        pageCanvas.writeAnnotations();
    }

    /**
     * Called before the last page is finished; closes a link structure that is still open.
     */
    public void onEndLastPage() {
        if( structGenerator != null ) {
            structGenerator.closeLinkContainer();
        }
    }

    /**
     * @return the current page, or the form while a form field appearance is painted
     */
    public PDFPage getCurrentPage() {
        return currentPage;
    }

    /**
     * @return the canvas drawn on
     */
    public PDFCanvas getCurrentCanvas() {
        return currentCanvas;
    }

    /**
     * @return the current stream of the canvas drawn on
     */
    public PDFStream getStream() {
        return currentCanvas.getStream();
    }

    /**
     * @return the signature of the document or null if it is not signed
     */
    @Nullable
    public PDFSignature getSignature() {
        return signature;
    }

    /**
     * Sets the canvas offsets to the current section, relative to the canvas target.
     */
    private void applyOffsets() {
        currentCanvas.setOffsets( sectionX - originX, sectionY - originY );
    }

    @Override
    public void startBand( int bandType, int[] columnWidths ) {
        // bands have no representation in PDF
    }

    @Override
    public void endBand() {
        // bands have no representation in PDF
    }

    /**
     * {@inheritDoc} A background color whose top byte is 0xFF (e.g. -1) means no background.
     */
    @Override
    public void startContainer( int x, int y, int width, int height, int color, boolean underlayFollow ) {
        sectionX = reportX + x;
        sectionY = reportY + y;
        applyOffsets();
        if( structGenerator != null ) {
            structGenerator.startSection();
        }
        if( (color & 0xFF000000) == 0xFF000000 ) {
            return;
        }
        currentCanvas.setZIndex( Z_BACKGROUND );
        currentCanvas.fillRect( 0, 0, width, height, color );
        currentCanvas.setZIndex( Z_ELEMENTS );
    }

    @Override
    public void endContainer() {
        if( structGenerator != null ) {
            structGenerator.endSection();
        }
    }

    @Override
    public void startSubreport( int x, int y, int width, int height, Adornment adornment, String name ) {
        if( adornment != null ) {
            currentCanvas.drawBox( x, y, width, height, adornment, null, name, false );
        }
        subreports.push( new int[] { reportX, reportY, sectionX, sectionY } );
        reportX = sectionX + x;
        reportY = sectionY + y;
        if( structGenerator != null ) {
            structGenerator.startSubreport();
        }
    }

    @Override
    public void endSubreport() {
        if( structGenerator != null ) {
            structGenerator.endSection();
        }
        int[] outer = subreports.poll();
        if( outer != null ) {
            reportX = outer[0];
            reportY = outer[1];
            sectionX = outer[2];
            sectionY = outer[3];
            applyOffsets();
        }
    }

    /**
     * {@inheritDoc} Adds an outline entry that points at the current section.
     */
    @Override
    public void startGroup( int level, String header, String footer ) {
        if( header == null || currentPage == null || currentCanvas != pageCanvas ) {
            return;
        }
        if( bookmarks == null ) {
            bookmarks = new PDFBookmark( context, doc.getCatalog() );
        }
        bookmarks.addNode( level, header, currentPage, (int)currentCanvas.projectY( 0 ) );
    }

    @Override
    public void endGroup() {
        // the outline entry needs no end
    }

    @Override
    public void startTextBox( int x, int y, int width, int height, boolean canGrow, Adornment adornment, int rotation, int glyphOrientation,
                              String hyperlink, String toolTip, boolean richHtml ) {
        if( adornment != null ) {
            currentCanvas.drawBox( x, y, width, height, adornment, hyperlink, toolTip, false );
        }
        this.rotation = rotation;
        PDFStream stream = currentCanvas.getStream();
        stream.writePushGraphicsState();
        currentCanvas.clip( x, y, width, height );
        textBoxOpen = true;
        if( structGenerator != null && currentCanvas == pageCanvas ) {
            structGenerator.startTextBox( stream.getInternalData() );
        }
    }

    @Override
    public void endTextBox() {
        if( !textBoxOpen ) {
            return;
        }
        PDFStream stream = currentCanvas.getStream();
        if( structGenerator != null && currentCanvas == pageCanvas ) {
            structGenerator.endTextBox( stream.getInternalData() );
        }
        stream.writePopGraphicsState();
        textBoxOpen = false;
        rotation = 0;
    }

    /**
     * {@inheritDoc} Text is drawn at the baseline y, images and bullets from the top y.
     */
    @Override
    public void drawChunk( Chunk chunk, int x, int y, int width ) throws ReportException {
        switch( chunk.getChunkType() ) {
            case 1: // text
                drawText( (TextChunk)chunk, x, y );
                break;
            case 3: // bullet
                drawBullet( (BulletChunk)chunk, x, y );
                break;
            case 6: // image
                ImageChunk imageChunk = (ImageChunk)chunk;
                // chunk sizes are pixels, 15 twips each
                Rectangle bounds = new Rectangle( x, y, imageChunk.getWidth() * 15, imageChunk.getHeight() * 15 );
                drawPDFImage( createImage( imageChunk.getImage(), null, null ), bounds, null );
                break;
            default:
                // line breaks, list and indent chunks draw nothing
                break;
        }
    }

    /**
     * Draws a text chunk with its font, color and underline or strikethrough, rotated with the
     * current text box.
     */
    private void drawText( TextChunk chunk, int x, int y ) throws ReportException {
        String text = chunk.getText();
        if( text == null || text.isEmpty() ) {
            return;
        }
        FontContext fontContext = chunk.getFontContext();
        FontLayout fontLayout = fontContext.getFontLayout();
        int size = fontLayout.getSizeTwips();
        FontHandler fontHandler = context.getFontHandler();
        PDFFont font;
        if( context.getConfig().isPDFA() ) {
            font = fontHandler.getPDFAFont( fontLayout.getName(), fontLayout.getStyle(), size, text, currentPage );
        } else {
            font = fontHandler.getPDFFont( fontLayout.getName(), fontLayout.getStyle(), size, text, currentPage );
        }
        // PDF shows the glyphs in the given order, so right-to-left text is reordered
        if( BidiString.hasRightToLeftChars( text ) ) {
            text = BidiString.getOrderedString( text, null, true );
        }
        int color = chunk.getColor();
        double angle = Math.toRadians( rotation );
        double cos = Math.cos( angle );
        double sin = Math.sin( angle );
        double px = currentCanvas.projectX( x );
        double py = currentCanvas.projectY( y );
        AffineTransform transform = new AffineTransform( cos, sin, -sin, cos, px, py );

        PDFStream stream = currentCanvas.getStream();
        stream.writeTextBegin();
        stream.writeFillColor( color );
        if( font.isEmulatedBold() ) {
            stream.writeStrokeColor( color );
            stream.writeLineWidth( EMULATED_BOLD_LINE_WIDTH );
            stream.writeTextRenderingMode( 2 );
        } else {
            stream.writeTextRenderingMode( 0 );
        }
        AffineTransform textTransform = new AffineTransform( transform );
        if( font.isEmulatedItalic() ) {
            textTransform.concatenate( Constants.EMU_ITALIC_TRANSFORM );
        }
        stream.writeTextFont( font.getKey(), size );
        stream.writeTextMatrix( textTransform );
        stream.writeText( text, font );
        stream.writeTextEnd();

        int chunkWidth = chunk.getWidth();
        if( chunkWidth > 0 ) {
            // offsets in twips below the baseline; thickness at least half a point
            int thickness = Math.max( size / 20, 10 );
            if( fontContext.isUnderline() ) {
                drawTextLine( stream, transform, chunkWidth, size / 10, thickness, color );
            }
            if( fontContext.isStrikethrough() ) {
                drawTextLine( stream, transform, chunkWidth, -size / 4, thickness, color );
            }
        }
    }

    /**
     * Draws an underline or strikethrough along the baseline of a text.
     *
     * @param transform maps the text space (pt, baseline at 0) to the page
     * @param width the length of the line in twips
     * @param offset distance below the baseline in twips, negative for above
     * @param thickness line width in twips
     */
    private static void drawTextLine( PDFStream stream, AffineTransform transform, int width, int offset, int thickness, int color ) {
        Point2D start = transform.transform( new Point2D.Double( 0, -PDFCanvas.twipsToPt( offset ) ), null );
        Point2D end = transform.transform( new Point2D.Double( PDFCanvas.twipsToPt( width ), -PDFCanvas.twipsToPt( offset ) ), null );
        stream.writePushGraphicsState();
        stream.writeStrokeColor( color );
        stream.writeLineWidth( PDFCanvas.twipsToPt( thickness ) );
        stream.writeLineStylePlain();
        stream.writePathNew( start.getX(), start.getY() );
        stream.writePathStraight( end.getX(), end.getY() );
        stream.writePathStroke();
        stream.writePopGraphicsState();
    }

    /**
     * Draws a list bullet: numbered bullets (types 5 to 9) as text, the others as a black square
     * (type 1), circle (type 2) or disc.
     */
    private void drawBullet( BulletChunk bullet, int x, int y ) throws ReportException {
        switch( bullet.getBulletType() ) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                FontContext fontContext = bullet.getFontContext();
                if( fontContext != null ) {
                    String text = ListChunk.convertNumber( bullet.getBulletType(), bullet.getValue() ) + ". ";
                    TextChunk textChunk = new TextChunk( text, fontContext );
                    textChunk.setWidth( fontContext.getFontLayout().stringWidth( text ) );
                    drawText( textChunk, x, y );
                }
                break;
            case 1:
                currentCanvas.fillRect( x, y - bullet.getHeightOffset(), BULLET_SQUARE, BULLET_SQUARE, 0 );
                break;
            case 2:
                currentCanvas.drawOval( x, y - bullet.getHeightOffset(), BULLET_CIRCLE, BULLET_CIRCLE, 0, 0.5 );
                break;
            default:
                currentCanvas.fillOval( x, y - bullet.getHeightOffset(), BULLET_CIRCLE, BULLET_CIRCLE, 0 );
        }
    }

    /**
     * {@inheritDoc} Boxes that are pieces of a multi-section box go to the layer below the elements.
     */
    @Override
    public void drawBox( int x, int y, int width, int height, Adornment adornment, String hyperlink, String toolTip, boolean multiSection ) {
        if( multiSection ) {
            currentCanvas.setZIndex( Z_BOXES );
        }
        currentCanvas.drawBox( x, y, width, height, adornment, hyperlink, toolTip, false );
        currentCanvas.setZIndex( Z_ELEMENTS );
    }

    /**
     * {@inheritDoc} The line runs from (x, y) over width and height.
     */
    @Override
    public void drawLine( int x, int y, int width, int height, Adornment adornment ) {
        currentCanvas.drawLine( x, y, width, height, adornment );
    }

    /**
     * {@inheritDoc} The border of the element is drawn at dstRect, the image into imgClip clipped to
     * dstRect. Returns the image data unchanged.
     */
    @Override
    public byte[] drawImage( Image img, byte[] data, String hyperlink, Rectangle dstRect, Rectangle imgClip, Adornment border, String toolTip,
                             String imageFormat, String altText ) {
        if( border != null ) {
            currentCanvas.drawBox( dstRect.x, dstRect.y, dstRect.width, dstRect.height, border, hyperlink, toolTip, false );
        }
        PDFImage pdfImage = createImage( img, data, imageFormat );
        if( pdfImage != null ) {
            PDFStream stream = currentCanvas.getStream();
            stream.writePushGraphicsState();
            currentCanvas.clip( dstRect.x, dstRect.y, dstRect.width, dstRect.height );
            drawPDFImage( pdfImage, imgClip != null ? imgClip : dstRect, altText );
            stream.writePopGraphicsState();
        }
        return data;
    }

    /**
     * Creates the PDF image: JPEG data is embedded as it is, other images as PNG or plain RGB data.
     *
     * @return the image or null if there is nothing to draw
     */
    @Nullable
    private PDFImage createImage( Image img, byte[] data, String imageFormat ) {
        if( img == null ) {
            return null;
        }
        int width = img.getWidth( null );
        int height = img.getHeight( null );
        if( width <= 0 || height <= 0 ) {
            return null;
        }
        PDFImage pdfImage = null;
        if( data != null && imageFormat != null && (imageFormat.equalsIgnoreCase( "jpg" ) || imageFormat.equalsIgnoreCase( "jpeg" )) ) {
            pdfImage = PDFImageJPG.getInstance( context, data, width, height );
        }
        if( pdfImage == null ) {
            try {
                pdfImage = PDFImagePNG.create( context, img, -1 );
            } catch( IOException | PDFImage.UnsupportedFormatException e ) {
                pdfImage = new PDFImage( context, img );
            }
        }
        return pdfImage;
    }

    /**
     * Registers the image on the current page and draws it into the bounds.
     */
    private void drawPDFImage( @Nullable PDFImage pdfImage, Rectangle bounds, @Nullable String altText ) {
        if( pdfImage == null ) {
            return;
        }
        currentPage.registerImage( pdfImage );
        boolean tagged = structGenerator != null && currentCanvas == pageCanvas;
        if( tagged ) {
            structGenerator.startImageContent( currentCanvas.getStream().getInternalData(), pdfImage, null, altText );
        }
        currentCanvas.drawImage( pdfImage, bounds );
        if( tagged ) {
            structGenerator.finishImageContent( currentCanvas.getStream().getInternalData() );
        }
    }

    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, Adornment adornment, String hyperlink, String toolTip ) {
        if( adornment != null ) {
            currentCanvas.drawBox( x, y, width, height, adornment, hyperlink, toolTip, false );
        }
        return currentCanvas.createGraphics( x, y, width, height );
    }

    @Override
    public void removeGraphics( Graphics2D graphics, Exception exception ) {
        if( exception != null ) {
            BaseUtils.printStackTrace( exception );
        }
        if( graphics != null ) {
            graphics.dispose();
        }
    }

    /**
     * {@inheritDoc} Between this call and {@link #endSignature()} the elements are drawn into the
     * visible appearance of the signature field.
     */
    @Override
    public void startSignature( int x, int y, int width, int height, Adornment adornment, CertificateInfo certificateInfo ) throws ReportException {
        if( certificateInfo == null || signature != null || currentCanvas != pageCanvas ) {
            // only one signature per document, not inside a form
            return;
        }
        PDFSignatureProcessor processor = certificateInfo.getSignatureProcessor( null );
        if( processor == null ) {
            throw new ReportException( "The document can not be signed with the given certificate.", 0 );
        }
        DocumentMetaData metaData = doc.getMetaData();
        Date date = metaData != null && metaData.getCurrentDate() != null ? metaData.getCurrentDate() : new Date();
        signature = new PDFSignature( context, currentPage, processor, date );
        PDFGroupField acroForm = doc.getAcroForm();
        PDFSignatureField field = new PDFSignatureField( context, signature, null, acroForm, currentPage );
        field.attachAnnotations( currentCanvas.projectX( x ), currentCanvas.projectY( y + height ), PDFCanvas.twipsToPt( width ),
                                 PDFCanvas.twipsToPt( height ), adornment, null );
        acroForm.addField( field );
        currentPage.addAnnotation( field );
        signatureField = field;

        signatureParams = new PageParams( currentPage, currentCanvas, originX, originY );
        originX = sectionX + x;
        originY = sectionY + y;
        currentCanvas = new PDFCanvas( currentPage, Z_COUNT, 0, 0, 0, 0, height );
        currentCanvas.setZIndex( Z_ELEMENTS );
        applyOffsets();
    }

    @Override
    public void endSignature() {
        if( signatureField != null ) {
            endSignatureImpl();
        }
    }

    /**
     * Hands the canvas of the signature appearance to the field, paints its forms and returns to the
     * page.
     */
    private void endSignatureImpl() {
        PDFCanvas signatureCanvas = currentCanvas;
        currentCanvas = signatureParams.canvas;
        originX = signatureParams.originX;
        originY = signatureParams.originY;
        applyOffsets();
        signatureField.setFormN2Canvas( signatureCanvas );
        drawAppearances( signatureField );
        signatureField = null;
        signatureParams = null;
    }

    /**
     * {@inheritDoc} Creates an interactive form field in the AcroForm of the document and paints its
     * appearances.
     */
    @Override
    public void drawFormField( int x, int y, int width, int height, Adornment adornment, int fieldType, String[] options, FontContext fontContext,
                               String fieldName ) {
        if( currentCanvas != pageCanvas ) {
            return;
        }
        PDFField field = context.getObjectFactory().getPdfFieldObject( currentCanvas.projectX( x ), currentCanvas.projectY( y ),
                                                                        PDFCanvas.twipsToPt( width ), PDFCanvas.twipsToPt( height ), adornment,
                                                                        fieldType, options, fontContext, currentPage, doc.getAcroForm(),
                                                                        fieldName );
        if( field == null ) {
            return;
        }
        if( field.mustDrawBackBox() && adornment != null ) {
            currentCanvas.drawBox( x, y, width, height, adornment, null, null, false );
        }
        drawAppearances( field );
    }

    /**
     * Paints the appearance forms of a field and of its sub fields.
     */
    private void drawAppearances( PDFField field ) {
        PDFAnnotation annot = field.getAnnot();
        if( annot != null ) {
            drawAppearance( annot.getNormalAppearenceObj(), field );
            drawAppearance( annot.getDAppearenceObj(), field );
        }
        List<PDFField> fields = field.getFields();
        if( fields != null ) {
            for( PDFField subField : fields ) {
                if( subField != field ) {
                    drawAppearances( subField );
                }
            }
        }
    }

    private void drawAppearance( @Nullable PDFAPObject appearance, PDFField field ) {
        if( appearance == null || appearance.getForms() == null ) {
            return;
        }
        for( PDFForm form : appearance.getForms() ) {
            drawForm( form, field );
        }
    }

    /**
     * Paints a form with its painter into the content stream of the form, then its sub forms. A form
     * that has content already (e.g. shared by several check boxes) is not painted again.
     */
    private void drawForm( PDFForm form, PDFField field ) {
        for( PDFForm subForm : form.getSubForms() ) {
            drawForm( subForm, field );
        }
        if( form.getContents() != null ) {
            return;
        }
        PageParams params = new PageParams( currentPage, currentCanvas, originX, originY );
        form.setPageParams( params );
        int savedRotation = rotation;
        boolean savedTextBoxOpen = textBoxOpen;
        currentPage = form;
        currentCanvas = new PDFCanvas( form, 1, 0, 0, 0, 0, form.getHeightTwips() );
        originX = originY = 0;
        rotation = 0;
        textBoxOpen = false;
        try {
            form.draw( this, field );
            PDFStream contents = new PDFStream( context, PDFObject.Type.DIRECT );
            currentCanvas.writeTo( contents );
            form.setContents( contents );
        } finally {
            currentPage = params.page;
            currentCanvas = params.canvas;
            originX = params.originX;
            originY = params.originY;
            rotation = savedRotation;
            textBoxOpen = savedTextBoxOpen;
        }
    }

    @Override
    public void drawSorting( int x, int y, int width, int height, Adornment adornment, String fieldName, String key, boolean canAdd,
                             boolean canRemove ) {
        // interactive sorting needs a viewer, a PDF document is static
    }
}
