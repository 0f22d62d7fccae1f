/*
 * Reads a dataset element: name and display name attributes, an optional URL attribute, a
 * description from a CDATA section, and a list of fields, each parsed by a new FieldInfo. The
 * description and field list are reset at the start, so a repeated parse replaces them.
 */
package com.inet.report.adhoc.server.migration.xml;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Dataset definition read from XML.
 */
public class DatasetInfo extends ReportObject
{
    private String name;

    private String displayName;

    private String description;

    private URL url;

    private String urlText;

    private List<FieldInfo> fields = new ArrayList<FieldInfo>();

    DatasetInfo()
    {
    }

    /**
     * @return Returns the name.
     */
    public String getName()
    {
        return name;
    }

    /** {@inheritDoc} */
    @Override
    public void parse( Element importNode )
    {
        description = "";
        name = importNode.getAttribute( AttributeName.name.name() );
        displayName = importNode.getAttribute( AttributeName.displayname.name() );
        try
        {
            String urlString = AttributeName.readAttribute( importNode, AttributeName.url );
            if( urlString.length() > 0 )
            {
                // Text containing ".." throws IllegalArgumentException, which the catch below does
                // not handle. It leaves parse before any fields are read.
                if( urlString.contains( ".." ) )
                {
                    throw new IllegalArgumentException( urlString );
                }
                // urlText is stored before the URL is built. A malformed URL therefore keeps its
                // text while url keeps its previous value, which is null on a fresh instance.
                urlText = urlString;
                url = new URL( urlString );
            }
        }
        catch( MalformedURLException e )
        {
            // an invalid URL is ignored
        }

        NodeList nodes = importNode.getChildNodes();
        fields.clear();
        for( int i = 0; i < nodes.getLength(); i++ )
        {
            Node n = nodes.item( i );
            // When several CDATA sections are present, the last one becomes the description.
            if( n instanceof CDATASection )
            {
                description = ((CDATASection)n).getData();
            }
            else if( ElementName.Field.name().equals( n.getNodeName() ) )
            {
                FieldInfo vo = new FieldInfo();
                vo.parse( (Element)n );
                fields.add( vo );
            }
        }
    }

    /**
     * @return Returns the url.
     */
    public URL getUrl()
    {
        return url;
    }

    /**
     * @return Returns the urlString.
     */
    public String getUrlText()
    {
        return urlText;
    }
}
