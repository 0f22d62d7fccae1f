/*
 * Collects six positional setup arguments for a generic servlet container and hands war creation
 * to the inherited createServlet, passing the setup_tmp directory, servlet version and
 * configuration name. Exceptions from that call are logged, not thrown.
 */
package com.inet.setup.processing;

import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;

public class ProcessingGenericServlet extends AbstractProcessingServlet{

    
    private String context = "";

    private String localDir = "";

    private String servletVersion = "2.5";
    
    private String configname = "";
    
    private String isRemote = "";
    
    private String installDir = "";
    
    private String servletInstallPath = "";
    
    private ProcessingLogger logger;

    /**
     * The main logic for creating the war file.
     * 
     * @param handler the handler to use during the processing (e.g. for logging)
     * @param args the arguments the command was configured with
     */
    public void run(final AbstractUIProcessHandler handler, final String[] args) {
        // args needs at least six entries: install dir, context, servlet version, configuration
        // name, remote flag and servlet install path.
        logger = new ProcessingLogger(handler);
        this.localDir = args[0] + File.separator + "setup_tmp" + File.separator;
        this.installDir = args[0];
        this.context = args[1];
        this.servletVersion = args[2];
        this.configname = args[3];
        this.isRemote = args[4];
        this.servletInstallPath = args[5];

        // The handler is set on the base class before createServlet runs.
        setHandler(handler);

        try {
            createServlet(localDir, servletVersion, configname);
        } catch (Exception e) {
            logger.printTrace(e);
        }
    }

    @Override
    protected String getInitialWarFileLocation() {
        // A remote install places the war under installDir/generic. Otherwise it goes to the
        // servlet path, e.g. path "/opt/tomcat/webapps" with context "cc" gives
        // "/opt/tomcat/webapps/cc.war".
        if ("true".equalsIgnoreCase(isRemote)) {
            return installDir + File.separatorChar + "generic" + File.separatorChar + context + ".war";
        }
        return servletInstallPath + File.separatorChar + context + ".war";
    }

}
