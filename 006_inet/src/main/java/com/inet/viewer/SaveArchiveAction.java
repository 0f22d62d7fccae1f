/*
 * Offers the current report for saving as a report archive. actionPerformed opens a save dialog in
 * the remembered or default directory and offers only the archive formats the print job permits.
 * It then confirms overwriting, stores the chosen folder as the new save path and starts a
 * SaveArchiveProgress. onUpdate keeps the action enabled only while the current view holds
 * non-archive data whose print job allows archive export.
 */
package com.inet.viewer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import com.inet.viewer.archive.ArchiveRenderData;

public class SaveArchiveAction extends ViewerAction {

    private ReportViewer reportViewer;

    /**
     * create a save archive action.
     * 
     * @param caller the caller
     * @param resName resource id
     * @param iconFile icon file
     * @param accelKey accelerator key
     * @param actionPool ActionPool
     */
    public SaveArchiveAction( ReportViewer caller, String resName, String iconFile, int accelKey, ActionPool actionPool ) {

        super( caller, resName, iconFile, accelKey, 4, 18, actionPool );
        this.reportViewer = caller;
    }

    /**
     * actionPerformed
     * 
     * @param e ActionEvent
     */
    public void actionPerformed( ActionEvent e ) {
        JFileChooser jfc = new JFileChooser();
        jfc.setDialogTitle( com.inet.viewer.i18n.MessageBundle.getMsg( "actions.jra_save" ) );

        // Uses the same lookup chain as the open action: the stored save path, then the viewer's
        // default export directory, then the user home, then the working directory; null leaves
        // the chooser at its own start directory.
        String dirname = OpenArchiveAction.resolveSaveDirectory(reportViewer);
        if( dirname != null ) {
            File f = new File( dirname );

            if( f.isDirectory() ) {
                jfc.setCurrentDirectory( f );
            } else {
                // A path that is not an existing directory is taken as a file: the chooser opens
                // in its parent and proposes the name without its extension, e.g. a stored
                // "/reports/q1.jra" starts in "/reports" with "q1" preselected.
                File ff = f.getParentFile();
                jfc.setCurrentDirectory( ff );
                String fileName = f.getName();

                // strip extension
                int dot = fileName.lastIndexOf( '.' );
                if( dot != -1 ) {
                    fileName = fileName.substring( 0, dot );
                }

                f = new File( ff, fileName );
                jfc.setSelectedFile( f );
            }
        }
        // set jra and jar files filter
        ArchiveFileFilter jraFilter = new ArchiveFileFilter( "jra", "java report archive (*.jra)" );
        ArchiveFileFilter jarFilter = new ArchiveFileFilter( "jar", "java report archive with viewer (*.jar)" );
        // Dropping the accept-all filter leaves only the archive filters added below, and
        // setFileFilter makes one of the two archive filters the current one.
        jfc.removeChoosableFileFilter( jfc.getAcceptAllFileFilter() );

        // filterFileFilter will be used as default filter
        ArchiveFileFilter filterFileFilter = jarFilter;
        PrintJobInfo info = ( (SwingReportView)currentReportView ).getPrintJobProvider().getPrintJobInfo();
        // jar is the default filter unless jra is allowed, and an empty format list counts as
        // allowing both: an empty list adds both filters with jra preselected, ["jar"] adds only
        // jar, ["jra"] only jra.
        if( info.exportFormats.size() == 0 || info.exportFormats.contains( "jra" ) ) {
            jfc.addChoosableFileFilter( jraFilter );
            filterFileFilter = jraFilter;
        }
        if( info.exportFormats.size() == 0 || info.exportFormats.contains( "jar" ) ) {
            jfc.addChoosableFileFilter( jarFilter );
        }
        jfc.setFileFilter( filterFileFilter );
        jfc.setFileSelectionMode( JFileChooser.FILES_ONLY );

        if( jfc.showSaveDialog( (Component)reportViewer ) == JFileChooser.APPROVE_OPTION ) {
            File selectedFile = jfc.getSelectedFile();
            // check if selected file takes over selected file type
            if( jfc.getFileFilter() instanceof ArchiveFileFilter ) {
                ArchiveFileFilter dcff = (ArchiveFileFilter)jfc.getFileFilter();
                // The file returned by the current filter's resolveForSave, not the raw chooser
                // selection, is what is checked for existence, remembered and saved.
                selectedFile = dcff.resolveForSave( selectedFile );
            }
            // check if file exists
            if( selectedFile.exists() ) {
                // if they don't overwrite, just return...
                int over = JOptionPane.showConfirmDialog( (SwingReportViewer)reportViewer,
                                                          com.inet.viewer.i18n.MessageBundle.getMsg( "export.File_exists_overwrite",
                                                                                                     selectedFile.getName() ),
                                                          com.inet.viewer.i18n.MessageBundle.getMsg( "export.File_exists_Title" ),
                                                          JOptionPane.YES_NO_OPTION );
                // Any answer except Yes, including closing the prompt, aborts before the save path
                // preference is changed.
                if( over != JOptionPane.YES_OPTION ) {
                    return;
                }
            }
            String path = selectedFile.getParent();
            // Remembers the target folder, so the next open or save dialog starts there.
            ViewerUtils.setStringPref( "paths", "savePath", path );
            SaveArchiveProgress saveProgress = new SaveArchiveProgress( reportViewer.getCurrentReportView(),
                                                                        selectedFile );
            saveProgress.setIndeterminate( true );
            saveProgress.startProgress();
        }
    }

    /**
     * <p>
     * Enables the action only if the current report may be exported as archive.
     * </p>
     * 
     */
    @Override
    void onUpdate() {

        // The action is enabled only when all of these hold: there is a current view, it has print
        // job info, its data is not ArchiveRenderData, hasExport is set, isArchiveExport is clear,
        // and the export format list is empty or names jra or jar; every other combination
        // disables it.
        if( currentReportView == null ) {
            setEnabled( false );
        } else {
            PrintJobInfo printjobinfo = ( (SwingReportView)currentReportView ).getPrintJobProvider().getPrintJobInfo();
            if( printjobinfo == null ) {
                setEnabled( false );
            } else {
                // save jra is only allowed if the data is not a jra already
                if( currentReportView != null && !( currentReportView.getReportData() instanceof ArchiveRenderData ) ) {
                    boolean hasExport = printjobinfo.hasExport;
                    boolean isArchiveExport = printjobinfo.isArchiveExport;
                    // check if exportfilter is supported
                    if( hasExport
                        && ( !isArchiveExport )
                        && ( printjobinfo.exportFormats.size() == 0 || printjobinfo.exportFormats.contains( "jra" ) || printjobinfo.exportFormats.contains( "jar" ) ) ) {
                        setEnabled( true );
                    } else {
                        setEnabled( false );
                    }
                } else {
                    // data is already an archive
                    setEnabled( false );
                }
            }
        }
    }
}
