package com.inet.report.parser;

import com.inet.classloader.LoaderUtils;

import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * SAX-Handler for creating a dom from the XML section of the report.
 */
public class XmlDomBuilder
{
    /**
     * One document for the builder's whole life; clear() keeps it, so all built nodes belong to
     * it.
     */
    private Document document;

    /**
     * The stack of current elements
     */
    private Stack<Node> stack = new Stack<>();

    private Node root;

    /**
     * Creates a new handler
     */
    public XmlDomBuilder()
    {
        try
        {
            DocumentBuilder db = LoaderUtils.newDocumentBuilderFactory().newDocumentBuilder();
            document = db.newDocument();
        }
        catch( ParserConfigurationException e )
        {
            throw new RuntimeException( e );
        }
    }

    /**
     * Add a new Element to the stack
     */
    public void startElement( String uri, String name, String qname, Attributes attributes )
    {
        Node current = null;
        Element child = document.createElement( qname );
        if( stack.isEmpty() )
        {
            // The first element becomes root. It is never appended to the document, and after it
            // closes a new startElement replaces it.
            current = root = child;
        }
        else
        {
            current = stack.peek();
            current.appendChild( child );
        }
        for( int i = 0, n = attributes.getLength(); i < n; i++ )
            child.setAttribute( attributes.getQName( i ), attributes.getValue( i ) );
        stack.push( child );
    }

    /**
     * Remove the current Element from the stack
     */
    public void endElement( String uri, String name, String qname )
    {
        // An endElement without a matching start is ignored.
        if( !stack.isEmpty() )
            stack.pop();
    }

    /**
     * Adds the characters of TextData elements as CDATA, all other characters are ignored.
     */
    public void characters( char[] ch, int start, int length )
    {
        if( !stack.isEmpty() )
        {
            String data = new String( ch, start, length );
            Node current = stack.peek();
            // SAX may deliver one text in several calls. For example, "ab" given as "a" then "b"
            // ends up as one CDATA section "ab".
            if( current.getNodeName().equals( XMLTag.TextData.name() ) )
            {
                NodeList children = current.getChildNodes();
                // append the data to the existing CDATA sections
                if( children.getLength() > 0 )
                {
                    // Text is dropped if TextData has children but none of them is a CDATA
                    // section.
                    for( int i = 0; i < children.getLength(); i++ )
                        if( children.item( i ) instanceof CDATASection )
                            ( (CDATASection)children.item( i ) ).appendData( data );

                }
                else
                {
                    CDATASection txt = document.createCDATASection( data );
                    current.appendChild( txt );
                }
            }
        }
    }

    /**
     * @return true, if at least one Node is still on the stack.
     */
    public boolean hasOpenElements()
    {
        return !stack.isEmpty();
    }

    /**
     * @return the root element, or null
     */
    public Node getRoot()
    {
        return root;
    }

    /**
     * Reset this object to create a new document.
     */
    public void clear()
    {
        stack.clear();
        root = null;
    }
}
