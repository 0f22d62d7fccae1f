package com.inet.search.index;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.lib.util.Scope;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.AbstractIndexSearchEngine;
import com.inet.search.SearchDataCache;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResult;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.SubtractSearchExpression;
import com.inet.search.command.TokenMatcher;
import com.inet.shared.utils.WeakValueMap;
import com.inet.thread.SameThreadExecutorService;
import com.inet.thread.ThreadUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.text.Collator;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * SearchEngine with indexes per tag to a search the value.
 */
@InternalApi
public class IndexSearchEngine<ID> extends AbstractIndexSearchEngine implements SearchTagProvider {

    /**
     * Message Accessor
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.search.i18n.LanguageResources", IndexSearchEngine.class);

    /**
     * Debug output
     */
    public static final Logger LOGGER = LogManager.getLogger("IndexSearchEngine");

    public static final Set CANCEL_RESULT = Collections.unmodifiableSet(Collections.EMPTY_SET);

    /**
     * Max length of tokens-strings to be index
     */
    static final int MAX_TOKEN_SIZE = 100;

    private final IndexLock lock;

    private Map<SearchTag, TagIndex<ID>> tagIndexes = new LinkedHashMap<>();

    private Map<String, SearchTag> tagsByKey = new LinkedHashMap<>();

    private Set<SearchTag> tagSet;

    private List<TokenMatcher> tokenMatchers;

    private final ListenerRegistry<ID> listenerRegistry;

    private SearchDataCache<ID> dataCache;

    private SearchIndexPersistence<ID> persistence;

    private final String reindexKey;

    private final Class<ID> idType;

    private final boolean reindex;

    private int runningIndexCount = -1;

    private long runningStartTime = -1;

    private IndexSearchEngine<ID> reindexEngine;

    private final WeakValueMap<SearchID, SearchResultHolder<ID, ?>> weakResults = new WeakValueMap<>();

    private Thread reindexThread;

    private int threadCount;

    private Notification reindexNotification;

    /**
     * Create a search engine without a name, using a FileSearchIndexPersistence and Object IDs.
     */
    public IndexSearchEngine() {
        this(null, null, false, (Class<ID>) Object.class);
    }

    /**
     * Load tbe index from a FileSearchIndexPersistence.
     *
     * @param name of the search index.
     * @param reindexKey a key with information about the saved content.
     * @param useOriginalInRecoveryMode the original version of the persitence is used even in recovery mode.
     * @param idType the ID type, can be Object.class
     */
    public IndexSearchEngine(@Nullable String name, @Nullable String reindexKey, boolean useOriginalInRecoveryMode,
                             @Nonnull Class<ID> idType) {
        this(name, reindexKey, useOriginalInRecoveryMode, idType, true);
    }

    /**
     * Load tbe index from a FileSearchIndexPersistence.
     *
     * @param name of the search index.
     * @param reindexKey a key with information about the saved content.
     * @param useOriginalInRecoveryMode the original version of the persitence is used even in recovery mode.
     * @param idType the ID type, can be Object.class
     * @param blocking true to block the access till all indexes are created
     */
    public IndexSearchEngine(@Nullable String name, @Nullable String reindexKey, boolean useOriginalInRecoveryMode,
                             @Nonnull Class<ID> idType, boolean blocking) {
        this(createPersistence(name, useOriginalInRecoveryMode), reindexKey, idType, blocking, false);
    }

    /**
     * Create a new Search Engine with a new FileSearchIndexPersistence.
     *
     * @param persistence the global persistence.
     * @param reindexKey a key with information about the saved content.
     * @param idType the ID type, can be Object.class
     */
    public IndexSearchEngine(@Nonnull FileSearchIndexPersistence<ID> persistence, @Nullable String reindexKey, @Nonnull Class<ID> idType) {
        this(persistence, reindexKey, idType, true, false);
    }

    /**
     * Create a new Search Engine with a persistence.
     *
     * @param persistence the global persistence.
     * @param reindexKey a key with information about the saved content.
     * @param idType the ID type, can be Object.class
     */
    private IndexSearchEngine(@Nonnull SearchIndexPersistence<ID> persistence, @Nullable String reindexKey, @Nonnull Class<ID> idType, boolean blocking,
                              boolean reindex) {
        lock = new IndexLock(blocking);
        listenerRegistry = new ListenerRegistry<>(tagIndexes, lock, persistence);
        this.persistence = persistence;
        persistence.setEngine(this);
        this.reindexKey = reindexKey;
        this.idType = idType;
        this.reindex = reindex;
        LOGGER.debug("Index " + getIndexName() + " created");
    }

    @Nonnull
    private static <ID> SearchIndexPersistence<ID> createPersistence(@Nullable String name, boolean useOriginalInRecoveryMode) {
        if (name == null) {
            return new FileSearchIndexPersistence<>(null);
        }
        Persistence base = useOriginalInRecoveryMode ? Persistence.getRecoveryEnabledInstance() : Persistence.getInstance();
        return base.getSearchIndexPersistence(name);
    }

    /**
     * Reconciles the information in the persistence attributes (reindexKey and
     * tagIndexes) with the current information of the engine. If there is a
     * difference then a reindex is required.
     *
     * @param reindexTagIndexes a list to add new TagIndexes which are not in
     *            the persistence
     */
    private void reconcileIndexAttributes(@Nonnull List<TagIndex<ID>> reindexTagIndexes) {
        // The result feeds two actions. needReindex marks the persistence for a full reindex, and
        // changed rewrites the stored key and tags attributes.
        boolean needReindex = false;
        boolean changed = false;
        Map<String, String> persistedIndexAttributes = persistence.loadIndexAttributes();
        if (persistedIndexAttributes == null) {
            // persistence has no access to attributes
            return;
        }
        try {

            // Empty attributes with a null reindexKey only get rewritten. With a key, a full
            // reindex is needed only if a non-Api tag index already holds data.
            if (persistedIndexAttributes.size() == 0) {
                changed = true;
                if (reindexKey != null) {
                    // In the empty case, reindex only if some non api tag index has data
                    Iterator<TagIndex<ID>> it = tagIndexes.values().iterator();
                    while (it.hasNext()) {
                        TagIndex tagIndex = it.next();
                        if (!tagIndex.isNew() && tagIndex.getDataType() != SearchDataType.Api) {
                            LOGGER.info("Reindex " + getIndexName() + " because attributes was not loaded");
                            needReindex = true;
                            break;
                        }
                    }
                }
            } else if (!Objects.equals(reindexKey, persistedIndexAttributes.get("key"))) {
                changed = true;
                needReindex = true;
                LOGGER.info("Reindex " + getIndexName() + " because key has changed from " + persistedIndexAttributes.get("key") + " to " + reindexKey);
            }
            Set<String> actualTags = tagIndexes.values().stream().map(TagIndex::getTag).collect(Collectors.toSet());
            String savedTags = persistedIndexAttributes.get("tags");
            if (savedTags == null) {
                changed = true;
            } else {
                try {
                    HashSet<String> storedSearchTags = new Json().fromJson(savedTags, HashSet.class);
                    if (!Objects.equals(actualTags, storedSearchTags)) {
                        // When only tags were removed, the stored attributes are updated and
                        // nothing is reindexed.
                        if (storedSearchTags.containsAll(actualTags)) {
                            // SearchTags have been removed. That is not a problem
                            changed = true;
                        } else {
                            HashSet<String> newSearchTags = new HashSet<>(actualTags);
                            newSearchTags.removeAll(storedSearchTags);
                            // When every new tag index is among the unknown tags, a full reindex
                            // is chosen and the list is cleared. Otherwise the unknown tags are
                            // added to the list for incremental indexing, without duplicates.
                            if (newSearchTags.containsAll(reindexTagIndexes.stream().map(TagIndex::getTag).collect(Collectors.toSet()))) {
                                // All new tag indexes are unknown to the persistence.
                                // In this case a full reindex is prefered
                                needReindex = true;
                                LOGGER.info("Reindex " + getIndexName() + " because new tags in index: " + newSearchTags);
                                reindexTagIndexes.clear();
                            } else {
                                for (TagIndex ti : tagIndexes.values()) {
                                    if (newSearchTags.contains(ti.getTag()) && !reindexTagIndexes.contains(ti)) {
                                        reindexTagIndexes.add(ti);
                                    }
                                }
                            }
                            changed = true;
                        }
                    }
                } catch (Throwable e) {
                    // storedSearchTags can not be read anymore.
                    changed = true;
                }
            }
            // A reindex engine never marks for reindex, which avoids reindexing again from inside
            // a reindex.
            if (!reindex && needReindex) {
                persistence.markForReindex();
            }
            if (changed) {
                persistedIndexAttributes.put("key", reindexKey);
                persistedIndexAttributes.put("tags", new Json().toJson(actualTags));
                persistence.saveIndexAttributes(persistedIndexAttributes);
            }
        } catch (IOException e) {
            LOGGER.error(e);
        }
    }

    /**
     * Add a new Tag for indexing.
     *
     * @param tag a tag.
     */
    public void addTag(SearchTag tag) throws IOException, IllegalStateException {
        // Tags can only be added before setData. Later changes must go through
        // changeTagsAndReindex.
        if (dataCache != null) {
            throw new IllegalStateException("SearchDataCache already set.");
        }
        TagIndex ti = createTagIndex(tag, persistence);
        tagIndexes.put(tag, ti);
        tagsByKey.put(tag.getTag(), tag);
    }

    public void addTokenMatcher(@Nonnull TokenMatcher tokenMatcher) {
        if (tokenMatchers == null) {
            tokenMatchers = new ArrayList<>();
        }
        tokenMatchers.add(tokenMatcher);
    }

    @Nullable
    public List<TokenMatcher> getTokenMatcher() {
        return tokenMatchers == null ? null : Collections.unmodifiableList(tokenMatchers);
    }

    /**
     * Returns the SearchTag for a tag string.
     *
     * @param tag the tag string.
     * @return the tag or null if the tag is not known.
     */
    @Override
    @Nullable
    public SearchTag getTag(String tag) {
        return tagsByKey.get(tag);
    }

    @Nullable
    TagIndex<ID> getTagIndex(SearchTag tag) {
        return tagIndexes.get(tag);
    }

    /**
     * Get the list of all support tags.
     *
     * @return the tags.
     */
    @Override
    @Nonnull
    public Set<SearchTag> getTags() {
        if (tagSet != null) {
            return tagSet;
        }
        // tagSet is first built in setData, so this throws until then.
        throw new IllegalStateException("SearchDataCache was not set.");
    }

    /**
     * Get suggested values for a search phrase.
     *
     * @param searchPhrase a search phrase. The last word is used to suggest values.
     * @param maxValues the maximum values.
     * @param suggestedTags the tags to use for the search. If null all will be used.
     * @return the list of values.
     */
    @Nonnull
    public List<SuggestedValue> getSuggestedValues(String searchPhrase, int maxValues, @Nullable Set<SearchTag> suggestedTags) {
        return getSuggestedValues(searchPhrase, new SuggestedValuesFilter<ID>() {

            @Override
            public int getMaxValues() {
                return maxValues;
            }

            @Override
            public Collection<SearchTag> getSearchTags() {
                return suggestedTags;
            }

            @Override
            public Collection<TokenMatcher> getTokenMatchers() {
                return tokenMatchers;
            }
        });
    }

    /**
     * Get suggested values for a search phrase.
     *
     * @param searchPhrase a search phrase. The last word is used to suggest values.
     * @param filter with filter attributes for the search
     * @return the list of values.
     */
    @Nonnull
    public List<SuggestedValue> getSuggestedValues(String searchPhrase, SuggestedValuesFilter<?> filter) {
        if (filter == null) {
            filter = new SuggestedValuesFilter();
        }
        SuggestedValuesBuilder builder = new SuggestedValuesBuilder<>(this);
        return builder.build(searchPhrase, filter);
    }

    private String getIndexName() {
        String name = persistence.getName();
        if (name != null) {
            return name;
        }
        if (dataCache != null) {
            return dataCache.getClass().getName();
        }
        return "";
    }

    @Nonnull
    public Class<ID> getIdType() {
        return idType;
    }

    /**
     * Change the list of search tags. All tags in removedTags will be removed
     *
     * @param removedTags old tags.
     * @param addedTags new tags.
     * @throws IOException
     */
    public void changeTagsAndReindex(List<SearchTag> removedTags, List<SearchTag> addedTags) throws IOException {
        LOGGER.info("Change tags of index " + getIndexName());
        // Tags are changed under the write lock. Only the newly added tags are indexed, in a
        // background thread, and only when the data cache is already set.
        lock.lockWrite();
        try {
            for (SearchTag tag : removedTags) {
                tagIndexes.remove(tag);
                String key = tag.getTag();
                tagsByKey.remove(key);
                persistence.deleteTag(key);
            }
            ArrayList<TagIndex> changed = new ArrayList<>();
            for (SearchTag tag : addedTags) {
                TagIndex ti = createTagIndex(tag, persistence);
                tagIndexes.put(tag, ti);
                tagsByKey.put(tag.getTag(), tag);
                changed.add(ti);
            }
            tagSet = Collections.unmodifiableSet(new LinkedHashSet<>(tagIndexes.keySet()));
            if (dataCache != null && changed.size() > 0) {
                TagIndex tis[] = changed.toArray(new TagIndex[changed.size()]);
                // The indexing lock is taken inside the thread, so the write lock is released
                // before indexing begins.
                Runnable runnable = () -> {
                    lock.lockIndexing();
                    try {
                        runIndexing(dataCache, threadCount, tis);
                    } finally {
                        lock.unlockIndexing();
                        reindexThread = null;
                    }
                };
                runningIndexCount = 0;
                reindexThread = new Thread(runnable, "Indexing Main " + getIndexName());
                reindexThread.setDaemon(true);
                reindexThread.start();
            }
        } finally {
            lock.unlockWrite();
        }
    }

    /**
     * Sets the cache to access data of the searched IDs.
     * @param dataCache the cache.
     * @throws IOException
     * @throws IllegalStateException if a data cache was set.
     */
    public void setData(SearchDataCache<ID> dataCache) throws IOException, IllegalStateException {
        setData(dataCache, 0);
    }

    /**
     * Sets the cache to access data of the searched IDs.
     * @param dataCache the cache.
     * @param threadCount the count of threads for the indexing
     * @throws IOException
     * @throws IllegalStateException if a data cache was set.
     */
    public void setData(SearchDataCache<ID> dataCache, int threadCount) throws IOException, IllegalStateException {
        // Only tag indexes that are new to the persistence stay in the list. Reconciliation can
        // then add unknown tags, or clear the list when a full reindex is chosen.
        this.threadCount = threadCount;
        List<TagIndex<ID>> reindexTagIndexes = new ArrayList<>(tagIndexes.values());
        Iterator<TagIndex<ID>> it = reindexTagIndexes.iterator();
        while (it.hasNext()) {
            TagIndex tagIndex = it.next();
            if (!tagIndex.isNew()) {
                it.remove();
            }
        }
        reconcileIndexAttributes(reindexTagIndexes);

        boolean indexingDone = false;
        // reindex if needed
        TagIndex tagIndexNew[] = reindexTagIndexes.toArray(new TagIndex[reindexTagIndexes.size()]);
        boolean doReindex = true;

        lock.lockIndexing();
        try {
            lock.lockWrite();
            try {
                // A second call fails here with IllegalStateException. The tag indexes have
                // already been reconciled at this point.
                if (this.dataCache != null) {
                    throw new IllegalStateException("SearchDataCache already set.");
                }
                this.dataCache = dataCache;
                tagSet = Collections.unmodifiableSet(new LinkedHashSet<>(tagIndexes.keySet()));
                // In non-blocking mode the async reindex starts while the write lock is held and
                // replaces the incremental indexing. In blocking mode it is started after setData
                // returns, at the end of this method.
                if (!lock.isBlocking() && persistence.needReindex()) {
                    LOGGER.info("Reindex async " + getIndexName() + " because index was mark for reindexing. Can be in a previous server run.");
                    reIndexAsync();
                    doReindex = false;
                }
                if (tagIndexNew.length == 0) {
                    doReindex = false;
                } else if (!SearchIndexPersistence.isReindex(getIndexName())) {
                    LOGGER.info("Reindex " + getIndexName() + " because new tags " + reindexTagIndexes.stream().map(t -> t.getTag())
                        .collect(Collectors.toList()));
                }
            } finally {
                lock.unlockWrite();
            }
            if (doReindex) {
                if (lock.isBlocking()) {
                    runIndexing(dataCache, threadCount, tagIndexNew);
                } else {
                    Runnable runnable = () -> {
                        runIndexing(dataCache, threadCount, tagIndexNew);
                        reindexThread = null;
                    };
                    runningIndexCount = 0;
                    reindexThread = new Thread(runnable, "Indexing Main " + getIndexName());
                    reindexThread.setDaemon(true);
                    reindexThread.start();
                }
                indexingDone = true;
            } else {
                lock.lockWrite();
                try {
                    dataCache.addChangeListener(listenerRegistry);
                } finally {
                    lock.unlockWrite();
                }
            }
        } finally {
            lock.unlockIndexing();
        }
        // Outstanding data is saved outside the locks, once indexing in this thread or its start
        // has happened.
        if (indexingDone) {
            persistence.saveOutstanding();
        }
        if (lock.isBlocking() && persistence.needReindex()) {
            LOGGER.info("Reindex async " + getIndexName() + " because index was mark for reindexing. Can be in a previous server run.");
            reIndexAsync();
            doReindex = false;
        }
    }

    private void runIndexing(SearchDataCache<ID> dataCache, int threadCount, TagIndex<ID>[] tagIndexNew) {
        LOGGER.info("Start Indexing: " + getIndexName());
        ChangeCollector changeCollector = null;
        // In blocking mode, changes that arrive during indexing are buffered and replayed under
        // the write lock afterwards. Otherwise the listener registry gets them live and fires them
        // every 1000 records.
        if (lock.isBlocking()) {
            // collect the changes while indexing and apply them afterwards
            changeCollector = new ChangeCollector<>();
            dataCache.addChangeListener(changeCollector);
        } else {
            dataCache.addChangeListener(listenerRegistry);
        }
        runningIndexCount = 0;
        runningStartTime = System.currentTimeMillis();
        ExecutorService pool;
        if (threadCount <= 0) {
            pool = new SameThreadExecutorService();
        } else {
            pool = Executors.newFixedThreadPool(threadCount, (Runnable r) -> {
                Thread t = new Thread(r, "Indexing " + getIndexName());
                t.setDaemon(true);
                return t;
            });
        }
        try {
            ArrayDeque<Future<IndexedRecord<ID>>> results = new ArrayDeque<>();
            for (ID id : dataCache) {
                runningIndexCount++;
                results.add(pool.submit(() -> {
                    IndexedRecord<ID> rec = new IndexedRecord<>();
                    rec.id = id;
                    Map<String, Object> map = dataCache.getCacheEntry(id);
                    if (map != null) {
                        int count = tagIndexNew.length;
                        // Each record holds pairs of slots: slot 2p is the TagIndex and slot 2p+1
                        // its value, for p = 0..count-1. With 3 new tag indexes the array has 6
                        // slots. A null TagIndex slot marks a tag that is skipped, an Api tag or a
                        // failed lookup.
                        Object[] values = rec.values = new Object[2 * count];
                        for (int p = 0; p < count; p++) {
                            TagIndex ti = tagIndexNew[p];
                            SearchTag tag = ti.getSearchTag();
                            if (tag.getDataType() != SearchDataType.Api) {
                                String key = tag.getTag();
                                Object value;
                                try {
                                    value = map.get(key);
                                } catch (Throwable e) {
                                    LOGGER.error("Unexpected excption when indexing id '" + id + "' for tag '" + key + "' of index '" + getIndexName() + "'");
                                    LOGGER.error(e);
                                    continue;
                                }
                                // A key that is present with a null value is still indexed, so the
                                // null is recorded. A key that is absent leaves both slots null,
                                // and collectIndexResults skips that pair.
                                if (value != null || map.containsKey(key)) {
                                    values[2 * p] = ti;
                                    values[2 * p + 1] = value;
                                }
                            }
                        }
                    }
                    return rec;
                }));
                // This keeps the number of pending futures near twice the thread count, so memory
                // stays bounded while workers stay busy. With threadCount 0 the same-thread
                // executor has already finished each task, so every result is applied at once.
                collectIndexResults(results, threadCount * 2);
                if (!lock.isBlocking()) {
                    // there is no lock before, so we have to share the changes in that time
                    if (runningIndexCount % 1000 == 0) {
                        listenerRegistry.fireChanges();
                    }
                }
            }
            // A limit of 0 drains every remaining future, blocking on the ones not yet done,
            // before finishIndexing runs.
            collectIndexResults(results, 0);
            for (int p = 0; p < tagIndexNew.length; p++) {
                tagIndexNew[p].finishIndexing();
            }
        } finally {
            pool.shutdown();
            runningIndexCount = -1;
            runningStartTime = 0;
            // The collector is replayed only after the registry is attached, so that no change is
            // lost between the two. It is created only in blocking mode, and this branch runs only
            // then.
            if (lock.isBlocking()) {
                lock.lockWrite();
                try {
                    dataCache.addChangeListener(listenerRegistry);
                    dataCache.removeChangeListener(changeCollector);
                    changeCollector.replayTo(listenerRegistry);
                } finally {
                    lock.unlockWrite();
                }
            }
        }
        LOGGER.info("Indexing of " + getIndexName() + " finish");
    }

    /**
     * Applies finished records to the tag indexes in completion order where possible. It returns
     * while at most maxCount futures are pending and the head one is not done. Above that limit it
     * takes any done future, and otherwise blocks on the head one. A failing record is logged and
     * skipped, and the loop goes on.
     */
    private void collectIndexResults(ArrayDeque<Future<IndexedRecord<ID>>> results, int maxCount) {
        while (true) {
            if (results.size() <= 0) {
                return;
            }
            Future<IndexedRecord<ID>> future;
            if (!results.peek().isDone()) {
                if (results.size() <= maxCount) {
                    return;
                }
                future = null;
                Iterator<Future<IndexedRecord<ID>>> it = results.iterator();
                while (it.hasNext()) {
                    Future<IndexedRecord<ID>> f = it.next();
                    if (f.isDone()) {
                        future = f;
                        it.remove();
                        break;
                    }
                }
                if (future == null) {
                    future = results.poll();
                }
            } else {
                future = results.poll();
            }
            ID id = null;
            try {
                IndexedRecord<ID> rec = future.get();
                id = rec.id;
                Object values[] = rec.values;
                if (values != null) {
                    // The lock for index updates is taken per record, so that searches or
                    // listeners can run between records.
                    lock.lockIndexUpdate();
                    try {
                        for (int p = 0; p < values.length;) {
                            TagIndex ti = (TagIndex)values[p++];
                            Object value = values[p++];
                            if (ti == null) {
                                continue;
                            }
                            ti.indexValue(id, value);
                        }
                    } finally {
                        lock.unlockIndexUpdate();
                    }
                }
            } catch (Throwable e) {
                LOGGER.error("Unexpected excption when indexing id '" + id + "' of index '" + getIndexName() + "'");
                LOGGER.error(e);
            }
        }
    }

    /**
     * It throws when a reindex of this index is already in progress. The administrator
     * notification is sent only once per engine, because reindexNotification is kept afterwards.
     */
    void checkReindexFailure(@Nullable Throwable t) {
        if (SearchIndexPersistence.isReindex(getIndexName())) {
            if (reindexNotification == null) {
                String searchIndex = getIndexName();
                String message = MSG.getMsg("ReindexOnReindex", searchIndex);
                if (t != null) {
                    message += "\n" + StringFunctions.getUserFriendlyErrorMessage(t);
                }
                reindexNotification = new Notification("Error", message);
                reindexNotification.setCritical(true);
                reindexNotification.setTargetUrl("diagnostics/logging");
                NotificationManager.getInstance().sendNotificationToAllAdministrators(reindexNotification);
            }
            throw new IllegalStateException("Reindex on reindex");
        }
    }

    /**
     * Start a reindex in a new thread.
     *
     * @return true if the reindex was started.
     */
    public boolean reIndexAsync() {
        // getTags is called only for its exception. It fails fast with IllegalStateException when
        // setData has not run.
        getTags(); // throws if no data cache was set
        // Both this method and reIndex synchronize on the lock object, so the check of
        // reindexThread and its assignment cannot interleave.
        synchronized (lock) {
            if (!isReindexRunning()) {
                LOGGER.info("Reindex " + getIndexName() + " triggered from " + ThreadUtils.getCallerName(1));
                reindexThread = new Thread("Reindex " + getIndexName()) {
                    @Override
                    public void run() {
                        try {
                            reIndex();
                        } catch (Throwable e) {
                            LOGGER.error(e);
                        }
                        reindexThread = null;
                    }
                };
                reindexThread.setDaemon(true);
                reindexThread.start();
                return true;
            }
            return false;
        }
    }

    public int getRunningIndexCount() {
        IndexSearchEngine<ID> engine = reindexEngine;
        return engine != null ? engine.runningIndexCount : runningIndexCount;
    }

    public long getRunningStartTime() {
        IndexSearchEngine<ID> engine = reindexEngine;
        return engine != null ? engine.runningStartTime : runningStartTime;
    }

    public boolean isReindexRunning() {
        return reindexThread != null;
    }

    public IndexerStatus getIndexerStatus(long indexSize) {
        return new IndexerStatus(getIndexName(), isReindexRunning(), getRunningIndexCount(), indexSize, getRunningStartTime());
    }

    /**
     * Run a reindex one time. Try to wait if it is running already.
     */
    public void reIndex() throws IOException {
        // If another thread is already reindexing, this call only waits for it and returns. If the
        // current thread is the one recorded, as when started by reIndexAsync, it goes on and does
        // the work itself.
        Thread threadForWait;
        synchronized (lock) {
            threadForWait = reindexThread;
            if (threadForWait == null) {
                reindexThread = Thread.currentThread();
            } else if (threadForWait == Thread.currentThread()) {
                threadForWait = null;
            }
        }
        if (threadForWait != null) {
            try {
                LOGGER.debug("Waiting on Reindex: " + getIndexName());
                threadForWait.join();
            } catch (InterruptedException e) {
                LOGGER.debug(e);
            }
            return;
        }
        LOGGER.debug("Reindex: " + getIndexName());
        Set<SearchTag> currentTags = getTags();
        SearchIndexPersistence<ID> newPersistence = null;
        try {
            checkReindexFailure(null);
            newPersistence = persistence.copy();
            // The copy engine is blocking and has reindex set to true, so it never marks its own
            // persistence for reindex. Its setData indexes every tag, because the copied
            // persistence starts empty.
            IndexSearchEngine<ID> indexSearchEngine = new IndexSearchEngine<>(newPersistence, reindexKey, idType, true, true);
            reindexEngine = indexSearchEngine;
            for (SearchTag tag : currentTags) {
                indexSearchEngine.addTag(tag);
            }
            indexSearchEngine.setData(dataCache, threadCount);
            newPersistence.saveOutstanding();
            // Locks are taken in the order of the copy first and then this engine. The copy's
            // listener is detached before its tag indexes are adopted, so that only this engine's
            // registry receives further changes.
            indexSearchEngine.lock.lockWrite();
            try {
                lock.lockWrite();
                try {
                    indexSearchEngine.dataCache.removeChangeListener(indexSearchEngine.listenerRegistry);
                    persistence.replaceWith(newPersistence, indexSearchEngine.tagIndexes);
                    tagIndexes.clear();
                    tagIndexes.putAll(indexSearchEngine.tagIndexes);
                } finally {
                    lock.unlockWrite();
                }
            } finally {
                indexSearchEngine.lock.unlockWrite();
                reindexEngine = null;
            }
            // Listeners are registered again against the new tag indexes, because their token
            // registrations belonged to the replaced ones.
            for (SearchResultListener<ID> listener : listenerRegistry.getListeners()) {
                updateListener(listener, true);
            }
            listenerRegistry.fireChanges();
        } catch (Throwable e) {
            reindexEngine = null;
            if (newPersistence != null) {
                // The copy of the persistence has to be removed in case
                // of a failure.
                newPersistence.delete();
            }
            throw e;
        } finally {
            // This is cleared on success and on failure alike, so that isReindexRunning turns
            // false and a later reIndexAsync can start.
            reindexThread = null;
        }
        LOGGER.debug("Reindex finish: " + getIndexName());
    }

    /**
     * Execute a search on all indexed entries of all tags.
     *
     * @param command a search command.
     * @return a list of matching IDs without duplicates.
     */
    @Nonnull
    public Set<ID> simpleSearch(SearchCommand command) {
        AndSearchExpression sc = command.getSearchExpression();
        SimpleResultHolder<ID> result = new SimpleResultHolder<>();
        if (!registerHolder(command, result)) {
            return new HashSet<>();
        }
        lock.lockSearch();
        try (Scope scope = ClientLocale.scope(command.getLocale())) {
            searchExpression(result, sc);
            result.finish();
        } finally {
            lock.unlockSearch();
        }
        // A result limit of 0 means the search was cancelled or overtaken, and the shared empty
        // CANCEL_RESULT is returned.
        if (result.getResultLimit() == 0) {
            return CANCEL_RESULT;
        }
        return (Set<ID>) result.snapshot;
    }

    /**
     * Execute a search on all indexed entries of all tags.
     *
     * @param command a search command.
     * @return a list of matching IDs with ranking calculated for each ID.
     */
    @Nonnull
    public SearchResult<ID> search(SearchCommand command) {
        AndSearchExpression sc = command.getSearchExpression();
        Map<String, Integer> priorities = command.getPriorities();
        List<Predicate<ID>> filters = command.getFilters();
        RankedResultHolder<ID> result = new RankedResultHolder<>(this);
        if (!registerHolder(command, result)) {
            return new SearchResult(new ArrayList<>(), true);
        }
        List<SearchHit<ID>> handledResults = new ArrayList<>();
        lock.lockSearch();
        try (Scope scope = ClientLocale.scope(command.getLocale())) {
            searchExpression(result, sc);
            result.finish();

            // Boosting is applied only to a non-empty result. Visible boosting runs first and is
            // closed by endVisibleBoosting before the hidden boosting.
            if (!result.isEmpty()) {
                applyBoostingExpressions(result, command.getVisibleBoostingExpressions());
                result.endVisibleBoosting();
                applyBoostingExpressions(result, command.getBoostingExpressions());
            }

        } finally {
            lock.unlockSearch();
        }

        for (SearchHit<ID> hit : result.getHits()) {
            // A hit is skipped when any filter rejects its ID.
            if (filters != null && filters.stream().anyMatch(i -> !i.test(hit.getId()))) {
                continue;
            }
            handledResults.add(hit);
            hit.setPriority(maxPriority(hit.getMatchedFields(), priorities));
            // Collection stops once the holder's result limit reaches 0, for example on cancel.
            if (result.getResultLimit() == 0) {
                break;
            }
        }
        Collections.sort(handledResults);
        return new SearchResult<ID>((List)handledResults, result.isIncomplete());
    }

    /**
     * An older search with the same SearchID is cancelled by setting its limit to 0. A search
     * older than the registered one returns false and does not run. The map holds holders weakly,
     * so finished searches drop out.
     */
    private boolean registerHolder(SearchCommand command, SearchResultHolder<ID, ?> holder) {
        holder.setResultLimit(command.getResultLimit());
        SearchID searchID = command.getID();
        if (searchID != null) {
            // link ID with the SearchResultHolder in a weak way, so we could cancel the search
            Map.Entry<SearchID, SearchResultHolder<ID, ?>> entry = weakResults.getEntry(searchID);
            if (entry != null) {
                if (entry.getKey().getTimestamp() > searchID.getTimestamp()) {
                    // aborted because there is a newer search
                    return false;
                }
                entry.getValue().setResultLimit(0);
            }
            weakResults.put(searchID, holder);
        }
        return true;
    }

    /**
     * Cancel a search for a specific search ID. Nothing happen if there is no search running.
     *
     * @param id the ID of a running search.
     */
    public void cancel(@Nonnull SearchID id) {
        Map.Entry<SearchID, SearchResultHolder<ID, ?>> entry = weakResults.getEntry(id);
        if (entry != null) {
            entry.getValue().setResultLimit(0);
        }
    }

    private void applyBoostingExpressions(RankedResultHolder<ID> result, @Nullable List<SearchExpression> boostingExpressions) {
        if (boostingExpressions != null) {
            for (SearchExpression expr : boostingExpressions) {
                result.beginStep();
                searchExpression(result, expr);
                result.endStep();
                result.commitBoosting();
            }
        }
    }

    private void searchExpression(SearchResultHolder<ID, ?> result, SearchExpression searchExpression) {
        result.adjustCount(true);
        switch (searchExpression.getType()) {
            case Condition:
                searchCondition(result, (SearchCondition)searchExpression);
                break;
            case And:
                searchAnd(result, (AndSearchExpression)searchExpression);
                break;
            case Or:
                searchOr(result, (OrSearchExpression)searchExpression);
                break;
            case Pre:
                searchPrefiltered(result, (PrefilteredSearchExpression)searchExpression);
                break;
            case Phrase:
                PhraseSearchExpression phrase = (PhraseSearchExpression)searchExpression;
                if (phrase.getOperator() == SearchCondition.SearchTermOperator.Unequals) {
                    searchPhraseNotContained(result, phrase);
                } else {
                    searchPhrase(result, phrase);
                }
                break;
            case Subtract:
                searchSubtract(result, (SubtractSearchExpression)searchExpression);
                break;
            default:
                break;
        }
        result.adjustCount(false);
    }

    /**
     * After normalization the children are applied in order as narrowing steps. Only the last step
     * is marked as sorted, and the loop stops early once the result is empty.
     */
    private void searchAnd(SearchResultHolder<ID, ?> result, AndSearchExpression expression) {
        expression = ExpressionNormalizer.normalize(expression);
        int count = expression.size();
        for (int p = 0; p < count; p++) {
            SearchExpression child = expression.get(p);
            result.setSorted(p == count - 1);
            result.beginStep();
            searchExpression(result, child);
            result.endStep();
            if (result.isEmpty()) {
                break;
            }
        }
        result.setSorted(false);
    }

    private void searchOr(SearchResultHolder<ID, ?> result, OrSearchExpression expression) {
        for (SearchExpression child : expression) {
            SearchExpression.Type type = child.getType();
            // Condition and Pre children add their hits directly. Other children are evaluated on
            // a copy and merged through intersectWith.
            if (type == SearchExpression.Type.Condition || type == SearchExpression.Type.Pre) {
                // can be applied directly to the result
                searchExpression(result, child);
            } else {
                // child can only be applied using intersectWith otherwise
                // cross relations in the tree are lost
                SearchResultHolder<ID, ?> childResult = result.copy();
                searchExpression(childResult, child);
                result.intersectWith(childResult);
            }
        }
    }

    /**
     * The right side is evaluated on a copy and combined through unionWith. The left operand is
     * not read here.
     */
    private <CONTAINER> void searchSubtract(SearchResultHolder<ID, CONTAINER> result, SubtractSearchExpression expression) {
        SearchResultHolder<ID, ?> right = result.copy();
        right.beginStep();
        searchExpression(right, expression.getRight());
        right.endStep();
        result.unionWith(right);
    }

    private void searchPrefiltered(SearchResultHolder<ID, ?> result, PrefilteredSearchExpression expression) {
        Set<ID> preSet = expression.getIDs();
        result.addAll(preSet);
    }

    /**
     * Finds the entries with a value in the tag of the expression which do not contain its phrase: the entries with
     * any value, without the entries which contain the phrase. This is evaluated on a copy and then added to the
     * current step, like a child of an Or expression.
     */
    private void searchPhraseNotContained(SearchResultHolder<ID, ?> result, PhraseSearchExpression expression) {
        String tag = expression.getLeftOperand();
        AndSearchExpression notContained = new AndSearchExpression();
        notContained.add(new SearchCondition(tag, SearchCondition.SearchTermOperator.StartsWith, "", true));
        notContained.add(new SubtractSearchExpression(new PhraseSearchExpression(tag, expression.getPhrase(), expression.getTokens())));
        SearchResultHolder<ID, ?> childResult = result.copy();
        searchAnd(childResult, notContained);
        result.intersectWith(childResult);
    }

    private <CONTAINER> void searchPhrase(SearchResultHolder<ID, CONTAINER> result, PhraseSearchExpression expression) {
        final String tagKey = expression.getLeftOperand();
        // Without a tag, the phrase is searched in every suggested tag, each on a copy, and the
        // copies are merged into the result.
        if (tagKey == null) {
            result.beginStep();
            for (Map.Entry<SearchTag, TagIndex<ID>> entry : tagIndexes.entrySet()) {
                SearchTag tag = entry.getKey();
                if (tag.isSuggestedTag()) {
                    SearchResultHolder<ID, ?> subResult = result.copy();
                    searchPhraseInTag(subResult, expression, tag);
                    result.intersectWith(subResult);
                }
            }
            result.endStep();
            return;
        }
        SearchTag tag = tagsByKey.get(tagKey);
        if (tag != null) {
            searchPhraseInTag(result, expression, tag);
        }
    }

    /**
     * The results of the token search are intersected into the result, and then the whole phrase
     * is searched as one token in the same step. Only when that leaves hits, and the phrase is
     * more than a single token, are the entries checked against the dataCache.
     */
    private <CONTAINER> void searchPhraseInTag(SearchResultHolder<ID, CONTAINER> result, PhraseSearchExpression expression,
            @Nonnull SearchTag tag) {
        // In the following a two step search is done.
        // The first search looks for the single tokens which should
        // be a superset of the filtered resultSet.
        // This request can be directly applied to the TagIndex.
        // The second step check if the phrase is contained using
        // the dataCache. This step can be very slow for the dataCache.
        // Therefore in this step we check if all has been filtered
        // (result.isEmpty()) or the time is already exhausted
        result.beginStep();
        switch (tag.getDataType()) {
            case String:
            case ID:
            case IntegerMap:
            case StringMap:
                TagIndex<ID> tagIndex = tagIndexes.get(tag);
                // The first step
                SearchResultHolder<ID, ?> tokenResult = result.copy();
                Collection<String> tokens = expression.getTokens();
                for (String t : tokens) {
                    tokenResult.beginStep();
                    tagIndex.searchToken(t,
                            new SearchCondition(tag.getTag(), SearchCondition.SearchTermOperator.Equals, t, true), tokenResult);
                    tokenResult.endStep();
                }
                result.intersectWith(tokenResult);
                // The first step is done here
                String phrase = expression.getPhrase();
                tagIndex.searchToken(phrase, new SearchCondition(tag.getTag(), SearchCondition.SearchTermOperator.Equals, phrase, true),
                        result);
                result.endStep();
                if (result.isEmpty()) {
                    return;
                }
                String phraseNorm = PhraseSearchExpression.normalize(phrase);
                // if there is only one token then the phrase is already found in the token -> no second check is needed
                if (tokens.size() == 1 && phraseNorm.equalsIgnoreCase(tokens.iterator().next())) {
                    return;
                }
                // phrase not found -> check if phrase is really contained
                try {
                    // The search lock is released during the slow check against the dataCache and
                    // taken back in finally, because the caller still expects to hold it.
                    lock.unlockSearch();
                    // The deadline is 20 * 1000 ms. Once it is passed, the remaining IDs are kept
                    // without checking them, so the result may contain entries where the phrase
                    // does not fully match.
                    final long endTime = System.currentTimeMillis() + 20 * 1000l; // after 20 seconds total timeout - disregard differences in tokens
                    result.retainIf((id) -> {
                        // A result limit of 0 means the search was cancelled, so every remaining
                        // ID is dropped.
                        if (result.getResultLimit() == 0) {
                            return false; // cancelled
                        }
                        if (System.currentTimeMillis() > endTime) {
                            return true; // timeout -> retain remaining
                        }
                        Map<String, Object> entry = dataCache.getCacheEntry(id);
                        if (entry == null) {
                            return false;
                        }
                        return tag.isPhraseContainsIn(phraseNorm, entry.get(tag.getTag()));
                    });
                } finally {
                    lock.lockSearch();
                }
                break;
            case Api:
                phrase = expression.getPhrase();
                SearchCondition condition = new SearchCondition(tag.getTag(), SearchCondition.SearchTermOperator.Equals, phrase, true);
                ApiSearchTag apiTag = (ApiSearchTag)tag;
                apiTag.search(condition, result, phrase);
                result.endStep();
                break;
            default:
                result.endStep();
                break;
        }
    }

    private void searchCondition(SearchResultHolder<ID, ?> result, SearchCondition condition) {
        searchConditionWith(new TagIndexOperation<ID>() {
            @Override
            void applyToTag(TagIndex<ID> tagIndex) {
                tagIndex.getAllIds(result, condition);
            }

            @Override
            void applyToValue(TagIndex<ID> tagIndex, Object value, SearchCondition condition) {
                tagIndex.searchToken(value, condition, result);
            }
        }, condition);
    }

    private void searchConditionWith(TagIndexOperation<ID> operation, SearchCondition condition) {
        String tagKey = condition.getLeftOperand();
        Object value = condition.getRightOperand();
        SearchCondition.SearchTermOperator searchTermOperator = condition.getOperator();
        switch (searchTermOperator) {
            case BETWEEN:
            case NOT_BETWEEN:
                // The range bounds are normalized. When either bound is not a String, the value
                // becomes null, and resolveOperand then falls back to the original operand.
                Object[] range = (Object[])value;
                String min = normalizeSearchValue(range[0]);
                String max = normalizeSearchValue(range[1]);
                if (min != null && max != null) {
                    value = new Object[] { min, max };
                } else {
                    value = null;
                }
                break;
            default:
                value = normalizeSearchValue(value);
                break;
        }
        // A free search without a tag needs a non-empty String value. It runs against all
        // suggested tags and also against condition token matchers used for free search.
        if (tagKey == null) {
            if ("".equals(value) || value == null) {
                throw new IllegalArgumentException("Empty left and right operand in search condition");
            }
            Iterator<Map.Entry<SearchTag, TagIndex<ID>>> it = tagIndexes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<SearchTag, TagIndex<ID>> entry = it.next();
                SearchTag st = entry.getKey();
                if (st.isSuggestedTag()) {
                    Object v2 = resolveOperand(st, condition, searchTermOperator, value);
                    TagIndex<ID> ti = entry.getValue();
                    operation.applyToValue(ti, v2, condition);
                }
            }
            if (tokenMatchers != null) {
                for (TokenMatcher m : tokenMatchers) {
                    if (m.isSuggestedTag()) {
                        if (m.getType() == TokenMatcher.Type.Condition) {
                            ConditionTokenMatcher cm = (ConditionTokenMatcher)m;
                            if (cm.isUsedForFreeSearch()) {
                                // If index tokens should be extracted from free text, a search
                                // with the free text will be done here.
                                SearchExpression expr = cm.createSearchExpression((String)condition.getRightOperand(), false);
                                if (expr instanceof SearchCondition) {
                                    searchConditionWith(operation, (SearchCondition)expr);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            SearchTag tag = tagsByKey.get(tagKey);
            if (tag != null) {
                TagIndex<ID> tagIndex = tagIndexes.get(tag);
                Object v2 = resolveOperand(tag, condition, searchTermOperator, value);
                // A StartsWith with an empty or null value matches every ID of the tag.
                if (searchTermOperator == SearchCondition.SearchTermOperator.StartsWith && ("".equals(v2) || v2 == null)) {
                    operation.applyToTag(tagIndex);
                } else {
                    operation.applyToValue(tagIndex, v2, condition);
                }
            }
        }
    }

    /**
     * Only a String is trimmed and lowercased, and it is cut to MAX_TOKEN_SIZE (100) characters.
     * Any other type gives null.
     */
    private static String normalizeSearchValue(Object value) {
        if (value != null && value.getClass() == String.class) {
            String sv = ((String)value).trim().toLowerCase();
            // The value is cutted to an interal limit.
            // Other token matchers has the responsibility to cut to an externale limit.
            if (sv.length() > MAX_TOKEN_SIZE) {
                sv = sv.substring(0, MAX_TOKEN_SIZE);
            }
            return sv;
        }
        return null;
    }

    private static Object resolveOperand(@Nonnull SearchTag tag, SearchCondition condition, SearchCondition.SearchTermOperator searchTermOperator,
            @Nullable Object value) {
        // A null normalized value, from a non-String operand or a partial range, falls back to the
        // raw right operand.
        if (value == null) {
            return condition.getRightOperand();
        }
        switch (tag.getDataType()) {
            case StringMap:
                // For an equals condition which is not from a text expression
                // the original value must be used.
                if (searchTermOperator == SearchCondition.SearchTermOperator.Equals && !condition.isFromTextExpression()) {
                    return condition.getRightOperand();
                }
                return value;
            case ID:
                return condition.getRightOperand();
            default:
                return value;
        }
    }

    /**
     * IDs without an entry in priorities are ignored. When none of them matches, Integer.MIN_VALUE
     * is returned.
     */
    private int maxPriority(Set<String> ids, Map<String, Integer> priorities) {
        int max = Integer.MIN_VALUE;
        for (String id : ids) {
            Integer prio = priorities.get(id);
            if (prio != null) {
                max = Math.max(max, prio);
            }
        }
        return max;
    }

    /**
     * Returns the smallest token of a TagIndex.
     *
     * @param tag the tag index to me searched.
     * @return the smallest token.
     */
    @Nullable
    public <T> T getMinToken(@Nonnull SearchTag tag) {
        // An unknown tag gives a null TagIndex here and throws NullPointerException. The same
        // holds for the iterator and count methods below.
        TagIndex ti = tagIndexes.get(tag);
        return (T)ti.getMinToken();
    }

    /**
     * Returns the maximum token of a TagIndex.
     *
     * @param tag the tag index to me searched.
     * @return the maximum token.
     */
    @Nullable
    public <T> T getMaxToken(@Nonnull SearchTag tag) {
        TagIndex ti = tagIndexes.get(tag);
        return (T)ti.getMaxToken();
    }

    /**
     * Create a tokens iterator for a TagIndex.
     *
     * @param tag the tag index to me searched.
     * @param forward the direction.
     * @return a token iterator.
     */
    @Nonnull
    public <T> Iterator<T> createValuesIterator(@Nonnull SearchTag tag, boolean forward) {
        TagIndex tagIndex = tagIndexes.get(tag);
        return (Iterator<T>)tagIndex.createIterator(forward, TagIndex.IteratorType.VALUES, null, v -> true);
    }

    /**
     * Create an IDs iterator for a TagIndex.
     *
     * @param tag the tag index to me searched.
     * @param forward the direction.
     * @return an IDs iterator.
     */
    @Nonnull
    public Iterator<ID> createIdsIterator(@Nonnull SearchTag tag, boolean forward) {
        TagIndex tagIndex = tagIndexes.get(tag);
        return (Iterator<ID>)tagIndex.createIterator(forward, TagIndex.IteratorType.ID, null, v -> true);
    }

    @Nonnull
    public <T> Iterator<Map.Entry<T, Set<ID>>> createEntryIterator(@Nonnull SearchTag tag, boolean forward) {
        TagIndex tagIndex = tagIndexes.get(tag);
        return tagIndex.createIterator(forward, TagIndex.IteratorType.ENTRY, null, v -> true);
    }

    @Nonnull
    public <T> Iterator<Map.Entry<T, Set<ID>>> createEntryIterator(@Nonnull SearchTag tag, Comparable<T> beginWith) {
        TagIndex tagIndex = tagIndexes.get(tag);
        return tagIndex.createIterator(true, TagIndex.IteratorType.ENTRY, beginWith, v -> true);
    }

    /**
     * Returns the count of entries in the TagIndex.
     *
     * @param tag the tag index to me searched.
     * @return the count.
     */
    public int getIndexCountOfValues(@Nonnull SearchTag tag) {
        return countIndexEntries(tag, true);
    }

    /**
     * Returns the count of IDs in the TagIndex.
     *
     * @param tag the tag index to me searched.
     * @return the count.
     */
    public int getIndexCountOfIDs(@Nonnull SearchTag tag) {
        return countIndexEntries(tag, false);
    }

    private int countIndexEntries(@Nonnull SearchTag tag, boolean values) {
        TagIndex ti = tagIndexes.get(tag);
        int cnt = 0;
        Iterator it = ti.createIterator(true, values ? TagIndex.IteratorType.VALUES : TagIndex.IteratorType.ID, null, (v) -> true);
        while (it.hasNext()) {
            it.next();
            cnt++;
        }
        return cnt;
    }

    public <T> Iterator<T> createDisplayValuesIterator(@Nonnull SearchTag tag, Comparable<T> beginWith) {
        return createDisplayValuesIterator(tag, beginWith, (id) -> {
            return true;
        });
    }

    public <T> Iterator<T> createDisplayValuesIterator(@Nonnull SearchTag tag, Comparable<T> beginWith, Predicate<ID> idFilter) {
        TagIndex tagIndex = tagIndexes.get(tag);
        switch (tagIndex.getDataType()) {
            case StringMap:
            case IntegerMap:
                // For map tags, beginWith must be a String. It is matched as a lowercase substring
                // of the display values, and the result is sorted by the Collator of the client
                // locale.
                beginWith = (Comparable<T>)((String)beginWith).toLowerCase();
                Comparable<T> searchPhrase = beginWith;
                Map<Object, String> dispValues = new HashMap<>();
                for (Map.Entry<? extends Object, String> e : tag.getMapData().entrySet()) {
                    // Only entries, which are contained in dispValues must be handled in the following.
                    String dv = e.getValue().toLowerCase();
                    if (!dv.isEmpty() && dv.contains((String)searchPhrase)) {
                        dispValues.put(e.getKey(), e.getValue());
                    }
                }
                ArrayList<T> list = new ArrayList<>();
                Iterator<T> t = tagIndex.createIterator(true, TagIndex.IteratorType.VALUES, null, idFilter);
                while (t.hasNext()) {
                    T value = t.next();
                    String dispValue = dispValues.get(value);
                    if (dispValue != null) {
                        list.add((T)dispValue);
                    } else if (tag.showAlsoNonMapValues()) {
                        list.add((T)value.toString());
                    }
                }
                list.sort(Collator.getInstance(ClientLocale.getThreadLocale()));
                return list.iterator();
            case Integer:
                try {
                    // For numeric tags, an empty string means no start. Text that does not parse
                    // gives an empty iterator.
                    if (beginWith != null && beginWith.getClass() == String.class) {
                        if (StringFunctions.isEmpty((String)beginWith)) {
                            beginWith = null;
                        } else {
                            // If the beginWith String contains an illegal non digit character
                            // then the integer startsWith filter can't be applied and therefore
                            // the search is ignored (no result is returned).
                            beginWith = (Comparable<T>)Integer.valueOf((String)beginWith);
                        }
                    }
                } catch (NumberFormatException e) {
                    return Collections.emptyIterator();
                }
                break;
            case Long:
            case Date:
                try {
                    if (beginWith != null && beginWith.getClass() == String.class) {
                        if (StringFunctions.isEmpty((String)beginWith)) {
                            beginWith = null;
                        } else {
                            beginWith = (Comparable<T>)Long.valueOf((String)beginWith);
                        }
                    }
                } catch (NumberFormatException e) {
                    return Collections.emptyIterator();
                }
                break;
            case Double:
                try {
                    if (beginWith != null && beginWith.getClass() == String.class) {
                        if (StringFunctions.isEmpty((String)beginWith)) {
                            beginWith = null;
                        } else {
                            // Doubles are parsed with the number format of the client locale, so
                            // the decimal separator follows that locale.
                            beginWith = (Comparable<T>)(Double)NumberFormat.getInstance(ClientLocale.getThreadLocale())
                                    .parse((String)beginWith).doubleValue();
                        }
                    }
                } catch (NumberFormatException | ParseException e) {
                    return Collections.emptyIterator();
                }
                break;
            default:
                break;
        }
        return tagIndex.createIterator(true, TagIndex.IteratorType.VALUES, beginWith, idFilter);
    }

    public void addSearchResultListener(@Nonnull SearchResultListener<ID> listener) {
        // The listener is registered in the tag indexes before it is added to the registry.
        listener.setSearchEngine(this);
        updateListener(listener, true);
        listenerRegistry.addListener(listener);
    }

    public void removeSearchResultListener(@Nonnull SearchResultListener<ID> listener) {
        updateListener(listener, false);
        listenerRegistry.removeListener(listener);
        listener.setSearchEngine(null);
    }

    private void updateListener(@Nonnull SearchResultListener<ID> listener, boolean add) {
        SearchCommand command = listener.getCommand();
        AndSearchExpression searchExpression = command.getSearchExpression();
        updateListenerExpressions(listener, add, searchExpression);
        List<SearchExpression> boostingExpressions = command.getBoostingExpressions();
        if (boostingExpressions != null) {
            updateListenerExpressions(listener, add, boostingExpressions);
        }
    }

    @SuppressWarnings("unchecked")
    private void updateListenerExpressions(@Nonnull final SearchResultListener<ID> listener, final boolean add,
            List<SearchExpression> expressions) {
        // Listeners are registered per token, like the search itself. Phrases are split into
        // Equals conditions on their tokens, the right side of a Subtract is followed, and Pre
        // expressions are ignored.
        for (SearchExpression expr : expressions) {
            switch (expr.getType()) {
                case Condition:
                    TagIndexOperation<ID> operation = new TagIndexOperation<ID>() {
                        @Override
                        void applyToTag(TagIndex<ID> tagIndex) {
                            tagIndex.updateListener(listener, add);
                        }

                        @Override
                        void applyToValue(TagIndex<ID> tagIndex, Object value, SearchCondition condition) {
                            tagIndex.handleTokenChangedListener(value, condition, listener, add);
                        }
                    };
                    searchConditionWith(operation, (SearchCondition)expr);
                    break;
                case Phrase:
                    final PhraseSearchExpression phraseExpr = (PhraseSearchExpression)expr;
                    ArrayList<SearchExpression> conditions = new ArrayList<>();
                    for (String t : phraseExpr.getTokens()) {
                        conditions.add(
                                new SearchCondition(phraseExpr.getLeftOperand(), SearchCondition.SearchTermOperator.Equals, t));
                    }
                    updateListenerExpressions(listener, add, conditions);
                    break;
                case And:
                case Or:
                    updateListenerExpressions(listener, add, (ArrayList<SearchExpression>)expr);
                    break;
                case Subtract:
                    updateListenerExpressions(listener, add, Collections.singletonList(((SubtractSearchExpression)expr).getRight()));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Write the current state in a plain text format.
     *
     * @param out the output.
     * @throws IOException
     */
    public void dumpTo(PrintStream out) throws IOException {
        for (TagIndex<ID> ti : tagIndexes.values()) {
            out.println(ti.getTag());
            ti.dumpTo(out);
        }
    }

    /**
     * used to perform actions for all TagIndex and all search values
     */
    abstract static class TagIndexOperation<ID> {

        abstract void applyToTag(@Nonnull TagIndex<ID> tagIndex);

        abstract void applyToValue(@Nonnull TagIndex<ID> tagIndex, @Nonnull Object v2, SearchCondition condition);
    }

    /**
     * One result of an indexing task, in the pair layout that collectIndexResults reads.
     */
    private static class IndexedRecord<ID> {
        private ID id;

        private Object[] values;
    }
}
