package com.inet.pdfc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.id.GUID;
import com.inet.lib.json.EncodedReader;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.ConfigurableDataSource;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.PageCountListener;
import com.inet.pdfc.generator.PageDataGenerator;
import com.inet.pdfc.generator.filter.FilterFactory;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.junit.PdfcAssert;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.pagegraphics.PageGraphicsData;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.interfaces.ComparatorFactory;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.server.persistence.FileComparePersistenceFactory;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.PortChecker;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.webserver.WebServerPlugin;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The comparison plugins of a running server, on a configuration without a licence key.
 */
public class ComparisonJobsTest
{
    @TempDir
    static Path folder;

    private static String port;

    private static byte[] first;

    private static byte[] second;

    @BeforeAll
    static void start() throws Exception
    {
        System.setProperty( "java.util.prefs.userRoot", folder.resolve( "prefs" ).toString() );
        Properties config = new Properties();
        config.setProperty( "AppDataPath", folder.toString() );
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
        port = spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS );
        assertNotNull( port );
        UserAccount user = UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData() );
        UserManager.getInstance().setCurrentUserAccountIDForAllThreads( user.getID() );
        first = pdf( "The quick brown fox jumps" );
        second = pdf( "The quick red fox jumps" );
    }

    @AfterAll
    static void stop()
    {
        UserManager.getInstance().setCurrentUserAccountIDForAllThreads( null );
        ServerPluginManager.getInstance().reset();
        System.clearProperty( "clearreports.configfile" );
    }

    /**
     * The REST API takes the two PDFs and runs the comparison: without a licence key the comparison ends with the
     * licence refusal, which the status of the comparison reports.
     */
    @Test
    public void restCompareIsRefusedWithoutLicence() throws Exception
    {
        assertTrue( ServerPluginManager.getInstance().isPluginLoaded( "comparison.api" ) );
        String before = get( "/api/comparison/list" );
        String answer = post( "/api/comparison/compare?result=log", "file", null );
        assertTrue( answer.startsWith( "500 " ) && answer.contains( "compare.state.error" ), answer );
        // the list of the user's comparisons names the new one
        String guid = Arrays.stream( get( "/api/comparison/list" ).replaceAll( "^\\d+ \\[|\\]$|\"", "" ).split( "," ) )
                            .filter( id -> !before.contains( id ) ).findFirst().orElseThrow();
        String status = get( "/api/comparison/" + guid + "/status" );
        assertTrue( status.contains( "No license key" ), status );
    }

    /**
     * The plugin comparison.webgui serves its page; as the page does, a new comparison is made over the web socket, the
     * service methods of the plugin's servlet upload the two PDFs into it and execute it; without a licence key the
     * comparison ends with the licence refusal.
     */
    @Test
    public void webGuiCompareIsRefusedWithoutLicence() throws Exception
    {
        assertTrue( ServerPluginManager.getInstance().isPluginLoaded( "comparison.webgui" ) );
        // the page of the web GUI, with the upload form and the combined client script
        HttpClient browser = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        HttpResponse<String> page = browser.send( HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port + "/comparison" ) ).build(),
                                                  HttpResponse.BodyHandlers.ofString() );
        assertEquals( 200, page.statusCode() );
        assertTrue( page.body().contains( "pdfc-first" ) && page.body().contains( "pdfc.app.js" ), page.body() );
        // as the page: a request to the web socket's path opens the session, the event "connect" over the web socket
        // creates a new comparison, "initialdata" names it
        browser.send( HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port + "/websocket" ) ).build(), HttpResponse.BodyHandlers.discarding() );
        CompletableFuture<String> initialData = new CompletableFuture<>();
        WebSocket socket = browser.newWebSocketBuilder()
                        .buildAsync( URI.create( "ws://127.0.0.1:" + port + "/websocket?id=webguitest" ), new WebSocket.Listener()
                        {
                            private final ByteArrayOutputStream message = new ByteArrayOutputStream();

                            @Override
                            public CompletionStage<?> onBinary( WebSocket webSocket, ByteBuffer data, boolean last )
                            {
                                byte[] bytes = new byte[data.remaining()];
                                data.get( bytes );
                                message.writeBytes( bytes );
                                if( last )
                                {
                                    // the server's events are encoded; the product's reader reads them
                                    try( EncodedReader reader = new EncodedReader( new ByteArrayInputStream( message.toByteArray() ) ) )
                                    {
                                        StringWriter event = new StringWriter();
                                        reader.transferTo( event );
                                        if( event.toString().contains( "\"initialdata\"" ) )
                                        {
                                            initialData.complete( event.toString() );
                                        }
                                    }
                                    catch( IOException e )
                                    {
                                        initialData.completeExceptionally( e );
                                    }
                                    message.reset();
                                }
                                webSocket.request( 1 );
                                return null;
                            }
                        } ).get( 10, TimeUnit.SECONDS );
        socket.sendText( "{\"event\":\"connect\",\"data\":{}}", true );
        Matcher id = Pattern.compile( "\"guid\":\"([^\"]+)\"" ).matcher( initialData.get( 30, TimeUnit.SECONDS ) );
        assertTrue( id.find() );
        GUID guid = GUID.valueOf( id.group( 1 ) );
        ComparePersistence persistence = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class ).getPersistence( guid );
        String answer = post( "/comparison?method=uploaddocument", "attachment", "{\"guid\":\"" + guid + "\",\"first\":true,"
                        + "\"attachments\":[{\"name\":\"doc1.pdf\"},{\"name\":\"doc2.pdf\"}]}" );
        assertTrue( answer.startsWith( "200" ), answer );
        assertEquals( "doc1.pdf", persistence.getDocument( true ).getName() );
        assertEquals( "doc2.pdf", persistence.getDocument( false ).getName() );

        HttpURLConnection connection = (HttpURLConnection)URI.create( "http://127.0.0.1:" + port + "/comparison?method=execute" ).toURL().openConnection();
        connection.setRequestMethod( "POST" );
        connection.setDoOutput( true );
        connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
        try( OutputStream out = connection.getOutputStream() )
        {
            out.write( ( "{\"guid\":\"" + guid + "\"}" ).getBytes( StandardCharsets.UTF_8 ) );
        }
        assertEquals( 200, connection.getResponseCode() );
        long end = System.currentTimeMillis() + 60000;
        // the state turns to ERROR with the progress message, the error follows with the error message
        while( persistence.getCompareState().getError() == null && persistence.getCompareState().getState() != State.FINISHED
                        && System.currentTimeMillis() < end )
        {
            Thread.sleep( 50 );
        }
        assertEquals( State.ERROR, persistence.getCompareState().getState() );
        assertTrue( persistence.getCompareState().getError().getMessage().contains( "No license key" ), persistence.getCompareState().getError().getMessage() );
    }

    /**
     * The junit asserts send the two PDFs over the web socket of the plugin comparison.rpc to the server: without a
     * licence key the server answers with the licence refusal.
     */
    @Test
    public void rpcCompareIsRefusedWithoutLicence() throws Exception
    {
        assertTrue( ServerPluginManager.getInstance().isPluginLoaded( "comparison.rpc" ) );
        Path expected = Files.write( folder.resolve( "expected.pdf" ), first );
        Path actual = Files.write( folder.resolve( "actual.pdf" ), second );
        PdfcAssert.setServicePath( "http://127.0.0.1:" + port + "/websocket" );
        AssertionError error = assertThrows( AssertionError.class, () -> PdfcAssert.assertPdfEquals( expected, actual ) );
        assertTrue( String.valueOf( error.getMessage() ).contains( "No license key" ), String.valueOf( error ) );
    }

    /**
     * A comparison started through the comparison server's persistence, run by the comparator that does the steps
     * behind the licence check, draws each page of its result as PNG, also when the stored comparison is read back.
     */
    @Test
    public void storedComparisonDrawsItsPages() throws Exception
    {
        ServerPluginManager.getInstance().register( ComparatorFactory.class, new BehindTheCheckComparatorFactory() );
        GUID guid = GUID.generateNew();
        ComparePersistence persistence = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class )
                        .createPersistence( guid, new UserSession( UserManager.getInstance().getCurrentUserAccountID(), "pages" ), null );
        persistence.setProfile( BehindTheCheckComparatorFactory.profile() );
        persistence.saveDocument( "doc1.pdf", 0, new ByteArrayInputStream( first ), true, false );
        persistence.saveDocument( "doc2.pdf", 0, new ByteArrayInputStream( second ), false, false );
        persistence.comparePersistence( CompareRunnerFactory.createRunner() ).get( 30, TimeUnit.SECONDS );
        for( ComparePersistence stored : new ComparePersistence[] { persistence, new FileComparePersistenceFactory().getPersistenceSystemAccess( guid ) } )
        {
            for( boolean left : new boolean[] { true, false } )
            {
                PageGraphicsData page = stored.getPageGraphicsData( 0, left, 1, false );
                assertNotNull( page, "page of doc" + ( left ? 1 : 2 ) );
                assertEquals( 612, ImageIO.read( new ByteArrayInputStream( page.getData() ) ).getWidth() );
            }
        }
    }

    /**
     * The memory size of a render cache that holds a page is measured, as the job manager measures a comparison.
     */
    @Test
    public void renderCacheWithPageHasMemorySize() throws Exception
    {
        PdfcRenderCache cache = new PdfcRenderCache( true );
        cache.putPage( firstPage( first, "doc1.pdf" ), true );
        assertTrue( cache.getMemorySize() > 0 );
    }

    /**
     * The filter of the plugin filter.invisibleelements works as the profile's filter list says: a word drawn beside the
     * page is compared without the filter and left out with it.
     */
    @Test
    public void invisibleElementsFilterFollowsProfile() throws Exception
    {
        assertTrue( ServerPluginManager.getInstance().isPluginLoaded( "filter.invisibleelements" ) );
        Page left = firstPage( pdf( "The quick brown fox jumps", "alpha" ), "left.pdf" );
        Page right = firstPage( pdf( "The quick brown fox jumps", "omega" ), "right.pdf" );
        DefaultProfile without = new DefaultProfile();
        without.putValue( PDFCProperty.FILTERS, "" );
        DefaultProfile with = new DefaultProfile();
        with.putValue( PDFCProperty.FILTERS, "INVISIBLEELEMENTS" );

        String removed = labels( diff( left, right, without ), CompareDiffGroup::getRemovedElements );
        assertTrue( removed.contains( "alpha" ), removed );
        assertTrue( diff( left, right, with ).isEmpty() );
    }

    /**
     * The plugin parser.text reads text files for the comparison: the changed word of two text files is found.
     */
    @Test
    public void textParserFindsChangedWord() throws Exception
    {
        assertTrue( ServerPluginManager.getInstance().isPluginLoaded( "parser.text" ) );
        Page left = firstPage( "The quick brown fox\njumps over the dog\n".getBytes( StandardCharsets.UTF_8 ), "first.txt" );
        Page right = firstPage( "The quick red fox\njumps over the dog\n".getBytes( StandardCharsets.UTF_8 ), "second.txt" );
        List<CompareDiffGroup> groups = AbstractComparator.simpleDiff( left.getElementList().getList(), right.getElementList().getList(),
                                                                       new DefaultProfile(), true );
        String removed = labels( groups, CompareDiffGroup::getRemovedElements );
        String added = labels( groups, CompareDiffGroup::getAddedElements );
        assertTrue( removed.contains( "brown" ) && !removed.contains( "dog" ), removed );
        assertTrue( added.contains( "red" ) && !added.contains( "dog" ), added );
    }

    /**
     * Reads the first page of a document with the document factories of the running plugins.
     */
    private static Page firstPage( byte[] data, String name ) throws Exception
    {
        Document doc = DocumentReader.getInstance().readDocument( data, name, null );
        return doc.getPages( null, 0, -1 ).nextElement();
    }

    /**
     * Runs the input filters of a profile on both pages and diffs the remaining elements.
     */
    private static List<CompareDiffGroup> diff( Page left, Page right, DefaultProfile profile )
    {
        List<DrawableElement> first = left.getElementList().getList();
        List<DrawableElement> second = right.getElementList().getList();
        for( ISortFilter filter : FilterFactory.getFilters( profile ) )
        {
            filter.analyze( 0, new Dimension( (int)left.getWidth(), (int)left.getHeight() ), first, true );
            filter.analyze( 0, new Dimension( (int)right.getWidth(), (int)right.getHeight() ), second, false );
            first = filter.sortOrFilterPage( 0, first, true, null );
            second = filter.sortOrFilterPage( 0, second, false, null );
        }
        return AbstractComparator.simpleDiff( first, second, profile, true );
    }

    private static String labels( List<CompareDiffGroup> groups, Function<CompareDiffGroup, List<PagedElement>> side )
    {
        return groups.stream().flatMap( group -> side.apply( group ).stream() ).map( PagedElement::getLabel ).collect( Collectors.joining( " " ) );
    }

    private static String get( String path ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create( "http://127.0.0.1:" + port + path ).toURL().openConnection();
        int status = connection.getResponseCode();
        try( InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream() )
        {
            return status + " " + ( in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
    }

    /**
     * Makes a one page PDF.
     *
     * @param text the text on the page
     * @param beside words drawn left of the page, where nobody sees them
     */
    private static byte[] pdf( String text, String... beside ) throws Exception
    {
        try( PDDocument doc = new PDDocument() )
        {
            PDPage page = new PDPage();
            doc.addPage( page );
            try( PDPageContentStream content = new PDPageContentStream( doc, page ) )
            {
                content.beginText();
                content.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 14 );
                content.newLineAtOffset( 72, 700 );
                content.showText( text );
                content.endText();
                for( String word : beside )
                {
                    content.beginText();
                    content.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 14 );
                    content.newLineAtOffset( -400, 500 );
                    content.showText( word );
                    content.endText();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save( out );
            return out.toByteArray();
        }
    }

    /**
     * Posts the two PDFs as a multipart form.
     *
     * @param path the path and query
     * @param name the name of the file parts, followed by their number: "file" gives file1 and file2, "attachment" gives
     *            attachment0 and attachment1
     * @param data JSON data sent as the part "data", null for none
     * @return the status and the body, separated by a blank
     */
    private static String post( String path, String name, String data ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create( "http://127.0.0.1:" + port + path ).toURL().openConnection();
        connection.setDoOutput( true );
        connection.setRequestMethod( "POST" );
        connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary=XyZ" );
        try( OutputStream out = connection.getOutputStream() )
        {
            if( data != null )
            {
                out.write( ( "--XyZ\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n" + data + "\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
            }
            byte[][] files = { first, second };
            int offset = "file".equals( name ) ? 1 : 0;
            for( int i = 0; i < 2; i++ )
            {
                out.write( ( "--XyZ\r\nContent-Disposition: form-data; name=\"" + name + ( i + offset ) + "\"; filename=\"doc" + ( i + 1 )
                             + ".pdf\"\r\nContent-Type: application/pdf\r\n\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
                out.write( files[i] );
                out.write( "\r\n".getBytes( StandardCharsets.UTF_8 ) );
            }
            out.write( "--XyZ--\r\n".getBytes( StandardCharsets.UTF_8 ) );
        }
        int status = connection.getResponseCode();
        try( InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream() )
        {
            return status + " " + ( in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
    }

    /**
     * The comparator of a profile whose comparator is "behindthecheck": it does the steps of a comparison behind the
     * licence check, in the session of the comparison job. It reads the first page of each document into the session's
     * render cache and reports the pages, their differences and the end to the listener.
     */
    public static class BehindTheCheckComparatorFactory implements ComparatorFactory
    {
        /**
         * Returns a profile with this comparator.
         *
         * @return the profile
         */
        public static DefaultProfile profile()
        {
            DefaultProfile profile = new DefaultProfile();
            profile.putValue( IProfile.KEY_NAME, "behindthecheck" );
            profile.putValue( PDFCProperty.CONTINUOUS_COMPARE, "behindthecheck" );
            return profile;
        }

        @Override
        public String getExtensionName()
        {
            return "behindthecheck";
        }

        @Override
        public String getDisplayName( Locale locale )
        {
            return getExtensionName();
        }

        @Override
        public AbstractComparator createComparator( IProfile profile )
        {
            return new AbstractComparator( profile )
            {
                private DataGeneratorListener listener;

                @Override
                public void prepare( PdfSource source1, PdfSource source2, DataGeneratorListener listener ) throws Exception
                {
                    this.listener = listener;
                    listener.addData( new InfoData( source1, source2, 1, 1, profile ) );
                    List<List<DrawableElement>> elements = new ArrayList<>();
                    for( PdfSource source : new PdfSource[] { source1, source2 } )
                    {
                        try( PdfcSession.DocumentScope scope = PdfcSession.getSession().createScope( source == source1 );
                                        Document document = DocumentReader.getInstance().readDocument( source ) )
                        {
                            Page page = document.getPages( null, 0, -1 ).nextElement();
                            elements.add( page.getElementList().getList() );
                            scope.getCache().putPage( page );
                            listener.addData( new PageDataImpl( 0, source == source1, page.getWidth(), page.getHeight() ) );
                        }
                    }
                    listener.addData( new PartialDiffs( simpleDiff( elements.get( 0 ), elements.get( 1 ), profile, true ), true ) );
                }

                @Override
                public void runCompare()
                {
                    listener.addData( new ProgressState( State.FINISHED ) );
                }

                @Override
                protected PageDataGenerator createComparer( DataGeneratorListener listener, PageCountListener progressReporter, PdfcRenderCache renderCache )
                {
                    return null;
                }

                @Override
                protected void reInitComparer( ConfigurableDataSource<Page> comparer, DataGeneratorListener listener, PageCountListener progressReporter,
                                               PdfcRenderCache renderCache )
                {
                    // it does not pause
                }
            };
        }
    }
}
