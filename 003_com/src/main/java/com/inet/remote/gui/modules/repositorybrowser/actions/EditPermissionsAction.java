/*
 * Lets the user edit the current folder's permissions as XML text. The folder's stored permissions
 * are serialized to XML and passed to a permission dialog. The validator parses the edited text,
 * stores it in the folder's permission set and saves it. It then refreshes the browser on the
 * folder. If the folder is no longer readable after the change, it refreshes the parent instead,
 * provided the parent is readable. Failures are returned to the dialog as translated messages or
 * as the exception's own message.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.PermissionDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.ReportPermissionsXml;
import com.inet.report.repository.Folder;
import com.inet.report.repository.permission.FolderPermissions;

import java.io.IOException;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Action used to edit the permissions of a folder
 */
public class EditPermissionsAction implements ActionListener
{

    private static final long serialVersionUID = 1L;

    private final RepositoryBrowserState browser;

    private final MessageBundle msg;

    /**
     * Reset on each action, so a folder without a permission set or without stored permissions
     * gets an empty text instead of the previous folder's XML.
     */
    private String permissions = "";

    /**
     * @param browser the repository browser
     * @param messages the translations
     */
    public EditPermissionsAction( RepositoryBrowserState browser, MessageBundle messages )
    {
        this.browser = browser;
        this.msg = messages;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Captured by the validator, so the permissions are saved to the folder the dialog was
        // opened for.
        final Folder folder = browser.getRepository();
        if( folder != null )
        {
            FolderPermissions permissionSet = folder.getPermissionSet();
            permissions = "";
            if( permissionSet != null )
            {
                PermissionUrlObject od = permissionSet.loadPermissions();
                if( od != null )
                {
                    // The XML text is kept in a field, so if the folder has no stored permissions
                    // the dialog gets "".
                    permissions= ReportPermissionsXml.toXmlString( od );
                }
            }

            new PermissionDialog( msg.getMsg( "permission.dir.dialog.head" ), msg.getMsg( "permission.dir.dialog.text" ), msg, permissions, folder, new Validator()
            {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public String validate( Object value )
                {
                    // Any value that is not a String is answered with the "not valid" message.
                    if( value instanceof String )
                    {
                        // Surrounding whitespace is trimmed before parsing.
                        String perm = ((String)value).trim();
                        try
                        {
                            FolderPermissions ps = folder.getPermissionSet();
                            // Without a permission set nothing is parsed or saved, but the browser
                            // is still refreshed below.
                            if( ps != null )
                            {
                                PermissionUrlObject permObj = null;
                                try
                                {
                                    // A parse failure is printed and reported to the user; nothing
                                    // is saved.
                                    permObj = ReportPermissionsXml.fromXmlString( perm );
                                }
                                catch( Exception ex )
                                {
                                    ex.printStackTrace();
                                    return msg.getMsg( "error.notvalide" );
                                }

                                ps.loadPermissions(); // always load the latest one
                                // The parsed object is stored only after the load, and save then
                                // writes it.
                                ps.setCachedPermissions( permObj );
                                if( !ps.save( null ) )
                                {
                                    // This IOException is caught by the Throwable handler below,
                                    // so the user sees the translated "error.permission.save" text
                                    // as the result.
                                    throw new IOException( msg.getMsg( "error.permission.save" ) );
                                }
                            }
                            // If the new rules remove read access, the view moves to the parent
                            // when the parent is readable. If the parent is missing or unreadable,
                            // the browser is not changed.
                            if( !folder.isReadable() )
                            {
                                Folder p = folder.getParent();
                                if( p != null && p.isReadable() )
                                {
                                    browser.notifyRepositoryChanged( p );
                                    browser.setRepository( p );
                                }
                            }
                            else
                            {
                                browser.notifyRepositoryChanged( folder );
                                browser.setRepository( folder );
                            }
                        }
                        catch( AccessDeniedException ex )
                        {
                            return msg.getMsg( "error.AccessDeniedException.folder" );
                        }
                        catch( IllegalArgumentException ex )
                        {
                            return msg.getMsg( "error.IllegalArgumentException.folder" );
                        }
                        catch( IllegalStateException ex )
                        {
                            return msg.getMsg( "error.IllegalStateException.folder" );
                        }
                        catch( Throwable ex )
                        {
                            // The catch-all comes after the specific exceptions and also covers
                            // the IOException thrown after a failed save.
                            return ex.getMessage();
                        }
                        return null;
                    }
                    return msg.getMsg( "error.notvalide" );
                }
            } );
        }
    }
}
