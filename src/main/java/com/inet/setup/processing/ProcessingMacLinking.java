package com.inet.setup.processing;

import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.IOException;

public class ProcessingMacLinking {
	private String installDir;

	private String packname;

	private String target;

	private String linkname;

	private ProcessingLogger logger;

	public void run(AbstractUIProcessHandler handler, String[] args) {
		logger = new ProcessingLogger(handler);
		installDir = args[0];
		packname = args[1];
		target = args[2];
		linkname = args[3];

		// create basepath
		String basePath = installDir + File.separator + packname + File.separator + "Contents" + File.separator
				+ "Java";

		File f = new File(basePath);

		if (!f.exists()) {
			f.mkdirs();
		}

		// Uses -f so that a link already at the target path is replaced. The link is created
		// inside basePath under the given link name.
		String[] browserprocesses = { "ln", "-s", "-f", target, basePath + File.separator + linkname };

		try {
			// The process is neither waited on nor checked, so a failed ln goes unreported.
			Runtime.getRuntime().exec(browserprocesses);
		} catch (IOException e) {
			System.err.println(e);
			logger.printTrace(e);
		}
	}
}
