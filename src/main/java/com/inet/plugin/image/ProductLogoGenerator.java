package com.inet.plugin.image;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.RemoteGuiInformation;
import com.inet.plugin.ServerPluginManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import javax.annotation.SuppressFBWarnings;
import javax.imageio.ImageIO;

/**
 * This class creates product logos, by default the icon or text logo is used.
 */
public class ProductLogoGenerator {

    /**
     * Value of the {@link ConfigKey#IMPRINT_LOGO_URL} in Config.
     */
    private static final ConfigValue<String> imprintLogoUrl = new ConfigValue<String>(
            ConfigKey.IMPRINT_LOGO_URL );

    /**
     * Value of the {@link ConfigKey#IMPRINT_LOGO_WITH_TEXT} in Config.
     */
    private static final ConfigValue<Boolean> imprintLogoWithText = new ConfigValue<Boolean>(
            ConfigKey.IMPRINT_LOGO_WITH_TEXT );

    /**
     * Keep a map of cached logo images. The following rules apply:
     * - the key is a simple Integer in the height of the image, negative for inverse text color.
     * - the value is a byte array of the generated image.
     */
    private static HashMap<Integer, byte[]> logoCache = new HashMap<Integer, byte[]>();

    /**
     * Keep a map of cached vendor logo images. The following rules apply:
     * - the key is a simple Integer in the height of the image, negative for inverse text color.
     * - the value is a byte array of the generated image.
     */
    private static HashMap<Integer, byte[]> vendorLogoCache = new HashMap<Integer, byte[]>();

    /**
     * Store the scaled logo image.
     */
    private static HashMap<Integer, byte[]> scaledLogoCache = new HashMap<Integer, byte[]>();

    /**
     * These three values record what logoCache and scaledLogoCache were built for; a change in any
     * of them empties the caches on the next cached call.
     */
    private static String cachedTitle = null;

    private static String cachedLogoUrl = null;

    private static Boolean cachedIconOnly = null;

    /**
     * Get a provided or generated logo in PNG Format.
     * @param providedLogoURL the logo url, optional, may be null.
     * @param title the title of the custom logo that is shown if no fallback logo exists
     * @param height the target height of the logo
     * @param icononly if true an icon is generated sized 'height x height'
     * @param inverseTextColor if true the text is drawn in inverse color
     * @param vendorLogo if true use the server logo in priority over the provided logo.
     * @param fallbackToGenerated if true and if logo not available in any of the resource drectory, returns generated logo
     * @param cacheLogo if true, the generated logo is cache for further calls
     * @param includePadding if true, the logo is drawn with padding around it, otherwise we strech the logo to the fit
     *            size
     * @return the image data or null if the image could not be loaded
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    public static byte[] getLogo( String providedLogoURL, String title, int height, boolean icononly,
            boolean inverseTextColor, boolean vendorLogo, boolean fallbackToGenerated, boolean cacheLogo,
            boolean includePadding ) {
        // A vendor logo skips all URL resolution here, and generateProductLogo falls back to the
        // application's own logo URL.
        URL logoURL = null;
        if( !vendorLogo ) {
            String location = providedLogoURL;
            if( location == null ) {
                // With no explicit URL the configured imprint logo is used, and the imprint text
                // setting decides whether the caller's text-logo request becomes icon only; an
                // icon-only request is never turned into a text logo.
                location = imprintLogoUrl.get();
                if( !icononly ) {
                    if( imprintLogoWithText.get().booleanValue() ) {
                        icononly = false;
                    } else {
                        icononly = true;
                    }
                }
            }
            if( !StringFunctions.isEmpty( location ) ) {
                logoURL = IOFunctions.getURLFromString( location );
                // Only http and https URLs survive this check; any other protocol must be resolved
                // as a local resource or file below.
                if( !"http".equals( logoURL.getProtocol() ) && !"https".equals( logoURL.getProtocol() ) ) {
                    logoURL = null;
                }
                try {
                    // check for local resources
                    Path path = Paths.get( location );
                    // Relative locations are resolved through Persistence and absolute ones on the
                    // file system; a location that is no valid path throws, the exception is
                    // ignored, and the URL from the check above stays.
                    if( !path.isAbsolute() ) {
                        PersistenceEntry entry = Persistence.getInstance().resolve( location );
                        if( entry.exists() ) {
                            logoURL = entry.toURL();
                        }
                    } else {
                        if( path.toFile().exists() ) {
                            logoURL = path.toUri().toURL();
                        }
                    }
                } catch( Exception ignore ) {
                    // ignore
                }
                try {
                    // Last attempt: a plain file path that Paths accepted but the earlier lookup
                    // did not turn into a URL.
                    if( logoURL == null && Paths.get( location ).toFile().isFile() ) {
                        logoURL = IOFunctions.getFileURL( location );
                    }
                } catch( IOException e ) {
                    LogManager.getApplicationLogger().debug( e );
                }
            }
            // With no usable URL and fallbackToGenerated false, the caller gets null instead of
            // the built-in logo.
            if( logoURL == null && !fallbackToGenerated ) {
                return null;
            }
        }
        return generateProductLogo( logoURL, title, height, icononly, inverseTextColor, vendorLogo, cacheLogo,
                includePadding );
    }

    /**
     * Get a generated logo in PNG Format.
     * @param logoURL the logo url, optional, may be null.
     * @param title the title that is shown if no fallback logo exists, if missing, the application name is used
     * @param height the target height of the logo
     * @param icononly if true a icon is generated sized 'height x height'
     * @param inverseTextColor if true the text is drawn in inverse color
     * @param vendorLogo if true use the server logo in priority over the provided logo.
     * @param cacheLogo if true, the generated logo is cache for further calls
     * @param includePadding if true, the logo is drawn with padding around it, otherwise we strech the logo to the fit
     *            size
     * @return the image data or null if the image could not be loaded
     */
    public static byte[] generateProductLogo( URL logoURL, String title, int height, boolean icononly,
            boolean inverseTextColor, boolean vendorLogo, boolean cacheLogo, boolean includePadding ) {
        try {
            final ServerPluginManager pluginManager = ServerPluginManager.getInstance();
            final ApplicationDescription desc = ApplicationDescription.get();
            RemoteGuiInformation guiInformation = desc.getRemoteGuiInformation();
            if( logoURL == null ) {
                logoURL = guiInformation.getLogoURL();
            }
            if( title == null ) {
                title = guiInformation.getTitle();
            }
            if( StringFunctions.isEmpty( title ) ) {
                title = desc.getApplicationName();
            }
            HashMap<Integer, byte[]> cacheRef = logoCache;
            if( cacheLogo ) {
                // Cache invalidation happens only when caching is requested, so an uncached call
                // with other values leaves the cached entries and their recorded keys untouched.
                if( cachedTitle == null || !cachedTitle.equals( title ) ) {
                    logoCache.clear();
                    scaledLogoCache.clear();
                    cachedTitle = title;
                }
                if( logoURL != null && (cachedLogoUrl == null || !cachedLogoUrl.equals( logoURL.toString() )) ) {
                    logoCache.clear();
                    scaledLogoCache.clear();
                    cachedLogoUrl = logoURL.toString();
                }
                if( cachedIconOnly == null || cachedIconOnly.booleanValue() != icononly ) {
                    logoCache.clear();
                    scaledLogoCache.clear();
                    cachedIconOnly = Boolean.valueOf( icononly );
                }
            }
            // The vendor logo always shows the application name and has its own cache, so it
            // cannot mix with entries for custom titles.
            if( vendorLogo ) {
                title = desc.getApplicationName();
                cacheRef = vendorLogoCache;
            }

            // Unless an icon is drawn without padding, the picture takes 75% of the height with
            // the rest split as top and bottom border; height 40 gives imgHeight 30 and border 5.
            int imgHeight = (int)Math.floor(
                    height * ((includePadding || !icononly) ? /* border top and bottom */0.75f : 1f) );
            BufferedImage provided = null;
            ProductLogoProvider productLogoprovider = pluginManager.getOptionalInstance( ProductLogoProvider.class );
            if( productLogoprovider != null ) {
                provided = productLogoprovider.provideLogo( title, imgHeight, icononly, inverseTextColor );
            }
            // A provider image, or a URL logo in icon-only mode, is drawn without text; the scaled
            // cache is keyed only by height, so inverseTextColor does not separate its entries.
            if( (logoURL != null && icononly) || provided != null ) {
                // use provided image as icon only; always use icon for provided images
                byte[] buf = null;
                if( cacheLogo ) {
                    buf = scaledLogoCache.get( Integer.valueOf( height ) );
                }
                if( buf == null ) {
                    Image icon;
                    int iconWidth;
                    if( provided != null ) {
                        icon = provided;
                        iconWidth = provided.getWidth();
                    } else {
                        BufferedImage img = ImageIO.read( logoURL );
                        if( img == null ) {
                            throw new FileNotFoundException( logoURL.toString() );
                        }
                        // The width keeps the source aspect ratio at imgHeight; a 200x100 source
                        // at imgHeight 30 gives width 60.
                        iconWidth = (int)Math
                                .round( img.getWidth() / (double)img.getHeight() * imgHeight );
                        icon = img.getScaledInstance( iconWidth, imgHeight, Image.SCALE_SMOOTH );
                    }
                    int border = (height - imgHeight) / 2;
                    BufferedImage buffer = createBufferedImage( iconWidth + border * 2, height );
                    Graphics2D g2 = (Graphics2D)buffer.getGraphics();
                    setRenderingHints( g2 );
                    g2.drawImage( icon, border, border, iconWidth, imgHeight, null );
                    // save the image as PNG into a byte array.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ImageIO.write( buffer, "PNG", out );
                    buf = out.toByteArray();
                    if( cacheLogo ) {
                        scaledLogoCache.put( Integer.valueOf( height ), buf );
                    }
                }
                return buf;
            }
            // use the built in icon or icon+text with fix height of the given height parameter
            byte[] buf = null;
            // Inverse colour is stored under the negated height so both variants of one height
            // share a single map; height 40 inverse uses key -40.
            Integer key =
                    Integer.valueOf( height * (inverseTextColor ? /* faked key -> negative */-1 : /* normal key */1) );
            if( cacheLogo ) {
                buf = cacheRef.get( key );
            }
            // With no logo URL at all, nothing is generated and null is returned.
            if( buf == null && logoURL != null ) {
                // A canvas seven times as wide as tall is used only to measure text; it is
                // replaced once the font size is known.
                BufferedImage buffer = createBufferedImage( height * 7, height );

                Graphics2D g2 = (Graphics2D)buffer.getGraphics();
                setRenderingHints( g2 );

                // determine desired font size

                Font bfont = g2.getFont().deriveFont( Font.BOLD );
                TextLayout layout = new TextLayout( title, bfont, g2.getFontRenderContext() );
                Rectangle2D bounds = layout.getBounds();
                // allow up to 95% of the width + make size so that it doesn't grow too tall
                double imgTextWidth = buffer.getWidth( null );
                double imgTextHeight = buffer.getHeight( null );
                // The font starts at the picture height and shrinks one point per pass until the
                // text, including ascent, descent and double leading, is narrower than 95% of the
                // canvas width minus one height and lower than 80% of the canvas height.
                float fontsize = Math.min( buffer.getHeight(), imgHeight );
                while( imgTextWidth >= (buffer.getWidth( null ) - height) * 0.95
                        || imgTextHeight >= buffer.getHeight( null ) * 0.8 ) {
                    bfont = bfont.deriveFont( --fontsize );
                    layout = new TextLayout( title, bfont, g2.getFontRenderContext() );
                    bounds = layout.getBounds();
                    imgTextWidth = bounds
                            .createUnion( new Rectangle2D.Float( 0, -layout.getAscent() - layout.getLeading() * 2,
                                    layout.getAdvance(),
                                    layout.getAscent() + layout.getDescent() + layout.getLeading() * 2 ) )
                            .getWidth();
                    imgTextHeight = bounds
                            .createUnion( new Rectangle2D.Float( 0, -layout.getAscent() - layout.getLeading() * 2,
                                    layout.getAdvance(),
                                    layout.getAscent() + layout.getDescent() + layout.getLeading() * 2 ) )
                            .getHeight();
                }

                BufferedImage img = ImageIO.read( logoURL );
                if( img == null ) {
                    throw new FileNotFoundException( logoURL.toString() );
                }

                int iconWidth = (int)Math.round( img.getWidth() / (double)img.getHeight() * imgHeight );
                Image icon = img.getScaledInstance( iconWidth, imgHeight, Image.SCALE_SMOOTH );
                int border = (height - imgHeight) / 2;
                // The final width holds the icon, border on both sides and the text width divided
                // by 0.95, which gives the text about 5% extra room.
                buffer = createBufferedImage( (int)Math.ceil( imgTextWidth / 0.95 + iconWidth + border * 2 ), height );
                g2 = (Graphics2D)buffer.getGraphics();
                setRenderingHints( g2 );
                g2.drawImage( icon, border, border, iconWidth, imgHeight, null );

                g2.setFont( bfont );
                int bx = iconWidth + border * 2;
                // The baseline is placed so the measured text block is vertically centred in the
                // image.
                int by = (int)(buffer.getHeight( null ) / 2 + imgTextHeight / 2 - layout.getDescent()
                        - layout.getLeading() * 2);
                // Normal text is white for dark backgrounds; inverse text is black.
                g2.setColor( inverseTextColor ? Color.BLACK : Color.WHITE );
                g2.drawString( title, bx, by );

                // save the image as PNG into a byte array.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write( buffer, "PNG", out );
                buf = out.toByteArray();
                if( cacheLogo ) {
                    cacheRef.put( key, buf );
                }
            }
            return buf;
        } catch( Throwable e ) {
            LogManager.getApplicationLogger().warn( e );
        }
        return null;
    }

    /**
     * @param width of the image
     * @param height of the image
     * @return the image
     */
    private static BufferedImage createBufferedImage( int width, int height ) {
        return new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
    }

    /**
     * @param g2 the graphic to set hints on
     */
    private static void setRenderingHints( Graphics2D g2 ) {
        g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
    }

}
