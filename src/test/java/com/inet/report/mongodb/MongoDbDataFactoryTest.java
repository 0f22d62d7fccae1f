/*
 * Starts an in-memory MongoDB server and the report server's plugins, fills a collection through a
 * MongoDB client, and then renders CSV reports whose datasource uses the MongoDB data factory
 * class and the server's URI. The helper report builds a one-table report, either on the whole
 * collection or on a JSON "find" command. It places two fields, sorts by amount and renders the
 * report. The test compares the text of the first page, so both servers must run before any report
 * is built. The finally block resets the plugin manager, shuts the MongoDB server down and clears
 * the configuration file property for later tests.
 */
package com.inet.report.mongodb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.Field;
import com.inet.report.RDC;
import com.inet.report.Section;
import com.inet.report.SortField;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * A report reads the documents of a collection through the MongoDB data factory of the running server, from an
 * in-memory MongoDB server; a "find" command filters them.
 */
public class MongoDbDataFactoryTest
{
    /**
     * Builds a CSV-export engine whose first datasource uses the given configuration; a null
     * command reads the collection "orders" under alias T, any other command defines table T
     * itself.
     */
    private static Engine report( DataSourceConfiguration config, String command ) throws Exception
    {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        ds.setDataSourceConfiguration( config );
        TableSource ts = command == null ? ds.createTableSource( "orders", "T" ) : ds.createTableSourceCommand( "T", command );
        // The refresh comes before every getDatabaseField lookup on this table source.
        ts.refresh();
        Section detail = engine.getArea( "D" ).getSection( 0 );
        detail.addFieldElement( ts.getDatabaseField( "region" ), 0, 0, 1000, 200 );
        detail.addFieldElement( ts.getDatabaseField( "amount" ), 1000, 0, 1000, 200 );
        // Sorting ascending by amount fixes the row order: the amounts 20, 5 and 7.5 come out as
        // 5, 7.5, 20, as the expected CSV shows.
        engine.getFields().addSortField( ts.getDatabaseField( "amount" ), SortField.ASCENDING_ORDER );
        ExportTestRun.render( engine, null );
        // The amounts mix integers (20, 5) and a double (7.5), yet the column must be typed as a
        // number; the expected text shows every amount with two decimals.
        assertEquals( Field.NUMBER, ts.getDatabaseField( "amount" ).getValueType() );
        return engine;
    }

    @Test
    public void reportReadsCollection( @TempDir Path folder ) throws Exception
    {
        // Points the configuration at the temporary folder before the plugin manager is
        // initialized.
        ExportTestRun.useConfigFolder( folder );
        MongoServer server = new MongoServer( new MemoryBackend() );
        // The returned address supplies the host and port for the connection URI used by both the
        // client and the factory.
        InetSocketAddress address = server.bind();
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Port 0 and the loopback address keep the report server off any fixed port.
        spm.getStartProperties().setProperty( "serverPort", "0" );
        spm.getStartProperties().setProperty( "bindAddress", "127.0.0.1" );
        spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
        String uri = "mongodb://" + address.getHostString() + ":" + address.getPort() + "/reports";
        try( MongoClient client = MongoClients.create( uri ) )
        {
            // Fails with the plugin's load error as the message when the MongoDB datasource plugin
            // did not load.
            assertTrue( spm.isPluginLoaded( "datasource.mongodb" ), spm.getPluginLoadError( "datasource.mongodb" ) );
            client.getDatabase( "reports" ).getCollection( "orders" ).insertMany( List.of(
                new Document( "region", "North" ).append( "amount", 20 ), new Document( "region", "South" ).append( "amount", 5 ),
                new Document( "region", "North" ).append( "amount", 7.5 ) ) );
            // The factory class name and the "uri" property tell the datasource which factory to
            // use and where the documents are.
            DataSourceConfiguration config = new DataSourceConfiguration( "mongo", "" );
            config.setDatabaseClassname( MongoDbDataFactory.class.getName() );
            Properties props = new Properties();
            props.setProperty( "uri", uri );
            config.addProperties( props );

            Engine engine = report( config, null );
            // Removing carriage returns makes the comparison independent of the line separator.
            assertEquals( "\"South\",\"5.00\"\n\"North\",\"7.50\"\n\"North\",\"20.00\"\n",
                          new String( engine.getPageData( 1 ), StandardCharsets.UTF_8 ).replace( "\r", "" ) );

            // The command names "reports.orders" and filters on region North, so only the amounts
            // 7.5 and 20 remain, in sorted order.
            engine = report( config, "{\"find\": \"reports.orders\", \"region\": \"North\"}" );
            assertEquals( "\"North\",\"7.50\"\n\"North\",\"20.00\"\n",
                          new String( engine.getPageData( 1 ), StandardCharsets.UTF_8 ).replace( "\r", "" ) );

            // a collection without documents gives a report without rows
            Engine empty = RDC.createEmptyEngine( Engine.EXPORT_CSV );
            Datasource ds = empty.getDatabaseTables().getDatasource( 0 );
            ds.setDataSourceConfiguration( config );
            TableSource ts = ds.createTableSource( "orders", "T" );
            ts.refresh();
            empty.getArea( "D" ).getSection( 0 ).addFieldElement( ts.getDatabaseField( "region" ), 0, 0, 1000, 200 );
            // The documents are deleted after the refresh, so the field comes from a filled
            // collection while rendering then finds none.
            client.getDatabase( "reports" ).getCollection( "orders" ).deleteMany( new Document() );
            ExportTestRun.render( empty, null );
            assertEquals( "", new String( empty.getPageData( 1 ), StandardCharsets.UTF_8 ).trim() );

            // the syntax check of a command
            MongoDbDataFactory factory = new MongoDbDataFactory();
            // A null message means the command is accepted; a command without "find" gets the
            // rejection text instead.
            assertNull( factory.getSqlSyntax().getValidateMessage( "{\"find\": \"orders\"}" ) );
            assertEquals( "MongoDB command is not safe. \"find\" is missing!", factory.getSqlSyntax().getValidateMessage( "{\"delete\": \"orders\"}" ) );
        }
        finally
        {
            spm.reset();
            server.shutdown();
            System.clearProperty( "clearreports.configfile" );
        }
    }
}
