package com.inet.viewer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

public class OpenArchiveAction extends ViewerAction {

    private ReportViewer reportViewer;

    /**
     * create a open archive action.
     * 
     * @param caller the caller
     * @param resName resource id
     * @param iconFile icon file
     * @param accelKey accelerator key
     * @param actionPool ActionPool
     */
    public OpenArchiveAction( ReportViewer caller, String resName, String iconFile, int accelKey, ActionPool actionPool ) {

        super( caller, resName, iconFile, accelKey, 4, 18, actionPool );
        this.reportViewer = caller;
        // Stays enabled even without an open report, since onUpdate does nothing.
        setAlwaysEnabled( true );
    }

    /**
     * actionPerformed
     * 
     * @param e ActionEvent
     */
    public void actionPerformed( ActionEvent e ) {
        JFileChooser jfc = new JFileChooser();
        jfc.setDialogTitle( com.inet.viewer.i18n.MessageBundle.getMsg( "actions.jra_load" ) );

        String dirname = resolveSaveDirectory( reportViewer );
        if( dirname != null ) {
            File f = new File( dirname );

            // savePath holds the folder of the last chosen file. If it is not an existing
            // directory, its parent is used, and a null parent makes the chooser start at the
            // user's default directory.
            if( f.isDirectory() ) {
                jfc.setCurrentDirectory( f );
            } else {
                jfc.setCurrentDirectory( f.getParentFile() );
            }
        }
        String pattern[] = { "jra", "jar" };
        ArchiveFileFilter archiveFilter = new ArchiveFileFilter( pattern, " java report archive (*.jra,*.jar)" );
        // Only the archive filter is offered, so only *.jra and *.jar files are listed.
        jfc.removeChoosableFileFilter( jfc.getAcceptAllFileFilter() );
        jfc.addChoosableFileFilter( archiveFilter );
        jfc.setFileFilter( archiveFilter );
        jfc.setFileSelectionMode( JFileChooser.FILES_ONLY );

        if( jfc.showOpenDialog( (Component)reportViewer ) == JFileChooser.APPROVE_OPTION ) {

            File selectedFile = jfc.getSelectedFile();

            if( jfc.getFileFilter() instanceof ArchiveFileFilter ) {
                ArchiveFileFilter dcff = (ArchiveFileFilter)jfc.getFileFilter();
                selectedFile = dcff.resolveForOpen( selectedFile );
            }

            // If the resolved file does not exist, nothing is loaded and savePath is left
            // unchanged.
            if( !selectedFile.exists() ) {

                return;
            }
            String path = selectedFile.getParent();
            ViewerUtils.setStringPref( "paths", "savePath", path );
            JraLoadProgress jraLoadProgress = new JraLoadProgress( reportViewer, selectedFile );
            jraLoadProgress.setIndeterminate( true );
            jraLoadProgress.startProgress();
        }
    }

    /**
     * Returns the directory in which the file chooser for archives starts.
     * 
     * @param viewer ReportViewer
     * @return the stored save path, the default export directory, the user's home or the current directory
     */
    static String resolveSaveDirectory(ReportViewer viewer) {
        // Lookup order is stored savePath, then the viewer's default export directory, then
        // user.home, then the canonical current directory. Returns null only if the last one
        // fails. The viewer must be a SwingReportViewer when no path is stored.
        String dirname = ViewerUtils.getStringPref( "paths", "savePath", null );
        if (dirname == null) {
            String defaultDir = ((SwingReportViewer) viewer).getDefaultExportDirectory();
            if (defaultDir != null) {
                dirname = defaultDir;
            } else {
                try {
                    // Reading user.home may throw, for example a SecurityException. The current
                    // directory is the fallback.
                    dirname = System.getProperty("user.home");
                } catch (Throwable ex) {
                    try {
                        dirname = new File(".").getCanonicalPath();
                    } catch (IOException ioex) {
                        return null;
                    }
                }
            }
        }
        return dirname;
    }

    /**
     * <p>
     * Opening an archive does not depend on the current report view.
     * </p>
     * 
     */
    @Override
    void onUpdate() {
        // do nothing
    }
}
