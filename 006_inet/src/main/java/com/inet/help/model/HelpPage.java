package com.inet.help.model;

import com.inet.report.SkipDotNetCapitalizing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class represents a page in the help system as well as a parent node containing zero to n further help pages as child nodes.
 */
@SkipDotNetCapitalizing
public class HelpPage implements Serializable
{

    private String key;
    private String url;
    private String title;
    private List<HelpPage> childPages = new ArrayList<HelpPage>();

    private HelpPage parentPage;

    /**
     * Transient, so a deserialized page has no map and can be registered again.
     */
    private transient Map<String, HelpPage> map;

    /**
     * @param key which must be unique (e.g. "namespace.page")
     * @param url to call if this page is requested
     * @param title the title of the help page
     */
    public HelpPage( String key, String url, String title )
    {
        this.key = key;
        this.url = url;
        this.title = title;
    }

    /**
     * Creates an empty page.
     */
    public HelpPage()
    {
    }

    /**
     * Set the key, which must be unique (e.g. "namespace.page").
     * 
     * @param key which must be unique (e.g. "namespace.page")
     */
    public void setKey( String key )
    {
        this.key = key;
    }

    /**
     * Sets the title
     * 
     * @param title the new title
     */
    public void setTitle( String title )
    {
        this.title = title;
    }

    /**
     * Adds a new page as the last Sub node. Sub nodes must have unique keys.
     * 
     * @param newPage the page to add
     * @throws DuplicateKeyException if the key is already given
     */
    public void addPage( HelpPage newPage ) throws DuplicateKeyException
    {
        addPage( newPage, childPages.size() );
    }

    /**
     * Adds a new page as a Sub node at the given index.
     * 
     * @param newPage the page to add
     * @param atIndex the index to add
     * @throws DuplicateKeyException if the key is already given
     * @throws IndexOutOfBoundsException if the index is out of range
     */
    public void addPage( HelpPage newPage, int atIndex ) throws DuplicateKeyException
    {
        // Inserted before the parent link and map registration, so a bad index throws before
        // anything else changes; a DuplicateKeyException from the map leaves the page already in
        // the list.
        childPages.add( atIndex, newPage );
        newPage.setParentPage( this );
        // Only a tree already registered in a map passes new pages on to it; before that,
        // registration happens later through addToMapWithChildren on the root.
        if( map != null )
        {
            newPage.addToMapWithChildren( map );
        }
    }

    /**
     * To add a new node call addPage with this node as parameter.
     * 
     * @return the internal list
     */
    public List<HelpPage> getChildPages()
    {
        // Changes to this list bypass parent linking and map registration.
        return childPages;
    }

    /**
     * To reference the page you need a string key, which must be unique inside a hierachy.
     * 
     * @return the key of the current node
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Return the url for this node. <br/>
     * Note: it is possible that it is null.
     * 
     * @return a string, the url
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * @param url - the url to the help file
     */
    public void setUrl( String url )
    {
        this.url = url;
    }

    /**
     * Return the user-friendly title for this location.
     * 
     * @return the title of this help node
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Set the parent node.
     * 
     * @param parentNode the parent node
     */
    private void setParentPage( HelpPage parentNode )
    {
        this.parentPage = parentNode;
    }

    /**
     * Return the parent node for this node, or null if it has no parent.This means, it is a top level node.
     * 
     * @return the parent node
     */
    public HelpPage getParentPage()
    {
        return parentPage;
    }

    /**
     * Adds the page and all kinds of sub pages to the map.
     * 
     * @param map the current map
     * @throws DuplicateKeyException if the key is already used
     * @throws IllegalStateException if the page is already add
     */
    public void addToMapWithChildren( Map<String, HelpPage> map ) throws DuplicateKeyException
    {
        // Any map already set, even a different one, counts as added; a page can never be
        // registered twice.
        if( this.map != null )
        {
            throw new IllegalStateException( "Cannot add the same Page more than once! Page:" + getKey() );
        }

        // A duplicate key is tolerated only for pages that carry children, so two branches with
        // the same key are merged into one node.
        if( map.containsKey( key ) )
        {
            this.map = map;

            // Only child pages, which contains more children can be add to the existing
            if( getChildPages().isEmpty() )
            {
                // if this page has no children, this is a key problem
                throw new DuplicateKeyException( "A page with the key '" + key
                                                  + "' already exists and it does not have further children!" );
            }

            // move all child pages to the existing
            HelpPage page = map.get( key );
            // Iterates over a copy because addPage on the registered page changes this page's
            // child list through the shared children's new parent, and a child may also merge and
            // remove itself.
            for( HelpPage childPage : new ArrayList<HelpPage>( getChildPages() ) )
            {
                // Each moved child gets the registered page as parent, and since that page already
                // has a map the child and its subtree are registered right away, which may throw
                // DuplicateKeyException part way through.
                page.addPage( childPage );
            }

            // remove this page from its parent
            if( parentPage != null )
            {
                // if this is null, it is a top level page and cannot removed form the top level
                parentPage.getChildPages().remove( this );
            }
        }
        else
        {
            // normal case
            this.map = map;
            // The page is put before its children so a child with the same key as this page is
            // treated as a merge into this page.
            map.put( key, this );
            // iterate over a copy, a child may remove itself from this list
            for( HelpPage childPage : new ArrayList<HelpPage>( getChildPages() ) )
            {
                childPage.addToMapWithChildren( map );
            }
        }
    }

    /**
     * For debugging.
     * 
     * @return a string
     */
    @Override
    public String toString()
    {
        return "@" + getKey() + "|" + getTitle() + "|" + getChildPages().size() + "|" + getUrl();
    }

}
