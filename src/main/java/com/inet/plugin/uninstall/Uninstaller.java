package com.inet.plugin.uninstall;

import com.inet.cache.internal.HardDiskExternalDataWriterFactory;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.file.FilePersistenceFactory;
import com.inet.plugin.CoreServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;

import java.awt.AWTError;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Properties;

import javax.annotation.SuppressFBWarnings;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Handling of correct uninstall of all plugins and product.
 */
public class Uninstaller
{
    /**
     * Should be set to 'true' when we deinstall and it means we should not load products or plugins.
     */
    public static final String SYSTEM_PROPERTY = "inetuninstall";

    private String[] args;

    private String applicationName;

    private Logger logger = LogManager.getConfigLogger();

    private ServerPluginManager pluginManager;

    private CoreServerPlugin corePlugin;

    /**
     * @param args from the command line
     * @param applicationName name of the application
     * @param spm the used spm
     */
    public Uninstaller( String[] args, String applicationName, ServerPluginManager spm )
    {
        this.args = args;
        this.applicationName = applicationName;
        this.pluginManager = spm;
    }

    /**
     * Uninstall and delete all files of a product and the plugins
     *
     * @param corePlugin the main plugin of the product which was started
     */
    public void uninstall( CoreServerPlugin corePlugin )
    {
        uninstall( corePlugin, null, null );
    }

    /**
     * Uninstall and delete all files of a product and the plugins.
     *
     * @param corePlugin the main plugin of the product which was started
     * @param titleImage the image used in the titlebar of the dialog. If null no image is used.
     * @param dialogImage the image used in the dialog. If null no image is used.
     */
    public void uninstall( CoreServerPlugin corePlugin, URL titleImage, URL dialogImage )
    {
        try
        {
            logger.status( "Perform uninstallation" );
            // The flag is set before anything else so that code reading this property during the
            // uninstall sees it and skips loading products or plugins.
            System.setProperty( SYSTEM_PROPERTY, "true" );
            this.corePlugin = corePlugin;

            // Decided before the plugin manager call because the same flag controls whether
            // plugins remove their data and whether removeAll runs afterwards.
            boolean fullUninstall = isFullUninstall( titleImage, dialogImage );
            logger.status( String.format( "Perform full uninstall: %s", fullUninstall ? "YES" : "NO" ) );
            ServerPluginDescription description = ServerPluginDescription.create( corePlugin, null );
            pluginManager.uninstall( description, fullUninstall );
            if( fullUninstall )
            {
                logger.status( "Remove all files, config and application data." );
                removeAll();
            }

            logger.status( "Uninstall done." );
        }
        catch( Throwable e )
        {
            logger.fatal( e );
        }
        // the launchers exit right after: the buffered lines are written first
        LogManager.stopSpooler();
    }

    /**
     * Check if the command line has the "-full" argument. Without "-full" or "-quiet" the user is asked in a dialog,
     * unless the environment is headless.
     *
     * @return true if the -full arguments is given or the user confirmed the full uninstall
     */
    protected boolean isFullUninstall( URL titleImage, URL dialogImage )
    {
        boolean quiet = false;
        for( String s : args )
        {
            // Arguments are compared case-insensitively, so "-FULL" counts too.
            if( s.toLowerCase().equals( "-full" ) )
            {
                return true;
            }
            if( s.toLowerCase().equals( "-quiet" ) )
            {
                quiet = true;
            }
        }
        if( quiet )
        {
            return false;
        }
        if( GraphicsEnvironment.isHeadless() )
        {
            logger.warn( "Environment is headless!" );
            return false;
        }
        return showUninstallDialog( titleImage, dialogImage );
    }

    private boolean showUninstallDialog( URL titleImage, URL dialogImage )
    {
        try
        {
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        }
        catch( AWTError e )
        {
            logger.warn( e );
            return false;
        }
        catch( ClassNotFoundException | InstantiationException | IllegalAccessException
            | UnsupportedLookAndFeelException e )
        {
            logger.warn( e );
        }
        I18nMessages lang = new I18nMessages( "com.inet.plugin.uninstall.Translations", Uninstaller.class );
        String msg = lang.getMsg( "uninstall_message" );
        String title = lang.getMsg( "uninstall_title", applicationName );
        ImageIcon icon = null;
        BufferedImage frame = null;
        try
        {
            if( titleImage != null )
            {
                frame = ImageIO.read( titleImage );
            }
            if( dialogImage != null )
            {
                BufferedImage image = ImageIO.read( dialogImage );
                icon = new ImageIcon( image );
            }
        }
        catch( IOException e )
        {
            logger.error( e );
        }
        JOptionPane optionPane = new JOptionPane( msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, icon );
        optionPane.setComponentOrientation( JOptionPane.getRootFrame().getComponentOrientation() );
        JDialog dialog = optionPane.createDialog( title );
        dialog.setIconImage( frame );
        dialog.setAlwaysOnTop( true );
        // Modal, so setVisible blocks until the user answers and the value can be read right
        // after.
        dialog.setModal( true );
        optionPane.selectInitialValue();
        dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        dialog.setVisible( true );
        dialog.dispose();
        // Null means the dialog was closed without pressing a button; that and any non-Integer
        // value count as "no".
        Object selectedValue = optionPane.getValue();
        if( selectedValue == null )
        {
            return false;
        }
        else if( selectedValue instanceof Integer )
        {
            switch( ( (Integer)selectedValue).intValue() )
            {
                case JOptionPane.YES_OPTION : return true;
                case JOptionPane.NO_OPTION : return false;
            }
        }
        return false;
    }

    /**
     * remove the configuration, persistence and data directory
     */
    protected void removeAll()
    {
        removePersistence();
        removeConfiguration();
        deleteDataDir();
        deleteWorkingDir();

        MaintenanceMode.start();
        removePersistence();
    }

    /**
     * remove the default cache directory
     */
    private void deleteDataDir()
    {
        Path path = HardDiskExternalDataWriterFactory.getDefaultDir().toPath();
        deleteRecursively( path );
    }

    /**
     * Remove the current working directory
     */
    protected void deleteWorkingDir()
    {
        Path path = Paths.get( "." );
        deleteRecursively( path );
    }

    /**
     * remove all persistence data
     */
    private void removePersistence()
    {
        if( Persistence.isFilePersistence() )
        {
            try
            {
                Path folder = FilePersistenceFactory.createFilePersistenceFactory( corePlugin.getDefaultConfig() ).getPersistenceFolder();
                logger.info( "Remove " + folder );
                deleteRecursively( folder );
            }
            catch( IOException e )
            {
                logger.debug( e );
            }
        }
        else
        {
            // For non-file persistence the whole tree below the root entry is deleted.
            PersistenceEntry e = Persistence.getInstance().resolve( "/" );
            logger.info( "Remove persistence " + e );
            e.deleteTree();
        }
    }

    /**
     * Recursively deletes all files and directories within the argument path.
     *
     * @param path to delete or folder to clean up
     */
    protected final void deleteRecursively( Path path )
    {
        if( !Files.exists( path ) )
        {
            //Path not found.
            return;
        }

        if( Files.isRegularFile( path ) )
        {
            try
            {
                IOFunctions.deleteDir( path );
                logDeleted( path );
            }
            catch( IOException e )
            {
                //Deletion needs to continue even if file not deleted
                logDeleteFailure( path, e );
            }
            return;
        }

        try
        {
            Files.walkFileTree( path, new PathDeleteVisitor() );
            Files.delete( path );
        }
        catch( IOException e )
        {
            //Delete as much as possible. Do not throw the error.
        }
    }

    private class PathDeleteVisitor extends SimpleFileVisitor<Path>
    {

        /**
         * Deletes a file. Any failures should not terminate the deletion.
         *
         * @param path  the file to delete
         * @param attrs Attributes of the current file.
         */
        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException
        {
            try
            {
                IOFunctions.deleteDir( path );
                logDeleted( path );
            }
            catch( IOException e )
            {
                logDeleteFailure( path, e );
                path.toFile().deleteOnExit();
            }
            return FileVisitResult.CONTINUE;
        }

        /**
         * Deletes the directory after its entries were visited. If the deletion failed, schedules the deletion upon
         * JVM exit.
         */
        @Override
        public FileVisitResult postVisitDirectory(Path path, IOException exc) throws IOException
        {
            try
            {
                IOFunctions.deleteDir( path );
                logDeleted( path );
            }
            catch( IOException e )
            {
                logDeleteFailure( path, e );
                path.toFile().deleteOnExit();
            }
            return FileVisitResult.CONTINUE;
        }

        /**
         * Schedules the deletion of the directory upon JVM exit as a fallback.
         */
        @Override
        public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException
        {
            path.toFile().deleteOnExit();
            return FileVisitResult.CONTINUE;
        }
    }

    private void logDeleteFailure( Path path, IOException e )
    {
        //Report the failure but do not print stack or interrupt.
        //Failures may arise due to permissions
        String message = e.getMessage();
        if( message == null || message.isEmpty() )
        {
            message = e.getClass().getSimpleName();
        }
        LogManager.getConfigLogger().debug( String.format( "Could not delete %s: %s", path.toString(), message ) );
    }

    private void logDeleted( Path path )
    {
        LogManager.getConfigLogger().debug( String.format( "Deleted %s", path.toString() ) );
    }

    /**
     * Remove all properties
     */
    private void removeConfiguration()
    {
        ConfigurationManager cfm = ConfigurationManager.getInstance();
        Configuration config = cfm.get( corePlugin.getDefaultConfig() );
        if( config != null )
        {
            logger.info( "Remove configuration " + config.getName() );
            Properties properties = new Properties();
            Configuration temp = cfm.setTemporaryProperties( properties );
            String logFileName = config.get( ConfigKey.LOG_FILE.getKey() );
            if( isValidPath( logFileName ) )
            {
                if( isLogOutsideWorkDir( logFileName ) )
                {
                    temp.put( ConfigKey.LOG_FILE.getKey(), logFileName );
                    temp.put( ConfigKey.LOG_LEVELS.getKey(), config.get( ConfigKey.LOG_LEVELS.getKey() ) );
                }
                else
                {
                    //If the logger is within the WorkDir (which will be deleted later on) we want to continue use
                    //the current logger
                    LogManager.stopSpooler();
                }
            }
            cfm.delete( config );
            cfm.setCurrent( temp );
        }
        else
        {
            logger.info( "No configuration found " + corePlugin.getDefaultConfig() );
        }
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    private boolean isValidPath( final String path )
    {
        try
        {
            if( path == null )
            {
                return false;
            }
            Paths.get( path );
        }
        catch( InvalidPathException ex )
        {
            return false;
        }
        return true;
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "this is the security check")
    private boolean isLogOutsideWorkDir( String logFileName )
    {
        if(logFileName == null)
        {
            return false;
        }

        Path logPath = Paths.get(logFileName).toAbsolutePath().normalize();
        Path currentDir = Paths.get( "." ).toAbsolutePath().normalize();
        logger.debug("Logger Path is " + logPath);
        logger.debug("Current Dir is " + currentDir);

        return !logPath.startsWith( currentDir );
    }
}
