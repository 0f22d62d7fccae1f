/*
 * Saves the current report view as a .jra or .jar archive. updateActiveState enables the action
 * from the view's PrintJobInfo. actionPerformed prepares a file chooser from the shared save path,
 * asks before overwriting, stores the chosen folder and starts an ArchiveSaveProgress.
 */
package com.inet.viewer;

import com.inet.viewer.archive.ArchiveRenderData;
import com.inet.viewer.i18n.MessageLookup;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * This action saves the current displayed report document.
 */
public class SaveArchiveAction extends ViewerAction {

    private ReportViewer viewer;

    public SaveArchiveAction(ReportViewer viewer, String actionName, String iconClassName, int key, ActionPool actionPool ) {
        super(viewer, actionName, iconClassName, key, 4, 18, actionPool );
        this.viewer = viewer;
    }

    @Override
    void updateActiveState() {
        if ( reportView == null ) {
            setEnabled( false );
        } else {
            PrintJobInfo docInfo = ((SwingReportView)reportView).getReportPanel().getDocumentInfo();
            if ( docInfo == null ) {
                setEnabled( false );
            } else if (reportView != null && !(reportView.getReportData() instanceof ArchiveRenderData)) {
                // An empty formats list counts as allowing every format, so the action is enabled
                // when export is allowed, rows exist, and either the list is empty or it names jra
                // or jar.
                if( docInfo.exportAllowed && !docInfo.noRows
                    && (docInfo.formats.size() == 0 || docInfo.formats.contains( "jra" ) || docInfo.formats.contains( "jar" ))) {
                    setEnabled( true );
                } else {
                    setEnabled( false );
                }
            } else {
                setEnabled( false );
            }
        }
    }

    @Override
    public void actionPerformed( ActionEvent arg0 ) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle( MessageLookup.getMessage( "actions.jra_save" ) );  //$NON-NLS$

        // The same preference key is read by OpenArchiveAction, so open and save start in the
        // folder used last.
        String savePath = OpenArchiveAction.getSavePath(viewer);
        if ( savePath != null ) {
            File path = new File(savePath);
            if ( path.isDirectory() ) {
                fileChooser.setCurrentDirectory( path );
            } else {
                // A path that is not a directory preselects its name without the last extension.
                // "/tmp/sales.jra" opens in "/tmp" with "sales" selected.
                File parent = path.getParentFile();
                fileChooser.setCurrentDirectory( parent );
                String name = path.getName();
                int dot = name.lastIndexOf( '.' );
                if ( dot != -1 ) {
                    name = name.substring( 0, dot );
                }
                fileChooser.setSelectedFile( new File( parent, name ) );
            }
        }

        FileExtensionFilter extFilter = new FileExtensionFilter( "jra", "java report archive (*.jra)" );  //$NON-NLS$
        FileExtensionFilter extFilterJar = new FileExtensionFilter("jar", "java report archive with viewer (*.jar)" ); //$NON-NLS-1$  //$NON-NLS$
        fileChooser.removeChoosableFileFilter( fileChooser.getAcceptAllFileFilter() );

        PrintJobInfo docInfo = ((SwingReportView)reportView).getReportPanel().getDocumentInfo();

        // Only the allowed filters are added. With formats ["jar"] only the jar filter exists and
        // is preselected. With an empty list both are added and jra is preselected.
        FileExtensionFilter startingFilter = extFilterJar;

        if ( docInfo.formats.size() == 0 || docInfo.formats.contains( "jra" ) ) {
            fileChooser.addChoosableFileFilter( extFilter );
            startingFilter = extFilter;
        }

        if ( docInfo.formats.size() == 0 || docInfo.formats.contains( "jar" ) ) {
            fileChooser.addChoosableFileFilter( extFilterJar );
        }

        fileChooser.setFileFilter( startingFilter );
        fileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
        final int ret = fileChooser.showSaveDialog( (Component)viewer );
        if ( ret == JFileChooser.APPROVE_OPTION ) {
            File selFile = fileChooser.getSelectedFile();
            if ( fileChooser.getFileFilter() instanceof FileExtensionFilter ) {
                // The overwrite check below runs on the file returned by the active filter's
                // withExtension, not on the raw selection.
                selFile = ( (FileExtensionFilter)fileChooser.getFileFilter() ).withExtension( selFile );
            }
            if ( selFile.exists() ) {
                final int dialogResult = JOptionPane.showConfirmDialog( (SwingReportViewer)viewer, MessageLookup.formatMessage( "export.File_exists_overwrite", //$NON-NLS$
                    selFile.getName() ), MessageLookup.getMessage( "export.File_exists_Title" ), JOptionPane.YES_NO_OPTION ); //$NON-NLS$
                if ( dialogResult != JOptionPane.YES_OPTION ) {
                    return;
                }
            }

            // The parent folder is stored, not the file, so the next dialog opens in that folder.
            ViewerUtils.setStringPref( "paths", "savePath", selFile.getParent() ); //$NON-NLS$

            // The progress is built for the viewer's current report view, not for the reportView
            // field read in updateActiveState.
            ArchiveSaveProgress progress = new ArchiveSaveProgress(viewer.getCurrentReportView(), selFile );
            progress.setIndeterminate( true );
            progress.startProgress();
        }
    }
}
