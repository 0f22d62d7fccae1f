/*
 * Registers the core comparison plugin with the server plugin framework and configures logging,
 * licensing and startup around it. registerExtension creates the profile persistence manager, and
 * the asynchronous task queued by init uses it, so registerExtension must run before init. The
 * nested PDFCApplicationDescription checks license maps against the current run mode (web server,
 * web GUI, command line or API) and picks the best license among several. preInit handles a
 * leading "cmd" start argument by running the command-line entry point once plugin initialisation
 * finishes, then exiting the process. Static thread-locals carry an activation key and a force
 * flag from the command line into the trial-license request.
 */
package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.config.ModulePriority;
import com.inet.config.TempConfiguration;
import com.inet.config.recovery.RecoveryConfiguration;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogLevel;
import com.inet.logging.LogLevelsDefaults;
import com.inet.logging.LogManager;
import com.inet.pdfc.commandline.ImageScaleParameter;
import com.inet.pdfc.commandline.LandscapeParameter;
import com.inet.pdfc.commandline.LogParameters;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.InitFilterValues;
import com.inet.pdfc.config.LanguageValues;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PDFCPropertyUpdater;
import com.inet.pdfc.generator.analysis.FeatureKey;
import com.inet.pdfc.generator.continuous.ContinuousComparatorFactory;
import com.inet.pdfc.generator.filter.FilterFactory;
import com.inet.pdfc.generator.filter.IFilterFactory;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.pdfc.generator.filter.StructureTagHighlightFilter;
import com.inet.pdfc.generator.filter.TypeSortFilter;
import com.inet.pdfc.generator.filter.bidi.BidiSortFilter;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.HighlightSubTypeResolver;
import com.inet.pdfc.generator.resultfilter.IResultFilterFactory;
import com.inet.pdfc.generator.resultfilter.LocationMixUpFilter;
import com.inet.pdfc.generator.resultfilter.ResultFilterFactoryBase;
import com.inet.pdfc.generator.strict.StrictComparerFactory;
import com.inet.pdfc.i18n.I18nMessageToBundleProvider;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.images.PDFCLogoProvider;
import com.inet.pdfc.ocr.OcrFactory;
import com.inet.pdfc.pagegraphics.JpegPageGraphicsConverter;
import com.inet.pdfc.pagegraphics.PageGraphicsConverter;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.CommandLineParameter;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.configurations.PreInstalledProfile;
import com.inet.pdfc.plugin.interfaces.ComparatorFactory;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManagerImpl;
import com.inet.pdfc.plugin.pool.PoolCompareRunnerFactory;
import com.inet.pdfc.results.filter.PerModificationResultFilter;
import com.inet.pdfc.results.filter.ResultFilterFactory;
import com.inet.pdfc.structure.PdfcStructureProvider;
import com.inet.pdfc.util.LicenseHelper;
import com.inet.pdfc.util.LogLevelTranslate;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.CoreServerPlugin;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.RemoteGuiInformation;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.image.ProductLogoProvider;
import com.inet.plugin.website.WellKnownWebsites;
import com.inet.shared.utils.Version;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.ThreadPool;
import com.inet.usersandgroups.api.UserField;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Plugin of the PDFC
 *
 */
@PluginInfo( //
    id = "pdfc", //
    dependencies = "", //
    optionalDependencies = "reporting;parser.pdf", // the optional dependencies
    packages = "com.inet.pdfc", //
    group = "system;comparisons", //
    version = "26.10.237", //
    internal = "icu4j.jar", //
    flags = "core;designer", //
    icon = "com/inet/pdfc/structure/pdfcerver_48.png" //
)
@InternalApi
public class PDFCCorePlugin implements CoreServerPlugin, ServerPlugin {

    /**
     * ID of the core plugin in headless mode
     */
    public static final String PLUGIN_ID = "pdfc";

    /**
     * ID of the core plugin in GUI mode (web)
     */
    public static final String PLUGIN_ID_GUI = PLUGIN_ID + ".gui";

    /**
     * ID of the core plugin in GUI mode (standalone)
     */
    public static final String PLUGIN_ID_STANDALONE = PLUGIN_ID + ".standalone";

    /**
     * Shared message bundle; the class argument ties resource lookup to the class loader that owns
     * PDFCVersion.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.pdfc.i18n.LanguageResources", PDFCVersion.class);

    /**
     * Application name used in I18n strings, license verification, logging etc.
     */
    public static final String APP_NAME = "i-net PDFC";

    /**
     * Both thread-locals are read in appendTrialLicenseParameters, so a value set here is only
     * seen when that method runs on the same thread.
     */
    private static ThreadLocal<String> activationKey = new ThreadLocal<String>();
    private static ThreadLocal<Boolean> forceActivation = new ThreadLocal<Boolean>();
    /**
     * Set once by setCommandLineMode and never reset; validate then requires the license to allow
     * command-line use.
     */
    private static boolean commandLineMode = false;

    /**
     * Filled lazily by configureLogging and unconditionally by getTemporaryConfiguration and the
     * init task; null until one of them runs.
     */
    private static Persistence persistence;
    private static PDFCLogoProvider logoProvider = new PDFCLogoProvider();

    /**
     * Predicate whether language detection is applicable and enabled. It is used in UI to disable property.
     */
    public static final FeatureKey FEATURE_LANGUAGE_DETECTION = new FeatureKey("language.detect");

    /**
     * Assigned in registerExtension and read by the asynchronous task started in init, which fails
     * if registerExtension has not run first.
     */
    private ProfilePersistenceManagerImpl profilePersistenceManager;

    /**
     * The logging should set up in the following sequence - configuration default log - Profile default log
     *
     * @param profile the profile to handle
     * @param insightCloud if true and no log file is configured, no log file is used
     */
    public static void configureLogging(DefaultProfile profile, boolean insightCloud) {
        // Log file precedence: a LOG_FILE key in the profile wins, even with a null or empty
        // value, then the configured log file, then a "log.txt" in file persistence unless
        // insightCloud is set.
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        String logFile = config.get(ConfigKey.LOG_FILE.getKey());

        String newLog;
        // containsKey rather than a value check, so a profile that maps LOG_FILE to an empty value
        // still turns file logging off instead of falling back.
        if (profile.getProperties().containsKey(PDFCProperty.LOG_FILE.name())) {
            newLog = profile.getString(PDFCProperty.LOG_FILE);
        } else {
            // With no configured log file and file persistence, the default resolves to "log.txt"
            // inside the persistence location; with any other persistence kind no file is used.
            if (StringFunctions.isEmpty(logFile)) {
                if (insightCloud) {
                    newLog = null;
                } else {
                    if (persistence == null) {
                        persistence = Persistence.getInstance();
                    }
                    newLog = Persistence.isFilePersistence() ? persistence.resolve("log.txt").getPath() : null;
                }
            } else {
                newLog = logFile;
            }
        }

        // Only announces a file target; an empty or null newLog means console logging and nothing
        // is reported.
        if (!StringFunctions.isEmpty(newLog)) {
            LogManager.getConfigLogger().info(Msg.getMsg("Config.logToFile", newLog));
        }

        // override the current log file
        if (StringFunctions.isEmpty(logFile) ? !StringFunctions.isEmpty(newLog) : !logFile.equals(newLog)) {
            // Override condition traced: configured "" and new "x.txt" overrides; configured
            // "a.txt" and new null overrides, clearing it; configured "a.txt" and new "a.txt"
            // leaves the current configuration untouched. Overrides go to a temporary
            // configuration so the stored one is not modified.
            config = getTemporaryConfiguration(config);
            config.put(ConfigKey.LOG_FILE.getKey(), newLog);
        }

        // A profile log level is written into the temporary configuration's LOG_LEVELS JSON; if
        // config is already temporary from the log file step, the same object is reused.
        if (profile.getProperties().containsKey(PDFCProperty.LOG_LEVEL.name())) {
            String newLogLevel = profile.getString(PDFCProperty.LOG_LEVEL);
            if (newLogLevel != null) {
                LogLevel level = LogLevelTranslate.getLogLevel(newLogLevel);
                setLogLevel(level, getTemporaryConfiguration(config));
            }
        }
    }

    /**
     * Configure the logging to the given location.
     *
     * @param logfilename the file used for the logging
     */
    public static void configureLogging(File logfilename) {
        // Check if '-log filename' option was used
        if (logfilename != null) {
            // Creation failure is only logged; the stream open below then gets its own chance to
            // fail and log.
            if (!logfilename.exists()) {
                try {
                    logfilename.createNewFile();
                } catch (IOException ex) {
                    PDFCCore.LOGGER_CORE.error(Msg.getMsg("Config.error.createLogFile", logfilename.getAbsolutePath()));
                }
            }
            PDFCCore.LOGGER_CORE.debug(Msg.getMsg("Config.logToFile", logfilename.getAbsolutePath()));
            try {
                // open log file in append mode
                PrintStream out = new PrintStream(new FileOutputStream(logfilename, true));
                // The stream is opened with the append flag, so earlier runs' output in the same
                // file is kept; a null argument instead routes logging back to standard out.
                LogManager.setLogStream(out);
            } catch (FileNotFoundException ex) {
                PDFCCore.LOGGER_CORE.error(Msg.getMsg("Config.error.locationLogFile", logfilename.getAbsolutePath()));
            }
        } else {
            // switch back to system.out
            LogManager.setLogStream(System.out);
        }
    }

    /**
     * Returns config itself when it is already temporary, so repeated calls in one pass write into
     * one object; otherwise installs a temporary configuration built from config's properties.
     * Also refreshes the static persistence field as a side effect.
     */
    private static Configuration getTemporaryConfiguration(Configuration config) {
        if (config instanceof TempConfiguration) {
            return config;
        }
        persistence = Persistence.getInstance();
        return ConfigurationManager.getInstance().setTemporaryProperties(config.getProperties());
    }

    /**
     * Set the log level of all loggers of i-net PDFC
     *
     * @param level log level
     */
    public static void setLogLevel(LogLevel level) {
        // Changes the live loggers immediately, unlike the two-argument overload, which only
        // writes the levels into a configuration.
        for (String name : CoreLoggers.CORE_LOGGERS) {
            LogManager.getLogger(name).setLogLevel(level.getValue());
        }
    }

    /**
     * Set the log level of all loggers of i-net PDFC to a specified configuration
     *
     * @param level   log level
     * @param current the configuration to store the log levels
     */
    public static void setLogLevel(LogLevel level, Configuration current) {
        // Existing LOG_LEVELS JSON is parsed and only the core logger entries are overwritten, so
        // levels for other loggers stored in it survive.
        String logArgs = current.get(ConfigKey.LOG_LEVELS.getKey());
        LogLevelsDefaults curr = logArgs != null ? new Json().fromJson(logArgs, LogLevelsDefaults.class) : new LogLevelsDefaults();
        Integer levelValue = level.getValue();
        for (String id : CoreLoggers.CORE_LOGGERS) {
            curr.put(id, levelValue);
        }
        String converted = new Json().toJson(curr);
        current.put(ConfigKey.LOG_LEVELS.getKey(), converted);
    }

    /**
     * Filter license registration and pre-installed profile registration happen synchronously;
     * index building, license logging, filter cleanup, OCR discovery and bundle registration run
     * later on the common fork-join pool.
     */
    @Override
    public void init(ServerPluginManager manager) {

        CoreSystemStructureProvider.addFilterPropertyLicense(PLUGIN_ID);

        for (ProfilePersistence persistence : PreInstalledProfile.getAllPreInstalledProfiles()) {
            DynamicExtensionManager.getInstance().register(ProfilePersistence.class, persistence);
        }

        // Work on the common pool; the command-line path in preInit waits on this pool when no
        // valid license is found yet.
        ForkJoinPool.commonPool().execute(() -> {
            LogManager.getApplicationLogger().debug("Initializing pdfc core plugin");

            // Depends on registerExtension having created profilePersistenceManager before this
            // task runs.
            profilePersistenceManager.initIndex();

            // The persistence location is resolved here for every configuration scope except 4.
            if (ConfigurationManager.getInstance().getCurrent().getScope() != 4) {
                // set the persistence location on init
                persistence = Persistence.getInstance();
            }

            // log the license status in a separate thread
            ThreadPool.DEFAULT.startSubThread(() -> {
                // Runs on a separate sub-thread of the default pool so license lookup does not
                // delay the rest of this task.
                logLicenseStatus();
            }, new BaseRunnableSession());

            restrictDefaultFilters();
            findInstalledOCRLanguages();
            registerPluginBundles();
        });
        // Runs on the calling thread, so it may finish before or after the asynchronous steps
        // above.
        InitFilterValues.initFilterValues();
    }

    /**
     * Maps each loaded plugin's class loader to its ID so a translation provider can be attributed
     * to the plugin that loaded it. Plugins sharing a class loader overwrite each other in the
     * map, and the last one wins.
     */
    void registerPluginBundles() {
        Map<ClassLoader, String> classloaderAssignments = new HashMap<>();
        ServerPluginManager manager = ServerPluginManager.getInstance();
        for (String pluginID : manager.getLoadedPlugins()) {
            classloaderAssignments.put(manager.getPluginDescription(pluginID).getClassLoader(), pluginID);
        }
        // Providers that name their plugin themselves are registered directly; others are matched
        // by class loader.
        for (Msg.ResourceBundleProvider provider : manager.get(Msg.ResourceBundleProvider.class)) {
            if (provider instanceof I18nMessageToBundleProvider) {
                Msg.addPluginBundle(((I18nMessageToBundleProvider)provider).getPluginID(), provider);
            } else {
                ClassLoader providerClassLoader = provider.getClass().getClassLoader();
                String pluginID = classloaderAssignments.get(providerClassLoader);
                // A provider loaded by this plugin's own class loader, or by an unknown one, is
                // not registered and is logged as an error.
                if (pluginID != null && providerClassLoader != getClass().getClassLoader()) {
                    Msg.addPluginBundle(pluginID, provider);
                } else {
                    PDFCCore.LOGGER_CORE.error("Cannot determine the source plugin for translation provider '" + provider.getClass().getName() + "'.");
                }
            }
        }
    }

    /**
     * Logs the version and the license status
     */
    void logLicenseStatus() {
        // The version line is always logged; the license line shows "none" when there is no
        // current license model.
        LicenseModel licenseModel = PDFCLicenseChecker.getCurrentLicenseModel();
        PDFCCore.LOGGER_CORE.info(APP_NAME + " version: " + PDFC.getVersion(true, true));
        StringBuilder licenseText = new StringBuilder();
        if (licenseModel != null) {
            licenseText.append(licenseModel.getLicenseInfoText());
        } else {
            licenseText.append("none");
        }
        PDFCCore.LOGGER_CORE.info(APP_NAME + " license: " + licenseText);
    }

    /**
     * Remove all default filters that are not available.
     */
    void restrictDefaultFilters() {
        // remove all default filters, that are not available
        Set<String> allFilters = new HashSet<>();
        // Union of input and result filter keys, compared case-insensitively below.
        allFilters.addAll(FilterFactory.getAvailableInputFilterKeys());
        allFilters.addAll(FilterFactory.getAvailableResultFilterKeys());
        Set<String> allFiltersLowerCase = allFilters.stream().map(String::toLowerCase).collect(Collectors.toSet());

        List<String> newDefaults = new ArrayList<>();
        // Defaults may be separated by commas or semicolons; the rebuilt list always uses commas
        // and keeps the original spelling. Example: default "A;B,C" with available keys {"a","c"}
        // yields "A,C".
        String[] defaultFilterArray = PDFCProperty.FILTERS.getDefaultValue().split(",|;");
        for (String defaultFilter : defaultFilterArray) {
            if (allFiltersLowerCase.contains(defaultFilter.toLowerCase())) {
                newDefaults.add(defaultFilter);
            }
        }

        String newDefaultFilters = String.join(",", newDefaults);
        PDFCPropertyUpdater.modifyDefault(PDFCProperty.FILTERS, newDefaultFilters);
    }

    /**
     * Determines the installed languages of all OCR factories and adds them to {@link LanguageValues}.
     *
     */
    public static void findInstalledOCRLanguages() {
        // Each call rebuilds the language list from scratch, so the reset prevents duplicates when
        // it runs again.
        List<OcrFactory> ocrBundle = DynamicExtensionManager.getInstance().get(OcrFactory.class);

        LanguageValues.DEFAULT_INSTANCE.reset();
        for (OcrFactory ocrFactory : ocrBundle) {
            try {
                // A failing factory is skipped and the others are still queried; failures that
                // carry an error code are swallowed silently.
                List<String> languageFiles = ocrFactory.createInstance().getInstalledLanguageFiles();
                for (String fileName : languageFiles) {
                    // The display name is produced lazily by a supplier, so it is computed in the
                    // client locale of whichever thread asks for it, not at registration time.
                    LanguageValues.DEFAULT_INSTANCE.addLanguage(fileName, () -> {
                        return getLanguageDisplayName(fileName);
                    });
                }
            } catch (Throwable e) {
                // errors with an error code are not logged
                if (!(e instanceof HasErrorCode)) {
                    // Logs the throwable itself; errors that implement HasErrorCode are dropped
                    // without logging.
                    PDFCCore.LOGGER_CORE.error(e);
                }
                continue;
            }
        }
    }

    /**
     * Determines the language for a given language code and returns the language name in the locale of the client.
     * <ul>
     * <li>en will be converted to English</li>
     * <li>en_US will be converted to English (US)</li>
     * </ul>
     *
     * @param fileName the language code
     * @return the meaningfully language name
     */
    private static String getLanguageDisplayName(String fileName) {

        // Worked example: "en_US" splits into language "en" and country "US" and gives "English
        // (US)" for an English client. A leading underscore, as in "_x", gives index 0, which
        // fails the > 0 test, so that name is not split.
        Locale currentClient = ClientLocale.getThreadLocale();

        String country = "";
        String language = fileName;
        if (language.indexOf('_') > 0) {
            int index = language.indexOf('_');
            country = language.substring(index + 1, language.length());
            language = language.substring(0, index);
        }

        // For a code the platform cannot name, getDisplayName returns the code itself, which
        // triggers the TESS_MAP lookup below.
        Locale locale = Locale.forLanguageTag(language);

        String languageName = locale.getDisplayName(currentClient);

        // if the code is not known as language tag,
        // we try the mapping of the tesseract language codes
        if (languageName.equals(language)) {
            // Looks up the OCR language code in TESS_MAP and retries with the mapped tag; if there
            // is no entry the raw code stays as the name.
            Map<String, String> tessMap = LanguageValues.TESS_MAP;
            String tesseractLang = tessMap.get(languageName);
            if (tesseractLang != null) {
                language = tesseractLang;
                locale = Locale.forLanguageTag(language);
                languageName = locale.getDisplayName(currentClient);
            }
        }
        // The country part is appended verbatim in parentheses, without localisation.
        if (country.length() > 0) {
            languageName += " (" + country + ")";
        }
        return languageName;
    }

    /**
     * Registration order inside this method has no dependencies, except that
     * profilePersistenceManager must be set before init's asynchronous task runs.
     */
    @Override
    public void registerExtension(ServerPluginManager manager) {
        LogManager.getApplicationLogger().debug("Registering pdfc core plugin extensions");
        // Lets JSON deserialisation pick the concrete Highlight subtype.
        Json.registerTypeResolver(HighlightData.Highlight.class, new HighlightSubTypeResolver());

        // The application description is contributed only when this plugin is the headless or web
        // GUI core; in standalone mode it is not registered here.
        if (PLUGIN_ID.equals(manager.getCorePluginId()) || PLUGIN_ID_GUI.equals(manager.getCorePluginId())) {
            manager.register(ApplicationDescription.class, getApplicationDescription());
        }

        // Two comparator factories and one pooled runner factory are offered as alternatives
        // through the extension manager.
        manager.register(ComparatorFactory.class, new ContinuousComparatorFactory());
        manager.register(ComparatorFactory.class, new StrictComparerFactory());
        manager.register(CompareRunnerFactory.class, new PoolCompareRunnerFactory());
        // Both sort filters are flagged internal; BIDI is additionally flagged to always execute.
        // Neither exposes profile properties.
        manager.register(ISortFilterFactory.class,
                new SortFilterFactoryBase<>("type", TypeSortFilter.class, Arrays.asList(IFilterFactory.FLAG.internal), new PDFCProperty[0]));
        manager.register(ISortFilterFactory.class,
                new SortFilterFactoryBase<>("BIDI", BidiSortFilter.class, Arrays.asList(IFilterFactory.FLAG.internal, IFilterFactory.FLAG.executeAlways), new PDFCProperty[0]));
        manager.register(SortFilterVisualization.class,
                new SortFilterVisualization("STRUCTURETAGS", Color.ORANGE, StructureTagHighlightFilter.class,
                        p -> p != null && p.getBool("USE_PDF_STRUCTURE")));
        manager.register(IResultFilterFactory.class,
                new ResultFilterFactoryBase<>("SOLVEFALSEREPLACE", LocationMixUpFilter.class,
                        Arrays.asList(IFilterFactory.FLAG.internal, IFilterFactory.FLAG.executeAlways)));
        // Result filters: one internal always-run filter and one per-modification result filter.
        manager.register(ResultFilterFactory.class, new ResultFilterFactory<>
                (PerModificationResultFilter.class, "PerModificationFilter"));

        manager.register(ConfigStructureProvider.class, new PdfcStructureProvider());

        // The same instance is kept in the field for init's index build and registered for other
        // plugins.
        profilePersistenceManager = new ProfilePersistenceManagerImpl();
        manager.register(ProfilePersistenceManager.class, profilePersistenceManager);
        manager.register(PageGraphicsConverter.class, new JpegPageGraphicsConverter());

        // User settings and hidden default profile IDs are stored as user fields; the three log
        // options and the image scale and landscape options become command-line parameters.
        manager.register(UserField.class, UserSettingsImpl.SETTINGS);
        manager.register(UserField.class, ProfilePersistenceManagerImpl.HIDDEN_DEFAULT_PROFILE_IDS);
        manager.register(CommandLineParameter.class, LogParameters.LogParameter.LOG_LEVEL);
        manager.register(CommandLineParameter.class, LogParameters.LogParameter.LOG_MAXERROR);
        manager.register(CommandLineParameter.class, LogParameters.LogParameter.LOG_FILE);
        manager.register(CommandLineParameter.class, new ImageScaleParameter());
        manager.register(CommandLineParameter.class, new LandscapeParameter());
        manager.register(ProductLogoProvider.class, logoProvider);

        // The reporting extension is loaded reflectively by the class name PDFCCorePlugin +
        // "Reporting" with a ServerPluginManager constructor, either when the reporting plugin is
        // loaded or when its engine class is on the classpath. Load or link failures are logged
        // and registration continues.
        if (manager.isPluginLoaded("reporting")
                || getClass().getResource("/com/inet/report/Engine.class") != null) {
            try {
                // the reporting extensions use the report engine, so their class is only named here
                ((Executable)Class.forName(PDFCCorePlugin.class.getName() + "Reporting").getDeclaredConstructor(ServerPluginManager.class).newInstance(manager)).execute();
            } catch (ReflectiveOperationException | LinkageError e) {
                PDFCCore.LOGGER_CORE.error(e);
            }
        }

        // PDF parser specific registrations run only if that plugin is loaded.
        manager.runIfPluginLoaded("parser.pdf", new PDFCCorePluginClosure2(this, manager));
    }

    @Override
    public void registerHelp(HelpProviderContainer helpProviderContainer) {
        // Two help providers are added: the main help and a configuration help restricted to the
        // CONFIGURATION permission.
        helpProviderContainer.add( //
                new HelpProviderImpl("pdfc", 2101, new Permission[]{null}) {
                },
                // extensions
                new String[0]);

        helpProviderContainer.add(new ConfigHelpProvider("configuration", 2102, new Permission[]{Permission.CONFIGURATION}) {
        }, new String[0]);

        // Help contributions for the PDF parser are added only when that plugin is present.
        ServerPluginManager.getInstance().runIfPluginLoaded("parser.pdf", new PDFCCorePluginClosure5(this, helpProviderContainer));
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }

    /**
     * This method set the activation key from the command line.
     *
     * @param key The textual representation of the activation key.
     */
    static void setActivationKey(String key) {
        // Thread-local, so only a later trial request made on this same thread sends the key.
        activationKey.set(key);
    }

    /**
     * This method requests the license server to generate a license even if the activation data is already present.
     */
    static void setForceActivation() {
        // Consumed once: appendTrialLicenseParameters appends the force flag and then resets it to
        // false.
        forceActivation.set(Boolean.TRUE);
    }

    /**
     * Decides which licenses belong to this application and whether they fit the current run mode,
     * and supplies branding, trial-request parameters and runtime defaults.
     */
    @InternalApi
    public static class PDFCApplicationDescription implements ApplicationDescription {

        /**
         * Computed once per instance; getApplicationDescription creates a new instance on each
         * call.
         */
        @Nonnull
        private final Version version = new Version(PDFCVersion.getVersion(true));

        @Override
        @Nonnull
        public Version getVersion() {
            return version;
        }

        @Override
        @Nonnull
        public String getApplicationName() {
            return APP_NAME;
        }

        @Override
        public LicenseInfo getActiveLicenseInfo(@Nonnull List<LicenseInfo> licenses) {
            // Scans all licenses and keeps the last one isPreferredLicense accepts over the
            // current choice; returns null for an empty list or when no license names this
            // application.
            LicenseInfo preferredLicense = null;
            for (LicenseInfo licenseInfo : licenses) {
                if (isPreferredLicense(preferredLicense, licenseInfo)) {
                    preferredLicense = licenseInfo;
                }
            }
            return preferredLicense;
        }

        /**
         * Compares a candidate with the current choice. A matching "app" attribute is required,
         * and the first match is taken even if invalid. After that only valid candidates can
         * replace it: they replace an invalid choice, or win by a higher major version unless the
         * current one never expires, or by adding command-line or API capability outside the web
         * GUI, or server capability when the web server is loaded.
         */
        private static boolean isPreferredLicense(LicenseInfo preferredLicense, LicenseInfo licenseInfo) {
            ApplicationDescription applicationDescription = PluginManager.getSingleInstance(ApplicationDescription.class);
            // accept all PDFC licenses
            if (licenseInfo == null
                || !applicationDescription.getApplicationName().equals(licenseInfo.getAttributes().get("app"))) {
                // Uses the registered application description's name, so licenses for other
                // applications never qualify.
                return false;
            }
            // The first matching license is accepted without any validity check.
            if (preferredLicense == null) {
                return true;
            }
            // we need a valid license
            if (!licenseInfo.isValid()) {
                // From here on the candidate is valid.
                return false;
            }
            // An invalid current choice always loses to a valid candidate.
            if (!preferredLicense.isValid() && licenseInfo.isValid()) {
                return true;
            }
            // the bigger version is used
            LicenseInfo bigger = preferredLicense;
            // Example: current major 5 with an expiry date and candidate major 6 gives the
            // candidate; if the current one has no expiration the comparison falls through to the
            // feature checks below.
            int preferredVer = LicenseHelper.getMajorVersion(preferredLicense.getAttributes());
            int currentVer = LicenseHelper.getMajorVersion(licenseInfo.getAttributes());
            if (currentVer > preferredVer) {
                // if an unlimited license is in preferred then we do not need the current license
                boolean unlimited = LicenseHelper.hasNoExpiration(preferredLicense.getAttributes());
                if (!unlimited) {
                    return true;
                }
            }
            // prefer the license with more features
            LicenseModel smallerModel = new LicenseModel(preferredLicense);
            // Feature precedence: command line first, then API, skipped for the web GUI core;
            // server capability is checked independently and can also select the candidate.
            LicenseModel biggerModel = new LicenseModel(licenseInfo);
            ServerPluginManager manager = ServerPluginManager.getInstance();
            if (!PLUGIN_ID_GUI.equals(manager.getCorePluginId())) { // for the GUI there is no difference
                if (!smallerModel.isCommandLine() && biggerModel.isCommandLine()) {
                    bigger = licenseInfo;
                } else if (!smallerModel.isAPI() && biggerModel.isAPI()) {
                    bigger = licenseInfo;
                }
            }

            if (manager.isPluginLoaded("webserver")
                && !smallerModel.isServer() && biggerModel.isServer()) {
                bigger = licenseInfo;
            }
            // Reference comparison: true only when one of the feature checks switched to the
            // candidate.
            return bigger == licenseInfo;
        }

        /**
         * Validates if the given license holds a valid beta license and returns a supplier to retrieve
         * the validation error. If no error is specified <tt>null</tt> will be returned.
         *
         * @param l license properties
         * @return error supplier derived from <tt>l.get("error")</tt> or for beta version expiration issues. Can be <tt>null</tt>
         */
        @SuppressWarnings("unchecked")
        public static Supplier<String> validateBetaExpiration(Map<String, String> l) {
            // An error already present under "error" is kept unless the build's technical
            // expiration date has been reached, which replaces it with the beta-expired message.
            Supplier<String> error = (Supplier<String>)((Map<?, ?>)l).get("error");
            Date technicalBuildExpirationDate = Version.getTechnicalBuildExpirationDate();
            // Expired once the current date is on or after the expiration date; a null expiration
            // date disables the check.
            if (technicalBuildExpirationDate != null && !PDFCVersion.CURRENT_DATE.before(technicalBuildExpirationDate)) {
                // validate beta version expiration
                error = () -> Msg.getMsg("License.BetaExpired");
            }
            return error;
        }


        /**
         * Validates if the given license for correct hardware.
         *
         * @param l license properties
         * @return error supplier if the hardware does not match. Can be <tt>null</tt>
         */
        public static Supplier<String> validateHardwareCheck(Map<String, String> l) {
            // validate that the hwid matches the current machine
            String hwid = l.get("hwid");
            // Licenses without an "hwid" attribute pass; only a present hash that does not match
            // this machine gives an error.
            if (hwid != null && !PDFCLicenseChecker.testForCorrectHardwareHash(hwid)) {
                return () -> Msg.getMsg("License.Invalid");
            }
            return null;
        }

        /**
         * Returns if the specified license map is a trial or a standard license.
         *
         * @param l license properties
         * @return  <code>true</code> if trial; <code>false</code> if standard license
         */
        public static boolean isTrial(Map<String, String> l) {
            return LicenseHelper.isTrial(l);
        }

        @Override
        @Nonnull
        @SuppressWarnings("unchecked")
        public LicenseInfo validate(Map<String, String> l) {
            // The mode checks run only when the map carries no error yet and names this
            // application. Each check is guarded by error == null, so the first failure wins in
            // this order: beta expiry, web server, web GUI, command line, API, hardware.
            String displayName = l.get("displayname");
            String licensee = l.get("licensee");
            Supplier<String> error = (Supplier<String>)((Map<?, ?>)l).get("error");
            boolean isTrial = isTrial(l);
            if (error == null && getApplicationName().equals(l.get("app"))) {

                // validate beta version expiration
                error = validateBetaExpiration(l);

                ServerPluginManager manager = ServerPluginManager.getInstance();
                boolean server = manager.isPluginLoaded("webserver");
                boolean gui = PLUGIN_ID_GUI.equals(manager.getCorePluginId());
                // Mode flags are string attributes; anything other than exactly "true", including
                // a missing key, fails the check.
                if (error == null && server && !"true".equals(l.get("server"))) {
                    error = () -> Msg.getMsg("License.NotServer");
                }

                if (error == null && gui && !"true".equals(l.get("gui"))) {
                    error = () -> Msg.getMsg("License.NotGUI");
                }

                if (error == null && commandLineMode && !"true".equals(l.get("commandline"))) {
                    error = () -> Msg.getMsg("License.NotCommandline");
                }

                // API permission is required only when none of the other modes applies, for
                // example embedded library use.
                boolean otherLicense = !commandLineMode && !server && !gui;
                if (error == null && otherLicense && !"true".equals(l.get("api"))) {
                    error = () -> Msg.getMsg("License.NotAPI");
                }

                // The hardware check runs last, only when everything else passed.
                if (error == null) {
                    error = validateHardwareCheck(l);
                }
            }
            // The display name is wrapped in a supplier; the original map is passed along
            // unchanged.
            return new LicenseInfo(() -> displayName, licensee, error, isTrial, l);
        }

        @Override
        @SuppressWarnings("incomplete-switch")
        public void appendTrialLicenseParameters(@Nonnull StringBuilder builder, @Nonnull ConfigStructureSettings settings) {
            // A missing selection becomes "" because switching on a null string throws; it then
            // lands in the default hardware-ID branch.
            String methodID = settings.getValue("license.generateTrial.select");
            if (methodID == null) {
                methodID = "";
            }

            // Each method adds one identifying parameter: a domain name, a fully qualified host
            // name, the host of the configured server URL, or a hardware ID.
            switch (methodID) {
                case "license.generateTrial.domain":
                    String domain = settings.getValue("license.generateTrial.domain.name");
                    if (domain != null) {
                        builder.append("&domain=").append(EncodingFunctions.encodeUrlParameter(domain));
                    }
                    break;
                case "license.generateTrial.cloud":
                    String url = settings.getValue("license.generateTrial.fqdn");
                    builder.append("&fqdn=").append(EncodingFunctions.encodeUrlParameter(url));
                    break;
                case "license.generateTrial.privatecloud":
                    // The host comes from the configured server URL; a malformed URL is passed to
                    // ErrorCode.throwAny.
                    try {
                        URL pcloudURL = new URL(settings.getValue(ConfigKey.SERVER_URL));
                        builder.append("&cloudhost=").append(EncodingFunctions.encodeUrlParameter(pcloudURL.getHost()));
                    } catch (MalformedURLException e) {
                        ErrorCode.throwAny(e);
                    }
                    break;
                case "license.generateTrial.server":
                    // An explicitly entered machine ID takes precedence over this machine's hashed
                    // hardware key.
                    String machineId = settings.getValue("license.generateTrial.machine.id");
                    if (machineId == null) {
                        machineId = PDFCLicenseChecker.getHashedHardwareKey();
                    }
                    builder.append("&hwid=").append(EncodingFunctions.encodeUrlParameter(machineId));
                    break;
                default: // desktop without selection
                    builder.append("&hwid=").append(EncodingFunctions.encodeUrlParameter(PDFCLicenseChecker.getHashedHardwareKey()));
            }

            // support to force-overwrite an existing license
            if (Boolean.TRUE.equals(PDFCCorePlugin.forceActivation.get())) {
                // Written only when setForceActivation was called on this thread.
                builder.append("&force=true");
                // the parameter is only added once
                forceActivation.set(Boolean.FALSE);
            }

            // add the activation key to the query
            builder.append("&actkey="); // activation key
            try {
                // A missing key, or the plain trial key, becomes a site trial key when running in
                // Docker; any other key is sent as given. Failures here are logged and leave
                // "&actkey=" without a value.
                String key = activationKey.get();
                boolean docker = CoreSystemStructureProvider.isDocker();
                if (key == null || key.equals("TRIAL_ACTIVATION")) {
                    key = docker ? "SITE_TRIAL_ACTIVATION" : "TRIAL_ACTIVATION";
                }
                builder.append(EncodingFunctions.encodeUrlParameter(key));
            } catch (Exception e) {
                LogManager.getConfigLogger().error(e);
            }
        }

        @Override
        public String getTrialLicenseBrowserURL() {
            // The hardware key and the major version identify the machine and release to the
            // license tool.
            return WellKnownWebsites.LICENSE_TOOL_BASE_URL + "?product=pdfc&uid=" + EncodingFunctions.encodeUrlParameter(PDFCLicenseChecker.getHashedHardwareKey())
                + "&version=" + version.getMajor();
        }

        @Override
        @Nonnull
        public String getDefaultSupportAddress() {
            return "support@vendor.example";
        }

        @Override
        public int getDefaultPort() {
            return 9900;
        }

        @Override
        @Nonnull
        public RemoteGuiInformation getRemoteGuiInformation() {
            // Comparison, store and configuration manager are listed as priority modules; no other
            // modules are listed.
            ModulePriority priority = new ModulePriority();
            ArrayList<String> priorityModules = new ArrayList<>();
            priorityModules.add("/comparison");
            priorityModules.add("/store");
            priorityModules.add("/configmanager");
            ArrayList<String> otherModules = new ArrayList<>();

            priority.setPriorityModules(priorityModules);
            priority.setOtherModules(otherModules);
            RemoteGuiInformation remoteGuiInformation = new RemoteGuiInformation(priority);
            // Uses the 96 pixel logo via getLogoURL.
            remoteGuiInformation.setLogoURL(getLogoURL(96));
            remoteGuiInformation.setAuthenticationIconURL(getClass().getResource("/com/inet/pdfc/images/PDFC_icon_authentication.png"));
            remoteGuiInformation.setFaviconURL(getClass().getResource("/com/inet/pdfc/images/favicon.ico"));
            return remoteGuiInformation;
        }

        @Override
        public URL getLogoURL(int size) {
            // Picks the smallest icon at least as large as the request: 40 gives the 48 pixel
            // icon, 96 gives 96, and 1000 gives the 512 pixel icon.
            if (size <= 32) {
                return getClass().getResource("/com/inet/pdfc/images/PDFC_icon_32.png");
            } else if (size <= 48) {
                return getClass().getResource("/com/inet/pdfc/images/PDFC_icon_48.png");
            } else if (size <= 64) {
                return getClass().getResource("/com/inet/pdfc/images/PDFC_icon_64.png");
            } else if (size <= 96) {
                return getClass().getResource("/com/inet/pdfc/images/PDFC_icon_96.png");
            } else if (size <= 128) {
                return getClass().getResource("/com/inet/pdfc/images/PDFC_icon_128.png");
            } else if (size <= 256) {
                return getClass().getResource("/com/inet/pdfc/images/PDFC_icon_256.png");
            } else {
                return getClass().getResource("/com/inet/pdfc/images/PDFC_icon_512.png");
            }
        }

        /**
         * Integer arithmetic traced: 8 processors and 3072 MB max heap give min(4, 6) = 4 jobs.
         */
        @Override
        public int getDefaultNumberOfJobs() {
            // one job per two CPUs, but not more than one job per 512 MB of memory
            return (int)(Math.min(Runtime.getRuntime().availableProcessors() / 2, (Runtime.getRuntime().maxMemory() / 1024 / 1024) / 512));
        }

        @Override
        @Nullable
        public URL getHelpPrintReport() {
            // Resolved relative to this class's package.
            return PDFCApplicationDescription.class.getResource("print/help.rpt");
        }


    }

    @SuppressWarnings("deprecation")
    @Override
    public @Nonnull RecoveryConfiguration getRecoveryLauncher() {
        // Returns a fresh plain recovery configuration on every call.
        return new RecoveryConfiguration();
    }

    @Override
    public ApplicationDescription getApplicationDescription() {
        // A new description instance on every call.
        return new PDFCApplicationDescription();
    }

    @Override
    public boolean startWithProcessStarter() {
        // The process starter is used unless the first start argument is "cmd", which preInit
        // handles as direct command-line execution.
        String[] args = Start.getArgs();
        return args.length == 0 || !"cmd".equals(args[0]);
    }

    static void setCommandLineMode() {
        // Flag checked in validate to require a command-line license.
        commandLineMode = true;
    }

    @Override
    public String getDefaultConfig() {
        // Set before delegating so the default configuration is created under the application
        // name.
        ConfigurationManager.NAME_DEFAULT = APP_NAME;
        return CoreServerPlugin.super.getDefaultConfig();
    }

    @Override
    public void preInit(ServerPluginDescription spd) {
        // Also set here so the name is in place before any configuration is created during
        // startup.
        ConfigurationManager.NAME_DEFAULT = APP_NAME;

        // Runs before the command-line check, so log defaults apply in every mode.
        LogFileDefaults.applyDefaults();

        // handle direct commandline execution
        String[] startArgs = Start.getArgs();
        // With "cmd" as the first argument, the remaining arguments are handed to the command-line
        // main once plugin initialisation finishes.
        if (startArgs.length > 0 && "cmd".equals(startArgs[0])) {
            ServerPluginManager pluginManager = ServerPluginManager.getInstance();
            // Applies the API plugin filter to the plugin manager before plugins finish loading.
            PluginManager.setPluginFilterForAPI(pluginManager);

            // The listener owns the process lifetime in this mode: normal completion exits with 0,
            // any throwable exits with 1.
            pluginManager.register(ServerPluginManagerListener.class, new ServerPluginManagerListener() {

                @Override
                public void initFinished() {
                    try {
                        // Drops the leading "cmd"; for start arguments "cmd a b" the main method
                        // receives "a b".
                        String[] args = Arrays.copyOfRange(startArgs, 1, startArgs.length);
                        LicenseModel licenseModel = PDFCLicenseChecker.getCurrentLicenseModel();
                        // Without a valid license yet, the asynchronous init work on the common
                        // pool may still be running, so it is given up to 10 seconds to finish
                        // before the comparison starts.
                        if (licenseModel == null || !licenseModel.isValid()) {
                            // wait until the common pool is quiet, but not more than 10 seconds
                            ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
                        }
                        // The exit call after main ends the process even if non-daemon threads are
                        // still running.
                        PDFC.main(args);
                        System.exit(0);
                    } catch (Throwable t) {
                        // nothing more can be done
                        t.printStackTrace(System.err);
                        System.exit(1);
                    }
                }
            });
        }
    }

}
