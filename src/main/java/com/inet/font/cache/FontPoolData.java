/*
 * Scans every directory named in the configured font path setting for .ttf, .ttc and .tte files
 * and registers each one with FontFactoriesCache. getCurrectFontPathList turns the comma-separated
 * setting into a list of slash-terminated directories with no case-insensitive duplicates.
 * locateFontFilesAndCreateFontFactories first resets the path mapping and the factory cache, then
 * walks that list and logs a total at the end. Missing or unreadable directories are logged and
 * skipped, and interrupting the calling thread stops the scan.
 */
package com.inet.font.cache;

import com.inet.font.FontUtils;
import com.inet.font.truetype.FontFactoriesCache;
import com.inet.logging.LogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A central place to locate fonts.
 * 
 */
public class FontPoolData
{

	/**
	 * Searches for ttf, ttc and tte font files and registers all detected fonts.
	 * 
	 */
	public final static void locateFontFilesAndCreateFontFactories()
	{
		// Running total of the values returned by registerFontPath. Each call gets the current
		// total as its start number, and the final sum is logged as the installed font count.
		int nextUnpackedNumber = 0;
		FontPathMapping.reset();
		FontFactoriesCache.init();
		for( String path : getCurrectFontPathList() )
		{
			try
			{
				if( LogManager.getApplicationLogger().isDebug() )
					LogManager.getApplicationLogger().debug( "Load ttf fonts from font path: '" + path + "'" );
				// ignore invalid font paths
				File dir = new File( path );
				if( !dir.isDirectory() )
				{
					LogManager.getApplicationLogger().error( "No such directory: '" + path + "'" );
					continue;
				}

				String[] fileNames = null;
				try
				{
					fileNames = dir.list();
				}
				catch( SecurityException e )
				{
					LogManager.getApplicationLogger().error( "Font path '" + path + "' can't be accessed: " + e.getMessage() );
					continue;
				}

				// File.list returns null instead of throwing when the directory cannot be read, so
				// this branch is the I/O failure case.
				if( fileNames == null )
				{
					LogManager.getApplicationLogger().error( "I/O Error by reading font path '" + path + "'" );
					continue;
				}
				for( int i = 0; i < fileNames.length; i++ )
				{
					// Lower-casing is only for the extension test, so FONT.TTF also matches. The
					// original spelling of the name is what gets registered.
					String fileName = fileNames[i].toLowerCase();
					if( fileName.endsWith( ".ttf" ) || fileName.endsWith( ".ttc" ) || fileName.endsWith( ".tte" ) )
					{
						if( ( !path.endsWith( " \\" ) ) && ( !path.endsWith( "/" ) ) )
							path = path + File.separator;
						nextUnpackedNumber += FontFactoriesCache.registerFontPath( path + fileNames[i], nextUnpackedNumber, true );
					}
					// This is checked after every directory entry, so an interrupt stops the scan
					// partway through a directory. It returns before the count is logged, and
					// isInterrupted leaves the thread's flag set.
					if( Thread.currentThread().isInterrupted() )
					{
						if( LogManager.getApplicationLogger().isDebug() )
							LogManager.getApplicationLogger().debug( "Font loading interrupted" );
						return;
					}
				}
			}
			catch( final Exception e )
			{
				// Any other failure ends only the current path, and the outer loop goes on with
				// the next one.
				LogManager.getApplicationLogger().error( "Exception while loading fonts from font path: " + path );
				LogManager.getApplicationLogger().error( e );
			}
		}
		LogManager.getApplicationLogger().info( "Count of installed fonts : " + nextUnpackedNumber );
	}

	/**
	 * Builds the directory list from the setting. For " C:\Fonts ,c:/fonts/,/usr/share/fonts" the
	 * first entry becomes "C:/Fonts/" and the second is dropped as a case-insensitive duplicate.
	 * The third becomes "/usr/share/fonts/".
	 */
	private static ArrayList<String> getCurrectFontPathList()
	{
		final ArrayList<String> paths = new ArrayList<String>();
		final String path = FontUtils.getSettings().getFontPath();

		// Null and empty settings both give an empty list, so the scan registers nothing and logs
		// a count of 0.
		if( path == null )
		{
			LogManager.getApplicationLogger().info( "Font path for embedded fonts has not been set in the i-net Clear Reports configuration" );
			return paths; // invalid font path
		}
		if( path.length() == 0 )
		{
			LogManager.getApplicationLogger().info( "Font path for embedded fonts not defined in the i-net Clear Reports configuration" );
			return paths; // invalid font path
		}

		// now unpack path string and insert each directory string into the arrayList
		final String fixedPathString = path.replace( '\\', '/' );
		StringTokenizer sr = new StringTokenizer( fixedPathString, ",", false );

		while( sr.hasMoreElements() )
		{
			String currentPathEntry = sr.nextToken();
			currentPathEntry = currentPathEntry.trim();
			// StringTokenizer already skips empty tokens between adjacent commas, so this only
			// catches entries that were all whitespace.
			if( currentPathEntry.length() == 0 )
				continue; // skip empty paths
			if( !currentPathEntry.endsWith( "/" ) )
				currentPathEntry += '/';
			// insert the path into the font-path list, but check first for multiple occurrence
			boolean alreadyUsed = false;
			// The case-insensitive check keeps the first spelling seen and the original order of
			// entries.
			for( String path1 : paths )
			{
				if( path1.equalsIgnoreCase( currentPathEntry ) )
				{
					alreadyUsed = true;
					break;
				}
			}
			if( !alreadyUsed )
				paths.add( currentPathEntry );
		}
		return paths;
	}
}
