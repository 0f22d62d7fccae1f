/*
 * Creates a named configuration in a scope through ConfigurationManager, then merges extra
 * key/value pairs into it. run reads ten positional arguments and picks a path from the selected
 * mode. CREATE_FROM_PROPS imports a properties file from the given path, CREATE_NEW imports one
 * resolved against the install directory, and CREATE_FROM_LOCAL copies an existing configuration.
 * Imports run headless when requested, on remote installs or when crInstalled is "false";
 * otherwise a checker is built by reflection under a class loader over the installed core and
 * driver jars. Finally the JSON map is written in, a MaxHttpRequests below 50 is raised, and the
 * configuration is flushed.
 */
package com.inet.setup.processing;

import com.inet.classloader.LoaderUtils;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.report.config.gui.swing.ConfigurationImportChecker;
import com.inet.setup.Constants;
import com.inet.setup.panels.util.JsonCreator;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.Debug;

import java.awt.HeadlessException;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.BackingStoreException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * This is the main class for creating and importing configurations to the CCManager.
 */
public class ProcessingCreateConfiguration {

    private ProcessingLogger logger;

    /**
     * Kept so importConfigurationHeadless can show its result and error messages.
     */
    private AbstractUIProcessHandler handler;

    /**
     * The main logic for creating configurations.
     *
     * @param abshandler
     *            the handler to use during the processing (e.g. for logging)
     * @param args
     *            the arguments the command was configured with
     */
    public void run(final AbstractUIProcessHandler abshandler, final String[] args) {
        this.handler = abshandler;
        logger = new ProcessingLogger(handler);

        Debug.log("[CONFIG_CMD] START CONFIG");
        Debug.log(Arrays.asList(args));

        // args needs at least ten entries; fewer throws ArrayIndexOutOfBoundsException before any
        // configuration work.
        final String scopeName = args[0];
        final String configName = args[1];
        final String locale = args[2];
        final String selected = args[3];
        final String selectedProperty = args[4];
        final String isHeadless = args[5];
        final String installDir = args[6];
        final String isRemoteInstall = args[7];
        final String addToConfiguration = args[8];
        final String crInstalled = args[9];


        // USE_ENTERED on a remote install returns here with nothing changed. On a local install it
        // falls through, matches no create mode, and only the JSON merge below runs.
        if (selected.equalsIgnoreCase("USE_ENTERED")
                || selected.equalsIgnoreCase("USE_ENTERED")) {
            if (Boolean.toString(true).equalsIgnoreCase(isRemoteInstall)) {
                return;
            }
        }

        final String driverDir = "lib" + File.separator + "driver" + File.separatorChar;
        final String coreDir = "core" + File.separatorChar;
        final String tempDir = "setup_tmp" + File.separatorChar;


        // make it a correct path
        String correctInstallDir = installDir;
        // Ensures the trailing separator, e.g. "/opt/cc" becomes "/opt/cc/", so appending
        // "core/ClearReports.jar" forms a valid path.
        if (!correctInstallDir.endsWith(File.separator)) {
            correctInstallDir += File.separator;
        }

        // class path for the configuration import
        final List<URL> urlList = new ArrayList<URL>();
        // The jars are not checked for existence. If a URL conversion throws, the list keeps only
        // the entries added before it.
        try {
            File f = new File(correctInstallDir + coreDir + "ClearReports.jar");
            urlList.add(f.toURI().toURL());

            f = new File(correctInstallDir + coreDir + "RemoteGUI.jar");
            urlList.add(f.toURI().toURL());

            f = new File(correctInstallDir + coreDir + "CCLib.jar");
            urlList.add(f.toURI().toURL());

            // Drivers
            f = new File(correctInstallDir + driverDir + "Oranxo.jar");
            urlList.add(f.toURI().toURL());
            f = new File(correctInstallDir + driverDir + "Merlia.jar");
            urlList.add(f.toURI().toURL());
            f = new File(correctInstallDir + driverDir + "Fositex.jar");
            urlList.add(f.toURI().toURL());
            // MySQL
            f = new File(correctInstallDir + driverDir + "mysql-connector-java.jar");
            urlList.add(f.toURI().toURL());

            // Syto
            f = new File(correctInstallDir + driverDir + "Syto.jar");
            urlList.add(f.toURI().toURL());

            f = new File(correctInstallDir + driverDir + "smallsql.jar");
            urlList.add(f.toURI().toURL());

            f = new File(correctInstallDir + driverDir + "LayoutJDBCDriver.jar");
            urlList.add(f.toURI().toURL());

            // CCLnF.jar from the setup temp directory
            f = new File(correctInstallDir + tempDir + "CCLnF.jar");
            urlList.add(f.toURI().toURL());
        } catch (final Exception e) {
            Debug.error(e);
        }

        final int scope = Constants.getScopeValue(scopeName);
        // Mode names are compared ignoring case; an unknown mode creates nothing.
        if ("CREATE_FROM_PROPS".equalsIgnoreCase(selected)) {
            createConfigAndImportDatasources(scope, configName, locale, selectedProperty, isHeadless, isRemoteInstall, urlList, crInstalled);
        } else if ("CREATE_NEW".equalsIgnoreCase(selected)) {
            // Here selectedProperty is relative to the install directory, unlike
            // CREATE_FROM_PROPS, which takes it as given.
            createConfigAndImportDatasources(scope, configName, locale, correctInstallDir + selectedProperty, isHeadless, isRemoteInstall, urlList, crInstalled);
        } else if ("CREATE_FROM_LOCAL".equalsIgnoreCase(selected)) {
            createConfigFromCopy(scope, configName, selectedProperty);
        }


        HashMap<String, String> json = null;

        try {
            // If the JSON cannot be parsed, an empty map is used, so the MaxHttpRequests check and
            // flush below still run.
            json = JsonCreator.createMapFromJson(addToConfiguration);
        } catch (Exception e) {
            Debug.error(e);
            logger.printTrace(e);
            json = new HashMap<String, String>();
        }

        final ConfigurationManager cm = ConfigurationManager.getInstance();
        final Configuration configuration = cm.get(scope, configName);
        // If creation or import failed and no configuration exists, nothing is merged or flushed.
        if (configuration != null) {
            Set<String> keySet = json.keySet();
            for (String key : keySet) {
                // JSON values overwrite existing keys of the same name.
                configuration.put(key, json.get(key));
            }

            String maxRequests = configuration.get("MaxHttpRequests");
            if (maxRequests != null) {
                try {
                    // E.g. "30" becomes "250", while "50" and above stay. A non-numeric value is
                    // logged and left as it is.
                    if (Integer.valueOf(maxRequests) < 50) {
                        configuration.put("MaxHttpRequests", "250");
                    }
                } catch (NumberFormatException e) {
                    Debug.error(e);
                }
            }

            try {
                // A flush failure is only logged; run still returns normally.
                configuration.flush();
            } catch (BackingStoreException e) {
                Debug.error(e);
                e.printStackTrace();
            }
        }

    }

    /**
     * Creates a new configuration by copying the key, values of an existing configuration.
     *
     * @param scope
     *            the scope where to save the configuration
     * @param configName
     *            the name of the configuration
     * @param selectedProperty
     *            contains the source scope + :: + source config name
     * @throws IllegalArgumentException
     *             if the format of <code>selectedProperty</code> is not correct
     */
    private void createConfigFromCopy(final int scope, final String configName, final String selectedProperty)
            throws IllegalArgumentException {

        // "USER::default" splits into two parts and is accepted. "default" or "a::b::c" throws
        // before the try block, and since run does not catch it, the exception leaves run.
        final String split[] = selectedProperty.split("::");
        if (split.length != 2) {
            throw new IllegalArgumentException(selectedProperty + " has no configuration");
        }
        final String srcScope = split[0];
        final String srcName = split[1];

        try {
            final ConfigurationManager cm = ConfigurationManager.getInstance();
            // Copy failures are logged, not thrown.
            cm.copy(Constants.getScopeValue(srcScope), srcName, scope, configName);
        } catch (final Exception e) {
            Debug.error(e);
            logger.printTrace(e);
        }
    }

    private void createConfigAndImportDatasources(final int scope, final String configName, final String locale,
            final String selectedProperty, final String headless, final String isRemoteInstall, final List<URL> urlList,
            String crInstalled) {
        try {
            // Any one of the three flags is enough for the headless path; "true"/"false" are
            // compared ignoring case.
            if (Boolean.toString(true).equalsIgnoreCase(headless)
                    || Boolean.toString(true).equalsIgnoreCase(isRemoteInstall)
                    || Boolean.toString(false).equalsIgnoreCase(crInstalled)) {
                importConfigurationHeadless(scope, configName, selectedProperty);
            } else {
                importConfiguration(configName, locale, selectedProperty, urlList, scope);
            }
        } catch (final Exception ex) {
            Debug.error(ex);
            logger.printTrace(ex);
        }
    }

    private void importConfiguration(final String configName, final String locale, final String selectedProperty,
            final List<URL> urlList, final int scope) throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, HeadlessException {
        // Maps the first column of Constants.LANG_CODES to the second; the locale argument is
        // looked up by the first column.
        final HashMap<String, String> iso3Toiso2 = new HashMap<String, String>(32);

        for (int i = 0; i < Constants.LANG_CODES.length; i++) {
            iso3Toiso2.put(Constants.LANG_CODES[i][0], Constants.LANG_CODES[i][1]);
        }

        // This changes the default locale of the whole JVM, not just of this import.
        Locale.setDefault(new Locale(iso3Toiso2.get(locale)));

        // The loader is built from the jar URLs collected in run.
        final URLClassLoader ucl = URLClassLoader.newInstance(urlList.toArray(new URL[urlList.size()]));
        Thread.currentThread().setContextClassLoader(ucl);

        // The loader is also set on the Swing event thread, so code that runs there later resolves
        // classes through the same loader.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                Thread.currentThread().setContextClassLoader(ucl);
            }

        });

        try {
            final Class<?> checkerClass = LoaderUtils
                    .classForName("com.inet.report.config.gui.swing.ConfigurationImportChecker");
            // The constructor takes a Window, int, String, String, File and boolean. It is called
            // with a new JFrame as owner, an empty string as the fourth argument and FALSE as the
            // flag. Only the construction happens; the instance is not kept.
            final Constructor<?> constructor = checkerClass.getConstructor(Window.class, Integer.TYPE, String.class,
                    String.class, File.class, boolean.class);
            constructor.newInstance(new JFrame(), scope, configName, "",
                    new File(selectedProperty), Boolean.FALSE);
        } catch (final ClassNotFoundException e1) {
            Debug.error(e1);
            logger.printTrace(e1);
        } catch (final SecurityException e) {
            Debug.error(e);
            logger.printTrace(e);
        } catch (final NoSuchMethodException e) {
            Debug.error(e);
            logger.printTrace(e);
        }
    }

    /**
     * Each failure type is reported to the user through the handler rather than thrown. Other
     * runtime exceptions reach createConfigAndImportDatasources, which logs them.
     */
    private void importConfigurationHeadless(final int scope, final String configname, final String configfile) {
        final ConfigurationManager manager = ConfigurationManager.getInstance();
        final File cfile = new File(configfile);

        FileInputStream fileInputStream = null;

        try {
            // Opening the import file first makes a missing or unreadable file fail before any
            // existing configuration is deleted.
            fileInputStream = new FileInputStream(cfile);
            if (manager.get(scope, configname) != null) {
                // read the file once before the delete, so an invalid file fails while the existing configuration is still there
                final FileInputStream checkStream = new FileInputStream(cfile);
                try {
                    new Properties().load(checkStream);
                } finally {
                    checkStream.close();
                }
                // An existing configuration of the same name is removed before the import.
                manager.delete(scope, configname);
            }
            manager.importFromStream(scope, configname, fileInputStream);
            fileInputStream.close();
            // The freshly imported configuration is read back and passed to the DLL check.
            Configuration importetconf = manager.get(scope, configname);
            ConfigurationImportChecker configurationImportChecker = new ConfigurationImportChecker(true, scope, configname, null);
            configurationImportChecker.checkForDLLs(importetconf);
            String message = "The configuration \"" + configname + "\" was successfully imported into the scope \""
                    + ConfigurationManager.getScopeName(scope) + "\"";
            // For scope value 2, the message also names the current OS user from the user.name
            // property.
            if (scope == 2) {
                message += " for the user \"" + System.getProperty("user.name") + "\"";
            }
            message += ".";
            handler.displayMessage(message);
            handler.displayMessage("Hint: In order to convert DLL settings from your properties files to data sources, "
                    + "you have to start the GUI of the Configuration Manager.");
        } catch (final SecurityException e) {
            handler.displayMessage(
                    "A SecurityException occurred while importing the configuration, please check your rights for the selected scope.");
            handler.displayMessage(e.getLocalizedMessage());
        } catch (final IOException e) {
            handler.displayMessage("A exception occurred while importing the configuration while reading from the specified file.");
            handler.displayMessage(e.getLocalizedMessage());
        } catch (final IllegalArgumentException e) {
            handler.displayMessage("Importing a configuration failed due to the following problem:");
            handler.displayMessage(e.getLocalizedMessage());
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (final IOException e) {
                    // nothing to do here
                }
            }
        }
    }
}
