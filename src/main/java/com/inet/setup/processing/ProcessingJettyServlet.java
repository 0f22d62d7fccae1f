package com.inet.setup.processing;

import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.IOException;

/**
 * This class represents the servlet installation into a Jetty directory. 
 */
public class ProcessingJettyServlet extends AbstractProcessingServlet
{
    // The servlet context
    private String context = "";
    
    // The local temporary directory
    private String localDir = "";
    
    // The servlet version
    private String servletVersion = "2.5";

    // The location where the setup is installed
    private String installDir = "";

    // The location where the setup will move the servlet     
    private String jettyDir = "";
    
    // The config name
    private String configname = "";
    
    private String isRemote = "";
    
    private ProcessingLogger logger;
    
    /**
     * Perform the servlet installation.
     *
     * @param handler the process handler of the setup
     * @param args these args shouldn't be null
     */
    public void run(AbstractUIProcessHandler handler, String[] args) 
    {
        logger = new ProcessingLogger(handler);
        
        localDir = args[0] + File.separator + ProcessingLogger.SETUP_TMP_DIRECTORY + File.separator;
        installDir = args[0];
        context = args[1];
        servletVersion = args[2];
        jettyDir = args[3];
        configname = args[4];
        // args must hold at least six entries, in this order.
        isRemote = args[5];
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
        return installDir  + File.separatorChar + context + ".war";
    }
    
    @Override
    protected String getFinalWarFileLocation() throws IOException
    {
        if ("true".equalsIgnoreCase(isRemote)) {
            // A remote install keeps the war below the install directory in "Jetty" instead of the
            // Jetty webapps folder.
            return installDir + File.separatorChar + "Jetty" + File.separatorChar + context + ".war";
        }
        // e.g. "<jetty>/webapps/<context>.war".
        return jettyDir + File.separatorChar + "webapps" + File.separatorChar + context + ".war";
    }
}
