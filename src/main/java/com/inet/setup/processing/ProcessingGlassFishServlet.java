package com.inet.setup.processing;

import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.IOException;

/**
 * This class represents the servlet installation into a GlassFish directory. 
 */
public class ProcessingGlassFishServlet extends AbstractProcessingServlet
{
    // the servlet context
    private String context = "";
    
    // the local temporary directory
    private String localDir = "";
    
    // the servlet version
    private String servletVersion = "2.5";
    
    // the location where the setup is installed
    private String installDir = "";

    // the location where the setup will move the servlet
    private String glassfishDir = "";
    
    // The GlassFish domain
    private String domainName = "";
    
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
        glassfishDir = args[3];
        // args must hold at least seven entries; the GlassFish directory and the domain are the
        // fourth and fifth.
        domainName = args[4];
        configname = args[5];
        isRemote = args[6];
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
        // The war is always built in the install directory first and then moved to the final
        // location.
        return installDir + File.separatorChar + context + ".war";
    }
    
    @Override
    protected String getFinalWarFileLocation() throws IOException
    {
        // A remote install keeps the war below the install directory in "GlassFish" instead of
        // deploying it into a domain.
        if ("true".equalsIgnoreCase(isRemote)) {
            return installDir + File.separatorChar + "GlassFish" + File.separatorChar + context + ".war";
        }
        // The war goes into the autodeploy folder of the given domain, e.g.
        // "<glassfish>/glassfish/domains/domain1/autodeploy/<context>.war".
        return glassfishDir + File.separatorChar + "glassfish" + File.separatorChar + "domains" + File.separatorChar + domainName + File.separatorChar + "autodeploy" + File.separatorChar + context + ".war";
    }
}
