/*
 * Fills a tree of TreeNode objects from the token stream of an XML schema. Each "element"
 * declaration nested deep enough becomes a child node named by its name attribute, and a listed
 * type attribute sets that node's type code. parse keeps two parallel stacks: one holds the names
 * of open elements, and its size gives the depth. The other holds one flag per open element,
 * telling whether that element moved the current parent, so the matching end tag moves back up.
 * Names used in "ref" attributes are remembered, and a later shallow declaration with that name
 * resumes filling the node made at the reference.
 */
package com.inet.report.database.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.stream.events.XMLEvent;

/**
 * The goal of this class is to convert the schema-information from an xml-schema to the given instances
 * of the TreeNode
 *
 */
public class SchemaReader
{
    @Nonnull
    private final TokenSource reader;

    @Nonnull
    private TreeNode currentElement;

    /**
     * Names of the currently open elements; its size is the nesting depth of the token being
     * handled.
     */
    private final List<String> pathStack = new ArrayList<>();

    /**
     * Nodes created for ref attributes, keyed by the referenced name.
     */
    private final Map<String, TreeNode> refElements = new HashMap<>();

    /**
     * Maps schema type names to node type codes; the numeric types share one code, and a type not
     * listed leaves the node's type unchanged.
     */
    private static final Map<String, Integer> typeCodes = new HashMap<>();

    static
    {
        // xsd types
        typeCodes.put( "xsd:byte", 6 );
        typeCodes.put( "xsd:int", 6 );
        typeCodes.put( "xsd:integer", 6 );
        typeCodes.put( "xsd:long", 6 );
        typeCodes.put( "xsd:double", 6 );
        typeCodes.put( "xsd:float", 6 );
        typeCodes.put( "xsd:string", 11 );
        typeCodes.put( "xsd:dateTime", 15 );
        typeCodes.put( "xsd:date", 9 );
        typeCodes.put( "xsd:time", 10 );
        typeCodes.put( "xsd:boolean", 8 );
    }

    /**
     * @param reader The reader to get the tokens
     * @param element The {@link TreeNode} to fill with the schema
     */
    SchemaReader( TokenSource reader, TreeNode element )
    {
        this.reader = reader;
        this.currentElement = element;
    }

    void parse( Locale locale ) throws Exception
    {
        TreeNode currentParentTreeNode = this.currentElement;
        // One flag per open element, kept index-aligned with pathStack because both grow on each
        // start tag and shrink on each end tag.
        List<Boolean> elementStack = new ArrayList<>();

        // reset the rootElementFound flag
        boolean rootElementFound = false;

        // Iterate over all elements
        while( true )
        {
            switch( reader.nextToken() )
            {
                case XMLEvent.START_ELEMENT:
                    String elementName = reader.getName();
                    pathStack.add( elementName );

                    // When no root node was supplied, the first start element's name attribute
                    // names the root.
                    if( this.currentElement == null )
                    {
                        // create the root element
                        currentParentTreeNode = this.currentElement = new TreeNode( readNameAttribute(), locale );
                    }
                    // reset the addNodeToStack-flag
                    boolean addNodeToStack = false;

                    // check if name=element
                    if( elementName.equals( "element" ) )
                    {
                        String nname = readNameAttribute();
                        // Counts every open element, including the one just opened.
                        int path = pathStack.size();

                        // case a first time root element found
                        if( !rootElementFound && path == 1 && this.currentElement.getName().equals( nname ) )
                        {
                            // The root matches only while it is the sole open element and its name
                            // equals the root node's name; later "element" tags are handled only
                            // after this match.
                            rootElementFound = true;
                        }
                        // else if root already found
                        else if( rootElementFound )
                        {
                            // Deeper than 3 levels, e.g. element, complexType, sequence, element,
                            // a named declaration becomes a child of the current parent and stays
                            // the parent until its end tag.
                            if( path > 3 )
                            {
                                if( nname != null )
                                {
                                    // get or create the child
                                    currentParentTreeNode = currentParentTreeNode.getOrCreateChild( nname );
                                    addNodeToStack = true;

                                    // get and validate the type attribute
                                    String type = reader.getAttribute( "type" );
                                    if( type != null )
                                    {
                                        Integer intType = typeCodes.get( type );
                                        if( intType != null )
                                        {
                                            currentParentTreeNode.setType( intType );
                                        }
                                    }
                                }
                                else
                                {
                                    // A declaration without a name that carries a ref creates the
                                    // child now and records it, so its definition, found later at
                                    // a shallow level, fills that node.
                                    String ref = reader.getAttribute( "ref" );
                                    if( ref != null )
                                    {
                                        TreeNode child = currentParentTreeNode.getOrCreateChild( ref );
                                        refElements.put( ref, child );
                                    }
                                }
                            }
                            else
                            {
                                // A shallow declaration whose name was referenced earlier becomes
                                // the current parent, so its nested children attach under the
                                // referencing node.
                                TreeNode pathNode = refElements.get( nname );
                                if( pathNode != null )
                                {
                                    currentParentTreeNode = pathNode;
                                    addNodeToStack = true;
                                }
                            }
                        }
                    }

                    elementStack.add( addNodeToStack ? Boolean.TRUE : Boolean.FALSE );
                    break;

                case XMLEvent.END_ELEMENT:

                    // An end tag with no open element is the normal exit from the loop; tokens
                    // other than start and end tags are ignored.
                    int currentPos = pathStack.size() - 1;
                    if( currentPos < 0 )
                    {
                        // end parsing
                        return;
                    }

                    pathStack.remove( currentPos );

                    // A true flag means this element moved the parent down one level, so stepping
                    // back to the parent restores the state from before its start tag.
                    boolean last = elementStack.remove( currentPos ).booleanValue();
                    if( last )
                    {
                        // remove last element from stack
                        currentParentTreeNode = currentParentTreeNode.getParent();
                    }
            }
        }
    }

    @Nullable
    private String readNameAttribute()
    {
        return reader.getAttribute( "name" );
    }

    /**
     * @return the currentElement
     */
    public TreeNode getElement()
    {
        return currentElement;
    }

}
