/*
 * Makes sure the Designer's stored default configuration points at a configuration that exists,
 * writing its name and scope to user preferences. run first trusts a stored default that still
 * resolves, then looks for a configuration named "Default" in scope 2 and then scope 1, and only
 * if neither exists imports a properties file from the setup temp directory as "Default" in scope
 * 2. run sets the handler field, which importConfigurationHeadless uses for all output, so run has
 * to come first.
 */
package com.inet.setup.processing;

import com.inet.lib.util.PreferencesUtils;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.report.config.gui.swing.ConfigurationImportChecker;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ProcessingDesignerConfiguration {

    /**
     * Null until run assigns it; importConfigurationHeadless writes its success and error lines
     * here.
     */
    private AbstractUIProcessHandler handler;

    /**
     * Ensures the Designer has a default configuration, preferring an existing one over importing
     * a new one.
     */
    public void run(final AbstractUIProcessHandler abshandler, final String[] args) {
        this.handler = abshandler;
        
        Debug.log("[CONFIG_CMD] START IMPORT DESIGNER CONFIG");
        Debug.log(Arrays.asList(args));
        
        // Expects at least two arguments; fewer throw ArrayIndexOutOfBoundsException.
        final String installDir = args[0];
        final String selectedProperty = args[1];
        
        final ConfigurationManager cm = ConfigurationManager.getInstance();
        
        Preferences pref = PreferencesUtils.userRoot();
        // Both keys are read from this user node, and the same node is written by every branch
        // below, so the next run finds what this one stored.
        pref = pref.node("com/inet/designer/crystalclear");
        final String name = pref.get("defaultConfigName", null);
        final String scopeInt = pref.get("defaultConfigScope", null);

        // Both keys must be present; a name without a scope, or the reverse, skips the check and
        // falls through to the lookups.
        if (name != null && scopeInt != null) {
            // A non-numeric stored scope throws NumberFormatException, which is not caught here.
            final int scope = Integer.parseInt(scopeInt);
            // A stored default that no longer resolves is not removed here; one of the branches
            // below overwrites both keys.
            final Configuration defaultConfig = cm.get(scope, name);
            if (defaultConfig != null) {
                // Default configuration does already exist
                return;
            }
        }

        // An existing "Default" in scope 2 is preferred over one in scope 1.
        final Configuration userDefault = cm.get(2,
                "Default");
        if (userDefault != null) {
            pref.put("defaultConfigName", "Default");
            // The scope is written with putInt, which Preferences keeps as its string form, so the
            // Integer.parseInt above reads it back, for example 2 from "2".
            pref.putInt("defaultConfigScope", 2);
            return;
        }
        final Configuration systemDefault = cm.get(1,
                "Default");
        if (systemDefault != null) {
            pref.put("defaultConfigName", "Default");
            pref.putInt("defaultConfigScope", 1);
            return;
        }

        // The preference is written even when the import failed, because
        // importConfigurationHeadless reports errors instead of throwing.
        try {
            // Only reached when no "Default" exists in either scope, so an import never replaces a
            // configuration found by the lookups.
            createConfiguration(installDir, selectedProperty);
            pref.put("defaultConfigName", "Default");
            pref.putInt("defaultConfigScope", 2);
        } catch (BackingStoreException e) {
            Debug.error(e);
        }
    }

    private void createConfiguration(String installDir, String selectedProperty)
            throws BackingStoreException {
        // Relative directory names that are appended to the separator-terminated install dir
        // below.
        final String driverDir = "lib" + File.separator + "driver" + File.separatorChar;
        final String coreDir = "core" + File.separatorChar;
        final String tempDir = "setup_tmp" + File.separatorChar;


        // make it a correct path
        String correctInstallDir = installDir;
        // Appending the separator once keeps every later concatenation valid, for example "inst"
        // becomes "inst/" with a Unix separator and "inst/setup_tmp/" follows; a dir that already
        // ends in one is left alone.
        if (!correctInstallDir.endsWith(File.separator)) {
            correctInstallDir += File.separator;
        }

        // This class path list is built but not passed to the import below.
        final List<URL> urlList = new ArrayList<URL>();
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

        // The source file name is resolved inside the setup temp directory of the install dir.
        importConfigurationHeadless(2, "Default",
                correctInstallDir + "setup_tmp" + File.separator + selectedProperty);
    }
    
    private void importConfigurationHeadless(final int scope, final String configname, final String configfile) {
        final ConfigurationManager manager = ConfigurationManager.getInstance();
        // The file is not checked for existence; a missing file throws FileNotFoundException at
        // the next line, reported by the IOException branch before anything is deleted.
        final File cfile = new File(configfile);

        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(cfile);
            // Deleting an existing configuration first makes the import replace it.
            if (manager.get(scope, configname) != null) {
                // The delete runs before the import, so if importFromStream then throws, no
                // configuration of that name is left in the scope.
                manager.delete(scope, configname);
            }
            manager.importFromStream(scope, configname, fileInputStream);
            // Closed right after the import so the file is released; the finally block closes it a
            // second time, which FileInputStream permits.
            fileInputStream.close();
            // The configuration is read back after the import so checkForDLLs works on what was
            // actually stored.
            Configuration importetconf = manager.get(scope, configname);
            ConfigurationImportChecker configurationImportChecker = new ConfigurationImportChecker(true, scope, configname, null);
            configurationImportChecker.checkForDLLs(importetconf);
            
            String message = "The configuration \"" + configname + "\" was successfully imported into the scope \""
                    + ConfigurationManager.getScopeName(scope) + "\"";
            // For scope 2 the message also names the current OS user, taken from the user.name
            // system property.
            if (scope == 2) {
                message += " for the user \"" + System.getProperty("user.name") + "\"";
            }
            message += ".";
            // Output goes to the handler log, with the second argument true marking error lines.
            handler.logOutput(message, false);
            handler.logOutput("Hint: In order to convert DLL settings from your properties files to data sources, "
                    + "you have to start the GUI of the Configuration Manager.", false);
        } catch (final SecurityException e) {
            handler.logOutput("A SecurityException occurred while importing the configuration, please check"
                    + " your rights for the selected scope.", true);
            handler.logOutput(e.getLocalizedMessage(), true);
        } catch (final IOException e) {
            handler.logOutput("A exception occurred while importing the configuration while reading from the specified file.", true);
            handler.logOutput(e.getLocalizedMessage(), true);
        } catch (final IllegalArgumentException e) {
            handler.logOutput("Importing a configuration failed due to the following problem:", true);
            handler.logOutput(e.getLocalizedMessage(), true);
        } finally {
            // Runs on every path, including when the import or the checker throws after the stream
            // was opened.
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
