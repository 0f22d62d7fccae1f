/*
 * Runs repository searches and shows their results as a SearchRepository in the browser model.
 * actionPerformed picks the folder and the query: an event whose source is a SearchRepository
 * reuses that query, otherwise a RepositorySearchDialog asks for one. performSearch waits briefly
 * for an HDIndexer worker to become idle, lists matching children of the active repository and
 * makes them, with the base folder and query, the new current folder. The fields searchCriteria
 * and folder are set in actionPerformed and read later by performSearch, including from the
 * dialog's validator.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.echo2.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.manage.RepositorySearchDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchQuery;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchRepository;
import com.inet.report.repository.CcRepositoryRegistry;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.file.HDIndexer;

import java.util.List;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * creates the dialog for a search action and make the search request
 */
public class SearchAction implements ActionListener {

    private final RepositoryModel browser;
    private final MessageBundle messages;
    /**
     * Reset to null on each action and set only when the event source carries a query.
     */
    private SearchQuery searchCriteria;
    /**
     * Base folder for results; performSearch wraps it into the new SearchRepository, and
     * actionPerformed unwraps a SearchRepository one level before that.
     */
    private RepositoryFolder folder;

    /**
     * @param browser of the folders and files
     * @param messages the localized messages
     */
    public SearchAction( RepositoryModel browser, MessageBundle messages ) {
        this.browser = browser;
        this.messages = messages;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent actionEvent ) {
        searchCriteria = null;
        // A null event or any other source falls back to the model's current folder and the search
        // dialog.
        if( actionEvent != null && actionEvent.getSource() instanceof SearchRepository ) {
            folder = ( SearchRepository )actionEvent.getSource();
            searchCriteria = ( ( SearchRepository )folder ).getQuery();
        } else {
            folder = browser.getCurrentFolder();
        }

        // The active repository from the registry decides whether a search can run at all.
        Repository repo = CcRepositoryRegistry.getInstance().getActiveLocation();
        // With no selected folder the search starts from the repository root.
        if( folder == null && repo != null ) {
            folder = repo.getRoot();
        }
        // Unwrapping keeps new results attached to the searched folder rather than to an earlier
        // result list.
        if( folder instanceof SearchRepository ) {
            folder = ( ( SearchRepository )folder ).getBaseRepository();
        }

        // Without an active repository or any folder nothing happens.
        if( repo != null && folder != null ) {
            if( searchCriteria != null ) {
                performSearch( searchCriteria );
            } else {
                new RepositorySearchDialog( messages.getText( "search.res.dialog.head" ),
                                            messages.getText( "search.res.dialog.text" ), messages, new Validator() {

                                                public String validate( Object value ) {
                                                    if( value instanceof SearchQuery ) {

                                                        try {
                                                            // A blank query string such as "  " is rejected; any
                                                            // Throwable from building or running the search
                                                            // returns its message to the dialog.
                                                            if( ( ( SearchQuery )value ).toQueryString()
                                                                                        .trim()
                                                                                        .length() == 0 ) {
                                                                return messages.getText( "error.search.missing" );
                                                            }
                                                            performSearch( ( SearchQuery )value );
                                                        } catch( Throwable ex ) {// NOSONAR
                                                            return ex.getMessage();
                                                        }
                                                    } else {
                                                        return messages.getText( "error.search.novalue" );
                                                    }

                                                    return null;
                                                }
                                            }, browser );
            }
        }
    }

    /**
     * Does nothing when no repository is active at call time; the registry is read again here, so
     * the result may differ from the one checked in actionPerformed.
     */
    private void performSearch( SearchQuery searchCriteria ) {// NOSONAR
        Repository repo = CcRepositoryRegistry.getInstance().getActiveLocation();
        if( repo != null ) {
            Thread workerThread = repo.getWorkerThread();
            if( workerThread instanceof HDIndexer ) {
                HDIndexer indexer = ( HDIndexer )workerThread;
                // Polls up to 100 times with 10 ms sleeps, about one second at most; the search
                // then runs whether or not the indexer became idle.
                for( int i = 0; i < 100; i++ ) {
                    if( indexer.isIdle() ) {
                        break;
                    }
                    try {
                        Thread.sleep( 10 );
                    } catch( InterruptedException e ) {// NOSONAR ignore Exception
                    }
                }
            }

            try {
                // The model gets the raw list first, then a new SearchRepository pairing it with
                // the base folder and query becomes current, so later refreshes can rerun the
                // query.
                List result = repo.listChildren( searchCriteria.toQueryString() );
                browser.fireListChanged( result );
                browser.setCurrentFolder( new SearchRepository( result, folder, searchCriteria ) );
            } catch( Exception e ) {// NOSONAR
                String message = e.getMessage();
                // Long error messages are cut to 100 characters plus "..." for the dialog. A null
                // message is replaced by the exception's string form.
                if( message == null ) {
                    message = e.toString();
                }
                if( message.length() > 100 ) {
                    message = message.substring( 0, 100 ) + "...";
                }
                // Because failures end here in a dialog, a validator that called performSearch
                // still returns null after a failed search.
                new MessageDialog( messages.getText( "gui.label.error" ), message, 0, 600, null );
            }
        }
    }
}
