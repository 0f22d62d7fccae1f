package com.inet.report.pool;

/**
 * For database connectivity an object pool mechanism is useful. With the PoolManager the
 * engine can try to store and reuse database connections for the replication or execution of queries automatically. 
 * <p>The pool manager have a default pool manager which allows the engine has control about the connections waiting for reuse.
 * <code>
 * <p><B> Example: </B><PRE>
 *    // use the new default pool manager
 *    PoolManager.setDefault(new NewPoolManager());
 * </PRE>
 * 
 * 
 */
public class PoolManager {

    /**
     * Created when the class loads; constructing it starts its idle-connection reaper thread.
     */
    private static ConnectionPool defaultPool = new DefaultConnectionPool();

    /**
     * Get the default connection pool
     * 
     * @return The default connection pool.
     */
    public synchronized static ConnectionPool getDefault() {
        return defaultPool;
    }

    /**
     * Set the default pool manager. The previous pool is shut down if it is replaced. If null is given, a new
     * default pool is created.
     * @param pool a custom pool manager
     */
    public synchronized static void setDefault(ConnectionPool pool) {
        // Passing the current pool again keeps it running; any other value, null included, shuts
        // the current pool down before replacing it.
        if (pool != defaultPool) {
            defaultPool.shutdown();
        }
        if (pool != null) {
            defaultPool = pool;
        } else {
            defaultPool = new DefaultConnectionPool();
        }
    }

}
