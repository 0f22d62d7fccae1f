package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ThreadUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds a local cache to all users and notification generators that got the notifcation.
 * The problem is that a generator could produce a message and not dispatch the message to a user, because
 * the user is not active in that moment. So the server needs a data entry that will name the users
 * that a message was sent too. This caches persist this information.<br>
 *
 * Every notification generator holds the localtion where it has send the notification the lates evaluation.
 */
@InternalApi
public class NotificationGeneratorCache {

	/**
	 * The type selects the web or the external cache. Its name is part of each persisted entry
	 * name.
	 */
	@InternalApi
	public enum DispatcherType {web, external}

    /** Cache for external notification */
	private Map<GUID, Set<GUID>> externalCache = Collections.synchronizedMap(new HashMap<>());
	/** Cache for web notification */
	private Map<GUID, Set<GUID>> webCache = Collections.synchronizedMap(new HashMap<>());
	/** Holds the last period key of a generator */
	private Map<GUID, String> periodKeys = new HashMap<>();

	private PersistenceEntry storage;

	/**
	 * Initializes the cache.
	 */
	public NotificationGeneratorCache() {
		storage = Persistence.getInstance().resolve("notificationgeneratorcache");
		loadPeriodKeys();
	}

    /**
     * This calls sets the ids that have evaluated the generator. This allow the generators to
     * filter outs ids when on the next evaluation. This ids will be removed when the eval timestamp
     * has changed on the generator.<br>
     * New ids of ids with the same generator will be added to counted as already evaluated.
     *
     * @param generatorID the generator to store a list of evaluated usergroup ids.
     * @param eventIds    the usergroup ids to mark as already used. New ids will be add to this set.
     * @param type        the channel
     */
    public void setGeneratorEvaluated(GUID generatorID, Set<GUID> eventIds, DispatcherType type) {
        // Per-generator semaphore: updates for one generator are serialized, and different
        // generators do not block each other.
        try (ThreadUtils.Semaphore s = ThreadUtils.getSemaphore(generatorID)) {
            synchronized (s)
            {
                Map<GUID, Set<GUID>> dispatcherMap = getCacheMap( type, generatorID );
                Set<GUID> ids = dispatcherMap.get(generatorID);
                if (ids == null) {
                    ids = new HashSet<>();
                    dispatcherMap.put(generatorID, ids);
                }
                // Ids are only added here. The set shrinks only when the whole generator entry is
                // cleared.
                ids.addAll(eventIds);
                // Every update is written to persistence right away, so the evaluated ids survive
                // a restart.
                saveUserIds(generatorID, dispatcherMap, type);
            }
        }
    }

    /**
     * Loads the persisted set on first access, so the in-memory map always holds an entry for the
     * generator after this call.
     */
    private Map<GUID, Set<GUID> > getCacheMap( DispatcherType type, GUID generatorID )
    {
        Map<GUID, Set<GUID>> dispatcherMap = type == DispatcherType.web ? webCache : externalCache;
        if (!dispatcherMap.containsKey(generatorID)) {
            dispatcherMap.put(generatorID, loadUserIds(type, generatorID));
        }
        return dispatcherMap;
    }

	/**
	 * This call clear the cache for a generator.<br>
	 * After this call all ids a evaluated for the given generator.
	 *
	 * @param generatorID the generator to clear
	 */
	public void clearGeneratorCache(GUID generatorID) {
        // Both channels are cleared under the generator semaphore, and the period key afterwards
        // under the periodKeys lock.
        try (ThreadUtils.Semaphore s = ThreadUtils.getSemaphore(generatorID)) {
            synchronized (s)
            {
                for( DispatcherType type : DispatcherType.values() )
                {
                    Map<GUID, Set<GUID>> dispatcherMap = getCacheMap( type, generatorID );
                    // After getCacheMap an entry always exists. Removing it makes saveUserIds
                    // delete the persisted file.
                    if( dispatcherMap.remove( generatorID ) != null )
                    {
                        saveUserIds( generatorID, dispatcherMap, type );
                    }
                }
            }
        }
		synchronized (periodKeys) {
			if (periodKeys.remove(generatorID) != null) {
				savePeriodKeys();
			}
		}
	}

    /**
     * This returns <code>true</code> if the generator has send a notification for this event.<br>
     * Each call check to the current period key. If the period key change between two calls to
     * this method the cache is cleared.
     *
     * @param generator generator
     * @param eventId   the id to check for
     * @param type        the channel
     * @return true if evaluated otherwise false
     */
    public boolean isEvaluated(NotificationGenerator generator, GUID eventId, DispatcherType type) {
        GUID generatorId = generator.getId();
        String generatorPeriod = generator.getPeriodKey();
        // A changed period key, including a change to or from null, clears everything stored for
        // the generator. The first check after the change reports false.
        if (!Objects.equals(periodKeys.get(generatorId), generatorPeriod)) {
            clearGeneratorCache(generatorId);
            synchronized (periodKeys) {
                // The new key is stored after clearing, because clearGeneratorCache also removes
                // the period key.
                periodKeys.put(generatorId, generatorPeriod);
                savePeriodKeys();
            }
            return false;
        }
        return isUserEvaluatedForGeneratorId(generatorId, eventId, type);
    }

    /**
     * @param generatorID generator-id
     * @param eventId     the id to check for
     * @param type        the channel
     * @return <code>true</code> if the generator has evaluated this userGroupId with the same period key
     */
    public boolean isUserEvaluatedForGeneratorId(GUID generatorID, GUID eventId, DispatcherType type) {
        try (ThreadUtils.Semaphore s = ThreadUtils.getSemaphore(generatorID)) {
            synchronized (s)
            {
                Map<GUID, Set<GUID>> dispatcherMap = getCacheMap(type, generatorID);
                Set<GUID> ids = dispatcherMap.get(generatorID);
                if (ids == null) {
                    return false;
                }
                return ids.contains(eventId);
            }
        }
    }

    /**
     * Entry name is "<generator id>.<type>", for example "<id>.web". A missing or unreadable entry
     * yields an empty set, so notifications may be sent again.
     */
    private Set<GUID> loadUserIds(DispatcherType type, GUID generatorId) {
        PersistenceEntry entry = storage.resolve(generatorId.toString() + "." + type.name());
        if (!entry.exists()) {
            return new HashSet<>();
        }
        try {
            Json json = new Json();
            return json.fromJson(entry.getString(), new JsonParameterizedType(HashSet.class, GUID.class));
        } catch (Throwable e) {
            LogManager.getApplicationLogger().error("Found corrupt '" + generatorId.toString() + "." + type.name()
                    + "' file. Will be ignored. Some notifications may be sent again.");
            return new HashSet<>();
        }
    }

	private void loadPeriodKeys() {
		PersistenceEntry entry = storage.resolve("generatorperiods.keys");
		if (entry.exists()) {
			try {
				// A corrupt period file is ignored. Generators then look changed at their next
				// check, so their caches get cleared.
				periodKeys.putAll(new Json().fromJson(entry.getString(), new JsonParameterizedType(HashMap.class, GUID.class, String.class)));
			}
			catch (Throwable e) {
				LogManager.getApplicationLogger().error("Found corrupt 'generatorperiods.keys' file. Will be ignored. Some notifications may be sent again.");
			}
		}
	}

	private void savePeriodKeys() {
		PersistenceEntry entry = storage.resolve("generatorperiods.keys");
		entry.setString(new Json().toJson(periodKeys));
	}

	private void saveUserIds(GUID generatorId, Map<GUID, Set<GUID>> dispatcherMap, DispatcherType type) {
		PersistenceEntry entry = storage.resolve(generatorId.toString() + "." + type.name());
		Set<GUID> ids = dispatcherMap.get(generatorId);
        // A missing set means the generator was cleared, so the persisted entry is deleted instead
        // of being written as empty.
        if (ids == null) {
            // remove entry
            if (entry.exists()) {
                entry.deleteTree();
            }
            return;
        }
		entry.setString( new Json().toJson(ids));
	}
}
