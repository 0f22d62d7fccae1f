/*
 * Starts a search on a WebDAV server and shows the found files as a search folder. The action
 * works out the folder to search from either a search-folder source or the current selection,
 * unwrapping an earlier search folder to its base folder, and stops unless that folder belongs to
 * WebDAV. A search folder that carries criteria reruns its search at once; otherwise a
 * SearchDialog collects criteria through a NameEditTask that validates them and starts the search
 * on success. runSearch runs a WebDavSearchTask under a lock pane, publishes results to the
 * SearchModel and selects a new SearchFolder built from the results, the searched folder and the
 * criteria.
 */
package com.inet.report.filechooser.actions;

import com.inet.report.BaseUtils;
import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.manage.NameEditTask;
import com.inet.report.filechooser.manage.SearchDialog;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.webdav.WebDavFolder;
import com.inet.report.filechooser.model.webdav.WebDavRootFolder;
import com.inet.report.filechooser.search.SearchCriteria;
import com.inet.report.filechooser.search.SearchFolder;
import com.inet.report.filechooser.search.SearchModel;
import com.inet.report.filechooser.search.SearchSupport.SearchFolderSource;
import com.inet.report.filechooser.search.WebDavSearchTask;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.utils.AsyncUiUtils;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The action to search in a webdav server.
 */
public class SearchAction extends AbstractAction
{

    /** the selection */
    private final FileSelection selection;

    /** the model handles results */
    private final SearchModel resultHandler;

    /** the currently open search dialog */
    private SearchDialog searchDialog;

    /** the criteria of the search folder that triggered the action */
    private SearchCriteria searchCriteria;

    /** the folder to search in */
    private IFolder currentFolder;

    /**
     * The constructor
     * 
     * @param selection the selection
     * @param resultHandler the model handles the results
     */
    public SearchAction( FileSelection selection, SearchModel resultHandler )
    {
        this.selection = selection;
        this.resultHandler = resultHandler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( String key )
    {
        // Computed on every lookup; the accelerator is F with the platform's menu shortcut
        // modifier from the default Toolkit.
        if( (SHORT_DESCRIPTION.equals( key )) )
        {
            return Msg.getMsg( "action.search.tooltip" );
        }
        else if( (NAME.equals( key )) )
        {
            return Msg.getMsg( "action.search.name" );
        }
        else if( (SMALL_ICON.equals( key )) )
        {
            return AsyncUiUtils.getIcon( "search_16.gif" );
        }
        else if( (ACCELERATOR_KEY.equals( key )) )
        {
            return KeyStroke.getKeyStroke( KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() );
        }

        return super.getValue( key );
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( final ActionEvent event )
    {
        // searchCriteria and currentFolder are fields read later by the search callbacks, so they
        // are reset or replaced on every invocation; criteria stay null unless the source is a
        // search folder.
        searchCriteria = null;
        if( event.getSource() instanceof SearchFolderSource )
        {
            currentFolder = ( (SearchFolderSource)event.getSource() ).getSearchFolder();
            // The cast expects the source to yield a SearchFolder; its criteria let the search be
            // repeated without asking.
            searchCriteria = ( (SearchFolder)currentFolder ).getCriteria();
        }
        else
        {
            currentFolder = selection.getFolder();
        }

        if( currentFolder instanceof SearchFolder )
        {
            // Starting from a results folder searches its base folder instead, so a new search
            // runs against the folder the earlier results came from.
            currentFolder = ( (SearchFolder)currentFolder ).getBaseFolder();
        }

        // Only search in a webdav server
        if( !( currentFolder != null && currentFolder instanceof WebDavFolder
            || currentFolder instanceof WebDavRootFolder ) )
        {
            // Anything that is not a WebDavFolder or WebDavRootFolder ends the action; instanceof
            // is false for null, so a missing folder ends here too.
            return;
        }

        // The root of any accepted folder is cast to WebDavRootFolder, so the search runs from the
        // server root, while currentFolder is kept for the result folder.
        final WebDavRootFolder webdavfolder = (WebDavRootFolder)currentFolder.getRoot();
        Object source = event.getSource();

        // A search-folder source may supply its own component, which is then preferred as the
        // owner of dialogs and the lock pane.
        if( event.getSource() instanceof SearchFolderSource
            && ( (SearchFolderSource)event.getSource() ).getComponent() != null )
        {
            source = ( (SearchFolderSource)event.getSource() ).getComponent();
        }

        final Component owner = AsyncUiUtils.resolveOwnerComponent( source );

        if( searchCriteria != null )
        {
            // Known criteria skip the dialog and rerun the search directly.
            runSearch( owner, webdavfolder, searchCriteria );
        }
        else
        {
            NameEditTask dialog = new NameEditTask()
            {
                @Override
                public String call()
                {
                    // Succeeds only for a SearchCriteria whose search string is non-empty after
                    // trimming; a Throwable raised while reading it is reported by its message.
                    if( !( getValue() instanceof SearchCriteria ) )
                    {
                        return Msg.getMsg( "action.search.error.noValue" );
                    }
                    try
                    {
                        if( ( (SearchCriteria)getValue() ).getSearchString().trim().length() == 0 )
                        {
                            return Msg.getMsg( "action.search.error.noValue" );
                        }
                    }
                    catch( Throwable e )
                    {
                        return e.getMessage();
                    }
                    return null;
                }

                @Override
                public void onSuccess( String message )
                {
                    super.onSuccess( message );
                    // A null message means validation passed, and only then is the search started
                    // with the criteria held by the task.
                    if( message == null )
                    {
                        runSearch( owner, webdavfolder, (SearchCriteria)getValue() );
                    }
                }
            };

            searchDialog = new SearchDialog( Msg.getMsg( "action.search.head" ), Msg.getMsg( "action.search.text" ),
                                             owner, dialog, selection, resultHandler );
            // The field refers to the dialog only until setVisible returns, so onFailure can
            // parent its error box to it; afterwards it is cleared.
            searchDialog.getDialog().setVisible( true );
            searchDialog = null;
        }
    }

    private void runSearch( final Component owner, final WebDavRootFolder webdavfolder, final SearchCriteria criteria )
    {
        // The search task runs with the owner locked; its callbacks read the currentFolder field
        // when results arrive, not when the search started.
        AsyncUiUtils.executeWithLockPane( owner, new WebDavSearchTask( criteria.getSearchString(), webdavfolder )
        {
            /**
             * Publishes the results and selects a folder that shows them.
             * 
             * @param results the found files
             */
            public void onResults( List<IFile> results )
            {
                // Results go to the model first, then a new SearchFolder wrapping them, the
                // searched folder and the criteria is selected, so triggering the action from it
                // reruns the same search.
                resultHandler.fireSearchResults( results );
                selection.fireFolderSelected( this, new SearchFolder( results, currentFolder, criteria ) );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void onFailure( Throwable t )
            {
                BaseUtils.error( t );
                // Display the exception in a dialog
                String message = t.getMessage();
                // Long messages are cut to 100 characters plus an ellipsis, so a 150-character
                // message shows as 103 characters; a null message becomes the generic error label.
                if( message != null && message.length() > 100 )
                {
                    message = message.substring( 0, 100 ) + "...";
                }
                if( message == null )
                {
                    message = Msg.getMsg( "gui.label.error" );
                }

                // The error box is parented to the open search dialog if there is one, else to the
                // owner's window, else to the owner itself.
                Component c = owner;
                if( searchDialog != null && searchDialog.getDialog() != null )
                {
                    c = searchDialog.getDialog();
                }
                else
                {
                    Window w = SwingUtilities.getWindowAncestor( owner );
                    if( w != null )
                    {
                        c = w;
                    }
                }
                JOptionPane.showMessageDialog( c, message, Msg.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
            }

            @Override
            @SuppressWarnings({ "unchecked" })
            public void onSuccess( Object data )
            {
                // The task's result data is taken to be the list of found files.
                onResults( (List<IFile>)data );
            }
        } );
    }
}
