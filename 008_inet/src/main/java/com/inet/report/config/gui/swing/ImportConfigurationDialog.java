package com.inet.report.config.gui.swing;

import com.inet.report.config.i18n.Localizer;

import java.awt.Cursor;
import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Creates a dialog to import a configuration. The dialog can be opened with a given path for the import file or without a path.
 * 
 */
public class ImportConfigurationDialog {

    private Window owner;

    private int importMode;

    // optional ConfigurationSelectDialog which is passed to the import checker
    private ConfigurationSelectDialog selectDialog = null;

    /**
     * Create an import configuration dialog
     * 
     * @param owner Owner window of dialog
     * @param importMode import mode
     * @param importFile the file which should automatically be imported. If null or not readable the import file selection dialog is shown
     * @param selectDialog a ConfigurationSelectDialog which should be updated after import
     */
    public ImportConfigurationDialog( Window owner, int importMode, String importFile, ConfigurationSelectDialog selectDialog )
    {
        this.owner = owner;
        this.importMode = importMode;
        this.selectDialog = selectDialog;
        // A null path or a file that is missing, not a plain file or unreadable falls back to the
        // file chooser instead of failing.
        if( importFile != null )
        {
            File fImportFile = new File( importFile );
            if( !fImportFile.exists() || !fImportFile.isFile() || !fImportFile.canRead() )
            {
                chooseFile();
            }
            else
            {
                // All work happens in the constructor; creating the object runs the whole import
                // flow.
                importFile( fImportFile );
            }
        }
        else
        {
            chooseFile();
        }
    }

    // choose the file for import using a filechooser
    private void chooseFile()
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle( Localizer.translate( "filechooser.title.import" ) );
        chooser.setDialogType( JFileChooser.OPEN_DIALOG );
        chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
        chooser.setMultiSelectionEnabled( false );
        // The "All files" filter stays available, so files without the .properties ending can
        // still be chosen.
        chooser.setAcceptAllFileFilterUsed( true );
        chooser.setFileFilter( new FileFilter() {

            public String getDescription()
            {
                return "Properties (*.properties)";
            }

            public boolean accept( File f )
            {
                // Directories must be accepted so the user can navigate into them.
                return f.isDirectory() || f.getName().endsWith( ".properties" );
            }
        } );
        int dialogResult = chooser.showDialog( owner, Localizer.translate( "filechooser.button.import" ) );
        switch( dialogResult )
        {
            case JFileChooser.APPROVE_OPTION:
                File file = chooser.getSelectedFile();
                // A typed file name may not exist even after approval, so it is checked here
                // before importing.
                if( file == null || !file.exists() )
                {
                    // file error
                    JOptionPane.showMessageDialog( owner, Localizer.translate( "configimport.import.error.noFile.msg" ),
                        Localizer.translate( "configimport.import.error.noFile.title" ), JOptionPane.ERROR_MESSAGE );
                    return;
                }
                // import selected file
                importFile( file );
                break;

            default:
                // user canceled the dialog or an error occurred -> no import
                return;
        }
    }

    // import file - start configuration name and description dialog
    private void importFile( File file )
    {
        String name = file.getName();
        // Only a dot after the first character counts, so a name like ".hidden" stays whole;
        // "my.conf.properties" becomes "my".
        if( name.indexOf( "." ) > 0 )
            name = name.substring( 0, name.indexOf( "." ) ); // use filename as initial name
        // use either JDialog or JFrame for owner
        NewConfigurationDialog namedialog = null;
        boolean app = false;
        // The application flag defaults to false unless the owner is Main.
        if( owner != null && owner instanceof Main )
            app = ( (Main)owner ).isApplication();
        // namedialog uses a JFrame or JDialog owner; any other owner, including null, creates it
        // without an owner frame.
        if( owner instanceof JFrame )
            namedialog = new NewConfigurationDialog( (JFrame)owner, importMode, name, app );
        if( owner instanceof JDialog )
            namedialog = new NewConfigurationDialog( (JDialog)owner, importMode, name, app );
        if( namedialog == null )
            namedialog = new NewConfigurationDialog( (JFrame)null, importMode, name, app );
        if( owner != null )
            owner.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
        // The name dialog has already returned at this point; result 1 means the user confirmed.
        if( namedialog.getResult() == 1 )
        {
            String configname = namedialog.getConfigName(); // user entered name
            String desc = namedialog.getDescription(); // user entered description
            int mode = namedialog.getMode(); // get the selected configimportchecker mode
            //  check configuration
            new ConfigurationImportChecker( owner, mode, configname, desc, file, selectDialog, true );
            namedialog.dispose();
        }
        else
        {
            // cancel import
            namedialog.dispose();
        }
        // The wait cursor is reset in both branches, but an exception above would leave it set.
        if( owner != null )
            owner.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
    }
}
