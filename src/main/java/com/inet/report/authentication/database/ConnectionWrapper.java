/*
 * Presents one JDBC connection opened at login as a Connection that survives close calls, so code
 * that closes it after each use still finds it open on the next request of the same login. Every
 * method except close, isClosed, isValid and finalize passes straight to the held connection with
 * the same arguments and result. The real connection is closed only through finalize, which
 * DatabaseLoginProcessor calls directly before a new login and which the garbage collector may
 * also run. Callers asking isClosed or isValid always see an open, valid connection, whatever the
 * state of the held one.
 */
package com.inet.report.authentication.database;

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

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Wraps the connection of the login. A call of close is ignored so the connection can be used for all following requests.
 * The wrapped connection is closed with finalize.
 */
@SuppressFBWarnings(value = { "SQL_INJECTION_JDBC", "EXTERNAL_CONFIG_CONTROL" }, justification = "This is a JDBC driver")
public class ConnectionWrapper implements Connection
{

    // The single connection every forwarded call reaches; it is final, so a wrapper never switches
    // connections and a new login builds a new wrapper instead.
    private final Connection delegate;

    // Package-private, so instances come from DatabaseLoginProcessor after a basic or NTLM connect
    // succeeds. The @Nonnull marker is not checked here, so a null would only surface as a
    // NullPointerException at the first forwarded call.
    ConnectionWrapper( @Nonnull Connection connection )
    {
        this.delegate = connection;
    }

    /**
     * Closes the wrapped connection.
     */
    @Override
    public void finalize()
    {
        // A failure while closing is swallowed so finalize never throws, both when the garbage
        // collector runs it and when requestLoginData calls it before dropping the wrapper.
        try
        {
            delegate.close();
        }
        catch( SQLException e )
        {
            // ignore
        }
    }

    /**
     * Does nothing, the wrapped connection stays open.
     */
    @Override
    public void close() throws SQLException
    {
        // nothing to close
    }

    /**
     * The close do nothing, so the connection is never reported as closed.
     */
    @Override
    public boolean isClosed() throws SQLException
    {
        return false;
    }

    // Answers true without asking the held connection and ignores the timeout, in line with
    // isClosed; a broken server link shows up only as an SQLException from the next forwarded
    // call.
    @Override
    public boolean isValid( int timeout ) throws SQLException
    {
        return true;
    }

    // ------------------------------------------
    // only call the delegate for all other methods
    // ------------------------------------------

    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException
    {
        // unwrap and isWrapperFor are answered by the held connection, not by this wrapper, so
        // asking for ConnectionWrapper itself is left to the driver, and unwrapping to the
        // driver's own type hands out the real connection, on which close does take effect.
        return delegate.unwrap( iface );
    }

    @Override
    public boolean isWrapperFor( Class<?> iface ) throws SQLException
    {
        return delegate.isWrapperFor( iface );
    }

    @Override
    public Statement createStatement() throws SQLException
    {
        // Statements created here belong to the held connection and are not tracked by the
        // wrapper; the caller must close them, and since close on the wrapper does nothing they
        // stay usable afterwards.
        return delegate.createStatement();
    }

    @Override
    public PreparedStatement prepareStatement( String sql ) throws SQLException
    {
        return delegate.prepareStatement( sql );
    }

    @Override
    public CallableStatement prepareCall( String sql ) throws SQLException
    {
        return delegate.prepareCall( sql );
    }

    @Override
    public String nativeSQL( String sql ) throws SQLException
    {
        return delegate.nativeSQL( sql );
    }

    @Override
    public void setAutoCommit( boolean autoCommit ) throws SQLException
    {
        // Auto-commit, read-only, catalog, schema and isolation settings change the shared
        // connection and carry over into later requests of the same login, because close never
        // resets them.
        delegate.setAutoCommit( autoCommit );
    }

    @Override
    public boolean getAutoCommit() throws SQLException
    {
        return delegate.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException
    {
        // commit and rollback act on the held connection's current transaction, which covers all
        // work done through the wrapper since the last commit, possibly across several requests.
        delegate.commit();
    }

    @Override
    public void rollback() throws SQLException
    {
        delegate.rollback();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        return delegate.getMetaData();
    }

    @Override
    public void setReadOnly( boolean readOnly ) throws SQLException
    {
        delegate.setReadOnly( readOnly );
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        return delegate.isReadOnly();
    }

    @Override
    public void setCatalog( String catalog ) throws SQLException
    {
        delegate.setCatalog( catalog );
    }

    @Override
    public String getCatalog() throws SQLException
    {
        return delegate.getCatalog();
    }

    @Override
    public void setTransactionIsolation( int level ) throws SQLException
    {
        delegate.setTransactionIsolation( level );
    }

    @Override
    public int getTransactionIsolation() throws SQLException
    {
        return delegate.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        return delegate.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        delegate.clearWarnings();
    }

    @Override
    public Statement createStatement( int resultSetType, int resultSetConcurrency ) throws SQLException
    {
        return delegate.createStatement( resultSetType, resultSetConcurrency );
    }

    @Override
    public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency ) throws SQLException
    {
        return delegate.prepareStatement( sql, resultSetType, resultSetConcurrency );
    }

    @Override
    public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency ) throws SQLException
    {
        return delegate.prepareCall( sql, resultSetType, resultSetConcurrency );
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        return delegate.getTypeMap();
    }

    @Override
    public void setTypeMap( Map<String, Class<?>> map ) throws SQLException
    {
        delegate.setTypeMap( map );
    }

    @Override
    public void setHoldability( int holdability ) throws SQLException
    {
        delegate.setHoldability( holdability );
    }

    @Override
    public int getHoldability() throws SQLException
    {
        return delegate.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException
    {
        return delegate.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint( String name ) throws SQLException
    {
        return delegate.setSavepoint( name );
    }

    @Override
    public void rollback( Savepoint savepoint ) throws SQLException
    {
        delegate.rollback( savepoint );
    }

    @Override
    public void releaseSavepoint( Savepoint savepoint ) throws SQLException
    {
        delegate.releaseSavepoint( savepoint );
    }

    @Override
    public Statement createStatement( int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException
    {
        return delegate.createStatement( resultSetType, resultSetConcurrency, resultSetHoldability );
    }

    @Override
    public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException
    {
        return delegate.prepareStatement( sql, resultSetType, resultSetConcurrency, resultSetHoldability );
    }

    @Override
    public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException
    {
        return delegate.prepareCall( sql, resultSetType, resultSetConcurrency, resultSetHoldability );
    }

    @Override
    public PreparedStatement prepareStatement( String sql, int autoGeneratedKeys ) throws SQLException
    {
        return delegate.prepareStatement( sql, autoGeneratedKeys );
    }

    @Override
    public PreparedStatement prepareStatement( String sql, int[] columnIndexes ) throws SQLException
    {
        return delegate.prepareStatement( sql, columnIndexes );
    }

    @Override
    public PreparedStatement prepareStatement( String sql, String[] columnNames ) throws SQLException
    {
        return delegate.prepareStatement( sql, columnNames );
    }

    @Override
    public Clob createClob() throws SQLException
    {
        return delegate.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException
    {
        return delegate.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException
    {
        return delegate.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException
    {
        return delegate.createSQLXML();
    }

    // Only SQLClientInfoException may be thrown here, as the interface declares; the driver's
    // exception passes through unchanged.
    @Override
    public void setClientInfo( String name, String value ) throws SQLClientInfoException
    {
        delegate.setClientInfo( name, value );
    }

    @Override
    public void setClientInfo( Properties properties ) throws SQLClientInfoException
    {
        delegate.setClientInfo( properties );
    }

    @Override
    public String getClientInfo( String name ) throws SQLException
    {
        return delegate.getClientInfo( name );
    }

    @Override
    public Properties getClientInfo() throws SQLException
    {
        return delegate.getClientInfo();
    }

    @Override
    public Array createArrayOf( String typeName, Object[] elements ) throws SQLException
    {
        return delegate.createArrayOf( typeName, elements );
    }

    @Override
    public Struct createStruct( String typeName, Object[] attributes ) throws SQLException
    {
        return delegate.createStruct( typeName, attributes );
    }

    @Override
    public void setSchema( String schema ) throws SQLException
    {
        delegate.setSchema( schema );
    }

    @Override
    public String getSchema() throws SQLException
    {
        return delegate.getSchema();
    }

    @Override
    public void abort( Executor executor ) throws SQLException
    {
        // abort is forwarded, so unlike close it does end the held connection; isClosed and
        // isValid on this wrapper still report it as open and valid afterwards.
        delegate.abort( executor );
    }

    @Override
    public void setNetworkTimeout( Executor executor, int milliseconds ) throws SQLException
    {
        // The timeout is set on the shared connection and so applies to every later request of
        // this login.
        delegate.setNetworkTimeout( executor, milliseconds );
    }

    @Override
    public int getNetworkTimeout() throws SQLException
    {
        return delegate.getNetworkTimeout();
    }
}
