package com.inet.setup.processing;

import com.inet.config.ConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.Debug;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.InetAddress;

/**
 * This class represents the custom action for installing the datasource
 *  
 */
public class InstallDatasources
{
    /** The handler. */
    private static AbstractUIProcessHandler handler = null;
    
    /**
     * Run the datasource installation.
     *
     * @param handler the process handler of the setup
     * @param args these args shouldn't be null
     */
    public void run(AbstractUIProcessHandler handler, String[] args) 
    {
        // The handler is a static field, so the last handler passed to any instance is the one
        // errors are reported to, including from later calls to main.
        this.handler = handler;
        installDatasource(args);
    }
    
    /**
     * Main method for use in the headless install. Used to import new datasource.
     *
     * @param args these args shouldn't be null
     */
    public static void main(String[] args) 
    {
        // No handler is set on this path unless run was called earlier, so errors only go to the
        // debug log and standard error.
        installDatasource(args);
    }
    
    /**
     * This method imports the new datasource(s) to the current configuration scope
     * 
     * @param args shouldn't be null, position 0 is the file location, position 1 is the scope name
     */
    private static void installDatasource(String[] args)
    {
        // scope 1 by default, scope 2 if the user scope was selected
        int scopeId = 1;
        // Only the exact name of scope 2 switches the scope, compared without case; any other
        // value, including an unknown one, keeps scope 1. args must hold at least two entries.
        if(args[1].equalsIgnoreCase(ConfigurationManager.getScopeName(2)))
        {
            scopeId = 2;
        }
        try 
        {
            // get the file from file path
            File dsFile = new File(args[0]);
            
            // get the list of the datasources from the current scope
            String[] ds = DataSourceConfigurationManager.getDataSourceConfigurationNames();
            
            // check if there are configurations or datasources added by users
            boolean bCustomDatasource = false;
            // The names are always read from the current scope, while the lookup and import below
            // use scopeId, so the two can refer to different scopes.
            for (int i = 0; i < ds.length; i++)
            {
                // ignore the default datasources
                if (!(ds[i].startsWith("Local")) && !(ds[i].equals("Sample Database")) && !(ds[i].equals("LayoutDatasource")) )
                {
                    // One name that is not a default one is enough to treat the existing setup as
                    // customised and to skip the plain import in the else branch.
                    bCustomDatasource = true;
                    break;
                }
            }
            
            // check if layout datasource is existing
            boolean bHasLayoutDS = false;
            
            // This is checked before any import so that an old layout datasource is only removed
            // when it really exists.
            if (DataSourceConfigurationManager.getDataSourceConfiguration("LayoutDatasource", scopeId) != null)
                bHasLayoutDS = true;
            
            // update the actual 'Sample Database' Datasource
            if (dsFile.getName().startsWith("SampleDatabase"))
            {
                // check if we are performing an headless check on Hudson server, if yes then skip the install.
                InetAddress ia = InetAddress.getLocalHost();
                // The import is skipped only when both conditions hold, a headless JVM and the
                // host name HUDSON; a GUI session on that host still imports.
                if (!GraphicsEnvironment.isHeadless() || !"HUDSON".equalsIgnoreCase(ia.getHostName()))
                {
                    // remove old datasource
                    DataSourceConfigurationManager.removeDatasourceConfiguration("Sample Database", scopeId);
                    
                    // import the new datasources
                    DataSourceConfigurationManager.importDataSourceConfigurations(scopeId,
                                                                                  dsFile,
                                                                                  true);
                }
            }
            // for new installation, update the Layout datasource
            else if ((ds.length == 0) || (!bCustomDatasource) || (dsFile.getName().startsWith("LayoutDatasource")))
            {
                // if old Layout datasource is present and new one comes then remove the old one
                if (dsFile.getName().startsWith("LayoutDatasource") && bHasLayoutDS)
                    DataSourceConfigurationManager.removeDatasourceConfiguration("LayoutDatasource", scopeId);
                
                // import the new datasources
                DataSourceConfigurationManager.importDataSourceConfigurations(scopeId,
                                                                              dsFile,
                                                                              true);
            }
            
            // This is also logged when neither branch imported anything, for example a file of
            // another name in a scope with custom datasources.
            Debug.log("[INSTALL_DATASOURCE] Datasource successfull installed: " + dsFile.getAbsolutePath() + " in " + scopeId);
        }
        catch(Exception ex)
        {
            // args[0] is used instead of dsFile, which is still valid here because the failure
            // happened after the scope was resolved.
            Debug.log("[INSTALL_DATASOURCE] Datasource installation error: " + args[0] + " in " + scopeId);
            Debug.error(ex);
            if(handler != null)
            {
                // The message may be null for exceptions created without one.
                handler.emitError("Error", ex.getMessage());
            }
            
            System.err.println("There are some problems executing the import method.");
            ex.printStackTrace();
        }
    }

}
