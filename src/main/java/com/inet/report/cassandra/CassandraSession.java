package com.inet.report.cassandra;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.CqlSessionBuilder;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.metadata.Metadata;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * A wrapper around an {@link CqlSession}, with will close the {@link CqlSession} automatically when it becomes
 * garbage-collected and {@link #finalize() finalized}
 *
 */
class CassandraSession {

    private final CqlSession session;

    /**
     * Creates a new instance.
     */
    CassandraSession(CqlSessionBuilder builder) {
        // Building connects right away, so connection errors are thrown from here into getSession.
        this.session = builder.build();
    }

    /**
     * Returns the name of the default keyspace if Set.
     * 
     * @return the name of the default keyspace
     * @see CqlSession#getKeyspace()
     */
    @Nullable
    String getKeyspaceName() {
        Optional<CqlIdentifier> keyspace = session.getKeyspace();
        // Returns the identifier's CQL form (toString), which can differ from the internal name
        // for quoted identifiers.
        return keyspace.isPresent() ? keyspace.get().toString() : null;
    }

    /**
     * Returns the Cluster metadata.
     * 
     * @return the metadata
     * @see CqlSession#getMetadata()
     */
    @Nonnull
    Metadata getMetadata() {
        return session.getMetadata();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable {
        // Closing is tied to garbage collection of this wrapper: once no result set or cache entry
        // holds it, the driver connections are released asynchronously.
        this.session.closeAsync();
    }

    /**
     * @param query the query string
     * @return {@link ResultSet}
     * @see CqlSession#execute(String)
     */
    ResultSet execute(String query) {
        return session.execute(query);
    }

}
