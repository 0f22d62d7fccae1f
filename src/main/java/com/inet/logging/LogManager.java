package com.inet.logging;

import com.inet.annotations.InternalApi;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.ThreadUtils;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Logging manger that should be used to get all Loggers and setup the logger backend. You can get this manager on
 * the server like this: <code>
 *    LogManager.getLogger( "name" )
 * </code>
 */
@InternalApi
public class LogManager extends StaticInit
{

    private static final Map<String, Logger>       loggers             = new ConcurrentHashMap<>();

    private static final List<LoggingAppender>     appenders           = new ArrayList<>();

    private static LoggingAppender[]               appenderArray       = new LoggingAppender[0];

    /**
     * Appender that work in-thread. That means the log method will not return until all preparers have returned.
     */
    private static final List<LoggingAppender>     preparers           = new ArrayList<>();

    private static LoggingAppender[]               preparerArray       = new LoggingAppender[0];

    private static List<SourceFactory>             sourceFactories     = new ArrayList<>();
    private static final FormattedLogStream        formattedStream     = new FormattedLogStream();

    private static Thread                          spoolerThread;

    private static Logger                          configLogger;

    private static Logger                          applicationLogger;

    /**
     * Only the formatted stream is registered synchronously; the Config logger, the file archiver
     * and the spooler are set up on the common pool so class initialization does not wait on
     * configuration loading.
     */
    static
    {
        addLoggingAppender( formattedStream );
        ForkJoinPool.commonPool().execute( () -> {
            try
            {
                configLogger = getLogger( "Config" );
                // The archiver reads configuration, which may log itself, so it is added after
                // configLogger is assigned.
                addLoggingAppender( new LogFileArchiver() );
                startSpooler();
            }
            catch( Throwable e )
            {
                e.printStackTrace();
            }
        } );
    }

    private static void startSpooler()
    {
        // Locking on loggers serializes start, stop and the spooler's own exit, so at most one
        // spooler is started.
        synchronized( loggers )
        {
            if( spoolerThread == null && formattedStream != null )
            {
                Thread thread = new Thread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Set from inside the thread as well, so log2 sees it as the spooler when
                        // the thread starts logging before the caller assigns the field.
                        spoolerThread = Thread.currentThread();
                        LogID.setID( "logger" );
                        // After stopSpooler clears the field, the loop still drains the remaining
                        // buffered events.
                        while( spoolerThread != null || !LogBuffer.isEmpty() )
                        {
                            try
                            {
                                LoggingEvent event = LogBuffer.take();
                                dispatch( event, appenderArray );
                            }
                            catch( InterruptedException e )
                            {
                                // Interruption is the stop signal from stopSpooler; the loop ends
                                // once the buffer is empty.
                                spoolerThread = null;
                            }
                            catch( OutOfMemoryError e )
                            {
                                // skip log of this memory error because to few memory
                            }
                            catch( Throwable e )
                            {
                                // internal error, unable to log what we have done
                                try
                                {
                                    getConfigLogger().debug( e );
                                }
                                catch( Throwable ex )
                                {
                                    // ignore
                                }
                            }
                        }
                        synchronized( loggers )
                        {
                            spoolerThread = null;
                        }
                        getConfigLogger().debug( "Logging Spooler stopped" );
                    }

                }, "Logging Spooler" );
                // Daemon, so a forgotten stopSpooler call never keeps the JVM running.
                thread.setDaemon( true );
                thread.start();
                spoolerThread = thread;
            }
        }
    }

    /**
     * Stop the spooler thread, this method should be called before the server will be stoped.
     */
    public static void stopSpooler()
    {
        // Read before clearing so the thread can still be joined below.
        Thread thread = spoolerThread;
        synchronized( loggers )
        {
            spoolerThread = null;
        }
        if( thread != null )
        {
            // Waits at most about one second (100 times 10 ms) for the spooler to empty the buffer
            // before interrupting it.
            for( int i = 0; i < 100 && !LogBuffer.isEmpty() && thread.isAlive(); i++ )
            {
                try
                {
                    thread.join( 10 );
                }
                catch( InterruptedException e )
                {
                    // should not be thrown because we not set interrupted state in this thread
                }
            }
            thread.interrupt();
            // After the interrupt, waits at most about 100 ms more for the thread to end.
            for( int i = 0; i < 10; i++ )
            {
                try
                {
                    thread.join( 10 );
                    if( !thread.isAlive() )
                    {
                        break;
                    }
                }
                catch( InterruptedException e )
                {
                    // should not be thrown because we not set interrupted state in this thread
                }
            }
        }

        // Once the spooler has ended, anything still buffered is dispatched on the calling thread
        // so no event is lost before the stream is closed.
        while( ( thread == null || !thread.isAlive() ) && !LogBuffer.isEmpty() )
        {
            try
            {
                dispatch( LogBuffer.take(), appenderArray );
            }
            catch( InterruptedException e )
            {
                // should not be thrown because we not set interrupted state in this thread
                e.printStackTrace( System.err );
            }
        }
        formattedStream.closeStream();
    }

    /**
     * Get a logger for a module.
     *
     * @param module the name of the module
     * @return the logger that should be used.
     */
    @Nonnull
    public static Logger getLogger( @Nonnull String module )
    {
        // Fetching a logger restarts the spooler after stopSpooler, which turns buffered logging
        // back on.
        if( spoolerThread == null )
        {
            startSpooler();
        }
        String orgName = module;
        module = resolveModuleName( module );
        // Check and put are separate steps, so two threads asking at once can each create a
        // logger; the later put wins.
        Logger logger = loggers.get( module );
        if( logger == null )
        {
            // The rename is logged only the first time, when the logger is created; a change in
            // case alone is not reported.
            if( !orgName.equalsIgnoreCase( module ) )
            {
                getConfigLogger().debug( "Changed Logger '" + orgName + "' to '" + module + "'" );
            }
            logger = new DefaultLogger( module );
            loggers.put( module, logger );
        }
        return logger;
    }

    /**
     * Simplify some logger names by removing some include folder: com.inet -> XYZ.. and map com.bradmcevoy to webdav.
     *
     * @param module the module name that have to be converted to a logger name
     * @return the resolved logger name
     */
    @Nonnull
    private static String resolveModuleName( @Nonnull String module )
    {
        // Names without a dot, or starting with one, are returned as they are.
        int dotIndex = module.indexOf( '.' );
        if( dotIndex > 0 )
        {
            if( module.startsWith( "waffle." ) )
            {
                return "Authentication";
            }
            if( module.startsWith( "com.bradmcevoy." ) )
            {
                return "Webdav";
            }
            if( module.startsWith( "net.sf.ehcache." ) )
            {
                return "Cache";
            }
            if( module.startsWith( "com.asual.lesscss." ) )
            {
                return "Theme";
            }
            if( module.startsWith( "org.eclipse.jetty." ) )
            {
                return "Webserver";
            }
            if( module.startsWith( "com.inet.http." ) )
            {
                return "Webserver";
            }
            if( module.startsWith( "com.inet.webserver." ) )
            {
                return "Webserver";
            }
            if( module.startsWith( "org.shredzone.acme4j" ) )
            {
                return "Webserver";
            }
            if( module.startsWith( "org.jose4j" ) )
            {
                return "Webserver";
            }
            if( module.startsWith( "org.mongodb." ) )
            {
                return "Persistence";
            }
            if( module.startsWith( "org.bson." ) )
            {
                return "Persistence";
            }
            if( module.startsWith( "com.azure.cosmos." ) )
            {
                return "Cosmos DB";
            }
            if( module.startsWith( "com.azure.core." ) )
            {
                return "Cosmos DB";
            }
            if( module.startsWith( "com.azure.identity." ) )
            {
                return "Cosmos DB";
            }
            if( module.startsWith( "com.microsoft.aad.msal4j." ) )
            {
                return "Cosmos DB";
            }
            if( module.startsWith( "io.netty." ) )
            {
                return "Netty";
            }
            if( module.startsWith( "reactor." ) )
            {
                return "Netty";
            }
            if( module.startsWith( "software.amazon.awssdk." ) )
            {
                return "DynamoDB";
            }
            // A first segment longer than three characters is taken as the name, e.g.
            // "mypackage.util.X" gives "Mypackage".
            if( dotIndex > 3 )
            {
                return capitalize( module.substring( 0, dotIndex ) );
            }
            // With a short prefix the next one or two segments are used, e.g.
            // "com.inet.pdf.Writer" gives "Inet Pdf"; a name with only one dot, such as "com.Foo",
            // stays unchanged.
            int secondDotIndex = module.indexOf( '.', dotIndex + 1 );
            if( secondDotIndex > 0 )
            {
                String name = capitalize( module.substring( dotIndex + 1, secondDotIndex ) );
                int thirdDotIndex = module.indexOf( '.', secondDotIndex + 1 );
                // The second part is skipped when it is empty, as with two dots in a row.
                if( thirdDotIndex > 0 && thirdDotIndex - secondDotIndex > 1 )
                {
                    name += " " + capitalize( module.substring( secondDotIndex + 1, thirdDotIndex ) );
                }
                return name;
            }
        }
        return module;
    }

    private static String capitalize( @Nonnull String word )
    {
        if( word.length() > 0 && Character.isLowerCase( word.charAt( 0 ) ) )
        {
            return Character.toUpperCase( word.charAt( 0 ) ) + word.substring( 1 );
        }
        return word;
    }

    /**
     * Internal method to get all created logger names for the system status. The List is copied and not a live view.
     *
     * @return a List of all created logger names
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static List<String> getCreatedLoggerNames()
    {
        // Snapshot of the keys, so later registrations do not change the returned list.
        Object[] keys = loggers.keySet().toArray();
        Arrays.sort( keys );
        return (List)Arrays.asList( keys );
    }

    /**
     * Add an appender that receives all log events.
     *
     * @param appender the appender to add,not null
     * @throws NullPointerException if appender is null
     */
    public static void addLoggingAppender( LoggingAppender appender ) throws NullPointerException
    {
        if( appender == null )
        {
            throw new NullPointerException( "LoggingAppender is null" );
        }
        synchronized( appenders )
        {
            appenders.add( appender );
            // A new array is built on each change so dispatch can walk the old one without
            // locking; passing the old array lets toArray reuse it when large enough and fill any
            // extra slot with null.
            appenderArray = appenders.toArray( appenderArray );
        }
    }

    public static void removeLoggingPreparer( LoggingAppender appender )
    {
        synchronized( preparers )
        {
            preparers.remove( appender );
            // When the list shrinks, toArray writes null after the last element, which is why
            // dispatch stops at the first null.
            preparerArray = preparers.toArray( preparerArray );
        }
    }

    public static void addLoggingPreparer( LoggingAppender appender ) throws NullPointerException
    {
        if( appender == null )
        {
            throw new NullPointerException( "LoggingAppender is null" );
        }
        synchronized( preparers )
        {
            preparers.add( appender );
            preparerArray = preparers.toArray( preparerArray );
        }
    }

    public static void removeLoggingAppender( LoggingAppender appender )
    {
        synchronized( appenders )
        {
            appenders.remove( appender );
            appenderArray = appenders.toArray( appenderArray );
        }
    }

    public static void setLogStream( PrintStream ps )
    {
        formattedStream.setStream( ps );
    }

    @Nullable
    public static PrintStream getLogStream()
    {
        return formattedStream.getStream();
    }

    public static void addSourceFactory( SourceFactory factory )
    {
        sourceFactories.add( factory );
    }

    public static void setTraceCounter( TraceCounter newCounter )
    {
        formattedStream.setTraceCounter( newCounter );
    }

    /**
     * Until the real Config logger exists, a temporary logger is returned that forwards to
     * configLogger if it has become a StaticLogger, otherwise prints throwables and level-filtered
     * messages to the console.
     */
    @Nonnull
    public static Logger getConfigLogger() {

        if( configLogger != null )
        {
            return configLogger;
        }
        return new StaticLogger( "Config" ) {
            @Override
            protected void log(LogLevel level, Object message)
            {
                Logger config = configLogger;
                if( config instanceof StaticLogger )
                {
                    ((StaticLogger)config).log( level, message );
                }
                else if( message instanceof Throwable )
                {
                    ((Throwable)message).printStackTrace();
                }
                else if ( level.getValue() <= getLogLevel() )
                {
                    System.out.println( message );
                }
            }
            @Override
            public void setLogLevel( int logLevel )
            {
                super.setLogLevel( logLevel );
                Logger config = configLogger;
                // A level set early is passed on to the real logger once it exists.
                if( config != null )
                {
                    config.setLogLevel( logLevel );
                }
            }
        };
    }


    /**
     * Get the general logger for this application that is not specific for a module. Try to find an existing logger otherwise return the
     * configLogger.
     *
     * @return not null logger.
     */
    @Nonnull
    public static Logger getApplicationLogger() {
        // The application logger is found only among loggers already created; until the core
        // plugin's logger exists, the Config logger is returned and the lookup runs again on the
        // next call.
        if( applicationLogger == null )
        {
            ServerPluginManager manager = ServerPluginManager.getInstance();
            String coreModuleId = manager.getCorePluginId();
            for( String moduleId : loggers.keySet() )
            {
                if( moduleId.equalsIgnoreCase( coreModuleId ) )
                {
                    applicationLogger = getLogger( moduleId );
                    break;
                }
            }
            if( applicationLogger == null )
            {
                return getConfigLogger();
            }
        }
        return applicationLogger;
    }

    /**
     * Log information about this deprecated method.
     */
    public static void deprecatedMessage()
    {
        try
        {
            Logger logger = getApplicationLogger();
            if( logger.isWarning() )
            {
                // The caller name is taken one frame above this method, the code that invoked the
                // deprecated API.
                logger.warn( "The method '" + ThreadUtils.getCallerName( 1 )
                             + "' is deprecated and will be removed in future major versions. See the API documentation for details of replacement." );
            }
        }
        catch( Throwable e )
        {
            // ignore if logger not set or throwing an exception
        }
    }

    /**
     * Log the diagnostic information if a node will be stoped by a shutdown exception. That information can help to solve a network or database
     * problem.
     *
     * @param con the database connection to ping
     */
    public static void logDiagnostics( @Nullable final Connection con )
    {
        Logger logger = LogManager.getConfigLogger();
        if( con != null )
        {
            // The database checks run on the common pool so a hung connection cannot block this
            // thread; their output may appear after the system figures below.
            ForkJoinPool.commonPool().execute( () -> {
            try
            {
                String productName = con.getMetaData().getDatabaseProductName().toLowerCase();
                String connectionTestQuery = null;
                // Only Oracle, SQL Server and MySQL get a ping; other products skip it.
                if( productName.contains( "oracle" ) )
                {
                    connectionTestQuery = "SELECT 1 FROM DUAL";
                }
                else if( productName.contains( "sql server" ) )
                {
                    connectionTestQuery = "SELECT 1";
                    logRunningQueries( con );
                }
                else if( productName.contains( "mysql" ) )
                {
                    connectionTestQuery = "SELECT 1";
                }
                if( connectionTestQuery != null )
                {
                    long start = System.currentTimeMillis();
                    // Statement and ResultSet are not closed here.
                    Statement statement = con.createStatement();
                    ResultSet rs = statement.executeQuery( connectionTestQuery );
                    rs.next();
                    long end = System.currentTimeMillis();
                    logger.error( "\tdatabase ping:             " + ( end - start ) + " ms" );
                }
            }
            catch( SQLException e )
            {
                // log the exception
                logger.error( e );
            }
            } );
        }
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        logger.error( "\tavailable processors:      " + os.getAvailableProcessors() );
        logger.error( "\tsystem load average:       " + os.getSystemLoadAverage() );
        Runtime runtime = Runtime.getRuntime();
        // Byte counts are shown in whole MB by integer division, e.g. 536870912 bytes gives 512.
        logger.error( "\tmax heap memory:           " + ( runtime.maxMemory() / 1024 / 1024 ) + " MB" );
        logger.error( "\ttotal heap memory:         " + ( runtime.totalMemory() / 1024 / 1024 ) + " MB" );
        logger.error( "\tfree heap memory:          " + ( runtime.freeMemory() / 1024 / 1024 ) + " MB" );
        // The extra figures exist only on JVMs that provide the com.sun.management interface.
        if( os instanceof com.sun.management.OperatingSystemMXBean )
        {
            com.sun.management.OperatingSystemMXBean bean = (com.sun.management.OperatingSystemMXBean)os;
            logger.error( "\tfree physical memory:      " + ( bean.getFreePhysicalMemorySize() / 1024 / 1024 ) + " MB" );
            logger.error( "\ttotal physical memory:     " + ( bean.getTotalPhysicalMemorySize() / 1024 / 1024 ) + " MB" );
            logger.error( "\tfree swap space:           " + ( bean.getFreeSwapSpaceSize() / 1024 / 1024 ) + " MB" );
            logger.error( "\ttotal swap space:          " + ( bean.getTotalSwapSpaceSize() / 1024 / 1024 ) + " MB" );
            logger.error( "\tcommitted virtual memory:  " + ( bean.getCommittedVirtualMemorySize() / 1024 / 1024 ) + " MB" );
            logger.error( "\tsystem cpu load size:      " + bean.getSystemCpuLoad() );
            logger.error( "\tprocess cpu load size:     " + bean.getProcessCpuLoad() );
            logger.error( "\tOperating system name:     " + bean.getName() );
            logger.error( "\tOperating system version:  " + bean.getVersion() );
            logger.error( "\tsystem architecture:       " + bean.getArch() );
        }

    }

    /**
     * Log all running Queries ins not a big list.
     *
     * @param con the database connection
     * @throws SQLException if something goes wrong
     */
    private static void logRunningQueries( Connection con ) throws SQLException
    {
        // Works only on SQL Server, using its dynamic management views for requests and their SQL
        // text.
        if( con.isClosed() )
        {
            return;
        }
        Logger logger = LogManager.getConfigLogger();
        String logRunningQueries = "SELECT  *\r\n" + "FROM    sys.dm_exec_requests  \r\n" + "        CROSS APPLY sys.dm_exec_sql_text(sql_handle)  ";
        try (Statement statement = con.createStatement(); ResultSet rs = statement.executeQuery( logRunningQueries );)
        {
            logger.error( "Currently running Queries:" );
            while( rs.next() )
            {
                logger.error( "NEXT Query:" );
                ResultSetMetaData meta = rs.getMetaData();
                int count = meta.getColumnCount();
                for( int i = 1; i <= count; i++ )
                {
                    logger.error( meta.getColumnLabel( i ) + ": " + rs.getObject( i ) );
                }
            }
        }
    }

    /**
     * Log a message that is called from the logger
     *
     * @param module the module name
     * @param level the log level that should be logged, see {@link LogLevel}
     * @param message that should be logged. If message is instance of {@link Throwable} then the full stack trace is logged.
     */
    static void log2( String module, LogLevel level, Object message )
    {
        SourceDescription source = null;
        // The first factory that returns a non-null description wins; the list has no lock, so
        // factories should be added before logging starts.
        for( SourceFactory factory : sourceFactories )
        {
            SourceDescription sourceDescription = factory.getSourceDescription();
            if( sourceDescription != null )
            {
                source = sourceDescription;
                break;
            }
        }
        LoggingEvent event = new LoggingEvent( module, source, level, message, LogID.getID() );

        // Preparers always run on the calling thread, before the event is queued or handled.
        dispatch( event, preparerArray );
        // without a running spooler, or on the spooler thread itself, the appenders are called directly
        if( spoolerThread == null || spoolerThread == Thread.currentThread() )
        {
            dispatch( event, appenderArray );
        }
        else
        {
            // Otherwise the event is queued and written by the spooler thread.
            LogBuffer.put( event );
        }
    }

    /**
     * Stops at the first null slot, which marks the end of a reused, larger array.
     */
    static void dispatch( @Nonnull LoggingEvent event, LoggingAppender[] dispatchArray )
    {
        for( LoggingAppender appender : dispatchArray )
        {
            if( appender == null )
            {
                return;
            }
            appender.append( event );
        }
    }
}
