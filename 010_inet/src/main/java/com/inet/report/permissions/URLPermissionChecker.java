package com.inet.report.permissions;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;
import com.inet.report.i18n.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Checks report locations with configured allowed server locations.
 */
@InternalApi
public class URLPermissionChecker {

    private static ArrayList<String> localHosts;

    private static InetAddress[] localAddresses;

    private static final ConfigValue<Boolean> repositoryEnabled = new ConfigValue<>( ConfigKey.REPOSITORY_ENABLED );

    private static final ConfigValue<Boolean> fileLocationEnabled = new ConfigValue<>( ConfigKey.FILELOCATION_ENABLED );

    private static final ConfigValue<Boolean> jndiLocationEnabled = new ConfigValue<>( ConfigKey.JNDILOCATION_ENABLED );

    private static final ConfigValue<Boolean> repoLocationEnabled = new ConfigValue<>( ConfigKey.REPOLOCATION_ENABLED );

    private static final ConfigValue<Boolean> localhostEnabled = new ConfigValue<>( ConfigKey.LOCALHOST_ENABLED );

    private static final ConfigValue<String> allowedLocations = new ConfigValue<>( ConfigKey.REPOSITORY );

    /**
     * Fills the host lists lazily on first check. If the local host lookup fails, only the three
     * fixed names stay in localHosts. localAddresses becomes empty so the loops below still run,
     * and once both fields are set no further lookup is attempted.
     */
    private static void init() {
        if( localHosts == null || localAddresses == null ) {
            try {
                localHosts = new ArrayList<>();
                localHosts.add( "localhost");
                localHosts.add( "127.0.0.1");
                localHosts.add( "127.0.1.1");
                String localHost = InetAddress.getLocalHost().getHostName();
                localHosts.add( localHost.toLowerCase());
                localAddresses = InetAddress.getAllByName(localHost);
            } catch( Exception e) {
                BaseUtils.error( e);
                if( localAddresses == null ) {
                    localAddresses = new InetAddress[0];
                }
            }
        }
    }

    /**
     * Checks if the given report location is allowed by configured allowed locations.
     *
     * @param url The location of the report.
     * @throws ReportAccessDeniedException if the report is not allowed.
     */
    public static void checkReportLocation( URL url) throws ReportAccessDeniedException {
        // With the repository check disabled, every location is accepted.
        if( !repositoryEnabled.get().booleanValue() ) {
            return;
        }
        init();
        try {
            // in case of .jar we have to check the location of the jar itself
            URLConnection uc = url.openConnection();
            if( uc instanceof JarURLConnection ) {
                // A jar entry URL is replaced by the URL of the jar file, so all later protocol,
                // host and prefix checks apply to the archive.
                url = ((JarURLConnection)uc).getJarFileURL();
            }
        } catch( Throwable t) {
            BaseUtils.error( t.getMessage() + "- while checking Report Location of " + url);
            BaseUtils.printStackTrace( t);
        }
        String protocol = url.getProtocol();
        boolean fileProtocol = protocol.equals( "file");
        // accept the location if its protocol is enabled
        if( fileLocationEnabled.get().booleanValue() && fileProtocol ) {
            return;
        }
        if( jndiLocationEnabled.get().booleanValue() && protocol.equals( "jndi") ) {
            return;
        }
        if( repoLocationEnabled.get().booleanValue() && protocol.equals( "repo") ) {
            return;
        }

        // A location is accepted if its host is one of the local names, or if it equals the
        // literal IP text of a local address, ignoring case.
        if( localhostEnabled.get().booleanValue() ) {
            String locationHost = url.getHost().toLowerCase();
            if( locationHost != null && locationHost.length() > 0 ) {
                for( int i = 0; i < localHosts.size(); i++ ) {
                    if( localHosts.get( i ).equals( locationHost ) ) {
                        return;
                    }
                }
                for( int i = 0; i < localAddresses.length; i++ ) {
                    if( localAddresses[ i ].getHostAddress().equalsIgnoreCase( locationHost ) ) {
                        return;
                    }
                }
            }
        }

        // check for a list of allowed server URLs
        String locations = allowedLocations.get();
        if( locations.length() > 0 ) {
            String[] allowed = locations.split( "[;,]" );
            for( int i = 0; i < allowed.length; i++ ) {
                try {
                    String checkAllowed = allowed[ i ];
                    // A "file:" entry is compared by canonical directory, so ".." segments in the
                    // report path cannot leave it. The first 5 characters are stripped:
                    // "file:/reports" becomes "/reports". Every other entry is a path prefix
                    // of the normalized URL string.
                    if( fileProtocol && checkAllowed.startsWith( "file:" ) ) {
                        if( isSubDirectory( new File( url.getFile() ), new File( checkAllowed.substring( 5 ) ) ) ) {
                            return;
                        }
                    } else {
                        if( isPrefixPath( url.toURI().normalize().toString(), checkAllowed ) ) {
                            return;
                        }
                    }
                } catch( IOException | URISyntaxException e) {
                    BaseUtils.printStackTrace( e );
                }
            }
        }

        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "Report location invalid!" );
        }
        // Reached only when no enabled protocol, local host or allowed entry matched.
        throw new ReportAccessDeniedException( ErrorCode.IllegalPath, url );
    }

    /**
     * @param subDir can be a subdir or the same dir as rootDir
     * @param rootDir can't be a subdir
     * @return if subDir is in rootDir
     * @throws IOException from canonical operations
     */
    static boolean isSubDirectory( File subDir, File rootDir ) throws IOException {
        String sub = subDir.getCanonicalPath();
        String root = rootDir.getCanonicalPath();
        // The trailing separator keeps "/reports2/a.rpt" from counting as inside "/reports".
        if( !root.endsWith( File.separator ) ) {
            root += File.separator;
        }
        return sub.startsWith( root );
    }

    static boolean isPrefixPath( String location, String prefix ) {
        return location.startsWith( prefix )
            && ( prefix.endsWith( "/" ) || location.length() == prefix.length() || location.charAt( prefix.length() ) == '/' );
    }
}
