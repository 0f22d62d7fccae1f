/*
 * Copies the resource selected in the repository browser to a folder and name the user chooses.
 * actionPerformed opens a FolderEditPane that is preset with the resource name and starts at the
 * browser's current folder. The anonymous PermissionValidator receives the pane's input as a map
 * with "path" and "name" entries. It checks that input, creates the new resource, streams the
 * source data into it, and copies the tags and the last-modified date. It then refreshes the view
 * and returns null; on any failure it returns a localized error text instead.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.permissions.AccessDeniedException;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.FolderEditPane;
import com.inet.remote.gui.modules.repositorybrowser.manage.PermissionValidator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchFolder;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.ResourceToolbar;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Action to copy the selected resource
 */
public class CopyResourceAction implements ActionListener {

    private final RepositoryBrowserState browser;

    /**
     * Gives access to the resource view, used to select the new copy after a copy into an ordinary
     * folder.
     */
    private final ResourceToolbar        toolbar;

    private final Msg                    msg;

    /**
     * @param browser the browser state
     * @param toolbar the resource toolbar
     * @param msg the Msg to use
     */
    public CopyResourceAction( RepositoryBrowserState browser, ResourceToolbar toolbar, Msg msg )
    {
        this.browser = browser;
        this.toolbar = toolbar;
        this.msg = msg;
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        final CCResource selected = browser.getResource();
        // Nothing opens when no resource is selected.
        if( selected == null )
        {
            return;
        }
        new FolderEditPane( msg.getMsg( "copy.res.dialog.head" ), msg.getMsg( "copy.res.dialog.text" ),
                            selected.getName(), msg.getMsg( "copy.res.dialog.prefix" ),
                            msg.getMsg( "copy.res.dialog.label" ), new PermissionValidator()
                            {
                                @SuppressWarnings("unchecked")
                                @Override
                                public String validate( final Object value )
                                {
                                    if( value instanceof HashMap )
                                    {
                                        try
                                        {
                                            // Checked when the user submits rather than when the
                                            // dialog opened, so a resource removed in the meantime
                                            // is reported as missing.
                                            if( !selected.exists() )
                                            {
                                                return msg.getMsg( "error.resource.missing" );
                                            }

                                            HashMap<String, Object> inputMap = (HashMap<String, Object>)value;
                                            CCFolder targetFolder = (CCFolder)inputMap.get( "path" );
                                            String name = (String)inputMap.get( "name" );
                                            if( targetFolder == null )
                                            {
                                                return msg.getMsg( "error.select.folder" );
                                            }
                                            // Unlike the folder copy, a blank name is rejected
                                            // here rather than replaced by the source name.
                                            if( name == null || name.trim().length() == 0 )
                                            {
                                                return msg.getMsg( "error.enter.name.resource" );
                                            }
                                            // Any resource returned under this name in the target
                                            // blocks the copy; no exists() check is made here.
                                            if( targetFolder.getResource( name ) != null )
                                            {
                                                return msg.getMsg( "error.duplicate.resource" );
                                            }
                                            // The new resource is created first and only then
                                            // filled with the source data.
                                            CCResource copyResource = targetFolder.createResource( name );

                                            // The stream is closed in the finally block on every
                                            // path, including the error returns; a failure while
                                            // closing is ignored.
                                            InputStream dataStream = selected.getDataStream( true );
                                            try
                                            {
                                                // A false result and an IOException both produce the
                                                // same "not created" message.
                                                if( !copyResource.setData( dataStream ) )
                                                {
                                                    return msg.getMsg( "error.notcreate.resource" );
                                                }
                                            }
                                            catch( IOException e )
                                            {
                                                return msg.getMsg( "error.notcreate.resource" );
                                            }
                                            finally
                                            {
                                                try
                                                {
                                                    if( dataStream != null )
                                                    {
                                                        dataStream.close();
                                                    }
                                                }
                                                catch( IOException e )
                                                {
                                                    // ignore
                                                }
                                            }

                                            // Only non-null, non-empty tags are copied; for tags
                                            // "a", "" and null, only "a" is added.
                                            for( String tag : selected.getTags() )
                                            {
                                                if( tag != null && tag.length() > 0 )
                                                {
                                                    copyResource.addTag( tag );
                                                }
                                            }
                                            // The copy receives the source's last-modified date.
                                            copyResource.setLastModifiedDate( selected.getLastModifiedDate() );

                                            // When the browser shows search results, the search is
                                            // run again with the SearchFolder as the event source
                                            // so the list reflects the copy. Otherwise the browser
                                            // is notified of the new resource, switched to the
                                            // target folder, and the copy is selected in the view.
                                            if( browser.getFolder() instanceof SearchFolder )
                                            {
                                                SearchFolder sFolder = (SearchFolder)browser.getFolder();
                                                new SearchAction( browser, msg )
                                                        .actionPerformed( new ActionEvent( sFolder, null ) );
                                            }
                                            else
                                            {
                                                browser.fireFolderAction( targetFolder, copyResource );
                                                browser.setFolder( targetFolder );
                                                toolbar.getView().selectResource( copyResource );
                                            }
                                            return null;
                                        }
                                        catch( AccessDeniedException e )
                                        {
                                            // Access and argument failures from any step above,
                                            // including the lookup and the data copy, map to
                                            // resource error texts.
                                            return msg.getMsg( "error.AccessDeniedException.resource" );
                                        }
                                        catch( IllegalArgumentException e )
                                        {
                                            return msg.getMsg( "error.IllegalArgumentException.resource" );
                                        }
                                    }
                                    // Input that is not a map is answered with the
                                    // folder-selection error.
                                    return msg.getMsg( "error.select.folder" );
                                }
                            } ).setFolder( browser.getFolder() );
    }
}
