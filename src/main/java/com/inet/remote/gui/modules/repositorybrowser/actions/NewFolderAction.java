/*
 * Creates a new folder inside the folder the browser is showing. actionPerformed resolves the
 * target, falling back from a SearchFolder to its base folder, and proposes a free default name.
 * It then opens an InputWindow whose validator creates the folder under the entered name and
 * notifies the browser. The target is kept in a field, so the validator uses the folder resolved
 * when the window opened.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.permissions.AccessDeniedException;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.InputWindow;
import com.inet.remote.gui.modules.repositorybrowser.manage.PermissionValidator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchFolder;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.IllegalNameException;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Action to add a new folder
 */
public class NewFolderAction implements ActionListener {

    private final RepositoryBrowserState browser;

    private final Msg                    msg;

    /**
     * Target of the creation, written by each actionPerformed and read later by the validator.
     */
    private CCFolder                     currentFolder;

    /**
     * @param browser the browser state
     * @param msg the Msg to use
     */
    public NewFolderAction( RepositoryBrowserState browser, Msg msg )
    {
        this.browser = browser;
        this.msg = msg;
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        currentFolder = browser.getFolder();
        if( currentFolder == null )
        {
            return;
        }

        // When search results are shown, the folder is created in the search's base folder
        // instead, and nothing opens if there is no base folder.
        if( currentFolder instanceof SearchFolder )
        {
            currentFolder = ( (SearchFolder)currentFolder ).getBaseFolder();
            if( currentFolder == null )
            {
                return;
            }
        }

        // Finds the first unused default name by trying the localized initial name N, then "N
        // (1)", "N (2)" and so on up to "N (99)". If N exists and "N (1)" does not, the loop stops
        // at i = 1 and proposes "N (1)". If all 100 are taken, number stays " (99)" and "N (99)"
        // is proposed anyway.
        String number = "";
        String name = msg.getMsg( "new.dir.dialog.initial" );
        for( int i = 0; i < 100; i++ )
        {
            if( i != 0 )
            {
                number = " (" + i + ")";
            }
            try
            {
                // A lookup that throws counts as taken, and the loop moves on to the next suffix.
                CCElement folder = currentFolder.getFolder( name + number );
                if( folder == null )
                {
                    break;
                }
            }
            catch( Throwable t )
            {
                // next
            }
        }

        new InputWindow( msg.getMsg( "new.dir.dialog.head" ), msg.getMsg( "new.dir.dialog.text" ), name + number,
                         new PermissionValidator()
                         {

                             @Override
                             public String validate( final Object value )
                             {
                                 if( value instanceof String )
                                 {
                                     // Surrounding whitespace is dropped, so "  " is rejected as
                                     // empty and " a " is created as "a".
                                     String dirName = ( (String)value ).trim();
                                     if( dirName.length() == 0 )
                                     {
                                         return msg.getMsg( "error.enter.name.folder" );
                                     }

                                     CCFolder createdFolder = null;
                                     try
                                     {
                                         // Any returned element blocks the name; no exists() check
                                         // is made here.
                                         CCElement created = currentFolder.getFolder( dirName );
                                         if( created != null )
                                         {
                                             // already exists
                                             return msg.getMsg( "error.notcreate.folder" );
                                         }
                                         createdFolder = currentFolder.createFolder( dirName );
                                     }
                                     catch( AccessDeniedException e )
                                     {
                                         return msg.getMsg( "error.AccessDeniedException.folder" );
                                     }
                                     catch( IllegalArgumentException e )
                                     {
                                         // IllegalNameException is a subtype of
                                         // IllegalArgumentException and names the rejected part,
                                         // reported either as a resource name or as a folder name.
                                         if( e instanceof IllegalNameException )
                                         {
                                             IllegalNameException ine = (IllegalNameException)e;
                                             if( ine.isFile() )
                                             {
                                                 return msg.getMsg( "error.IllegalArgumentException.resourcespecified",
                                                                    ine.getInvalidName() );
                                             }
                                             return msg.getMsg( "error.IllegalArgumentException.folderspecified",
                                                                ine.getInvalidName() );
                                         }
                                         return msg.getMsg( "error.IllegalArgumentException.folder" );
                                     }

                                     // success
                                     browser.fireFolderAction( currentFolder, createdFolder );
                                     // Null marks success; the browser has just been notified with
                                     // the parent folder and the new folder.
                                     return null;
                                 }
                                 // Input that is not a string gets the "not valid" message.
                                 return msg.getMsg( "error.notvalide" );
                             }
                         } );
    }
}
