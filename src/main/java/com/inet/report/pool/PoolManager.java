package com.inet.report.pool;

/**
 * The PoolManager
 */
public class PoolManager
{

    /**
     * the DEFAULT PoolManager
     */
    private static ConnectionPool DEFAULT = new InternalConnectionPool();

    /**
     * Gets the Default PoolManager.
     *
     * @return The set PoolManager.
     */
    public static synchronized ConnectionPool getDefault()
    {
        return DEFAULT;
    }

    /**
     * Sets the Default PoolManager.
     *
     * @param manager The new PoolManager.
     */
    public static synchronized void setDefault( ConnectionPool manager )
    {
        // Replacing the default shuts down the old pool first. Setting the same instance again
        // leaves it running, and null installs a fresh InternalConnectionPool.
        if( manager != DEFAULT )
        {
            DEFAULT.shutdown();
        }
        if( manager != null )
        {
            DEFAULT = manager;
        }
        else
        {
            DEFAULT = new InternalConnectionPool();
        }
    }

}
