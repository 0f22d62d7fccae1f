/*
 * Stands in for a folder while search results are shown: it keeps the folder the search started
 * from, the current search query and the list of matching resources. The folder and the result
 * list are fixed at construction, while the query can be replaced; the search toolbar unwraps the
 * original folder and swaps in an updated query before rerunning the search. Nearly every other
 * CCFolder operation does nothing and returns null, false or zero, so callers can't create,
 * delete, rename or navigate through this object.
 */
package com.inet.remote.gui.modules.repositorybrowser.search;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.RepositoryChangeListener;
import com.inet.report.repository.permission.FolderPermissions;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Used to wrap the current selected folder with the selected search querries and the filtered list of child resources.
 */
public class SearchResultFolder implements CCFolder
{

    /**
     * Result list kept by reference as passed in; it may be null.
     */
    private final List<CCResource> resources;
    private SearchQuery2 searchQuery;
    /**
     * Folder the search was started from; callers use it instead of this wrapper when they need a
     * real location.
     */
    private final CCFolder wrappedFolder;

    public SearchResultFolder( List<CCResource> resources, CCFolder wrappedFolder, SearchQuery2 searchQuery )
    {
        this.resources = resources;
        this.wrappedFolder = wrappedFolder;
        this.searchQuery = searchQuery;
    }

    /**
     * Replaces the query after the toolbar adds or removes a location filter.
     */
    public void setSearchQuery( SearchQuery2 searchQuery )
    {
        this.searchQuery = searchQuery;
    }

    @Override
    public boolean copyFolderContent( CCFolder destinationFolder )
    {
        return false;
    }

    @Override
    public CCFolder createFolder( String name )
    {
        return null;
    }

    @Override
    public CCResource createResource( String name )
    {
        return null;
    }

    @Override
    public boolean delete()
    {
        return false;
    }

    @Override
    public boolean delete( boolean suppressEvent )
    {
        return false;
    }

    @Override
    public boolean deleteResource( String name )
    {
        return false;
    }

    @Override
    public CCFolder getFolder( String name )
    {
        return null;
    }

    @Override
    public FolderPermissions getFolderPermissions()
    {
        return null;
    }

    @Override
    public List<CCFolder> getFolders()
    {
        return null;
    }

    @Override
    public URI getLocation()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public CCFolder getParent()
    {
        return null;
    }

    @Override
    public int getPermission( String user )
    {
        return 0;
    }

    @Override
    public CCResource getResource( String name )
    {
        return null;
    }

    @Override
    public boolean isRootOfSomeRepository()
    {
        return false;
    }

    /**
     * Returns a new list on each call, empty when no results were given, so callers may change it
     * without touching the stored results.
     */
    @Override
    public List<CCResource> getResources()
    {
        final List<CCResource> list = new ArrayList<CCResource>();
        if( resources != null )
        {
            list.addAll( resources );
        }
        return list;
    }

    @Override
    public boolean rename( String newName )
    {
        return false;
    }

    @Override
    public void setResourceChangeListener( RepositoryChangeListener listener )
    {
    }

    @Override
    public boolean exists()
    {
        // no, it does not exist on any repository file/path
        return false;
    }

    /**
     * Reports readable but not writable, consistent with the mutators above, which all refuse
     * changes.
     */
    @Override
    public boolean isReadable()
    {
        return true;
    }

    @Override
    public boolean isWritable()
    {
        return false;
    }

    public SearchQuery2 getSearchQuery()
    {
        return searchQuery;
    }

    public CCFolder getWrappedFolder()
    {
        return wrappedFolder;
    }

    @Override
    public List<CCResource> listTempResources()
    {
        return null;
    }

    @Override
    public RepositoryChangeListener getChangeListener()
    {
        return null;
    }

    /**
     * Reports the root path rather than the wrapped folder's path; code that needs the real
     * location goes through getWrappedFolder, as the search toolbar does.
     */
    @Override
    public String getRelativePath()
    {
        return "/";
    }

}
