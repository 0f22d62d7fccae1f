/*
 * Reads an embedded XSD block from the same stream and pre-builds the TreeDataNode tree from its
 * element declarations, fixing column type codes from xsd type names. The path list tracks open
 * schema elements, refNodes links ref declarations to their later top-level definitions, and
 * curLevels records which open elements moved curNode so that closing them moves back up. Parsing
 * stops at the end tag of the schema element, whose start tag the caller has already read.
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

public class XsdSchemaParser
{

    @Nonnull
    private final TreeDataStreamReader parser;

    @Nonnull
    private TreeDataNode root;

    private final List<String> path = new ArrayList<String>();

    private final Map<String, TreeDataNode> refNodes = new HashMap<String, TreeDataNode>();

    private static final String ELEMENT = "element";

    /**
     * Keys are matched literally against the type attribute, so a schema using another prefix such
     * as "xs:" finds no entry and leaves the type to value sampling.
     */
    private static final Map<String, Integer> XSD_TYPES = new HashMap<String, Integer>();

    static {
        XSD_TYPES.put( "xsd:byte", 6 );
        XSD_TYPES.put( "xsd:int", 6 );
        XSD_TYPES.put( "xsd:integer", 6 );
        XSD_TYPES.put( "xsd:long", 6 );
        XSD_TYPES.put( "xsd:double", 6 );
        XSD_TYPES.put( "xsd:float", 6 );
        XSD_TYPES.put( "xsd:string", 11 );
        XSD_TYPES.put( "xsd:dateTime", 15 );
        XSD_TYPES.put( "xsd:date", 9 );
        XSD_TYPES.put( "xsd:time", 10 );
        XSD_TYPES.put( "xsd:boolean", 8 );
    }

    XsdSchemaParser( TreeDataStreamReader parser, TreeDataNode root )
    {
        this.parser = parser;
        this.root = root;
    }

    void parse( Locale locale ) throws Exception
    {
        TreeDataNode curNode = root;
        List<Boolean> curLevels = new ArrayList<Boolean>();
        boolean record = false;
        while( true ) {
            switch( parser.next() ) {
                case XMLEvent.START_ELEMENT: {
                    String name = parser.getLocalName();
                    path.add( name );

                    if( root == null ) {
                        // Without an existing root, the name attribute of the first declaration
                        // names the root.
                        root = curNode = new TreeDataNode( getNameAttr(), locale );
                    }
                    boolean isComplexSt = false;
                    if( name.equals( ELEMENT ) ) {
                        String table = getNameAttr();
                        int depth = path.size();
                        // Recording starts at the top-level declaration that has the root's name.
                        if( !record && depth == 1 && root.getName().equals( table ) ) {
                            record = true;
                        } else if( record ) {
                            // Depth counts open schema elements, so element, complexType,
                            // sequence, element gives 4; a field declared as name="price"
                            // type="xsd:double" becomes child price with code 6.
                            if( depth > 3 ) {
                                if( table != null ) {
                                    curNode = curNode.getChild( table );
                                    isComplexSt = true;
                                    String type = parser.getAttributeValue( "type" );
                                    if( type != null ) {
                                        Integer sqlType = XSD_TYPES.get( type );
                                        if( sqlType != null ) {
                                            curNode.setType( sqlType );
                                        }
                                    }
                                } else {
                                    String ref = parser.getAttributeValue( "ref" );
                                    if( ref != null ) {
                                        // A ref creates the child now and remembers it, so the
                                        // matching top-level declaration can fill it later.
                                        TreeDataNode refNode = curNode.getChild( ref );
                                        refNodes.put( ref, refNode );
                                    }
                                }
                            } else {
                                // A top-level declaration of a referenced name makes that child
                                // the current node, so its own fields attach under it.
                                TreeDataNode refNode = refNodes.get( table );
                                if( refNode != null ) {
                                    curNode = refNode;
                                    isComplexSt = true;
                                }
                            }

                        }
                    }
                    curLevels.add( isComplexSt
                                               ? Boolean.TRUE
                                               : Boolean.FALSE );
                    continue;
                }
                case XMLEvent.END_ELEMENT: {
                    int size = path.size() - 1;
                    // An end tag with no open schema element is the end of the schema block
                    // itself.
                    if( size < 0 ) {
                        return;
                    }

                    path.remove( size );
                    if( curLevels.remove( size ).booleanValue() ) {
                        curNode = curNode.getParent();
                    }
                    break;
                }
            }

        }
    }

    @Nullable
    private String getNameAttr()
    {
        return parser.getAttributeValue( "name" );
    }

    public TreeDataNode getRoot()
    {
        return root;
    }
}
