package com.inet.report.repository.file;

import com.inet.lib.core.OS;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportReaderFactory;
import com.inet.report.parser.RFReader;
import com.inet.report.reader.ReportReader;
import com.inet.report.repository.AbstractRepositoryItem;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;
import com.inet.report.repository.StandardLowerCaseAnalyzer;
import com.inet.report.repository.KeywordLowerCaseAnalyzer;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.util.ExecutableLocator;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * background thread that indexes the items of a file repository
 */
public class HDIndexer extends Thread {

	/** meta data keys to be used for indexing the files. */
	private ArrayList metadataKeys = new ArrayList(7);

	private boolean running = true;

	private boolean needsRebuild = true;

	private Directory directory;

	private IndexWriter writer = null;

	private boolean needsOptimize = true;

	private boolean rebuildRequired = false;

	private FileRepository repository;

	private PerFieldAnalyzerWrapper analyzer;

	// temp list we build up before we actually add them to the index
	private ArrayList pendingItems = new ArrayList();

	// list of item that we need to remove from the index
	private ArrayList removedItems = new ArrayList();

	private boolean busy = false;

	private static Object lock = new Object();

	/**
	 * create a new indexer.
	 * 
	 * @param repository
	 *            the file repository to index.
	 */
	public HDIndexer( FileRepository repository )
	{
		metadataKeys.add( "title" ); //$NON-NLS-1$
		metadataKeys.add( "author" ); //$NON-NLS-1$
		metadataKeys.add( "keywords" ); //$NON-NLS-1$
		metadataKeys.add( "subject" ); //$NON-NLS-1$
		metadataKeys.add( "comments" ); //$NON-NLS-1$
		metadataKeys.add( "last saved" ); //$NON-NLS-1$
		metadataKeys.add( "created" ); //$NON-NLS-1$

		this.repository = repository;
		try
		{
			this.setPriority( Thread.MIN_PRIORITY );

			this.setName( "HDIndexer" ); //$NON-NLS-1$

			analyzer = new PerFieldAnalyzerWrapper( new StandardAnalyzer() );
			analyzer.addAnalyzer( "path", new StandardLowerCaseAnalyzer() ); //$NON-NLS-1$
			analyzer.addAnalyzer( "location", new KeywordAnalyzer() ); //$NON-NLS-1$
			analyzer.addAnalyzer( "name", new KeywordLowerCaseAnalyzer() ); //$NON-NLS-1$
			analyzer.addAnalyzer( "lastsaved", new KeywordAnalyzer() ); //$NON-NLS-1$
			analyzer.addAnalyzer( "created", new KeywordAnalyzer() ); //$NON-NLS-1$
			analyzer.addAnalyzer( "lastmodified", new KeywordAnalyzer() ); //$NON-NLS-1$

		}
		catch( Exception e )
		{
			if( BaseUtils.isError() )
			{
				BaseUtils.error( Messages.getMessage( "error.cclog.indexer.initial" ) ); //$NON-NLS-1$
				BaseUtils.printStackTrace( e );
			}
		}
	}

	/**
	 * open the index directory.
	 */
	public void openDirectory()
	{
		try
		{
			// The index lives in a ".index" folder directly under the repository root; a stale
			// "write.lock" left by an earlier process is cleared so a new IndexWriter can open the
			// directory.
			directory = FSDirectory.getDirectory( repository.getUri().getPath() + File.separatorChar + ".index" );//$NON-NLS-1$
			directory.clearLock( "write.lock" ); //$NON-NLS-1$
		}
		catch( IOException e )
		{
			// If the folder cannot be opened the index falls back to memory, so searches still
			// work but everything is reindexed after each start.
			directory = new RAMDirectory();
			if( BaseUtils.isError() )
			{
				BaseUtils.printStackTrace( e );
			}
		}
	}

	/**
	 * index the repository.
	 */
	public void run()
	{
		// openDirectory() must be called before start(); without a directory the thread ends at
		// once and nothing is ever indexed.
		if( directory == null )
		{
			return;
		}
		try
		{
			if( BaseUtils.isInfo() )
			{
				BaseUtils.info( Messages.getMessage( "error.cclog.indexer.start" ) ); //$NON-NLS-1$
			}
			try
			{
				// With no index on disk yet, one pass runs before the loop; with empty queues that
				// pass collects every root item that has a last-modified date.
				boolean indexExists = IndexReader.indexExists( directory );
				if( !indexExists )
				{
					try
					{
						busy = true;
						indexQueuedItems();
						busy = false;
					}
					catch( Throwable e )
					{
						if( BaseUtils.isError() )
						{
							BaseUtils.printStackTrace( e );
						}
					}
				}
			}
			catch( IOException e )
			{
				// ignore exception and re- try later
			}
			// Each round handles one batch: removals take precedence over pending items, and only
			// when both queues are empty are stale items collected.
			while( running )
			{
				try
				{
					if( needsRebuild )
					{
						busy = true;
						indexQueuedItems();
						needsRebuild = false;
						busy = false;
					}

					// Optimization is skipped while a rebuild is pending, since the next write
					// recreates the index anyway.
					if( needsOptimize && !rebuildRequired )
					{
						busy = true;
						try
						{
							if( IndexReader.indexExists( directory ) )
							{
								optimizeIndex();
							}
						}
						catch( IOException e )
						{
							// ignore exception and re- try later
						}
						busy = false;
						needsOptimize = false;
					}

					try
					{
						// Sleeps at most 10 seconds when both queues are empty; wakeUp() and
						// setRunning() notify the lock to end the wait early.
						if( removedItems.size() == 0 && pendingItems.size() == 0 )
						{
							synchronized( lock )
							{
								lock.wait( 10 * 1000 );
							}
						}
						else
						{
							// Work arrived while the last batch ran, so the next round indexes
							// again without waiting.
							needsRebuild = true;
						}
					}
					catch( InterruptedException e )
					{
						// An interrupt only restarts the loop; the thread ends only when running
						// is false.
						continue;
					}
				}
				catch( Throwable e )
				{
					// Errors after setRunning(false) are not logged, as they are expected while
					// shutting down.
					if( running && BaseUtils.isError() )
					{
						BaseUtils.printStackTrace( e );
					}
				}
			}
		}
		catch( Throwable e1 )
		{
			if( BaseUtils.isError() )
			{
				BaseUtils.printStackTrace( e1 );
			}
		}
	}

	/**
	 * index the pending items.
	 */
	private void indexQueuedItems()
	{
		long startTime = System.currentTimeMillis();
		ArrayList items = null;
		try
		{
			// Removals and additions never share a call: when removals exist, items is reset to
			// null and pending items wait for the next round.
			if( removedItems.size() > 0 )
			{
				items = new ArrayList( removedItems );
				// remove items from index
				removeFromIndex( items );
				// Only the copied items are removed, so entries queued during the delete stay
				// queued.
				removedItems.removeAll( items );
				items = null;
			}
			else if( pendingItems.size() > 0 )
			{
				items = new ArrayList( pendingItems );
			}
			else
			{
				// collect the items that are missing or outdated in the index.
				items = collectStaleItems();
			}
			if( items != null && items.size() != 0 )
			{
				if( BaseUtils.isInfo() )
				{
					BaseUtils.info( Messages.getMessage( "error.cclog.indexer.count", String.valueOf( items.size() ) ) ); //$NON-NLS-1$
				}
				// Pending items are taken out before writing, so an item queued again during the
				// write is kept for the next batch.
				pendingItems.removeAll( items );
				writeToIndex( items );
				needsRebuild = false;
			}
			if( BaseUtils.isInfo() && items != null && items.size() > 0 )
			{
				BaseUtils.info( Messages.getMessage( "error.cclog.indexer.time", String.valueOf( items.size() ), String.valueOf( System.currentTimeMillis() - startTime ) ) ); //$NON-NLS-1$ 
			}
		}
		catch( Throwable t )
		{
			t.printStackTrace();
		}
		// Requests another round when either queue still holds entries.
		wakeUp();
	}

	/**
	 * remove the given list of items from the index.
	 * 
	 * @param items the items to remove
	 */
	private void removeFromIndex( ArrayList items )
	{
		try
		{
			// Deletes run only on a clean index; on a corrupt one the removals are dropped and the
			// next write rebuilds the index.
			if( new CheckIndex( directory ).checkIndex().clean )
			{
				writer = new IndexWriter( directory, analyzer, false, IndexWriter.MaxFieldLength.UNLIMITED );

				AbstractRepositoryItem item;
				for( Iterator it = items.iterator(); it.hasNext(); )
				{
					item = (AbstractRepositoryItem)it.next();

					// The "location" term is the item URI relative to the repository root,
					// URL-decoded as writeToIndex stores the path.
					String uri = item.getUri().toString().substring( repository.getUri().toString().length() );
					uri = URLDecoder.decode( uri, "UTF-8" ); //$NON-NLS-1$
					writer.deleteDocuments( new Term( "location", uri ) ); //$NON-NLS-1$
				}
				writer.close( true );
			}
		}
		catch( Exception e )
		{
			if( BaseUtils.isError() )
			{
				BaseUtils.printStackTrace( e );
			}
		}
	}

	/**
	 * collect all items that are missing or outdated in the index.
	 * 
	 * @return List
	 */
	private ArrayList collectStaleItems()
	{
		ArrayList items = new ArrayList();

		try
		{

			QueryParser parser = new QueryParser( "text", analyzer ); //$NON-NLS-1$
			parser.setDefaultOperator( QueryParser.AND_OPERATOR );
			boolean indexOk = true;
			// test if the index is corrupted. if so, then skip the items.
			try
			{
				CheckIndex.Status checkIndex = new CheckIndex( directory ).checkIndex();
				// A report of missing segments still counts as usable, so the stale scan runs and
				// the items are written again.
				indexOk = checkIndex.clean || checkIndex.missingSegments;
			}
			catch( Exception e1 )
			{
				// check not possible, treat the index as usable
			}
			if( indexOk )
			{
				boolean indexExists = IndexReader.indexExists( directory );
				for( Iterator it = repository.getRootItems().iterator(); it.hasNext(); )
				{
					AbstractRepositoryItem rootItem = (AbstractRepositoryItem)it.next();
					URI uri = rootItem.getUri();
					// Items without a last-modified date are never indexed, since the lookup below
					// depends on it.
					if( rootItem.getLastModified() == null )
					{
						continue;
					}
					if( !indexExists )
					{
						items.add( rootItem );
						continue;
					}
					// An item is up to date only if a document has both its exact location and its
					// exact last-modified time in milliseconds; any change in time makes it stale.
					String uri2 = String.valueOf( rootItem.getLastModified().getTime() );
					String path = uri.toString().substring( repository.getUri().toString().length() );
					// The path is decoded to match the stored decoded location.
					path = URLDecoder.decode( path, "UTF-8" ); //$NON-NLS-1$
					BooleanQuery query = new BooleanQuery();
					query.add( new TermQuery( new Term( "location", path ) ), BooleanClause.Occur.MUST ); //$NON-NLS-1$
					query.add( parser.parse( "lastmodified:(" + uri2 + ")" ), BooleanClause.Occur.MUST ); //$NON-NLS-1$ //$NON-NLS-2$
					int maxNumberHits = 20 * 1000;
					// A reader is opened per root item, so each lookup sees the current index
					// state.
					IndexReader reader = IndexReader.open( directory, true );
					IndexSearcher searcher = new IndexSearcher( reader );
					TopDocs topDocs = searcher.search( query, null, maxNumberHits );
					if( topDocs.totalHits == 0 )
					{
						items.add( rootItem );
					}
					searcher.close();
					reader.close();
				}
			}
		}
		catch( Exception e )
		{
			if( BaseUtils.isError() )
			{
				BaseUtils.printStackTrace( e );
			}
		}
		return items;
	}

	/**
	 * write file entries to index.
	 * 
	 * @param items The list of AbstractRepositoryItems
	 */
	private void writeToIndex( ArrayList items )
	{
		if( items.size() == 0 || directory == null )
		{
			return;
		}
		try
		{
			// May set rebuildRequired, which makes the writer below create a new, empty index.
			repairIndexIfCorrupt();
			if( rebuildRequired || !IndexReader.indexExists( directory ) )
			{
				// Creating the index drops all existing documents, so after a rebuild only this
				// batch is in the index until the next stale scan.
				writer = new IndexWriter( directory, analyzer, true, IndexWriter.MaxFieldLength.UNLIMITED );
				rebuildRequired = false;
			}
			else
			{
				directory.clearLock( "write.lock" ); //$NON-NLS-1$
				writer = new IndexWriter( directory, analyzer, false, IndexWriter.MaxFieldLength.UNLIMITED );
			}

			for( Iterator it = items.iterator(); it.hasNext(); )
			{
				AbstractRepositoryItem item = (AbstractRepositoryItem)it.next();
				try
				{
					// Reopens the item by its relative path to get the current tags and date; if
					// that fails or returns null, the queued instance is used.
					AbstractRepositoryItem newItem = repository.openItem( item.getUri().toString().replace( repository.getUri().toString(), "" ) ); //$NON-NLS-1$
					if( newItem != null )
					{
						item = newItem;
					}
				}
				catch( Throwable e )
				{
					// keep the queued item
				}
				URI uri = item.getUri();
				String path = uri.toString().substring( repository.getUri().toString().length() );

				try
				{
					path = URLDecoder.decode( path, "UTF-8" ); //$NON-NLS-1$
				}
				catch( UnsupportedEncodingException e )
				{
					// ignore this here
				}
				try
				{
					HashMap metaData = readMetadata( uri );

					List tags = item.getTags();

					StringBuffer sb = new StringBuffer();
					if( tags != null )
					{
						for( Iterator tagIterator = tags.iterator(); tagIterator.hasNext(); )
						{
							sb.append( " " );
							sb.append( tagIterator.next() );
						}
					}
					metaData.put( "tags", sb.toString().trim() ); //$NON-NLS-1$

					// Items without a last-modified date keep any existing document unchanged.
					if( item.getLastModified() != null )
					{
						// remove all old entries, including possible duplicates.
						writer.deleteDocuments( new Term( "location", path ) ); //$NON-NLS-1$

						Document document = createDocument( path, metaData, item.getLastModified() );
						if( document != null )
						{
							writer.addDocument( document, analyzer );
						}
					}
				}
				catch( FileNotFoundException e )
				{
					// if file does not exists: remove existing entry.
					writer.deleteDocuments( new Term( "location", path ) ); //$NON-NLS-1$
				}
			}
			try
			{
				// Waits for background merges to finish before closing, so the next writer does
				// not find the directory locked.
				final ConcurrentMergeScheduler mergeScheduler = (ConcurrentMergeScheduler)writer.getMergeScheduler();
				mergeScheduler.sync();
				writer.close( true );
			}
			finally
			{
				// Frees the lock even when close failed, or every later writer would fail to open.
				if( IndexWriter.isLocked( directory ) )
				{
					IndexWriter.unlock( directory );
				}
			}
		}
		catch( Throwable e1 )
		{
			if( BaseUtils.isError() )
			{
				BaseUtils.printStackTrace( e1 );
			}
		}
		finally
		{
			try
			{
				if( writer != null )
				{
					// Closes the writer again in any case; this also covers an exception thrown
					// before the close above.
					writer.close( true );
				}
			}
			catch( Exception e )
			{
				if( BaseUtils.isError() )
				{
					BaseUtils.printStackTrace( e );
				}
			}
		}
	}

	/**
	 * test the index directory and if corrupt, then rebuild it.
	 */
	private void repairIndexIfCorrupt()
	{
		CheckIndex checkIndex = new CheckIndex( directory );
		try
		{
			if( !checkIndex.checkIndex().clean )
			{
				// index is corrupt rebuild index.
				if( writer != null )
				{
					// Closes a writer left over from an earlier call before reopening the
					// directory.
					writer.close();
				}
				openDirectory();
				rebuildRequired = true;
			}
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * read metadata from the file.
	 * 
	 * @param uri The URI to open
	 * @return a map with all meta data.
	 * @throws FileNotFoundException if file not present.
	 */
	HashMap readMetadata( URI uri ) throws FileNotFoundException
	{
		HashMap metaData = new HashMap( 10 );
		try
		{
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try
			{
				// do not resolve external entities of the indexed files
				dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false ); //$NON-NLS-1$
				dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false ); //$NON-NLS-1$
				dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false ); //$NON-NLS-1$
			}
			catch( ParserConfigurationException e )
			{
				// keep the parser defaults if a feature is not supported
			}

			final DocumentBuilder db = dbf.newDocumentBuilder();
			// Parse problems are logged at info level only; fatal errors still end the parse with
			// a SAXException, which returns the metadata collected so far.
			db.setErrorHandler( new ErrorHandler()
			{
				public void warning( final SAXParseException e ) throws SAXException
				{
					logParseProblem( e );
				}

				private void logParseProblem( SAXParseException e )
				{
					if( BaseUtils.isInfo() )
					{
						BaseUtils.info( Messages.getMessage( "error.cclog.indexer.nottoindex", uri.toString(), e.getMessage() ) ); //$NON-NLS-1$
					}
				}

				public void fatalError( final SAXParseException e ) throws SAXException
				{
					logParseProblem( e );
				}

				public void error( final SAXParseException e ) throws SAXException
				{
					logParseProblem( e );
				}
			} );

			BufferedInputStream in = null;
			File init = new File( uri );
			// A missing file returns empty metadata here; FileNotFoundException reaches the caller
			// only from the later reads.
			if( !init.exists() )
			{
				return metaData;
			}
			byte[] buffer = IOFunctions.getFileBuffer( uri.toURL() );
			int type = BaseUtils.getFileType( buffer );
			StringBuilder textParts;
			Set elements;
			org.w3c.dom.Document doc;
			try
			{
				// binary report file
				if( type == 1 )
				{
					// Binary report files are read only on Windows, through an external reader
					// program; on other systems they are indexed without metadata or text.
					if( OS.isMac() || OS.isMacOSX() || OS.isUnix() )
					{
						return metaData;
					}
					try
					{
						// start the external report reader to read binary report files
						if( ReportReaderFactory.getReportReader() == null )
						{
							final ReportReader reportReader = ReportReaderFactory.createReportReader( ExecutableLocator.getExecutable( "ReportReaderStart.exe" ) ); //$NON-NLS-1$
							if( reportReader != null && !reportReader.isRunning() )
							{
								reportReader.start();
							}
							Runtime.getRuntime().addShutdownHook( new Thread()
							{
								public void run()
								{
									if( reportReader != null )
									{
										reportReader.stop();
									}
								}
							} );
							ReportReaderFactory.setReportReader( reportReader );
						}
						// If the reader cannot be created, in stays null and is passed as is to
						// the zip check below.
						if( ReportReaderFactory.getReportReader() != null )
						{
							byte[] repfileContent = ReportReaderFactory.getReportReader().read( init );
							in = new BufferedInputStream( new ByteArrayInputStream( repfileContent ) );
						}
					}
					catch( Throwable t )
					{
						BaseUtils.warning( t );
						return metaData;
					}
				}
				else
				{
					in = new BufferedInputStream( new FileInputStream( init ) );
				}

				// A zip archive is treated as a packaged report: metadata keys are lower-cased so
				// "Title" matches "title" when the document is built.
				if( IOFunctions.isZipFile( in ) )
				{
					RFReader rfReader = new RFReader( in );
					Hashtable meta = rfReader.getMeta();
					if( meta.size() > 0 )
					{
						Enumeration keys = meta.keys();
						while( keys.hasMoreElements() )
						{
							String key = (String)keys.nextElement();
							Object value = meta.get( key );
							metaData.put( key.toLowerCase(), value );
						}
					}
					byte[] contentData = rfReader.getContent();
					// A package without a content part keeps only its metadata; text and element
					// types are left out.
					if( contentData == null )
					{
						return metaData;
					}
					ByteArrayInputStream stream = new ByteArrayInputStream( contentData );
					doc = db.parse( stream );
					textParts = collectTextParts( doc );
					elements = collectElementTypes( doc );

					for( Iterator subreportIter = rfReader.getNameToData().keySet().iterator(); subreportIter.hasNext(); )
					{
						String name = (String)subreportIter.next();
						// Only entries named like "Sub<n>/...content.xml" are read; the number
						// between "Sub" plus one character and the first '/' picks the subreport,
						// and one failing subreport does not stop the others.
						if( name.startsWith( "Sub" ) && name.endsWith( "content.xml" ) ) //$NON-NLS-1$  //$NON-NLS-2$
						{
							try
							{
								// read and parse the subreport content too
								int subIndex = Integer.parseInt( name.substring( "Sub".length() + 1, name.indexOf( '/' ) ) ); //$NON-NLS-1$
								byte[] subContent = rfReader.getContent( subIndex );
								stream = new ByteArrayInputStream( subContent );
								doc = db.parse( stream );
								textParts.append( collectTextParts( doc ) );
								elements.addAll( collectElementTypes( doc ) );
							}
							catch( Exception ex )
							{
								BaseUtils.info( ex );
							}
						}
					}
				}
				else
				{
					doc = db.parse( in );
					textParts = collectTextParts( doc );
					elements = collectElementTypes( doc );
				}
			}
			finally
			{
				if( in != null )
				{
					in.close();
					in = null;
				}
			}

			// Text of all Textpart elements, from the main report and its subreports, goes into
			// one field separated by spaces.
			metaData.put( "text", textParts.toString().trim() ); //$NON-NLS-1$
			StringBuilder sb = new StringBuilder( 100 );
			for( Iterator it = elements.iterator(); it.hasNext(); )
			{
				String name = (String)it.next();
				sb.append( name );
				sb.append( " " ); //$NON-NLS-1$
			}
			metaData.put( "elements", sb.toString().trim() ); //$NON-NLS-1$

			// search for the <ReportProperties> tag and add the known properties to the index
			NodeList metaNodes = doc.getElementsByTagName( "ReportProperties" ); //$NON-NLS-1$
			if( metaNodes.getLength() > 0 )
			{
				NodeList elementsNodes = metaNodes.item( 0 ).getChildNodes();
				int ml = elementsNodes.getLength();
				if( ml <= 0 )
				{
					return metaData;
				}
				for( int i = 0; i < ml; i++ )
				{
					Node node = elementsNodes.item( i );
					if( node.hasAttributes() )
					{
						NamedNodeMap nm = node.getAttributes();
						Node nameNode = nm.getNamedItem( "name" ); //$NON-NLS-1$
						if( nameNode != null )
						{
							// A property named "report title" is stored as "title"; only the names
							// in metadataKeys are kept.
							String name = nameNode.getNodeValue().replace( "report ", "" ); //$NON-NLS-1$ //$NON-NLS-2$
							if( metadataKeys.contains( name ) )
							{
								Node value = nm.getNamedItem( "value" ); //$NON-NLS-1$
								metaData.put( name, value.getNodeValue() );
							}
						}
					}
				}
			}
		}
		catch( SAXException e2 )
		{
			// not a XML file, skip.
			return metaData;
		}
		catch( FileNotFoundException fnf )
		{
			if( BaseUtils.isError() )
			{
				BaseUtils.printStackTrace( fnf );
			}
			throw fnf;
		}
		catch( IOException ioException )
		{
			// file could not be read, skip.
			return metaData;
		}
		catch( Exception parseException )
		{
			if( BaseUtils.isError() )
			{
				BaseUtils.printStackTrace( parseException );
			}
			return metaData;
		}
		return metaData;
	}

	private StringBuilder collectTextParts( org.w3c.dom.Document doc )
	{
		// Every Element tag must have a "type" attribute, as it is read without a null check.
		NodeList elementsNodes = doc.getElementsByTagName( "Element" ); //$NON-NLS-1$
		StringBuilder text = new StringBuilder( 100 );
		int ml = elementsNodes.getLength();
		for( int i = 0; i < ml; i++ )
		{
			Node node = elementsNodes.item( i );
			NamedNodeMap nm = node.getAttributes();
			if( nm != null )
			{
				String value = nm.getNamedItem( "type" ).getNodeValue(); //$NON-NLS-1$
				if( value.equalsIgnoreCase( "Textpart" ) ) { //$NON-NLS-1$
					text.append( node.getTextContent().trim() );
					text.append( " " ); //$NON-NLS-1$
				}
			}
		}
		return text;
	}

	private HashSet collectElementTypes( org.w3c.dom.Document doc )
	{
		NodeList elementsNodes = doc.getElementsByTagName( "Element" ); //$NON-NLS-1$
		// collect all object types
		HashSet elements = new HashSet( 5 );
		int ml = elementsNodes.getLength();
		for( int i = 0; i < ml; i++ )
		{
			NamedNodeMap nm = elementsNodes.item( i ).getAttributes();
			if( nm != null )
			{
				String value = nm.getNamedItem( "type" ).getNodeValue(); //$NON-NLS-1$
				// Types ending in "Part" or "Element" are left out; the set keeps each remaining
				// type once.
				if( value.endsWith( "Part" ) || value.endsWith( "Element" ) ) { //$NON-NLS-1$ //$NON-NLS-2$ 
					continue;
				}
				elements.add( nm.getNamedItem( "type" ).getNodeValue() ); //$NON-NLS-1$
			}
		}
		return elements;
	}

	/**
	 * create a document entry based on given repository item.
	 * 
	 * @param path string
	 * @param metaData map
	 * @param lastModified date
	 * @return the document
	 */
	private static Document createDocument( String path, HashMap metaData, Date lastModified )
	{
		Document doc = new Document();
		// location is the full relative path and is not tokenized, so it matches exactly in
		// deletes.
		doc.add( new Field( "location", path, Field.Store.YES, Field.Index.NOT_ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$
		String directory = ""; //$NON-NLS-1$
		String fileName = path;
		// Splits at the last '/' or else '\'; for "sales/2020/q1.rpt" the path is "sales/2020" and
		// the name "q1.rpt", and a path without a separator has an empty directory.
		int pos = path.lastIndexOf( '/' );
		if( pos == -1 )
		{
			pos = path.lastIndexOf( '\\' );
		}
		if( pos > -1 )
		{
			directory = path.substring( 0, pos );
			fileName = path.substring( pos + 1 );
		}
		doc.add( new Field( "path", directory, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$
		doc.add( new Field( "name", fileName, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$
		String value = (String)metaData.get( "title" ); //$NON-NLS-1$
		if( value == null )
		{
			value = ""; //$NON-NLS-1$
		}
		doc.add( new Field( "title", value, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

		value = (String)metaData.get( "author" ); //$NON-NLS-1$
		if( value == null )
		{
			value = ""; //$NON-NLS-1$
		}
		doc.add( new Field( "author", value, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

		value = (String)metaData.get( "keywords" ); //$NON-NLS-1$
		if( value == null )
		{
			// Accepts "keyword" as well when "keywords" is missing.
			value = (String)metaData.get( "keyword" ); //$NON-NLS-1$
		}
		if( value == null )
		{
			value = ""; //$NON-NLS-1$
		}
		doc.add( new Field( "keywords", value, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

		value = (String)metaData.get( "subject" ); //$NON-NLS-1$
		if( value == null )
		{
			value = ""; //$NON-NLS-1$
		}
		doc.add( new Field( "subject", value, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

		// save the dates as time in milliseconds
		value = (String)metaData.get( "last saved" ); //$NON-NLS-1$
		if( value == null )
		{
			value = (String)metaData.get( "lastsaved" ); //$NON-NLS-1$
		}
		if( value != null )
		{
			value = toTimeMillis( value );
		}
		else
		{
			value = ""; //$NON-NLS-1$
		}

		doc.add( new Field( "lastsaved", value, Field.Store.YES, Field.Index.NOT_ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

		value = (String)metaData.get( "created" ); //$NON-NLS-1$
		if( value == null )
		{
			// A missing creation date is set to the indexing time, so it changes on every reindex.
			value = String.valueOf( System.currentTimeMillis() );
		}
		else
		{
			value = toTimeMillis( value );

		}

		doc.add( new Field( "created", value, Field.Store.YES, Field.Index.NOT_ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

		// text and elements are filled only by readMetadata, so documents without parsed content
		// get empty fields.
		value = (String)metaData.get( "text" ); // $NON-NLS-1$
		if( value == null )
		{
			value = ""; //$NON-NLS-1$
		}
		doc.add( new Field( "text", value, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

		value = (String)metaData.get( "elements" ); // $NON-NLS-1$
		if( value == null )
		{
			value = ""; //$NON-NLS-1$
		}
		doc.add( new Field( "elements", value, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

		// field to search by time/date. Do not tokenize.
		doc.add( new Field( "lastmodified", String.valueOf( lastModified.getTime() ), Field.Store.YES, Field.Index.NOT_ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

		value = (String)metaData.get( "comments" ); //$NON-NLS-1$
		if( value == null )
		{
			value = ""; //$NON-NLS-1$
		}
		// The metadata key "comments" is stored in the index field "comment".
		doc.add( new Field( "comment", value, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

		value = (String)metaData.get( "tags" ); //$NON-NLS-1$
		if( value == null )
		{
			value = ""; //$NON-NLS-1$
		}
		doc.add( new Field( "tags", value, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES ) ); //$NON-NLS-1$

		return doc;
	}

	/**
	 * get the time in milliseconds from a string representation of the time.
	 * 
	 * @param value String
	 * @return time in milliseconds
	 */
	private static String toTimeMillis( String value )
	{
		String v2;
		try
		{
			SimpleDateFormat format;
			Date time2;
			// A value containing '-' is read as "2020-01-31 03:15:00 PM"; anything else as "31 Jan
			// 2020 15:15:00" with English month names; both use the default time zone.
			if( value.indexOf( '-' ) > -1 )
			{
				format = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a" ); //$NON-NLS-1$
				time2 = format.parse( value );
			}
			else
			{
				format = new SimpleDateFormat( "d MMM yyyy HH:mm:ss", Locale.ENGLISH ); //$NON-NLS-1$
				time2 = format.parse( value );
			}
			v2 = String.valueOf( time2.getTime() );
		}
		catch( ParseException e )
		{
			if( BaseUtils.isError() )
			{
				BaseUtils.printStackTrace( e );
			}
			// A value that cannot be parsed turns into the current time and does not fail the
			// document.
			v2 = String.valueOf( System.currentTimeMillis() );
		}
		return v2;
	}

	/**
	 * trigger the indexer to reindex all modified files.
	 */
	public void wakeUp()
	{
		if( pendingItems.size() == 0 && removedItems.size() == 0 )
		{
			return;
		}
		// re- index for each new uploaded item.
		needsRebuild = true;
		synchronized( lock )
		{
			lock.notify();
		}
	}

	/**
	 * set whether the index thread keeps running.
	 * 
	 * @param running boolean
	 */
	public void setRunning( boolean running )
	{
		this.running = running;
		synchronized( lock )
		{
			lock.notify();
		}
	}

	/**
	 * queue the item for indexing.
	 * 
	 * @param item AbstractRepositoryItem
	 */
	protected void queueItem( AbstractRepositoryItem item )
	{
		// Duplicates and names starting with ".~" are never queued.
		if( pendingItems.contains( item ) )
		{
			return;
		}
		if( item.getName().startsWith( ".~" ) ) //$NON-NLS-1$
		{
			return;
		}
		pendingItems.add( item );
	}

	/**
	 * queue the item for indexing to be removed.
	 * 
	 * @param item AbstractRepositoryItem
	 */
	protected void queueRemoval( AbstractRepositoryItem item )
	{
		// No duplicate check here; deleting the same location twice only repeats the delete.
		removedItems.add( item );
	}

	/**
	 * queue the given folder for indexing.
	 * 
	 * @param folder RepositoryFolder
	 */
	protected void queueFolder( RepositoryFolder folder )
	{
		// Walks the folder tree depth first and queues every item with the same rules as
		// queueItem.
		for( Iterator it = folder.listFolders().iterator(); it.hasNext(); )
		{
			queueFolder( (RepositoryFolder)it.next() );
		}
		for( Iterator it2 = folder.listItems().iterator(); it2.hasNext(); )
		{
			RepositoryItem item = (RepositoryItem)it2.next();
			if( pendingItems.contains( item ) )
			{
				continue;
			}
			if( item.getName().startsWith( ".~" ) ) //$NON-NLS-1$
			{
				continue;
			}
			pendingItems.add( (AbstractRepositoryItem)item );
		}
	}

	/**
	 * queue the given folder for removal from the index.
	 * 
	 * @param folder RepositoryFolder
	 */
	protected void queueFolderRemoval( RepositoryFolder folder )
	{
		for( Iterator it = folder.listFolders().iterator(); it.hasNext(); )
		{
			queueFolderRemoval( (RepositoryFolder)it.next() );
		}
		for( Iterator it2 = folder.listItems().iterator(); it2.hasNext(); )
		{
			removedItems.add( (AbstractRepositoryItem)it2.next() );
		}
	}

	/**
	 * get the index database.
	 * 
	 * @return Directory
	 */
	protected Directory getDirectory()
	{
		return directory;
	}

	/**
	 * optimize the index database.
	 */
	protected void optimizeIndex()
	{
		try
		{
			if( new CheckIndex( directory ).checkIndex().clean )
			{
				writer = new IndexWriter( directory, analyzer, false, IndexWriter.MaxFieldLength.UNLIMITED );
				// Merges down to at most 10 segments and waits for background merges before
				// closing.
				writer.optimize( 10 );
				ConcurrentMergeScheduler mergeScheduler = (ConcurrentMergeScheduler)writer.getMergeScheduler();
				mergeScheduler.sync();
				writer.close( true );
			}
		}
		catch( CorruptIndexException e )
		{
			if( BaseUtils.isError() )
			{
				BaseUtils.printStackTrace( e );
			}
		}
		catch( IOException e )
		{
			if( BaseUtils.isError() )
			{
				BaseUtils.printStackTrace( e );
			}
		}
	}

	/**
	 * is the indexer waiting for new items to index.
	 * 
	 * @return boolean true if indexer waiting.
	 */
	public boolean isIdle()
	{
		// Idle needs an empty queue and no running pass; the stale scan and startup work count as
		// busy.
		return !busy && pendingItems.size() == 0 && removedItems.size() == 0;
	}

	/**
	 * get all known space delimited tag values sorted case insensitive
	 * 
	 * @return the list of all tags
	 */
	public Set getAllTags()
	{
		TreeSet tags = new TreeSet( new Comparator()
		{
			public int compare( Object o1, Object o2 )
			{
				return compareTags( (String)o1, (String)o2 );
			}

			public int compareTags( String string1, String string2 )
			{
				// case insensitive, otherwise all upper case tags would sort before the lower case ones
				return string1.compareToIgnoreCase( string2 );
			}
		} );
		try
		{
			// A corrupt index returns an empty set, not partial tags.
			if( new CheckIndex( directory ).checkIndex().clean )
			{
				IndexReader reader = IndexReader.open( directory, true );
				String field = "tags"; //$NON-NLS-1$
				// The enumeration starts at the first "tags" term and goes on through later
				// fields, so other fields are skipped; each tag appears once, and tags differing
				// only in case collapse into one.
				TermEnum tagList = reader.terms( new Term( field ) );
				// the enumeration is already positioned on its first term
				for( Term term = tagList.term(); term != null; term = tagList.next() ? tagList.term() : null )
				{
					if( !field.equals( term.field() ) )
					{
						continue;
					}
					tags.add( term.text() );
				}
				tagList.close();
				reader.close();
			}
		}
		catch( CorruptIndexException e )
		{
			if( BaseUtils.isError() )
			{
				BaseUtils.printStackTrace( e );
			}
		}
		catch( IOException e )
		{
			if( BaseUtils.isError() )
			{
				BaseUtils.printStackTrace( e );
			}
		}
		return tags;
	}

}
