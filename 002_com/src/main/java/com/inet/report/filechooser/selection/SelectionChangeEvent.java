package com.inet.report.filechooser.selection;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;

/**
 * Object represents a event triggered from a listener with a specifc
 * information about it's type According types can be used from
 * SelectionListener
 */
public class SelectionChangeEvent
{

	private final Object source;

	private ILocation location;

	private IFolder folder;

	/**
	 * 0 means location, 1 means folder and 2 means files. The value is fixed by the constructor
	 * used.
	 */
	private int type = 0;

	private IFile files[];

	public SelectionChangeEvent( Object source, ILocation location )
	{
		this.type = 0;
		this.location = location;
		this.source = source;
	}

	public SelectionChangeEvent( Object source, IFolder folder )
	{
		this.type = 1;
		this.folder = folder;
		this.source = source;
	}

	/**
	 * The array is kept as passed, without a copy.
	 */
	public SelectionChangeEvent( Object source, IFile... files )
	{
		this.type = 2;
		this.files = files;
		this.source = source;
	}

	public int getType()
	{
		return type;
	}

	public IFile[] getFiles()
	{
		return files;
	}

	public Object getSource()
	{
		return source;
	}

}
