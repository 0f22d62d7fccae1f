package com.inet.report.filechooser.model.local;

import com.inet.lib.core.OS;
import com.inet.report.filechooser.directorytree.NameAndIconLoaderThread;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import sun.awt.shell.ShellFolder;

/**
 * represents the local file system
 *
 */
public class LocalLocation implements ILocation {

	/** the default file chooser */
	private JFileChooser fileChooser = new JFileChooser();

	/** the root folders of file system */
	private List<IFolder> roots;

	/** the {@link NameAndIconLoaderThread} */
	private NameAndIconLoaderThread nameAndIconLoader;

	@Override
	public String getDisplayName()
	{
		return Messages.getMsg( "location.local.displayname" );
	}

	@Override
	public ImageIcon getIcon( boolean expanded, boolean selected )
	{
		// no icon
		return null;
	}

	@Override
	public List<IFolder> getRoots()
	{
		// check if roots are already initialized, this function should only be executed once
		if( roots != null )
		{
			// Roots are computed once and reused until clearCache resets them.
			return roots;
		}

		// get file system view
		FileSystemView fsv = fileChooser.getFileSystemView();

		// collect the roots in a set to avoid duplicates, sorted afterwards
		List<IFolder> list = new ArrayList<>();
		// The set relies on LocalFolder.equals and hashCode to drop duplicate roots.
		HashSet<LocalFolder> rootSet = new HashSet<>();

		// windows: add drives
		if( OS.isWindows() )
		{
			// try all system root folders
			LocalFolder[] systemRoots = getSystemRootFolders();
			// The fallback to file system view roots and File.listRoots is used only when no
			// system root folders could be obtained.
			if( systemRoots.length > 0 )
			{
				for( LocalFolder root : systemRoots )
				{
					rootSet.add( root );
				}
			}
			else
			{
				// first the roots of the file system view
				for( File drive : fsv.getRoots() )
				{
					// Wrapping drives in shell folders gives them shell names and icons when a
					// shell folder manager is available.
					LocalFolder folder = new LocalFolder( getShellFolder( drive ), null, this, fileChooser );
					folder.setType( LocalFolder.TYPE_DRIVE );
					rootSet.add( folder );
				}

				// add standard roots
				for( File xFile : File.listRoots() )
				{
					LocalFolder folder = new LocalFolder( getShellFolder( xFile ), null, this, fileChooser );
					folder.setType( LocalFolder.TYPE_DRIVE );
					rootSet.add( folder );
				}
			}
		}
		// mac os, linux, solaris and unix: add home, volumes and roots
		else if( OS.isMac() || OS.isMacOSX() || OS.isLinux() || OS.isSolaris() || OS.isUnix() )
		{
			// Home View
			if( getByKeyMethod != null )
			{
				try
				{
					getByKeyMethod.setAccessible( true );
					// Reflective access to the shell folder manager. Any failure is swallowed and
					// leaves the personal entries out.
					Object result = getByKeyMethod.invoke( shellFolderManager, "fileChooserShortcutPanelFolders" );
					if( result instanceof File[] )
					{
						for( File file : (File[])result )
						{
							LocalFolder folder = new LocalFolder( file, null, this, fileChooser );
							folder.setType( LocalFolder.TYPE_PERSONAL );
							rootSet.add( folder );
							// A Desktop subfolder of each shortcut folder is added as a root of
							// its own when it exists.
							File desktop = new File( file, "Desktop" );
							if( desktop.exists() )
							{
								folder = new LocalFolder( getShellFolder( desktop ), null, this, fileChooser );
								folder.setType( LocalFolder.TYPE_DESKTOP );
								rootSet.add( folder );
							}
						}
					}
				}
				catch( Throwable t )
				{
				}
			}

			if( OS.isMac() || OS.isMacOSX() )
			{
				// File View
				try
				{
					String fsSep = String.valueOf( File.separatorChar );
					File[] volumes = new File( fsSep + "Volumes" + fsSep ).listFiles( new FileFilter() {

						@Override
						public boolean accept( File pathname )
						{
							return pathname.isDirectory();
						}
					} );

					LocalFolder folder = new LocalFolder( getShellFolder( new File( fsSep + "Applications" + fsSep ) ), null, this, fileChooser );
					folder.setType( LocalFolder.TYPE_ADDITIONAL );
					rootSet.add( folder );

					for( File xFile : volumes )
					{
						folder = new LocalFolder( getShellFolder( xFile ), null, this, fileChooser );
						folder.setType( LocalFolder.TYPE_DRIVE );
						rootSet.add( folder );
					}
				}
				catch( SecurityException se )
				{
				}
			}

			if( OS.isLinux() || OS.isSolaris() || OS.isUnix() )
			{
				// media view on linux and solaris
				try
				{
					String fsSep = String.valueOf( File.separatorChar );
					File[] mediaFolders = new File( fsSep + "media" + fsSep ).listFiles( new FileFilter() {

						@Override
						public boolean accept( File pathname )
						{
							return pathname.isDirectory();
						}
					} );

					// the media folder may not exist
					if( mediaFolders != null )
					{
						for( File xFile : mediaFolders )
						{
							LocalFolder folder = new LocalFolder( getShellFolder( xFile ), null, this, fileChooser );
							folder.setType( LocalFolder.TYPE_DRIVE );
							rootSet.add( folder );
						}
					}
				}
				catch( SecurityException se )
				{
				}

				// standard roots
				File[] roots = File.listRoots();

				// Both sources usually report the same root, and the set keeps only one copy.
				for( File drive : fsv.getRoots() )
				{
					LocalFolder folder = new LocalFolder( getShellFolder( drive ), null, this, fileChooser );
					folder.setType( LocalFolder.TYPE_DRIVE );
					rootSet.add( folder );
				}
				// add standard roots
				for( File xFile : roots )
				{
					LocalFolder folder = new LocalFolder( getShellFolder( xFile ), null, this, fileChooser );
					folder.setType( LocalFolder.TYPE_DRIVE );
					rootSet.add( folder );
				}
			}
		}

		// only add folders which can be traversed in all cases
		for( LocalFolder folder : rootSet )
		{
			// Only roots the chooser can traverse are kept, on every platform.
			if( fileChooser.isTraversable( folder.getSystemFolder() ) )
			{
				list.add( folder );
			}
		}
		// The HashSet order is unspecified, so the list is sorted with IFolder.FOLDER_COMPARATOR.
		Collections.sort( list, IFolder.FOLDER_COMPARATOR );

		// set roots
		roots = list;
		return roots;
	}

	/**
	 * The reflective handles below are resolved once at class load and stay null when unavailable.
	 */
	private static Object shellFolderManager = null;

	private static Method createShellFolderMethod = null;

	private static Method desktopMethod = null;

	private static Method personalMethod = null;

	private static Method networkMethod = null;

	private static Method getByKeyMethod = null;

	static {
		try
		{
			Class<?> shellFolderManagerClass = null;
			// The desktop property may hold a Class, a class name, or nothing, in which case the
			// default manager class name is tried.
			Object shellFolder = Toolkit.getDefaultToolkit().getDesktopProperty( "Shell.shellFolderManager" );
			if( shellFolder instanceof Class )
			{
				shellFolderManagerClass = (Class<?>)shellFolder;
			}
			else if( shellFolder != null )
			{
				try
				{
					shellFolderManagerClass = Class.forName( shellFolder.toString() );
				}
				catch( Throwable t )
				{
				}
			}
			else
			{
				try
				{
					shellFolderManagerClass = Class.forName( "sun.awt.shell.ShellFolderManager" );
				}
				catch( Throwable t )
				{
				}
			}

			if( shellFolderManagerClass != null )
			{
				// create shellFolderManager object
				try
				{
					try
					{
						shellFolderManager = shellFolderManagerClass.newInstance();
					}
					catch( Throwable t )
					{
						// fall back to the declared constructor
						Constructor<?> desktopCon = shellFolderManagerClass.getDeclaredConstructor();
						desktopCon.setAccessible( true );
						shellFolderManager = desktopCon.newInstance();
					}
				}
				catch( Throwable t )
				{
					t.printStackTrace();
				}

				// method to create new shell folders
				try
				{
					createShellFolderMethod = shellFolderManagerClass.getMethod( "createShellFolder", File.class );
				}
				catch( Throwable t )
				{
				}
				// method to get desktop folder
				try
				{
					// getDeclaredMethod also finds non-public methods, but only those declared on
					// this class, not inherited ones.
					desktopMethod = shellFolderManagerClass.getDeclaredMethod( "getDesktop" );
				}
				catch( Throwable t )
				{
				}

				// method to get personal folder
				try
				{
					personalMethod = shellFolderManagerClass.getDeclaredMethod( "getPersonal" );
				}
				catch( Throwable t )
				{
				}

				// method to get network folder
				try
				{
					networkMethod = shellFolderManagerClass.getDeclaredMethod( "getNetwork" );
				}
				catch( Throwable t )
				{
				}

				// method to get folders by key
				try
				{
					getByKeyMethod = shellFolderManagerClass.getMethod( "get", new Class[] { String.class } );
				}
				catch( Throwable t )
				{
				}
			}
		}
		catch( Throwable th )
		{
			// Any failure leaves the manager null, and getShellFolder then returns files
			// unwrapped.
			shellFolderManager = null;
		}
	}

	/**
	 * returns the shell folder for the given file if available
	 *
	 * @param dir
	 *            the file to convert
	 *
	 * @return the shell folder, or the given file if none could be created
	 */
	public static File getShellFolder( File dir )
	{
		try
		{
			// Every failure path, including a missing createShellFolder method, returns the given
			// file unchanged.
			if( shellFolderManager == null )
			{
				return dir;
			}
			else
			{
				createShellFolderMethod.setAccessible( true );
				Object result;
				result = createShellFolderMethod.invoke( shellFolderManager, dir );
				if( result instanceof File )
				{
					return (File)result;
				}
				else
				{
					return dir;
				}
			}
		}
		catch( Throwable th )
		{
			return dir;
		}
	}

	/**
	 * returns the desktop, personal and network folder and the drives if present
	 *
	 * @return the folders
	 */
	private LocalFolder[] getSystemRootFolders()
	{
		ArrayList<LocalFolder> list = new ArrayList<>();
		// Outside Windows, or without a manager, the array is empty and getRoots uses its fallback
		// sources.
		if( OS.isWindows() && shellFolderManager != null )
		{
			// retrieve the desktop, personal and network folders if present
			ArrayList<Method> methods = new ArrayList<>();
			if( desktopMethod != null )
			{
				methods.add( desktopMethod );
			}
			if( personalMethod != null )
			{
				methods.add( personalMethod );
			}
			if( networkMethod != null )
			{
				methods.add( networkMethod );
			}
			for( Method method : methods )
			{
				try
				{
					method.setAccessible( true );
					Object result;
					result = method.invoke( shellFolderManager );
					if( result instanceof File )
					{
						LocalFolder folder = new LocalFolder( (File)result, null, this, fileChooser );
						// The folder type follows from which lookup method produced the folder.
						if( method.equals( desktopMethod ) )
						{
							folder.setType( LocalFolder.TYPE_DESKTOP );
						}
						else if( method.equals( personalMethod ) )
						{
							folder.setType( LocalFolder.TYPE_PERSONAL );
						}
						else if( method.equals( networkMethod ) )
						{
							folder.setType( LocalFolder.TYPE_NETWORK );
						}
						list.add( folder );
					}
				}
				catch( Throwable th )
				{
				}
			}
			try
			{
				// retrieve the windows root folders
				File[] xFiles = ShellFolder.listRoots();
				if( xFiles != null )
				{
					for( File xFile : xFiles )
					{
						File shellFolder = getShellFolder( xFile );
						LocalFolder folder = new LocalFolder( shellFolder, null, this, fileChooser );
						folder.setType( LocalFolder.TYPE_DRIVE );
						list.add( folder );
					}
				}
			}
			catch( Throwable th )
			{
				// ignore
			}
		}
		return list.toArray( new LocalFolder[list.size()] );
	}

	/**
	 * @return the personal file if present
	 */
	public static File getPersonalFile()
	{
		// Returns null unless this is Windows and the manager and personal method were both found.
		if( OS.isWindows() && shellFolderManager != null && personalMethod != null )
		{
			try
			{
				personalMethod.setAccessible( true );
				Object result;
				result = personalMethod.invoke( shellFolderManager );
				if( result instanceof File )
				{
					return (File)result;
				}
			}
			catch( Throwable th )
			{
				// ignore
			}
		}
		return null;
	}

	@Override
	public void clearCache()
	{
		roots = null;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return getDisplayName();
	}

	/**
	 * returns the {@link NameAndIconLoaderThread}
	 *
	 * @return the nameAndIconLoader
	 */
	public synchronized NameAndIconLoaderThread getNameAndIconLoader()
	{
		return nameAndIconLoader;
	}

	/**
	 * sets the nameAndIconLoader and starts it if it is not running
	 * 
	 * @param nameAndIconLoader
	 *            the nameAndIconLoader to set
	 */
	public synchronized void setAndStartNameAndIconLoader( NameAndIconLoaderThread nameAndIconLoader )
	{
		this.nameAndIconLoader = nameAndIconLoader;
		// A loader that is already running is not started again.
		if( nameAndIconLoader != null && !nameAndIconLoader.isAlive() ){
			nameAndIconLoader.start();
		}
	}

}
