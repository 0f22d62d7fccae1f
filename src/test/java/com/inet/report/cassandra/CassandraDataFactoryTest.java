/*
 * Starts a real Cassandra node in a separate Java 17 process and checks that reports read through
 * the Cassandra data factory return the expected rows. startNode finds a Java 17, lets Maven write
 * the node's classpath into cp.txt, writes a single-node configuration on free ports, and launches
 * the daemon. It polls the node's log until startup completes. The test writes rows over CQL,
 * starts the server plugins, and renders two CSV reports, one from a table and one from a CQL
 * command. Both the plugin manager and the node process are torn down in nested finally blocks.
 */
package com.inet.report.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.datastax.oss.driver.api.core.CqlSession;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.RDC;
import com.inet.report.Section;
import com.inet.report.SortField;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A report reads the rows of a table and of a CQL command through the Cassandra data factory of the running server,
 * from a Cassandra node (org.apache.cassandra:cassandra-all 5.0, which runs on Java 17 only) that the test starts in a
 * Java 17 process; skipped without a Java 17 under /usr/lib/jvm or without mvn to resolve the node's classpath.
 */
public class CassandraDataFactoryTest
{
    /**
     * Binds port 0 so the system picks a free port, then closes the socket and returns the number
     * for the node to bind.
     */
    private static int freePort() throws Exception
    {
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            return socket.getLocalPort();
        }
    }

    /** Starts a Cassandra node with its data in the folder and waits until it takes CQL clients. */
    private static Process startNode( Path folder, int cqlPort ) throws Exception
    {
        // Picks installed JDK folders whose names contain 17 and that have an executable java;
        // listFiles returns null when the folder does not exist, hence the null check.
        File[] jdks = new File( "/usr/lib/jvm" ).listFiles( f -> f.getName().contains( "17" ) && new File( f, "bin/java" ).canExecute() );
        assumeTrue( jdks != null && jdks.length > 0, "no Java 17" );
        // A minimal project whose only dependency is cassandra-all, so dependency:build-classpath
        // writes exactly the node's classpath.
        Files.writeString( folder.resolve( "pom.xml" ), "<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><artifactId>node</artifactId>"
            + "<version>1</version><dependencies><dependency><groupId>org.apache.cassandra</groupId><artifactId>cassandra-all</artifactId>"
            + "<version>5.0.9</version></dependency></dependencies></project>" );
        Process mvn;
        try
        {
            mvn = new ProcessBuilder( "mvn", "-q", "-B", "dependency:build-classpath", "-Dmdep.outputFile=cp.txt" ).directory( folder.toFile() ).redirectErrorStream( true )
                .redirectOutput( folder.resolve( "mvn.log" ).toFile() ).start();
        }
        catch( Exception e )
        {
            // A failure to start mvn skips the test; the return only satisfies definite
            // assignment, because assumeTrue(false) throws.
            assumeTrue( false, "no mvn: " + e );
            return null;
        }
        // A timeout after 300 seconds or a non-zero exit also skips rather than fails; details are
        // in mvn.log.
        assumeTrue( mvn.waitFor( 300, TimeUnit.SECONDS ) && mvn.exitValue() == 0, "the classpath of cassandra-all was not resolved" );
        String data = folder.resolve( "data" ).toString();
        // The storage port is also the seed address, so the single node seeds itself.
        int storagePort = freePort();
        // One token, all data directories under the test folder, loopback addresses, and CQL on
        // the port the client will use.
        Files.writeString( folder.resolve( "cassandra.yaml" ), "cluster_name: test\nnum_tokens: 1\ninitial_token: 0\n"
            + "partitioner: org.apache.cassandra.dht.Murmur3Partitioner\ncommitlog_sync: periodic\ncommitlog_sync_period: 10000ms\n"
            + "commitlog_directory: " + data + "/commitlog\ndata_file_directories: [" + data + "/data]\nsaved_caches_directory: " + data + "/caches\n"
            + "hints_directory: " + data + "/hints\ncdc_raw_directory: " + data + "/cdc\nseed_provider:\n"
            + "  - class_name: org.apache.cassandra.locator.SimpleSeedProvider\n    parameters:\n      - seeds: \"127.0.0.1:" + storagePort + "\"\n"
            + "listen_address: 127.0.0.1\nstorage_port: " + storagePort + "\nrpc_address: 127.0.0.1\nnative_transport_port: " + cqlPort + "\n"
            + "start_native_transport: true\nendpoint_snitch: SimpleSnitch\n" );
        // Runs the first matching JDK in the foreground with a capped heap; the two cassandra
        // properties shorten the waits a single node makes at start.
        List<String> command = new ArrayList<>( List.of( jdks[0] + "/bin/java", "-Xmx512m", "-Dcassandra.config=" + folder.resolve( "cassandra.yaml" ).toUri(),
            "-Dcassandra-foreground=yes", "-Dcassandra.storagedir=" + data, "-Dcassandra.skip_wait_for_gossip_to_settle=0", "-Dcassandra.ring_delay_ms=100" ) );
        for( String pack : new String[] { "java.base/java.lang", "java.base/java.nio", "java.base/java.util", "java.base/java.util.concurrent", "java.base/java.io",
            "java.base/java.util.concurrent.atomic", "java.base/java.lang.reflect", "java.base/java.net", "java.base/sun.nio.ch", "java.base/jdk.internal.ref",
            "java.base/jdk.internal.misc", "java.base/jdk.internal.reflect", "java.base/jdk.internal.math", "java.base/jdk.internal.loader", "java.base/java.math" } )
        {
            // Opens these JDK packages to the classpath, because Java 17's module system otherwise
            // blocks the node's reflective access to them.
            command.add( "--add-opens=" + pack + "=ALL-UNNAMED" );
        }
        command.addAll( List.of( "-cp", Files.readString( folder.resolve( "cp.txt" ) ).trim(), "org.apache.cassandra.service.CassandraDaemon" ) );
        Process node = new ProcessBuilder( command ).redirectErrorStream( true ).redirectOutput( folder.resolve( "node.log" ).toFile() ).start();
        // Polls the log up to 120 times every 500 ms, about a minute in all, and fails at once
        // with the log if the process exits.
        for( int i = 0; i < 120; i++ )
        {
            if( Files.readString( folder.resolve( "node.log" ) ).contains( "Startup complete" ) )
            {
                return node;
            }
            assertTrue( node.isAlive(), () -> "the node stopped: " + readLog( folder ) );
            Thread.sleep( 500 );
        }
        // After the time runs out, the process is killed so it does not outlive the test.
        node.destroyForcibly();
        throw new AssertionError( "the node did not start: " + readLog( folder ) );
    }

    /**
     * Returns the exception text when the log cannot be read, so a failure message always has
     * content.
     */
    private static String readLog( Path folder )
    {
        try
        {
            return Files.readString( folder.resolve( "node.log" ) );
        }
        catch( Exception e )
        {
            return e.toString();
        }
    }

    /**
     * Builds a CSV report over either a table or a CQL command; a non-null command wins. The
     * report shows region and amount sorted ascending by amount, so the row order does not depend
     * on how Cassandra returns partitions. Carriage returns are stripped.
     */
    private static String render( DataSourceConfiguration config, String table, String command ) throws Exception
    {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        ds.setDataSourceConfiguration( config );
        TableSource ts = command == null ? ds.createTableSource( table, "T" ) : ds.createTableSourceCommand( "T", command );
        ts.refresh();
        Section detail = engine.getArea( "D" ).getSection( 0 );
        detail.addFieldElement( ts.getDatabaseField( "region" ), 0, 0, 1000, 200 );
        detail.addFieldElement( ts.getDatabaseField( "amount" ), 1000, 0, 1000, 200 );
        engine.getFields().addSortField( ts.getDatabaseField( "amount" ), SortField.ASCENDING_ORDER );
        ExportTestRun.render( engine, null );
        return new String( engine.getPageData( 1 ), StandardCharsets.UTF_8 ).replace( "\r", "" );
    }

    @Test
    public void reportReadsTableAndCommand( @TempDir Path folder ) throws Exception
    {
        int cqlPort = freePort();
        Process node = startNode( folder, cqlPort );
        try
        {
            // SimpleSnitch names its data center datacenter1, which the driver must be told to use
            // as its local one.
            try( CqlSession session = CqlSession.builder().addContactPoint( new InetSocketAddress( "127.0.0.1", cqlPort ) ).withLocalDatacenter( "datacenter1" ).build() )
            {
                session.execute( "CREATE KEYSPACE shop WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}" );
                session.execute( "CREATE TABLE shop.orders (id int PRIMARY KEY, region text, amount double)" );
                session.execute( "INSERT INTO shop.orders (id, region, amount) VALUES (1, 'North', 20)" );
                session.execute( "INSERT INTO shop.orders (id, region, amount) VALUES (2, 'South', 5)" );
                session.execute( "INSERT INTO shop.orders (id, region, amount) VALUES (3, 'North', 7.5)" );
            }
            ExportTestRun.useConfigFolder( folder );
            ServerPluginManager spm = ServerPluginManager.getInstance();
            spm.getStartProperties().setProperty( "serverPort", "0" );
            spm.getStartProperties().setProperty( "bindAddress", "127.0.0.1" );
            spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
            try
            {
                assertTrue( spm.isPluginLoaded( "datasource.cassandra" ), spm.getPluginLoadError( "datasource.cassandra" ) );
                DataSourceConfiguration config = new DataSourceConfiguration( "cassandra", "" );
                config.setDatabaseClassname( CassandraDataFactory.class.getName() );
                Properties props = new Properties();
                props.setProperty( "hosts", "127.0.0.1" );
                props.setProperty( "port", Integer.toString( cqlPort ) );
                props.setProperty( "datacenter", "datacenter1" );
                props.setProperty( "keyspace", "shop" );
                config.addProperties( props );

                // The amounts 20, 5 and 7.5 sort to 5, 7.5 and 20, and the CSV shows them with two
                // decimals.
                assertEquals( "\"South\",\"5.00\"\n\"North\",\"7.50\"\n\"North\",\"20.00\"\n", render( config, "orders", null ) );
                // the columns of a command come from the command limited to one row, put before ALLOW FILTERING
                assertEquals( "\"North\",\"7.50\"\n\"North\",\"20.00\"\n",
                              render( config, null, "SELECT region, amount FROM shop.orders WHERE region = 'North' LIMIT 10 ALLOW FILTERING" ) );
            }
            finally
            {
                spm.reset();
                // Cleared so that later tests in this JVM do not pick up the temporary folder's
                // configuration.
                System.clearProperty( "clearreports.configfile" );
            }
        }
        finally
        {
            // Runs even when an assertion fails, then waits up to 20 seconds for the node to exit.
            node.destroy();
            node.waitFor( 20, TimeUnit.SECONDS );
        }
    }
}
