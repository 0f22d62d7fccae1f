/*
 * Starts a desktop viewer for a Java report archive and shows it in a single window. main chooses
 * the source. A path given as the only argument is opened through openFile and start. Otherwise
 * the archive is read from a data.jra entry in the jar this class was loaded from, and the file
 * chooser is the fallback when there is no jar or no such entry. Those routes end in showViewer,
 * which builds the frame once and ignores later calls, with the static frame field acting as the
 * guard.
 */
package com.inet.viewer;

import com.inet.viewer.archive.ArchiveFactory;
import com.inet.viewer.osx.MacOsIntegration;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * A simple java application that can execute java report archives.
 *
 */
public class ArchiveMain
{

    /**
     * Set by the first showViewer call; a non-null value also stops showFileChooser from opening.
     */
    private static JFrame frame;

    private static void openFile( String file )
    {
        start( new File( file ) );
    }

    public static void start( File f )
    {
        // A missing file ends the process with status 1, while a file that exists but fails to
        // load only reports the error.
        if( !f.exists() )
        {
            ViewerUtils.error( "Could not find Java Report Archive \"" + f.getAbsolutePath() + "\"" );
            System.exit( 1 );
        }

        try
        {
            showViewer( ArchiveFactory.load( new FileInputStream( f ) ) );
        }
        catch( IOException ioe )
        {
            ViewerUtils.error( "Could not load Java Report Archive \"" + f.getAbsolutePath() + "\"" );
        }
    }

    private static void showViewer( RenderData data )
    {
        if( frame != null )
        {
            return;
        }

        frame = new JFrame( "i-net Clear Reports Viewer" );
        SwingReportViewer sw = new SwingReportViewer();

        sw.addNewReportView( data, true );

        frame.getContentPane().setLayout( new BorderLayout() );
        frame.getContentPane().add( sw, BorderLayout.CENTER );
        // Closing the window ends the JVM.
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        frame.setSize( 800, 600 );
        frame.setVisible( true );
    }

    /**
     * The main method. The file name of the archive is taken as command line parameter. 
     * @param args command line parameter
     */
    
    public static void main( String[] args )
    {
        try
        {
            // Mac integration runs only when os.name starts with "mac"; any failure there,
            // including an unset os.name, is swallowed so startup continues.
            if( System.getProperty( "os.name" ).toLowerCase().startsWith( "mac" ) )
            {
                MacOsIntegration.init();
            }
        }
        catch( Throwable t )
        {
            // ignore
        }
        setLookAndFeel();

        // Any argument count other than exactly one, including none, means the archive has to be
        // found inside the running jar.
        if( args.length != 1 )
        {
            URL fullPath = ArchiveMain.class.getResource( "ArchiveMain.class" );
            String fileName = fullPath != null ? fullPath.toString() : null;
            if( fileName == null )
            {
                ViewerUtils.error( "Could not find class ArchiveMain" );
                System.exit( 2 );
            }
            // For a class inside a jar the resource URL looks like
            // "jar:file:/app/viewer.jar!/com/inet/viewer/ArchiveMain.class"; the text between
            // "jar:" and the first '!' after it, "file:/app/viewer.jar", is the jar's own URL.
            int pos = fileName.indexOf( "jar:" );

            if( pos == -1 )
            {
                // there is no jar. Just open a file dialog.
                showFileChooser();
                return;
            }
            String jarPath = fileName.substring( pos + 4, fileName.indexOf( '!', pos ) );

            try
            {
                InputStream is = new URL( jarPath ).openStream();
                JarInputStream jarInStream = new JarInputStream( is );
                JarEntry entry;
                RenderData data = null;

                // Once getNextJarEntry returns data.jra, the stream is positioned at that entry's
                // bytes, so ArchiveFactory reads the archive straight from it.
                while( (entry = jarInStream.getNextJarEntry() ) != null )
                {
                    if( entry.getName().equals( "data.jra" ) )
                    {
                        data = ArchiveFactory.load( jarInStream );
                        break;
                    }
                }

                is.close();

                if( data == null )
                {
                    // something is wrong with the report archive. Show filechooser
                    showFileChooser();
                    return;
                }

                showViewer( data );
            }
            catch( IOException ioe )
            {
                // Read failures are only printed; no window or chooser appears in that case.
                ViewerUtils.printStackTrace( ioe );
            }
        }
        else
        {
            // execute the given file
            openFile( args[ 0 ] );
        }

    }

    private static void showFileChooser()
    {
        if( frame != null )
        {
            return;
        }

        JFileChooser fc = new JFileChooser();

        fc.setFileFilter( new FileFilter() {
            
            @Override
            public String getDescription()
            {
                return "Report Archive";
            }

            @Override
            public boolean accept( File f )
            {
                // Only the file name suffix is checked, so "report.jra" is listed while
                // "report.JRA" is not.
                return f.getName().endsWith( ".jra" );
            }
        } );

        int retVal = fc.showOpenDialog( null );

        if( retVal == JFileChooser.APPROVE_OPTION )
        {
            openFile( fc.getSelectedFile().getAbsolutePath() );
        }
        else
        {
            // Cancelling or closing the dialog exits with status 0.
            System.exit( 0 );
        }
    }

    private static void setLookAndFeel()
    {
        try
        {
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        }
        catch( Exception e )
        {
            ViewerUtils.error( "problem setting System L&F" );
            ViewerUtils.printStackTrace( e );
        }

        new JPanel(); // create a component after the look and feel was set
    }

}
