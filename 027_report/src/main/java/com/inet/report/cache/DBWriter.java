package com.inet.report.cache;

import com.inet.report.Log;
import com.inet.report.ReportException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Worker thread that writes rendered pages and their metadata to the database cache. It handles one page at a time.
 */
final class DBWriter extends CacheWriter implements Runnable {

  //Connection to database file used in this Thread
  Connection connection = null;

  //The DatabaseCache-instance which is using this Writer
  final DatabaseCache database;

  //page index that is currently handled by this Thread
  int currentPage = -2;

  byte[] pageData;
  CacheEntry entry;
  private PreparedStatement pageReadStatement = null;

  private PreparedStatement updateZeitStatement = null;
  /**
   * Creates a new object and assigns the name
   */
  DBWriter( DatabaseCache database ) {
    this.database = database;
    setName( "DBWriter" );//$NON-NLS-1$
  }

  /**
   * Run Method of this Thread. The Thread wait until a new rendered Page comes in. After this the Method save the Page on the data base and write down all metadata of the page.
   */
  @ Override
  public final void run() {
    // wait for initialisation of the database object before accessing it
    while( database == null ) {
      try {
        Thread.sleep( 1 );
      } catch( InterruptedException e ) {
        // ignore
      }
    }

    PreparedStatement insertCacheRowStatement = null;
    PreparedStatement updateCacheStatusStatement = null;
    PreparedStatement insertCacheDataStatement = null;
    PreparedStatement updateCacheDataStatement = null;
    PreparedStatement selectCacheDataStatement = null;
    ReportCacheKey ck = null;
    while( true ) {
      try {
        if( connection == null || insertCacheRowStatement == null ) {
          if( connection == null ) {
            connection = database.createConnection();
          }
          if( connection == null ) {
            if( Log.isErrorEnabled() )
              Log.error( "failed created Connection in DBWriter " ); //$NON-NLS-1$
            // wait before the next try
            try {
              Thread.sleep( 1000 );
            } catch( InterruptedException e ) {
              return;
            }
            continue;
          }
          insertCacheRowStatement = connection
                  .prepareStatement( "Insert into CCCACHE (HASHCODE,REPORT,ISFINISH,DATASIZE,VGEN,FORMAT," + "SCHEDULE,PARAMETER,ZEIT,ID,ISLOCKED) values (?,?,?,?,?,?,?,?,?,?,?)" ); //$NON-NLS-1$
          // Parameter order is ZEIT, ISFINISH, DATASIZE, SCHEDULE, ID; updateEntryState binds by
          // these positions, so a column change here must be mirrored there.
          updateCacheStatusStatement = connection.prepareStatement( "update CCCACHE set ZEIT = ? , ISFINISH = ?, DATASIZE = ?, SCHEDULE=? where ID = ?" ); //$NON-NLS-1$
          // Kept in a field, not a local, because updateEntry uses it from outside the run loop.
          updateZeitStatement = connection.prepareStatement( "update CCCACHE set ZEIT = ?, SCHEDULE = ? where ID = ?" ); //$NON-NLS-1$
          insertCacheDataStatement = connection.prepareStatement( "Insert into CCDATA (ID,PAGE,DATA) values (?,?,?)" ); //$NON-NLS-1$
          updateCacheDataStatement = connection.prepareStatement( "UPDATE CCDATA SET DATA = ? WHERE ID = ? AND PAGE = ? " ); //$NON-NLS-1$
          // Also created lazily by readData when this thread has not opened a connection yet; both
          // paths assign the same query.
          pageReadStatement = connection.prepareStatement( "select DATA from CCDATA where ID = ? and PAGE = ?" ); //$NON-NLS-1$
          selectCacheDataStatement = connection.prepareStatement( "SELECT ID FROM CCDATA WHERE ID=? AND PAGE=?" );
          try {
            // The timeout is in seconds, so 5 * 1000 allows up to 5000 seconds per statement.
            insertCacheRowStatement.setQueryTimeout( 5 * 1000 );
          } catch( SQLException e1 ) {
            // ignore if thrown -> feature not supported
          }
          try {
            updateCacheStatusStatement.setQueryTimeout( 5 * 1000 );
          } catch( SQLException e1 ) {
            // ignore if thrown -> feature not supported
          }
          try {
            insertCacheDataStatement.setQueryTimeout( 5 * 1000 );
          } catch( SQLException e1 ) {
            // ignore if thrown -> feature not supported
          }
          try {
            updateCacheDataStatement.setQueryTimeout( 5 * 1000 );
          } catch( SQLException e1 ) {
            // ignore if thrown -> feature not supported
          }
          try {
            selectCacheDataStatement.setQueryTimeout( 5 * 1000 );
          } catch( SQLException e1 ) {
            // ignore if thrown -> feature not supported
          }
        }
        // Each statement commits on its own; only the fallback path switches commit mode.
        connection.setAutoCommit( true );
        boolean lastPage;
        int finishedState;
        // outer loop for swapping in a new buffer
        while( true ) { // this loop exits only if the thread gets interrupted
          // All buffer slots and pendingCount are guarded by the buffers monitor; readData scans
          // them under the same lock, so a page is always visible either in a slot or in this
          // writer's fields.
          synchronized( buffers ) {
            // inner loop to check if data is available in a buffer
            while( true ) { // this loop exits only if there is data in a buffer
              if( isInterrupted() ) {
                if( Log.isDebugEnabled() ) {
                  Log.debug( "[DBWriter] Writer Thread ends." ); //$NON-NLS-1$
                }
                return;
              }
              // pendingCount is the ring position of the oldest pending slot; a null slot means
              // nothing is queued there yet.
              entry = buffers[pendingCount];
              if( entry != null ) {
                ck = entry.getKey();
              }
              if( entry != null ) {
                // Got data for the buffer, exit first loop
                currentPage = bufferPages[pendingCount];
                pageData = bufferData[pendingCount];
                finishedState = bufferFlags[pendingCount];
                // clear the DBWriter-buffer
                buffers[pendingCount] = null;
                bufferData[pendingCount] = null;
                bufferPages[pendingCount] = -2;
                // next buffer is accessible
                // we update the variable pendingCount when we get data
                if( ++pendingCount >= buffers.length ) {
                  pendingCount = 0;
                }
                // Wakes producers waiting for a free slot and other writers waiting for data.
                buffers.notifyAll();
                break;
              }
              // wait for new data on the buffer
              try {
                buffers.wait();
              } catch( InterruptedException e2 ) {
                return;
              }
            }
          }
          // Special Handling for the last Page which signals an Exceptionhandling
          if( currentPage == -1 ) {
            if( Log.isDebugEnabled() ) {
              Log.debug( "[DBWriter] index -1 start" );
            }
            if( pageData == null ) {
              throw new NullPointerException( "Exceptionhandling in DBWriter got no Exception-information\n" );
            }
            if( pageData.length == 0 ) {
              throw new Exception( "Exceptionhandling in DBWriter got no Exception-information\n" );
            }
            // An id of 0 means no rows were allocated for this report, so there is nothing to
            // delete.
            if( entry.id != 0 )
            {
              database.deleteReport( entry, true );
            }
            if( Log.isDebugEnabled() ) {
              Log.debug( "[DBWriter] index -1 end" );
            }
            continue;
          }
          // -2 is the empty marker used when clearing a slot; such an entry writes nothing.
          lastPage = (currentPage == -2);
          if( lastPage ) {
            continue;
          }
          try {
            // activeDeletes counts writes in progress; the finally block decrements it and
            // notifies waiters, so every increment is paired even when the write throws.
            synchronized( DatabaseCache.deleteLock ) {
              DatabaseCache.activeDeletes++;
            }
            // Page 0 with no data is the request to create the CCCACHE row; page 0 with data is
            // the final signal handled further down.
            if( currentPage == 0 && pageData == null ) {
              try {
                insertEntry( insertCacheRowStatement, ck, entry.id );
              } catch( SQLException sqlEx ) {
                Log.printStackTrace( sqlEx );
                // The retry runs while holding buffers, which blocks producers and other writers
                // until it completes; a second failure propagates.
                synchronized( buffers ) {
                  insertEntry( insertCacheRowStatement, ck, entry.id );
                }
              }
            }
            // Pages are upserted: an existing (ID, PAGE) row is overwritten, otherwise a new one
            // is inserted.
            if( currentPage > 0 ) {
              selectCacheDataStatement.setInt( 1, entry.id );
              selectCacheDataStatement.setInt( 2, currentPage );
              ResultSet rs;
              if( ( rs = selectCacheDataStatement.executeQuery() ).next() ) {
                updateCacheDataStatement.setBinaryStream( 1, new ByteArrayInputStream( pageData ), pageData.length );
                updateCacheDataStatement.setInt( 2, entry.id );
                updateCacheDataStatement.setInt( 3, currentPage );
                try {
                  updateCacheDataStatement.executeUpdate();
                } catch( SQLException sqlEx )
                {
                  // fall back to delete and insert the page on a separate connection
                  Connection c = database.createConnection();
                  try {
                  // c runs in manual commit so that delete and insert form one transaction.
                  c.setAutoCommit( false );
                  Statement stm;
                  (stm = c.createStatement()).execute( "DELETE FROM CCDATA WHERE ID=" + entry.id + " AND PAGE=" + currentPage );
                  PreparedStatement ps;
                  (ps = c.prepareStatement( "Insert into CCDATA (ID,PAGE,DATA) values (?,?,?)" )).setInt( 1, entry.id ); //$NON-NLS-1$
                  ps.setInt( 2, currentPage );
                  ps.setBinaryStream( 3, new ByteArrayInputStream( pageData ), pageData.length );
                  ps.execute();
                  // Delete and insert on c are committed together; c is closed in any case.
                  c.commit();
                  stm.close();
                  ps.close();
                  } finally {
                    c.close();
                  }
                }
                if( Log.isDebugEnabled() ) {
                  Log.debug( "[DBWriter] save again page" + currentPage + "  length" + pageData.length + "  id" + entry.id );
                }
              } else {
                insertCacheDataStatement.setInt( 1, entry.id );
                insertCacheDataStatement.setInt( 2, currentPage );
                insertCacheDataStatement.setBinaryStream( 3, new ByteArrayInputStream( pageData ), pageData.length );
                insertCacheDataStatement.execute();
                if( Log.isDebugEnabled() ) {
                  Log.debug( "[DBWriter] save page" + currentPage + "  length" + pageData.length + "  id" + entry.id );
                }
              }
              rs.close();
              // finishedState comes from the same buffer slot as the page, so the row state always
              // matches the last page written.
              updateEntryState( finishedState, updateCacheStatusStatement );
              CacheEntry ce = Cache.getEntry( ck );
              // Counters only move forward, so pages written out of order by parallel writers
              // never lower them.
              if( ce.renderedPages < currentPage ) {
                ce.renderedPages = currentPage;
                if( Log.isDebugEnabled() ) {
                  Log.debug( "[DBWriter] renderedPages->" + currentPage ); //$NON-NLS-1$
                }
              }
              if( ce.savedPages < currentPage ) {
                ce.savedPages = currentPage;
              }
              if( entry.savedPages < currentPage ) {
                entry.savedPages = currentPage;
              }
            }
            // Page 0 with data arrives last and marks the report complete.
            if( currentPage == 0 ) {
              if( pageData != null ) {
                insertCacheDataStatement.setInt( 1, entry.id );
                insertCacheDataStatement.setInt( 2, currentPage );
                insertCacheDataStatement.setBinaryStream( 3, new ByteArrayInputStream( pageData ), pageData.length );
                insertCacheDataStatement.execute();
                if( Log.isDebugEnabled() ) {
                  Log.debug( "[DBWriter] save page" + currentPage + "  length" + pageData.length + "  id" + entry.id );
                }
                // wait for every other writer that still handles the same report
                int i = 0;
                while( i < writers.size() ) {
                  DBWriter iterator = (DBWriter)writers.get( i );
                  while( true ) {
                    if( iterator == this || iterator.entry == null || !iterator.entry.getKey().equals( ck ) ) {
                      i++;
                      break;
                    }
                    try {
                      Thread.sleep( 10 );
                    } catch( InterruptedException e ) {
                      return;
                    }
                  }
                }
                // State 2 is the finished state; the cached entry is updated only if it is not
                // already finished, to avoid overwriting its counters twice.
                updateEntryState( 2, updateCacheStatusStatement );
                CacheEntry ce = Cache.getEntry( ck );
                if( ce.getFinishedState() != 2 ) {
                  if( Log.isDebugEnabled() ) {
                    Log.debug( "[DBWriter ]set Entry sp:" + entry.savedPages + "  ps:" + entry.dataSize );
                  }
                  ce.setFinishedState( 2 );
                  ce.savedPages = entry.savedPages;
                  ce.renderedPages = entry.renderedPages;
                  ce.dataSize = entry.dataSize;
                }
                if( Log.isDebugEnabled() ) {
                  Log.debug( "[DBWriter]CE von CBAL sp:" + entry.savedPages + " rp:" + entry.renderedPages );
                }
                if( Log.isDebugEnabled() ) {
                  Log.debug( "[DBWriter]CE von HMap sp:" + ce.savedPages + " rp:" + ce.renderedPages );
                }
              }
            }

            // Reset the attributes of this Thread to start the next report
            currentPage = -2;
            entry = null;
          } finally {
            synchronized( DatabaseCache.deleteLock ) {
              DatabaseCache.activeDeletes--;
              DatabaseCache.deleteLock.notifyAll();
            }
          }
        }
      }// outer endless-loop
      catch( Throwable e2 ) {
        Log.printStackTrace( e2 );
        //reset the statements and the connection; they are created again in the next loop pass
        try {
          insertCacheRowStatement.close();
        } catch( Exception e ) {
          // ignore
        }
        try {
          updateCacheStatusStatement.close();
        } catch( Exception e ) {
          // ignore
        }
        try {
          insertCacheDataStatement.close();
        } catch( Exception e ) {
          // ignore
        }
        try {
          updateCacheDataStatement.close();
        } catch( Exception e ) {
          // ignore
        }
        try {
          updateZeitStatement.close();
        } catch( Exception e ) {
          // ignore
        }
        try {
          connection.close();
        } catch( Exception e ) {
          // ignore
        }
        connection = null;
        insertCacheRowStatement = null;
        //retry the loop
      }//end catch
    }//end while
  }//end run

  /**
   * Updates the timestamp and the schedule of the given entry in the database.
   */
  final void updateEntry( final CacheEntry ce ) throws SQLException {
    // Keeps the schedule of the entry being written in sync, so a later updateEntryState does not
    // write back the old value.
    if( entry != null && entry.getKey().equals( ce.getKey() ) ) {
      entry.schedule = ce.schedule;
    }
    updateZeitStatement.setTimestamp( 1, new java.sql.Timestamp( System.currentTimeMillis() ) );
    // Parameters are bound by position: 1 ZEIT, 2 SCHEDULE, 3 ID.
    updateZeitStatement.setInt( 3, ce.id );
    updateZeitStatement.setInt( 2, ce.schedule );
    updateZeitStatement.executeUpdate();
  }

  /**
   * Insert a new Entry into the database based on the input ReportCacheKey and entry id.
   */
  private void insertEntry( PreparedStatement updateCacheStatusStatement, ReportCacheKey key, int id ) throws SQLException {
    // The first parameter is named for the status statement but receives the insert statement;
    // positions follow the CCCACHE insert column list.
    updateCacheStatusStatement.setInt( 1, key.hashCode() );
    updateCacheStatusStatement.setBytes( 2, toBytes( key.reportName ) );
    updateCacheStatusStatement.setInt( 3, entry.getFinishedState() );
    // DATASIZE starts at 0; updateEntryState writes the real size later.
    updateCacheStatusStatement.setInt( 4, 0 );
    updateCacheStatusStatement.setInt( 5, (int)key.vgen );
    // Only logs; the format is still written at full length.
    if( key.format.length() > 255 && Log.isWarningEnabled() ) {
      Log.warning( "[DBCache] the export format contains more than 255 letters" );
    }
    byte[] bs;
    // A null or empty format is stored as defaultFormat so the column always holds at least one
    // byte.
    if( ( bs = toBytes( key.format ) ) == null || bs.length == 0 ) {
      bs = defaultFormat;
    }
    updateCacheStatusStatement.setBytes( 6, bs );
    updateCacheStatusStatement.setInt( 7, entry.schedule );
    updateCacheStatusStatement.setBytes( 8, toBytes( key.parameters ) );
    updateCacheStatusStatement.setTimestamp( 9, new java.sql.Timestamp( System.currentTimeMillis() ) );
    updateCacheStatusStatement.setInt( 10, id );
    if( entry.locked ) {
      updateCacheStatusStatement.setInt( 11, DatabaseCache.LOCKED );
    } else {
      updateCacheStatusStatement.setInt( 11, DatabaseCache.UNLOCKED );
    }
    updateCacheStatusStatement.executeUpdate();
  }

  /**
   * updates the state of an entry in tabel CCCACHE
   */
  private void updateEntryState( final int state, PreparedStatement updateCacheStatusStatement ) throws SQLException {
    updateCacheStatusStatement.setTimestamp( 1, new java.sql.Timestamp( System.currentTimeMillis() ) );
    updateCacheStatusStatement.setInt( 2, state );
    updateCacheStatusStatement.setInt( 3, entry.dataSize );
    updateCacheStatusStatement.setInt( 4, entry.schedule );
    updateCacheStatusStatement.setInt( 5, entry.id );

    updateCacheStatusStatement.executeUpdate();
  }

  /* (non-Javadoc)
   * @see com.inet.report.cache.CacheWriter#readData(ReportCacheKey, int ) 
   */
  public final byte[] readData( ReportCacheKey key, int page ) {
    ResultSet rs = null;

    synchronized( buffers ) {
      // Walks the ring backwards from pendingCount to find the newest matching buffered page. When
      // pos drops below 0 it wraps to the last slot, so every slot is checked.
      int pos = pendingCount;
      for( int i = 0; i < bufferPages.length; i++ ) {
        if( pos < 0 ) {
          pos = bufferPages.length - 1;
        }
        if( bufferPages[pos] == page && buffers[pos] != null && buffers[pos].getKey().equals( key ) ) {
          return bufferData[pos];
        }
        pos--;
      }
      // A page that has left the buffer but is still being written is served from the writer's own
      // field.
      for( int i = 0; i < writers.size(); i++ ) {
        DBWriter iterator = (DBWriter)( writers.elementAt( i ) );
        if( iterator.currentPage == page && iterator.entry != null && iterator.entry.getKey().equals( key ) ) {
          return iterator.pageData;
        }
      }
    }
    try {
      // Lazily opens a connection when this is called before run has created one.
      if( connection == null || pageReadStatement == null ) {
        connection = database.createConnection();
        pageReadStatement = connection.prepareStatement( "select DATA from CCDATA where ID = ? and PAGE = ?" ); //$NON-NLS-1$
        try {
          pageReadStatement.setQueryTimeout( 5 * 1000 );
        } catch( SQLException e1 ) {
          // ignore if thrown -> feature not supported
        }
      }

      CacheEntry ce = Cache.getEntry( key );
      // An id of -1 means no database rows exist for the entry.
      if( ce != null && ce.id != -1 ) {
        // The statement is shared between threads; the lock keeps the bind and execute steps of
        // one read together.
        synchronized( pageReadStatement ) {
          pageReadStatement.setInt( 1, ce.id );
          pageReadStatement.setInt( 2, page );
          rs = pageReadStatement.executeQuery();
          if( rs.next() ) {
            InputStream in = rs.getBinaryStream( 1 );
            int len;
            try {
              // The buffer is at least 255 bytes; available() is only a size hint, and the loop
              // reads until end of stream.
              len = Math.max( 255, in.available() );
            } catch( Throwable e ) // if in is null.available() -> null pointer
             {
              len = 255;
            }
            byte[] data = new byte[len];
            int pos = 0;
            final ByteArrayOutputStream out = new ByteArrayOutputStream( len );
            while( ( pos = in.read( data, 0, data.length ) ) != -1 ) {
              out.write( data, 0, pos );
            }
            return out.toByteArray();
          }
        }
      }
    } catch( Exception e1 ) {
      Log.printStackTrace( e1 );
    } finally {
      try {
        rs.close();
      } catch( Throwable e ) {
        // ignored
      }
    }
    // Null when the page is neither buffered, being written, nor stored, or when reading fails.
    return null;
  }

  /* (non-Javadoc)
   * @see com.inet.report.cache.CacheWriter#getPageNumber(com.inet.report.cache.ReportCacheKey )
   */
  final int getPageNumber( ReportCacheKey key ) {
    return database.allocateId();
  }

  /* (non-Javadoc)
   * @see com.inet.report.cache.CacheWriter#loadEntry(com.inet.report.cache.ReportCacheKey, boolean)
   */
  final CacheEntry loadEntry( ReportCacheKey key, boolean orderBy ) throws ReportException {
    if( Log.isDebugEnabled() ) {
      Log.debug( "[DBWriter] CacheEntry from store" ); //$NON-NLS-1$
    }
    // An entry already held in memory takes precedence over the database.
    CacheEntry ret = findEntry( key );
    if( ret != null ) {
      return ret;
    }
    DatabaseCache.TableCacheInformation tci = database.getCacheInformation( key );
    //if report is not in cache and this method is running orderBy and there request is not made for the not in process version, ask if there is an allready scheduled version             
    if( orderBy && tci == null && !key.isRequestScheduleInProcessReport() ) {
      ReportCacheKey newCK = key.create( true );
      tci = database.getCacheInformation( newCK );
    }
    if( tci != null ) {
      ret = new CacheEntry( key );
      ret.id = tci.id;
      ret.setFinishedState( tci.finishedState );
      ret.locked = tci.locked;
      if( Log.isDebugEnabled() ) {
        Log.debug( "[DBWriter]getCacheEntry savesPages:" + tci.savedPageCount );
      }
      ret.dataSize = tci.dataSize;
      ret.savedPages = tci.savedPageCount;
      // Only pages already saved count as rendered for an entry loaded from the database.
      ret.renderedPages = ret.savedPages;
      ret.schedule = tci.schedule;
      ret.setEngine( null );
      ret.setTimestamp( tci.timestamp );
      // Schedule value 2 marks a scheduled entry, which needs its own schedule key.
      if( ret.schedule == 2 ) { // set schedule key for a schedule entry
        ret.setScheduleKey( key.create( true ) );
      }

      PageList pages = new PageList( ret );
      // read new empty page to fill the saved page count
      for( int i = 0; i <= tci.savedPageCount; i++ ) {
        pages.addPage( Cache.EMPTY_BYTES );
      }
      ret.setPageList( pages );
    }
    return ret;
  }

  /**
   * Closes the database connection of this writer. This function does not clear any REPORT entry.
   * @see java.lang.Object#finalize()
   */
  protected final void finalize() {
    if( this.connection != null ) {
      try {
        this.connection.close();
      } catch( SQLException e ) {
        // ignored
      }
    }
  }

  final CacheEntry getWriterBuffer() {
    return entry;
  }

  final int getPage() {
    return currentPage;
  }

  static final byte[] defaultFormat = new byte[]{1};

}
