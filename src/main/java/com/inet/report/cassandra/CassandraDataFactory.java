/*
 * Lets reports read Cassandra tables, views and CQL queries through the DataStax driver. Every
 * public entry point first gets a CassandraSession from getSession, which builds a cache key from
 * the connection settings and reuses a live session when the settings are equal. Schema listing
 * and named-table column lookup read the driver's cluster metadata. For query sources,
 * applyLimitOne rewrites the query to return one row, and the query is run only to read its column
 * definitions. toColumnType turns driver types into numeric column codes and drops unsupported
 * columns, and data is fetched by running CQL and wrapping the driver result in a
 * CassandraResultSet.
 */
package com.inet.report.cassandra;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.CqlSessionBuilder;
import com.datastax.oss.driver.api.core.cql.ColumnDefinition;
import com.datastax.oss.driver.api.core.cql.ColumnDefinitions;
import com.datastax.oss.driver.api.core.metadata.Metadata;
import com.datastax.oss.driver.api.core.metadata.schema.ColumnMetadata;
import com.datastax.oss.driver.api.core.metadata.schema.KeyspaceMetadata;
import com.datastax.oss.driver.api.core.metadata.schema.RelationMetadata;
import com.datastax.oss.driver.api.core.metadata.schema.TableMetadata;
import com.datastax.oss.driver.api.core.metadata.schema.ViewMetadata;
import com.datastax.oss.driver.api.core.session.Session;
import com.datastax.oss.driver.api.core.type.DataType;
import com.datastax.oss.protocol.internal.ProtocolConstants;
import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.BaseDataFactory;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.shared.utils.WeakValueMap;

import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * DataFactory implementation to connect to a Cassandra database server instance.
 *
 */
@InternalApi
public class CassandraDataFactory extends BaseDataFactory {

    /**
     * Caches sessions by the key built in getSession. Values are held weakly, so a session can be
     * collected once no caller or CassandraResultSet still refers to it; the session's finalizer
     * then closes the driver session.
     */
    private static final WeakValueMap<String, CassandraSession> SESSIONS = new WeakValueMap<>(new ConcurrentHashMap<>());

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getVersion() {
        return Session.OSS_DRIVER_COORDINATES.getVersion().toString();
    }

    @Override
    public boolean supportsCommands() {
        return true;
    }

    @Override
    public Map<String, TableSourceInfo> getTableSourceInfos(Datasource datasource, String schema) throws ReportException {
        // Keys have the form keyspace.name. Views are added after tables, so a view with the same
        // name as a table in the same keyspace replaces that table's entry.
        Map<String, TableSourceInfo> tables = new HashMap<>();
        CassandraSession session = getSession(datasource.getDataSourceConfiguration());
        for (Entry<CqlIdentifier, KeyspaceMetadata> entry : session.getMetadata().getKeyspaces().entrySet()) {
            String keyspace = entry.getKey().asInternal();
            for (Entry<CqlIdentifier, TableMetadata> tableEntry : entry.getValue().getTables().entrySet()) {
                String tableName = tableEntry.getKey().toString();
                tables.put(keyspace + "." + tableName, new TableSourceInfo(null, keyspace, tableName, 0));
            }

            for (Entry<CqlIdentifier, ViewMetadata> tableEntry : entry.getValue().getViews().entrySet()) {
                String viewName = tableEntry.getKey().toString();
                tables.put(keyspace + "." + viewName, new TableSourceInfo(null, keyspace, viewName, 10));
            }
        }
        return tables;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ColumnInfo> getColumns(TableSource resource) throws ReportException {
        CassandraSession session = getSession(resource.getDatasource().getDataSourceConfiguration());
        List<ColumnInfo> columns = new ArrayList<>();
        // Type 3 sources are defined by CQL text and type 1 by a table or view identifier; any
        // other type is rejected.
        switch (typeOf(resource)) {
            case 3: {
                // Runs the query limited to one row only to read its column definitions; the row
                // data is ignored.
                for (ColumnDefinition column : session.execute(applyLimitOne(resource.getSqlWithPromptFieldValues())).getColumnDefinitions()) {
                    int columnType = toColumnType(column.getType());
                    // A code of -1 means toColumnType has no mapping, so the column is left out of
                    // the result.
                    if (columnType != -1) {
                        columns.add(new ColumnInfo(column.getName().asInternal(), columnType));
                    }
                }
                break;
            }

            case 1: {
                Metadata metadata = session.getMetadata();
                String identifier = resource.getDatabaseIdentifier();
                // parse name
                String[] name = DatabaseUtils.parseSourceName(getConfiguration(), identifier);
                // Index 1 of the parsed name is taken as the keyspace and index 2 as the table or
                // view name.
                String keyspaceName = name[1];
                String tableName = name[2];
                // check if keyspace is set
                if (keyspaceName == null) {
                    // If the identifier has no keyspace, the session default set from the keyspace
                    // property in getSession is used; if that is also missing, the lookup fails.
                    keyspaceName = session.getKeyspaceName();
                }
                if (keyspaceName == null) {
                    throw new ReportException("No keyspace declared for table/view: " + identifier, 0);
                }
                Optional<KeyspaceMetadata> keyspace = metadata.getKeyspace(CqlIdentifier.fromInternal(keyspaceName));
                if (!keyspace.isPresent()) {
                    throw new ReportException("Keyspace not found: " + keyspaceName, 0);
                }
                // Tables are looked up first; a view is tried only when the keyspace has no table
                // of that name.
                Optional<? extends RelationMetadata> table = keyspace.get().getTable(CqlIdentifier.fromInternal(tableName));
                if (!table.isPresent()) {
                    Optional<ViewMetadata> view = keyspace.get().getView(CqlIdentifier.fromInternal(tableName));
                    if (view.isPresent()) {
                        table = Optional.of(view.get());
                    } else {
                        throw new ReportException("Table or view not found: " + tableName, 0);
                    }
                }
                for (ColumnMetadata column : table.get().getColumns().values()) {
                    int columnType = toColumnType(column.getType());
                    if (columnType != -1) {
                        columns.add(new ColumnInfo(column.getName().asInternal(), columnType));
                    }
                }
                break;
            }

            default:
                throw new IllegalStateException("Unsupported TableSource type: " + typeOf(resource));
        }
        return columns;
    }

    /**
     * Converts SELECT to SELECT LIMIT 1. ALLOW FILTERING is handled explicitly.
     *
     * @param originalSql the original sql select statement
     * @return a new sql with applied limit one
     */
    private static @Nonnull String applyLimitOne(@Nonnull String originalSql) {
        // state is a bit set whose bit 1 marks being inside a quoted string; keywords are only
        // recognised while that bit is clear.
        final int stateString = 1;
        // lastPos marks where an existing LIMIT starts, so everything from there on is dropped
        // when the new limit is added.
        int lastPos = originalSql.length(); // if not set LIMIT that is the end
        int state = 0;
        int pos = 0;
        // Delimiters are returned as tokens too, so adding up token lengths keeps pos equal to the
        // character offset of the current token.
        StringTokenizer stringTokenizer = new StringTokenizer(originalSql, " \n\r\t\"\'", true);
        char stringChar = 0;
        while (stringTokenizer.hasMoreTokens()) {
            String tok = stringTokenizer.nextToken();
            int tokLength = tok.length();
            try {
                switch (tok) {
                    case "\n":
                    case "\r":
                    case "\t":
                    case " ":
                        break;
                    case "\"":
                    case "\'":
                        char newStringChar = tok.charAt(0);
                        // An opening quote remembers its character, and only the same character
                        // closes the string, so a double quote inside a single-quoted literal does
                        // not end it.
                        if (stringChar == 0) {
                            state ^= stateString;
                            stringChar = newStringChar;
                        } else if (stringChar == newStringChar) {
                            state ^= stateString;
                            stringChar = 0;
                        }
                        break;
                    default:
                        if ((state & stateString) == 0) {
                            switch (tok.toUpperCase()) {
                                case "LIMIT":
                                    // Example: in SELECT * FROM t LIMIT 10 the LIMIT token starts
                                    // at offset 16, so the result becomes SELECT * FROM t LIMIT 1.
                                    lastPos = pos;
                                    break;
                                case "ALLOW":
                                    // The new limit goes before ALLOW, and any earlier LIMIT
                                    // clause is cut. Example: SELECT * FROM t WHERE a=1 ALLOW
                                    // FILTERING has ALLOW at offset 26 and becomes SELECT * FROM t
                                    // WHERE a=1 LIMIT 1 ALLOW FILTERING.
                                    return originalSql.substring(0, Math.min(pos, lastPos)) //
                                        + "LIMIT 1 " //
                                        + originalSql.substring(pos, originalSql.length());
                            }
                        }
                        break;
                }
            } finally {
                // The offset advances in finally so that it moves on for every token, whichever
                // branch handled it.
                pos += tokLength;
            }
        }
        // cut off an existing LIMIT clause and append the new limit
        return originalSql.substring(0, lastPos).trim() + " LIMIT 1";
    }

    /**
     * Convert CQL type to a column type.
     *
     * @param type the CQL type
     * @return the column type, or -1 if the CQL type is not supported
     */
    private static int toColumnType(DataType type) {
        // Maps the driver's protocol type code to a numeric column code; all numeric CQL types,
        // from tinyint to decimal and counter, share one code.
        switch (type.getProtocolCode()) {
            case ProtocolConstants.DataType.ASCII:
            case ProtocolConstants.DataType.VARCHAR:
                return 11;
            case ProtocolConstants.DataType.BOOLEAN:
                return 8;
            case ProtocolConstants.DataType.TIME:
                return 10;
            case ProtocolConstants.DataType.TIMESTAMP:
                return 15;
            case ProtocolConstants.DataType.DATE:
                return 9;
            case ProtocolConstants.DataType.BIGINT:
            case ProtocolConstants.DataType.DOUBLE:
            case ProtocolConstants.DataType.FLOAT:
            case ProtocolConstants.DataType.INT:
            case ProtocolConstants.DataType.VARINT:
            case ProtocolConstants.DataType.SMALLINT:
            case ProtocolConstants.DataType.TINYINT:
            case ProtocolConstants.DataType.DECIMAL:
            case ProtocolConstants.DataType.COUNTER:
                return 6;
            case ProtocolConstants.DataType.BLOB:
                return 14;
            default:
                // Every other type, such as collections or uuid, gets -1 and is dropped by
                // getColumns.
                return -1;
        }
    }

    /**
     * The type of the table source, a database error as report error.
     */
    private static int typeOf(TableSource tableSource) throws ReportException {
        // Reading the type can throw SQLException, which is wrapped as a ReportException so
        // callers only handle report errors.
        try {
            return tableSource.getType();
        } catch (SQLException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    @Override
    public TableData getTableSourceData(TableSource tableSource) throws ReportException {
        String sqlStatement;
        switch (typeOf(tableSource)) {
            case 1:
                // parse name
                String[] name = DatabaseUtils.parseSourceName(getConfiguration(), tableSource.getDatabaseIdentifier());
                // Joins the non-null parts of the parsed name with dots, each written as a CQL
                // identifier. Example: the parts null, ks and t give SELECT * FROM ks.t.
                StringBuilder builder = new StringBuilder("SELECT * FROM ");
                for (int i = 0; i < name.length; i++) {
                    if (name[i] != null) {
                        builder.append(CqlIdentifier.fromInternal(name[i]).asCql(true));
                        if (i < name.length - 1) {
                            builder.append('.');
                        }
                    }
                }
                sqlStatement = builder.toString();
                break;
            case 3:
                sqlStatement = tableSource.getSqlWithPromptFieldValues();
                break;
            default:
                throw new IllegalStateException("Unsupported TableSource type: " + typeOf(tableSource));
        }

        // Rows are not read here; CassandraResultSet pulls them from the driver result as next is
        // called.
        CassandraSession session = getSession(tableSource.getDatasource().getDataSourceConfiguration());
        com.datastax.oss.driver.api.core.cql.ResultSet resultSet = session.execute(sqlStatement);
        ColumnDefinitions columnDefinitions = resultSet.getColumnDefinitions();

        // Column names come from the result's own definitions, so for a query source they follow
        // its select list.
        String[] names = new String[columnDefinitions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columnDefinitions.get(i).getName().asInternal();
        }
        // The session is passed along so that the result set keeps it strongly reachable; this
        // stops it from being evicted from SESSIONS and closed while rows are still being read.
        return new TableData(new CassandraResultSet(names, resultSet, session));
    }

    /**
     * Gets the {@link CassandraSession} described by the given {@link DataSourceConfiguration}.
     *
     * @param dataSourceConfiguration a configuration description
     * @return a session
     */
    @Nonnull CassandraSession getSession(@Nonnull DataSourceConfiguration dataSourceConfiguration) {
        Objects.requireNonNull(dataSourceConfiguration, "DataSourceConfiguration is null");

        StringBuilder key = new StringBuilder();

        CqlSessionBuilder builder = CqlSession.builder();
        builder.withApplicationName(ApplicationDescription.get().getApplicationName());

        // credentials
        String user = dataSourceConfiguration.getUser();
        String password = dataSourceConfiguration.getPassword();
        // Credentials are set when either the user or the password is non-empty.
        if (!StringFunctions.isEmpty(user) || !StringFunctions.isEmpty(password)) {
            builder.withAuthCredentials(user, password);
            key.append(user).append('|').append(password);
        }

        // keyspace
        String keyspace = dataSourceConfiguration.getProperty("keyspace");
        if (!StringFunctions.isEmpty(keyspace)) {
            builder.withKeyspace(CqlIdentifier.fromInternal(keyspace));
            key.append('|').append(keyspace);
        }

        // port
        int port;
        // Any parse failure, including a missing or non-numeric port property, falls back to 9042.
        try {
            port = Integer.parseInt(dataSourceConfiguration.getProperty("port"));
        } catch (Throwable t) {
            port = 9042;
        }
        key.append('|').append(port);

        // hosts
        String hostString = dataSourceConfiguration.getProperty("hosts");
        key.append('|').append(hostString);
        // Hosts may be separated by commas or semicolons, and blank entries are skipped, so h1;
        // ,h2 gives the two contact points h1 and h2, both on the same port.
        String[] hosts = hostString.split("[,;]");
        for (String host : hosts) {
            host = host.trim();
            if (host.length() != 0) {
                builder.addContactPoint(new InetSocketAddress(host, port));
            }
        }

        // datacenter
        String datacenter = dataSourceConfiguration.getProperty("datacenter");
        if (!StringFunctions.isEmpty(datacenter)) {
            builder.withLocalDatacenter(datacenter);
            key.append('|').append(datacenter);
        }

        String sessionKey = key.toString();
        CassandraSession result = SESSIONS.get(sessionKey);
        // A new driver session is built only when the cache has no entry; otherwise the cached
        // session is returned and the builder is not used.
        if (result == null) {
            SESSIONS.put(sessionKey, result = new CassandraSession(builder));
        }
        return result;
    }

}
