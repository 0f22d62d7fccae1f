/*
 * Wraps one MongoDB driver client built from a connection string and keeps the database named in
 * that string, so callers can fall back to it when a table source names none. Database lookups go
 * straight to the driver, and the driver client is closed when this wrapper is finalized.
 */
package com.inet.report.mongodb;

import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;

import javax.annotation.Nonnull;

class MongoDbClient {
    private final MongoClient client;
    private final String defaultDatabaseName;

    MongoDbClient(String uri) {
        ConnectionString uriInfo = new ConnectionString(uri);
        client = MongoClients.create(uriInfo);
        // Null when the connection string names no database; MongoDbDataFactory.getDatabase then
        // raises a ReportException unless the table source supplies a name.
        defaultDatabaseName = uriInfo.getDatabase();
    }

    @Override
    protected void finalize() throws Throwable {
        client.close();
    }

    String getDefaultDatabaseName() {
        return defaultDatabaseName;
    }

    @Nonnull
    MongoDatabase getDatabase(@Nonnull String name) {
        return client.getDatabase(name);
    }

    /**
     * Exact, case-sensitive scan over the server's database names; each call iterates a fresh
     * listing from the server.
     */
    boolean hasDatabase(@Nonnull String name) {
        for (String dbName : listDatabaseNames()) {
            if (name.equals(dbName)) {
                return true;
            }
        }
        return false;
    }

    @Nonnull
    MongoIterable<String> listDatabaseNames() {
        return client.listDatabaseNames();
    }

}
