/*
 * Runs the whole import of a configuration from a properties file from its constructor. A readable
 * file path goes straight to the import dialog; otherwise the user first picks a file in a chooser
 * filtered to ".properties" files. The import dialog collects a configuration name, a move path
 * and a scope, and on confirmation these are passed with the file to ConfigurationImportChecker.
 * The parent window, if any, shows a wait cursor while this runs, and getIcon is a separate static
 * helper that loads images from the classpath icon folder.
 */
package com.inet.report.config.gui.swing;

import com.inet.report.config.structure.MsgAdmin;

import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * class to handle configuration imports from a properties file
 * 
 */
public class ConfigurationImporter
{

    /*
     * parent dialog
     */
    private Window parent;

    /*
     * scope
     */
    private int scope;

    /**
     * Constructor
     * 
     * @param parent the parent dialog
     * @param scope the configuration scope
     * @param fileName Name of the file to import
     */
    public ConfigurationImporter(Window parent, int scope, String fileName)
    {
        this.parent = parent;
        this.scope = scope;

        // A null name, or a path that is missing, is a directory or cannot be read, falls back to
        // the file chooser instead of failing.
        if (fileName != null)
        {
            File file = new File(fileName);
            if (file.exists() && file.isFile() && file.canRead())
            {
                importFile(file);
            }
            else
            {
                showFileChooser();
            }
        }
        else
        {
            showFileChooser();
        }
    }

    /**
     * Loads an image as an ImageIcon from the JAR file.
     * 
     * @param filename the filename of the file containing the image
     * @return the loaded ImageIcon
     */
    public static ImageIcon getIcon( final String filename )
    {
        final String imgPath = "/com/inet/report/config/icons/";

        // The leading slash makes getResource resolve from the classpath root rather than this
        // class's package, and a missing image yields null instead of an exception.
        URL url = ConfigurationImporter.class.getResource( imgPath + filename );

        return (url != null) ? new ImageIcon( url ) : null;
    }

    /*
     * shows a FileChooser to select the properties file
     */
    private void showFileChooser()
    {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle( MsgAdmin.getInstance().getMsg( "filechooser.title.import" ) ); //$NON-NLS-1$
        fc.setDialogType( JFileChooser.OPEN_DIALOG );
        fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
        fc.setMultiSelectionEnabled( false );
        fc.setAcceptAllFileFilterUsed( true );

        // Directories must pass the filter so the user can browse into them, and the all-files
        // filter stays selectable as well.
        fc.setFileFilter( new FileFilter()
        {
            // select properties
            @Override
            public String getDescription()
            {
                return "Properties (*.properties)";
            }

            @Override
            public boolean accept( File f )
            {

                if( f.isDirectory() )
                {
                    return true;
                }

                // The suffix check is case-sensitive, so a file named "A.PROPERTIES" is hidden
                // while this filter is active.
                if( f.getName().endsWith( ".properties" ) )
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        } );

        int state = fc.showDialog( parent, MsgAdmin.getInstance().getMsg( "filechooser.button.import" ) ); //$NON-NLS-1$

        // check file selection
        switch( state )
        {
            // Only approval is handled, so cancelling or closing the chooser does nothing. A typed
            // name can point to a file that does not exist, which is why existence is checked
            // again here.
            case JFileChooser.APPROVE_OPTION :
                File file = fc.getSelectedFile();
                if( file == null || !file.exists() )
                {
                    JOptionPane.showMessageDialog( parent, MsgAdmin.getInstance().getMsg(
                                                                                          "configimport.import.error.noFile.msg" ), //$NON-NLS-1$
                                                   MsgAdmin.getInstance().getMsg( "configimport.import.error.noFile.title" ), //$NON-NLS-1$
                                                   JOptionPane.ERROR_MESSAGE );

                }
                else
                {
                    importFile( file );
                }
        }
    }

    /*
     * shows the Import Dialog for selected File
     */
    private void importFile(File file)
    {
        // file name without extension
        String defaultName = file.getName();
        // The name is cut at the first dot, not the last, so "sales.backup.properties" gives
        // "sales". A name starting with a dot, such as ".properties", has index 0 and is kept
        // whole.
        if (defaultName.indexOf(".") > 0)
        {
            defaultName = defaultName.substring(0, defaultName.indexOf("."));
        }

        // import main dialog
        ImportDialog importDialog = null;
        // The parent's type picks the matching ImportDialog constructor; any other window type, or
        // a null parent, gets a dialog with no owner.
        if (parent instanceof JFrame)
        {
            importDialog = new ImportDialog((JFrame) parent, scope, defaultName);
        }
        if (parent instanceof JDialog)
        {
            importDialog = new ImportDialog((JDialog) parent, scope, defaultName);
        }
        if (importDialog == null)
        {
            importDialog = new ImportDialog((JFrame) null, scope, defaultName);
        }

        if (parent != null)
        {
            parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        }

        // A result of 1 is taken as confirmation and any other value as cancel; the dialog is
        // disposed on both paths.
        if (importDialog.showDialog() == 1)
        {
            String configPath = importDialog.getConfigurationName();
            String movePath = importDialog.getMovePath();
            int configScope = importDialog.getScope();
            new ConfigurationImportChecker(parent, configScope, configPath, movePath, file, true);
            importDialog.dispose();
        }
        else
        {
            importDialog.dispose();
        }

        // Restores the default cursor once the dialog and any checker call have returned.
        if (parent != null)
        {
            parent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }

    }
}
