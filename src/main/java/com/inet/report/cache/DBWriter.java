package com.inet.report.cache;

import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogID;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.WeakHashMap;

/**
 * Writes the cache data into the database tables of the cache.
 */
class DBWriter extends Writer {

  Connection con;

  static final byte[] withoutFormat = { 1 };

  final DBCache cache;

  private WriterBuffer.BufferEntry entry;

  private int pageIndex;

  /**
   * State -2 means there is nothing to write. The loop resets it to -2 after every buffer entry.
   */
  private int state = -2;

  private byte[] data;

  private CacheEntry currentEntry;

  private PreparedStatement getPageData;

  private static int writerLogIdCounter = 0;

  private static final WeakHashMap<ReportCacheKey, Object> SYNC_KEYS = new WeakHashMap<>();

  // the IDs for CCCACHE are reserved in blocks of 100 with the cache property LAST_ID.
  private static final Object ID_MONITOR = new Object();
  private static int nextID = 0;

  /**
   * Ein neuer Writer wird angelegt
   *
   * @param cache DBCache
   */
  DBWriter( final DBCache cache ) {
    super();
    this.cache = cache;
  }

  @Override
  String getThreadName() {
    return "DB Writer";
  }

  /**
   * Dieser Thread enthält die Schreibprozesse.
   */
  @Override
  public void run() {
    // This counter is static and is incremented without a lock.
    LogID.setID( "DBWr", ++writerLogIdCounter );
    // wait until the cache is set
    while( cache == null ) {
      try {
        Thread.sleep( 1 );
      } catch( InterruptedException ign ) {
        // no operation
      }
    }

    PreparedStatement insertStmt = null;
    PreparedStatement updateStmt = null;
    PreparedStatement selectStmt = null;
    PreparedStatement insertDataStmt = null;
    PreparedStatement updateDataStmt = null;
    PreparedStatement selectPageStmt = null;
    // Any Throwable closes the statements and the connection and sets con to null. The next pass
    // of the outer loop then reconnects and prepares everything again. The loop ends only when the
    // buffer returns no entry.
    mainLoop: for( ;; ) {
      try {
        // create connection on first test
        if( con == null || insertStmt == null ) {
          if( con == null ) {
            con = cache.createConnection();
          }
          if( con == null ) {
            if( BaseUtils.isError() ) {
              BaseUtils.error( "failed created Connection in DBWriter " );
            }
            try {
              Thread.sleep( 1000 );
            } catch( InterruptedException ign ) {
              // stop the writer
              return;
            }
            continue mainLoop;
          }
          insertStmt = con.prepareStatement(
              "Insert into CCCACHE " + "(HASHCODE,REPORT,ISFINISH,DATASIZE,VGEN,FORMAT,SCHEDULE,PARAMETER,ZEIT,ID,ISLOCKED) " + "values (?,?,?,?,?,?,?,?,?,?,?)" );
          updateStmt = con.prepareStatement( "update CCCACHE set ZEIT = ? , ISFINISH = ?, DATASIZE = ?, SCHEDULE=?"
              + " where ID = ?" );
          selectStmt = con.prepareStatement( "SELECT ID FROM CCCACHE WHERE ID = ?" );
          insertDataStmt = con.prepareStatement( "Insert into CCDATA (ID,PAGE,DATA) values (?,?,?)" );
          updateDataStmt = con.prepareStatement( "UPDATE CCDATA SET DATA = ? WHERE ID = ? AND PAGE = ? " );
          getPageData = con.prepareStatement( "select DATA from CCDATA where ID = ? and PAGE = ?" );
          selectPageStmt = con.prepareStatement( "SELECT ID FROM CCDATA WHERE ID=? AND PAGE=?" );

          // set a query timeout to prevent too long wait times, if the server is
          // not responding
          try {
            // The value is in seconds, as JDBC defines setQueryTimeout.
            insertStmt.setQueryTimeout( 5000 );
          } catch( SQLException thr ) {
            // does not matter, if the driver does not support this
          }
          try {
            updateStmt.setQueryTimeout( 5000 );
          } catch( SQLException thr ) {
            // does not matter, if the driver does not support this
          }
          try {
            selectStmt.setQueryTimeout( 5000 );
          } catch( SQLException thr ) {
            // does not matter, if the driver does not support this
          }
          try {
            insertDataStmt.setQueryTimeout( 5000 );
          } catch( SQLException thr ) {
            // does not matter, if the driver does not support this
          }
          try {
            updateDataStmt.setQueryTimeout( 5000 );
          } catch( SQLException thr ) {
            // does not matter, if the driver does not support this
          }
          try {
            selectPageStmt.setQueryTimeout( 5000 );
          } catch( SQLException thr ) {
            // does not matter, if the driver does not support this
          }
        }
        con.setAutoCommit( true );

        for( ;; ) {
          currentEntry = null;
          // Hole naechste Seite
          synchronized( BUFFER ) {
            entry = BUFFER.getPage();
          }
          if( entry == null ) {
            break mainLoop;
          }
          data = entry.getData();
          state = entry.getState();
          currentEntry = entry.getCacheEntry();
          pageIndex = entry.getIndex();
          final ReportCacheKey key = currentEntry.getKey();

          // State -1 carries error data, which must not be null or empty. If it is, the exception
          // is handled by the outer catch, which drops the connection.
          if( state == -1 ) {
            if( BaseUtils.isDebug() ) {
              BaseUtils.debug( "[DBWriter] error message start" );
            }
            if( data == null ) {
              throw new NullPointerException( "Exceptionhandling in DBWriter got no Exception-information\n" );
            } else if( data.length == 0 ) {
              throw new Exception( "Exceptionhandling in DBWriter got no Exception-information\n" );
            }
          }
          // nothing to write
          if( state == -2 ) {
            continue;
          }

          try {
            // activeWriterCount is guarded by DELETE_SEMAPHORE, and every increment is matched by
            // the decrement and notifyAll in the finally block.
            synchronized( DBCache.DELETE_SEMAPHORE ) {
              DBCache.activeWriterCount++;
            }

            // save
            if( pageIndex == -1 || pageIndex == 1 || currentEntry.DBid < 0 ) {
              // prepare unique ID for database
              saveReportAndGetNextID( currentEntry, insertStmt );
            }
            if( pageIndex != 0 ) {

              // Exists page, update page data
              // else insert the new page
              selectPageStmt.setInt( 1, currentEntry.DBid );
              selectPageStmt.setInt( 2, pageIndex );
              ResultSet result = selectPageStmt.executeQuery();
              // Rows already present are updated. If the driver rejects the update, the row is
              // deleted and inserted again.
              if( result.next() ) {// An entry exists
                //It will be replaced ...
                updateDataStmt.setBinaryStream( 1, new ByteArrayInputStream( data ), data.length );
                updateDataStmt.setInt( 2, currentEntry.DBid );
                updateDataStmt.setInt( 3, pageIndex );
                try {
                  int rows = updateDataStmt.executeUpdate();
                  if( rows != 1 && BaseUtils.isError() ) {
                    BaseUtils.error( "[DBWriter] update page write " + rows + " rows." );
                  }
                } catch( SQLException e ) {
                  if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( e );
                  }
                  // fallback on delete and insert
                  Statement delete = con.createStatement();
                  delete.execute( "DELETE FROM CCDATA WHERE ID=" + currentEntry.DBid + " AND PAGE=" + pageIndex );
                  delete.close();
                  // now go by the default
                  insertDataStmt.setInt( 1, currentEntry.DBid );
                  insertDataStmt.setInt( 2, pageIndex );
                  insertDataStmt.setBinaryStream( 3, new ByteArrayInputStream( data ), data.length );
                  insertDataStmt.execute();
                }
                if( BaseUtils.isDebug() ) {
                  BaseUtils.debug( "[DBWriter] save again page" + pageIndex + "  length" + data.length + "  id:"
                      + currentEntry.DBid );
                }
              } else {
                // The Data of this page did not exist in cache
                // and will be inset there

                insertDataStmt.setInt( 1, currentEntry.DBid );
                insertDataStmt.setInt( 2, pageIndex );
                insertDataStmt.setBinaryStream( 3, new ByteArrayInputStream( data ), data.length );
                insertDataStmt.execute();
                if( BaseUtils.isDebug() ) {
                  BaseUtils.debug( "[DBWriter] save page" + pageIndex + "  length" + data.length + "  id:"
                      + currentEntry.DBid );
                }
              }
              result.close();
              updateReport( currentEntry.getState(), updateStmt );
            }
            // Update Database when pages fully written
            if( pageIndex == 0 && data != null ) {

              insertDataStmt.setInt( 1, currentEntry.DBid );
              insertDataStmt.setInt( 2, pageIndex );
              insertDataStmt.setBinaryStream( 3, new ByteArrayInputStream( data ), data.length );
              insertDataStmt.execute();
              if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[DBWriter] save page" + pageIndex + "  length" + data.length + "  id:"
                    + currentEntry.DBid );
              }
              // wait until the other writers have written their pages of this report
              for( int i = 0; i < writers.size(); i++ ) {
                DBWriter dbWriter = (DBWriter) writers.get( i );
                CacheEntry currentEntry = dbWriter.currentEntry;
                int pageIndex = dbWriter.pageIndex;
                // This polls the other writer's fields without locking and re-reads them every 10
                // ms. An interrupt ends this writer's run() entirely.
                while( dbWriter != this && currentEntry != null && currentEntry.getKey().equals( key ) && pageIndex != 0 ) {
                  // give the other writer time to store.
                  try {
                    Thread.sleep( 10 );
                  } catch( InterruptedException ign ) {
                    // stop the writer
                    return;
                  }
                  currentEntry = dbWriter.currentEntry;
                  pageIndex = dbWriter.pageIndex;
                }
              }
              // This currentEntry is the field, because the loop-local copy went out of scope with
              // the for loop.
              updateReport( currentEntry.getState(), updateStmt );

              currentEntry.isFinishWrittenToStore = true;
              if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[DBWriter] Finish written to store  id:" + currentEntry.DBid );
              }
            }
            // End Writer-Run
            state = -2;
            currentEntry = null;
            entry = null;
          } finally {
            synchronized( DBCache.DELETE_SEMAPHORE ) {
              DBCache.activeWriterCount--;
              DBCache.DELETE_SEMAPHORE.notifyAll();
            }
          }
        }
      } catch( Throwable e ) {
        try {
          BaseUtils.printStackTrace( e );
        } catch( Throwable ind ) {
          // ignored
        }
        try {
          insertStmt.close();
        } catch( Throwable ind ) {
          // ignored
        }
        try {
          updateStmt.close();
        } catch( Throwable ind ) {
          // ignored
        }
        try {
          insertDataStmt.close();
        } catch( Throwable ind ) {
          // ignored
        }
        try {
          updateDataStmt.close();
        } catch( Throwable ind ) {
          // ignored
        }
        try {
          con.close();
        } catch( Throwable ind ) {
          // ignored
        }
        con = null;
        insertStmt = null;
        // The flag is set even after a failure, so nobody waits on this entry forever. If
        // currentEntry is null, the exception is swallowed.
        try {
          currentEntry.isFinishWrittenToStore = true;
        } catch( Throwable ind ) {
          // ignored
        }
      }
    }
  }

  void saveReportAndGetNextID( CacheEntry ce, PreparedStatement insertStmt ) throws ReportException, SQLException {
    // Serialized across all writers, so two entries never receive the same ID and the LAST_ID
    // block is claimed only once.
    synchronized( ID_MONITOR ) {
      // always check the database first
      DBCache.TableCacheInformation info = cache.getInformationFromTableCache( ce.getKey() );
      if( info != null ) {
        ce.DBid = info.id;
      } else {
        // A new block is claimed whenever nextID is a multiple of 100, including at startup.
        // LAST_ID is rounded up to the next multiple of 100, e.g. 237 becomes 300, and 400 is
        // stored for the following block.
        if( nextID % 100 == 0 ) {
          Connection con1 = cache.getConnection();
          nextID = cache.getIntProperty( con1, "LAST_ID" );
          nextID = (nextID + 99) / 100 * 100;// round up
          cache.setIntProperty( con1, "LAST_ID", nextID + 100 );
        }
        ce.DBid = nextID++;
        saveReport( insertStmt, ce.getKey(), ce.DBid );
      }
    }
  }

  private void saveReport( PreparedStatement insertStmt, ReportCacheKey key, int iD ) throws SQLException {
    insertStmt.setInt( 1, key.hashCode() );
    insertStmt.setBytes( 2, convertStringToUTF16( key.getReport() ) );
    insertStmt.setInt( 3, currentEntry.getState() );
    insertStmt.setInt( 4, 0 );
    insertStmt.setInt( 5, (int)key.getVGen() );
    if( key.getFormat().length() > 255 ) {
      if( BaseUtils.isWarning() ) {
        BaseUtils.warning( "[DBCache]" + " " + "the export format contains more than 255 letters" );
      }
    }
    byte[] formatArray = convertStringToUTF16( key.getFormat() );
    // A null or empty format is stored as the one-byte array withoutFormat, so the column is never
    // empty.
    if( formatArray == null || formatArray.length == 0 ) {
      formatArray = withoutFormat;
    }
    insertStmt.setBytes( 6, formatArray );
    insertStmt.setInt( 7, 0 ); // SCHEDULE
    insertStmt.setBytes( 8, convertStringToUTF16( key.getParameter() ) );
    insertStmt.setTimestamp( 9, new Timestamp( System.currentTimeMillis() ) );
    insertStmt.setInt( 10, iD );
    // ISLOCKED is stored as 1 or 0.
    if( currentEntry.locked ) {
      insertStmt.setInt( 11, 1 );
    } else {
      insertStmt.setInt( 11, 0 );
    }
    int rows = insertStmt.executeUpdate();
    if( rows != 1 && BaseUtils.isError() ) {
      BaseUtils.error( "[DBWriter] saveReport write " + rows + " rows." );
    }
  }

  private void updateReport( int state, PreparedStatement updateStmt ) throws SQLException {
    // update date
    updateStmt.setTimestamp( 1, new Timestamp( System.currentTimeMillis() ) );
    //Update state
    updateStmt.setInt( 2, state );
    // update page count
    updateStmt.setInt( 3, currentEntry.pagesSize );
    updateStmt.setInt( 4, 0 ); // SCHEDULE
    updateStmt.setInt( 5, currentEntry.DBid );
    int rows = updateStmt.executeUpdate();
    if( rows != 1 && BaseUtils.isError() ) {
      BaseUtils.error( "[DBWriter] updateReport write " + rows + " rows." );
    }
  }

  /**
   * Diese Method ließt die Daten für ein Report aus der Datenbank
   *
   * @param key der Cache Key
   * @param page Seite
   * @return Pagedata
   */
  @Override
  public byte[] getPage( ReportCacheKey key, int page ) {
    ResultSet dataResult = null;
    // Data still buffered or currently held by a writer is returned first, because it may not be
    // in the database yet.
    synchronized( BUFFER ) {
      // is searched page in memory or in current un-finished document
      byte[] data = BUFFER.searchPageData( key, page );
      if( data != null ) {
        return data;
      }
      // search in page writers
      for( int x = 0; x < writers.size(); x++ ) {
        WriterBuffer.BufferEntry bufferEntry = writers.get( x ).getEntry();
        if( bufferEntry != null
            && bufferEntry.getIndex() == page
            && bufferEntry.getCacheEntry().getKey().equals( key ) ) {
          return bufferEntry.getData();
        }
      }
    }
    try {

      // get the data from the Database
      try {
        // Create connection?
        if( con == null || getPageData == null ) {
          con = cache.createConnection();
          getPageData = con.prepareStatement( "select DATA from CCDATA where ID = ? and PAGE = ?" );
          // set a query timeout to prevent too long wait times, if the server is
          // not responding
          try {
            getPageData.setQueryTimeout( 5000 );
          } catch( SQLException thr ) {
            // does not matter, if the driver does not support this
          }
        }
        CacheEntry ce = cache.getCacheEntry( key );
        // DBid -1 means the entry has no database row yet, so there is nothing to read.
        if( ce == null || ce.DBid == -1 ) {
          return null;
        }
        // only one query at a time on the shared statement
        PreparedStatement pageStmt = getPageData;
        // getPageData is shared with run(), so this lock keeps the parameters and the query of one
        // call together.
        synchronized( pageStmt ) {
          pageStmt.setInt( 1, ce.DBid );
          pageStmt.setInt( 2, page );
          dataResult = pageStmt.executeQuery();
          // Es ist ein Cacheeintrag vorhanden
          if( dataResult.next() ) {
            InputStream stream = dataResult.getBinaryStream( 1 );
            try {
              return IOFunctions.readBytes( stream );
            } finally {
              stream.close();
            }
          }
        }
      } catch( Exception thr ) {
        BaseUtils.printStackTrace( thr );
      }
    } finally {
      try {
        // If no query ran, dataResult is null and the resulting exception is swallowed.
        dataResult.close();
      } catch( Throwable th ) {
        // ignore
      }
    }
    return null;
  }

  @Override
  CacheEntry restoreCacheEntry( ReportCacheKey key ) throws ReportException {
    if( BaseUtils.isDebug() ) {
      BaseUtils.debug( "[DBWriter] CacheEntry from store" );
    }

    CacheEntry bufferEntry = getCacheEntryFromBuffer( key );
    if( bufferEntry != null ) {
      return bufferEntry;
    }

    DBCache.TableCacheInformation info = cache.getInformationFromTableCache( key );
    if( info == null ) {
      return null;
    }

    CacheEntry ce = new CacheEntry( key );
    ce.DBid = info.id;
    ce.setState( info.finished );
    ce.isFinishWrittenToStore = true;
    // The lock restored from the database counts only if it was written after the current cache
    // started.
    ce.locked = info.locked && cache.getCacheStartTime() < info.time;
    if( BaseUtils.isDebug() ) {
      BaseUtils.debug( "[DBWriter]restoreCacheEntry id:" + info.id + "  savesPages:" + info.pageCnt );
    }
    ce.pagesSize = info.totalPageSize;
    ce.renderedPages = info.pageCnt;
    ce.renderedFonts = info.fontCnt;

    ce.setEngine( null );
    ce.setLastAccessTime( info.time );
    // The restored pages are created not in memory, in weak lists, and are loaded from the
    // database when needed.
    ce.setPageData( new CachePagesList( ce, false ) );

    return ce;
  }

  /**
   * Writer beenden
   */
  @Override
  protected void finalize() {
    if( con != null ) {
      try {
        con.close();
      } catch( SQLException ign ) {
        // ignore
      }
    }
  }

  @Override
  WriterBuffer.BufferEntry getEntry() {
    return entry;
  }

  /**
   * There is only a guarantee as long as the Key is referenced elsewhere.
   * 
   * @param key the cache key
   * @return the synchronization object for the key
   */
  private static Object getSyncKey( ReportCacheKey key ) {
    synchronized( SYNC_KEYS ) {
      Object syncKey = SYNC_KEYS.get( key );
      if( syncKey != null ) {
        return syncKey;
      }
      syncKey = new Object();
      SYNC_KEYS.put( key, syncKey );
      return syncKey;
    }
  }

}
