package com.inet.report.parser;

import com.inet.classloader.LoaderUtils;

import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * This class is used to create a DOM tree from SAX-Events.
 *
 */
public class SaxDomBuilder
{
    private Document doc;

    private Stack<Node> nodeStack = new Stack<>();

    private Node root;

    /**
     * Creates the builder
     */
    public SaxDomBuilder()
    {
        try
        {
            // A checked configuration failure is rethrown unchecked, so constructing a builder
            // never declares an exception.
            DocumentBuilderFactory documentBuilderFactory = LoaderUtils.newDocumentBuilderFactory();
            DocumentBuilder docBuild = documentBuilderFactory.newDocumentBuilder();
            doc = docBuild.newDocument();
        }
        catch( ParserConfigurationException e )
        {
            throw new RuntimeException( e );
        }
    }

    /**
     * Create the node for the startElement event. It will be a child element of the current node.
     *
     * @param uri the element uri
     * @param localName the local name
     * @param qName The element type name.
     * @param atts The attributes attached to the element, if any.
     */
    public void startElement( String uri, String localName, String qName, Attributes atts )
    {
        // Attributes are copied by their qualified names; namespace information is not kept in the
        // tree.
        Element element = doc.createElement( qName );
        // The first element started on an empty stack becomes the root; later ones hang below the
        // element on top of the stack.
        if( nodeStack.isEmpty() )
        {
            root = element;
        }
        else
        {
            nodeStack.peek().appendChild( element );
        }
        for( int i = 0, len = atts.getLength(); i < len; i++ )
        {
            element.setAttribute( atts.getQName( i ), atts.getValue( i ) );
        }
        nodeStack.push( element );
    }

    /**
     * End the current node for the endElement event.
     *
     * @param uri the element uri
     * @param localName the local name
     * @param pName The element type name.
     */
    public void endElement( String uri, String localName, String pName )
    {
        // An unmatched end event on an empty stack is ignored instead of throwing from the stack.
        if( !nodeStack.isEmpty() )
        {
            nodeStack.pop();
        }
    }

    /**
     * Add a text to the current node.
     *
     * @param ch the characters
     * @param start offset
     * @param length length
     */
    public void characters( char[] ch, int start, int length )
    {
        // Text outside an open element is dropped, and only TextData elements keep text; text in
        // any other element is discarded.
        if( !nodeStack.isEmpty() )
        {
            String text = new String( ch, start, length );
            Node node = nodeStack.peek();
            if( node.getNodeName().equals( ReportElementType.TextData.name() ) )
            {
                NodeList childNodes = node.getChildNodes();
                // Text that arrives in several chunks is appended to the existing CDATA section,
                // so the content stays one section.
                if( childNodes.getLength() > 0 )
                {
                    for( int i = 0; i < childNodes.getLength(); i++ )
                    {
                        if( childNodes.item( i ) instanceof CDATASection )
                        {
                            ((CDATASection)childNodes.item( i )).appendData( text );
                        }
                    }
                }
                else
                {
                    // The first chunk creates the CDATA section that later chunks extend.
                    node.appendChild( doc.createCDATASection( text ) );
                }
            }
        }
    }

    /**
     * @return <code>true</code> if the tree has an open element
     */
    public boolean hasOpenElements()
    {
        return !nodeStack.isEmpty();
    }

    /**
     * @return the DOM root node
     */
    public Node getRoot()
    {
        return root;
    }

    /**
     * Clear this builder. After a call of this method there is no root and no open elements.
     */
    public void clear()
    {
        // Only the stack and root are reset; the owning document is reused, so later trees are
        // created by the same document.
        nodeStack.clear();
        root = null;
    }

}
