package com.inet.pdfc.junit;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.remote.client.PdfcServerInfo;
import com.inet.pdfc.remote.client.RPCClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.Properties;

import javax.annotation.SuppressFBWarnings;

import org.junit.Assert;
import org.junit.jupiter.api.Assertions;

/**
 * This class provides asserts methods for data equality tests on PDF files.
 *
 */
@PublicApi
@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "client site code, library user must check")
public class PdfcAssert
{

    /**
     * The properties are only used within one test
     */
    private static Properties configuration;

    /**
     * The name of the configuration. This is only used when properties are null.
     */
    private static String configurationName;

    /**
     * Shared by every assert in the JVM. Service path and credentials set once apply to all later
     * comparisons.
     */
    private static PdfcServerInfo server = new PdfcServerInfo();

    /**
     * Sets the configuration used for the tests. If not set the server default configuration is used.
     *
     * @param configName
     *            the path of an XML properties file with the configuration used for the PDFC server engine.
     * @throws IOException
     *             if the configuration can't read
     */
    public static void setPdfcConfiguration( String configName ) throws IOException
    {
        // Null drops the file-based properties, so the configuration name, or the server default,
        // applies again.
        if( configName == null )
        {
            configuration = null;
        }
        else
        {
            try( FileInputStream fileInputStream = new FileInputStream( configName ); )
            {
                Properties props = new Properties();
                props.loadFromXML( fileInputStream );
                // LogLevel need an adjustment
                String val = props.getProperty( "LOG_LEVEL" );
                if( val != null )
                {
                    // Only the values OFF and ALL are rewritten; any other LOG_LEVEL value is kept
                    // as read.
                    if( "OFF".equals( val ) )
                    {
                        val = "STATUS";
                    }
                    if( "ALL".equals( val ) )
                    {
                        val = "DEBUG";
                    }
                    props.setProperty( "LOG_LEVEL", val );
                }
                configuration = props;
            }
        }
        // Clearing the name keeps the two ways of choosing a configuration exclusive.
        configurationName = null;
    }

    /**
     * Sets the name of the configuration. This configuration is used for the tests. If not set the server default
     * configuration is used.<br>
     * This configuration name is null the default name is used.
     *
     * @param nameOrID
     *            the name of the configuration used for the PDFC server engine, can be null.
     */
    public static void setPdfcConfigurationWithName( String nameOrID )
    {
        configurationName = nameOrID;
        // Clearing the properties is required, because the properties take precedence over the
        // name in testEquality.
        configuration = null;
    }

    /**
     * Sets the configuration properties used for the tests. If not set the server default configuration is used.
     *
     * @param settings
     *            the configuration used for the PDFC server engine.
     * @see #setPdfcConfiguration(String)
     */
    public static void setPdfcConfiguration( Properties settings )
    {
        // The configuration name is not cleared here. Non-null properties still win, since they
        // are checked first.
        configuration = settings;
    }

    /**
     * Sets the path to the PDFC server engine.
     *
     * @param servicePath
     *            the path to the PDFC server engine
     */
    public static void setServicePath( final String servicePath )
    {
        server.setServicePath( servicePath );
    }

    /**
     * Sets the log level.
     *
     * @param level
     *            the log level
     */
    public static void setLogLevel( int level )
    {
        RPCClient.getLogger().setLogLevel( level );
    }

    /**
     * This method can be used if the Server is protected.
     *
     * @param user
     *            the user
     * @param password
     *            the password
     */
    public static void setCredentials( String user, String password )
    {
        server.setCredentials( user, password );
    }

    private static void testEquality( String message, RPCClient.PdfData expected, RPCClient.PdfData actual, boolean expectEquality )
    {
        if( expected == null )
        {
            // fail throws AssertionError, so a missing input stops the method before the client is
            // created.
            fail( "The 'expected' file is not set." );
        }
        if( actual == null )
        {
            fail( "The 'actual' file is not set." );
        }

        // try-with-resources closes the client on every path, including failed assertions.
        try( RPCClient client = new RPCClient(); )
        {
            client.setServerInfo( server );
            if( configuration != null )
            {
                client.setConfiguration( configuration );
            }
            else
            {
                client.setConfigName( configurationName );
            }
            client.setActual( actual );
            client.setExpected( expected );
            try
            {
                int diffCount = client.runComparison();

                final Throwable error = client.getError();
                // A negative count is raised as the client's error. Without an error it reaches
                // the checks below, where it counts as "not equal".
                if( diffCount < 0 && error != null )
                {
                    throw new AssertionError( error );
                }
                if( expectEquality )
                {
                    assertEquals( message, 0, diffCount );
                }
                else
                {
                    assertNotEquals( message, 0, diffCount );
                }
            }
            catch( IOException ex )
            {
                // Cancels the server-side run before the exception leaves the client block. The
                // outer catch then turns it into an AssertionError.
                client.cancel();
                throw ex;
            }
        }
        catch( IOException ex )
        {
            // Wrapping keeps the public assert methods free of checked exceptions and reports I/O
            // trouble as a test failure.
            throw new AssertionError( ex );
        }
    }

    private static void fail( String failMessage )
    {
        // Uses JUnit 4 whenever org.junit.Assert can be loaded, even if the test runs on JUnit 5;
        // only otherwise is the Jupiter API used.
        if( isJUnit4() )
        {
            fail4( failMessage );
        }
        else
        {
            fail5( failMessage );
        }
    }

    /**
     * Each framework's Assert class is referenced only in its own method, so only the chosen one
     * is called.
     */
    private static void fail4( String failMessage )
    {
        Assert.fail( failMessage );
    }

    private static void fail5( String failMessage )
    {
        Assertions.fail( failMessage );
    }

    private static void assertEquals( String failMessage, long expected, long actual )
    {
        if( isJUnit4() )
        {
            assertEquals4( failMessage, expected, actual );
        }
        else
        {
            assertEquals5( failMessage, expected, actual );
        }
    }

    private static void assertEquals4( String failMessage, long expected, long actual )
    {
        Assert.assertEquals( failMessage, expected, actual );
    }

    private static void assertEquals5( String failMessage, long expected, long actual )
    {
        // The Jupiter API takes the message as the last argument; JUnit 4 takes it as the first.
        Assertions.assertEquals( expected, actual, failMessage );
    }

    private static void assertNotEquals( String failMessage, long unexpected, long actual )
    {
        if( isJUnit4() )
        {
            assertNotEquals4( failMessage, unexpected, actual );
        }
        else
        {
            assertNotEquals5( failMessage, unexpected, actual );
        }
    }

    private static void assertNotEquals4( String failMessage, long unexpected, long actual )
    {
        Assert.assertNotEquals( failMessage, unexpected, actual );
    }

    private static void assertNotEquals5( String failMessage, long unexpected, long actual )
    {
        Assertions.assertNotEquals( unexpected, actual, failMessage );
    }

    private static boolean isJUnit4()
    {
        try
        {
            // This is checked again on every assertion; the result is not cached.
            return PdfcAssert.class.getClassLoader().loadClass( "org.junit.Assert" ) != null;
        }
        catch( ClassNotFoundException ex )
        {
            return false;
        }
    }

    /**
     * A null message leaves the failure text to the test framework.
     */
    public static void assertPdfEquals( File expected, File actual )
    {
        assertPdfEquals( null, expected, actual );
    }

    /**
     * Asserts that two PDF are equal. Fails if the data are NOT equal, with the given message.
     */
    public static void assertPdfEquals( String message, File expected, File actual )
    {
        testEquality( message, new RPCClient.PdfData( expected ), new RPCClient.PdfData( actual ), true );
    }

    public static void assertPdfEquals( String expected, String actual )
    {
        assertPdfEquals( null, expected, actual );
    }

    /**
     * Asserts that two PDF are equal. Fails if the data are NOT equal.
     */
    public static void assertPdfEquals( String message, String expected, String actual )
    {
        assertPdfEquals( message, new File( expected ), new File( actual ) );
    }

    public static void assertPdfEquals( Path expected, Path actual )
    {
        assertPdfEquals( null, expected, actual );
    }

    /**
     * Asserts that two PDF are equal. Fails if the data are NOT equal.
     */
    public static void assertPdfEquals( String message, Path expected, Path actual )
    {
        assertPdfEquals( message, expected.toFile(), actual.toFile() );
    }

    public static void assertPdfEquals( URL expected, URL actual )
    {
        assertPdfEquals( null, expected, actual );
    }

    public static void assertPdfEquals( String message, InputStream expected, InputStream actual )
    {
        // Streams carry no file name, so one is derived from the calling class. For a caller
        // "a.b.MyTest" the names are ".MyTest-expected" and ".MyTest-actual".
        String baseName = getBaseName();
        testEquality( message, new RPCClient.PdfData( baseName + "expected", expected ), new RPCClient.PdfData( baseName + "actual", actual ), true );
    }

    /**
     * Determines a name prefix from the first class on the call stack outside of this class.
     *
     * @return the (short) class name of the caller followed by '-', or an empty string
     */
    private static String getBaseName()
    {
        // The first frames belong to this class and are skipped. The first foreign frame is the
        // test or helper that called the assert.
        StackTraceElement[] stack = new Exception().getStackTrace();
        for( StackTraceElement el : stack )
        {
            String className = el.getClassName();
            if( !PdfcAssert.class.getName().equals( className ) )
            {
                if( className.contains( "." ) )
                {
                    // The substring starts at the last dot, so the prefix keeps that dot:
                    // "a.b.MyTest" gives ".MyTest".
                    String shortName = className.substring( className.lastIndexOf( '.' ) );
                    // Short names fall back to the full class name. "a.b.AB" gives ".AB", of
                    // length 3, so the prefix becomes "a.b.AB-".
                    if( shortName.length() > 3 )
                    {
                        return shortName + "-";
                    }
                }
                return className + "-";
            }
        }
        // Reached only if every frame belongs to this class; the names are then plain "expected"
        // and "actual".
        return "";
    }

    public static void assertPdfEquals( InputStream expected, InputStream actual )
    {
        assertPdfEquals( null, expected, actual );
    }

    /**
     * Asserts that two PDF are equal. Fails if the data are NOT equal.
     */
    public static void assertPdfEquals( String message, URL expected, URL actual )
    {
        testEquality( message, new RPCClient.PdfData( expected ), new RPCClient.PdfData( actual ), true );
    }

    public static void assertPdfNotEquals( File expected, File actual )
    {
        assertPdfNotEquals( null, expected, actual );
    }

    /**
     * Asserts that two PDF are not equal. Fails if the data are equal.
     */
    public static void assertPdfNotEquals( String message, File expected, File actual )
    {
        testEquality( message, new RPCClient.PdfData( expected ), new RPCClient.PdfData( actual ), false );
    }

    public static void assertPdfNotEquals( String expected, String actual )
    {
        // Forwards without a message, like the other two-argument overloads.
        assertPdfNotEquals( new File( expected ), new File( actual ) );
    }

    /**
     * Asserts that two PDF are not equal. Fails if the data are equal.
     */
    public static void assertPdfNotEquals( String message, String expected, String actual )
    {
        assertPdfNotEquals( message, new File( expected ), new File( actual ) );
    }

    public static void assertPdfNotEquals( Path expected, Path actual )
    {
        assertPdfNotEquals( expected.toFile(), actual.toFile() );
    }

    /**
     * Asserts that two PDF are not equal. Fails if the data are equal.
     */
    public static void assertPdfNotEquals( String message, Path expected, Path actual )
    {
        assertPdfNotEquals( message, expected.toFile(), actual.toFile() );
    }

    public static void assertPdfNotEquals( String message, InputStream expected, InputStream actual )
    {
        String baseName = getBaseName();
        testEquality( message, new RPCClient.PdfData( baseName + "expected", expected ), new RPCClient.PdfData( baseName + "actual", actual ), false );
    }

}
