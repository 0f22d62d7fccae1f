// Stand-in for the EchoPointNG library class echopointng.ui.syncpeer.DirectHtmlPeer, which no
// served artifact offers. It renders the DirectHtml stand-in.
package echopointng.ui.syncpeer;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import echopointng.DirectHtml;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.update.ServerComponentUpdate;
import nextapp.echo2.webcontainer.RenderContext;

/**
 * Renders the markup of a DirectHtml in a div. The markup is parsed leniently as HTML and its
 * elements are put into the server message, so the client builds them as its own.
 */
public class DirectHtmlPeer extends ContainerExPeer {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void renderContent( RenderContext rc, ServerComponentUpdate update, Element divElement, Component component ) {
        String text = ((DirectHtml)component).getText();
        if( text == null || text.isEmpty() ) {
            return;
        }
        Document target = rc.getServerMessage().getDocument();
        Document html = new W3CDom().fromJsoup( Jsoup.parseBodyFragment( text ) );
        NodeList bodies = html.getElementsByTagName( "body" );
        if( bodies.getLength() == 0 ) {
            return;
        }
        NodeList children = bodies.item( 0 ).getChildNodes();
        for( int i = 0; i < children.getLength(); i++ ) {
            Node child = children.item( i );
            if( child.getNodeType() != Node.ELEMENT_NODE && child.getNodeType() != Node.TEXT_NODE ) {
                continue;
            }
            divElement.appendChild( copy( target, child ) );
        }
    }

    /**
     * Copies a node without namespaces, so the client sees plain HTML element names.
     * @param target the document of the server message
     * @param node the node to copy
     * @return the copy
     */
    private static Node copy( Document target, Node node ) {
        if( node.getNodeType() == Node.TEXT_NODE ) {
            return target.createTextNode( node.getNodeValue() );
        }
        Element source = (Element)node;
        String name = source.getLocalName() != null ? source.getLocalName() : source.getNodeName();
        Element element = target.createElement( name );
        for( int i = 0; i < source.getAttributes().getLength(); i++ ) {
            Node attribute = source.getAttributes().item( i );
            String attributeName = attribute.getLocalName() != null ? attribute.getLocalName() : attribute.getNodeName();
            if( !attributeName.startsWith( "xmlns" ) ) {
                element.setAttribute( attributeName, attribute.getNodeValue() );
            }
        }
        NodeList children = source.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ ) {
            Node child = children.item( i );
            if( child.getNodeType() == Node.ELEMENT_NODE || child.getNodeType() == Node.TEXT_NODE ) {
                element.appendChild( copy( target, child ) );
            }
        }
        return element;
    }
}
