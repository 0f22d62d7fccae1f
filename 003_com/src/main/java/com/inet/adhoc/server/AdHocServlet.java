/*
 * Serves the ad hoc reporting front end over HTTP: each request is tied to a web user, checked
 * against the ad hoc and remote permissions, and given a request handler that is kept in the HTTP
 * session. GET requests return generated HTML, either a frameset or an applet page. POST requests
 * carry an XML document that is parsed into a Request, passed to the session handler and answered
 * as XML. Failures become small HTML error pages whose HTTP status and message come from
 * ErrorKind. The shared handler factory is created once in init and used by every request.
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
import com.inet.adhoc.server.io.AdHocEngineFactory;
import com.inet.adhoc.server.visualdb.VLCommandClient;
import com.inet.report.BaseUtils;
import com.inet.report.LicenseCheck;
import com.inet.report.PermissionChecker2;
import com.inet.report.EngineUtils;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.permissions.PermissionDefinition;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.permissions.WebUserInfoOptions;
import com.inet.report.util.ServletConfigLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;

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
 * Single servlet-class for the complete server-service of Ad Hoc. This class is responsible for Request Handling of Ad
 * Hoc requests.
 */
public class AdHocServlet extends HttpServlet {

    /**
     * Type of responses.
     */
    private static enum ErrorKind {

        /**
         * Each constant pairs an HTTP status with an error code, and sendErrorPage uses both. For
         * example, forbidden sends status 403, a heading built from "http.code403" and the text
         * for ErrorCodes.forbidden.
         */
        noDatasource(HttpServletResponse.SC_FORBIDDEN, ErrorCodes.noDatasource), //
        noLayouts(HttpServletResponse.SC_FORBIDDEN, ErrorCodes.noLayouts), //
        forbidden(HttpServletResponse.SC_FORBIDDEN, ErrorCodes.forbidden), //
        /**
         * This is the only kind with status 503, chosen when service catches
         * ServiceNotFoundException.
         */
        adhocInactive(HttpServletResponse.SC_SERVICE_UNAVAILABLE, ErrorCodes.adhocInactive), //
        internalError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.internalError);

        private final int responseCode;

        private final ErrorCodes errorCodes;

        private ErrorKind(int responseCode, ErrorCodes errorCodes) {
            this.responseCode = responseCode;
            this.errorCodes = errorCodes;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public ErrorCodes getErrorCodes() {
            return errorCodes;
        }

    }

    /**
     * Version number.
     */
    private static final long serialVersionUID = -2061535547681879460L;

    /**
     * Key for storing the request handler in the {@link HttpSession}.
     */
    private static final String AH_RENDER_DATA = "adhoc.renderdata";

    /**
     * Set once in init and shared by all requests. It decides whether the service is enabled and
     * creates the handler stored in each new session.
     */
    private IRequestHandlerFactory handlerFactory;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // super.init must run first so that getServletContext works later in service.
        // Configuration is loaded before the engine is initialized and the factory is fetched.
        super.init(config);
        ServletConfigLoader.initConfiguration(config);
        EngineUtils.initialize();
        handlerFactory = AHRequestHandlerFactory.getInstance(false, true);
    }

    /**
     * Main servlet method for handling requests (POST => report requests, GET => page requests).
     *
     * @param request  the servlet request object
     * @param response the servlet response object
     * @throws ServletException thrown if something went wrong.
     * @throws IOException      thrown if writing the response fails
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The locale is set before any message is produced, so that the error pages and responses
        // below can use it.
        LocalizedMessages.setLocaleFromRequest(request);
        try {
            final WebUserInfo webUserInfo = WebUserInfoFactory.generateWebUserInfo(request, response,
                    new WebUserInfoOptions(EngineUtils.USER_INFO_OPTIONS));
            // A null user info ends the request without this method writing anything. The finally
            // block still calls destroyWebUserInfo.
            if (webUserInfo == null) {
                return;
            }
            // The session is created if it is missing, because getRequestHandler keeps the
            // per-user handler in it.
            HttpSession session = request.getSession(true);
            //check if any permission to use AdHoc
            boolean isAllowedInternal = true;
            // INTERFACE_ADHOC alone is enough to pass here. Without it, either remote permission
            // admits the user, and isAllowed then checks each command. For example, a user who
            // holds only INTERFACE_REMOTEDESIGNER passes this gate.
            if (!PermissionChecker2.hasPermission(webUserInfo, PermissionDefinition.INTERFACE_ADHOC)) {
                isAllowedInternal = PermissionChecker2.hasPermission(webUserInfo, PermissionDefinition.INTERFACE_REMOTEDATASOURCES)
                        || PermissionChecker2.hasPermission(webUserInfo, PermissionDefinition.INTERFACE_REMOTEDESIGNER);
            }
            if (!isAllowedInternal) {
                sendErrorPage(request.getLocale(), response, ErrorKind.forbidden);
                return;
            }

            try {
                // A LinkageError is swallowed so the request goes on without the static factory.
                // When the factory loads, its path resolver is replaced on every request with one
                // bound to this servlet's context.
                IRequestHandlerFactory factory = IRequestHandlerFactory.getStaticInstance();
                factory.updatePathResovler(new ServletPathResolver(getServletContext()));
            } catch (LinkageError e) {
                // ignored
            }
            // The handler is fetched before the method is checked, so GET and POST share the same
            // session handler.
            IRequestHandler ah = getRequestHandler(session, webUserInfo, request.getLocale());
            if ("GET".equalsIgnoreCase(request.getMethod())) {
                if (!handlerFactory.isServiceEnabled()) {
                    // This is caught below and turned into the 503 adhocInactive page.
                    throw new ServiceNotFoundException();
                }
                response.setContentType("text/html");

                // The layout and data-view checks apply only to AdHocEngineFactory handlers.
                // Layouts are checked first, so a handler with neither gets noLayouts.
                if (ah instanceof AdHocEngineFactory) {
                    AdHocEngineFactory adHocHandler = (AdHocEngineFactory) ah;
                    if (!adHocHandler.hasLayouts()) {
                        sendErrorPage(request.getLocale(), response, ErrorKind.noLayouts);
                        return;
                    }
                    if (!adHocHandler.hasDataViews()) {
                        sendErrorPage(request.getLocale(), response, ErrorKind.noDatasource);
                        return;
                    }
                }

                response.setStatus(HttpServletResponse.SC_OK);
                PrintWriter writer = response.getWriter();

                String page = request.getRequestURI();
                String context = request.getContextPath();

                // The context path, then the servlet path, then a leading slash are removed to get
                // the page name. For example, URI "/ctx/adhoc/applet.html" with context "/ctx" and
                // servlet path "/adhoc" becomes "/applet.html" and then "applet.html".
                if (page != null) {
                    // convert to non servlet request
                    if (context != null) {
                        if (page.startsWith(context)) {
                            page = page.substring(context.length());
                        }
                    }

                    String servletPath = request.getServletPath();
                    if (page.startsWith(servletPath)) {
                        page = page.substring(servletPath.length());
                    }

                    if (page.startsWith("/")) {
                        page = page.substring(1);
                    }
                }

                // An unknown page name gives null, so the response is an empty body with status
                // 200 and the writer is just closed.
                String html = buildPageHtml(page, request);
                if (html != null) {
                    writer.write(html);
                    writer.flush();
                }
                writer.close();
                return;
            }

            // Any method other than GET or POST gets status 405 with no body.
            if (!"POST".equalsIgnoreCase(request.getMethod())) {
                // GET/POST only...
                response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }

            // read XML from request
            DocumentBuilder builder = AHBaseUtils.getDocumentBuilderFactory().newDocumentBuilder();
            // A parse failure throws and ends in the generic catch below, which sends the 500
            // internalError page.
            Document doc = builder.parse(request.getInputStream());
            Element element = doc.getDocumentElement();

            // parse XML to request object
            Request adhocRequest = new Request();
            adhocRequest.readXMLElement(element);

            // handler request
            IResponse adhocResponse;

            // isAllowed can also throw ServiceNotFoundException for non-VL commands, which leads
            // to the 503 page.
            if (!isAllowed(adhocRequest, webUserInfo)) {
                sendErrorPage(request.getLocale(), response, ErrorKind.forbidden);
                return;
            }

            // License
            if (adhocRequest.isRemoteDesignerRequest() && !LicenseCheck.isPlusVersion()) {
                adhocResponse = new ErrorResponse(adhocRequest, null, ErrorCodes.plusVersionRequired,
                        request.getLocale());
                ((ErrorResponse) adhocResponse).setType(1);
            } else {
                try {
                    // A ResponseException carries a response that is ready to send. Any other
                    // Throwable is logged and wrapped, so from here on every path reaches the XML
                    // output with a response.
                    adhocResponse = ah.handleRequest(adhocRequest, false);
                } catch (ResponseException e) {
                    adhocResponse = e.getResponse();
                } catch (Throwable t) {
                    BaseUtils.error(t);
                    adhocResponse = new ErrorResponse(adhocRequest, t);
                }
            }

            // convert response to XML
            Document xmlDoc = AHBaseUtils.createBlankDocument();
            // Response text is localized with the handler's stored user locale, not the locale of
            // this request.
            Element responseElement = adhocResponse.getXMLElement(xmlDoc, ah.getUserLocale());
            xmlDoc.appendChild(responseElement);

            // stream response
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("text/xml");
            ServletOutputStream outStream = response.getOutputStream();
            AHBaseUtils.transform(xmlDoc, new StreamResult(outStream));
            outStream.close();
        } catch (ServiceNotFoundException e) {
            sendErrorPage(request.getLocale(), response, ErrorKind.adhocInactive);
        } catch (Exception e) {
            // The exception is logged only when error logging is on. The error page is sent in
            // either case.
            if (BaseUtils.isError()) {
                BaseUtils.error(e);
            }
            sendErrorPage(request.getLocale(), response, ErrorKind.internalError);
        } finally {
            // This runs on every path, including the early returns, so per-request user info is
            // always released.
            WebUserInfoFactory.destroyWebUserInfo();
        }
    }

    /**
     * Is the request allowed to retrigger respectively the server rights
     *
     * @param adhocRequest
     * @param webUserInfo
     * @return true, if allowed
     * @throws ServiceNotFoundException
     */
    private boolean isAllowed(IRequest adhocRequest, WebUserInfo webUserInfo) throws ServiceNotFoundException {
        // check adhoc state for AH requests
        switch (adhocRequest.getCommand()) {
            // For VL requests the VL_CMD property is matched to a CommandType. checkDatasources,
            // checkPassword and setPassword need either the designer or the datasources
            // permission. Every other command, including an unknown name or a missing property,
            // needs INTERFACE_REMOTEDATASOURCES. This branch does not check whether the service is
            // enabled.
            case VLRequest:
                HashMap props = adhocRequest.getProperties();
                if (props != null && props.containsKey("VL_CMD")) {
                    XMLSerializableString tmp = (XMLSerializableString) props.get("VL_CMD");
                    String value = tmp.getValue();
                    try {
                        VLCommandClient.CommandType type = VLCommandClient.CommandType.valueOf(value);
                        switch (type) {
                            case checkDatasources:
                            case checkPassword:
                            case setPassword:
                                //dont block this operations
                                return PermissionChecker2.hasPermission(webUserInfo, PermissionDefinition.INTERFACE_REMOTEDESIGNER)
                                        || PermissionChecker2.hasPermission(webUserInfo, PermissionDefinition.INTERFACE_REMOTEDATASOURCES);
                            default:
                                break;
                        }
                    } catch (IllegalArgumentException e) {
                        // unknown command name
                        BaseUtils.debug(e);
                    }
                }
                return PermissionChecker2.hasPermission(webUserInfo, PermissionDefinition.INTERFACE_REMOTEDATASOURCES);
            // All non-VL commands require the service to be enabled and INTERFACE_ADHOC.
            default:
                if (!handlerFactory.isServiceEnabled()) {
                    throw new ServiceNotFoundException();
                }
                return PermissionChecker2.hasPermission(webUserInfo, PermissionDefinition.INTERFACE_ADHOC);
        }
    }

    /**
     * Writes a HTML error page to the response.
     *
     * @param locale   the locale of the request
     * @param response the associated Http servlet response
     * @param type     the response text
     * @throws IOException thrown if something went wrong.
     */
    private void sendErrorPage(Locale locale, HttpServletResponse response, ErrorKind type) throws IOException {
        // The status is set before the writer is obtained. The heading shows the numeric code and
        // its localized "http.code" text, and the paragraph shows the error code's message. The
        // writer is closed, so nothing more can follow.
        response.setStatus(type.getResponseCode());
        PrintWriter writer = response.getWriter();
        StringBuilder html = new StringBuilder();
        html.append("<html>");
        html.append("<head><title>Acme Reports Ad Hoc Reporting</title></head>");
        html.append("<body>");
        html.append("<h1>");
        html.append(type.getResponseCode());
        html.append(" - ");
        html.append(Msg.getMsg(locale, "http.code" + type.getResponseCode()));
        html.append("</h1>");
        html.append("<p>");
        html.append(Msg.getMsg(locale, type.getErrorCodes().getI18nKey()));
        html.append("</p>");
        html.append("</body>");
        html.append("</html>");
        writer.write(html.toString());
        writer.flush();
        writer.close();
    }

    /**
     * @param session
     * @param info
     * @param userLocale
     * @return the request handler stored in the session, created if missing
     * @throws ServiceNotFoundException
     */
    private IRequestHandler getRequestHandler(HttpSession session, WebUserInfo info, Locale userLocale)
            throws ServiceNotFoundException {
        // One handler is kept per session under AH_RENDER_DATA. The locale and user info are used
        // only when it is first created, and later requests reuse it even if their locale differs.
        IRequestHandler handler = (IRequestHandler) session.getAttribute(AH_RENDER_DATA);
        if (handler == null) {
            handler = handlerFactory.createRequestHandler(userLocale, info);
            session.setAttribute(AH_RENDER_DATA, handler);
        }
        return handler;
    }

    /**
     * Maps the page name: an empty name gives the frameset page, "applet.html" (in any case) gives
     * the applet page, and any other name gives null.
     */
    private String buildPageHtml(String fileName, HttpServletRequest request) {
        if (fileName.equals("")) {
            String url = request.getRequestURI();
            String addPart = "";
            // This keeps the frame's relative src pointing under the adhoc path. For example, a
            // URI ending in "/adhoc" without a slash gives the src "adhoc/applet.html", while a
            // URI ending in "adhoc/" gives "applet.html".
            if (!url.endsWith("adhoc/")) {
                addPart = "adhoc/";
            }

            StringBuilder html = new StringBuilder();
            html.append(
                    "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Frameset//EN\" \"http://www.w3.org/TR/html4/frameset.dtd\">\n");
            html.append("<html>\n");
            html.append("<head>\n");
            html.append("<title>Acme Reports Ad Hoc Reporting</title>\n");
            html.append("<SCRIPT type=\"text/javascript\">\n");
            // The script shrinks the help column to width 0 with no border when the help frame is
            // empty. When the frame has content, it restores the width to 300 if it was collapsed.
            html.append("function checkHelpContent() {");
            html.append("     var felement = document.getElementById('ahframeset');\n");
            html.append("     var helement = document.getElementById('adhochelp');\n");
            html.append(
                    "     var content = navigator.userAgent.indexOf('MSIE') != -1 ? helement.contentWindow.document.body.innerHTML : helement.contentDocument.body.innerHTML;\n");
            html.append("     if (content.length==0) {\n");
            html.append("         felement.setAttribute(\"cols\", \"*,0\");\n");
            html.append("         felement.setAttribute(\"frameborder\", \"0\");\n");
            html.append("         felement.setAttribute(\"border\", \"0\");\n");
            html.append("     } else {\n");
            html.append("         var curCols = felement.getAttribute(\"cols\");\n");
            html.append("         if (curCols==\"*,0\") {\n");
            html.append("             felement.setAttribute(\"cols\", \"*,300\");\n");
            html.append("         }\n");
            html.append("         felement.setAttribute(\"frameborder\", \"1\");\n");
            html.append("         felement.setAttribute(\"border\", \"5\");\n");
            html.append("     }\n");
            html.append("}\n");
            html.append("</SCRIPT>\n");
            html.append("</head>\n");
            html.append("<frameset id=\"ahframeset\" cols=\"*,300\">\n");
            html.append("<frame src=\"").append(addPart).append("applet.html\" id=\"adhocapplet\" name=\"adhocapplet\">\n");
            html.append(
                    "<frame src=\"\" name=\"adhochelp\" id=\"adhochelp\" onload=\"checkHelpContent()\" scrolling=\"auto\">\n");
            html.append("<noframes>\n");
            html.append("<p>Your browser does not support framesets. Please use a compatible browser.</p>\n");
            html.append("</body>\n");
            html.append("</noframes>\n");
            html.append("</frameset>\n");
            html.append("</html>");
            return html.toString();
        } else if (fileName.equalsIgnoreCase("applet.html")) {
            StringBuilder html = new StringBuilder();
            html.append("<HTML>");
            html.append("<HEAD><TITLE>Acme Reports Ad Hoc Reporting</TITLE>");
            html.append(
                    "<style>div[adblocktab=true], a.visible {display:none !important; visibility:hidden !important;}body applet {position:absolute; top:0px;left:0px;}body {overflow:hidden;} h1, p {margin: 20px 20px 0px 20px; font: 10pt/1.5 Verdana,Arial} h1 {font-size: 14pt; border-bottom:1px solid #B7B7B7;} a {text-decoration:none;color:#0041B7} a:hover {text-decoration:underline} p{width: 30%; min-width: 300px;}</style></HEAD>");
            html.append("<BODY style=\"margin:0px; padding: 0px;\" bgcolor=\"C6C6C6\">");
            // The applet class is loaded from adhocLoader.jar, with the codebase "../core"
            // resolved against this page's URL.
            html.append("<applet code=\"").append("com.inet.adhoc.client.loader.AHLoader").append("\" ").append("codebase=\"")
                    .append("../").append("core").append("\" ").append("archive=\"").append("adhocLoader.jar").append("\" ")
                    .append("id=\"AdHoc\" width=\"100%\" height=\"100%\">");
            html.append("<param name=\"codebase_lookup\" value=\"false\">");
            // The request's Cookie header is passed to the applet as the "cookie" parameter.
            // Ampersands and double quotes are replaced so that the value stays inside the quoted
            // attribute.
            String cookie = request.getHeader("Cookie");
            if (cookie != null) {
                // escape for use inside a quoted HTML attribute
                String escapedCookie = cookie.replace("&", "&amp;").replace("\"", "&quot;");
                html.append("<param name=\"cookie\" value=\"").append(escapedCookie).append("\">");
            }
            // This content is shown only when the browser does not run the applet.
            html.append("<div>");
            html.append("<h1>Java is not active in your Browser</h1>");
            html.append("<p>");
            html.append("You have to activate Java for your browser to display the content of this page.");
            html.append("You can download Java at <a href=\"http://www.java.com/download/\" title=\"SUN Java download\">http://www.java.com/de/download/</a>.");
            html.append("</p>");
            html.append("</div>");
            html.append("</applet>");
            html.append("</BODY>");
            html.append("</HTML>");
            return html.toString();
        } else {
            return null;
        }
    }

    /**
     * Adapts the servlet context to IPathResolver by passing getRealPath through. service creates
     * a new instance on each request.
     */
    private static class ServletPathResolver implements IPathResolver {

        private final ServletContext servletContext;

        /**
         * @param servletContext the context used to resolve paths
         */
        public ServletPathResolver(ServletContext servletContext) {
            super();
            this.servletContext = servletContext;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getRealPath(String path) {
            return servletContext.getRealPath(path);
        }

    }

}
