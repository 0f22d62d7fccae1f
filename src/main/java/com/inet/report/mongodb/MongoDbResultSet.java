package com.inet.report.mongodb;

import com.inet.report.database.SimpleResultSet;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;

import java.sql.SQLException;
import java.util.Set;

import javax.annotation.Nonnull;

import org.bson.Document;

/**
 * A ResultSet implementation to access Mongo Documents.
 */
class MongoDbResultSet extends SimpleResultSet {
    private final Object[] values;
    private final MongoCursor<Document> cursor;
    // keeps the weakly cached client reachable while the cursor is in use
    private final MongoDbClient client;

    /**
     * Column names come from the keys of the first document; fields missing in a later document
     * read as null.
     */
    static @Nonnull MongoDbResultSet create(FindIterable<Document> find, MongoDbClient client, String[] emptyColumnNames) {
        // first() runs a separate query before the cursor is opened; an empty result has the
        // given columns.
        Document firstDocument = find.first();
        if (firstDocument == null) {
            return new MongoDbResultSet(emptyColumnNames, find.iterator(), client);
        }
        Set<String> keys = firstDocument.keySet();
        String[] columnNames = new String[keys.size()];
        columnNames = keys.toArray(columnNames);
        return new MongoDbResultSet(columnNames, find.iterator(), client);
    }

    private MongoDbResultSet(String[] columnNames, MongoCursor<Document> cursor, MongoDbClient client) {
        super(columnNames);
        this.values = new Object[columnNames.length];
        this.cursor = cursor;
        this.client = client;
    }

    @Override
    public boolean next() throws SQLException {
        // Each call loads at most one document into the row list before the base class advances to
        // it.
        if (cursor.hasNext()) {
            Document entry = cursor.next();
            Object[] v = values;
            int idx = v.length;
            String[] columnNames = getColumnNames();
            for (int i = 0; i < idx; i++) {
                v[i] = entry.get(columnNames[i]);
            }
            getAllRows().add(v);
        }
        return super.next();
    }

}
