/*
 * Holds the file chooser's current location, folder and selected files, and notifies listeners
 * when they change. Each fire method stores the new state first and then passes one
 * SelectionChangeEvent to every listener in the order they were added. The plain setters change
 * the state silently, without notifying. The selection mode is a bare int that this class stores
 * without interpreting it.
 */
package com.inet.report.filechooser.selection;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Object represents selection state
 */
public class FileSelection
{
	/**
	 * Listeners are called in the order they were added. A listener added twice is called twice.
	 */
	private List<SelectionListener> listeners = new ArrayList<SelectionListener>();

	private ILocation location;

	private IFolder folder;

	private IFile files[];

	private int selectionMode = 2;

	public void addListener( SelectionListener l )
	{
		listeners.add( l );
	}

	public void removeListener( SelectionListener l )
	{
		listeners.remove( l );
	}

	public void fireLocationSelected( Object source, ILocation location )
	{
		// Selecting a location clears the folder but leaves the selected files unchanged.
		this.location = location;
		this.folder = null;
		SelectionChangeEvent event = new SelectionChangeEvent( source, location );
		for( SelectionListener l : listeners )
		{
			l.selectionChanged( event );
		}
	}

	public void fireFolderSelected( Object source, IFolder folder )
	{
		this.folder = folder;
		boolean deselectFiles = false;
		// A null folder always clears the files. Otherwise the files survive only if every one of
		// them has this folder as its parent. A single file from another folder clears the whole
		// selection.
		if( folder == null )
		{
			deselectFiles = true;
		}
		else
		{
			if( files != null )
			{
				for( IFile f : files )
				{
					if( !folder.equals( f.getParent() ) )
					{
						deselectFiles = true;
						break;
					}
				}
			}
		}
		if( deselectFiles )
		{
			files = null;
		}
		SelectionChangeEvent event = new SelectionChangeEvent( source, folder );
		for( SelectionListener l : listeners )
		{
			l.selectionChanged( event );
		}
	}

	public void fireFolderAndFilesSelected( Object source, IFolder folder, IFile... files )
	{
		// No parent check is done here, so the given files are stored as they are, even when they
		// lie outside the folder.
		this.folder = folder;
		this.files = files;
		SelectionChangeEvent event = new SelectionChangeEvent( source, folder );
		for( SelectionListener l : listeners )
		{
			l.selectionChanged( event );
		}
	}

	public void fireFilesSelected( Object source, IFile... files )
	{
		SelectionChangeEvent event = new SelectionChangeEvent( source, files );
		this.files = files;
		for( SelectionListener l : listeners )
		{
			l.selectionChanged( event );
		}
	}

	public ILocation getLocation()
	{
		return location;
	}

	public void setLocation( ILocation location )
	{
		this.location = location;
	}

	public IFolder getFolder()
	{
		return folder;
	}

	public void setFolder( IFolder folder )
	{
		this.folder = folder;
	}

	public IFile[] getFiles()
	{
		return files;
	}

	/**
	 * None of the setters notify the listeners.
	 */
	public void setFiles( IFile[] files )
	{
		this.files = files;
	}

	/**
	 * Sets the file selection mode.
	 *
	 * @param mode
	 *            the new selection mode
	 */
	public void setSelectionMode( int mode )
	{
		selectionMode = mode;
	}

	/**
	 * Returns the current file-selection mode. The default is 2.
	 */
	public int getSelectionMode()
	{
		return selectionMode;
	}

}
