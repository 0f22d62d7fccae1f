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

/**
 * A class for creating DOM Documents
 * 
 *
 */
public class NodeCreator {

    private Document document;

    /**
     * This stack holds the open elements of the subtree being built. An empty stack means no
     * subtree is currently being captured.
     */
    private Stack<Node> stack = new Stack<Node>();

    // The root of the newly created Node
    private Node root;

    /**
     * Creates a new NodeCreator
     * 
     */
    public NodeCreator() {
        try {
            document = BaseUtils.newDocumentBuilderFactory().newDocumentBuilder().newDocument();
        } catch( ParserConfigurationException e ) {
            throw new RuntimeException( e );
        }
    }

    /**
     * Creates a new node
     * 
     * @see DefaultHandler#startElement
     */
    public void startElement( String uri, String localName, String qName, Attributes attrs ) {
        Element e = document.createElement( qName );
        // The first element started on an empty stack becomes the root of the new subtree.
        if( stack.isEmpty() ) {
            root = e;
        } else {
            stack.peek().appendChild( e );
        }
        int max = attrs.getLength();
        for( int i = 0; i < max; i++ ) {
            e.setAttribute( attrs.getQName( i ), attrs.getValue( i ) );
        }
        stack.push( e );
    }

    /**
     * Pops the current node from the stack again
     * 
     * @see DefaultHandler#endElement
     */
    public void endElement( String uri, String localName, String qName ) {
        // Unbalanced end events on an empty stack are ignored.
        if( !stack.isEmpty() ) {
            stack.pop();
        }
    }

    /**
     * Adds the text to the current element
     * 
     * @see DefaultHandler#characters
     */
    public void characters( char[] chars, int start, int length ) {
        // Character data is kept only inside TextData elements. Text of all other elements is
        // dropped.
        if( !stack.isEmpty() ) {
            String content = new String( chars, start, length );
            Node node = stack.peek();
            if( node.getNodeName().equals( XMLTag.TextData.name() ) ) {
                // TextData nodes that already contain a CDATA section get the content appended to it
                NodeList children = node.getChildNodes();
                // Text for a TextData element is merged into one CDATA section, because SAX may
                // deliver it in several chunks.
                if( children.getLength() > 0 ) {
                    for( int i = 0; i < children.getLength(); i++ ) {
                        if( children.item( i ) instanceof CDATASection ) {
                            ((CDATASection)children.item( i )).appendData( content );
                        }
                    }
                } else {
                    node.appendChild( document.createCDATASection( content ) );
                }
            }
        }
    }

    /**
     * @return true if the creator is within a node element or within text inside a node
     */
    public boolean isInProcess() {
        return !stack.isEmpty();
    }

    /**
     * @return the newly created node. the caller must create a copy of this node for any further use!
     */
    public Node getNode() {
        // The root still belongs to the creator's document, and clear drops the reference.
        return root;
    }

    /**
     * Removes all created elements from the creator
     */
    public void clear() {
        // The document is kept and reused, so nodes from earlier runs remain owned by it.
        stack.clear();
        root = null;
    }
}
