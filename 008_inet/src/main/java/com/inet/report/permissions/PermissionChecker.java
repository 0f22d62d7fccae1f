/*
 * Decides whether a report URL may be run, using settings from the current configuration held in
 * static fields shared by all callers. The first call to checkExecuteRight loads the configuration
 * and registers a listener, so later changes to the current configuration reload the pattern
 * permissions. A check runs in three steps: an optional repository location test, then the global
 * pattern set, then a permission file in the report's own folder. Any failure or denial is thrown
 * as a PathPermissionException. The static user set by setWebUserInfo is shared by every thread,
 * and getWebUserInfo(Hashtable) returns it ahead of the table's entry.
 */
package com.inet.report.permissions;

import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The central checker to look if PathName could be accessed in regards of configuration settings.
 */
public class PermissionChecker {

    /**
     * Process-wide static value, not per thread or per request, so registering a user affects
     * every later lookup.
     */
    private static WebUserInfo currentUserInfo;
    private static Configuration configuration;

    /**
     * Stays null if the first parse fails; a later failed parse keeps the previous set because the
     * assignment only happens on success.
     */
    private static PermissionSet patternPermissions = null;
    private static ArrayList<String> localHosts;
    private static InetAddress[] localAddresses;

    /**
     * Disables the default constructor
     */
    private PermissionChecker() {
    }

    /**
     * Registers the listener before reading the current configuration, then builds the derived
     * state with reload().
     */
    private static void initialize() {
        ConfigurationManager configManager = ConfigurationManager.getInstance();
        configManager.addConfigurationChangeListener( new ConfigurationChangeListener() {

            @Override
            public void configurationChanged( ConfigurationChangeEvent change ) {
                // Only changes to the active configuration matter; a lookup that yields null
                // leaves the old configuration and permissions in place.
                if( change.isCurrentConfiguration() ) {
                    Configuration config = ConfigurationManager.getInstance().get( change.getChangedConfigurationScope(), change.getChangedConfigurationName() );
                    if( config != null ) {
                        configuration = config;
                        reload();
                    }
                }
            }
        } );

        configuration = configManager.getCurrent();
        reload();
    }

    private static void reload() {

        try {
            patternPermissions = PermissionConfigXml.parse( configuration.get( "permission" ) );
        } catch( Exception e ) {
            BaseUtils.logError( e );
        }

        // Host data is gathered once; it is rebuilt only while either field is still null, for
        // example after getLocalHost failed and left localAddresses unset.
        if( localHosts == null || localAddresses == null ) {
            try {
                localHosts = new ArrayList<String>();
                localHosts.add( "localhost" ); // default host name
                localHosts.add( "127.0.0.1" ); // default host name
                String sLocalHostname = InetAddress.getLocalHost().getHostName();
                // Stored lowercased because isLocationAllowed lowercases the URL host before
                // comparing with equals.
                localHosts.add( sLocalHostname.toLowerCase() );
                localAddresses = InetAddress.getAllByName( sLocalHostname );
            } catch( Exception e ) {
                BaseUtils.logError( e );
            }
        }
    }

    /**
     * Checks if the specified user may execute the report specified.
     *
     * @param webUser the user requesting to execute the report.
     * @param reportLocation the report to execute
     * @throws PathPermissionException if the specified user may not execute this report or some other error occurs
     * during the check.
     */
    public static void checkExecuteRight( WebUserInfo webUser, URL reportLocation ) throws PathPermissionException {

        if( configuration == null ) {
            initialize();
        }

        // The location test applies only when "repository.enabled" is true; it defaults to false.
        if( Boolean.parseBoolean( configuration.get( "repository.enabled", "false" ) ) ) {
            if( BaseUtils.isParanoidEnabled() ) {
                BaseUtils.logParanoid( "Checking report location..." );
            }
            if( !PermissionChecker.isLocationAllowed( reportLocation ) ) {
                if( BaseUtils.isParanoidEnabled() ) {
                    BaseUtils.logParanoid( "Report location invalid!" );
                }
                throw new PathPermissionException( "IllegalPath", reportLocation );
            }
        }

        // With no default given, a missing key reaches Boolean.parseBoolean(null), which is false,
        // so the check is skipped.
        if( !Boolean.parseBoolean( configuration.get( "permission.enabled" ) ) ) {
            return; // permission check disabled
        }

        if( webUser == null ) {
            return; // no permissions to check
        }

        String reportUrl = "";
        String reportName;
        // File URLs are canonicalized so that path patterns see the resolved location. If that
        // throws, reportUrl stays "" and only name patterns can match.
        if( reportLocation.getProtocol().equals( "file" ) ) {
            File f = new File( reportLocation.getPath() );
            reportName = f.getName();
            try {
                reportUrl = f.getCanonicalFile().toURL().toString();
            } catch( IOException e ) {
                BaseUtils.printStackTrace( e );
            }
        } else {
            reportUrl = reportLocation.toString();
            // For other protocols the name is the text after the last '/', e.g. "jndi:foo/bar.rpt"
            // gives "bar.rpt".
            reportName = reportUrl.substring( reportUrl.lastIndexOf( '/' ) + 1 );
        }

        if( BaseUtils.isParanoidEnabled() ) {
            BaseUtils.logParanoid( "Checking global permissions..." );
        }
        // Asks for flag 1; hasPermission grants it only if every requested bit is present in the
        // user's combined flags.
        if( patternPermissions != null && patternPermissions.hasPermission( webUser, reportName, reportUrl, 1 ) ) {
            if( BaseUtils.isParanoidEnabled() ) {
                BaseUtils.logParanoid( "Global Permission: Access granted for " + webUser.getWebUserName() );
            }
            return;
        }

        if( BaseUtils.isParanoidEnabled() ) {
            BaseUtils.logParanoid( "Checking folder permissions..." );
        }
        PermissionSet folderPermissions = null;
        try {
            // loadFromUrl resolves "reportPermissions.xml" against the report URL, so the file
            // sits in the report's folder; a load error is printed and leads to denial.
            folderPermissions = PermissionFiles.loadFromUrl( reportLocation );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }

        // An empty path is passed, so in a folder file only patterns without '/' (matched against
        // the name) can grant access.
        if( folderPermissions != null && folderPermissions.hasPermission( webUser, reportName, "", 1 ) ) {
            if( BaseUtils.isParanoidEnabled() ) {
                BaseUtils.logParanoid( "Folder Permission: Access granted for " + webUser.getWebUserName() );
            }
            return;
        }

        if( BaseUtils.isParanoidEnabled() ) {
            BaseUtils.logParanoid( "Access denied!" );
        }
        throw new PathPermissionException( "AccessDenied", reportLocation );
    }

    /**
     * Tests run in order: file protocol, jndi protocol, local host, configured repositories. The
     * first match allows the location, and false means none matched.
     */
    private static boolean isLocationAllowed( URL reportLocation ) {
        boolean fileLoc = Boolean.parseBoolean( configuration.get( "filelocation.enabled", "true" ) );
        boolean isFile = reportLocation.getProtocol().equals( "file" );
        if( fileLoc ) {
            if( BaseUtils.isParanoidEnabled() ) {
                BaseUtils.logParanoid( "Checking file location..." );
            }
            if( isFile ) {
                return true;
            }
        }

        // jndi
        boolean jndi = Boolean.parseBoolean( configuration.get( "jndilocation.enabled", "true" ) );
        if( jndi ) {
            if( BaseUtils.isParanoidEnabled() ) {
                BaseUtils.logParanoid( "Checking jndi location..." );
            }
            if( ( reportLocation.getProtocol().equals( "jndi" ) ) ) {
                return true;
            }
        }

        // local host ?
        boolean bLocalHost = Boolean.parseBoolean( configuration.get( "localhost.enabled", "false" ) );
        int i;
        if( bLocalHost ) {
            if( BaseUtils.isParanoidEnabled() ) {
                BaseUtils.logParanoid( "Checking localhost location..." );
            }
            // Compared first against the known host names, then against the textual IP of each
            // local address.
            String sHost = reportLocation.getHost().toLowerCase();
            if( sHost != null && sHost.length() > 0 ) {
                for( i = 0; i < localHosts.size(); i++ ) {
                    if( localHosts.get( i ).equals( sHost ) ) {
                        return true;
                    }
                }
                for( i = 0; i < localAddresses.length; i++ ) {
                    if( localAddresses[i].getHostAddress().equalsIgnoreCase( sHost ) ) {
                        return true;
                    }
                }
            }
        }

        // report repositories
        String reportDirs = configuration.get( "repository", "" );
        if( reportDirs.length() > 0 ) {
            String[] sRepositoryArray = reportDirs.split( ";" );
            for( i = 0; i < sRepositoryArray.length; i++ ) {
                try {
                    String dir = sRepositoryArray[i];
                    // File entries are compared as canonical paths; substring(5) drops the "file:"
                    // prefix.
                    if( isFile && dir.startsWith( "file:" ) ) {
                        if( isSubPath( new File( reportLocation.getFile() ), new File( dir.substring( 5 ) ) ) ) {
                            return true; // report is in a subfolder
                        }
                    } else {
                        String location = reportLocation.toURI().normalize().toString();
                        String dirPrefix = dir.endsWith( "/" ) ? dir : dir + "/";
                        if( location.equals( dir ) || location.startsWith( dirPrefix ) ) {
                            return true; // report is in a subfolder
                        }
                    }
                } catch( IOException npe ) {
                    BaseUtils.printStackTrace( npe );
                } catch( URISyntaxException use ) {
                    BaseUtils.printStackTrace( use );
                }
            }
        }
        return false;
    }

    /**
     * Appending the separator keeps "/data/rep" from matching "/data/repo/x.rpt". A path equal to
     * dir itself returns false, because "/data/rep" does not start with "/data/rep/".
     */
    static boolean isSubPath( File path, File dir ) throws IOException {
        String pathName = path.getCanonicalPath();
        String dirName = dir.getCanonicalPath();
        if( !dirName.endsWith( File.separator ) ) {
            dirName += File.separator;
        }

        return pathName.startsWith( dirName );
    }

    /**
     * Returns the registered user, or else the user stored in the given table.
     *
     * @param additionalInformation special parameters. Is optional.
     * @return the current logged in user.
     */
    public static WebUserInfo getWebUserInfo( Hashtable additionalInformation ) {
        // A registered user always wins over the value passed in the table.
        if( currentUserInfo != null )
            return currentUserInfo;

        if( additionalInformation != null ) {
            // The cast throws ClassCastException if the table holds a different type under this
            // key.
            return (WebUserInfo)additionalInformation.get( "WebUserInfo" );
        }
        return null;
    }

    /**
     * Returns the current logged in user. Could return null if no user logged in.
     *
     * @return the current logged in user
     */
    public static WebUserInfo getWebUserInfo() {
        return currentUserInfo;
    }

    /**
     * Register the user that may execute reports.
     *
     * @param user the user to be registered
     */
    public static void setWebUserInfo( WebUserInfo user ) {
        currentUserInfo = user;
    }
}
