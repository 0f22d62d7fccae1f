package com.inet.pdfc.results.diffimage;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.results.IDifference;
import com.inet.pdfc.results.IPageResult;
import com.inet.pdfc.results.IReportResult;
import com.inet.pdfc.results.ShiftedDifference;
import com.sun.pdfview.RefImage;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * This class renders all pages of a document which have differences.
 * It does not write them, this is up to the {@link IDiffImageWriter} you give.
 *
 */
public class PageDiffImage {

    /**
     * The image configuration.
     *
     */
    public static enum IMAGE_CONFIG {

        /**
         * The image configuration for not generating difference images
         */
        disabled( false, false, "false" ),

        /**
         * The original image on the left side
         */
        originalFile( true, false, "first" ),

        /**
         * The new image on the right side
         */
        newFile( false, true, "second" ),

        /**
         * Both images on the left and right side
         */
        bothFiles( true, true, "true" );

        private final boolean drawLeft;

        private final boolean drawRight;

        private final String  key;

        /**
         * The configKey is the lowercase value that getConfigSetting compares against the trimmed,
         * lowercased property.
         */
        private IMAGE_CONFIG( boolean drawLeft, boolean drawRight, String configKey ) {
            this.drawLeft = drawLeft;
            this.drawRight = drawRight;
            this.key = configKey;
        }

        /**
         * Returns the configuration parameter for this image config for the properties file
         * @return the configuration string
         */
        public String getConfigKey() {
            return key;
        }

        /**
         * Should the left image be drawn?
         * @return true, if the left image should be drawn.
         */
        public boolean isDrawLeft() {
            return drawLeft;
        }

        /**
         * Should the right image be drawn?
         * @return true, if the right image should be drawn.
         */
        public boolean isDrawRight() {
            return drawRight;
        }
    }

    private static final Logger logger = Logger.getLogger( "DiffImageV2" );

    private final IReportResult reportResult;

    private final IConfiguration configuration;

    private IMAGE_CONFIG        imageConfig;

    private boolean             xorImages;

    private final IDiffImageWriter diffImageWriter;

    private double               imageScale;

    private final ImageFactory    imageFactory;

    /**
     * Renders the difference images of all pages with differences
     * @param   reportResult    All comparison results of a compared document
     * @param   diffImageWriter The IO handler for images
     * @param   imageFactory    The image factory to cache images for two documents
     * @param   configuration   The server configuration
     */
    public PageDiffImage( IReportResult reportResult, IDiffImageWriter diffImageWriter, ImageFactory imageFactory, IConfiguration configuration ) {
        this.reportResult = reportResult;
        this.diffImageWriter = diffImageWriter;
        this.imageFactory = imageFactory;
        this.configuration = configuration;

        imageConfig = getConfigSetting( configuration );

        xorImages = configuration.getBool( PDFCProperty.CREATE_XORIMAGES );

        // The scale is clamped to a small positive minimum so that the division by imageScale when
        // placing right-hand rectangles never divides by zero or flips sign.
        imageScale = Math.max( 0.0005f, configuration.getDouble( PDFCProperty.IMAGE_SCALE_FACTOR ) );
        // Nothing is rendered when neither side-by-side images nor XOR images are requested, and
        // in that case no original pages are written either.
        if( imageConfig == IMAGE_CONFIG.disabled && !xorImages ) {
            return;
        }
        List<IPageResult> results = reportResult.getPageResults();
        if( results != null && results.size() > 0 ) {
            renderPages();
        }
    }

    private void renderPages() {
        for( IPageResult result : reportResult.getPageResults() ) {
            List<IDifference> differences = result.getDifferences();

            // Page results are one-based, while the image factory and the writer work with
            // zero-based indices.
            int pageNumber = result.getPageNumber() - 1; // pdf page numbers start with 1, render not

            ImageFactory.PageImage origRenderImage = imageFactory.getPageImage( pageNumber, true, imageScale );
            ImageFactory.PageImage newRenderImage = imageFactory.getPageImage( pageNumber, false, imageScale );

            if( origRenderImage == null && newRenderImage == null ) {
                // both images missing - skipping page.
                continue;
            }

            // Both pages exist after these replacements, so the two original images always have
            // matching counterparts. The white filler is given the size of the page that exists.
            if( configuration.getBool( PDFCProperty.CREATE_ORIGIMAGES ) ) {
                // replace a missing page by a white page of the other page's size
                if( origRenderImage == null ) {
                    origRenderImage = new ImageFactory.PageImage( newRenderImage.getWidth(), newRenderImage.getHeight(), createWhiteImage( newRenderImage.getWidth(), newRenderImage.getHeight() ) );
                }

                if( newRenderImage == null ) {
                    newRenderImage = new ImageFactory.PageImage( origRenderImage.getWidth(), origRenderImage.getHeight(), createWhiteImage( origRenderImage.getWidth(), origRenderImage.getHeight() ) );
                }

                writeOriginalPage( pageNumber, origRenderImage.getWidth(), origRenderImage.getHeight(), origRenderImage.getImage(), true );
                writeOriginalPage( pageNumber, newRenderImage.getWidth(), newRenderImage.getHeight(), newRenderImage.getImage(), false );
            }

            if( differences != null && differences.size() > 0 ) {
                // Pages without differences get only their original images, never a difference
                // image.
                drawDifferences( differences, pageNumber, origRenderImage, newRenderImage, result.getPageOffsets() );
            }
        }
    }

    /**
     * Create a new buffered image with a white background
     *
     * @param width  The image width
     * @param height The image height
     * @return The new white image
     */
    private BufferedImage createWhiteImage( int width, int height ) {
        BufferedImage whiteImage = new RefImage( width, height, BufferedImage.TYPE_INT_ARGB );
        Graphics whiteGraphics = whiteImage.getGraphics();
        whiteGraphics.setColor( Color.WHITE );
        whiteGraphics.fillRect( 0, 0, width, height );
        return whiteImage;
    }

    /**
     * Draws the fundamental image parts. The creation of the original and new image, a separating line between the images and the detected differences.
     *
     * @param differences       The comparison results to draw
     * @param pageNumber        The page number for a unique image name
     * @param origRenderImage   The left image
     * @param newRenderImage    The right image
     * @param pageOffsets       The offsets of the original and the new page
     */
    private void drawDifferences( List<IDifference> differences, int pageNumber, ImageFactory.PageImage origRenderImage, ImageFactory.PageImage newRenderImage, Point[] pageOffsets ) {
        /*
         * create the layout of the overall image first an determine the base size
         */
        Point firstPageOffset = new Point( 0, 0 );
        Point secondPageOffset = new Point( 0, 0 );
        if( pageOffsets != null ) {
            if( pageOffsets.length >= 1 && pageOffsets[0] != null ) {
                firstPageOffset = pageOffsets[0];
            }
            if( pageOffsets.length >= 2 && pageOffsets[1] != null ) {
                secondPageOffset = pageOffsets[1];
            }
        }
        Point[] translates = new Point[] { firstPageOffset, secondPageOffset };

        // A missing page becomes a placeholder with a null image that has the other page's size.
        // This keeps the layout widths valid, while drawPageImage skips it and XOR is turned off.
        if( newRenderImage == null ) {
            newRenderImage = new ImageFactory.PageImage( origRenderImage.getWidth(), origRenderImage.getHeight(), null );
        }

        if( origRenderImage == null ) {
            origRenderImage = new ImageFactory.PageImage( newRenderImage.getWidth(), newRenderImage.getHeight(), null );
        }

        // The left page occupies x from 0 to its width, so this is where the next panel starts:
        // either the XOR panel or the right page.
        int originXorImage = ( imageConfig.drawLeft ? origRenderImage.getWidth() : 0 );

        int xPos = originXorImage;
        // As an example, both sides at 600 px wide give a width of 1200; with XOR on and a union
        // width of 620, the right page moves to x=1220 and the width becomes 1820.
        int width = ( imageConfig.drawLeft ? origRenderImage.getWidth() : 0 ) + ( imageConfig.drawRight ? newRenderImage.getWidth() : 0 );
        int height = Math.max( newRenderImage.getHeight(), origRenderImage.getHeight() );

        boolean pagesAvailable = origRenderImage.getImage() != null && newRenderImage.getImage() != null;
        // XOR needs real pixels from both pages, so a placeholder page disables it.
        boolean useXorImage = xorImages && pagesAvailable;
        if( useXorImage ) {
            Rectangle xorRect = computeUnionRect( origRenderImage, newRenderImage, translates );

            xPos += xorRect.width;
            width += xorRect.width;
            height = Math.max( height, xorRect.height );
        }

        BufferedImage diffImage = new BufferedImage( width, height, BufferedImage.TYPE_4BYTE_ABGR );
        Graphics2D graphics = (Graphics2D) diffImage.getGraphics();
        /*
         * now draw the images
         */
        if( imageConfig.drawLeft ) {
            drawPageImage( graphics, origRenderImage, 0, true );
        }
        if( imageConfig.drawRight ) {
            drawPageImage( graphics, newRenderImage, xPos, true );
        }
        if( useXorImage ) {
            drawXorImage( origRenderImage, newRenderImage, translates, diffImage );
        }

        // Draw the differences
        // separate images
        if( useXorImage ) {
            graphics.setColor( Color.BLACK );
            graphics.drawLine( xPos, 0, xPos, height );
        }
        // draw a line between the images, but also if only one image is available
        graphics.setColor( Color.BLACK );
        // The separator is drawn even if only one side is configured; with only the right side it
        // lies at x=0.
        graphics.drawLine( originXorImage, 0, originXorImage, height );
        long diffcount = 0;
        if( imageConfig.drawLeft || imageConfig.drawRight ) {
            for( IDifference difference : differences ) {
                Rectangle currentDifferenceRect = difference.getDifferenceRect();
                if( currentDifferenceRect == null ) {
                    // differences without an area are not drawn
                    continue;
                }
                // getBounds returns a copy, so the offset adjustments below do not change the
                // rectangle stored in the difference.
                Rectangle differenceRect = currentDifferenceRect.getBounds();
                // draw the difference in both images
                if( imageConfig.drawLeft && difference.getDocumentTarget().isDrawLeft() ) {
                    drawDifferenceRect( differenceRect.x, differenceRect.y, differenceRect.width, differenceRect.height, difference.getDocumentTarget().isDrawRight(), difference.getDifferenceType(), graphics );

                }

                // The shifted rectangle belongs to the new page's own coordinates, so only the new
                // page offset is added. Other rectangles are in original-page coordinates and are
                // moved by the difference between the two offsets.
                if( difference instanceof ShiftedDifference ) {
                    // the shifted rectangle only needs the offset of the new page
                    differenceRect = ( (ShiftedDifference) difference ).getShiftedRect();
                    differenceRect.x += secondPageOffset.x;
                    differenceRect.y += secondPageOffset.y;
                } else {
                    /*
                     * move the rectangle from the original page's offset to the new page's offset
                     */
                    differenceRect.x += secondPageOffset.x - firstPageOffset.x;
                    differenceRect.y += secondPageOffset.y - firstPageOffset.y;
                }

                if( imageConfig.drawRight && difference.getDocumentTarget().isDrawRight() ) {
                    // drawDifferenceRect multiplies everything by imageScale, so the panel start
                    // is first converted back into page units. For example, xPos 600 at scale 0.5
                    // adds 1200, which after scaling lands at 600 again.
                    drawDifferenceRect( differenceRect.x + (int) Math.round( xPos / imageScale ), differenceRect.y, differenceRect.width, differenceRect.height, !difference.getDocumentTarget().isDrawLeft(), difference.getDifferenceType(), graphics );
                }
                diffcount++;
            }
        }
        logger.debug( Messages.getMsg( "diffimage.debug.creatingdiffimage", Long.valueOf( diffcount ), reportResult.getName() ) );
        // Any failure while exporting is only traced, so one failing page does not stop the
        // rendering of the following pages.
        try {
            OutputStream target = diffImageWriter.getStreamForDifferencesPage( pageNumber );
            ImageIO.write( diffImage, "png", target );
            target.close();
        } catch( Throwable e ) {
            logger.trace( Messages.getMsg( "diffimage.error.exceptionexport" ), e );
        }
    }

    /**
     * Draws the images as XOR so that the differences can be seen in this way.
     *
     * @param origRenderImage   The left image
     * @param newRenderImage    The right image
     * @param translates        To move the images
     * @param diffImage         The target image
     */
    private void drawXorImage( ImageFactory.PageImage origRenderImage, ImageFactory.PageImage newRenderImage, Point[] translates, BufferedImage diffImage ) {
        Rectangle xorRect = computeUnionRect( origRenderImage, newRenderImage, translates );
        // A positive value means the original page lies further right or down than the new page.
        // The page that lies less far is drawn shifted by the difference so that both line up
        // inside the XOR panel.
        int firstPageOffsetY = translates[0].y - translates[1].y;
        int firstPageOffsetX = translates[0].x - translates[1].x;

        int originXorImage = ( imageConfig.drawLeft ? origRenderImage.getWidth() : 0 );

        int shiftLeftX = firstPageOffsetX < 0 ? -firstPageOffsetX : 0;

        diffImage.getGraphics().drawImage( origRenderImage.getImage(), originXorImage + shiftLeftX, firstPageOffsetY < 0 ? -firstPageOffsetY : 0, null );

        shiftLeftX = firstPageOffsetX > 0 ? firstPageOffsetX : 0;
        diffImage.getGraphics().drawImage( newRenderImage.getImage(), originXorImage + shiftLeftX, firstPageOffsetY > 0 ? firstPageOffsetY : 0, null );

        /*
         * the images will not have the same size, so we determine the common intersection
         * of both moved images and combine the overlapping pixels of both pictures.
         */
        Rectangle inter = computeIntersectionRect( origRenderImage, newRenderImage, translates );
        int[] orgBgr = new int[4];
        int[] newBgr = new int[4];
        // Only pixels inside the overlapping area of both pages are combined. Outside it, the
        // plain drawn page stays visible.
        for( int y = 0; y < inter.height; y++ ) {
            for( int x = 0; x < inter.width; x++ ) {
                int xionorg = x + ( firstPageOffsetX > 0 ? Math.abs( firstPageOffsetX ) : 0 );
                int yionorg = y + ( firstPageOffsetY > 0 ? Math.abs( firstPageOffsetY ) : 0 );
                int xionnew = x + ( firstPageOffsetX < 0 ? Math.abs( firstPageOffsetX ) : 0 );
                int yionnew = y + ( firstPageOffsetY < 0 ? Math.abs( firstPageOffsetY ) : 0 );
                origRenderImage.getImage().getRaster().getPixel( xionorg, yionorg, orgBgr );
                newRenderImage.getImage().getRaster().getPixel( xionnew, yionnew, newBgr );
                // Because "-" binds tighter than "^", this computes (255 - org) ^ new. Equal
                // values give 255 (white): 0 and 0 give 255, and 255 and 255 give 0 ^ 255 = 255.
                // Opposite values give dark: org 0 with new 255 gives 255 ^ 255 = 0. Only the
                // first three bands are inverted this way, and the last band is set to 255.
                newBgr[0] = 255 - orgBgr[0] ^ newBgr[0];
                newBgr[1] = 255 - orgBgr[1] ^ newBgr[1];
                newBgr[2] = 255 - orgBgr[2] ^ newBgr[2];
                newBgr[3] = 255;
                // The pixel is placed relative to the union rectangle, so a negative union origin,
                // caused by the offsets, still maps to coordinates inside the XOR panel.
                Point absPage = new Point( x + originXorImage + inter.x - xorRect.x, y + inter.y - xorRect.y );
                diffImage.getRaster().setPixel( absPage.x, absPage.y, newBgr );
            }
        }
    }

    /**
     * Compute from both images the union rectangle with point translation
     *
     * @param origRenderImage   The left image
     * @param newRenderImage    The right image
     * @param translates        To move the images over each other
     * @return                  The union rectangle
     */
    private Rectangle computeUnionRect( ImageFactory.PageImage origRenderImage, ImageFactory.PageImage newRenderImage, Point[] translates ) {
        Rectangle ret = new Rectangle( origRenderImage.getWidth(), origRenderImage.getHeight() );
        Rectangle newp = new Rectangle( newRenderImage.getWidth(), newRenderImage.getHeight() );
        // The offsets are subtracted, so each page is moved back by its own offset into a shared
        // coordinate space.
        ret.translate( -translates[0].x, -translates[0].y );
        newp.translate( -translates[1].x, -translates[1].y );
        return ret.union( newp );
    }

    /**
     * Compute from both images the common intersection rectangle with point translation
     *
     * @param origRenderImage   The left image
     * @param newRenderImage    The right image
     * @param translates        To move the images over each other
     * @return                  The common rectangle
     */
    private Rectangle computeIntersectionRect( ImageFactory.PageImage origRenderImage, ImageFactory.PageImage newRenderImage, Point[] translates ) {
        Rectangle ret = new Rectangle( origRenderImage.getWidth(), origRenderImage.getHeight() );
        Rectangle newp = new Rectangle( newRenderImage.getWidth(), newRenderImage.getHeight() );
        ret.translate( -translates[0].x, -translates[0].y );
        newp.translate( -translates[1].x, -translates[1].y );
        return ret.intersection( newp );
    }

    /**
     * Draws the whole image to the diff image
     *
     * @param graphics          The target
     * @param pageImage         The source to draw to the target graphic buffer
     * @param originXorImage    The left point x
     * @param backLighten       Set a transparent white layer to lighten the background
     */
    private void drawPageImage( Graphics2D graphics, ImageFactory.PageImage pageImage, int originXorImage, boolean backLighten ) {
        if( pageImage.getImage() != null ) {
            graphics.drawImage( pageImage.getImage(), originXorImage, 0, null );
            if( backLighten ) {
                // An alpha of 63, about a quarter, pales the page so that the difference
                // rectangles drawn on top stand out.
                Color lightOverlay = new Color( 255, 255, 255, 63 );
                graphics.setColor( lightOverlay );
                graphics.fillRect( originXorImage, 0, pageImage.getWidth(), pageImage.getHeight() );
            }
        }
    }

    /**
     * Color and draw the detected differences to the image
     *
     * @param x                 The left image posiion x
     * @param y                 The left image posiion y
     * @param width             The image width
     * @param height            The image height
     * @param pageTarget        Whether the difference is drawn in the other image too
     * @param differenceType    Type including Missing and Modified type
     * @param graphics          The in which to draw the results
     */
    private void drawDifferenceRect( int x, int y, int width, int height, boolean pageTarget, int differenceType, Graphics2D graphics ) {
        // For types 1 and 2 the colour depends on whether the difference is also drawn on the
        // other page. An unknown type keeps whatever colour was set before.
        switch( differenceType ) {
            case 0:
                graphics.setColor( Color.RED );
                break;
            case 1:
                graphics.setColor( pageTarget ? Color.RED : Color.ORANGE.darker() );
                break;
            case 2:
                graphics.setColor( pageTarget ? Color.ORANGE.darker() : Color.RED );
                break;
            case 3:
                graphics.setColor( Color.ORANGE );
                break;
            case 4:
                graphics.setColor( new Color( 154, 205, 50 ) );
        }
        // The difference rectangles are in page units, while the images are rendered at
        // imageScale, so the coordinates are scaled here. Rounding each value separately can shift
        // the edges by one pixel.
        if( imageScale != 1.0 ) {
            x = (int) Math.round( x * imageScale );
            y = (int) Math.round( y * imageScale );
            width = (int) Math.round( width * imageScale );
            height = (int) Math.round( height * imageScale );
        }
        graphics.drawRect( x, y, width, height );
    }

    private void writeOriginalPage( int pageNumber, int width, int height, Image image, boolean isOriginalPage ) {
        // The page is copied into a fresh ABGR image before encoding, so that every page is
        // written in the same pixel format.
        BufferedImage renderImage = new BufferedImage( width, height, BufferedImage.TYPE_4BYTE_ABGR );
        renderImage.getGraphics().drawImage( image, 0, 0, null );

        try {
            OutputStream target = diffImageWriter.getStreamForOriginalPage( pageNumber, isOriginalPage );
            ImageIO.write( renderImage, "png", target );
            target.close();
        } catch( Throwable e ) {
            logger.trace( Messages.getMsg( "diffimage.error.exceptionexport" ), e );
        }
    }

    /**
     * REturn the current configuration to create different images for the comparison result.
     *
     * @param configuration PDFC server configuration
     * @return              The image configuration enumeration
     */
    public static IMAGE_CONFIG getConfigSetting( IConfiguration configuration ) {
        Object value = configuration.getObject( PDFCProperty.CREATE_DIFFIMAGES );
        if( value == null ) {
            return IMAGE_CONFIG.disabled;
        } else {
            // The comparison trims and ignores case, so " TRUE " selects bothFiles. Any unknown
            // value, including "false", disables the images.
            String stringValue = value.toString().trim().toLowerCase();
            if( stringValue.equals( IMAGE_CONFIG.originalFile.getConfigKey() ) ) {
                return IMAGE_CONFIG.originalFile;
            } else if( stringValue.equals( IMAGE_CONFIG.newFile.getConfigKey() ) ) {
                return IMAGE_CONFIG.newFile;
            } else if( stringValue.equals( IMAGE_CONFIG.bothFiles.getConfigKey() ) ) {
                return IMAGE_CONFIG.bothFiles;
            } else {
                return IMAGE_CONFIG.disabled;
            }
        }
    }
}
