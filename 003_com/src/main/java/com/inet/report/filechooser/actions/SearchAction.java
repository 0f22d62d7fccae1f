/*
 * Swing action that searches a WebDAV folder tree for a query string and presents the hits as a
 * SearchFolder. actionPerformed takes the folder, and possibly an earlier query, either from a
 * SearchBar event source or from the selection. It steps out of a search result folder to the
 * folder that search ran on, and does nothing unless the result is a WebDAV folder. With a known
 * query the search starts at once; otherwise a SearchFilterDialog collects one, and its handler
 * starts the search for a non-blank query. runSearch runs a SearchTask through LockPane on the
 * owner component, passes hits to the SearchManager and selects a new SearchFolder, or logs and
 * shows a shortened message on failure.
 */
package com.inet.report.filechooser.actions;

import com.inet.guilib.LockPane;
import com.inet.report.BaseUtils;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.manage.ResultHandler;
import com.inet.report.filechooser.manage.SearchFilterDialog;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.webdav.WebDavFolder;
import com.inet.report.filechooser.model.webdav.WebDavRootFolder;
import com.inet.report.filechooser.search.SearchBar;
import com.inet.report.filechooser.search.SearchFolder;
import com.inet.report.filechooser.search.SearchManager;
import com.inet.report.filechooser.search.SearchQuery;
import com.inet.report.filechooser.search.SearchTask;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.utils.FileChooserUtils;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Start the search with the defined filters.
 *
 */
public class SearchAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    /**
     * Source of the folder to search when the event does not come from the search bar, and target
     * for the result folder.
     */
    private final SelectionModel selection;
    /**
     * Receives each result list; also handed to the filter dialog.
     */
    private final SearchManager resultHandler;

    /**
     * Query reused from a SearchBar event; cleared on every activation, so other activations go
     * through the filter dialog.
     */
    private SearchQuery criteria;

    /**
     * Folder the search runs on. The task's onSuccess reads this field when it runs, not when the
     * task starts, to parent the SearchFolder.
     */
    private IFolder folder;

    /**
     * Set to null right after the dialog is constructed; while null, search errors are shown
     * without an owner window.
     */
    private SearchFilterDialog searchDialog;

    /**
     * Create a new action.
     *
     * @param selection the file selection, not null.
     * @param resultHandler the result handler, not null.
     */
    public SearchAction( SelectionModel selection, SearchManager resultHandler ) {
        this.selection = selection;
        this.resultHandler = resultHandler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( String key ) {
        if( Action.SHORT_DESCRIPTION.equals( key ) ) {
            return Messages.getMsg( "action.search.tooltip" );
        } else if( Action.NAME.equals( key ) ) {
            return Messages.getMsg( "action.search.name" );
        } else if( Action.SMALL_ICON.equals( key ) ) {
            return FileChooserUtils.getIcon( "search_16.gif" );
        } else if( AbstractAction.ACCELERATOR_KEY.equals( key ) ) {
            // F combined with the platform's menu shortcut modifier, for example Ctrl on Windows.
            return KeyStroke.getKeyStroke( KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() );
        }
        return super.getValue( key );
    }

    /**
     * Event when the action was activated.
     */
    @Override
    public void actionPerformed( final ActionEvent e ) {
        criteria = null;
        // A SearchBar source's folder is cast to SearchFolder to reuse its query, so that folder
        // must be a SearchFolder or the cast throws.
        if( ( e.getSource() instanceof SearchBar.SearchEventSource ) ) {
            folder = ( (SearchBar.SearchEventSource)e.getSource() ).getFolder();
            criteria = ( (SearchFolder)folder ).getQuery();
        } else {
            folder = selection.getFolder();
        }
        // Searching from a result folder searches again in the folder those results came from.
        if( folder instanceof SearchFolder ) {
            folder = ( (SearchFolder)folder ).getSearchParent();
        }
        // Only WebDAV folders can be searched; any other folder ends the action. The root is cast
        // to WebDavRootFolder, so every WebDAV folder's root must be of that type.
        if( folder != null && ( folder instanceof WebDavFolder || folder instanceof WebDavRootFolder ) ) {
            final WebDavRootFolder root = (WebDavRootFolder)folder.getRoot();
            Object objectThatOpenedTheDialog = e.getSource();
            if( ( e.getSource() instanceof SearchBar.SearchEventSource ) && ( (SearchBar.SearchEventSource)e.getSource() ).getComponent() != null ) {
                // prefer the component of the search source as owner of the dialog
                objectThatOpenedTheDialog = ( (SearchBar.SearchEventSource)e.getSource() ).getComponent();
            }

            final Component component = FileChooserUtils.resolveOwner( objectThatOpenedTheDialog );
            // A query carried by the search bar skips the dialog entirely.
            if( criteria != null ) {
                runSearch( component, root, criteria );
            } else {
                ResultHandler onSuccess = new ResultHandler() {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public String call() throws Exception {

                        // Accepts only a SearchQuery with non-blank search text. For example, "  "
                        // yields the noValue message. Any throwable raised while reading the query
                        // is reported through its message.
                        if( getValue() instanceof SearchQuery ) {
                            try {
                                if( ( (SearchQuery)getValue() ).getSearchString().trim().length() != 0 ) {
                                    return null;
                                }
                                return Messages.getMsg( "action.search.error.noValue" );
                            } catch( Throwable t ) {
                                return t.getMessage();
                            }
                        }
                        return Messages.getMsg( "action.search.error.noValue" );
                    }

                    @Override
                    public void onSuccess( String value ) {
                        // The search starts only for a null value, the same result call gives for
                        // a valid query.
                        super.onSuccess( value );
                        if( value == null ) {
                            runSearch( component, root, (SearchQuery)getValue() );
                        }
                    }
                };
                searchDialog = new SearchFilterDialog( Messages.getMsg( "action.search.head" ), Messages.getMsg( "action.search.text" ),
                                                       component,
                                                       onSuccess, selection, resultHandler );
                searchDialog = null;
            }
        }
    }

    /**
     * Run the {@link SearchTask}.
     *
     * @param component to lock.
     * @param root the root folder for the search.
     * @param criteria the query to set.
     */
    private void runSearch( Component component, WebDavRootFolder root, SearchQuery criteria ) {
        // The search always starts at the WebDAV root with the query text. The searched folder
        // only becomes the parent of the resulting SearchFolder.
        LockPane.call( component, new SearchTask( criteria.getSearchString(), root ) {

            /**
             * {@inheritDoc}
             */
            @Override
            public void onSuccess( List<IFile> resultSet ) {
                resultHandler.notifyResults( resultSet );
                // The new SearchFolder keeps the hits, the searched folder and the query, so a
                // later search bar activation can reuse that query.
                selection.selectFolder( this, new SearchFolder( resultSet, SearchAction.this.folder, criteria ) );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void onFailure( Throwable t ) {
                // Logs the full throwable, then cuts a message longer than 100 characters to its
                // first 100 plus "...", so 150 characters become 103. A null message falls back to
                // the generic error label.
                BaseUtils.error( t );
                String message = t.getMessage();
                if( message != null && message.length() > 100 ) {
                    message = message.substring( 0, 100 ) + "...";
                }
                if( message == null ) {
                    message = Messages.getMsg( "gui.label.error" );
                }
                JOptionPane.showMessageDialog( searchDialog == null ? null : searchDialog.getDialog(), message,
                                               Messages.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
            }
        } );
    }

}
