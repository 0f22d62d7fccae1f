/*
 * Lets the user create a subfolder in the current folder: it proposes a free default name, then
 * creates the folder once a name is confirmed in a dialog. actionPerformed picks the target
 * folder, using the base folder in place of a search result view, and stores it in the folder
 * field. It then tries candidate names and opens a NameInputDialog with a NameEditTask. The task
 * reads the folder field when it runs, checks the entered name, creates the folder, selects it and
 * refreshes the structure.
 */
package com.inet.report.filechooser.actions;

import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.manage.NameEditTask;
import com.inet.report.filechooser.manage.NameInputDialog;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.search.SearchFolder;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.structure.FileStructureNavigator;
import com.inet.report.filechooser.utils.AsyncUiUtils;
import com.inet.report.filechooser.utils.NameValidator;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Action for creating folders inside a folder.
 *
 */
public class CreateFolderAction
    extends AbstractAction
{

    private final FileSelection selectionModel;

    /**
     * Target folder of the last invocation. The edit task's call reads this field when it runs
     * instead of capturing a value, so it uses whatever the field holds at that time.
     */
    private IFolder folder;

    private final FileStructureNavigator structureModel;

    /**
     * @param selectionModel the selection model
     * @param structureModel the folder structure model
     */
    public CreateFolderAction( FileSelection selectionModel, FileStructureNavigator structureModel ) {
        this.selectionModel = selectionModel;
        this.structureModel = structureModel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( String key )
    {
        // Values are computed on each lookup instead of being stored with putValue. Keys not
        // handled here fall through to the values AbstractAction stores.
        if( Action.SHORT_DESCRIPTION.equals( key ) )
        {
            return Msg.getMsg( "action.createfolder.tooltip" );
        }
        if( Action.NAME.equals( key ) )
        {
            return Msg.getMsg( "action.createfolder.name" );
        }
        if( Action.SMALL_ICON.equals( key ) )
        {
            return AsyncUiUtils.getIcon( "new_directory_16.gif" );
        }
        if( Action.ACCELERATOR_KEY.equals( key ) )
        {
            // The modifier is the platform menu shortcut key, so this is Ctrl+N on most systems
            // and Command+N on macOS.
            return KeyStroke.getKeyStroke( KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() );
        }
        return super.getValue( key );
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( final ActionEvent e )
    {

        // check precondition: current folder is not <null>
        folder = selectionModel.getCurrentFolder();
        if( folder == null )
        {
            return;
        }
        // Creation goes into the folder the search ran on, and the action stops if that folder is
        // null.
        if( this.folder instanceof SearchFolder )
        {
            folder = ( (SearchFolder)folder ).getBaseFolder();
            if( folder == null )
                return;
        }


        String initialName = "";
        String number = "";
        initialName = Msg.getMsg( "action.createfolder.initial" );
        // find a name that is not used yet
        for( int i = 0; i < 100; i++ )
        {
            if( i != 0 )
            {
                number = " (" + i + ")";
            }

            try
            {
                if( folder.getFolder( initialName + number ) == null )
                {
                    break;
                }
            }
            catch( Throwable t )
            {
            }

        }

        // Returns null when the folder was created or the task was cancelled. Otherwise it returns
        // the message text saying why the name was rejected or creation failed.
        NameEditTask editTask = new NameEditTask()
        {

            @Override
            public String call() throws Exception
            {
                Object object = getValue();
                if( !( object instanceof String ) )
                {
                    return Msg.getMsg( "action.createfolder.error.notValid" );
                }

                String result = (String)object;
                if( result.length() == 0 )
                {
                    return Msg.getMsg( "action.createfolder.error.noName" );
                }

                // validate returns null for an acceptable name and the error text otherwise.
                final String error = new NameValidator( null, false ).validate( result );
                if( error != null )
                {
                    return error;
                }

                IFolder newFolder = folder.getFolder( result );
                // Cancellation is checked after each folder operation, so a cancelled task returns
                // null and selects nothing.
                if( isCancelled() )
                {
                    return null;
                }
                if( newFolder != null )
                {
                    return Msg.getMsg( "action.createfolder.error.folderExists" );
                }

                try
                {
                    // A null result without cancellation is reported as not created. For
                    // IllegalArgumentException and IOException, the exception message becomes the
                    // error text.
                    newFolder = folder.createFolder( result );
                    if( newFolder == null )
                    {
                        if( isCancelled() )
                        {
                            return null;
                        }
                        return Msg.getMsg( "action.createfolder.error.notCreated" );
                    }
                }
                catch( IllegalArgumentException ex )
                {
                    return ex.getMessage();
                }
                catch( IOException ex )
                {
                    return ex.getMessage();
                }
                if( isCancelled() )
                {
                    return null;
                }
                // The new folder is selected first, then the parent is refreshed with the task as
                // event source.
                selectionModel.setSelectedFolder( newFolder );
                structureModel.updateFolder( this, folder );
                return null;

            }
        };

        // The proposed name is the base name plus the number found by the loop above.
        new NameInputDialog( Msg.getMsg( "action.createfolder.head" ), Msg.getMsg( "action.createfolder.text" ),
                             initialName + number, AsyncUiUtils.toComponent( e.getSource() ), editTask, true, selectionModel );
    }

}
