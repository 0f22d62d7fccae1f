/*
 * Builds, on each getConfigGroups call, the tree behind the configuration page: system, report,
 * security and components groups of categories. Their properties carry client, async and server
 * validators, plus conditions that tie one field to another field's value. Each group is appended
 * to one shared list before the next is built, so a PropertyFinder over that list can give later
 * groups the properties of earlier ones as condition and link targets. Building also registers
 * property initializers with ConfigurationEditHandler, such as the one that supplies known users.
 * Plugin flags and converters are fixed at class load, and setDesigner must be called before
 * building.
 */
package com.inet.report.config.structure;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.UsersAndGroupsProvider;
import com.inet.authentication.base.UsersAndGroupsProviderFactory;
import com.inet.config.Configuration;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.config.ConfigurationEditHandler;
import com.inet.report.config.structure.init.ActiveRepoInitializer;
import com.inet.report.config.structure.init.FontPropertyInitializer;
import com.inet.report.config.structure.init.LicensePropertyInitializer;
import com.inet.report.config.structure.init.LoginTypePropertyInitializer;
import com.inet.report.config.structure.init.PlaceholderInitializer;
import com.inet.report.config.structure.init.PropertyInitializer;
import com.inet.report.config.structure.init.UnitNumberInitializer;
import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigGroup;
import com.inet.report.config.structure.model.ConfigLink;
import com.inet.report.config.structure.model.condition.ConditionAnd;
import com.inet.report.config.structure.model.condition.ConditionNot;
import com.inet.report.config.structure.model.condition.ConditionOr;
import com.inet.report.config.structure.model.condition.ConditionPropertyFalse;
import com.inet.report.config.structure.model.condition.ConditionPropertySet;
import com.inet.report.config.structure.model.condition.ConfigCondition;
import com.inet.report.config.structure.model.condition.GreaterThan;
import com.inet.report.config.structure.model.condition.ModelValueCondition;
import com.inet.report.config.structure.model.condition.NotEmptyCondition;
import com.inet.report.config.structure.model.condition.RepositoryAvailableCondition;
import com.inet.report.config.structure.model.condition.ValueCondition;
import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.key.LogLevelsDefaults;
import com.inet.report.config.structure.model.properties.CacheTypeProperty;
import com.inet.report.config.structure.model.properties.ClassProperty;
import com.inet.report.config.structure.model.properties.CombinedProperty;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.DefaultPropertyGroup;
import com.inet.report.config.structure.model.properties.DefaultPropertySubGroup;
import com.inet.report.config.structure.model.properties.DirectoryProperty;
import com.inet.report.config.structure.model.properties.FileProperty;
import com.inet.report.config.structure.model.properties.FontSelectConfigProperty;
import com.inet.report.config.structure.model.properties.FontSizeProperty;
import com.inet.report.config.structure.model.properties.GenerateSSLSelfSignedCertificateProperty;
import com.inet.report.config.structure.model.properties.HostAndPortProperty;
import com.inet.report.config.structure.model.properties.IPFilterProperty;
import com.inet.report.config.structure.model.properties.LicenseProperty;
import com.inet.report.config.structure.model.properties.LogLevelProperty;
import com.inet.report.config.structure.model.properties.LogLevelSubModuleProperty;
import com.inet.report.config.structure.model.properties.LoginTypProperty;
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
import com.inet.report.config.structure.model.properties.SimpleTextWithPlaceholderProperty;
import com.inet.report.config.structure.model.properties.UnitNumberProperty;
import com.inet.report.config.structure.model.properties.ValidateSettingsProperty;
import com.inet.report.config.structure.model.properties.json.JsonConverterServer;
import com.inet.report.config.structure.model.properties.json.JsonProperty;
import com.inet.report.config.structure.model.properties.permission.SystemPermissionConverterServer;
import com.inet.report.config.structure.model.properties.permission.SystemPermissionsProperty;
import com.inet.report.config.structure.model.validator.async.AsyncFontSizeRangeValidator;
import com.inet.report.config.structure.model.validator.async.AsyncNumberRangeValidator;
import com.inet.report.config.structure.model.validator.async.CertificateFileValidator;
import com.inet.report.config.structure.model.validator.async.ClassNameValidator;
import com.inet.report.config.structure.model.validator.async.DateFormatValidator;
import com.inet.report.config.structure.model.validator.async.DirectoryExistsValidator;
import com.inet.report.config.structure.model.validator.async.EmailValidator;
import com.inet.report.config.structure.model.validator.async.FileExistsValidator;
import com.inet.report.config.structure.model.validator.async.HttpUrlExistsValidator;
import com.inet.report.config.structure.model.validator.async.LibDirectoryValidator;
import com.inet.report.config.structure.model.validator.async.LocaleValidator;
import com.inet.report.config.structure.model.validator.async.LogFileValidator;
import com.inet.report.config.structure.model.validator.async.LoginUrlValidator;
import com.inet.report.config.structure.model.validator.async.PrivateKeyFileValidator;
import com.inet.report.config.structure.model.validator.async.ResourceBundleValidator;
import com.inet.report.config.structure.model.validator.async.StartpageExistsValidator;
import com.inet.report.config.structure.model.validator.async.UniquePortValidator;
import com.inet.report.config.structure.model.validator.client.FontSizeRangeValidator;
import com.inet.report.config.structure.model.validator.client.InvalidCharacterValidator;
import com.inet.report.config.structure.model.validator.client.NotEmptyValidator;
import com.inet.report.config.structure.model.validator.client.NumberRangeValidator;
import com.inet.report.config.structure.model.validator.client.OriginalValueUnselectableValidator;
import com.inet.report.mail.MailEncryption;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class defines the structure of the configuration page.
 */
public class ConfigurationStructure
{
    /**
     * The category cache id used.
     */
    public static final String CATEGORY_CACHE = "category.cache";

    /**
     * Plugin flags are read once at class load; a plugin loaded later does not change which
     * categories are built.
     */
    private static final boolean REPOSITORY_PLUGIN = ServerPluginManager.getInstance().isPluginLoaded("repository");

    private static final boolean THEME_PLUGIN = ServerPluginManager.getInstance().isPluginLoaded("theme");

    /**
     * Decides in createComponentsGroup whether the ad hoc category exists at all. When it is
     * false, none of the ad hoc keys appear in the tree, and the finder cannot return them.
     */
    private static final boolean ADHOC_PLUGIN = ServerPluginManager.getInstance().isPluginLoaded("adhoc");

    /**
     * These chars are not allowed in directory properties.
     */
    public static final String INVALID_DIR_CHARS = "*?\"<>|";

    static {
        // Converters are set once when the class loads, before any structure is built, so the
        // permission and JSON properties can convert values on the server side.
        SystemPermissionsProperty.setConverter(new SystemPermissionConverterServer());
        // Both converters are set through static calls on the property classes rather than on any
        // one instance. They are therefore installed once per class load, not once per
        // getConfigGroups call.
        JsonProperty.setConverter(new JsonConverterServer());
    }

    /**
     * Return the data object structure needed to create the config page.
     *
     * @return all groups to show
     */
    public static List<ConfigGroup> getConfigGroups()
    {
        // create the list of configgroups
        List<ConfigGroup> configGroups = new ArrayList<ConfigGroup>();

        // The finder searches the same list that is filled below, so it only sees groups already
        // added; order of the create calls matters.
        PropertyFinder propertyFinder = new PropertyFinder(configGroups);

        // create the categories for the config group
        ConfigGroup systemGroup = createSystemGroup(propertyFinder);
        // Each group is added before the next is built so later groups can look up its properties
        // through the finder; the security group reads REMOTEINTERFACE_ENABLED from the system
        // group and the components group reads properties from the security group.
        configGroups.add(systemGroup);
        // The report group makes no finder lookups of its own. Keeping it second gives the
        // returned list the fixed order system, report, security, components.
        ConfigGroup reportGroup = createReportGroup(propertyFinder);
        configGroups.add(reportGroup);
        ConfigGroup securityGroup = createSecurityGroup(propertyFinder);
        configGroups.add(securityGroup);
        ConfigGroup componentsGroup = createComponentsGroup(propertyFinder);
        configGroups.add(componentsGroup);

        // Each call creates a new list and new property objects. Nothing in this class keeps the
        // result, so two calls return two independent trees with separate condition objects.
        return configGroups;
    }

    /**
     * Builds the system group with seven categories in this order: license, web server,
     * performance, customization, logging, cache and other. It runs first, while the shared list
     * is still empty, so every condition in this method points at properties created within it.
     */
    private static ConfigGroup createSystemGroup(PropertyFinder propertyFinder)
    {
        // The group and each category are identified by strings. The third category argument, here
        // "system-webserver" for the web server, is the same string that the security group's
        // remote interface link passes later.
        ConfigGroup systemGroup = new ConfigGroup("categorygroup.system");

        // //// Licensekey ////
        ConfigCategory licenseCategory = new ConfigCategory("category.license",
                "com/inet/report/config/icons/newicons/licensekey_48.png", "system-license");
        // Visibility is set by a separate call on each element. The license category and its
        // license property both use the value 7.
        licenseCategory.setVisibility(7);
        systemGroup.addCategory(licenseCategory);

        // The license key is the only property placed in the license category.
        LicenseProperty licenseProperty = new LicenseProperty(ConfigKey.LICENSEKEY);
        licenseProperty.setVisibility(7);
        licenseCategory.addProperty(licenseProperty);

        // Initializers are registered every time the structure is built; repeated calls of
        // getConfigGroups register them again.
        ConfigurationEditHandler.addPropertyInitializer(new LicensePropertyInitializer());
        // UnitNumberInitializer is also the class whose static maxMemory call sets the upper bound
        // of the row source heap range further down in this method.
        ConfigurationEditHandler.addPropertyInitializer(new UnitNumberInitializer());
        ConfigurationEditHandler.addPropertyInitializer(new PlaceholderInitializer());

        // //// Web Server ////
        ConfigCategory webServerCategory = new ConfigCategory("category.webServer",
                "com/inet/report/config/icons/newicons/webserver_48.png", "system-webserver");
        webServerCategory.setVisibility(3);
        systemGroup.addCategory(webServerCategory);

        // StartpageExistsValidator goes into the async validator list, while the character check
        // is added to the client list and again to the server validator list. These are three
        // separate lists on the property.
        DirectoryProperty startPageProperty = new DirectoryProperty(ConfigKey.STARTPAGE_LOCATION);
        startPageProperty.addAsyncValidator(new StartpageExistsValidator());
        startPageProperty.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS));
        // The same character check runs in the client and again on the server, so a value that
        // bypasses the client check is still rejected.
        startPageProperty.getServerValidators().add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS));
        webServerCategory.addProperty(startPageProperty);

        // The remote interface switch in this group is found again by the security group through
        // the finder, by key and by SimpleBooleanProperty type. Changing either its key or its
        // class would make that lookup return null.
        DefaultPropertyGroup remoteinterfaceGroup = new DefaultPropertyGroup("group.remoteinterface");
        remoteinterfaceGroup.setVisibility(3);
        webServerCategory.addProperty(remoteinterfaceGroup);

        // This single object is the condition target of the three imprint fields below. The finder
        // also returns it for the IP filter condition and the remote interface link in the
        // security group.
        SimpleBooleanProperty remoteInterfaceEnabledProperty = new SimpleBooleanProperty(ConfigKey.REMOTEINTERFACE_ENABLED);
        remoteInterfaceEnabledProperty.setVisibility(3);
        remoteinterfaceGroup.addConfigProperty(remoteInterfaceEnabledProperty);

        // Both imprint URLs get an async HTTP existence check, plus the INVALID_DIR_CHARS check in
        // both the client and the server lists.
        SimpleTextProperty imprintLogoProperty = new SimpleTextProperty(ConfigKey.IMPRINT_LOGO_URL);
        imprintLogoProperty.addAsyncValidator(new HttpUrlExistsValidator());
        imprintLogoProperty.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS));
        imprintLogoProperty.getServerValidators().add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS));
        // The imprint fields are only shown while the remote interface is switched on.
        imprintLogoProperty.setCondition(new ConditionPropertySet(remoteInterfaceEnabledProperty));
        remoteinterfaceGroup.addConfigProperty(imprintLogoProperty);

        SimpleTextProperty imprintLinkProperty = new SimpleTextProperty(ConfigKey.IMPRINT_CONTENT_URL);
        imprintLinkProperty.addAsyncValidator(new HttpUrlExistsValidator());
        imprintLinkProperty.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS));
        imprintLinkProperty.getServerValidators().add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS));
        imprintLinkProperty.setCondition(new ConditionPropertySet(remoteInterfaceEnabledProperty));
        remoteinterfaceGroup.addConfigProperty(imprintLinkProperty);

        SimpleTextWithPlaceholderProperty imprintNameProperty = new SimpleTextWithPlaceholderProperty(ConfigKey.IMPRINT_CONTENT_LINKTEXT,
                "imprint.linktitle");
        // The link text is only relevant when a link URL is entered, so it also requires the
        // content URL to be non-empty.
        imprintNameProperty.setCondition(new ConditionAnd(new ConditionPropertySet(remoteInterfaceEnabledProperty), new NotEmptyCondition(imprintLinkProperty)));
        remoteinterfaceGroup.addConfigProperty(imprintNameProperty);

        DefaultPropertyGroup serverConnectionGroup = new DefaultPropertyGroup("group.connection");
        webServerCategory.addProperty(serverConnectionGroup);
        serverConnectionGroup.setVisibility(1);

        // The stored values "plain", "plain_and_secure" and "secure" must match the literal
        // strings that the two sub-group conditions below compare against. If an option value were
        // renamed without changing those conditions, the group tied to it would no longer match
        // any selectable value.
        SelectConfigPropertyString connectionTypeProperty = new SelectConfigPropertyString(ConfigKey.LISTENER_CONNECTION_TYPE);
        connectionTypeProperty.setVisibility(1);
        connectionTypeProperty.addOption(new SelectOption<String>("plain", "plain"));
        connectionTypeProperty.addOption(new SelectOption<String>("plain_and_secure",
                "plain_and_secure"));
        connectionTypeProperty.addOption(new SelectOption<String>("secure", "secure"));
        serverConnectionGroup.addConfigProperty(connectionTypeProperty);

        DefaultPropertySubGroup plainGroup = new DefaultPropertySubGroup("group.connection.plain");
        plainGroup.setVisibility(1);
        // Plain port is shown for both "plain" and "plain_and_secure"; the secure group below uses
        // the matching pair so both ports show in mixed mode.
        plainGroup.setCondition(new ConditionOr(new ValueCondition(connectionTypeProperty, "plain"), new ValueCondition(
                connectionTypeProperty, "plain_and_secure")));
        serverConnectionGroup.addConfigProperty(plainGroup);

        // Port range 1 to 65535, the valid TCP port range, checked both in the client and on the
        // server.
        NumberProperty portProperty = new NumberProperty(ConfigKey.LISTENER_PORT, new NumberRangeValidator(1, 65535));
        // The plain port, SSL port, certificate and private key are all marked as needing a
        // restart. A change to any of them is therefore flagged the same way.
        portProperty.setVisibility(1);
        portProperty.setNeedRestart(true);
        portProperty.getServerValidators().add(new AsyncNumberRangeValidator(1, 65535));
        plainGroup.addConfigProperty(portProperty);

        DefaultPropertySubGroup secureGroup = new DefaultPropertySubGroup("group.connection.secure");
        secureGroup.setVisibility(1);
        secureGroup.setCondition(new ConditionOr(new ValueCondition(connectionTypeProperty, "secure"), new ValueCondition(
                connectionTypeProperty, "plain_and_secure")));
        serverConnectionGroup.addConfigProperty(secureGroup);

        NumberProperty sslPort = new NumberProperty(ConfigKey.LISTENER_SSL_PORT, new NumberRangeValidator(1, 65535));
        sslPort.setVisibility(1);
        sslPort.setNeedRestart(true);
        sslPort.getServerValidators().add(new AsyncNumberRangeValidator(1, 65535));
        secureGroup.addConfigProperty(sslPort);

        // One validator instance is shared by both port fields so it can compare the two ports
        // against each other using the connection type.
        UniquePortValidator uniquePortValidator = new UniquePortValidator(ConfigKey.LISTENER_CONNECTION_TYPE, ConfigKey.LISTENER_PORT, ConfigKey.LISTENER_SSL_PORT);
        portProperty.addAsyncValidator(uniquePortValidator);
        sslPort.addAsyncValidator(uniquePortValidator);

        // The certificate and private key files each get the client and server character checks,
        // plus a type-specific async file check: CertificateFileValidator here and
        // PrivateKeyFileValidator below.
        FileProperty keyStoreProperty = new FileProperty(ConfigKey.LISTENER_SSL_CERTIFICATE);
        keyStoreProperty.setVisibility(1);
        keyStoreProperty.setNeedRestart(true);
        keyStoreProperty.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS));
        keyStoreProperty.addAsyncValidator(new CertificateFileValidator());
        keyStoreProperty.getServerValidators().add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS));
        secureGroup.addConfigProperty(keyStoreProperty);

        FileProperty privateKeyStoreProperty = new FileProperty(ConfigKey.LISTENER_SSL_PRIVATEKEY);
        privateKeyStoreProperty.setVisibility(1);
        privateKeyStoreProperty.setNeedRestart(true);
        privateKeyStoreProperty.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS));
        privateKeyStoreProperty.addAsyncValidator(new PrivateKeyFileValidator());
        privateKeyStoreProperty.getServerValidators().add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS));
        secureGroup.addConfigProperty(privateKeyStoreProperty);

        // This is a control that generates a self-signed certificate rather than a keyed setting,
        // since its constructor takes no ConfigKey. It sits in the secure group, next to the two
        // files it relates to.
        GenerateSSLSelfSignedCertificateProperty generateSSLProperty = new GenerateSSLSelfSignedCertificateProperty();
        generateSSLProperty.setVisibility(1);
        secureGroup.addConfigProperty(generateSSLProperty);

        // Performance settings are split over three groups: web server request limits, database
        // connection settings and report size limits.
        ConfigCategory performanceCategory = new ConfigCategory("category.performance",
                "com/inet/report/config/icons/newicons/performance_48.png", "system-performance");
        performanceCategory.setVisibility(7);
        systemGroup.addCategory(performanceCategory);

        DefaultPropertyGroup webServerGroup = new DefaultPropertyGroup("group.webServer");
        webServerGroup.setVisibility(1);
        performanceCategory.addProperty(webServerGroup);

        // Each numeric limit here pairs a client NumberRangeValidator with a server
        // AsyncNumberRangeValidator that uses the same bounds. If only one pair of bounds were
        // changed, the two checks would disagree. For example, a client range of 5 to 10000 with a
        // server range of 5 to 5000 passes 8000 in the client but rejects it on the server.
        NumberProperty concurrentRequestsProperty = new NumberProperty(ConfigKey.MAX_CONCURRENT_REQUESTS, new NumberRangeValidator(5, 10000));
        concurrentRequestsProperty.setVisibility(1);
        concurrentRequestsProperty.setNeedRestart(true);
        concurrentRequestsProperty.getServerValidators().add(new AsyncNumberRangeValidator(5, 10000));
        webServerGroup.addConfigProperty(concurrentRequestsProperty);

        NumberProperty nrOfActiveReportsProperty = new NumberProperty(ConfigKey.MAX_ACTIVE_REQUESTS, new NumberRangeValidator(1, 1000));
        nrOfActiveReportsProperty.setVisibility(1);
        nrOfActiveReportsProperty.setNeedRestart(true);
        nrOfActiveReportsProperty.getServerValidators().add(new AsyncNumberRangeValidator(1, 1000));
        webServerGroup.addConfigProperty(nrOfActiveReportsProperty);

        NumberProperty httpLimitProperty = new NumberProperty(ConfigKey.MAX_HTTP_REQUESTS, new NumberRangeValidator(3, 1000));
        httpLimitProperty.setVisibility(1);
        httpLimitProperty.getServerValidators().add(new AsyncNumberRangeValidator(3, 1000));
        httpLimitProperty.setNeedRestart(true);
        webServerGroup.addConfigProperty(httpLimitProperty);

        DefaultPropertyGroup databaseGroup = new DefaultPropertyGroup("group.database");
        databaseGroup.setVisibility(7);
        performanceCategory.addProperty(databaseGroup);

        // Zero is allowed here and for the timeouts below.
        NumberProperty maxConnections = new NumberProperty(ConfigKey.MAX_CONNECTIONS, new NumberRangeValidator(0, 1000));
        maxConnections.setVisibility(7);
        maxConnections.getServerValidators().add(new AsyncNumberRangeValidator(0, 1000));
        databaseGroup.addConfigProperty(maxConnections);

        // The variable is declared as NumberProperty but built as UnitNumberProperty, which adds a
        // unit label string. The range 0 to 1000 is counted in the unit named by
        // "config.unit.minutes".
        NumberProperty timeout = new UnitNumberProperty(ConfigKey.CONNECTION_POOL_TIMEOUT, "config.unit.minutes", new NumberRangeValidator(0, 1000));
        timeout.setVisibility(7);
        timeout.getServerValidators().add(new AsyncNumberRangeValidator(0, 1000));
        databaseGroup.addConfigProperty(timeout);

        NumberProperty loginTimeout = new UnitNumberProperty(ConfigKey.LOGIN_TIMEOUT, "config.unit.seconds", new NumberRangeValidator(0, 10000));
        loginTimeout.setVisibility(7);
        loginTimeout.getServerValidators().add(new AsyncNumberRangeValidator(0, 10000));
        databaseGroup.addConfigProperty(loginTimeout);

        NumberProperty queryTimeout = new UnitNumberProperty(ConfigKey.QUERY_TIMEOUT, "config.unit.seconds", new NumberRangeValidator(0, 10000));
        queryTimeout.setVisibility(7);
        queryTimeout.getServerValidators().add(new AsyncNumberRangeValidator(0, 10000));
        databaseGroup.addConfigProperty(queryTimeout);

        // The metadata cache switch is the condition target of the metadata cache timeout below.
        // The timeout therefore depends on this switch being set.
        SimpleBooleanProperty metaDatachache = new SimpleBooleanProperty(ConfigKey.METADATACACHE_ENABLED);
        metaDatachache.setVisibility(7);
        databaseGroup.addConfigProperty(metaDatachache);

        NumberProperty metadatacacheTimeout = new UnitNumberProperty(ConfigKey.METADATACACHE_TIMEOUT, "config.unit.minutes", new NumberRangeValidator(0,
                10000));
        metadatacacheTimeout.setVisibility(7);
        metadatacacheTimeout.setCondition(new ConditionPropertySet(metaDatachache));
        metadatacacheTimeout.getServerValidators().add(new AsyncNumberRangeValidator(0, 10000));
        databaseGroup.addConfigProperty(metadatacacheTimeout);

        // These three limits all accept zero as their lower bound: stop after page, row limit and
        // cross tab cell limit.
        DefaultPropertyGroup reportMemoryGroup = new DefaultPropertyGroup("group.report");
        reportMemoryGroup.setVisibility(7);
        performanceCategory.addProperty(reportMemoryGroup);

        NumberProperty stopAfterPage = new NumberProperty(ConfigKey.STOP_AFTER_PAGE, new NumberRangeValidator(0, 10000));
        stopAfterPage.setVisibility(7);
        stopAfterPage.getServerValidators().add(new AsyncNumberRangeValidator(0, 10000));
        reportMemoryGroup.addConfigProperty(stopAfterPage);

        // Upper bound is Integer.MAX_VALUE, so any non-negative int passes.
        NumberProperty rowLimit = new NumberProperty(ConfigKey.ROW_LIMIT, new NumberRangeValidator(0, Integer.MAX_VALUE));
        rowLimit.setVisibility(7);
        rowLimit.getServerValidators().add(new AsyncNumberRangeValidator(0, Integer.MAX_VALUE));
        reportMemoryGroup.addConfigProperty(rowLimit);

        NumberProperty crossTabCellLimit = new NumberProperty(ConfigKey.CROSSTAB_CELL_LIMIT, new NumberRangeValidator(0, 10000));
        crossTabCellLimit.setVisibility(7);
        crossTabCellLimit.getServerValidators().add(new AsyncNumberRangeValidator(0, 10000));
        reportMemoryGroup.addConfigProperty(crossTabCellLimit);

        // //// Customization ////
        ConfigCategory customizationCategory = new ConfigCategory("category.custom",
                "com/inet/report/config/icons/newicons/custom_48.png", "system-customization");
        customizationCategory.setVisibility(7);
        systemGroup.addCategory(customizationCategory);

        // The true argument makes this directory property multi-valued. Its isMultiValue() result
        // is then passed to both character validators, so they receive the same setting as the
        // property.
        DirectoryProperty libDirectoryProperty = new DirectoryProperty(ConfigKey.LIB_DIRECTORY, true);
        libDirectoryProperty.addAsyncValidator(new LibDirectoryValidator());
        libDirectoryProperty.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS, libDirectoryProperty.isMultiValue()));
        libDirectoryProperty.getServerValidators().add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS, libDirectoryProperty.isMultiValue()));
        customizationCategory.addProperty(libDirectoryProperty);

        // ClassProperty gets ";" as a second argument here and "," for the servlet filter below,
        // while the property checker gets no such argument. The three class keys therefore do not
        // share one separator string.
        ClassProperty formulaExpander = new ClassProperty(ConfigKey.FORMULA_EXPANDER_CLASS, ";");
        formulaExpander.setVisibility(7);
        formulaExpander.addAsyncValidator(new ClassNameValidator());
        customizationCategory.addProperty(formulaExpander);

        // Neither this property nor the servlet filter below gets a setVisibility call, unlike the
        // formula expander above.
        ClassProperty propertyCheckerProperty = new ClassProperty(ConfigKey.PROPERTY_CHECKER);
        propertyCheckerProperty.addAsyncValidator(new ClassNameValidator());
        customizationCategory.addProperty(propertyCheckerProperty);

        ClassProperty filterChecker = new ClassProperty(ConfigKey.SERVLET_FILTER, ",");
        filterChecker.addAsyncValidator(new ClassNameValidator());
        customizationCategory.addProperty(filterChecker);

        // The language resource name is checked only by the async ResourceBundleValidator. There
        // is no client or server character check on it.
        SimpleTextProperty languageResourceProperty = new SimpleTextProperty(ConfigKey.LANGUAGE_RESOURCE);
        languageResourceProperty.setVisibility(7);
        languageResourceProperty.addAsyncValidator(new ResourceBundleValidator());
        customizationCategory.addProperty(languageResourceProperty);

        // The collation settings are only offered when no plugin supplies a Collator.
        if( ServerPluginManager.getInstance().get( Collator.class ).size() == 0 )
        {
            // The collation group and its three keys are created only inside this branch. When any
            // Collator plugin is present they are absent from the tree, and a finder lookup for
            // them returns null.
            DefaultPropertyGroup collationGroup = new DefaultPropertyGroup("group.collation");
            collationGroup.setVisibility(7);
            customizationCategory.addProperty(collationGroup);
            SimpleBooleanProperty defaultCollationProperty = new SimpleBooleanProperty(ConfigKey.COLLATION_DEFAULTCOLLATION);
            defaultCollationProperty.setVisibility(7);
            collationGroup.addConfigProperty(defaultCollationProperty);
            SimpleTextProperty localeProperty = new SimpleTextProperty(ConfigKey.COLLATION_LOCALE);
            localeProperty.setVisibility(7);
            // Locale and strength apply only when the default collation is turned off.
            localeProperty.setCondition(new ConditionPropertyFalse(defaultCollationProperty));
            localeProperty.addAsyncValidator(new LocaleValidator());
            collationGroup.addConfigProperty(localeProperty);
            // The strength options are the names of the four java.text.Collator strength levels.
            // The stored value is the name string, not Collator's int constant.
            SelectConfigPropertyString strengthProperty = new SelectConfigPropertyString(ConfigKey.COLLATION_STRENGTH);
            strengthProperty.setVisibility(7);
            strengthProperty.setCondition(new ConditionPropertyFalse(defaultCollationProperty));
            strengthProperty.addOption(new SelectOption<String>("PRIMARY", "PRIMARY"));
            strengthProperty.addOption(new SelectOption<String>("SECONDARY", "SECONDARY"));
            strengthProperty.addOption(new SelectOption<String>("TERTIARY", "TERTIARY"));
            strengthProperty.addOption(new SelectOption<String>("IDENTICAL", "IDENTICAL"));
            collationGroup.addConfigProperty(strengthProperty);
        }
        // //// Logging ////
        ConfigCategory loggingCategory = new ConfigCategory("category.logging",
                "com/inet/report/config/icons/newicons/logging_48.png", "system-logging");
        loggingCategory.setVisibility(7);
        systemGroup.addCategory(loggingCategory);

        DefaultPropertyGroup engineGroup = new DefaultPropertyGroup(null);
        engineGroup.setVisibility(7);
        loggingCategory.addProperty(engineGroup);

        // The engine switch drives two conditions. logEngineOnCondition covers the level
        // selectors. Combined with the driver switch, logOutputEnabledCondition covers the date
        // format, log file and file limits.
        SimpleBooleanProperty logEngineProperty = new SimpleBooleanProperty(ConfigKey.LOG_ENGINE);
        logEngineProperty.setVisibility(7);
        engineGroup.addConfigProperty(logEngineProperty);

        // This one condition object is shared by the overall level property and by every
        // sub-module selector built in the loop below.
        ConditionPropertySet logEngineOnCondition = new ConditionPropertySet(logEngineProperty);

        // LogLevelProperty is created without a ConfigKey argument. Its saving is controlled by
        // the only-save-if condition set next rather than by a key of its own.
        LogLevelProperty logLevelProperty = new LogLevelProperty();
        logLevelProperty.setVisibility(7);
        logLevelProperty.setCondition(logEngineOnCondition);

        // The sub-module levels are edited only in custom mode; the overall level is saved only
        // when not custom and the JSON map only when custom, so exactly one of them is written.
        ModelValueCondition customLogLevelCondition = new ModelValueCondition<>(logLevelProperty, LogLevelProperty.CUSTOM);

        logLevelProperty.setOnlySaveIfCondition(new ConditionNot(customLogLevelCondition));
        engineGroup.addConfigProperty(logLevelProperty);

        // The defaults for the per-logger map come from the JSON default string of LOG_LEVELS.
        HashMap<String, Serializable> defaultLogLevels =
            new Json().fromJson(ConfigKey.LOG_LEVELS.getDefault(), LogLevelsDefaults.class);

        // defaultLogLevels is passed in as the map's defaults. The false flag is the same value
        // that each LogLevelSubModuleProperty receives in the loop below.
        final JsonProperty logLevelSubModulesProperty = new JsonProperty(ConfigKey.LOG_LEVELS, defaultLogLevels, false);
        logLevelSubModulesProperty.setVisibility(7);
        logLevelSubModulesProperty.setVisibleCondition(customLogLevelCondition);
        logLevelSubModulesProperty.setOnlySaveIfCondition(customLogLevelCondition);
        engineGroup.addConfigProperty(logLevelSubModulesProperty);

        // One select property per logger known at build time; these are not added to any group
        // here but bound to the JSON property.
        List loggerNames = LogManager.getCreatedLoggerNames();
        // The logger name list is raw, so each entry is cast to String inside the loop. An entry
        // of any other type would throw ClassCastException there and stop the whole build. An
        // empty list creates no sub-module selectors.
        for( Object loggerName : loggerNames )
        {
            SelectConfigPropertyNumber logLevelSubProperty =
                new LogLevelSubModuleProperty((String)loggerName, logLevelSubModulesProperty, false);
            logLevelSubProperty.setVisibility(7);
            // Options map level names to numbers 0 STATUS through 4 DEBUG.
            logLevelSubProperty.addOption(new SelectOption<Number>("log.levels.log.level.STATUS", 0));
            logLevelSubProperty.addOption(new SelectOption<Number>("log.levels.log.level.ERROR", 1));
            logLevelSubProperty.addOption(new SelectOption<Number>("log.levels.log.level.WARN", 2));
            logLevelSubProperty.addOption(new SelectOption<Number>("log.levels.log.level.INFO", 3));
            logLevelSubProperty.addOption(new SelectOption<Number>("log.levels.log.level.DEBUG", 4));
            // Every selector reuses the same logEngineOnCondition object as the overall level, so
            // all of them depend on the one engine switch.
            logLevelSubProperty.setCondition(logEngineOnCondition);
        }
        // Logger names are gathered again on each initialization, so loggers created after the
        // structure was built are included.
        ConfigurationEditHandler.addPropertyInitializer(new PropertyInitializer<LogLevelProperty>()
        {
            @Override
            public void initializeProperty( LogLevelProperty prop, Configuration configuration )
            {
                // The names are appended to whatever collection getAllLoggerNames returns. If one
                // property were initialized twice, names would be appended twice unless that
                // collection rejects duplicates.
                List loggerNames = LogManager.getCreatedLoggerNames();
                prop.getAllLoggerNames().addAll( loggerNames );
            }

            // Returns the class this initializer is declared for, matching the type argument of
            // the anonymous PropertyInitializer.
            @Override
            public Class<LogLevelProperty> getType()
            {
                return LogLevelProperty.class;
            }
        });

        // Driver logging is not part of logEngineOnCondition. With only driver logging on, the
        // level selectors stay conditioned off, while the output settings below still apply.
        SimpleBooleanProperty logDriverProperty = new SimpleBooleanProperty(ConfigKey.LOG_DRIVER);
        logDriverProperty.setVisibility(7);
        engineGroup.addConfigProperty(logDriverProperty);

        // Date format and log file matter when either engine or driver logging is on.
        ConfigCondition logOutputEnabledCondition = new ConditionOr(new ConditionPropertySet(logDriverProperty), new ConditionPropertySet(logEngineProperty));

        // The date format and log file are added directly to the logging category, outside
        // engineGroup. The file size limits that follow are added there too.
        SimpleTextProperty dateFormatProperty = new SimpleTextProperty(ConfigKey.LOG_DATEFORMAT);
        dateFormatProperty.setVisibility(7);
        dateFormatProperty.setCondition(logOutputEnabledCondition);
        dateFormatProperty.addAsyncValidator(new DateFormatValidator());
        loggingCategory.addProperty(dateFormatProperty);

        // LogFileValidator checks the path asynchronously, in addition to the client and server
        // INVALID_DIR_CHARS checks.
        FileProperty logFileProperty = new FileProperty(ConfigKey.LOG_FILE);
        logFileProperty.setVisibility(7);
        logFileProperty.setCondition(logOutputEnabledCondition);
        logFileProperty.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS));
        logFileProperty.addAsyncValidator(new LogFileValidator());
        logFileProperty.getServerValidators().add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS));
        loggingCategory.addProperty(logFileProperty);

        // The max size range of 0 to 10000 and the max number range of 0 to 1000 are set only as
        // client validators through the constructors. No server range validator is added to either
        // property.
        NumberProperty logMaxSizeProperty = new NumberProperty(ConfigKey.LOG_MAXSIZE, new NumberRangeValidator(0, 10000));
        logMaxSizeProperty.setVisibility(7);
        // Size and count limits only apply when logging writes to a file, so they require a
        // non-empty log file.
        logMaxSizeProperty.setCondition(new ConditionAnd(logOutputEnabledCondition, new NotEmptyCondition(logFileProperty)));
        loggingCategory.addProperty(logMaxSizeProperty);

        NumberProperty logMaxNumberProperty = new NumberProperty(ConfigKey.LOG_MAXNUMBER, new NumberRangeValidator(0, 1000));
        logMaxNumberProperty.setVisibility(7);
        logMaxNumberProperty.setCondition(new ConditionAnd(logOutputEnabledCondition, new NotEmptyCondition(logFileProperty)));
        loggingCategory.addProperty(logMaxNumberProperty);

        DefaultPropertyGroup debugGroup = new DefaultPropertyGroup("group.logging.debug");
        debugGroup.setVisibility(7);
        loggingCategory.addProperty(debugGroup);
        SimpleBooleanProperty dumpDataProperty = new SimpleBooleanProperty(ConfigKey.LOG_DATA);
        dumpDataProperty.setVisibility(7);
        debugGroup.addConfigProperty(dumpDataProperty);

        // DirectoryExistsValidator receives two boolean arguments here, false and true. The font
        // path passes only its multi-value flag, and the ad hoc directories pass only false.
        DirectoryProperty saveCrashFileInProperty = new DirectoryProperty(ConfigKey.CORE_FILE);
        saveCrashFileInProperty.setVisibility(7);
        saveCrashFileInProperty.setCondition(new ConditionPropertySet(dumpDataProperty));
        saveCrashFileInProperty.addAsyncValidator(new DirectoryExistsValidator(false,true));
        saveCrashFileInProperty.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS));
        saveCrashFileInProperty.getServerValidators().add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS));
        debugGroup.addConfigProperty(saveCrashFileInProperty);

        // //// Cache ////
        ConfigCategory cacheCategory = new ConfigCategory("category.cache",
                "com/inet/report/config/icons/newicons/cache_48.png", "system-cache");
        // The cache category gets a plus-license message key. So do the PDF, system permission,
        // report location, ad hoc and repository categories elsewhere in this class.
        cacheCategory.setPlusLicenseTextKey("category.cache.plusMessage");
        cacheCategory.setVisibility(7);
        systemGroup.addCategory(cacheCategory);

        // Neither engineCacheGroup nor any property in it gets a setVisibility call, unlike the
        // cache category and the row source group.
        DefaultPropertyGroup engineCacheGroup = new DefaultPropertyGroup("group.cache.report");
        cacheCategory.addProperty(engineCacheGroup);

        // CacheTypeProperty is built without a ConfigKey argument. Its options store 0 to 3, with
        // MemoryCache as the only option without the extra true flag.
        SelectConfigPropertyNumber cacheProperty = new CacheTypeProperty();
        cacheProperty.addOption(new SelectOption<Number>("MemoryCache", 0));
        // The third argument marks these cache types; the validator below keeps the originally
        // saved value selectable.
        cacheProperty.addOption(new SelectOption<Number>("DBCache", 1, true));
        cacheProperty.addOption(new SelectOption<Number>("HDCache", 2, true));
        cacheProperty.addOption(new SelectOption<Number>("ExtDBCache", 3, true));
        cacheProperty.addClientValidator(new OriginalValueUnselectableValidator<Number>());
        engineCacheGroup.addConfigProperty(cacheProperty);

        // The engine cache timeout has only the client range of 0 to 10000. No server range
        // validator is added to it.
        UnitNumberProperty cacheTimeoutProperty =
            new UnitNumberProperty(ConfigKey.ENGINE_CACHE_TIMEOUT, "config.unit.minutes", new NumberRangeValidator(0, 10000));
        engineCacheGroup.addConfigProperty(cacheTimeoutProperty);

        // This switch and the clear-cache switch below have no condition of their own, so they do
        // not depend on the selected cache type.
        SimpleBooleanProperty reloadOnNewRequestProperty = new SimpleBooleanProperty(ConfigKey.RELOAD_ON_NEW_REQUEST);
        engineCacheGroup.addConfigProperty(reloadOnNewRequestProperty);

        SimpleBooleanProperty clearCacheOnRequest = new SimpleBooleanProperty(ConfigKey.CACHE_CLEAR_ON_REQUEST);
        engineCacheGroup.addConfigProperty(clearCacheOnRequest);

        // The cache type is compared as the string "1" though options use numbers; "1" is DBCache
        // and "2" below is HDCache.
        ValueCondition regularDBCache = new ValueCondition(cacheProperty, "1");

        // The DB sub-group and each field inside it are given the same regularDBCache condition
        // object, not separate copies.
        DefaultPropertySubGroup regularDb = new DefaultPropertySubGroup("group.cache.db");
        regularDb.setCondition(regularDBCache);
        engineCacheGroup.addConfigProperty(regularDb);

        SimpleTextProperty dbUrlProperty = new SimpleTextProperty(ConfigKey.CACHE_DB_URL);
        dbUrlProperty.setCondition(regularDBCache);
        regularDb.addConfigProperty(dbUrlProperty);

        SimpleTextProperty dbUsernameProperty = new SimpleTextProperty(ConfigKey.CACHE_DB_USERNAME);
        dbUsernameProperty.setCondition(regularDBCache);
        regularDb.addConfigProperty(dbUsernameProperty);

        PasswordTextProperty dbPasswordProperty = new PasswordTextProperty(ConfigKey.CACHE_DB_PASSWORD);
        dbPasswordProperty.setCondition(regularDBCache);
        regularDb.addConfigProperty(dbPasswordProperty);

        ClassProperty dbDriverProperty = new ClassProperty(ConfigKey.CACHE_DB_DRIVERCLASS);
        dbDriverProperty.setCondition(regularDBCache);
        regularDb.addConfigProperty(dbDriverProperty);

        // The DATABASE type distinguishes this validate control from the KEYSTORE and EMAIL
        // validate controls built later in this class.
        ValidateSettingsProperty validateSettingsProperty = new ValidateSettingsProperty(ValidateSettingsProperty.TYPE.DATABASE);
        validateSettingsProperty.setCondition(regularDBCache);
        regularDb.addConfigProperty(validateSettingsProperty);

        ValueCondition hardDiskCache = new ValueCondition(cacheProperty, "2");

        DefaultPropertySubGroup diskGroup = new DefaultPropertySubGroup("group.cache.hd");
        diskGroup.setCondition(hardDiskCache);
        engineCacheGroup.addConfigProperty(diskGroup);

        // The HD cache root directory has only the character checks. No directory existence
        // validator is added, unlike the font path or the crash file directory.
        DirectoryProperty rootDirectoryProperty = new DirectoryProperty(ConfigKey.CACHE_HD_ROOT_DIRECTORY);
        rootDirectoryProperty.setCondition(hardDiskCache);
        rootDirectoryProperty.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS));
        rootDirectoryProperty.getServerValidators().add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS));
        diskGroup.addConfigProperty(rootDirectoryProperty);

        // The sub directory layout is stored as 0, 1 or 2, following the option order.
        SelectConfigPropertyNumber subDirectoryProperty = new SelectConfigPropertyNumber(ConfigKey.CACHE_HD_SUB_DIRECTORY);
        subDirectoryProperty.setCondition(hardDiskCache);
        subDirectoryProperty.addOption(new SelectOption<Number>("SubDirPerReport", 0));
        subDirectoryProperty.addOption(new SelectOption<Number>("SubDirPerReportAndAllParameters", 1));
        subDirectoryProperty.addOption(new SelectOption<Number>("SubDirPerReportAndEachParameters", 2));
        diskGroup.addConfigProperty(subDirectoryProperty);

        // The row source cache group is not tied to the cache type selector. Its fields depend
        // only on the row source switch.
        DefaultPropertyGroup rowsourceCacheProp = new DefaultPropertyGroup( "group.cache.rowsource" );
        rowsourceCacheProp.setVisibility( 7 );
        // isDesigner is read when this method runs, so setDesigner must be called before
        // getConfigGroups to take effect.
        rowsourceCacheProp.setNeedPlusLicense( !isDesigner );
        cacheCategory.addProperty( rowsourceCacheProp );

        SimpleBooleanProperty rowsourceEnabled = new SimpleBooleanProperty( ConfigKey.ROWSOURCE_CACHE_ENABLED );
        rowsourceEnabled.setVisibility( 7 );
        rowsourceCacheProp.addConfigProperty( rowsourceEnabled );

        // This condition object is shared by the heap, disk size, time-to-idle and time-to-live
        // fields below.
        ConditionPropertySet isEnabled = new ConditionPropertySet( rowsourceEnabled );
        // maxMemory is cast to int and halved for the heap upper bound; for 4096 MB the heap limit
        // becomes 1 to 2048 MB.
        long maxMemory = UnitNumberInitializer.maxMemory();
        // The cast keeps only the low 32 bits of the long. mbVM / 2 is integer division, so 4095
        // gives 2047, and a value of 1 gives an upper bound of 0, which is below the lower bound
        // of 1.
        int mbVM = (int)maxMemory;
        // The heap size gets only a client range validator. The disk size and the two time
        // settings below also get server validators with the full non-negative int range.
        UnitNumberProperty heap = new UnitNumberProperty( ConfigKey.ROWSOURCE_CACHE_HEAP_SIZE, "config.unit.mb",
                                                          new NumberRangeValidator( 1, mbVM / 2 ) );
        heap.setVisibility( 7 );
        heap.setCondition( isEnabled );
        rowsourceCacheProp.addConfigProperty( heap );

        UnitNumberProperty diskSize = new UnitNumberProperty( ConfigKey.ROWSOURCE_CACHE_DISK_SIZE, "config.unit.mb",
                                                              new NumberRangeValidator( 0, Integer.MAX_VALUE ) );
        diskSize.getServerValidators().add(new AsyncNumberRangeValidator( 0, Integer.MAX_VALUE ));
        diskSize.setVisibility( 7 );
        diskSize.setCondition( isEnabled );
        rowsourceCacheProp.addConfigProperty( diskSize );

        // Time to idle and time to live share the seconds unit and the range 0 to
        // Integer.MAX_VALUE, checked in both the client and the server lists.
        UnitNumberProperty timeToIdle =
            new UnitNumberProperty( ConfigKey.ROWSOURCE_CACHE_TIME_TO_IDLE, "config.unit.seconds",
                                    new NumberRangeValidator( 0, Integer.MAX_VALUE ) );
        timeToIdle.getServerValidators().add(new AsyncNumberRangeValidator( 0, Integer.MAX_VALUE ));
        timeToIdle.setVisibility( 7 );
        timeToIdle.setCondition( isEnabled );
        rowsourceCacheProp.addConfigProperty( timeToIdle );

        UnitNumberProperty timeToLive =
            new UnitNumberProperty( ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE, "config.unit.seconds",
                                    new NumberRangeValidator( 0, Integer.MAX_VALUE ) );
        timeToLive.getServerValidators().add(new AsyncNumberRangeValidator( 0, Integer.MAX_VALUE ));
        timeToLive.setVisibility( 7 );
        timeToLive.setCondition( isEnabled );
        rowsourceCacheProp.addConfigProperty( timeToLive );
        // //// Other ////
        ConfigCategory engineOtherCategory = new ConfigCategory("category.other",
                "com/inet/report/config/icons/newicons/other_48.png", "system-other-options");
        // The other category is added with no properties in this method.
        engineOtherCategory.setVisibility(7);
        systemGroup.addCategory(engineOtherCategory);
        return systemGroup;
    }

    /**
     * Builds the report group with seven categories: font and layout, behaviour, PDF, PostScript,
     * RTF, Excel and text export. It registers FontPropertyInitializer as its last step. No finder
     * lookups are made here.
     */
    private static ConfigGroup createReportGroup(PropertyFinder propertyFinder)
    {
        // ////////////////////////////////////
        // ///// ConfigurationGroup Report ////
        // ////////////////////////////////////
        ConfigGroup reportGroup = new ConfigGroup("categorygroup.report");

        // //// Font and Layout ////
        ConfigCategory fontLayoutCategory = new ConfigCategory("category.fontLayout", "com/inet/report/config/icons/newicons/font_48.png",
                "report-font-layout");
        fontLayoutCategory.setVisibility(7);
        reportGroup.addCategory(fontLayoutCategory);

        DefaultPropertyGroup fontGroup = new DefaultPropertyGroup("group.font");
        fontGroup.setVisibility(7);
        fontLayoutCategory.addProperty(fontGroup);

        // The font path is multi-valued, and DirectoryExistsValidator gets the same isMultiValue()
        // flag as the two character validators.
        DirectoryProperty fontPathProperty = new DirectoryProperty(ConfigKey.FONT_PATH, true);
        fontPathProperty.setVisibility(7);
        fontPathProperty.addAsyncValidator(new DirectoryExistsValidator(fontPathProperty.isMultiValue()));
        fontPathProperty.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS, fontPathProperty.isMultiValue()));
        fontPathProperty.getServerValidators().add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS, fontPathProperty.isMultiValue()));
        fontGroup.addConfigProperty(fontPathProperty);

        SimpleBooleanProperty useNativeFontsProperty = new SimpleBooleanProperty(ConfigKey.USE_NATIVE_FONTS);
        useNativeFontsProperty.setVisibility(7);
        fontGroup.addConfigProperty(useNativeFontsProperty);

        SimpleBooleanProperty fontAutoscalingProperty = new SimpleBooleanProperty(ConfigKey.FONT_AUTO_SCALING);
        fontAutoscalingProperty.setVisibility(7);
        fontGroup.addConfigProperty(fontAutoscalingProperty);

        SimpleBooleanProperty compressFontViewer = new SimpleBooleanProperty(ConfigKey.COMPRESS_FONT_VIEWER);
        compressFontViewer.setVisibility(7);
        fontGroup.addConfigProperty(compressFontViewer);

        DefaultPropertyGroup layoutGroup = new DefaultPropertyGroup("group.layout");
        layoutGroup.setVisibility(7);
        fontLayoutCategory.addProperty(layoutGroup);

        // The orientation options are stored as 1 for portrait and 2 for landscape, so no option
        // uses 0.
        SelectConfigPropertyNumber defaultOrientationProperty = new SelectConfigPropertyNumber(ConfigKey.DEFAULT_ORIENTATION);
        defaultOrientationProperty.setVisibility(7);
        defaultOrientationProperty.addOption(new SelectOption<Number>("Portrait", 1));
        defaultOrientationProperty.addOption(new SelectOption<Number>("Landscape", 2));
        layoutGroup.addConfigProperty(defaultOrientationProperty);

        // The paper sizes are stored as the numbers 1 to 13, in the order the options are added.
        SelectConfigPropertyNumber defaultPaperSizeProperty = new SelectConfigPropertyNumber(ConfigKey.DEFAULT_PAPERSIZE);
        defaultPaperSizeProperty.setVisibility(7);
        defaultPaperSizeProperty.addOption(new SelectOption<Number>("Letter_8_1/2_x_11_in", 1));
        defaultPaperSizeProperty.addOption(new SelectOption<Number>("Letter_Small_8_1/2_x_11_in", 2));
        defaultPaperSizeProperty.addOption(new SelectOption<Number>("Tabloid_11_x_17_in", 3));
        defaultPaperSizeProperty.addOption(new SelectOption<Number>("Ledger_17_x_11_in", 4));
        defaultPaperSizeProperty.addOption(new SelectOption<Number>("Legal_8_1/2_x_14_in", 5));
        defaultPaperSizeProperty.addOption(new SelectOption<Number>("Statement_5_1/2_x_8_1/2_in", 6));
        defaultPaperSizeProperty.addOption(new SelectOption<Number>("Executive_7_1/4_x_10_1/2_in", 7));
        defaultPaperSizeProperty.addOption(new SelectOption<Number>("A3_297_x_420_mm", 8));
        defaultPaperSizeProperty.addOption(new SelectOption<Number>("A4_210_x_297_mm", 9));
        defaultPaperSizeProperty.addOption(new SelectOption<Number>("A4_Small_210_x_297_mm", 10));
        defaultPaperSizeProperty.addOption(new SelectOption<Number>("A5_148_x_210_mm", 11));
        defaultPaperSizeProperty.addOption(new SelectOption<Number>("B4_(JIS)_257_x_364_mm", 12));
        defaultPaperSizeProperty.addOption(new SelectOption<Number>("B5_(JIS)_182_x_257_mm", 13));
        layoutGroup.addConfigProperty(defaultPaperSizeProperty);

        // //// Behaviour ////
        ConfigCategory behaviourCategory = new ConfigCategory("category.behaviour",
                "com/inet/report/config/icons/newicons/behavior_48.png", "report-behaviour");
        behaviourCategory.setVisibility(7);
        reportGroup.addCategory(behaviourCategory);

        DefaultPropertyGroup generalGroup = new DefaultPropertyGroup("group.generalBehaviour");
        generalGroup.setVisibility(7);
        behaviourCategory.addProperty(generalGroup);

        SimpleBooleanProperty prepareReportAfterUserchangeProperty =
            new SimpleBooleanProperty(ConfigKey.ONERROR_EXECUTESQL_WITHOUTSF);
        prepareReportAfterUserchangeProperty.setVisibility(7);
        generalGroup.addConfigProperty(prepareReportAfterUserchangeProperty);

        SimpleBooleanProperty useClientLocaleProperty = new SimpleBooleanProperty(ConfigKey.USE_CLIENT_LOCALE);
        generalGroup.addConfigProperty(useClientLocaleProperty);

        SimpleBooleanProperty useClientTimeZoneProperty = new SimpleBooleanProperty(ConfigKey.USE_CLIENT_TIMEZONE);
        generalGroup.addConfigProperty(useClientTimeZoneProperty);

        SimpleBooleanProperty groupTreeProperty = new SimpleBooleanProperty(ConfigKey.HAS_GROUP_TREE);
        groupTreeProperty.setVisibility(7);
        generalGroup.addConfigProperty(groupTreeProperty);

        SimpleBooleanProperty unknownDataSourceProperty = new SimpleBooleanProperty(ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE);
        unknownDataSourceProperty.setVisibility(7);
        generalGroup.addConfigProperty(unknownDataSourceProperty);

        // The default rendering format uses visibility 3, while every other property in this group
        // that sets visibility uses 7. It stores the strings "htm", "java" and "pdf".
        SelectConfigPropertyString renderingFormatProperty = new SelectConfigPropertyString(ConfigKey.DEFAULT_RENDERING_FORMAT);
        renderingFormatProperty.setVisibility(3);
        renderingFormatProperty.addOption(new SelectOption<String>("htm", "htm"));
        renderingFormatProperty.addOption(new SelectOption<String>("java", "java"));
        renderingFormatProperty.addOption(new SelectOption<String>("pdf", "pdf"));
        generalGroup.addConfigProperty(renderingFormatProperty);

        DefaultPropertyGroup compatibilityGroup = new DefaultPropertyGroup("group.CompatibilitySettings");
        compatibilityGroup.setVisibility(7);
        behaviourCategory.addProperty(compatibilityGroup);

        // Each prompting option stores its own name string unchanged as its value.
        SelectConfigPropertyString promptingProperty = new SelectConfigPropertyString(ConfigKey.PROMPT_BEHAVIOR);
        promptingProperty.setVisibility(7);
        promptingProperty.addOption(new SelectOption<String>("VALUES_MUST_BE_EXPLICITLY_SET", "VALUES_MUST_BE_EXPLICITLY_SET"));
        promptingProperty.addOption(new SelectOption<String>("TAKE_VALUE_FROM_DEFAULT_VALUES", "TAKE_VALUE_FROM_DEFAULT_VALUES"));
        promptingProperty
                .addOption(new SelectOption<String>("NEVER_PROMPT", "NEVER_PROMPT"));
        compatibilityGroup.addConfigProperty(promptingProperty);

        // After the default, the options list the levels 12, 9, 8, 7 and 6 in descending order.
        SelectConfigPropertyNumber caeCompatibility = new SelectConfigPropertyNumber(ConfigKey.COMPATIBILITY_LEVEL);
        caeCompatibility.setVisibility(7);
        // Integer.MAX_VALUE stands for the default, above every numbered level.
        caeCompatibility.addOption(new SelectOption<Number>("default", Integer.MAX_VALUE));
        caeCompatibility.addOption(new SelectOption<Number>("12_x_compliant", 12));
        caeCompatibility.addOption(new SelectOption<Number>("9_x_compliant", 9));
        caeCompatibility.addOption(new SelectOption<Number>("8_x_compliant", 8));
        caeCompatibility.addOption(new SelectOption<Number>("7_x_compliant", 7));
        caeCompatibility.addOption(new SelectOption<Number>("up_to_6_x_compliant", 6));
        compatibilityGroup.addConfigProperty(caeCompatibility);

        DefaultPropertyGroup errorHandlingGroup = new DefaultPropertyGroup("group.ErrorHandling");
        errorHandlingGroup.setVisibility(7);
        behaviourCategory.addProperty(errorHandlingGroup);

        SimpleBooleanProperty tolerateErrorsProperty = new SimpleBooleanProperty(ConfigKey.TOLERATE_ERRORS);
        tolerateErrorsProperty.setVisibility(7);
        errorHandlingGroup.addConfigProperty(tolerateErrorsProperty);

        // Because the condition is ConditionPropertyFalse, the error limit applies only while
        // tolerate errors is off. With tolerate errors on, the limit is conditioned away.
        NumberProperty maxrecoverablesProperty = new NumberProperty(ConfigKey.MAXIMUM_ERRORS, new NumberRangeValidator(0, 10000));
        maxrecoverablesProperty.setVisibility(7);
        maxrecoverablesProperty.getServerValidators().add(new AsyncNumberRangeValidator(0, 10000));
        maxrecoverablesProperty.setCondition(new ConditionPropertyFalse(tolerateErrorsProperty));
        errorHandlingGroup.addConfigProperty(maxrecoverablesProperty);

        // //// PDF ////
        ConfigCategory pdfExportCategory = new ConfigCategory("category.pdfExport",
                "com/inet/report/config/icons/newicons/export_pdf_48.png", "report-export-pdf");
        pdfExportCategory.setVisibility(7);
        pdfExportCategory.setPlusLicenseTextKey("category.pdf.plusMessage");
        reportGroup.addCategory(pdfExportCategory);

        // The Asian font encoding stores Windows code page numbers: 932 for Japanese, 936 for
        // simplified Chinese and 950 for traditional Chinese.
        SelectConfigPropertyNumber encodingProperty = new SelectConfigPropertyNumber(ConfigKey.PDF_ASIAN_FONT_ENCODING);
        encodingProperty.setVisibility(7);
        encodingProperty.addOption(new SelectOption<Number>("japanese", 932));
        encodingProperty.addOption(new SelectOption<Number>("simplifiedChinese", 936));
        encodingProperty.addOption(new SelectOption<Number>("traditionalChinese", 950));
        pdfExportCategory.addProperty(encodingProperty);

        SimpleBooleanProperty useAdobeFonts =
            new SimpleBooleanProperty(ConfigKey.MAP_TO_ADOBE_FONTS);
        useAdobeFonts.setVisibility(7);
        pdfExportCategory.addProperty(useAdobeFonts);

        SimpleBooleanProperty replaceMissingChar =
            new SimpleBooleanProperty(ConfigKey.PDF_REPLACE_MISSING_CHAR);
        replaceMissingChar.setVisibility(7);
        pdfExportCategory.addProperty(replaceMissingChar);

        SimpleBooleanProperty compressTextProperty = new SimpleBooleanProperty(ConfigKey.COMPRESSED_PDF);
        compressTextProperty.setVisibility(7);
        pdfExportCategory.addProperty(compressTextProperty);

        SimpleBooleanProperty taggedProperty = new SimpleBooleanProperty(ConfigKey.TAGGED_PDF);
        taggedProperty.setVisibility(7);
        pdfExportCategory.addProperty(taggedProperty);

        // Every signing field after the enable switch needs the plus license and is conditioned on
        // that switch. The switch itself needs the plus license but has no condition.
        DefaultPropertyGroup pdfGroup = new DefaultPropertyGroup("group.sign");
        pdfGroup.setVisibility(7);
        pdfExportCategory.addProperty(pdfGroup);

        SimpleBooleanProperty enableProperty = new SimpleBooleanProperty(ConfigKey.SIGN_PDF_ENABLED);
        enableProperty.setVisibility(7);
        enableProperty.setNeedPlusLicense(true);
        pdfGroup.addConfigProperty(enableProperty);

        SelectConfigPropertyString keystoreTypeProperty = new SelectConfigPropertyString(ConfigKey.SIGN_KEYSTORE_TYPE);
        keystoreTypeProperty.setVisibility(7);
        keystoreTypeProperty.setNeedPlusLicense(true);
        keystoreTypeProperty.setCondition(new ConditionPropertySet(enableProperty));
        keystoreTypeProperty.addOption(new SelectOption<String>("JKS", "JKS"));
        keystoreTypeProperty.addOption(new SelectOption<String>("JCEKS", "JCEKS"));
        keystoreTypeProperty.addOption(new SelectOption<String>("PKCS12", "PKCS12"));
        pdfGroup.addConfigProperty(keystoreTypeProperty);

        // FileExistsValidator is added both as an async validator and to the server list, so the
        // keystore file's existence is checked in both lists. It also gets the usual character
        // checks.
        FileProperty keystoreFileProperty = new FileProperty(ConfigKey.SIGN_KEYSTORE_FILE);
        keystoreFileProperty.setVisibility(7);
        keystoreFileProperty.setNeedPlusLicense(true);
        keystoreFileProperty.setCondition(new ConditionPropertySet(enableProperty));
        keystoreFileProperty.addAsyncValidator(new FileExistsValidator());
        keystoreFileProperty.getServerValidators().add(new FileExistsValidator());
        keystoreFileProperty.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS, keystoreFileProperty.isMultiValue()));
        keystoreFileProperty.getServerValidators().add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS, keystoreFileProperty.isMultiValue()));
        pdfGroup.addConfigProperty(keystoreFileProperty);

        PasswordTextProperty keystorePasswordProperty = new PasswordTextProperty(ConfigKey.SIGN_KEYSTORE_PASSWORD);
        keystorePasswordProperty.setVisibility(7);
        keystorePasswordProperty.setNeedPlusLicense(true);
        keystorePasswordProperty.setCondition(new ConditionPropertySet(enableProperty));
        pdfGroup.addConfigProperty(keystorePasswordProperty);

        SimpleTextProperty aliasProperty = new SimpleTextProperty(ConfigKey.SIGN_KEY_NAME);
        aliasProperty.setVisibility(7);
        aliasProperty.setNeedPlusLicense(true);
        aliasProperty.setCondition(new ConditionPropertySet(enableProperty));
        pdfGroup.addConfigProperty(aliasProperty);

        PasswordTextProperty keyPasswordProperty = new PasswordTextProperty(ConfigKey.SIGN_KEY_PASSWORD);
        keyPasswordProperty.setVisibility(7);
        keyPasswordProperty.setNeedPlusLicense(true);
        keyPasswordProperty.setCondition(new ConditionPropertySet(enableProperty));
        pdfGroup.addConfigProperty(keyPasswordProperty);

        ValidateSettingsProperty validateKeyStore = new ValidateSettingsProperty(ValidateSettingsProperty.TYPE.KEYSTORE);
        validateKeyStore.setVisibility(7);
        validateKeyStore.setNeedPlusLicense(true);
        validateKeyStore.setCondition(new ConditionPropertySet(enableProperty));
        pdfGroup.addConfigProperty(validateKeyStore);

        // //// PS ////
        ConfigCategory postScriptExportCategory = new ConfigCategory("category.postScriptExport",
                "com/inet/report/config/icons/newicons/export_ps_48.png", "report-export-ps");
        postScriptExportCategory.setVisibility(7);
        reportGroup.addCategory(postScriptExportCategory);
        SimpleBooleanProperty setPageDeviceProperty = new SimpleBooleanProperty(ConfigKey.USE_SET_PAGE_DEVICE);
        setPageDeviceProperty.setVisibility(7);
        postScriptExportCategory.addProperty(setPageDeviceProperty);

        SimpleBooleanProperty compressPropery = new SimpleBooleanProperty(ConfigKey.USE_IMAGE_COMPRESSION);
        compressPropery.setVisibility(7);
        postScriptExportCategory.addProperty(compressPropery);

        DefaultPropertyGroup fontMappingPsGroup = new DefaultPropertyGroup("group.fontmapping.ps");
        fontMappingPsGroup.setVisibility(7);
        postScriptExportCategory.addProperty(fontMappingPsGroup);
        // The false flag is passed to every PostScript, RTF and Excel font mapping select, while
        // the text export font select below is created with true.
        FontSelectConfigProperty fontMappingPsSerifProperty = new FontSelectConfigProperty(ConfigKey.FONTMAPPING_PS_SERIF, false);
        fontMappingPsSerifProperty.setVisibility(7);
        fontMappingPsGroup.addConfigProperty(fontMappingPsSerifProperty);
        FontSelectConfigProperty fontMappingPsSansSerifProperty = new FontSelectConfigProperty(ConfigKey.FONTMAPPING_PS_SANSSERIF, false);
        fontMappingPsSansSerifProperty.setVisibility(7);
        fontMappingPsGroup.addConfigProperty(fontMappingPsSansSerifProperty);
        FontSelectConfigProperty fontMappingPsMonospaceProperty = new FontSelectConfigProperty(ConfigKey.FONTMAPPING_PS_MONOSPACED, false);
        fontMappingPsMonospaceProperty.setVisibility(7);
        fontMappingPsGroup.addConfigProperty(fontMappingPsMonospaceProperty);

        // //// RTF ////
        ConfigCategory richTextFormatExportCategory = new ConfigCategory("category.richTextFormatExport",
                "com/inet/report/config/icons/newicons/export_rtf_48.png", "report-export-rtf");
        richTextFormatExportCategory.setVisibility(7);
        reportGroup.addCategory(richTextFormatExportCategory);

        DefaultPropertyGroup fontMappingRtfGroup = new DefaultPropertyGroup("group.fontmapping.rtf");
        fontMappingRtfGroup.setVisibility(7);
        richTextFormatExportCategory.addProperty(fontMappingRtfGroup);
        FontSelectConfigProperty fontMappingRtfSerifProperty = new FontSelectConfigProperty(ConfigKey.FONTMAPPING_RTF_SERIF, false);
        fontMappingRtfSerifProperty.setVisibility(7);
        fontMappingRtfGroup.addConfigProperty(fontMappingRtfSerifProperty);
        FontSelectConfigProperty fontMappingRtfSansSerifProperty = new FontSelectConfigProperty(ConfigKey.FONTMAPPING_RTF_SANSSERIF, false);
        fontMappingRtfSansSerifProperty.setVisibility(7);
        fontMappingRtfGroup.addConfigProperty(fontMappingRtfSansSerifProperty);
        FontSelectConfigProperty fontMappingRtfMonospaceProperty = new FontSelectConfigProperty(ConfigKey.FONTMAPPING_RTF_MONOSPACED, false);
        fontMappingRtfMonospaceProperty.setVisibility(7);
        fontMappingRtfGroup.addConfigProperty(fontMappingRtfMonospaceProperty);

        // //// XLS ////
        ConfigCategory excelExportCategory = new ConfigCategory("category.msExcel",
                "com/inet/report/config/icons/newicons/export_xls_48.png", "report-export-xls");
        excelExportCategory.setVisibility(7);
        reportGroup.addCategory(excelExportCategory);

        DefaultPropertyGroup fontMappingXlsGroup = new DefaultPropertyGroup("group.fontmapping.xls");
        fontMappingXlsGroup.setVisibility(7);
        excelExportCategory.addProperty(fontMappingXlsGroup);
        FontSelectConfigProperty fontMappingXlsSerifProperty = new FontSelectConfigProperty(ConfigKey.FONTMAPPING_XLS_SERIF, false);
        fontMappingXlsSerifProperty.setVisibility(7);
        fontMappingXlsGroup.addConfigProperty(fontMappingXlsSerifProperty);
        FontSelectConfigProperty fontMappingXlsSansSerifProperty = new FontSelectConfigProperty(ConfigKey.FONTMAPPING_XLS_SANSSERIF, false);
        fontMappingXlsSansSerifProperty.setVisibility(7);
        fontMappingXlsGroup.addConfigProperty(fontMappingXlsSansSerifProperty);
        FontSelectConfigProperty fontMappingXlsMonospaceProperty = new FontSelectConfigProperty(ConfigKey.FONTMAPPING_XLS_MONOSPACED, false);
        fontMappingXlsMonospaceProperty.setVisibility(7);
        fontMappingXlsGroup.addConfigProperty(fontMappingXlsMonospaceProperty);

        // The cell distribution options store their own name strings unchanged, such as
        // "staticlayout" or "singlecell".
        SelectConfigPropertyString cellDistributionProperty = new SelectConfigPropertyString(ConfigKey.XLS_CELLDISTRIBUTION);
        cellDistributionProperty.setVisibility(7);
        cellDistributionProperty.addOption(new SelectOption<String>("staticlayout",
                "staticlayout"));
        cellDistributionProperty.addOption(new SelectOption<String>("oneline",
                "oneline"));
        cellDistributionProperty.addOption(new SelectOption<String>("linebreak",
                "linebreak"));
        cellDistributionProperty.addOption(new SelectOption<String>("multicells",
                "multicells"));
        cellDistributionProperty.addOption(new SelectOption<String>("mergecells",
                "mergecells"));
        cellDistributionProperty.addOption(new SelectOption<String>("singlecell",
                "singlecell"));
        excelExportCategory.addProperty(cellDistributionProperty);

        SimpleBooleanProperty cellTruncateProperty = new SimpleBooleanProperty(ConfigKey.XLS_CELLTRUNCATE);
        cellTruncateProperty.setVisibility(7);
        excelExportCategory.addProperty(cellTruncateProperty);

        // //// TXT ////
        ConfigCategory textExportCategory = new ConfigCategory("category.textExport",
                "com/inet/report/config/icons/newicons/export_txt_48.png", "report-export-txt");
        textExportCategory.setVisibility(7);
        reportGroup.addCategory(textExportCategory);

        // This is the only FontSelectConfigProperty in this class created with true.
        FontSelectConfigProperty textFontNameProperty = new FontSelectConfigProperty(ConfigKey.TXT_FONTNAME, true);
        textFontNameProperty.setVisibility(7);
        textExportCategory.addProperty(textFontNameProperty);

        // Font size bounds 45 to 9999 are checked in the client and on the server.
        FontSizeProperty textFontSizeProperty = new FontSizeProperty(ConfigKey.TXT_FONTSIZE, new FontSizeRangeValidator(45, 9999));
        textFontSizeProperty.setVisibility(7);
        textFontSizeProperty.getServerValidators().add(new AsyncFontSizeRangeValidator(45, 9999));
        textExportCategory.addProperty(textFontSizeProperty);
        // This registration happens each time the report group is built, after the text export
        // properties exist.
        ConfigurationEditHandler.addPropertyInitializer(new FontPropertyInitializer());
        return reportGroup;
    }

    /**
     * Builds five categories: login and IP filter, system permissions, report permissions, report
     * locations and URL parameters. Its only finder lookups are for REMOTEINTERFACE_ENABLED, so
     * the system group must already be in the shared list.
     */
    private static ConfigGroup createSecurityGroup(PropertyFinder propertyFinder)
    {
        // //////////////////////////////////////
        // ///// ConfigurationGroup Security ////
        // //////////////////////////////////////
        ConfigGroup securityGroup = new ConfigGroup("categorygroup.security");

        // //// Login and IPFilter ////
        ConfigCategory loginIpFilterCategory = new ConfigCategory("category.loginIpFilter",
                "com/inet/report/config/icons/newicons/ipfilter_48.png", "security-login-ipfilter");
        loginIpFilterCategory.setVisibility(3);
        securityGroup.addCategory(loginIpFilterCategory);

        DefaultPropertyGroup loginGroup = new DefaultPropertyGroup("group.login");
        loginGroup.setVisibility(3);
        loginIpFilterCategory.addProperty(loginGroup);

        ConfigurationEditHandler.addPropertyInitializer(new LoginTypePropertyInitializer());
        LoginTypProperty loginTypeProperty = new LoginTypProperty(ConfigKey.PERMISSION_LOGINTYPE);
        loginTypeProperty.setVisibility(3);
        loginGroup.addConfigProperty(loginTypeProperty);

        // The login URL is needed for "automatic" and for each provider that reports needsUrl.
        List<ConfigCondition> urlNeededConditions = new ArrayList<ConfigCondition>();
        // "automatic" is always added first, so the OR condition below has at least one member
        // even when no AuthenticationProvider is loaded.
        urlNeededConditions.add(new ValueCondition(loginTypeProperty, "automatic"));
        List<AuthenticationProvider> authenticationProviders = ServerPluginManager.getInstance().get(AuthenticationProvider.class);
        // Each loaded provider whose needsUrl returns true adds a comparison against its name().
        // For example, providers named "sso" (true) and "local" (false) give the OR of "automatic"
        // and "sso".
        for( AuthenticationProvider authenticationProvider : authenticationProviders )
        {
            if( authenticationProvider.needsUrl() )
            {
                urlNeededConditions.add(new ValueCondition(loginTypeProperty, authenticationProvider.name()));
            }
        }
        // The array is typed ValueCondition, which holds because only ValueCondition instances are
        // added to the list.
        ConditionOr urlNeededCondition = new ConditionOr(urlNeededConditions.toArray(new ValueCondition[urlNeededConditions.size()]));

        // The login URL field and the trust-all switch below share one urlNeededCondition object,
        // so both follow the same login types.
        SimpleTextProperty loginUrlProperty = new SimpleTextProperty(ConfigKey.PERMISSION_LOGINURL);
        loginUrlProperty.setVisibility(3);
        loginUrlProperty.setCondition(urlNeededCondition);
        loginUrlProperty.addAsyncValidator(new LoginUrlValidator());
        loginGroup.addConfigProperty(loginUrlProperty);

        SimpleBooleanProperty loginUrlTrustAllCertificatesProperty =
            new SimpleBooleanProperty(ConfigKey.PERMISSION_LOGINURL_TRUSTALL);
        loginUrlTrustAllCertificatesProperty.setVisibility(3);
        loginUrlTrustAllCertificatesProperty.setCondition(urlNeededCondition);
        loginGroup.addConfigProperty(loginUrlTrustAllCertificatesProperty);

        // The guest switch is looked up by key in the components group for the user directory
        // guest condition and link. KnownUsersInitializer also reads its stored value from the
        // configuration.
        SimpleBooleanProperty guestAccountProperty =
            new SimpleBooleanProperty(ConfigKey.PERMISSION_GUEST_ACTIVATED);
        loginGroup.addConfigProperty(guestAccountProperty);

        SimpleTextProperty guestNameProperty = new SimpleTextProperty(ConfigKey.PERMISSION_GUEST_USERNAME);
        guestNameProperty.setCondition(new ConditionPropertySet(guestAccountProperty));
        guestNameProperty.addClientValidator(new NotEmptyValidator());
        // The guest name is nested under the guest switch rather than the group; it is shown only
        // while guests are enabled and must not be empty.
        guestAccountProperty.addConfigProperty(guestNameProperty);

        DefaultPropertyGroup ipFilterGroup = new DefaultPropertyGroup("group.IPFilter");
        ipFilterGroup.setVisibility(3);
        loginIpFilterCategory.addProperty(ipFilterGroup);
        IPFilterProperty ipFilterProperty = new IPFilterProperty(ConfigKey.REMOTE_INTERFACE_IPFILTER);
        ipFilterProperty.setVisibility(3);
        // This lookup depends on the system group already being in the list; if it is not found
        // the finder returns null and the condition wraps null.
        ipFilterProperty.setCondition(new ConditionPropertySet(propertyFinder.getProperty(ConfigKey.REMOTEINTERFACE_ENABLED,
                SimpleBooleanProperty.class)));
        // The third argument "system-webserver" is the same string the web server category was
        // created with in the system group.
        ConfigLink webServer =
            new ConfigLink("link.remoteinterface", "link.remoteinterface.description", "system-webserver");
        // Same property as the condition above, so the link enables exactly the switch that
        // controls visibility of the filter.
        webServer.addProperty(propertyFinder.getProperty(ConfigKey.REMOTEINTERFACE_ENABLED, SimpleBooleanProperty.class));
        ipFilterProperty.setLinkTo(webServer);
        ipFilterGroup.addConfigProperty(ipFilterProperty);

        // //// System Permissions ////
        ConfigCategory systemPermissionsCategory = new ConfigCategory("category.systemPermissions",
                "com/inet/report/config/icons/newicons/systemrights_48.png", "security-system-permissions");
        systemPermissionsCategory.setPlusLicenseTextKey("category.systemPermissions.plusMessage");
        systemPermissionsCategory.setVisibility(3);
        securityGroup.addCategory(systemPermissionsCategory);

        SimpleBooleanProperty systemPermissionEnabled = new SimpleBooleanProperty(ConfigKey.SYSTEMPERMISSION_ENABLED);
        systemPermissionEnabled.setVisibility(3);
        systemPermissionsCategory.addProperty(systemPermissionEnabled);

        // The declared type PermissionsPropertyWithKnownUsers is the class that
        // KnownUsersInitializer returns from getType.
        PermissionsPropertyWithKnownUsers<?> systemPermissionProperties =
            new SystemPermissionsProperty(ConfigKey.SYSTEMPERMISSIONS);
        systemPermissionProperties.setCondition(new ConditionPropertySet(systemPermissionEnabled));
        // The known-users initializer fills the permission editor with current users and groups
        // each time it is initialized.
        ConfigurationEditHandler.addPropertyInitializer(new KnownUsersInitializer());
        ConfigurationEditHandler.addPropertyInitializer(new ActiveRepoInitializer());
        systemPermissionsCategory.addProperty(systemPermissionProperties);

        // //// Report Permission ////
        ConfigCategory reportPermissionsCategory = new ConfigCategory("category.reportPermissions",
                "com/inet/report/config/icons/newicons/reportPermission_48.png", "security-report-permissions");
        // The report permissions category sets neither visibility nor a plus-license message key.
        securityGroup.addCategory(reportPermissionsCategory);

        // The components group looks up this switch by key and SimpleBooleanProperty type for the
        // user directory permission condition and link. Both the key and the class must stay for
        // that lookup to succeed.
        SimpleBooleanProperty reportPermissionEnabled = new SimpleBooleanProperty(ConfigKey.PERMISSION_ENABLED);
        reportPermissionsCategory.addProperty(reportPermissionEnabled);

        ReportPermissionsProperty reportProperties = new ReportPermissionsProperty(ConfigKey.PERMISSION);
        reportProperties.setCondition(new ConditionPropertySet(reportPermissionEnabled));
        reportPermissionsCategory.addProperty(reportProperties);

        // //// Report Locations ////
        ConfigCategory reportLocationsCategory = new ConfigCategory("category.reportLocations",
                "com/inet/report/config/icons/newicons/reportLocation_48.png", "security-report-locations");
        reportLocationsCategory.setPlusLicenseTextKey("category.reportLocations.plusMessage");
        securityGroup.addCategory(reportLocationsCategory);

        // REPOSITORY_ENABLED is the master switch for report locations. The location group and
        // each switch and editor inside it get their own ConditionPropertySet on it.
        SimpleBooleanProperty reportLocationEnabled = new SimpleBooleanProperty(ConfigKey.REPOSITORY_ENABLED);
        reportLocationsCategory.addProperty(reportLocationEnabled);

        DefaultPropertyGroup locationGroup = new DefaultPropertyGroup("reportlocations.group.permitted");
        locationGroup.setCondition(new ConditionPropertySet(reportLocationEnabled));
        reportLocationsCategory.addProperty(locationGroup);

        SimpleBooleanProperty reportFileLocationEnabled = new SimpleBooleanProperty(ConfigKey.FILELOCATION_ENABLED);
        reportFileLocationEnabled.setCondition(new ConditionPropertySet(reportLocationEnabled));
        locationGroup.addConfigProperty(reportFileLocationEnabled);

        SimpleBooleanProperty reportJndiLocationEnabled = new SimpleBooleanProperty(ConfigKey.JNDILOCATION_ENABLED);
        reportJndiLocationEnabled.setCondition(new ConditionPropertySet(reportLocationEnabled));
        locationGroup.addConfigProperty(reportJndiLocationEnabled);

        // The repository location switch exists only when the repository plugin is loaded.
        if( REPOSITORY_PLUGIN )
        {
            SimpleBooleanProperty reportRepoLocationEnabled = new SimpleBooleanProperty(ConfigKey.REPOLOCATION_ENABLED);
            reportRepoLocationEnabled.setCondition(new ConditionPropertySet(reportLocationEnabled));
            reportRepoLocationEnabled.setNeedPlusLicense(true);
            locationGroup.addConfigProperty(reportRepoLocationEnabled);
        }

        // The localhost switch is added after the optional repository switch, so its position
        // within the group depends on whether the repository plugin is loaded.
        SimpleBooleanProperty localhostEnabled = new SimpleBooleanProperty(ConfigKey.LOCALHOST_ENABLED);
        localhostEnabled.setCondition(new ConditionPropertySet(reportLocationEnabled));
        locationGroup.addConfigProperty(localhostEnabled);

        ReportLocationsProperty reportLocationsProperty = new ReportLocationsProperty(ConfigKey.REPOSITORY);
        reportLocationsProperty.setCondition(new ConditionPropertySet(reportLocationEnabled));
        locationGroup.addConfigProperty(reportLocationsProperty);

        // //// URL Parameter ////
        ConfigCategory urlParameterCategory = new ConfigCategory("category.urlParameter",
                "com/inet/report/config/icons/newicons/urlparam_48.png", "security-report-url-parameter");
        securityGroup.addCategory(urlParameterCategory);

        // Each URL parameter permission is an unconditioned switch stored under its own
        // ALLOW_PARAM key.
        SimpleBooleanProperty allowParamDatasourceProperty = new SimpleBooleanProperty(ConfigKey.ALLOW_PARAM_DATASOURCE);
        urlParameterCategory.addProperty(allowParamDatasourceProperty);

        SimpleBooleanProperty allowParamPasswordProperty = new SimpleBooleanProperty(ConfigKey.ALLOW_PARAM_PASSWORD);
        urlParameterCategory.addProperty(allowParamPasswordProperty);

        SimpleBooleanProperty allowParamPromptProperty = new SimpleBooleanProperty(ConfigKey.ALLOW_PARAM_PROMPT);
        urlParameterCategory.addProperty(allowParamPromptProperty);

        SimpleBooleanProperty allowParamInitProperty = new SimpleBooleanProperty(ConfigKey.ALLOW_PARAM_INIT);
        urlParameterCategory.addProperty(allowParamInitProperty);

        SimpleBooleanProperty allowParamSprocProperty = new SimpleBooleanProperty(ConfigKey.ALLOW_PARAM_SPROC);
        urlParameterCategory.addProperty(allowParamSprocProperty);

        SimpleBooleanProperty allowParamSFProperty = new SimpleBooleanProperty(ConfigKey.ALLOW_PARAM_SF);
        urlParameterCategory.addProperty(allowParamSFProperty);

        SimpleBooleanProperty allowParamGFProperty = new SimpleBooleanProperty(ConfigKey.ALLOW_PARAM_GF);
        urlParameterCategory.addProperty(allowParamGFProperty);

        SimpleBooleanProperty allowParamQueryFileProperty = new SimpleBooleanProperty(ConfigKey.ALLOW_PARAM_QUERYFILE);
        urlParameterCategory.addProperty(allowParamQueryFileProperty);

        SimpleBooleanProperty allowParamStopAfterPageProperty = new SimpleBooleanProperty(ConfigKey.ALLOW_PARAM_STOPAFTERPAGE);
        urlParameterCategory.addProperty(allowParamStopAfterPageProperty);

        return securityGroup;
    }

    /**
     * Builds the ad hoc category only with the ad hoc plugin, the repository category only with
     * the repository plugin, and always the email category. It looks up the guest switch and the
     * report permission switch from the security group through the finder.
     */
    private static ConfigGroup createComponentsGroup(PropertyFinder propertyFinder)
    {
        // ////////////////////////////////////////
        // ///// ConfigurationGroup Components ////
        // ////////////////////////////////////////
        ConfigGroup componentsGroup = new ConfigGroup("categorygroup.components");

        // Without the repository plugin an empty group stands in so the repository option
        // conditions below always get a non-null property.
        ConfigProperty repositoryProperty;
        if( REPOSITORY_PLUGIN )
        {
            // With the plugin loaded, this single RepositoryProperty is both the editor placed in
            // the repository category and the target of the RepositoryAvailableCondition objects
            // on the ad hoc options.
            repositoryProperty = new RepositoryProperty(ConfigKey.CCREPOSITORY_PATHLIST);
        }
        else
        {
            // The group with an empty string id is only handed to RepositoryAvailableCondition. It
            // is never added to a category, because the repository category is not built without
            // the plugin.
            repositoryProperty = new DefaultPropertyGroup("");
        }

        if( ADHOC_PLUGIN )
        {
            ConfigCategory adhocCategory = new ConfigCategory("category.adHoc",
                    "com/inet/report/config/icons/newicons/adhoc_48.png", "components-adhoc");
            adhocCategory.setPlusLicenseTextKey("category.adHoc.plusMessage");
            componentsGroup.addCategory(adhocCategory);

            // Every ad hoc field below is conditioned on this switch through the shared
            // enabledCondition, either directly or through the group that holds it.
            SimpleBooleanProperty adhocEnabled = new SimpleBooleanProperty(ConfigKey.ADHOC_ENABLED);
            adhocCategory.addProperty(adhocEnabled);
            ConditionPropertySet enabledCondition = new ConditionPropertySet(adhocEnabled);

            // The data location is stored as 0 for internal, 1 for directory and 2 for repository.
            // Only the repository option carries a condition.
            SelectConfigPropertyNumber locationType = new SelectConfigPropertyNumber(ConfigKey.ADHOC_DATALOCATION_TYPE);
            locationType.setCondition(enabledCondition);
            locationType.addOption(new SelectOption<Number>("internal", 0));
            locationType.addOption(new SelectOption<Number>("directory", 1));
            // The repository option is available only when the repository condition holds on the
            // property chosen above.
            locationType.addOption(new SelectOption<Number>("repository", 2,
                    new RepositoryAvailableCondition(repositoryProperty), true));
            locationType.addClientValidator(new OriginalValueUnselectableValidator<Number>());
            adhocCategory.addProperty(locationType);

            DirectoryProperty directoryLocation = new DirectoryProperty(ConfigKey.ADHOC_DATALOCATION_DIRECTORY);
            // Each location field is tied to its option value, "1" for directory and "2" for
            // repository.
            directoryLocation.setCondition(new ConditionAnd(enabledCondition, new ValueCondition(locationType, "1")));
            // When the directory option is chosen, the directory must not be empty and must exist.
            // DirectoryExistsValidator receives false here.
            directoryLocation.addClientValidator(new NotEmptyValidator());
            directoryLocation.addAsyncValidator(new DirectoryExistsValidator(false));
            directoryLocation.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS, directoryLocation.isMultiValue()));
            directoryLocation.getServerValidators().add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS, directoryLocation.isMultiValue()));
            adhocCategory.addProperty(directoryLocation);

            // The repository root is free text with no validator of any kind.
            SimpleTextProperty repositoryLocation = new SimpleTextProperty(ConfigKey.ADHOC_DATALOCATION_ROOT);
            repositoryLocation.setCondition(new ConditionAnd(enabledCondition, new ValueCondition(locationType, "2")));
            adhocCategory.addProperty(repositoryLocation);

            SelectConfigPropertyString saveLocationType = new SelectConfigPropertyString(ConfigKey.ADHOC_SAVE_ENABLED);
            saveLocationType.setCondition(enabledCondition);
            // Stored values are the strings "false", "true" and "repo"; the directory field below
            // checks "true".
            saveLocationType.addOption(new SelectOption<String>("dontsave", "false"));
            saveLocationType.addOption(new SelectOption<String>("directory", "true"));
            saveLocationType.addOption(new SelectOption<String>("repository", "repo",
                    new RepositoryAvailableCondition(repositoryProperty), true));
            saveLocationType.addClientValidator(new OriginalValueUnselectableValidator<String>());
            adhocCategory.addProperty(saveLocationType);

            DirectoryProperty saveDirectoryLocation = new DirectoryProperty(ConfigKey.ADHOC_SAVE_DIRECTORY);
            saveDirectoryLocation.setCondition(new ConditionAnd(enabledCondition, new ValueCondition(saveLocationType, "true")));
            saveDirectoryLocation.addClientValidator(new NotEmptyValidator());
            saveDirectoryLocation.addAsyncValidator(new DirectoryExistsValidator(false));
            saveDirectoryLocation.addClientValidator(new InvalidCharacterValidator(INVALID_DIR_CHARS, saveDirectoryLocation.isMultiValue()));
            saveDirectoryLocation.getServerValidators().add(new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator(INVALID_DIR_CHARS, saveDirectoryLocation.isMultiValue()));
            adhocCategory.addProperty(saveDirectoryLocation);

            DefaultPropertyGroup uploadGroup = new DefaultPropertyGroup("group.adhoc.upload");
            uploadGroup.setCondition(enabledCondition);
            adhocCategory.addProperty(uploadGroup);

            SimpleBooleanProperty uploadEnabled = new SimpleBooleanProperty(ConfigKey.ADHOC_UPLOAD_ENABLED);
            uploadGroup.addConfigProperty(uploadEnabled);

            // Unlike the system group's NumberProperty fields, this one is created without a
            // validator in its constructor. Its range is added afterwards as a client validator.
            NumberProperty sizeLimit = new NumberProperty(ConfigKey.ADHOC_UPLOAD_SIZELIMIT);
            sizeLimit.setCondition(new ConditionAnd(enabledCondition, new ConditionPropertySet(uploadEnabled)));
            // These limits are checked only in the client; no server validator is added.
            sizeLimit.addClientValidator(new NumberRangeValidator(1, 1000000));
            uploadGroup.addConfigProperty(sizeLimit);

            NumberProperty columnLimit = new NumberProperty(ConfigKey.ADHOC_UPLOAD_COLUMNLIMIT);
            columnLimit.setCondition(new ConditionAnd(enabledCondition, new ConditionPropertySet(uploadEnabled)));
            columnLimit.addClientValidator(new NumberRangeValidator(1, 1000));
            uploadGroup.addConfigProperty(columnLimit);

            DefaultPropertyGroup downloadGroup = new DefaultPropertyGroup("group.adhoc.download");
            downloadGroup.setCondition(enabledCondition);
            adhocCategory.addProperty(downloadGroup);

            // Both download switches are created inline and kept in no variable, because nothing
            // else in this class refers to them.
            downloadGroup.addConfigProperty(new SimpleBooleanProperty(ConfigKey.ADHOC_DOWNLOAD_STATE_ENABLED));

            downloadGroup.addConfigProperty(new SimpleBooleanProperty(ConfigKey.ADHOC_DOWNLOAD_RPT_ENABLED));

            DefaultPropertyGroup renderingGroup = new DefaultPropertyGroup("group.adhoc.rendering");
            renderingGroup.setCondition(enabledCondition);
            adhocCategory.addProperty(renderingGroup);

            // The ad hoc rendering format stores 0, 1 or 2 for PDF, JPG and PNG. It has no
            // condition of its own, only that of renderingGroup.
            SelectConfigPropertyNumber renderingProperty = new SelectConfigPropertyNumber(ConfigKey.ADHOC_RENDERING_FORMAT);
            renderingProperty.addOption(new SelectOption<Number>("PDF", 0));
            renderingProperty.addOption(new SelectOption<Number>("JPG", 1));
            renderingProperty.addOption(new SelectOption<Number>("PNG", 2));
            renderingGroup.addConfigProperty(renderingProperty);
        }

        if( REPOSITORY_PLUGIN )
        {
            // //// Repository Locations ////
            ConfigCategory repositoryLocationsCategory = new ConfigCategory("category.repository",
                    "com/inet/report/config/icons/newicons/repository_48.png", "components-repository");
            repositoryLocationsCategory.setPlusLicenseTextKey("category.repository.plusMessage");
            componentsGroup.addCategory(repositoryLocationsCategory);

            // All three repository groups are marked as needing the plus license. The category
            // itself only sets the message key.
            DefaultPropertyGroup repositoryGroup = new DefaultPropertyGroup("group.repository");
            repositoryGroup.setNeedPlusLicense(true);
            repositoryLocationsCategory.addProperty(repositoryGroup);

            repositoryGroup.addConfigProperty(repositoryProperty);

            DefaultPropertyGroup userDirectory = new DefaultPropertyGroup("group.userdirectories");
            userDirectory.setNeedPlusLicense(true);
            repositoryLocationsCategory.addProperty(userDirectory);

            // The user directory switch is part of both conditions below: the guest option's and
            // the initial permissions'.
            SimpleBooleanProperty userDirectoryEnabled = new SimpleBooleanProperty(ConfigKey.USERDIRECTORIES_ENABLED);
            userDirectory.addConfigProperty(userDirectoryEnabled);
            ConditionPropertySet userDirectoryEnabledCondition = new ConditionPropertySet(userDirectoryEnabled);

            SimpleBooleanProperty userDirectoryGuestEnabled = new SimpleBooleanProperty(ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED);
            // Guest user directories are nested under the user directory switch and also need the
            // guest account on, with a link to enable it.
            userDirectoryEnabled.addConfigProperty(userDirectoryGuestEnabled);
            // Works only because the security group was added to the list before this group is
            // created; reordering getConfigGroups would make this null.
            ConfigProperty guestActivated = propertyFinder.getProperty(ConfigKey.PERMISSION_GUEST_ACTIVATED, SimpleBooleanProperty.class);
            userDirectoryGuestEnabled.setCondition(new ConditionAnd(userDirectoryEnabledCondition, new ConditionPropertySet(guestActivated)));
            // This link is created with a single string and then gets a help key pointing into the
            // login section. The other links are built with three strings instead.
            ConfigLink guestLoginLink = new ConfigLink("link.enableGuestAccount");
            guestLoginLink.addProperty(guestActivated);
            guestLoginLink.setHelpKey("security-login-ipfilter-login");
            userDirectoryGuestEnabled.setLinkTo(guestLoginLink);

            // This ReportPermissionsProperty is created with an extra true argument, unlike the
            // main report permission editor in the security group.
            ReportPermissionsProperty userInitialPermissions = new ReportPermissionsProperty(ConfigKey.USERDIRECTORIES_PERMISSIONS, true);
            // Also resolved from the security group built earlier; the link below toggles the same
            // property the condition checks.
            ConfigProperty userReportPermissionEnabled = propertyFinder.getProperty(ConfigKey.PERMISSION_ENABLED, SimpleBooleanProperty.class);
            userInitialPermissions.setCondition(new ConditionAnd(userDirectoryEnabledCondition, new ConditionPropertySet(userReportPermissionEnabled)));
            ConfigLink reportPermissionLink =
                new ConfigLink("link.reportpermissions", "link.reportpermissions.description",
                        "security-report-permissions");
            reportPermissionLink.addProperty(userReportPermissionEnabled);
            userInitialPermissions.setLinkTo(reportPermissionLink);

            DefaultPropertyGroup permissionGroups = new DefaultPropertyGroup("group.userdirpermissions");
            permissionGroups.setNeedPlusLicense(true);
            repositoryLocationsCategory.addProperty(permissionGroups);
            permissionGroups.addConfigProperty(userInitialPermissions);
        }

        // //// Email ////
        ConfigCategory emailCategory = new ConfigCategory("category.email", "com/inet/report/config/icons/newicons/email_48.png",
                "components-email");
        emailCategory.setVisibility(7);
        componentsGroup.addCategory(emailCategory);

        SimpleTextProperty supportMailAdressProperty = new SimpleTextProperty(ConfigKey.SUPPORT_EMAIL);
        supportMailAdressProperty.setVisibility(7);
        supportMailAdressProperty.addAsyncValidator(new EmailValidator());
        emailCategory.addProperty(supportMailAdressProperty);

        // The mail server group uses visibility 3, while the email category and the support
        // address use 7.
        DefaultPropertyGroup emailServerGroup = new DefaultPropertyGroup("group.emailserver");
        emailServerGroup.setVisibility(3);
        emailCategory.addProperty(emailServerGroup);

        // Host and port are edited as one combined property over two keys, and the POP3 server
        // below is built the same way.
        HostAndPortProperty smtpProperty = new HostAndPortProperty(ConfigKey.MAIL_SMTPHOST, ConfigKey.MAIL_SMTPPORT);
        emailServerGroup.addConfigProperty(smtpProperty);

        SelectConfigPropertyString encryptionMethod = new SelectConfigPropertyString(ConfigKey.MAIL_ENCRYPTION);
        // The encryption values are the MailEncryption constant names returned by name(): NONE,
        // STARTTLS and SSL.
        encryptionMethod.addOption(new SelectOption<String>("none", MailEncryption.NONE.name()));
        encryptionMethod.addOption(new SelectOption<String>("starttls", MailEncryption.STARTTLS.name()));
        encryptionMethod.addOption(new SelectOption<String>("ssl", MailEncryption.SSL.name()));
        emailServerGroup.addConfigProperty(encryptionMethod);

        // Authentication is stored as 0 to 3. The POP3 condition and the credential condition
        // below both compare against these numbers.
        SelectConfigPropertyNumber authenticationMethod = new SelectConfigPropertyNumber(ConfigKey.MAIL_AUTHENTICATION);
        authenticationMethod.addOption(new SelectOption<Number>("none", 0));
        authenticationMethod.addOption(new SelectOption<Number>("smtp", 1));
        authenticationMethod.addOption(new SelectOption<Number>("pop3", 2));
        authenticationMethod.addOption(new SelectOption<Number>("smtpPop3", 3));
        emailServerGroup.addConfigProperty(authenticationMethod);

        // It is declared as CombinedProperty, a supertype of HostAndPortProperty as this
        // assignment shows, and is conditioned on method 2 or 3.
        CombinedProperty pop3Property = new HostAndPortProperty(ConfigKey.MAIL_POP3HOST, ConfigKey.MAIL_POP3PORT);
        // The POP3 server is needed for authentication 2 (pop3) and 3 (smtp plus pop3).
        pop3Property.setCondition(new ConditionOr(new ValueCondition(authenticationMethod, "2"), new ValueCondition(
                authenticationMethod, "3")));
        emailServerGroup.addConfigProperty(pop3Property);

        // Any method above 0 needs user name and password.
        GreaterThan needsPasswordCondition = new GreaterThan(authenticationMethod, 0);

        // The single GreaterThan object is shared by the user name and password fields. Method 0
        // conditions both away, and methods 1, 2 and 3 bring both in.
        SimpleTextProperty usernameProperty = new SimpleTextProperty(ConfigKey.MAIL_USER);
        usernameProperty.setCondition(needsPasswordCondition);
        emailServerGroup.addConfigProperty(usernameProperty);

        PasswordTextProperty passwordProperty = new PasswordTextProperty(ConfigKey.MAIL_PASSWORD);
        passwordProperty.setCondition(needsPasswordCondition);
        emailServerGroup.addConfigProperty(passwordProperty);

        // The sender address has no condition and no validator, unlike the support address, which
        // gets EmailValidator.
        SimpleTextProperty senderAddressProperty = new SimpleTextProperty(ConfigKey.MAIL_SENDER);
        emailServerGroup.addConfigProperty(senderAddressProperty);

        ValidateSettingsProperty validateSettingsProperty = new ValidateSettingsProperty(ValidateSettingsProperty.TYPE.EMAIL);
        emailServerGroup.addConfigProperty(validateSettingsProperty);
        if( THEME_PLUGIN )
        {
        }

        // When neither the ad hoc nor the repository plugin is loaded, the components group holds
        // only the email category.
        return componentsGroup;
    }

    /**
     * Supplies the list of users and groups to every permission property with known users.
     */
    private final static class KnownUsersInitializer extends PropertyInitializer<PermissionsPropertyWithKnownUsers<Serializable>>
    {

        /**
         * Fills both known lists of a permission property from the current users-and-groups
         * provider, and adds the guest name to the users when the configuration has the guest
         * account switched on.
         */
        @Override
        public void initializeProperty( PermissionsPropertyWithKnownUsers<Serializable> realProp, Configuration configuration )
        {
            // The provider is fetched again on each call rather than kept in a field.
            UsersAndGroupsProvider provider = UsersAndGroupsProviderFactory.getProvider();
            // Copied into a new list so the guest name can be inserted without changing the
            // provider's list.
            List<String> users = new ArrayList<String>(provider.getUsers());
            // A missing value parses as false, so no guest is added unless the key is "true".
            boolean guestAccountActive = Boolean.parseBoolean(configuration.get(ConfigKey.PERMISSION_GUEST_ACTIVATED.getKey()));
            // Example: with provider users [u1, u2], the guest switch "true" and no guest name
            // stored, the result is [default guest name, u1, u2]. With the switch unset or
            // "false", it stays [u1, u2].
            if( guestAccountActive )
            {
                // The guest name goes first and falls back to the key default when unset.
                users.add(0, configuration.get(ConfigKey.PERMISSION_GUEST_USERNAME.getKey(), ConfigKey.PERMISSION_GUEST_USERNAME.getDefault()));
            }
            realProp.setKnownUsers(users);
            // Groups are passed straight from the provider. Only the user list gets the guest
            // entry.
            realProp.setKnownGroups(provider.getGroups());
        }

        @Override
        public Class<?> getType()
        {
            // Returns the raw class, so the Serializable type argument of the generic base class
            // is not part of the returned Class object.
            return PermissionsPropertyWithKnownUsers.class;
        }

    }

    /**
     * Must be set before the structure is built; the row source cache group reads it during
     * creation.
     */
    public static void setDesigner(boolean designer) {
        // The flag is a static field, so it holds for every later build until setDesigner is
        // called again.
        isDesigner = designer;
    }

    /**
     * It defaults to false, so the row source cache group needs the plus license until
     * setDesigner(true) has been called before a build.
     */
    private static boolean isDesigner;

    /**
     * Resolves a key and a property class to a property already present in the groups list it was
     * given. It serves condition and link targets that live in other groups.
     */
    private static class PropertyFinder
    {

        private final List<ConfigGroup> groups;

        private PropertyFinder(List<ConfigGroup> groups)
        {
            // Only the reference is stored. Groups that getConfigGroups appends after construction
            // are therefore searched by later getProperty calls.
            this.groups = groups;
        }

        /**
         * Walks groups, then categories, then the property tree depth first and returns the first
         * match in that order; returns null if no match, so callers must keep the build order that
         * puts the target earlier.
         */
        public <T extends Serializable> ConfigProperty<T> getProperty( ConfigKey key, Class<? extends ConfigProperty<T>> type )
        {
            for( ConfigGroup group : groups )
            {
                for( ConfigCategory category : group.getCategories() )
                {
                    // The cast is unchecked. The type filter applied in getPropertyFromList is
                    // what makes the returned object an instance of the requested class.
                    ConfigProperty<T> result = (ConfigProperty<T>)getPropertyFromList(key, type, category.getProperties());
                    if( result != null )
                        return result;
                }
            }
            return null;
        }

        private ConfigProperty<?> getPropertyFromList( ConfigKey key, Class<? extends ConfigProperty<?>> name,
                                                       List<ConfigProperty<?>> props )
        {
            // Leaf properties may have no child list; a null list ends this branch.
            if( props == null )
                return null;
            // Properties are visited in list order, and each one is checked before its children.
            // The first hit in this depth-first walk ends the search.
            for( ConfigProperty<?> prop : props )
            {
                // Properties without a key such as plain groups match only when a null key is
                // searched and the type fits.
                if( prop.getConfigKey() == null )
                {
                    if( key == null && name.isAssignableFrom( prop.getClass() ) )
                        return prop;
                }
                else
                {
                    // A key match whose class is not assignable to the requested type is skipped.
                    // The search then continues into its children and later siblings instead of
                    // stopping there.
                    if( prop.getConfigKey().equals( key ) && name.isAssignableFrom( prop.getClass() ) )
                        return prop;
                }
                // Children are searched after the property itself, so a parent with the same key
                // and type wins over a nested one.
                ConfigProperty<?> subProp = getPropertyFromList(key, name, prop.getChildProperties());
                // The type check is repeated here because the recursive call already applied it; a
                // non-null child result therefore always passes.
                if( subProp != null && name.isAssignableFrom( subProp.getClass() ))
                    return subProp;
            }
            return null;
        }

    }
}
