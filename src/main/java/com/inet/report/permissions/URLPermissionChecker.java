package com.inet.report.permissions;

import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.lib.util.EncodingFunctions;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * A class to hold information and methods to check the allowance to use certain files as report file.
 */
public class URLPermissionChecker {

    private static ArrayList<String> hostNameList;

    private static InetAddress[] addresses;

    private static final String URL_DELIMETER = ";";

    private static final ConfigValue<Boolean> REPOSITORY_ENABLED = new ConfigValue<>(ConfigKey.REPOSITORY_ENABLED);

    private static final ConfigValue<Boolean> FILELOCATION_ENABLED = new ConfigValue<>(ConfigKey.FILELOCATION_ENABLED);

    private static final ConfigValue<Boolean> JNDILOCATION_ENABLED = new ConfigValue<>(ConfigKey.JNDILOCATION_ENABLED);

    private static final ConfigValue<Boolean> REPOLOCATION_ENABLED = new ConfigValue<>(ConfigKey.REPOLOCATION_ENABLED);

    private static final ConfigValue<Boolean> LOCALHOST_ENABLED = new ConfigValue<>(ConfigKey.LOCALHOST_ENABLED);

    private static final ConfigValue<String> REPOSITORY = new ConfigValue<>(ConfigKey.REPOSITORY);

    /**
     * Load parameter to check a file and InetAddress.
     */
    private static void init() {
        // Runs only until both fields are set; a failure leaves addresses empty but non-null, so
        // later calls skip the lookup.
        if (hostNameList == null || addresses == null) {
            try {
                hostNameList = new ArrayList<String>();
                hostNameList.add("localhost");
                hostNameList.add("127.0.0.1");
                hostNameList.add("127.0.1.1");

                // Add the complete hostname
                String hostName = InetAddress.getLocalHost().getHostName();
                hostNameList.add(hostName.toLowerCase());

                addresses = InetAddress.getAllByName(hostName);
            } catch (Exception e) {
                BaseUtils.error(e);
                if (addresses == null) {
                    // The loopback names added before the failure stay in hostNameList, so
                    // localhost checks still work.
                    addresses = new InetAddress[0];
                }
            }
        }
    }

    /**
     * Throws an exception if the given location is not allowed as a report location.
     *
     * @param reportLocation a location of a file
     * @throws ReportAccessDeniedException thrown when the location is not allowed
     */
    public static void checkReportLocation(URL reportLocation) throws ReportAccessDeniedException {
        // When the repository check is disabled every location is accepted.
        if (!REPOSITORY_ENABLED.get().booleanValue()) {
            return;
        }

        URL location = reportLocation;

        init();

        try {
            // check the URL connection if it is a Jar connection. If it is, get the target
            // URL of the Jar for Access Rights Check.
            URLConnection connection = location.openConnection();
            if (connection instanceof JarURLConnection) {
                JarURLConnection jarConnection = (JarURLConnection)connection;
                // For jar URLs the jar file itself is checked, so an entry inside an allowed jar
                // is allowed too.
                location = jarConnection.getJarFileURL();
            }
        } catch (Throwable e) {//catch everything since opening a connection on this URL may throw anything
            BaseUtils.error(e.getMessage() + "- while checking Report Location of " + reportLocation);
            BaseUtils.printStackTrace(e);
            // continue with the original location
        }

        String protocol = location.getProtocol();
        boolean isFileProtocol = protocol.equals("file");

        if (FILELOCATION_ENABLED.get().booleanValue() && isFileProtocol) {
            return;
        }

        if (JNDILOCATION_ENABLED.get().booleanValue() && protocol.equals("jndi")) {
            return;
        }

        if (REPOLOCATION_ENABLED.get().booleanValue() && protocol.equals("repo")) {
            return;
        }

        if (LOCALHOST_ENABLED.get().booleanValue()) {
            // The host is compared in lower case because hostNameList stores the local host name
            // lower-cased.
            String host = location.getHost().toLowerCase();
            if (host != null && host.length() > 0) {
                for (int ip = 0; ip < hostNameList.size(); ip++) {
                    String loopbackName = hostNameList.get(ip);
                    if (loopbackName.equals(host)) {
                        return;
                    }
                }
                for (int ip = 0; ip < addresses.length; ip++) {
                    // compares the literal ip address
                    if (addresses[ip].getHostAddress().equalsIgnoreCase(host)) {
                        return;
                    }
                }
            }
        }

        String repository = REPOSITORY.get();
        // Several roots are separated by ";"; an empty setting skips the check and the location is
        // denied.
        if (repository.length() > 0) {
            String[] roots = repository.split(URL_DELIMETER);
            for (int i = 0; i < roots.length; i++) {
                try {
                    String currentPath = roots[i];
                    if (isFileProtocol && currentPath.startsWith("file:")) {
                        // Strips the "file:" prefix, five characters, and compares canonical
                        // paths, so ".." segments cannot step out of the root.
                        if (isSubDirectory(new File(EncodingFunctions.decodeUrlPath(location.getFile())), new File(currentPath.substring(5)))) {
                            return;
                        }
                    } else {
                        //sorting out the subdirectories to tight it down to the correct permission level. Not only on the rootlevel.
                        if (isPrefixPath(location.toURI().normalize().toString(), currentPath)) {
                            return;
                        }
                    }
                } catch (IOException | URISyntaxException e) {
                    BaseUtils.printStackTrace(e);
                }
            }
        }

        if (BaseUtils.isParanoid()) {
            BaseUtils.paranoid("Report location invalid!");
        }
        // Reached only when no enabled rule matched.
        throw new ReportAccessDeniedException(ErrorCode.IllegalPath, location);
    }

    /**
     * Give information if the one file lies within a certain directory.
     *
     * @param dir the file or directory to check
     * @param file the parent directory
     * @return true if dir lies within file, otherwise false
     * @throws IOException
     */
    static boolean isSubDirectory(File dir, File file) throws IOException {
        // resolve both paths canonically
        String dirCanonic = dir.getCanonicalPath();
        String repCanonic = file.getCanonicalPath();

        // The trailing separator stops a sibling such as /reports2 from matching the root
        // /reports.
        if (!repCanonic.endsWith(File.separator)) {
            repCanonic = repCanonic + File.separator;
        }
        // if the dir path begins with the file path, file is a parent directory of dir
        return dirCanonic.startsWith(repCanonic);
    }

    static boolean isPrefixPath(String location, String prefix) {
        return location.startsWith(prefix)
            && (prefix.endsWith("/") || location.length() == prefix.length() || location.charAt(prefix.length()) == '/');
    }
}
