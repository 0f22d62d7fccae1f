/*
 * Renames a single selected file through a name-entry dialog. When the action fires it reads the
 * file selection, and only when exactly one non-null file is selected does it build a
 * NameEditTask. That task's call checks the entered name, performs the rename and returns null on
 * success or a localized message on failure. The task is handed to a NameInputDialog that starts
 * with the file's current name. After a rename the parent's cache is cleared, the file is
 * reselected under its new name and the folder structure is notified.
 */
package com.inet.report.filechooser.actions;

import com.inet.lib.core.OS;
import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.manage.NameInputDialog;
import com.inet.report.filechooser.manage.NameEditTask;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.structure.FileStructureNavigator;
import com.inet.report.filechooser.utils.AsyncUiUtils;
import com.inet.report.filechooser.utils.NameValidator;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * The action to rename files.
 */
public class RenameFileAction extends AbstractAction
{

    /** the selection */
    private final FileSelection selection;

    /** the structure */
    private final FileStructureNavigator structure;

    /**
     * The constructor
     * 
     * @param selection the selection
     * @param structure the structure
     */
    public RenameFileAction( FileSelection selection, FileStructureNavigator structure )
    {
        this.selection = selection;
        this.structure = structure;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( String key )
    {
        // Display properties are computed on each lookup instead of stored, so the label, tooltip,
        // icon and unmodified F2 accelerator come from Msg and AsyncUiUtils; putValue on these
        // keys does not change what this returns.
        if( (NAME.equals( key )) )
        {
            return Msg.getMsg( "action.renameFile.name" );
        }
        else if( (SHORT_DESCRIPTION.equals( key )) )
        {
            return Msg.getMsg( "action.renameFile.tooltip" );
        }
        else if( (SMALL_ICON.equals( key )) )
        {
            return AsyncUiUtils.getIcon( "rename_16.gif" );
        }
        else if( (ACCELERATOR_KEY.equals( key )) )
        {
            return KeyStroke.getKeyStroke( KeyEvent.VK_F2, 0 );
        }
        else
        {
            return super.getValue( key );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( final ActionEvent event )
    {
        final IFile[] selectedFiles = selection.getFiles();
        // A null or empty selection does nothing, and so does a selection of two or more files,
        // since only the one-file branch below acts.
        if( selectedFiles == null )
        {
            return;
        }
        Component component = AsyncUiUtils.resolveOwnerComponent( event.getSource() );

        // Can only rename one file
        if( selectedFiles.length == 0 )
        {
            return;
        }
        else if( selectedFiles.length == 1 )
        {
            final IFile selectedFile = selectedFiles[0];
            if( selectedFile != null )
            {
                NameEditTask dialog = new NameEditTask()
                {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public String call() throws Exception
                    {
                        // Checks run in a fixed order and the first failure's message is returned:
                        // wrong value type, file gone, empty name, name rejected by NameValidator,
                        // clash with a sibling, failed rename.
                        if( !(getValue() instanceof String) )
                        {
                            // The name must be a string
                            return Msg.getMsg( "action.renameFile.error.notValid" );
                        }
                        else if( !selectedFile.exists() )
                        {
                            // The file must still exist
                            return Msg.getMsg( "action.renameFile.error.resourceMissing" );
                        }
                        else
                        {
                            String value = (String)getValue();
                            if( value.length() == 0 )
                            {
                                // Needs a new name
                                return Msg.getMsg( "action.renameFile.error.noName" );
                            }
                            else
                            {
                                String message = new NameValidator( null, false ).checkFileName( (String)value );
                                if( message == null )
                                {
                                    // Entering the current display name counts as success and
                                    // skips the rename entirely.
                                    if( value.equals( selectedFile.getDisplayName() ) )
                                    {
                                        // Same name -> nothing to do
                                        return null;
                                    }
                                    else
                                    {
                                        // The file must not already exist
                                        IFolder parent = selectedFile.getParent();
                                        // A sibling with the new name blocks the rename, except on
                                        // Windows when the new name equals the file's own name
                                        // ignoring case; for example, renaming Report.rpt to
                                        // report.rpt there may find the file itself, and it is let
                                        // through as a case-only rename.
                                        if( (parent != null && parent.getFile( value ) != null)
                                                && (!OS.isWindows() || !selectedFile.getName().equalsIgnoreCase( value )) )
                                        {
                                            return Msg.getMsg( "action.renameFile.error.fileExists" );
                                        }
                                        // Rename the file
                                        else if( !selectedFile.rename( (String)value ) )
                                        {
                                            return Msg.getMsg( "action.renameFile.error.notRenamed", value );
                                        }
                                        else
                                        {
                                            if( parent != null )
                                            {
                                                // The cache is cleared first so the following
                                                // getFile lookups see the renamed entry rather than
                                                // a stale listing; the new object is then selected
                                                // and announced as the changed child of the parent.
                                                parent.clearCache();
                                                selection.setFiles( new IFile[] { parent.getFile( value ) } );
                                                structure.fireFolderChanged( this, parent, parent.getFile( value ) );
                                            }
                                            else
                                            {
                                                // Without a parent there is nothing to look up, so
                                                // selection listeners get a folder-selected event
                                                // whose folder is null.
                                                selection.fireFolderSelected( this, parent );
                                            }
                                            return null;
                                        }
                                    }
                                }
                                // A non-null message from NameValidator is returned as the error
                                // for an invalid name.
                                return message;
                            }
                        }
                    }
                };
                // The task is only handed to the dialog here; the dialog starts with getName as
                // its text and is not kept.
                new NameInputDialog( Msg.getMsg( "action.renameFile.head" ), Msg.getMsg( "action.renameFile.text" ),
                        selectedFile.getName(), component, dialog, true, selection );
            }
        }
    }
}
