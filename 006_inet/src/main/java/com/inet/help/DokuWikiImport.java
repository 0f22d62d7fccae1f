package com.inet.help;

import com.inet.help.model.DuplicateKeyException;
import com.inet.help.model.HelpModule;
import com.inet.help.model.HelpPage;
import com.inet.report.BaseUtils;
import com.inet.report.SkipDotNetCapitalizing;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.digester3.Digester;
import org.xml.sax.SAXException;

/**
 * Class containing the Logic for Parsing and Converting the DokuWiki-Help into HelpPages.
 */
public final class DokuWikiImport
{
    // The Parsed Pages are stored in a List.
    private List<HelpPage> pages = new ArrayList<HelpPage>( );

    // the HelpAdmin that is used.
    private HelpAdmin helpAdmin;

    // The Locale in which the Pages are stored in the HelpAdmin.
    private Locale locale;

    // Base URL that is prepended to the page URLs of the map file.
    private String baseUrl;

    // package-private, use runImport
    DokuWikiImport( )
    {
    }

    /**
     * A fresh importer is used per module, so the page list and state never carry over between
     * imports.
     */
    static void runImport( HelpModule module, HelpAdmin helpAdmin, HelpPage rootPage ) throws HelpImportException,
            DuplicateKeyException
    {
        new DokuWikiImport( ).importHelp( module, helpAdmin, rootPage );
    }

    /**
     * This method passes the HelpAdmin to the Parser, the DokuWiki-Help-Directory is then imported.
     * The HelpAdmin helpAdmin
     * will be given to the Importer and will get all the imported Pages. The Modules tocFile and the mapFile will be used!
     * @param module a HelpModule that will be imported.
     * @param helpAdmin a HelpAdmin that is used for the import
     * @param rootPage can be NULL. If Given the toc-root help is mapped to this page as a subnode.
     * @throws HelpImportException if a generic import Error occurs
     * @throws DuplicateKeyException if a Key already exists.
     */
    public void importHelp( HelpModule module, HelpAdmin helpAdmin, HelpPage rootPage ) throws HelpImportException,
            DuplicateKeyException
    {
        this.helpAdmin = helpAdmin;
        locale = module.getLocale( );
        baseUrl = module.getBaseUrl( );
        try
        {
            importTocFile( module.getTocUrl( ) );
            // Top-level TOC items go either under the given root page or straight into the admin
            // as roots. This must happen before the map import, which looks pages up in the admin.
            for( HelpPage page : pages )
            {
                if( rootPage != null )
                {
                    rootPage.addPage( page );
                }
                else
                {
                    helpAdmin.addPage( page, locale );
                }
            }
            importMapFile( module.getMapUrl( ) );
        }
        catch( DuplicateKeyException e )
        {
            // A duplicate key is passed through unchanged so callers can treat it apart from a
            // general import failure.
            throw e;
        }
        catch( Exception e )
        {
            throw new HelpImportException( e );
        }

    }

    /**
     * imports a DokuWiki toc.xml File.
     * @param tocFile the first URL to be imported. Any further imports will be done based on this File
     * @throws IOException in case of an I/0-Error
     * @throws SAXException if there is something wrong with the DokuWiki-Help-Files
     */
    public void importTocFile( URL tocFile ) throws IOException, SAXException
    {
        Digester digester = new Digester( );
        digester.push( new DigesterTocRoot( ) );
        // Each tocitem becomes a HelpPage, taking its key from target and its title from text.
        // Nested tocitems are added to their enclosing page. Only the outermost ones reach
        // DigesterTocRoot.addPage.
        digester.addObjectCreate( "*/tocitem", HelpPage.class );
        digester.addSetProperties( "*/tocitem", new String[] { "target", "text" }, new String[] { "key", "title" } );
        digester.addSetNext( "*/tocitem", "addPage" );

        digester.parse( tocFile );
    }

    /**
     *imports the Map.xml file
     * @param mapFile the mapFile
     * @throws IOException 
     * @throws SAXException
     */
    public void importMapFile( URL mapFile ) throws IOException, SAXException
    {
        Digester digester = new Digester( );
        digester.push( new DigesterMapRoot( ) );
        // Both attributes of a mapID element are passed to setUrl together: first target, then
        // url.
        digester.addCallMethod( "*/mapID", "setUrl", 2, new Class[] { String.class, String.class } );
        digester.addCallParam( "*/mapID", 0, "target" );
        digester.addCallParam( "*/mapID", 1, "url" );
        digester.parse( mapFile );
    }

    // The Digester Roots are non-static. they need access to the Parent class
    @SkipDotNetCapitalizing
    public final class DigesterTocRoot
    {

        public void addPage( HelpPage page )
        {
            pages.add( page );
        }
    }

    @SkipDotNetCapitalizing
    public final class DigesterMapRoot
    {
        /**called when the Digester encounters an Entry in the MapFile. assigns the specific Page a ursString
         * @param target the key of the page
         * @param url the URL where the final page can be found. if the baseUrl.endsWith( "/" ) - the leading "/" of the url will be removed
         */
        public void setUrl( String target, String url )
        {
            final HelpPage page = helpAdmin.getPage( locale, target );
            // A mapping for an unknown key is only logged and skipped, so a map entry without a
            // TOC page does not stop the import.
            if( page == null )
            {
                BaseUtils
                        .warning( "Found a key '" + target + "' while importing from Map.xml, but no such page could be found in Locale '"
                                + locale.toString( ) + ". Now ignoring the mapping." );
            }
            else
            {
                // This avoids a double slash. For example, base "de/" and url "/a.html" give
                // "de/a.html".
                if( baseUrl.endsWith( "/" ) && url.startsWith( "/" ) )
                {
                    url = url.substring( 1 );
                }
                String targetUrl = baseUrl + url;
                page.setUrl( targetUrl );
            }
        }
    }
}
