/*
 * Stores and serves profiles from three sources: default profiles registered as extensions, public
 * profiles kept in one JSON persistence file, and each user's private profiles kept as binary user
 * data. Two memory caches share state: profileCache maps profile GUIDs to objects, and
 * userProfileIds maps an owner ID, or the all-users group ID for public profiles, to the GUIDs it
 * holds. Public profiles are indexed by name, owner and share targets, and that index decides
 * which ones a non-administrator sees. Adding, saving, removing or publishing a stored profile
 * rewrites storage, refreshes the caches, notifies listeners and broadcasts a ProfileChangeEvent.
 * Until initIndex runs, that search finds nothing.
 */
package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.cache.MemoryStoreMap;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.configurations.PreInstalledProfile;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides access to the stored profiles
 */
@InternalApi
public class ProfilePersistenceManagerImpl implements ProfilePersistenceManager {

    /**
     * The path of the persistence file containing public profiles.
     */
    public static final String PUBLIC_PROFILES_PATH = "persistence/public_profiles.json";

    /**
     * Configuration key for the list of compare-profiles to be filtered
     */
    public static final ConfigKey COMPARE_PROFILES_BLACKLIST = new ConfigKey("compareprofiles.blacklist", "[]",
                                                                             Set.class);
    /**
     * Read by loadDefaultProfiles on every call: any extension profile whose GUID string is in
     * this set is left out of the defaults. The key's default text "[]" means nothing is filtered.
     */
    private static final ConfigValue<Set<String>> compareProfilesBlacklist = new ConfigValue(
            COMPARE_PROFILES_BLACKLIST);

    /**
     * The persistence-key for user profiles
     */
    public static final BinaryDataKey PROFILES_KEY = new BinaryDataKey("pdfc.profiles", true);

    /**
     * User field storing the GUIDs of the default profiles hidden by the user.
     * Hidden default profiles do not appear in the user's profile list; restoring
     * removes them from this set again.
     */
    public static final UserField<String> HIDDEN_DEFAULT_PROFILE_IDS =
                                                                     new UserField<String>("pdfc.profiles.hidden-defaults") {
                                                                         // Returning false marks edits of the hidden-defaults
                                                                         // set as value changes that are not logged.
                                                                         @Override
                                                                         public boolean isValueChangeLoggable() {
                                                                             return false;
                                                                         }
                                                                     };

    /**
     * Fallback that getAllProfiles returns when the merged list would be empty. It gets DEFAULT
     * scope in the static block, so the comparator ranks it with the defaults and save turns a
     * change to it into a user copy instead of writing it.
     */
    private static final ProfilePersistence continuousProfile;

    static {
        continuousProfile = PreInstalledProfile.getContinuousProfile();
        continuousProfile.setScope(ProfilePersistence.SCOPE.DEFAULT);
    }

    /**
     * Local listeners, called in registration order by notifyChange and by ProfileEventListener;
     * the list is a plain ArrayList with no synchronization.
     */
    private List<ProfilePersistenceManager.ProfilePersistenceChangeListener> changeListeners = new ArrayList<>();

    /**
     * Stays null until initIndex runs; while it is null searchPublishedProfiles returns an empty
     * result, so non-administrators see no public profiles.
     */
    private IndexSearchEngine<GUID> searchEngine;

    /**
     * Profile GUID to profile object, for public and user profiles. The loaders return these same
     * objects, so changing a returned profile also changes the cached one.
     */
    private MemoryStoreMap<GUID, ProfilePersistence> profileCache;

    /**
     * Key under which userProfileIds stores the GUIDs of the public profiles, so the public list
     * and the per-user lists share one caching scheme.
     */
    private static final GUID allUsersGroupId = UsersAndGroups.GROUPID_ALLUSERS;

    /**
     * Owner ID, or allUsersGroupId, to the GUIDs of that owner's profiles. A cached list counts as
     * valid only while every one of its GUIDs still resolves in profileCache; one missing entry
     * makes the loaders read storage again.
     */
    private MemoryStoreMap<GUID, Set<GUID>> userProfileIds;

    /**
     * Data source of the search engine; it builds index fields from public profiles and pushes
     * add, remove and publishing changes to its listeners.
     */
    private ProfileSearchCache searchData = new ProfileSearchCache();

    /**
     * Indexes the profile name under the tag "title".
     */
    private final static LocalizedSearchTag titleTag = new LocalizedSearchTag("title", SearchDataType.String, false, 2,
                                                                              "search.tag.name", true);

    /**
     * Indexes the owner ID; searchPublishedProfiles matches it against the caller, so owners also
     * find their own public profiles.
     */
    private final static LocalizedSearchTag ownerTag = new LocalizedSearchTag("owner.id", SearchDataType.ID, false, 3,
                                                                              "search.tag.owner", true);

    /**
     * The indexed value is the set of group IDs a profile is shared with, so phrase matching is
     * done per element and succeeds as soon as one element matches.
     */
    private final static LocalizedSearchTag shareGroupsTag = new LocalizedSearchTag("share.groups", SearchDataType.ID,
                                                                                    true, 4,
                                                                                    "search.tag.public.groups", false) {
        @Override
        public boolean isPhraseContainsIn(String normalizePhrase, Object val) {
            for (String s : (Collection<String>)val) {
                if (super.isPhraseContainsIn(normalizePhrase, s)) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Same per-element matching as shareGroupsTag, over the set of user IDs a profile is shared
     * with.
     */
    private final static LocalizedSearchTag shareUsersTag = new LocalizedSearchTag("share.users", SearchDataType.ID,
                                                                                   true, 5, "search.tag.public.users",
                                                                                   false) {
        @Override
        public boolean isPhraseContainsIn(String normalizePhrase, Object val) {
            for (String s : (Collection<String>)val) {
                if (super.isPhraseContainsIn(normalizePhrase, s)) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Default constructor
     */
    public ProfilePersistenceManagerImpl() {
        // Both caches are built with the same settings. The search engine is not created here;
        // initIndex does that.
        profileCache = new MemoryStoreMap<>(3600, true);
        userProfileIds = new MemoryStoreMap<>(3600, true);
    }

    /**
     * Initializes the search index of the public profiles and registers the required listeners.
     */
    public void initIndex() {
        // Returning when the engine already exists makes repeated calls harmless and keeps the
        // event listener from being registered twice.
        if (searchEngine != null) {
            return;
        }
        // ProfileEventListener receives the ProfileChangeEvents that notifyChange sends through
        // Persistence and updates the caches from them.
        Persistence.getInstance().registerListener(new ProfileEventListener());
        searchEngine = new IndexSearchEngine<>("publicprofiles", null, false, GUID.class, true);
        try {
            searchEngine.addTag(titleTag);
            searchEngine.addTag(ownerTag);
            searchEngine.addTag(shareGroupsTag);
            searchEngine.addTag(shareUsersTag);
            // The four tags match the four fields that ProfileSearchCache.buildSearchFields
            // supplies for each entry.
            searchEngine.setData(searchData);
            // Only removals matter here: dropping the profile from profileCache makes the next
            // getCachedProfile read storage again instead of returning the removed object.
            searchData.addChangeListener(new SearchDataCacheChangeListener<GUID>() {
                @Override
                public void entryAdded(@Nonnull GUID key, Map<String, Object> newValues) {
                }

                @Override
                public void entryRemoved(@Nonnull GUID key, Map<String, Object> oldValues) {
                    profileCache.remove(key);
                }

                @Override
                public void entryChanged(@Nonnull GUID key, Map<String, Object> oldValues, Map<String, Object> newValues) {
                }

                // Declared without @Override, but evicts the profile the same way as entryRemoved.
                public void entryRemovedCompletely(@Nonnull GUID key) {
                    profileCache.remove(key);
                }
            });
        } catch (IllegalStateException | IOException e) {
            // Tag or listener setup failures are only logged; reindex still runs below.
            PDFCCore.LOGGER_CORE.error(e);
        }
        // Runs the initial consistency check once the engine and its data source are in place.
        reindex();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reindex() {
        try {
            // force=true drops the cached public list first, so the cleanup and the check below
            // work on what storage currently holds.
            List<ProfilePersistence> allProfiles = loadPublicProfiles(true);
            // The file is rewritten only when the cleanup removed at least one property; otherwise
            // storage is left untouched.
            if (removeDefaultValuedProperties(allProfiles)) {
                savePublicProfiles(allProfiles);
            }
            // Each public profile is looked up through getProfile with its own owner's ID. A null
            // answer means the caches or index cannot resolve a stored profile, so one full
            // reIndex runs and the loop ends, since a single rebuild covers every entry.
            for (ProfilePersistence persistence : allProfiles) {
                if (getProfile(persistence.getOwnerID(), persistence.getGUID()) != null) {
                    continue;
                }
                searchEngine.reIndex();
                PDFCCore.LOGGER_CORE.info("Reindex for profil executed.");
                break;
            }
        } catch (IOException e) {
            PDFCCore.LOGGER_CORE.error(e);
        }
    }

    /**
     * Remove special values that are not necessary for the profile.
     *
     * @param publicProfiles profiles to cleanup
     * @return true, if something have changed
     */
    private boolean removeDefaultValuedProperties(List<ProfilePersistence> publicProfiles) {
        // Nothing to clean; returns false so reindex does not write.
        if (publicProfiles.isEmpty()) {
            return false;
        }
        // Keys no longer known to PDFCProperty; they are dropped only when their stored value is
        // blank, so a real page range stays.
        String[] obsoleteProperties = { "PAGERANGE_END_DOCUMENT1", "PAGERANGE_END_DOCUMENT2", "PAGERANGE_DOCUMENT1",
                                        "PAGERANGE_DOCUMENT2" };
        boolean writeBack = false;
        for (ProfilePersistence profile : publicProfiles) {
            // Properties are removed through this key iterator while the keys are walked.
            Iterator<?> keys = profile.getProfile().getProperties().keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                // A null result means the key is not a current property; such keys take this
                // branch and are not compared with a default value.
                PDFCProperty pdfcProperty = PDFCProperty.valueOf(key);
                if (pdfcProperty == null) {
                    // This may be a property that has been outdated and valued by default
                    for (String k : obsoleteProperties) {
                        // A key removed here still falls through to the two checks below, but
                        // those test other key names and cannot match it.
                        if (key.equals(k) && profile.getProfile().getString(key).isBlank()) {
                            // that is a obsolete property with empty value, remove it
                            keys.remove();
                            writeBack = true;
                            break;
                        }
                    }
                    // Two more unknown keys are dropped only with these exact values:
                    // USE_PDF_STRUCTURE with "true" and NORMALIZATION_LEVEL with "1". Any other
                    // value keeps the key.
                    if (key.equals("USE_PDF_STRUCTURE")
                            && "true".equals(profile.getProfile().getString(key))) {
                        keys.remove();
                        writeBack = true;
                    } else if (key.equals("NORMALIZATION_LEVEL")
                            && "1".equals(profile.getProfile().getString(key))) {
                        keys.remove();
                        writeBack = true;
                    }
                    continue;
                }
                // Known properties are compared as strings, the default being converted with
                // toString. Example: a default of Integer 5 and a stored "5" are equal, so the key
                // is removed; a stored "6" stays. A null default matches only a null value.
                String value = profile.getProfile().getString(pdfcProperty);
                Object defaultValue = pdfcProperty.getDefaultValue();
                if (defaultValue != null) {
                    defaultValue = defaultValue.toString();
                }
                if (Objects.equals(defaultValue, value)) {
                    keys.remove();
                    writeBack = true;
                }
            }
        }
        return writeBack;
    }

    /**
     * A name is free when it is non-empty and no profile stored for this user has the same
     * PROFIL_NAME ignoring case; default and public profile names are not checked. Example: an
     * existing "Text" makes "text" unavailable.
     */
    @Override
    public boolean checkProfileName(GUID userID, String name) throws IOException {
        if (name == null || name.isEmpty()) {
            return false;
        }
        List<ProfilePersistence> profilesOfUser = loadUserProfiles(userID);
        for (ProfilePersistence persistence : profilesOfUser) {
            if (name.equalsIgnoreCase(persistence.getProfile().getString("PROFIL_NAME"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check conditions for a new profile and throw an exception if the name of profile is not allowed for selected
     * user.
     *
     * @param userID target user
     * @param name profile name
     */
    private void validateProfileName(GUID userID, String name) throws IOException {
        // checkProfileName gives only a boolean, so the null or empty test is repeated here to
        // pick the right exception message.
        if (!checkProfileName(userID, name)) {
            if (name != null && !name.isEmpty()) {
                throw new IllegalArgumentException("Profilename is duplicated. Name = " + name);
            } else {
                throw new IllegalArgumentException("Profilename is null or empty.");
            }
        }
    }

    /**
     * Creates a new and private profile for the user with the given configuration
     *
     * @param userID the user
     * @param datalist the configuration as datalist
     * @return the created profile
     * @throws IOException if it can't persist the profile
     */
    @Override
    public ProfilePersistence create(@Nonnull GUID userID, @Nonnull DefaultProfile datalist) throws IOException {
        // The name check runs before any ID is generated or anything is stored, so a rejected name
        // leaves storage unchanged.
        validateProfileName(userID, datalist.getString("PROFIL_NAME"));
        ProfilePersistence profile = new ProfilePersistence(GUID.generateNew(), userID, datalist);
        // loadUserProfiles builds a new list on each call, so adding to it changes nothing until
        // saveUserProfiles writes the list and refreshes the caches.
        List<ProfilePersistence> userProfiles = loadUserProfiles(userID);
        userProfiles.add(profile);
        saveUserProfiles(userID, userProfiles);
        // owner=true also sends the new profile to the search data listeners as an added entry.
        notifyChange(profile, ChangeType.ADDED, true);
        return profile;
    }

    /**
     * Fan-out order: search data listeners (only for owner=true and only for ADDED or REMOVED),
     * then local listeners, then a ProfileChangeEvent through Persistence carrying just the owner
     * ID, the profile GUID and the change type.
     */
    private void notifyChange(ProfilePersistence profile, ProfilePersistenceManager.ChangeType type, boolean owner) {
        if (owner) {
            switch (type) {
                case ADDED:
                    searchData.notifyEntryAdded(profile);
                    break;
                case REMOVED:
                    searchData.notifyEntryRemoved(profile);
                    break;
                default:
                    break;
            }
        }
        for (ProfilePersistenceManager.ProfilePersistenceChangeListener listener : changeListeners) {
            listener.profileChanged(profile, type, owner);
        }
        // The event holds IDs only; ProfileEventListener reloads the profile from storage when it
        // receives one.
        Persistence.getInstance().sendEvent(new ProfileChangeEvent(profile.getOwnerID(), profile.getGUID(), type));
    }

    /**
     * Return all default profiles registered as {@link ProfilePersistence} extensions. The returned list can be
     * modified by the caller.
     */
    private List<ProfilePersistence> loadDefaultProfiles() {
        // A new list on each call, but it holds the registered extension objects themselves, so
        // the scope set below lands on shared instances.
        List<ProfilePersistence> defaultProfiles = new ArrayList<>();
        List<ProfilePersistence> extensions = DynamicExtensionManager.getInstance().get(ProfilePersistence.class);
        // The blacklist is matched against the GUID's string form.
        Set<String> guidsBlackList = compareProfilesBlacklist.get();
        for (ProfilePersistence profile : extensions) {
            if (guidsBlackList.contains(profile.getGUID().toString())) {
                continue;
            }
            // DEFAULT scope is what save and update test to divert changes into a user copy.
            profile.setScope(ProfilePersistence.SCOPE.DEFAULT);
            defaultProfiles.add(profile);
        }
        return defaultProfiles;
    }

    /**
     * Read the GUID of the source default profile from the profile's metadata.
     */
    private @Nullable GUID getSourceDefaultProfileId(@Nonnull ProfilePersistence profile) {
        // User copies of a default profile link back to it through this metadata value. Blank or
        // unparsable values count as no link; parse failures are logged as warnings.
        String s = profile.getMetaValue("sourceDefaultProfileId");
        if (s == null || s.isBlank()) {
            return null;
        }
        try {
            return GUID.valueOf(s);
        } catch (IllegalArgumentException e) {
            PDFCCore.LOGGER_CORE.warn(e);
            return null;
        }
    }

    /**
     * Find the stored user profile that was derived from the given default profile.
     */
    private @Nullable ProfilePersistence findBySourceDefaultId(@Nonnull List<ProfilePersistence> profiles,
                                                               @Nonnull GUID defaultProfileId) {
        // Returns the first profile linked to the default; copyDefaultToUser reuses an existing
        // copy rather than adding another.
        for (ProfilePersistence profile : profiles) {
            if (defaultProfileId.equals(getSourceDefaultProfileId(profile))) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Get hidden default GUIDs for a user. Unknown users have no state and return an empty mutable set.
     */
    private @Nonnull Set<GUID> getHiddenDefaultProfileIds(@Nonnull GUID userId) {
        // Returns a mutable set because getAllProfiles adds the source IDs of the user's copies to
        // it.
        UserAccount user = UserManager.getInstance().getUserAccount(userId);
        if (user == null) {
            return new HashSet<>();
        }
        // The field holds a JSON array of GUID strings, as written by setDefaultProfileHidden.
        return parseGuidSet(user.getValue(HIDDEN_DEFAULT_PROFILE_IDS));
    }

    /**
     * Parse a JSON set of GUID strings, ignoring invalid entries.
     */
    private @Nonnull Set<GUID> parseGuidSet(@Nullable String hiddenJson) {
        Set<GUID> result = new HashSet<>();
        if (hiddenJson == null || hiddenJson.isBlank()) {
            return result;
        }
        try {
            // A malformed entry is skipped with a warning while valid ones are kept; if the JSON
            // itself cannot be read, the Throwable is logged and the set gathered so far is
            // returned.
            Set<String> guidStrings = new Json().fromJson(hiddenJson, new JsonParameterizedType(Set.class, new Type[] { String.class }));
            for (String guid : guidStrings) {
                try {
                    result.add(GUID.valueOf(guid));
                } catch (IllegalArgumentException e) {
                    PDFCCore.LOGGER_CORE.warn(e);
                }
            }
        } catch (Throwable t) {
            PDFCCore.LOGGER_CORE.warn(t);
        }
        return result;
    }

    /**
     * Add or remove a default profile from the user's hidden default-profile set.
     */
    private boolean setDefaultProfileHidden(@Nonnull GUID userId, @Nonnull GUID defaultProfileId, boolean hidden) {
        // AtomicBoolean carries the result out of the lambda, since a lambda cannot assign a local
        // variable. It ends up true only if the add or remove actually changed the set.
        AtomicBoolean changed = new AtomicBoolean();
        // updateUserData hands the stored value to the lambda and stores the value it returns, so
        // reading and writing happen within one call.
        UserManager.getInstance().updateUserData(userId, HIDDEN_DEFAULT_PROFILE_IDS, currentValue -> {
            Set<GUID> hiddenIds = parseGuidSet(currentValue);
            // Example: hiding an ID that is already hidden makes add return false, so the method
            // returns false; unhiding an ID not in the set also returns false.
            changed.set(hidden ? hiddenIds.add(defaultProfileId) : hiddenIds.remove(defaultProfileId));
            // An empty set is stored as null instead of an empty JSON array.
            if (hiddenIds.isEmpty()) {
                return null;
            }
            Set<String> guidStrings = new HashSet<>();
            hiddenIds.forEach(id -> guidStrings.add(id.toString()));
            return new Json().toJson(guidStrings);
        });
        return changed.get();
    }

    /**
     * Remove a specific cache entry for a user's profiles.
     *
     * @param userID the user, whose profiles should be removed from the cache
     */
    private void removeUserProfileCache(@Nonnull GUID userID) {
        // Drops the owner's ID set and evicts each listed profile, so the next load for this key
        // reads storage. Entries of other owners are untouched.
        Set<GUID> ids = userProfileIds.remove(userID);
        if (ids != null) {
            ids.forEach(id -> profileCache.remove(id));
        }
    }

    /**
     * With force the cached public list is dropped first. Otherwise the cached list is returned
     * only if every cached GUID still resolves; a single evicted profile causes a full read of the
     * public profiles file.
     */
    private List<ProfilePersistence> loadPublicProfiles(boolean force) throws IOException {
        List<ProfilePersistence> publicProfiles = new ArrayList<>();
        if (force) {
            removeUserProfileCache(allUsersGroupId);
        } else {
            Set<GUID> ids = userProfileIds.get(allUsersGroupId);

            boolean isCached = false;
            if (ids != null) {
                isCached = true;
                for (GUID id : ids) {
                    ProfilePersistence profile = profileCache.get(id);
                    if (profile == null) {
                        isCached = false;
                        break;
                    }
                    publicProfiles.add(profile);
                }
            }
            if (isCached) {
                return publicProfiles;
            }
        }
        // A null string leaves the list empty and records no ID set, so the next call reads
        // storage again.
        String publicProfileJson = Persistence.getInstance().resolve(PUBLIC_PROFILES_PATH).getString();
        if (publicProfileJson != null) {
            publicProfiles
                    .addAll(Arrays.asList(
                            new Json().fromJson(publicProfileJson, ProfilePersistence[].class, new HashMap<>())));
            Set<GUID> ids = new HashSet<>();
            publicProfiles.forEach(profile -> {
                profile.setScope(ProfilePersistence.SCOPE.PUBLIC);
                Set<ComparePersistence.UserOrGroup> publishing = profile.getPublishing();
                if (publishing == null || publishing.isEmpty()) {
                    // initialize publishing if not set => set publishing for all users
                    Set<ComparePersistence.UserOrGroup> group = new HashSet<>();
                    group.add(new ComparePersistence.UserOrGroup(com.inet.usersandgroups.api.ui.Type.group,
                                                                 UsersAndGroups.GROUPID_ALLUSERS));
                    profile.setPublishing(group);
                }
                // The parsed objects go into profileCache as they are, so the returned list and
                // the cache share instances.
                profileCache.put(profile.getGUID(), profile);
                ids.add(profile.getGUID());
            });
            // Replaces the public ID set; profiles no longer in the file drop out of it here.
            userProfileIds.put(allUsersGroupId, ids);
        }

        return publicProfiles;
    }

    /**
     * On a cache miss the public list is loaded and the lookup retried. USER-scope profiles are
     * never returned, so this yields only public or default profiles.
     */
    private ProfilePersistence getCachedProfile(@Nonnull GUID profileId) {
        ProfilePersistence profile = profileCache.get(profileId);
        if (profile == null) {
            try {
                loadPublicProfiles(false);
            } catch (IOException e) {
                PDFCCore.LOGGER_CORE.error(e);
                return null;
            }
            profile = profileCache.get(profileId);
        }
        if (profile != null && profile.getScope() != ProfilePersistence.SCOPE.USER) {
            return profile;
        }
        return null;
    }

    /**
     * Return the data-list of the user that are profiles
     *
     * @param userId the user
     */
    private @Nonnull List<ProfilePersistence> loadUserProfiles(GUID userId) {
        // A null userId yields an empty list without touching the caches.
        List<ProfilePersistence> profiles = new ArrayList<>();
        if (userId != null) {
            // The privileged account ID, compared by reference, gets an empty list; nothing is
            // read or cached for it.
            if (userId == BaseUserManager.PRIVILEGED_ACCOUNT_ID) {
                return profiles;
            }
            // Same validation as for the public list: the cached IDs are used only if all of them
            // are still in profileCache.
            Set<GUID> ids = userProfileIds.get(userId);
            boolean isCached = false;
            if (ids != null) {
                isCached = true;
                for (GUID id : ids) {
                    ProfilePersistence profile = profileCache.get(id);
                    if (profile == null) {
                        isCached = false;
                        break;
                    }
                    profiles.add(profile);
                }
            }
            if (isCached) {
                return profiles;
            }
            // Stored profiles are read as UTF-8 JSON from the user's binary data under
            // PROFILES_KEY.
            try (InputStream profileStream = UserManager.getInstance().getBinaryData(userId, PROFILES_KEY)) {
                if (profileStream != null) {
                    Set<GUID> guids = new HashSet<>();
                    profiles.addAll(Arrays.asList(
                            new Json().fromJson(new InputStreamReader(profileStream, StandardCharsets.UTF_8),
                                                ProfilePersistence[].class, new HashMap<>())));
                    // Each loaded profile gets USER scope and this user as owner, whatever the
                    // JSON held.
                    profiles.forEach(profile -> {
                        profile.setScope(ProfilePersistence.SCOPE.USER);
                        profile.setOwnerID(userId);
                        profileCache.put(profile.getGUID(), profile);
                        guids.add(profile.getGUID());
                    });
                    ids = guids;
                } else {
                    // Missing data is cached as an empty ID set, so later calls do not query the
                    // user store again until the entry is dropped.
                    ids = new HashSet<>();
                }
                userProfileIds.put(userId, ids);
            } catch (IOException e) {
                // A read or parse failure caches an empty set and deletes the user's stored
                // profile data, so the user continues with no private profiles.
                PDFCCore.LOGGER_COMPARE.error(e);
                userProfileIds.put(userId, new HashSet<>());
                UserManager.getInstance().deleteBinaryData(userId, PROFILES_KEY);
            }
        }
        return profiles;
    }

    /**
     * Return the profile that belongs to the user and matches the name or the ID of the profile.<br>
     * The name-check is case-insensitive the ID must match exactly
     *
     * @param uid the user
     * @param profileIdOrName the profile id or name of the profile
     * @return the found profile or null if no profile matches
     * @throws IOException
     */
    @Override
    public ProfilePersistence getUserProfile(GUID uid, String profileIdOrName) throws IOException {
        // Checks run per profile in the sorted order of getAllProfiles: display name ignoring
        // case, then the exact GUID string, then the English name of a pre-installed profile. The
        // first profile in that order that passes any of the checks is returned.
        for (ProfilePersistence p : getAllProfiles(uid)) {
            if (p.getName().equalsIgnoreCase(profileIdOrName)) {
                return p;
            } else if (p.getGUID().toString().equals(profileIdOrName)) {
                return p;
            } else if (p instanceof PreInstalledProfile pre && pre.getName(Locale.ENGLISH).equalsIgnoreCase(profileIdOrName)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Return all profiles of the user that are available in the java environment including the profiles of the user
     *
     * @param userId the user
     * @return the newly created list, not null
     */
    @Override
    public List<ProfilePersistence> getAllProfiles(GUID userId) throws IOException {
        List<ProfilePersistence> defaults = loadDefaultProfiles();
        // Holds the registered defaults before any filtering, so the comparator can still find the
        // source of a user copy whose default is hidden.
        List<ProfilePersistence> allProfilesInList = new ArrayList<>(defaults);
        List<ProfilePersistence> userProfiles = loadUserProfiles(userId);
        if (userId != null) {
            if (userId != BaseUserManager.PRIVILEGED_ACCOUNT_ID) {
                // The hidden set is extended with the source of every user copy, so a customized
                // default is listed once, as the user's copy. Example: default D and a copy C
                // linked to D leave only C, which then sorts where D would.
                Set<GUID> hidden = getHiddenDefaultProfileIds(userId);
                for (ProfilePersistence profile : userProfiles) {
                    GUID source = getSourceDefaultProfileId(profile);
                    if (source != null) {
                        hidden.add(source);
                    }
                }
                defaults.removeIf(it -> hidden.contains(it.getGUID()));
            }
        }
        // Defaults, the public profiles the user may see and the user's own profiles are
        // concatenated and sorted; nothing is de-duplicated.
        List<ProfilePersistence> result = CompareProfileComparator.mergeProfileLists(defaults,
                                                                                     getVisibleProfiles(userId),
                                                                                     userProfiles, allProfilesInList);
        // An empty result, for example with no registered defaults and a user without profiles,
        // still returns the continuous profile.
        if (result.isEmpty()) {
            result.add(continuousProfile);
        }
        return result;
    }

    /**
     * Visit all profiles that are writable. This includes the profiles of all users and the published profiles.
     *
     * @param perProfileAccess must not be null
     * @throws IOException on user-load errors
     */
    @Override
    public void forEachWritableProfile(BiConsumer<ProfilePersistence, GUID> perProfileAccess) throws IOException {
        // Visits the stored profiles of every user account that has data under PROFILES_KEY,
        // passing the owner ID to the consumer.
        for (Iterator<GUID> userIds = UserManager.getInstance().getIteratorOverUserAccountIDs(PROFILES_KEY); userIds
                .hasNext();) {
            GUID userId = userIds.next();
            List<ProfilePersistence> noneDefaultProfiles = loadUserProfiles(userId);
            for (ProfilePersistence profile : noneDefaultProfiles) {
                // Only USER and PUBLIC scopes are passed on; DEFAULT-scope profiles are skipped.
                if (profile.getScope() == ProfilePersistence.SCOPE.USER
                        || profile.getScope() == ProfilePersistence.SCOPE.PUBLIC) {
                    perProfileAccess.accept(profile, profile.getOwnerID());
                }
            }
        }

        // A forced reload, so the public profiles passed on are the ones currently in storage.
        for (ProfilePersistence profile : loadPublicProfiles(true)) {
            if (profile.getScope() == ProfilePersistence.SCOPE.PUBLIC) {
                perProfileAccess.accept(profile, profile.getOwnerID());
            }
        }
    }

    /**
     * Return the <code>IProfile</code> with the given guid for the user
     *
     * @param uid the user
     * @param profileGUID the id of the profile
     * @return the <code>IProfile</code> for the given id or null, if for the user is no such profile or if the user has
     *         set flag that he no longer wants to see the specific default profile
     * @throws IOException
     */
    @Override
    public ProfilePersistence getProfile(GUID uid, GUID profileGUID) throws IOException {
        // Default profiles are matched first; with a user, a default is replaced by that user's
        // copy of it, or hidden, before the other sources are tried.
        List<ProfilePersistence> defaults = loadDefaultProfiles();
        ProfilePersistence result = null;
        for (ProfilePersistence p : defaults) {
            if (p.getGUID().equals(profileGUID)) {
                result = p;
                break;
            }
        }
        if (uid != null) {
            List<ProfilePersistence> userProfiles = loadUserProfiles(uid);
            // Resolution for a default: the user's copy wins, a hidden default gives null,
            // otherwise the shared default object is returned.
            if (result != null) {
                ProfilePersistence stored = findBySourceDefaultId(userProfiles, profileGUID);
                if (stored != null) {
                    return stored;
                }
                if (getHiddenDefaultProfileIds(uid).contains(profileGUID)) {
                    return null;
                }
                return result;
            }
            // A cached profile is returned directly only when this user owns it, which also covers
            // public profiles the user published.
            ProfilePersistence cachedProfile = profileCache.get(profileGUID);
            if (cachedProfile != null && uid.equals(cachedProfile.getOwnerID())) {
                return cachedProfile;
            }
            // Fallback scan of the user's own list when the cache lookup missed.
            for (ProfilePersistence p : userProfiles) {
                if (profileGUID.equals(p.getGUID())) {
                    return p;
                }
            }
        } else {
            // Without a user only a default profile can be returned directly; other IDs go through
            // the access check below.
            if (result != null) {
                return result;
            }
        }

        // Administrators, or users whose published-profile search contains the ID, may read the
        // profile.
        boolean hasAccess = false;
        if (isAdministrator(uid)) {
            hasAccess = true;
        } else {
            // public profiles can be used by users
            SearchResult<GUID> publicProfiles = searchPublishedProfiles(uid);
            for (SearchResultEntry<GUID> profileId : publicProfiles.getEntries()) {
                if (profileId.getId().equals(profileGUID)) {
                    hasAccess = true;
                }
            }
        }
        if (hasAccess) {
            // getCachedProfile returns null for USER scope, so another user's private profile is
            // not returned here even to an administrator.
            return getCachedProfile(profileGUID);
        }
        // else profile not found or forbidden for return
        return null;
    }

    /**
     * Checks membership in the administrator group; a null user or a PersistenceException while
     * reading groups counts as not an administrator, the exception being logged at debug level.
     */
    private boolean isAdministrator(GUID uid) {
        if (uid != null) {
            try {
                for (UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser(uid)) {
                    if (group.getID().equals(UsersAndGroups.GROUPID_ADMIN)) {
                        return true;
                    }
                }
            } catch (PersistenceException e) {
                PDFCCore.LOGGER_CORE.debug(e);
            }
        }
        return false;
    }

    private List<ProfilePersistence> getVisibleProfiles(GUID userId) {
        // Administrators get the whole public list; if reading it fails they fall through to the
        // search path below like other users.
        if (isAdministrator(userId)) {
            try {
                return loadPublicProfiles(false); // administrators can see all profiles
            } catch (IOException e) {
                PDFCCore.LOGGER_CORE.debug(e);
            }
        }
        // Search hits are resolved through getCachedProfile; hits that no longer resolve are
        // skipped.
        SearchResult<GUID> searchResult = searchPublishedProfiles(userId);
        List<ProfilePersistence> result = new ArrayList<>();
        for (SearchResultEntry<GUID> profileId : searchResult.getEntries()) {
            ProfilePersistence profile = getCachedProfile(profileId.getId());
            if (profile == null) {
                continue;
            }
            result.add(profile);
        }
        return result;
    }

    @Override
    public boolean isPublishedForUser(GUID profileGUID, GUID userId) {
        // True when the user's published-profile search contains the GUID, which includes profiles
        // owned by the user; false while the search engine is not initialized.
        return searchPublishedProfiles(userId).getEntries().stream()
                .filter(p -> profileGUID.equals(p.getId()))
                .findAny().isPresent();
    }

    private SearchResult<GUID> searchPublishedProfiles(GUID userId) {
        if (searchEngine == null) { // do nothing on initialization
            return new SearchResult<>(new ArrayList<>(), false);
        }

        // Every search includes the all-users group, so profiles shared with everyone match for
        // any caller, including a null user.
        Set<GUID> groupFilterList = new HashSet<>();
        groupFilterList.add(UsersAndGroups.GROUPID_ALLUSERS);
        OrSearchExpression userAccessFilter = new OrSearchExpression();
        // With a user, the group list gains every group the user belongs to, and profiles shared
        // with the user directly also match.
        if (userId != null) {
            UserGroupManager
                    .getInstance()
                    .getGroupsForUser(userId)
                    .forEach(g -> groupFilterList.add(g.getID()));
            userAccessFilter.add(new SearchCondition(shareUsersTag.getTag(), SearchCondition.SearchTermOperator.Equals,
                                                     userId.toString()));
        }
        userAccessFilter.add(new SearchCondition(shareGroupsTag.getTag(), SearchCondition.SearchTermOperator.IN,
                                                 groupFilterList));
        // Owned profiles match too. Example: a user in group G matches profiles shared with G,
        // with all users, with the user, or owned by the user; the conditions are ORed, so any one
        // suffices.
        userAccessFilter.add(new SearchCondition(ownerTag.getTag(), SearchCondition.SearchTermOperator.Equals, userId));
        return searchEngine.search(new SearchCommand(new SearchExpression[] { userAccessFilter }));
    }

    /**
     * Removes the profile if the user is its owner or has the configuration permission. A default profile is hidden
     * for the user instead.
     *
     * @param profileID (required) the id of the profile
     * @param userId (required) the id of the user, the owner of the profile
     * @throws IOException if there is an error writing new user profile data
     */
    @Override
    public boolean remove(GUID profileID, GUID userId) throws IOException {
        // A default profile is not deleted but hidden for the user; the result tells whether it
        // was not hidden before. A null user returns false.
        for (ProfilePersistence p : loadDefaultProfiles()) {
            if (p.getGUID().equals(profileID)) {
                return userId != null && setDefaultProfileHidden(userId, profileID, true);
            }
        }
        // Public profiles are read fresh from storage before one is removed from the file.
        List<ProfilePersistence> allProfiles = loadPublicProfiles(true);
        if (allProfiles != null) {
            for (Iterator<ProfilePersistence> it = allProfiles.iterator(); it.hasNext();) {
                ProfilePersistence p = it.next();
                if (p.getGUID().equals(profileID)) {
                    // Only the owner or a caller with the configuration permission may delete a
                    // public profile; otherwise the scan continues and the user's private list is
                    // tried next.
                    if (!Objects.equals(userId, p.getOwnerID())
                            && !SystemPermissionChecker.checkAccess(Permission.valueOf("configuration"))) {
                        continue;
                    }
                    // Removed from the list, the cache and the stored file, then announced with
                    // owner=true so the search data listeners see the removal.
                    it.remove();
                    profileCache.remove(profileID);
                    savePublicProfiles(allProfiles);
                    notifyChange(p, ProfilePersistenceManager.ChangeType.REMOVED, true);
                    return true;
                }
            }
        }
        // Private profiles of userId are searched last.
        List<ProfilePersistence> allUserProfiles = loadUserProfiles(userId);

        Iterator<ProfilePersistence> it = allUserProfiles.iterator();
        while (it.hasNext()) {
            ProfilePersistence p = it.next();
            if (p.getGUID().equals(profileID)) {
                // Deleting a user's copy of a default also hides that default, so it does not
                // reappear in the user's list.
                GUID sourceDefault = getSourceDefaultProfileId(p);
                if (sourceDefault != null) {
                    setDefaultProfileHidden(userId, sourceDefault, true);
                }
                it.remove();
                profileCache.remove(profileID);
                saveUserProfiles(userId, allUserProfiles);
                // owner=false skips the search data notification; local listeners and the
                // broadcast event still get REMOVED.
                notifyChange(p, ProfilePersistenceManager.ChangeType.REMOVED, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Restores a default profile removed for the user.
     *
     * @param defaultProfileID (required) the id of the default profile
     * @param userId (required) the user, where the default profile is restored
     * @return whether the profile id is registered and will be restored
     */
    @Override
    public boolean restoreDefaultProfile(@Nonnull GUID defaultProfileID, @Nonnull GUID userId) {
        // Only registered, non-blacklisted defaults can be restored. The result is true only when
        // the ID was in the hidden set; an existing user copy is kept and still replaces the
        // default in getAllProfiles.
        if (loadDefaultProfiles().stream().noneMatch(p -> defaultProfileID.equals(p.getGUID()))) {
            return false;
        }
        return setDefaultProfileHidden(userId, defaultProfileID, false);
    }

    /**
     * Returns a list of default profiles that have been removed for the user.
     *
     * @param userId (required) the id of the user
     * @return possible empty list of the restorable default profiles.
     */
    @Override
    public List<ProfilePersistence> getRestorableDefaultProfiles(@Nonnull GUID userId) {
        // Hidden IDs that do not belong to a currently registered, non-blacklisted default are
        // ignored.
        Set<GUID> profileIds = getHiddenDefaultProfileIds(userId);
        List<ProfilePersistence> defaultProfiles = loadDefaultProfiles();
        List<ProfilePersistence> restorableDefaultProfiles = new ArrayList<>();
        for (ProfilePersistence a : defaultProfiles) {
            if (profileIds.contains(a.getGUID())) {
                restorableDefaultProfiles.add(a);
            }
        }
        // Sorted with the same rules as the full profile list.
        restorableDefaultProfiles.sort(new CompareProfileComparator(defaultProfiles));
        return restorableDefaultProfiles;
    }

    /**
     * Removes the user's copy of the default profile and shows the default profile again.
     *
     * @param defaultProfileID (required) the id of the profile
     * @param userId (required) the id of the user
     * @return true, if a user copy of the default profile was removed, false otherwise
     * @throws IOException if there is an error writing new user profile data
     */
    @Override
    public boolean resetDefaultProfile(@Nonnull GUID defaultProfileID, @Nonnull GUID userId) throws IOException {
        // Unknown defaults and defaults without a user copy return false and leave the hidden set
        // unchanged.
        if (loadDefaultProfiles().stream().noneMatch(p -> defaultProfileID.equals(p.getGUID()))) {
            return false;
        }
        List<ProfilePersistence> allUserProfiles = loadUserProfiles(userId);
        ProfilePersistence custom = findBySourceDefaultId(allUserProfiles, defaultProfileID);
        if (custom == null) {
            return false;
        }
        // The copy is dropped from the list, the cache and storage before the default is unhidden,
        // so getAllProfiles lists the default itself afterwards.
        allUserProfiles.remove(custom);
        profileCache.remove(custom.getGUID());
        saveUserProfiles(userId, allUserProfiles);

        setDefaultProfileHidden(userId, defaultProfileID, false);

        // Announced as a removal of the copy, with owner=false.
        notifyChange(custom, ProfilePersistenceManager.ChangeType.REMOVED, false);
        return true;
    }

    /**
     * Copy a default profile into the user's profile list.
     */
    private boolean copyDefaultToUser(@Nonnull ProfilePersistence defaultProfile, @Nonnull DefaultProfile config,
                                      GUID userId) throws IOException {
        // Null or privileged users get false and nothing is stored.
        if (userId != null && userId != BaseUserManager.PRIVILEGED_ACCOUNT_ID) {
            List<ProfilePersistence> userProfiles = loadUserProfiles(userId);
            ProfilePersistence custom = findBySourceDefaultId(userProfiles, defaultProfile.getGUID());
            ChangeType type = ChangeType.CHANGED;
            // The stored configuration is a new DefaultProfile built from config, with name and
            // description taken from the default, so the copy shows the default's name.
            DefaultProfile toStore = new DefaultProfile(config);
            copyNameAndDescription(defaultProfile, toStore);
            // The first customization creates a copy with a new GUID linked through
            // sourceDefaultProfileId, reported as ADDED; later ones replace the copy's
            // configuration, reported as CHANGED.
            if (custom == null) {
                custom = new ProfilePersistence(GUID.generateNew(), userId, toStore);
                custom.setMetaProperty("sourceDefaultProfileId", defaultProfile.getGUID().toString());
                userProfiles.add(custom);
                type = ChangeType.ADDED;
            } else {
                custom.setProfile(toStore);
            }
            // lastmodified holds the current time in milliseconds as a string.
            custom.setMetaProperty("lastmodified", String.valueOf(System.currentTimeMillis()));
            saveUserProfiles(userId, userProfiles);

            // The default is unhidden; getAllProfiles still leaves it out because the copy's link
            // adds it to the hidden set there.
            setDefaultProfileHidden(userId, defaultProfile.getGUID(), false);

            notifyChange(custom, type, false);
            return true;
        }
        return false;
    }

    /**
     * Saves the given profile for the user or in public profiles, depending where the profile has factually been
     * stored.
     *
     * @param profile (required) the profile, that shall be saved
     * @param userId (optional) the user id
     * @return true, if the profile was successfully saved
     * @throws IOException if there is an error writing public or user profile data
     */
    @Override
    public boolean save(ProfilePersistence profile, GUID userId) throws IOException {
        // A null profile returns false; DEFAULT scope is diverted into a user copy instead of
        // being written.
        if (profile == null) {
            return false;
        }
        if (profile.getScope() == ProfilePersistence.SCOPE.DEFAULT) {
            // The scope is read-only. Should not be altered anyway
            return copyDefaultToUser(profile, profile.getProfile(), userId);
        }
        // A linked user copy gets the default's current name and description before it is stored.
        syncSourceDefault(profile);
        // For a user profile this put lets a cached load of the user's list pick up this object;
        // for a public profile the forced reload below evicts it again and caches the stored
        // version.
        profileCache.put(profile.getGUID(), profile);
        // Public profiles are checked first, using what storage currently holds.
        List<ProfilePersistence> allProfiles = loadPublicProfiles(true);
        if (allProfiles == null) {
            return false;
        }
        for (Iterator<ProfilePersistence> it  = allProfiles.iterator(); it.hasNext();) {
            ProfilePersistence p = it.next();
            if (p.getGUID().equals(profile.getGUID())) {
                it.remove();
                // The new object replaces the old one and is appended, so its position in the
                // stored list moves to the end.
                allProfiles.add(profile);
                savePublicProfiles(allProfiles);
                // The old object is passed to listeners; owner is true unless the profile has USER
                // scope.
                notifyChange(p, ProfilePersistenceManager.ChangeType.CHANGED,
                             profile.getScope() != ProfilePersistence.SCOPE.USER);
                return true;
            }
        }
        // Then the user's private list is searched; if neither list holds the GUID nothing is
        // written and false is returned.
        List<ProfilePersistence> allUserProfiles = loadUserProfiles(userId);
        if (allUserProfiles == null) {
            return false;
        }
        for (Iterator<ProfilePersistence> it  = allUserProfiles.iterator(); it.hasNext();) {
            ProfilePersistence p = it.next();
            if (p.getGUID().equals(profile.getGUID())) {
                it.remove();
                allUserProfiles.add(profile);
                saveUserProfiles(userId, allUserProfiles);
                GUID sourceDefault = getSourceDefaultProfileId(profile);
                if (sourceDefault != null) {
                    // Saving a linked copy unhides its default again.
                    setDefaultProfileHidden(userId, sourceDefault, false);
                }
                notifyChange(p, ProfilePersistenceManager.ChangeType.CHANGED,
                             profile.getScope() != ProfilePersistence.SCOPE.USER);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean publish(GUID profileGUID, GUID userId, Set<ComparePersistence.UserOrGroup> publishFor)
            throws IOException {
        // An empty or null target set unpublishes: the public profile moves back into its owner's
        // private list.
        if (publishFor == null || publishFor.isEmpty()) {
            List<ProfilePersistence> allProfiles = loadPublicProfiles(false);
            if (allProfiles == null) {
                return false;
            }
            // The current account has to own the profile or be an administrator; when no current
            // account is set, the check is skipped.
            GUID current = UserManager.getInstance().getCurrentUserAccountID();
            for (Iterator<ProfilePersistence> it = allProfiles.iterator(); it.hasNext();) {
                ProfilePersistence p = it.next();
                GUID owner = p.getOwnerID();
                if (p.getGUID().equals(profileGUID)) {
                    if (current != null && !current.equals(owner) && !SystemPermissionChecker.isAdministrator()) {
                        throw new AccessDeniedException(
                                "Current user is neither owner of the profile nor administrator");
                    }
                    // The owner comes from the public profile itself, not from userId, so an
                    // administrator unpublishing returns the profile to its owner.
                    List<ProfilePersistence> allUserProfiles = loadUserProfiles(owner);
                    p.setScope(ProfilePersistence.SCOPE.USER);
                    // The search data is told of the old and new share targets before publishing
                    // is cleared, since the old set is read from the profile.
                    searchData.notifyPublishingChanged(profileGUID, p.getPublishing(), publishFor);
                    p.setPublishing(null);
                    allUserProfiles.add(p);
                    // The owner's list is saved before the profile is removed from the public
                    // file.
                    saveUserProfiles(owner, allUserProfiles);
                    it.remove();
                    savePublicProfiles(allProfiles);
                    notifyChange(p, ProfilePersistenceManager.ChangeType.UNPUBLISHED, true);
                    return true;
                }
            }
        } else {
            // A non-empty target set publishes: a private profile of userId is moved into the
            // public file with the given share targets.
            List<ProfilePersistence> allUserProfiles = loadUserProfiles(userId);
            if (allUserProfiles != null) {
                for (Iterator<ProfilePersistence> it = allUserProfiles.iterator(); it.hasNext();) {
                    ProfilePersistence p = it.next();
                    if (p.getGUID().equals(profileGUID)) {
                        it.remove();
                        saveUserProfiles(userId, allUserProfiles);
                        // The public list is read fresh after the user list has been saved without
                        // the profile.
                        List<ProfilePersistence> allProfiles = loadPublicProfiles(true);
                        searchData.notifyPublishingChanged(profileGUID, p.getPublishing(), publishFor);
                        // Clearing the link detaches a published copy from its default, so the
                        // default shows up again for the former owner.
                        p.setMetaProperty("sourceDefaultProfileId", null);
                        p.setScope(ProfilePersistence.SCOPE.PUBLIC);
                        p.setPublishing(publishFor);
                        allProfiles.add(p);
                        savePublicProfiles(allProfiles);
                        notifyChange(p, ProfilePersistenceManager.ChangeType.PUBLISHED, true);
                        return true;
                    }
                }
            }
            // A profile that is already public only changes its share targets, under the same
            // owner-or-administrator rule as unpublishing.
            List<ProfilePersistence> allPublicProfiles = loadPublicProfiles(false);
            if (allPublicProfiles != null) {
                for (ProfilePersistence profile : allPublicProfiles) {
                    if (profile.getGUID().equals(profileGUID)) {
                        GUID current = UserManager.getInstance().getCurrentUserAccountID();
                        if (current != null && !current.equals(profile.getOwnerID())
                                && !SystemPermissionChecker.isAdministrator()) {
                            throw new AccessDeniedException(
                                    "Current user is neither owner of the profile nor administrator");
                        }
                        searchData.notifyPublishingChanged(profileGUID, profile.getPublishing(), publishFor);
                        profile.setScope(ProfilePersistence.SCOPE.PUBLIC);
                        profile.setPublishing(publishFor);
                        savePublicProfiles(allPublicProfiles);
                        // UNPUBLISHED followed by PUBLISHED makes receivers drop their cached
                        // public list and then reload it.
                        notifyChange(profile, ProfilePersistenceManager.ChangeType.UNPUBLISHED, true);
                        notifyChange(profile, ProfilePersistenceManager.ChangeType.PUBLISHED, true);
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Use a Compare Report profil or a default profil to duplicate it as a new profil for this user.
     *
     * @param source can be an ID of a profil, or "compare_" followed by a report ID that has a profil stored
     * @param userId the owner of the new profil or null for no owner
     * @param newName new name of the profil
     * @return ID as string of the created profil
     * @throws IOException
     */
    @Override
    public String duplicate(String source, GUID userId, String newName) throws IOException {
        DefaultProfile sourceProfile = null;
        // A "compare_" prefix marks a report ID whose stored comparison profile is the source;
        // otherwise source is a profile GUID resolved with the user's access rules. An ID that
        // GUID.valueOf cannot parse is not caught here.
        if (source.startsWith("compare_")) {
            source = source.substring("compare_".length());
            PersistenceFactory factory = PluginManager.getSingleInstance(PersistenceFactory.class);
            ComparePersistence p = factory.getPersistence(GUID.valueOf(source));
            if (p != null) {
                sourceProfile = p.getProfile();
            }
        } else {
            ProfilePersistence p = getProfile(userId, GUID.valueOf(source));
            if (p != null) {
                sourceProfile = p.getProfile();
            }
        }
        // The new name is checked even if no source was found, so a taken or empty name throws
        // before null could be returned.
        validateProfileName(userId, newName);
        if (sourceProfile != null) {
            // The duplicate gets a fresh GUID, the new name, an empty description and no
            // sourceDefaultProfileId, so a duplicated default becomes an independent private
            // profile.
            GUID destProfileGUID = GUID.generateNew();
            DefaultProfile destProfile = new DefaultProfile(sourceProfile);
            destProfile.putValue("PROFIL_NAME", newName);
            destProfile.putValue("PROFIL_DESCRIPTION", "");
            ProfilePersistence destPersistence = new ProfilePersistence(destProfileGUID, userId, destProfile);
            destPersistence.setMetaProperty("lastmodified", String.valueOf(System.currentTimeMillis()));
            List<ProfilePersistence> allUserProfiles = loadUserProfiles(userId);
            allUserProfiles.add(destPersistence);
            saveUserProfiles(userId, allUserProfiles);
            notifyChange(destPersistence, ProfilePersistenceManager.ChangeType.ADDED, true);
            return destProfileGUID.toString();
        }
        return null;
    }

    /**
     * The cache is updated before the file is written, so an IOException from the write leaves the
     * cache ahead of storage.
     */
    private void savePublicProfiles(List<ProfilePersistence> allProfiles) throws IOException {
        updateProfileCache(allUsersGroupId, allProfiles);
        // The whole list is written as one JSON array, replacing the previous contents.
        Persistence.getInstance().resolve(PUBLIC_PROFILES_PATH).setString(new Json().toJson(allProfiles));
    }

    private void saveUserProfiles(GUID userId, List<ProfilePersistence> allUserProfiles) throws IOException {
        updateProfileCache(userId, allUserProfiles);
        // The JSON is buffered in memory first because storeBinaryData takes the content length
        // along with the stream.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new Json().toJson(allUserProfiles, baos);
        byte[] content = baos.toByteArray();
        ByteArrayInputStream userProfileStream = new ByteArrayInputStream(content);
        UserManager.getInstance().storeBinaryData(userId, PROFILES_KEY, userProfileStream, content.length);
    }

    private void updateProfileCache(GUID userID, List<ProfilePersistence> profiles) {
        // Old IDs are evicted first so profiles no longer in the list also leave profileCache;
        // then the new ID set is recorded.
        removeUserProfileCache(userID);
        Set<GUID> ids = new HashSet<>();
        profiles.forEach(profile -> {
            ids.add(profile.getGUID());
            profileCache.put(profile.getGUID(), profile);
        });
        userProfileIds.put(userID, ids);
    }

    @Override
    public boolean update(GUID profileGUID, DefaultProfile result, GUID userId) throws IOException {
        // getProfile applies the caller's access rules; an unknown or unreadable profile returns
        // false.
        ProfilePersistence existingProfile = getProfile(userId, profileGUID);
        if (existingProfile == null) {
            return false;
        }
        // The caller's result object is changed: its PROFIL_NAME is overwritten with the existing
        // name, unless that name is null or empty.
        String name = existingProfile.getProfile().getString("PROFIL_NAME"); // keep the existing name
        if (name != null && !name.isEmpty()) {
            result.putValue("PROFIL_NAME", name);
        }

        // Defaults are not changed in place; the change creates or updates the user's copy.
        if (existingProfile.getScope() == ProfilePersistence.SCOPE.DEFAULT) {
            // The scope is read-only. Should not be altered anyway
            return copyDefaultToUser(existingProfile, result, userId);
        }

        existingProfile.setProfile(result);
        return save(existingProfile, userId);
    }

    @Override
    public boolean rename(GUID profileGUID, GUID userId, String newName) throws IOException {
        // The profile is looked up by its GUID string among the user's visible profiles. Defaults
        // and copies linked to a default cannot be renamed, because their name is taken from the
        // default.
        ProfilePersistence profile = getUserProfile(userId, profileGUID.toString());
        if (profile == null || profile.getScope() == ProfilePersistence.SCOPE.DEFAULT
                || getSourceDefaultProfileId(profile) != null) {
            return false;
        }
        // The name is set on the existing object before save writes it.
        profile.getProfile().putValue("PROFIL_NAME", newName);
        return save(profile, userId);
    }

    /**
     * Copies name and description of the source default profile into a user profile derived from it.
     */
    private void syncSourceDefault(@Nonnull ProfilePersistence profile) {
        // Only USER-scope profiles with a link are touched; if the linked default is no longer
        // registered, the stored name and description stay.
        GUID sourceDefaultProfileId = getSourceDefaultProfileId(profile);
        if (sourceDefaultProfileId == null || profile.getScope() != ProfilePersistence.SCOPE.USER) {
            return;
        }
        for (ProfilePersistence defaultProfile : loadDefaultProfiles()) {
            if (sourceDefaultProfileId.equals(defaultProfile.getGUID())) {
                copyNameAndDescription(defaultProfile, profile.getProfile());
                return;
            }
        }
    }

    /**
     * Copies name and description of the given profile into the target configuration.
     */
    private void copyNameAndDescription(@Nonnull ProfilePersistence source, @Nonnull DefaultProfile target) {
        // Only these two values are copied; all other settings of target are kept.
        DefaultProfile sourceProfile = source.getProfile();
        target.putValue("PROFIL_NAME", sourceProfile.getString("PROFIL_NAME"));
        target.putValue("PROFIL_DESCRIPTION", sourceProfile.getString("PROFIL_DESCRIPTION"));
    }

    @Override
    public void addChangeListener(ProfilePersistenceManager.ProfilePersistenceChangeListener listener) {
        // Duplicates are allowed, so a listener added twice is called twice.
        changeListeners.add(listener);
    }

    @Override
    public void removeChangeListener(ProfilePersistenceManager.ProfilePersistenceChangeListener listener) {
        // Removes only the first occurrence of the listener.
        changeListeners.remove(listener);
    }

    /**
     * A null profile gives an empty set.
     */
    private GuidSet getPublishingSet(ProfilePersistence profile, boolean groups) {
        if (profile == null) {
            return new GuidSet();
        }
        return getPublishingSetFor(groups, profile.getPublishing());
    }

    /**
     * Picks group or user IDs from the share targets. Example: {group ALLUSERS, user U} gives
     * {ALLUSERS} with groups=true and {U} with groups=false; null or empty input gives an empty
     * set.
     */
    private GuidSet getPublishingSetFor(boolean groups, Set<ComparePersistence.UserOrGroup> publishFor) {
        GuidSet groupList = new GuidSet();
        if (publishFor == null || publishFor.isEmpty()) {
            return groupList;
        }
        publishFor.stream().filter(
                p -> p.getType() == (groups ? com.inet.usersandgroups.api.ui.Type.group : com.inet.usersandgroups.api.ui.Type.user)).forEach(
                        g -> groupList.add(g.getId()));
        return groupList;
    }

    /**
     * Orders profiles in three ranks: 0 for defaults, user copies of defaults and profiles shared
     * with all users, 1 for other public profiles, 2 for private ones. Rank-0 entries are compared
     * through their source default, so a copy sorts where its default would.
     */
    @InternalApi
    private static class CompareProfileComparator implements Comparator<ProfilePersistence> {

        /**
         * Lets a user copy be compared by the settings of the default it came from.
         */
        private final Map<GUID, ProfilePersistence> defaultProfilesById;

        /**
         * Creates a comparator that resolves source default profiles from the given list.
         */
        private CompareProfileComparator(List<ProfilePersistence> defaultProfiles) {
            defaultProfilesById = new HashMap<>();
            for (ProfilePersistence profile : defaultProfiles) {
                defaultProfilesById.put(profile.getGUID(), profile);
            }
        }

        /**
         * Merges the default, public and user profiles into a new sorted list.
         */
        private static List<ProfilePersistence> mergeProfileLists(List<ProfilePersistence> defaultProfiles,
                                                                   List<ProfilePersistence> publicProfiles,
                                                                   List<ProfilePersistence> userProfiles,
                                                                   List<ProfilePersistence> allProfilesInList) {
            List<ProfilePersistence> result = new ArrayList<>();
            result.addAll(defaultProfiles);
            result.addAll(publicProfiles);
            result.addAll(userProfiles);
            // The comparator gets the unfiltered defaults, so copies of hidden defaults can still
            // be resolved.
            result.sort(new CompareProfileComparator(allProfilesInList));
            return result;
        }

        @Override
        public int compare(ProfilePersistence c1, ProfilePersistence c2) {
            int scope1 = getScopeRank(c1);
            int scope2 = getScopeRank(c2);
            // Ranks are 0 to 2, so the difference cannot overflow.
            if (scope1 != scope2) {
                return scope1 - scope2;
            }
            ProfilePersistence p1 = getSourceDefaultProfile(c1);
            ProfilePersistence p2 = getSourceDefaultProfile(c2);
            if (scope1 == 0) {
                // CONTINUOUS_COMPARE values are compared as plain strings; for example "false"
                // sorts before "true".
                int res = p1.getProfile().getString(PDFCProperty.CONTINUOUS_COMPARE)
                        .compareTo(p2.getProfile().getString(PDFCProperty.CONTINUOUS_COMPARE));
                if (res != 0) {
                    // sort default profiles, especially PreInstalledProfiles in the right order
                    return res;
                }
                String value1 = p1.getProfile().getString(PDFCProperty.COMPARE_TYPES);
                String value2 = p2.getProfile().getString(PDFCProperty.COMPARE_TYPES);
                // Entries are counted by splitting on comma or semicolon: "a,b;c" counts 3. An
                // empty string still counts 1, the same as one entry.
                int types1 = value1 == null ? 0 : value1.split("[,;]").length;
                int types2 = value2 == null ? 0 : value2.split("[,;]").length;
                if (types1 != types2) {
                    // sort by count of selected compare types then
                    return types1 - types2;
                }
                value1 = p1.getProfile().getString(PDFCProperty.FILTERS);
                value2 = p2.getProfile().getString(PDFCProperty.FILTERS);
                int filters1 = value1 == null ? 0 : value1.split("[,;]").length;
                int filters2 = value2 == null ? 0 : value2.split("[,;]").length;
                if (filters1 != filters2) {
                    // sort by count of selected filter condition then
                    return filters1 - filters2;
                }
                // Pattern lines are split on CRLF and counted only when a line ends with "active".
                value1 = p1.getProfile().getString(PDFCProperty.FILTER_PATTERNS);
                value2 = p2.getProfile().getString(PDFCProperty.FILTER_PATTERNS);
                int patterns1 = value1 == null ? 0
                                               : (int)Arrays.asList(value1.split("\r\n")).stream()
                                                       .filter(pattern -> pattern.endsWith("active")).count();
                int patterns2 = value2 == null ? 0
                                               : (int)Arrays.asList(value2.split("\r\n")).stream()
                                                       .filter(pattern -> pattern.endsWith("active")).count();
                if (patterns1 != patterns2) {
                    // sort by count of selected filter pattern then
                    return patterns1 - patterns2;
                }
                // Last numeric tie-breaker: the number of stored properties.
                types1 = p1.getProfile().getProperties().size();
                types2 = p2.getProfile().getProperties().size();
                if (types1 != types2) {
                    return types1 - types2;
                }
            }
            // Then names ignoring case; for rank 0 these are the names of the source defaults.
            int res = p1.getName().compareToIgnoreCase(p2.getName());
            if (res != 0) {
                return res;
            }
            // Final tie-breaker by GUID: rank 0 uses the source defaults' GUIDs, so two copies of
            // the same default compare equal; other ranks use the profiles' own GUIDs.
            return scope1 == 0 ? p1.getGUID().compareTo(p2.getGUID()) : c1.getGUID().compareTo(c2.getGUID());
        }

        /**
         * A USER profile ranks 0 as soon as it has any sourceDefaultProfileId metadata, even one
         * that does not parse.
         */
        private int getScopeRank(ProfilePersistence profile) {
            if (profile.getScope() == ProfilePersistence.SCOPE.DEFAULT || isAllUsersPublished(profile)
                    || profile.getScope() == ProfilePersistence.SCOPE.USER
                            && profile.getMetaValue("sourceDefaultProfileId") != null) {
                return 0;
            }
            return profile.getScope() == ProfilePersistence.SCOPE.PUBLIC ? 1 : 2;
        }

        /**
         * Returns the source default profile of the given profile, or the profile itself if there is none.
         */
        private ProfilePersistence getSourceDefaultProfile(ProfilePersistence profile) {
            // Public profiles are not resolved to a default; a missing, unknown or unparsable ID
            // yields the profile itself.
            String sourceDefaultId = profile.getScope() == ProfilePersistence.SCOPE.PUBLIC ? null : profile.getMetaValue("sourceDefaultProfileId");
            if (sourceDefaultId != null) {
                try {
                    ProfilePersistence defaultProfile = defaultProfilesById.get(GUID.valueOf(sourceDefaultId));
                    if (defaultProfile != null) {
                        return defaultProfile;
                    }
                } catch (IllegalArgumentException e) {
                    PDFCCore.LOGGER_CORE.warn(e);
                }
            }
            return profile;
        }

        /**
         * DEFAULT scope counts as shared with all users; a PUBLIC profile counts only if its share
         * targets include the all-users group. loadPublicProfiles fills empty targets with that
         * group.
         */
        private boolean isAllUsersPublished(ProfilePersistence profile) {
            if (profile.getScope() == ProfilePersistence.SCOPE.USER) {
                return false;
            }
            if (profile.getScope() == ProfilePersistence.SCOPE.DEFAULT) {
                return true;
            }
            for (ComparePersistence.UserOrGroup userOrGroup : profile.getPublishing()) {
                if (userOrGroup.getType() == com.inet.usersandgroups.api.ui.Type.group
                        && UsersAndGroups.GROUPID_ALLUSERS.equals(userOrGroup.getId())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Broadcast payload sent by notifyChange and read by ProfileEventListener; it carries IDs and
     * the change type, not the profile data.
     */
    @JsonData
    private static class ProfileChangeEvent {
        @Nonnull
        private GUID userID;

        @Nonnull
        private GUID profileID;

        @Nonnull
        private ChangeType type;

        /**
         * Used for deserialization.
         */
        public ProfileChangeEvent() {
        }

        public ProfileChangeEvent(@Nonnull GUID userID, @Nonnull GUID profileID, @Nonnull ChangeType type) {
            this.userID = userID;
            this.profileID = profileID;
            this.type = type;
        }
    }

    /**
     * Feeds the search engine with public profiles: the iterator lists their GUIDs and
     * getCacheEntry builds each entry's fields.
     */
    private class ProfileSearchCache extends AbstractSearchDataCache<GUID> {

        @Override
        public Map<String, Object> getCacheEntry(GUID key) {
            // null for unknown IDs and for USER-scope profiles, which getCachedProfile does not
            // return.
            ProfilePersistence profile = getCachedProfile(key);
            if (profile == null) {
                return null;
            }
            return buildSearchFields(profile);
        }

        /**
         * Four fields keyed by the tag names: name, owner ID, and the shared group and user ID
         * sets.
         */
        private Map<String, Object> buildSearchFields(ProfilePersistence profile) {
            Map<String, Object> fields = new HashMap<>();
            fields.put(titleTag.getTag(), profile.getName());
            fields.put(ownerTag.getTag(), profile.getOwnerID());
            fields.put(shareGroupsTag.getTag(), getPublishingSet(profile, true));
            fields.put(shareUsersTag.getTag(), getPublishingSet(profile, false));
            return fields;
        }

        @Override
        public Iterator<GUID> iterator() {
            try {
                // A failure while loading is logged and an empty iterator returned, so the index
                // ends up without entries.
                List<ProfilePersistence> publicProfiles = loadPublicProfiles(false);
                return publicProfiles.stream().map(p -> p.getGUID()).iterator();
            } catch (IOException e) {
                PDFCCore.LOGGER_CORE.error(e);
                return new ArrayList<GUID>(0).iterator();
            }

        }

        /**
         * Sends the profile's fields to every registered listener as an added entry.
         */
        public void notifyEntryAdded(ProfilePersistence profile) {
            Map<String, Object> fields = buildSearchFields(profile);
            SearchDataCacheChangeListener[] sl = getListeners();
            for (SearchDataCacheChangeListener l : sl) {
                l.entryAdded(profile.getGUID(), fields);
            }
        }

        /**
         * Same for a removal; the listener added in initIndex also evicts the profile from
         * profileCache.
         */
        public void notifyEntryRemoved(ProfilePersistence profile) {
            Map<String, Object> fields = buildSearchFields(profile);
            SearchDataCacheChangeListener[] sl = getListeners();
            for (SearchDataCacheChangeListener l : sl) {
                l.entryRemoved(profile.getGUID(), fields);
            }
        }

        public void notifyPublishingChanged(GUID guid, Set<ComparePersistence.UserOrGroup> oldPublishFor, Set<ComparePersistence.UserOrGroup> newPublishFor) {
            // only notify if really something changes
            Map<String, Object> oldFields = new HashMap<>();
            Map<String, Object> newFields = new HashMap<>();

            // Example: old targets {group ALLUSERS}, new {group ALLUSERS, user U}. The user sets
            // differ, {} against {U}, and go into both maps; the group sets are equal and are left
            // out.
            GuidSet oldUsers = getPublishingSetFor(false, oldPublishFor);
            GuidSet newUsers = getPublishingSetFor(false, newPublishFor);
            if (!oldUsers.equals(newUsers)) {
                oldFields.put(shareUsersTag.getTag(), oldUsers);
                newFields.put(shareUsersTag.getTag(), newUsers);
            }

            GuidSet oldGroups = getPublishingSetFor(true, oldPublishFor);
            GuidSet newGroups = getPublishingSetFor(true, newPublishFor);
            if (!oldGroups.equals(newGroups)) {
                oldFields.put(shareGroupsTag.getTag(), oldGroups);
                newFields.put(shareGroupsTag.getTag(), newGroups);
            }

            // Both maps get their keys together; when nothing differs no listener is called.
            if (!oldFields.isEmpty() || !newFields.isEmpty()) {
                SearchDataCacheChangeListener[] sl = getListeners();
                for (SearchDataCacheChangeListener l : sl) {
                    l.entryChanged(guid, oldFields, newFields);
                }
            }
        }
    }

    /**
     * Named HashSet subclass used for share sets; equals is ordinary set equality, which
     * notifyPublishingChanged relies on.
     */
    private static class GuidSet extends HashSet<GUID> {
    }

    /**
     * Brings the local caches up to date from broadcast change events and forwards the events to
     * local listeners.
     */
    private class ProfileEventListener implements PersistenceListener<ProfileChangeEvent> {

        @Override
        public void eventReceived(ProfileChangeEvent change) {
            GUID userId = change.userID;
            GUID profileId = change.profileID;
            // Both lookups use only what is already cached; for ADDED, REMOVED or CHANGED, data
            // never loaded here is not fetched.
            Set<GUID> userProfiles = userProfileIds.get(userId);
            ProfilePersistence profile = profileCache.get(profileId);
            boolean forAllUsers = false;
            switch (change.type) {
                case ADDED:
                    if (userProfiles == null) { // don't trigger profile if not initiated yet
                        return;
                    }
                    // Reloads the owner's list from storage so the new profile is cached.
                    profile = reloadProfile(userId, profileId, true);
                    break;
                case REMOVED:
                case CHANGED:
                    if (profile == null) { // don't trigger profile if not initiated yet
                        return;
                    }
                    // A private profile is refreshed by reloading its owner's list; after a
                    // REMOVED that reload yields null, so no listener is called.
                    if (profile.getScope() == ProfilePersistence.SCOPE.USER) {
                        profile = reloadProfile(userId, profileId, true);
                    } else {
                        // A public or default profile is instead dropped from the cache together
                        // with the public ID set, so the next access rereads the public file.
                        profileCache.remove(profileId);
                        removeUserProfileCache(allUsersGroupId);
                        forAllUsers = true;
                    }
                    break;
                case PUBLISHED:
                    // Only the owner's ID set is dropped here; the public list is reloaded at once
                    // because the profile moved into it.
                    userProfileIds.remove(userId); // reload user data
                    try {
                        loadPublicProfiles(true);
                    } catch (IOException e) {
                        PDFCCore.LOGGER_CORE.error(e);
                    }
                    profile = profileCache.get(profileId);
                    forAllUsers = true;
                    break;
                case UNPUBLISHED:
                    removeUserProfileCache(allUsersGroupId);
                    // The owner's list is reloaded only if it was cached before; the profile may
                    // then be null and listeners are skipped.
                    if (userProfileIds.containsKey(userId)) {
                        profile = reloadProfile(userId, profileId, true);
                    }
                    forAllUsers = true;
                    break;
            }
            // forAllUsers is passed to listeners as the owner flag: true for changes to the public
            // list.
            if (profile != null) {
                for (ProfilePersistenceManager.ProfilePersistenceChangeListener listener : changeListeners) {
                    listener.profileChanged(profile, change.type, forAllUsers);
                }
            }
        }

    }

    /**
     * Removes a specific cache entry, if refreshCache is set to true and then returns the reloaded profile.
     */
    private ProfilePersistence reloadProfile(@Nonnull GUID userId, @Nonnull GUID profileId, boolean refreshCache) {
        // With refreshCache the owner's IDs and cached profiles are dropped first, so
        // loadUserProfiles reads storage; the result is null if the profile is no longer stored
        // there.
        if (refreshCache) {
            removeUserProfileCache(userId);
        }
        loadUserProfiles(userId);
        return profileCache.get(profileId);
    }
}
