package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.shared.utils.Version;

import java.util.Date;

@InternalApi
public class PDFCVersion {
	
	/**
	 * Taken once when the class is initialized, not at build time.
	 */
	final static Date CURRENT_DATE = new Date();
	/**
	 * Year of compilation date and used for e.g. copyright or other text which
	 * should be updated once a year.
	 */
	public final static int YEAR = 2025;

	/**
	 * Version of PDFCompare without build information
	 */
	public final static String VERSION_BASE = "25.4.232";

	/**
	 * Version of PDFCompare {@link #VERSION_BASE} and build date
	 */
	public final static String VERSION = VERSION_BASE + " (2025-05-06)";

	
	/**
	 * Appends the technical build suffix only when asked, e.g. "25.4.232 (2025-05-06)" plus that
	 * suffix.
	 */
	static String getVersion(boolean appendBeta) {
		String version = VERSION;
		if (appendBeta) {
			version += Version.getTechnicalBuildSuffix();
		}
		return version;

	}
	
}
