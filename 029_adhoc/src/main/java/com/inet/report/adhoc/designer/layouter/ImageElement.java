package com.inet.report.adhoc.designer.layouter;

import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.adhoc.designer.RenderedElement;
import com.inet.report.adhoc.designer.RenderedElementStyle;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writes an image in a would-be position.
 */
public class ImageElement {

    @Nonnull
    private final String rendererID;

    /**
     * Used when imageData is null or is not PNG, JPEG or GIF.
     */
    @Nonnull
    private final BufferedImage image;

    private final byte @Nullable [] imageData;

    @Nonnull
    private final Rectangle bounds;

    /**
     * Image size in pixels, written as the img width and height attributes; the div's size comes
     * from bounds instead.
     */
    private final int imageWidth;

    private final int imageHeight;

    @Nonnull
    private final Adornment adornment;

    @Nullable
    private final String linkUrl;

    @Nullable
    private final String tooltip;

    /**
     * Create a new image element.
     * 
     * @param rendererID (@Nonnull) renderer ID of the element
     * @param image (@Nonnull) image of the element which will used if there is not an encoded data-url.
     * @param imageData (@Nullable) encoded data url of the element.
     * @param bounds (@Nonnull) position and size of the element.
     * @param imageRect (@Nonnull) size of the image.
     * @param adornment (@Nonnull) border element for the image.
     * @param linkUrl (@Nullable) URL of the the used hyperlink if there is one.
     * @param tooltip (@Nullable) An tooltip that will set for the image.
     */
    public ImageElement( @Nonnull String rendererID, @Nonnull BufferedImage image, byte @Nullable [] imageData,
            @Nonnull Rectangle bounds, @Nonnull Rectangle imageRect, @Nonnull Adornment adornment,
            @Nullable String linkUrl, @Nullable String tooltip ) {
        this.rendererID = rendererID;
        this.image = image;
        this.imageData = imageData;
        this.bounds = bounds;
        this.imageWidth = imageRect.width;
        this.imageHeight = imageRect.height;
        this.adornment = adornment;
        this.linkUrl = linkUrl;
        this.tooltip = tooltip;
    }

    /**
     * Append the element data as HTML.
     * 
     * @param parentRendererID (@Nonnull) The parent renderer ID.
     * @return (@Nonnull) An RenderedElement for the image.
     */
    public @Nonnull
    RenderedElement toElement( @Nonnull String parentRendererID ) {
        MemoryStream buf = new MemoryStream();

        buf.writeASCII( "<div id='" );
        buf.writeASCII( rendererID );
        buf.writeASCII( "' class='" );
        buf.writeASCII( RenderedElementStyle.createElementStyleClassName( rendererID ) );
        buf.writeASCII( "'>" );

        if( linkUrl != null ) {
            buf.writeASCII( "<a href='" );
            // The link and tooltip are written as they are; DesignerLayout HTML-encodes them
            // before building this element.
            buf.writeUTF8( linkUrl );
            buf.writeASCII( "' target='_blank'>" );
        }
        buf.writeASCII( "<img style='max-width: 100%;' width='" );
        buf.writeIntAsString( imageWidth );
        buf.writeASCII( "' height='" );
        buf.writeIntAsString( imageHeight );
        if( tooltip != null ) {
            buf.writeASCII( "' title='" );
            buf.writeUTF8( tooltip );
        }
        buf.writeASCII( "' src='" );

        byte[] imageData = this.imageData;
        if( imageData != null ) {
            // Only PNG, JPEG and GIF data is embedded directly as base64; for any other type the
            // local copy is cleared so the image is re-encoded below.
            String mimeType = MimeTypes.getMimeTypeFromData( imageData );
            switch( mimeType ) {
                case "image/png" :
                case "image/jpeg" :
                case "image/gif" :
                    buf.writeASCII( "data:" );
                    buf.writeASCII( mimeType );
                    buf.writeASCII( ";base64," );
                    buf.write( Base64.getEncoder().encode( imageData ) );
                    break;
                default :
                    // other formats are written from the image instead
                    imageData = null;
                    break;
            }
        }
        // If encoding fails, src stays empty and the element is still returned.
        if( imageData == null && image != null ) {
            try {
                buf.write( IOFunctions.getDataURL( image ) );
            } catch( IOException e ) {
                BaseUtils.printStackTrace( e );
            }
        }
        buf.writeASCII( "'>" );
        if( linkUrl != null ) {
            buf.writeASCII( "</a>" );
        }
        buf.writeASCII( "</div>" );
        String contentString = buf.toString();
        return RenderedElement.forElement( parentRendererID, rendererID, contentString );
    }

    /**
     * The style of the element without a shift.
     * 
     * @return (@Nonnull) an new style that contains the default values for the CSS styles.
     */
    public @Nonnull
    RenderedElementStyle getDefaultStyle() {
        return buildStyle( 0, 0 );
    }

    /**
     * The style of the element, shifted by the given offsets.
     * 
     * @param shiftXTwips value that will be added to the 'left' style.
     * @param shiftYTwips value that will be added to the 'top' style.
     * @return (@Nonnull) an new style that contains the values for the CSS styles.
     */
    public @Nonnull
    RenderedElementStyle buildStyle( int shiftXTwips, int shiftYTwips ) {
        // Calc top/left/width/height including border considerations
        int pixelBorderWidth = HtmlUtils.round( adornment.getLineWidth() );
        int leftBorderWidth = HtmlUtils.getBorderWidth( pixelBorderWidth, adornment.getLeftStyle() );
        int topBorderSize = HtmlUtils.getBorderWidth( pixelBorderWidth, adornment.getTopStyle() );

        // The left and top are moved back by the border widths so that the border sits outside the
        // image area. The border width is converted again here, e.g. a left border of 30 subtracts
        // twipsToPixel(30).
        int positionXTwips = bounds.x + shiftXTwips - HtmlUtils.twipsToPixel( leftBorderWidth );
        int positionYTwips = bounds.y + shiftYTwips - HtmlUtils.twipsToPixel( topBorderSize );
        Map<String, String> styleAttributes = new HashMap<>();
        styleAttributes.put( "position", "absolute" );
        styleAttributes.put( "left", positionXTwips + "px" );
        styleAttributes.put( "top", positionYTwips + "px" );
        styleAttributes.put( "width", bounds.width + "px" );
        styleAttributes.put( "height", bounds.height + "px" );
        styleAttributes.put( "background-color", ColorUtils.convertAbgrToHtmlColor( adornment.getBackColor() ) );

        return RenderedElementStyle.forElement( rendererID, styleAttributes, adornment );
    }

}
