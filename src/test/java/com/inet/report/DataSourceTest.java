package com.inet.report;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.inet.report.config.datasource.DataSourceConfiguration;

/**
 * Fetches report rows from an in-memory HSQLDB through its dialect, from JSON and XML files and from data set on the engine. Rendering starts
 * behind the licence check of Engine.execute, with the steps that follow it.
 */
public class DataSourceTest {

    private static String render( Engine engine ) throws Exception {
        engine.checkReport();
        engine.renderer.render();
        for( int i = 0; !engine.isFinish() && i < 1000; i++ ) {
            Thread.sleep( 20 );
        }
        assertEquals( 1, engine.getPageCount() );
        return new String( engine.getPageData( 1 ), StandardCharsets.UTF_8 ).replace( "\r", "" );
    }

    @Test
    void hsqlDialectQuotesFiltersSortsAndTypes() throws Exception {
        try( Connection con = DriverManager.getConnection( "jdbc:hsqldb:mem:lines", "SA", "" );
                        Statement st = con.createStatement() ) {
            st.execute( "CREATE TABLE \"Order Lines\" (ID INTEGER, REGION VARCHAR(10), AMOUNT DECIMAL(10,2), DAY DATE, OK BOOLEAN)" );
            st.execute( "INSERT INTO \"Order Lines\" VALUES (1,'North',10.5,'2024-01-02',true),(2,'South',20,NULL,false),"
                + "(3,'North',4.5,'2024-03-04',NULL)" );

            Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
            Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
            DataSourceConfiguration config = new DataSourceConfiguration( "lines", "org.hsqldb.jdbc.JDBCDriver" );
            config.setUrl( "jdbc:hsqldb:mem:lines" );
            config.setUser( "SA" );
            ds.setDataSourceConfiguration( config );
            TableSource ts = ds.createTableSource( "Order Lines", "OL" );
            ts.refresh();
            assertArrayEquals( new int[] { Field.NUMBER, Field.STRING, Field.NUMBER, Field.DATE, Field.BOOLEAN }, ts.getColumnTypes() );
            Section detail = engine.getArea( "D" ).getSection( 0 );
            for( int i = 0; i < ts.getColumnCount(); i++ ) {
                detail.addFieldElement( ts.getDatabaseField( i ), i * 1000, 0, 1000, 200 );
            }
            engine.setSF( "{OL.AMOUNT} > 5 and {OL.REGION} <> 'x'" );
            engine.getFields().addSortField( ts.getDatabaseField( "AMOUNT" ), SortField.DESCENDING_ORDER );

            // the record selection and the sort go to the database; the dialect quotes the blank name and the keyword DAY
            assertEquals( "SELECT OL.ID, OL.REGION, OL.AMOUNT, OL.\"DAY\", OL.OK FROM \"Order Lines\" OL"
                + " WHERE (((OL.AMOUNT > 5) AND (NOT ( (OL.REGION = 'x') )))) ORDER BY OL.AMOUNT DESC", ds.getSql( false ) );
            assertEquals( "\"2.00\",\"South\",\"20.00\",,\"False\"\n\"1.00\",\"North\",\"10.50\",\"1/2/24\",\"True\"\n",
                render( engine ) );
            assertInstanceOf( DatabaseHSQL.class, ds.getDatabase() );
        }
    }

    @Test
    void commandSqlLeavesDataFetchOn() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        DataSourceConfiguration config = new DataSourceConfiguration( "cmd", "org.hsqldb.jdbc.JDBCDriver" );
        config.setUrl( "jdbc:hsqldb:mem:cmd" );
        config.setUser( "SA" );
        ds.setDataSourceConfiguration( config );
        ds.createTableSourceCommand( "Q", "SELECT * FROM (VALUES(1)) AS T(N)" );
        // the command's own SQL comes back at once; a later execution must still fetch the data
        assertEquals( "SELECT * FROM (VALUES(1)) AS T(N)", ds.getSql( false ) );
        assertEquals( 0, engine.getDatabaseTables().getRDCGetConnection() );
    }

    @Test
    void jsonAndXmlFiles() throws Exception {
        // a JSON null or an empty element is a null value (number column, empty date); ISO and locale dates are dates
        assertEquals( "\"North\",\"5.25\",\"1/2/24\"\n\"North\",\"2.25\",\n", renderFile( "JsonDataFactory", "orders.json" ) );
        assertEquals( "\"North\",\"5.25\",\"1/2/24\"\n\"North\",\"2.25\",\n", renderFile( "XmlDataFactory", "orders-data.xml" ) );
    }

    /** A report over the table "orders" of a file, read by a data factory of com.inet.report.database.xml. */
    private static String renderFile( String factory, String file ) throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        DataSourceConfiguration config = new DataSourceConfiguration( factory );
        config.setDatabaseClassname( "com.inet.report.database.xml." + factory );
        Properties props = new Properties();
        props.setProperty( "file", new File( DataSourceTest.class.getResource( file ).toURI() ).getPath() );
        config.addProperties( props );
        ds.setDataSourceConfiguration( config );
        TableSource ts = ds.createTableSource( "orders" );
        ts.refresh();
        assertArrayEquals( new int[] { Field.NUMBER, Field.STRING, Field.NUMBER, Field.DATE }, ts.getColumnTypes() );
        FormulaField net = engine.getFields().addFormulaField( "net", "{orders.amount} / 2", FormulaField.FORMULA_USER );
        Section detail = engine.getArea( "D" ).getSection( 0 );
        detail.addFieldElement( ts.getDatabaseField( "region" ), 0, 0, 1000, 200 );
        detail.addFieldElement( net, 1000, 0, 1000, 200 );
        detail.addFieldElement( ts.getDatabaseField( "day" ), 2000, 0, 1000, 200 );
        engine.setSF( "{orders.id} <> 2" );
        return render( engine );
    }

    @Test
    void jsonListOfPlainValues() throws Exception {
        // a list of plain values inside a record leaves the keys after it in that record
        assertEquals( "\"North\"\n\"South\"\n", renderJson( "{\"orders\": [{\"id\": 1, \"tags\": [\"a\", \"b\"], \"region\": \"North\"},"
            + " {\"id\": 2, \"tags\": [\"c\"], \"region\": \"South\"}]}", "region" ) );
    }

    /** A report over the table "orders" of a JSON text, with the given column in its detail section. */
    private static String renderJson( String json, String column ) throws Exception {
        File file = File.createTempFile( "orders", ".json" );
        file.deleteOnExit();
        Files.writeString( file.toPath(), json );
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        DataSourceConfiguration config = new DataSourceConfiguration( "JsonDataFactory" );
        config.setDatabaseClassname( "com.inet.report.database.xml.JsonDataFactory" );
        config.addProperty( "file", file.getPath() );
        ds.setDataSourceConfiguration( config );
        TableSource ts = ds.createTableSource( "orders" );
        ts.refresh();
        engine.getArea( "D" ).getSection( 0 ).addFieldElement( ts.getDatabaseField( column ), 0, 0, 1000, 200 );
        return render( engine );
    }

    @Test
    void validateRefusesMissingFile() throws Exception {
        // the check of the data-source dialog: without a JDBC driver the data source validator reads the table infos
        DataSourceConfiguration config = new DataSourceConfiguration( "jsonCheck" );
        config.setDatabaseClassname( "com.inet.report.database.xml.JsonDataFactory" );
        config.addProperty( "file", "missing.json" );
        assertInstanceOf( FileNotFoundException.class, assertThrows( ReportException.class, config::validate ).getCause() );
    }

    @Test
    void postgreSqlDateAndTimeFromParts() {
        // the parts are SQL expressions (e.g. columns), joined into one string that PostgreSQL converts
        DatabasePostgreSql db = new DatabasePostgreSql();
        assertEquals( "to_date(2024||'/'||1||'/'||2,'YYYY/mm/dd')", db.convertToDate( "2024", "1", "2" ) );
        assertEquals( "cast(10||':'||5||':'||7 as time)", db.convertToTime( "10", "5", "7" ) );
    }

    @Test
    void dataSetOnTheEngine() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        TableSource ts = engine.getDatabaseTables().getDatasource( 0 ).createTableSource( "T", "T" );
        ts.addColumn( "name", Field.STRING );
        ts.addColumn( "qty", Field.NUMBER );
        engine.setData( new String[] { "T.name", "T.qty" }, new Object[][] { { "b", 2 }, { "a", 3 }, { "c", null } } );
        Fields fields = engine.getFields();
        FormulaField twice = fields.addFormulaField( "twice", "if isNull({T.qty}) then -1 else {T.qty} * 2", FormulaField.FORMULA_USER );
        Section detail = engine.getArea( "D" ).getSection( 0 );
        detail.addFieldElement( ts.getDatabaseField( "name" ), 0, 0, 1000, 200 );
        detail.addFieldElement( twice, 1000, 0, 1000, 200 );
        fields.addSortField( ts.getDatabaseField( "name" ), SortField.ASCENDING_ORDER );
        assertEquals( "\"a\",\"6.00\"\n\"b\",\"4.00\"\n\"c\",\"-1.00\"\n", render( engine ) );
    }
}
