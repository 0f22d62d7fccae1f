package com.inet.cache;

import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.Nonnull;

/**
 * Create a connections from the DatabaseExternalMap.
 *
 */
public interface ConnectionFactory {

    /**
     * Create a new connection. Only one external Map is created for a key, except an exception was thrown by another factory.
     * Any element could be used to create a Connection not only the initial object.
     *
     * @return a new connection. The connection could be closed and reopens later.
     * @throws SQLException exceptions are passed to the caller
     */
    @Nonnull
    public Connection create() throws SQLException;

    /**
     * A connection key. This is a Identifier for a unique Connection. Only a single connection object is created for one Key at the same time.
     *
     * @return the connection key
     */
    @Nonnull
    public String getKey();
}
