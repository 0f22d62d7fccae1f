/*
 * Manages data view templates from two sources: a static map of plugin-provided defaults, rebuilt
 * whenever the registered extension values change, and a map of templates read from JSON
 * ".template" entries under "adhoc/templates", held in a memory cache under one key. Lookups check
 * the plugin map first and fall back to the persisted map under a named server lock. save writes
 * JSON, re-reads the entry to refresh the cache and logs an event with the access-list
 * differences. Names used by plugin defaults are reserved, and delete acts only on persisted
 * templates.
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
import com.inet.report.adhoc.server.eventlog.AdHocEvent;
import com.inet.report.adhoc.server.renderer.RendererHelper;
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

public class TemplateDataViewManager {

    /**
     * On every change of the registered plugin values, defaultsById is replaced by a freshly built
     * map rather than updated in place.
     */
    private static final DynamicExtension<TemplateDataViewDefaults> DEFAULTS_EXTENSION =
            new DynamicExtension<TemplateDataViewDefaults>(TemplateDataViewDefaults.class) {

                @Override
                public void valuesChanged(@Nonnull List<TemplateDataViewDefaults> values) {
                    defaultsById = buildDefaultsById(values);
                }
            };

    /**
     * This field must stay below DEFAULTS_EXTENSION because its initializer reads that field
     * during class initialization.
     */
    private static HashMap<@Nonnull GUID, @Nonnull TemplateDataViewDefaults> defaultsById =
            buildDefaultsById(DEFAULTS_EXTENSION.get());

    /**
     * The single instance is built at class initialization from the persistence root, and the
     * constructor resolves the templates folder relative to it.
     */
    @Nonnull
    private final static TemplateDataViewManager INSTANCE =
            new TemplateDataViewManager(Persistence.getInstance().resolve("/"));

    private static final @Nonnull String CACHE_NAME = "cache";

    /**
     * Holds the whole persisted map under CACHE_NAME; when that entry is absent, loadCache
     * rebuilds it from persistence.
     */
    @Nonnull
    private final MemoryStoreMap<@Nonnull String, Map<@Nonnull GUID, @Nonnull TemplateDataViewDefaults>> cacheStore =
            new MemoryStoreMap<>(900, true);

    private final PersistenceEntry templatesEntry;

    /**
     * The root is a parameter, so an instance can be built on a different persistence tree;
     * templates are always read from "adhoc/templates" below it.
     */
    TemplateDataViewManager(@Nonnull PersistenceEntry repositoryRoot) {
        templatesEntry = repositoryRoot.resolve("adhoc/templates");
    }

    /**
     * Duplicate extension names are only logged, and both templates stay in the map under their
     * IDs. For example, two plugins registering "sales" with IDs A and B give a map holding A and
     * B plus one error log, and getByExtensionName returns whichever comes first in HashMap order.
     * A repeated ID overwrites the earlier entry.
     */
    private static @Nonnull HashMap<@Nonnull GUID, @Nonnull TemplateDataViewDefaults> buildDefaultsById(
            @Nonnull List<TemplateDataViewDefaults> defaults) {
        Set<String> templateNames = new HashSet<>();
        HashMap<@Nonnull GUID, @Nonnull TemplateDataViewDefaults> defaultsByID = new HashMap<>();
        for (TemplateDataViewDefaults d : defaults) {
            defaultsByID.put(d.getID(), d);
            String extensionName = d.getExtensionName();
            if (templateNames.contains(extensionName)) {
                String msg = String.format(
                        "At least two of plugins registered "
                                    + "ad hoc data template under extension name \"%s\". "
                                    + "Multiple templates using same extension names are not allowed.",
                        extensionName);
                AdHocServerPlugin.LOGGER.error(msg);
            } else {
                templateNames.add(extensionName);
            }
        }
        return defaultsByID;
    }

    /**
     * Get TemplateDataViewManager instance.
     * 
     * @return {@link TemplateDataViewManager} instance.
     */
    public static @Nonnull TemplateDataViewManager getInstance() {
        return INSTANCE;
    }

    /**
     * Check if the template is registered by a plugin
     * 
     * @param id of requested template
     * @return true if a plugin registered the requested template, false otherwise
     */
    public boolean contains(@Nonnull GUID id) {
        // Only plugin-registered templates count here; a persisted template with this ID returns
        // false.
        return defaultsById.containsKey(id);
    }

    /**
     * Every caller holds the server lock. The returned map is the cached instance itself, so
     * changes made by save and delete update the cache directly. Entries without the ".template"
     * suffix are ignored, unreadable ones are skipped, and any other failure is wrapped in
     * PersistenceException.
     */
    private @Nonnull Map<@Nonnull GUID, @Nonnull TemplateDataViewDefaults> loadCache() {
        try {
            Map<@Nonnull GUID, @Nonnull TemplateDataViewDefaults> cache = cacheStore.get(CACHE_NAME);
            if (cache != null) {
                return cache;
            }
            cache = new HashMap<>();
            List<PersistenceEntry> children = templatesEntry.getChildren();
            for (PersistenceEntry entry : children) {
                if (entry.getName().endsWith(".template")) {
                    TemplateDataViewDefaults template = readEntry(entry);
                    if (template != null) {
                        cache.put(template.getID(), template);
                    }
                }
            }
            cacheStore.put(CACHE_NAME, cache);
            return cache;
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Saves template in persistence.
     * 
     * @param defaults saved
     */
    public void save(@Nonnull PersistenceTemplateDataViewDefaults defaults) throws IllegalArgumentException {
        String extensionName = defaults.getExtensionName();
        // Checked before taking the lock and against plugin defaults only; this is the one
        // IllegalArgumentException that reaches the caller unwrapped.
        if (defaultsById.values().stream().anyMatch(v -> Objects.equals(v.getExtensionName(), extensionName))) {
            throw new IllegalArgumentException(RendererHelper.messages.getMsg("err.reservedName", extensionName));
        }
        try (ServerLock lock = getLock()) {
            @Nonnull
            GUID guid = defaults.getID();
            Map<@Nonnull GUID, @Nonnull TemplateDataViewDefaults> cache = loadCache();
            // A name clash counts only with a different ID, so re-saving or renaming the same
            // template passes. For example, saving ID X as "sales" while ID Y is already "sales"
            // fails, but re-saving X as "sales" succeeds.
            if (cache.values()
                     .stream()
                     .anyMatch(v -> v.getExtensionName().equals(extensionName) && !v.getID().equals(guid))) {
                throw new IllegalArgumentException(RendererHelper.messages.getMsg("err.template.existingName",
                                                                                  extensionName));
            }

            TemplateDataViewDefaults previousTemplate = cache.get(guid);

            /* Collect event log attributes */
            AdHocEvent logerEvent = null;
            Map<@Nonnull String, @Nonnull Object> attributes = null;
            @Nullable
            String oldName = null;
            // Update or create is decided by whether the ID is already in the persisted cache;
            // only an update records access-list differences against the previous list.
            if (previousTemplate != null) {
                logerEvent = AdHocEvent.DataTemplateUpdated;
                TemplateDataViewDefaults previous = getById(guid);
                DataViewAccessList prevAccessList = previous != null ? previous.getAccessList() : null;
                attributes = getAccessListChanges(defaults.getAccessList(), prevAccessList);
                if (previous != null) {
                    oldName = previous.getExtensionName();
                    // Old and new names are added to the event only when the name actually
                    // changed.
                    if (!Objects.equals(oldName, extensionName)) {
                        attributes.put("Old name", oldName);
                        attributes.put("New name", extensionName);
                    }
                }
            } else {
                logerEvent = AdHocEvent.DataTemplateCreated;
                attributes = getAccessListChanges(defaults.getAccessList(), null);
            }

            // save to persistence
            byte[] bytes = new Json().toJson(defaults).getBytes(StandardCharsets.UTF_8);
            // The JSON is written to "<guid>.template", the same name loadCache later picks up.
            PersistenceEntry entry = getEntry(guid);
            entry.setBytes(bytes);

            // update cache
            try {
                // The saved entry is re-read so that the cache holds the parsed persisted form,
                // just as a fresh load would. If re-reading fails or yields null, the whole cache
                // is cleared so the next loadCache reloads everything from persistence.
                TemplateDataViewDefaults template = readEntry(entry);
                if (template != null) {
                    cache.put(guid, template);
                } else {
                    cache.clear();
                    cacheStore.clear();
                }
            } catch (Throwable th) {
                cache.clear();
                cacheStore.clear();
            }

            // The event is logged only after the bytes were written.
            logerEvent.logEvent(guid, extensionName, oldName, attributes);
        } catch (Exception e) {
            // This also wraps the existing-name IllegalArgumentException thrown inside the lock,
            // so callers receive that case as a PersistenceException.
            throw new PersistenceException(e);
        }
    }

    /**
     * Without an old list the full user and group lists are recorded as shared. Otherwise set
     * differences are recorded: for example, old users {A,B} and new users {B,C} give added {C}
     * and removed {A}. The map is mutable because save adds name changes to it.
     */
    private @Nonnull Map<@Nonnull String, @Nonnull Object> getAccessListChanges(@Nonnull DataViewAccessList newList,
            @Nullable DataViewAccessList oldList) {
        Map<@Nonnull String, @Nonnull Object> attributes = new HashMap<>();
        if (oldList == null) {
            attributes.put("Shared with Users", newList.getUserIDs());
            attributes.put("Shared with Groups", newList.getGroupIDs());
        } else {
            Set<@Nonnull GUID> usersAdded = new HashSet<>(newList.getUserIDs());
            usersAdded.removeAll(oldList.getUserIDs());
            attributes.put("Users added to Access List", usersAdded);

            Set<@Nonnull GUID> usersRemoved = new HashSet<>(oldList.getUserIDs());
            usersRemoved.removeAll(newList.getUserIDs());
            attributes.put("Users removed from Access List", usersRemoved);

            Set<@Nonnull GUID> groupsAdded = new HashSet<>(newList.getGroupIDs());
            groupsAdded.removeAll(oldList.getGroupIDs());
            attributes.put("Groups added to Access List", groupsAdded);

            Set<@Nonnull GUID> groupsRemoved = new HashSet<>(oldList.getGroupIDs());
            groupsRemoved.removeAll(newList.getGroupIDs());
            attributes.put("Groups removed from Access List", groupsRemoved);
        }
        return attributes;
    }

    /**
     * Get template by ID.
     * 
     * @param id of template
     * @return {@link TemplateDataViewDefaults}
     */
    public @Nullable TemplateDataViewDefaults getById(@Nonnull GUID id) {
        // A plugin template with this ID takes precedence over a persisted one with the same ID,
        // and only a miss costs the lock and a possible cache load.
        TemplateDataViewDefaults templateDefaults = defaultsById.get(id);
        if (templateDefaults != null) {
            return templateDefaults;
        }

        try (ServerLock lock = getLock()) {
            return loadCache().get(id);
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Get template by extension name for user ID.
     * 
     * @param extensionName of template
     * @param userID the id of user
     * @return {@link TemplateDataViewDefaults} or {@code null} if user has no access
     */
    public @Nullable TemplateDataViewDefaults getForUser(@Nonnull String extensionName, @Nullable GUID userID) {
        // A null user always gets null, before any lookup or access check.
        if (userID == null) {
            return null;
        }
        TemplateDataViewDefaults templateDefaults = getByExtensionName(extensionName);
        if (templateDefaults != null && templateDefaults.hasAccess(userID)) {
            return templateDefaults;
        }
        return null;
    }

    /**
     * Get template by extension name.
     * 
     * @param extensionName of template
     * @return {@link TemplateDataViewDefaults}
     */
    public @Nullable TemplateDataViewDefaults getByExtensionName(@Nonnull String extensionName) {
        // A linear scan that checks plugin names first and returns the first match.
        for (TemplateDataViewDefaults templateDefaults : defaultsById.values()) {
            if (templateDefaults.getExtensionName().equals(extensionName)) {
                return templateDefaults;
            }
        }
        try (ServerLock lock = getLock()) {
            for (TemplateDataViewDefaults templateDefaults : loadCache().values()) {
                if (templateDefaults.getExtensionName().equals(extensionName)) {
                    return templateDefaults;
                }
            }
            return null;
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Delete template.
     * 
     * @param id of template which is deleted
     */
    public void delete(@Nonnull GUID id) {
        // IDs of plugin-provided templates are ignored without any error or log.
        if (defaultsById.containsKey(id)) {
            return; // Unable to delete factory default
        }

        try (ServerLock lock = getLock()) {
            Map<@Nonnull GUID, @Nonnull TemplateDataViewDefaults> cache = loadCache();
            TemplateDataViewDefaults defaults = cache.get(id);
            // Returns without deleting or logging if the template is not cached or its entry no
            // longer exists.
            if (defaults == null) {
                return;
            }
            PersistenceEntry entry = getEntry(id);
            if (!entry.exists()) {
                return;
            }
            // Persistence is updated before the cache, and the event is logged only after both
            // steps.
            entry.deleteValue();
            cache.remove(id);

            AdHocEvent.DataTemplateDeleted.logEvent(id, defaults.getExtensionName());
        }
    }

    /**
     * Get all registered template IDs.<br>
     * Be advised that this list may include templates the user has no access to.
     * 
     * @return list of IDs, access should be checked with {@link TemplateDataViewDefaults#hasAccess}
     */
    public @Nonnull List<@Nonnull GUID> getAllIDs() {
        List<@Nonnull GUID> list = new ArrayList<>();

        list.addAll(defaultsById.keySet());
        // Like the other readers, this calls loadCache under the server lock. An ID in
        // both sources appears twice.
        try (ServerLock lock = getLock()) {
            list.addAll(loadCache().keySet());
        }

        return list;
    }

    /**
     * Get all {@link TemplateDataViewDefaults} that are accessible by user
     * 
     * @param userID the id of user
     * @return {@link TemplateDataViewDefaults} that are accessible by user
     */
    public @Nonnull List<@Nonnull TemplateDataViewDefaults> getAccessibleDefaults(@Nonnull GUID userID) {
        List<@Nonnull TemplateDataViewDefaults> accessibleDefaults = new ArrayList<>();

        // Each persisted ID takes the lock again inside getById; an ID listed twice by getAllIDs
        // is looked up and, if accessible, added twice.
        for (GUID id : getAllIDs()) {
            TemplateDataViewDefaults defaults = getById(id);
            if (defaults != null && defaults.hasAccess(userID)) {
                accessibleDefaults.add(defaults);
            }
        }

        return accessibleDefaults;
    }

    /**
     * A missing stream or a parse failure gives null, and a parse failure also logs the entry name
     * and exception, so loadCache skips that entry while save clears the cache.
     */
    private @Nullable TemplateDataViewDefaults readEntry(@Nonnull PersistenceEntry entry) {
        try (InputStream inputStream = entry.getInputStream()) {
            if (inputStream == null) {
                return null;
            }
            return new Json().fromJson(inputStream, PersistenceTemplateDataViewDefaults.class, Json.NULL_MAP, null);
        } catch (Exception e) {
            AdHocServerPlugin.LOGGER.error(entry.getName() + ": "); AdHocServerPlugin.LOGGER.error(e);
        }
        return null;
    }

    private @Nonnull PersistenceEntry getEntry(@Nonnull GUID id) {
        return templatesEntry.resolve(id.toString() + ".template");
    }

    private ServerLock getLock() {
        // Every cache read and write in this class takes the lock under this one name.
        return ThreadUtils.getLock("template-data-view-manager");
    }
}
