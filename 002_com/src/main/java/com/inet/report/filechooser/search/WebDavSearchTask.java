/*
 * Runs a server-side search against a WebDAV repository and turns the returned paths into existing
 * file objects. call() URL-encodes the search text as UTF-8, Base64-encodes it and posts it as the
 * "search" form field to the root folder's resource, then reads the response as one path per line.
 * Each path is walked folder by folder down from the root, with resolved subfolders cached under
 * their joined path key, and the last segment is looked up as a file. Cancellation is checked
 * between lines and segments and returns null, while HTTP or I/O failures return the files
 * collected up to that point.
 */
package com.inet.report.filechooser.search;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.AsyncWorker;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.webdav.WebDavRootFolder;
import com.inet.report.repository.davclient.WebdavFolderResource;
import com.inet.report.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultBoundedRangeModel;

import org.apache.commons.httpclient.HttpException;

/**
 * Task, ex: to serach into the structure of files within a repository
 *
 */

public class WebDavSearchTask extends AsyncCallback<List<IFile>, Integer>
{

	private final WebDavRootFolder rootFolder;

	private String searchText;

	public WebDavSearchTask( String text, WebDavRootFolder rootFolder )
	{
		this.searchText = text;
		this.rootFolder = rootFolder;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<IFile> call() throws Exception
	{
		// Maps a slash-joined folder path, such as "a/b", to the folder resolved for it. Result
		// lines that share parents then resolve each deeper level only once per call.
		Map<String, IFolder> foldersCache = new HashMap<String, IFolder>();
		setMessage( "Generating search result on server" );
		// The progress stays indeterminate while the server works and switches to determinate once
		// the number of result lines is known.
		setType( AsyncWorker.Type.INDETERMINATE );
		List<IFile> foundFiles = new ArrayList<IFile>();

		if( rootFolder != null )
		{

			try
			{
				// correcting also non-latin 1 letters
				searchText = URLEncoder.encode( searchText, "UTF8" );

				// After URL encoding the text holds only ASCII characters, so these bytes carry no
				// raw non-Latin letters.
				byte[] searchTextByets = searchText.getBytes();
				String searchTextEncoded = Base64.encodeBytes( searchTextByets );

				Map<String, String> formParameters = new HashMap<String, String>();
				formParameters.put( "search", searchTextEncoded );

				// The root's underlying folder must be a WebdavFolderResource, or this cast
				// throws.
				InputStream is = ((WebdavFolderResource)rootFolder.getDavFolder().getFolder()).postForm( formParameters );

				InputStreamReader streamReader;

				streamReader = new InputStreamReader( is, "UTF-8" );

				BufferedReader bufferedReader = new BufferedReader( streamReader );
				String line = null;

				ArrayList<String> list = new ArrayList<String>();
				// All lines are read before any path is resolved, so that progress can be split
				// evenly by the line count.
				while( (line = bufferedReader.readLine()) != null )
				{
					list.add( line.trim() );
					if( isCancelled() )
					{
						return null;
					}
				}

				if( isCancelled() )
				{
					return null;
				}
				// we have now the complete path with file or folders
				DefaultBoundedRangeModel model = new DefaultBoundedRangeModel();
				setProgressModel( model );
				model.setMinimum( 0 );
				model.setMaximum( 100 );
				model.setValue( 0 );
				setType( AsyncWorker.Type.DETERMINATE );

				if( list.size() > 0 )
				{
					double length = 100d;
					double value = 0;
					// Each line advances the progress by 100 divided by the line count. For 3
					// lines that is 33.33 each, so the bar shows 33, 67 and 100.
					double partLength = length / list.size();
					List<IFolder> rootFolders = rootFolder.getFolders();
					for( String resultLine : list )
					{
						if( isCancelled() )
						{
							return null;
						}

						IFolder searchFolder = rootFolder;
						// For example, "reports/sales/q1.rpt" gives ["reports","sales","q1.rpt"].
						// The loop walks every element except the last, which is the file name. A
						// leading slash yields an empty first segment, and that segment is
						// skipped.
						String[] path = resultLine.split( "/" );

						String key = "";
						for( int i = 0; i < (path.length - 1); i++ )
						{
							if( isCancelled() )
							{
								return null;
							}
							String segment = path[i];
							if( segment.length() == 0 )
							{
								continue;
							}
							if( key.length() > 0 )
							{
								key += "/";
							}
							key += segment;

							// While the walk is still at the root, the joined key is compared with
							// the names of the root's direct folders instead of using the cache.
							// If nothing matches, the walk stays at the root.
							if( i == 0 || searchFolder.equals( rootFolder ) )
							{
								for( IFolder f : rootFolders )
								{
									if( f.getName().equals( key ) )
									{
										searchFolder = f;
										break;
									}
								}
							}
							else
							{

								// Deeper levels are looked up by their full joined key, so equal
								// names under different parents are not confused.
								IFolder cachedFolder = foldersCache.get( key );
								if( cachedFolder != null )
								{
									searchFolder = cachedFolder;
								}
								else
								{
									searchFolder = searchFolder.getFolder( segment );
									foldersCache.put( key, searchFolder );
								}
							}

							// A level that cannot be resolved ends the walk, and the file lookup
							// below is then skipped.
							if( searchFolder == null )
							{
								break;
							}
						}
						IFile file = null;
						if( searchFolder != null )
						{
							if( isCancelled() )
							{
								return null;
							}
							file = searchFolder.getFile( path[path.length - 1] );
							// Only files that exist are kept. Lines that do not resolve still
							// advance the progress.
							if( file != null && file.exists() )
							{
								foundFiles.add( file );
							}
						}

						value += partLength;

						model.setValue( (int)Math.round( value ) );
					}
				}

				return foundFiles;

			}
			catch( HttpException e1 )
			{
			}
			catch( IOException e1 )
			{
			}
		}
		// Reached when there is no root folder, giving an empty list, or after a caught exception.
		return foundFiles;
	}

}
