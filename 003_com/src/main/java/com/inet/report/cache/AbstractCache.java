/*
 * Serves cached report pages, page counts and total sizes, blocking until rendering finishes or a
 * timeout passes, and handles deleting and locking cache entries. Each wait method builds a
 * RenderWaiter for the key, registers it, then polls in waits of up to 5 s on that waiter's
 * monitor. Data is read through readPage, getEntry and the optional pageStore. Concrete caches
 * supply access tracking, lock persistence, entry removal and report deletion through the four
 * abstract hooks, and successful reads and lock changes end with markAccessed.
 */
package com.inet.report.cache;

import com.inet.lib.core.OS;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.util.Iterator;

abstract class AbstractCache extends Cache {

	/**
	 * Returns one page's bytes, waiting up to timeout milliseconds if needed; a timeout of 0 means
	 * no limit and a negative one is rejected. When registerWaiter returns true, the page is read
	 * once and a null result becomes PageOutOfRangeException. Otherwise a null first read leads to
	 * the wait loop, after which the page comes from the entry's page list, or from the page store
	 * when the list lacks it.
	 */
	@Override
	public byte[] getPageAndWait( ReportCacheKey rck, int page, int timeout )
			throws PageOutOfRangeException, KeyNotFoundException, ReportException {
		if( !exists( rck ) ) {
			throw new KeyNotFoundException( rck );
		}
		if( timeout < 0 ) {
			throw new IllegalArgumentException( "Illegal timeout value: " + timeout );
		}
		byte[] ret= null;
		RenderWaiter rw= new RenderWaiter( rck, page );
		if( registerWaiter( rw ) ) {
			ret= readPage( rck, page );
			if( ret == null ) {
				throw new PageOutOfRangeException( page, getCachedPageCount( rck ) );
			}
		} else {
			ret= readPage( rck, page );
			if( ret == null ) {
				// Example: a timeout of 3000 at time 1000 gives end 4000. Because the deadline is
				// checked only between waits of up to 5 s, the timeout error can come up to about
				// 5 s after end.
				long end= timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
				while( !rw.isAvailable() ) {
					if( end < System.currentTimeMillis() ) {
						throw ReportExceptionFactory.createReportException( ErrorCode.Timeout, rck );
					}
					try {
						synchronized( rw ) {
							if( BaseUtils.isDebug() ) {
								BaseUtils.debug( "[Cache]getPageAndWait waiting further 5s until rendering is finished, page:"
										+ page + " - " + rck );
							}
							// An interrupt only ends the current wait; the loop then checks
							// availability and the deadline again.
							rw.wait( 5000 );
						}
					} catch( InterruptedException e ) {
					}
				}
				CacheEntry ce= getEntry( rck );
				EntryPageList epl= ce.getPageList();
				if( epl != null ) {
					// For an entry with an error, the error message is returned in place of any
					// page: element 1 when the list has size 2, otherwise a fixed text.
					if( ce.hasError ) {
						return epl.size() == 2 ? epl.getPage( 1 ) : "Error. Errormessage is not available.".getBytes();
					}else{
						try {
							ret= epl.getPage( page );
						} catch( IndexOutOfBoundsException e ) {
							if( pageStore != null ) {
								ret= pageStore.loadPage( rck, page );
							}
							if( ret == null ) {
								// If neither memory nor the store has the page, the reported count
								// is the list size minus one; for example, size 4 gives 3.
								throw new PageOutOfRangeException( page, epl.size() - 1 );
							}
						}
					}
				}
				// A null or PAGE_PLACEHOLDER value is not returned as is; the page store is asked
				// instead when one is configured.
				if( (ret == null || ret == PAGE_PLACEHOLDER) && pageStore != null ) {
					ret= pageStore.loadPage( rck, page );
				}
			}
		}
		// The access is recorded before the final null check, so a failed lookup still counts as
		// an access.
		markAccessed( rck );
		if( ret == null ) {
			throw new PageOutOfRangeException( page, getCachedPageCount( rck ) );
		}
		return ret;
	}

	/**
	 * An entry that is already rendered answers at once, without registering a waiter. Otherwise
	 * the result of registerWaiter is not used, and the loop ends on isRendered rather than on
	 * waiter availability.
	 */
	@Override
	public int getPageCountAndWait( ReportCacheKey rck, int timeout ) throws KeyNotFoundException, ReportException {
		if( !exists( rck ) ) {
			throw new KeyNotFoundException( rck );
		}
		if( timeout < 0 ) {
			throw new IllegalArgumentException( "Illegal timeout value: " + timeout );
		}
		if( isRendered( rck ) ) {
			markAccessed( rck );
			return getCachedPageCount( rck );
		}
		long end= timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
		RenderWaiter rw= new RenderWaiter( rck, 0 );
		registerWaiter( rw );
		while( !isRendered( rck ) ) {
			if( end < System.currentTimeMillis() ) {
				throw ReportExceptionFactory.createReportException( ErrorCode.Timeout, rck );
			}
			try {
				synchronized( rw ) {
					if( BaseUtils.isDebug() ) {
						BaseUtils.debug( "[Cache]getPageCountAndWait waiting further 5s until rendering is finished. - "
								+ rck );
					}
					rw.wait( 5000 );
				}
			} catch( InterruptedException e ) {
			}
		}
		markAccessed( rck );
		return getCachedPageCount( rck );
	}

	/**
	 * The waiter's monitor is held from registration until the result is read. Java allows notify
	 * only while that monitor is held, so no notify can fall between registerWaiter and wait. When
	 * registerWaiter returns true, the size is read without waiting.
	 */
	@Override
	public final int getTotalPageSizeAndWait( ReportCacheKey rck, int timeout )
			throws KeyNotFoundException, ReportException {
		if( !exists( rck ) ) {
			throw new KeyNotFoundException( rck );
		}
		if( timeout < 0 ) {
			throw new IllegalArgumentException( "Illegal timeout value: " + timeout );
		}
		RenderWaiter rw= new RenderWaiter( rck, 0 );
		synchronized( rw ) {
			if( !registerWaiter( rw ) ) {
				long end= timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
				while( !isRendered( rck ) ) {
					if( end < System.currentTimeMillis() ) {
						throw ReportExceptionFactory.createReportException( ErrorCode.Timeout, rck );
					}
					try {
						if( BaseUtils.isDebug() ) {
							BaseUtils.debug( "[Cache]getTotalPageSizeAndWait waiting until rendering is finished. - "
									+ rck );
						}
						rw.wait( 5000 );
					} catch( InterruptedException e ) {
					}
				}
			}
			markAccessed( rck );
			return getCachedTotalPageSize( rck );
		}
	}

	/**
	 * A missing entry gives false instead of an exception; otherwise the result is true only when
	 * the entry's state is 5.
	 */
	@Override
	public boolean isPageLimitExceeded( ReportCacheKey rck ) throws KeyNotFoundException, ReportException {
		final CacheEntry ce= getEntry( rck );
		if( ce == null ) {
			return false;
		}
		return ce.getState() == 5;
	}

	/**
	 * Reads a page without waiting. It returns the bytes, or null while rendering has not reached
	 * the page, or throws PageOutOfRangeException when the entry is finished without that page or
	 * no copy is found.
	 */
	@Override
	final byte[] readPage( ReportCacheKey rck, int page )
			throws PageOutOfRangeException, KeyNotFoundException, ReportException {
		final CacheEntry ce= getEntry( rck );

		// While the entry's state is 3, the call blocks and checks again every 100 ms.
		while( ce.getState() == 3 ) {
			try {
				Thread.sleep( 100 );
			} catch( InterruptedException e ) {
				BaseUtils.printStackTrace( e );
			}
		}
		byte[] data= null;
		EntryPageList epl= ce.getPageList();
		if( epl != null ) {
			// An entry with an error returns its stored message for any page number: page 1 data
			// when the list has one page, otherwise a fixed text.
			if( ce.hasError ) {
				if( BaseUtils.isDebug() ) {
					BaseUtils.debug( "[Cache] getPage: return errorMsg" );
				}
				data= epl.getPageCount() == 1 ? epl.getPageData( 1 )
						: "Error. Errormessage is not available.".getBytes();
				return data;
			}
			if( epl.hasPage( page ) ) {
				data= epl.getPage( page );
				if( data != Cache.PAGE_PLACEHOLDER && data != null ) {
					return data;
				}
			}
		}
		// A finished entry will never produce an unrendered page, so that case is an error; an
		// unfinished entry returns null so the caller can wait.
		if( !ce.isPageRendered( page ) ) {
			if( ce.isFinished() ) {
				if( BaseUtils.isDebug() ) {
					BaseUtils.debug( "[Cache] Exception in getPage() page:" + page + ",  rendered pages:"
							+ ce.renderedPages );
				}
				throw new PageOutOfRangeException( page, ce.renderedPages );
			}
			if( BaseUtils.isDebug() ) {
				BaseUtils.debug( "[Cache]Page not yet rendered. page: " + page + ",  rendPages: " + ce.renderedPages );
			}
			return null;
		}

		// A rendered page missing from memory is loaded from the store and written back into the
		// page list, so later reads find it in memory. If the entry had no list, the list is
		// loaded from the store first.
		if( pageStore != null ) {
			data= pageStore.loadPage( rck, page );
			if( data != null ) {
				if( epl == null ) {
					epl= pageStore.loadEntry( rck, true ).getPageList();
					getEntry( rck ).setPageList( epl );
				}
				epl.setPage( data, page );
				return data;
			}
		}
		if( BaseUtils.isDebug() ) {
			BaseUtils.debug( "[Cache] Exception in getPage(). data == null. no page found in store or in memory. report is finished. "
					+ page + " " + epl + " " + pageStore );
			if( pageStore != null ) {
				BaseUtils.debug( "[Cache] " + pageStore.loadPage( rck, page ) + " "
						+ (epl == null ? false : epl.hasPage( page )) );
			}
		}
		throw new PageOutOfRangeException( page, ce.renderedPages );
	}

	/**
	 * On Windows the name is lowercased, matching how EngineFactoryImpl.getKey stores report names
	 * there. Every entry of the report except those of type 2 is removed, then the subclass
	 * deletes the report itself.
	 */
	@Override
	public void delete( String sReport ) throws ReportException {
		if( OS.isWindows() ) {
			sReport= sReport.toLowerCase();
		}

		String msg= "[Cache] start delete report: ";
		if( BaseUtils.isDebug() ) {
			BaseUtils.debug( msg + sReport );
		}

		for( Iterator it= entryIterator(); it.hasNext(); ) {
			CacheEntry ce= (CacheEntry)it.next();
			if( ce.getKey().getReport().equals( sReport ) ) {
				if( ce.type != 2 ) {
					removeEntry( ce, false );
				}
			}
		}
		deleteReport( sReport );
	}

	@Override
	public void delete( ReportCacheKey rck ) throws ReportException {
		final CacheEntry ce= getEntry( rck );
		if( ce != null ) {
			// Entries of type 1 or 2 are kept, and a missing entry is ignored without error.
			if( ce.type == 2 || ce.type == 1 ) {
				return;
			}
			removeEntry( ce, false );
		}
	}

	@Override
	public void lock( ReportCacheKey rck ) throws ReportException, KeyNotFoundException {
		if( !exists( rck ) ) {
			throw new KeyNotFoundException( rck );
		}
		final CacheEntry ce= getEntry( rck );
		// The locked flag is set on the entry before applyLockState receives the new state.
		ce.locked= true;
		applyLockState( ce, true );
		markAccessed( rck );
	}

	@Override
	public void unlock( ReportCacheKey rck ) throws KeyNotFoundException, ReportException {
		if( !exists( rck ) ) {
			throw new KeyNotFoundException( rck );
		}
		final CacheEntry ce= getEntry( rck );
		if( ce != null ) {
			ce.locked= false;
		}
		applyLockState( ce, false );
		markAccessed( rck );
	}

	abstract void markAccessed( ReportCacheKey rck );

	abstract void applyLockState( CacheEntry ce, boolean status ) throws ReportException;

	/**
	 * Both delete methods call this with onAlert false.
	 */
	abstract void removeEntry( CacheEntry ce, boolean onAlert ) throws ReportException;

	abstract void deleteReport( String report ) throws ReportException;

}
