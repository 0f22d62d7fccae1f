/*
 * Keeps ad hoc data templates from two sources and answers lookups by ID, by extension name and by
 * user access. One source is templates registered through the plugin extension, held in a static
 * map that is rebuilt whenever the extension's values change. The other is templates stored as
 * "<guid>.template" JSON entries under "adhoc/templates" in persistence, read lazily into an
 * in-memory cache. Lookups try the registered map first and fall back to the stored templates, so
 * a registered template hides a stored one with the same ID or name. Work on the stored templates
 * runs under a shared server lock. Saves and deletes also write event log entries.
 */
package com.inet.report.adhoc.server.dataview.template;

import com.inet.cache.MemoryStoreMap;
import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.DynamicExtension;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.dataview.DataViewAccessList;
import com.inet.report.adhoc.server.api.dataview.PersistenceTemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.eventlog.EventLogType;
import com.inet.report.adhoc.server.renderer.MessageResources;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager for the ad hoc templates. Can save/load/delete templates.
 */
public class TemplateDataViewManager {

    /**
     * The registered templates can change at runtime. Each change replaces defaultsById with a
     * freshly built map rather than mutating the current one, so readers see either the old map or
     * the new one as a whole.
     */
    private static final DynamicExtension<TemplateDataViewDefaults> defaultsExtension =
            new DynamicExtension<TemplateDataViewDefaults>(TemplateDataViewDefaults.class) {

                @Override
                public void valuesChanged(@Nonnull List<TemplateDataViewDefaults> newDataViewDefaults) {
                    defaultsById = buildDefaultsMap(newDataViewDefaults);
                }

            };

    /**
     * Registered templates keyed by ID. save, delete and the lookups treat these as read-only, and
     * stored templates cannot reuse their extension names.
     */
    private static HashMap<@Nonnull GUID, @Nonnull TemplateDataViewDefaults> defaultsById = buildDefaultsMap(defaultsExtension.get());

    @Nonnull
    private final static TemplateDataViewManager INSTANCE =
            new TemplateDataViewManager(Persistence.getInstance().resolve("/"));

    /**
     * Holds the map of stored templates under the single key "cache". A missing entry makes
     * getCache reload everything from persistence, which is how save forces a reload after a
     * failed read-back.
     */
    @Nonnull
    private final MemoryStoreMap<@Nonnull String, Map<@Nonnull GUID, @Nonnull TemplateDataViewDefaults>> memoryCache = new MemoryStoreMap<>(
            30 * 30, true);

    private final PersistenceEntry templatesEntry;

    TemplateDataViewManager(@Nonnull PersistenceEntry entry) {
        // All stored templates live as children of this entry, one per template ID.
        templatesEntry = entry.resolve("adhoc/templates");
    }

    /**
     * When two registered templates share an extension name, the error is only logged and both are
     * still kept under their IDs. When two share an ID, the later one in the list replaces the
     * earlier one.
     */
    @Nonnull
    private static HashMap<@Nonnull GUID, @Nonnull TemplateDataViewDefaults> buildDefaultsMap(
            @Nonnull List<TemplateDataViewDefaults> templates) {
        final Set<String> templatesByExtensionName = new HashSet<>();
        @Nonnull
        final HashMap<@Nonnull GUID, @Nonnull TemplateDataViewDefaults> hashMap = new HashMap<>();
        for (TemplateDataViewDefaults dataViewDefault : templates) {
            hashMap.put(dataViewDefault.getID(), dataViewDefault);
            final String extensionName = dataViewDefault.getExtensionName();
            if (templatesByExtensionName.contains(extensionName)) {
                final String message = String.format(
                        "At least two of plugins registered ad hoc data template under extension name \"%s\". " +
                        "Multiple templates using same extension names are not allowed.",
                        extensionName);
                AdHocServerPlugin.LOGGER.error(message);
            } else {
                templatesByExtensionName.add(extensionName);
            }
        }
        return hashMap;
    }

    /**
     * Get the instance.
     *   
     * @return instance.
     */
    @Nonnull
    public static TemplateDataViewManager getInstance() {
        return INSTANCE;
    }

    public boolean hasDefaults(@Nonnull GUID id) {
        // Checks only the registered templates, not the stored ones.
        return defaultsById.containsKey(id);
    }

    @Nonnull
    private Map<@Nonnull GUID, @Nonnull TemplateDataViewDefaults> getCache() {
        try {
            // A cached map is returned as is, and callers change it directly, so modifications are
            // only coordinated through the server lock they hold.
            Map<@Nonnull GUID, @Nonnull TemplateDataViewDefaults> templates = memoryCache.get("cache");
            if (templates != null) {
                return templates;
            }

            templates = new HashMap<>();
            for (PersistenceEntry entry : templatesEntry.getChildren()) {
                // Only children ending in ".template" are read, matching the names produced by
                // getEntry. Entries that cannot be read are skipped, because readDefaults returns
                // null for them.
                if (entry.getName().endsWith(".template")) {
                    TemplateDataViewDefaults dataViewDefaults = readDefaults(entry);
                    if (dataViewDefaults != null) {
                        templates.put(dataViewDefaults.getID(), dataViewDefaults);
                    }
                }

            }
            memoryCache.put("cache", templates);
            return templates;
        } catch (Exception exc) {
            // Any failure while listing or caching is rethrown as a PersistenceException.
            throw new PersistenceException(exc);
        }
    }

    /**
     * Saves the templates defaults.
     * 
     * @param dataViewDefaults the defaults
     * @throws IllegalArgumentException if the extension name is reserved by a built-in template.
     */
    public void save(@Nonnull PersistenceTemplateDataViewDefaults dataViewDefaults) throws IllegalArgumentException {
        final String extensionName = dataViewDefaults.getExtensionName();
        // A stored template may not take the extension name of any registered template. This check
        // runs before the lock is taken.
        if (defaultsById.values().stream().anyMatch(d -> Objects.equals(d.getExtensionName(), extensionName))) {
            throw new IllegalArgumentException(MessageResources.MSG.getMsg("err.reservedName", extensionName));
        }

        try (ServerLock ignored = getLock()) {
            final GUID id = dataViewDefaults.getID();
            final Map<@Nonnull GUID, @Nonnull TemplateDataViewDefaults> templates = getCache();
            for (TemplateDataViewDefaults dataView : templates.values()) {
                // Another stored template with the same name but a different ID blocks the save.
                // The same ID is allowed, because saving under an unchanged name is a normal
                // update.
                if (dataView.getExtensionName().equals(extensionName) && !dataView.getID().equals(id)) {
                    throw new IllegalArgumentException(
                            MessageResources.MSG.getMsg("err.template.existingName", extensionName));
                }
            }

            final EventLogType eventType;
            Map<@Nonnull String, @Nonnull Object> changes;
            // An ID already in the cache means an update, and its access list and name are
            // compared against the stored version for the log. Otherwise the save is logged as a
            // creation, with the full new access list.
            final TemplateDataViewDefaults currentTemplate = templates.get(id);
            String oldName = null;
            if (currentTemplate != null) {
                eventType = EventLogType.DataTemplateUpdated;
                final TemplateDataViewDefaults rollBackTemplate = getDefaults(id);
                final DataViewAccessList previousAccessList = rollBackTemplate != null ? rollBackTemplate.getAccessList() : null;
                changes = buildAccessChanges(dataViewDefaults.getAccessList(), previousAccessList);
                if (rollBackTemplate != null) {
                    oldName = rollBackTemplate.getExtensionName();
                    if (!Objects.equals(oldName, extensionName)) {
                        changes.put("Old name", oldName);
                        changes.put("New name", extensionName);
                    }
                }
            } else {
                eventType = EventLogType.DataTemplateCreated;
                changes = buildAccessChanges(dataViewDefaults.getAccessList(), null);
            }


            // The template is serialized to UTF-8 JSON and overwrites "<id>.template".
            final byte[] bytes = new Json().toJson(dataViewDefaults).getBytes(StandardCharsets.UTF_8);
            final PersistenceEntry persistenceEntry = getEntry(id);
            persistenceEntry.setBytes(bytes);
            try {
                // read back the stored template
                TemplateDataViewDefaults defaults = readDefaults(persistenceEntry);
                if (defaults != null) {
                    templates.put(id, defaults);
                } else {
                    templates.clear();
                    memoryCache.clear();
                }
            } catch (Throwable t) {
                templates.clear();
                memoryCache.clear();
            }

            // The event is logged only after the write and the cache update, and it receives null
            // as the old name for creations.
            eventType.logWithChanges(id, extensionName, oldName, changes);
        } catch (Exception exc) {
            throw new PersistenceException(exc);
        }
    }

    /**
     * For a new template, records the full user and group lists. Otherwise it records set
     * differences. For example, with previous users {A,B} and current users {B,C}, "Users added"
     * is {C} and "Users removed" is {A}. Empty difference sets are still added to the map.
     */
    @Nonnull
    private Map<@Nonnull String, @Nonnull Object> buildAccessChanges(@Nonnull DataViewAccessList current,
                                                                     @Nullable DataViewAccessList previous) {
        @Nonnull Map<@Nonnull String, @Nonnull Object> changeMap = new HashMap<>();
        if (previous == null) {
            changeMap.put("Shared with Users", current.getUserIDs());
            changeMap.put("Shared with Groups", current.getGroupIDs());
        } else {
            @Nonnull Set<@Nonnull GUID> addedUsersToAL = new HashSet<>(current.getUserIDs());
            addedUsersToAL.removeAll(previous.getUserIDs());
            changeMap.put("Users added to Access List", addedUsersToAL);

            @Nonnull Set<@Nonnull GUID> removedUsersFromAL = new HashSet<>(previous.getUserIDs());
            removedUsersFromAL.removeAll(current.getUserIDs());
            changeMap.put("Users removed from Access List", removedUsersFromAL);

            @Nonnull Set<@Nonnull GUID> addedGroupsToAL = new HashSet<>(current.getGroupIDs());
            addedGroupsToAL.removeAll(previous.getGroupIDs());
            changeMap.put("Groups added to Access List", addedGroupsToAL);

            @Nonnull Set<@Nonnull GUID> removedGroupsFromAL = new HashSet<>(previous.getGroupIDs());
            removedGroupsFromAL.removeAll(current.getGroupIDs());
            changeMap.put("Groups removed from Access List", removedGroupsFromAL);
        }
        return changeMap;
    }

    /**
     * Get the template defaults for the id.
     * 
     * @param templateID the unique id of the template
     * @return the defaults, or null, if the template does not exists
     */
    @Nullable
    public TemplateDataViewDefaults getDefaults(@Nonnull GUID templateID) {
        // Registered templates are returned without taking the lock.
        TemplateDataViewDefaults template = defaultsById.get(templateID);
        if (template != null) {
            return template;
        }

        // Stored templates are read under the lock, and any failure is rethrown as a
        // PersistenceException.
        try (ServerLock ignored = getLock()) {
            final Map<@Nonnull GUID, @Nonnull TemplateDataViewDefaults> templates = getCache();
            return templates.get(templateID);
        } catch (Exception exc) {
            throw new PersistenceException(exc);
        }
    }

    /**
     * Get the template defaults for the extension name, if the user has access
     * to read it.
     * 
     * @param extensionName the extension name
     * @param requestedBy the user id
     * @return the defaults, or null, if the template does not exists or the user
     *         has not shared access to the template
     */
    @Nullable
    public TemplateDataViewDefaults getDefaultsForUser(@Nonnull String extensionName,
                                                       @Nullable GUID requestedBy) {
        // Without a requesting user no template is returned, even one with open access.
        if (requestedBy == null){
            return null;
        }
        final TemplateDataViewDefaults dataViewDefaults = findByExtensionName(extensionName);
        // A template that exists but denies access gives the same null as a missing one.
        if (dataViewDefaults != null && dataViewDefaults.hasAccess(requestedBy)) {
            return dataViewDefaults;
        }

        return null;
    }

    /**
     * Get a template by its extension name.
     *
     * @param extensionName the extension name
     * @return a template matching the extension name or null
     */
    @Nullable
    public TemplateDataViewDefaults findByExtensionName(@Nonnull String extensionName) {
        // Registered templates are searched first and need no lock. Among several with the same
        // name, iteration order decides which one is returned.
        for (TemplateDataViewDefaults defaults : defaultsById.values()) {
            if (defaults.getExtensionName().equals(extensionName)) {
                return defaults;
            }
        }

        try (ServerLock ignored = getLock()) {
            final Map<@Nonnull GUID, @Nonnull TemplateDataViewDefaults> templates = getCache();
            for (TemplateDataViewDefaults defaults : templates.values()) {
                // The name comparison is exact and case-sensitive.
                if (defaults.getExtensionName().equals(extensionName)) {
                    return defaults;
                }
            }

            return null;
        } catch (Exception exc) {
            throw new PersistenceException(exc);
        }
    }

    /**
     * Delete the template defaults.
     * 
     * @param id unique id of the template
     */
    public void delete(@Nonnull GUID id) {
        // built-in templates are not deleted
        if (defaultsById.containsKey(id)) {
            return;
        }

        try (ServerLock ignored = getLock()) {
            Map<@Nonnull GUID, @Nonnull TemplateDataViewDefaults> templates = getCache();
            TemplateDataViewDefaults defaults = templates.get(id);
            // IDs that are unknown to the cache or have no persisted entry return quietly, without
            // deleting anything or logging.
            if (defaults == null) {
                return;
            }
            PersistenceEntry entry = getEntry(id);
            if (!entry.exists()) {
                return;
            }
            // The value is deleted before the cache entry is removed, and the delete is logged
            // only once both have happened.
            entry.deleteValue();
            templates.remove(id);
            EventLogType.DataTemplateDeleted.log(id, defaults.getExtensionName());
        }
    }

    /**
     * Get a list of all unique ids of datatemplate template defaults
     * 
     * @return the unique ids
     */
    @Nonnull
    public List<@Nonnull GUID> getAllIds() {
        List<GUID> ids = new ArrayList<>();
        // Registered IDs come first, followed by stored IDs read under the lock. The list is not
        // deduplicated.
        ids.addAll(defaultsById.keySet());
        try (ServerLock ignored = getLock()) {
            ids.addAll(getCache().keySet());
        }
        return ids;
    }

    /**
     * Get all dataview defaults that can be accessed by the given accountId
     * 
     * @param accountID the account id
     * @return a list of all default objects matching the given account id
     */
    @Nonnull
    public List<@Nonnull TemplateDataViewDefaults> getAccessibleDefaults(@Nonnull GUID accountID) {
        List<TemplateDataViewDefaults> toReturn = new ArrayList<>();
        for (GUID id: getAllIds()) {
            // Each ID is resolved through getDefaults, so an ID present in both sources resolves
            // to the registered template.
            TemplateDataViewDefaults defaults = getDefaults(id);
            if (defaults != null && defaults.hasAccess(accountID)) {
                toReturn.add(defaults);
            }
        }
        return toReturn;
    }

    @Nullable
    private TemplateDataViewDefaults readDefaults(@Nonnull PersistenceEntry entry) {
        // A null stream, meaning no stored value, gives null.
        try (InputStream in = entry.getInputStream()) {
            if (in == null) {
                return null;
            }
            return new Json().fromJson(in, PersistenceTemplateDataViewDefaults.class, Json.NULL_MAP, null);
        } catch (Exception e) {
            AdHocServerPlugin.LOGGER.error(entry.getName() + ": ", e);
            return null;
        }
    }

    @Nonnull
    private PersistenceEntry getEntry(@Nonnull GUID id) {
        // The naming here must stay in step with the ".template" filter in getCache, or saved
        // templates would not be found on reload.
        return templatesEntry.resolve(id.toString() + ".template");
    }

    private ServerLock getLock() {
        // Every ServerLock use here goes through this one named lock, serializing cache loads,
        // saves, deletes and stored-template lookups.
        return ThreadUtils.getLock("template-data-view-manager");
    }

}
