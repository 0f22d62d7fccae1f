/*
 * Serves help pages and runs full-text search over the help sets, using the locale of the current
 * thread. Page and root-page lookups go straight to HelpAdmin. search starts one asynchronous
 * JavaHelp query for each help set resource that loads without error, and collects hits from the
 * listener callbacks into a shared set. A counter of queries that are still running is also the
 * monitor the calling thread waits on, so search only returns once the counter drops back to zero.
 */
package com.inet.gwt.common.server;

import com.inet.gwt.common.shared.HelpService;
import com.inet.gwt.common.shared.model.HelpSearchResult;
import com.inet.help.HelpAdmin;
import com.inet.help.model.HelpPage;
import com.inet.report.i18n.Msg;
import com.sun.java.help.search.DefaultSearchEngine;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.help.HelpSet;
import javax.help.NavigatorView;
import javax.help.search.SearchEvent;
import javax.help.search.SearchItem;
import javax.help.search.SearchListener;
import javax.help.search.SearchQuery;

/**
 * Service to deliver and search the pages of the online help.
 */
public class OptionsRpcService extends GWTServiceServlet implements HelpService {

    /**
     * Create a new service to deliver and search the online help.
     * 
     * @param moduleLoader the current {@link ModuleLoader} implementation
     */
    public OptionsRpcService(ModuleLoader moduleLoader) {
        super(moduleLoader);
    }

    /**
     * Create a new service to deliver and search the online help.
     */
    public OptionsRpcService() {
        super(DevModeModuleLoader.getModuleLoader());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HelpPage getHelpPage(String id) {
        // The locale comes from Msg's thread locale, so the same id can yield a different page for
        // another request language.
        return HelpAdmin.getInstance().getPageClient(Msg.getThreadLocale(), id);
    }

    @Override
    public String getRpcContext() {
        return "/helpService";
    }

    @Override
    public List<HelpPage> getRootPages() {
        return HelpAdmin.getInstance().getHelpPages(Msg.getThreadLocale());
    }

    @Override
    public List<HelpSearchResult> search(String search) {
        final Locale locale = Msg.getThreadLocale();
        // Counts queries started but not yet finished; it is also the monitor for the wait/notify
        // handshake between the listeners and the waiting request thread.
        final AtomicInteger searchCount = new AtomicInteger();
        // Written from listener callbacks under its own lock; being a set, hits that compare equal
        // are kept only once.
        final Set<HelpSearchResult> result = new HashSet<HelpSearchResult>();
        for (URL url : HelpAdmin.getInstance().getHelpHsResources()) {
            DefaultSearchEngine engine;
            NavigatorView searchView;
            try {
                String urlString = url.toString();
                // Strips the last three characters (the ".hs" extension) and appends the language,
                // so ".../help.hs" with a German locale becomes ".../help_de.hs".
                URL hsURL = new URL(urlString.substring(0, urlString.length() - 3) + "_" + locale.getLanguage() + ".hs");
                HelpSet hs = new HelpSet(getClass().getClassLoader(), hsURL);
                searchView = hs.getNavigatorView("Search");
                // The engine is built on the original resource URL, but with the search parameters
                // of the localized help set's "Search" view.
                engine = new DefaultSearchEngine(url, searchView.getParameters());
            } catch (Exception e) {
                // a search source may be not there. This is okay and we do not care
                continue;
            }
            // The view's "data" parameter with "JavaHelpSearch" removed gives the prefix for every
            // hit, e.g. "de/JavaHelpSearch" becomes "de/".
            final String base = ((String)searchView.getParameters().get("data")).replace("JavaHelpSearch", "");
            SearchQuery search2 = engine.createQuery();
            search2.addSearchListener(new SearchListener() {

                @Override
                public void searchStarted(SearchEvent ev) {
                    // do nothing here
                }

                @Override
                public void searchFinished(SearchEvent ev) {
                    // Decrements and notifies while holding the monitor, so the loop below sees
                    // the new count when it wakes up.
                    synchronized (searchCount) {
                        searchCount.decrementAndGet();
                        searchCount.notify();
                    }
                }

                @Override
                public void itemsFound(SearchEvent ev) {
                    Enumeration<?> enu = ev.getSearchItems();
                    while (enu.hasMoreElements()) {
                        SearchItem sItem = (SearchItem)enu.nextElement();
                        String fileName = sItem.getFilename();
                        // Windows-style names such as "pages\x.html" become "pages/x.html" so the
                        // result is usable as a URL path.
                        if (File.separatorChar != '/') {
                            fileName = fileName.replace(File.separatorChar, '/');
                        }
                        if (fileName.startsWith("./")) {
                            fileName = fileName.substring(2);
                        }
                        // TODO we do not use the fragment yet
                        synchronized (result) {
                            // Locked because callbacks of different queries may add to the set
                            // concurrently.
                            result.add(new HelpSearchResult(base + fileName, sItem.getTitle()));
                        }
                    }
                }
            });
            search2.start(search, locale);
            searchCount.incrementAndGet();
        }
        // The loop re-checks the count after every wakeup, and an interrupt does not end the wait.
        synchronized (searchCount) {
            while (searchCount.intValue() > 0) {
                try {
                    searchCount.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
        // The result is copied into a list, so its order follows the set and is not fixed.
        return new ArrayList<HelpSearchResult>(result);
    }

}
