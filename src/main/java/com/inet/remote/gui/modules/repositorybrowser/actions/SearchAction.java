/*
 * Searches the active repository and shows the results as a SearchFolder. actionPerformed works
 * out the base folder: the event's SearchFolder, the browser's current folder, or the repository
 * root, with a search folder always replaced by its base folder. If the event came from a
 * SearchFolder, its saved criteria are run again without any dialog; otherwise a SearchDialog
 * collects new criteria and its validator runs them. runSearch reads the folder field set by
 * actionPerformed, so it is only called after that field has been assigned.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.PermissionValidator;
import com.inet.remote.gui.modules.repositorybrowser.manage.SearchDialog;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchCriteria;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchFolder;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.RepositorySearchEngine;

import java.util.Iterator;
import java.util.List;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Opens a search dialog.
 * 
 * @see SearchDialog
 * @see SearchFolder
 */
public class SearchAction implements ActionListener {

    /**
     * Receives the loaded resources and the new SearchFolder as the current folder.
     */
    private final RepositoryBrowserState browser;

    /**
     * The dialog path calls it directly; runSearch falls back to a fixed title when it is null.
     */
    private final Msg msg;

    /**
     * Criteria from the event's SearchFolder; when set, the dialog is skipped and the search runs
     * again.
     */
    private SearchCriteria searchCriteria;

    /**
     * Base folder of the search, set in actionPerformed and passed by runSearch into the new
     * SearchFolder.
     */
    private CCFolder folder;

    /**
     * Creates a new instance.
     * 
     * @param browser the server instance side state of the repository browser.
     * @param msg a msg instance from the user session
     */
    public SearchAction( RepositoryBrowserState browser, Msg msg ) {
        this.browser = browser;
        this.msg = msg;
    }

    /**
     * Opens the search dialog in the current folder.
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        // Cleared on each call so that criteria from an earlier re-run cannot skip the dialog this
        // time.
        searchCriteria = null;
        // Other actions such as RenameResourceAction pass the SearchFolder as the event source to
        // ask for a re-run.
        if( e != null && e.getSource() instanceof SearchFolder ) {
            folder = (SearchFolder)e.getSource();
            searchCriteria = ((SearchFolder)folder).getState();
        } else {
            folder = browser.getFolder();
        }

        Repository repository = RepositoryManager.getInstance().getActiveRepository();
        // With no folder selected, the search starts at the repository root.
        if( folder == null && repository != null ) {
            folder = repository.getRoot();
        }

        // Searching inside a result list uses that list's base folder, so the new SearchFolder is
        // always built on the base folder and not on another result list.
        if( folder instanceof SearchFolder ) {
            folder = ((SearchFolder)folder).getBaseFolder();
        }
        // Without an active repository or a folder, nothing happens.
        if( repository != null && folder != null ) {
            if( searchCriteria != null ) {
                runSearch( searchCriteria );
            } else {
                SearchDialog dialog = new SearchDialog( msg.getMsg( "search.res.dialog.head" ), //$NON-NLS-1$
                                                        msg.getMsg( "search.res.dialog.text" ), //$NON-NLS-1$
                                                        msg, new PermissionValidator()
                                                        {

                                                            @Override
                                                            public String validate( Object permissions )
                                                            {
                                                                if( permissions instanceof SearchCriteria ) {
                                                                    try {
                                                                        SearchCriteria sc = (SearchCriteria)permissions;

                                                                        boolean empty = true;
                                                                        // A non-empty name is enough; otherwise the criteria
                                                                        // tree is checked for any other filled term.
                                                                        if( sc.getName().length() != 0 ) {
                                                                            empty = false;
                                                                        } else {
                                                                            empty = isEmptyCriteria( sc );
                                                                        }
                                                                        if( empty ) {
                                                                            return msg.getMsg( "error.search.missing" ); //$NON-NLS-1$
                                                                        }
                                                                        // The search runs inside the validator; errors in
                                                                        // runSearch itself are shown by runSearch, and only
                                                                        // a Throwable thrown here is returned as the
                                                                        // message.
                                                                        runSearch( (SearchCriteria)permissions );
                                                                    } catch( Throwable e ) {
                                                                        return e.getMessage();
                                                                    }

                                                                } else {
                                                                    // Reached when the dialog delivered something other
                                                                    // than SearchCriteria.
                                                                    return msg.getMsg( "error.search.novalue" ); //$NON-NLS-1$
                                                                }
                                                                return null;
                                                            }

                                                            // A criteria node is empty when all of its children
                                                            // are empty and every term, apart from PATH, has an
                                                            // empty value. PATH is skipped, so criteria that
                                                            // contain only a path count as empty and give the
                                                            // "search missing" error.
                                                            boolean isEmptyCriteria( SearchCriteria str )
                                                            {
                                                                boolean empty = true;
                                                                for( SearchCriteria child : str.getChildren() ) {
                                                                    empty = empty && isEmptyCriteria( child );
                                                                }
                                                                Iterator<?> it = str.getTerms().keySet().iterator();
                                                                while( it.hasNext() ) {
                                                                    String key = (String)it.next();
                                                                    if( !key.equals( RepositorySearchEngine.SearchField.PATH.name() ) ) {
                                                                        if( !str.getTerms().get( key ).isEmpty() ) {
                                                                            // One filled non-PATH term makes the whole node
                                                                            // non-empty at once, without looking at the other
                                                                            // keys.
                                                                            return false;
                                                                        }
                                                                    }
                                                                }
                                                                // This comes from the children only, because every
                                                                // term of this node was empty or PATH.
                                                                return empty;
                                                            }
                                                        }, browser );
            }
        }
    }

    /**
     * Runs search in the directory tree and shows the results in a {@link SearchFolder}.
     * 
     * @param sc the search criteria used to find resources.
     */
    private void runSearch( SearchCriteria sc ) {
        // The active repository is looked up again, because a re-run does not go through the
        // dialog.
        Repository repository = RepositoryManager.getInstance().getActiveRepository();
        if( repository != null ) {
            try {
                List<CCResource> resources = repository.search( sc.toSearchCommand() );
                // Listeners get the result list first, and then the SearchFolder that holds it
                // becomes the current folder.
                browser.fireResourcesLoaded( resources );
                // The criteria are stored with the results, and actionPerformed later reads them
                // back from the SearchFolder through getState to run the search again.
                browser.setFolder( new SearchFolder( resources, folder, sc ) );
            } catch( Exception ex ) {
                String errorMsg = ex.getMessage();
                ex.printStackTrace();
                // Long messages are cut so the dialog stays readable: a 150-character message
                // shows its first 100 characters followed by "...". A null message is passed on
                // unchanged.
                if( errorMsg != null && errorMsg.length() > 100 ) {
                    errorMsg = errorMsg.substring( 0, 100 ) + "..."; //$NON-NLS-1$
                }
                new MessageDialog( msg == null ? "Error" : msg.getMsg( "gui.label.error" ), errorMsg, //$NON-NLS-1$ //$NON-NLS-2$
                                   2 );
            }
        }
    }

}
