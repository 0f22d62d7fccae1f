package com.inet.help;

import com.inet.help.model.HelpModule;
import com.inet.report.SkipDotNetCapitalizing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.digester3.Digester;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a DokuWiki .hs help file.
 */
@SkipDotNetCapitalizing
public class DokuWikiHsReader
{

    /**
     * Reads a DokuWiki .hs-Help-File.
     * @param hsUrl
     * @param locale
     * @return a HelpModule representing the .hs-File. The HelpModule will point to the Location specified by the .hs-File
     * @throws HelpImportException if the import fails
     */
    public static HelpModule readHsFile( final URL hsUrl, final Locale locale ) throws HelpImportException
    {
        Digester digester = new Digester( );
        // Every external entity resolves to an empty stream. A DOCTYPE reference in the .hs file
        // therefore triggers no network or file fetch.
        digester.setEntityResolver( new EntityResolver( )
        {

            @Override
            public InputSource resolveEntity( String publicId, String systemId ) throws SAXException, IOException
            {
                // resolve every external entity to an empty document
                return new InputSource( new ByteArrayInputStream( new byte[0] ) );
            }
        } );

        DokuWikiHsReader hsReader = new DokuWikiHsReader( );
        digester.push( hsReader );
        // The location attribute of a mapref is written into mapPath through setMapPath.
        digester.addSetProperties( "*/maps/mapref", "location", "mapPath" );
        // The name and data elements of each view are handed over in document order. setTocPath
        // relies on the view's name arriving before its data.
        digester.addCallMethod( "*/view/name", "setViewName", 1 );
        digester.addCallParam( "*/view/name", 0 );
        digester.addCallMethod( "*/view/data", "setTocPath", 1 );
        digester.addCallParam( "*/view/data", 0 );

        try
        {
            digester.parse( hsUrl );
            // Both the map and the TOC must be present, otherwise the fall-through below reports a
            // missing file.
            if( hsReader.getMapPath() != null && hsReader.getTocPath() != null )
            {
                // The .hs file name in the URL is replaced by the relative path. For example,
                // .../help/index_de.hs with "map.xml" becomes .../help/map.xml.
                URL mapPath = new URL( hsUrl.toExternalForm( ).replaceAll("[^/]*\\.hs", hsReader.getMapPath() ) );
                URL tocPath = new URL( hsUrl.toExternalForm( ).replaceAll("[^/]*\\.hs", hsReader.getTocPath() ) );
                // This keeps everything up to and including the last slash. For "de/toc.xml" that
                // gives "de/", and a path without a slash gives "".
                String baseHelpUrl = hsReader.getTocPath().substring( 0, hsReader.getTocPath().lastIndexOf( "/" ) + 1 );
                return new HelpModule( tocPath, mapPath, locale, baseHelpUrl );
            }
        }
        catch( Exception e )
        {
            throw new HelpImportException( e );
        }
        throw new HelpImportException( "Cannot find map.xml or toc.xml for locale " + locale + "!", null );
    }

    private String viewName;

    private String tocPath;

    private String mapPath;

    private DokuWikiHsReader( )
    {
    }

    /**
     * @return tocPath of the help toc.xml containing the navigation-tree for the helpmodel
     */
    public String getTocPath( )
    {
        return tocPath;
    }

    /**
     * sets the path to the help toc.xml
     * @param tocPath
     */
    public void setTocPath( String tocPath )
    {
        // Only the view named "TOC" supplies the TOC path. Data of any other view is ignored,
        // which is why the name must be set first.
        if( "TOC".equals( viewName ) )
        {
            this.tocPath = tocPath;
        }
    }

    /**
     * the path to the map.xml containg the mapping of the page-keys to eneter a given page 
     * @return path to map.xml
     */
    public String getMapPath( )
    {
        return mapPath;
    }

    /**
     * sets the map.xml path
     * @param mapPath the path
     */
    public void setMapPath( String mapPath )
    {
        this.mapPath = mapPath;
    }

    /**
     * sets viewName, needed for the config-parser
     * @param name
     */
    public void setViewName( String name )
    {
        this.viewName = name;
    }
}
