/*
 * Holds the process-wide default ConnectionPool, which starts as an InternalConnectionPool.
 * Installing a different pool shuts the current one down first, and passing null installs a new
 * InternalConnectionPool.
 */
package com.inet.report.pool;

import com.inet.annotations.InternalApi;

@InternalApi
public class PoolManager
{

    private static ConnectionPool defaultPool = new InternalConnectionPool();

    public static synchronized ConnectionPool getDefault()
    {
        return defaultPool;
    }

    public static synchronized void setDefault( ConnectionPool pool )
    {
        if( pool != defaultPool )
        {
            defaultPool.shutdown();
        }
        if( pool != null )
        {
            defaultPool = pool;
        }
        else
        {
            defaultPool = new InternalConnectionPool();
        }
    }

}
