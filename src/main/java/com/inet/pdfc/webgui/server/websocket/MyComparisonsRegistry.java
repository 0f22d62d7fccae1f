package com.inet.pdfc.webgui.server.websocket;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ComparePersistence.PUBLICATION_MODE;
import com.inet.pdfc.plugin.persistence.ComparePersistence.UserOrGroup;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceFactory.GlobalPersistenceObsever;
import com.inet.pdfc.plugin.persistence.PersistenceFactory.TAG;
import com.inet.pdfc.plugin.persistence.PersistenceObserver.EventType;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.events.ComparisonEventSender;
import com.inet.pdfc.webgui.server.events.data.ComparisonChanged;
import com.inet.pdfc.webgui.server.model.Comparison;
import com.inet.pdfc.webgui.server.model.ComparisonFactory;
import com.inet.pdfc.webgui.server.model.ComparisonFactory.ComparisonInfo;
import com.inet.pdfc.webgui.server.model.ComparisonGroup;
import com.inet.pdfc.webgui.server.model.Comparisons;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Registry of all clients in the MyComparisons view. This handles any operations needed for server side data of the
 * MyComparisons view.
 */
public class MyComparisonsRegistry implements GlobalPersistenceObsever {

    private static final Comparator<Comparison> defaultOrder = (comp1, comp2) -> {
        int diff;

        // sorted by modified date
        diff = Long.compare(comp2.getModified(), comp1.getModified());
        if (diff != 0) {
            return diff;
        }

        // sorted by creation date
        diff = Long.compare(comp2.getCreated(), comp1.getCreated());
        if (diff != 0) {
            return diff;
        }

        // sorted by id
        return comp2.getID().toString().compareTo(comp1.getID().toString());
    };

    private static final Comparator<Comparison> modifiedOrder = (comp1, comp2) -> {
        int diff;

        // sorted by modified date
        diff = Long.compare(comp2.getModified(), comp1.getModified());
        if (diff != 0) {
            return diff;
        }

        return defaultOrder.compare(comp1, comp2);
    };

    private static final Comparator<Comparison> createdOrder = (comp1, comp2) -> {
        int diff;

        // sorted by creation date
        diff = Long.compare(comp2.getCreated(), comp1.getCreated());
        if (diff != 0) {
            return diff;
        }

        return defaultOrder.compare(comp1, comp2);
    };

    private static final Comparator<Comparison> stateOrder = (comp1, comp2) -> {
        int diff;

        // sorted by state
        diff = Integer.compare(comp1.getState().ordinal(), comp2.getState().ordinal());
        if (diff != 0) {
            return diff;
        }

        return defaultOrder.compare(comp1, comp2);
    };

    private static final Comparator<Comparison> titleOrder = (comp1, comp2) -> {
        int diff;

        // sorted by title, ignore case
        diff = String.CASE_INSENSITIVE_ORDER.compare(comp1.getTitle(), comp2.getTitle());
        if (diff != 0) {
            return diff;
        }

        return defaultOrder.compare(comp1, comp2);
    };

    private static final Comparator<Comparison> differencesOrder = (comp1, comp2) -> {
        int diff;

        // sorted by differences
        diff = Long.compare(comp2.getDifferences(), comp1.getDifferences());
        if (diff != 0) {
            return diff;
        }

        return defaultOrder.compare(comp1, comp2);
    };

    private static final Comparator<Comparison> profileOrder = (comp1, comp2) -> {
        int diff;

        // get profile name
        String result1 = comp1.getProfile() != null ? comp1.getProfile() : "";
        String result2 = comp2.getProfile() != null ? comp2.getProfile() : "";

        // sorted by profile, ignore case
        diff = String.CASE_INSENSITIVE_ORDER.compare(result1, result2);
        if (diff != 0) {
            return diff;
        }

        return defaultOrder.compare(comp1, comp2);
    };

    private static final Comparator<Comparison> sizeOrder = (comp1, comp2) -> {
        int diff;

        // sorted by size
        diff = Long.compare(comp2.getSize(), comp1.getSize());
        if (diff != 0) {
            return diff;
        }

        return defaultOrder.compare(comp1, comp2);
    };

    /**
     * Representation of a session for a comparison
     */
    public class ClientSession {

        private String searchText = null;

        private String sorting = "size";

        private boolean showPublic = false;

        private int viewSize = 10;

        private SearchCommand searchCommand = null;

        private SearchResultListener<GUID> searchListener = null;

        private Set<TAG> searchTags = new HashSet<>();

        private ArrayList<ComparisonGroup> groups = new ArrayList<>();

        private Set<GUID> visibleIds = new HashSet<>();

        private Set<GUID> hiddenIds = new HashSet<>();

        private String pollingID;

        private GUID userID;

        private Locale locale;

        private TimeZone timeZone;

        /**
         * Creates a session for a client.
         *
         * @param pollingID id of the client given by the polling servlet
         * @param userID    user id
         * @param locale    locale of request
         * @param timeZone  time zone of request
         */
        public ClientSession(@Nonnull String pollingID, @Nonnull GUID userID, @Nonnull Locale locale,
                             @Nonnull TimeZone timeZone) {
            this.pollingID = pollingID;
            this.userID = userID;
            this.locale = locale;
            this.timeZone = timeZone;
        }

        /**
         * Remove the search listener. This method must be called if you remove all information about this session.
         */
        public void dispose() {
            if (searchListener != null) {
                PersistenceFactory persistence =
                        PluginManager.getSingleInstance(PersistenceFactory.class);
                persistence.getSearchIndex().removeSearchResultListener(searchListener);
            }
        }

        /**
         * Set a new search command for the current session. If the session had no search command before but after this
         * set a new one is set then a new listener will be added. The same listener will be removed if after this there
         * is no search command for the session anymore.
         *
         * @param searchCommand the new search command, <code>null</code> is allowed
         */
        public void setSearchCommand(SearchCommand searchCommand) {
            boolean oldCommand = this.searchCommand != null;
            this.searchCommand = searchCommand;

            Set<TAG> changedTags = new HashSet<>();
            if (searchCommand != null) {
                for (SearchExpression ex : searchCommand.getSearchExpression()) {
                    switch (ex.getType()) {
                        case Condition:
                            String tag = ((SearchCondition) ex).getLeftOperand();
                            if (tag != null) {
                                changedTags.add(PersistenceFactory.TAG.getTag(tag));
                            } else {
                                changedTags.add(PersistenceFactory.TAG.NAME);
                                changedTags.add(TAG.DOCUMENT_1);
                                changedTags.add(TAG.DOCUMENT_2);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // was no command but is a command or was a command and not anymore
            if (oldCommand != (this.searchCommand != null)) {
                PersistenceFactory persistence =
                        PluginManager.getSingleInstance(PersistenceFactory.class);
                IndexSearchEngine search = persistence.getSearchIndex();

                // remove old listener
                if (searchListener != null) {
                    search.removeSearchResultListener(searchListener);
                }

                // add new listener
                if (this.searchCommand != null) {
                    searchListener = new ComparisonSearchListener(this);
                    search.addSearchResultListener(searchListener);
                }
            }
            this.searchTags = changedTags;
        }

        /**
         * Sets the groups of comparisons and ids that will be visible to the session.
         *
         * @param groups the groups
         */
        private void setGroups(ArrayList<ComparisonGroup> groups) {
            int limit = viewSize;
            this.groups = groups;

            Set<GUID> visibleIds = new HashSet<GUID>(viewSize);
            synchronized (this.groups) {
                for (int groupIndex = 0; groupIndex < this.groups.size(); groupIndex++) {
                    try {
                        ComparisonGroup group = this.groups.get(groupIndex);
                        int groupSize = group.getComparisons().size();
                        for (int compIndex = 0; compIndex < groupSize; compIndex++) {
                            if (limit-- >= 0) {
                                visibleIds.add(group.getComparisons().get(compIndex));
                            }
                        }
                    } catch (IndexOutOfBoundsException ex) {
                        // group or the comparison was removed while reading it
                    }
                }
                this.visibleIds = visibleIds;
            }
        }

        /**
         * Adds GUIDs to the hidden Ids set for the current session. This will prevent the session from receiving
         * events for this Ids.
         *
         * @param guids the GUIDs.
         */
        public void addHiddenIds(@Nonnull List<GUID> guids) {
            synchronized (hiddenIds) {
                hiddenIds.addAll(guids);
            }
        }

        /**
         * Mark a comparison to be hidden.
         *
         * @param guid the GUID of the comparison
         */
        public void hideComparison(GUID guid) {
            synchronized (hiddenIds) {
                hiddenIds.add(guid);
            }
        }

        /**
         * Unhide a comparison.
         *
         * @param guid the GUID of the comparison
         */
        public void unhideComparison(GUID guid) {
            synchronized (hiddenIds) {
                hiddenIds.remove(guid);
            }
        }

        /**
         * Notify the session that the changed tags might affect the current sort or search filter options. The
         * corresponding comparison which contains the changed tags must be loaded.
         *
         * @param info       the information of the changed comparison including the persistence GUID
         * @param changedTag the changed tags whose changes might affect this session
         * @param sort       the new sort option which might be <code>null</code> if the sort does not need to be
         *                   changed
         */
        public void notifyChange(ComparisonInfo info, Set<TAG> changedTag, String sort) {
            if (!(isAffected(changedTag))) {
                return;
            }

            if (sorting.equals(sort)) {
                addComparison(info.toComparison(locale));
            } else {
                try {
                    new ComparisonEventSender(null, pollingID).sendComparisonChanged(
                            new ComparisonChanged(info.toComparison(locale), false));

                    synchronized (hiddenIds) {
                        hiddenIds.add(info.getID());
                    }
                } catch (IOException ex) {
                    PDFCWebGuiServerPlugin.LOGGER.error(ex);
                    unhideComparison(info.getID());
                }
            }
        }

        /**
         * Handles a publishing, which handles adding, updating, or removing the comparison in the current session.
         *
         * @param persistence the comparison persistence
         * @param info        the information of the changed comparison
         * @param changedTags the changed tags whose changes might affect this session
         */
        public void handlePublishing(ComparePersistence persistence, ComparisonInfo info, Set<TAG> changedTags) {
            if (!(isAffected(changedTags))) {
                return;
            }
            if (info.getOwnerID().equals(userID)) {
                notifyChange(info, changedTags, null);
            } else {
                GUID id = persistence.getGUID();
                if (!showPublic) {
                    unhideComparison(id);
                    return;
                }
                if (persistence.getPublicationMode() == PUBLICATION_MODE.persistent_public) {
                    Set<UserOrGroup> allowedUsers = persistence.getAllowedUsersOrGroups();
                    Set<GUID> userGroups = UserGroupManager.getInstance().getGroupsForUser(userID).stream()
                            .map(info2 -> info2.getID()).collect(Collectors.toSet());

                    for (UserOrGroup u : allowedUsers) {
                        if ((u.getType() == Type.user && userID.equals(u.getId()))
                                || (u.getType() == Type.group && userGroups.contains(u.getId()))) {
                            if (!visibleIds.contains(id)) {
                                resend();
                            }
                            return;
                        }
                    }
                    removeComparison(id);
                } else {
                    removeComparison(id);
                }
            }
        }

        /**
         * Removes a comparison from a session. This also removes it from any filtering.
         *
         * @param guid the GUID of the comparison
         */
        public void removeComparison(GUID guid) {
            // notify client of removal
            if (visibleIds.contains(guid)) {
                try {
                    new ComparisonEventSender(null, pollingID)
                            .sendComparisonChanged(new ComparisonChanged(new Comparison(guid, null, null,
                                    PUBLICATION_MODE.none, "", new Properties(), null, null, null, null, 0L, 0L),
                                    true));
                } catch (IOException ex) {
                    PDFCWebGuiServerPlugin.LOGGER.warn(ex);
                }
            }

            // remove the comparison from the current filtering
            unhideComparison(guid);
            if (visibleIds.contains(guid)) {
                synchronized (visibleIds) {
                    for (ComparisonGroup group : groups) {
                        if (group.getComparisons().remove(guid)) {
                            break;
                        }
                    }
                    visibleIds.remove(guid);
                }
            }
        }

        /**
         * Checks if the given GUID is hidden.
         *
         * @param guid the GUID
         * @return <code>true</code> if the GUID is hidden, otherwise <code>false</code>
         */
        public boolean isHidden(GUID guid) {
            synchronized (hiddenIds) {
                return hiddenIds.contains(guid);
            }
        }

        /**
         * Update the current data that the client is viewing. These will be used to filter events so that they only
         * contain information that the client is currently viewing. The sort and the sort order is just saved. No
         * filter is applied to the comparison. All filters will be done separately.
         *
         * @param searchText the currently searched string
         * @param showPublic show public or private comparisons
         * @param sort       the sort option
         * @param size       the size of how many comparisons will be visible
         */
        public void updateView(String searchText, boolean showPublic, String sort, int size) {
            this.viewSize = size;
            this.searchText = searchText;
            this.sorting = sort;
            this.showPublic = showPublic;
        }

        /**
         * Resends all comparisons to this session based on the current view.
         */
        public void resend() {
            ArrayList<Comparison> comparisons;
            ArrayList<ComparisonGroup> groups;

            synchronized (this) {
                comparisons = MyComparisonsRegistry.this.loadComparisonsForUser(userID, locale, searchCommand, sorting);
                groups = new ComparisonGrouper().groupComparisons(comparisons, sorting, timeZone, locale);
            }

            sendUpdate(groups, filterHidden(comparisons));
        }

        /**
         * Filters out all currently hidden comparisons.
         *
         * @param comparisons list of all comparisons
         * @return a new list without the hidden comparisons
         */
        public ArrayList<Comparison> filterHidden(List<Comparison> comparisons) {
            return new ArrayList<>(
                    comparisons.stream().filter(c -> !isHidden(c.getID())).collect(Collectors.toList()));
        }

        /**
         * Adds a comparison to the visible comparisons of the current session. This will reload all visible
         * comparisons.
         *
         * @param comparison the comparison added
         */
        public void addComparison(Comparison comparison) {
            ArrayList<ComparisonGroup> groups;
            ArrayList<Comparison> comparisons;

            synchronized (this) {
                // load all comparisons
                comparisons = MyComparisonsRegistry.this.loadComparisonsByGroups(userID, locale, this.groups);

                // remove the changed on if present
                ListIterator<Comparison> iter = comparisons.listIterator();
                while (iter.hasNext()) {
                    Comparison c = iter.next();
                    if (c.getID().equals(comparison.getID())) {
                        iter.remove();
                        break;
                    }
                }

                // add the changed one and sort them
                comparisons.add(comparison);
                MyComparisonsRegistry.this.sortComparisons(sorting, comparisons);
                groups = new ComparisonGrouper().groupComparisons(comparisons, sorting, timeZone, locale);

                comparisons = new ArrayList<Comparison>();
                comparisons.add(comparison);
            }

            sendUpdate(groups, comparisons);
        }

        private void sendUpdate(ArrayList<ComparisonGroup> groups, ArrayList<Comparison> comparisons) {
            addHiddenIds(comparisons.stream().map(c -> c.getID()).collect(Collectors.toList()));
            setGroups(groups);

            // send update
            if (viewSize < groups.size()) {
                groups = new ArrayList<>(groups.subList(0, viewSize));
            }

            WebsocketConnection connectionToSend =
                    WebSocketEventHandler.getInstance().getConnection(pollingID);
            if (connectionToSend != null) {
                groups = limitComparisons(groups, viewSize);
                connectionToSend.sendEvent("mycomparisons.sendComparisons", new Comparisons(groups, comparisons));
            }
        }

        /**
         * Checks if any of the changed keys might affect this MyComparison session, based on the used search query in
         * this session. This will also return <code>true</code> when a changed SearchTag is unknown.
         *
         * @param changedKeys the changed tag
         * @return <code>true</code> if any tag might affect the view, otherwise <code>false</code>
         */
        public boolean isAffected(Set<TAG> changedKeys) {
            // affects every change
            if (searchTags.isEmpty()) {
                return true;
            }

            // if any key was not found in the searchTags then it is unknown and might have an effect
            if (changedKeys == null || changedKeys.size() == 0) {
                return true;
            }
            for (TAG key : changedKeys) {
                if (searchTags.contains(key)) {
                    return false;
                }
            }
            return true;
        }

    }

    private class ComparisonSearchListener extends SearchResultListener<GUID> {

        private ClientSession session;

        private boolean skipFirstChange = true;

        /**
         * A new listener for the session
         *
         * @param session the session
         */
        public ComparisonSearchListener(ClientSession session) {
            super(session.searchCommand);
            this.session = session;
        }

        @Override
        protected void onPossibleChange() {
            if (!(skipFirstChange)) {
                session.resend();
            } else {
                skipFirstChange = false;
            }
        }

        @Override
        public int hashCode() {
            return session.pollingID.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ComparisonSearchListener)) {
                return false;
            }
            return session.pollingID.equals(((ComparisonSearchListener) obj).session.pollingID);
        }
    }

    private static final MyComparisonsRegistry instance = new MyComparisonsRegistry();

    /**
     * Gets the instance of the registry
     *
     * @return the registry
     */
    public static MyComparisonsRegistry getInstance() {
        return instance;
    }

    // <pollingID, ClientSession>
    private ConcurrentHashMap<String, ClientSession> clients = new ConcurrentHashMap<>();

    /**
     * Add a client to the MyComparisons. This can be then used to programmatically define and handle client events, as
     * well as handling server events depending in the visible comparisons.
     *
     * @param pollingID the AJAX polling id
     * @param userID    the user id
     * @param locale    the locale of the request
     * @param timeZone  the time zone of the request
     */
    public void registerClient(@Nonnull String pollingID, @Nonnull GUID userID, @Nonnull Locale locale,
                               @Nonnull TimeZone timeZone) {
        clients.put(pollingID, createClient(pollingID, userID, locale, timeZone));
    }

    /**
     * Creates the client for a polling id, user and locale/time zone. This method can be overwritten.
     *
     * @param pollingID the AJAX polling id
     * @param userID    the user id
     * @param locale    the locale of the request
     * @param timeZone  the time zone of the request
     * @return the created client
     */
    protected ClientSession createClient(String pollingID, GUID userID, Locale locale, TimeZone timeZone) {
        return new ClientSession(pollingID, userID, locale, timeZone);
    }

    /**
     * Gets a client. Throws an exception if the client was not registered which is good for catching wrong implemented
     * workflows.
     *
     * @param pollingID the AJAX polling id
     * @return the session
     */
    @Nonnull
    public ClientSession getClient(@Nonnull String pollingID) {
        ClientSession client = clients.get(pollingID);
        if (client == null) {
            throw new IllegalStateException("There is no client registered for ID " + pollingID);
        }
        return client;
    }

    /**
     * Removes the client session. This must be done on a clean up for the client by the AJAX polling service.
     *
     * @param pollingID the AJAX polling id
     */
    public void removeClient(String pollingID) {
        ClientSession session = clients.remove(pollingID);
        if (session != null) {
            // free the listener
            session.dispose();
        }
    }

    /**
     * Handle a request for a client to change the current data of MyComparison. This will update the registry and
     * send the comparisons to the client.
     *
     * @param userID        the user ID
     * @param connection    the websocket connection
     * @param searchText    the search string.
     * @param showPublic    whether or not to show public comparisons.
     * @param sort          the sort order
     * @param viewSize      maximum number of comparisons that should be sent
     * @param forceRefresh  whether or not the client will be updated even though it seems unnecessary
     * @throws IOException if loading a comparison fails
     */
    public void handleRequest(@Nonnull GUID userID, @Nonnull WebsocketConnection connection,
                              @Nonnull String searchText, boolean showPublic, @Nonnull String sort,
                              int viewSize, boolean forceRefresh) throws IOException {
        String pollingID = connection.getPollingID();
        ClientSession clientSession;
        try {
            clientSession = MyComparisonsRegistry.getInstance().getClient(pollingID);
        } catch (IllegalStateException ex) {
            // maybe there was no entry for the client registered yet
            MyComparisonsRegistry.getInstance().registerClient(pollingID, UserManager.getInstance().getCurrentUserAccountID(),
                    ClientLocale.getThreadLocale(), ClientTimezone.getTimeZone());
            clientSession = MyComparisonsRegistry.getInstance().getClient(pollingID);
        }

        ArrayList<Comparison> comparisons;
        ArrayList<ComparisonGroup> groups;
        synchronized (clientSession) {
            // if it is an initial request, or showPublic or searchText changed, the comparisons must be reloaded
            boolean refresh = forceRefresh || !searchText.equals(clientSession.searchText)
                    || showPublic != clientSession.showPublic;
            if (!refresh && clientSession.sorting.equals(sort)) {
                // nothing changed => return everything that we know of in groups
                comparisons = new ArrayList<Comparison>();
                int count = viewSize;
                ComparisonFactory loader = new ComparisonFactory(userID);
                collect:
                for (ComparisonGroup group : clientSession.groups) {
                    for (GUID id : group.getComparisons()) {
                        if (count-- < 0) {
                            break collect;
                        }
                        if (!clientSession.isHidden(id)) {
                            ComparisonInfo info = loader.createComparison(id);
                            if (info != null) {
                                comparisons.add(info.toComparison(clientSession.locale));
                            }
                        }
                    }
                }
                groups = clientSession.groups;
            } else {
                if (refresh) {
                    SearchCommand command;
                    command = buildSearchCommand(userID, searchText, showPublic);

                    comparisons = loadComparisonsForUser(userID, ClientLocale.getThreadLocale(), command, sort);
                    clientSession.setSearchCommand(command);
                } else {
                    comparisons = loadComparisonsByGroups(clientSession.userID, clientSession.locale, clientSession.groups);
                    sortComparisons(sort, comparisons);
                }
                groups = new ComparisonGrouper().groupComparisons(comparisons, sort, clientSession.timeZone,
                        clientSession.locale);
                if (comparisons.size() > viewSize) {
                    comparisons = new ArrayList<>(comparisons.subList(0, viewSize));
                }
                comparisons = clientSession.filterHidden(comparisons);
            }

            clientSession.updateView(searchText, showPublic, sort, viewSize);
        }

        // send update without lock
        clientSession.sendUpdate(groups, comparisons);
    }

    /**
     * Limits the currently visible comparisons for a client.
     *
     * @param groups the currently loaded groups
     * @param size   the maximum amount of comparisons available
     * @return a new limited group
     */
    private ArrayList<ComparisonGroup> limitComparisons(ArrayList<ComparisonGroup> groups, int size) {
        // limit comparisons
        int count = groups.stream().mapToInt(a -> a.getComparisons().size()).sum();

        // if the comparisons can be sent completely then we do not need to create a new group and can directly send
        // what we have
        if (count <= size) {
            return groups;
        }

        // create new limited groups
        ArrayList<ComparisonGroup> newGroups = new ArrayList<ComparisonGroup>();
        Iterator<ComparisonGroup> iter = groups.iterator();
        for (int i = size; i > 0 && iter.hasNext(); ) {
            ComparisonGroup group = iter.next();
            ArrayList<GUID> idsInGroup = group.getComparisons();

            // add group comparison and reduce to the remaining free size
            if (idsInGroup.size() > i) {
                group = new ComparisonGroup(group.getName(), new ArrayList<GUID>(idsInGroup.subList(0, i)));
            }
            newGroups.add(group);
            i -= group.getComparisons().size();
        }
        return newGroups;
    }

    /**
     * Loads the comparison for a user based on his search or public comparisons setting.
     *
     * @param userID    user id
     * @param locale    locale for translation
     * @param command   search command
     * @param sort      the order in witch the comparisons shall be loaded
     * @return loaded comparisons
     */
    public ArrayList<Comparison> loadComparisonsForUser(@Nonnull GUID userID, @Nonnull Locale locale, SearchCommand command, String sort) {
        List<GUID> ids = PluginManager.getSingleInstance(UserPersistenceManager.class).getComparisonIDsForUser(userID, command);
        ArrayList<Comparison> comparisons = loadComparisonsByIds(userID, locale, ids);
        sortComparisons(sort, comparisons);
        return comparisons;
    }

    /**
     * Creates a search command that is used for searching for comparisons for a user.
     *
     * @param userID        user id
     * @param searchText    search text of the user
     * @param showPublic    whether the command should include public comparisons markt as <code>PUBLISHING_MODE.persistent_public</code>
     * @return the search command or <code>null</code> if no need to search
     */
    private SearchCommand buildSearchCommand(GUID userID, String searchText, boolean showPublic) {
        boolean hasSearchText = searchText != null && !searchText.isEmpty() && !searchText.equals("*");
        if (!showPublic && !hasSearchText) {
            return null;
        }

        Set<UserGroupInfo> userGroups = UserGroupManager.getInstance().getGroupsForUser(userID);

        SearchCondition ownerSearchExpression = new SearchCondition(
                TAG.OWNER.getTag().getTag(), SearchTermOperator.Equals, userID.toString());

        SearchExpression visibility = ownerSearchExpression;

        // OR realisation
        if (showPublic) {
            SearchCondition publicSearchExpression = new SearchCondition(
                    TAG.PUBLIC.getTag().getTag(), SearchTermOperator.Equals,
                    PUBLICATION_MODE.persistent_public.ordinal());

            AndSearchExpression groupsAndUsers = new AndSearchExpression();
            groupsAndUsers.add(publicSearchExpression);

            SearchExpression groups = new SearchCondition(TAG.PUBLIC_GROUPS.getTag().getTag(),
                    SearchTermOperator.IN, userGroups.stream().map(u -> u.getID()).collect(Collectors.toSet()));

            SearchExpression users =
                    new SearchCondition(TAG.PUBLIC_USERS.getTag().getTag(), SearchTermOperator.Equals, userID.toString());

            OrSearchExpression publicComparison = new OrSearchExpression();
            publicComparison.add(groups);
            publicComparison.add(users);

            groupsAndUsers.add(publicComparison);

            OrSearchExpression publicOrOwned = new OrSearchExpression();
            publicOrOwned.add(groupsAndUsers);
            publicOrOwned.add(ownerSearchExpression);
            visibility = publicOrOwned;
        }

        // search
        SearchCommand command;
        if (hasSearchText) {
            PersistenceFactory persistence = PluginManager.getSingleInstance(PersistenceFactory.class);
            command = new TextSearchCommandBuilder(persistence.getSearchIndex(), searchText).build();
            command.getSearchExpression().add(0, visibility);
        } else {
            command = new SearchCommand(visibility);
        }
        return command;
    }

    /**
     * Loads the info of the given comparisons and translate them to a client side comparison model
     *
     * @param userID      user id
     * @param locale      locale for translation
     * @param comparisons the comparisons
     * @return the loaded comparisons
     */
    private ArrayList<Comparison> loadComparisonsByIds(@Nonnull GUID userID, @Nonnull Locale locale, List<GUID> comparisons) {
        ArrayList<Comparison> loadedComparisons = new ArrayList<Comparison>();
        ComparisonFactory loader = new ComparisonFactory(userID);
        for (GUID id : comparisons) {
            try {
                ComparisonInfo info = loader.createComparison(id);
                if (info != null) {
                    loadedComparisons.add(info.toComparison(locale));
                }
            } catch (IOException e) {
                PDFCWebGuiServerPlugin.LOGGER.warn(e);
            }
        }
        return loadedComparisons;
    }

    /**
     * Loads the info of the given comparisons and translate them to a client side comparison model
     *
     * @param userID    user id
     * @param locale    locale for translation
     * @param groups    the groups containing the comparison IDs that needs to be loaded
     * @return the loaded comparisons
     */
    private ArrayList<Comparison> loadComparisonsByGroups(@Nonnull GUID userID, @Nonnull Locale locale, List<ComparisonGroup> groups) {
        ArrayList<Comparison> loadedComparisons = new ArrayList<Comparison>();
        ComparisonFactory loader = new ComparisonFactory(userID);
        for (ComparisonGroup group : groups) {
            for (GUID id : group.getComparisons()) {
                try {
                    ComparisonInfo info = loader.createComparison(id);
                    if (info != null) {
                        loadedComparisons.add(info.toComparison(locale));
                    }
                } catch (IOException e) {
                    PDFCWebGuiServerPlugin.LOGGER.warn(e);
                }
            }
        }
        return loadedComparisons;
    }

    /**
     * Sorts the given list by the given sort key.
     *
     * @param sort        the sort key
     * @param comparisons the comparison to sort
     */
    private void sortComparisons(String sort, List<Comparison> comparisons) {
        Comparator<Comparison> order;
        switch (sort) {
            case "modified":
                order = modifiedOrder;
                break;
            case "created":
                order = createdOrder;
                break;
            case "state":
                order = stateOrder;
                break;
            case "title":
                order = titleOrder;
                break;
            case "differences":
                order = differencesOrder;
                break;
            case "configuration":
                order = profileOrder;
                break;
            case "size":
                order = sizeOrder;
                break;
            default:
                // unknown sort key, use the default order
                order = defaultOrder;
                break;
        }
        Collections.sort(comparisons, order);
    }

    /**
     * Gets the set of tags that changed given a certain changed event
     *
     * @param eventType the event type. All types not in {@link EventType} will be interpreted as unknown
     * @param value     the changed value
     * @return set of changed tags
     * @param <T> type of the value
     */
    private <T> Set<TAG> getChangedTags(EventType<T> eventType, T value) {
        Set<TAG> changedTags = new HashSet<>();

        if (eventType == EventType.DOCUMENT_CHANGED) {
            if (Boolean.TRUE.equals(value)) {
                changedTags.add(TAG.DOCUMENT_1);
            } else {
                changedTags.add(TAG.DOCUMENT_2);
            }
        } else if (eventType == EventType.PUBLISHING_CHANGED) {
            changedTags.add(TAG.PUBLIC);
            changedTags.add(TAG.PUBLIC_GROUPS);
            changedTags.add(TAG.PUBLIC_USERS);
        } else if (eventType == EventType.TOTAL_SIZE_CHANGED) {
            changedTags.add(TAG.SIZE);
        } else if (eventType == EventType.META_CHANGED) {
            @SuppressWarnings("unchecked")
            Set<String> tagList = ((Map<String, Object>) value).keySet();
            for (String key : tagList) {
                if ("title".equals(key)) {
                    changedTags.add(TAG.NAME);
                } else if ("first.lastmodified".equals(key)) {
                    changedTags.add(TAG.MODIFIED);
                } else if ("differences.count".equals(key)) {
                    changedTags.add(TAG.DIFFERENCES);
                }
            }
        }
        return changedTags;
    }

    /**
     * Gets the sort key that might be affected by the given change event
     *
     * @param eventType the event type. All types not in {@link EventType} will be interpreted as unknown
     * @param value     the changed value
     * @return the sort key of the map or <code>null</code> if the sort does not need to be changed
     * @param <T> type of the value
     */
    private <T> String getSortKey(EventType<T> eventType, T value) {
        if (eventType == EventType.TOTAL_SIZE_CHANGED) {
            return "size";
        }

        // there is an error or done
        if (eventType == EventType.COMPARISON_RESET || eventType == EventType.ERROR) {
            return "state";
        }

        if (eventType == EventType.PROGRESS) {
            ProgressState progress = (ProgressState) value;
            switch (progress.getId()) {
                case START:
                case FINISHED:
                case CANCELED:
                case ERROR:
                    return "state";
                default:
                    break;
            }
        } else if (eventType == EventType.META_CHANGED) {
            // check if a considered meta data was changed
            @SuppressWarnings("unchecked")
            Set<String> tagList = ((Map<String, Object>) value).keySet();
            for (String key : tagList) {
                if ("title".equals(key)) {
                    return "title";
                } else if ("first.lastmodified".equals(key)) {
                    return "modified";
                } else if ("differences.count".equals(key)) {
                    return "differences";
                } else if ("configuration.guid".equals(key)) {
                    return "configuration";
                } else if ("configuration.guid".equals(key)) {
                    return "state";
                }
            }
        }

        return null;
    }

    /**
     * Notifies all registered clients of the changed comparison that match the given changedKeys, so that they will
     * then update them.
     *
     * @param comparisonID the changed comparison
     * @param eventType   the changed event type
     * @param value      the changed event value
     * @param passive     indicating whether the changed event type was by a passive task or active action
     * @param <T>         the changed event value type
     */
    public <T> void changed(GUID comparisonID, EventType<T> eventType, T value, boolean passive) {
        // nothing to do =>don't load, because no one needs it anyway
        if (clients.size() == 0) {
            return;
        }

        // tags that where changed
        Set<TAG> changedTags = getChangedTags(eventType, value);

        // sort that might need to be changed
        String sortKey = getSortKey(eventType, value);

        if (eventType == EventType.REMOVED) {
            // a removed sends a removed event to all
            for (ClientSession session : clients.values()) {
                // hidden comps where removed from filtering then we have to remove the comparison from the client's
                // view
                if (session.hiddenIds.contains(comparisonID) && session.isAffected(changedTags)) {
                    session.removeComparison(comparisonID);
                }
            }
            return;
        }

        try {
            // the persistences is needed for checking if a user changed the publication of the persistence
            PersistenceFactory persistenceFactory = ServerPluginManager.getInstance()
                    .getSingleInstance(PersistenceFactory.class);

            if (eventType == EventType.CREATED) {
                if (!persistenceFactory.hasComparison(comparisonID)) {
                    // if the comparison does not exists, then a removed event must be sent to the client
                    changed(comparisonID, EventType.REMOVED, comparisonID, passive);
                    return;
                }

                GUID changedOwnerID = persistenceFactory.getOwner(comparisonID);

                // for creating, load for every user the current persistence and update MyComparison
                for (ClientSession session : clients.values()) {
                    // only sessions without a search get the new comparison
                    if (session.searchCommand == null) {
                        if (session.userID.equals(changedOwnerID)) {

                            // on a passive (automatic) compare, reset the local rendering state of the persistence
                            if (passive) {
                                try (UserAccountScope scope = UserAccountScope.create(changedOwnerID)) {
                                    ComparePersistence persistence = persistenceFactory.getPersistence(comparisonID);
                                    persistence.setLocalRenderingBlocked(true, true);
                                    persistence.setLocalRenderingBlocked(false, true);
                                }
                            }

                            // add the changed persistence to the currently visible persistence
                            session.resend();
                        }
                    }
                }
            }

            if (eventType == EventType.PUBLISHING_CHANGED) {
                ComparePersistence persistence = persistenceFactory.getPersistenceSystemAccess(comparisonID);
                if (persistence == null) {
                    // if the comparison does not exists anymore, then a removed event must be sent to the client
                    changed(comparisonID, EventType.REMOVED, comparisonID, passive);
                    return;
                }

                ComparisonInfo info = new ComparisonFactory().createComparison(comparisonID);
                if (persistence.getPublicationMode() == PUBLICATION_MODE.persistent_public) {
                    for (ClientSession session : clients.values()) {
                        if (session.isAffected(changedTags)) {
                            session.handlePublishing(persistence, info, changedTags);
                        }
                    }
                } else {
                    // only the clients viewing the comparison need to update or remove it
                    List<ClientSession> affectedSessions = getClientsViewing(comparisonID);

                    if (affectedSessions != null) {
                        for (ClientSession session : affectedSessions) {
                            session.handlePublishing(persistence, info, changedTags);
                        }
                    }
                }
            } else {
                // normal changes
                List<ClientSession> affectedSessions = getClientsViewing(comparisonID);
                if (affectedSessions != null) {
                    ComparisonInfo info = new ComparisonFactory().createComparison(comparisonID);
                    for (ClientSession session : affectedSessions) {
                        session.notifyChange(info, changedTags, sortKey);
                    }
                }
            }
        } catch (Exception ex) {
            PDFCWebGuiServerPlugin.LOGGER.error(ex);
            for (ClientSession session : clients.values()) {
                session.unhideComparison(comparisonID);
            }
        }
    }

    /**
     * Refreshes one specific comparison on a running compare.
     *
     * @param pollingID   the polling ID of the client
     * @param persistence the running compare persistence
     */
    public void refreshComparison(String pollingID, ComparePersistence persistence) {
        ClientSession currentClient = clients.get(pollingID);
        if (currentClient == null) {
            return;
        }

        currentClient.notifyChange(new ComparisonFactory().createComparison(persistence), null, null);
    }

    /**
     * Gets the current session that is viewing the given comparison id
     *
     * @param comparisonID the given comparison
     * @return the client
     */
    private List<ClientSession> getClientsViewing(GUID comparisonID) {
        List<ClientSession> sessions = null;

        for (ClientSession session : clients.values()) {
            session.unhideComparison(comparisonID);
            if (session.visibleIds.contains(comparisonID)) {
                if (sessions == null) {
                    sessions = new ArrayList<>();
                }
                sessions.add(session);
            }
        }

        return sessions;
    }

}
