/*
 * Wraps another Cache and forwards nearly every call to it, adding rules for scheduled reports.
 * getKey rejects reports that are not yet in the cache unless the in-process schedule property is
 * set. exists counts only entries with a non-zero scheduleState, and getReports keeps only the
 * keys for which isScheduleReport holds.
 */
package com.inet.report.cache;

import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.list.ObjectList;

import java.util.Properties;

public final class ScheduledCache extends Cache
{
/**
 * Wrapped cache
 */
  Cache delegate;

  public ScheduledCache(Cache delegate)
  {
    this.delegate = delegate;
  }

  /**
   * @return ReportCache key created for defined parameters
   */

  public final ReportCacheKey getKey(Properties p, PropertiesChecker pc, Object request) throws ReportException
  {
    // The property must be exactly "true"; any other value, or a missing property, means the
    // report must already exist.
    String sr = p.getProperty( "getscheduleinprocessreport");
    boolean requestScheduledInProcessReport = sr != null && "true".equals(sr);
    // check if the requested report is already in Cache
    // if not, return error
    if (!requestScheduledInProcessReport && !delegate.exists(createKey( p, pc, request)))
    {
      // Existence is checked by passing a key built with createKey to the delegate's exists; the
      // exception carries code 2500 and the full properties.
      throw new ReportException("The requested report does not exists in Cache. The report has to be scheduled first. The report properties:" + p, 2500);
    }
    // The returned key comes from the delegate, not from createKey.
    return delegate.getKey( p, pc, request);
  }

  public final byte[] getPageAndWait(ReportCacheKey key, int pageNumber) throws PageOutOfRangeException, KeyNotFoundException, ReportException
  {
    return delegate.getPageAndWait( key, pageNumber);
  }

  public final int getPageCountAndWait(ReportCacheKey key) throws KeyNotFoundException, ReportException
  {
    return delegate.getPageCountAndWait( key);
  }

  public final int getTotalPageSizeAndWait(ReportCacheKey key) throws KeyNotFoundException, ReportException
  {
    return delegate.getTotalPageSizeAndWait( key);
  }

  public final void lock(ReportCacheKey key) throws KeyNotFoundException, ReportException
  {
    delegate.lock( key);
  }

  public final void unlock(ReportCacheKey key) throws KeyNotFoundException, ReportException
  {
    delegate.unlock( key);
  }

  final byte[] fetchPage(ReportCacheKey key, int pageNumber) throws PageOutOfRangeException, KeyNotFoundException, ReportException
  {
    return delegate.fetchPage( key, pageNumber);
  }

  /**
   * Checks if requested report is already present in Cache.
   */

  public final boolean exists(ReportCacheKey key)
  {
    // Looks the key up through getEntry rather than the delegate; an entry whose scheduleState is
    // 0 counts as absent.
    CacheEntry entry = getEntry( key);
    if (entry != null && entry.scheduleState != 0)
      return true;
    else
      return false;
  }

  public final void delete(String username) throws ReportException
  {
    delegate.delete( username);
  }

  public final void delete(ReportCacheKey reportCacheKey) throws ReportException
  {
    delegate.delete( reportCacheKey);
  }

  /**
    * Searches for already scheduled reports.
    */

  public final ReportCacheKey[] getReports() throws ReportException
  {
    ReportCacheKey[] keys = delegate.getReports();
    ObjectList keyList = new ObjectList(keys.length);
    for (int i = 0; i < keys.length; i++)
    {
      try
      {
        // A key whose check throws ReportException is left out rather than failing the whole
        // listing.
        if (isScheduleReport(keys[i]))
        {
          keyList.add(keys[i]);
        }
      } catch (ReportException re)
      {
        continue; // ignore
      }
    }
    ReportCacheKey[] result = new ReportCacheKey[keyList.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = (ReportCacheKey)keyList.get(i);
    return result;
  }

/**
 * Sets the specified entry to schedule.
 */
  public final void setSchedule(ReportCacheKey key, boolean schedule)
              throws ReportException
  {
    delegate.setSchedule( key, schedule);
  }

  final boolean isAvailable()
  {
    // Always reports that the cache is available, regardless of the delegate.
    return true;
  }

  final void writeEntry(CacheEntry entry)
  {
    delegate.writeEntry( entry);
  }
}
