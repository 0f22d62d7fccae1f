/*
 * Runs as a background writer that drains entries from the inherited buffer into two JDBC tables:
 * CCCACHE holds one row per report (hash, key fields, finish flag, page count, schedule status,
 * lock flag) and CCDATA holds one row per page. run prepares its statements for each connection,
 * then loops over buffer entries: error entries delete the cache entry, page entries insert or
 * update page data and the report row, and page 0 writes the finish marker once no other writer is
 * still handling the same key. Any Throwable drops the connection, and the next pass reconnects.
 * getPage reads a page from the buffer first, then from any writer's in-flight entry, then from
 * the database. lookupEntry rebuilds a CacheEntry from stored table information.
 */
package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

class CacheWriter extends CacheWriter2 implements Runnable {

   /**
    * Shared by run and getPage; getPage opens it itself if run has not done so yet.
    */
   Connection          connection        = null;

   private PreparedStatement scheduleStatement = null;

   /**
    * Written to the FORMAT column when the key's format converts to null or to no bytes.
    */
   static final byte[] defaultFormat = new byte[]{1};

   final DatabaseCache cache;

   /**
    * The buffer entry being written, exposed through getBufferEntry so that getPage and other
    * writers can see data that is not yet in the database.
    */
   private WriterBuffer.BufferEntry currentEntry;

   /**
    * Status of the entry being processed: -1 marks an error entry and -2 an entry without data,
    * which is also the idle value.
    */
   private int                status = -2;

   private byte[]             data;

   /**
    * Read by other writers in their finish loop, which waits until this becomes null or holds a
    * different key.
    */
   private CacheEntry         currentCacheEntry;
   
   /**
    * Page of the current entry: positive pages count forward, negative pages count backward, and 0
    * is the finish marker.
    */
   private int page;

   CacheWriter( DatabaseCache cache ) {
      this.cache = cache;
      setName( "DBWriter" );
   }

   private PreparedStatement readStatement = null;

   @Override
   public void run() {
      while( cache == null ) {
         try {
            Thread.sleep( 1 );
         } catch( InterruptedException e ) {
            //ignore
         }
      }

      PreparedStatement updateCache = null;
      PreparedStatement updateData = null;
      PreparedStatement insertCache = null;
      PreparedStatement insertData = null;
      PreparedStatement selectCache = null;
      PreparedStatement selectData = null;
      Timestamp stamp = null;

      while( true ) {
         try {

            // Statements are prepared once per connection. The outer catch nulls the connection
            // and insertCache, so the next pass reconnects if needed and prepares them again.
            if( connection == null || insertCache == null ) {
               // A connection may still be open while insertCache is null, so it is reused and
               // only the statements are prepared again.
               if( connection == null ) {
                  connection = cache.getConnection();
               }
               if( connection == null ) {
                  if( BaseUtils.isWarnEnabled() ) {
                     BaseUtils.logError( "failed created Connection in DBWriter " );
                  }
                  // Retries once per second until the cache can supply a connection.
                  try {
                     Thread.sleep( 1000 );
                  } catch( InterruptedException e ) {
                     // An interrupt ends the thread.
                     return;
                  }
                  continue;
               }

               insertCache = connection.prepareStatement( "Insert into CCCACHE (HASHCODE,REPORT,ISFINISH,DATASIZE,VGEN,"
                                                          + "FORMAT,SCHEDULE,PARAMETER,ZEIT,ID,ISLOCKED) values (?,?,?,?,?,?,?,?,?,?,?)" );
               updateCache = connection.prepareStatement( "update CCCACHE set ZEIT = ? , ISFINISH = ?, DATASIZE = ?, SCHEDULE=? where ID = ?" );
               scheduleStatement = connection.prepareStatement( "update CCCACHE set ZEIT = ?, SCHEDULE = ? where ID = ?" );
               selectCache = connection.prepareStatement( "SELECT ID FROM CCCACHE WHERE ID = ?" );
               insertData = connection.prepareStatement( "Insert into CCDATA (ID,PAGE,DATA) values (?,?,?)" );
               updateData = connection.prepareStatement( "UPDATE CCDATA SET DATA = ? WHERE ID = ? AND PAGE = ? " );
               readStatement = connection.prepareStatement( "select DATA from CCDATA where ID = ? and PAGE = ?" );
               selectData = connection.prepareStatement( "SELECT ID FROM CCDATA WHERE ID=? AND PAGE=?" );

               // Timeouts are set where possible; a driver that rejects setQueryTimeout leaves
               // that statement without a timeout.
               try {
                  insertCache.setQueryTimeout( 5000 );
               } catch( SQLException e ) {
                  //ignore
               }
               try {
                  updateCache.setQueryTimeout( 5000 );
               } catch( SQLException e ) {
                  //ignore
               }
               try {
                  selectCache.setQueryTimeout( 5000 );
               } catch( SQLException e ) {
                  //ignore
               }
               try {
                  insertData.setQueryTimeout( 5000 );
               } catch( SQLException e ) {
                  //ignore
               }
               try {
                  updateData.setQueryTimeout( 5000 );
               } catch( SQLException e ) {
                  //ignore
               }
               try {
                  selectData.setQueryTimeout( 5000 );
               } catch( SQLException e ) {
                  //ignore
               }
            }

            // Each insert and update commits on its own; only the fallback on a failed page update
            // uses a separate connection with a manual transaction.
            connection.setAutoCommit( true );

            // Each pass takes one buffer entry; continue save moves on to the next entry without
            // touching the database.
            save:
               while( true ) {
                  // Cleared before the take so that, while this writer waits, getBufferEntry and
                  // the finish loop of other writers do not see the previous entry.
                  currentCacheEntry = null;
                  currentEntry = null;
                  currentEntry = buffer.take();
                  // A null from the buffer ends the thread.
                  if( currentEntry == null ) {
                     return;
                  }
                  data = currentEntry.getData();
                  status = currentEntry.getStatus();
                  currentCacheEntry = currentEntry.getCacheEntry();
                  page = currentEntry.getPage();
                  // The key is read before the status checks, so every entry, including error
                  // entries, must carry a CacheEntry.
                  ReportCacheKey reportCacheKey = currentCacheEntry.getKey();

                  // error entry
                  if( status == -1 ) {
                     // An error entry must carry exception bytes: null or empty data throws into
                     // the outer catch, which resets the connection. Otherwise the entry is
                     // deleted from the cache unless its id is 0.
                     if( BaseUtils.isDebugEnabled() ) {
                        BaseUtils.logDebug( "[DBWriter] error message start" );
                     }
                     if( data == null ) {
                        throw new NullPointerException( "Exceptionhandling in DBWriter got no Exception-information\n" );
                     }
                     if( data.length == 0 ) {
                        throw new Exception( "Exceptionhandling in DBWriter got no Exception-information\n" );
                     }
                     if( currentCacheEntry.reportId != 0 ) {
                        cache.deleteEntry( currentCacheEntry, true );
                     }
                     if( BaseUtils.isDebugEnabled() ) {
                        BaseUtils.logDebug( "[DBWriter] error message end" );
                     }
                     continue save;
                  }
                  // entry without data
                  if( status == -2 ) {
                     continue save;
                  }

                  try {
                     // The counter is changed under deleteLock and decremented again in the
                     // finally block, with notifyAll, so that threads waiting on the lock wake
                     // after each write ends, even a failed one.
                     synchronized( DatabaseCache.deleteLock ) {
                        DatabaseCache.pendingOperations++;
                     }

                     // The report row in CCCACHE is created when the first forward page (1) or the
                     // first backward page (-1) arrives, and only if no row with this id exists.
                     if( page == -1 || page == 1 ) {

                        selectCache.setInt( 1, currentCacheEntry.reportId );
                        ResultSet rs = selectCache.executeQuery();
                        if( !rs.next() ) {
                           try {
                              saveReport( insertCache, reportCacheKey, currentCacheEntry.reportId );
                           } catch( SQLException e ) {
                              BaseUtils.printStackTrace( e );
                              // A failed insert is logged and tried once more while holding the
                              // buffer lock; a second failure goes to the outer catch.
                              synchronized( buffer ) {
                                 saveReport( insertCache, reportCacheKey, currentCacheEntry.reportId );
                              }
                           }
                        }
                     }

                     // Negative pages take this path too; an existing row for the id and page is
                     // updated, otherwise a new row is inserted.
                     if( page != 0 ) {
                        // normal pages

                        ResultSet rs;
                        selectData.setInt( 1, currentCacheEntry.reportId );
                        selectData.setInt( 2, page );
                        rs = selectData.executeQuery();
                        if( rs.next() ) {
                           updateData.setBinaryStream( 1, new ByteArrayInputStream( data ), data.length );
                           updateData.setInt( 2, currentCacheEntry.reportId );
                           updateData.setInt( 3, page );
                           try {
                              int affectedRows = updateData.executeUpdate();
                              if( affectedRows != 1 ) {
                                 if( BaseUtils.isWarnEnabled() ) {
                                    BaseUtils.logError( "[DBWriter] update page write " + affectedRows + " rows." );
                                 }
                              }
                           } catch( SQLException e ) {
                              // if the update fails, delete the old data and insert a new row
                              Connection con = cache.getConnection();
                              try {
                                 con.setAutoCommit( false );
                                 Statement deleteDataStatement = con.createStatement();
                                 deleteDataStatement.execute( "DELETE FROM CCDATA WHERE ID=" + currentCacheEntry.reportId + " AND PAGE=" + page );
                                 PreparedStatement insertNewDataStatement = con.prepareStatement( "Insert into CCDATA (ID,PAGE,DATA) values (?,?,?)" );
                                 insertNewDataStatement.setInt( 1, currentCacheEntry.reportId );
                                 insertNewDataStatement.setInt( 2, page );
                                 insertNewDataStatement.setBinaryStream( 3, new ByteArrayInputStream( data ), data.length );
                                 insertNewDataStatement.execute();
                                 con.commit();
                                 deleteDataStatement.close();
                                 insertNewDataStatement.close();
                                 con.close();
                              } catch( SQLException e2 ) {
                                 try {
                                    con.rollback();
                                 } catch( SQLException e3 ) {
                                    //ignore
                                 }
                                 try {
                                    con.close();
                                 } catch( SQLException e3 ) {
                                    //ignore
                                 }
                                 throw e2;
                              }
                           }
                           if( BaseUtils.isDebugEnabled() ) {
                              BaseUtils.logDebug( "[DBWriter] save again page" + page + "  length" + data.length
                                                  + "  id:" + currentCacheEntry.reportId );
                           }
                        } else {
                           insertData.setInt( 1, currentCacheEntry.reportId );
                           insertData.setInt( 2, page );
                           insertData.setBinaryStream( 3, new ByteArrayInputStream( data ), data.length );
                           insertData.execute();
                           if( BaseUtils.isDebugEnabled() ) {
                              BaseUtils.logDebug( "[DBWriter] save page" + page + "  length" + data.length
                                                  + "  id:" + currentCacheEntry.reportId );
                           }
                        }
                        rs.close();
                        // Refreshes the report row after every page: ZEIT is set to now, ISFINISH
                        // to 0 and DATASIZE to pageCount.
                        updateReport( 0, updateCache );

                        // The page counters only grow, on both the cached entry and the one being
                        // written. Example: page -3 with backwardPages 1 sets both to 3, while
                        // page 2 with forwardPages 5 leaves them unchanged.
                        CacheEntry cacheEntry = cache.getEntry( reportCacheKey );
                        if( cacheEntry != null ) {
                           if( cacheEntry.forwardPages < page ) {
                              currentCacheEntry.forwardPages = cacheEntry.forwardPages = page;
                           }
                           if( cacheEntry.backwardPages < -page ) {
                              currentCacheEntry.backwardPages = cacheEntry.backwardPages = -page;
                           }
                        }

                     }

                     // The finish marker is stored as CCDATA row PAGE 0; a page 0 entry with null
                     // data writes nothing.
                     if( page == 0 && data != null ) {
                        insertData.setInt( 1, currentCacheEntry.reportId );
                        insertData.setInt( 2, page );
                        insertData.setBinaryStream( 3, new ByteArrayInputStream( data ), data.length );
                        insertData.execute();
                        if( BaseUtils.isDebugEnabled() ) {
                           BaseUtils.logDebug( "[DBWriter] save page" + page + "  length" + data.length
                                               + "  id:" + currentCacheEntry.reportId );
                        }
                        // Polls every 10 ms until each other writer has finished an entry with the
                        // same key, so the finish flag is written only after their pages. An
                        // interrupt ends the thread; the finally block still releases the pending
                        // counter.
                        for( int i = 0; i < writers.size(); i++ ) {
                           CacheWriter writer = (CacheWriter)writers.get( i );
                           CacheEntry cEntry = writer.currentCacheEntry;
                           while( writer != this && cEntry != null && cEntry.getKey().equals( reportCacheKey ) ) {
                              try {
                                 Thread.sleep( 10 );
                              } catch( InterruptedException e ) {
                                 return;
                              }
                              cEntry = writer.currentCacheEntry;
                           }
                        }
                        // ISFINISH 2 marks the report as complete in the table.
                        updateReport( 2, updateCache );
                        currentCacheEntry.finished = true;
                        if( BaseUtils.isDebugEnabled() ) {
                           BaseUtils.logDebug( "[DBWriter] Finish written to store  id:" + currentCacheEntry.reportId );
                        }
                        // Falls back to the written entry when the cache no longer holds one for
                        // the key. setStatus(2) also clears the engine, and the page counts are
                        // copied over.
                        CacheEntry cacheEntry = cache.getEntry( reportCacheKey );
                        if( cacheEntry == null ) {
                           cacheEntry = currentCacheEntry;
                        }
                        if( cacheEntry.getStatus() != 2 ) {
                           if( BaseUtils.isDebugEnabled() ) {
                              BaseUtils.logDebug( "[DBWriter ]set Entry rp:" + currentCacheEntry.forwardPages + "  ps:"
                                                  + currentCacheEntry.pageCount );
                           }
                           cacheEntry.setStatus( 2 );
                           cacheEntry.forwardPages = currentCacheEntry.forwardPages;
                           cacheEntry.backwardPages = currentCacheEntry.backwardPages;
                           cacheEntry.pageCount = currentCacheEntry.pageCount;
                        }
                     }

                     // Reset so that getBufferEntry and other writers no longer see this entry as
                     // in progress.
                     status = -2;
                     currentCacheEntry = null;
                     currentEntry = null;
                  } finally {
                     synchronized( DatabaseCache.deleteLock ) {
                        DatabaseCache.pendingOperations--;
                        DatabaseCache.deleteLock.notifyAll();
                     }
                  }
               }
         } catch( Throwable e ) {
            // Any failure, including exceptions thrown for error entries, is logged; the insert,
            // update and schedule statements and the connection are then closed, with each failure
            // ignored.
            try {
               BaseUtils.printStackTrace( e );
            } catch( Throwable t ) {
               //ignore
            }
            try {
               insertCache.close();
            } catch( Throwable t ) {
               //ignore
            }
            try {
               updateCache.close();
            } catch( Throwable t ) {
               //ignore
            }
            try {
               insertData.close();
            } catch( Throwable t ) {
               //ignore
            }
            try {
               updateData.close();
            } catch( Throwable t ) {
               //ignore
            }
            try {
               scheduleStatement.close();
            } catch( Throwable t ) {
               //ignore
            }
            try {
               connection.close();
            } catch( Throwable t ) {
               //ignore
            }
            // Nulling both makes the next pass of the outer loop reconnect and prepare all
            // statements again.
            connection = null;
            insertCache = null;
            try {
               // The entry is marked finished even though its write failed; the surrounding try
               // covers a failure before any entry was taken.
               currentCacheEntry.finished = true;
            } catch( Throwable t ) {
               //ignore
            }
            currentCacheEntry = null;
            currentEntry = null;
         }
      }

   }

   /**
    * Copies the schedule status into the entry being written when it has the same key, so later
    * report updates write the new value. It then sets ZEIT to now and SCHEDULE on the CCCACHE row
    * with this entry's id. Uses the statement that run prepares.
    */
   void updateSchedule( CacheEntry cacheEntry ) throws SQLException {
      if( currentCacheEntry != null && currentCacheEntry.getKey().equals( cacheEntry.getKey() ) ) {
         currentCacheEntry.status = cacheEntry.status;
      }
      long timeInMill = System.currentTimeMillis();
      scheduleStatement.setTimestamp( 1, new Timestamp( timeInMill ) );
      scheduleStatement.setInt( 2, cacheEntry.status );
      scheduleStatement.setInt( 3, cacheEntry.reportId );
      int affectedRows = scheduleStatement.executeUpdate();
      if( affectedRows != 1 ) {
         if( BaseUtils.isWarnEnabled() ) {
            BaseUtils.logError( "[DBWriter] updateSchedule write " + affectedRows + " rows." );
         }
      }
   }

   /**
    * Fills the CCCACHE insert: column 3 (ISFINISH) takes the entry's state from getStatus, while
    * column 7 (SCHEDULE) takes its separate status field. DATASIZE starts at 0 and the VGEN value
    * is cast to int. A format longer than 255 characters only logs a warning.
    */
   private void saveReport( PreparedStatement insert, ReportCacheKey cKey, int index ) throws SQLException {
      insert.setInt( 1, cKey.hashCode() );
      insert.setBytes( 2, stringToBytes( cKey.getReport() ) );
      insert.setInt( 3, currentCacheEntry.getStatus() );
      insert.setInt( 4, 0 );
      insert.setInt( 5, (int)cKey.getVGen() );
      if( cKey.getFormat().length() > 255 && BaseUtils.isStatusEnabled() ) {
         BaseUtils.logWarn( "[DBCache] the export format contains more than 255 letters" );
      }
      byte[] content = stringToBytes( cKey.getFormat() );
      if( content == null || content.length == 0 ) {
         content = defaultFormat;
      }
      insert.setBytes( 6, content );
      insert.setInt( 7, currentCacheEntry.status );
      insert.setBytes( 8, stringToBytes( cKey.getParameter() ) );
      long timeInMill = System.currentTimeMillis();
      insert.setTimestamp( 9, new Timestamp( timeInMill ) );
      insert.setInt( 10, index );
      // The lock flag is stored as the LOCKED or UNLOCKED constant of DatabaseCache.
      if( currentCacheEntry.locked ) {
         insert.setInt( 11, DatabaseCache.LOCKED );
      } else {
         insert.setInt( 11, DatabaseCache.UNLOCKED );
      }
      int affectedRows = insert.executeUpdate();
      if( affectedRows != 1 ) {
         if( BaseUtils.isWarnEnabled() ) {
            BaseUtils.logError( "[DBWriter] saveReport write " + affectedRows + " rows." );
         }
      }
   }

   /**
    * Used with status 0 after each page and with 2 after the finish marker; DATASIZE takes the
    * entry's pageCount and SCHEDULE its status field.
    */
   private void updateReport( int status, PreparedStatement update ) throws SQLException {
      update.setTimestamp( 1, new Timestamp( System.currentTimeMillis() ) );
      update.setInt( 2, status );
      update.setInt( 3, currentCacheEntry.pageCount );
      update.setInt( 4, currentCacheEntry.status );
      update.setInt( 5, currentCacheEntry.reportId );
      int affectedRows = update.executeUpdate();
      if( affectedRows != 1 ) {
         if( BaseUtils.isWarnEnabled() ) {
            BaseUtils.logError( "[DBWriter] updateReport write " + affectedRows + " rows." );
         }
      }
   }

   @Override
   public byte[] getPage( ReportCacheKey reportKey, int pageNo ) {
      ResultSet rs = null;
      // Both in-memory checks run under the buffer lock, so data still queued or held by a writer
      // is returned before the database is read.
      synchronized( buffer ) {
         byte[] ret = buffer.findPageData( reportKey, pageNo );
         if( ret != null ) {
            return ret;
         }

         for( int i = 0; i < CacheWriter2.writers.size(); i++ ) {
            CacheWriter2 writer2 = (CacheWriter2)CacheWriter2.writers.get( i );
            WriterBuffer.BufferEntry bufferEntry = writer2.getBufferEntry();
            if( bufferEntry == null ) {
               continue;
            }
            int page = bufferEntry.getPage();
            CacheEntry cEntry = bufferEntry.getCacheEntry();

            if( page == pageNo && cEntry.getKey().equals( reportKey ) ) {
               return bufferEntry.getData();
            }

         }
      }

      try {
         // Opens a connection and prepares the read statement lazily when run has not done so yet.
         if( connection == null || readStatement == null ) {
            connection = cache.getConnection();
            readStatement = connection.prepareStatement( "select DATA from CCDATA where ID = ? and PAGE = ?" );
            try {
               readStatement.setQueryTimeout( 5000 );
            } catch( SQLException e ) {
               //ignore
            }
         }
         CacheEntry cacheEntry = cache.getEntry( reportKey );
         // An id of -1 means the entry has no stored row, so there is nothing to read.
         if( cacheEntry == null || cacheEntry.reportId == -1 ) {
            return null;
         }
         // The statement is shared, so parameter binding and execution are serialized on it.
         synchronized( readStatement ) {
            readStatement.setInt( 1, cacheEntry.reportId );
            readStatement.setInt( 2, pageNo );
            rs = readStatement.executeQuery();

            if( rs.next() ) {
               InputStream bis = rs.getBinaryStream( 1 );
               byte[] b;
               int maxLen;
               try {
                  // The read chunk is at least 255 bytes, or the stream's available size when that
                  // is larger. The stream is copied until it reports end of data.
                  maxLen = Math.max( 255, bis.available() );
               } catch( Throwable e ) {
                  maxLen = 255;
               }
               b = new byte[maxLen];
               int len = 0;
               ByteArrayOutputStream out = new ByteArrayOutputStream( maxLen );
               while( ( len = bis.read( b, 0, b.length ) ) != -1 ) {
                  out.write( b, 0, len );
               }
               return out.toByteArray();
            }
         }
      } catch( Exception e ) {
         BaseUtils.printStackTrace( e );
      } finally {
         try {
            rs.close();
         } catch( Throwable e ) {
            //ignore
         }
      }
      return null;
   }

   @Override
   int getNextIndex( ReportCacheKey cacheKey ) {
      // Ids come from the database cache, so the key is not used.
      return cache.allocateId();
   }

   @Override
   CacheEntry lookupEntry( ReportCacheKey reportCacheKey, boolean isScheduleFound ) throws ReportException {
      if( BaseUtils.isDebugEnabled() ) {
         BaseUtils.logDebug( "[DBWriter] CacheEntry from store" );
      }

      CacheEntry result = findEntry( reportCacheKey );
      if( result != null ) {
         return result;
      }

      DatabaseCache.TableCacheInformation tableCacheInformation = cache.getTableInformation( reportCacheKey );
      if( isScheduleFound && tableCacheInformation == null
          && reportCacheKey.isRequestScheduleInProcessReport() == false ) {
         ReportCacheKey cKeyLocked = reportCacheKey.create( true );
         tableCacheInformation = cache.getTableInformation( cKeyLocked );
      }

      if( tableCacheInformation != null ) {
         // Restores the id, finish state (setStatus(2) clears the engine), lock flag, page counts,
         // schedule status and last access time from the stored row.
         CacheEntry cacheEntry = new CacheEntry( reportCacheKey );
         cacheEntry.reportId = tableCacheInformation.id;
         cacheEntry.setStatus( tableCacheInformation.finished );
         cacheEntry.locked = tableCacheInformation.locked;

         if( BaseUtils.isDebugEnabled() ) {
            BaseUtils.logDebug( "[DBWriter]restoreCacheEntry id:" + tableCacheInformation.id + "  savesPages:"
                                + tableCacheInformation.pageCount );
         }
         cacheEntry.pageCount = tableCacheInformation.dataSize;
         cacheEntry.forwardPages = tableCacheInformation.pageCount;
         cacheEntry.backwardPages = tableCacheInformation.negativePageCount;
         cacheEntry.status = tableCacheInformation.schedule;
         cacheEntry.setEngine( (Engine)null );
         cacheEntry.setLastAccess( tableCacheInformation.timestamp );
         // A schedule status of 2 switches the entry to the locked variant of its key.
         if( cacheEntry.status == 2 ) {
            cacheEntry.setKey( reportCacheKey.create( true ) );
         }
         // Fills the page list with empty placeholders so its size matches the stored counts.
         // Example: pageCount 3 and negativePageCount 1 give three forward placeholders and one
         // negative one. setPageData then holds the list softly.
         CachedPageList pageList = new CachedPageList( cacheEntry );
         for( int i = 1; i <= tableCacheInformation.pageCount; i++ ) {
            pageList.add( Cache.EMPTY_BYTES );
         }
         for( int i = 1; i <= tableCacheInformation.negativePageCount; i++ ) {
            pageList.addNegative( Cache.EMPTY_BYTES );
         }
         cacheEntry.setPageData( pageList );
         return cacheEntry;
      }
      return null;
   }

   @Override
   protected void finalize() {
      // Closes the connection when the writer is finalized, ignoring failures.
      if( connection != null ) {
         try {
            connection.close();
         } catch( SQLException e ) {
            //ignore
         }
      }
   }

   @Override
   WriterBuffer.BufferEntry getBufferEntry() {
      return currentEntry;
   }
}
