package com.inet.help;

import com.inet.help.model.DuplicateKeyException;
import com.inet.help.model.HelpModule;
import com.inet.help.model.HelpPage;
import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The HelperAdmin is the global container for managing the whole Help contents. This class is a singleton and
 * should be retrieved using {@link #getInstance()}
 * 
 */

public class HelpAdmin
{

    // this locale will be used as the fallback locale if the given Locale cannot be found
    private final static Locale DEFAULT_LOCALE = Locale.ENGLISH;

    // the singleton instance
    private static HelpAdmin instance;

    // this map maps the contents of every centent tree by the locale
    private Map<Locale, Map<String, HelpPage>> pagesByLocale = new HashMap<Locale, Map<String, HelpPage>>( );

    // the registered .hs resource URLs
    private List<URL> helpHsResources = new ArrayList<URL>( );

    HelpAdmin( )
    {

    }

    /**
     * gets a help page by the locale and the key
     * 
     * @param locale - The Locale of the Contents of the Help Page
     * @param key the key of the help page
     * @return a HelpPage that is associated with the key, null if the page is not found
     */
    public HelpPage getPage( Locale locale, String key )
    {
        // This lookup does not create a map for the locale, so a plain read does not make that
        // locale count as present for getHelpPages and getPageClient.
        Map<String, HelpPage> pageMap = findPageMap( locale, false );
        return pageMap == null ? null : pageMap.get( key );
    }

    /**
     * Adds a page to a given locale to the HelpAdmin.
     * 
     * @param rootPage - The top page (lvl0) of a Help Content-Tree.
     * @param locale - The Locale of the pages
     * @throws DuplicateKeyException if an element of the tree has the same key as an already existing page in the HelpAdmin
     */

    public void addPage( HelpPage rootPage, Locale locale ) throws DuplicateKeyException
    {
        // Only pages without a parent are accepted here. Child pages enter the map through their
        // root's addToMapWithChildren.
        if( rootPage.getParentPage( ) != null )
        {
            throw new IllegalArgumentException( "Cannot add a page as RootPage which has a parent:" + rootPage.getKey( ) );
        }
        rootPage.addToMapWithChildren( getOrCreatePageMap( locale ) );
    }

    /**
     * Registers a HelpModule
     * @param tocUrl the Url to the DokuWiki-toc.xml - see Doku Doc on the Web for details
     * @param mapUrl the Url to the DokuWiki-map.xml - see Doku Doc on the Web for details
     * @param locale - the Locale of the help-pages
     */
    public void registerHelpModule( URL tocUrl, URL mapUrl, Locale locale )
    {
        registerHelpModule( new HelpModule( tocUrl, mapUrl, locale ), null );
    }

    /**
     * Registers a HelpModule, bases on a unique key of a page 
     * @param tocUrl the Url to the DokuWiki-toc.xml - see Doku Doc on the Web for details
     * @param mapUrl the Url to the DokuWiki-map.xml - see Doku Doc on the Web for details
     * @param locale - the Locale of the help-pages
     * @param rootHelpKey the uniue key of the help-page which is the parent-page of this Module. can be null
     */
    public void registerHelpModule( URL tocUrl, URL mapUrl, Locale locale, String rootHelpKey )
    {
        registerHelpModule( new HelpModule( tocUrl, mapUrl, locale ), rootHelpKey );
    }

    /**
     * Registers a HelpModule, Internal Core-Method
     * @param module the module to be imported
     * @param rootHelpKey the uniue key of the help-page which is the parent-page of this Module. can be null
     */
    public void registerHelpModule( HelpModule module, String rootHelpKey )
    {
        HelpPage rootPage = null;
        if( rootHelpKey != null )
        {
            rootPage = getPage( module.getLocale( ), rootHelpKey );
            if( rootPage == null )
            {
                // If the parent key is not found, the import still goes ahead with rootPage null.
                // The pages then become top-level roots.
                BaseUtils.error( "Cannot find a page'" + rootHelpKey + "' for locale '" + module.getLocale( )
                        + ". The help will be imported as root-help." );
            }
        }
        try
        {
            DokuWikiImport.runImport( module, this, rootPage );
        }
        catch( HelpImportException e )
        {
            BaseUtils.error( "Error while importing Help from DokuWiki" );
            BaseUtils.error( e );
        }
        catch( DuplicateKeyException e )
        {
            // A duplicate key ends this module's import and is otherwise silent. It is only shown
            // in debug mode.
            if( BaseUtils.isDebug( ) )
            {
                BaseUtils.debug( e );
            }
        }
    }

    /**
     * @param locale the locale
     * @return a List of all top(lvl 0) help pages of the given locale, or of the first fallback locale that has pages. we do not make a deep copy of anything here

     */

    public List<HelpPage> getHelpPages( Locale locale )
    {
        List<HelpPage> pages = new ArrayList<HelpPage>( );
        while( true )
        {
            // The first locale in the fallback chain that has any map wins. This holds even when
            // that map has no root pages, in which case the result is an empty list.
            Map<String, HelpPage> pageMap = findPageMap( locale, false );
            if( pageMap != null )
            {
                for( HelpPage page : pageMap.values( ) )
                {
                    if( page.getParentPage( ) == null )
                    {
                        pages.add( page );
                    }
                }
                return pages;
            }
            locale = nextFallbackLocale( locale );
            if( locale == null )
            {
                break;
            }
        }
        return pages;
    }

    /**
     * Gets a Page by the key. if no such page is found for the specific Locale, all parent-Locales are scanned also. if no page is found, the method returns null
     * @param key the key of the page
     * @param locale the locale to filter with
     * @return	a page or null if nothing is found in any locale.
     */
    public HelpPage getPageClient( Locale locale, String key )
    {
        while( true )
        {
            Map<String, HelpPage> pages = findPageMap( locale, false );
            if( pages != null )
            {
                final HelpPage page = pages.get( key );
                if( page != null )
                {
                    return page;
                }
            }
            // Fallback steps go from variant to country to language and then to English. For
            // example, es_ES_TEST, es_ES, es, en. The loop ends after the default locale.
            locale = nextFallbackLocale( locale );
            if( locale == null )
            {
                break;
            }
        }
        return null;
    }

    // a simple locale fallback
    // null if there is no further fallback
    private Locale nextFallbackLocale( Locale last )
    {
        // last locale was e.g. es_ES_TEST, the next will be es_ES
        if( last.getVariant( ) != null && !last.getVariant( ).isEmpty( ) )
        {
            return new Locale( last.getLanguage( ), last.getCountry( ) );
        }
        // last was es_ES, the next will be es
        else if( last.getCountry( ) != null && !last.getCountry( ).isEmpty( ) )
        {
            return new Locale( last.getLanguage( ) );
        }
        else
        {
            // the last Locale was a language only, e.g. es
            if( !last.equals( DEFAULT_LOCALE ) )
            {
                return DEFAULT_LOCALE;
            }
            return null;
        }

    }

    /**
     * returns a list of all registered help-hs-index Resources, loaded with {@link #registerHelpHsresource(URL,String)}.
     * The help is hs-Help only! 
     * @return a java.util.List with the registered .hs URLs
     */
    public List<URL> getHelpHsResources( )
    {
        return helpHsResources;
    }

    /**
     * Registers a helpIndex.hsFile.
     * @param hsUrl the url to the index.hs File
     * @param rootKey the rootkey of the help-pages. Can be NULL
     */
    public void registerHelpHsresource( URL hsUrl, String rootKey )
    {
        if( hsUrl == null )
        {
            throw new NullPointerException( "The URL to the help hs-file is null!" );
        }
        boolean found = false;
        // we scan for all possible locales
        for( Locale locale : Locale.getAvailableLocales( ) )
        {
            try
            {
                // Each available locale is probed by inserting its name before ".hs". For example,
                // index.hs becomes index_de_DE.hs. Every ".hs" occurrence in the URL is replaced,
                // not just the last one.
                URL hsUrl2 = new URL( hsUrl.toExternalForm( ).replace( ".hs", "_" + locale + ".hs" ) );
                InputStream stream;
                try
                {
                    // A failed open means that locale has no index, and it is skipped quietly.
                    stream = hsUrl2.openStream( );
                }
                catch( IOException e )
                {
                    // this Locale is not present
                    continue;
                }
                stream.close( );
                // the index is available in this Locale
                found = true;
                HelpModule module = DokuWikiHsReader.readHsFile( hsUrl2, locale );
                if( module != null )
                {
                    registerHelpModule( module, rootKey );
                }
            }
            catch( MalformedURLException e )
            {
                BaseUtils.error( e );
            }
            catch( HelpImportException e )
            {
                BaseUtils.error( e );
            }
            catch( IOException e )
            {
                BaseUtils.error( e );
            }

        }
        if( found )
        {
            // only resources with at least one locale are remembered
            helpHsResources.add( hsUrl );
        }
        else
        {
            BaseUtils
                    .error( "Error while registering a help .hs-file. No help-pages could be found for any locale, there must be an error in the configuration/application-build!" );
        }
    }

    private Map<String, HelpPage> findPageMap( Locale locale, boolean create )
    {
        Map<String, HelpPage> pageMap = pagesByLocale.get( locale );
        if( pageMap == null && create )
        {
            // The keyed map assigns every page a key when it is put. Pages with a blank key get a
            // random UUID so they can still be stored.
            pageMap = new KeyedPageMap( );
            pagesByLocale.put( locale, pageMap );
        }
        return pageMap;
    }

    private Map<String, HelpPage> getOrCreatePageMap( Locale locale )
    {
        return findPageMap( locale, true );
    }

    private class KeyedPageMap extends LinkedHashMap<String, HelpPage>
    {

        /**
         * If the key null or empty, the key is initialized from the help page with a random id. If the key is not null or empty, the key of the help page is set.
         * @param key maybe null or empty
         * @param helpPage the help page
         * @see java.util.LinkedHashMap#put(java.lang.Object, java.lang.Object)
         */
        @Override
        public HelpPage put( String key, HelpPage helpPage )
        {
            if( key == null || key.trim( ).isEmpty( ) )
            {
                // create random key
                key = UUID.randomUUID( ).toString( );
            }
            // The page's own key is overwritten with the map key, so the two always agree after
            // insertion.
            helpPage.setKey( key );
            return super.put( key, helpPage );
        }
    }

    /**
     * Gets the singleton instance of the HelpAdmin
     * @return an instance of the HelpAdmin
     */

    public static HelpAdmin getInstance( )
    {
        // Lazy creation without synchronization: concurrent first calls may each build their own
        // instance.
        if( instance == null )
        {
            instance = new HelpAdmin( );
        }
        return instance;
    }

}
