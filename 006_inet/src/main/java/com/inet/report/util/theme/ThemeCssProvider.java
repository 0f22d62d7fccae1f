package com.inet.report.util.theme;

import com.inet.file.FileCombiner;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.util.RenderDataUtils;
import com.inet.shared.servlet.ServletUtils;
import com.inet.theme.ReflectionThemeService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Loads theme css from the theme server plugin.
 */
public class ThemeCssProvider extends ReflectionThemeService {

    /**
     * Created lazily in getInstance. If construction throws, this stays null and the next call
     * tries again.
     */
    private static ThemeCssProvider instance;

    /**
     * -1 means unknown. It is set on each successful themed render. An inactive theme or a failure
     * leaves the previous value.
     */
    private static long lastModified = -1;

    private ThemeCssProvider( String cssResouceName ) throws Throwable {
        super( cssResouceName, false );
    }

    /**
     * @return the singleton instance of the ThemeCssProvider
     * @throws Throwable if initialization of the provider fails
     */
    public static synchronized ThemeCssProvider getInstance() throws Throwable {
        if( instance == null ) {
            // This resource name must match the one registered in registerThemeResource, or the
            // provider serves rules nobody registered.
            instance = new ThemeCssProvider( "htmlviewer.styles.css" );
        }
        return instance;
    }

    /**
     * Registers the theme design-rule resource with the theme server plugin.
     *
     * @param pluginManager plugin manager used during theme server startup
     * @throws Throwable when theme classes cannot be loaded or registration fails
     */
    public static void registerThemeResource( ServerPluginManager pluginManager ) throws Throwable {
        // Loaded by name through the theme class loader rather than referenced directly.
        Class themeResourceClass = ReflectionThemeService.getThemeClassloader().loadClass("com.inet.shared.plugins.theme.server.ThemeResource" );
        // The name here must equal the one passed in getInstance. The design rules ship next to
        // HtmlDocumentWriter.
        Object themeResource = themeResourceClass.getConstructor( String.class, URL.class ).newInstance( "htmlviewer.styles.css", HtmlDocumentWriter.class.getResource( "viewer/less/design.rules.less" ) ); //$NON-NLS-1$ //$NON-NLS-2$
        pluginManager.register( themeResourceClass, themeResource );
    }

    /**
     * Renders the current theme CSS, falling back to the default CSS when theming fails.
     *
     * @param req current request used for theme resolution
     * @param response current response used for theme rendering
     * @return CSS text to embed in the report document
     * @throws IOException when fallback CSS cannot be loaded
     */
    public static String renderTheme(HttpServletRequest req, HttpServletResponse response) throws IOException {
        try {
            ThemeCssProvider provider = getInstance();
            if( provider.isThemeingActive( req ) ) {
                // Every header is hidden and the body is captured, so the theme is rendered once
                // as plain CSS text.
                HeaderlessRequest r = new HeaderlessRequest( req );
                CapturingResponse resp = new CapturingResponse( response );
                if( provider.serveCorporateTheme( r, resp ) ) {
                    String headerDate = resp.getLastModifiedHeader();
                    if( headerDate != null ) {
                        // A header the formatter cannot parse throws, so the default CSS is
                        // returned and lastModified keeps its previous value.
                        lastModified = ServletUtils.getFormatter().parse( headerDate ).getTime();
                    } else {
                        lastModified = -1;
                    }
                    return resp.getContent();
                }
            }
        } catch( Throwable t ) {
            // Any Throwable lands here, including a failed singleton construction. The default CSS
            // below is then returned.
            LogManager.getConfigLogger().error( t );
        }
        // Also reached when theming is inactive for this request or serveCorporateTheme returns
        // false.
        return DefaultThemeCss.loadDefaultCss();
    }

    @Override
    protected boolean serveDefaultTheme( HttpServletResponse response ) throws Throwable {
        // If no combined file exists, nothing is written, yet the method still reports the default
        // theme as served.
        FileCombiner.CombinedFile css = RenderDataUtils.getFileCombinerTheme().getCombinedFile( "htmlviewerdefaulttheme.css" );
        if( css != null ) {
            try( InputStream in = css.getStream() ) {
                IOFunctions.copyData( in, response.getOutputStream() );
            }
        }
        return true;
    }

    /**
     * @return the last modified time of the current theme in milliseconds since the epoch
     */
    public static long getLastModified() {
        return lastModified;
    }

    /**
     * Request wrapper that hides the browser header so theme rendering is not browser dependent.
     */
    public static class HeaderlessRequest extends HttpServletRequestWrapper {

        /**
         * Creates a request wrapper with hidden headers.
         *
         * @param request the current request
         */
        public HeaderlessRequest( HttpServletRequest request ) {
            super( request );
        }

        @Override
        public String getHeader( String name ) {
            return null; // no request browser header so we render non browser dependent content
        }
    }

    /**
     * Response wrapper that captures theme output and relevant generated headers.
     */
    public static class CapturingResponse extends HttpServletResponseWrapper {

        private CaptureOutputStream buffer = new CaptureOutputStream();

        private String lastModifiedHeader;

        /**
         * Creates a capturing response wrapper.
         *
         * @param response the response wrapped by this object
         */
        public CapturingResponse( HttpServletResponse response ) {
            super( response );
        }

        /**
         * Status and length are swallowed so the captured render leaves the real response
         * untouched.
         */
        @Override
        public void setStatus( int sc ) {
            // ignore
        }

        @Override
        public void setContentLength( int len ) {
            // ignore
        }

        @Override
        public void setHeader( String name, String value ) {
            // The match is exact and case-sensitive. Every other header is dropped and never
            // reaches the wrapped response.
            if( "last-modified".equals( name ) ) {
                lastModifiedHeader = value;
            }
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            // Every call returns the same buffer, so all writes from the theme service accumulate
            // in one place.
            return buffer;
        }

        /**
         * @return the captured response body as a UTF-8 string
         */
        public String getContent() {
            // The bytes are decoded as UTF-8 whatever content type the theme service set.
            return BaseUtils.getStringUTF8( buffer.getBytes() );
        }

        /**
         * @return the captured last-modified response header value, or null when not provided
         */
        public String getLastModifiedHeader() {
            return lastModifiedHeader;
        }
    }

    /**
     * Servlet output stream that writes captured response data into an in-memory buffer.
     */
    public static class CaptureOutputStream extends ServletOutputStream {

        private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        @Override
        public void write( int b ) throws IOException {
            buffer.write( b );
        }

        /**
         * @return the captured bytes written to this stream
         */
        public byte[] getBytes() {
            return buffer.toByteArray();
        }

        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public void setWriteListener( WriteListener writeListener ) {
            // no async support for byte array output stream
        }
    }
}
