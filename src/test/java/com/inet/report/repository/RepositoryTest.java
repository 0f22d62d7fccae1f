package com.inet.report.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.BaseUtils;
import com.inet.report.RDC;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.milton.FolderResource;
import com.inet.report.repository.db.DbConnection;
import com.inet.report.repository.db.DbRepository;
import com.inet.report.repository.filesystem.FileRepository;
import com.inet.report.repository.persistence.PersistenceRepository;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.shared.servlet.PortChecker;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.webserver.WebServerPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The repository plugin on a server of the build without licence key: the manager refuses to activate a repository
 * (the licence gate), so the stores are used directly as the manager would after the gate. A report is stored, listed,
 * read back and found by the search of each store; over HTTP the WebDAV servlet and the Echo2 repository browser
 * answer.
 */
public class RepositoryTest
{

    @TempDir
    static Path folder;

    private static String port;

    /**
     * Starts the server on a temporary configuration.
     *
     * @throws Exception if the start fails
     */
    @BeforeAll
    static void start() throws Exception
    {
        System.setProperty( "java.util.prefs.userRoot", folder.resolve( "prefs" ).toString() );
        Properties config = new Properties();
        config.setProperty( "AppDataPath", folder.resolve( "data" ).toString() );
        Path configFile = folder.resolve( "config.properties" );
        try( Writer writer = Files.newBufferedWriter( configFile ) )
        {
            config.store( writer, null );
        }
        System.setProperty( "clearreports.configfile", configFile.toUri().toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_PORT, "0" );
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_BIND_ADDRESS, "127.0.0.1" );
        spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
        assertTrue( spm.isPluginLoaded( "repository" ), spm.getPluginLoadError( "repository" ) );
        port = spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS );
    }

    /**
     * Stops the server.
     */
    @AfterAll
    static void stop()
    {
        ServerPluginManager.getInstance().reset();
        System.clearProperty( "clearreports.configfile" );
    }

    /**
     * Without a plus licence the manager activates no repository.
     */
    @Test
    public void licenceGateRefusesActivation() throws Exception
    {
        RepositoryManager manager = RepositoryManager.getInstance();
        assertFalse( manager.setActiveRepository( new FileRepository( Files.createDirectories( folder.resolve( "gated" ) ).toUri() ) ) );
        assertNull( manager.getActiveRepository() );
    }

    /**
     * A report stored in the file system store is listed, read back and found by its title, then removed with its folder.
     */
    @Test
    public void fileStoreKeepsAndFindsReport() throws Exception
    {
        Repository repository = new FileRepository( Files.createDirectories( folder.resolve( "filestore" ) ).toUri() );
        storeListReadFind( repository, "Quarterly Turnover" );
    }

    /**
     * A report stored in the persistence store is listed, read back and found by its title, then removed with its folder.
     */
    @Test
    public void persistenceStoreKeepsAndFindsReport() throws Exception
    {
        storeListReadFind( new PersistenceRepository(), "Annual Inventory" );
    }

    /**
     * A store whose resource listing fails leaves no privileged account on the thread that asked for the search's
     * iterator.
     */
    @Test
    public void failedListingLeavesNoPrivilegedScope()
    {
        Repository failing = (Repository)Proxy.newProxyInstance( Repository.class.getClassLoader(), new Class<?>[] { Repository.class }, ( proxy, method, args ) -> {
            throw new IllegalStateException( "store not reachable" );
        } );
        assertFalse( UserAccountScope.isInScope() );
        assertThrows( IllegalStateException.class, () -> new RepositorySearchEngine( failing, false ).iterator() );
        assertFalse( UserAccountScope.isInScope() );
    }

    /**
     * A report stored in the database store on PostgreSQL (TEST_PG_URL, TEST_PG_USER, TEST_PG_PASSWORD, else skipped)
     * is listed, read back and found by its title, then removed with its folder.
     */
    @Test
    public void databaseStoreKeepsAndFindsReport() throws Exception
    {
        String url = System.getenv( "TEST_PG_URL" );
        assumeTrue( url != null, "TEST_PG_URL is not set" );
        // the location of a database repository: JDBC URL;user;encrypted password;driver class
        URI location = URI.create( url + ";" + System.getenv( "TEST_PG_USER" ) + ";" + BaseUtils.encrypt( System.getenv( "TEST_PG_PASSWORD" ) )
                        + ";org.postgresql.Driver" );
        DbConnection connection = new DbConnection( location );
        connection.createTables();
        connection.closeConnection();
        DbRepository repository = new DbRepository( location );
        try
        {
            storeListReadFind( repository, "Monthly Payroll" );
        }
        finally
        {
            repository.stopIndexer();
        }
    }

    /**
     * A repo: URL is read from the active repository: without licence there is none.
     */
    @Test
    public void repoUrlNeedsActiveRepository()
    {
        RuntimeException refusal = assertThrows( RuntimeException.class, () -> URI.create( "repo:/reports/sales.rpt" ).toURL().openStream().close() );
        assertEquals( "NoActiveRepositoryException", refusal.getClass().getSimpleName() );
    }

    /**
     * Folders are found by their path; a name with a path separator or a leading dot is no valid name.
     */
    @Test
    public void pathsAndNames() throws Exception
    {
        Repository repository = new FileRepository( Files.createDirectories( folder.resolve( "paths" ) ).toUri() );
        CCFolder sub = repository.getRoot().createFolder( "a" ).createFolder( "b" );
        assertEquals( sub.getLocation(), repository.getFolder( "/a/b" ).getLocation() );
        assertThrows( IllegalArgumentException.class, () -> repository.getRoot().createFolder( "x/y" ) );
        assertFalse( FolderResource.isValidName( ".hidden.rpt", true ) );
        assertFalse( FolderResource.isValidName( "a?b", false ) );
        assertTrue( FolderResource.isValidName( "sales.rpt", true ) );
    }

    /**
     * Two handles of one stored report are equal and hash alike.
     */
    @Test
    public void equalResourcesHashAlike() throws Exception
    {
        Repository repository = new FileRepository( Files.createDirectories( folder.resolve( "hash" ) ).toUri() );
        CCResource created = repository.getRoot().createResource( "sales.rpt" );
        assertTrue( created.setData( new ByteArrayInputStream( new byte[] { 1 } ) ) );
        CCResource found = repository.getResource( "/sales.rpt" );
        assertEquals( created, found );
        assertEquals( created.hashCode(), found.hashCode() );
    }

    /**
     * With the server running, a WebDAV PROPFIND on /repository gets the answer of the servlet: no repository is
     * active without licence, so the repository is disabled.
     */
    @Test
    public void propfindAnswersRepositoryDisabled() throws Exception
    {
        HttpRequest propfind = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port + "/repository/" ) ).header( "Depth", "1" )
                        .method( "PROPFIND", HttpRequest.BodyPublishers.noBody() ).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send( propfind, HttpResponse.BodyHandlers.ofString() );
        assertEquals( 404, response.statusCode() );
        assertTrue( response.body().contains( "repositoryDisabled" ), response.body() );
    }

    /**
     * The Echo2 repository browser answers with the page that starts the Echo2 client engine; the first synchronization
     * of the client builds the browser, which shows the licence refusal in a dialog.
     */
    @Test
    public void echoRepositoryBrowserShowsLicenceRefusal() throws Exception
    {
        HttpClient client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        URI page = URI.create( "http://127.0.0.1:" + port + "/repositorybrowser.embedded" );
        HttpResponse<String> start = client.send( HttpRequest.newBuilder( page ).build(), HttpResponse.BodyHandlers.ofString() );
        assertEquals( 200, start.statusCode() );
        assertTrue( start.body().contains( "EchoClientEngine.init('/repositorybrowser.embedded'" ), start.body() );

        // the first message of the client engine: the properties of the browser
        String init = "<client-message trans-id=\"0\" type=\"initialize\"><message-part processor=\"EchoClientAnalyzer\">"
                        + "<property type=\"text\" name=\"navigatorPlatform\" value=\"Linux\"/>"
                        + "<property type=\"text\" name=\"navigatorUserAgent\" value=\"Mozilla/5.0\"/></message-part></client-message>";
        HttpRequest sync = HttpRequest.newBuilder( URI.create( page + "?serviceId=Echo.Synchronize" ) ).header( "Content-Type", "text/xml; charset=UTF-8" )
                        .POST( HttpRequest.BodyPublishers.ofString( init ) ).build();
        HttpResponse<String> message = client.send( sync, HttpResponse.BodyHandlers.ofString() );
        assertEquals( 200, message.statusCode() );
        assertTrue( message.body().startsWith( "<?xml" ) && message.body().contains( "<server-message" ), message.body() );
        assertTrue( message.body().contains( LicenseKeyInfo.getCurrent().getErrorMessage() ), message.body() );
    }

    /**
     * The JSON-RPC command "repository" of the plugin jsonrepository (the designer's access to the repository) lists
     * the files of a folder only from the active repository: without licence it answers that there is none.
     */
    @Test
    public void jsonRpcListAnswersNoActiveRepository() throws Exception
    {
        assertTrue( ServerPluginManager.getInstance().isPluginLoaded( "jsonrepository" ), ServerPluginManager.getInstance().getPluginLoadError( "jsonrepository" ) );
        HttpRequest files = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port + "/jsonrpc/repository" ) )
                        .POST( HttpRequest.BodyPublishers.ofString( "{\"jsonrpc\":\"2.0\",\"method\":\"Files\",\"params\":[\"/\"],\"id\":1}" ) ).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send( files, HttpResponse.BodyHandlers.ofString() );
        assertEquals( 200, response.statusCode() );
        assertTrue( response.body().contains( "No active repository on this server" ), response.body() );
    }

    /**
     * A temporary resource (name starting with ".~") of the persistence store is listed as temporary resource.
     */
    @Test
    public void persistenceStoreListsTempResource() throws Exception
    {
        CCFolder temp = new PersistenceRepository().getRoot().createFolder( "temp" + System.nanoTime() );
        assertTrue( temp.createResource( ".~sales.rpt" ).setData( new ByteArrayInputStream( new byte[] { 1 } ) ) );
        Set<String> names = temp.listTempResources().stream().map( CCResource::getName ).collect( Collectors.toSet() );
        assertTrue( temp.delete( true ) );
        assertEquals( Set.of( ".~sales.rpt" ), names );
    }

    /**
     * The brackets around a search of two terms joined by AND belong to neither property name nor value.
     */
    @Test
    public void searchInBracketsKeepsNameAndValue() throws Exception
    {
        RepositorySearchEngine search = new FileRepository( Files.createDirectories( folder.resolve( "brackets" ) ).toUri() ).getSearchEngine();
        AndSearchExpression and = search.parseExpression( "(NAME:sales && TITLE:turnover)" ).getSearchExpression();
        assertEquals( "NAME", ( (SearchCondition)( (OrSearchExpression)and.get( 0 ) ).get( 0 ) ).getLeftOperand() );
        assertEquals( "turnover", ( (SearchCondition)( (OrSearchExpression)and.get( 1 ) ).get( 0 ) ).getRightOperand() );
    }

    /**
     * Stores a report with the title in the folder "reports", lists it, reads it back and searches it by a word of its
     * title.
     */
    private static void storeListReadFind( Repository repository, String title ) throws Exception
    {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        engine.getSummaryInfo().setReportTitle( title );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RDC.saveEngine( out, engine );
        byte[] report = out.toByteArray();

        // the persistence of the server outlives the test: a folder of its own, removed at the end
        String folderName = "reports" + System.nanoTime();
        CCFolder reports = repository.getRoot().createFolder( folderName );
        CCResource resource = reports.createResource( "sales.rpt" );
        assertTrue( resource.setData( new ByteArrayInputStream( report ) ) );

        Set<String> names = repository.getFolder( "/" + folderName ).getResources().stream().map( CCResource::getName ).collect( Collectors.toSet() );
        assertEquals( Set.of( "sales.rpt" ), names );
        try( InputStream in = repository.getResource( "/" + folderName + "/sales.rpt" ).getDataStream( true ) )
        {
            assertArrayEquals( report, in.readAllBytes() );
        }

        RepositorySearchEngine search = repository.getSearchEngine();
        search.initialize();
        search.getIndexer().startIndex();
        search.addEntry( resource );
        Set<String> found = Set.of();
        for( int i = 0; i < 100 && found.isEmpty(); i++ )
        {
            Thread.sleep( 50 );
            found = search.search2( title.split( " " )[1].toLowerCase() );
        }
        assertEquals( 1, found.size(), found.toString() );
        assertTrue( found.iterator().next().endsWith( "sales.rpt" ), found.toString() );
        assertTrue( search.search2( "nosuchword" ).isEmpty() );
        assertTrue( reports.delete( true ) );
        assertFalse( reports.exists() );
    }
}
