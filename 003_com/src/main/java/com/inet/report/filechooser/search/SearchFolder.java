/*
 * Presents a list of search results as an IFolder, so the chooser can show them like a folder's
 * contents, and remembers the folder the search started from and the query behind the results.
 * Only getFiles, getQuery and getSearchParent return stored data; the other IFolder methods return
 * null, false or 0, or do nothing. Callers such as SearchBar therefore switch to getSearchParent
 * when they need paths, names or the root.
 */
package com.inet.report.filechooser.search;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.model.FolderChangeListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * This folder represents the search result as folder
 */
public class SearchFolder implements IFolder {

    /**
     * May be null; getFiles then yields an empty list.
     */
    private final List<IFile> files;

    /**
     * Not final: SearchBar replaces it when the search scope changes, before rerunning the search.
     */
    private SearchQuery query;

    private final IFolder parentFolder;

    /**
     * @param result The search result
     * @param parentFolder The folder this search was started from
     * @param query The search query
     */
    public SearchFolder(List<IFile> result, IFolder parentFolder, SearchQuery query )
    {
        this.files = result;
        this.parentFolder = parentFolder;
        this.query = query;
    }

    /**
     * @param query The Query to set.
     */
    public void setQuery( SearchQuery query )
    {
        this.query = query;
    }

    @Override
    public List<IFile> getFiles()
    {
        // A new list is built on each call, so changes a caller makes to it do not reach the
        // stored results.
        List<IFile> list = new ArrayList<IFile>();
        if( files != null )
            list.addAll( files );
        return list;
    }

    @Override
    public IFolder getFolder( String name )
    {
        // There is no lookup by name; the results are reachable only through getFiles.
        return null;
    }

    @Override
    public IFile getFile( String name )
    {
        return null;
    }

    @Override
    public int getRights()
    {
        return 0;
    }

    @Override
    public void clearCache()
    {
    }

    @Override
    public IFile createFile( String name, InputStream content ) throws IllegalArgumentException, IOException
    {
        return null;
    }

    @Override
    public IFolder createFolder( String name ) throws IllegalArgumentException, IOException
    {
        return null;
    }

    @Override
    public List<IFolder> getFolders()
    {
        return null;
    }

    @Override
    public IFolder getRoot()
    {
        // Returns null, so code that compares roots, such as SearchBar.onSearchResults, calls
        // getSearchParent first.
        return null;
    }

    @Override
    public int getState()
    {
        return 0;
    }

    @Override
    public boolean isInitialzed()
    {
        return false;
    }

    @Override
    public void setState( int state )
    {
    }

    /**
     * @return the query
     */
    public SearchQuery getQuery()
    {
        return query;
    }

    /**
     * @return the folder this search was started from
     */
    public IFolder getSearchParent()
    {
        // May be null when the search was started without a folder; SearchBar then hides its scope
        // buttons.
        return parentFolder;
    }

    @Override
    public String getAbsolutePath()
    {
        return null;
    }

    @Override
    public ILocation getLocation()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public IFolder getParent()
    {
        return null;
    }

    @Override
    public String getRelativePath()
    {
        return null;
    }

    @Override
    public String getDisplayName()
    {
        return null;
    }

    @Override
    public Icon getIcon( boolean open, boolean large )
    {
        return null;
    }

    @Override
    public boolean rename( String newName )
    {
        return false;
    }

    @Override
    public boolean delete()
    {
        return false;
    }

    @Override
    public void setFolderChangedListener( FolderChangeListener listener )
    {
    }

    @Override
    public boolean exists()
    {
        return false;
    }

}
