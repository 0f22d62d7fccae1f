/*
 * Builds the bootstrap HTML page that starts the Echo2 client and writes it to the connection. The
 * page forces IE7 document mode and includes the client engine script and then the jQuery script.
 * It also links a favicon under the request's context path and starts the client engine from the
 * body's onload, passing the servlet URI and a debug flag. A failure hint is written into any
 * "loadstatus" div, and the body is styled to fill the viewport without scrolling.
 * NewInstanceService calls this through INSTANCE after it has created a fresh container instance.
 */
package com.inet.remote.gui;

import java.io.IOException;

import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webrender.BaseHtmlDocument;
import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.ContentType;
import nextapp.echo2.webrender.Service;
import nextapp.echo2.webrender.output.CssStyle;
import nextapp.echo2.webrender.service.CoreServices;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Replacement for the default service that renders the initial HTML document of the application.
 */
class DefaultService implements Service {

    /**
     * Singleton instance of this service.
     */
    public static final DefaultService INSTANCE = new DefaultService();

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        // The id is the same one the Echo2 default page service uses, so requests for the default
        // page can be answered by this service instead.
        return "Echo.Default";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getVersion() {
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service(Connection conn) throws IOException {
        ContainerInstance ci = (ContainerInstance)conn.getUserInstance();
        conn.setContentType(ContentType.TEXT_HTML);

        String debugParamValue = conn.getServlet().getInitParameter("echo2.debug");
        // Debug stays on unless the init parameter is exactly "false". A missing parameter gives
        // !"false".equals(null), which is true, and "FALSE" also leaves debug on.
        boolean debug = !"false".equals(debugParamValue);

        BaseHtmlDocument document = new BaseHtmlDocument("c_root");
        document.setGenarator("NextApp Echo v2.1.1");

        // force the IE7 document mode
        Element h = document.getDocument().createElement("meta");
        h.setAttribute("http-equiv", "X-UA-Compatible");
        h.setAttribute("content", "IE=7");
        document.getHeadElement().appendChild(h);
        // The client engine is included first because the body's onload handler calls
        // EchoClientEngine.init, which that script defines.
        document.addJavaScriptInclude(ci.getServiceUri(CoreServices.CLIENT_ENGINE));
        document.addJavaScriptInclude(ci.getServiceUri(RemoteInterfaceServlet.JQUERY_SERVICE));

        // With an empty context path the icon resolves to "/client/favicon.ico", and with "/app"
        // it resolves to "/app/client/favicon.ico".
        String name = conn.getRequest().getContextPath();
        Element icon = document.getDocument().createElement("link");
        icon.setAttribute("REL", "SHORTCUT ICON");
        icon.setAttribute("HREF", name + "/client/favicon.ico");
        document.getHeadElement().appendChild(icon);

        // The boolean is concatenated as the literal true or false, producing for example
        // EchoClientEngine.init('<servlet uri>', true);
        document.getBodyElement().setAttribute("onload",
                "EchoClientEngine.init('" + ci.getServletUri() + "', " + debug + ");");

        // put the failure text into the loadstatus element
        Element bodyElement = document.getBodyElement();
        // All descendant divs are searched, at any depth. Each div whose id equals "loadstatus",
        // ignoring case, gets the text appended. If no div matches, nothing is added.
        NodeList childElements = bodyElement.getElementsByTagName("div");
        for (int i = 0; i < childElements.getLength(); i++) {
            Node child = childElements.item(i);
            NamedNodeMap attributes = child.getAttributes();
            if (attributes != null) {
                Node nodeId = attributes.getNamedItem("id");
                if (nodeId != null) {
                    if ("loadstatus".equalsIgnoreCase(nodeId.getNodeValue())) {
                        child.appendChild(
                                document
                                .getDocument()
                                .createTextNode(
                                        " Loading Remote-Interface failed. Please ensure that javascript is enabled and your browser accepts cookies."));
                    }
                }
            }
        }

        // Render Base Context Document.
        CssStyle style = new CssStyle();
        style.setAttribute("position", "absolute");
        style.setAttribute("font-family", "verdana, arial, helvetica, sans-serif");
        style.setAttribute("font-size", "10pt");
        style.setAttribute("height", "100%");
        style.setAttribute("width", "100%");
        style.setAttribute("padding", "0px");
        style.setAttribute("margin", "0px");
        style.setAttribute("overflow", "hidden");
        // The inline style replaces any style attribute the body element already had.
        bodyElement.setAttribute("style", style.renderInline());
        // The content type was set before rendering, so the page goes out as HTML.
        document.render(conn.getWriter());

    }
}
