/*
 * Runs repository searches and shows the result as a SearchResultFolder in the browser. Normally
 * it opens a search dialog. When fired with a SearchResultFolder as the event source, it runs that
 * folder's stored query again without a dialog; the other actions use this path to refresh a
 * result view. runSearch relies on the active repository and on currentFolder, which
 * actionPerformed sets first.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.SearchDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchQuery2;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultFolder;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;

import java.util.List;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

public class SearchAction implements ActionListener {
    private final RepositoryBrowserState browser;
    private final MessageBundle messages;
    /**
     * The stored query of a result folder passed as the event source. It is cleared at the start
     * of each action.
     */
    private SearchQuery2 searchQuery;
    /**
     * The folder searched from, read by runSearch when it builds the result folder. It never stays
     * a SearchResultFolder once actionPerformed finishes setting it.
     */
    private CCFolder currentFolder;

    public SearchAction(RepositoryBrowserState browser, MessageBundle messages) {
        this.browser = browser;
        this.messages = messages;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        searchQuery = null;
        if (event == null || !(event.getSource() instanceof SearchResultFolder)) {
            currentFolder = browser.getFolder();
        } else {
            currentFolder = ((SearchResultFolder) event.getSource());
            searchQuery = ((SearchResultFolder) currentFolder).getSearchQuery();
        }
        final Repository repository = RepositoryManager.getInstance().getActiveRepository();
        // With no current folder, the repository root becomes the base of the search.
        if (currentFolder == null && repository != null) {
            currentFolder = repository.getRoot();
        }
        // Unwrapping keeps result folders from nesting, since each new result wraps a real folder.
        if (currentFolder instanceof SearchResultFolder) {
            currentFolder = ((SearchResultFolder) currentFolder).getWrappedFolder();
        }
        if (repository == null || currentFolder == null) {
            return;
        }
        // This is the refresh path: the stored query is repeated and no dialog is shown.
        if (searchQuery != null) {
            runSearch(searchQuery);
            return;
        }
        new SearchDialog(messages.getMsg("search.res.dialog.head"),
                         messages.getMsg("search.res.dialog.text"),
                         messages, new Validator() {
            @Override
            public String validate(Object pValue) {
                if (pValue instanceof SearchQuery2) {
                    try {
                        // A search string that is empty after trimming is rejected before any
                        // search runs.
                        if(((SearchQuery2) pValue).getSearchString().trim().length() == 0)
                        {
                            return messages.getMsg("error.search.missing");
                        }
                        runSearch(((SearchQuery2) pValue));
                        return null;
                    } catch (Throwable ex) {
                        // Any failure returns the exception's message to the dialog.
                        return ex.getMessage();
                    }
                }
                return messages.getMsg("error.search.novalue");
            }
        }, browser);
    }

    private void runSearch(SearchQuery2 pSearchQuery2) {
        final Repository repository = RepositoryManager.getInstance().getActiveRepository();
        if(repository != null)
        {
            // Waits on the indexer with a bound of 1000 before searching, so recent changes can be
            // found.
            repository.waitForIndexer(1000);
            try {
                String searchString = pSearchQuery2.getSearchString();
                List result = repository.search(searchString);
                // The result list updates the browser's resources. It is also stored in the new
                // SearchResultFolder together with the base folder and the query, so the search
                // can be repeated later.
                browser.updateResources(result);
                browser.setFolder(new SearchResultFolder(result, currentFolder, pSearchQuery2));
            } catch (Exception e1) {
                String msg = e1.getMessage();
                e1.printStackTrace();
                // Long messages are cut for display. For example, a 150-character message shows
                // its first 100 characters followed by "...".
                if(msg != null && msg.length()>100)
                    msg = msg.substring(0,100)+"...";
                // Without a message bundle, the literal title "Error" is used.
                new MessageDialog(messages==null?"Error":messages.getMsg("gui.label.error"), msg, 2);
            }
        }
    }
}
