package com.inet.pdfc.presenter;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.DiffConstants;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.PdfcImageIO;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.SuppressFBWarnings;

/**
 * Creates an image that combines both original pages and the list of found modifications surrounded by boxes with the
 * right color.
 */
@PublicApi
@SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "No files are being read" )
public class DifferencesImagePresenter extends BasePresenter {

    /**
     * Flag, do write in this called first document
     */
    private Boolean createDiffImagesFirst = null;

    /**
     * Flag, do write in this called second document
     */
    private Boolean createDiffImagesSecond = null;

    /**
     * Flag, do create a image with with XOR marking the differents
     */
    private Boolean createXorImages = null;

    /**
     * Flag, do create image of original PDFs
     */
    private Boolean createOrigImages = null;

    /**
     * The scale factor for the page images and the rendering of the differences. If this is not set the default factor 1
     * will be used. The internally used factor will be at least 0.01 or the value defined in
     * {@link Settings#IMAGE_SCALE_FACTOR}, if that is set.
     */
    private Double imageScale = null;

    /**
     * the target folder
     */
    private File outputFolder;

    /**
     * the sub folder of the current files
     */
    private File fileFolder;

    /**
     * @param rootFolder the folder in under which the image data will be added
     */
    public DifferencesImagePresenter( File rootFolder ) {
        this.outputFolder = rootFolder;
    }

    /**
     * Default constructor. The output folder is "differences".
     */
    public DifferencesImagePresenter() {
        this.outputFolder = new File( "differences" );
    }

    /**
     * @return a key for PDF/C identification like: "Presenter_Image"
     * @see com.inet.pdfc.presenter.BasePresenter#getExtensionName()
     */
    @Override
    public String getExtensionName() {
        return "Presenter_Image";
    }

    /**
     * @param spawnWithParent use for listeners settings of the parent
     * @return created presenter copy
     * @see com.inet.pdfc.presenter.BasePresenter#spawn(boolean)
     */
    @Override
    public BasePresenter spawn( boolean spawnWithParent ) {
        DifferencesImagePresenter newPresenter = (DifferencesImagePresenter)super.spawn( spawnWithParent );
        newPresenter.outputFolder = outputFolder;
        newPresenter.createDiffImagesFirst = createDiffImagesFirst;
        newPresenter.createDiffImagesSecond = createDiffImagesSecond;
        newPresenter.createOrigImages = createOrigImages;
        newPresenter.createXorImages = createXorImages;
        newPresenter.imageScale = imageScale;
        return newPresenter;
    }

    /**
     * Return true, if the first image should be written.
     * 
     * @return if this image should written
     */
    private boolean shouldCreateDiffImagesFirst() {
        // An explicit value overrides the setting. Because the field is non-null here, this is the
        // same as its boolean value.
        if( createDiffImagesFirst == null ) {
            return this.getModel().getSettings().isEnabled( Settings.EXPORT.CREATE_DIFFIMAGES_FIRST );
        } else {
            return !Boolean.FALSE.equals( createDiffImagesFirst );
        }
    }

    /**
     * Return true, if the second image should be written.
     * 
     * @return if this image should written
     */
    private boolean shouldCreateDiffImagesSecond() {
        if( createDiffImagesSecond == null ) {
            return this.getModel().getSettings().isEnabled( Settings.EXPORT.CREATE_DIFFIMAGES_SECOND );
        } else {
            return !Boolean.FALSE.equals( createDiffImagesSecond );
        }
    }

    /**
     * Return true, if the xor image should be written.
     * 
     * @return if this image should written
     */
    private boolean shouldCreateXorImages() {
        // Null means fall back to the model settings; otherwise only an explicit TRUE enables the
        // image.
        if( createXorImages == null ) {
            return this.getModel().getSettings().isEnabled( Settings.EXPORT.CREATE_XORIMAGES );
        } else {
            return Boolean.TRUE.equals( createXorImages );
        }
    }

    /**
     * Return true, if the orig image should be written.
     * 
     * @return if this image should written
     */
    private boolean shouldCreateOrigImages() {
        if( createOrigImages == null ) {
            return this.getModel().getSettings().isEnabled( Settings.EXPORT.CREATE_ORIGIMAGES );
        } else {
            return Boolean.TRUE.equals( createOrigImages );
        }
    }

    /**
     * Set a default scale factor for the PDFs and the finding rectangles drawn into them.<br>
     * The scale factor can also be set by the setting {@link Settings#IMAGE_SCALE_FACTOR}, which has a higher priority
     * than this call.
     * 
     * @param scale the scale for vector based images
     * @throws IllegalArgumentException if the value is <= 0
     */
    public void setImageScaleFactor( double scale ) {
        // Zero and negative values are rejected. Positive values below 0.01 are still clamped up
        // by getScale.
        if( scale <= 0 ) {
            throw new IllegalArgumentException( "An image scale factor or " + scale + " is not allowed. The value has to be > 0" );
        }
        imageScale = scale;
    }

    /**
     * @return the final factor to use for the image generation.
     */
    private double getScale() {
        if( getModel() != null ) {
            // A scale in the settings overrides the value from setImageScaleFactor and is not
            // clamped. It must be a Double or the cast fails.
            Object scale = this.getModel().getSettings().getSetting( Settings.IMAGE_SCALE_FACTOR.name() );
            if( scale != null ) {
                return (Double)scale;
            }
        }
        // Defaults to 1. For example, 0.001 becomes 0.01.
        return Math.max( imageScale != null ? imageScale : 1, 0.01f );
    }

    //Javadoc inherited
    @Override
    public void onInit() throws Exception {
        // If no image kind is requested, no folder is prepared at all.
        if( !shouldCreateDiffImagesFirst() && !shouldCreateDiffImagesSecond() && !shouldCreateXorImages() && !shouldCreateOrigImages() ) {
            return;
        }
        String fileName = getModel().getComparisonParameters().getFirstFile().getName();
        Set<String> extensions = DocumentReader.getInstance().getSupportedFileExtensions();
        int extIndex = fileName.lastIndexOf( '.' );
        // The extension is removed only if it is a supported document extension and the dot is
        // neither first nor last. For example, "a.pdf" gives "a", while ".pdf" and "a." stay
        // unchanged.
        if( extIndex > 0 && extIndex < (fileName.length() - 1) && extensions.contains( fileName.substring( extIndex + 1 ).toLowerCase() ) ) {
            fileName = fileName.substring( 0, extIndex );
        }

        fileFolder = new File( this.outputFolder, fileName );
        if( !fileFolder.exists() ) {
            // The check for isDirectory covers a folder created at the same time. Otherwise the
            // failure to create it is an error.
            if( !fileFolder.mkdirs() && !fileFolder.isDirectory() ) {
                throw new IOException( Msg.getMsg( "diffimage.error.createtargetdir", fileFolder.getAbsolutePath() ) );
            }
            // Creating and then deleting the folder only checks that it can be created. The write
            // methods create it again when the first image is written.
            fileFolder.delete();
        }
    }

    //Javadoc inherited
    @Override
    public void onComparisonDone() throws Exception {
        LOGGER.info( Msg.getMsg( "Export.imageTarget", outputFolder.getAbsoluteFile() ) );
        if( !shouldCreateDiffImagesFirst() && !shouldCreateDiffImagesSecond() && !shouldCreateXorImages() && !shouldCreateOrigImages() ) {
            return;
        }
        // Images are only produced when both documents have at least one page.
        if( getModel().getPageCount( true ) > 0 && getModel().getPageCount( false ) > 0 ) {
            createAllImages();
        }
    }

    /**
     * Group the found modifications by the pages on both documents they affect.
     * 
     * @return the map which maps the document page index to the list of affecting modifications on either of the
     *         documents.
     */
    private Map<Integer, List<Modification>> groupModificationsByPage() {
        Map<Integer, List<Modification>> modificationsByPage = new HashMap<Integer, List<Modification>>();
        for( DiffGroup diff : getModel().getDifferences( false ) ) {
            // Sync groups hold unchanged content and are never outlined.
            if( diff.getType() == DiffGroup.GroupType.Sync ) {
                continue;
            }
            List<Modification> modifications = diff.getModifications();
            if( modifications == null ) {
                continue;
            }
            for( Modification mod : modifications ) {
                addModificationToPages( modificationsByPage, mod );
            }
        }
        return modificationsByPage;
    }

    /**
     * Adds the given Modification {@code mod} to the list of Modifications that should be drawn onto the given page of
     * the original or new document.
     * 
     * @param modificationsByPage map of Modifications, grouped by page
     * @param mod the modification
     */
    private void addModificationToPages( Map<Integer, List<Modification>> modificationsByPage, Modification mod ) {
        List<PagedElement> origElements = mod.getAffectedElements( true );
        List<PagedElement> newElements = mod.getAffectedElements( false );
        // check to catch invalid states
        if( origElements.size() == 0 && newElements.size() == 0 ) {
            // return nothing should be drawn for an invalid modification
            return;
        }
        if( newElements.size() == 0 ) {
            // add/remove only potentially spanning pages on the left
            int origFirstPage = origElements.get( 0 ).getPageIndex();
            int origLastPage = origElements.get( origElements.size() - 1 ).getPageIndex();
            for( int page = origFirstPage; page <= origLastPage; page++ ) {
                getOrCreateModificationList( modificationsByPage, page ).add( mod );
            }
        } else if( origElements.size() == 0 ) {
            // add/remove only potentially spanning pages on the right
            int newFirstPage = newElements.get( 0 ).getPageIndex();
            int newLastPage = newElements.get( newElements.size() - 1 ).getPageIndex();
            for( int page = newFirstPage; page <= newLastPage; page++ ) {
                getOrCreateModificationList( modificationsByPage, page ).add( mod );
            }
        } else {
            int origFirstPage = origElements.get( 0 ).getPageIndex();
            int origLastPage = origElements.get( origElements.size() - 1 ).getPageIndex();
            int newFirstPage = newElements.get( 0 ).getPageIndex();
            int newLastPage = newElements.get( newElements.size() - 1 ).getPageIndex();

            // Ranges that do not overlap are added separately, so the pages between them are
            // skipped. For example, orig 1-2 and new 5-6 add 1, 2, 5 and 6.
            if( (origLastPage < newFirstPage) || (newLastPage < origFirstPage) ) {
                // spanning modifications can be split into simple modifications
                for( int page = origFirstPage; page <= origLastPage; page++ ) {
                    getOrCreateModificationList( modificationsByPage, page ).add( mod );
                }
                for( int page = newFirstPage; page <= newLastPage; page++ ) {
                    getOrCreateModificationList( modificationsByPage, page ).add( mod );
                }
            } else {
                // the page ranges overlap, so every page from the first to the last affected one is marked
                int firstAffected = Math.min( origFirstPage, newFirstPage );
                int lastAffected = Math.max( origLastPage, newLastPage );
                for( int page = firstAffected; page <= lastAffected; page++ ) {
                    getOrCreateModificationList( modificationsByPage, page ).add( mod );
                }
            }
        }
    }

    /**
     * Get or create the modification list for the page {@code pageIndex}.
     * 
     * @param map the map, which receives the created list
     * @param pageIndex the page index of interest
     * @return a list of modification for the given page
     */
    private List<Modification> getOrCreateModificationList( Map<Integer, List<Modification>> map, int pageIndex ) {
        List<Modification> list = map.get( pageIndex );
        if( list == null ) {
            list = new ArrayList<Modification>();
            map.put( pageIndex, list );
        }
        return list;
    }

    /**
     * Create the page images and the differences images for all pages of both documents.
     */
    private void createAllImages() {
        Map<Integer, List<Modification>> modificationsByPage = groupModificationsByPage();
        // Loops to the longer document; a page index missing on one side yields a null image
        // there.
        int noImages = Math.max( getModel().getPageCount( true ), getModel().getPageCount( false ) );
        for( int page = 0; page < noImages; page++ ) {
            // Both sides are rendered even when no diff image is requested, because the diff image
            // needs their sizes.
            DifferencesImagePresenter.PageImage origImage = loadPageImage( page, true, getScale() );
            DifferencesImagePresenter.PageImage newImage = loadPageImage( page, false, getScale() );
            if( origImage == null && newImage == null ) {
                continue;
            }
            if( shouldCreateOrigImages() ) {
                if( origImage != null ) {
                    writeScaledPageImage( page, origImage.getWidth(), origImage.getHeight(), origImage.getImage(), true );
                }
                if( newImage != null ) {
                    writeScaledPageImage( page, newImage.getWidth(), newImage.getHeight(), newImage.getImage(), false );
                }
            }
            List<Modification> pageModifications = modificationsByPage.get( page );
            if( pageModifications != null && pageModifications.size() > 0 ) {
                createDiffImage( pageModifications, page, origImage, newImage );
            }
        }
    }

    /**
     * Load a single page from the document in the parameter
     * 
     * @param pageNo the page number in the File
     * @param isFirst if the first or second document should be read
     * @param scale the scale of the output image. 1 is 72 points per inch, which creates very small images for a A4
     *            document.
     * @return a PageImage that includes the image and size data
     */
    private DifferencesImagePresenter.PageImage loadPageImage( int pageNo, boolean isFirst, double scale ) {
        ResultPage resultPage = getModel().getPage( pageNo, isFirst );
        if( resultPage == null ) {
            return null;
        }
        final BufferedImage image = resultPage.getPageImage( scale );
        if( image == null ) {
            return null;
        }
        return new DifferencesImagePresenter.PageImage( image.getWidth(), image.getHeight(), image );
    }

    /**
     * Render for the First and Second Image the found differents.
     * 
     * @param pageModifications the modifications on this page
     * @param pageNo The page number of the single documents
     * @param origImage the original image
     * @param compImage the changed image
     */
    private void createDiffImage( List<Modification> pageModifications, int pageNo, DifferencesImagePresenter.PageImage origImage,
                                  DifferencesImagePresenter.PageImage compImage ) {
        // A missing page is replaced by a blank placeholder with the other side's size. Both
        // images being null is excluded by createAllImages.
        if( compImage == null ) {
            // still create a empty region for the missing page
            compImage = new DifferencesImagePresenter.PageImage( origImage.getWidth(), origImage.getHeight(), null );
        }
        if( origImage == null ) {
            // still create a empty region for the missing page
            origImage = new DifferencesImagePresenter.PageImage( compImage.getWidth(), compImage.getHeight(), null );
        }

        // Widths are 0 for sides that are not drawn, so the layout reads first | xor | second.
        final int witdthFirstImage = shouldCreateDiffImagesFirst() ? origImage.getWidth() : 0;
        // left edge of the second image, behind the first and the optional XOR image
        int secondImageOffset = witdthFirstImage;
        final int witdthSecondImage = shouldCreateDiffImagesSecond() ? compImage.getWidth() : 0;

        final int heightImage = Math.max( compImage.getHeight(), origImage.getHeight() );

        // XOR needs real pixels on both sides, so it is skipped when one page is a placeholder.
        boolean createXorImage = shouldCreateXorImages() && origImage.getImage() != null && compImage.getImage() != null;
        if( !shouldCreateDiffImagesFirst() && !shouldCreateDiffImagesSecond() && !createXorImage ) {
            return;
        }
        int combinedWidth = witdthFirstImage + witdthSecondImage;
        int combinedHeight = heightImage;
        if( createXorImage ) {
            final Rectangle xorImageBounds = unionBounds( origImage, compImage );
            // The second image shifts right by the XOR width. For example, widths 600, 620 and 600
            // give offsets 0, 600 and 1220, and a total width of 1820.
            secondImageOffset += xorImageBounds.width;
            combinedWidth += xorImageBounds.width;
            combinedHeight = Math.max( combinedHeight, xorImageBounds.height );
        }

        final BufferedImage finalImage = new BufferedImage( combinedWidth, combinedHeight, BufferedImage.TYPE_4BYTE_ABGR );
        Graphics2D graphics = (Graphics2D)finalImage.getGraphics();
        boolean classicImageWritten = false;
        if( shouldCreateDiffImagesFirst() ) {
            classicImageWritten |= drawPageImage( graphics, origImage, 0, true );
        }
        if( shouldCreateDiffImagesSecond() ) {
            classicImageWritten |= drawPageImage( graphics, compImage, secondImageOffset, true );
        }
        if( createXorImage ) {
            drawXorImage( origImage, compImage, finalImage );
            graphics.setColor( Color.BLACK );
            // Separator at the left edge of the second image, after the XOR block.
            graphics.drawLine( secondImageOffset, 0, secondImageOffset, combinedHeight );
            classicImageWritten = true;
        }
        if( shouldCreateDiffImagesSecond() ) {
            graphics.setColor( Color.BLACK );
            // Separator between the first image and the next block.
            graphics.drawLine( witdthFirstImage, 0, witdthFirstImage, combinedHeight );
        }

        long diffCount = 0;
        if( shouldCreateDiffImagesFirst() ) {
            diffCount += drawModifications( pageModifications, pageNo, graphics, true, 0 );
        }

        if( shouldCreateDiffImagesSecond() ) {
            // offset of the second image in unscaled coordinates, since the outlines are scaled when drawn
            int correctWidth = (int)Math.round( (double)secondImageOffset / getScale() );
            diffCount += drawModifications( pageModifications, pageNo, graphics, false, correctWidth );
        }

        // A page is skipped only if neither a page image nor any counted difference was drawn.
        if( !classicImageWritten && diffCount == 0 ) {
            return;
        }
        LOGGER.debug( Msg.getMsg( "diffimage.debug.creatingdiffimage", diffCount, getModel().getComparisonParameters().getFirstFile().getName() ) );

        writeDifferencesImage( pageNo, finalImage );
    }

    protected void writeDifferencesImage( int pageNo, BufferedImage targetImg ) {
        try {
            if( !fileFolder.exists() && !fileFolder.mkdirs() ) {
                LOGGER.error( PdfcException.create( PdfcErrorCode.cannotCreateFileOrFolder, fileFolder.getAbsolutePath() ) );
                return;
            }
            final File diffImageFile = new File( fileFolder, "page_" + (pageNo + 1) + ".png" );
            // The DPI is written as 72 times the scale, for example 144 at scale 2. The file name
            // is 1-based.
            PdfcImageIO.writeImage( targetImg, (int)Math.round( 72f * getScale() ), "png", diffImageFile );
        } catch( Throwable t ) {
            LOGGER.debug( Msg.getMsg( "diffimage.error.exceptionexport" ) );
            LOGGER.debug( t );
        }
    }

    /**
     * Draw the modifications as rectangles with the correct color and into the image
     * 
     * @param mods the Modification of the documents
     * @param pageNo the number of the page of interest in the pdf
     * @param graphics the graphics to draw into
     * @param left is the original or first PDF
     * @param moveElements the horizontal offset by which the outlines are moved to the right
     * @return the number of relevant found modifications
     */
    private long drawModifications( List<Modification> mods, int pageNo, Graphics2D graphics, boolean left, int moveElements ) {
        long found = 0;
        for( Modification modification : mods ) {
            // Elements are expected in page order: elements on earlier pages are skipped, and the
            // loop stops at the first later page.
            List<PagedElement> elements = modification.getAffectedElements( left );
            Rectangle bounds = null;

            for( PagedElement element : elements ) {
                if( element.getPageIndex() == pageNo ) {
                    // only draw if in the range of the current page
                    Rectangle elementBounds;
                    // A whole-page element uses the page size of the same side.
                    if( element.getType() == ElementType.Page ) {
                        final ResultPage page = getModel().getPage( pageNo, left );
                        elementBounds = new Rectangle( page.getWidth(), page.getHeight() );
                    } else {
                        elementBounds = LocationUtils.getBounds( element );
                    }
                    if( bounds == null ) {
                        bounds = elementBounds;
                        continue;
                    }

                    // Elements with the same bottom edge are merged into one outline. Otherwise
                    // the box collected so far is drawn and a new one starts.
                    if( bounds.y + bounds.height == elementBounds.y + elementBounds.height ) {
                        // elements connect
                        bounds = bounds.union( elementBounds );
                        continue;
                    }

                    bounds.translate( moveElements, 0 );
                    drawOutline( bounds, modification.getModificationType(), graphics, false );
                    // draw the previous ones and set the new bounds
                    bounds = elementBounds;
                    continue;
                }
                if( element.getPageIndex() > pageNo ) {
                    break;
                }
            }
            if( bounds != null ) {
                bounds.translate( moveElements, 0 );
                drawOutline( bounds, modification.getModificationType(), graphics, false );

                // On the left side only added or removed groups count; every outline drawn on the
                // right side counts.
                if( modification.getSourceType() == DiffGroup.GroupType.AddedOrRemoved || !left ) {
                    found++;
                }
            }
        }

        return found;
    }

    /**
     * Render a XOR overlap image of the original and the compared page into the final image, next to the first image if
     * that is drawn.
     *
     * @param origImage the original page image
     * @param compImage the compared page image
     * @param finalImage the image to draw into
     */
    private void drawXorImage( DifferencesImagePresenter.PageImage origImage, DifferencesImagePresenter.PageImage compImage, BufferedImage finalImage ) {
        Rectangle unionBounds = unionBounds( origImage, compImage );
        // calculate the offset due to the left image which is always drawn first and does not change in size
        int leftOffset = shouldCreateDiffImagesFirst() ? origImage.getWidth() : 0;

        // Draw without XOR firs
        finalImage.getGraphics().drawImage( origImage.getImage(), leftOffset, 0, null );
        finalImage.getGraphics().drawImage( compImage.getImage(), leftOffset, 0, null );

        Rectangle intersection = intersectionBounds( origImage, compImage );
        int[] rgbOrig = new int[4];
        int[] rgbComp = new int[4];

        // Draw the differences between both with XOR
        for( int y = 0; y < intersection.height; y++ ) {
            for( int x = 0; x < intersection.width; x++ ) {

                origImage.getImage().getRaster().getPixel( x, y, rgbOrig );
                compImage.getImage().getRaster().getPixel( x, y, rgbComp );

                // Each channel is the inverted original XOR the compared value. Identical pixels
                // give 255 (white); for example, 10 and 10 give 245 ^ 10 = 255. Alpha is forced to
                // opaque.
                rgbComp[0] = (255 - rgbOrig[0]) ^ rgbComp[0];
                rgbComp[1] = (255 - rgbOrig[1]) ^ rgbComp[1];
                rgbComp[2] = (255 - rgbOrig[2]) ^ rgbComp[2];
                rgbComp[3] = 255;

                // Both bounds start at 0,0, so the union and intersection offsets are 0 and only
                // leftOffset moves the pixel.
                int xTargetImage = x + leftOffset + intersection.x - unionBounds.x;
                int yTargetImage = y + intersection.y - unionBounds.y;
                finalImage.getRaster().setPixel( xTargetImage, yTargetImage, rgbComp );
            }
        }
    }

    /**
     * @param origImage the first PageImage
     * @param compImage the second PageImage
     * @return the union of the bounds of both images.
     */
    private Rectangle unionBounds( DifferencesImagePresenter.PageImage origImage, DifferencesImagePresenter.PageImage compImage ) {
        return new Rectangle( origImage.getWidth(), origImage.getHeight() ).union( new Rectangle( compImage.getWidth(), compImage.getHeight() ) );
    }

    /**
     * @param origImage the first PageImage
     * @param compImage the second PageImage
     * @return the intersection of the bounds of both images.
     */
    private Rectangle intersectionBounds( DifferencesImagePresenter.PageImage origImage, DifferencesImagePresenter.PageImage compImage ) {
        return new Rectangle( origImage.getWidth(), origImage.getHeight() ).intersection( new Rectangle( compImage.getWidth(), compImage.getHeight() ) );
    }

    /**
     * Draw a image to the graphics if it was present
     * 
     * @param graphics the graphics to draw into
     * @param pageImage the image to draw, if its image is null nothing will be drawn
     * @param leftX the left offset of the image in our target image.
     * @param grey if this is true the image will be drawn with a white blureing to make the modifications more pronounced
     * @return true, if there was a image drawn
     */
    private boolean drawPageImage( Graphics2D graphics, DifferencesImagePresenter.PageImage pageImage, int leftX, boolean grey ) {
        if( pageImage.getImage() != null ) {
            graphics.drawImage( pageImage.getImage(), leftX, 0, null );
            if( grey ) {
                // A white overlay at about 25% opacity lightens the page so that the outlines
                // stand out.
                graphics.setColor( new Color( 255, 255, 255, 63 ) );
                graphics.fillRect( leftX, 0, pageImage.getWidth(), pageImage.getHeight() );
            }
            return true;
        }
        return false;
    }

    /**
     * Draw a rectangle that marks the area where a modification is.
     * 
     * @param rect where the rectangle boarder will be drawn
     * @param modificationType type of the modification to differentiate color
     * @param graphics the graphics to render into
     * @param light if the color should be regular (false) or of lighter intensity (true)
     */
    private void drawOutline( Rectangle rect, Modification.ModificationType modificationType, Graphics2D graphics, boolean light ) {

        Color color;
        switch( modificationType ) {
            // Only add and remove can be lightened; all other outlined types always use the
            // regular color.
            case add:
            case remove:
                color = DiffConstants.getOutlineColor( modificationType );
                if( light ) {
                    color = color.brighter().brighter();
                }
                break;
            case replace:
            case attributeDifference:
            case validationError:
            case metadataChanged:
                color = DiffConstants.getOutlineColor( modificationType );
                break;
            // Any other type draws nothing.
            default:
                // other modification types are not outlined
                return;
        }

        //set drawing opacity to 100%
        graphics.setColor( new Color( color.getRed(), color.getGreen(), color.getBlue(), 255 ) );

        // scale the rect to account for the render scale factor
        final double scale = getScale();
        // Changes the caller's rectangle in place. Callers must not reuse it after drawing.
        if( scale != 1 ) {
            rect.x = (int)Math.round( rect.x * scale );
            rect.y = (int)Math.round( rect.y * scale );
            rect.width = (int)Math.round( rect.width * scale );
            rect.height = (int)Math.round( rect.height * scale );
        }
        graphics.drawRect( rect.x, rect.y, rect.width, rect.height );

    }

    /**
     * @param pageNo the index in the pdf
     * @param width final image width in pixel
     * @param height final image height in pixel
     * @param image The image to export into a png.
     * @param left if this is a page of the first document
     */
    private void writeScaledPageImage( int pageNo, int width, int height, Image image, boolean left ) {
        // Copies the page image into an image of a fixed size and type before writing.
        BufferedImage finalImage = new BufferedImage( width, height, BufferedImage.TYPE_4BYTE_ABGR );

        finalImage.getGraphics().drawImage( image, 0, 0, null );

        writePageImage( pageNo, left, finalImage );
    }

    protected void writePageImage( int pageNo, boolean isFirstPDF, BufferedImage image ) {
        try {
            if( !fileFolder.exists() && !fileFolder.mkdirs() ) {
                LOGGER.error( PdfcException.create( PdfcErrorCode.cannotCreateFileOrFolder, fileFolder.getAbsolutePath() ) );
                return;
            }
            // Files are named orig_pageN.png or new_pageN.png with N starting at 1, separate from
            // the page_N.png diff images.
            File file = new File( fileFolder, (isFirstPDF ? "orig_" : "new_") + "page" + (pageNo + 1) + ".png" );
            PdfcImageIO.writeImage( image, (int)Math.round( 72f * getScale() ), "png", file );

        } catch( Throwable t ) {
            // Unlike diff images, failures here are logged as warnings; they still do not stop the
            // loop.
            LOGGER.warn( Msg.getMsg( "diffimage.error.exceptionexport" ) );
            LOGGER.warn( t );
        }
    }

    /**
     * Storage class for a page image for better readability
     */
    private static class PageImage {

        /**
         * For placeholders the size is that of the other side while the image is null.
         */
        private int width, height;

        private BufferedImage image;

        /**
         * @param width of the final image
         * @param height of the final image
         * @param image the pdf page optimized for the current zoom and dpi values
         */
        public PageImage( int width, int height, BufferedImage image ) {
            this.width = width;
            this.height = height;
            this.image = image;
        }

        /**
         * @return the image
         */
        public BufferedImage getImage() {
            return image;
        }

        /**
         * @return the width
         */
        public int getWidth() {
            return width;
        }

        /**
         * @return the height
         */
        public int getHeight() {
            return height;
        }

    }

}
