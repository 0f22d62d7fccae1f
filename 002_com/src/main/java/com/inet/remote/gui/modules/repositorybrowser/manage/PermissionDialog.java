/*
 * Shows a modal dialog with a permission editor for one folder and replaces the base ok handling
 * with a trial save. On ok, the editor's value is parsed and saved to the folder's permissions,
 * the folder's readability is checked under them, and then the permissions parsed from the initial
 * value are saved back. If the folder is still readable, the dialog validates and closes; if not,
 * a confirm dialog asks first, and its closing listener validates and closes on confirmation. Save
 * failures and any other throwable are shown in an error dialog and keep the window open.
 */
package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.ConfirmDialog;
import com.inet.remote.gui.echo2.PermissionEditor;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.permissions.PermissionStore;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.permission.FolderPermissions;

import echopointng.LabelEx;

import java.io.IOException;
import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * Dialog for managing folder permissions.
 * 
 */
public class PermissionDialog extends BaseDialog
{

    private PermissionEditor valueField;
    /**
     * Folder whose permissions the ok listener saves and checks.
     */
    final CCFolder folder;
    final MessageBundle resources;

    /**
     * @param title title, see super
     * @param message the message
     * @param resources the MessageBundle
     * @param initValue value to preset
     * @param folder the folder to set permissions for
     * @param validator the validator to use
     */
    public PermissionDialog( String title, String message, final MessageBundle resources, String initValue, final CCFolder folder,
                             final Validator validator )
    {
        super( title, message, initValue, validator );
        // Assigned only after the super constructor has run buildContent, which therefore creates
        // its own bundle.
        this.resources = resources;
        this.folder = folder;

        // replace the ok listener: the new permissions are saved to check whether the user can still read
        // the folder, then the initial permissions are saved again. If the user removes its own read
        // permission a warning popup is shown whose confirm button proceeds like the ok button.
        setOkListener( new ActionListener()
        {

            // user confirm dialog
            private ConfirmDialog confirmDialog;

            // Set only when the folder stayed readable and both saves succeeded; it is reset at
            // the start of every click so an earlier click cannot close the window.
            private boolean closeWindow = false;

            public void actionPerformed( ActionEvent actionEvent )
            {
                closeWindow = false;
                try
                {
                    // When the folder has no permissions object, nothing is saved and the window
                    // stays open.
                    FolderPermissions permissions = folder.getFolderPermissions();
                    if( permissions != null )
                    {
                        // set new permissions before the verification
                        PermissionUrlObject object = null;
                        try
                        {
                            // getValue yields the editor's string, or an empty string when the
                            // editor cannot produce one.
                            object = PermissionStore.parseString( getValue().toString() );
                        }
                        catch( Exception e )
                        {
                            e.printStackTrace();
                        }
                        permissions.getPermissionUrlObject();
                        permissions.setPermissionUrlObject( object );
                        // The trial save; if it fails, the in-memory object is reset from the
                        // initial value and the error is raised to the catch below.
                        if( !permissions.savePermissions( null ) )
                        {
                            // restore old permissions
                            try
                            {
                                object = PermissionStore.parseString( getInitValue() );
                            }
                            catch( Exception e )
                            {
                                e.printStackTrace();
                            }
                            permissions.getPermissionUrlObject();
                            permissions.setPermissionUrlObject( object );
                            throw new IOException( resources.getMsg( "error.permission.save" ) );
                        }

                        // verify
                        if( !folder.isReadable() )
                        {
                            /*
                             * user is trying to remove its own read permission
                             * show a warning popup to confirm or cancel the saving
                             */
                            confirmDialog =
                                new ConfirmDialog( resources.getMsg( "permission.removerights.title" ),
                                                   resources.getMsg( "permission.removerights.msg" ), 2,
                                                   650, new WindowPaneListener()
                                    {

                                        public void windowPaneClosing( WindowPaneEvent e )
                                        {
                                            // Runs when the confirm dialog closes; result 1
                                            // repeats the ok path's validate-and-close step, and
                                            // any other result leaves this dialog open.
                                            if( confirmDialog != null && confirmDialog.getResult() == 1 )
                                            {
                                                Object value = getValue();

                                                if( validator != null )
                                                {
                                                    String validated = validator.validate( value );
                                                    if( validated != null )
                                                    {
                                                        new MessageDialog( resources.getMsg( "gui.label.error" ),
                                                                           validated, 2 );
                                                        return;
                                                    }
                                                }
                                                // Closing here happens after the outer handler has
                                                // already tried to save the initial permissions
                                                // back.
                                                getWindow().userClose();
                                            }
                                        }
                                    } );
                        }
                        else
                        {
                            // The folder is readable under the new permissions, so the window may
                            // close once the restore below succeeds.
                            closeWindow = true;
                        }

                        // restore old permissions
                        try
                        {
                            // Runs in both branches, so the folder ends with the permissions
                            // parsed from the initial value.
                            object = PermissionStore.parseString( getInitValue() );
                        }
                        catch( Exception e )
                        {
                            e.printStackTrace();
                        }
                        permissions.getPermissionUrlObject();
                        permissions.setPermissionUrlObject( object );
                        if( !permissions.savePermissions( null ) )
                        {
                            // Raised so the catch shows the error and clears closeWindow.
                            throw new IOException( resources.getMsg( "error.permission.save" ) );
                        }
                    }
                }
                catch( Throwable t )
                {
                    // Catches Throwable, so parse, save and runtime errors all end in an error
                    // dialog with the throwable's message.
                    new MessageDialog( resources.getMsg( "gui.label.error" ), t.getMessage(), 2 );
                    closeWindow = false;
                }
                if( closeWindow )
                {
                    // Same check as the base ok listener: a validator message is shown and the
                    // window stays open.
                    Object value = getValue();
                    if( validator != null )
                    {
                        String validated = validator.validate( value );
                        if( validated != null )
                        {
                            new MessageDialog( resources.getMsg( "gui.label.error" ), validated, 2 );
                            return;
                        }
                    }
                    getWindow().userClose();
                }
            }

        } );
    }

    @Override
    protected Object getValue()
    {
        // valueField is null until buildContent has run.
        if( valueField != null )
        {
            try
            {
                return valueField.getValue( false );
            }
            catch( IOException e )
            {
                // nothing to do
            }
        }
        // Returns an empty string instead of null, so getValue().toString() in the ok listener
        // does not fail.
        return "";
    }

    @Override
    protected void buildContent( ContentPane content )
    {
        SplitPane controllerPane = new SplitPane( 5, new Extent( 30 ) );

        ApplicationInstance app = ApplicationInstance.getActive();
        // This local bundle shadows the resources field, which is still unset while the super
        // constructor runs, and reads a different resource base.
        MessageBundle resources =
            new MessageBundle( app == null ? Locale.getDefault() : app.getLocale(),
                               "com.inet.report.config.i18n.LanguageResources" );
        valueField = new PermissionEditor( resources, 1 );
        // The base constructor stores initValue and message before it calls buildContent, so both
        // are available here.
        valueField.setValue( getInitValue() );
        LabelEx label = new LabelEx( getMessage() );
        label.setIntepretNewlines( true );
        controllerPane.add( label );
        controllerPane.add( valueField );

        content.add( controllerPane );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.remote.gui.modules.repositorybrowser.manage.BaseDialog#getDefaultHeight()
     */
    @Override
    protected Extent getDefaultHeight()
    {
        // Taller than the 200 base default to fit the permission editor.
        return new Extent( 430, Extent.PX );
    }

}
