package com.inet.report.cassandra;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.protocol.internal.ProtocolConstants;
import com.inet.report.database.SimpleResultSet;

import java.sql.SQLException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * A wrapper around a Cassandra result set.
 *
 */
public class CassandraResultSet extends SimpleResultSet {

    /** Instance of {@link DateCodec} to decode the value from a {@link Row}. */
    private static final DateCodec DATE_CODEC = new DateCodec();

    /** Keeps the session alive as long as this result set is in use. */
    private final CassandraSession session;

    @Nonnull
    private final Iterator<Row> rows;

    private final Object[] values;

    /**
     * Creates a new instance.
     *
     * @param header the header fields
     * @param result the Cassandra result
     * @param session the session
     */
    public CassandraResultSet(String[] header, ResultSet result, CassandraSession session) {
        super(header);
        this.session = session;
        // The length of this array gives the column count; each row is read into a new array of
        // this length.
        this.values = new Object[header.length];
        this.rows = result.iterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next() throws SQLException {
        if (rows.hasNext()) {
            Row row = rows.next();
            Object[] values = new Object[this.values.length];
            for (int i = 0, numCol = values.length; i < numCol; i++) {
                // TIMESTAMP columns are decoded to java.util.Date through the custom codec; all
                // other types use the driver's default conversion.
                switch (row.getType(i).getProtocolCode()) {
                    case ProtocolConstants.DataType.TIMESTAMP:
                        values[i] = row.get(i, DATE_CODEC);
                        break;
                    default:
                        values[i] = row.getObject(i);
                        break;
                }
            }
            // A new array instance is added for every row, so earlier entries in getAllRows
            // keep their own values.
            getAllRows().add(values);
        }
        return super.next();
    }

}
