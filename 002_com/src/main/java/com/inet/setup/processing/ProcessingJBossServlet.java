/*
 * Takes seven positional installer arguments, stores them in fields and passes the setup_tmp
 * folder, servlet version and configuration name to the inherited createServlet. The two overrides
 * give the base class the WAR paths for JBoss. An array shorter than seven throws
 * ArrayIndexOutOfBoundsException before the try block, so that case is not logged.
 */
package com.inet.setup.processing;

import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.IOException;

public class ProcessingJBossServlet extends AbstractProcessingServlet {
	private String context = "";

	private String server = "default";

	private String installDir = "";

	private String jbossDir = "";

	private String isRemote = "";

	private String servletVersion = "2.5";

	private String configname = "";

	private String localDir;

	public void run(AbstractUIProcessHandler handler, String[] args) {
		ProcessingLogger logger = new ProcessingLogger(handler);
		localDir = args[0] + File.separator + "setup_tmp" + File.separator;
		installDir = args[0];
		context = args[1];
		servletVersion = args[2];
		jbossDir = args[3];
		server = args[4];
		configname = args[5];
		isRemote = args[6];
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
		// Any isRemote value other than "true" in any case, including an empty one, selects the
		// local deploy path. For example, /jboss with server default and context report gives
		// /jboss/server/default/deploy/report.war.
		if ("true".equalsIgnoreCase(isRemote)) {
			return installDir + File.separatorChar + "JBoss" + File.separatorChar + context + ".war";
		}
		return jbossDir + File.separatorChar + "server" + File.separatorChar + server + File.separatorChar + "deploy"
				+ File.separatorChar + context + ".war";
	}

}
