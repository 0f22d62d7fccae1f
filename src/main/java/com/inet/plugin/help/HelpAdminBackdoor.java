package com.inet.plugin.help;

import com.inet.annotations.InternalApi;

import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Backdoor for administration settings panel.
 */
@InternalApi
public interface HelpAdminBackdoor
{
    /**
     * Returns a URL to a resource in the help pages
     *
     * @param url URL to the resource
     * @return the URL
     */
    URL getResource( String url );


    /**
     * @param locale current locale
     * @param <T> Type of the root pages in tree structure
     * @return List of all the root help pages
     */
    <T extends HelpPage> List<T> getRootHelpPages( Locale locale );


    /**
     * <p>
     * Returns a help page for a key or a URL and loads the HTML content without the {@code <head>} and {@code <body>} tag.
     * </p>
     * 
     * @param locale current locale
     * @param keyOrUrl key of the help page or an URL of the page
     * @return HTML content of the page
     */
    default String getHelpPageContent( Locale locale, String keyOrUrl )
    {
        // Same as the three-argument overload with forceReload set to false.
        return getHelpPageContent( locale, keyOrUrl, false );
    }

    /**
     * <p>
     * Returns a help page for a key and loads the HTML content without the {@code <head>} and {@code <body>} tag.
     * </p>
     * 
     * @param locale current locale
     * @param keyOrUrl key of the help page or an URL of the page
     * @param forceReload true if the file should not be cached, otherwise false
     * @return HTML content of the page
     */
    String getHelpPageContent( Locale locale, String keyOrUrl, boolean forceReload );

    /**
     * Returns the key used e.g. in the API or an empty string if the key is not known.
     * 
     * @param url to the page
     * @param locale current locale
     * @return the key of the page or an empty string
     */
    String getPageKeyForUrl( String url, Locale locale );

    /**
     * Search for pages with the given {@code key} and return them as a {@link HelpSearchResult}.
     * 
     * The hit list will be sorted.
     * 
     * @param locale Current locale
     * @param key the search key
     * @return the search result of all page hits
     */
    public HelpSearchResult search( @Nonnull Locale locale, @Nullable String key );

    /**
     * Returns the {@link HelpPage} for the given key if loaded
     * 
     * @param searchKey the key to retrieve the HelpPage
     * @param locale the locale to search for the key
     * @return the found HelpPage or null if the searchKey could not be found within the provider
     */
    HelpPage getHelpPageForKey( @Nonnull Locale locale, @Nonnull String searchKey );

    /**
     * Adds a dynamic page from a given {@link URL} to a HelpProvider with the given {@code key} as its identifier.
     * 
     * The URL content needs to be a valid HTML page (not only a fragment)!
     * 
     * @param key the identifier for the new created page
     * @param url an URL to a HTML file
     */
    void addPage( String key, URL url );
}
