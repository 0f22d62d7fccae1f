/*
 * Builds, on each call to getConfigGroups, a fresh tree of configuration groups, categories,
 * property groups and properties that describes which settings exist, how each is checked and when
 * it is shown. Four private builders run in a fixed order and append their groups to one shared
 * list; a PropertyFinder reads that same list, so later builders can attach conditions and links
 * to properties made by earlier ones. Conditions tie the display of a property to the value of
 * another, and validators go onto separate client, async and server lists. Building also registers
 * property initializers with ConfigurationEditHandler, and the static designer flag, if set
 * beforehand, changes one license requirement.
 */
package com.inet.report.config.structure;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationEditHandler;
import com.inet.report.config.structure.init.FontPropertyInitializer;
import com.inet.report.config.structure.init.LicensePropertyInitializer;
import com.inet.report.config.structure.init.MemoryPropertyInitializer;
import com.inet.report.config.structure.init.PropertyInitializer;
import com.inet.report.config.structure.init.SystemPermissionsInitializer;
import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigGroup;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.config.structure.model.ConfigLink;
import com.inet.report.config.structure.model.condition.ConditionAnd;
import com.inet.report.config.structure.model.condition.ConditionOr;
import com.inet.report.config.structure.model.condition.ConditionPropertyFalse;
import com.inet.report.config.structure.model.condition.ConditionPropertySet;
import com.inet.report.config.structure.model.condition.NotEmptyCondition;
import com.inet.report.config.structure.model.condition.RepositoryAvailableCondition;
import com.inet.report.config.structure.model.condition.ValueCondition;
import com.inet.report.config.structure.model.properties.ClassProperty;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.DefaultPropertyGroup;
import com.inet.report.config.structure.model.properties.DefaultPropertySubGroup;
import com.inet.report.config.structure.model.properties.DirectoryProperty;
import com.inet.report.config.structure.model.properties.FileProperty;
import com.inet.report.config.structure.model.properties.FontSelectConfigProperty;
import com.inet.report.config.structure.model.properties.FontSizeProperty;
import com.inet.report.config.structure.model.properties.IPFilterProperty;
import com.inet.report.config.structure.model.properties.LicenseProperty;
import com.inet.report.config.structure.model.properties.NumberProperty;
import com.inet.report.config.structure.model.properties.PasswordTextProperty;
import com.inet.report.config.structure.model.properties.PermissionsPropertyWithKnownUsers;
import com.inet.report.config.structure.model.properties.ReportLocationsProperty;
import com.inet.report.config.structure.model.properties.ReportPermissionsProperty;
import com.inet.report.config.structure.model.properties.RepositoryProperty;
import com.inet.report.config.structure.model.properties.SelectConfigPropertyNumber;
import com.inet.report.config.structure.model.properties.SelectConfigPropertyString;
import com.inet.report.config.structure.model.properties.SelectOption;
import com.inet.report.config.structure.model.properties.SimpleBooleanProperty;
import com.inet.report.config.structure.model.properties.SimpleTextProperty;
import com.inet.report.config.structure.model.properties.UnitNumberProperty;
import com.inet.report.config.structure.model.properties.ValidateSettingsProperty;
import com.inet.report.config.structure.model.properties.permission.SystemPermissionConverterServer;
import com.inet.report.config.structure.model.properties.permission.SystemPermissionsProperty;
import com.inet.report.config.structure.model.validator.async.AsyncFontSizeRangeValidator;
import com.inet.report.config.structure.model.validator.async.AsyncNumberRangeValidator;
import com.inet.report.config.structure.model.validator.async.ClassNameValidator;
import com.inet.report.config.structure.model.validator.async.DateFormatValidator;
import com.inet.report.config.structure.model.validator.async.DirectoryExistsValidator;
import com.inet.report.config.structure.model.validator.async.FileExistsValidator;
import com.inet.report.config.structure.model.validator.async.LibDirectoryValidator;
import com.inet.report.config.structure.model.validator.async.LocaleValidator;
import com.inet.report.config.structure.model.validator.async.ResourceBundleValidator;
import com.inet.report.config.structure.model.validator.async.StartpageExistsValidator;
import com.inet.report.config.structure.model.validator.async.UrlValidator;
import com.inet.report.config.structure.model.validator.client.FontSizeRangeValidator;
import com.inet.report.config.structure.model.validator.client.InvalidCharacterValidator;
import com.inet.report.config.structure.model.validator.client.LoginURLValidator;
import com.inet.report.config.structure.model.validator.client.NotEmptyValidator;
import com.inet.report.config.structure.model.validator.client.NumberRangeValidator;
import com.inet.report.config.structure.model.validator.client.OriginalValueUnselectableValidator;
import com.inet.report.permissions.WebUserInfoFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Structure of the Configuration-Object
 */
public class ConfigurationStructure
{
    /**
     * cache id
     */
    public static final String CATEGORY_CACHE = "category.cache";

    /**
     * illegal characters for directories and files in windows environment.
     */
    public static final String INVALID_DIR_CHARS = "*?\"<>|";

    /**
     * Runs once when the class is initialized, which happens before getConfigGroups can run, so
     * every SystemPermissionsProperty built below already has the server-side converter in place.
     * setConverter is a static method, so the converter is set on the class as a whole rather than
     * on one property instance.
     */
    static
    {
        SystemPermissionsProperty.setConverter(new SystemPermissionConverterServer());
    }

    /**
     * Read only while buildSystemGroup runs, where the row source cache group is marked as needing
     * a plus license unless this is true. Groups built earlier keep what they saw when they were
     * built, so setDesigner must be called before getConfigGroups for a change to show up. It
     * starts out false.
     */
    private static boolean designer = false;

    /**
     * @return the groups with categories and properties
     */
    public static List<ConfigGroup> getConfigGroups() {
        // A new list and new model objects on every call, so separate callers don't share the
        // returned tree; the builders also register property initializers each time, so calling
        // this has effects beyond the returned list.
        List<ConfigGroup> groups = new ArrayList<>();

        // The finder stores a reference to this same list, not a copy of it, so it sees each group
        // as soon as that group is added below.
        PropertyFinder finder = new PropertyFinder(groups);

        // The order of these four calls matters, because each builder runs only after the previous
        // groups are already in the list. buildSecurityGroup looks up REMOTEINTERFACE_ENABLED,
        // which lives in the system group, and buildComponentsGroup looks up
        // PERMISSION_GUEST_ACTIVATED and PERMISSION_ENABLED, which live in the security group. If
        // buildSecurityGroup ran before the system group was added, that lookup would find nothing
        // and return null.
        groups.add(buildSystemGroup(finder));
        groups.add(buildReportGroup(finder));
        groups.add(buildSecurityGroup(finder));
        groups.add(buildComponentsGroup(finder));

        return groups;
    }

    /**
     * MUST !!!! be called at first
     * 
     * @param finder used to find properties in the current groups structure
     */
    private static ConfigGroup buildSystemGroup(PropertyFinder finder) {
        // Categories are added in the order license, web server, performance, customization,
        // logging, cache and other, and this is the order in which they sit in the returned group.
        ConfigGroup systemGroup = new ConfigGroup("categorygroup.system");

        // Category, group and license property each get visibility 7 set explicitly at their own
        // level; no value is inherited from the parent here.
        ConfigCategory licenseCategory = new ConfigCategory("category.license",
                                                            "com/inet/report/config/icons/newicons/licensekey_48.png",
                                                            "system-license");
        licenseCategory.setVisibility(7);
        systemGroup.addCategory(licenseCategory);

        DefaultPropertyGroup licenseGroup = new DefaultPropertyGroup("group.license");
        licenseGroup.setVisibility(7);
        licenseCategory.addProperty(licenseGroup);
        LicenseProperty licenseProperty = new LicenseProperty(ConfigKey.LICENSEKEY);
        licenseProperty.setVisibility(7);
        licenseGroup.addConfigProperty(licenseProperty);
        // Both initializers are registered as a side effect of building the tree, so they are in
        // ConfigurationEditHandler only after getConfigGroups has run. MemoryPropertyInitializer
        // is also used further down, through its static maxMemory, to derive the row source heap
        // limit.
        ConfigurationEditHandler.addPropertyInitializer(new LicensePropertyInitializer());
        ConfigurationEditHandler.addPropertyInitializer(new MemoryPropertyInitializer());

        ConfigCategory webServerCategory = new ConfigCategory("category.webServer",
                                                              "com/inet/report/config/icons/newicons/webserver_48.png",
                                                              "system-webserver");
        // This category uses visibility 3; the port below is set to 1 and the remote interface
        // flag to 3, so each entry's value is set on its own and not derived from the category.
        webServerCategory.setVisibility(3);
        systemGroup.addCategory(webServerCategory);
        // The client NumberRangeValidator and the server AsyncNumberRangeValidator share the
        // bounds 1 and 65535, the TCP port range. Both must be changed together, or a value could
        // pass the client check and then fail on the server, or the other way round.
        // setNeedRestart marks that a changed port only applies after a restart.
        NumberProperty webServerProp1 = new NumberProperty(ConfigKey.LISTENER_PORT, new NumberRangeValidator(1, 65535));
        webServerProp1.setVisibility(1);
        webServerProp1.setNeedRestart(true);
        webServerProp1.getServerValidators().add(new AsyncNumberRangeValidator(1, 65535));
        webServerCategory.addProperty(webServerProp1);
        // This instance is the one buildSecurityGroup fetches through PropertyFinder, by its key
        // and by the type SimpleBooleanProperty, for the IP filter condition and link. Changing
        // its class to one not assignable to SimpleBooleanProperty would make that lookup return
        // null.
        SimpleBooleanProperty webServerProp2 = new SimpleBooleanProperty(ConfigKey.REMOTEINTERFACE_ENABLED);
        webServerProp2.setVisibility(3);
        webServerCategory.addProperty(webServerProp2);
        // No visibility is set on the start page location. Invalid characters are checked by two
        // classes with the same simple name: the imported client InvalidCharacterValidator and the
        // async one written with its full package name, which Java requires because only one of
        // them can be imported under that simple name.
        DirectoryProperty webServerProp3 = new DirectoryProperty(ConfigKey.STARTPAGE_LOCATION);
        webServerProp3.addAsyncValidator(new StartpageExistsValidator());
        webServerProp3.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS));
        webServerProp3.getServerValidators()
                      .add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS));
        webServerCategory.addProperty(webServerProp3);

        // Holds three property groups, web server, database and report, each added before its own
        // entries.
        ConfigCategory performanceCategory = new ConfigCategory("category.performance",
                                                                "com/inet/report/config/icons/newicons/performance_48.png",
                                                                "system-performance");
        performanceCategory.setVisibility(7);
        systemGroup.addCategory(performanceCategory);

        // This group and each request limit inside it use visibility 1, while the database and
        // report groups that follow use 7.
        DefaultPropertyGroup webServerGroup = new DefaultPropertyGroup("group.webServer");
        webServerGroup.setVisibility(1);
        performanceCategory.addProperty(webServerGroup);

        // Each limit pairs a client NumberRangeValidator with an AsyncNumberRangeValidator of the
        // same bounds; for example MAX_CONCURRENT_REQUESTS uses 5 and 10000 on both sides, so a
        // value of 2 is refused by both checks. All three request limits in this group are marked
        // as needing a restart.
        NumberProperty performanceProp1 = new NumberProperty(ConfigKey.MAX_CONCURRENT_REQUESTS,
                                                             new NumberRangeValidator(5,10000));
        performanceProp1.setVisibility(1);
        performanceProp1.setNeedRestart(true);
        performanceProp1.getServerValidators().add(new AsyncNumberRangeValidator(5, 10000));
        webServerGroup.addConfigProperty(performanceProp1);
        NumberProperty performanceProp2 = new NumberProperty(ConfigKey.MAX_ACTIVE_REQUESTS,
                                                             new NumberRangeValidator(1,1000));
        performanceProp2.setVisibility(1);
        performanceProp2.setNeedRestart(true);
        performanceProp2.getServerValidators().add(new AsyncNumberRangeValidator(1, 1000));
        webServerGroup.addConfigProperty(performanceProp2);
        NumberProperty performanceProp3 = new NumberProperty(ConfigKey.MAX_HTTP_REQUESTS,
                                                             new NumberRangeValidator(3,1000));
        performanceProp3.setVisibility(1);
        performanceProp3.getServerValidators().add(new AsyncNumberRangeValidator(3, 1000));
        performanceProp3.setNeedRestart(true);
        webServerGroup.addConfigProperty(performanceProp3);

        // This local named reportGroup holds the database settings; it is a separate variable from
        // the ConfigGroup of the same name in buildReportGroup, and each exists only inside its
        // own method.
        DefaultPropertyGroup reportGroup = new DefaultPropertyGroup("group.database");
        reportGroup.setVisibility(7);
        performanceCategory.addProperty(reportGroup);
        NumberProperty databaseProp1 = new NumberProperty(ConfigKey.MAX_CONNECTIONS,
                                                          new NumberRangeValidator(0, 1000));
        databaseProp1.setVisibility(7);
        databaseProp1.getServerValidators().add(new AsyncNumberRangeValidator(0, 1000));
        reportGroup.addConfigProperty(databaseProp1);
        // A UnitNumberProperty held as a NumberProperty, so only NumberProperty methods are called
        // on it here; the unit key "config.unit.minutes" goes to the constructor along with the
        // range 0 to 1000, repeated on the server validator.
        NumberProperty databaseProp2 = new UnitNumberProperty(ConfigKey.CONNECTION_POOL_TIMEOUT,
                                                                        "config.unit.minutes",
                                                                        new NumberRangeValidator(0, 1000));
        databaseProp2.setVisibility(7);
        databaseProp2.getServerValidators().add(new AsyncNumberRangeValidator(0, 1000));
        reportGroup.addConfigProperty(databaseProp2);
        NumberProperty databaseProp3 = new UnitNumberProperty(ConfigKey.LOGIN_TIMEOUT,
                                                              "config.unit.seconds",
                                                              new NumberRangeValidator(0, 10000));
        databaseProp3.setVisibility(7);
        databaseProp3.getServerValidators().add(new AsyncNumberRangeValidator(0, 10000));
        reportGroup.addConfigProperty(databaseProp3);
        NumberProperty databaseProp4 = new UnitNumberProperty(ConfigKey.QUERY_TIMEOUT,
                                                              "config.unit.seconds",
                                                              new NumberRangeValidator(0, 10000));
        databaseProp4.setVisibility(7);
        databaseProp4.getServerValidators().add(new AsyncNumberRangeValidator(0, 10000));
        reportGroup.addConfigProperty(databaseProp4);
        // The metadata cache timeout below depends on this flag through ConditionPropertySet, so
        // that entry is shown only while METADATACACHE_ENABLED is set. The flag has to be created
        // first because the condition holds a reference to this object.
        SimpleBooleanProperty metaDataProp = new SimpleBooleanProperty(ConfigKey.METADATACACHE_ENABLED);
        metaDataProp.setVisibility(7);
        reportGroup.addConfigProperty(metaDataProp);
        NumberProperty metaDataProp2 = new UnitNumberProperty(ConfigKey.METADATACACHE_TIMEOUT,
                                                              "config.unit.minutes",
                                                              new NumberRangeValidator(0, 10000));
        metaDataProp2.setVisibility(7);
        metaDataProp2.setCondition(new ConditionPropertySet(metaDataProp));
        metaDataProp2.getServerValidators().add(new AsyncNumberRangeValidator(0, 10000));
        reportGroup.addConfigProperty(metaDataProp2);

        DefaultPropertyGroup reportPropertiesGroup = new DefaultPropertyGroup("group.report");
        reportPropertiesGroup.setVisibility(7);
        performanceCategory.addProperty(reportPropertiesGroup);
        // Report limits: STOP_AFTER_PAGE and CROSSTAB_CELL_LIMIT use 0 to 10000, each repeated as
        // a server check.
        NumberProperty reportProp1 = new NumberProperty(ConfigKey.STOP_AFTER_PAGE,
                                                            new NumberRangeValidator(0, 10000));
        reportProp1.setVisibility(7);
        reportProp1.getServerValidators().add(new AsyncNumberRangeValidator(0, 10000));
        reportPropertiesGroup.addConfigProperty(reportProp1);
        // The upper bound is Integer.MAX_VALUE, the largest int, so in practice only the lower
        // bound of 0 limits this value on both the client and the server side.
        NumberProperty reportProp2 = new NumberProperty(ConfigKey.ROW_LIMIT,
                                                        new NumberRangeValidator(0, Integer.MAX_VALUE));
        reportProp2.setVisibility(7);
        reportProp2.getServerValidators().add(new AsyncNumberRangeValidator(0, Integer.MAX_VALUE));
        reportPropertiesGroup.addConfigProperty(reportProp2);
        NumberProperty reportProp3 = new NumberProperty(ConfigKey.CROSSTAB_CELL_LIMIT,
                                                        new NumberRangeValidator(0, 10000));
        reportProp3.setVisibility(7);
        reportProp3.getServerValidators().add(new AsyncNumberRangeValidator(0, 10000));
        reportPropertiesGroup.addConfigProperty(reportProp3);

        // Customization entries: library directory, class names, language resource and a collation
        // sub-group.
        ConfigCategory customCategory = new ConfigCategory("category.custom",
                                                           "com/inet/report/config/icons/newicons/custom_48.png",
                                                           "system-customization");
        customCategory.setVisibility(7);
        systemGroup.addCategory(customCategory);
        // Built with a second argument true, and both invalid-character validators take
        // customProp1.isMultiValue() instead of a literal, so they stay in step with the
        // property's own setting if the constructor argument changes. No visibility is set on this
        // entry.
        DirectoryProperty customProp1 = new DirectoryProperty(ConfigKey.LIB_DIRECTORY, true);
        customProp1.addAsyncValidator(new LibDirectoryValidator());
        customProp1.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS, customProp1.isMultiValue()));
        customProp1.getServerValidators()
                   .add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS,
                                                                                                             customProp1.isMultiValue()));
        customCategory.addProperty(customProp1);
        // The second constructor argument differs per key: ";" here, "," for REQUEST_HANDLER and
        // SERVLET_FILTER, and none for PROPERTY_CHECKER. Each of these four class entries gets a
        // ClassNameValidator on the async list and no client validator.
        ClassProperty customProp2 = new ClassProperty(ConfigKey.FORMULA_EXPANDER_CLASS, ";");
        customProp2.setVisibility(7);
        customProp2.addAsyncValidator(new ClassNameValidator());
        customCategory.addProperty(customProp2);
        ClassProperty customProp3 = new ClassProperty(ConfigKey.PROPERTY_CHECKER);
        customProp3.addAsyncValidator(new ClassNameValidator());
        customCategory.addProperty(customProp3);
        ClassProperty customProp4 = new ClassProperty(ConfigKey.REQUEST_HANDLER, ",");
        customProp4.addAsyncValidator(new ClassNameValidator());
        customCategory.addProperty(customProp4);
        ClassProperty customProp5 = new ClassProperty(ConfigKey.SERVLET_FILTER, ",");
        customProp5.addAsyncValidator(new ClassNameValidator());
        customCategory.addProperty(customProp5);

        // The language resource is checked only by an async ResourceBundleValidator; there is no
        // client check on its text.
        SimpleTextProperty customProp6 = new SimpleTextProperty(ConfigKey.LANGUAGE_RESOURCE);
        customProp6.setVisibility(7);
        customProp6.addAsyncValidator(new ResourceBundleValidator());
        customCategory.addProperty(customProp6);

        DefaultPropertyGroup collationGroup = new DefaultPropertyGroup("group.collation");
        collationGroup.setVisibility(7);
        customCategory.addProperty(collationGroup);

        // While COLLATION_DEFAULTCOLLATION is true, the locale and strength entries below are
        // hidden through ConditionPropertyFalse; with it false, both are shown. For example, a
        // user who switches the default off gets the locale field with its LocaleValidator. The
        // flag must exist before the two conditions that reference it.
        SimpleBooleanProperty customProp10 = new SimpleBooleanProperty(ConfigKey.COLLATION_DEFAULTCOLLATION);
        customProp10.setVisibility(7);
        collationGroup.addConfigProperty(customProp10);
        SimpleTextProperty customProp7 = new SimpleTextProperty(ConfigKey.COLLATION_LOCALE);
        customProp7.setVisibility(7);
        customProp7.setCondition(new ConditionPropertyFalse(customProp10));
        customProp7.addAsyncValidator(new LocaleValidator());
        collationGroup.addConfigProperty(customProp7);
        SelectConfigPropertyString customProp8 = new SelectConfigPropertyString(ConfigKey.COLLATION_STRENGTH);
        customProp8.setVisibility(7);
        customProp8.setCondition(new ConditionPropertyFalse(customProp10));
        // Each option passes the same string twice, and the four offered are PRIMARY, SECONDARY,
        // TERTIARY and IDENTICAL; a stored value outside these four has no matching option.
        customProp8.addOption(new SelectOption<String>("PRIMARY", "PRIMARY"));
        customProp8.addOption(new SelectOption<String>("SECONDARY", "SECONDARY"));
        customProp8.addOption(new SelectOption<String>("TERTIARY", "TERTIARY"));
        customProp8.addOption(new SelectOption<String>("IDENTICAL", "IDENTICAL"));
        collationGroup.addConfigProperty(customProp8);

        ConfigCategory loggingCategory = new ConfigCategory("category.logging",
                                                            "com/inet/report/config/icons/newicons/logging_48.png",
                                                            "system-logging");
        loggingCategory.setVisibility(7);
        systemGroup.addCategory(loggingCategory);
        // The two logging switches feed the shared OR condition below; each switch is a top-level
        // entry of the category.
        SimpleBooleanProperty loggingProp1 = new SimpleBooleanProperty(ConfigKey.LOG_ENGINE);
        loggingProp1.setVisibility(7);
        loggingCategory.addProperty(loggingProp1);
        SimpleBooleanProperty loggingProp2 = new SimpleBooleanProperty(ConfigKey.LOG_DRIVER);
        loggingProp2.setVisibility(7);
        loggingCategory.addProperty(loggingProp2);
        // One ConditionOr instance is shared by log level, date format, log file, max size and max
        // number, so all of them are shown when either engine or driver logging is set. For
        // example, driver logging on with engine logging off still shows them; with both off, all
        // five are hidden.
        ConditionOr condition = new ConditionOr(new ConditionPropertySet(loggingProp2),
                                                new ConditionPropertySet(loggingProp1));
        SelectConfigPropertyNumber loggingProp3 = new SelectConfigPropertyNumber(ConfigKey.LOG_LEVEL);
        loggingProp3.setVisibility(7);
        loggingProp3.setCondition(condition);
        // Levels are stored as integers 0 to 5 in the order added.
        loggingProp3.addOption(new SelectOption<Integer>("STATUS", 0));
        loggingProp3.addOption(new SelectOption<Integer>("ERROR", 1));
        loggingProp3.addOption(new SelectOption<Integer>("WARN", 2));
        loggingProp3.addOption(new SelectOption<Integer>("INFO", 3));
        loggingProp3.addOption(new SelectOption<Integer>("DEBUG", 4));
        // Unlike the other five levels, this option carries a ValueCondition on its own property
        // holding "5", the string form of its own value.
        loggingProp3.addOption(new SelectOption<Integer>("PARANOID", 5, new ValueCondition(loggingProp3, "5")));
        loggingCategory.addProperty(loggingProp3);
        SimpleTextProperty loggingProp4 = new SimpleTextProperty(ConfigKey.LOG_DATEFORMAT);
        loggingProp4.setVisibility(7);
        loggingProp4.setCondition(condition);
        // The date format is checked only by an async DateFormatValidator.
        loggingProp4.addAsyncValidator(new DateFormatValidator());
        loggingCategory.addProperty(loggingProp4);
        // The log file path gets the same invalid-character checks on the client and the server
        // lists as the directory entries.
        FileProperty loggingProp5 = new FileProperty(ConfigKey.LOG_FILE);
        loggingProp5.setVisibility(7);
        loggingProp5.setCondition(condition);
        loggingProp5.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS));
        loggingProp5.getServerValidators()
                    .add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS));
        loggingCategory.addProperty(loggingProp5);
        // Shown only when logging is on and the log file entry is not empty: with engine logging
        // on but LOG_FILE blank, size and count stay hidden. Each of the two entries builds its
        // own ConditionAnd, but both reuse the shared OR condition.
        NumberProperty loggingProp6 = new NumberProperty(ConfigKey.LOG_MAXSIZE,
                                                         new NumberRangeValidator(0, 10000));
        loggingProp6.setVisibility(7);
        loggingProp6.setCondition(new ConditionAnd(condition, new NotEmptyCondition(loggingProp5)));
        loggingCategory.addProperty(loggingProp6);
        NumberProperty loggingProp7 = new NumberProperty(ConfigKey.LOG_MAXNUMBER,
                                                         new NumberRangeValidator(0, 1000));
        loggingProp7.setVisibility(7);
        loggingProp7.setCondition(new ConditionAnd(condition, new NotEmptyCondition(loggingProp5)));
        loggingCategory.addProperty(loggingProp7);

        DefaultPropertyGroup loggingGroup = new DefaultPropertyGroup("group.logging.debug");
        loggingGroup.setVisibility(7);
        loggingCategory.addProperty(loggingGroup);
        // Debug group: LOG_DATA is the switch, and the core file directory below is shown only
        // while it is set.
        SimpleBooleanProperty loggingProp8 = new SimpleBooleanProperty(ConfigKey.LOG_DATA);
        loggingProp8.setVisibility(7);
        loggingGroup.addConfigProperty(loggingProp8);
        DirectoryProperty loggingProp9 = new DirectoryProperty(ConfigKey.CORE_FILE);
        loggingProp9.setVisibility(7);
        loggingProp9.setCondition(new ConditionPropertySet(loggingProp8));
        // DirectoryExistsValidator takes two literal flags here, false and true, unlike the single
        // flag used for other directories.
        loggingProp9.addAsyncValidator(new DirectoryExistsValidator(false, true));
        loggingProp9.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS));
        loggingProp9.getServerValidators()
                    .add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS));
        loggingGroup.addConfigProperty(loggingProp9);

        // Uses the public CATEGORY_CACHE constant as its id, so other code can refer to this
        // category by that name; it also gets a plus-license text key.
        ConfigCategory cacheCategory = new ConfigCategory(CATEGORY_CACHE,
                                                          "com/inet/report/config/icons/newicons/cache_48.png",
                                                          "system-cache");
        cacheCategory.setPlusLicenseTextKey("category.cache.plusMessage");
        cacheCategory.setVisibility(7);
        systemGroup.addCategory(cacheCategory);

        // This report cache group and the four entries added straight to it get no visibility set.
        DefaultPropertyGroup cacheGroup = new DefaultPropertyGroup("group.cache.report");
        cacheCategory.addProperty(cacheGroup);

        // Option values 0 to 3 are stored as integers; DBCache, HDCache and ExtDBCache are built
        // with an extra true argument that MemoryCache lacks. The sub-groups below read the stored
        // value through ValueCondition against the strings "1" and "2", so renumbering an option
        // here means changing those strings as well.
        SelectConfigPropertyNumber cacheProp1 = new SelectConfigPropertyNumber(ConfigKey.CACHE_TYPE);
        cacheProp1.addOption(new SelectOption<Integer>("MemoryCache", 0));
        cacheProp1.addOption(new SelectOption<Integer>("DBCache", 1, true));
        cacheProp1.addOption(new SelectOption<Integer>("HDCache", 2, true));
        cacheProp1.addOption(new SelectOption<Integer>("ExtDBCache", 3, true));
        // The diamond lets Java infer the validator's type argument from addClientValidator's
        // parameter.
        cacheProp1.addClientValidator(new OriginalValueUnselectableValidator<>());
        cacheGroup.addConfigProperty(cacheProp1);
        NumberProperty cacheProp2 = new UnitNumberProperty(ConfigKey.ENGINE_CACHE_TIMEOUT,
                                                           "config.unit.minutes",
                                                           new NumberRangeValidator(0, 10000));
        cacheGroup.addConfigProperty(cacheProp2);
        SimpleBooleanProperty cacheProp3 = new SimpleBooleanProperty(ConfigKey.RELOAD_ON_NEW_REQUEST);
        cacheGroup.addConfigProperty(cacheProp3);
        SimpleBooleanProperty cacheProp4 = new SimpleBooleanProperty(ConfigKey.CACHE_CLEAR_ON_REQUEST);
        cacheGroup.addConfigProperty(cacheProp4);

        // One ValueCondition instance serves the sub-group and each entry inside it. Choosing
        // DBCache (value 1) shows group.cache.db with its URL, user, password, driver class and
        // validate entries; choosing HDCache (2) hides them and shows the hd group instead;
        // MemoryCache (0) and ExtDBCache (3) match neither string and show neither sub-group.
        ValueCondition dbCondition = new ValueCondition(cacheProp1, "1");
        DefaultPropertySubGroup dbGroup = new DefaultPropertySubGroup("group.cache.db");
        dbGroup.setCondition(dbCondition);
        cacheGroup.addConfigProperty(dbGroup);

        SimpleTextProperty dbProp1 = new SimpleTextProperty(ConfigKey.CACHE_DB_URL);
        dbProp1.setCondition(dbCondition);
        dbGroup.addConfigProperty(dbProp1);
        SimpleTextProperty dbProp2 = new SimpleTextProperty(ConfigKey.CACHE_DB_USERNAME);
        dbProp2.setCondition(dbCondition);
        dbGroup.addConfigProperty(dbProp2);
        PasswordTextProperty dbProp3 = new PasswordTextProperty(ConfigKey.CACHE_DB_PASSWORD);
        dbProp3.setCondition(dbCondition);
        dbGroup.addConfigProperty(dbProp3);
        ClassProperty dbProp4 = new ClassProperty(ConfigKey.CACHE_DB_DRIVERCLASS);
        dbProp4.setCondition(dbCondition);
        dbGroup.addConfigProperty(dbProp4);

        // Built from a TYPE constant rather than a ConfigKey; it carries the same database
        // condition as the other entries in this sub-group.
        ValidateSettingsProperty dbProp5 = new ValidateSettingsProperty(ValidateSettingsProperty.TYPE.DATABASE);
        dbProp5.setCondition(dbCondition);
        dbGroup.addConfigProperty(dbProp5);

        // A second ValueCondition on the same cache type property, matching "2"; the hd group and
        // both entries in it share this instance.
        ValueCondition hdCondition = new ValueCondition(cacheProp1, "2");
        DefaultPropertySubGroup hdGroup = new DefaultPropertySubGroup("group.cache.hd");
        hdGroup.setCondition(hdCondition);
        cacheGroup.addConfigProperty(hdGroup);
        DirectoryProperty hdProp1 = new DirectoryProperty(ConfigKey.CACHE_HD_ROOT_DIRECTORY);
        hdProp1.setCondition(hdCondition);
        hdProp1.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS));
        hdProp1.getServerValidators()
               .add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS));
        hdGroup.addConfigProperty(hdProp1);
        // Sub-directory choices are stored as integers 0 to 2.
        SelectConfigPropertyNumber hdProp2 = new SelectConfigPropertyNumber(ConfigKey.CACHE_HD_SUB_DIRECTORY);
        hdProp2.setCondition(hdCondition);
        hdProp2.addOption(new SelectOption<Integer>("SubDirPerReport", 0));
        hdProp2.addOption(new SelectOption<Integer>("SubDirPerReportAndAllParameters", 1));
        hdProp2.addOption(new SelectOption<Integer>("SubDirPerReportAndEachParameters", 2));
        hdGroup.addConfigProperty(hdProp2);

        // Rowsource Caching
        DefaultPropertyGroup rowSourcecacheGroup = new DefaultPropertyGroup("group.cache.rowsource");
        // Uses the static designer flag as it stands at build time: after setDesigner(true) the
        // group is built without the plus license requirement; with the default false, it is
        // required.
        rowSourcecacheGroup.setVisibility(7);
        rowSourcecacheGroup.setNeedPlusLicense(!designer);
        cacheCategory.addProperty(rowSourcecacheGroup);
        SimpleBooleanProperty activateRowSourceCache = new SimpleBooleanProperty(ConfigKey.ROWSOURCE_CACHE_ENABLED);
        activateRowSourceCache.setVisibility(7);
        rowSourcecacheGroup.addConfigProperty(activateRowSourceCache);
        // One ConditionPropertySet instance is shared by heap size, disk size, time to idle and
        // time to live, so all four are shown only while ROWSOURCE_CACHE_ENABLED is set.
        ConditionPropertySet dependsOnActivateRowSourceCache = new ConditionPropertySet(activateRowSourceCache);
        // The result is cast to int, and the heap size upper bound is maxMemory / 2 with integer
        // division: a result of 4096 gives 2048, and 1023 gives 511. The bound is computed anew on
        // each build. If the cast value is 1 or less, the upper bound becomes 0 while the lower
        // bound stays 1.
        int maxMemory = (int)(MemoryPropertyInitializer.maxMemory());
        UnitNumberProperty heapSize = new UnitNumberProperty(ConfigKey.ROWSOURCE_CACHE_HEAP_SIZE, "config.unit.mb",
                                                             new NumberRangeValidator(1, maxMemory / 2));
        heapSize.setVisibility(7);
        heapSize.setCondition(dependsOnActivateRowSourceCache);
        rowSourcecacheGroup.addConfigProperty(heapSize);
        // Disk size, time to idle and time to live all allow 0 up to Integer.MAX_VALUE, with the
        // same bounds repeated on an AsyncNumberRangeValidator.
        UnitNumberProperty diskSize = new UnitNumberProperty(ConfigKey.ROWSOURCE_CACHE_DISK_SIZE, "config.unit.mb",
                                                             new NumberRangeValidator(0, Integer.MAX_VALUE));
        diskSize.setVisibility(7);
        diskSize.getServerValidators().add(new AsyncNumberRangeValidator(0, Integer.MAX_VALUE));
        diskSize.setCondition(dependsOnActivateRowSourceCache);
        rowSourcecacheGroup.addConfigProperty(diskSize);
        UnitNumberProperty timeToIdle = new UnitNumberProperty(ConfigKey.ROWSOURCE_CACHE_TIME_TO_IDLE,
                                                               "config.unit.seconds",
                                                               new NumberRangeValidator(0, Integer.MAX_VALUE));
        timeToIdle.setVisibility(7);
        timeToIdle.getServerValidators().add(new AsyncNumberRangeValidator(0, Integer.MAX_VALUE));
        timeToIdle.setCondition(dependsOnActivateRowSourceCache);
        rowSourcecacheGroup.addConfigProperty(timeToIdle);
        UnitNumberProperty timeToLive = new UnitNumberProperty(ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE,
                                                               "config.unit.seconds",
                                                               new NumberRangeValidator(0, Integer.MAX_VALUE));
        timeToLive.setVisibility(7);
        timeToLive.getServerValidators().add(new AsyncNumberRangeValidator(0, Integer.MAX_VALUE));
        timeToLive.setCondition(dependsOnActivateRowSourceCache);
        rowSourcecacheGroup.addConfigProperty(timeToLive);

        ConfigCategory otherCategory = new ConfigCategory("category.other",
                                                          "com/inet/report/config/icons/newicons/other_48.png",
                                                          "system-other-options");
        otherCategory.setVisibility(7);
        systemGroup.addCategory(otherCategory);

        return systemGroup;
    }

    /**
     * Build group for report categories.
     * 
     * @return the {@link ConfigGroup} for all report entries.
     */
    private static ConfigGroup buildReportGroup(PropertyFinder finder) {
        // Categories are added in the order font and layout, behaviour, PDF, PostScript, RTF,
        // Excel and text export.
        ConfigGroup reportGroup = new ConfigGroup("categorygroup.report");

        ConfigCategory fontCategory = new ConfigCategory("category.fontLayout",
                                                         "com/inet/report/config/icons/newicons/font_48.png",
                                                         "report-font-layout");
        fontCategory.setVisibility(7);
        reportGroup.addCategory(fontCategory);
        DefaultPropertyGroup fontGroup = new DefaultPropertyGroup("group.font");
        fontGroup.setVisibility(7);
        fontCategory.addProperty(fontGroup);
        // Built with a second argument true; the DirectoryExistsValidator and both
        // invalid-character validators receive fontProp1.isMultiValue() instead of a literal,
        // keeping them in step with the constructor argument.
        DirectoryProperty fontProp1 = new DirectoryProperty(ConfigKey.FONT_PATH, true);
        fontProp1.setVisibility(7);

        fontProp1.addAsyncValidator(new DirectoryExistsValidator(fontProp1.isMultiValue())); // Allow multiple directories
        fontProp1.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS, fontProp1.isMultiValue()));
        fontProp1.getServerValidators()
                 .add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS,
                                                                                                           fontProp1.isMultiValue()));
        fontGroup.addConfigProperty(fontProp1);
        SimpleBooleanProperty fontProp2 = new SimpleBooleanProperty(ConfigKey.USE_NATIVE_FONTS);
        fontProp2.setVisibility(7);
        fontGroup.addConfigProperty(fontProp2);

        // font auto scaling
        SimpleBooleanProperty autoScalingProp = new SimpleBooleanProperty(ConfigKey.FONT_AUTO_SCALING);
        autoScalingProp.setVisibility(7);
        fontGroup.addConfigProperty(autoScalingProp);

        // compress font viewer
        SimpleBooleanProperty compressTreeProp = new SimpleBooleanProperty(ConfigKey.COMPRESS_FONT_VIEWER);
        compressTreeProp.setVisibility(7);
        fontGroup.addConfigProperty(compressTreeProp);

        DefaultPropertyGroup layoutGroup = new DefaultPropertyGroup("group.layout");
        layoutGroup.setVisibility(7);
        fontCategory.addProperty(layoutGroup);
        // Orientation values start at 1, not 0: Portrait is 1 and Landscape 2.
        SelectConfigPropertyNumber fontProp3 = new SelectConfigPropertyNumber(ConfigKey.DEFAULT_ORIENTATION);
        fontProp3.setVisibility(7);
        fontProp3.addOption(new SelectOption<Integer>("Portrait", 1));
        fontProp3.addOption(new SelectOption<Integer>("Landscape", 2));
        layoutGroup.addConfigProperty(fontProp3);
        // Thirteen paper sizes stored as integers 1 to 13 in the order added; the first argument
        // of each option names the size with its dimensions.
        SelectConfigPropertyNumber fontProp4 = new SelectConfigPropertyNumber(ConfigKey.DEFAULT_PAPERSIZE);
        fontProp4.setVisibility(7);
        fontProp4.addOption(new SelectOption<Integer>("Letter_8_1/2_x_11_in", 1));
        fontProp4.addOption(new SelectOption<Integer>("Letter_Small_8_1/2_x_11_in", 2));
        fontProp4.addOption(new SelectOption<Integer>("Tabloid_11_x_17_in", 3));
        fontProp4.addOption(new SelectOption<Integer>("Ledger_17_x_11_in", 4));
        fontProp4.addOption(new SelectOption<Integer>("Legal_8_1/2_x_14_in", 5));
        fontProp4.addOption(new SelectOption<Integer>("Statement_5_1/2_x_8_1/2_in", 6));
        fontProp4.addOption(new SelectOption<Integer>("Executive_7_1/4_x_10_1/2_in", 7));
        fontProp4.addOption(new SelectOption<Integer>("A3_297_x_420_mm", 8));
        fontProp4.addOption(new SelectOption<Integer>("A4_210_x_297_mm", 9));
        fontProp4.addOption(new SelectOption<Integer>("A4_Small_210_x_297_mm", 10));
        fontProp4.addOption(new SelectOption<Integer>("A5_148_x_210_mm", 11));
        fontProp4.addOption(new SelectOption<Integer>("B4_(JIS)_257_x_364_mm", 12));
        fontProp4.addOption(new SelectOption<Integer>("B5_(JIS)_182_x_257_mm", 13));
        layoutGroup.addConfigProperty(fontProp4);

        ConfigCategory behaviourCategory = new ConfigCategory("category.behaviour",
                                                              "com/inet/report/config/icons/newicons/behavior_48.png",
                                                              "report-behaviour");
        behaviourCategory.setVisibility(7);
        reportGroup.addCategory(behaviourCategory);
        DefaultPropertyGroup generalBehaviour = new DefaultPropertyGroup("group.generalBehaviour");
        generalBehaviour.setVisibility(7);
        behaviourCategory.addProperty(generalBehaviour);
        SimpleBooleanProperty generalBehaviourProp1 = new SimpleBooleanProperty(ConfigKey.ONERROR_EXECUTESQL_WITHOUTSF);
        generalBehaviourProp1.setVisibility(7);
        generalBehaviour.addConfigProperty(generalBehaviourProp1);
        // USE_CLIENT_LOCALE and USE_CLIENT_TIMEZONE get no visibility set, unlike the other
        // entries in this group.
        SimpleBooleanProperty generalBehaviourProp2 = new SimpleBooleanProperty(ConfigKey.USE_CLIENT_LOCALE);
        generalBehaviour.addConfigProperty(generalBehaviourProp2);
        SimpleBooleanProperty generalBehaviourProp3 = new SimpleBooleanProperty(ConfigKey.USE_CLIENT_TIMEZONE);
        generalBehaviour.addConfigProperty(generalBehaviourProp3);
        SimpleBooleanProperty generalBehaviourProp4 = new SimpleBooleanProperty(ConfigKey.HAS_GROUP_TREE);
        generalBehaviourProp4.setVisibility(7);
        generalBehaviour.addConfigProperty(generalBehaviourProp4);

        SimpleBooleanProperty generalBehaviourProp5 = new SimpleBooleanProperty(ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE);
        generalBehaviourProp5.setVisibility(7);
        generalBehaviour.addConfigProperty(generalBehaviourProp5);

        DefaultPropertyGroup compatibilityGroup = new DefaultPropertyGroup("group.CompatibilitySettings");
        compatibilityGroup.setVisibility(7);
        behaviourCategory.addProperty(compatibilityGroup);

        // Each prompt behaviour is stored as the same string that names its option.
        SelectConfigPropertyString compatibilityProp1 = new SelectConfigPropertyString(ConfigKey.PROMPT_BEHAVIOR);
        compatibilityProp1.setVisibility(7);
        compatibilityProp1.addOption(new SelectOption<String>("VALUES_MUST_BE_EXPLICITLY_SET",
                                                             "VALUES_MUST_BE_EXPLICITLY_SET"));
        compatibilityProp1.addOption(new SelectOption<String>("TAKE_VALUE_FROM_DEFAULT_VALUES",
                                                             "TAKE_VALUE_FROM_DEFAULT_VALUES"));
        compatibilityProp1.addOption(new SelectOption<String>("NEVER_PROMPT", "NEVER_PROMPT"));
        compatibilityGroup.addConfigProperty(compatibilityProp1);

        // "default" maps to Integer.MAX_VALUE, above every numbered level from 6 to 9, and the
        // options are added from the highest value to the lowest.
        SelectConfigPropertyNumber compatibilityProp2 = new SelectConfigPropertyNumber(ConfigKey.COMPATIBILITY_LEVEL);
        compatibilityProp2.setVisibility(7);
        compatibilityProp2.addOption(new SelectOption<Integer>("default", Integer.MAX_VALUE));
        compatibilityProp2.addOption(new SelectOption<Integer>("9_x_compliant", 9));
        compatibilityProp2.addOption(new SelectOption<Integer>("8_x_compliant", 8));
        compatibilityProp2.addOption(new SelectOption<Integer>("7_x_compliant", 7));
        compatibilityProp2.addOption(new SelectOption<Integer>("up_to_6_x_compliant", 6));
        compatibilityGroup.addConfigProperty(compatibilityProp2);

        DefaultPropertyGroup errorsGroup = new DefaultPropertyGroup("group.ErrorHandling");
        errorsGroup.setVisibility(7);
        behaviourCategory.addProperty(errorsGroup);
        // MAXIMUM_ERRORS (0 to 10000, checked on client and server) is shown only while
        // TOLERATE_ERRORS is false; once errors are tolerated, the limit is hidden.
        SimpleBooleanProperty errorsProp1 = new SimpleBooleanProperty(ConfigKey.TOLERATE_ERRORS);
        errorsProp1.setVisibility(7);
        errorsGroup.addConfigProperty(errorsProp1);
        NumberProperty errorsProp2 = new NumberProperty(ConfigKey.MAXIMUM_ERRORS,
                                                        new NumberRangeValidator(0, 10000));
        errorsProp2.setVisibility(7);
        errorsProp2.getServerValidators().add(new AsyncNumberRangeValidator(0, 10000));
        errorsProp2.setCondition(new ConditionPropertyFalse(errorsProp1));
        errorsGroup.addConfigProperty(errorsProp2);

        // Category: Export
        // - PDF
        ConfigCategory exportPDFCategory = new ConfigCategory("category.pdfExport",
                                                              "com/inet/report/config/icons/newicons/export_pdf_48.png",
                                                              "report-export-pdf");
        exportPDFCategory.setVisibility(7);
        exportPDFCategory.setPlusLicenseTextKey("category.pdf.plusMessage");
        reportGroup.addCategory(exportPDFCategory);
        // The three Asian encodings are stored as their integer option values, and no other value
        // is offered.
        SelectConfigPropertyNumber exportPdfProp1 = new SelectConfigPropertyNumber(ConfigKey.PDF_ASIAN_FONT_ENCODING);
        exportPdfProp1.setVisibility(7);
        exportPdfProp1.addOption(new SelectOption<Integer>("japanese", 932));
        exportPdfProp1.addOption(new SelectOption<Integer>("simplifiedChinese", 936));
        exportPdfProp1.addOption(new SelectOption<Integer>("traditionalChinese", 950));
        exportPDFCategory.addProperty(exportPdfProp1);
        SimpleBooleanProperty exportPdfProp2 = new SimpleBooleanProperty(ConfigKey.MAP_TO_ADOBE_FONTS);
        exportPdfProp2.setVisibility(7);
        exportPDFCategory.addProperty(exportPdfProp2);
        SimpleBooleanProperty exportPdfProp3 = new SimpleBooleanProperty(ConfigKey.PDF_REPLACE_MISSING_CHAR);
        exportPdfProp3.setVisibility(7);
        exportPDFCategory.addProperty(exportPdfProp3);
        SimpleBooleanProperty exportPdfProp4 = new SimpleBooleanProperty(ConfigKey.COMPRESSED_PDF);
        exportPdfProp4.setVisibility(7);
        exportPDFCategory.addProperty(exportPdfProp4);

        DefaultPropertyGroup exportPdfSignGroup = new DefaultPropertyGroup("group.sign");
        exportPdfSignGroup.setVisibility(7);
        exportPDFCategory.addProperty(exportPdfSignGroup);
        // Every signing entry is marked as needing a plus license, and each entry after this
        // switch gets its own ConditionPropertySet on it, so keystore type, file, both passwords,
        // key name and the validate entry are shown only while signing is enabled. The switch
        // itself has no condition.
        SimpleBooleanProperty exportPdfSignProp1 = new SimpleBooleanProperty(ConfigKey.SIGN_PDF_ENABLED);
        exportPdfSignProp1.setVisibility(7);
        exportPdfSignProp1.setNeedPlusLicense(true);
        exportPdfSignGroup.addConfigProperty(exportPdfSignProp1);
        SelectConfigPropertyString exportPdfSignProp2 = new SelectConfigPropertyString(ConfigKey.SIGN_KEYSTORE_TYPE);
        exportPdfSignProp2.setVisibility(7);
        exportPdfSignProp2.setNeedPlusLicense(true);
        exportPdfSignProp2.setCondition(new ConditionPropertySet(exportPdfSignProp1));
        exportPdfSignProp2.addOption(new SelectOption<String>("JKS", "JKS"));
        exportPdfSignProp2.addOption(new SelectOption<String>("JCEKS", "JCEKS"));
        exportPdfSignProp2.addOption(new SelectOption<String>("PKCS12", "PKCS12"));
        exportPdfSignGroup.addConfigProperty(exportPdfSignProp2);
        FileProperty exportPdfSignProp3 = new FileProperty(ConfigKey.SIGN_KEYSTORE_FILE);
        exportPdfSignProp3.setVisibility(7);
        exportPdfSignProp3.setNeedPlusLicense(true);
        exportPdfSignProp3.setCondition(new ConditionPropertySet(exportPdfSignProp1));
        // FileExistsValidator is added both to the async list and to the server list, and the
        // invalid-character checks follow exportPdfSignProp3.isMultiValue() instead of a fixed
        // flag.
        exportPdfSignProp3.addAsyncValidator(new FileExistsValidator());
        exportPdfSignProp3.getServerValidators().add(new FileExistsValidator());

        exportPdfSignProp3.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS,
                                                                            exportPdfSignProp3.isMultiValue()));
        exportPdfSignProp3.getServerValidators()
                          .add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS,
                                                                                                                    exportPdfSignProp3.isMultiValue()));
        exportPdfSignGroup.addConfigProperty(exportPdfSignProp3);
        PasswordTextProperty exportPdfSignProp4 = new PasswordTextProperty(ConfigKey.SIGN_KEYSTORE_PASSWORD);
        exportPdfSignProp4.setVisibility(7);
        exportPdfSignProp4.setNeedPlusLicense(true);
        exportPdfSignProp4.setCondition(new ConditionPropertySet(exportPdfSignProp1));
        exportPdfSignGroup.addConfigProperty(exportPdfSignProp4);
        SimpleTextProperty exportPdfSignProp5 = new SimpleTextProperty(ConfigKey.SIGN_KEY_NAME);
        exportPdfSignProp5.setVisibility(7);
        exportPdfSignProp5.setNeedPlusLicense(true);
        exportPdfSignProp5.setCondition(new ConditionPropertySet(exportPdfSignProp1));
        exportPdfSignGroup.addConfigProperty(exportPdfSignProp5);
        PasswordTextProperty exportPdfSignProp6 = new PasswordTextProperty(ConfigKey.SIGN_KEY_PASSWORD);
        exportPdfSignProp6.setVisibility(7);
        exportPdfSignProp6.setNeedPlusLicense(true);
        exportPdfSignProp6.setCondition(new ConditionPropertySet(exportPdfSignProp1));
        exportPdfSignGroup.addConfigProperty(exportPdfSignProp6);
        // Built with TYPE.KEYSTORE rather than a ConfigKey, as the cache database check uses
        // TYPE.DATABASE.
        ValidateSettingsProperty exportPdfSignProp7 = new ValidateSettingsProperty(ValidateSettingsProperty.TYPE.KEYSTORE);
        exportPdfSignProp7.setVisibility(7);
        exportPdfSignProp7.setNeedPlusLicense(true);
        exportPdfSignProp7.setCondition(new ConditionPropertySet(exportPdfSignProp1));
        exportPdfSignGroup.addConfigProperty(exportPdfSignProp7);
        // - PS
        ConfigCategory exportPSCategory = new ConfigCategory("category.postScriptExport",
                                                             "com/inet/report/config/icons/newicons/export_ps_48.png",
                                                             "report-export-ps");
        exportPSCategory.setVisibility(7);
        reportGroup.addCategory(exportPSCategory);
        // Two PostScript switches sit directly in the category, followed by a group of font
        // mappings.
        SimpleBooleanProperty exportPSProp1 = new SimpleBooleanProperty(ConfigKey.USE_SET_PAGE_DEVICE);
        exportPSProp1.setVisibility(7);
        exportPSCategory.addProperty(exportPSProp1);
        SimpleBooleanProperty exportPSProp2 = new SimpleBooleanProperty(ConfigKey.USE_IMAGE_COMPRESSION);
        exportPSProp2.setVisibility(7);
        exportPSCategory.addProperty(exportPSProp2);
        DefaultPropertyGroup exportPSGroup = new DefaultPropertyGroup("group.fontmapping.ps");
        exportPSGroup.setVisibility(7);
        exportPSCategory.addProperty(exportPSGroup);
        // The font mappings here, for RTF and for Excel, all pass false as their second argument,
        // while the text export font passes true; each format maps serif, sans serif and
        // monospaced.
        FontSelectConfigProperty exportPSProp3 = new FontSelectConfigProperty(ConfigKey.FONTMAPPING_PS_SERIF, false);
        exportPSProp3.setVisibility(7);
        exportPSGroup.addConfigProperty(exportPSProp3);
        FontSelectConfigProperty exportPSProp4 = new FontSelectConfigProperty(ConfigKey.FONTMAPPING_PS_SANSSERIF, false);
        exportPSProp4.setVisibility(7);
        exportPSGroup.addConfigProperty(exportPSProp4);
        FontSelectConfigProperty exportPSProp5 = new FontSelectConfigProperty(ConfigKey.FONTMAPPING_PS_MONOSPACED, false);
        exportPSProp5.setVisibility(7);
        exportPSGroup.addConfigProperty(exportPSProp5);

        // - RTF
        ConfigCategory exportRTFCategory = new ConfigCategory("category.richTextFormatExport",
                                                              "com/inet/report/config/icons/newicons/export_rtf_48.png",
                                                              "report-export-rtf");
        exportRTFCategory.setVisibility(7);
        reportGroup.addCategory(exportRTFCategory);
        DefaultPropertyGroup exportRTFGroup = new DefaultPropertyGroup("group.fontmapping.rtf");
        exportRTFGroup.setVisibility(7);
        exportRTFCategory.addProperty(exportRTFGroup);
        FontSelectConfigProperty exportRTFProp3 = new FontSelectConfigProperty(ConfigKey.FONTMAPPING_RTF_SERIF, false);
        exportRTFProp3.setVisibility(7);
        exportRTFGroup.addConfigProperty(exportRTFProp3);
        FontSelectConfigProperty exportRTFProp4 = new FontSelectConfigProperty(ConfigKey.FONTMAPPING_RTF_SANSSERIF, false);
        exportRTFProp4.setVisibility(7);
        exportRTFGroup.addConfigProperty(exportRTFProp4);
        FontSelectConfigProperty exportRTFProp5 = new FontSelectConfigProperty(ConfigKey.FONTMAPPING_RTF_MONOSPACED, false);
        exportRTFProp5.setVisibility(7);
        exportRTFGroup.addConfigProperty(exportRTFProp5);
        // - MS Excel
        ConfigCategory exportXLSCategory = new ConfigCategory("category.msExcel",
                                                              "com/inet/report/config/icons/newicons/export_xls_48.png",
                                                              "report-export-xls");
        exportXLSCategory.setVisibility(7);
        reportGroup.addCategory(exportXLSCategory);
        DefaultPropertyGroup exportXLSGroup = new DefaultPropertyGroup("group.fontmapping.xls");
        exportXLSGroup.setVisibility(7);
        exportXLSCategory.addProperty(exportXLSGroup);
        FontSelectConfigProperty exportXLSProp3 = new FontSelectConfigProperty(ConfigKey.FONTMAPPING_XLS_SERIF, false);
        exportXLSProp3.setVisibility(7);
        exportXLSGroup.addConfigProperty(exportXLSProp3);
        FontSelectConfigProperty exportXLSProp4 = new FontSelectConfigProperty(ConfigKey.FONTMAPPING_XLS_SANSSERIF, false);
        exportXLSProp4.setVisibility(7);
        exportXLSGroup.addConfigProperty(exportXLSProp4);
        FontSelectConfigProperty exportXLSProp5 = new FontSelectConfigProperty(ConfigKey.FONTMAPPING_XLS_MONOSPACED, false);
        exportXLSProp5.setVisibility(7);
        exportXLSGroup.addConfigProperty(exportXLSProp5);
        // Six layout choices, each stored as the same string that names its option.
        SelectConfigPropertyString exportXLSProp6 = new SelectConfigPropertyString(ConfigKey.XLS_CELLDISTRIBUTION);
        exportXLSProp6.setVisibility(7);
        exportXLSProp6.addOption(new SelectOption<String>("staticlayout", "staticlayout"));
        exportXLSProp6.addOption(new SelectOption<String>("oneline", "oneline"));
        exportXLSProp6.addOption(new SelectOption<String>("linebreak", "linebreak"));
        exportXLSProp6.addOption(new SelectOption<String>("multicells", "multicells"));
        exportXLSProp6.addOption(new SelectOption<String>("mergecells", "mergecells"));
        exportXLSProp6.addOption(new SelectOption<String>("singlecell", "singlecell"));
        exportXLSCategory.addProperty(exportXLSProp6);
        SimpleBooleanProperty exportXLSProp7 = new SimpleBooleanProperty(ConfigKey.XLS_CELLTRUNCATE);
        exportXLSProp7.setVisibility(7);
        exportXLSCategory.addProperty(exportXLSProp7);
        // - TEXT
        ConfigCategory exportTXTCategory = new ConfigCategory("category.textExport",
                                                              "com/inet/report/config/icons/newicons/export_txt_48.png",
                                                              "report-export-txt");
        exportTXTCategory.setVisibility(7);
        reportGroup.addCategory(exportTXTCategory);
        FontSelectConfigProperty exportTXTProp1 = new FontSelectConfigProperty(ConfigKey.TXT_FONTNAME, true);
        exportTXTProp1.setVisibility(7);
        exportTXTCategory.addProperty(exportTXTProp1);
        // The client FontSizeRangeValidator and the server AsyncFontSizeRangeValidator share the
        // bounds 45 and 9999; change both together.
        FontSizeProperty exportTXTProp2 = new FontSizeProperty(ConfigKey.TXT_FONTSIZE,
                                                               new FontSizeRangeValidator(45, 9999));
        exportTXTProp2.setVisibility(7);
        exportTXTProp2.getServerValidators().add(new AsyncFontSizeRangeValidator(45, 9999));
        exportTXTCategory.addProperty(exportTXTProp2);

        // Registered on every build, like the initializers in the system and security builders.
        ConfigurationEditHandler.addPropertyInitializer(new FontPropertyInitializer());
        return reportGroup;
    }

    /**
     * Build group for security categories.
     * 
     * @return the {@link ConfigGroup} for all security entries.
     */
    private static ConfigGroup buildSecurityGroup(PropertyFinder finder) {
        // Categories are added in the order login and IP filter, system permissions, report
        // permissions, report locations and URL parameters.
        ConfigGroup securityGroup = new ConfigGroup("categorygroup.security");

        ConfigCategory loginCategory = new ConfigCategory("category.loginIpFilter",
                                                          "com/inet/report/config/icons/newicons/ipfilter_48.png",
                                                          "security-login-ipfilter");
        loginCategory.setVisibility(3);
        securityGroup.addCategory(loginCategory);

        DefaultPropertyGroup loginGroup = new DefaultPropertyGroup("group.login");
        loginGroup.setVisibility(3);
        loginCategory.addProperty(loginGroup);
        // Seven login types, each stored as the same string that names its option.
        SelectConfigPropertyString loginProp0 = new SelectConfigPropertyString(ConfigKey.PERMISSION_LOGINTYPE);
        loginProp0.setVisibility(3);
        loginProp0.addOption(new SelectOption<String>("automatic", "automatic"));
        loginProp0.addOption(new SelectOption<String>("external", "external"));
        loginProp0.addOption(new SelectOption<String>("ldap", "ldap"));
        loginProp0.addOption(new SelectOption<String>("windows", "windows"));
        loginProp0.addOption(new SelectOption<String>("pam", "pam"));
        loginProp0.addOption(new SelectOption<String>("internal", "internal"));
        loginProp0.addOption(new SelectOption<String>("master", "master"));
        loginGroup.addConfigProperty(loginProp0);
        // The login URL and its trust-all flag are shown only for automatic, external or ldap;
        // picking windows, pam, internal or master hides both. Both entries share this one
        // ConditionOr.
        ConditionOr loginCondition = new ConditionOr(new ValueCondition(loginProp0, "automatic"),
                                                     new ValueCondition(loginProp0, "external"),
                                                     new ValueCondition(loginProp0, "ldap"));

        SimpleTextProperty loginProp1 = new SimpleTextProperty(ConfigKey.PERMISSION_LOGINURL);
        loginProp1.setVisibility(3);
        loginProp1.setCondition(loginCondition);
        // The URL is checked twice: by LoginURLValidator on the client and by UrlValidator on the
        // async list.
        loginProp1.addClientValidator(new LoginURLValidator());
        loginProp1.addAsyncValidator(new UrlValidator());
        loginGroup.addConfigProperty(loginProp1);
        SimpleBooleanProperty loginProp2 = new SimpleBooleanProperty(ConfigKey.PERMISSION_LOGINURL_TRUSTALL);
        loginProp2.setVisibility(3);
        loginProp2.setCondition(loginCondition);
        loginGroup.addConfigProperty(loginProp2);

        // The guest user name is added to the guest switch itself through addConfigProperty, not
        // to loginGroup, so it sits one level deeper; it is shown only while guest access is set
        // and must not be empty on the client. buildComponentsGroup later fetches this switch
        // through the finder, which searches nested child properties, so entries inside groups are
        // in reach as long as getChildProperties returns them.
        SimpleBooleanProperty guestProp0 = new SimpleBooleanProperty(ConfigKey.PERMISSION_GUEST_ACTIVATED);
        loginGroup.addConfigProperty(guestProp0);
        SimpleTextProperty guestPorp1 = new SimpleTextProperty(ConfigKey.PERMISSION_GUEST_USERNAME);
        guestPorp1.setCondition(new ConditionPropertySet(guestProp0));
        guestPorp1.addClientValidator(new NotEmptyValidator());
        guestProp0.addConfigProperty(guestPorp1);

        DefaultPropertyGroup ipFilterGroup = new DefaultPropertyGroup("group.IPFilter");
        ipFilterGroup.setVisibility(3);
        loginCategory.addProperty(ipFilterGroup);
        IPFilterProperty ipFilterProp1 = new IPFilterProperty(ConfigKey.REMOTE_INTERFACE_IPFILTER);
        ipFilterProp1.setVisibility(3);
        // Condition and link both use the REMOTEINTERFACE_ENABLED property from the system group,
        // found by key and type; both lookups return the same first match, so the IP filter
        // follows the web server switch.
        ipFilterProp1.setCondition(new ConditionPropertySet(finder.findProperty(ConfigKey.REMOTEINTERFACE_ENABLED,
                                                                                SimpleBooleanProperty.class)));
        // The third argument is the same id, "system-webserver", that the web server category was
        // built with.
        ConfigLink remoteLink = new ConfigLink("link.remoteinterface",
                                               "link.remoteinterface.description",
                                               "system-webserver");
        remoteLink.addProperty(finder.findProperty(ConfigKey.REMOTEINTERFACE_ENABLED, SimpleBooleanProperty.class));
        ipFilterProp1.setLinkTo(remoteLink);
        ipFilterGroup.addConfigProperty(ipFilterProp1);

        ConfigCategory systemPermCategory = new ConfigCategory("category.systemPermissions",
                                                               "com/inet/report/config/icons/newicons/systemrights_48.png",
                                                               "security-system-permissions");
        // Gets a plus-license text key and visibility 3; the permissions list below is shown only
        // while SYSTEMPERMISSION_ENABLED is set.
        systemPermCategory.setPlusLicenseTextKey("category.systemPermissions.plusMessage");
        systemPermCategory.setVisibility(3);
        securityGroup.addCategory(systemPermCategory);
        SimpleBooleanProperty systemPermProp1 = new SimpleBooleanProperty(ConfigKey.SYSTEMPERMISSION_ENABLED);
        systemPermProp1.setVisibility(3);
        systemPermCategory.addProperty(systemPermProp1);
        SystemPermissionsProperty systemPermProp2 = new SystemPermissionsProperty(ConfigKey.SYSTEMPERMISSIONS);
        systemPermProp2.setCondition(new ConditionPropertySet(systemPermProp1));
        // KnownUsersInitializer, defined below, fills the known users of
        // PermissionsPropertyWithKnownUsers instances; SystemPermissionsInitializer is registered
        // right after it.
        ConfigurationEditHandler.addPropertyInitializer(new KnownUsersInitializer());
        ConfigurationEditHandler.addPropertyInitializer(new SystemPermissionsInitializer());
        systemPermCategory.addProperty(systemPermProp2);

        ConfigCategory reportPermCategory = new ConfigCategory("category.reportPermissions",
                                                               "com/inet/report/config/icons/newicons/reportPermission_48.png",
                                                               "security-report-permissions");
        securityGroup.addCategory(reportPermCategory);
        // The report permissions list is shown only while PERMISSION_ENABLED is set; this switch
        // is also looked up later by buildComponentsGroup for the user directory permissions.
        SimpleBooleanProperty permProp3 = new SimpleBooleanProperty(ConfigKey.PERMISSION_ENABLED);
        reportPermCategory.addProperty(permProp3);
        ReportPermissionsProperty permProp2 = new ReportPermissionsProperty(ConfigKey.PERMISSION);
        permProp2.setCondition(new ConditionPropertySet(permProp3));
        reportPermCategory.addProperty(permProp2);

        ConfigCategory reportLoctionCategory = new ConfigCategory("category.reportLocations",
                                                                  "com/inet/report/config/icons/newicons/reportLocation_48.png",
                                                                  "security-report-locations");
        reportLoctionCategory.setPlusLicenseTextKey("category.reportLocations.plusMessage");
        securityGroup.addCategory(reportLoctionCategory);
        SimpleBooleanProperty reportLocProp0 = new SimpleBooleanProperty(ConfigKey.REPOSITORY_ENABLED);
        reportLoctionCategory.addProperty(reportLocProp0);
        DefaultPropertyGroup reportLocPermittedLocationsGroup = new DefaultPropertyGroup("reportlocations.group.permitted");
        // The group and each entry inside it get their own ConditionPropertySet on
        // REPOSITORY_ENABLED.
        reportLocPermittedLocationsGroup.setCondition(new ConditionPropertySet(reportLocProp0));
        reportLoctionCategory.addProperty(reportLocPermittedLocationsGroup);
        // reportLocProp1 SimpleBoolean for Directory - Visibility false requires enabled repository
        SimpleBooleanProperty reportLocProp1 = new SimpleBooleanProperty(ConfigKey.FILELOCATION_ENABLED);
        reportLocProp1.setCondition(new ConditionPropertySet(reportLocProp0));
        reportLocPermittedLocationsGroup.addConfigProperty(reportLocProp1);
        // reportLocProp2 SimpleBoolean for JNDI - Visibility false requires enabled repository
        SimpleBooleanProperty reportLocProp2 = new SimpleBooleanProperty(ConfigKey.JNDILOCATION_ENABLED);
        reportLocProp2.setCondition(new ConditionPropertySet(reportLocProp0));
        reportLocPermittedLocationsGroup.addConfigProperty(reportLocProp2);
        // reportLocProp3 SimpleBoolean for the repository location - Visibility false requires enabled repository
        SimpleBooleanProperty reportLocProp3 = new SimpleBooleanProperty(ConfigKey.REPOLOCATION_ENABLED);
        reportLocProp3.setCondition(new ConditionPropertySet(reportLocProp0));
        reportLocProp3.setNeedPlusLicense(true);
        reportLocPermittedLocationsGroup.addConfigProperty(reportLocProp3);
        // reportLocProp4 SimpleBoolean for LocalHost - Visibility false requires enabled repository
        SimpleBooleanProperty reportLocProp4 = new SimpleBooleanProperty(ConfigKey.LOCALHOST_ENABLED);
        reportLocProp4.setCondition(new ConditionPropertySet(reportLocProp0));
        reportLocPermittedLocationsGroup.addConfigProperty(reportLocProp4);
        // Possibility to define used repository/ies
        ReportLocationsProperty reportLocProp5 = new ReportLocationsProperty(ConfigKey.REPOSITORY);
        reportLocProp5.setCondition(new ConditionPropertySet(reportLocProp0));
        reportLocPermittedLocationsGroup.addConfigProperty(reportLocProp5);

        ConfigCategory urlParamsCategory = new ConfigCategory("category.urlParameter",
                                                              "com/inet/report/config/icons/newicons/urlparam_48.png",
                                                              "security-report-url-parameter");
        securityGroup.addCategory(urlParamsCategory);
        // Nine URL parameter switches added straight to the category, with no conditions and no
        // visibility set.
        SimpleBooleanProperty paramProp1 = new SimpleBooleanProperty(ConfigKey.ALLOW_PARAM_DATASOURCE);
        urlParamsCategory.addProperty(paramProp1);
        SimpleBooleanProperty paramProp2 = new SimpleBooleanProperty(ConfigKey.ALLOW_PARAM_PASSWORD);
        urlParamsCategory.addProperty(paramProp2);
        SimpleBooleanProperty paramProp3 = new SimpleBooleanProperty(ConfigKey.ALLOW_PARAM_PROMPT);
        urlParamsCategory.addProperty(paramProp3);
        SimpleBooleanProperty paramProp4 = new SimpleBooleanProperty(ConfigKey.ALLOW_PARAM_INIT);
        urlParamsCategory.addProperty(paramProp4);
        SimpleBooleanProperty paramProp5 = new SimpleBooleanProperty(ConfigKey.ALLOW_PARAM_SPROC);
        urlParamsCategory.addProperty(paramProp5);
        SimpleBooleanProperty paramProp6 = new SimpleBooleanProperty(ConfigKey.ALLOW_PARAM_SF);
        urlParamsCategory.addProperty(paramProp6);
        SimpleBooleanProperty paramProp7 = new SimpleBooleanProperty(ConfigKey.ALLOW_PARAM_GF);
        urlParamsCategory.addProperty(paramProp7);
        SimpleBooleanProperty paramProp8 = new SimpleBooleanProperty(ConfigKey.ALLOW_PARAM_QUERYFILE);
        urlParamsCategory.addProperty(paramProp8);
        SimpleBooleanProperty paramProp9 = new SimpleBooleanProperty(ConfigKey.ALLOW_PARAM_STOPAFTERPAGE);
        urlParamsCategory.addProperty(paramProp9);

        return securityGroup;
    }

    /**
     * Build group for additional categories.
     * 
     * @return the {@link ConfigGroup} for all additional entries.
     */
    private static ConfigGroup buildComponentsGroup(PropertyFinder finder) {

        // Categories are added in the order AdHoc, then repository management.
        ConfigGroup componentGroup = new ConfigGroup("categorygroup.components");

        // repository used by AdHoc Data Source
        RepositoryProperty repositoryProperty = new RepositoryProperty(ConfigKey.CCREPOSITORY_PATHLIST);

        // AdHoc
        ConfigCategory adHocCategory = new ConfigCategory("category.adHoc",
                                                          "com/inet/report/config/icons/newicons/adhoc_48.png",
                                                          "components-adhoc");
        adHocCategory.setPlusLicenseTextKey("category.adHoc.plusMessage");
        componentGroup.addCategory(adHocCategory);
        // -- Main Properties --
        SimpleBooleanProperty adHocProp1 = new SimpleBooleanProperty(ConfigKey.ADHOC_ENABLED);
        adHocCategory.addProperty(adHocProp1);
        // One ConditionPropertySet on ADHOC_ENABLED, reused directly or inside ConditionAnd by
        // most entries and groups of the category.
        ConditionPropertySet adHocEnabled = new ConditionPropertySet(adHocProp1);
        // Data location
        SelectConfigPropertyNumber adHocProp2 = new SelectConfigPropertyNumber(ConfigKey.ADHOC_DATALOCATION_TYPE);
        adHocProp2.setCondition(adHocEnabled);
        adHocProp2.addOption(new SelectOption<Integer>("internal", 0));
        adHocProp2.addOption(new SelectOption<Integer>("directory", 1));
        adHocProp2.addOption(new SelectOption<Integer>("repository", 2, new RepositoryAvailableCondition(repositoryProperty), true));
        adHocProp2.addClientValidator(new OriginalValueUnselectableValidator<>());
        adHocCategory.addProperty(adHocProp2);
        // Checked on the client for emptiness and invalid characters, and on the async list for
        // whether the directory exists.
        DirectoryProperty adHocProp3 = new DirectoryProperty(ConfigKey.ADHOC_DATALOCATION_DIRECTORY);
        adHocProp3.setCondition(new ConditionAnd(adHocEnabled, new ValueCondition(adHocProp2, "1")));
        adHocProp3.addClientValidator(new NotEmptyValidator());
        adHocProp3.addAsyncValidator(new DirectoryExistsValidator(false));
        adHocProp3.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS,adHocProp3.isMultiValue()));
        adHocProp3.getServerValidators()
                  .add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS,adHocProp3.isMultiValue()));
        adHocCategory.addProperty(adHocProp3);
        SimpleTextProperty adHocProp4 = new SimpleTextProperty(ConfigKey.ADHOC_DATALOCATION_ROOT);
        adHocProp4.setCondition(new ConditionAnd(adHocEnabled, new ValueCondition(adHocProp2, "2")));
        adHocCategory.addProperty(adHocProp4);
        // Autosave of changed data
        SelectConfigPropertyString adHocAutosave = new SelectConfigPropertyString(ConfigKey.ADHOC_SAVE_ENABLED);
        adHocAutosave.setCondition(adHocEnabled);
        adHocAutosave.addOption(new SelectOption<String>("dontsave", "false"));
        adHocAutosave.addOption(new SelectOption<String>("directory", "true"));
        adHocAutosave.addOption(new SelectOption<String>("repository", "repo", new RepositoryAvailableCondition(repositoryProperty), true));
        adHocAutosave.addClientValidator(new OriginalValueUnselectableValidator<>());
        adHocCategory.addProperty(adHocAutosave);
        DirectoryProperty autosaveDir = new DirectoryProperty(ConfigKey.ADHOC_SAVE_DIRECTORY);
        autosaveDir.setCondition(new ConditionAnd(adHocEnabled, new ValueCondition(adHocAutosave, "true")));
        autosaveDir.addClientValidator(new NotEmptyValidator());
        autosaveDir.addAsyncValidator(new DirectoryExistsValidator(false));
        autosaveDir.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS, autosaveDir.isMultiValue()));
        autosaveDir.getServerValidators()
                   .add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS, autosaveDir.isMultiValue()));
        adHocCategory.addProperty(autosaveDir);
        // -- Upload --
        DefaultPropertyGroup adHocUpload = new DefaultPropertyGroup("group.adhoc.upload");
        adHocUpload.setCondition(adHocEnabled);
        adHocCategory.addProperty(adHocUpload);
        SimpleBooleanProperty adHocProp6 = new SimpleBooleanProperty(ConfigKey.ADHOC_UPLOAD_ENABLED);
        adHocUpload.addConfigProperty(adHocProp6);
        NumberProperty adHocProp7 = new NumberProperty(ConfigKey.ADHOC_UPLOAD_SIZELIMIT);
        adHocProp7.setCondition(new ConditionAnd(adHocEnabled, new ConditionPropertySet(adHocProp6)));
        // Client-side ranges only: 1 to 1000000 for the size limit and 1 to 1000 for the column
        // limit.
        adHocProp7.addClientValidator(new NumberRangeValidator(1, 1000000));
        adHocUpload.addConfigProperty(adHocProp7);
        NumberProperty adHocProp8 = new NumberProperty(ConfigKey.ADHOC_UPLOAD_COLUMNLIMIT);
        adHocProp8.setCondition(new ConditionAnd(adHocEnabled, new ConditionPropertySet(adHocProp6)));
        adHocProp8.addClientValidator(new NumberRangeValidator(1, 1000));
        adHocUpload.addConfigProperty(adHocProp8);
        // -- Download --
        DefaultPropertyGroup adHocDownload = new DefaultPropertyGroup("group.adhoc.download");
        adHocDownload.setCondition(adHocEnabled);
        adHocCategory.addProperty(adHocDownload);
        // Both download switches are created inline without variables, so no other entry in this
        // method can reference them.
        adHocDownload.addConfigProperty(new SimpleBooleanProperty(ConfigKey.ADHOC_DOWNLOAD_STATE_ENABLED));
        adHocDownload.addConfigProperty(new SimpleBooleanProperty(ConfigKey.ADHOC_DOWNLOAD_RPT_ENABLED));
        // -- Rendering --
        DefaultPropertyGroup adHocRendering = new DefaultPropertyGroup("group.adhoc.rendering");
        adHocRendering.setCondition(adHocEnabled);
        adHocCategory.addProperty(adHocRendering);
        // Rendering formats are stored as integers 0 to 2; the entry has no condition of its own
        // and depends on the group's AdHoc condition.
        SelectConfigPropertyNumber adHocRenderFormat = new SelectConfigPropertyNumber(ConfigKey.ADHOC_RENDERING_FORMAT);
        adHocRenderFormat.addOption(new SelectOption<Integer>("PDF", 0));
        adHocRenderFormat.addOption(new SelectOption<Integer>("JPG", 1));
        adHocRenderFormat.addOption(new SelectOption<Integer>("PNG", 2));
        adHocRendering.addConfigProperty(adHocRenderFormat);

        // Repository Management
        ConfigCategory repositoryCategory = new ConfigCategory("category.repository",
                                                               "com/inet/report/config/icons/newicons/repository_48.png",
                                                               "components-repository");
        repositoryCategory.setPlusLicenseTextKey("category.repository.plusMessage");
        componentGroup.addCategory(repositoryCategory);

        // The repository property created at the top of this method is placed here, inside a group
        // marked as needing a plus license.
        DefaultPropertyGroup repositoryGroup = new DefaultPropertyGroup("group.repository");
        repositoryGroup.setNeedPlusLicense(true);
        repositoryCategory.addProperty(repositoryGroup);
        repositoryGroup.addConfigProperty(repositoryProperty);

        // user directories
        DefaultPropertyGroup userDirectoriesGroup = new DefaultPropertyGroup("group.userdirectories");
        userDirectoriesGroup.setNeedPlusLicense(true);
        repositoryCategory.addProperty(userDirectoriesGroup);
        // The guest account switch below is added to this switch through addConfigProperty, so it
        // sits one level beneath it.
        SimpleBooleanProperty userDirectoriesProp0 = new SimpleBooleanProperty(ConfigKey.USERDIRECTORIES_ENABLED);
        userDirectoriesGroup.addConfigProperty(userDirectoriesProp0);
        ConditionPropertySet dependsOnUserDirectories = new ConditionPropertySet(userDirectoriesProp0);
        SimpleBooleanProperty userDirectoriesProp1 = new SimpleBooleanProperty(ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED);
        userDirectoriesProp0.addConfigProperty(userDirectoriesProp1);
        // Fetched from the security group, which is already in the list; the condition needs user
        // directories on and guest access on, and the link points at the guest switch with the
        // help key "security-login-ipfilter-login". If the lookup returned null, both the
        // ConditionPropertySet and the link would receive null.
        ConfigProperty<Boolean> guestActivated = finder.findProperty(ConfigKey.PERMISSION_GUEST_ACTIVATED,
                                                                     SimpleBooleanProperty.class);
        userDirectoriesProp1.setCondition(new ConditionAnd(dependsOnUserDirectories,
                                                           new ConditionPropertySet(guestActivated)));
        ConfigLink guestLink = new ConfigLink("link.enableGuestAccount");
        guestLink.addProperty(guestActivated);
        guestLink.setHelpKey("security-login-ipfilter-login");
        userDirectoriesProp1.setLinkTo(guestLink);
        ReportPermissionsProperty userDirectoriesProp2 = new ReportPermissionsProperty(ConfigKey.USERDIRECTORIES_PERMISSIONS,
                                                                                       true);
        // PERMISSION_ENABLED from the report permissions category; user directory permissions are
        // shown only when it and USERDIRECTORIES_ENABLED are both set.
        ConfigProperty<Boolean> dependsOn = finder.findProperty(ConfigKey.PERMISSION_ENABLED,
                                                                SimpleBooleanProperty.class);
        userDirectoriesProp2.setCondition(new ConditionAnd(dependsOnUserDirectories,
                                                           new ConditionPropertySet(dependsOn)));
        // The third argument is the same id, "security-report-permissions", that the report
        // permissions category was built with.
        ConfigLink dependsOnLink = new ConfigLink("link.reportpermissions",
                                                  "link.reportpermissions.description",
                                                  "security-report-permissions");
        dependsOnLink.addProperty(dependsOn);
        userDirectoriesProp2.setLinkTo(dependsOnLink);
        // The user directory permissions go into this separate group, added after
        // userDirectoriesGroup, even though their condition depends on the switch in that other
        // group.
        DefaultPropertyGroup userDirectoriesInteractiveGroup = new DefaultPropertyGroup("group.userdirpermissions");
        userDirectoriesInteractiveGroup.setNeedPlusLicense(true);
        repositoryCategory.addProperty(userDirectoriesInteractiveGroup);
        userDirectoriesInteractiveGroup.addConfigProperty(userDirectoriesProp2);

        return componentGroup;
    }

    /**
     * Initializes the known users of a {@link PermissionsPropertyWithKnownUsers} with the authenticated users and,
     * if activated, the user name of the guest account.
     */
    private static final class KnownUsersInitializer extends PropertyInitializer<PermissionsPropertyWithKnownUsers<Serializable>>
    {

        /**
         * @see PropertyInitializer#initializeProperty
         */
        @Override
        public void initializeProperty(PermissionsPropertyWithKnownUsers<Serializable> property,
                                       Configuration configuration) {
            // Copies AUTHED_USERS into a new HashSet, so adding the guest name below changes only
            // this local set, not the shared collection. Duplicates collapse: a guest name that is
            // already an authenticated user appears once.
            Set<String> users = new HashSet<>(WebUserInfoFactory.AUTHED_USERS);

            // Boolean.parseBoolean yields true only for "true" in any letter case; a missing value
            // (null) or any other text counts as not activated, and then no guest name is added.
            boolean guestActivated = Boolean.parseBoolean(configuration.get(ConfigKey.PERMISSION_GUEST_ACTIVATED.getKey()));
            if (guestActivated) {
                // When no guest user name is configured, the key's default value is used instead.
                users.add(configuration.get(ConfigKey.PERMISSION_GUEST_USERNAME.getKey(),
                                            ConfigKey.PERMISSION_GUEST_USERNAME.getDefault()));
            }
            // A freshly built set is passed on every call, so each initialization reflects the
            // configuration given at that moment.
            property.setKnownUsers(users);
        }

        /**
         * @see PropertyInitializer#getType()
         */
        @Override
        public Class<?> getType() {
            // Returns the raw class because a class literal can't carry a type argument such as
            // Serializable.
            return PermissionsPropertyWithKnownUsers.class;
        }
    }

    /**
     * Searches the live group list in list order, then category order, then depth-first through
     * each property's children, returning the first property whose key and class fit. Nothing is
     * cached, so each lookup also sees groups added since the previous one.
     */
    private static class PropertyFinder
    {
        /**
         * Holds the same list object that getConfigGroups fills, not a copy.
         */
        private final List<ConfigGroup> groups;

        /**
         * @param groups the groups to search in
         */
        private PropertyFinder(List<ConfigGroup> groups) {
            this.groups = groups;
        }

        /**
         * Search the property in current existing groups
         * 
         * @param configKey the keys of the property to look for
         * @param propertyType the properties to be looked for have to be a subclass of this type
         * @return the first found property of the given config key
         */
        public <T extends Serializable> ConfigProperty<T> findProperty(ConfigKey configKey,
                                                                       Class<? extends ConfigProperty<T>> propertyType) {

            // A group's properties can't be found until that group has been added to the list, so
            // lookups made while a group is still being built return null for its own properties.
            for (ConfigGroup configGroup : groups) {
                List<ConfigCategory> categories = configGroup.getCategories();
                for (ConfigCategory configCategory : categories) {
                    ConfigProperty<?> property = findPropertyIn(configKey, propertyType, configCategory.getProperties());
                    if (property != null) {
                        // The cast is unchecked because generic type arguments are erased at run
                        // time; findPropertyIn has already made sure the class is assignable to
                        // propertyType.
                        return (ConfigProperty<T>)property;
                    }
                }
            }
            // Returns null when no group holds a match, including when the matching group hasn't
            // been added to the list yet.
            return null;
        }

        private ConfigProperty<?> findPropertyIn(ConfigKey configKey, Class<? extends ConfigProperty<?>> propertyType,
                                                 List<ConfigProperty<?>> properties) {
            // A property with no child list ends the recursion at that branch instead of failing.
            if (properties == null) {
                return null;
            }
            for (ConfigProperty<?> configProperty : properties) {
                // A property with a null key is a match only when the caller also passes a null
                // key and the class fits; without this branch, calling equals on the null key
                // would throw a NullPointerException.
                if (configProperty.getConfigKey() == null) {
                    // there are properties without a config key, so this also needs to be checked if the given configkey parameter is null
                    if (configKey == null && propertyType.isAssignableFrom(configProperty.getClass())) {
                        return configProperty;
                    }
                } else if (configProperty.getConfigKey().equals(configKey)) {
                    if (propertyType.isAssignableFrom(configProperty.getClass())) {
                        return configProperty;
                    }
                }
                // Depth-first: the children of a property are searched before its next sibling, so
                // a match nested under an earlier entry wins over a top-level entry later in the
                // list. The class of a child result is checked against propertyType again before
                // it is returned.
                ConfigProperty<?> foundIncnildren = findPropertyIn(configKey, propertyType, configProperty.getChildProperties());
                if (foundIncnildren != null && propertyType.isAssignableFrom(foundIncnildren.getClass())) {
                    return foundIncnildren;
                }
            }
            return null;
        }
    }

    /**
     * Sets whether the configuration runs inside the designer. In the designer the row source cache does not need a
     * plus license.
     *
     * @param enabled true if in designer
     */
    public static void setDesigner(boolean enabled) {
        // Changes only the groups built after this call, since the flag is read while
        // buildSystemGroup runs.
        designer = enabled;
    }
}
