/*
 * Builds the tree of configuration groups, categories, property groups and properties that
 * describes every editable setting, with each property's validators, display conditions, license
 * flags and cross-links. getConfigGroups creates four groups in a fixed order (system, report,
 * security, components). It adds each one to a list that a PropertyFinder searches, so a later
 * group can condition on or link to a property object built by an earlier group. Building the tree
 * also registers property initializers with ConfigurationEditHandler, including the nested
 * KnownUsersInitializer. setDesigner must be called before getConfigGroups to affect the row
 * source cache group, and a static initializer installs the system permission converter once when
 * the class loads.
 */
package com.inet.report.config.structure;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationEditHandler;
import com.inet.report.config.structure.init.ActiveRepoInitializer;
import com.inet.report.config.structure.init.FontSelectInitializer;
import com.inet.report.config.structure.init.LicenseInitializer;
import com.inet.report.config.structure.init.LoginTypeInitializer;
import com.inet.report.config.structure.init.PropertyInitializer;
import com.inet.report.config.structure.init.UnitNumberInitializer;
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
import com.inet.report.config.structure.model.validator.async.LogFileValidator;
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
 * This class contains the structure of the configuration category
 */
public class ConfigurationStructure
{
    /**
     * This is the id of the category where the cache is configured.
     */
    public static final String CATEGORY_CACHE = "category.cache";

    /** Characters that are not allowed in directory and file paths */
    public static final String INVALID_DIR_CHARS = "*?\"<>|";

    /**
     * Runs once when the class is initialized, before any caller can reach getConfigGroups. The
     * converter is therefore in place on SystemPermissionsProperty before createSecurityGroup
     * constructs a SystemPermissionsProperty instance.
     */
    static
    {
        // The converter is set statically on the property class, not on a single instance, so it
        // applies to every SystemPermissionsProperty built in any call of getConfigGroups.
        SystemPermissionsProperty.setConverter( new SystemPermissionConverterServer() );
    }

    /**
     * Returns a list with all configuration groups in this configuration.
     *
     * @return a list with all configuration groups in this configuration
     */
    public static List<ConfigGroup> getConfigGroups()
    {
        // A new list and new property objects are created on every call; nothing in this class
        // keeps or reuses an earlier tree, so two calls return independent structures.
        List<ConfigGroup> configGroups = new ArrayList<ConfigGroup>();
        // The finder keeps a reference to this same list, not a copy. It sees each group as soon
        // as the add below has run, and a lookup finds only properties in groups that were added
        // before the lookup.
        final PropertyFinder finder = new PropertyFinder( configGroups );
        // The order of these four calls is required. createSecurityGroup looks up the remote
        // interface switch from the system group, and createComponentsGroup looks up the guest
        // login and report permission switches from the security group. Moving a group ahead of
        // the one it reads makes findProperty search a list without that group and return null.
        configGroups.add( createSystemGroup( finder ) );
        configGroups.add( createReportGroup( finder ) );
        configGroups.add( createSecurityGroup( finder ) );
        configGroups.add( createComponentsGroup( finder ) );
        // The returned list holds exactly four groups, in the order system, report, security,
        // components.
        return configGroups;
    }

    /**
     * Builds the system group with seven categories: license, web server, performance,
     * customization, logging, cache and other options, in that order. Because getConfigGroups adds
     * this group first, its properties can be found by every later group through the finder.
     */
    private static ConfigGroup createSystemGroup( final PropertyFinder finder )
    {
        ConfigGroup systemGroup = new ConfigGroup( "categorygroup.system" );
        {
            // Each brace block builds one category: a ConfigCategory with a resource key, an icon
            // path on the classpath and an identifier such as system-license. The same kind of
            // identifier reappears as the target of ConfigLink objects later, for example
            // system-webserver and security-report-permissions.
            ConfigCategory category = new ConfigCategory( "category.license",
                                                          "com/inet/report/config/icons/newicons/licensekey_48.png",
                                                          "system-license" );
            // The category, its group and the license key property each get visibility 7 through
            // their own setVisibility call; the value is set separately on every level.
            category.setVisibility( 7 );
            systemGroup.addCategory( category );

            DefaultPropertyGroup group = new DefaultPropertyGroup( "group.license" );
            group.setVisibility( 7 );
            category.addProperty( group );
            LicenseProperty licenseProperty = new LicenseProperty( ConfigKey.LICENSEKEY );
            licenseProperty.setVisibility( 7 );
            group.addConfigProperty( licenseProperty );
            // Initializers are registered as a side effect of building the structure. Each call of
            // getConfigGroups registers new LicenseInitializer and UnitNumberInitializer instances
            // with ConfigurationEditHandler.
            ConfigurationEditHandler.addPropertyInitializer( new LicenseInitializer() );
            ConfigurationEditHandler.addPropertyInitializer( new UnitNumberInitializer() );
        }
        {
            ConfigCategory category = new ConfigCategory( "category.webServer",
                                                          "com/inet/report/config/icons/newicons/webserver_48.png",
                                                          "system-webserver" );
            category.setVisibility( 3 );
            systemGroup.addCategory( category );

            // The port must lie in 1 to 65_535. The client NumberRangeValidator passed to the
            // constructor and the server AsyncNumberRangeValidator added below check the same
            // bounds, so a change to one pair of numbers must be made to the other. For example, 0
            // and 65_536 both fail.
            NumberProperty listenerPort = new NumberProperty( ConfigKey.LISTENER_PORT, new NumberRangeValidator( 1,
                                                                                                                 65_535 ) );
            // The listener port uses visibility 1 while its category uses 3; each property sets
            // its own value.
            listenerPort.setVisibility( 1 );
            // Marked as needing a restart, as are the three request limits in the web server
            // performance group.
            listenerPort.setNeedRestart( true );
            listenerPort.getServerValidators().add( new AsyncNumberRangeValidator( 1, 65_535 ) );
            category.addProperty( listenerPort );

            // The remote interface switch is looked up by createSecurityGroup through the finder,
            // by ConfigKey and SimpleBooleanProperty type. Changing its key or its class would
            // break that lookup.
            SimpleBooleanProperty useRemoteInterface = new SimpleBooleanProperty( ConfigKey.REMOTEINTERFACE_ENABLED );
            useRemoteInterface.setVisibility( 3 );
            category.addProperty( useRemoteInterface );

            // The start page location gets three checks: an async existence check, a client check
            // for the characters in INVALID_DIR_CHARS, and a server check for the same characters.
            DirectoryProperty starPageProperty = new DirectoryProperty( ConfigKey.STARTPAGE_LOCATION );
            starPageProperty.addAsyncValidator( new StartpageExistsValidator() );
            starPageProperty.addClientValidator( new InvalidCharacterValidator( INVALID_DIR_CHARS ) );
            // The fully qualified name is needed because the client and async
            // InvalidCharacterValidator classes share a simple name and only the client one is
            // imported. This pattern repeats for every server-side character check in this file.
            starPageProperty.getServerValidators()
                            .add( new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator( INVALID_DIR_CHARS ) );
            category.addProperty( starPageProperty );
        }

        {
            // The performance category has three groups, web server, database and report, each
            // with its own visibility value.
            ConfigCategory category = new ConfigCategory( "category.performance",
                                                          "com/inet/report/config/icons/newicons/performance_48.png",
                                                          "system-performance" );
            category.setVisibility( 7 );
            systemGroup.addCategory( category );

            // The web server group and its three limits use visibility 1, while the category and
            // the database and report groups use 7.
            DefaultPropertyGroup webserverPerformance = new DefaultPropertyGroup( "group.webServer" );
            webserverPerformance.setVisibility( 1 );
            category.addProperty( webserverPerformance );

            // Concurrent requests must be 5 to 10_000, checked on client and server. A value of 4
            // fails both validators, and 10_000 passes.
            NumberProperty maxConcurrentRequests = new NumberProperty( ConfigKey.MAX_CONCURRENT_REQUESTS,
                                                                       new NumberRangeValidator( 5, 10_000 ) );
            maxConcurrentRequests.setVisibility( 1 );
            maxConcurrentRequests.setNeedRestart( true );
            maxConcurrentRequests.getServerValidators().add( new AsyncNumberRangeValidator( 5, 10_000 ) );
            webserverPerformance.addConfigProperty( maxConcurrentRequests );

            // Active requests may be 1 to 1_000; as with the other two web server limits, both
            // bounds appear twice and must be changed together.
            final NumberProperty maxActiveRequests = new NumberProperty( ConfigKey.MAX_ACTIVE_REQUESTS,
                                                                         new NumberRangeValidator( 1, 1_000 ) );
            maxActiveRequests.setVisibility( 1 );
            maxActiveRequests.setNeedRestart( true );
            maxActiveRequests.getServerValidators().add( new AsyncNumberRangeValidator( 1, 1_000 ) );
            webserverPerformance.addConfigProperty( maxActiveRequests );

            // HTTP requests may be 3 to 1_000. Here the server validator is added before
            // setNeedRestart, which changes nothing since both calls only configure this one
            // object.
            NumberProperty maxHttpRequests = new NumberProperty( ConfigKey.MAX_HTTP_REQUESTS,
                                                                 new NumberRangeValidator( 3, 1_000 ) );
            maxHttpRequests.setVisibility( 1 );
            maxHttpRequests.getServerValidators().add( new AsyncNumberRangeValidator( 3, 1_000 ) );
            maxHttpRequests.setNeedRestart( true );
            webserverPerformance.addConfigProperty( maxHttpRequests );

            DefaultPropertyGroup databasePerformance = new DefaultPropertyGroup( "group.database" );
            databasePerformance.setVisibility( 7 );
            category.addProperty( databasePerformance );

            // The connection count accepts 0 as its lower bound and 1_000 as its upper bound, on
            // both client and server.
            final NumberProperty maxConnections = new NumberProperty( ConfigKey.MAX_CONNECTIONS,
                                                                      new NumberRangeValidator( 0, 1_000 ) );
            maxConnections.setVisibility( 7 );
            maxConnections.getServerValidators().add( new AsyncNumberRangeValidator( 0, 1_000 ) );
            databasePerformance.addConfigProperty( maxConnections );

            // UnitNumberProperty adds a unit given as a resource key, here minutes. The variable
            // is typed as NumberProperty, which holds because UnitNumberProperty is assignable to
            // it.
            final NumberProperty connectionPoolTimeout = new UnitNumberProperty( ConfigKey.CONNECTION_POOL_TIMEOUT,
                                                                                 "config.unit.minutes",
                                                                                 new NumberRangeValidator( 0, 1_000 ) );
            connectionPoolTimeout.setVisibility( 7 );
            connectionPoolTimeout.getServerValidators().add( new AsyncNumberRangeValidator( 0, 1_000 ) );
            databasePerformance.addConfigProperty( connectionPoolTimeout );

            // Login and query timeouts share the range 0 to 10_000 and the seconds unit key, each
            // with matching client and server bounds.
            final NumberProperty loginTimeout = new UnitNumberProperty( ConfigKey.LOGIN_TIMEOUT, "config.unit.seconds",
                                                                        new NumberRangeValidator( 0, 10_000 ) );
            loginTimeout.setVisibility( 7 );
            loginTimeout.getServerValidators().add( new AsyncNumberRangeValidator( 0, 10_000 ) );
            databasePerformance.addConfigProperty( loginTimeout );

            final NumberProperty queryTimeout = new UnitNumberProperty( ConfigKey.QUERY_TIMEOUT, "config.unit.seconds",
                                                                        new NumberRangeValidator( 0, 10_000 ) );
            queryTimeout.setVisibility( 7 );
            queryTimeout.getServerValidators().add( new AsyncNumberRangeValidator( 0, 10_000 ) );
            databasePerformance.addConfigProperty( queryTimeout );

            // The metadata cache switch must be built before the timeout below, because the
            // timeout's condition holds a reference to this property object.
            final SimpleBooleanProperty useMetadataCache = new SimpleBooleanProperty( ConfigKey.METADATACACHE_ENABLED );
            useMetadataCache.setVisibility( 7 );
            databasePerformance.addConfigProperty( useMetadataCache );

            // The metadata cache timeout applies only while the switch above is set. For example,
            // with the switch off, ConditionPropertySet is false and the timeout does not apply,
            // whatever its stored value.
            final UnitNumberProperty metadataCacheTimeout = new UnitNumberProperty( ConfigKey.METADATACACHE_TIMEOUT,
                                                                                    "config.unit.minutes",
                                                                                    new NumberRangeValidator( 0,
                                                                                                              10_000 ) );
            metadataCacheTimeout.setVisibility( 7 );
            metadataCacheTimeout.setCondition( new ConditionPropertySet( useMetadataCache ) );
            metadataCacheTimeout.getServerValidators().add( new AsyncNumberRangeValidator( 0, 10_000 ) );
            databasePerformance.addConfigProperty( metadataCacheTimeout );

            // The report performance group holds three limits with lower bound 0 and the same
            // bounds on client and server.
            DefaultPropertyGroup reportPerformance = new DefaultPropertyGroup( "group.report" );
            reportPerformance.setVisibility( 7 );
            category.addProperty( reportPerformance );

            final NumberProperty stopAfterPage = new NumberProperty( ConfigKey.STOP_AFTER_PAGE,
                                                                     new NumberRangeValidator( 0, 10_000 ) );
            stopAfterPage.setVisibility( 7 );
            stopAfterPage.getServerValidators().add( new AsyncNumberRangeValidator( 0, 10_000 ) );
            reportPerformance.addConfigProperty( stopAfterPage );

            // The row limit accepts any non-negative int, from 0 up to Integer.MAX_VALUE.
            final NumberProperty rowsReturned = new NumberProperty( ConfigKey.ROW_LIMIT,
                                                                    new NumberRangeValidator( 0, Integer.MAX_VALUE ) );
            rowsReturned.setVisibility( 7 );
            rowsReturned.getServerValidators().add( new AsyncNumberRangeValidator( 0, Integer.MAX_VALUE ) );
            reportPerformance.addConfigProperty( rowsReturned );

            // Despite the variable name, this property edits CROSSTAB_CELL_LIMIT, with range 0 to
            // 10_000.
            final NumberProperty maxRows = new NumberProperty( ConfigKey.CROSSTAB_CELL_LIMIT,
                                                               new NumberRangeValidator( 0, 10_000 ) );
            maxRows.setVisibility( 7 );
            maxRows.getServerValidators().add( new AsyncNumberRangeValidator( 0, 10_000 ) );
            reportPerformance.addConfigProperty( maxRows );
        }

        {
            // The customization category holds the library directory, the pluggable class names,
            // the language resource and the collation settings.
            ConfigCategory category = new ConfigCategory( "category.custom",
                                                          "com/inet/report/config/icons/newicons/custom_48.png",
                                                          "system-customization" );
            category.setVisibility( 7 );
            systemGroup.addCategory( category );

            // The boolean passed to the constructor sets the property's multi-value flag.
            // isMultiValue() is then read back and handed to both character validators, so the
            // client and server checks use the same setting as the property.
            DirectoryProperty libDirectory = new DirectoryProperty( ConfigKey.LIB_DIRECTORY, true );
            // LibDirectoryValidator is an async check on top of the client and server character
            // checks.
            libDirectory.addAsyncValidator( new LibDirectoryValidator() );
            libDirectory.addClientValidator( new InvalidCharacterValidator( INVALID_DIR_CHARS,
                                                                            libDirectory.isMultiValue() ) );
            // The server character validator is stored in a local only because its fully qualified
            // type name is long; it is the same kind of object as the inline ones elsewhere.
            com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator validator = new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator( INVALID_DIR_CHARS,
                                                                                                                                                                                            libDirectory.isMultiValue() );
            libDirectory.getServerValidators().add( validator );
            category.addProperty( libDirectory );

            // Class name properties take an optional separator. The formula expander uses ";", the
            // request handler and servlet filter use ",", and the property checker passes none.
            // Every one of the four is checked by an async ClassNameValidator.
            ClassProperty formulaExpander = new ClassProperty( ConfigKey.FORMULA_EXPANDER_CLASS, ";" );
            formulaExpander.setVisibility( 7 );
            formulaExpander.addAsyncValidator( new ClassNameValidator() );
            category.addProperty( formulaExpander );

            ClassProperty propertyChecker = new ClassProperty( ConfigKey.PROPERTY_CHECKER );
            propertyChecker.addAsyncValidator( new ClassNameValidator() );
            category.addProperty( propertyChecker );

            ClassProperty requestHandler = new ClassProperty( ConfigKey.REQUEST_HANDLER, "," );
            requestHandler.addAsyncValidator( new ClassNameValidator() );
            category.addProperty( requestHandler );

            ClassProperty servletFilter = new ClassProperty( ConfigKey.SERVLET_FILTER, "," );
            servletFilter.addAsyncValidator( new ClassNameValidator() );
            category.addProperty( servletFilter );

            // The language resource name is checked asynchronously by ResourceBundleValidator,
            // with no client-side check.
            SimpleTextProperty languageResource = new SimpleTextProperty( ConfigKey.LANGUAGE_RESOURCE );
            languageResource.setVisibility( 7 );
            languageResource.addAsyncValidator( new ResourceBundleValidator() );
            category.addProperty( languageResource );

            // The collation group holds one switch and two fields that depend on it.
            DefaultPropertyGroup collationPropertyGroup = new DefaultPropertyGroup( "group.collation" );
            collationPropertyGroup.setVisibility( 7 );
            category.addProperty( collationPropertyGroup );

            // When this switch is set, the locale and strength fields below do not apply, because
            // both carry ConditionPropertyFalse on it.
            final SimpleBooleanProperty useUNICODE_FIRSTBehavior = new SimpleBooleanProperty( ConfigKey.COLLATION_DEFAULTCOLLATION );
            useUNICODE_FIRSTBehavior.setVisibility( 7 );
            collationPropertyGroup.addConfigProperty( useUNICODE_FIRSTBehavior );

            // The locale text is checked asynchronously by LocaleValidator and applies only while
            // the default collation switch is off.
            SimpleTextProperty collationLocalProperty = new SimpleTextProperty( ConfigKey.COLLATION_LOCALE );
            collationLocalProperty.setVisibility( 7 );
            collationLocalProperty.setCondition( new ConditionPropertyFalse( useUNICODE_FIRSTBehavior ) );
            collationLocalProperty.addAsyncValidator( new LocaleValidator() );
            collationPropertyGroup.addConfigProperty( collationLocalProperty );

            // Each strength option passes the same string as its first and second argument. For
            // example, choosing SECONDARY stores the string SECONDARY.
            final SelectConfigPropertyString collationStrength = new SelectConfigPropertyString( ConfigKey.COLLATION_STRENGTH );
            collationStrength.setVisibility( 7 );
            collationStrength.setCondition( new ConditionPropertyFalse( useUNICODE_FIRSTBehavior ) );
            collationStrength.addOption( new SelectOption<String>( "PRIMARY", "PRIMARY" ) );
            collationStrength.addOption( new SelectOption<String>( "SECONDARY", "SECONDARY" ) );
            collationStrength.addOption( new SelectOption<String>( "TERTIARY", "TERTIARY" ) );
            collationStrength.addOption( new SelectOption<String>( "IDENTICAL", "IDENTICAL" ) );
            collationPropertyGroup.addConfigProperty( collationStrength );
        }

        {
            // The logging category has three source switches, settings shared by all logging, and
            // a debug group whose directory depends only on data logging.
            ConfigCategory category = new ConfigCategory( "category.logging",
                                                          "com/inet/report/config/icons/newicons/logging_48.png",
                                                          "system-logging" );
            category.setVisibility( 7 );
            systemGroup.addCategory( category );

            SimpleBooleanProperty logEngine = new SimpleBooleanProperty( ConfigKey.LOG_ENGINE );
            logEngine.setVisibility( 7 );
            category.addProperty( logEngine );

            SimpleBooleanProperty logDriver = new SimpleBooleanProperty( ConfigKey.LOG_DRIVER );
            logDriver.setVisibility( 7 );
            category.addProperty( logDriver );

            SimpleBooleanProperty logServer = new SimpleBooleanProperty( ConfigKey.LOG_SERVER );
            // The server logging switch uses visibility 1, while the engine and driver switches
            // use 7.
            logServer.setVisibility( 1 );
            category.addProperty( logServer );

            // One OR condition is shared by the level, date format, log file and the two size
            // limits. They apply when at least one of driver, engine or server logging is set. For
            // example, with only server logging on, the condition is true; with all three off it
            // is false.
            ConditionOr logging = new ConditionOr( new ConditionPropertySet( logDriver ),
                                                   new ConditionPropertySet( logEngine ),
                                                   new ConditionPropertySet( logServer ) );
            // The log level stores numbers 0 to 5, in the order STATUS, ERROR, WARN, INFO, DEBUG,
            // PARANOID.
            SelectConfigPropertyNumber logLevel = new SelectConfigPropertyNumber( ConfigKey.LOG_LEVEL );
            logLevel.setVisibility( 7 );
            logLevel.setCondition( logging );
            logLevel.addOption( new SelectOption<Number>( "STATUS", 0 ) );
            logLevel.addOption( new SelectOption<Number>( "ERROR", 1 ) );
            logLevel.addOption( new SelectOption<Number>( "WARN", 2 ) );
            logLevel.addOption( new SelectOption<Number>( "INFO", 3 ) );
            logLevel.addOption( new SelectOption<Number>( "DEBUG", 4 ) );
            // Only PARANOID carries its own ValueCondition, on the log level property being "5".
            // ValueCondition takes the value as a string, so the number 5 is written as "5".
            logLevel.addOption( new SelectOption<Number>( "PARANOID", 5, new ValueCondition( logLevel, "5" ) ) );
            category.addProperty( logLevel );

            SimpleTextProperty timeFormatString = new SimpleTextProperty( ConfigKey.LOG_DATEFORMAT );
            timeFormatString.setVisibility( 7 );
            timeFormatString.setCondition( logging );
            // The date format text is checked asynchronously by DateFormatValidator and applies
            // only under the shared logging condition.
            timeFormatString.addAsyncValidator( new DateFormatValidator() );
            category.addProperty( timeFormatString );

            // The log file gets a client and a server character check, plus an async
            // LogFileValidator.
            FileProperty logFile = new FileProperty( ConfigKey.LOG_FILE );
            logFile.setVisibility( 7 );
            logFile.setCondition( logging );
            logFile.addClientValidator( new InvalidCharacterValidator( INVALID_DIR_CHARS ) );
            logFile.addAsyncValidator( new LogFileValidator() );
            logFile.getServerValidators()
                   .add( new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator( INVALID_DIR_CHARS ) );
            category.addProperty( logFile );

            // The maximum size and maximum count need both the shared logging condition and a
            // non-empty log file. With logging on but no file set, the ConditionAnd is false. Size
            // is bounded 0 to 10_000 and count 0 to 1_000, by client validators only.
            NumberProperty fileSize = new NumberProperty( ConfigKey.LOG_MAXSIZE, new NumberRangeValidator( 0, 10_000 ) );
            fileSize.setVisibility( 7 );
            fileSize.setCondition( new ConditionAnd( logging, new NotEmptyCondition( logFile ) ) );
            category.addProperty( fileSize );

            NumberProperty fileCount = new NumberProperty( ConfigKey.LOG_MAXNUMBER, new NumberRangeValidator( 0,
                                                                                                              1_000 ) );
            fileCount.setVisibility( 7 );
            fileCount.setCondition( new ConditionAnd( logging, new NotEmptyCondition( logFile ) ) );
            category.addProperty( fileCount );

            // The debug logging group is separate from the shared logging condition, and its
            // entries depend only on the data logging switch.
            DefaultPropertyGroup debugLogging = new DefaultPropertyGroup( "group.logging.debug" );
            debugLogging.setVisibility( 7 );
            category.addProperty( debugLogging );

            SimpleBooleanProperty logData = new SimpleBooleanProperty( ConfigKey.LOG_DATA );
            logData.setVisibility( 7 );
            debugLogging.addConfigProperty( logData );

            // The variable logFileLocation holds the CORE_FILE directory property. It applies only
            // while data logging is set.
            DirectoryProperty logFileLocation = new DirectoryProperty( ConfigKey.CORE_FILE );
            logFileLocation.setVisibility( 7 );
            logFileLocation.setCondition( new ConditionPropertySet( logData ) );
            // The directory is checked by DirectoryExistsValidator with the flags false and true,
            // next to the usual client and server character checks.
            logFileLocation.addAsyncValidator( new DirectoryExistsValidator( false, true ) );
            logFileLocation.addClientValidator( new InvalidCharacterValidator( INVALID_DIR_CHARS ) );
            logFileLocation.getServerValidators()
                           .add( new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator( INVALID_DIR_CHARS ) );
            debugLogging.addConfigProperty( logFileLocation );
        }

        {
            // Uses the same string as the public constant CATEGORY_CACHE; the two must stay equal
            // for the constant to identify this category.
            ConfigCategory category = new ConfigCategory( "category.cache",
                                                          "com/inet/report/config/icons/newicons/cache_48.png",
                                                          "system-cache" );
            // A plus-license text key is set on the category, while the row source group below
            // decides its own license need from designMode.
            category.setPlusLicenseTextKey( "category.cache.plusMessage" );
            category.setVisibility( 7 );
            systemGroup.addCategory( category );

            // The report cache group gets no setVisibility call, unlike the row source group
            // further down.
            DefaultPropertyGroup reportCache = new DefaultPropertyGroup( "group.cache.report" );
            category.addProperty( reportCache );

            // The cache type stores numbers: MemoryCache 0, DBCache 1, HDCache 2, ExtDBCache 3.
            // The database and disk subgroups below are tied to 1 and 2 by ValueCondition strings,
            // so renumbering an option requires changing those strings too.
            final SelectConfigPropertyNumber reportCacheType = new SelectConfigPropertyNumber( ConfigKey.CACHE_TYPE );
            reportCacheType.addOption( new SelectOption<Number>( "MemoryCache", 0 ) );
            // The three options after MemoryCache pass true as a third argument, which the first
            // option does not.
            reportCacheType.addOption( new SelectOption<Number>( "DBCache", 1, true ) );
            reportCacheType.addOption( new SelectOption<Number>( "HDCache", 2, true ) );
            reportCacheType.addOption( new SelectOption<Number>( "ExtDBCache", 3, true ) );
            // The cache type also gets an OriginalValueUnselectableValidator on the client side,
            // as do the two ad hoc location selects.
            reportCacheType.addClientValidator( new OriginalValueUnselectableValidator<>() );
            reportCache.addConfigProperty( reportCacheType );

            // The cache age is in minutes with range 0 to 10_000, checked by the client validator
            // only.
            final UnitNumberProperty reportCacheAge = new UnitNumberProperty( ConfigKey.ENGINE_CACHE_TIMEOUT,
                                                                              "config.unit.minutes",
                                                                              new NumberRangeValidator( 0, 10_000 ) );
            reportCache.addConfigProperty( reportCacheAge );

            // The reload switch is added inline because nothing else refers to it.
            reportCache.addConfigProperty( new SimpleBooleanProperty( ConfigKey.RELOAD_ON_NEW_REQUEST ) );

            SimpleBooleanProperty clearOnRequest = new SimpleBooleanProperty( ConfigKey.CACHE_CLEAR_ON_REQUEST );
            reportCache.addConfigProperty( clearOnRequest );

            // One ValueCondition instance is shared by the database subgroup and each of its
            // fields, so all of them apply together exactly when the cache type value is "1".
            ValueCondition dbCacheCondition = new ValueCondition( reportCacheType, "1" );
            {
                // A DefaultPropertySubGroup is added into the report cache group, nesting one
                // group inside another.
                DefaultPropertySubGroup databaseCache = new DefaultPropertySubGroup( "group.cache.db" );
                databaseCache.setCondition( dbCacheCondition );
                reportCache.addConfigProperty( databaseCache );

                // cache database url
                SimpleTextProperty reportDBUrl = new SimpleTextProperty( ConfigKey.CACHE_DB_URL );
                // Each field repeats the subgroup's condition, so each field's own condition is
                // false whenever the cache type is not 1, independent of how the subgroup's
                // condition is evaluated.
                reportDBUrl.setCondition( dbCacheCondition );
                databaseCache.addConfigProperty( reportDBUrl );

                // cache database user
                SimpleTextProperty reportDBUsername = new SimpleTextProperty( ConfigKey.CACHE_DB_USERNAME );
                reportDBUsername.setCondition( dbCacheCondition );
                databaseCache.addConfigProperty( reportDBUsername );

                // cache database password
                PasswordTextProperty reportDBPassword = new PasswordTextProperty( ConfigKey.CACHE_DB_PASSWORD );
                reportDBPassword.setCondition( dbCacheCondition );
                databaseCache.addConfigProperty( reportDBPassword );

                ClassProperty jdbcDriver = new ClassProperty( ConfigKey.CACHE_DB_DRIVERCLASS );
                jdbcDriver.setCondition( dbCacheCondition );
                databaseCache.addConfigProperty( jdbcDriver );

                // The database settings check comes after URL, user, password and driver class, so
                // it is the last entry in the subgroup.
                ValidateSettingsProperty valiadteDbCache = new ValidateSettingsProperty( ValidateSettingsProperty.TYPE.DATABASE );
                valiadteDbCache.setCondition( dbCacheCondition );
                databaseCache.addConfigProperty( valiadteDbCache );
            }

            // The disk subgroup applies exactly when the cache type is "2", using its own shared
            // ValueCondition.
            ValueCondition hdCacheCondition = new ValueCondition( reportCacheType, "2" );
            {
                DefaultPropertySubGroup hdCache = new DefaultPropertySubGroup( "group.cache.hd" );
                hdCache.setCondition( hdCacheCondition );
                reportCache.addConfigProperty( hdCache );

                // The disk root directory has client and server character checks but no existence
                // check.
                DirectoryProperty hdRootDirectory = new DirectoryProperty( ConfigKey.CACHE_HD_ROOT_DIRECTORY );
                hdRootDirectory.setCondition( hdCacheCondition );
                hdRootDirectory.addClientValidator( new InvalidCharacterValidator( INVALID_DIR_CHARS ) );
                hdRootDirectory.getServerValidators()
                               .add( new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator( INVALID_DIR_CHARS ) );
                hdCache.addConfigProperty( hdRootDirectory );

                // The subdirectory layout stores 0, 1 or 2, one per option.
                SelectConfigPropertyNumber subDirectoryFormat = new SelectConfigPropertyNumber( ConfigKey.CACHE_HD_SUB_DIRECTORY );
                subDirectoryFormat.setCondition( hdCacheCondition );
                subDirectoryFormat.addOption( new SelectOption<Number>( "SubDirPerReport", 0 ) );
                subDirectoryFormat.addOption( new SelectOption<Number>( "SubDirPerReportAndAllParameters", 1 ) );
                subDirectoryFormat.addOption( new SelectOption<Number>( "SubDirPerReportAndEachParameters", 2 ) );
                hdCache.addConfigProperty( subDirectoryFormat );
            }

            // The row source cache group reads the static designMode flag when the group is built.
            // setDesigner must therefore run before getConfigGroups, and a later change affects
            // only structures built afterwards.
            DefaultPropertyGroup rowsetCache = new DefaultPropertyGroup( "group.cache.rowsource" );
            rowsetCache.setVisibility( 7 );
            // a plus license is only needed outside of design mode
            rowsetCache.setNeedPlusLicense( !designMode );
            category.addProperty( rowsetCache );

            // The row source enable switch is shared through enableCacheCondition by all four size
            // and time fields below.
            final SimpleBooleanProperty enabled = new SimpleBooleanProperty( ConfigKey.ROWSOURCE_CACHE_ENABLED );
            enabled.setVisibility( 7 );
            rowsetCache.addConfigProperty( enabled );

            ConditionPropertySet enableCacheCondition = new ConditionPropertySet( enabled );

            // The maximum memory is read once per build, so the upper bound of the heap size field
            // reflects the value at the moment getConfigGroups runs.
            long availableRAM = UnitNumberInitializer.maxMemory();

            // The cast to int binds before the division, so the bound is (int) availableRAM, then
            // halved. For example, if maxMemory() returns 2048, the heap size may be 1 to 1024.
            final UnitNumberProperty memory = new UnitNumberProperty( ConfigKey.ROWSOURCE_CACHE_HEAP_SIZE,
                                                                      "config.unit.mb", new NumberRangeValidator( 1,
                                                                                                                  (int)availableRAM / 2 ) );
            memory.setVisibility( 7 );
            memory.setCondition( enableCacheCondition );
            rowsetCache.addConfigProperty( memory );

            // The disk size, time to idle and time to live fields accept 0 to Integer.MAX_VALUE,
            // each with matching client and server bounds.
            final UnitNumberProperty disk = new UnitNumberProperty( ConfigKey.ROWSOURCE_CACHE_DISK_SIZE,
                                                                    "config.unit.mb", new NumberRangeValidator( 0,
                                                                                                                Integer.MAX_VALUE ) );
            disk.setVisibility( 7 );
            disk.getServerValidators().add( new AsyncNumberRangeValidator( 0, Integer.MAX_VALUE ) );
            disk.setCondition( enableCacheCondition );
            rowsetCache.addConfigProperty( disk );

            final UnitNumberProperty timeToIdle = new UnitNumberProperty( ConfigKey.ROWSOURCE_CACHE_TIME_TO_IDLE,
                                                                          "config.unit.seconds", new NumberRangeValidator( 0,
                                                                                                                           Integer.MAX_VALUE ) );
            timeToIdle.setVisibility( 7 );
            timeToIdle.getServerValidators().add( new AsyncNumberRangeValidator( 0, Integer.MAX_VALUE ) );
            timeToIdle.setCondition( enableCacheCondition );
            rowsetCache.addConfigProperty( timeToIdle );

            final UnitNumberProperty timeToLive = new UnitNumberProperty( ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE,
                                                                          "config.unit.seconds", new NumberRangeValidator( 0,
                                                                                                                           Integer.MAX_VALUE ) );
            timeToLive.setVisibility( 7 );
            timeToLive.getServerValidators().add( new AsyncNumberRangeValidator( 0, Integer.MAX_VALUE ) );
            timeToLive.setCondition( enableCacheCondition );
            rowsetCache.addConfigProperty( timeToLive );
        }

        {
            // The other-options category is created with no properties in this method.
            ConfigCategory category = new ConfigCategory( "category.other",
                                                          "com/inet/report/config/icons/newicons/other_48.png",
                                                          "system-other-options" );
            category.setVisibility( 7 );
            systemGroup.addCategory( category );
        }
        // The returned group holds the seven categories in the order they were added above.
        return systemGroup;
    }

    /**
     * Builds the report group: font and layout, behaviour, PDF, PostScript, RTF, Excel and text
     * export categories, then registers FontSelectInitializer once the group is complete.
     */
    private static ConfigGroup createReportGroup( final PropertyFinder finder )
    {
        ConfigGroup reportGroup = new ConfigGroup( "categorygroup.report" );
        {
            // The font and layout category holds a font group and a page layout group.
            ConfigCategory category = new ConfigCategory( "category.fontLayout",
                                                          "com/inet/report/config/icons/newicons/font_48.png",
                                                          "report-font-layout" );
            category.setVisibility( 7 );
            reportGroup.addCategory( category );

            DefaultPropertyGroup font = new DefaultPropertyGroup( "group.font" );
            font.setVisibility( 7 );
            category.addProperty( font );

            // The font path is multi-value like the library directory, and isMultiValue() is
            // passed to the existence check and to both character checks.
            final DirectoryProperty fontPath = new DirectoryProperty( ConfigKey.FONT_PATH, true );
            fontPath.setVisibility( 7 );
            fontPath.addAsyncValidator( new DirectoryExistsValidator( fontPath.isMultiValue() ) );
            fontPath.addClientValidator( new InvalidCharacterValidator( INVALID_DIR_CHARS, fontPath.isMultiValue() ) );
            fontPath.getServerValidators()
                    .add( new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator( INVALID_DIR_CHARS,
                                                                                                                fontPath.isMultiValue() ) );
            font.addConfigProperty( fontPath );

            SimpleBooleanProperty useNativeFonts = new SimpleBooleanProperty( ConfigKey.USE_NATIVE_FONTS );
            useNativeFonts.setVisibility( 7 );
            font.addConfigProperty( useNativeFonts );

            final SimpleBooleanProperty fontAutoScaling = new SimpleBooleanProperty( ConfigKey.FONT_AUTO_SCALING );
            fontAutoScaling.setVisibility( 7 );
            font.addConfigProperty( fontAutoScaling );

            final SimpleBooleanProperty fontViewerFilter = new SimpleBooleanProperty( ConfigKey.COMPRESS_FONT_VIEWER );
            fontViewerFilter.setVisibility( 7 );
            font.addConfigProperty( fontViewerFilter );

            DefaultPropertyGroup reportLayout = new DefaultPropertyGroup( "group.layout" );
            reportLayout.setVisibility( 7 );
            category.addProperty( reportLayout );

            // Orientation stores 1 or 2, with no 0 option.
            SelectConfigPropertyNumber defaultOrientation = new SelectConfigPropertyNumber( ConfigKey.DEFAULT_ORIENTATION );
            defaultOrientation.setVisibility( 7 );
            defaultOrientation.addOption( new SelectOption<Number>( "Portrait", 1 ) );
            defaultOrientation.addOption( new SelectOption<Number>( "Landscape", 2 ) );
            reportLayout.addConfigProperty( defaultOrientation );

            // Paper size stores 1 to 13, in the order the options are added; each key is a label
            // with the size written out.
            SelectConfigPropertyNumber defaultPaperSize = new SelectConfigPropertyNumber( ConfigKey.DEFAULT_PAPERSIZE );
            defaultPaperSize.setVisibility( 7 );
            defaultPaperSize.addOption( new SelectOption<Number>( "Letter_8_1/2_x_11_in", 1 ) );
            defaultPaperSize.addOption( new SelectOption<Number>( "Letter_Small_8_1/2_x_11_in", 2 ) );
            defaultPaperSize.addOption( new SelectOption<Number>( "Tabloid_11_x_17_in", 3 ) );
            defaultPaperSize.addOption( new SelectOption<Number>( "Ledger_17_x_11_in", 4 ) );
            defaultPaperSize.addOption( new SelectOption<Number>( "Legal_8_1/2_x_14_in", 5 ) );
            defaultPaperSize.addOption( new SelectOption<Number>( "Statement_5_1/2_x_8_1/2_in", 6 ) );
            defaultPaperSize.addOption( new SelectOption<Number>( "Executive_7_1/4_x_10_1/2_in", 7 ) );
            defaultPaperSize.addOption( new SelectOption<Number>( "A3_297_x_420_mm", 8 ) );
            defaultPaperSize.addOption( new SelectOption<Number>( "A4_210_x_297_mm", 9 ) );
            defaultPaperSize.addOption( new SelectOption<Number>( "A4_Small_210_x_297_mm", 10 ) );
            defaultPaperSize.addOption( new SelectOption<Number>( "A5_148_x_210_mm", 11 ) );
            defaultPaperSize.addOption( new SelectOption<Number>( "B4_(JIS)_257_x_364_mm", 12 ) );
            defaultPaperSize.addOption( new SelectOption<Number>( "B5_(JIS)_182_x_257_mm", 13 ) );
            reportLayout.addConfigProperty( defaultPaperSize );
        }

        {
            // The behaviour category has three groups: general behaviour, compatibility settings
            // and error handling.
            ConfigCategory category = new ConfigCategory( "category.behaviour",
                                                          "com/inet/report/config/icons/newicons/behavior_48.png",
                                                          "report-behaviour" );
            category.setVisibility( 7 );
            reportGroup.addCategory( category );

            DefaultPropertyGroup viewerGroup = new DefaultPropertyGroup( "group.generalBehaviour" );
            viewerGroup.setVisibility( 7 );
            category.addProperty( viewerGroup );

            SimpleBooleanProperty onErrorRunSQLWithoutSF = new SimpleBooleanProperty( ConfigKey.ONERROR_EXECUTESQL_WITHOUTSF );
            onErrorRunSQLWithoutSF.setVisibility( 7 );
            viewerGroup.addConfigProperty( onErrorRunSQLWithoutSF );

            // No setVisibility call is made for these two switches, unlike the other entries in
            // this group.
            viewerGroup.addConfigProperty( new SimpleBooleanProperty( ConfigKey.USE_CLIENT_LOCALE ) );
            viewerGroup.addConfigProperty( new SimpleBooleanProperty( ConfigKey.USE_CLIENT_TIMEZONE ) );

            SimpleBooleanProperty hasGroupTree = new SimpleBooleanProperty( ConfigKey.HAS_GROUP_TREE );
            hasGroupTree.setVisibility( 7 );
            viewerGroup.addConfigProperty( hasGroupTree );

            SimpleBooleanProperty permissionAllowUnknownDatasources = new SimpleBooleanProperty( ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE );
            permissionAllowUnknownDatasources.setVisibility( 7 );
            viewerGroup.addConfigProperty( permissionAllowUnknownDatasources );

            // The default rendering format uses visibility 3 and stores one of the strings htm,
            // java or pdf, each identical to its key.
            SelectConfigPropertyString defaultRenderingFormat = new SelectConfigPropertyString( ConfigKey.DEFAULT_RENDERING_FORMAT );
            defaultRenderingFormat.setVisibility( 3 );
            defaultRenderingFormat.addOption( new SelectOption<>( "htm", "htm" ) );
            defaultRenderingFormat.addOption( new SelectOption<>( "java", "java" ) );
            defaultRenderingFormat.addOption( new SelectOption<>( "pdf", "pdf" ) );
            viewerGroup.addConfigProperty( defaultRenderingFormat );

            DefaultPropertyGroup sf = new DefaultPropertyGroup( "group.CompatibilitySettings" );
            sf.setVisibility( 7 );
            category.addProperty( sf );

            // The prompt behaviour stores its option key string unchanged as the value.
            SelectConfigPropertyString promptBehavior = new SelectConfigPropertyString( ConfigKey.PROMPT_BEHAVIOR );
            promptBehavior.setVisibility( 7 );
            promptBehavior.addOption( new SelectOption<>( "VALUES_MUST_BE_EXPLICITLY_SET",
                                                          "VALUES_MUST_BE_EXPLICITLY_SET" ) );
            promptBehavior.addOption( new SelectOption<>( "TAKE_VALUE_FROM_DEFAULT_VALUES",
                                                          "TAKE_VALUE_FROM_DEFAULT_VALUES" ) );
            promptBehavior.addOption( new SelectOption<>( "NEVER_PROMPT", "NEVER_PROMPT" ) );
            sf.addConfigProperty( promptBehavior );

            SelectConfigPropertyNumber compatibilityAssertionLevel = new SelectConfigPropertyNumber( ConfigKey.COMPATIBILITY_LEVEL );
            compatibilityAssertionLevel.setVisibility( 7 );
            // The option default maps to Integer.MAX_VALUE, above every numbered level. The
            // options are listed from highest to lowest: default, 12, 9, 8, 7, 6.
            compatibilityAssertionLevel.addOption( new SelectOption<Number>( "default", Integer.MAX_VALUE ) );
            compatibilityAssertionLevel.addOption( new SelectOption<Number>( "12_x_compliant", 12 ) );
            compatibilityAssertionLevel.addOption( new SelectOption<Number>( "9_x_compliant", 9 ) );
            compatibilityAssertionLevel.addOption( new SelectOption<Number>( "8_x_compliant", 8 ) );
            compatibilityAssertionLevel.addOption( new SelectOption<Number>( "7_x_compliant", 7 ) );
            compatibilityAssertionLevel.addOption( new SelectOption<Number>( "up_to_6_x_compliant", 6 ) );
            sf.addConfigProperty( compatibilityAssertionLevel );

            DefaultPropertyGroup errorHandling = new DefaultPropertyGroup( "group.ErrorHandling" );
            errorHandling.setVisibility( 7 );
            category.addProperty( errorHandling );

            // When tolerate errors is set, the maximum error count below does not apply, because
            // it carries ConditionPropertyFalse on this switch.
            SimpleBooleanProperty tolerateErrors = new SimpleBooleanProperty( ConfigKey.TOLERATE_ERRORS );
            tolerateErrors.setVisibility( 7 );
            errorHandling.addConfigProperty( tolerateErrors );

            // The maximum error count is 0 to 10_000, checked on client and server.
            NumberProperty maxErrors = new NumberProperty( ConfigKey.MAXIMUM_ERRORS, new NumberRangeValidator( 0,
                                                                                                                10_000 ) );
            maxErrors.setVisibility( 7 );
            maxErrors.getServerValidators().add( new AsyncNumberRangeValidator( 0, 10_000 ) );
            maxErrors.setCondition( new ConditionPropertyFalse( tolerateErrors ) );
            errorHandling.addConfigProperty( maxErrors );
        }

        {
            // The PDF export category has a plus-license text key and holds five flat settings
            // plus a signing group.
            ConfigCategory category = new ConfigCategory( "category.pdfExport",
                                                          "com/inet/report/config/icons/newicons/export_pdf_48.png",
                                                          "report-export-pdf" );
            category.setVisibility( 7 );
            category.setPlusLicenseTextKey( "category.pdf.plusMessage" );
            reportGroup.addCategory( category );

            // The Asian font encoding stores the number given for each of its three options.
            SelectConfigPropertyNumber asianFontMapping = new SelectConfigPropertyNumber( ConfigKey.PDF_ASIAN_FONT_ENCODING );
            asianFontMapping.setVisibility( 7 );
            asianFontMapping.addOption( new SelectOption<Number>( "japanese", 932 ) );
            asianFontMapping.addOption( new SelectOption<Number>( "simplifiedChinese", 936 ) );
            asianFontMapping.addOption( new SelectOption<Number>( "traditionalChinese", 950 ) );
            category.addProperty( asianFontMapping );

            SimpleBooleanProperty useAdobeFonts = new SimpleBooleanProperty( ConfigKey.MAP_TO_ADOBE_FONTS );
            useAdobeFonts.setVisibility( 7 );
            category.addProperty( useAdobeFonts );

            SimpleBooleanProperty pdfReplaceMissingChar = new SimpleBooleanProperty( ConfigKey.PDF_REPLACE_MISSING_CHAR );
            pdfReplaceMissingChar.setVisibility( 7 );
            category.addProperty( pdfReplaceMissingChar );

            SimpleBooleanProperty pdfCompressed = new SimpleBooleanProperty( ConfigKey.COMPRESSED_PDF );
            pdfCompressed.setVisibility( 7 );
            category.addProperty( pdfCompressed );

            SimpleBooleanProperty pdfTagged = new SimpleBooleanProperty( ConfigKey.TAGGED_PDF );
            pdfTagged.setVisibility( 7 );
            category.addProperty( pdfTagged );

            DefaultPropertyGroup sign = new DefaultPropertyGroup( "group.sign" );
            sign.setVisibility( 7 );
            category.addProperty( sign );

            // The signing switch needs a plus license. Every field after it in this group also
            // needs one and applies only while the switch is set.
            SimpleBooleanProperty signEnabled = new SimpleBooleanProperty( ConfigKey.SIGN_PDF_ENABLED );
            signEnabled.setVisibility( 7 );
            signEnabled.setNeedPlusLicense( true );
            sign.addConfigProperty( signEnabled );

            SelectConfigPropertyString signKeystore = new SelectConfigPropertyString( ConfigKey.SIGN_KEYSTORE_TYPE );
            signKeystore.setVisibility( 7 );
            signKeystore.setNeedPlusLicense( true );
            // Each signing field creates its own ConditionPropertySet on signEnabled instead of
            // sharing one instance; each instance refers to the same switch.
            signKeystore.setCondition( new ConditionPropertySet( signEnabled ) );
            signKeystore.addOption( new SelectOption<>( "JKS", "JKS" ) );
            signKeystore.addOption( new SelectOption<>( "JCEKS", "JCEKS" ) );
            signKeystore.addOption( new SelectOption<>( "PKCS12", "PKCS12" ) );
            sign.addConfigProperty( signKeystore );

            FileProperty keyStoreFile = new FileProperty( ConfigKey.SIGN_KEYSTORE_FILE );
            keyStoreFile.setVisibility( 7 );
            keyStoreFile.setNeedPlusLicense( true );
            keyStoreFile.setCondition( new ConditionPropertySet( signEnabled ) );
            // The keystore file gets the same FileExistsValidator class as both an async and a
            // server validator, plus client and server character checks.
            keyStoreFile.addAsyncValidator( new FileExistsValidator() );
            keyStoreFile.getServerValidators().add( new FileExistsValidator() );
            keyStoreFile.addClientValidator( new InvalidCharacterValidator( INVALID_DIR_CHARS,
                                                                            keyStoreFile.isMultiValue() ) );
            com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator keyStoreFileValidator = new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator( INVALID_DIR_CHARS,
                                                                                                                                                                                                        keyStoreFile.isMultiValue() );
            keyStoreFile.getServerValidators().add( keyStoreFileValidator );
            sign.addConfigProperty( keyStoreFile );

            PasswordTextProperty keyStorePassword = new PasswordTextProperty( ConfigKey.SIGN_KEYSTORE_PASSWORD );
            keyStorePassword.setVisibility( 7 );
            keyStorePassword.setNeedPlusLicense( true );
            keyStorePassword.setCondition( new ConditionPropertySet( signEnabled ) );
            sign.addConfigProperty( keyStorePassword );

            SimpleTextProperty keyName = new SimpleTextProperty( ConfigKey.SIGN_KEY_NAME );
            keyName.setVisibility( 7 );
            keyName.setNeedPlusLicense( true );
            keyName.setCondition( new ConditionPropertySet( signEnabled ) );
            sign.addConfigProperty( keyName );

            PasswordTextProperty keyPassword = new PasswordTextProperty( ConfigKey.SIGN_KEY_PASSWORD );
            keyPassword.setVisibility( 7 );
            keyPassword.setNeedPlusLicense( true );
            keyPassword.setCondition( new ConditionPropertySet( signEnabled ) );
            sign.addConfigProperty( keyPassword );

            // The keystore settings check is the last entry of the signing group, after the
            // keystore file, passwords and key name it follows.
            ValidateSettingsProperty valiateKeystore = new ValidateSettingsProperty( ValidateSettingsProperty.TYPE.KEYSTORE );
            valiateKeystore.setVisibility( 7 );
            valiateKeystore.setNeedPlusLicense( true );
            valiateKeystore.setCondition( new ConditionPropertySet( signEnabled ) );
            sign.addConfigProperty( valiateKeystore );
        }

        {
            // The PostScript export category holds two switches and a font mapping group with
            // serif, sans serif and monospaced mappings.
            ConfigCategory category = new ConfigCategory( "category.postScriptExport",
                                                          "com/inet/report/config/icons/newicons/export_ps_48.png",
                                                          "report-export-ps" );
            category.setVisibility( 7 );
            reportGroup.addCategory( category );

            final SimpleBooleanProperty setPageDevice = new SimpleBooleanProperty( ConfigKey.USE_SET_PAGE_DEVICE );
            setPageDevice.setVisibility( 7 );
            category.addProperty( setPageDevice );

            final SimpleBooleanProperty compressImage = new SimpleBooleanProperty( ConfigKey.USE_IMAGE_COMPRESSION );
            compressImage.setVisibility( 7 );
            category.addProperty( compressImage );

            DefaultPropertyGroup fontMapping = new DefaultPropertyGroup( "group.fontmapping.ps" );
            fontMapping.setVisibility( 7 );
            category.addProperty( fontMapping );

            // The PostScript, RTF and Excel font mappings pass false to FontSelectConfigProperty,
            // while the text export font name passes true.
            FontSelectConfigProperty serifFontmapping = new FontSelectConfigProperty( ConfigKey.FONTMAPPING_PS_SERIF,
                                                                                      false );
            serifFontmapping.setVisibility( 7 );
            fontMapping.addConfigProperty( serifFontmapping );

            FontSelectConfigProperty sansSerifFontmapping = new FontSelectConfigProperty( ConfigKey.FONTMAPPING_PS_SANSSERIF,
                                                                                          false );
            sansSerifFontmapping.setVisibility( 7 );
            fontMapping.addConfigProperty( sansSerifFontmapping );

            FontSelectConfigProperty monoSpacedFontmapping = new FontSelectConfigProperty( ConfigKey.FONTMAPPING_PS_MONOSPACED,
                                                                                           false );
            monoSpacedFontmapping.setVisibility( 7 );
            fontMapping.addConfigProperty( monoSpacedFontmapping );
        }

        {
            // The RTF category repeats the PostScript font mapping layout with its own three keys.
            ConfigCategory category = new ConfigCategory( "category.richTextFormatExport",
                                                          "com/inet/report/config/icons/newicons/export_rtf_48.png",
                                                          "report-export-rtf" );
            category.setVisibility( 7 );
            reportGroup.addCategory( category );

            DefaultPropertyGroup fontMapping = new DefaultPropertyGroup( "group.fontmapping.rtf" );
            fontMapping.setVisibility( 7 );
            category.addProperty( fontMapping );

            FontSelectConfigProperty serifFontmapping = new FontSelectConfigProperty( ConfigKey.FONTMAPPING_RTF_SERIF,
                                                                                      false );
            serifFontmapping.setVisibility( 7 );
            fontMapping.addConfigProperty( serifFontmapping );

            FontSelectConfigProperty sansSerifFontmapping = new FontSelectConfigProperty( ConfigKey.FONTMAPPING_RTF_SANSSERIF,
                                                                                          false );
            sansSerifFontmapping.setVisibility( 7 );
            fontMapping.addConfigProperty( sansSerifFontmapping );

            FontSelectConfigProperty monoSpacedFontmapping = new FontSelectConfigProperty( ConfigKey.FONTMAPPING_RTF_MONOSPACED,
                                                                                           false );
            monoSpacedFontmapping.setVisibility( 7 );
            fontMapping.addConfigProperty( monoSpacedFontmapping );
        }

        {
            // The Excel category has the same three font mappings plus a cell distribution select
            // and a truncation switch.
            ConfigCategory category = new ConfigCategory( "category.msExcel",
                                                          "com/inet/report/config/icons/newicons/export_xls_48.png",
                                                          "report-export-xls" );
            category.setVisibility( 7 );
            reportGroup.addCategory( category );

            DefaultPropertyGroup fontMapping = new DefaultPropertyGroup( "group.fontmapping.xls" );
            fontMapping.setVisibility( 7 );
            category.addProperty( fontMapping );

            FontSelectConfigProperty serifFontmapping = new FontSelectConfigProperty( ConfigKey.FONTMAPPING_XLS_SERIF,
                                                                                      false );
            serifFontmapping.setVisibility( 7 );
            fontMapping.addConfigProperty( serifFontmapping );

            FontSelectConfigProperty sansSerifFontmapping = new FontSelectConfigProperty( ConfigKey.FONTMAPPING_XLS_SANSSERIF,
                                                                                          false );
            sansSerifFontmapping.setVisibility( 7 );
            fontMapping.addConfigProperty( sansSerifFontmapping );

            FontSelectConfigProperty monoSpacedFontmapping = new FontSelectConfigProperty( ConfigKey.FONTMAPPING_XLS_MONOSPACED,
                                                                                           false );
            monoSpacedFontmapping.setVisibility( 7 );
            fontMapping.addConfigProperty( monoSpacedFontmapping );

            // Cell distribution stores one of six strings, each identical to its option key.
            SelectConfigPropertyString cellDistrition = new SelectConfigPropertyString( ConfigKey.XLS_CELLDISTRIBUTION );
            cellDistrition.setVisibility( 7 );
            cellDistrition.addOption( new SelectOption<>( "staticlayout", "staticlayout" ) );
            cellDistrition.addOption( new SelectOption<>( "oneline", "oneline" ) );
            cellDistrition.addOption( new SelectOption<>( "linebreak", "linebreak" ) );
            cellDistrition.addOption( new SelectOption<>( "multicells", "multicells" ) );
            cellDistrition.addOption( new SelectOption<>( "mergecells", "mergecells" ) );
            cellDistrition.addOption( new SelectOption<>( "singlecell", "singlecell" ) );
            category.addProperty( cellDistrition );

            SimpleBooleanProperty truncateStatusInfo = new SimpleBooleanProperty( ConfigKey.XLS_CELLTRUNCATE );
            truncateStatusInfo.setVisibility( 7 );
            category.addProperty( truncateStatusInfo );
        }

        {
            // The text export category holds a font name and a font size.
            ConfigCategory category = new ConfigCategory( "category.textExport",
                                                          "com/inet/report/config/icons/newicons/export_txt_48.png",
                                                          "report-export-txt" );
            category.setVisibility( 7 );
            reportGroup.addCategory( category );

            FontSelectConfigProperty fontName = new FontSelectConfigProperty( ConfigKey.TXT_FONTNAME, true );
            fontName.setVisibility( 7 );
            category.addProperty( fontName );

            // The text font size is bounded 45 to 9999 by the client FontSizeRangeValidator and
            // the server AsyncFontSizeRangeValidator, with the same bounds.
            FontSizeProperty fontSize = new FontSizeProperty( ConfigKey.TXT_FONTSIZE, new FontSizeRangeValidator( 45,
                                                                                                                  9999 ) );
            fontSize.setVisibility( 7 );
            fontSize.getServerValidators().add( new AsyncFontSizeRangeValidator( 45, 9999 ) );
            category.addProperty( fontSize );
        }

        // FontSelectInitializer is registered once per build, after all FontSelectConfigProperty
        // objects of this group exist.
        ConfigurationEditHandler.addPropertyInitializer( new FontSelectInitializer() );
        return reportGroup;
    }

    /**
     * Builds the security group: login and IP filter, system permissions, report permissions,
     * report locations and URL parameters. Its IP filter step depends on the system group already
     * being in the finder's list.
     */
    private static ConfigGroup createSecurityGroup( final PropertyFinder finder )
    {
        ConfigGroup securityGroup = new ConfigGroup( "categorygroup.security" );
        {
            // The login and IP filter category, its groups and most of its properties use
            // visibility 3.
            ConfigCategory category = new ConfigCategory( "category.loginIpFilter",
                                                          "com/inet/report/config/icons/newicons/ipfilter_48.png",
                                                          "security-login-ipfilter" );
            category.setVisibility( 3 );
            securityGroup.addCategory( category );

            DefaultPropertyGroup login = new DefaultPropertyGroup( "group.login" );
            login.setVisibility( 3 );
            category.addProperty( login );

            // LoginTypeInitializer is registered before the login type property is created; both
            // happen in the same call.
            ConfigurationEditHandler.addPropertyInitializer( new LoginTypeInitializer() );
            LoginTypProperty loginType = new LoginTypProperty( ConfigKey.PERMISSION_LOGINTYPE );
            loginType.setVisibility( 3 );
            login.addConfigProperty( loginType );

            // The login URL and the trust-all switch apply when the login type is automatic,
            // external or ldap. For example, with any other login type value, all three
            // ValueConditions are false and both properties do not apply.
            ConditionOr loginURLCondition = new ConditionOr( new ValueCondition( loginType, "automatic" ),
                                                             new ValueCondition( loginType, "external" ),
                                                             new ValueCondition( loginType, "ldap" ) );
            SimpleTextProperty loginURL = new SimpleTextProperty( ConfigKey.PERMISSION_LOGINURL );
            loginURL.setVisibility( 3 );
            loginURL.setCondition( loginURLCondition );
            // The login URL has a client LoginURLValidator and an async UrlValidator.
            loginURL.addClientValidator( new LoginURLValidator() );
            loginURL.addAsyncValidator( new UrlValidator() );
            login.addConfigProperty( loginURL );

            SimpleBooleanProperty trustCertificates = new SimpleBooleanProperty( ConfigKey.PERMISSION_LOGINURL_TRUSTALL );
            trustCertificates.setVisibility( 3 );
            trustCertificates.setCondition( loginURLCondition );
            login.addConfigProperty( trustCertificates );

            // The guest switch has no setVisibility call. createComponentsGroup looks it up by key
            // and SimpleBooleanProperty type, so changing either would break that lookup.
            SimpleBooleanProperty loginGuest = new SimpleBooleanProperty( ConfigKey.PERMISSION_GUEST_ACTIVATED );
            login.addConfigProperty( loginGuest );

            SimpleTextProperty guestName = new SimpleTextProperty( ConfigKey.PERMISSION_GUEST_USERNAME );
            guestName.setCondition( new ConditionPropertySet( loginGuest ) );
            guestName.addClientValidator( new NotEmptyValidator() );
            // The guest name is attached as a child of the guest switch itself, not of the login
            // group. findPropertyIn reaches it through the switch's child properties, and it
            // applies only while the switch is set and must not be empty.
            loginGuest.addConfigProperty( guestName );

            DefaultPropertyGroup ipFilterGroup = new DefaultPropertyGroup( "group.IPFilter" );
            ipFilterGroup.setVisibility( 3 );
            category.addProperty( ipFilterGroup );

            // The IP filter is conditioned on a property that lives in the system group, not in
            // this category.
            IPFilterProperty ipFilter = new IPFilterProperty( ConfigKey.REMOTE_INTERFACE_IPFILTER );
            ipFilter.setVisibility( 3 );
            // Looks up the remote interface switch built in the system group's web server
            // category. This succeeds only because getConfigGroups added the system group to the
            // list before calling this method; otherwise the result is null.
            ConfigProperty<?> remoteinterfaceEnabled = finder.findProperty( ConfigKey.REMOTEINTERFACE_ENABLED,
                                                                            SimpleBooleanProperty.class );
            ipFilter.setCondition( new ConditionPropertySet( remoteinterfaceEnabled ) );
            // The link's third argument, system-webserver, is the identifier of the web server
            // category. The linked property is the same switch object the condition uses.
            ConfigLink link = new ConfigLink( "link.remoteinterface", "link.remoteinterface.description",
                                              "system-webserver" );
            link.addProperty( remoteinterfaceEnabled );
            ipFilter.setLinkTo( link );
            ipFilterGroup.addConfigProperty( ipFilter );
        }

        {
            // The system permissions category has a plus-license text key and visibility 3.
            ConfigCategory category = new ConfigCategory( "category.systemPermissions",
                                                          "com/inet/report/config/icons/newicons/systemrights_48.png",
                                                          "security-system-permissions" );
            category.setPlusLicenseTextKey( "category.systemPermissions.plusMessage" );
            category.setVisibility( 3 );
            securityGroup.addCategory( category );

            SimpleBooleanProperty systemPermissionEnabled = new SimpleBooleanProperty( ConfigKey.SYSTEMPERMISSION_ENABLED );
            systemPermissionEnabled.setVisibility( 3 );
            category.addProperty( systemPermissionEnabled );

            // The permissions property applies only while the system permission switch above is
            // set.
            PermissionsPropertyWithKnownUsers<Serializable> permProp = new SystemPermissionsProperty( ConfigKey.SYSTEMPERMISSIONS );
            permProp.setCondition( new ConditionPropertySet( systemPermissionEnabled ) );
            // KnownUsersInitializer and ActiveRepoInitializer are registered here, once per build,
            // alongside the system permissions property.
            ConfigurationEditHandler.addPropertyInitializer( new KnownUsersInitializer() );
            ConfigurationEditHandler.addPropertyInitializer( new ActiveRepoInitializer() );
            category.addProperty( permProp );
        }

        {
            // The report permissions category has no setVisibility or plus-license calls.
            ConfigCategory category = new ConfigCategory( "category.reportPermissions",
                                                          "com/inet/report/config/icons/newicons/reportPermission_48.png",
                                                          "security-report-permissions" );
            securityGroup.addCategory( category );

            // The report permission switch is looked up by createComponentsGroup, by key and
            // SimpleBooleanProperty type, to condition and link the user directory permissions.
            SimpleBooleanProperty permissionsEnabled = new SimpleBooleanProperty( ConfigKey.PERMISSION_ENABLED );
            category.addProperty( permissionsEnabled );

            ReportPermissionsProperty permProp = new ReportPermissionsProperty( ConfigKey.PERMISSION );
            permProp.setCondition( new ConditionPropertySet( permissionsEnabled ) );
            category.addProperty( permProp );
        }

        {
            // Every entry in the report locations category except the main switch, including the
            // group itself, is conditioned on the repository switch.
            ConfigCategory category = new ConfigCategory( "category.reportLocations",
                                                          "com/inet/report/config/icons/newicons/reportLocation_48.png",
                                                          "security-report-locations" );
            category.setPlusLicenseTextKey( "category.reportLocations.plusMessage" );
            securityGroup.addCategory( category );

            SimpleBooleanProperty repoEnabled = new SimpleBooleanProperty( ConfigKey.REPOSITORY_ENABLED );
            category.addProperty( repoEnabled );

            DefaultPropertyGroup group = new DefaultPropertyGroup( "reportlocations.group.permitted" );
            group.setCondition( new ConditionPropertySet( repoEnabled ) );
            category.addProperty( group );

            SimpleBooleanProperty fileEnabled = new SimpleBooleanProperty( ConfigKey.FILELOCATION_ENABLED );
            fileEnabled.setCondition( new ConditionPropertySet( repoEnabled ) );
            group.addConfigProperty( fileEnabled );

            SimpleBooleanProperty jndiEnabled = new SimpleBooleanProperty( ConfigKey.JNDILOCATION_ENABLED );
            jndiEnabled.setCondition( new ConditionPropertySet( repoEnabled ) );
            group.addConfigProperty( jndiEnabled );

            SimpleBooleanProperty repoLocationEnabled = new SimpleBooleanProperty( ConfigKey.REPOLOCATION_ENABLED );
            repoLocationEnabled.setCondition( new ConditionPropertySet( repoEnabled ) );
            // Of the four location switches, only the repository location needs a plus license.
            repoLocationEnabled.setNeedPlusLicense( true );
            group.addConfigProperty( repoLocationEnabled );

            SimpleBooleanProperty localhostEnabled = new SimpleBooleanProperty( ConfigKey.LOCALHOST_ENABLED );
            localhostEnabled.setCondition( new ConditionPropertySet( repoEnabled ) );
            group.addConfigProperty( localhostEnabled );

            // The report locations property is the last entry of the permitted group, after the
            // four location switches.
            ReportLocationsProperty permProp = new ReportLocationsProperty( ConfigKey.REPOSITORY );
            permProp.setCondition( new ConditionPropertySet( repoEnabled ) );
            group.addConfigProperty( permProp );
        }

        {
            ConfigCategory category = new ConfigCategory( "category.urlParameter",
                                                          "com/inet/report/config/icons/newicons/urlparam_48.png",
                                                          "security-report-url-parameter" );
            securityGroup.addCategory( category );

            // Nine independent switches for URL parameters, each added inline with no condition or
            // visibility call.
            category.addProperty( new SimpleBooleanProperty( ConfigKey.ALLOW_PARAM_DATASOURCE ) );
            category.addProperty( new SimpleBooleanProperty( ConfigKey.ALLOW_PARAM_PASSWORD ) );
            category.addProperty( new SimpleBooleanProperty( ConfigKey.ALLOW_PARAM_PROMPT ) );
            category.addProperty( new SimpleBooleanProperty( ConfigKey.ALLOW_PARAM_INIT ) );
            category.addProperty( new SimpleBooleanProperty( ConfigKey.ALLOW_PARAM_SPROC ) );
            category.addProperty( new SimpleBooleanProperty( ConfigKey.ALLOW_PARAM_SF ) );
            category.addProperty( new SimpleBooleanProperty( ConfigKey.ALLOW_PARAM_GF ) );
            category.addProperty( new SimpleBooleanProperty( ConfigKey.ALLOW_PARAM_QUERYFILE ) );
            category.addProperty( new SimpleBooleanProperty( ConfigKey.ALLOW_PARAM_STOPAFTERPAGE ) );
        }
        return securityGroup;
    }

    /**
     * Builds the components group: the ad hoc category and the repository category. It reads the
     * guest login and report permission switches from the security group through the finder.
     */
    private static ConfigGroup createComponentsGroup( final PropertyFinder finder )
    {
        ConfigGroup commmunicationGroup = new ConfigGroup( "categorygroup.components" );
        // The repository path is created before both categories because the ad hoc repository
        // options need a RepositoryAvailableCondition on it. It is placed into the repository
        // category only later, and both uses share the same object.
        RepositoryProperty repositoryPath = new RepositoryProperty( ConfigKey.CCREPOSITORY_PATHLIST );
        {
            // The ad hoc category covers data location, save location, upload, download and
            // rendering, each governed by the ad hoc switch.
            ConfigCategory category = new ConfigCategory( "category.adHoc",
                                                          "com/inet/report/config/icons/newicons/adhoc_48.png",
                                                          "components-adhoc" );
            category.setPlusLicenseTextKey( "category.adHoc.plusMessage" );
            commmunicationGroup.addCategory( category );

            SimpleBooleanProperty adhocEnabled = new SimpleBooleanProperty( ConfigKey.ADHOC_ENABLED );
            category.addProperty( adhocEnabled );

            // This one condition on the ad hoc switch is shared by every ad hoc field and group
            // below, alone or inside a ConditionAnd.
            ConditionPropertySet enabled = new ConditionPropertySet( adhocEnabled );

            // Datalocation
            {
                // The data location stores 0 internal, 1 directory or 2 repository. The directory
                // and root fields below match on the strings "1" and "2".
                final SelectConfigPropertyNumber dataLocation = new SelectConfigPropertyNumber( ConfigKey.ADHOC_DATALOCATION_TYPE );
                dataLocation.setCondition( enabled );
                dataLocation.addOption( new SelectOption<Number>( "internal", 0 ) );
                dataLocation.addOption( new SelectOption<Number>( "directory", 1 ) );
                // The repository option carries a RepositoryAvailableCondition on the shared
                // repository path plus a true flag, like the repository save option.
                dataLocation.addOption( new SelectOption<Number>( "repository", 2, new RepositoryAvailableCondition( repositoryPath ),
                                                                  true ) );
                dataLocation.addClientValidator( new OriginalValueUnselectableValidator<>() );
                category.addProperty( dataLocation );

                DirectoryProperty adhocDir = new DirectoryProperty( ConfigKey.ADHOC_DATALOCATION_DIRECTORY );
                // The directory applies only when ad hoc is enabled and the data location is "1".
                // For example, location 2 makes the ConditionAnd false.
                adhocDir.setCondition( new ConditionAnd( enabled, new ValueCondition( dataLocation, "1" ) ) );
                adhocDir.addClientValidator( new NotEmptyValidator() );
                // The directory gets a client not-empty check, an async existence check with
                // false, and client and server character checks.
                adhocDir.addAsyncValidator( new DirectoryExistsValidator( false ) );
                adhocDir.addClientValidator( new InvalidCharacterValidator( INVALID_DIR_CHARS,
                                                                            adhocDir.isMultiValue() ) );
                com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator serverInvalidCharactor = new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator( INVALID_DIR_CHARS,
                                                                                                                                                                                                             adhocDir.isMultiValue() );
                adhocDir.getServerValidators().add( serverInvalidCharactor );
                category.addProperty( adhocDir );

                SimpleTextProperty adhocRoot = new SimpleTextProperty( ConfigKey.ADHOC_DATALOCATION_ROOT );
                // The root text applies only when ad hoc is enabled and the data location is "2".
                adhocRoot.setCondition( new ConditionAnd( enabled, new ValueCondition( dataLocation, "2" ) ) );
                category.addProperty( adhocRoot );
            }

            // Savelocation
            {
                // The save property stores strings: dontsave as "false", directory as "true",
                // repository as "repo". The save directory below therefore matches on "true".
                final SelectConfigPropertyString save = new SelectConfigPropertyString( ConfigKey.ADHOC_SAVE_ENABLED );
                save.setCondition( enabled );
                save.addOption( new SelectOption<>( "dontsave", "false" ) );
                save.addOption( new SelectOption<>( "directory", "true" ) );
                // The repository option is kept in a local only to pass it to addOption; it
                // carries the same kind of condition and flag as the data location repository
                // option.
                SelectOption<String> repo = new SelectOption<>( "repository", "repo",
                                                                new RepositoryAvailableCondition( repositoryPath ),
                                                                true );
                save.addOption( repo );
                save.addClientValidator( new OriginalValueUnselectableValidator<>() );
                category.addProperty( save );

                DirectoryProperty saveDir = new DirectoryProperty( ConfigKey.ADHOC_SAVE_DIRECTORY );
                // The save directory applies only when ad hoc is enabled and the save value is
                // "true", that is, the directory option.
                saveDir.setCondition( new ConditionAnd( enabled, new ValueCondition( save, "true" ) ) );
                saveDir.addClientValidator( new NotEmptyValidator() );
                saveDir.addAsyncValidator( new DirectoryExistsValidator( false ) );
                saveDir.addClientValidator( new InvalidCharacterValidator( INVALID_DIR_CHARS,
                                                                           saveDir.isMultiValue() ) );

                com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator serverInvalidCharactor = new com.inet.report.config.structure.model.validator.async.InvalidCharacterValidator( INVALID_DIR_CHARS,
                                                                                                                                                                                                             saveDir.isMultiValue() );
                saveDir.getServerValidators().add( serverInvalidCharactor );
                category.addProperty( saveDir );
            }

            // Upload
            {
                DefaultPropertyGroup upload;
                // Upload group
                {
                    // The upload group is conditioned on the ad hoc switch, and each field inside
                    // also repeats that condition.
                    upload = new DefaultPropertyGroup( "group.adhoc.upload" );
                    upload.setCondition( enabled );
                    category.addProperty( upload );

                    SimpleBooleanProperty uploadEnabled = new SimpleBooleanProperty( ConfigKey.ADHOC_UPLOAD_ENABLED );
                    upload.addConfigProperty( uploadEnabled );

                    final NumberProperty size = new NumberProperty( ConfigKey.ADHOC_UPLOAD_SIZELIMIT );
                    // Each limit's own condition is false whenever ad hoc or upload is off,
                    // independent of the group's condition.
                    size.setCondition( new ConditionAnd( enabled, new ConditionPropertySet( uploadEnabled ) ) );
                    // The upload size is 1 to 1_000_000 and the column count below is 1 to 1_000,
                    // each checked by a client validator only.
                    size.addClientValidator( new NumberRangeValidator( 1, 1_000_000 ) );

                    upload.addConfigProperty( size );

                    final NumberProperty count = new NumberProperty( ConfigKey.ADHOC_UPLOAD_COLUMNLIMIT );
                    count.setCondition( new ConditionAnd( enabled, new ConditionPropertySet( uploadEnabled ) ) );
                    count.addClientValidator( new NumberRangeValidator( 1, 1_000 ) );

                    upload.addConfigProperty( count );
                }

                // Download group
                {
                    // The download group holds two switches with no conditions of their own beyond
                    // the group's.
                    DefaultPropertyGroup download = new DefaultPropertyGroup( "group.adhoc.download" );
                    download.setCondition( enabled );
                    category.addProperty( download );

                    SimpleBooleanProperty downloadXMLEnabled = new SimpleBooleanProperty( ConfigKey.ADHOC_DOWNLOAD_STATE_ENABLED );
                    download.addConfigProperty( downloadXMLEnabled );

                    SimpleBooleanProperty downloadRPTEnabled = new SimpleBooleanProperty( ConfigKey.ADHOC_DOWNLOAD_RPT_ENABLED );
                    download.addConfigProperty( downloadRPTEnabled );

                }
            }

            // Rendering
            {
                DefaultPropertyGroup renderingGroup = new DefaultPropertyGroup( "group.adhoc.rendering" );
                renderingGroup.setCondition( enabled );
                category.addProperty( renderingGroup );

                // The rendering format stores 0 PDF, 1 JPG or 2 PNG. It has no condition of its
                // own; only its group is tied to the ad hoc switch.
                SelectConfigPropertyNumber format = new SelectConfigPropertyNumber( ConfigKey.ADHOC_RENDERING_FORMAT );
                format.addOption( new SelectOption<Number>( "PDF", 0 ) );
                format.addOption( new SelectOption<Number>( "JPG", 1 ) );
                format.addOption( new SelectOption<Number>( "PNG", 2 ) );
                renderingGroup.addConfigProperty( format );
            }
        }

        {
            // The repository category has a plus-license text key, and each of its three groups
            // needs a plus license.
            ConfigCategory category = new ConfigCategory( "category.repository",
                                                          "com/inet/report/config/icons/newicons/repository_48.png",
                                                          "components-repository" );
            category.setPlusLicenseTextKey( "category.repository.plusMessage" );
            commmunicationGroup.addCategory( category );

            DefaultPropertyGroup group = new DefaultPropertyGroup( "group.repository" );
            group.setNeedPlusLicense( true );
            category.addProperty( group );

            // The repository path created at the start of this method is placed here, so the ad
            // hoc options and this group refer to the same object.
            group.addConfigProperty( repositoryPath );

            DefaultPropertyGroup userDirectoriesGroup = new DefaultPropertyGroup( "group.userdirectories" );
            userDirectoriesGroup.setNeedPlusLicense( true );
            category.addProperty( userDirectoriesGroup );

            SimpleBooleanProperty enabled = new SimpleBooleanProperty( ConfigKey.USERDIRECTORIES_ENABLED );
            userDirectoriesGroup.addConfigProperty( enabled );

            // The condition on the user directory switch is reused for both dependent entries
            // below.
            ConditionPropertySet enableCondition = new ConditionPropertySet( enabled );
            SimpleBooleanProperty guestEnabled = new SimpleBooleanProperty( ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED );
            // The guest switch is a child of the user directories switch, following the same
            // pattern as the guest name under the guest login switch.
            enabled.addConfigProperty( guestEnabled );

            // Looks up the guest login switch from the security group. This works only because the
            // security group was added to the list before this method runs.
            ConfigProperty<?> activatedGuest = finder.findProperty( ConfigKey.PERMISSION_GUEST_ACTIVATED,
                                                                    SimpleBooleanProperty.class );
            // The guest user directory switch applies only when user directories are enabled and
            // guest login is activated in the security group.
            guestEnabled.setCondition( new ConditionAnd( enableCondition, new ConditionPropertySet( activatedGuest ) ) );
            final ConfigLink link = new ConfigLink( "link.enableGuestAccount" );
            link.addProperty( activatedGuest );
            // The link points back to the guest login setting through a help key, while link2
            // below uses the three-argument constructor.
            link.setHelpKey( "security-login-ipfilter-login" );
            guestEnabled.setLinkTo( link );

            // A second ReportPermissionsProperty for user directories, created with true, unlike
            // the report permissions property in the security group.
            ReportPermissionsProperty permission = new ReportPermissionsProperty( ConfigKey.USERDIRECTORIES_PERMISSIONS,
                                                                                  true );

            ConfigProperty<?> reportpermissionsEnabled = finder.findProperty( ConfigKey.PERMISSION_ENABLED,
                                                                              SimpleBooleanProperty.class );
            // The user directory permissions apply only when user directories are enabled and
            // report permissions are enabled in the security group.
            permission.setCondition( new ConditionAnd( enableCondition,
                                                       new ConditionPropertySet( reportpermissionsEnabled ) ) );

            // The link targets security-report-permissions, the identifier of the report
            // permissions category, and carries the same switch the condition uses.
            final ConfigLink link2 = new ConfigLink( "link.reportpermissions", "link.reportpermissions.description",
                                                     "security-report-permissions" );
            link2.addProperty( reportpermissionsEnabled );
            permission.setLinkTo( link2 );

            // The permissions property is created and configured first, then added to its own
            // license-requiring group at the end.
            DefaultPropertyGroup permissionGroup = new DefaultPropertyGroup( "group.userdirpermissions" );
            permissionGroup.setNeedPlusLicense( true );
            category.addProperty( permissionGroup );

            permissionGroup.addConfigProperty( permission );
        }

        // The returned group holds the ad hoc and repository categories, in that order.
        return commmunicationGroup;
    }

    /**
     * Property initializer for PermissionsPropertyWithKnownUsers. ConfigurationEditHandler
     * receives it from createSecurityGroup; it builds the set of known user names from the
     * authenticated users and, when guest login is on, the guest name.
     */
    private static final class KnownUsersInitializer extends PropertyInitializer
    {
        /**
         * Sets the authenticated users and, if guest login is activated, the guest user name as the known users of
         * the property.
         */
        public void initKnownUsers( final PermissionsPropertyWithKnownUsers<Serializable> property,
                                    Configuration configuration )
        {
            // Copies the authenticated users into a new HashSet, so adding the guest below does
            // not change WebUserInfoFactory.AUTHED_USERS. A duplicate guest name collapses into
            // one entry.
            Set<String> users = new HashSet<String>( WebUserInfoFactory.AUTHED_USERS );
            // Boolean.parseBoolean is true only for "true" in any letter case. For example, "TRUE"
            // adds the guest, while null, "yes" or "1" do not.
            if( Boolean.parseBoolean( configuration.get( ConfigKey.PERMISSION_GUEST_ACTIVATED.getKey() ) ) )
            {
                // If the guest name is not configured, the key's default is used, so a guest entry
                // is still added when guest login is on.
                users.add( configuration.get( ConfigKey.PERMISSION_GUEST_USERNAME.getKey(),
                                              ConfigKey.PERMISSION_GUEST_USERNAME.getDefault() ) );
            }
            // The property receives the finished set, which holds the authenticated users plus at
            // most one guest name.
            property.setKnownUsers( users );
        }

        @Override
        public Class<?> getType()
        {
            // Reports the type this initializer handles; initializeProperty relies on receiving
            // only properties of this type.
            return PermissionsPropertyWithKnownUsers.class;
        }

        @Override
        public void initializeProperty( ConfigProperty<?> property, Configuration configuration )
        {
            // The unchecked cast assumes the property is a PermissionsPropertyWithKnownUsers, the
            // type reported by getType; any other property type would fail here with
            // ClassCastException.
            initKnownUsers( (PermissionsPropertyWithKnownUsers<Serializable>)property, configuration );
        }
    }

    /**
     * Searches the groups list shared with getConfigGroups, so it sees only groups added before
     * the lookup. It lets one group's builder condition on or link to a property object created by
     * another.
     */
    private static class PropertyFinder
    {
        /**
         * The same list object that getConfigGroups fills; it is never copied.
         */
        private final List<ConfigGroup> configGroups;

        private PropertyFinder( final List<ConfigGroup> configGroups )
        {
            this.configGroups = configGroups;
        }

        /**
         * Walks groups and categories in list order and returns the first match found depth-first.
         * It returns null when no property with that key and a compatible class exists yet.
         */
        @SuppressWarnings("unchecked")
        public <T extends Serializable> ConfigProperty<T> findProperty( ConfigKey configKey, Class<? extends ConfigProperty<T>> type )
        {
            for( ConfigGroup group : configGroups )
            {
                for( ConfigCategory category : group.getCategories() )
                {
                    // Each category's top-level properties are the starting point of the recursive
                    // search.
                    ConfigProperty<?> value = findPropertyIn( configKey, type, category.getProperties() );
                    if( value != null )
                    {
                        // The unchecked cast is to the requested generic type; only the runtime
                        // class was checked, through isAssignableFrom.
                        return (ConfigProperty<T>)value;
                    }
                }
            }
            return null;
        }

        /**
         * Depth-first search that checks each property, then its child properties, before moving
         * to the next sibling. A match needs an equal key and a class assignable to the requested
         * type, so subclasses also match.
         */
        private ConfigProperty<?> findPropertyIn( ConfigKey configKey, Class<? extends ConfigProperty<?>> type,
                                                  List<ConfigProperty<?>> groups )
        {
            // A null list ends this branch, which lets the recursion stop at properties without
            // children.
            if( groups == null )
            {
                return null;
            }
            for( ConfigProperty<?> prop : groups )
            {
                // Properties without a key, such as groups, match only when the search key is also
                // null. Otherwise their children are still searched below.
                if( prop.getConfigKey() == null )
                {
                    if( configKey == null && type.isAssignableFrom( prop.getClass() ) )
                    {
                        return prop;
                    }
                }
                else if( prop.getConfigKey().equals( configKey ) && type.isAssignableFrom( prop.getClass() ) )
                {
                    return prop;
                }

                // Searches the children after the property itself fails to match. For example, the
                // guest name is found here under the guest switch.
                ConfigProperty<?> value = findPropertyIn( configKey, type, prop.getChildProperties() );
                // The type is checked again on the recursive result, although findPropertyIn only
                // returns properties that already passed that test.
                if( value != null && type.isAssignableFrom( value.getClass() ) )
                {
                    return value;
                }
            }
            // Returning null tells findProperty to continue with the next category.
            return null;
        }
    }

    /**
     * Static and shared by every build; read only when the row source cache group is created, and
     * false until setDesigner changes it.
     */
    private static boolean designMode = false;

    /**
     * Sets whether the structure is created in design mode. In design mode the row source cache group does not
     * require a plus license.
     *
     * @param designtime true if in design mode.
     */
    public static void setDesigner( boolean designtime )
    {
        // Must be called before getConfigGroups to affect the row source cache group, because the
        // flag is read only while that group is built.
        designMode = designtime;
    }
}
