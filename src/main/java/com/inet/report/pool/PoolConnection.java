/*
 * Wraps a physical JDBC connection so that a pooled connection can be handed out and returned
 * without being closed. Most Connection calls check the wrapper's closed flag through connection()
 * and then forward to the physical connection; isClosed and the two client-info setters read the
 * field directly instead. close() and closeNativeConnection() share that flag, so only the first
 * of them reaches the pool entry, either releasing the connection or closing it. Session settings
 * changed through the wrapper stay on the physical connection, because nothing here resets them.
 */
package com.inet.report.pool;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection handed out by the {@link InternalConnectionPool}. It forwards all calls to the physical connection of
 * its pool entry; {@link #close()} does not close the physical connection but gives it back to the pool for reuse.
 * After closing, the wrapper can't be used anymore.
 */
public class PoolConnection implements Connection {

    /**
     * Shared with the pool entry; this class never closes it itself, only through the entry.
     */
    private final Connection connection;

    /**
     * The only route back to the pool: connectionClosed() from close(), close() from
     * closeNativeConnection().
     */
    private final InternalConnectionPool.PoolEntry entry;

    /**
     * Volatile so that a close made on one thread is seen by calls made from another; once true it
     * is never reset.
     */
    private volatile boolean closed;

    /**
     * Creates a wrapper for a connection of the pool.
     *
     * @param connection the physical connection
     * @param entry the pool entry that holds the physical connection
     */
    PoolConnection( Connection connection, InternalConnectionPool.PoolEntry entry ) {
        this.connection = connection;
        this.entry = entry;
    }

    /**
     * Returns the physical connection if this wrapper is still open.
     *
     * @return the physical connection
     * @throws SQLException if the wrapper was closed
     */
    private Connection connection() throws SQLException {
        // Every guarded method passes here, so after either close method each call fails with this
        // SQLException instead of reaching a physical connection that has been released or closed.
        if( closed ) {
            throw new SQLException( "Connection is closed." );
        }
        return connection;
    }

    /**
     * Gives the physical connection back to the pool. A second call does nothing.
     */
    @Override
    public void close() throws SQLException {
        if( !closed ) {
            // The flag is set before the entry is called, so even if connectionClosed() throws,
            // the wrapper stays closed and a repeated close() does not release the connection
            // twice.
            closed = true;
            entry.connectionClosed();
        }
    }

    /**
     * Closes the physical connection instead of giving it back to the pool. A call after close() does nothing.
     */
    public void closeNativeConnection() {
        // Shares the flag with close(), so after closeNativeConnection() a later close() also does
        // nothing, and the entry gets exactly one of the two calls.
        if( !closed ) {
            closed = true;
            entry.close();
        }
    }

    /**
     * Returns whether this wrapper was closed or the physical connection is closed.
     *
     * @return true if closed
     */
    @Override
    public boolean isClosed() throws SQLException {
        // Reads the field directly, not through connection(), so it answers true after close()
        // instead of throwing; it is also true when the physical connection was closed under a
        // wrapper that is still open.
        return closed || connection.isClosed();
    }

    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException {
        // The isInstance test runs before the closed check, so asking for PoolConnection or
        // Connection still returns this wrapper after close(); any other type goes to the physical
        // connection and throws once closed.
        if( iface.isInstance( this ) ) {
            return iface.cast( this );
        }
        return connection().unwrap( iface );
    }

    @Override
    public boolean isWrapperFor( Class<?> iface ) throws SQLException {
        // Same order as unwrap: the wrapper's own types answer true even when closed, while other
        // types throw after close().
        return iface.isInstance( this ) || connection().isWrapperFor( iface );
    }

    @Override
    public Statement createStatement() throws SQLException {
        // Statements come from the physical connection and are not tracked here, so closing this
        // wrapper does not close statements already created through it.
        return connection().createStatement();
    }

    @Override
    public PreparedStatement prepareStatement( String sql ) throws SQLException {
        return connection().prepareStatement( sql );
    }

    @Override
    public CallableStatement prepareCall( String sql ) throws SQLException {
        return connection().prepareCall( sql );
    }

    @Override
    public String nativeSQL( String sql ) throws SQLException {
        return connection().nativeSQL( sql );
    }

    @Override
    public void setAutoCommit( boolean autoCommit ) throws SQLException {
        // Session settings such as auto-commit, read-only, catalog, isolation, holdability, type
        // map and schema go straight to the physical connection; this class restores none of them
        // on close(), so they outlive the wrapper on that connection.
        connection().setAutoCommit( autoCommit );
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return connection().getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        // Commit and rollback act on the physical connection's transaction; close() does not end
        // an open transaction itself.
        connection().commit();
    }

    @Override
    public void rollback() throws SQLException {
        connection().rollback();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return connection().getMetaData();
    }

    @Override
    public void setReadOnly( boolean readOnly ) throws SQLException {
        connection().setReadOnly( readOnly );
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return connection().isReadOnly();
    }

    @Override
    public void setCatalog( String catalog ) throws SQLException {
        connection().setCatalog( catalog );
    }

    @Override
    public String getCatalog() throws SQLException {
        return connection().getCatalog();
    }

    @Override
    public void setTransactionIsolation( int level ) throws SQLException {
        connection().setTransactionIsolation( level );
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return connection().getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return connection().getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        connection().clearWarnings();
    }

    @Override
    public Statement createStatement( int resultSetType, int resultSetConcurrency ) throws SQLException {
        return connection().createStatement( resultSetType, resultSetConcurrency );
    }

    @Override
    public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency ) throws SQLException {
        return connection().prepareStatement( sql, resultSetType, resultSetConcurrency );
    }

    @Override
    public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency ) throws SQLException {
        return connection().prepareCall( sql, resultSetType, resultSetConcurrency );
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return connection().getTypeMap();
    }

    @Override
    public void setTypeMap( Map<String, Class<?>> map ) throws SQLException {
        connection().setTypeMap( map );
    }

    @Override
    public void setHoldability( int holdability ) throws SQLException {
        connection().setHoldability( holdability );
    }

    @Override
    public int getHoldability() throws SQLException {
        return connection().getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return connection().setSavepoint();
    }

    @Override
    public Savepoint setSavepoint( String name ) throws SQLException {
        return connection().setSavepoint( name );
    }

    @Override
    public void rollback( Savepoint savepoint ) throws SQLException {
        connection().rollback( savepoint );
    }

    @Override
    public void releaseSavepoint( Savepoint savepoint ) throws SQLException {
        connection().releaseSavepoint( savepoint );
    }

    @Override
    public Statement createStatement( int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException {
        return connection().createStatement( resultSetType, resultSetConcurrency, resultSetHoldability );
    }

    @Override
    public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException {
        return connection().prepareStatement( sql, resultSetType, resultSetConcurrency, resultSetHoldability );
    }

    @Override
    public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException {
        return connection().prepareCall( sql, resultSetType, resultSetConcurrency, resultSetHoldability );
    }

    @Override
    public PreparedStatement prepareStatement( String sql, int autoGeneratedKeys ) throws SQLException {
        return connection().prepareStatement( sql, autoGeneratedKeys );
    }

    @Override
    public PreparedStatement prepareStatement( String sql, int[] columnIndexes ) throws SQLException {
        return connection().prepareStatement( sql, columnIndexes );
    }

    @Override
    public PreparedStatement prepareStatement( String sql, String[] columnNames ) throws SQLException {
        return connection().prepareStatement( sql, columnNames );
    }

    @Override
    public Clob createClob() throws SQLException {
        return connection().createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return connection().createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return connection().createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return connection().createSQLXML();
    }

    @Override
    public boolean isValid( int timeout ) throws SQLException {
        // After close() this throws the closed SQLException rather than returning false, because
        // it goes through connection().
        return connection().isValid( timeout );
    }

    @Override
    public void setClientInfo( String name, String value ) throws SQLClientInfoException {
        // Uses the field directly: connection() throws SQLException, which the declared
        // SQLClientInfoException does not cover, so both client-info setters skip the closed check
        // and still reach the physical connection after close().
        connection.setClientInfo( name, value );
    }

    @Override
    public void setClientInfo( Properties properties ) throws SQLClientInfoException {
        connection.setClientInfo( properties );
    }

    @Override
    public String getClientInfo( String name ) throws SQLException {
        return connection().getClientInfo( name );
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return connection().getClientInfo();
    }

    @Override
    public Array createArrayOf( String typeName, Object[] elements ) throws SQLException {
        return connection().createArrayOf( typeName, elements );
    }

    @Override
    public Struct createStruct( String typeName, Object[] attributes ) throws SQLException {
        return connection().createStruct( typeName, attributes );
    }

    @Override
    public void setSchema( String schema ) throws SQLException {
        connection().setSchema( schema );
    }

    @Override
    public String getSchema() throws SQLException {
        return connection().getSchema();
    }

    @Override
    public void abort( Executor executor ) throws SQLException {
        // Aborts the physical connection itself without telling the pool entry, unlike
        // closeNativeConnection(); the wrapper's flag stays false.
        connection().abort( executor );
    }

    @Override
    public void setNetworkTimeout( Executor executor, int milliseconds ) throws SQLException {
        // The timeout is set on the physical connection and, like the other settings, is not reset
        // on close().
        connection().setNetworkTimeout( executor, milliseconds );
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return connection().getNetworkTimeout();
    }
}
