/*
 * Handles the Ad Hoc client's requests at /api/adhoc. A caller must be logged in and hold either
 * shared Ad Hoc access or the remote data sources permission. A POST body is parsed as XML into a
 * Request and checked per command. It is then passed to an IRequestHandler kept in the HTTP
 * session, and the result is written back as XML. A GET answers 404 when the service is enabled,
 * and other methods get 405. Failures outside the handler become small HTML pages built from
 * ErrorStatus. The handler factory may come before init or later through setFactory, and the path
 * resolver built in init goes to whichever factory exists first.
 */
package com.inet.adhoc.server;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IPathResolver;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.cache.impl.permissions.WebPermissions;
import com.inet.adhoc.server.visualdb.VLCommandClient;
import com.inet.http.PluginServlet;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.BaseUtils;
import com.inet.report.util.DesignerCCBridge;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.management.ServiceNotFoundException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Servlet which processes the XML POST requests of the Ad Hoc client.
 */
public class AdHocServlet extends HttpServlet implements PluginServlet
{

    /**
     * Creates the per-session request handlers. It is null until setFactory supplies it or init
     * finds the static instance. Where it is checked, null counts as a disabled service.
     */
    private IRequestHandlerFactory requestHandlerFactory;

    /**
     * Set only when init found no factory, so that a factory given later through setFactory still
     * receives the servlet context resolver. When init found a factory this stays null.
     */
    private ServletContextPathResolver pathResolver;

    /**
     * Pairs each failure case with the HTTP status code and the i18n error code that sendErrorPage
     * renders.
     */
    private enum ErrorStatus
    {

        /**
         * <code>403</code> (Forbidden).
         */
        forbidden(HttpServletResponse.SC_FORBIDDEN, ErrorCodes.forbidden),

        /**
         * <code>503</code> (Service Temporarily Unavailable)
         */
        adhocInactive(HttpServletResponse.SC_SERVICE_UNAVAILABLE, ErrorCodes.adhocInactive),

        /**
         * <code>500</code> (Internal Server Error).
         */
        internalError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.internalError);

        private final int statusCode;

        private final ErrorCodes errorCode;

        ErrorStatus(int statusCode, ErrorCodes errorCode)
        {
            this.statusCode = statusCode;
            this.errorCode = errorCode;
        }

        public int getStatusCode()
        {
            return statusCode;
        }

        public ErrorCodes getErrorCode()
        {
            return errorCode;
        }
    }

    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/api/adhoc";
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);

        // A factory injected through setFactory before init takes priority over the static
        // instance.
        IRequestHandlerFactory factory = requestHandlerFactory;
        if (factory == null)
        {
            // if the IRequestHandlerFactory is not set use the static instance
            factory = IRequestHandlerFactory.getStaticInstance();
        }
        final ServletContextPathResolver servletContextPathResolver = new ServletContextPathResolver(getServletContext());
        // The resolver goes straight to an available factory. Otherwise it is parked in
        // pathResolver for setFactory.
        if (factory != null)
        {
            requestHandlerFactory = factory;
            requestHandlerFactory.updatePathResovler(servletContextPathResolver);
        }
        else
        {
            pathResolver = servletContextPathResolver;
        }
    }

    /**
     * Set the {@link IRequestHandlerFactory} for this servlet.
     *
     * @param requestHandlerFactory the factory
     */
    public void setFactory(IRequestHandlerFactory requestHandlerFactory)
    {
        this.requestHandlerFactory = requestHandlerFactory;
        // Non-null only when init ran before any factory existed.
        if (pathResolver != null)
        {
            this.requestHandlerFactory.updatePathResovler(pathResolver);
        }
    }

    /**
     * Processes XML POST requests. The request XML is parsed to a request object, handled by the request handler of the session
     * and the response is sent back as XML.
     *
     * @param req the servlet request
     * @param res the servlet response
     * @throws ServletException if there is a ServletException
     * @throws IOException if there is an IOException
     */
    @SuppressFBWarnings(value = "XXE_DOCUMENT", justification = "DTD is disabled to prevent XXE")
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
    {
        // This is thrown outside the try block, so it is not turned into an error page and reaches
        // the container.
        if (UserManager.getInstance().getCurrentUserAccountID() == null)
        {
            throw new AccessDeniedException();
        }
        try
        {

            // The session must exist because it stores the request handler between requests.
            HttpSession session = req.getSession(true);

            // Either permission passes this first gate. The stricter per-command check follows
            // after parsing.
            if (!SystemPermissionChecker.checkSharedAccess("interface_adhoc")
                && !SystemPermissionChecker.checkAccess(WebPermissions.PERMISSION_REMOTEDATASOURCES))
            {
                sendErrorPage(req.getLocale(), res, ErrorStatus.forbidden);
                return;
            }

            // The handler is fetched before the method check, so even a GET creates the session's
            // handler on first use.
            IRequestHandler requestHandler = getRequestHandler(session, req.getLocale());
            String method = req.getMethod();
            if ("GET".equalsIgnoreCase(method))
            {
                if (requestHandlerFactory != null && requestHandlerFactory.isServiceEnabled())
                {
                    res.setContentType("text/html");
                    res.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    ServletUtils.sendFileNotExist(req, res);
                    return;
                }
                else
                {
                    // Point is to answer that the service is not available.
                    throw new ServiceNotFoundException();
                }
            }
            else if (!"POST".equalsIgnoreCase(method))
            {
                // neither GET nor POST -> reject by 405 (Method Not Allowed)
                res.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }

            // Generate document with request parameters.
            DocumentBuilder builder = AHBaseUtils.getDocumentBuilderFactory().newDocumentBuilder(); //create document builder from builder factory NOSONAR XXE is set
            // The whole request body must be one XML document, and a parse failure ends in the 500
            // page below.
            Document doc = builder.parse(req.getInputStream());

            Element el = doc.getDocumentElement();
            // Create request instance and read data.
            Request request = new Request();
            // Fills the Request, including its command and property map, from the root element.
            // checkRequestAccess depends on both.
            request.readXMLElement(el);

            // check permissions
            if (!checkRequestAccess(request))
            {
                // A command-specific permission failure produces the same 403 page as the gate
                // above.
                sendErrorPage(req.getLocale(), res, ErrorStatus.forbidden);
                return;
            }

            // If we get a request handler we proceed and get the response
            IResponse response;
            // A remote designer request without a PLUS license is answered with an ErrorResponse.
            // Type 1 marks it as an error page, and the handler is never called.
            if (request.isRemoteDesignerRequest() && !DesignerCCBridge.isPlusVersion())
            {
                // designer needs a PLUS license for remote access
                response = new ErrorResponse(request, null, ErrorCodes.plusVersionRequired, req.getLocale(), new Object[0]);
                ((ErrorResponse)response).setType(1); // error page
            }
            else
            {
                try
                {
                    response = requestHandler.handleRequest(request, false);
                }
                catch (ResponseException e)
                {
                    // A ResponseException carries a complete response, which is sent as a normal
                    // XML reply with status 200.
                    response = e.getResponse();
                }
                catch (Throwable t)
                {
                    BaseUtils.error(t);
                    // Any other failure in the handler is logged and wrapped, so the client still
                    // receives XML with status 200 rather than an HTML page.
                    response = new ErrorResponse(request, t);
                }
            }

            // send xml response
            Document doc2 = AHBaseUtils.createBlankDocument();
            // Serializes with the locale stored in the session's handler, not with the locale of
            // this HTTP request.
            Element el2 = response.getXMLElement(doc2, requestHandler.getUserLocale());
            doc2.appendChild(el2);

            res.setStatus(HttpServletResponse.SC_OK);
            res.setContentType("text/xml");
            ServletOutputStream sos = res.getOutputStream();
            AHBaseUtils.transform(doc2, new StreamResult(sos));
            // The reply is complete once the stream is closed.
            sos.close();

        }
        catch (ServiceNotFoundException se)
        {
            // Raised by the GET branch, by checkRequestAccess or by getRequestHandler when the
            // service is unavailable, and answered with 503.
            sendErrorPage(req.getLocale(), res, ErrorStatus.adhocInactive);

        }
        catch (Exception e)
        {
            // Logging depends on the error log level, but the 500 page is sent either way.
            if (BaseUtils.isError())
            {
                BaseUtils.error(e);
            }
            sendErrorPage(req.getLocale(), res, ErrorStatus.internalError);
        }
    }

    /**
     * Decides command-level access. Every path through the VLRequest case ends in the remote data
     * sources permission check. Every other command needs an enabled factory plus shared Ad Hoc
     * access. With no factory or a disabled one it throws ServiceNotFoundException, which service
     * answers with 503.
     */
    private boolean checkRequestAccess( IRequest request ) throws ServiceNotFoundException
    {
        switch (request.getCommand())
        {
            case VLRequest:
                HashMap data = request.getProperties();
                if (data != null && data.containsKey("VL_CMD"))
                {
                    // The value must be an XMLSerializableString. Any other type raises
                    // ClassCastException, which service turns into the 500 page.
                    XMLSerializableString cmd = (XMLSerializableString)data.get("VL_CMD");
                    String cmdValue = cmd.getValue();
                    try
                    {
                        // An unknown command name makes valueOf throw IllegalArgumentException. It
                        // is logged at debug level and falls through to the same permission check
                        // below.
                        VLCommandClient.VLCommand vlCommand = VLCommandClient.VLCommand.valueOf(cmdValue);
                        if (!vlCommand.getCacheable())
                        {
                            return SystemPermissionChecker.checkAccess(WebPermissions.PERMISSION_REMOTEDATASOURCES);
                        }
                    }
                    catch (IllegalArgumentException e)
                    {
                        // illegal value
                        BaseUtils.debug(e);
                    }
                }
                // use remote data sources permission check
                return SystemPermissionChecker.checkAccess(WebPermissions.PERMISSION_REMOTEDATASOURCES);
            default:
                if (requestHandlerFactory != null && requestHandlerFactory.isServiceEnabled())
                {
                    return SystemPermissionChecker.checkSharedAccess("interface_adhoc");
                }
                // Point is to answer that the service is not available.
                throw new ServiceNotFoundException();
        }
    }

    //The method does not use user input, the error status is not taken from the request.
    @SuppressFBWarnings(value = "XSS_SERVLET", justification="No user input")
    private void sendErrorPage(
                               Locale locale,
                               HttpServletResponse response,
                               ErrorStatus status ) throws IOException
    {
        // The status must be set before the body is written. The status line's text and the
        // paragraph are looked up in the caller's locale, for example through the key
        // "http.code403" for forbidden.
        response.setStatus(status.getStatusCode());
        PrintWriter writer = response.getWriter();
        // write a simple HTML error page with status code and localized messages
        writer.write("<html><head><title>i-net Clear Reports Ad Hoc Reporting</title></head><body><h1>" + status.getStatusCode() + " - "
                         + Msg.getMsg( locale, "http.code" + status.getStatusCode() ) + "</h1><p>"
                         + Msg.getMsg( locale, status.getErrorCode().getI18nKey() ) + "</p></body></html>");
        writer.flush();
        // Closing the writer ends the response, so nothing can be appended afterwards.
        writer.close();
    }

    @SuppressFBWarnings(value = "TRUST_BOUNDARY_VIOLATION", justification = "data are save")
    private IRequestHandler getRequestHandler( HttpSession session, Locale locale ) throws ServiceNotFoundException
    {
        // One handler per session under "adhoc.renderdata". It is created lazily with the locale
        // of the first request, so later requests in another locale reuse that handler.
        IRequestHandler requestHandler = (IRequestHandler)session.getAttribute("adhoc.renderdata");
        if (requestHandler == null)
        {
            requestHandler = requestHandlerFactory.createRequestHandler(locale);
            session.setAttribute("adhoc.renderdata", requestHandler);
        }
        return requestHandler;
    }

    /**
     * Adapts ServletContext.getRealPath to the IPathResolver interface that the factory uses to
     * locate files.
     */
    private static class ServletContextPathResolver implements IPathResolver
    {

        private final ServletContext servletContext;

        public ServletContextPathResolver( ServletContext servletContext )
        {
            this.servletContext = servletContext;
        }

        @Override
        public String getRealPath( String resource )
        {
            return servletContext.getRealPath(resource);
        }
    }

}
