/*
 * Checks InternalConnectionPool against an in-memory HSQLDB database and tells physical
 * connections apart by their HSQLDB session id. A closed pooled connection is handed out again,
 * one still in use is not shared, and one whose driver connection was closed underneath is
 * replaced. The pool is shut down in finally.
 */
package com.inet.report.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The connection pool hands a closed connection out again and replaces one whose session broke.
 */
public class InternalConnectionPoolTest {

    /**
     * Equal session ids mean two pooled connections share one driver connection, which is what the
     * assertions compare.
     */
    private static long session( Connection con ) throws SQLException {
        try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "VALUES SESSION_ID()" ) ) {
            assertTrue( rs.next() );
            return rs.getLong( 1 );
        }
    }

    @Test
    void reuseAndBrokenConnection() throws Exception {
        InternalConnectionPool pool = new InternalConnectionPool();
        Properties props = new Properties();
        props.put( "user", "SA" );
        // mem:pool names an in-memory database that HSQLDB creates on the first connect.
        String url = "jdbc:hsqldb:mem:pool";
        try {
            Connection first = pool.getConnection( "org.hsqldb.jdbc.JDBCDriver", url, props );
            long id = session( first );
            first.close();

            Connection again = pool.getConnection( "org.hsqldb.jdbc.JDBCDriver", url, props );
            assertEquals( id, session( again ), "the closed connection is reused" );
            // again is still open here, so the pool must open another driver connection with a new
            // session.
            Connection second = pool.getConnection( "org.hsqldb.jdbc.JDBCDriver", url, props );
            assertNotEquals( id, session( second ), "a connection in use is not handed out twice" );
            second.close();

            // the driver connection behind the pooled one breaks: the pool drops it and connects anew
            again.unwrap( org.hsqldb.jdbc.JDBCConnection.class ).close();
            // This hands back a wrapper whose driver connection is already closed; the next two
            // requests must both get sessions other than the old one.
            again.close();
            Connection fresh = pool.getConnection( "org.hsqldb.jdbc.JDBCDriver", url, props );
            Connection other = pool.getConnection( "org.hsqldb.jdbc.JDBCDriver", url, props );
            assertNotEquals( id, session( fresh ) );
            assertNotEquals( id, session( other ) );
            fresh.close();
            other.close();
        } finally {
            pool.shutdown();
        }
    }
}
