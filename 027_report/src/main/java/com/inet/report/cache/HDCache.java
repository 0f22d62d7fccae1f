package com.inet.report.cache;

import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportViewerSupport;
import com.inet.report.list.ObjectList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * This is the implementation of the hard drive specific report cache. The pages of a report are stored in files next to an index file
 * "index.idx" in a sub directory of the cache root directory.
 */
final class HDCache extends Cache {

	/**
	 * Serializes every removeEntry across all reports, so index rewrites and writer buffer marking
	 * never interleave with one another.
	 */
	final static Object LOCK = new Object();

	/**
	 * Holds the fields of one record of an index file, as filled by readIndexFileInformation.
	 */
	static final class IndexFileInformation {
		int recordLength;

		int cacheId;

		/**
		 * Setted if the report is locked.
		 */
		boolean locked;

		/**
		 * the timestamp of the report in the store
		 */
		long time;

		int state;

		int renderedPages;

		int savedPages;
	}

	/**
	 * The directories that contain report caching data.
	 */
	private static String rootDir = ReportViewerSupport.getCacheHdRootDirectory();

	/**
	 * The lock objects for the index files.
	 */
	private static ObjectList cacheLocks = new ObjectList();

	/**
	 * Cleared when initStore fails; isAvailable reports it, and the instance is still built.
	 */
	private boolean initialized = true;

	/**
	 * A failed store setup is logged, not thrown, so callers must check isAvailable.
	 */
	HDCache() {
		try {
			initStore();
		} catch (ReportException re) {
			initialized = false;
			ReportViewerSupport.logTrace(re);
		}
	}

	private void initStore() throws ReportException {
		File cacheDir = new File(rootDir);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
			if (!cacheDir.exists()) {
				throw ReportExceptionFactory.createReportException(null, "rootdir", rootDir);
			}
		}
		// check cache version
		try {
			checkVersion();
		} catch (Exception ex) {
			throw ReportExceptionFactory.createWrapException(null, ex);
		}
		// check cache for outdated entries
		cleanupExpired(true);
		try {
			// Expiry polling runs only with a positive engine cache timeout; the thread is a
			// daemon so it never blocks JVM exit.
			if (ReportViewerSupport.getEngineCacheTimeout() > 0) {
				// create thread which removes timed out entries
				if (timeoutThread == null) {
					timeoutThread = new TimeoutThread();
					timeoutThread.setDaemon(true);
					timeoutThread.start();
				}
			}
		} catch (Exception e) {
			// ignore the catched exception. Store is OK.
			ReportViewerSupport.logTrace(e);
		}
		storeWriter = new HDWriter(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public final byte[] getPageAndWait(ReportCacheKey key, int pageNum) throws PageOutOfRangeException, KeyNotFoundException, ReportException {
		byte[] pagedata = null;
		// Only the in-memory entry map is consulted here, so a key known only on disk is reported
		// as not found.
		if (!exists(key)) {
			throw new KeyNotFoundException(key);
		}

		CacheRequest cr = new CacheRequest(key, pageNum);
		if (isPageAvailable(cr)) {
			// page is in cache
			pagedata = fetchPage(key, pageNum);
		} else {
			// Returns null while the page is not rendered yet, which sends the caller into the
			// wait loop below.
			pagedata = fetchPage(key, pageNum);
			if (pagedata == null) {
				// The 5 second timeout bounds each wait, so a notification missed before wait()
				// only delays the re-check of isDone.
				while (!cr.isDone()) {
					try {
						synchronized (cr) {
							if (ReportViewerSupport.isDetailEnabled()) {
								ReportViewerSupport.logDebug("[HDCache]getPageAndWait waiting further 5s until rendering is finished, page:" + pageNum);
							}
							cr.wait(5000);
						}
					} catch (InterruptedException e) { /* ignore it*/}
				}
				CacheEntry ce = getEntry(key);
				PageList ar = ce.getPageData();
				if (ar != null) {
					// A stale entry carries the error text as page 1 of a two-element page list;
					// any other size gets the generic text.
					if (ce.stale) {
						// the report resulted in an error.
						if (ar.size() == 2) {
							return ar.getPage(1);
						}
						return "Error. Errormessage is not available.".getBytes();
					}
					// A page missing from the in-memory list may already be on disk, so the store
					// writer is asked before the page is reported out of range.
					try {
						pagedata = ar.getPage(pageNum);
					} catch (IndexOutOfBoundsException ioobe) {
						// maybe the storewriter added the additional site in the store. try to check it here.
						pagedata = storeWriter.readData(key, pageNum);
						if (pagedata == null) {
							throw new PageOutOfRangeException(pageNum, ar.size() - 1);
						}
					}
				}
				// EMPTY_BYTES marks a pending page and is compared by identity, so it is treated
				// like a missing page and read from disk.
				if (pagedata == null || pagedata == Cache.EMPTY_BYTES) {
					pagedata = storeWriter.readData(key, pageNum);
				}
			}

		}
		// Only entries in state 2 that are not stale get their index timestamp refreshed.
		updateReportTime(key);
		return pagedata;
	}

	/**
	 * @param key ReportCacheKey of this report
	 * @param pageNumber current pagenumber
	 * @return byte[] the pagedata as a byte array or null if page is not present in Cache
	 * @throws PageOutOfRangeException if page was not found in memory and the complete rendering is done. 
	 * @throws ReportException 
	 */
	final byte[] fetchPage(ReportCacheKey key, int pageNumber) throws ReportException {
		CacheEntry ce = getEntry(key);
		// Polls every 100 ms for as long as the entry is in state 3.
		while (ce.getState() == 3) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				ReportViewerSupport.logTrace(e1);
			}
		}
		PageList pageList = ce.getPageData();
		if (pageList != null) {
			// Same error-page rule as in getPageAndWait: index 1 of a two-page list holds the
			// message.
			if (ce.stale) {
				if (ReportViewerSupport.isDetailEnabled()) {
					ReportViewerSupport.logDebug("[HDCache]getPage return errorMsg");
				}
				if (pageList.size() == 2) {
					// return the message site
					return pageList.getPage(1);
				}
				return "Error. Errormessage is not available.".getBytes();
			}
			// Only a real page is returned from memory; null and the EMPTY_BYTES placeholder fall
			// through to the disk path.
			if (pageList.size() > pageNumber && pageNumber >= 0) {
				byte[] tpg = pageList.getPage(pageNumber);
				// check if this is a pending page.
				if (tpg != Cache.EMPTY_BYTES && tpg != null) {
					return tpg;
				}
			}
		}
		// In state 2 the page range is final: negative or above pageSize throws, and pageNumber
		// equal to pageSize is still accepted. In any other state a page beyond pageSize, or
		// nothing rendered at all, returns null so the caller keeps waiting.
		if (ce.getState() == 2) {
			if (ce.pageSize < pageNumber || pageNumber < 0) {
				if (ReportViewerSupport.isDetailEnabled()) {
					ReportViewerSupport.logDebug("[HDCache] Exception in getPage() page:" + pageNumber + ", savesPages:" + ce.totalPageCount
							+ ",  renderedPages:" + ce.pageSize);
				}
				throw new PageOutOfRangeException(pageNumber, ce.pageSize);
			}
		} else if (pageNumber > ce.pageSize || ce.pageSize == 0) {
			// nothing is composed yet.
			if (ReportViewerSupport.isDetailEnabled()) {
				ReportViewerSupport.logDebug("[HDCache] Page not yet rendered. page: " + pageNumber + ",  rendPages: " + ce.pageSize);
			}
			return null;
		}
		//read the page from harddisk
		/*CacheWriter maybe not have written this page yet.
		* maybe someone is checking for page n and page n+1 
		* is scheduled but not finished then we have to wait
		*/
		byte[] reval = null;
		// Waits 50 ms per round until the writer has counted the page; page 0 also waits until the
		// entry reaches state 2.
		while (pageNumber > ce.totalPageCount || pageNumber == 0 && ce.getState() != 2) {
			try {
				if (ReportViewerSupport.isDetailEnabled()) {
					ReportViewerSupport.logDebug(new StringBuffer("[HDCache] waiting 0.05sec until rendered. page ") //
					.append(pageNumber).append(",  ID ").append(getPageSizeInRam(key)) //
					.append(",  saved pages:").append(getTotalPagesInRam(key))
							.toString());
				}
				Thread.sleep(50);
			} catch (InterruptedException e) { /* ignore it */}
		}
		reval = storeWriter.readData(key, pageNumber);
		// check rather to load the page table.
		if (pageList == null) {
			// The page table is loaded from the index only once and is put back into the in-memory
			// entry for later calls.
			CacheEntry e = storeWriter.loadEntry(key, true);
			pageList = e.getPageData();
			Cache.getEntry(key).setPageData(pageList);
		}
		if (reval != null) {
			// Pads with EMPTY_BYTES placeholders up to the requested index before setting it; for
			// example size 3 and page 5 adds indices 3, 4 and 5, then sets 5.
			if (pageList.size() <= pageNumber) {
				// just create new byte fields. afterwards set the page.
				for (int i = pageList.size(); i <= pageNumber; i++) {
					pageList.addPage(Cache.EMPTY_BYTES);
				}
			}
			pageList.setPage(reval, pageNumber);
		}
		if (reval != null) {
			// OK we found the page
			return reval;
		}
		if (ReportViewerSupport.isDetailEnabled()) {
			ReportViewerSupport.logDebug("[HDCache] Exception in getPage(). data == null. no page found in store or in memory. report is finished.");
		}
		// Reached when neither memory nor disk has the page after the wait above.
		throw new PageOutOfRangeException(pageNumber, ce.totalPageCount);
	}

	/**
	 * {@inheritDoc}
	 */
	public final int getPageCountAndWait(ReportCacheKey key) throws KeyNotFoundException, ReportException {
		if (!exists(key)) {
			throw new KeyNotFoundException(key);
		}
		// A finished report answers at once without registering a request.
		if (isFinishedInRam(key) == true) {
			updateReportTime(key);
			return getLoadedPagesInRam(key);
		}
		// Registers a request for page 0 only so that rendering progress notifies this monitor;
		// the boolean result is not needed.
		CacheRequest cr = new CacheRequest(key, 0);
		isPageAvailable(cr);
		while (!isFinishedInRam(key)) {
			try {
				synchronized (cr) {
					if (ReportViewerSupport.isDetailEnabled()) {
						ReportViewerSupport.logDebug("[HDCache_Info]getPageCountAndWait waiting further 5s until rendering is finished");
					}
					cr.wait(5000);
				}
			} catch (InterruptedException ie) { /* ignore it */}
		}
		updateReportTime(key);
		return getLoadedPagesInRam(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public final int getTotalPageSizeAndWait(ReportCacheKey key) throws KeyNotFoundException, ReportException {
		int size;
		if (!exists(key)) {
			throw new KeyNotFoundException(key);
		}
		CacheRequest cr;
		// The request's monitor is held from isPageAvailable through wait(). notify() also needs
		// this monitor, so a notification cannot slip in between registering and waiting.
		synchronized (cr = new CacheRequest(key, 0)) {
			boolean satisfied = isPageAvailable(cr);
			if (!satisfied) {
				while (!isFinishedInRam(key)) {
					try {
						if (ReportViewerSupport.isDetailEnabled()) {
							ReportViewerSupport.logDebug("[HDCache_Info]getTotalPageSizeAndWait waiting until rendering is finished");
						}
						cr.wait(5000);
					} catch (InterruptedException ie) { /* ignore it */}
				}
			}
			updateReportTime(key);
			size = getRunningCountInRam(key);
		}
		return size;
	}

	/**
	 * {@inheritDoc}
	 * @see com.inet.report.cache.Cache#getKey(java.util.Properties, com.inet.report.PropertiesChecker, java.lang.Object)
	 */
	public final synchronized ReportCacheKey getKey(Properties properties, PropertiesChecker propCheck, Object docPW) throws ReportException {
		// Synchronized so that two callers with the same new key cannot both create the directory
		// and start an engine.
		ReportCacheKey key = createKey(properties, propCheck, docPW);
		// Does the same key exist in the store?
		if (exists(key)) {
			if (ReportViewerSupport.isDetailEnabled()) {
				ReportViewerSupport.logDebug("[HDCache] GetKey: Found Key in store");
			}
		} else {
			createKeyDirectory(key);
			// if this was a new key then we need an engine
			if (ReportViewerSupport.isDetailEnabled()) {
				ReportViewerSupport.logDebug("[HDCache] GetKey: Start Engine");
			}
			startEngine(key, properties, propCheck, docPW);
			if (ReportViewerSupport.isDetailEnabled()) {
				ReportViewerSupport.logDebug("[HDCache] GetKey: Engine started");
			}
		}
		return key;
	}

	/**
	 * This method creates the needed directories on the harddisk for the report
	 * @param  key 
	 */
	private static void createKeyDirectory(ReportCacheKey key) {
		File f = new File(getCacheDirectory(key));
		if (f.exists()) {
			return;
		}
		f.mkdirs();
	}

	/**
	 * {@inheritDoc}
	 */
	public final void lock(ReportCacheKey key) throws ReportException, KeyNotFoundException {
		// completed doubles as the lock flag: removeEntry waits while it is true.
		if (!exists(key)) {
			throw new KeyNotFoundException(key);
		}
		CacheEntry ce = Cache.getEntry(key);
		ce.completed = true;
		setLocked(ce, true);
		updateReportTime(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public final void unlock(ReportCacheKey key) throws KeyNotFoundException, ReportException {
		if (!exists(key)) {
			throw new KeyNotFoundException(key);
		}
		CacheEntry ce = getEntry(key);
		if (ce != null) {
			// Cleared before the index is written. setLocked then stores false and sets completed
			// again only if it finds the record.
			ce.completed = false;
		}
		setLocked(ce, false);
		updateReportTime(key);
	}

	/**
	 * This method sets a lock in the store. A locked item cannot be deleted.
	 * 
	 * @param ce CacheEntry of this report
	 * @param lock lock or unlock report
	 */
	private static void setLocked(CacheEntry ce, boolean lock) {
		// Exceptions are logged and swallowed. The shared lock file is released in any case.
		try {
			acquireSharedLock(ce.getKey());
			synchronized (getFileLock(ce.getKey())) {

				RandomAccessFile in = new RandomAccessFile(HDWriter.getIndexFile(ce.getKey()), "rw");

				// Record layout used here: int record length (counting these first 8 bytes), int
				// id, long timestamp, then the lock byte at offset 16. The record is found by
				// comparing its id with ce.lastPage.
				while (in.getFilePointer() < in.length()) {
					/*0-3*/
					int recordLength = in.readInt();// the complete length of the record in the indexfile
					/*4-7*/
					int reportId = in.readInt();// the id of the report id
					//find the correct index entry
					if (reportId == ce.lastPage) {
						/* 8-15 */
						//and set the lock
						in.readLong();// the timestamp of the report in the store
						// Overwrites the lock byte in place, so the record length and the offsets
						// of later records stay unchanged.
						in.writeBoolean(lock);
						in.close();
						ce.completed = lock;
						return;
					}
					// 8 bytes of the record are already read; for example a record length of 60
					// skips 52 bytes to reach the next record.
					in.skipBytes(recordLength - 8);
				}
				in.close();
			}
		} catch (Exception ex) {
			ReportViewerSupport.logTrace(ex);
		} finally {
			releaseSharedLock(ce.getKey());
		}
	}

	/**
	 * @param key ReportCacheKey for the report
	 */
	static void acquireSharedLock(ReportCacheKey key) {
		try {
			updateSharedLock(key, true);
		} catch (Exception ex) {
			ReportViewerSupport.logTrace(ex);
		}
	}

	/**
	 * @param key ReportCacheKey for the report
	 */
	static void releaseSharedLock(ReportCacheKey key) {
		try {
			updateSharedLock(key, false);
		} catch (Exception ex) {
			ReportViewerSupport.logTrace(ex);
		}
	}

	/**
	 * Lock file helpers log failures instead of throwing, so a caller carries on even if the lock
	 * file could not be handled.
	 */
	static void acquireLockFile(String lockFile) {
		try {
			sharedLockFile(lockFile, true);
		} catch (Exception ex) {
			ReportViewerSupport.logTrace(ex);
		}
	}

	static void releaseLockFile(String lockFile) {
		try {
			sharedLockFile(lockFile, false);
		} catch (Exception ex) {
			ReportViewerSupport.logTrace(ex);
		}
	}

	/**
	 * Checks if the report is saved to store
	 * 
	 * @param key ReportCacheKey for the report
	 */
	public final boolean exists(ReportCacheKey key) {
		CacheEntry ce = Cache.getEntry(key);
		if (ce != null) {
			return true;
		}
		return false;
	}

	//****************************************************************************************************************************
	//**																									**
	//**	Returns an array of all available ReportCacheKeys 		**
	//**																									**
	//****************************************************************************************************************************
	/**
	 * {@inheritDoc}
	 */
	public final ReportCacheKey[] getReports() {
		// Merges in-memory keys with the keys found in the index files on disk. A disk entry
		// replaces the in-memory one when its timestamp is equal or newer.
		ObjectList reportNames = new ObjectList();

		// collect the keys from cache
		Iterator it = Cache.keyIterator();
		CacheEntry ce = null;
		while (it.hasNext()) {
			reportNames.add(it.next());
		}

		CacheEntry[] entries = HDWriter.loadEntries(null);
		for (int e = 0; e < entries.length; e++) {
			ce = entries[e];
			ReportCacheKey key = ce.getKey();
			boolean found = false;
			for (int n = 0; n < reportNames.size(); n++) {
				CacheEntry cex = Cache.getEntry(((ReportCacheKey) reportNames.elementAt(n)));
				// Keys are compared with equals, so a key that exists in memory and on disk is
				// listed only once.
				if (reportNames.get(n).equals(entries[e].getKey())) {
					found = true;
					// if the actual cache entry is newer then update the cache with it.
					if (ce.getTimestamp() >= cex.getTimestamp()) {
						// add the new entry to the cache.
						putEntry(key, ce);
					}
					break;
				}
			}
			if (found == false) {
				reportNames.add(key);
			}
		}
		ReportCacheKey[] reportKeys = new ReportCacheKey[reportNames.size()];
		for (int i = 0; i < reportKeys.length; i++) {
			reportKeys[i] = (ReportCacheKey) reportNames.get(i);
		}
		return reportKeys;
	}

	//****************************************************************************************************************************
	//**																							**
	//**	Deletes all index files and metafiles from one specific report			**
	//**						
	//****************************************************************************************************************************
	/**
	 * {@inheritDoc}
	 */
	public final void delete(String report) {
		CacheEntry ce;
		if (ReportViewerSupport.isDetailEnabled()) {
			ReportViewerSupport.logDebug("[HDCache] start delete report: " + report);
		}
		// In-memory entries with reportStatus 2 are skipped; the store pass below skips such
		// records as well.
		Iterator it = Cache.valueIterator();
		while (it.hasNext()) {
			ce = (CacheEntry) it.next();
			if (ce.getKey().report.equals(report)) {
				if (ce.reportStatus != 2) {
					removeEntry(ce, false);
				}
			}
		}
		deleteReportFromStore(report);
	}

	//****************************************************************************************************************************
	//**																									**
	//**	Deletes all files of a report from the index files in the store					**
	//**		**
	//****************************************************************************************************************************
	private void deleteReportFromStore(String report) {
		if (ReportViewerSupport.isDetailEnabled()) {
			ReportViewerSupport.logDebug("[HDCache]Enter deleteReportFromStore Report: " + report);
		}
		// Every index file under the root is scanned, because the report name alone does not fix
		// which directory holds its records.
		Vector al = stopThreads();
		for (int i = 0; i < al.size(); i++) {
			deleteFromIndexFile(al.get(i).toString(), report);
		}
	}

	/**
	 * Removes the unlocked, not scheduled records of the report from the index file and deletes their page files.
	 * @param indexFile the path of the index file
	 * @param report the report name
	 */
	private static void deleteFromIndexFile(final String indexFile, final String report) {
		if (ReportViewerSupport.isDetailEnabled()) {
			ReportViewerSupport.logDebug("[HDCache]Enter deleteReportFromStore indexFile: " + indexFile + "\n");
		}
		final String indexDirectory = new File(indexFile).getParent();
		final String lockFile = indexDirectory + '/' + "__sharedHDCacheLock__";
		// Lock order is the lock file first, then the path monitor; readIndexFileInformation uses
		// the same order.
		acquireLockFile(lockFile);
		try {
			synchronized (getLockObject(indexFile)) {
				try {
					RandomAccessFile in = new RandomAccessFile(new File(indexFile), "r");
					// An empty index file is removed together with its directory; in = null then
					// skips the record loop.
					if (in.length() == 0) {
						in.close();
						in = null;
						new File(indexFile).delete();
						new File(indexFile).getParentFile().delete();
					}
					// Every field is read in turn, so after one pass the pointer sits at the start
					// of the next record and no skipBytes is needed.
					while (in != null && in.getFilePointer() < in.length()) {
						//read record
						int recordLength = in.readInt();// the complete length of the record in the indexfile
						int reportId = in.readInt();
						in.readLong();// the timestamp of the report in the store
						boolean lock = in.readBoolean();// Setted if the report is locked.
						in.readInt();
						in.readInt();
						in.readInt();
						in.readLong();
						int status = in.readInt();
						int format = in.readInt();// the Format 
						for (int f = 0; f < format; f++) {
							in.readByte();
						}
						int perspective = in.readInt();// the PerspectiveLength
						byte[] perspectivecode = new byte[perspective];
						in.read(perspectivecode);
						String perspectivestring = CacheWriter.fromBytes(perspectivecode);

						int parameter = in.readInt();// the parameterLength
						byte[] parameterNames = new byte[parameter];
						in.read(parameterNames);
						//we have read a valid record
						if (lock == false && status != 2 && report.equalsIgnoreCase(perspectivestring)) {

							//Copy the first part
							byte[] header = new byte[(int) in.getFilePointer() - recordLength];
							// header is everything before the matched record (pointer minus record
							// length) and end is everything after it. For example a record at 120
							// of length 80 leaves the pointer at 200, giving a 120-byte header.
							byte[] end = new byte[(int) (in.length() - in.getFilePointer())];
							in.seek(0);
							in.read(header, 0, header.length);
							in.skipBytes(recordLength);
							in.read(end, 0, end.length);
							in.close();
							File f = new File(indexFile);
							if (!f.delete()) {
								if (ReportViewerSupport.isDetailEnabled()) {
									ReportViewerSupport.logDebug("[HDCache] deleting indexfile failed. ");
								}
							}
							boolean writeIndexFile = false;
							// When the record was the only one, the index file stays deleted
							// instead of being written back empty.
							if (header.length > 0 || end.length > 0) {
								writeIndexFile = true;
							}
							if (writeIndexFile == true) {
								//Write the Index File
								f = new File(indexFile);
								FileOutputStream fos = new FileOutputStream(f);
								fos.write(header);
								fos.write(end);
								fos.flush();
								fos.close();
							}
							//delete the companion files   
							f = new File(indexDirectory);
							String list[] = f.list();
							for (int i = 0; i < list.length; i++) {
								// Page files of a record are found by the substring "cache"
								// followed by its id and "_".
								if (list[i].indexOf(new StringBuffer("cache").append(reportId).append('_').toString()) != -1) {
									if (!new File(indexDirectory + "/" + list[i]).delete()) {
										if (ReportViewerSupport.isDetailEnabled()) {
											ReportViewerSupport.logDebug("[HDCache] deleting failed: " + indexDirectory + '/' + list[i]
													+ "\n File not yet written to srore.");
										}
									}
								}
							}
							// delete empty directories
							list = f.list();
							// File.delete on a directory only succeeds when it is empty, and the
							// list is checked first anyway.
							if (list.length == 0) {
								if (f.delete()) {
									if (ReportViewerSupport.isDetailEnabled()) {
										ReportViewerSupport.logDebug("[HDCache] delete directory: " + indexDirectory);
									} else {
										if (ReportViewerSupport.isDetailEnabled()) {
											ReportViewerSupport.logDebug("[HDCache] delete directory failed: " + indexDirectory);
										}
									}
								}
							}
							//read the rewritten index file from the start
							in = new RandomAccessFile(new File(indexFile), "r");
						}
					}
					if (in != null) {
						in.close();
					}
				} catch (Exception ex) {
					if (ReportViewerSupport.isDetailEnabled()) {
						ReportViewerSupport.logDebug("[HDCache]Error in HDCache.deleteReportFromStore() IndexFile exists : "
								+ new File(indexFile).exists() + "  -  " + indexFile);
					}
					ReportViewerSupport.logTrace(ex);
				}
			}
		} finally {
			releaseLockFile(lockFile);
		}
	}

	/**
	 * Returns the directory of the report in the store, depending on the configured sub directory type.
	 * @param key the ReportCacheKey of the report
	 * @return the directory path
	 */
	final static String getCacheDirectory(ReportCacheKey key) {
		// The layout depends on the configured sub directory type. checkVersion wipes the store
		// when that type changes, because paths made under another type would no longer be found.
		StringBuffer sb = null;
		switch (ReportViewerSupport.getCacheHdSubDirectory()) {
			case 0 :

				// Capacity 8 covers the up to eight hex digits of an int hash code, for example
				// rootDir/1a2b3c4d.
				sb = new StringBuffer(rootDir.length() + 1 + 8);
				sb.append(rootDir).append('/').append(Integer.toHexString(key.report.hashCode()));
				return sb.toString();
			case 1 :
				sb = new StringBuffer(rootDir.length() + 1 + 8);
				sb.append(rootDir).append('/').append(Integer.toHexString(new StringBuffer().append(key.report).append(key.getFormat()).append(key.parameter).toString().hashCode()));
				return sb.toString();
			case 2 :
				// Type 2 nests the parameters as directories, with each '&' becoming a path
				// separator below format.
				sb = new StringBuffer(rootDir.length() + 1 + 8 + 1 + key.parameter.length());
				sb.append(rootDir).append('/').append(Integer.toHexString(key.report.hashCode())) //
				.append('/').append(key.getFormat()).append(key.parameter.replace('&', '/'));
				String returnString = sb.toString();
				// Paths over 230 characters, or parameters that would resolve outside the report's
				// hash directory (for example through ".."), fall back to the type 1 hashed name.
				if (returnString.length() > 230 || !isWithin(returnString, rootDir + '/' + Integer.toHexString(key.report.hashCode()))) {
					// fall back to a hashed name for long paths
					sb = new StringBuffer(rootDir.length() + 1 + 8);
					sb.append(rootDir).append('/').append(Integer.toHexString(new StringBuffer().append(key.report).append(key.getFormat()).append(key.parameter) //
					.toString().hashCode()));
					return sb.toString();
				}
				return returnString;
			default :
				sb = new StringBuffer(rootDir.length() + 1 + 8);
				sb.append(rootDir).append('/').append(Integer.toHexString(key.report.hashCode()));
				return sb.toString();
		}
	}

	/**
	 * Checks whether the given path resolves to the base directory or a location below it.
	 * @param path the path to check
	 * @param base the base directory
	 * @return true if the path lies inside the base directory
	 */
	private static boolean isWithin(String path, String base) {
		try {
			// Canonical paths resolve ".." and links before comparing.
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			// The trailing separator keeps a sibling such as base "/a/b" from matching "/a/bc".
			return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			// An unresolvable path counts as outside, which selects the hashed fallback.
			return false;
		}
	}

	//****************************************************************************************************************************
	//**																									**
	//**	Reads the needed information of the index file	 							**
	//**									 																**
	//****************************************************************************************************************************
	static IndexFileInformation readIndexFileInformation(ReportCacheKey key) {
		// directory which contains the index file
		String indexFile = getCacheDirectory(key) + '/' + "index.idx";
		String indexDirectory = getCacheDirectory(key);
		String lockFile = indexDirectory + '/' + "__sharedHDCacheLock__";
		IndexFileInformation ci = null;
		// No index file means no record, and no lock file is taken.
		if (!new File(indexFile).exists()) {
			return null;
		}
		acquireLockFile(lockFile);
		try {
			synchronized (getLockObject(indexFile)) {
				//get this entry.
				RandomAccessFile in = new RandomAccessFile(indexFile, "r");
				// Each record is read field by field until the end, so the pointer lands on the
				// next record when there is no match.
				while (in.getFilePointer() < in.length()) {
					//read record
					int recordLength = in.readInt();// the complete length of the record in the indexfile
					int reportId = in.readInt();
					long time = in.readLong();// the timestamp of the report in the store
					boolean lock = in.readBoolean();// Setted if the report is locked.
					in.readInt();
					int state = in.readInt();
					int renderedPages = in.readInt();
					in.readLong();
					int savedPages = in.readInt();
					int format = in.readInt();// the Format
					byte[] ibuffer = new byte[format];
					in.read(ibuffer);
					String file = CacheWriter.fromBytes(ibuffer);
					int perspective = in.readInt();// the PerspectiveLength
					ibuffer = new byte[perspective];
					in.read(ibuffer);
					String perspectivestring = CacheWriter.fromBytes(ibuffer);
					int parameter = in.readInt();// the parameterLength
					ibuffer = new byte[parameter];
					in.read(ibuffer);
					//we have read a valid record
					if (key.matches(perspectivestring, file, CacheWriter.fromBytes(ibuffer), savedPages)) {
						ci = new IndexFileInformation();
						ci.recordLength = recordLength;
						ci.time = time;
						ci.locked = lock;
						ci.cacheId = reportId;
						ci.state = state;
						ci.renderedPages = renderedPages;
						ci.savedPages = savedPages;
						break;
					}
					//else fetch next record
				}
				in.close();
			}
		} catch (Exception ex) {
			if (ReportViewerSupport.isDetailEnabled()) {
				ReportViewerSupport.logDebug("[HDCache] Error in HDCache.getIndexFileInformation()");
			}
			ReportViewerSupport.logTrace(ex);
		} finally {
			releaseLockFile(lockFile);
		}
		return ci;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void delete(ReportCacheKey keys) {
		CacheEntry ce = Cache.getEntry(keys);
		if (ce != null) {
			// Entries with reportStatus 1 or 2 are never removed through this method.
			if (ce.reportStatus == 2) {
				return;
			}
			if (ce.reportStatus == 1) {
				return;
			}
			removeEntry(ce, false);
		}
	}

	/**
	 * Removes the entry from the index file, deletes its page files and removes it from the cache.
	 * @param ce the entry to remove
	 * @param force true to ignore the lock of the entry
	 */
	static void removeEntry(final CacheEntry ce, boolean force) {
		// Without force this waits for the unlock, stops a running engine, honours the on-disk
		// lock byte and drops the entry from memory. With force, all of these are skipped.
		if (ReportViewerSupport.isDetailEnabled()) {
			ReportViewerSupport.logDebug("[HDCache] Enter deleteReport");
		}
		// Polls every 300 ms; an interrupt abandons the removal entirely.
		while (force == false && ce.completed == true) {
			try {
				if (ReportViewerSupport.isDetailEnabled()) {
					ReportViewerSupport.logDebug("[HDCache] wait for unlock in delete");
				}
				Thread.sleep(300);
			} catch (InterruptedException ie) {
				return;
			}
		}
		if (!force) {
			Engine e = ce.getEngine();
			if (e != null) {
				e.stop("HDCache.deleteReport");
				try {
					// Gives the stopped engine one second before its files are removed.
					Thread.sleep(1000);
				} catch (InterruptedException ie) { /* ignore it */}
			}
		}
		final ReportCacheKey key = ce.getKey();
		synchronized (LOCK) {
			acquireSharedLock(key);
			try {
				// The record to delete is the one whose id equals ce.lastPage.
				int uniqueIds = ce.lastPage;
				// lock the access. the same lock is used for accessing the other files.
				synchronized (getFileLock(ce.getKey())) {
					try {

						RandomAccessFile in = new RandomAccessFile(HDWriter.getIndexFile(key), "rw");

						String indexDirectory = getCacheDirectory(key);
						// check all entries in the index file
						while (in.getFilePointer() < in.length()) {
							/*0-3*/
							int recordLength = in.readInt();// the complete length of the record in the indexfile
							/*4-7*/
							int rc = in.readInt();// the id to delete
							//find the correct index entry
							if (rc == uniqueIds) {
								/* 8-15 */in.readLong();// the timestamp of the report in the store
								/* 16-16 */boolean lock = in.readBoolean();// the setted lock indicates if the report is completed.
								if (force == false && lock == true) {
									in.close();
									return;
								}
								/* 17-17 */in.readBoolean();
								/* 18-21 */in.readInt();
								// 22 bytes of the record are read at this point (4+4+8+1+1+4), so
								// b1 is the offset of the record start and b2 is everything after
								// the record. For example a record at 100 of length 64 leaves the
								// pointer at 122, so b1 is 100 bytes and b2 is the file length
								// minus 164.
								byte[] b1 = new byte[(int) in.getFilePointer() - (18 + 4)];// 18-21
								//Copy the first part
								byte[] b2 = new byte[(int) in.length() - b1.length - recordLength];
								in.seek(0);
								in.read(b1, 0, b1.length);
								in.skipBytes(recordLength);
								in.read(b2, 0, b2.length);
								in.close();
								in = null;
								File f = HDWriter.getIndexFile(key);
								if (!f.delete()) {
									if (ReportViewerSupport.isDetailEnabled()) {
										ReportViewerSupport.logDebug("[HDCache] deleting index file failed.");
									}
								}
								if (ReportViewerSupport.isDetailEnabled()) {
									ReportViewerSupport.logDebug("[HDCache] delete IndexFile");
								}
								boolean writeIndexFile = false;
								if (b1.length > 0 || b2.length > 0) {
									writeIndexFile = true;
								}

								if (writeIndexFile == true) {
									//Write the Index File
									f = HDWriter.getIndexFile(key);
									FileOutputStream fos = new FileOutputStream(f);
									fos.write(b1);
									fos.write(b2);
									fos.flush();
									fos.close();
								}
								//delete the companion files   
								String list[] = new File(indexDirectory).list();
								for (int i = 0; i < list.length; i++) {
									// Same naming rule as in deleteFromIndexFile: page files
									// contain "cache" plus the record id and "_".
									if (list[i].indexOf(new StringBuffer("cache").append(rc).append('_').toString()) != -1) {
										if (!new File(indexDirectory + "/" + list[i]).delete()) {
											if (ReportViewerSupport.isDetailEnabled()) {
												ReportViewerSupport.logDebug("[HDCache] delete failed: " + indexDirectory + '/' + list[i]
														+ "\n File maybee not written in store.");
											} else {
												if (ReportViewerSupport.isDetailEnabled()) {
													ReportViewerSupport.logDebug("[HDCache] deleted: " + indexDirectory + '/' + list[i]);
												}
											}
										}
									}
								}
								// delete empty directories
								f = new File(indexDirectory);
								list = f.list();
								if (list.length == 0) {
									if (f.delete()) {
										if (ReportViewerSupport.isDetailEnabled()) {
											ReportViewerSupport.logDebug("[HDCache] delete directory " + indexDirectory);
										} else {
											if (ReportViewerSupport.isDetailEnabled()) {
												ReportViewerSupport.logDebug("[HDCache] delete directory failed " + indexDirectory);
											}
										}
									}
								}
								//delete is done
								break;
							}
							//else fetch next record
							in.skipBytes(recordLength - 8);
						}
						if (in != null) {
							in.close();
						}
					} catch (Exception ex) {
						if (ReportViewerSupport.isDetailEnabled()) {
							ReportViewerSupport.logDebug("[HDCache] Error in HDCache.deleteReport()");
						}
						ReportViewerSupport.logTrace(ex);
					}
				}

				// A forced removal keeps the in-memory entry.
				if (force == false) {
					Cache.removeEntry(ce.getKey());
				}
				//mark pages to be removed
				for (int i = 0; i < CacheWriter.bufferPages.length; i++) {
					// Buffered pages and active writers of this key are marked with -2 while LOCK
					// is still held.
					if (CacheWriter.buffers[i] != null && CacheWriter.buffers[i].getKey().equals(key)) {
						CacheWriter.bufferPages[i] = -2;
					}
				}
				for (int s = 0; s < CacheWriter.writers.size(); s++) {
					HDWriter sw = (HDWriter) CacheWriter.writers.elementAt(s);
					if (sw.entry != null && sw.entry == ce) {
						sw.pageNumber = -2;
					}
				}
			} finally {
				releaseSharedLock(key);
			}
		}
	}

	/**
	 * @param ck ReportCacheKey for the report.
	 * @param set true will lock the key, false will unlock it.
	 */
	private static void updateSharedLock(ReportCacheKey ck, final boolean set) {
		// One lock file per report directory, shared with readIndexFileInformation and
		// deleteFromIndexFile.
		sharedLockFile(getCacheDirectory(ck) + '/' + "__sharedHDCacheLock__", set);
	}

	private static void sharedLockFile(String filename, final boolean set) {
		// File locking is active only in debug mode; otherwise acquire and release return at once.
		if (ReportViewerSupport.isDebug() == false) {
			return;
		}
		File f = null;
		if (set == false) {
			f = new File(filename);
			// Release retries every 100 ms until the file is gone. On interrupt it leaves deletion
			// to JVM exit and clears the interrupt flag.
			while (f.delete() == false) {
				if (ReportViewerSupport.isDetailEnabled()) {
					ReportViewerSupport.logDebug("[HDCache] cannot delete Lockfile exists:" + new File(filename).exists());
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					if (ReportViewerSupport.isDetailEnabled()) {
						ReportViewerSupport.logDebug("[HDCache]got an interrupt sharedUnlock");
					}
					f.deleteOnExit();
					Thread.interrupted();
					return;
				}
			}
			return;
		}
		// Acquire spins every 100 ms until createNewFile succeeds, which creates the file
		// atomically. An interrupt returns without the lock.
		while (true) {
			f = new File(filename);
			if (new File(filename).exists()) {
				try {
					if (ReportViewerSupport.isDetailEnabled()) {
						ReportViewerSupport.logDebug("[HDCache] " + filename + " exists");
					}
					Thread.sleep(100);
					continue;
				} catch (InterruptedException ie) {
					if (ReportViewerSupport.isDetailEnabled()) {
						ReportViewerSupport.logDebug("[HDCache] got an interrupt sharedLock");
					}
					Thread.interrupted();
					return;
				}
			}
			try {
				if (!f.createNewFile()) {
					continue;
				}
			} catch (IOException e) {
				// the cache folder may not exist yet
				File parentDir = f.getParentFile();
				if (parentDir == null || (!parentDir.mkdirs() && !parentDir.isDirectory())) {
					return;
				}
				continue;
			}
			break;
		}
		return;
	}

	//****************************************************************************************************************************
	//**																									**
	//**	Sets the current date of the report in the index file       				**
	//**									 																**
	//****************************************************************************************************************************
	private final void updateReportTime(ReportCacheKey key) {
		CacheEntry ce = getEntry(key);
		// Only a ready, non-stale entry has its index record touched.
		if (ce != null && ce.getState() == 2) {
			// a serialized entry refresh is only needed if report is ready and not stale
			if (ce.stale) {
				return;
			}
			writeReportTime(key, ce);
		}
	}

	private static void writeReportTime(ReportCacheKey key, CacheEntry ce) {
		// The in-memory timestamp is updated before the file, so memory is current even if the
		// index write fails.
		long time = ce.updateTimestamp();
		try {
			acquireSharedLock(key);
			synchronized (getFileLock(key)) {
				//Acces the index file
				RandomAccessFile in = new RandomAccessFile(HDWriter.getIndexFile(key), "rw");
				while (in.getFilePointer() < in.length()) {
					/*0-3*/
					int recordLength = in.readInt();
					/*4-7*/
					int rl = in.readInt();
					//find the correct index entry
					if (rl == ce.lastPage) {
						/* 8-15 */
						//and update the time.
						in.writeLong(time);
						break;
					}
					in.skipBytes(recordLength - 8);
				}
				in.close();
			}
		} catch (Exception ex) {
			if (ReportViewerSupport.isDetailEnabled()) {
				ReportViewerSupport.logDebug("[HDCache] Error in HDCache.setReportTime()");
			}
			ReportViewerSupport.logTrace(ex);
		} finally {
			releaseSharedLock(key);
		}
	}

	//****************************************************************************************************************************
	//**																									**
	//**	TimeoutThread is created when the store is initialized                			**
	//**	it removes reports from cache that are found to be expired		**
	//**	checks if the reports in the index file are expired and deletes them if that is the case				**
	//**																									**
	//****************************************************************************************************************************
	final class TimeoutThread extends Thread {

		private final HDCache owner;

		TimeoutThread() {
			super("HDCacheTimeoutThread");
			owner = HDCache.this;
			setPriority(Thread.NORM_PRIORITY);
		}

		public final void run() {
			while (!isInterrupted()) {
				try {
					try {
						// Checks ten times per timeout period; for example a timeout of 600000 ms
						// gives a pass every 60000 ms.
						Thread.sleep(ReportViewerSupport.getEngineCacheTimeout() / 10);
					} catch (InterruptedException ie) {
						return;
					}
					Iterator it = keyIterator();
					while (it.hasNext()) {
						ReportCacheKey ck = (ReportCacheKey) it.next();
						CacheEntry ce = getEntry(ck);
						if (ce != null) {
							if (ce.isExpired(ReportViewerSupport.getEngineCacheTimeout())) {
								// Only entries in state 2 whose in-memory status is 0 are expired;
								// others are kept past their timeout.
								if (//
								ce.getState() == 2 && Cache.getStatusInRam(ck) == 0 //
								) {
									if (ReportViewerSupport.isDetailEnabled()) {
										ReportViewerSupport.logDebug("EngineCacheTimeout expired for " + ck);
									}
									removeEntry(ce, false);
								}
							}
						}
					}
					// The disk pass also catches entries that exist only in the index files.
					owner.cleanupExpired(false);
				} catch (Exception e) {
					ReportViewerSupport.logTrace(e);
				}
			}
		}
	}

	//****************************************************************************************************************************
	//**																									**
	//**	collects the index files of the reports in the store      **
	//**									 																**
	//****************************************************************************************************************************	

	/**
	 * @return Vector the paths of the index files in the store.
	 */
	static Vector stopThreads() {
		Vector indexFileArray = new Vector();
		// Types 0 and 1 place index files exactly one level below the root; type 2 nests them, so
		// the tree is walked recursively.
		if (ReportViewerSupport.getCacheHdSubDirectory() == 0 //
		|| ReportViewerSupport.getCacheHdSubDirectory() == 1) {
			File f = new File(rootDir);
			if (!f.exists()) {
				return indexFileArray;
			}
			for (int i = 0; i < f.list().length; i++) {
				String str = rootDir.concat("/").concat(f.list()[i]).concat("/").concat("index.idx");
				File f2 = new File(str);
				if (f2.exists()) {
					indexFileArray.add(str);
				}
			}
		} else {
			File f = new File(rootDir);
			if (f.exists()) {
				collectIndexFiles(indexFileArray, f);
			}
		}

		return indexFileArray;
	}

	private static void collectIndexFiles(Vector fileArray, File rootDir) {
		File f;
		if ((new File(rootDir.getAbsolutePath() + '/' + "index.idx")).exists()) {
			fileArray.add(rootDir.getAbsolutePath() + '/' + "index.idx");
		}
		String list[] = rootDir.list();
		for (int i = 0; i < list.length; i++) {
			f = new File(rootDir.getAbsolutePath() + '/' + list[i]);
			if (f.isDirectory()) {
				collectIndexFiles(fileArray, f);
			}
		}

	}

	final void cleanupExpired(final boolean initial) {
		CacheEntry[] entries = HDWriter.loadEntries(null);
		for (int i = 0; i < entries.length; i++) {
			CacheEntry ice = entries[i];
			boolean delete = ice.isExpired(ReportViewerSupport.getEngineCacheTimeout())
					&& ice.reportStatus != 2;
			boolean debugEnabled = ReportViewerSupport.isDebug();
			// An entry is removed when it is expired with status 0. On startup outside debug mode,
			// any entry not in state 2 is also removed. On startup, a state-2 entry is also
			// removed when its page files are incomplete.
			boolean remove = (delete && ice.reportStatus == 0) || //---
					(initial && debugEnabled == false && ice.getState() != 2);
			if (!remove && initial && ice.getState() == 2) {
				// a finished report is kept only if all of its pages are stored
				remove = !isPageCountValid(ice.lastPage, ice.totalPageCount, new File(getCacheDirectory(ice.getKey())));
			}
			if (remove) {
				if (ice.completed == true) {
					// The on-disk lock is cleared first so that removeEntry does not wait on it or
					// return early.
					if (debugEnabled == false) {
						setLocked(ice, false);
					}
				}
				removeEntry(ice, false);
			}
		}
	}

	private static boolean isPageCountValid(int id, int pages, File cacheDir) {
		int saved = 0;
		String countfile = new StringBuffer("cache").append(id).append('_').toString();
		String[] caches = cacheDir.list();
		for (int j = 0; j < caches.length; j++) {
			if (caches[j].indexOf(countfile) != -1) {
				saved++;
			}
		}
		// A finished report needs one file per page plus one more; for example 3 pages need 4
		// files containing "cache7" for id 7.
		if (saved == pages + 1) {
			return true;
		}
		if (ReportViewerSupport.isDetailEnabled()) {
			ReportViewerSupport.logDebug("[HDCache_Info] Init: page count for id " + id + " with saved pages " + cacheDir.getAbsolutePath()+ " is not correct. deleting cache entry");
		}
		return false;
	}

	//****************************************************************************************************************************
	//**																									**
	//** checks if the version of the cc classes has been changed. if it is different from the current the report store is cleaned **
	//**																									**
	//****************************************************************************************************************************
	private boolean checkVersion() throws Exception {
		String key = "version";
		String lineString = Engine.getVersion();
		File propertiesFile = new File(rootDir + "/" + "cache.properties");
		// The first run records the engine version and the sub directory type that later starts
		// compare against.
		if (!propertiesFile.exists()) {
			propertiesFile.getParentFile().mkdirs();
			propertiesFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(propertiesFile);
			Properties properties = new Properties();
			properties.put(key, lineString);
			properties.put("cache.hd.sub_directory", String.valueOf(ReportViewerSupport.getCacheHdSubDirectory()));
			properties.store(fos, "dearUser if manipulating version property all stored reports will be deleted");
			fos.flush();
			fos.close();
			return true;
		}
		Properties properties = new Properties();
		FileInputStream fis = new FileInputStream(propertiesFile);
		properties.load(fis);
		fis.close();
		// A different engine version wipes the whole store and recreates the empty root.
		if (!properties.getProperty(key).equalsIgnoreCase(lineString)) {
			if (ReportViewerSupport.isDetailEnabled()) {
				ReportViewerSupport.logDebug("[HDCache] reports in store were created with an other CC version then the current. start cleaning store ... ");
			}
			deleteRecursive(new File(rootDir));
			new File(rootDir).mkdirs();
			if (ReportViewerSupport.isDetailEnabled()) {
				ReportViewerSupport.logDebug("[HDCache] store cleaned. ");
			}
			return false;
		}
		String cacheHDSubDir = properties.getProperty("cache.hd.sub_directory");
		// A missing or different sub directory type also wipes the store, since all paths depend
		// on it.
		if (cacheHDSubDir == null || !cacheHDSubDir.equals(String.valueOf(ReportViewerSupport.getCacheHdSubDirectory()))) {
			if (ReportViewerSupport.isDetailEnabled()) {
				ReportViewerSupport.logDebug("[HDCache] existing reports in store were created with an other subdirectory type then the current. start cleaning store ... ");
			}
			deleteRecursive(new File(rootDir));
			new File(rootDir).mkdirs();
			if (ReportViewerSupport.isDetailEnabled()) {
				ReportViewerSupport.logDebug("[HDCache] store cleaned. ");
			}
			return false;
		}
		return true;
	}

	/**
	 * @param key The ReportCacheKey of the extended entry for the report.
	 * @return Object lock the object for interleaving to synchronize the access to the current report cache 
	 */
	static Object getFileLock(ReportCacheKey key) {
		String indexDirectory = HDCache.getCacheDirectory(key);
		String indexFileString = indexDirectory + '/' + "index.idx";
		return getLockObject(indexFileString);
	}

	static Object getLockObject(String indexFileString) {
		// Returns the one stored String instance equal to the path, so all synchronized blocks on
		// the same index path share a monitor. Entries are never removed.
		synchronized (cacheLocks) {
			for (int i = 0; i < cacheLocks.size(); i++) {
				if (cacheLocks.get(i).equals(indexFileString)) {
					return cacheLocks.get(i);
				}
			}
			cacheLocks.add(indexFileString);
			return indexFileString;
		}

	}

	private void deleteRecursive(File file) {
		if (!file.isDirectory()) {
			if (!file.delete()) {
				if (ReportViewerSupport.isDetailEnabled()) {
					ReportViewerSupport.logDebug("[HDCache]VersionChecker delete " + file + " failed");
				}
			}
			return;
		}
		String list[] = file.list();
		for (int i = 0; list != null && i < list.length; i++) {
			deleteRecursive(new File(file + "/" + list[i]));
		}
		file.delete();
	}

	/**
	 * {@inheritDoc}
	 * @see com.inet.report.cache.Cache#setSchedule(com.inet.report.cache.ReportCacheKey, boolean)
	 */
	public final void setSchedule(ReportCacheKey key, boolean isProcessed) throws ReportException {
		if (!exists(key)) {
			throw new ReportException("[HDCache] The report can not be found in the Cache. report: " + key.report, 2010);
		}
		CacheEntry ce = getEntry(key);
		// Status 2 protects the entry from delete(...) and from expiry cleanup; the new state is
		// written to the index by the HD writer.
		ce.reportStatus = isProcessed ? 2 : 0;
		if (storeWriter instanceof HDWriter) {
			HDWriter hdw = (HDWriter) storeWriter;
			hdw.updateState(ce);
		}
	}

	final void writeEntry(CacheEntry entry) {
		removeEntry(entry, false);
	}

	final boolean isAvailable() {
		return initialized;
	}

	@Override
	public final void resetCacheTimeout(ReportCacheKey key) {
		CacheEntry entry = getEntry(key);
		if (entry != null) {
			// Unlike updateReportTime, this writes the timestamp regardless of state or staleness.
			writeReportTime(key, entry);
		}
	}
}
