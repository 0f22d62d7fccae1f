package com.inet.report.filechooser.structure;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents notification within the interface if components has to listen to
 * changes appear to folder structure ex: and folder refresh if opened another
 * folder
 */
public class FileStructureNavigator
{
	/**
	 * Listeners can only be added. No remove method exists.
	 */
	private List<StructureListener> listeners;

	public FileStructureNavigator()
	{
		listeners = new ArrayList<StructureListener>();
	}

	public void addListener( StructureListener l )
	{
		listeners.add( l );
	}

	public void fireLocationChanged( Object source, ILocation newLocation )
	{
		for( StructureListener l : listeners )
		{
			l.locationChanged( source, newLocation );
		}
	}

	public void fireFolderChanged( Object source, IFolder folder, IFile... children )
	{
		// The folder cache is cleared before any listener runs. A null folder is still passed on
		// to listeners.
		if( folder != null )
		{
			folder.clearCache();
		}
		for( StructureListener l : listeners )
		{
			l.folderChanged( source, folder, children );
		}
	}
}
