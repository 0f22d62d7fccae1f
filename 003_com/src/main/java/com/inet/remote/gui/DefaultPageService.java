/*
 * Renders the HTML startup page for the Echo2 client. The page carries an IE7 compatibility meta
 * tag, the client engine and jQuery scripts, a favicon link, and an onload call that starts the
 * client engine against the container's servlet URI. It also adds a fallback text to any div with
 * id loadstatus and inline body styling that fills the window. The DOM is built first and written
 * to the connection's writer only at the end. NewInstanceService reuses this service through
 * INSTANCE after it creates a new container instance.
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
 * This class will render the remote interface template
 *
 */
class DefaultPageService implements Service {

    /**
     * Public instance of DefaultPageService.
     */
    public static final DefaultPageService INSTANCE = new DefaultPageService();

    /**
     * The HTML BODY element ID.
     */
    public static final String ROOT_ID = "c_root";

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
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
        // The cast requires the connection's user instance to be a ContainerInstance; its service
        // URIs feed the script includes and the onload call.
        ContainerInstance container = (ContainerInstance)conn.getUserInstance();
        conn.setContentType(ContentType.TEXT_HTML);

        String useInitBlockString = conn.getServlet().getInitParameter("echo2.debug");
        boolean debug = !"false".equals(useInitBlockString); // true unless the parameter is "false"

        BaseHtmlDocument document = new BaseHtmlDocument(ROOT_ID);
        document.setGenarator("NextApp Echo v2.1.1");

        Element meta = document.getDocument().createElement("meta");
        meta.setAttribute("http-equiv", "X-UA-Compatible");
        // Asks Internet Explorer to render the page in IE7 document mode.
        meta.setAttribute("content", "IE=7");
        document.getHeadElement().appendChild(meta);

        document.addJavaScriptInclude(container.getServiceUri(CoreServices.CLIENT_ENGINE));
        document.addJavaScriptInclude(container.getServiceUri(RemoteInterfaceServlet.JQUERY_SERVICE));


        String prefix = conn.getRequest().getContextPath();
        Element link = document.getDocument().createElement("link");
        link.setAttribute("REL", "SHORTCUT ICON");
        // For context path /app the icon URL is /app/client/favicon.ico; at the root context it is
        // /client/favicon.ico.
        link.setAttribute("HREF", prefix + "/client/favicon.ico");
        document.getHeadElement().appendChild(link);

        // With servlet URI /app/remote and debug on, the handler reads
        // EchoClientEngine.init('/app/remote', true);.
        document.getBodyElement()
          .setAttribute("onload", "EchoClientEngine.init('" + container.getServletUri() + "', " + debug + ");");

        Element body = document.getBodyElement();
        NodeList nodes = body.getElementsByTagName("div");

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            NamedNodeMap attrs = node.getAttributes();

            if (attrs != null) {
                Node idNode = attrs.getNamedItem("id");

                // The id match ignores case, and the appended text is a fallback message for the
                // loading area.
                if (idNode != null && "loadstatus".equalsIgnoreCase(idNode.getNodeValue())) {
                    node.appendChild(document.getDocument().createTextNode(
                                                                             " Loading Remote-Interface failed. Please ensure that javascript is enabled and your browser accepts cookies."));
                }
            }
        }

        CssStyle inlineStyle = new CssStyle();
        inlineStyle.setAttribute("position", "absolute");
        inlineStyle.setAttribute("font-family", "verdana, arial, helvetica, sans-serif");
        inlineStyle.setAttribute("font-size", "10pt");
        inlineStyle.setAttribute("height", "100%");
        inlineStyle.setAttribute("width", "100%");
        inlineStyle.setAttribute("padding", "0px");
        inlineStyle.setAttribute("margin", "0px");
        inlineStyle.setAttribute("overflow", "hidden");
        // The style attribute is overwritten, not merged, so the body fills the window with no
        // margins or scrollbars.
        body.setAttribute("style", inlineStyle.renderInline());
        // Rendering comes last so that every DOM change above is in the output.
        document.render(conn.getWriter());
    }

}
