/*
 * Uploads a new resource into the browser's current folder through a file upload dialog. The
 * dialog returns a map with a "name" String and "data" bytes. The validator rejects an empty name,
 * a name already used in the folder and missing or empty data, in that order. It then writes the
 * data into a resource obtained by name. On success it notifies the browser, shows the folder
 * again and selects the new resource in the toolbar model.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.FileUploadDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.ResourceToolbar;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.repository.Folder;
import com.inet.report.repository.Resource2;

import java.util.HashMap;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Action used to create new resources
 */
public class NewResourceAction implements ActionListener
{
    private static final long serialVersionUID = 1L;

    private final RepositoryBrowserState browser;

    /**
     * Its model receives the newly uploaded resource so the new resource is the selected one.
     */
    private final ResourceToolbar toolbar;

    private final MessageBundle msg;

    /**
     * @param browser the repository browser
     * @param toolbar the resource toolbar
     * @param i18n the translations
     */
    public NewResourceAction( RepositoryBrowserState browser, ResourceToolbar toolbar, MessageBundle i18n )
    {
        this.browser = browser;
        this.toolbar = toolbar;
        this.msg = i18n;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        final Folder folder = browser.getRepository();
        if( folder != null )
        {
            new FileUploadDialog( msg.getMsg( "new.res.dialog.head" ), msg.getMsg( "new.res.dialog.text" ), msg.getMsg( "new.res.dialog.initial" ), msg, new Validator()
            {

                /**
                 * {@inheritDoc}
                 */
                @SuppressWarnings( "rawtypes" )
                @Override
                public String validate( Object value )
                {
                    // The resource stays null only on paths that return early; the notification
                    // after the try needs it set.
                    Resource2 r = null;
                    if( value instanceof HashMap )
                    {
                        try
                        {
                            @SuppressWarnings( "unchecked" )
                            HashMap<String, Object> map = (HashMap)value;
                            // A name entry that is not a String leaves the name empty, so it is
                            // reported as a missing name. The name is not trimmed, so "  " passes
                            // this check.
                            String name = "";
                            Object o = map.get( "name" );
                            if( o instanceof String )
                            {
                                name = (String)o;
                            }

                            // Data that is not a byte array stays null and is rejected by the
                            // upload check below.
                            byte[] data = null;
                            o = map.get( "data" );
                            if( o instanceof byte[] )
                            {
                                data = (byte[])o;
                            }

                            if( name.length() == 0 )
                            {
                                return msg.getMsg( "error.enter.name.resource" );
                            }

                            // Because of the check order, a duplicate name with empty data reports
                            // the duplicate, not the failed upload.
                            if( folder.findResource( name ) != null )
                            {
                                return msg.getMsg( "error.duplicate.resource" );
                            }

                            if( data == null || data.length == 0 )
                            {
                                return msg.getMsg( "error.upload.resource" );
                            }

                            r = folder.getResource( name );
                            r.setData( data );
                            r.isValid();
                        }
                        catch( AccessDeniedException ex )
                        {
                            return msg.getMsg( "error.AccessDeniedException.resource" );
                        }
                        catch( IllegalArgumentException ex )
                        {
                            return msg.getMsg( "error.IllegalArgumentException.resource" );
                        }
                        catch( IllegalStateException ex )
                        {
                            // State errors use the folder message key, while the other two catches
                            // use resource keys.
                            return msg.getMsg( "error.IllegalStateException.folder" );
                        }

                        // This runs only after the try finished without returning, so r has been
                        // set by getResource.
                        browser.notifyRepositoryAction( folder, r );
                        browser.setRepository( folder );
                        toolbar.getModel().setResource( r );
                    }
                    else
                    {
                        return msg.getMsg( "error.notvalide" );
                    }
                    return null;
                }
            } );
        }
    }

}
