/*
 * Holds the chooser's outcome after it closes: a user result code, the last folder shown and the
 * selected files. The accessors store and return these values without any checks.
 */
package com.inet.report.filechooser.state;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;

/**
 * Represents the state of the Filechooser after closing the
 * dialog or take the selection
 */
public class StateInformation
{
	/**
	 * Stays 0 until a result is set.
	 */
	private int userResult = 0;

	private IFolder lastFolder;

	private IFile[] selectedFiles;

	public int getUserResult()
	{
		return userResult;
	}

	public void setUserResult( int userResult )
	{
		this.userResult = userResult;
	}

	public IFolder getLastFolder()
	{
		return lastFolder;
	}

	public void setLastFolder( IFolder lastFolder )
	{
		this.lastFolder = lastFolder;
	}

	public IFile[] getSelectedFiles()
	{
		return selectedFiles;
	}

	public void setSelectedFiles( IFile[] selectedFiles )
	{
		this.selectedFiles = selectedFiles;
	}
}
