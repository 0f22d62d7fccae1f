package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

/**
 * This action opens an jra or jar file as a report document.
 */
public class OpenArchiveAction extends ViewerAction {

    private ReportViewer viewer;

    public OpenArchiveAction(ReportViewer viewer, String actionName, String iconClassName, int key, ActionPool actionPool ) {
        super(viewer, actionName, iconClassName, key, 4, 18, actionPool );
        this.viewer = viewer;
        setActive( true );
    }

    /**
     * Left empty so the action stays active whatever the current view holds.
     */
    @Override
    void updateActiveState() {}

    @Override
    public void actionPerformed( ActionEvent arg0 ) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle( MessageLookup.getMessage( "actions.jra_load" ) );  //$NON-NLS$

        // The dialog starts in the last used folder. For a path that is not a directory, its
        // parent is used; a null parent makes the chooser use its default directory.
        String savePath = getSavePath(viewer);
        if ( savePath != null ) {
            File path = new File(savePath);
            if ( path.isDirectory() ) {
                fileChooser.setCurrentDirectory( path );
            } else {
                fileChooser.setCurrentDirectory( path.getParentFile() );
            }
        }

        FileExtensionFilter extFilter = new FileExtensionFilter( new String[] {"jra", "jar"}, " java report archive (*.jra,*.jar)" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS$
        // The accept-all filter is removed so only .jra and .jar files are offered.
        fileChooser.removeChoosableFileFilter( fileChooser.getAcceptAllFileFilter() );
        fileChooser.addChoosableFileFilter( extFilter );
        fileChooser.setFileFilter( extFilter );
        fileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
        final int ret = fileChooser.showOpenDialog( (Component)viewer );
        if ( ret == JFileChooser.APPROVE_OPTION ) {
            File selFile = fileChooser.getSelectedFile();
            if ( fileChooser.getFileFilter() instanceof FileExtensionFilter ) {
                // The filter may adjust the chosen file before the existence check below.
                selFile = ( (FileExtensionFilter)fileChooser.getFileFilter() ).findExistingFile( selFile );
            }
            // A file that does not exist ends the action silently, and the stored folder is not
            // changed.
            if ( !selFile.exists() ) {
                return;
            }

            // The folder is stored for the next open or save dialog; SaveArchiveAction reads the
            // same preference.
            ViewerUtils.setStringPref( "paths", "savePath", selFile.getParent() ); //$NON-NLS$

            ArchiveLoadProgress progress = new ArchiveLoadProgress(viewer, selFile );
            // Indeterminate, because the total size of the load is not known in advance.
            progress.setIndeterminate( true );
            progress.startProgress();
        }
    }

    /**
     * get the path save the last used folder. This method use the public access of the property "savePath" in user preferences. If the property does not exists
     * the default export directory of the viewer, else the user home, else the current directory will be used.
     *
     * @param viewer
     *            the ReportViewer
     * @return the path for saving.
     */
    static String getSavePath( final ReportViewer viewer ) {
        String savePath = ViewerUtils.getStringPref( "paths", "savePath", null ); //$NON-NLS$
        if ( savePath == null ) {
            String defDir = ((SwingReportViewer)viewer).getDefaultExportDirectory();
            if ( defDir != null ) {
                savePath = defDir;
            } else {
                // System.getProperty can throw a SecurityException when a security manager denies
                // access; any throwable falls through to the current directory.
                try {
                    savePath = System.getProperty( "user.home" ); //$NON-NLS$
                } catch ( Throwable t ) {
                    try {
                        savePath = new File("." ).getCanonicalPath(); //$NON-NLS$
                    } catch ( IOException e ) {
                        return null;
                    }
                }
            }
        }
        return savePath;
    }

}
