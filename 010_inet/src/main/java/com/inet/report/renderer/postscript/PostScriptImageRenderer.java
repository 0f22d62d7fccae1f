/*
 * Turns AWT images into PostScript image commands and writes them to a MemoryStream. The drawing
 * entry points add the context origin and the layout offsets to the position, fill the shared
 * bounds array and hand off to writeImage. writeImage picks one of four paths: an inline level-1
 * hex path read by colorimage; a level-3 masked path that first does a dry run of writeNamedImage
 * to find a fully transparent colour; a compressed path handled by XmlUtils; or a resource path
 * that stores the pixels as named global arrays in imageResources, reused by name or by image
 * object. The fields level, hasTransparency, maskColor and bounds are changed during each call, so
 * a draw must finish before the next one starts.
 */
package com.inet.report.renderer.postscript;

import com.inet.report.BaseUtils;
import com.inet.report.ReportStartup;
import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.util.HashMap;

/**
 * This class draws images
 */
class PostScriptImageRenderer
{

    /**
     * Used only as the ImageObserver for getWidth and getHeight; AWT returns -1 from those calls
     * while an image's size is still unknown.
     */
    private static final Component observer = new Panel();

    // the PostScript language level to generate, defaults to 1
    private int level = 1;

    /**
     * Output target taken from the context; the drawing methods write to it, and writeImage copies
     * its buffer into whatever stream it is given.
     */
    private MemoryStream stream;

    /**
     * Prefix of generated resource names; defineImageResource adds the running count, so the first
     * name is image_1.
     */
    static final byte[] imagePrefixBytes = "image_".getBytes();

    /**
     * Maps either an Image object or a trimmed caller-given name to its generated resource name.
     * It is created lazily together with imageResources and imageCount.
     */
    private HashMap imageNames;
    /**
     * Counter increased before each new name is built, so names start at 1 and are unique for the
     * life of this renderer.
     */
    private int imageCount;

    /**
     * Collects the global array definitions of every resource image. It stays null until the first
     * call to defineImageResource and is read back through getImageResources.
     */
    private MemoryStream imageResources;

    /**
     * Source of the origin and language level; left null when the constructor receives a null
     * context.
     */
    private TableOperation context;

    /**
     * Supplies the offset, cell and extra-Y values that are added to every drawing position.
     */
    private PostScriptRenderer layout;

    // true if the current image has a transparent pixel usable as mask color
    private boolean hasTransparency = false;

    // the transparent mask color
    private int maskColor = 0;

    // reused bounds buffer
    private int[] bounds = new int[4];

    PostScriptImageRenderer( TableOperation context )
    {
        // With a null context the constructor keeps all defaults: level 1, and null context,
        // layout and stream.
        if( context == null )
        {
            return;
        }

        this.context = context;
        // The layout is cast to PostScriptRenderer because the position arithmetic needs its
        // offset and cell accessors.
        this.layout = (PostScriptRenderer)context.getLayout();
        // Decides between the level-1 hex path and the level-2/3 paths in writeImage; level 3 also
        // turns on transparency detection.
        this.level = context.getLanguageLevel();
        stream = context.getStream();
    }

    /**
     * Flattens an image's alpha channel into packed RGB bytes and passes them to drawImage2. The
     * bytes are blended onto bgColor when a colour is given; otherwise fully transparent pixels
     * become white. Always returns false, the result of drawImage2.
     */
    boolean drawRecoloredImage( Image image, int x, int y, int width, int height, Color bgColor )
    {
        int startX = 0;
        int startY = 0;
        // These may be -1 for an image that is not loaded yet; the values are replaced from the
        // grabber after grabbing.
        int sw = image.getWidth( observer );
        int sh = image.getHeight( observer );
        // The final argument true makes the grabber deliver default-RGB ints (0xAARRGGBB),
        // whatever the source colour model is.
        PixelGrabber pg = new PixelGrabber( image, startX, startY, sw, sh, true);
        try
        {
            // Blocks until the pixels are delivered; an interruption is only reported through
            // BaseUtils.error.
            pg.grabPixels();
        }
        catch( InterruptedException e )
        {
            BaseUtils.error( "interrupted waiting for pixels!" );
        }

        // ABORT in the status means the pixels may be incomplete; this is only reported.
        if( (pg.getStatus() & ImageObserver.ABORT) != 0 )
        {
            BaseUtils.error( "image fetch aborted or errored" );
        }

        // When the observer gave no size, the grabber's own dimensions, known after grabbing, are
        // used instead.
        if( sw < 0 || sh < 0 )
        {
            sw = pg.getWidth();
            sh = pg.getHeight();
        }

        int[] pix = (int[])pg.getPixels();

        // Each pixel must be one int, for example 12 ints for a 4 by 3 image; a mismatch is
        // reported.
        if( pix.length != sw * sh )
        {
            BaseUtils.error( "invalid image size " + pix.length );
        }

        int r;
        int g;
        int b;
        int i;
        boolean sometransparent;
        // One alpha byte per pixel, filled only when there is no background colour.
        byte[] alphaBytes = new byte[(sw * sh)];
        byte[] imageData;
        IndexColorModel newIndexColorModel;

        {

            int whiteR = 255;
            int whiteG = 255;
            int whiteB = 255;

            // Three bytes per pixel in R, G, B order, for example 300 bytes for a 10 by 10 image.
            // This is the layout that writeRgbData expects.
            imageData = new byte[(sw * sh) * 3];
            newIndexColorModel = null;

            i = 0;

            // With a background colour, every pixel ends up opaque: nearly transparent pixels take
            // the background, partly transparent ones are mixed with it, and nearly opaque ones
            // keep their own colour.
            if( bgColor != null )
            {
                int r2 = bgColor.getRed();
                int g2 = bgColor.getGreen();
                int b2 = bgColor.getBlue();

                for( int p = 0; p < pix.length; p++ )
                {
                    // Shifting and masking gives the alpha as 0 to 255 even though the shift keeps
                    // the sign of the int.
                    int alpha = (pix[p] >> 24) & 255;
                    // Pixels below alpha 20 are treated as fully transparent and take only the
                    // background colour.
                    if( alpha < 20 )
                    {
                        // use the background color for nearly transparent pixels
                        imageData[i++] = (byte)r2;
                        imageData[i++] = (byte)g2;
                        imageData[i++] = (byte)b2;
                    }
                    else
                    {
                        r = (pix[p] >> 16) & 255;
                        g = (pix[p] >> 8) & 255;
                        b = (pix[p]) & 255;

                        // Alpha 20 to 249 is blended by weight. For example, red 0 over a
                        // background red of 255 at alpha 128 gives (255*127+0*128)/255 = 127.
                        if( alpha < 250 )
                        {
                            imageData[i++] = blendChannel( r2, r, alpha );
                            imageData[i++] = blendChannel( g2, g, alpha );
                            imageData[i++] = blendChannel( b2, b, alpha );
                        }
                        else
                        {
                            // Alpha 250 and above counts as opaque, and the raw channels are
                            // copied unchanged.
                            imageData[i++] = (byte)r;
                            imageData[i++] = (byte)g;
                            imageData[i++] = (byte)b;
                        }
                    }
                }
            }
            else
            {
                // walk thru and find transparent pixels
                sometransparent = false;
                // Without a background colour only fully transparent pixels are changed; partly
                // transparent pixels keep their raw RGB in imageData.
                for( int p = 0; p < pix.length; p++ )
                {
                    // The byte cast makes opaque alpha 255 read as -1, so the comparison below
                    // uses (byte)255 to match it.
                    alphaBytes[p] = (byte)((pix[p] >> 24) & 255);
                    if( alphaBytes[p] == 0 )
                    {
                        // turn totally
                        // transparent pixels into white
                        pix[p] = whiteR << 16 | whiteG << 8 | whiteB;
                    }

                    // The flag is set on the first pixel whose alpha is neither 0 nor 255, and the
                    // check is skipped after that.
                    if( !sometransparent )
                    {
                        if( alphaBytes[p] != 0 && alphaBytes[p] != (byte)255 )
                        {
                            sometransparent = true;
                        }
                    }

                    imageData[i++] = (byte)((pix[p] >> 16) & 255);
                    imageData[i++] = (byte)((pix[p] >> 8) & 255);
                    imageData[i++] = (byte)((pix[p]) & 255);

                }

                if( !sometransparent )
                {
                    alphaBytes = null;
                }
            }

        }

        // Non-null imageData sends drawImage2 straight to writeImage, which writes these bytes
        // through writeRgbData.
        return drawImage2( image, x, y, width, height, (Object)imageData );
    }

    /**
     * Linear mix of the background and image channels weighted by alpha out of 255. The integer
     * division truncates, so the result stays between 0 and 255.
     */
    private byte blendChannel( int colorChannel, int imageChannel, int imageAlpha )
    {
        return (byte)((colorChannel * (255 - (imageAlpha)) + imageChannel * (imageAlpha)) / (255));
    }

    /**
     * Draws the given image to the stream
     * 
     * @param image the image to draw
     * @param x the x coordinate where to draw the image
     * @param y the y coordinate where to draw the image
     * @param width the width of the image
     * @param height the height of the image
     * @param imageData the image data
     */
    boolean drawImage2( Image image, int x, int y, int width, int height, Object imageData )
    {
        // Only a non-BufferedImage with no prepared data is routed to drawImageChecked, which then
        // draws it through drawImageAt.
        if( !(image instanceof BufferedImage) && imageData == null )
        {
            return drawImageChecked( image, x, y, width, height, true );
        }

        // Page position is the caller offset plus the context origin and the layout offsets. For
        // example, x 10 with origin 100, offset 5 and cell 20 gives 135; y also adds the layout's
        // extra Y.
        int xPos = x + (context.getOriginX() + layout.getOffsetX() + layout.getCellX());
        int yPos = y + (context.getOriginY() + layout.getOffsetY() + layout.getCellY() + layout.getExtraY());
        // bounds is shared by all calls and holds x, y, width, height, the order writeImage reads
        // it in.
        bounds[0] = xPos;
        bounds[1] = yPos;
        bounds[2] = width;
        bounds[3] = height;
        // checkOnly true forces the level-1 style branch of writeImage, and inlineImage true
        // leaves out gsave and translate, so the current transformation has to place the image.
        writeImage( image, bounds, stream, null, true, true, imageData );
        // Always false, so callers cannot tell from the result whether anything was drawn.
        return false;
    }

    /**
     * Positions and writes a BufferedImage. With chkOnly false it first emits a move and then
     * writes the image with its own graphics state and translation; with chkOnly true the image is
     * written inline. Other image types go to drawImageAt.
     */
    boolean drawImageChecked( Image image, int x, int y, int width, int height, boolean chkOnly )
    {
        if( image instanceof BufferedImage )
        {
            int xPos = x + (context.getOriginX() + layout.getOffsetX() + layout.getCellX());
            int yPos = y + (context.getOriginY() + layout.getOffsetY() + layout.getCellY() + layout.getExtraY());
            bounds[0] = xPos;
            bounds[1] = yPos;
            bounds[2] = width;
            bounds[3] = height;
            if( !chkOnly )
            {
                // Writes the position as operands of the m procedure; the two separate spaces
                // produce a double space.
                stream.writeString( xPos + " " + " " + yPos + " m" + "\n" );
            }

            // chkOnly is passed in the inlineImage position, and checkOnly is always true here, so
            // writeImage always takes its level-1 style branch from this call.
            writeImage( image, bounds, stream, null, true, chkOnly, null );
        }
        else
        {
            // Any exception from drawing a non-BufferedImage is turned into a warning, so the page
            // goes on without the image.
            try
            {
                drawImageAt( image, x, y, width, height );
            }
            catch( Exception e )
            {
                // print message and continue on, rather than bailing
                BaseUtils.warning( "Someone has passed us an image " + image + " which is not a BufferedImage. " + "Image ignored." );
            }
        }
        return false;
    }

    /**
     * Writes a move and then a non-inline image. writeImage gets checkOnly true and inlineImage
     * false, so it wraps the image in gsave and grestore and translates to the bounds.
     */
    private boolean drawImageAt( Image image, int x, int y, int width, int height )
    {
        // Despite its name, this local is passed as writeImage's inlineImage argument.
        boolean checkOnly = false;
        int xPos = x + (context.getOriginX() + layout.getOffsetX() + layout.getCellX());
        int yPos = y + (context.getOriginY() + layout.getOffsetY() + layout.getCellY() + layout.getExtraY());
        bounds[0] = xPos;
        bounds[1] = yPos;
        bounds[2] = width;
        bounds[3] = height;
        // The move is written before the image so that it lands outside the image's saved graphics
        // state.
        stream.writeString( xPos + " " + " " + yPos + " m" + "\n" );
        writeImage( image, bounds, stream, null, true, checkOnly, null );
        return false;
    }

    /**
     * This method can write an image to a data stream.
     * 
     * @param im the image to write
     * @param bounds the bounds of the image (x, y, width, height)
     * @param out the stream to write the image to
     * @param name the name under which the image data is reused, or null to reuse it by image object
     * @param checkOnly if true, the image is written with language level 1 operators
     * @param inlineImage if true, the image is written without its own graphics state and translation
     * @param imageData pixel data to use instead of the image raster, or null
     */
    void writeImage( Image im, int[] bounds, MemoryStream out, String name, boolean checkOnly, boolean inlineImage, Object imageData )
    {
        // All output is buffered in b and copied to out at the end. The Ascii85 branch copies it
        // early, and the compressed branch returns without copying it.
        MemoryStream b = new MemoryStream();
        int w;
        int h;
        ColorModel colorModel;
        Object pixels = null;
        BufferedImage bi;
        int x = 0;
        int y = 0;
        // 16-bit gray images and non-buffered images are redrawn into an int ARGB copy, so the
        // writers below only have to deal with 8-bit and int rasters.
        if( im instanceof BufferedImage && ((BufferedImage)im).getType() != BufferedImage.TYPE_USHORT_GRAY )
        {
            bi = (BufferedImage)im;
        }
        else
        {
            // If it's not a buffered image, or a 16-bit gray one, let's make one
            bi = new BufferedImage( im.getWidth( observer ), im.getHeight( observer ), BufferedImage.TYPE_INT_ARGB);
            bi.getGraphics().drawImage( im, x, y, bi.getWidth(), bi.getHeight(), null );
            bi.flush();
        }

        w = bi.getWidth();
        h = bi.getHeight();
        colorModel = bi.getColorModel();

        // Prepared pixel bytes are used only for inline drawing; otherwise the raster's backing
        // array is read directly.
        if( inlineImage && imageData != null )
        {
            pixels = imageData;
        }
        else
        {
            // Storage is expected to be int or byte; anything that is not int is cast to byte.
            DataBuffer db = bi.getRaster().getDataBuffer();

            if( db instanceof DataBufferInt )
            {
                pixels = ((DataBufferInt)db).getData();
            }
            else
            {
                pixels = ((DataBufferByte)db).getData();
            }
        }

        // The level-1 branch also serves checkOnly calls at higher levels and writes uncompressed
        // hex through colorimage.
        if( level == 1 || checkOnly )
        {
            // The real level is saved and level is forced to 1, so the writers emit the
            // readhexstring procedure and per-pixel hex. It is put back before each normal return.
            int a = level;
            level = 1;
            // Default size is 15 units per pixel, for example 600 by 300 for a 40 by 20 image. The
            // bounds replace it whenever checkOnly is set or the image is not inline.
            int swidth = w * 15;
            int sheight = h * 15;
            if( checkOnly )
            {
                swidth = bounds[2];
                sheight = bounds[3];
                x = 0;
                y = 0;

                // If the encoder reports success it has already written the image to b. Only a
                // grestore is then added before the buffer is copied and the method returns.
                Ascii85ImageEncoder xfac = new Ascii85ImageEncoder();
                if( xfac.tryWriteImage( bounds, checkOnly, inlineImage, pixels, colorModel, w, h, swidth, sheight, b ) )
                {
                    PostScriptOperators.restoreGraphicsState( b );
                    b.writeTo( out );
                    level = a;
                    return;
                }
            }

            // gsave is written only for non-inline images, paired with the translate below.
            if( !inlineImage )
            {
                PostScriptOperators.saveGraphicsState( b );
            }

            // Defines the one-row read buffer for readhexstring, three bytes per pixel: 120 bytes
            // for a width of 40.
            b.writeString( "/pix " + (w * 3) + " string def " + "\n" );
            // Width, height and 8 bits per component are the first operands of colorimage.
            b.writeString( w + " " + h + " " + 8 + "\n" );

            if( !inlineImage )
            {
                b.writeString( bounds[0] + " " + bounds[1] + " translate " + "\n" );
                swidth = bounds[2];
                sheight = bounds[3];
            }

            b.writeString( swidth + " " + sheight + " scale" + "\n" );

            // This matrix maps the unit square onto the w by h sample grid, so the earlier scale
            // sets the size on the page.
            b.writeString( "[ " + w + " 0 0 " + h + " 0 0]" + "\n" );

            // Unscramble the bits
            if( imageData != null )
            {
                // Prepared bytes are already packed RGB, so the raster's colour model is ignored
                // for them.
                writeRgbData( pixels, b, false );
            }
            else if( colorModel instanceof IndexColorModel )
            {
                writeIndexedColorData( (IndexColorModel)colorModel, pixels, b, false );
            }
            else if( colorModel instanceof DirectColorModel )
            {
                writeDirectColorData( (DirectColorModel)colorModel, pixels, b, false );
            }
            else
            {
                // Component models are assumed to hold 4 bytes per pixel unless the image is
                // TYPE_3BYTE_BGR or TYPE_BYTE_GRAY.
                int type = BufferedImage.TYPE_3BYTE_BGR;
                // Component models default to four bytes per pixel. Only TYPE_3BYTE_BGR (three)
                // and TYPE_BYTE_GRAY (one) are read differently.
                int numComponents = 4;
                if( im instanceof BufferedImage )
                {
                    type = ((BufferedImage)im).getType();

                    if( type == BufferedImage.TYPE_3BYTE_BGR )
                    {
                        numComponents = 3;
                    }
                    else if( type == BufferedImage.TYPE_BYTE_GRAY )
                    {
                        numComponents = 1;
                    }
                }

                writeComponentColorData( type, (ComponentColorModel)colorModel, pixels, numComponents, b, false );

            }
            // This grestore is written even for inline images, where no gsave was written.
            PostScriptOperators.restoreGraphicsState( b );
            level = a;
        }
        else
        {
            // Level 2 and 3 branch. The pixel data goes either into a reusable named data source,
            // a compressed stream, or a global array resource.
            String imageRef = "";
            String imageDictionary = "";
            int swidth = w * 15;
            int sheight = h * 15;

            if( !inlineImage )
            {
                PostScriptOperators.saveGraphicsState( b );
            }

            // Reset before the dry run, because the colour writers set it only when it is false
            // and would otherwise keep an earlier image's mask colour.
            hasTransparency = false;
            // If PS3, test writing the image data to find a transparent mask color.
            // If one is found, the image is written again below.
            if( (level >= 3) && (!(im instanceof BufferedImage) || ((BufferedImage)im).getType() != BufferedImage.TYPE_BYTE_BINARY) )
            {
                // Dry run into a throwaway stream with checkOnly true. Its only purpose is to let
                // the writers set hasTransparency and maskColor when they meet a fully transparent
                // pixel; the output is discarded.
                MemoryStream userData = new MemoryStream();
                writeNamedImage( im, colorModel, pixels, "testdictionary", userData, true );
                userData.reset();
                userData = null;
            }

            // An image with a transparent colour is written again as a named data source and drawn
            // as an ImageType 4 masked image.
            if( hasTransparency )
            { // toss the output, try again.

                // This code works with IndexColorModel!
                if( colorModel instanceof IndexColorModel && pixels instanceof byte[] )
                {
                    // Here we're converting the buffered image from IndexColorModel to DirectColorModel.
                    // This allows the image to draw correctly if it contains transparent pixels.
                    BufferedImage newBI = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB);
                    // Each index byte is read unsigned through 0x0ff & array[i], so byte -1 looks
                    // up palette entry 255. The palette gives an ARGB int for each pixel.
                    byte[] array = (byte[])pixels;
                    int result[] = new int[array.length];
                    for( int i = 0; i < array.length; i++ )
                    {
                        result[i] = colorModel.getRGB( 0x0ff & array[i] );
                    }
                    // Fills the new ARGB image row by row with scan width w, making it a
                    // DirectColorModel image that applyMaskColor can work on.
                    newBI.setRGB( x, y, w, h, result, 0, w );
                    im = newBI;
                }
                // This block of code works with DirectColorModel only!
                Object newDCMImage = applyMaskColor( im, colorModel, pixels );
                // applyMaskColor returns either a changed image, which replaces im, or a changed
                // int array, which replaces pixels; null leaves both as they were.
                if( newDCMImage != null )
                {
                    if( newDCMImage instanceof Image )
                    {
                        im = (Image)newDCMImage;
                    }
                    else
                    {
                        pixels = newDCMImage;
                    }
                }

                String dataSource = "datastream";
                // For a BufferedImage, writeNamedImage reads the model and pixels from the raster
                // again, so the replaced image is what gets written. maskColor keeps its value,
                // because the writers only set it while hasTransparency is false.
                writeNamedImage( im, colorModel, pixels, dataSource, b, true );
                // The alpha bits are dropped, leaving the 24-bit RGB that the MaskColor entry
                // compares against.
                imageDictionary = writeMaskedImageDictionary( w, h, maskColor & 0xFFFFFF, dataSource, b );

            }
            else if( (level >= 3) && pixels != null && ReportStartup.isUseImageCompression() &&
                     (w * h > 20000) )
            {
                // Compression applies only above 20000 pixels: 200 by 100 is not compressed, 201
                // by 100 is.
                if( !inlineImage )
                {
                    swidth = bounds[2];
                    sheight = bounds[3];
                }
                // XmlUtils writes directly to out, and the method returns without copying b.
                new XmlUtils( context ).writeCompressedImage( bounds, im, colorModel, w, h, swidth, sheight, pixels, out,
                                                    inlineImage, false );
                return;
            }
            else
            {
                // Row index starting at -1, so the first call of the data procedure below moves it
                // to 0 before reading.
                b.writeString( "/rowi -1 def\n" );
                // The array is treated as direct colour unless the model is indexed, and as packed
                // RGB when prepared bytes were given. The name, or failing that the image object,
                // lets a repeated image reuse its earlier resource.
                imageRef = defineImageResource( w, h, !(colorModel instanceof IndexColorModel), imageData != null, colorModel,
                                                pixels, im, checkOnly, name );
                // Operands for colorimage; the masked path leaves them out because its dictionary
                // carries the width and height itself.
                b.writeString( w + " " + h + " " + 8 + "\n" );
            }

            if( !inlineImage )
            {
                // Move and scale to the target bounds
                b.writeString( bounds[0] + " " + bounds[1] + " translate " + "\n" );
                // The scale is taken from the bounds, so the unit-square image fills the target
                // rectangle after translate.
                swidth = bounds[2];
                sheight = bounds[3];
            }
            b.writeString( swidth + " " + sheight + " scale" + "\n" );

            if( hasTransparency )
            {
                // Writes the dictionary procedure's name, which runs the ImageType 4 image.
                b.writeString( imageDictionary + "\n" );
            }
            else
            {
                b.writeString( "[ " + w + " 0 0 " + h + " 0 0]" + "\n" );

                // Each time colorimage calls this procedure it moves rowi on and pushes that
                // element of the named global array.
                b.writeString( " { /rowi ++ " + imageRef + " rowi get } " + "\n" );

                // false with 3 tells colorimage to use one data source with three components.
                b.writeString( "false" + " " + 3 + " colorimage\n" );
            }
            PostScriptOperators.restoreGraphicsState( b );

        }
        // The buffered commands reach out only here, after every branch that did not return early.
        b.writeTo( out );
    }

    /**
     * Returns the name of a global array that holds the image's hex data. A cached name is
     * returned without writing anything. With checkOnly the name is not remembered, so each such
     * call writes a new copy under a new name.
     */
    private String defineImageResource( int width, int height, boolean directColor, boolean isRGB, ColorModel colorModel,
                                        Object pixels, Image info, boolean checkOnly, String imageExtraDataName )
    {
        // make sure we have allocated resources for this
        if( imageResources == null )
        {
            // Created lazily, and the count is reset together with the map, so names and cache
            // always start together.
            imageResources = new MemoryStream();
            imageCount = 0;
            imageNames = new HashMap();
        }

        // an image already written is reused by its name if one was passed, else by the image object
        String previousDefinedImageExtraData = null;

        // Lookup is by the given name when there is one, otherwise by the image object's identity
        // and equality in the HashMap.
        if( imageExtraDataName == null )
        {
            previousDefinedImageExtraData = (String)imageNames.get( info );
        }
        else
        {
            previousDefinedImageExtraData = (String)imageNames.get( imageExtraDataName );
        }

        if( previousDefinedImageExtraData != null )
        {
            return previousDefinedImageExtraData;
        }

        // we haven't encountered this image before. create a new name for it.
        String imageName = new String( imagePrefixBytes );
        // The count goes up before the name is built, so the first resource is image_1.
        imageCount += 1;
        imageName = imageName + imageCount;

        // remember name for subsequent use
        if( !checkOnly )
        {
            // A blank or missing name caches by image object; any other name is cached trimmed.
            if( imageExtraDataName == null || imageExtraDataName.trim().length() == 0 )
            {
                // if no name, use object
                imageNames.put( info, imageName );
            }
            else
            {
                // use name (trimmed)
                imageNames.put( imageExtraDataName.trim(), imageName );
            }
        }

        // now write out this new image resource
        imageResources.writeString( " true setglobal " );
        // The definition has the form /image_N [ data ] def, placed between true setglobal and
        // false setglobal so the array lives in global VM.
        imageResources.writeByte( '\n' );
        imageResources.writeByte( '/' );
        imageResources.writeString( imageName );
        imageResources.writeByte( ' ' );
        imageResources.writeByte( '[' );
        imageResources.writeByte( ' ' );
        imageResources.writeByte( '\n' );

        // unscramble the bits. now, a one-dimensional array(pixels) will contain
        // all the pixel data, by rows (to decompress to lines, skip through array by
        // image's width.
        if( isRGB )
        {
            writeRgbData( pixels, imageResources, false );
        }
        else
        {
            if( directColor )
            {
                if( colorModel instanceof ComponentColorModel )
                {
                    // Component data here is always read with four bytes per pixel, and info is
                    // expected to be a BufferedImage.
                    writeComponentColorData( ((BufferedImage)info).getType(), (ComponentColorModel)colorModel, pixels, 4,
                                             imageResources, false );
                }
                else
                {
                    writeDirectColorData( (DirectColorModel)colorModel, pixels, imageResources, false );
                }
            }
            else
            {
                writeIndexedColorData( (IndexColorModel)colorModel, pixels, imageResources, false );
            }
        }

        // finish off the image resource
        imageResources.writeString( " ]  def " );
        // Switching back to local VM afterwards keeps later definitions in local VM.
        imageResources.writeByte( '\n' );
        imageResources.writeString( " false setglobal " );
        imageResources.writeByte( '\n' );

        return imageName;
    }

    /**
     * Writes int ARGB pixels as hex RGB. At level 1, or with checkOnly, each pixel is written on
     * its own and fully transparent pixels are handled; otherwise the whole image becomes one hex
     * string. Pixels that are not an int array produce only a newline.
     */
    private void writeDirectColorData( DirectColorModel colorModel, Object pixels, MemoryStream b, boolean checkOnly )
    {
        int r;
        int g;
        int b2;
        int[] pix;
        byte[] colorData = null;
        // An alpha mask of 0 means the model has no alpha, so no pixel is treated as transparent.
        int alphaComponent = colorModel.getAlphaMask();
        int bytesIndex = 0;
        // Only a real level-1 write starts with the readhexstring procedure and colorimage, so
        // that the hex data follows directly in the file.
        if( level == 1 && !checkOnly )
        {
            b.writeString( "{currentfile pix readhexstring pop}\n" );
            b.writeString( "false" + " " + 3 + " colorimage\n" );
        }

        if( pixels instanceof int[] )
        {
            // extract the RGB values of the pixels
            pix = (int[])pixels;
            int size = pix.length;
            if( level == 1 || checkOnly )
            {
                for( int x = 0; x < size; x++ )
                {
                    // A pixel counts as fully transparent when its alpha bits are all zero under
                    // the model's mask.
                    if( alphaComponent != 0 && (pix[x] & alphaComponent) == 0 )
                    {
                        // Only at exactly level 3 does the first transparent pixel become the mask
                        // colour and keep its own RGB; at other levels it is written as white.
                        if( level == 3 )
                        {
                            if( hasTransparency == false )
                            {
                                hasTransparency = true;
                                maskColor = pix[x];
                            }
                            b.writeByteAsHexString( (byte)((0xFF & pix[x] >> 16)) );
                            b.writeByteAsHexString( (byte)((0xFF & pix[x] >> 8)) );
                            b.writeByteAsHexString( (byte)((0xFF & pix[x])) );
                        }
                        else
                        {
                            // background transparency color looks white
                            int c = 0xffffffff;
                            // Shifting 0xffffffff and masking gives 255 for each channel.
                            b.writeByteAsHexString( (byte)((0xFF & c >> 16)) );
                            b.writeByteAsHexString( (byte)((0xFF & c >> 8)) );
                            b.writeByteAsHexString( (byte)((0xFF & c)) );
                        }
                    }
                    else
                    {
                        int alpha = (pix[x] >> 24) & 0xFF;
                        // At level 2 and below, pixels with alpha from 1 to 254 have their
                        // channels passed to ColorWriter.applyAlpha. For example, alpha 51 gives a
                        // factor of 0.8.
                        if( level <= 2 && alpha > 0 && alpha < 255 )
                        {
                            // blend semi-transparent pixels
                            double a = 1 - colorModel.getAlpha( pix[x] ) / 255.0;
                            // The unmasked shifted values are passed on, and applyAlpha receives
                            // the higher bits as well.
                            r = pix[x] >> 16;
                            g = pix[x] >> 8;
                            b2 = pix[x];
                            b.writeByteAsHexString( ColorWriter.applyAlpha( r, a ) );
                            b.writeByteAsHexString( ColorWriter.applyAlpha( g, a ) );
                            b.writeByteAsHexString( ColorWriter.applyAlpha( b2, a ) );
                        }
                        else
                        {
                            b.writeByteAsHexString( (byte)((0xFF & pix[x] >> 16)) );
                            b.writeByteAsHexString( (byte)((0xFF & pix[x] >> 8)) );
                            b.writeByteAsHexString( (byte)((0xFF & pix[x])) );
                        }
                    }
                }
            }
            else
            {
                // The whole image is built as one byte array, 3 bytes per pixel, and written with
                // a single toHexString call.
                byte[] rgb = new byte[size * 3];
                int bytesPos = 0;
                for( int x = 0; x < size; x++ )
                {
                    int alpha = (pix[x] >> 24) & 0xFF;
                    // Here alpha 0 is included, so at level 2 and below fully transparent pixels
                    // are also passed through applyAlpha; at level 3 raw RGB is written.
                    if( level <= 2 && alpha >= 0 && alpha < 255 )
                    {
                        double a = 1 - colorModel.getAlpha( pix[x] ) / 255.0;
                        rgb[bytesPos++] = ColorWriter.applyAlpha( pix[x] >> 16, a );
                        rgb[bytesPos++] = ColorWriter.applyAlpha( pix[x] >> 8, a );
                        rgb[bytesPos++] = ColorWriter.applyAlpha( pix[x], a );
                    }
                    else
                    {
                        // The byte casts keep only the low eight bits of each shifted channel.
                        rgb[bytesPos++] = (byte)(pix[x] >> 16);
                        rgb[bytesPos++] = (byte)(pix[x] >> 8);
                        rgb[bytesPos++] = (byte)pix[x];
                    }
                }
                b.writeString( PostScriptOperators.toHexString( rgb ) );
            }
        }

        b.writeString( "\n" );
    }

    /**
     * Writes IndexColorModel data
     * 
     * @param colorModel the model
     * @param pixels the image data to write
     * @param b the stream to write to
     * @param checkOnly if true, no image operator is written and the pixels are written one by one
     */
    private void writeIndexedColorData( IndexColorModel colorModel, Object pixels, MemoryStream b, boolean checkOnly )
    {
        try
        {
            byte[] alphaData = null;
            int[] pix;
            byte[] colorData = null;

            int bytesIndex = 0;
            // The same rule as the other writers: only a real level-1 write starts with the
            // procedure and colorimage.
            if( level == 1 && !checkOnly )
            {
                b.writeString( "{currentfile pix readhexstring pop}\n" );
                b.writeString( "false" + " " + 3 + " colorimage\n" );
            }

            // Int pixels are palette indexes on the per-pixel path, but on the bulk path the low
            // three bytes of each int are written as they stand.
            if( pixels instanceof int[] )
            {
                pix = (int[])pixels;
                int size = pix.length;
                if( level == 1 || checkOnly )
                {
                    for( int x = 0; x < pix.length; x++ )
                    {
                        // getRGB turns each index into its palette colour.
                        int rgb = colorModel.getRGB( pix[x] );
                        b.writeByteAsHexString( (byte)((0xFF & rgb >> 16)) );
                        b.writeByteAsHexString( (byte)((0xFF & rgb >> 8)) );
                        b.writeByteAsHexString( (byte)((0xFF & rgb)) );
                    }
                }
                else
                {
                    byte[] rgb = new byte[size * 3];
                    int bytesPos = 0;
                    for( int x = 0; x < size; x++ )
                    {
                        int v = pix[x];
                        rgb[bytesPos++] = (byte)(v >> 16);
                        rgb[bytesPos++] = (byte)(v >> 8);
                        rgb[bytesPos++] = (byte)v;
                    }
                    b.writeString( PostScriptOperators.toHexString( rgb ) );
                }
            }
            else
            {
                // Byte pixels are palette indexes, read unsigned.
                byte[] byteData = (byte[])pixels;
                int length = byteData.length;
                if( level == 1 || checkOnly )
                {
                    for( int i = 0; i < byteData.length; i++ )
                    {
                        int rgb = colorModel.getRGB( 0xFF & byteData[i] );
                        // At level 3 and above, the first palette entry with alpha 0 sets the mask
                        // colour, including its zero alpha bits.
                        if( level >= 3 && colorModel.getAlpha( 0xFF & byteData[i] ) == 0 && hasTransparency == false )
                        {
                            hasTransparency = true;
                            maskColor = rgb;
                        }
                        b.writeByteAsHexString( (byte)((0xFF & rgb >> 16)) );
                        b.writeByteAsHexString( (byte)((0xFF & rgb >> 8)) );
                        b.writeByteAsHexString( (byte)((0xFF & rgb)) );
                    }
                }
                else
                {
                    byte[] rgb = new byte[length * 3];
                    int bytesPos = 0;
                    for( int x = 0; x < length; x++ )
                    {
                        // The bulk path looks colours up the same way but does not check
                        // transparency.
                        int v = colorModel.getRGB( 0xFF & byteData[x] );
                        rgb[bytesPos++] = (byte)(v >> 16);
                        rgb[bytesPos++] = (byte)(v >> 8);
                        rgb[bytesPos++] = (byte)v;
                    }
                    b.writeString( PostScriptOperators.toHexString( rgb ) );
                }
            }
            b.writeString( "\n" );
        }
        catch( Exception e )
        {
            // Any exception, such as a bad cast of pixels, is printed, and the method still goes
            // on to write a newline.
            BaseUtils.printStackTrace( e );
        }
        // This newline follows the one written in the try block, so a successful write ends with
        // two.
        b.writeString( "\n" );
    }

    /**
     * Writes byte-interleaved component pixels as hex RGB. Four-byte pixels are read as alpha,
     * blue, green, red; other sizes are written in reverse. Pixels that are not a byte array
     * produce only a newline.
     */
    private void writeComponentColorData( int type, ComponentColorModel colorModel, Object pixels, int colorSize,
                                          MemoryStream b, boolean checkOnly )
    {
        byte[] pix;
        byte[] colorData = null;
        boolean hasAlpha = true;

        // The listed types have no alpha, so their first byte can never set the mask colour.
        switch( type )
        {
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_USHORT_565_RGB:
            case BufferedImage.TYPE_USHORT_555_RGB:
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_USHORT_GRAY:
            {
                hasAlpha = false;
                break;
            }
            default:
                break;
        }

        int bytesIndex = 0;
        if( level == 1 && !checkOnly )
        {
            b.writeString( "{currentfile pix readhexstring pop}\n" );
            b.writeString( "false" + " " + 3 + " colorimage\n" );
        }

        if( pixels instanceof byte[] )
        {
            // the format is 3 or 4 byte byte interlaced.
            // alpha is the first byte, and then a gap
            // and then the color component data
            pix = (byte[])pixels;
            // The bounds below expect length to be a multiple of colorSize.
            int length = pix.length;
            if( level == 1 || checkOnly )
            {
                if( colorSize == 4 )
                {
                    for( int x = 0; x < length - colorSize + 1; x += colorSize )
                    {
                        byte alpha = pix[x];

                        // Only at exactly level 3, the first pixel with alpha byte 0 sets the mask
                        // colour. For example, bytes 0, 0x10, 0x20, 0x30 give 0x302010.
                        if( hasAlpha && alpha == 0 && level == 3 && hasTransparency == false )
                        {
                            hasTransparency = true;
                            // Masking each shifted byte removes the sign extension of Java's
                            // signed bytes.
                            maskColor = (pix[x + 3] << 16 & 0x00FF0000) | (pix[x + 2] << 8 & 0x00FF00) |
                                        (pix[x + 1] & 0x00FF);
                        }

                        // put into r,g,b order (win)

                        b.writeByteAsHexString( pix[x + 3] );
                        // Bytes 3, 2 and 1 are red, green and blue; the alpha byte is not written.
                        b.writeByteAsHexString( pix[x + 2] );
                        b.writeByteAsHexString( pix[x + 1] );
                    }
                }
                else
                {
                    // Pixels of other sizes are stored blue first (or as one gray byte), so they
                    // are written in reverse order to get RGB.
                    for( int x = 0; x < length; x += colorSize )
                    {
                        // For three bytes this writes offsets 2, 1, 0 (BGR becomes RGB). For one
                        // gray byte it writes offset 0 three times, giving an equal-channel
                        // colour.
                        b.writeByteAsHexString( pix[x + colorSize - 1] );
                        b.writeByteAsHexString( pix[x + colorSize / 2] );
                        b.writeByteAsHexString( pix[x] );
                    }
                }
            }
            else
            {
                // The bulk path always reads offsets 3, 2 and 1, which is the four-byte layout.
                byte[] rgb = new byte[(length / colorSize) * 3];
                int w = 0;
                for( int x = 0; x < length - 3; x += colorSize )
                {
                    // put into r,g,b order (win)
                    rgb[w++] = pix[x + 3]; // red
                    rgb[w++] = pix[x + 2]; // green
                    rgb[w++] = pix[x + 1]; // blue
                }
                // The whole image is written as one hex string, 3 bytes per pixel.
                b.writeString( PostScriptOperators.toHexString( rgb ) );
            }

        }

        b.writeString( "\n" );
    }

    /**
     * Writes packed RGB bytes, three per pixel, as hex. It always returns null.
     */
    private MemoryStream writeRgbData( Object pixels, MemoryStream b, boolean checkOnly )
    {
        byte[] colorData = null;

        int bytesIndex = 0;
        if( level == 1 && !checkOnly )
        {
            b.writeString( "{currentfile pix readhexstring pop}\n" );
            b.writeString( "false 3 colorimage\n" );
        }

        // Anything other than a byte array leaves only the newline.
        if( pixels instanceof byte[] )
        {
            // the format is 24 bit color
            byte[] pix = (byte[])pixels;
            int length = pix.length;
            if( level == 1 || checkOnly )
            {
                // Each step writes one pixel's R, G and B; the length is expected to be a multiple
                // of three.
                for( int x = 0; x < length; x += 3 )
                {
                    b.writeByteAsHexString( pix[x] );
                    b.writeByteAsHexString( pix[x + 1] );
                    b.writeByteAsHexString( pix[x + 2] );
                }
            }
            else
            {
                // A same-length copy in the same order, written in one toHexString call.
                byte[] rgb = new byte[length];
                int w = 0;
                for( int x = 0; x < length; x += 3 )
                {
                    rgb[w++] = pix[x + 0];
                    rgb[w++] = pix[x + 1];
                    rgb[w++] = pix[x + 2];
                }
                b.writeString( PostScriptOperators.toHexString( rgb ) );
            }
        }

        b.writeString( "\n" );
        return null;
    }

    /**
     * Returns the accumulated resource definitions, or null when no resource image has been
     * defined yet.
     */
    protected MemoryStream getImageResources()
    {
        return this.imageResources;
    }

    /**
     * Writes the image data as a named, reusable PostScript data source.
     * 
     * @param image the image to write
     * @param colorModel the color model of the pixel data
     * @param pixelData the image data to write
     * @param imageName the name of the dictionary
     * @param imageStream where to write the data
     * @param checkOnly if true, no image operator is written and the pixels are written one by one
     */
    private void writeNamedImage( Image image, ColorModel colorModel, Object pixelData, String imageName,
                                  MemoryStream imageStream, boolean checkOnly )
    {
        // The hex data is read from the file through ASCIIHexDecode, and ReusableStreamDecode lets
        // the result be read more than once.
        imageStream.writeString( "currentfile /ASCIIHexDecode filter /ReusableStreamDecode filter\n" );
        Object pixels = pixelData;
        ColorModel model = colorModel;
        // For BufferedImages other than the 555, 565 and 16-bit gray types, the passed model and
        // pixels are replaced by the raster's own.
        if( image instanceof BufferedImage )
        {
            if( ((BufferedImage)image).getType() == BufferedImage.TYPE_USHORT_555_RGB ||
                ((BufferedImage)image).getType() == BufferedImage.TYPE_USHORT_565_RGB ||
                ((BufferedImage)image).getType() == BufferedImage.TYPE_USHORT_GRAY )
            {
                // keep the given model and data
                ;
            }
            else
            {
                BufferedImage bi = (BufferedImage)image;
                model = bi.getColorModel();
                DataBuffer db = bi.getRaster().getDataBuffer();
                if( db instanceof DataBufferInt )
                {
                    pixels = ((DataBufferInt)db).getData();
                }
                else
                {
                    pixels = ((DataBufferByte)db).getData();
                }
            }
        }
        else
        {
            // Without pixels or a model, a non-buffered image produces only the filter header.
            if( pixels == null || model == null )
            {
                return;
            }
        }

        if( model instanceof IndexColorModel )
        {
            writeIndexedColorData( (IndexColorModel)model, pixels, imageStream, checkOnly );
        }
        else if( model instanceof DirectColorModel )
        {
            writeDirectColorData( (DirectColorModel)model, pixels, imageStream, checkOnly );
        }
        else
        {
            // Any model that is neither indexed nor direct is treated as a four-byte component
            // model, and image is expected to be a BufferedImage.
            writeComponentColorData( ((BufferedImage)image).getType(), (ComponentColorModel)model, pixels, 4,
                                     imageStream, checkOnly );
        }

        // The > marks the end of the hex data. The def binds the decoded, reusable stream to
        // imageName.
        imageStream.writeString( " >\n" );
        imageStream.writeString( " /" + imageName + " exch def" + "\n" );
    }

    /**
     * Makes sure no opaque pixel has the colour chosen as mask. It returns the changed
     * BufferedImage for int rasters, the changed array for plain int pixel data, and null
     * otherwise.
     */
    private Object applyMaskColor( Image image, ColorModel colorModel, Object pixelData )
    {
        int rgb = maskColor;
        int alpha = 255;
        // The mask colour is given full alpha so it is compared with opaque pixels only.
        rgb = rgb | (alpha << 24);
        if( image instanceof BufferedImage )
        {
            ColorModel cm;
            BufferedImage bi = (BufferedImage)image;
            cm = bi.getColorModel();
            DataBuffer db = bi.getRaster().getDataBuffer();
            if( db instanceof DataBufferInt )
            {
                // The raster's backing array is changed in place, so the passed image itself is
                // changed; setRGB writes the same values back.
                int[] pixels = (int[])replaceMaskColor( rgb, ((DataBufferInt)db).getData() );
                bi.setRGB( 0, 0, bi.getWidth(), bi.getHeight(), pixels, 0, bi.getWidth() );
                return bi;
            }
        }
        else if( pixelData instanceof int[] )
        {
            return replaceMaskColor( rgb, pixelData );
        }
        return null;
    }

    /**
     * If an opaque pixel has the mask colour, every pixel equal to the transparent maskColor gets
     * a new value, which becomes the new maskColor. Example: opaque black 0xFF000000 and
     * transparent 0x00000000 give the new mask 1, written as MaskColor [0 0 1].
     */
    private Object replaceMaskColor( int rgb, Object pixelData )
    {
        int newRgb = 0;
        int i = 0;
        int[] pix = (int[])pixelData;
        for( i = 0; i < pix.length; i++ )
        {
            // Only the first opaque match matters; the loop stops after the replacement.
            if( pix[i] == rgb )
            {
                // an opaque pixel has the mask color, so choose an unused value as new mask color
                newRgb++;
                // The candidate starts at 1 and goes up by one each time a pixel equal to the
                // current candidate is found in the pass.
                for( int a = 0; a < pix.length; a++ )
                {
                    if( pix[a] == newRgb )
                    {
                        newRgb++;
                    }
                }
                // Pixels are compared with the old maskColor, alpha bits included, so opaque
                // pixels are never changed.
                for( int a = 0; a < pix.length; a++ )
                {
                    if( pix[a] == maskColor )
                    {
                        pix[a] = newRgb;
                    }
                }
                // The caller takes the new value, with its alpha dropped, as the MaskColor.
                maskColor = newRgb;
                break;
            }
        }
        return pix;
    }

    /**
     * Defines a procedure named imageData that draws a level-3 ImageType 4 image. Samples equal to
     * the mask colour are not painted. It returns the procedure name for the caller to write.
     */
    private String writeMaskedImageDictionary( double width, double height, int rgb, String datastreamName,
                                               MemoryStream b )
    {
        // The byte casts take the three channels of the 24-bit mask colour; & 0xFF below turns
        // them back into 0 to 255.
        byte r = (byte)(rgb >> 16);
        byte g = (byte)(rgb >> 8);
        byte bl = (byte)rgb;
        String dictionary = "imageData";
        b.writeString( "/" + dictionary + " {\n" );
        // q and Q surround the drawing with the operators bound to those names.
        b.writeString( "q\n" );
        b.writeString( " /DeviceRGB setcolorspace\n" );
        b.writeString( "  << /ImageType 4\n" );
        b.writeString( "     /MaskColor [" + (r & 0xFF) + " " + (g & 0xFF) + " " + (bl & 0xFF) + "]" + "\n" );
        b.writeString( "     /Width " + (int)width + "\n" );
        b.writeString( "     /Height " + (int)height + "\n" );
        b.writeString( "     /BitsPerComponent 8\n" );
        // The decode array maps the 8-bit samples of each RGB component onto 0 to 1.
        b.writeString( "     /Decode [0 1 0 1 0 1]\n" );
        // Written from the double arguments, so the numbers show a decimal part, for example 40.0.
        b.writeString( "     /ImageMatrix [ " + width + " 0 0 " + height + " 0 0 ]" + "\n" );
        // The stream name given by the caller must already be defined, as writeNamedImage does,
        // before the procedure runs.
        b.writeString( "     /DataSource " + datastreamName + "\n" );
        b.writeString( "  >> image\n" );
        b.writeString( "Q } def\n" );
        return dictionary;
    }
}
