/*
 * Wraps another Cache and forwards almost every call to it unchanged; only getKey, exists,
 * getReports and isWriterIdle add behaviour of their own. Unless the request properties ask for an
 * in-process report, getKey refuses keys the wrapped cache does not yet hold. getReports narrows
 * the wrapped list to schedule reports, and exists checks this cache's own entry rather than the
 * wrapped one.
 */
package com.inet.report.cache;

import com.inet.lib.list.ObjectList;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;

import java.util.Properties;

/**
 * This special cache format is used on scheduler servers. A report is only delivered if it already exists in the
 * wrapped cache or if getScheduleInProcessReport is set to true. Otherwise it throws an exception: "report does not
 * exists and has to be scheduled first". All other calls are passed to the wrapped cache.
 * 
 */
public class SchedulerCache extends Cache
{
    
    private Cache cache3;
    
    /**
     * Constructor.
     * 
     * @param cache3
     *            cache3
     */
    public SchedulerCache( Cache cache3 )
    {
        // Every forwarding method dereferences cache3 without a check, so it must be set.
        this.cache3 = cache3;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ReportCacheKey getKey( Properties properties, PropertiesChecker propertiesChecker, Object sourceCache1 )
                                                                                                                    throws ReportException
    {
        String pageCount = properties.getProperty( "getscheduleinprocessreport" ); //$NON-NLS-1$
        // Only the exact value "true" counts; a missing property and any other value, including
        // "TRUE", both lead to the existence check.
        boolean isScheduled = pageCount != null && "true".equals( pageCount ); //$NON-NLS-1$
        if( isScheduled == false )
        {
            ReportCacheKey key = createKey( properties, propertiesChecker, sourceCache1 );
            // Failing the check throws ReportException with code 2500; when it passes, the key is
            // built a second time by the wrapped cache's getKey.
            if( cache3.exists( key ) == false )
            {
                throw new ReportException( "The requested report does not exists in Cache. The report "
                    + "has to be scheduled first. The report properties:" + properties, 2500 );
            }
        }
        return cache3.getKey( properties, propertiesChecker, sourceCache1 );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageAndWait( ReportCacheKey key, int pageNumber, int clusterNode )
                                                                                       throws PageOutOfRangeException,
                                                                                       KeyNotFoundException,
                                                                                       ReportException
    {
        return cache3.getPageAndWait( key, pageNumber, clusterNode );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCountAndWait( ReportCacheKey key, int clusterNode ) throws KeyNotFoundException, ReportException,
                                                                         ReportException
    {
        return cache3.getPageCountAndWait( key, clusterNode );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getTotalPageSizeAndWait( ReportCacheKey key, int clusterNode ) throws KeyNotFoundException,
                                                                              ReportException, ReportException
    {
        return cache3.getTotalPageSizeAndWait( key, clusterNode );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void lock( ReportCacheKey key ) throws KeyNotFoundException, ReportException
    {
        cache3.lock( key );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void unlock( ReportCacheKey key ) throws KeyNotFoundException, ReportException
    {
        cache3.unlock( key );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    byte[] getPageBytes( ReportCacheKey key, int page ) throws PageOutOfRangeException, KeyNotFoundException,
                                                       ReportException
    {
        return cache3.getPageBytes( key, page );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists( ReportCacheKey key )
    {
        CacheEntry entry = getEntry( key );
        // An entry counts as existing only when it is present and its status is non-zero; a
        // missing entry or status 0 yields false.
        if( entry != null && entry.status != 0 )
        {
            return true;
        }
        return false;
    }
    
    @Override
    public void delete( String reportName ) throws ReportException
    {
        cache3.delete( reportName );
    }
    
    @Override
    public void delete( ReportCacheKey key ) throws ReportException
    {
        cache3.delete( key );
    }
    
    @Override
    public ReportCacheKey[] getReports() throws ReportException
    {
        ReportCacheKey[] keyArray = cache3.getReports();
        ObjectList list = new ObjectList( keyArray.length );
        // keep only the scheduled reports
        for( int i = 0; i < keyArray.length; i++ )
        {
            try
            {
                // A key whose check throws ReportException is dropped instead of stopping the
                // whole listing.
                if( isScheduleReport( keyArray[i] ) )
                {
                    list.addElement( keyArray[i] );
                }
            }
            catch( com.inet.report.ReportException e )
            {
                // ignore exception
            }
        }
        keyArray = new ReportCacheKey[list.size()];
        for( int i = 0; i < keyArray.length; i++ )
        {
            keyArray[i] = (ReportCacheKey)list.elementAt( i );
        }
        return keyArray;
    }
    
    @Override
    public void setSchedule( ReportCacheKey key, boolean value ) throws com.inet.report.ReportException
    {
        cache3.setSchedule( key, value );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    void disposeEntry( CacheEntry entry )
    {
        cache3.disposeEntry( entry );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    boolean isWriterIdle()
    {
        // Always reports the writer as idle and never asks the wrapped cache.
        return true;
    }
    
}
