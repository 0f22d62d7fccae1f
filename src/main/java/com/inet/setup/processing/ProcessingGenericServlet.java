package com.inet.setup.processing;

import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;

/**
 * This class represents the servlet installation into a Generic directory. 
 */
public class ProcessingGenericServlet extends AbstractProcessingServlet
{
    // The servlet context
    private String context = "";
    
    // The local temporary directory
    private String localDir = "";
    
    // The servlet version
    private String servletVersion = "2.5";
    
    // The name of the configuration
    private String configname = "";
    
    private String isRemote = "";
    
    // The location where the setup is installed
    private String installDir = "";
    
    /**
     * Directory the servlet is deployed into on a local install; a remote install ignores it.
     */
    private String servletInstallPath = "";
    
    private ProcessingLogger logger;

    /**
     * Run the servlet installation.
     *
     * @param handler the process handler of the setup
     * @param args these args shouldn't be null
     */
    public void run(AbstractUIProcessHandler handler, String[] args) 
    {
        logger = new ProcessingLogger(handler);
        
        // set the variables
        localDir = args[0] + File.separator + ProcessingLogger.SETUP_TMP_DIRECTORY + File.separator;
        installDir = args[0];
        context = args[1];
        servletVersion = args[2];
        configname = args[3];
        isRemote = args[4];
        // args must hold at least six entries, in this order.
        servletInstallPath = args[5];
        setHandler(handler);
        try 
        {
            createServlet(localDir, servletVersion, configname);
        }
        catch (Exception ex)
        {
            logger.printTrace(ex);
        }
    }
    
    @Override
    protected String getInitialWarFileLocation()
    {
        // A remote install builds the war below the install directory in "generic"; a local one
        // builds it directly in the chosen servlet path.
        if ("true".equalsIgnoreCase(isRemote)) {
            return installDir + File.separatorChar + "generic" + File.separatorChar + context + ".war";
        }
        return servletInstallPath + File.separatorChar + context + ".war";
    }
}
