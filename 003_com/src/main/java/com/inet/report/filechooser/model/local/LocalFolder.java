package com.inet.report.filechooser.model.local;

import com.inet.lib.core.OS;
import com.inet.report.filechooser.directorytree.NameAndIconLoaderThread;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.model.FolderChangeListener;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import sun.awt.shell.ShellFolder;

/**
 * represents a file from the local file system
 *
 */
public class LocalFolder implements IFolder {

	/** the system file */
	private final File file;

	/** the parent folder */
	private final LocalFolder parent;

	/** the current {@link JFileChooser} */
	private final JFileChooser fileChooser;

	/** the associated {@link LocalLocation} */
	private final LocalLocation location;

	/** the folder's child {@link IFolder folders} */
	private List<IFolder> folders;

	/** the folder's child {@link IFile files} */
	private List<IFile> files;

	/** the icon */
	private Icon icon;

	/** the cached icon */
	private Icon cachedIcon;

	/** the display name */
	private String displayName = null;

	/** the cached display name */
	private String cachedDisplayName = null;

	/** the folder's state */
	private int state;

	/** folder type undefined */
	public final static int TYPE_UNDEFINED = 0;

	/** folder type desktop */
	public final static int TYPE_DESKTOP = 1;

	/** folder type personal */
	public final static int TYPE_PERSONAL = 2;

	/** folder type additional (value swapped with drive on windows) */
	public final static int TYPE_ADDITIONAL = OS.isWindows() ? 4 : 3;

	/** folder type drive (value swapped with additional on windows) */
	public final static int TYPE_DRIVE = OS.isWindows() ? 3 : 4;

	/** folder type network */
	public final static int TYPE_NETWORK = 5;

	/** folder type */
	private int type = TYPE_UNDEFINED;

	/** {@link FolderChangeListener} */
	private FolderChangeListener folderChangeListener;

	/**
	 * creates a new {@link LocalFolder} representing a local file system entry
	 * 
	 * @param file
	 *            the system file
	 * @param parent
	 *            the parent folder
	 * @param location
	 *            the associated {@link LocalLocation}
	 * @param fileChooser
	 *            the current {@link JFileChooser}
	 */
	public LocalFolder( File file, LocalFolder parent, LocalLocation location, JFileChooser fileChooser )
	{
		// A null parent marks a root folder; getRoot walks up the parent chain until it reaches
		// one.
		this.file = file;
		this.parent = parent;
		this.location = location;
		this.fileChooser = fileChooser;
	}

	/**
	 * type of node
	 * <ul>
	 * <li>{@link #TYPE_DESKTOP}</li>
	 * <li>{@link #TYPE_PERSONAL}</li>
	 * <li>{@link #TYPE_ADDITIONAL}</li>
	 * <li>{@link #TYPE_DRIVE}</li>
	 * </ul>
	 *
	 * @return the type
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * type of node
	 *
	 * @param type the type to set
	 * @see #getType()
	 */
	public void setType( int type )
	{
		this.type = type;
	}

	@Override
	public ILocation getLocation()
	{
		return location;
	}

	@Override
	public String getDisplayName()
	{
		// check if the display name is already loaded
		if( displayName == null )
		{
			// check if this method is called in the event dispatch thread or not
			if( SwingUtilities.isEventDispatchThread() )
			{

				// enqueue a NameAndIconPerformer at the NameAndIconLoaderThread
				Runnable nameAndIconPerformer = new Runnable() {

					@Override
					public void run()
					{
						// The file system root has an empty file name, so it gets a localized
						// label instead.
						if( file.getAbsolutePath().equals( "/" ) )
						{
							displayName = Messages.getMsg( "location.local.filesystem" );
						}
						else
						{
							try
							{
								// Any failure of the chooser lookup is swallowed and leaves
								// displayName null, so the file name is used below.
								displayName = fileChooser.getName( file );
							}
							catch( Throwable t )
							{
								/* do nothing use the file name */
							}
						}
						if( displayName == null )
						{
							displayName = getName();
						}
						// The listener runs after displayName is set, so a repaint triggered here
						// already sees the resolved name.
						if( folderChangeListener != null )
						{
							folderChangeListener.folderChanged();
						}

						cachedDisplayName = displayName;
					}

				};
				
				// The loader thread is created lazily on the first request from the event dispatch
				// thread and is shared through the location.
				if( location.getNameAndIconLoader() == null )
				{
					location.setAndStartNameAndIconLoader( new NameAndIconLoaderThread() );
				}
				// Each call on the event dispatch thread, made while displayName is still null,
				// enqueues another lookup task.
				location.getNameAndIconLoader().enqueue( nameAndIconPerformer );

				// The UI thread is answered at once with the last resolved name or the plain file
				// name, so it never waits for the shell lookup.
				return cachedDisplayName != null ? cachedDisplayName : getName();
			}
			else
			{
				// do not start the NameAndIconLoaderThread
				if( cachedDisplayName != null )
				{
					// Off the event dispatch thread the name is resolved synchronously, unless an
					// earlier lookup already cached it.
					return cachedDisplayName;
				}
				if( file.getAbsolutePath().equals( "/" ) )
				{
					displayName = Messages.getMsg( "location.local.filesystem" );
				}
				else
				{
					try
					{
						displayName = fileChooser.getName( file );
					}
					catch( Throwable t )
					{
						/* do nothing use the file name */
					}
				}
				if( displayName == null )
				{
					displayName = getName();
				}
				// update the cached display name
				cachedDisplayName = displayName;
			}
		}
		return displayName;
	}

	@Override
	public String getName()
	{
		return file.getName();
	}

	@Override
	public int getRights()
	{
		// always at least the base right
		int rights = 1;

		// check readable
		if( file.canRead() )
		{
			// Rights add up as flags: base 1, write 2, read 4. A readable and writable folder
			// yields 7, a read-only one 5.
			rights += 4;
		}

		// check writable
		if( file.canWrite() )
		{
			rights += 2;
		}

		return rights;
	}

	@Override
	public synchronized List<IFile> getFiles()
	{
		// The child list is built once and kept until clearCache. Synchronization makes concurrent
		// callers share that one list.
		if( files == null )
		{
			files = new ArrayList<IFile>();
			File[] childs = file.listFiles( new FileFilter() {

				@Override
				public boolean accept( File file )
				{
					return file.isFile() && !file.isHidden();
				}

			} );
			// listFiles returns null for a non-directory or an I/O error, which leaves the list
			// empty.
			if( childs != null )
			{
				for( File child : childs )
				{
					files.add( new LocalFile( child, this, location, fileChooser ) );
				}
			}
		}
		return files;
	}

	@Override
	public synchronized List<IFolder> getFolders()
	{
		if( folders == null )
		{
			folders = new ArrayList<IFolder>();

			// first add children from the shell folder, see if this is a file system or not
			if( file instanceof ShellFolder )
			{
				// Virtual shell folders list their children through the shell; passing false
				// leaves hidden entries out.
				ShellFolder shellFolder = (ShellFolder)file;
				if( !shellFolder.isFileSystem() )
				{
					File[] childs = shellFolder.listFiles( false );
					if( childs != null )
					{
						for( File child : childs )
						{
							folders.add( new LocalFolder( child, this, location, fileChooser ) );
						}
					}
				}
			}

			// the add remaining from the system file
			File[] childs = file.listFiles( new FileFilter() {

				@Override
				public boolean accept( File file )
				{
					// Only visible directories that the chooser accepts as traversable become
					// child folders.
					return file.isDirectory() && !file.isHidden() && fileChooser.isTraversable( file );
				}

			} );
			if( childs != null )
			{
				for( File child : childs )
				{
					folders.add( new LocalFolder( child, this, location, fileChooser ) );
				}
			}
		}
		return folders;
	}

	@Override
	public Icon getIcon( boolean expanded, boolean selected )
	{
		// check for a icon that is been already loaded
		if( icon != null )
		{
			return icon;
		}

		// check if this method is called in the event dispatch thread or not
		if( SwingUtilities.isEventDispatchThread() )
		{

			// enqueue a NameAndIconPerformer at the NameAndIconLoaderThread
			Runnable nameAndIconPerformer = new Runnable() {

				@Override
				public void run()
				{
					try
					{
						// If the chooser throws, the generic directory icon is used instead.
						icon = fileChooser.getIcon( file );
					}
					catch( Throwable t )
					{
						icon = UIManager.getIcon( "FileView.directoryIcon" );
					}
					if( folderChangeListener != null )
					{
						folderChangeListener.folderChanged();
					}

					// update the cached icon
					cachedIcon = icon;
				}

			};
			
			if( location.getNameAndIconLoader() == null )
			{
				location.setAndStartNameAndIconLoader( new NameAndIconLoaderThread() );
			}
			// Like the name lookup, the icon is loaded on the loader thread so the event dispatch
			// thread is not blocked.
			location.getNameAndIconLoader().enqueue( nameAndIconPerformer );

			// if a cached icon is present then return the cached icon else the default icon
			return cachedIcon != null ? cachedIcon : UIManager.getIcon( "FileView.directoryIcon" );
		}
		else
		{
			// do not start the NameAndIconLoaderThread
			try
			{
				// Off the event dispatch thread the icon is loaded synchronously.
				icon = fileChooser.getIcon( file );
			}
			catch( Throwable t )
			{
				icon = UIManager.getIcon( "FileView.directoryIcon" );
			}

			// update the cached icon
			cachedIcon = icon;

			return icon;
		}
	}

	@Override
	public IFolder getParent()
	{
		return parent;
	}

	@Override
	public String getAbsolutePath()
	{
		return file.getAbsolutePath();
	}

	@Override
	public String getRelativePath()
	{
		return file.getAbsolutePath();
	}

	@Override
	public synchronized void clearCache()
	{
		// network folders in state 5 or 3 keep their state, child folders and icon
		if( !( getType() == TYPE_NETWORK && ( getState() == 5 || getState() == 3 ) ) )
		{
			// State goes back to 0, and folders and icon are dropped, so the next access lists and
			// loads them again.
			setState( 0 );
			folders = null;
			icon = null;
			files = null;
		}
		else
		{
			// Only the file list is rebuilt; child folders, icon and state survive.
			files = null;
		}
	}

	@Override
	public boolean isInitialzed()
	{
		// always initialized
		return true;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( obj instanceof LocalFolder )
		{
			// Instances are equal by absolute path, which lets the HashSet in LocalLocation
			// collapse roots found by more than one source.
			return getAbsolutePath().equals( ( (LocalFolder)obj ).getAbsolutePath() );
		}

		// For any other type, equality falls back to identity.
		return super.equals( obj );
	}

	@Override
	public int hashCode()
	{
		return file.hashCode();
	}

	/**
	 * sets the folder state
	 * 
	 * @param state
	 *            the state
	 */
	public void setState( int state )
	{
		this.state = state;
	}

	/**
	 * returns the folder state
	 * 
	 * @return the folder state
	 */
	public int getState()
	{
		return state;
	}

	@Override
	public IFolder getRoot()
	{
		IFolder root = this;
		while( root.getParent() != null )
		{
			root = root.getParent();
		}
		return root;
	}

	@Override
	public IFile createFile( String fileName, InputStream inputStream ) throws IllegalArgumentException, IOException
	{
		// check parameters
		if( fileName == null || inputStream == null )
		{
			throw new IllegalArgumentException( "Name or content have not to be null" );
		}

		// create the file
		File newFile = new File( file, fileName );

		// copy file content
		FileOutputStream fileOutputStream = new FileOutputStream( newFile );
		try
		{
			// The content is copied in 4096-byte chunks until read returns -1. FileOutputStream
			// truncates an existing file of the same name.
			byte[] buffer = new byte[4096];
			int anz = 0;

			while( ( anz = inputStream.read( buffer ) ) != -1 )
			{
				fileOutputStream.write( buffer, 0, anz );
			}

			fileOutputStream.flush();
		}
		finally
		{
			// The caller's input stream is closed here too, also when copying fails.
			fileOutputStream.close();
			inputStream.close();
		}

		// return new file
		return new LocalFile( newFile, this, location, fileChooser );
	}

	@Override
	public IFolder createFolder( String folderName ) throws IllegalArgumentException, IOException
	{
		// check name
		if( folderName == null )
		{
			throw new IllegalArgumentException( "Name have not to be null" );
		}

		// create folder
		File newFolder = new File( file, folderName );

		// check already exist
		if( newFolder.isDirectory() )
		{
			// An existing directory is rejected up front. Any other mkdir failure, such as an
			// existing regular file or a missing parent, becomes an IOException.
			throw new IllegalArgumentException( "Folder with the name '" + folderName + "' already exists" );
		}

		// try to create folder
		if( !newFolder.mkdir() )
		{
			throw new IOException( "Folder with name '" + folderName + "' could not be created" );
		}

		// return the new folder
		return new LocalFolder( newFolder, this, location, fileChooser );
	}

	@Override
	public IFolder getFolder( String name )
	{
		File folder = new File( file, name );
		// Returns null for a missing entry, a non-directory, or a folder the chooser will not
		// traverse.
		if( folder.isDirectory() && fileChooser.isTraversable( folder ) )
		{
			IFolder iFolder = new LocalFolder( folder, this, location, fileChooser );
			return iFolder;
		}
		return null;
	}

	@Override
	public IFile getFile( String name )
	{
		File f = new File( file, name );

		if( f.isFile() )
		{
			return new LocalFile( f, this, location, fileChooser );
		}
		return null;
	}

	@Override
	public boolean rename( String newName )
	{
		// Only displayName is reset; cachedDisplayName keeps the old value. The wrapped file keeps
		// its old path after a successful rename.
		displayName = null;
		return file.renameTo( new File( file.getParentFile(), newName ) );
	}

	@Override
	public boolean delete()
	{
		return file.delete();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// On the event dispatch thread this may enqueue a name lookup on the loader thread.
		return getDisplayName();
	}

	/**
	 * @return file
	 */
	public File getSystemFolder()
	{
		return file;
	}

	/**
	 * set a {@link FolderChangeListener}
	 * 
	 * @param folderChangeListener
	 *            -- the folderChangeListener
	 */
	public void setFolderChangedListener( FolderChangeListener folderChangeListener )
	{
		this.folderChangeListener = folderChangeListener;
	}

	@Override
	public boolean exists()
	{
		return file.exists();
	}
}
