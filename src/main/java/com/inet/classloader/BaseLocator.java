package com.inet.classloader;

import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogLevel;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.logging.StaticLogger;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.fs.ServletResourceFile;
import com.inet.shared.servlet.ServletUtils;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.servlet.ServletContext;

/**
 * Determine the base directory of the application.
 */
public class BaseLocator
{
    /**
     * Ensures that the location error is logged only once per VM, whichever path fails.
     */
    private static final AtomicBoolean errorReported = new AtomicBoolean( false );

    /**
     * Cached after the first lookup; there is no synchronization, so concurrent first calls may
     * each compute the value.
     */
    private static URL baseUrl;

    /**
     * Get the base directory (the directory that contains the plugins directory) of this product.
     *
     * @return the base directory of this product, esp. API and the core plugin are located in this directory.
     */
    @Nonnull
    public static final ResourceFile getBaseDirectory()
    {
        return resolveBaseDirectory( LogManager.getConfigLogger() );
    }

    /**
     * Get the base directory (the directory that contains the plugins directory) of this product. Same as
     * getBaseDirectory but this method used a special logger to avoid the user of the Config object
     *
     * @return the base directory of this product, esp. API and the core plugin are located in this directory.
     */
    @Nonnull
    public static final ResourceFile getBaseDirectoryWithoutInitConfig()
    {
        // Logs directly to System.err, so the config logger is not needed; only levels up to 1 and
        // throwables are printed.
        Logger logger = new StaticLogger( "Config" )
        {
            @Override
            protected void log( LogLevel level, Object message )
            {
                if( message instanceof Throwable )
                {
                    ( (Throwable)message ).printStackTrace( System.err );
                }
                else if (level.getValue() <= 1)
                {
                    System.err.println( message );
                }
            }
        };
        return resolveBaseDirectory( logger );
    }

    /**
     * Determine the current application location from the code source of this class or from the servlet context.
     *
     * @param logger the logger for debug and error messages
     * @return Resource to 'root'
     */
    @Nonnull
    @SuppressFBWarnings(value = {"URLCONNECTION_SSRF_FD", "PATH_TRAVERSAL_IN" }, justification = "No client input is used")
    private static final ResourceFile resolveBaseDirectory( @Nonnull Logger logger )
    {
        try
        {
            URL url =
                baseUrl == null ? ( baseUrl = BaseLocator.class.getProtectionDomain().getCodeSource().getLocation() )
                    : baseUrl;
            logger.debug( "BaseLocator - base URL: " + url );

            // In a web application the servlet context root is preferred whenever a context is
            // available.
            if( url.toString().contains( "WEB-INF/lib" ) )
            {
                ServletContext servletContext = ServletUtils.getServletContext();
                if( servletContext != null )
                {
                    return new ServletResourceFile( servletContext, "/" );
                }
            }

            if( "jar".equals( url.getProtocol() ) )
            {
                // A jar URL is reduced to the URL of the jar file itself.
                url = ( (JarURLConnection)url.openConnection() ).getJarFileURL();
            }
            if( !"file".equals( url.getProtocol() ) )
            {
                if( !errorReported.getAndSet( true ) )
                {
                    logger.error( "Could not resolve application location in file system. "
                        + "This will disable ad hoc internal layouts and some remote designer features." );
                    logger.error( "Resolved location was: " + url );
                }
                // Non-file locations such as http can not be turned into a directory.
                return getFallbackDirectory();
            }

            URL resolved;
            File file;
            try
            {
                resolved = new URL( url.toString() );
                file = IOFunctions.getFile( resolved );
            }
            catch( Exception ex )
            {
                if( !errorReported.getAndSet( true ) )
                {
                    logger.error( "Could not resolve application location. "
                        + "This will disable ad hoc internal layouts and some remote designer features." );
                    logger.error( ex );
                }
                return getFallbackDirectory();//fall back just in case
            }
            if( !file.exists() )
            {
                if( !errorReported.getAndSet( true ) )
                {
                    logger.error( "Could not resolve application location in file system, "
                        + "resolved location is invalid. "
                        + "This will disable ad hoc internal layouts and some remote designer features." );
                    logger.error( "Resolved location was: " + file );
                }
                return getFallbackDirectory();
            }
            if( file.getName().endsWith( ".class" ) )
            {
                String path = file.getAbsolutePath();
                // Cuts off the class name plus the separator. For example,
                // ".../classes/com/inet/classloader/BaseLocator.class" keeps ".../classes",
                // because the package dots match the path separators in length.
                int index = path.length() - BaseLocator.class.getName().length() - ".class".length() - 1;
                String rawPath = path.substring( 0, index );
                // For class files outside a folder named classes, no return happens here and the
                // method falls through to the fallback.
                if( rawPath.endsWith( "classes" ) )
                {
                    // classes are in an output folder, use its parent
                    return new FileResourceFile(
                                                 new File( rawPath.substring( 0, index - "classes".length() ) ) );
                }
            }
            if( !file.isDirectory() //
                && !file.getName().endsWith( ".class" ) )
            {
                File parent = file.getParentFile();
                File parentParent = parent.getParentFile();
                String parentName = parent.getName();
                // A jar inside a core or designer folder: the base is the grandparent directory.
                if( "core".equals( parentName ) || "designer".equals( parentName ) )
                {
                    return new FileResourceFile( parentParent );
                }
                if( "lib".equalsIgnoreCase( parentName ) //
                    && "WEB-INF".equalsIgnoreCase( parentParent.getName() ) )
                {
                    // the jar is in WEB-INF/lib, use the parent dir of WEB-INF
                    return new FileResourceFile( parentParent.getParentFile() );
                }
                if( "bin".equals( parentName ) && file.getName().toLowerCase().endsWith( ".dll" ) )
                {
                    // we have a call to a native library we use the parent dir of the bin
                    return new FileResourceFile( parentParent );
                }
                // A generic guess: the grandparent is accepted when it holds a plugins or lib
                // directory.
                if( new File( parentParent, "plugins" ).isDirectory() || new File( parentParent, "lib" ).isDirectory() )
                {
                    // Try the locations as base path.
                    return new FileResourceFile( parentParent );
                }

            }

            if( logger.isDebug() )
            {
                logger.debug( "Resolved location unknown in relation to the base directory: " + file + " - " + resolved
                    + " use: " + System.getProperty( "user.dir" ) );
            }
        }
        catch( Exception e )
        {
            if( !errorReported.getAndSet( true ) )
            {
                logger.error( "Could not resolve application location. "
                    + "This will disable ad hoc internal layouts and some remote designer features." );
                logger.error( e );
            }
        }
        // Reached for every location that no rule matched.
        return getFallbackDirectory();
    }

    /**
     * The working directory, or "." if it can not be used.
     *
     * @return the fallback directory
     */
    @Nonnull
    private static FileResourceFile getFallbackDirectory()
    {
        try
        {
            // Used when no other location can be resolved.
            return new FileResourceFile( System.getProperty( "user.dir" ) );
        }
        catch( Exception e2 )
        {
            return new FileResourceFile( new File( "." ) );
        }
    }
}
