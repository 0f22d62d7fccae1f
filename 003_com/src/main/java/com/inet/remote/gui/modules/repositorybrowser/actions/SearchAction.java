/*
 * Searches the active repository's resources either with a stored query or with one the user
 * enters. If the triggering event's source is a SearchResultNode, its query is rerun directly;
 * other actions use this to refresh a search view after they change something. Otherwise a search
 * dialog is opened, and its validator runs the entered query. runSearch waits briefly for the
 * indexer and then searches. It then passes the results to the browser and shows a new
 * SearchResultNode that wraps the results, the origin folder and the query.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.RepositorySearchDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchQuery;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultNode;
import com.inet.report.repository.Folder;
import com.inet.report.repository.Indexer;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.Resource2;

import java.util.List;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Action used to search
 */
public class SearchAction implements ActionListener
{
    private static final long serialVersionUID = 1L;

    private final RepositoryBrowserState browser;

    private final MessageBundle msg;

    /**
     * Origin folder for the next result node; set in actionPerformed and read later by runSearch,
     * including from the dialog's validator.
     */
    private Folder folder;

    /**
     * Query taken from the event's search node; it decides whether the search is rerun or the
     * dialog is opened.
     */
    private SearchQuery searchQuery;

    /**
     * @param browser the repository browser
     * @param messages the translations
     */
    public SearchAction( RepositoryBrowserState browser, MessageBundle messages )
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
        // Cleared on each call so a query from an earlier event is not reused.
        searchQuery = null;
        if( e != null && e.getSource() instanceof SearchResultNode )
        {
            folder = (SearchResultNode)e.getSource();
            searchQuery = ((SearchResultNode)folder).getQuery();
        }
        else
        {
            folder = browser.getRepository();
        }

        Repository repository = RepositoryManager.getInstance().getActive();
        // Without a current folder, the search falls back to the root folder of the active
        // repository.
        if( folder == null && repository != null )
        {
            folder = repository.getRootFolder();
        }

        // A result node is unwrapped to its origin, so the new result node is built on that folder
        // and not on the previous result node.
        if( folder instanceof SearchResultNode )
        {
            folder = ((SearchResultNode)folder).getOrigin();
        }

        // Nothing happens without an active repository or a resolved folder.
        if( repository != null && folder != null )
        {
            if( searchQuery != null )
            {
                runSearch( searchQuery );
            }
            else
            {
                new RepositorySearchDialog( msg.getMsg( "search.res.dialog.head" ), msg.getMsg( "search.res.dialog.text" ), msg, new Validator()
                {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public String validate( Object value )
                    {
                        if( value instanceof SearchQuery )
                        {
                            try
                            {
                                // A blank search string is rejected before any search runs.
                                if( ((SearchQuery)value).getSearchString().trim().length() == 0 )
                                {
                                    return msg.getMsg("error.search.missing");
                                }
                                runSearch( (SearchQuery)value );
                                return null;
                            }
                            catch( Throwable ex )
                            {
                                // Any failure, including one from runSearch, is returned to the
                                // dialog as the exception's message.
                                return ex.getMessage();
                            }
                        }
                        // A value that is not a SearchQuery gets the "no value" message.
                        return msg.getMsg( "error.search.novalue" );
                    }
                }, browser );
            }
        }
    }

    /**
     * Waits briefly for the indexer and shows the search result.
     * @param query the query to search with
     */
    private void runSearch( SearchQuery query )
    {
        Repository repository = RepositoryManager.getInstance().getActive();
        if( repository != null )
        {
            Indexer indexer = repository.getIndexer();
            // Polls at most 100 times at 10 ms, about one second in total. The search then runs
            // even if indexing has not finished.
            for( int i = 0; i < 100 && !indexer.isFinished(); i++ )
            {
                try
                {
                    Thread.sleep( 10 );
                } catch( InterruptedException e1 )
                {
                    // don't care
                }
            }
            try
            {
                List<Resource2> res = repository.searchResources( query.getSearchString() );
                // The browser receives the result list before it is switched to the result node
                // that wraps the same list.
                browser.updateItems( res );
                browser.setRepository( new SearchResultNode( res, folder, query ) );
            } catch( Exception e )
            {
                String msgg = e.getMessage();
                e.printStackTrace();
                // Long messages are cut: a 150-character message is shown as its first 100
                // characters followed by "...".
                if( msgg != null && msgg.length() > 100 )
                {
                    msgg = msgg.substring( 0, 100 ) + "...";
                }
                // Without a message bundle the dialog title falls back to the fixed text "Error".
                new MessageDialog( msg == null ? "Error" : msg.getMsg( "gui.label.error" ), msgg, 2 );
            }
        }

    }
}
