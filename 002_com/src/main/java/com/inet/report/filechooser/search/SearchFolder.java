package com.inet.report.filechooser.search;

import com.inet.report.filechooser.model.FolderChangedListener;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * Pseudo IFolder implementation. When a search is triggered, a folder is
 * created to display the search result.
 *
 */
public class SearchFolder implements IFolder
{
    /**
     * This may be null; getFiles then returns an empty list.
     */
    private final List<IFile> files;

    private SearchCriteria criteria;
    
    private final IFolder baseFolder;

    /**
     * Creates a new instance.
     * @param files Contains search results
     * @param baseFolder The base folder of this search folder
     * @param criteria The search query 
     */
    public SearchFolder( List<IFile> files, IFolder baseFolder, SearchCriteria criteria )
    {
        // The criteria are kept by reference. SearchPanel2 changes them in place and then calls
        // setCriteria before re-running the search.
        this.files = files;
        this.baseFolder = baseFolder;
        this.criteria = criteria;
    }

    /**
     * Sets new search criteria for this folder.
     * 
     * @param criteria
     *            New search critera for this folder
     */
    public void setCriteria( SearchCriteria criteria )
    {
        this.criteria = criteria;
    }

    @Override
    public List<IFile> getFiles()
    {
        // Returns a new list on each call, so callers cannot change the stored results through it.
        List<IFile> result = new ArrayList<IFile>();
        if( files != null ) result.addAll( files );
        return result;
    }

    /**
     * Returns the search query which was used for this folder.
     * 
     * @return Search query
     */
    public SearchCriteria getCriteria()
    {
        return criteria;
    }
    
    /**
     * Returns the base folder 
     * 
     * @return the base folder of this search folder
     */
    public IFolder getBaseFolder()
    {
        // This is the real folder the search was started from. Callers unwrap a SearchFolder to it
        // because most of the folder methods here return null.
        return baseFolder;
    }

    @Override
    public IFolder getFolder( String name )
    {
        // Not supported for this pseudo folder
        return null;
    }

    @Override
    public IFile getFile( String name )
    {
        // Not supported for this pseudo folder
        return null;
    }

    @Override
    public int getRights()
    {
        // This folder has no rights
        return 0;
    }

    @Override
    public void clearCache()
    {
        // Not supported for this pseudo folder
    }

    @Override
    public IFile createFile( String name, InputStream in ) throws IllegalArgumentException, IOException
    {
        // Not supported for this pseudo folder
        return null;
    }

    @Override
    public IFolder createFolder( String name ) throws IllegalArgumentException, IOException
    {
        // Not supported for this pseudo folder
        return null;
    }

    @Override
    public List<IFolder> getFolders()
    {
        // Not supported for this pseudo folder
        return null;
    }

    /**
     * Returns null. Callers that need the root, such as SearchPanel2, use getBaseFolder first.
     */
    @Override
    public IFolder getRoot()
    {
        // Not supported for this pseudo folder
        return null;
    }

    @Override
    public int getState()
    {
        // Not supported for this pseudo folder
        return 0;
    }

    @Override
    public boolean isInitialzed()
    {
        // Not supported for this pseudo folder
        return false;
    }

    @Override
    public void setState( int state )
    {
        // Not supported for this pseudo folder
    }

    @Override
    public String getAbsolutePath()
    {
        // Not supported for this pseudo folder
        return null;
    }

    @Override
    public ILocation getLocation()
    {
        // Not supported for this pseudo folder
        return null;
    }

    @Override
    public String getName()
    {
        // Not supported for this pseudo folder
        return null;
    }

    @Override
    public IFolder getParent()
    {
        // Not supported for this pseudo folder
        return null;
    }

    @Override
    public String getRelativePath()
    {
        // Not supported for this pseudo folder
        return null;
    }

    @Override
    public String getDisplayName()
    {
        // Not supported for this pseudo folder
        return null;
    }

    @Override
    public Icon getIcon( boolean opened, boolean broken )
    {
        // Not supported for this pseudo folder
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
    public void setFolderChangedListener( FolderChangedListener listener )
    {
        // Not supported for this pseudo folder
    }

    @Override
    public boolean exists()
    {
        return false;
    }

    @Override
    public boolean isVirtual()
    {
        return false;
    }

    @Override
    public boolean isAllUsers()
    {
        return false;
    }

}
