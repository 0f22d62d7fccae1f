/*
 * Serves the ad hoc reporting client over HTTP. A GET returns one of two generated HTML pages, and
 * a POST parses an XML request document, runs it through a request handler cached in the HTTP
 * session, and writes an XML response. service passes each request to ServletFilterHelper with the
 * servlet itself as the FilterChain, so the real work happens in doFilter. doFilter builds a
 * WebUserInfo, checks system permissions and destroys that info in its finally block. Failures
 * that are not answered in XML become small HTML error pages whose status and message come from
 * ErrorPageType.
 */
package com.inet.adhoc.server;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IPathResolver;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.io.AHRequestHandler;
import com.inet.adhoc.server.visualdb.VLCommandClient;
import com.inet.report.BaseUtils;
import com.inet.report.LicenseProvider;
import com.inet.report.ServerInitializer;
import com.inet.report.SystemPermissionChecker;
import com.inet.report.i18n.Msg;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.permissions.WebUserInfoHandler;
import com.inet.report.servlets.ServletFilterHelper;
import com.inet.report.util.ServletConfigHolder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;

import javax.management.ServiceNotFoundException;
import javax.servlet.FilterChain;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The is the main servlet of the adhoc reporting. Handle all request from the
 * applet.
 */
public class AdHocServlet extends HttpServlet implements FilterChain {

    /**
     * Created once in init and shared by all requests; doFilter, hasAccess and getRequestHandler
     * read it without a null check, so init must have run first.
     */
    private IRequestHandlerFactory requestHandlerFactory;

    /**
     * The config is put into ServletConfigHolder before ServerInitializer.initialize runs, and the
     * factory is fetched only after initialization.
     */
    @Override
    public void init( ServletConfig config ) throws ServletException {

        super.init( config );
        ServletConfigHolder.setConfig( config );
        ServerInitializer.initialize();
        requestHandlerFactory = AHRequestHandlerFactory.getInstance( false, true );

    }

    /**
     * Overriding the HTTP service method means doGet and doPost of HttpServlet are never reached;
     * doFilter dispatches on getMethod itself.
     */
    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {

        ServletFilterHelper.doFilter( request, response, this );
    }

    /**
     * Pairs each kind of error page with the HTTP status it sends and the ErrorCodes entry whose
     * i18n key supplies the message text; for example, adhocInactive sends 503 and internalError
     * sends 500.
     */
    private static enum ErrorPageType {
        noDatasource( HttpServletResponse.SC_FORBIDDEN,
                      ErrorCodes.noDatasource ), noLayouts( HttpServletResponse.SC_FORBIDDEN, ErrorCodes.noLayouts ), forbidden(
                                                                                                                                 HttpServletResponse.SC_FORBIDDEN,
                                                                                                                                 ErrorCodes.forbidden ), adhocInactive(
                                                                                                                                                                       HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                                                                                                                                                                       ErrorCodes.adhocInactive ), internalError(
                                                                                                                                                                                                                  HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                                                                                                                                                                                                  ErrorCodes.internalError );

        private final int responseCode;

        private final ErrorCodes errorCode;

        ErrorPageType( int responseCode, ErrorCodes errorCode ) {
            this.responseCode = responseCode;
            this.errorCode = errorCode;
        }

        /**
         * @return the responseCode
         */
        public int getResponseCode() {
            return responseCode;
        }

        /**
         * @return the errorCode
         */
        public ErrorCodes getErrorCode() {
            return errorCode;
        }

    }

    /**
     * FilterChain callback that handles one request end to end: locale, user info, permission
     * check, path resolver update, handler lookup, then the GET or POST branch.
     */
    @Override
    public void doFilter( ServletRequest servletRequest, ServletResponse servletResponse ) throws ServletException, IOException {

        HttpServletRequest request = (HttpServletRequest)servletRequest;
        HttpServletResponse response = (HttpServletResponse)servletResponse;
        // The thread locale is set from the request first, so messages produced later on this
        // thread can use it.
        Msg.setThreadLocale( request );

        try {

            WebUserInfo webUserInfo = WebUserInfoFactory.generateWebUserInfo( request, response, new WebUserInfoHandler() );
            if( webUserInfo == null ) {
                // A null user info ends the request without writing anything here; the finally
                // block still runs destroyWebUserInfo.
                return;
            }

            // get the session
            final HttpSession session = request.getSession( true );

            // check system permissions
            if( !SystemPermissionChecker.checkAccess( webUserInfo, Permission.INTERFACE_ADHOC ) && !SystemPermissionChecker.checkAccess( webUserInfo, Permission.INTERFACE_REMOTEDATASOURCES ) && !SystemPermissionChecker.checkAccess( webUserInfo, Permission.INTERFACE_REMOTEDESIGNER ) ) {
                // no right manage adhoc
                writeErrorPage( request.getLocale(), response, ErrorPageType.forbidden );
                // Passing this check needs at least one of three interface permissions, and a POST
                // is checked again per command in hasAccess. A user with only remote datasource
                // rights passes here but is refused ad hoc commands there.
                return;
            }

            // Update context of the resolver to load folder from the servlet context
            try {
                // Runs on every request so the shared static factory resolves paths against this
                // servlet's context; a LinkageError here is swallowed so the request can still go
                // on.
                IRequestHandlerFactory.getStaticInstance().updatePathResovler( new ServletContextPathResolver( getServletContext() ) );
            } catch( LinkageError ex ) {
                // ignore
            }

            // get user data in session cache
            IRequestHandler requestHandler = getRequestHandler( session, webUserInfo, request.getLocale() );

            // The GET branch serves HTML only: service check, template checks, then a page chosen
            // by the path that remains once the prefixes are cut.
            if( "GET".equalsIgnoreCase( request.getMethod() ) ) {
                // Get the html page
                if( !requestHandlerFactory.isServiceEnabled() ) {
                    // Caught by the outer catch and answered with the adhocInactive page (503).
                    throw new ServiceNotFoundException();
                }

                // Set before the template checks so the error pages written below also go out as
                // text/html.
                response.setContentType( "text/html" );

                // Check the current template data and send error if no
                // templates available
                if( requestHandler instanceof AHRequestHandler ) {
                    AHRequestHandler ahHandler = (AHRequestHandler)requestHandler;
                    // Layouts are checked before the datasource, so a handler lacking both reports
                    // noLayouts.
                    if( !ahHandler.hasLayouts() ) {
                        writeErrorPage( request.getLocale(), response, ErrorPageType.noLayouts );
                        return;
                    }
                    if( !ahHandler.hasDatasource() ) {
                        writeErrorPage( request.getLocale(), response, ErrorPageType.noDatasource );
                        return;
                    }
                }

                response.setStatus( HttpServletResponse.SC_OK );
                PrintWriter out = response.getWriter();
                // Example: a request URI "/app/adhoc/applet.html" with context "/app" and servlet
                // path "/adhoc" becomes "/applet.html" and then "applet.html". A URI ending in the
                // servlet path yields "", which selects the frameset page.
                String path = request.getRequestURI();
                String context = request.getContextPath();
                if( path != null ) {
                    if( context != null && path.startsWith( context ) ) {
                        path = path.substring( context.length() );
                    }
                    String servlet = request.getServletPath();
                    if( path.startsWith( servlet ) ) {
                        path = path.substring( servlet.length() );
                    }
                    path = path.startsWith( "/" ) ? path.substring( 1 ) : path;
                }

                String page = getHtmlPage( path, request );
                // An unknown page name yields null, so the client gets status 200 with an empty
                // body.
                if( page != null ) {
                    out.write( page );
                    out.flush();
                }
                out.close();

                return;
            } else if( !"POST".equalsIgnoreCase( request.getMethod() ) ) {
                response.setStatus( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
                return;
            }

            // The POST body must be an XML document. Parse errors reach the outer catch and
            // produce the internalError page.
            DocumentBuilder db = AHBaseUtils.getDocumentBuilderFactory().newDocumentBuilder();
            // external entities are not loaded
            db.setEntityResolver( new EntityResolver() {
                @Override
                public InputSource resolveEntity( String publicId, String systemId ) {
                    return new InputSource( new StringReader( "" ) );
                }
            } );
            Document d = db.parse( request.getInputStream() );

            // parse request
            Request req = new Request();
            // The request command and its properties are read from the root element; hasAccess
            // depends on them.
            req.readXMLElement( d.getDocumentElement() );

            // check access
            if( !hasAccess( req, webUserInfo ) ) {
                // hasAccess may also throw ServiceNotFoundException, which the outer catch turns
                // into the 503 page.
                writeErrorPage( request.getLocale(), response, ErrorPageType.forbidden );
                return;
            }

            IResponse resp;
            // remote designer requests need the plus version
            if( req.isRemoteDesignerRequest() && !LicenseProvider.getLicense().isPlusVersion() ) {
                // A remote designer request without the plus license is not passed to the handler;
                // the client receives an ErrorResponse in the normal XML reply with status 200.
                resp = new ErrorResponse( req, null, ErrorCodes.plusVersionRequired, request.getLocale() );
                ((ErrorResponse)resp).setType( 1 );
            } else {
                try {
                    // A ResponseException carries a ready response, which is sent as is. Any other
                    // Throwable, including Errors, is logged and wrapped, so handler failures
                    // still produce an XML reply.
                    resp = requestHandler.handleRequest( req, false );
                } catch( ResponseException re ) {
                    resp = re.getResponse();
                } catch( Throwable e ) { // necessary to catch all errors
                    BaseUtils.error( e );
                    resp = new ErrorResponse( req, e );
                }
            }

            // prepare response
            Document doc = AHBaseUtils.createBlankDocument();
            // The reply is rendered in the handler's stored user locale, which is fixed when the
            // handler is created, not in the locale of this request.
            doc.appendChild( resp.getXMLElement( doc, requestHandler.getUserLocale() ) );

            response.setStatus( HttpServletResponse.SC_OK );
            response.setContentType( "text/xml" );
            ServletOutputStream out = response.getOutputStream();
            AHBaseUtils.transform( doc, new StreamResult( out ) );
            out.close();

        } catch( ServiceNotFoundException e ) {
            // Raised by the GET service check or by hasAccess when the ad hoc service is disabled.
            writeErrorPage( request.getLocale(), response, ErrorPageType.adhocInactive );
        } catch( Exception ex ) {
            // Unexpected error. Must be sent as server error.
            if( BaseUtils.isError() ) {
                BaseUtils.error( ex );
            }
            // Logging depends on BaseUtils.isError, but the 500 page is written in every case.
            writeErrorPage( request.getLocale(), response, ErrorPageType.internalError );
        } finally {
            // destroy webuserinfo
            WebUserInfoFactory.destroyWebUserInfo();
        }
    }

    /**
     * VLRequest commands are judged by their VL_CMD property: a known command that is not
     * cacheable needs remote designer or remote datasource rights. A cacheable, unknown or missing
     * command needs remote datasource rights. Other commands need an enabled service and the ad
     * hoc permission. The service check is made only for non-VLRequest commands.
     */
    private boolean hasAccess( IRequest req, WebUserInfo webUserInfo ) throws ServiceNotFoundException {

        switch( req.getCommand() ) {
            case VLRequest:
                HashMap map = req.getProperties();
                if( map != null && map.containsKey( "VL_CMD" ) ) {
                    // The property value is cast to XMLSerializableString; any other type throws
                    // ClassCastException, which doFilter turns into the 500 page.
                    String cmd = ((XMLSerializableString)map.get( "VL_CMD" )).getValue();
                    try {
                        // valueOf throws IllegalArgumentException for a name that is not a Command
                        // constant; that case falls through to the remote datasource check.
                        if( !VLCommandClient.Command.valueOf( cmd ).getCacheable() ) {
                            return SystemPermissionChecker.checkAccess( webUserInfo, Permission.INTERFACE_REMOTEDESIGNER ) || //
                                SystemPermissionChecker.checkAccess( webUserInfo, Permission.INTERFACE_REMOTEDATASOURCES );
                        }
                    } catch( IllegalArgumentException ex ) {
                        // unknown command
                        BaseUtils.debug( ex );
                    }
                }
                // Example: a cacheable command from a user holding only remote designer rights is
                // refused, because this line checks remote datasource rights alone.
                return SystemPermissionChecker.checkAccess( webUserInfo, Permission.INTERFACE_REMOTEDATASOURCES );
            default:
                // This check throws instead of returning false, so a disabled service yields 503
                // rather than 403.
                if( !requestHandlerFactory.isServiceEnabled() ) {
                    // service disabled --> no access
                    throw new ServiceNotFoundException();
                }
                return SystemPermissionChecker.checkAccess( webUserInfo, Permission.INTERFACE_ADHOC );
        }
    }

    /**
     * Builds a minimal HTML page. The heading is the status code plus the message for key
     * "http.code" followed by that code, so 403 looks up "http.code403". The paragraph holds the
     * text for the error code's i18n key.
     */
    private void writeErrorPage( Locale locale, HttpServletResponse response, ErrorPageType errorType ) throws IOException {

        // The status is set before getWriter and before any body text is written.
        response.setStatus( errorType.getResponseCode() );
        PrintWriter response_stream = response.getWriter();
        StringBuilder response_out = new StringBuilder();
        response_out.append( "<html><head><title>" );
        response_out.append( "i-net Clear Reports Ad Hoc Reporting" );
        response_out.append( "</title></head><body><h1>" );
        response_out.append( errorType.getResponseCode() ).append( " - " );
        response_out.append( com.inet.adhoc.base.i18n.Msg.getMsg( locale, "http.code" + errorType.getResponseCode() ) );
        response_out.append( "</h1>" );
        response_out.append( "<p>" );
        response_out.append( com.inet.adhoc.base.i18n.Msg.getMsg( locale, errorType.getErrorCode().getI18nKey() ) );
        response_out.append( "</p></body></html>" );
        response_stream.write( response_out.toString() );
        response_stream.flush();
        response_stream.close();
    }

    /**
     * Reads the IRequestHandler from session and if not found creates a new one
     * 
     * @param session the session instance
     * @param webUserInfo the user info
     * @param locale the http user locale
     * @return the IRequestHandler
     * @throws ServiceNotFoundException if the service is not loaded
     */
    private IRequestHandler getRequestHandler( HttpSession session, WebUserInfo webUserInfo, Locale locale ) throws ServiceNotFoundException {

        // One handler is kept per HTTP session under this attribute. It is created with the locale
        // and user of the first request in the session, and later requests reuse it unchanged.
        IRequestHandler requestHandler = (IRequestHandler)session.getAttribute( "adhoc.renderdata" );
        if( requestHandler == null ) {
            requestHandler = requestHandlerFactory.createRequestHandler( locale, webUserInfo );
            session.setAttribute( "adhoc.renderdata", requestHandler );
        }
        return requestHandler;
    }

    /**
     * An empty page name returns the frameset page, "applet.html" in any letter case returns the
     * applet page, and any other name returns null.
     */
    private String getHtmlPage( String page, HttpServletRequest req ) {

        if( page.equals( "" ) ) {
            // index.html
            String url = req.getRequestURI();
            String applet = "";
            // Frame links are resolved relative to the request URI. If the URI ends in "adhoc/",
            // the frame loads "applet.html"; otherwise, as for a URI ending "/adhoc", it loads
            // "adhoc/applet.html" so the link still points inside the adhoc path.
            if( !url.endsWith( "adhoc/" ) ) {
                applet = "adhoc/";
            }
            StringBuilder body = new StringBuilder();
            body.append( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Frameset//EN\" \"http://www.w3.org/TR/html4/frameset.dtd\">\n" );
            body.append( "<html>\n" );
            body.append( "<head>\n" );
            body.append( "<title>" ).append( "i-net Clear Reports Ad Hoc Reporting" ).append( "</title>\n" );
            body.append( "<SCRIPT type=\"text/javascript\">\n" );
            // The script runs when the help frame loads. An empty help body collapses the right
            // column to 0 and removes borders; otherwise the column is restored to 300 if it was
            // collapsed, and borders are shown.
            body.append( "function checkHelpContent() {" );
            body.append( "     var felement = document.getElementById('ahframeset');\n" );
            body.append( "     var helement = document.getElementById('adhochelp');\n" );
            body.append( "     var content = navigator.userAgent.indexOf('MSIE') != -1 ? helement.contentWindow.document.body.innerHTML : helement.contentDocument.body.innerHTML;\n" );
            body.append( "     if (content.length==0) {\n" );
            body.append( "         felement.setAttribute(\"cols\", \"*,0\");\n" );
            body.append( "         felement.setAttribute(\"frameborder\", \"0\");\n" );
            body.append( "         felement.setAttribute(\"border\", \"0\");\n" );
            body.append( "     } else {\n" );
            body.append( "         var curCols = felement.getAttribute(\"cols\");\n" );
            body.append( "         if (curCols==\"*,0\") {\n" );
            body.append( "             felement.setAttribute(\"cols\", \"*,300\");\n" );
            body.append( "         }\n" );
            body.append( "         felement.setAttribute(\"frameborder\", \"1\");\n" );
            body.append( "         felement.setAttribute(\"border\", \"5\");\n" );
            body.append( "     }\n" );
            body.append( "}\n" );
            body.append( "</SCRIPT>\n" );
            body.append( "</head>\n" );
            body.append( "<frameset id=\"ahframeset\" cols=\"*,300\">\n" );
            body.append( "<frame src=\"" ).append( applet ).append( "applet.html\" id=\"adhocapplet\" name=\"adhocapplet\">\n" );
            // The help frame starts empty, so its first onload collapses it until some content is
            // loaded into the frame named "adhochelp".
            body.append( "<frame src=\"\" name=\"adhochelp\" id=\"adhochelp\" onload=\"checkHelpContent()\" scrolling=\"auto\">\n" );
            body.append( "<noframes>\n" );
            body.append( "<p>Your browser does not support framesets. Please use a compatible browser.</p>\n" );
            body.append( "</body>\n" );
            body.append( "</noframes>\n" );
            body.append( "</frameset>\n" );
            body.append( "</html>" );
            return body.toString();
        } else if( page.equalsIgnoreCase( "applet.html" ) ) {
            // applet.html
            // get base_url: relative path from 'applet.html' to {base_url}

            String base_url = "../";
            StringBuilder body = new StringBuilder();
            body.append( "<HTML>" );
            body.append( "<HEAD>" );
            body.append( "<TITLE>" ).append( "i-net Clear Reports Ad Hoc Reporting" ).append( "</TITLE>" );
            body.append( "<style>div[adblocktab=true], a.visible {display:none !important; visibility:hidden !important;}body applet {position:absolute; top:0px;left:0px;}body {overflow:hidden;} h1, p {margin: 20px 20px 0px 20px; font: 10pt/1.5 Verdana,Arial} h1 {font-size: 14pt; border-bottom:1px solid #B7B7B7;} a {text-decoration:none;color:#0041B7} a:hover {text-decoration:underline} p{width: 30%; min-width: 300px;}</style>" );
            body.append( "</HEAD>" );
            body.append( "<BODY style=\"margin:0px; padding: 0px;\" bgcolor=\"C6C6C6\">" );
            body.append( "<applet code=\"com.inet.adhoc.client.loader.AHLoader\"" );
            // The codebase is "../core", taken relative to the location of applet.html, and the
            // loader class comes from adhocLoader.jar in that folder.
            body.append( " codebase=\"" ).append( base_url ).append( "core" ).append( "\"" );
            body.append( " " ).append( "archive=\"adhocLoader.jar\"" ).append( " " );
            body.append( "id=\"AdHoc\"" );
            body.append( " width=\"100%\" height=\"100%\">" );
            body.append( "<param name=\"codebase_lookup\" value=\"false\">" );
            // The request's Cookie header, if any, is passed to the applet as the "cookie"
            // parameter, escaped for use inside a double-quoted attribute.
            String cookie = req.getHeader( "Cookie" );
            if( cookie != null ) {
                // escape the header for the html attribute
                cookie = cookie.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
                body.append( "<param name=\"cookie\" value=\"" ).append( cookie ).append( "\">" );
            }
            // Content inside the applet tag shows only when the browser cannot run the applet.
            body.append( "<div>" );
            body.append( "<h1>Java is not active in your Browser</h1>" );
            body.append( "<p>" );
            body.append( "You have to activate Java for your browser to display the content of this page." );
            body.append( "You can download Java at <a href=\"http://www.java.com/download/\" title=\"SUN Java download\">http://www.java.com/de/download/</a>." );
            body.append( "</p>" );
            body.append( "</div>" );
            body.append( "</applet>" );
            body.append( "</BODY>" );
            body.append( "</HTML>" );
            return body.toString();
        }
        // no page
        return null;
    }

    /**
     * Adapts ServletContext.getRealPath to IPathResolver; under the servlet API the result may be
     * null when the context is not backed by a file system path.
     */
    private static class ServletContextPathResolver implements IPathResolver {

        private final ServletContext context;

        public ServletContextPathResolver( ServletContext context ) {
            this.context = context;
        }

        @Override
        public String getRealPath( String path ) {

            return context.getRealPath( path );
        }

    }

}
