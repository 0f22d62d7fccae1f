/*
 * Builds DOM nodes from a stream of SAX events, all in the one Document created at construction.
 * The first appendStartElement on an empty stack makes the root; later start tags attach as
 * children of the top open element, and end tags pop it. isBuilding is true while elements are
 * open, so the tree is complete when it turns false after the root's end tag. The root stays
 * readable through getRoot until reset.
 */
package com.inet.report.parser;

import com.inet.report.BaseUtils;

import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

public class DomTreeBuilder
{

    private Document document;

    private Stack elementStack = new Stack();

    private Node rootNode;

    public DomTreeBuilder()
    {
        try
        {
            this.document = BaseUtils.newDocumentBuilderFactory().newDocumentBuilder().newDocument();
        }
        catch( ParserConfigurationException e )
        {
            // A failure to configure the DocumentBuilder is rethrown unchecked, so creating this
            // builder fails with it.
            throw new RuntimeException( e );
        }
    }

    public void appendStartElement( String namespaceUri, String localName, String qName, Attributes attributes )
    {
        Node parent = null;
        // Elements and attributes are created by qualified name only; the namespace URI and local
        // name are not used.
        Node child = document.createElement( qName );
        if( elementStack.isEmpty() )
        {
            rootNode = child;
        }
        else
        {
            parent = (Node)elementStack.peek();
            parent.appendChild( child );
        }
        Element e = (Element)child;
        int len = attributes.getLength();

        for( int i = 0; i < len; i++ )
        {
            e.setAttribute( attributes.getQName( i ), attributes.getValue( i ) );
        }

        elementStack.push( child );
    }

    public void appendEndElement( String namespaceURI, String localName, String qName )
    {
        if( !elementStack.isEmpty() )
        {
            elementStack.pop();
        }
    }

    public void appendText( char[] ch, int start, int length )
    {
        if( !elementStack.isEmpty() )
        {
            String newData = new String( ch, start, length );
            Node stackNode = (Node)elementStack.peek();
            String nodeName = stackNode.getNodeName();
            // Only text directly inside a TextData element is kept, as CDATA. When SAX splits that
            // text over several calls, later pieces are appended to the existing CDATA node, so
            // "ab" then "c" yields one section "abc".
            if( nodeName.equals( ReportElement.TextData.name() ) )
            {
                NodeList nodes = stackNode.getChildNodes();
                if( nodes.getLength() > 0 )
                {
                    for( int i = 0; i < nodes.getLength(); i++ )
                    {
                        if( nodes.item( i ) instanceof CDATASection )
                        {
                            ( (CDATASection)nodes.item( i ) ).appendData( newData );
                        }
                    }
                }
                else
                {
                    stackNode.appendChild( document.createCDATASection( newData ) );
                }
            }

        }
    }

    public boolean isBuilding()
    {
        return !elementStack.isEmpty();
    }

    public Node getRoot()
    {
        return rootNode;
    }

    public void reset()
    {
        // The Document itself is kept, so every tree built by this instance belongs to the same
        // Document.
        elementStack.clear();
        rootNode = null;
    }

}
