/*
 * Creates a new folder under the browser's current folder. If the browser is showing a search
 * result, the search result's origin folder is used instead. A default name is first found by
 * probing createFolder with numbered variants of a translated base name. That name is offered in
 * an input dialog whose validator creates the folder, fetches it again by name and notifies the
 * browser. Like the probe loop, the validator treats a non-null result from createFolder as
 * failure.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.InputDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultNode;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.repository.Folder;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Action used to create a new folder
 */
public class NewFolderAction implements ActionListener
{
    private static final long serialVersionUID = 1L;

    private final RepositoryBrowserState browser;

    /**
     * Shared between actionPerformed and the validator; it is reassigned on each action, so the
     * validator works in the folder resolved for the latest open dialog.
     */
    private Folder folder;

    private final MessageBundle msg;

    /**
     * @param browser the repository browser
     * @param messages the translations
     */
    public NewFolderAction( RepositoryBrowserState browser, MessageBundle messages )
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
        folder = browser.getRepository();
        if( folder == null )
        {
            return;
        }
        // A search result node is replaced by the folder the search started from, so the new
        // folder goes into a real folder.
        if( folder instanceof SearchResultNode )
        {
            folder = ((SearchResultNode)folder).getOrigin();
        }

        if( folder == null )
        {
            return;
        }

        // find the first free default name
        String name = "";
        String newDir = msg.getMsg( "new.dir.dialog.initial" );
        // Up to 100 names are tried: "X", "X (1)" … "X (99)". The loop stops at the first null
        // return from createFolder. For example, if "X" and "X (1)" return non-null, the dialog
        // offers "X (2)". Thrown exceptions are ignored and probing continues. If no attempt
        // returns null, the suffix ends as " (99)".
        for( int i = 0; i < 100; i++ )
        {
            if( i != 0 )
            {
                name = " (" + i + ")";
            }

            try
            {
                Folder nf = folder.createFolder( newDir + name );
                if( nf == null )
                {
                    break;
                }
            }
            catch( Throwable t )
            {
                // ignored
            }
        }

        new InputDialog( msg.getMsg( "new.dir.dialog.head" ), msg.getMsg( "new.dir.dialog.text" ), newDir + name, new Validator()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public String validate( Object value )
            {
                // A value that is not a String gets the "not valid" message.
                if( value instanceof String )
                {
                    // The entered name is trimmed, so whitespace-only input counts as empty.
                    String name = ((String)value).trim();
                    if( name.length() == 0 )
                    {
                        return msg.getMsg( "error.enter.name.folder" );
                    }
                    else if( folder.createFolder( name ) != null )
                    {
                        // A non-null result from createFolder is reported as "could not create",
                        // the same rule the probe loop uses.
                        return msg.getMsg( "error.notcreate.folder" );
                    }
                    else
                    {
                        Folder newDir;
                        try
                        {
                            // The new folder is fetched by name so the browser can be told which
                            // child was added.
                            newDir = folder.getFolder( name );
                        }
                        catch( AccessDeniedException ex )
                        {
                            return msg.getMsg( "error.AccessDeniedException.folder" );
                        }
                        catch( IllegalArgumentException ex )
                        {
                            return msg.getMsg( "error.IllegalArgumentException.folder" );
                        }
                        browser.notifyRepositoryAction( folder, newDir );
                    }
                    return null;
                }
                return msg.getMsg( "error.notvalide" );
            }
        } );
    }
}
