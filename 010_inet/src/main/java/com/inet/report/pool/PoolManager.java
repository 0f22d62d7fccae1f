package com.inet.report.pool;

/**
 * Default pool manager.
 *
 */
public class PoolManager
{
    private static ConnectionPool defaultPool = new InternalConnectionPool();

    /**
     * Get the default pool.
     *
     * @return the current pool.
     */
    public static synchronized ConnectionPool getDefault()
    {
        return defaultPool;
    }

    /**
     * Exchanges the current connection pool.
     *
     * @param newPool the new pool, or null to use a new internal pool
     */
    public static synchronized void setDefault( ConnectionPool newPool )
    {
        // The old pool is shut down unless the same instance is passed in again.
        if( newPool != defaultPool )
        {
            defaultPool.shutdown();
        }
        if( newPool != null )
        {
            defaultPool = newPool;
        }
        else
        {
            // Passing null installs a fresh internal pool.
            defaultPool = new InternalConnectionPool();
        }
    }
}
