package com.inet.help.api.model;

import com.inet.plugin.help.HelpPage;

import java.net.URL;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * A help page that has no file of its own in a help bundle: a plugin creates it at runtime and registers it with
 * {@code ServerPluginManager.register(VirtualHelpPage.class, page)}. The help system asks every registered page whether
 * a requested key belongs to it and then lets the page create the specific page and its content.
 */
public abstract class VirtualHelpPage extends HelpPage
{

    /**
     * Returns the name of the help extension this page belongs to.
     *
     * @return the extension name
     */
    @Nonnull
    public abstract String getExtensionName();

    /**
     * Returns the page key for the given key of an url, or null if the url is none of this page.
     *
     * @param key the key taken from the url
     * @param loc the locale of the request
     * @return the page key or null
     */
    public abstract String getPageKeyForUrl( String key, Locale loc );

    /**
     * Returns whether the given page key belongs to this page or the pages it creates.
     *
     * @param key the page key
     * @param loc the locale of the request
     * @return true if this page handles the key
     */
    public abstract boolean isKeyFromPage( @Nonnull String key, Locale loc );

    /**
     * Returns the content for the given name, or null if this page has none.
     *
     * @param key the name of the resource
     * @return the content url or null
     */
    public abstract URL getResourceForName( String key );

    /**
     * Creates the page for the given key, which {@link #isKeyFromPage(String, Locale)} accepted.
     *
     * @param key the page key
     * @param locale the locale of the request
     * @return the page
     */
    public abstract VirtualHelpPage getSpecificHelpPage( @Nonnull String key, Locale locale );

    /**
     * Returns whether the page is added to the root pages of the table of contents.
     *
     * @return true to add it to the roots
     */
    public abstract boolean addRootPageToRoots();
}
