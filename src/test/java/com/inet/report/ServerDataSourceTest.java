package com.inet.report;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.inet.report.config.datasource.DataSourceConfiguration;

/**
 * Fetches report rows from PostgreSQL and MariaDB (the servers .ci/run starts and names in TEST_PG_* and TEST_MARIADB_*;
 * skipped without these settings) and from a CSV file through a JDBC driver with one file per table. Rendering starts
 * behind the licence check of Engine.execute, with the steps that follow it.
 */
public class ServerDataSourceTest {

    private static final String ROWS = "\"1.00\",\"North\",\"10.50\",\"1/2/24\"\n\"2.00\",\"South\",\"20.00\",\n";

    private static String render( Engine engine ) throws Exception {
        engine.checkReport();
        engine.renderer.render();
        for( int i = 0; !engine.isFinish() && i < 1000; i++ ) {
            Thread.sleep( 20 );
        }
        return new String( engine.getPageData( 1 ), StandardCharsets.UTF_8 ).replace( "\r", "" );
    }

    /** The configuration of a server named by the settings TEST_name_URL, _USER and _PASSWORD. */
    private static DataSourceConfiguration server( String name, String driver, String... sql ) throws Exception {
        String url = System.getenv( "TEST_" + name + "_URL" );
        assumeTrue( url != null, "TEST_" + name + "_URL is not set" );
        DataSourceConfiguration config = new DataSourceConfiguration( name, driver );
        config.setUrl( url );
        config.setUser( System.getenv( "TEST_" + name + "_USER" ) );
        config.setPassword( System.getenv( "TEST_" + name + "_PASSWORD" ) );
        try( Connection con = DriverManager.getConnection( url, config.getUser(), config.getPassword() );
                        Statement st = con.createStatement() ) {
            for( String s : sql ) {
                st.execute( s );
            }
        }
        return config;
    }

    /** A report of all columns of the given table (or procedure), the rows with an amount above 5 sorted by amount. */
    private static Engine report( DataSourceConfiguration config, String table, int... types ) throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        ds.setDataSourceConfiguration( config );
        TableSource ts = ds.createTableSource( table, "T" );
        ts.refresh();
        assertArrayEquals( types, ts.getColumnTypes() );
        Section detail = engine.getArea( "D" ).getSection( 0 );
        for( int i = 0; i < ts.getColumnCount(); i++ ) {
            detail.addFieldElement( ts.getDatabaseField( i ), i * 1000, 0, 1000, 200 );
        }
        engine.setSF( "{T.amount} > 5" );
        engine.getFields().addSortField( ts.getDatabaseField( "amount" ), SortField.ASCENDING_ORDER );
        return engine;
    }

    private static final String[] ROWS_SQL = { "(1,'North',10.5,'2024-01-02'),(2,'South',20,NULL),(3,'North',4.5,'2024-03-04')" };

    @Test
    void postgreSqlTableAndFunction() throws Exception {
        DataSourceConfiguration config = server( "PG", "org.postgresql.Driver", "DROP TABLE IF EXISTS \"Order Lines\" CASCADE",
            "CREATE TABLE \"Order Lines\" (id integer, region varchar(10), amount numeric(10,2), day date)",
            "INSERT INTO \"Order Lines\" VALUES " + ROWS_SQL[0],
            "CREATE OR REPLACE FUNCTION lines_of(r varchar) RETURNS SETOF \"Order Lines\" AS "
                + "'SELECT * FROM \"Order Lines\" WHERE region = r' LANGUAGE sql" );
        Engine engine = report( config, "Order Lines", Field.NUMBER, Field.STRING, Field.NUMBER, Field.DATE );
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        // the lower case names PostgreSQL keeps are quoted
        assertEquals( "SELECT T.\"id\", T.\"region\", T.\"amount\", T.\"day\" FROM \"Order Lines\" T WHERE ((T.\"amount\" > 5)) ORDER BY T.\"amount\"",
            ds.getSql( false ) );
        assertEquals( ROWS, render( engine ) );
        assertInstanceOf( DatabasePostgreSql.class, ds.getDatabase() );

        // a function returning rows is a stored procedure: its parameter becomes a prompt
        engine = report( config, "lines_of", Field.NUMBER, Field.STRING, Field.NUMBER, Field.DATE );
        engine.getFields().getPromptField( 0 ).setPromptValue( "North" );
        assertEquals( "\"1.00\",\"North\",\"10.50\",\"1/2/24\"\n", render( engine ) );
    }

    @Test
    void mariaDbTable() throws Exception {
        DataSourceConfiguration config = server( "MARIADB", "org.mariadb.jdbc.Driver", "DROP TABLE IF EXISTS orders",
            "CREATE TABLE orders (id int, region varchar(10), amount decimal(10,2), `day#` date)",
            "INSERT INTO orders VALUES " + ROWS_SQL[0] );
        Engine engine = report( config, "orders", Field.NUMBER, Field.STRING, Field.NUMBER, Field.DATE );
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        // the MySQL dialect quotes a name with '#'
        assertEquals( "SELECT T.id, T.region, T.amount, T.`day#` FROM orders T WHERE ((T.amount > 5)) ORDER BY T.amount",
            ds.getSql( false ) );
        assertEquals( ROWS, render( engine ) );
        assertInstanceOf( DatabaseMysql.class, ds.getDatabase() );
    }

    @Test
    void csvFile() throws Exception {
        DataSourceConfiguration config = new DataSourceConfiguration( "csv", "org.relique.jdbc.csv.CsvDriver" );
        config.setUrl( "jdbc:relique:csv:" + new File( getClass().getResource( "orders.csv" ).toURI() ).getParent() );
        config.setDatabaseClassname( "com.inet.report.DatabaseCSV" ); // this driver does not tell it keeps a file per table
        Properties props = new Properties();
        props.setProperty( "columnTypes", "Integer,String,Double,Date" );
        config.addProperties( props );
        // the column "day" is an SQL-92 keyword; the CSV driver takes it unquoted only
        Engine engine = report( config, "orders", Field.NUMBER, Field.STRING, Field.NUMBER, Field.DATE );
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        assertEquals( ROWS, render( engine ) );
        assertInstanceOf( DatabaseCSV.class, ds.getDatabase() );
    }
}
