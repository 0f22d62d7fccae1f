package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.list.PagesList;
import com.inet.report.renderer.java.ErrorDataWriter;

/**
 * Save report pages within cache.
 */
public class CachedPageList implements PagesList {

	private final ReportCacheKey key;

	private CacheEntryLease memoryPages;

	private final CacheEntry entry;

	private final boolean cacheEnabled;

	private final CacheRegistry backingCache;

	/**
	 * Any value other than 0 makes every mutator a silent no-op through checkRenderState().
	 */
	private int renderState;  // 0 = rendering, 1 = stopped, 2 = finished, 3 = error

	private boolean usingTotalPage;

	/**
	 * make the cache
	 * 
	 * @param key
	 *            cachKey
	 */
	public CachedPageList( ReportCacheKey key )
	{
		this( key, new CacheEntry( key ), Cache.registry );
	}

	/**
	 * make the cache
	 * 
	 * @param key
	 *            cachKey
	 * @param entry
	 *            the cache entry
	 * @param backingCache
	 *            the cache
	 */
	CachedPageList( ReportCacheKey key, CacheEntry entry, CacheRegistry backingCache )
	{
		this.key = key;
		this.entry = entry;

		// Must be set before registerPageCache(), which reads it to build the lease.
		this.backingCache = backingCache;
		memoryPages = registerPageCache();
		cacheEnabled = backingCache != null;
	}

	/**
	 * save page
	 * 
	 * @param data
	 *            data
	 * @param idx
	 *            number to save
	 */
	private void storePage( byte[] data, int idx )
	{
		ensurePageCache();
		memoryPages.storeData( data, idx );
		if( cacheEnabled )
		{
			backingCache.write( entry, data, idx, 0 );
		}
		if( idx == 0 || cacheEnabled )
		{
			if( !cacheEnabled )
			{
				Cache.getCache().exists( key );
			}
			else
			{
				memoryPages = null; // free memory
			}
		}
	}

	/**
	 * save page
	 * 
	 * @param data
	 *            data
	 * @param idx
	 *            number to save
	 */
	@Override
	public void setPageData( byte[] data, int idx )
	{
		if( checkRenderState( "setPageData()" ) )
		{
			return;
		}
		if( BaseUtils.isDebug() )
		{
			BaseUtils.debug( "[CBAL] setPageData() " + idx );
		}

		// Pages are 1-based; page 0 is the group tree.
		if( idx <= 0 || idx > entry.positivePageCount )
		{
			throw new ArrayIndexOutOfBoundsException( idx );
		}
		if( data == null )
		{
			throw new NullPointerException( "page is null in setPageData" );
		}

		entry.ensureWritable();

		// Reads the old page before it is overwritten, so the size changes only by the difference.
		// For example, 100 bytes replaced by 130 adds 30.
		int length = getPageData( idx ).length;
		entry.dataSize += data.length - length;

		if( cacheEnabled )
		{
			// another entry may be registered for the same key, update its size too
			CacheEntry cacheEntry = Cache.getCache().getEntry( entry.getKey() );

			if( cacheEntry != entry )
			{
				cacheEntry.dataSize += data.length - length;
			}
		}
		storePage( data, idx );
	}

	/**
	 * Set the group tree for the print out.
	 * 
	 * @param data
	 *            the group tree
	 */
	@Override
	public void setGroupTree( byte[] data )
	{
		if( checkRenderState( "setGroupTree()" ) )
		{
			return;
		}
		if( BaseUtils.isDebug() )
		{
			BaseUtils.debug( "[CBAL] setGroupTree()" );
		}

		entry.ensureWritable();

		storePage( data, 0 );
		// Set last, so the group tree itself is accepted. Any later call is ignored.
		renderState = 2;
	}

	/**
	 * Save the error data.
	 * 
	 * @param errorData
	 *            the error data
	 */
	@Override
	public void setErrorData( byte[] errorData )
	{
		if( checkRenderState( "setErrorData()" ) )
		{
			return;
		}
		if( errorData == null )
		{
			if( BaseUtils.isError() )
			{
				BaseUtils.error( "[CBAL] setErrorData(): error data is null" );
			}
			// An empty array keeps the following steps free of null checks.
			errorData = new byte[0]; // when the user calls this method with data=null
		}

		synchronized( Cache.lock )
		{

			if( BaseUtils.isDebug() )
			{
				BaseUtils.debug( "[CBAL] setErrorData start" );
			}

			entry.error = true;
			entry.setState( 2 );
			entry.locked = false;
			entry.dataSize = 0;
			entry.positivePageCount = 0;
			entry.negativePageCount = 0;

			ensurePageCache();
			// Drops any pages rendered before the error. The counts above are reset, so the error
			// becomes page 1.
			memoryPages.clear();

			// Runs before renderState becomes 3, because addPage() would otherwise refuse it.
			addPage( errorData );
			storePage( ErrorDataWriter.createDefaultErrorData(), 0 );

			if( BaseUtils.isDebug() )
			{
				BaseUtils.debug( "[CBAL] setErrorData end" );
			}
		}
		if( cacheEnabled )
		{
			backingCache.write( entry, errorData, 1, -1 );
		}
		renderState = 3;
	}

	/**
	 * Add a new print out page to the cache.
	 * 
	 * @param data
	 *            data the page data
	 */
	@Override
	public void addPage( byte[] data )
	{

		if( checkRenderState( "addPage()" ) )
		{
			return;
		}

		entry.ensureWritable();

		if( BaseUtils.isDebug() )
		{
			BaseUtils.debug( "[CBAL] addPage() " + (entry.positivePageCount + 1) );
		}

		if( data == null )
		{
			throw new NullPointerException( "page is null in addPage" );
		}

		// A report that uses the total page count moves from state 1 to 3 on its next page.
		if( usingTotalPage && entry.getState() == 1 )
		{
			entry.setState( 3 );
		}

		ensurePageCache();
		synchronized( memoryPages )
		{
			// The count and size change only after the page is in both stores, and under the lease
			// lock, so concurrent adds get distinct indexes.
			int idx = entry.positivePageCount + 1;

			if( cacheEnabled )
			{
				backingCache.write( entry, data, idx, 0 );
			}
			memoryPages.addPage( data );
			entry.positivePageCount = idx;
			entry.dataSize += data.length;
		}
		releasePageCache();
	}

	/**
	 * Get a data entry from cache.
	 * 
	 * @param idx
	 *            the index idx
	 * @return data
	 */
	private byte[] getData( int idx ) throws NullPointerException
	{
		if( memoryPages == null )
		{
			memoryPages = entry.getLease(); // check if we have it in the memoryPages list
		}
		byte[] data;

		if( memoryPages == null )
		{
			if( BaseUtils.isDebug() )
			{
				BaseUtils.debug( "[CBAL]Page not in memory" );
			}
			data = Cache.missingPage;
		}
		else
		{
			data = memoryPages.pageAt( idx );
		}

		// Compared by identity: missingPage is a marker, not page content.
		if( data == Cache.missingPage ) // nothing found
		{
			// Page not in Cache, get it from backingCache
			if( backingCache != null )
			{
				// At this moment it can be that we know the entry but the data is not yet in the
				// memory
				return backingCache.readPage( key, idx );
			}
			else
			// Normaly this case does not exist. The memoryPages will always created while
			// constructing
			{
				throw new NullPointerException( "[CBAL]Page " + idx + " not in MemoryCache" );
			}
		}
		return data;
	}

	/**
	 * Get a page from cache.
	 * 
	 * @param idx
	 *            the index idx
	 * @return the page data
	 */
	@Override
	public byte[] getPageData( int idx )
	{

		if( idx <= 0 || idx > entry.positivePageCount )
		{
			throw new ArrayIndexOutOfBoundsException( idx );
		}
		return getData( idx );
	}

	@Override
	public byte[] getGroupTree()
	{
		return getData( 0 );
	}

	/**
	 * Register the cache entry at the cache instance and create a new lease for it.<br>
	 * 
	 * @return the new lease of the entry
	 */
	private CacheEntryLease registerPageCache()
	{
		Cache.getCache().register( entry.getKey(), entry );
		CacheEntryLease entryLease = new CacheEntryLease( entry, backingCache == null );
		entry.setLease( entryLease );
		return entryLease;
	}

	/**
	 * make sure that the entry has a lease.<br>
	 */
	private void ensurePageCache()
	{
		if( memoryPages == null )
		{
			memoryPages = entry.getLease();
			if( memoryPages == null )
			{
				memoryPages = registerPageCache();
			}
		}
	}

	/**
	 * release the lease reference if a backing cache is used
	 */
	private void releasePageCache()
	{
		// when we have a backing cache, then we will freed the memory cache
		if( cacheEnabled )
		{
			memoryPages = null;
		}
	}

	/**
	 * stop the rendering
	 */
	@Override
	public void stop()
	{
		renderState = 1;
	}

	/**
	 * Clear old previews data pages in memory.
	 */
	@Override
	public void clear()
	{
		if( memoryPages != null )
		{
			memoryPages.clear();
		}
	}

	/**
	 * get number of pages
	 * 
	 * @return number of pages
	 */
	@Override
	public int getPageCount()
	{
		return entry.positivePageCount;
	}

	@Override
	public void addFontData( byte[] data )
	{
		if( checkRenderState( "addFontData()" ) )
		{
			return;
		}

		entry.ensureWritable();

		if( BaseUtils.isDebug() )
		{
			BaseUtils.debug( "[CBAL] addFontData() " + entry.negativePageCount );
		}

		if( data == null )
		{
			throw new NullPointerException( "font is null in addFontData" );
		}

		if( usingTotalPage && entry.getState() == 1 )
		{
			entry.setState( 3 );
		}

		ensurePageCache();
		synchronized( memoryPages )
		{
			// Fonts are stored at negative page numbers. The first font (count 0) goes to page -1,
			// which matches -1 - idx used by setFontData() and getFontData() for font 0.
			int idx = entry.negativePageCount + 1;

			if( cacheEnabled )
			{
				backingCache.write( entry, data, -idx, 0 );
			}
			memoryPages.addFontData( data );
			entry.negativePageCount = idx;
			entry.dataSize += data.length;
		}
		releasePageCache();

	}

	@Override
	public void setFontData( byte[] data, int idx )
	{
		if( checkRenderState( "setFontData()" ) )
		{
			return;
		}
		if( BaseUtils.isDebug() )
		{
			BaseUtils.debug( "[CBAL] setFontData() " + idx );
		}

		// Font indexes are 0-based: valid is 0..count-1.
		if( idx < 0 || idx >= entry.negativePageCount )
		{
			throw new ArrayIndexOutOfBoundsException( "setFontData: " + idx + " >= " + entry.negativePageCount );
		}
		if( data == null )
		{
			throw new NullPointerException( "font is null in setFontData" );
		}

		entry.ensureWritable();

		int length = getFontData( idx ).length;
		entry.dataSize += data.length - length;

		if( cacheEnabled )
		{
			// another entry may be registered for the same key, update its size too
			CacheEntry cacheEntry = Cache.getCache().getEntry( entry.getKey() );

			if( cacheEntry != entry )
			{
				cacheEntry.dataSize += data.length - length;
			}
		}
		// Font 2 is stored at page -3.
		storePage( data, -1 - idx );
	}

	@Override
	public byte[] getFontData( int idx )
	{
		// Only the lower bound is checked. An index past the count relies on getData() returning
		// missingPage or null.
		if( idx < 0 )
		{
			throw new ArrayIndexOutOfBoundsException( idx );
		}
		return getData( -1 - idx );
	}

	@Override
	public int getFontCount()
	{
		return entry.negativePageCount;
	}

	/**
	 * Check the defined render state and write the log messages.
	 * 
	 * @param func
	 *            the function name
	 * @return <code>true</code> if the rendering was stopped, finished or failed
	 */
	private boolean checkRenderState( String func ) throws IllegalStateException
	{
		String msg = null;
		switch( renderState )
		{
			case 1 :
				msg = "Rendering stopped";
				break;
			case 2 :
				msg = "Rendering finished";
				break;
			case 3 :
				msg = "Rendering error";
				break;
			default :
				return false;
		}

		if( BaseUtils.isDebug() )
		{
			BaseUtils.debug( "[CBAL]" + func + ": " + msg );
		}
		return true;

	}

	/**
	 * Get the cache entry.
	 * 
	 * @return the cache entry
	 */
	CacheEntry getEntry()
	{
		return entry;
	}

	@Override
	public void setPageLimitExceeded()
	{
		ensurePageCache();
		memoryPages.setPageLimitExceeded();
		releasePageCache();
	}

	@Override
	public boolean isPageLimitExceeded()
	{
		boolean pageLimitExceeded;
		ensurePageCache();
		pageLimitExceeded = memoryPages.isPageLimitExceeded();
		releasePageCache();
		return pageLimitExceeded;
	}

	@Override
	public void setUsingTotalPage()
	{
		usingTotalPage = true;
	}

}
