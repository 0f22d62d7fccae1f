/*
 * Collects seven positional setup arguments for a GlassFish target and hands war creation to the
 * inherited createServlet. It supplies two war locations: a first one that is always in the
 * install directory, and a final one that depends on whether the install is remote. Exceptions
 * from createServlet are logged, not thrown.
 */
package com.inet.setup.processing;

import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.IOException;

public class ProcessingGlassFishServlet extends AbstractProcessingServlet {

    
    private String context = "";

    private String localDir = "";

    private String servletVersion = "2.5";
    
    private String installDir = "";
    
    private String glassfishDir = "";
    
    private String domainName = "";

    private String configname = "";

    private String isRemote = "";

    private ProcessingLogger logger;

    /**
     * The main logic for creating the war file.
     *
     * @param handler the handler to use during the processing (e.g. for logging)
     * @param args the arguments the command was configured with
     */
    public void run(final AbstractUIProcessHandler handler, final String[] args) {
        // args needs at least seven entries: install dir, context, servlet version, GlassFish dir,
        // domain name, configuration name and remote flag.
        logger = new ProcessingLogger(handler);
        this.localDir = args[0] + File.separator + "setup_tmp" + File.separator;
        this.installDir = args[0];
        this.context = args[1];
        this.servletVersion = args[2];
        this.glassfishDir = args[3];
        this.domainName = args[4];
        this.configname = args[5];
        this.isRemote = args[6];

        setHandler(handler);

        try {
            createServlet(localDir, servletVersion, configname);
        } catch (Exception e) {
            logger.printTrace(e);
        }
    }

    @Override
    protected String getInitialWarFileLocation() {
        // The context name doubles as the war name, e.g. "cc" gives installDir/cc.war.
        return installDir + File.separatorChar + context + ".war";
    }

    @Override
    protected String getFinalWarFileLocation() throws IOException {
        // Only the text "true", in any case, counts as remote; then the war stays under
        // installDir/GlassFish.
        if ("true".equalsIgnoreCase(isRemote)) {
            return installDir + File.separatorChar + "GlassFish" + File.separatorChar + context + ".war";
        }
        // Non-remote example: GlassFish dir "/opt/gf", domain "domain1" and context "cc" give
        // "/opt/gf/glassfish/domains/domain1/autodeploy/cc.war".
        return glassfishDir + File.separatorChar + "glassfish" + File.separatorChar + "domains" + File.separatorChar + domainName + File.separatorChar + "autodeploy" + File.separatorChar + context + ".war";
    }

}
