package com.inet.setup.processing;

import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.gui.swing.ConfigurationImportChecker;
import com.inet.report.config.gui.swing.ConfigurationSelectDialog;
import com.inet.setup.Constants;
import com.inet.setup.panels.util.JsonCreator;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.Debug;

import java.awt.HeadlessException;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * This class represents the custom action for creating the configurations.
 *  
 */
public class ProcessingCreateConfiguration
{

    /** The logger. */
    private ProcessingLogger logger;
    
    /** The handler. */
    private AbstractUIProcessHandler handler;
    
    /**
     * Run the configuration creation.
     *
     * @param handler the process handler of the setup
     * @param args these args shouldn't be null
     */
    public void run(AbstractUIProcessHandler handler, String[] args) 
    {
        this.handler = handler;
        logger = new ProcessingLogger(handler);
        Debug.log("[CONFIG_CMD] START CONFIG");
        // args must hold at least nine entries; a shorter array fails with an index exception
        // before anything is logged to the handler.
        Debug.log(Arrays.asList(args));
        String scopeName = args[0];
        String rptName = args[1];
        String language = args[2];
        String installMode = args[3];
        String configCreationString = args[4];
        String headless = args[5];
        String installDir = args[6];
        String isRemote = args[7];
        String propOfJSONString = args[8];
        
        // skip the configuration setup for a remote installation that uses the entered values
        if ((installMode.equalsIgnoreCase("USE_ENTERED") || installMode.equalsIgnoreCase("USE_ENTERED"))
                  && Boolean.toString(true).equalsIgnoreCase(isRemote)) {
            // Remote installs that use the entered values are left untouched, so neither a
            // configuration nor the JSON properties are written.
            return;
        }
        // Prepare the path to the jars
        final String DRIVERLIBFOLDER = "lib" + File.separator + "driver" + (File.separatorChar);
        // Each folder ends with a separator so that a jar name can be appended directly, e.g.
        // install dir "/opt/cc/" plus "core/" plus "CCLib.jar".
        final String LIBFOLDER = "core"+ (File.separatorChar);
        final String SETUPTMPFOLDER = "setup_tmp" + (File.separatorChar);
        
        // locate libs.
        if(!installDir.endsWith(File.separator))
        {
            // Without the trailing separator, "/opt/cc" would become "/opt/cccore/CCLib.jar".
            installDir += File.separator;
        }

        List<URL> urls = new ArrayList<URL>();
        // toURL fails only on malformed paths; a jar that does not exist is still added, and any
        // failure here leaves a partial list that is still used below.
        try
        {
            urls.add(new File(installDir + LIBFOLDER + "CrystalClear.jar").toURI().toURL());
            urls.add(new File(installDir + LIBFOLDER + "CCLib.jar").toURI().toURL());
            urls.add(new File(installDir + DRIVERLIBFOLDER + "Oranxo.jar").toURI().toURL());
            urls.add(new File(installDir + DRIVERLIBFOLDER + "Merlia.jar").toURI().toURL());
            urls.add(new File(installDir + DRIVERLIBFOLDER + "Fositex.jar").toURI().toURL());
            urls.add(new File(installDir + DRIVERLIBFOLDER + "mysql-connector-java.jar").toURI().toURL());
            urls.add(new File(installDir + DRIVERLIBFOLDER + "Syto.jar").toURI().toURL());
            urls.add(new File(installDir + DRIVERLIBFOLDER + "smallsql.jar").toURI().toURL());
            urls.add(new File(installDir + DRIVERLIBFOLDER + "LayoutJDBCDriver.jar").toURI().toURL());
            urls.add(new File(installDir + SETUPTMPFOLDER + "CCLnF.jar").toURI().toURL());
        }
        catch (Exception ex)
        {
            Debug.error(ex);
        }
        
        int scopeId = Constants.getScopeValue(scopeName);
        if("CREATE_FROM_PROPS".equalsIgnoreCase(installMode))
        {
            createConfigAndImportDatasources(scopeId, rptName, language, configCreationString, headless, isRemote,
                            urls);
        }
        else if("CREATE_NEW".equalsIgnoreCase(installMode))
        {   
            // In this mode the path is relative to the install directory, while CREATE_FROM_PROPS
            // passes it unchanged.
            createConfigAndImportDatasources(scopeId, rptName, language, installDir+configCreationString,
                            headless, isRemote, urls);
        }
        else if("CREATE_FROM_LOCAL".equalsIgnoreCase(installMode))
        {
            // Any other mode creates nothing, but the JSON properties below are still applied if a
            // configuration of that name already exists.
            createConfigFromCopy(scopeId, rptName, configCreationString);
        }
        HashMap<String, String> jsonMap = null;
        try {
            jsonMap = JsonCreator.createMapFromJson(propOfJSONString);
        }
        catch (Exception ex) {
            Debug.error(ex);
            logger.printTrace(ex);
            // Invalid JSON falls back to an empty map, so the configuration is still looked up and
            // the request limit check still runs.
            jsonMap = new HashMap<String, String>();
        }
        Configuration config = ConfigurationManager.getInstance().get(scopeId, rptName);
        if(config != null) {
            // The JSON values overwrite keys of the same name, including MaxHttpRequests, before
            // the limit check below sees them.
            for(String key: jsonMap.keySet()) {
                config.put(key, jsonMap.get(key));
            }
            // raise a max http requests value that is too low.
            String maxRequests=config.get("MaxHttpRequests");
            if(maxRequests!=null) {
                try {
                    // A value below 50, e.g. "10", becomes "250"; 50 or more is kept, and a
                    // non-numeric value is only logged and left as it is.
                    if(Integer.valueOf(maxRequests).intValue()<50) {
                        config.put("MaxHttpRequests","250");
                    }
                } catch (NumberFormatException e) {
                    Debug.error(e);
                }
            }
            
            try {
                // Without the flush the changes may not be persisted to the backing store.
                config.flush();
            }
            catch (BackingStoreException e) {
                Debug.error(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Create configurations based on copy of the values of the local configuration.
     * 
     * @param scopeId the scope of the new configuration
     * @param rptName the configuration name
     * @param configCreationString this string has the format "&lt;scope>::&lt;configname>"
     * @throws IllegalArgumentException if the string has not this format
     */
    private void createConfigFromCopy(int scopeId, String rptName, String configCreationString)
                    throws IllegalArgumentException
    {
        String[] values = configCreationString.split("::");
        // "a::b::c" also fails here, since it splits into three parts.
        if(values.length != 2)
        {
            throw new IllegalArgumentException(configCreationString + " has no configuration");
        }
        String copyScope = values[0];
        String copyConfig = values[1];
        try
        {
            ConfigurationManager.getInstance().copy(Constants.getScopeValue(copyScope), copyConfig, scopeId,
                            rptName);
        }
        catch (Exception e)
        {
            Debug.error(e);
            logger.printTrace(e);
        }
    }

    private void createConfigAndImportDatasources(int scopeId, String rptName, String language, String filePath, String headlessString, String isRemote, List<URL> urls)
    {
        try {

            // The dialog based import is used only when the install is neither headless nor
            // remote; either flag set to "true" in any case selects the file based import.
            if (!Boolean.toString(true).equalsIgnoreCase(headlessString) && !Boolean.toString(true).equalsIgnoreCase(isRemote)) {
                importConfiguration(rptName, language, filePath, urls, scopeId);
            } else {
                importConfigurationHeadless(scopeId, rptName, filePath);
            }
        }
        catch (Exception ex) {
            Debug.error(ex);
            logger.printTrace(ex);
        }
    }

    private void importConfiguration(String rptName, String language, String filePath, List<URL> urls, int scopeId)
                    throws InstantiationException, IllegalAccessException, IllegalArgumentException,
                    InvocationTargetException, HeadlessException {
        HashMap<String, String> langMap = new HashMap<String, String>(32);
        for (int i = 0; i < Constants.LANG_CODES.length; i++)
        {
          langMap.put(Constants.LANG_CODES[i][0], Constants.LANG_CODES[i][1]);
        }
        // An unknown language code maps to null, which makes the Locale constructor throw; the
        // caller catches that and logs it.
        Locale.setDefault(new Locale((String)langMap.get(language)));
        
        URLClassLoader ucl = URLClassLoader.newInstance((URL[])urls.toArray(new URL[urls.size()]));
        // The context class loader is set both on this thread and on the Swing event thread,
        // because the dialog classes may be loaded from either.
        Thread.currentThread().setContextClassLoader(ucl);
        final URLClassLoader ucl2 = ucl;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                Thread.currentThread().setContextClassLoader(ucl2);
            }
        });
        
        try
        {
            // The checker is loaded by name and built by reflection, so a missing class or
            // constructor ends in the logged exceptions below instead of a link error.
            Class<?> ccic = BaseUtils.classForName("com.inet.report.config.gui.swing.ConfigurationImportChecker");
            ccic.getConstructor(Window.class, int.class, String.class, String.class, File.class, ConfigurationSelectDialog.class, boolean.class).newInstance(new JFrame(), scopeId, rptName, "", new File(filePath), null, Boolean.FALSE);
        }
        catch (ClassNotFoundException e)
        {
            Debug.error(e);
            logger.printTrace(e);
        }
        catch (SecurityException e)
        {
            Debug.error(e);
            logger.printTrace(e);
        }
        catch (NoSuchMethodException e)
        {
            Debug.error(e);
            logger.printTrace(e);
        }
    }

    /**
     * This method is used to import a configuration from the given file without a GUI.
     */
    private void importConfigurationHeadless(int scopeId, String rptName, String filePath)
    {
        // get a reference to the ConfigurationManager
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        // get the file and if a valid one, open an inputstream
        FileInputStream iStream = null;
        File file = new File(filePath);
        try
        {
            // The file is opened before the old configuration is deleted, so a missing file leaves
            // the existing configuration in place.
            iStream = new FileInputStream(file);
            // if a configuration with the same name already exists, delete it, so the import will not fail
            if (configurationManager.get(scopeId, rptName) != null)
            {
                // read the file once before the delete, so an invalid file fails while the existing configuration is still there
                FileInputStream checkStream = new FileInputStream(file);
                try
                {
                    new Properties().load(checkStream);
                }
                finally
                {
                    checkStream.close();
                }
                configurationManager.delete(scopeId, rptName);
            }
            // try to import the configuration from the inputstream
            configurationManager.importFromStream(scopeId, rptName, iStream);
            // Closed here and again in finally; closing twice does no harm for a FileInputStream.
            iStream.close();
            // now check for exported datasources and transform them to DatasourceLinks if possible
            Configuration newConfig = configurationManager.get(scopeId, rptName);
            // If the import produced no configuration, newConfig is null and is passed on as it
            // is.
            new ConfigurationImportChecker(true, scopeId, rptName, null).checkForDLLs(newConfig);

            // setup a message to the user
            String message = "The configuration \"" + rptName + "\" was" + " successfully imported into the scope \"" + ConfigurationManager.getScopeName(scopeId) + "\"";
            
            // specify also the user name if the user scope was selected
            if (scopeId == 2)
                message += " for the user \"" + System.getProperty("user.name") + "\"";
            message += ".";
            // handler must be set by run before this path runs, otherwise these calls fail.
            handler.displayMessage(message);
            handler.displayMessage("Hint: In order to convert DLL settings from your properties files to data sources, you have to start the GUI of the Configuration Manager.");
        }
        // a security exception is thrown if the rights for the selected scope are missing
        catch (SecurityException e)
        {
        	// Exceptions other than the three caught here reach createConfigAndImportDatasources,
        	// which logs them.
        	handler.displayMessage("A SecurityException occurred while importing the configuration, please " + "check your rights for the selected scope.");
        	handler.displayMessage(e.getLocalizedMessage());
        }
        // other exceptions will be thrown if an exception occurred while reading from the input stream
        catch (IOException e)
        {
        	handler.displayMessage("A exception occurred while importing the configuration while reading " + "from the specified file.");
        	handler.displayMessage(e.getLocalizedMessage());
        }
        // If the configuration file was invalid an IllegalArgumentException is thrown.
        catch (IllegalArgumentException e)
        {
        	handler.displayMessage("Importing a configuration failed due to the following problem:");
        	handler.displayMessage(e.getLocalizedMessage());
        }
        finally
        {
            if (iStream!=null) {
                try {
                    	iStream.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }
}
