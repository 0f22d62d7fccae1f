/*
 * Same flow as the JBoss variant, but with six arguments and no server name. run fills the fields
 * from args[0..5] and calls the inherited createServlet, while the overrides supply the WAR paths
 * for Jetty. An array shorter than six throws before the try block and is not logged.
 */
package com.inet.setup.processing;

import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.IOException;

public class ProcessingJettyServlet extends AbstractProcessingServlet {

	private String context = "";

	private String localDir = "";

	private String servletVersion = "2.5";

	private String installDir = "";

	private String jettyDir = "";

	private String configname = "";

	private String isRemote = "";

	private ProcessingLogger logger;

	public void run(AbstractUIProcessHandler handler, String[] args) {
		logger = new ProcessingLogger(handler);
		localDir = args[0] + File.separator + "setup_tmp" + File.separator;
		installDir = args[0];
		context = args[1];
		servletVersion = args[2];
		jettyDir = args[3];
		configname = args[4];
		isRemote = args[5];
		setHandler(handler);
		try {
			createServlet(localDir, servletVersion, configname);
		} catch (Exception e) {
			logger.printTrace(e);
		}
	}

	@Override
	protected String getInitialWarFileLocation() {
		return installDir + File.separatorChar + context + ".war";
	}

	@Override
	protected String getFinalWarFileLocation() throws IOException {
		// Only "true", in any case, gives installDir/Jetty/<context>.war. Otherwise /jetty with
		// context report, for example, gives /jetty/webapps/report.war.
		if ("true".equalsIgnoreCase(isRemote)) {
			return installDir + File.separatorChar + "Jetty" + File.separatorChar + context + ".war";
		}
		return jettyDir + File.separatorChar + "webapps" + File.separatorChar + context + ".war";
	}

}
