package com.inet.setup.processing;

import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.IOException;

/**
 * This class represents the servlet installation into a JBoss directory. 
 */
public class ProcessingJBossServlet extends AbstractProcessingServlet
{
    // the servlet context
    private String context = "";

    // the JBoss server name
    private String server = "default";

    // the location where the setup is installed
    private String installDir = "";

    // the location where the setup will move the servlet
    private String jbossDir = "";
    
    private String isRemote = "";
    
    // The servlet version
    private String servletVersion = "2.5";
    
    // The config name
    private String configname = "";
    
    // The local temporary directory
    private String localDir;

    /**
     * Perform the servlet installation.
     *
     * @param handler the process handler of the setup
     * @param args these args shouldn't be null
     */
    public void run(AbstractUIProcessHandler handler, String[] args) 
    {
        ProcessingLogger logger = new ProcessingLogger(handler);
        
        localDir = args[0] + File.separator + ProcessingLogger.SETUP_TMP_DIRECTORY + File.separator;
        installDir = args[0];
        context = args[1];
        servletVersion = args[2];
        jbossDir = args[3];
        // This overrides the default server name, so args[4] must always be given.
        server = args[4];
        configname = args[5];
        isRemote = args[6];
        setHandler(handler);
        
        try {        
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
        // The war is always built in the install directory before it is moved to the final
        // location.
        return installDir + File.separatorChar+ context + ".war";
    }
    
    @Override
    protected String getFinalWarFileLocation() throws IOException
    {
        if ("true".equalsIgnoreCase(isRemote)) {
            return installDir + File.separatorChar + "JBoss" + File.separatorChar + context + ".war";
        }
        // e.g. "<jboss>/server/default/deploy/<context>.war" for the server "default".
        return jbossDir + File.separatorChar + "server" + File.separatorChar + server + File.separatorChar + "deploy" + File.separatorChar + context + ".war";
    }
}
