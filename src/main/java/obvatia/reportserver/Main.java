/*
 * Starts the report server by printing a start line to both output streams, forcing legacy merge
 * sort, reading the arguments and setting up logging, and then handing control to
 * MainReportServer.mainFunction. When no manual version argument is set, it first probes the
 * server API and common classes, loads the report server properties, checks the jar names on the
 * class path and compares the jar versions. A check that throws is caught in main and shown in a
 * dialog in GUI mode, or logged otherwise, before the process exits. checkJarIncludes and
 * checkServerJarIncludes end the JVM themselves instead of throwing.
 */
package obvatia.reportserver;

import obvatia.bl.Version;
import obvatia.bl.VersionEnum;
import obvatia.util.ABSUtil;
import obvatia.util.ABSVersions;
import obvatia.util.ExceptionHandler;
import obvatia.util.ReportServerPropertiesImpl;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.JOptionPane;

public class Main {
	public static final String resourcesJar = "resources.jar";	

	/**
	 * Each entry is searched as a substring of the lower-cased class path, so a match anywhere in
	 * a longer path entry counts as present.
	 */
	public static final String[] jarList = { 
		"jbcl.jar", 
		VersionEnum.SERVER_COMMON.getLibraryName(), 
		VersionEnum.SERVER_API.getLibraryName(),
		"clearreports.jar",
	    resourcesJar
	};	
	
	public static void main(String[] args) {
		try {
			String message = "Report server started at "
				+ (new Date()).toString();

			System.out.println(message);
			System.err.println(message);

			// This is the JDK switch that makes array and collection sorts use the legacy merge
			// sort, which does not reject comparators that break the ordering contract. It is set
			// before anything else runs so that it takes effect before the first sort.
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			
			MainReportServer.readArgsAndInitLog(args);
			if(Version.getVersionManualArgument() == null) {
			    checkServerJarIncludes();
			}
			
			ReportServerPropertiesImpl.getInstance();
	
			if(Version.getVersionManualArgument() == null) {
			    new Main().checkJarVersions();
			}
		} catch (Exception ex) {
	        String message = null;
	        // A message ending in ".jar" is taken as the name of a missing jar. For example, the
	        // "Jbcl.jar" thrown by checkJarVersions becomes "Jar Jbcl.jar not found!".
	        if (ex.getMessage().toLowerCase().endsWith(".jar")) {
	            message = "Error initializing Report Server!\nJar " + ex.getMessage() + " not found!";
	        } else {
	            message = "Error initializing Report Server!\n" + ex.getMessage();
	        }
	        
	        if (MainReportServer.isStartedWithGUI()) {
	            JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
	        } else {
	            ExceptionHandler.addToLogNoDialogMessage(message);
	        }
	        // Startup failures exit with status 0, the same status the classpath checks use.
	        System.exit(0);
		}
				
		// Reached only when startup succeeded, because the catch block always exits.
		MainReportServer.mainFunction(args, null);
	}
	
	/**
	 * Runs the classpath name scan, then the cross-jar version checks, then the jbcl package
	 * version check. Each mismatch is thrown as an exception for main to report.
	 */
	private void checkJarVersions() throws Exception {
		checkJarIncludes();
		
		checkVersions();
		
		try {
			// Loading a class from the layout package first gives the class loader a defined
			// package before its version is read. A failure is ignored here and shows up at the
			// version lookup below.
			Class.forName("com.borland.jbcl.layout.VerticalFlowLayout");
		}catch (Exception ex1) {
		}
		
		String versionRequested = ABSVersions.getJbclVersion();
		String jarJbclVersion = "";
		try {
		    jarJbclVersion = ABSUtil.getVersionPackage("com.borland.jbcl.layout", false);
		} catch(Exception ex) {
		    throw new Exception("Jbcl.jar");
		}
		
		// A missing or different version throws a message that does not end in ".jar", so main
		// reports it as a version error rather than a missing jar.
		if (jarJbclVersion == null || !jarJbclVersion.equals(versionRequested)) {
			throw new Exception("Invalid Jbcl.jar version\n" 
					+ " Existing: " + ((jarJbclVersion != null) ? jarJbclVersion: " Version not found") + "\n"
					+ "Required: " + versionRequested);
		}
		
	}
	
	/**
	method checks if any of the files in jarList is not included in the CLASSPATH
	*/
	public void checkJarIncludes() {
		// Defaults to "." when the class path property is absent.
		String classPath = java.lang.System.getProperty("java.class.path", ".");
		// This case exits with status 1 and always shows a dialog, whatever the GUI mode.
		if (classPath.toLowerCase().contains("\\server.jar")) {
			JOptionPane.showMessageDialog(null, "Server.jar should NOT be included in CLASSPATH !",
					"Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		StringBuilder jarFileList = new StringBuilder("");

		boolean hasMissingJars = false;
		// Builds a comma-separated list of the missing names. For example, if only
		// clearreports.jar and resources.jar are absent, the message is "clearreports.jar,
		// resources.jar should be included in CLASSPATH !".
		for (int i = 0; i < jarList.length; i++) {
			if (classPath.toLowerCase().indexOf(jarList[i]) == -1) {
				if (hasMissingJars) {
					jarFileList.append(", ");
				} else {
					hasMissingJars = true;
				}
				jarFileList.append(jarList[i]);
			}
		}
		if (hasMissingJars) {
		    if (MainReportServer.isStartedWithGUI()) {
		        JOptionPane.showMessageDialog(null, jarFileList.toString() + " should be included in CLASSPATH !",
		                "Error", JOptionPane.ERROR_MESSAGE);     
		    } else {
		        ExceptionHandler.addToLogNoDialogMessage(jarFileList.toString() + " should be included in CLASSPATH !");
		    }
		    System.exit(0);
		}	
	}

	/**
	 * method does additional checks for jar files needed
	 */
	private static void checkServerJarIncludes(){
		// The API class is probed before the common class. The first failure exits, so the shared
		// flag is still false when the second probe runs.
		boolean hasMissingJars = false;
		try {
			Class.forName(VersionEnum.SERVER_API.getClassToInstantiate());
		} catch (ClassNotFoundException cnfe) {
			hasMissingJars = true;
		}
		if (hasMissingJars) {
			JOptionPane.showMessageDialog(null, VersionEnum.SERVER_API.getLibraryName() + " should be included in CLASSPATH !",
					"Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		try {
			Class.forName(VersionEnum.SERVER_COMMON.getClassToInstantiate());
		} catch (ClassNotFoundException cnfe) {
			hasMissingJars = true;
		}
		if (hasMissingJars) {
			JOptionPane.showMessageDialog(null, VersionEnum.SERVER_COMMON.getLibraryName() + " should be included in CLASSPATH !",
					"Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
	}
	
	
	/**
	 * Reads the version lists for the report server, SNMP agent, server API and server common
	 * jars, plus the resources version. It throws RuntimeException on the first inconsistency;
	 * main's catch block handles it.
	 */
	private static void checkVersions() throws Exception {
		ArrayList<Version> reportServerVersion = null;
		ArrayList<Version> snmpAgentVersion = null;
		ArrayList<Version> serverApiVersion = null;
		ArrayList<Version> serverCommonVersion = null;
		Version resourcesVersion = null;

		// 6 - report server, 13 - SNMP agent
		reportServerVersion = Version.fillVersion(ExceptionHandler.getErrorLog(), 6);
		
		resourcesVersion = Version.fillResourcesVersion(ExceptionHandler.getErrorLog());
		
		snmpAgentVersion = Version.fillVersion(ExceptionHandler.getErrorLog(), 13);
		serverApiVersion = Version.fillServerApiVersion(ExceptionHandler.getErrorLog());
		serverCommonVersion = Version.fillServerCommonVersion(ExceptionHandler.getErrorLog());

		if (!Version.compareBaseAndPatchVersions(reportServerVersion, MainReportServer.isNoRevision())) {
			throw new RuntimeException(
					"Invalid reportserver.jar version." + "\n" 
					+ "ReportServer version: " + reportServerVersion.get(0).toString() + "\n" 
					+ "ReportServer patch version:" + " " + reportServerVersion.get(1).toString());
		}
		
		// A patch revision of 0 means no patch is present. A nonzero patch revision below the base
		// revision is rejected: base 120 with patch 115 fails, while patch 125 passes.
		if(serverApiVersion.get(0).getRevisionOfPatch() != 0 
				&& serverApiVersion.get(0).getRevisionOfPatch() < serverApiVersion.get(0).getRevision()) {
			throw new RuntimeException(
				"Invalid " + VersionEnum.SERVER_API.getPatchJarName() + " version." + "\n"
				+ VersionEnum.SERVER_API.getLibraryName() + " version:" + " "  + serverApiVersion.get(0).getRevision() + "\n"
				+ VersionEnum.SERVER_API.getPatchJarName() + " version:" + " " + serverApiVersion.get(0).getRevisionOfPatch());
		}
		
		if(serverCommonVersion.get(0).getRevisionOfPatch() != 0 
				&& serverCommonVersion.get(0).getRevisionOfPatch() < serverCommonVersion.get(0).getRevision()) {
			throw new RuntimeException(
				"Invalid " + VersionEnum.SERVER_COMMON.getLibraryName() + " version." + "\n"
				+ VersionEnum.SERVER_COMMON.getLibraryName() + " version:" + " "  + serverCommonVersion.get(0).getRevision() + "\n"
				+ VersionEnum.SERVER_COMMON.getPatchJarName() + " version:" + " " + serverCommonVersion.get(0).getRevisionOfPatch());
		}
		
		// The resources version must equal the report server base version. Unless no-revision mode
		// is on, the two revisions must also match.
		if ( 
				!resourcesVersion.equals(reportServerVersion.get(0)) || 
					(!MainReportServer.isNoRevision() && 
						resourcesVersion.getRevision() != reportServerVersion.get(0).getRevision())) {
			throw new RuntimeException(
					"Invalid resources.jar version." + "\n" 
					+ "Resources version: " + resourcesVersion.toString() + "\n" 
					+ "ReportServer version:" + " " + reportServerVersion.get(0).toString());
		}
		
		// A null agent version list skips every SNMP agent check.
		if (snmpAgentVersion != null) {
			if(!Version.compareBaseAndPatchVersions(snmpAgentVersion,MainReportServer.isNoRevision())) {
				throw new RuntimeException(
						"Invalid ABSSnmpAgent.jar version." + "\n"
						+ "ABSSnmpAgent version: " + snmpAgentVersion.get(0).toString() + "\n"
						+ "ABSSnmpAgent patch version:"  + " " + snmpAgentVersion.get(1).toString());
			}
		
			if (!Version.compareVersions(reportServerVersion,snmpAgentVersion,MainReportServer.isNoRevision())) {
				// The patch lines are added only when both lists hold two entries, which avoids
				// reading a second element that does not exist.
				boolean displayPatchInfo = reportServerVersion.size() == 2 && snmpAgentVersion.size() == 2;
				throw new RuntimeException(
					"Invalid ABSSnmpAgent.jar version." + "\n"
					+ "ABSSnmpAgent version: " + snmpAgentVersion.get(0).toString()
						+ (displayPatchInfo ? "\nABSSnmpAgent patch version: " + snmpAgentVersion.get(1).toString() : "") + "\n"
					+ "ReportServer version:" + " " + reportServerVersion.get(0).toString()
						+ (displayPatchInfo ? "\nReportServer patch version: " + reportServerVersion.get(1).toString(): ""));
			}
		}
		
		if (!Version.compareBaseAndPatchVersions(serverApiVersion, MainReportServer.isNoRevision())) {
			throw new RuntimeException(
				"Invalid " + VersionEnum.SERVER_API.getLibraryName() + " version." + "\n"
				+ "Server version:" + " " + serverApiVersion.get(0).toString() + "\n"
				+ "Server patch version:" + " "  + serverApiVersion.get(1).toString());
		}
		
		if (!Version.compareVersions(reportServerVersion,serverApiVersion, MainReportServer.isNoRevision())) {
			boolean displayPatchInfo = reportServerVersion.size() == 2 && serverApiVersion.size() == 2;
			throw new RuntimeException(
				"Invalid " + VersionEnum.SERVER_API.getLibraryName() + " version." + "\n"
				+ "Server version:" + " " + serverApiVersion.get(0).toString()
				+ (displayPatchInfo ? "\nServer patch version: " + serverApiVersion.get(1).toString() : "") + "\n"
				+ "ReportServer version:" + " " + reportServerVersion.get(0).toString()
				+ (displayPatchInfo ? "\nReportServer patch version: " + reportServerVersion.get(1).toString() : ""));
		}
		
		// The API and common patches must be present together or absent together. For example, a
		// common patch revision of 5 with an API patch revision of 0 is rejected.
		if(
				(serverCommonVersion.get(0).getRevisionOfPatch() != 0 
						&& (serverApiVersion.get(0).getRevisionOfPatch() < 1)) 
				|| (serverCommonVersion.get(0).getRevisionOfPatch() < 1 
						&& serverApiVersion.get(0).getRevisionOfPatch() != 0)) {		
			throw new RuntimeException(
				"Please add both patchserver-api and patchserver-common or remove both of them");
		}
		
	}





}
