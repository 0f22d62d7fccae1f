/*
 * Finds the application's root folder or archive from the location BaseLocator's own class was
 * loaded from. Checks run in a fixed order: a Tomcat work directory is mapped to its deployed WAR,
 * a jar URL is reduced to the jar file, a non-file URL is opened as a zip resource, and a file
 * location is matched against known layouts (classes folder, core, WEB-INF/lib, bin, macOS lib).
 * Every failure returns null rather than throwing. One shared flag lets the first failure log its
 * message and silences the rest for the lifetime of the class.
 */
package com.inet.report.util;

import com.inet.lib.core.OS;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.fs.ZipResourceFile;
import com.inet.report.BaseUtils;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

/**
 * This class provides method for resolving the file system of the application, especially Clear Reports
 */
public class BaseLocator {

    /**
     * Shared by every failure branch; getAndSet(true) returns false only once, so one of them logs
     * and the others stay silent.
     */
    private static final AtomicBoolean EXCEPTION_PRINTED = new AtomicBoolean(false);

    /**
     * Return the base directory for the application. Mostly this is Clear Reports but it can be also equal to the
     * Tomcat root installation. If a web application was deployed from a WAR file this can also point to the WAR
     * file itself.
     *
     * @return the base files, or <code>null</code>
     */
    public static final ResourceFile getBaseDirectory() {
        try {
            URL baseURL = BaseLocator.class.getProtectionDomain().getCodeSource().getLocation();
            BaseUtils.debug("BaseLocator - base URL: " + baseURL);

            // Special Solution for Tomcat: use the WAR file of the web application
            String basePathStr = baseURL.toString();
            // The check is for "WEB-INF/lib" without the leading slash, so indexOf below can still
            // miss and is checked against -1.
            if (basePathStr.contains("/work/Catalina/") && basePathStr.contains("WEB-INF/lib")) {
                BaseUtils.debug("BaseLocator - Catalina App Server found");
                int start = basePathStr.indexOf("/WEB-INF/lib");
                if (start >= 0) {
                    // Example: ".../tomcat/work/Catalina/localhost/app/WEB-INF/lib/x.jar" is cut
                    // to ".../tomcat/work/Catalina/localhost/app", giving appName "app".
                    basePathStr = basePathStr.substring(0, start);
                    int lastSlash = basePathStr.lastIndexOf('/');
                    String appName = basePathStr.substring(lastSlash + 1);
                    BaseUtils.debug("BaseLocator - AppName: " + appName);
                    start = basePathStr.indexOf("/work/Catalina/");
                    if (start >= 0) {
                        // The example path then becomes ".../tomcat/webapps/app.war".
                        basePathStr = basePathStr.substring(0, start) + "/webapps/" + appName + ".war";
                    }

                    URL url = new URL(basePathStr);
                    ZipFile zipFile = new ZipFile(new File(url.toURI()));
                    return new ZipResourceFile(zipFile, "");
                }
            }

            if ("jar".equals(baseURL.getProtocol())) {
                JarURLConnection jarconn = (JarURLConnection)baseURL.openConnection();
                // For example "jar:file:/opt/x/lib/a.jar!/" becomes "file:/opt/x/lib/a.jar", so
                // the checks below see the jar file.
                baseURL = jarconn.getJarFileURL();
            }

            if (!"file".equals(baseURL.getProtocol())) {
                ZipResourceFile file = ZipResourceFile.create(baseURL.getPath());
                if (file != null && file.getPath().startsWith("WEB-INF/lib/")) {
                    // A jar found under WEB-INF/lib/ in an archive is taken three levels up, to
                    // the root of that archive.
                    return file.createChild("../../..");
                }

                if (!EXCEPTION_PRINTED.getAndSet(true)) {
                    BaseUtils.debug("Could not resolve application location in file system. This will disable ad hoc "
                        + "internal layouts and some remote designer features.");
                    BaseUtils.debug("Resolved location was: " + baseURL);
                }
                return null;
            }

            File baseDirectory;
            try {
                // Turns the file URL into a File; failure here is logged once and yields null.
                baseDirectory = IOFunctions.getFile(baseURL);
            } catch (Exception e) {
                if (!EXCEPTION_PRINTED.getAndSet(true)) {
                    BaseUtils.error("Could not resolve application location. This will disable ad hoc "
                        + "internal layouts and some remote designer features.");
                    BaseUtils.error(e);
                }
                return null;
            }
            if (!baseDirectory.exists()) {
                if (!EXCEPTION_PRINTED.getAndSet(true)) {
                    BaseUtils.error("Could not resolve application location in file system, resolved location is "
                        + "invalid. This will disable ad hoc internal layouts and some remote designer features.");
                    BaseUtils.debug("Resolved location was: " + baseDirectory);
                }
                return null;
            }
            // Handles a single class file location: the package path is stripped to find the
            // classes folder, and its parent becomes the base.
            if (baseDirectory.getName().endsWith(".class")) {
                String sClasses = baseDirectory.getAbsolutePath();
                int classLength = BaseLocator.class.getName().length();
                int suffixLength = ".class".length();
                // Example: "/app/classes/com/inet/report/util/BaseLocator.class" loses 32 + 6 + 1
                // = 39 characters, leaving "/app/classes".
                int nClassesLength = sClasses.length() - classLength - suffixLength - 1; // "." and "/"
                sClasses = sClasses.substring(0, nClassesLength);
                if (sClasses.endsWith("classes")) {
                    // "/app/classes" becomes "/app/", the folder holding classes.
                    sClasses = sClasses.substring(0, nClassesLength - "classes".length());
                    return new FileResourceFile(new File(sClasses));
                }
            }

            // Also catches a class file whose folder is not named "classes", which the check above
            // let through.
            if (baseDirectory.isDirectory() || baseDirectory.getName().endsWith(".class")) {
                // classes loaded from a directory, so the base directory is the working directory
                return new FileResourceFile(new File(System.getProperty("user.dir")));
            }

            // From here baseDirectory is a jar or other file, so its parent folder decides the
            // layout.
            File libFolder = baseDirectory.getParentFile();
            if ("core".equalsIgnoreCase(libFolder.getName())) {
                return new FileResourceFile(libFolder.getParentFile());
            }
            if ("lib".equalsIgnoreCase(libFolder.getName())) {
                File webInfFolder = libFolder.getParentFile();
                if ("WEB-INF".equalsIgnoreCase(webInfFolder.getName())) {
                    // Jar in WEB-INF/lib of an exploded web application: the base is the
                    // application folder above WEB-INF.
                    return new FileResourceFile(webInfFolder.getParentFile());
                }
            }

            if ("bin".equalsIgnoreCase(libFolder.getName()) && baseDirectory.getName().toLowerCase().endsWith(".dll")) {
                // we may load a DLL in the bin directory, so use the parent folder
                return new FileResourceFile(libFolder.getParentFile());
            }

            // On macOS a folder holding a "lib" subfolder is taken as the base itself.
            if (OS.isMac() && new File(libFolder, "lib").exists()) {
                // if the folder contains a lib folder
                return new FileResourceFile(libFolder);
            }

            // No known layout matched, so the method ends with null without setting the shared
            // flag.
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Resolved location unknown in relation to the Clear Reports base directory: "
                    + baseDirectory + " - " + baseURL);
            }

        } catch (Exception e) {
            // Any other failure, such as an unreadable WAR or a failed jar connection, ends here
            // with a single logged error.
            if (!EXCEPTION_PRINTED.getAndSet(true)) {
                BaseUtils.error("Could not resolve application location. This will disable ad hoc internal layouts and "
                    + "some remote designer features.");
                BaseUtils.error(e);
            }
        }
        return null;
    }

}
