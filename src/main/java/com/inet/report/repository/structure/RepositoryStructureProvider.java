/*
 * Builds the configuration screen for report repositories: a repository category under the
 * components group, its icon, two property groups, the editable repository list, user-directory
 * switches, and the validation, action and save hooks behind them. The repository list is stored
 * as one string in which '|' separates entries and ';' separates each entry's fields.
 * serializeEntries writes that form and parseEntry reads it back, probing each entry's status on
 * the way. addPropertiesTo shows the list with three row actions (file, database, persistence);
 * validate and action check those sub-forms; save turns the JSON the screen sends back into the
 * pipe string.
 */
package com.inet.report.repository.structure;

import com.inet.authentication.base.LoginManager;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.json.Json;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.report.config.util.RepoDatabaseValidator;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.db.DbRepository;
import com.inet.report.repository.filesystem.FileRepository;
import com.inet.report.repository.setup.RepositoryMigrator;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Plugs the repository screen into the configuration structure through the
 * AbstractStructureProvider callbacks; every callback branches on a string key and ignores keys it
 * does not know.
 */
public class RepositoryStructureProvider extends AbstractStructureProvider {
    /**
     * Adds no groups; addCategoriesTo attaches the repository category to the existing
     * "categorygroup.components" key instead.
     */
    @Override
    public void addGroupsTo(@Nonnull Set<ConfigGroup> configGroupSet, boolean isAdmin,
                            @Nonnull ConfigStructureSettings settings) {
    }

    /**
     * Adds the repository category, with order 300, only for the components group and only when
     * settings.isPlus() is true; for any other group key the set is left untouched.
     */
    @Override
    public void addCategoriesTo(@Nonnull Set<ConfigCategory> configCategorySet, @Nonnull String groupKey,
                                boolean isAdmin, @Nonnull ConfigStructureSettings settings) {
        switch (groupKey) {
            case "categorygroup.components" -> {
                if (settings.isPlus()) {
                    configCategorySet.add(new ConfigCategory(300, "category.repository",
                            translate(settings, "category.repository"), "components-repository"));
                }
            }
        }
    }

    /**
     * Loads the icon from a resource beside this class. Any other key gives null, and so does a
     * missing resource, since getResource returns null when nothing is found.
     */
    @Override
    public URL getCategoryIcon(@Nonnull String categoryKey) {
        switch (categoryKey) {
            case "category.repository":
                return this.getClass().getResource("repository_48.png");
        }
        return null;
    }

    /**
     * The order numbers 100 and 200 put the repository list before the user-directory switches.
     */
    @Override
    public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> configPropertyGroupSet,
                                    @Nonnull String categoryKey, boolean isAdmin, @Nonnull ConfigStructureSettings settings) {
        switch (categoryKey) {
            case "category.repository" -> {
                configPropertyGroupSet.add(new ConfigPropertyGroup(100, "group.repository", translate(settings, "group.repository")));
                configPropertyGroupSet.add(new ConfigPropertyGroup(200, "group.userdirectories", translate(settings, "group.userdirectories")));
            }
        }
    }

    /**
     * Fills one property group. "group.repository" gets a single item-list property holding the
     * parsed repository rows and their row actions. "group.userdirectories" gets the
     * user-directory flags. Other keys add nothing.
     */
    @SuppressWarnings("resource")
    @Override
    public void addPropertiesTo(@Nonnull Set<ConfigProperty> configPropertySet, @Nonnull String propertyGroupKey,
                                boolean isAdmin, @Nonnull ConfigStructureSettings settings) {
        switch (propertyGroupKey) {
            case "group.repository": {
                // Parsed rows; malformed tokens are dropped by the null check below.
                List<RepositoryEntry> entries = new ArrayList<>();
                RepositoryEntry lastPersistenceEntry = null;
                // A pending, unsaved edit takes priority over the stored value. It is serialized
                // to the same pipe string, so a single parser handles both sources.
                RepositoryEntry[] changedValue = settings.getChangedValue(ConfigKey.CCREPOSITORY_PATHLIST, RepositoryEntry[].class);
                String value = null;
                if (changedValue != null) {
                    value = serializeEntries(changedValue);
                } else {
                    value = settings.getValue(ConfigKey.CCREPOSITORY_PATHLIST);
                }
                // StringTokenizer skips empty tokens, so "a||b" yields two entries and an empty
                // string yields none.
                StringTokenizer paths = new StringTokenizer(value, "|");
                while (paths.hasMoreTokens()) {
                    RepositoryEntry e = parseEntry(paths.nextToken(), settings);
                    if (e != null) {
                        entries.add(e);
                    }
                }

                // One action for each kind of row; each is wrapped in a ConfigRowAction further
                // down.
                ConfigAction actRepo = new ConfigAction("action.createFileRepo", translate(settings, "action.createFileRepo"));
                ConfigAction actDbRepo = new ConfigAction("action.createDbRepo", translate(settings, "action.createDbRepo"));
                ConfigAction actPersistenceRepo =
                        new ConfigAction("action.createPersistenceRepo", translate(settings, "action.createPersistenceRepo"));

                // Each condition matches rows by their "type" field and is paired with the file or
                // database row action, so a Filesystem row belongs to the file form and a Database
                // row to the database form.
                ConfigCondition condRepo =
                        new ConfigCondition(ConfigCondition.Operation.Equals, new Object[] { "type", RepositoryEntry.RepositoryType.Filesystem.name(),
                        });
                ConfigCondition condDbRepo =
                        new ConfigCondition(ConfigCondition.Operation.Equals, new Object[] { "type", RepositoryEntry.RepositoryType.Database.name(),
                        });

                // Sub-form for a new file repository: a directory field plus two preset helper
                // fields.
                ConfigCategory categoryRepo =
                        new ConfigCategory(100, "action.createFileRepo", translate(settings, "action.createFileRepo.categorylabel"), "components-repository");
                ArrayList<ConfigPropertyGroup> repoGroups = new ArrayList<>();
                repoGroups.add(new ConfigPropertyGroup(100, "action.createFileRepo"));
                Collections.sort(repoGroups);
                List<ConfigProperty> repoProperties = new ArrayList<>();
                repoProperties.add(new ConfigProperty(100, "fsURL", "Directory", translate(settings, "fsURL"), "", null, null));
                // The preset type makes rows created here match condRepo and serialize as file
                // entries.
                repoProperties.add(new ConfigProperty(101, "type", "SimpleText", "", RepositoryEntry.RepositoryType.Filesystem, null, null));
                // New repositories start inactive; the user must activate one explicitly.
                repoProperties.add(new ConfigProperty(102, "active", "Boolean", "", Boolean.FALSE, null, null));

                HashMap<String, List<ConfigProperty>> addRepoConfig = new HashMap<>();
                addRepoConfig.put("action.createFileRepo", repoProperties);
                ArrayList<ConfigConditionAction> conditionsRepo = new ArrayList<>();
                ConditionGenerator cg = new ConditionGenerator();
                // type and active are made visible only while type is empty. Both are preset to
                // non-empty values, so they stay hidden helpers.
                conditionsRepo.add(cg.visibleActionFor(
                        new ConfigCondition(ConfigCondition.Operation.Equals, new Object[] { "type", "" }), "type"));
                conditionsRepo.add(cg.visibleActionFor(
                        new ConfigCondition(ConfigCondition.Operation.Equals, new Object[] { "type", "" }), "active"));

                ConfigCategory categoryDbRepo =
                        new ConfigCategory(100, "action.createDbRepo", translate(settings, "action.createDbRepo.categorylabel"), "components-repository");
                ArrayList<ConfigPropertyGroup> dbRepoGroups = new ArrayList<>();
                // This group carries the validate button, which is handled by
                // action("action.validateDbRepo").
                dbRepoGroups.add(new ConfigPropertyGroup(100, "action.createDbRepo", null,
                        new ConfigAction("action.validateDbRepo", translate(settings, "action.validateDbRepo"))));
                List<ConfigProperty> dbRepoProperties = new ArrayList<>();
                // Template choices; the keys are matched by the conditions below, and the second
                // value is only the display text.
                List<LocalizedKey> templateValues = new ArrayList<>();
                templateValues.add(new LocalizedKey("mssql", "Microsoft SQL Server"));
                templateValues.add(new LocalizedKey("oracle", "Oracle"));
                templateValues.add(new LocalizedKey("mysql", "MySQL"));
                templateValues.add(new LocalizedKey("postgre", "PostgreSQL"));
                dbRepoProperties
                        .add(new SelectConfigProperty(100, "templates", "SimpleText", translate(settings, "templates"), "", null, templateValues));
                dbRepoProperties.add(new ConfigProperty(101, "dbURL", "SimpleText", translate(settings, "dbURL"), "", null, null));
                dbRepoProperties.add(new ConfigProperty(102, "dbUsername", "SimpleText", translate(settings, "dbUsername"), "", null, null));
                dbRepoProperties.add(new ConfigProperty(103, "dbPassword", "Password", translate(settings, "dbPassword"), "", null, null));
                dbRepoProperties.add(new ConfigProperty(104, "dbDriverclass", "SimpleText", translate(settings, "dbDriverclass"), "", null, null));
                // Same preset helpers as in the file form, here with type Database.
                dbRepoProperties.add(new ConfigProperty(105, "type", "SimpleText", "", RepositoryEntry.RepositoryType.Database, null, null));
                dbRepoProperties.add(new ConfigProperty(106, "active", "Boolean", "", Boolean.FALSE, null, null));

                HashMap<String, List<ConfigProperty>> addDbRepoConfig = new HashMap<>();
                addDbRepoConfig.put("action.createDbRepo", dbRepoProperties);
                ArrayList<ConfigConditionAction> conditionDbRepo = new ArrayList<>();
                conditionDbRepo.add(cg.visibleActionFor(new ConfigCondition(ConfigCondition.Operation.Equals, new Object[] { "type", "" }), "type"));
                conditionDbRepo.add(cg.visibleActionFor(new ConfigCondition(ConfigCondition.Operation.Equals, new Object[] { "type", "" }), "active"));

                // One condition per template key, each tested against the "templates" selector.
                ConfigCondition condTemMsSql = cg.createCondition().property("templates").equals().value("mssql");
                ConfigCondition condTemOracle = cg.createCondition().property("templates").equals().value("oracle");
                ConfigCondition condTemMysql = cg.createCondition().property("templates").equals().value("mysql");
                ConfigCondition condTemPostgreSQL = cg.createCondition().property("templates").equals().value("postgre");

                // Choosing a template fills dbURL with a sample URL whose placeholders the user
                // replaces, and dbDriverclass with the matching driver class name.
                conditionDbRepo.add(cg.setValueActionFor(condTemMsSql, "dbURL", "jdbc:inetdae7:<host>:1433?database=<database>"));
                conditionDbRepo.add(cg.setValueActionFor(condTemMsSql, "dbDriverclass", "com.inet.tds.TdsDriver"));
                conditionDbRepo.add(cg.setValueActionFor(condTemOracle, "dbURL", "jdbc:inetora:<host>:1521?ORCL"));
                conditionDbRepo.add(cg.setValueActionFor(condTemOracle, "dbDriverclass", "com.inet.ora.OraDriver"));
                conditionDbRepo.add(cg.setValueActionFor(condTemMysql, "dbURL", "jdbc:mysql://<host>:3306/<database>"));
                conditionDbRepo.add(cg.setValueActionFor(condTemMysql, "dbDriverclass", "com.mysql.jdbc.Driver"));
                conditionDbRepo.add(cg.setValueActionFor(condTemPostgreSQL, "dbURL", "jdbc:postgresql://{host}:5432/{database}"));
                conditionDbRepo.add(cg.setValueActionFor(condTemPostgreSQL, "dbDriverclass", "org.postgresql.Driver"));
                // After any template has been chosen, the selector is reset to "", so it only acts
                // as a one-time filler and keeps no value of its own.
                ConfigCondition condNotTemplate = cg.createCondition().not(cg.createCondition().property("templates").equals().value(""));
                conditionDbRepo.add(cg.setValueActionFor(condNotTemplate, "templates", ""));

                // The persistence row action has no condition and no form; it is handled entirely
                // in action().
                ConfigRowAction caSimple = new ConfigRowAction(actRepo, condRepo, categoryRepo, repoGroups, addRepoConfig, conditionsRepo);
                ConfigRowAction caDb = new ConfigRowAction(actDbRepo, condDbRepo, categoryDbRepo, dbRepoGroups, addDbRepoConfig, conditionDbRepo);
                ConfigRowAction caPersistence = new ConfigRowAction(actPersistenceRepo, null, null, null, null, null);

                // Order 0 places the list at the top of the group. The rows are the entries parsed
                // above, and the last three arguments offer the user the three ways to add a row.
                ItemListConfigProperty repositories = new ItemListConfigProperty(0, ConfigKey.CCREPOSITORY_PATHLIST.getKey(), "Repository", entries,
                        translate(settings, "repository.action.new"), caSimple, caDb, caPersistence);
                configPropertySet.add(repositories);
                break;
            }
            // Lays out the enable flag, then an optional note, then the guest-account flag.
            case "group.userdirectories":
                addTo(configPropertySet, ConfigKey.USERDIRECTORIES_ENABLED, settings);

                // The note is added only when LoginManager.isGuestAccount() is false. Its order,
                // size times 100, puts it after the properties already in the set; with one
                // property already present it gets 100.
                if (!LoginManager.isGuestAccount()) {
                    configPropertySet
                            .add(new ConfigProperty(configPropertySet.size() * 100, "userdirectoriesguestaccount.label", "KeyLabel",
                                    translate(settings, "label.note"), translate(settings, "userdirectories.guest.deactivated"), null, null));
                }

                addTo(configPropertySet, ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED, settings);

                break;
        }

    }

    /**
     * Sub-form keys only check their required field: fsURL for the file form, dbURL for the
     * database form. Other keys, and null, return at once. For the repository category, only a
     * non-empty pending list is checked. The first active entry decides whether a migration, and
     * with it a restart notice, is needed. A list with no active entry yields a confirmation
     * message.
     */
    @Override
    public void validate(@Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                         @Nonnull ArrayList<ConfigConditionAction> conditionActionList, @Nonnull ConfigStructureSettings settings) {
        if (categoryKey == null || !"category.repository".equals(categoryKey)) {
            if (categoryKey != null && "action.createFileRepo".equals(categoryKey)) {
                new ConfigValidator(messages, settings).checkNotEmpty("fsURL");
            } else if (categoryKey != null && "action.createDbRepo".equals(categoryKey)) {
                new ConfigValidator(messages, settings).checkNotEmpty("dbURL");
            }
            return;
        }
        if ("category.repository".equals(categoryKey)) {
            RepositoryEntry[] changedValue =
                    settings.getChangedValue(ConfigKey.CCREPOSITORY_PATHLIST.getKey(), RepositoryEntry[].class);
            if (changedValue != null && changedValue.length > 0) {
                boolean hasActiveRepo = false;
                for (RepositoryEntry entry : changedValue) {
                    if (entry.isActive()) {
                        hasActiveRepo = true;
                        boolean needsMigration = false;
                        // Entries with a file path are opened as FileRepository. Any other entry
                        // is opened as DbRepository from its serialized URI.
                        if (entry.getFSURL() != null) {
                            needsMigration =
                                    RepositoryMigrator.needsMigration(new FileRepository(new File(entry.getFSURL()).toURI()));
                        } else {
                            needsMigration = RepositoryMigrator.needsMigration(new DbRepository(entryToUri(entry)));
                        }

                        if (needsMigration) {
                            new ConfigValidator(messages, settings).checkNeedRestart(ConfigKey.REPOSITORY, "new", "old");
                            // Besides the restart notice, repository indexing is switched off
                            // through RepositoryManager.
                            RepositoryManager.disableRepoIndexing();
                        }
                        // Only the first active entry is examined; later active entries are
                        // ignored.
                        break;
                    }
                }
                if (!hasActiveRepo) {
                    messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Confirmation,
                            translate(settings, "repository.noneactive"), ConfigKey.CCREPOSITORY_PATHLIST));
                }
                return;
            }
        }
    }

    /**
     * Serializes the single entry and cuts off everything after the last ';', which is the active
     * flag. For example, "url;user;enc;driver;true" becomes "url;user;enc;driver" before it is
     * parsed as a URI. On a syntax error the problem is logged and null is returned.
     */
    private URI entryToUri(RepositoryEntry entry) {
        String value = serializeEntries(new RepositoryEntry[] { entry });
        int idx = value.lastIndexOf(';');
        if (idx > -1) {
            value = value.substring(0, idx);
        }
        URI uri = null;
        try {
            uri = new URI(value);
        } catch (URISyntaxException e) {
            LogManager.getConfigLogger().error(e);
        }
        return uri;
    }

    /**
     * Handles the button actions. Database validation reports its outcome as a message, and the
     * persistence actions add a persistence row to the pending list.
     */
    @Override
    public void action(@Nonnull String actionKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                       @Nonnull ConfigStructureSettings settings) {
        switch (actionKey) {
            case "action.validateDbRepo":
                try {
                    // Blank settings become "", so a missing driver class falls through to
                    // DriverManager.
                    String driverClass = emptyIfNull(settings.getValue("dbDriverclass"));
                    String url = emptyIfNull(settings.getValue("dbURL"));
                    Driver driver = null;
                    // A named driver class is loaded through LoaderUtils and instantiated
                    // directly, so it does not need to be registered with DriverManager.
                    if (driverClass.length() > 0) {
                        driver = (Driver) LoaderUtils.classForName(driverClass, this).newInstance();
                    }
                    Properties connectionProperties = new Properties();
                    connectionProperties.put("user", emptyIfNull(settings.getValue("dbUsername")));
                    connectionProperties.put("password", emptyIfNull(settings.getValue("dbPassword")));

                    if (driver != null) {
                        @SuppressWarnings("resource")
                        Connection connection = driver.connect(url, connectionProperties);
                        // Under the JDBC contract, Driver.connect returns null when the driver
                        // does not accept the URL, so this case is reported on dbURL rather than
                        // as an exception.
                        if (connection == null) {
                            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                    translate(settings, "action.validateDbRepo.invalidURL"), "dbURL"));
                            break;
                        }
                        connection.close();
                    } else {
                        DriverManager.getConnection(url, connectionProperties).close();
                    }
                    messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Valid,
                            translate(settings, "action.validateDbRepo.valid"), (String) null));
                } catch (Throwable t) {
                    messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                            StringFunctions.getUserFriendlyErrorMessage(t), "dbDriverclass"));
                    LogManager.getConfigLogger().debug(t);
                }
                break;
            // Appends one inactive, Valid persistence entry to the pending list unless one is
            // already there, so repeating the action still leaves a single persistence row. The
            // result is written back as JSON under the path-list key.
            case "action.createPersistenceRepo.ok":
                RepositoryEntry[] changedValue = settings.getChangedValue(ConfigKey.CCREPOSITORY_PATHLIST.getKey(), RepositoryEntry[].class);
                boolean hasPersistenceRepo = false;
                for (RepositoryEntry entry : changedValue) {
                    if (entry.getType() == RepositoryEntry.RepositoryType.Persistence) {
                        hasPersistenceRepo = true;
                    }
                }

                if (!hasPersistenceRepo) {
                    RepositoryEntry[] entriesPlusPersistence = new RepositoryEntry[changedValue.length + 1];
                    System.arraycopy(changedValue, 0, entriesPlusPersistence, 0, changedValue.length);
                    // The persistence entry has no path and an empty error text.
                    RepositoryEntry persistenceEntry = new RepositoryEntry(RepositoryEntry.Status.Valid, "", false);
                    entriesPlusPersistence[entriesPlusPersistence.length - 1] = persistenceEntry;
                    settings.getValues().put(ConfigKey.CCREPOSITORY_PATHLIST.getKey(), new Json().toJson(entriesPlusPersistence));
                }
                break;
            // Replies only with a Reload message that carries the ".ok" key handled in the case
            // above.
            case "action.createPersistenceRepo":
                messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Reload, "", "action.createPersistenceRepo.ok"));
                break;
        }

    }

    /**
     * Properties.put rejects null values, so credentials pass through here before they are stored.
     */
    private static final String emptyIfNull(String str) {
        return str == null ? "" : str;
    }

    /**
     * The guest-account flag is enabled only while user directories are enabled. When
     * LoginManager.isGuestAccount() is false, a second rule with an always-false condition is
     * added for the same flag.
     */
    @Override
    public void addConditionsTo(List<ConfigConditionAction> list, String categoryKey, boolean isAdmin,
                                ConfigStructureSettings settings) {
        switch (categoryKey) {
            case "category.repository":
                ConditionGenerator cg = new ConditionGenerator();
                list.add(cg.enableActionFor(cg.createCondition().property(ConfigKey.USERDIRECTORIES_ENABLED).equals().value(Boolean.TRUE),
                        ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED));
                if (!LoginManager.isGuestAccount()) {
                    list.add(cg.enableActionFor(cg.alwaysFalse(), ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED));
                }
                break;
        }
    }

    /**
     * Only the repository path list is handled here: the JSON array from the screen is converted
     * to the pipe format and saved, giving SAVE. Every other key returns NONE.
     */
    @Override
    public ConfigStructure.SaveState save(String propertyKey, String newValue, @Nonnull ConfigStructureSettings settings) {
        switch (propertyKey) {
            case "ccrepository.pathlist":
                RepositoryEntry[] entries = new Json().fromJson(newValue, RepositoryEntry[].class);
                settings.save(ConfigKey.CCREPOSITORY_PATHLIST, serializeEntries(entries));
                return ConfigStructure.SaveState.SAVE;
        }
        return ConfigStructure.SaveState.NONE;
    }

    /**
     * Writes one token per entry, joined by '|', that parseEntry can read back. A file entry
     * becomes "uri;active". A persistence entry becomes "Persistence;active". A database entry
     * becomes "url;user;encryptedPassword;driver;active".
     */
    private String serializeEntries(RepositoryEntry[] entries) {
        StringBuilder repositories = new StringBuilder();
        for (RepositoryEntry path : entries) {
            if (repositories.length() > 0) {
                repositories.append('|');
            }

            // A file path that is already a URI with a scheme, such as "file:/tmp/x", is kept. A
            // plain path, or text that is not a URI, is converted with File.toURI. For example,
            // "/data/repo" becomes "file:/data/repo", with a trailing slash when it is an existing
            // directory.
            if (path.getType() == RepositoryEntry.RepositoryType.Filesystem) {

                String value = path.getFSURL();
                try {
                    URI uri = new URI(value);
                    if (uri.getScheme() == null) {
                        value = null;
                    }
                } catch (URISyntaxException e) {
                    value = null;
                }
                if (value == null) {
                    value = new File(path.getFSURL()).toURI().toString();
                }
                // A ';' inside the path is URL-encoded, so splitting on ';' still finds exactly
                // two fields.
                String encodedFilePath =
                        value.replace(";", EncodingFunctions.encodeUrlParameter(";"));
                repositories.append(encodedFilePath).append(';').append(path.isActive());
            } else if (path.getType() == RepositoryEntry.RepositoryType.Persistence) {
                repositories.append(RepositoryEntry.RepositoryType.Persistence.name()).append(';').append(path.isActive());
            } else {
                // The password passes through Encryption.encrypt before storage; parseEntry
                // reverses it with Encryption.decrypt.
                repositories.append(path.getDBURL()).append(';').append(path.getDBUsername()).append(';')
                        .append(Encryption.encrypt(path.getDBPassword())).append(';').append(path.getDBDriverclass()).append(';')
                        .append(path.isActive());
            }
        }
        return repositories.toString();
    }

    /**
     * The field count decides the kind of entry. Five fields mean a database entry. Two fields
     * mean a persistence entry when the first field is "Persistence", otherwise a file entry. Any
     * other count returns null, and the caller drops the token.
     */
    private RepositoryEntry parseEntry(String path, @Nonnull ConfigStructureSettings settings) {
        String[] entry = path.split(";");
        boolean isDbRepo = entry.length == 5;
        boolean isPersistence = false;
        boolean isSimple = false;
        if (entry.length == 2) {
            if (RepositoryEntry.RepositoryType.Persistence.name().equals(entry[0])) {
                isPersistence = true;
            } else {
                isSimple = true;
            }
        }
        if (!isDbRepo && !isSimple && !isPersistence) {
            return null;
        }

        // From here on, path holds only the first field: a URI, a plain path or the persistence
        // marker.
        path = entry[0];

        String dbuser = null;
        String dbpassword = null;
        String dbdriver = null;
        String active = null;
        if (isDbRepo) {
            dbuser = entry[1];
            dbpassword = Encryption.decrypt(entry[2]);
            dbdriver = entry[3];
            active = entry[4];
        } else if (isSimple || isPersistence) {
            active = entry[1];
        }

        String errormessage = null;
        RepositoryEntry.Status status;
        try {
            File file;
            URI uri;
            try {
                // A file entry that is not a valid URI, for example because of spaces or
                // backslashes, is turned into a file URI. For database entries the exception is
                // rethrown and the outer catch marks the entry Invalid.
                uri = new URI(path);
            } catch (URISyntaxException use) {
                if (isSimple) {
                    uri = new File(path).toURI();
                    path = uri.toString();
                } else {
                    throw use;
                }
            }
            String scheme = uri.getScheme();
            if (isDbRepo) {
                // A database URL without a scheme is not checked at all and gets Unknown.
                // Otherwise RepoDatabaseValidator returns null on success or an error text on
                // failure.
                if (scheme != null) {
                    errormessage = new RepoDatabaseValidator(path, dbuser, dbpassword, dbdriver,
                            translate(settings, "config.repository.invalid")).validateSettings();
                    if (errormessage == null) {
                        status = RepositoryEntry.Status.Valid;
                    } else {
                        status = RepositoryEntry.Status.Invalid;
                    }
                } else {
                    status = RepositoryEntry.Status.Unknown;
                }
            } else if (isPersistence) {
                status = RepositoryEntry.Status.Valid;
            } else {
                // Accept both a plain path and a "file:" URI (e.g. "file:/tmp/cs-repository").

                if ("file".equals(scheme)) {
                    // new File(URI) accepts only absolute hierarchical file URIs; anything else
                    // throws, and the outer catch marks the entry Invalid.
                    file = new File(uri);
                } else {
                    file = new File(path);
                }
                // The displayed path is always absolute; serializeEntries turns it back into a
                // file URI when it is saved.
                path = file.getAbsolutePath();

                // A missing directory gives Invalid. Readable and writable plus a successfully
                // created probe file gives Valid. Anything else gives Locked.
                if (!file.exists()) {
                    status = RepositoryEntry.Status.Invalid;
                } else if (file.canWrite() && file.canRead()) {
                    // The probe name is the current time in milliseconds. If a file with that name
                    // already exists, createNewFile returns false and the directory is reported as
                    // Locked.
                    File testFile = new File(file + String.valueOf(File.separatorChar) + System.currentTimeMillis());
                    try {
                        if (testFile.createNewFile()) {
                            status = RepositoryEntry.Status.Valid;
                        } else {
                            status = RepositoryEntry.Status.Locked;
                        }
                    } catch (IOException e) {
                        status = RepositoryEntry.Status.Locked;
                        errormessage = StringFunctions.getUserFriendlyErrorMessage(e);
                    } finally {
                        //cleanup test file
                        testFile.delete();
                    }
                } else {
                    status = RepositoryEntry.Status.Locked;
                }
            }
        } catch (Throwable e) {
            status = RepositoryEntry.Status.Invalid;
            errormessage = StringFunctions.getUserFriendlyErrorMessage(e);
        }

        // The constructor is chosen by kind: a persistence entry carries no path, a database entry
        // carries its credentials, and a file entry carries only its path. A missing or non-"true"
        // active field parses as false.
        if (isPersistence) {
            return new RepositoryEntry(status, errormessage, Boolean.parseBoolean(active));
        } else if (isDbRepo) {
            return new RepositoryEntry(path, status, errormessage, dbuser, dbpassword, dbdriver, Boolean.parseBoolean(active));
        }
        return new RepositoryEntry(path, status, errormessage, Boolean.parseBoolean(active));

    }

}
