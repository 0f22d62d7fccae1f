/*
 * Decides whether a report location URL may be used, and throws AccessDeniedException with the
 * IllegalPath code when it may not. When the repository restriction is off, every URL passes.
 * Otherwise a jar URL is first reduced to the URL of its jar file. The URL is then accepted by one
 * of three routes: an enabled protocol shortcut, a host that names this machine, or a match with
 * an entry of the repository path list. The host names and addresses of this machine are cached in
 * static fields that init fills before any host comparison.
 */
package com.inet.report.permissions;

import com.inet.report.BaseUtils;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.i18n.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import sun.net.www.ParseUtil;

/**
 * A checker that examines if the report location is a valid path.
 *
 */
public class RepoUrlChecker {

  /**
   * Lowercase host names that count as this machine; filled once by init.
   */
  private static ArrayList<String> allowedHosts;

  /**
   * Addresses resolved from the local host name; an empty array if that lookup failed.
   */
  private static InetAddress[] hostAddresses;

  /**
   * Gets the config value for {@link ConfigKey#REPOSITORY_ENABLED}.
   */
  private static final ConfigValue<Boolean> repositoryEnabled = new ConfigValue<Boolean>( ConfigKey.REPOSITORY_ENABLED );

  /**
   * Gets the config value for {@link ConfigKey#FILELOCATION_ENABLED}.
   */
  private static final ConfigValue<Boolean> fileLocationEnabled = new ConfigValue<Boolean>( ConfigKey.FILELOCATION_ENABLED );

  /**
   * Gets the config value for {@link ConfigKey#JNDILOCATION_ENABLED}.
   */
  private static final ConfigValue<Boolean> jndiLocationEnabled = new ConfigValue<Boolean>( ConfigKey.JNDILOCATION_ENABLED );

  /**
   * Gets the config value for {@link ConfigKey#REPOLOCATION_ENABLED}.
   */
  private static final ConfigValue<Boolean> repoLocationEnabled = new ConfigValue<Boolean>( ConfigKey.REPOLOCATION_ENABLED );

  /**
   * Gets the config value for {@link ConfigKey#LOCALHOST_ENABLED}.
   */
  private static final ConfigValue<Boolean> localhostEnabled = new ConfigValue<Boolean>( ConfigKey.LOCALHOST_ENABLED );

  /**
   * Gets the config value for {@link ConfigKey#REPOSITORY}.
   */
  private static final ConfigValue<String> repositoryPath = new ConfigValue<String>( ConfigKey.REPOSITORY );

  /**
   * Both caches become non-null after the first call, even when the lookup throws, so a failed
   * lookup is not retried. In that case allowedHosts keeps only the entries added before the
   * failure.
   */
  private static void init()
  {
    if( allowedHosts == null || hostAddresses == null ) {
      try {
        allowedHosts = new ArrayList<String>();
        allowedHosts.add( "localhost" );
        allowedHosts.add( "127.0.0.1" );
        allowedHosts.add( "127.0.1.1" );
        String hostname = InetAddress.getLocalHost().getHostName();
        // Stored in lowercase because checkLocation lowercases the URL host before comparing.
        allowedHosts.add( hostname.toLowerCase() );
        hostAddresses = InetAddress.getAllByName( hostname );
      } catch( Exception ex ) {
        BaseUtils.error( ex );
        if( hostAddresses == null ) {
          hostAddresses = new InetAddress[0];
        }
      }
    }
  }

  /**
   * Check if the report location is in repository.
   *
   * @param url the location to check
   * @throws AccessDeniedException if not.
   */
  public static void checkLocation( URL url ) throws AccessDeniedException
  {
    // When the restriction is off, init is never run and any URL is accepted.
    if( !repositoryEnabled.get() ) {
      return;
    }

    init();
    // resolve jar urls to the url of the jar file
    try {
      // For example, jar:file:/r/a.jar!/x.rpt is checked as file:/r/a.jar. If opening the
      // connection fails, the failure is logged and the original URL is checked instead.
      URLConnection conn = url.openConnection();
      if( conn instanceof JarURLConnection ) {
        url = ((JarURLConnection)conn).getJarFileURL();
      }
    } catch( Throwable e ) {
      BaseUtils.error( e.getMessage() + "- while checking Report Location of " + url );
      BaseUtils.printStackTrace( e );
    }

    String protocol = url.getProtocol();
    boolean localfile = protocol.equals( "file" );
    // Each protocol shortcut needs both its own config flag and a matching protocol.
    if( fileLocationEnabled.get() && localfile ) {
      return;
    }
    if( jndiLocationEnabled.get() && protocol.equals( "jndi" ) ) {
      return;
    }
    if( repoLocationEnabled.get() && protocol.equals( "repo" ) ) {
      return;
    }

    if( localhostEnabled.get() ) {
      String hostname = url.getHost().toLowerCase();
      // An empty host, as in most file URLs, skips both host comparisons.
      if( hostname != null && hostname.length() > 0 ) {
        for( int i = 0; i < allowedHosts.size(); i++ ) {
          if( allowedHosts.get( i ).equals( hostname ) ) {
            return;
          }
        }
        for( int i = 0; i < hostAddresses.length; i++ ) {
          if( hostAddresses[i].getHostAddress().equalsIgnoreCase( hostname ) ) {
            return;
          }
        }
      }
    }

    String reportPaths = repositoryPath.get();
    if( reportPaths.length() > 0 ) {
      // Entries are separated by ';'. A "file:" entry is compared as a directory, and any other
      // entry as a URL prefix.
      String[] repoPaths = reportPaths.split( ";" );
      for( int i = 0; i < repoPaths.length; i++ ) {
        try {
          String repoPath = repoPaths[i];
          if( localfile && repoPath.startsWith( "file:" ) ) {
            // The URL path is percent-decoded, so %20 becomes a space, before the canonical
            // comparison. substring(5) strips "file:".
            File file = new File( ParseUtil.decode( url.getFile() ) );
            File path = new File( repoPath.substring( 5 ) );
            if( isSubDirectory( file, path ) ) {
              return;
            }
          } else if( isPrefixPath( url.toURI().normalize().toString(), repoPath ) ) {
            return;
          }
        } catch( IOException e ) {
          BaseUtils.printStackTrace( e );
        } catch( URISyntaxException e ) {
          BaseUtils.printStackTrace( e );
        }
      }
    }
    // when nothing matches the url is invalid
    if( BaseUtils.isParanoid() ) {
      BaseUtils.paranoid( "Report location invalid!" );
    }
    // Because of the IllegalPath code, isNotIllegalPath returns false for this exception.
    throw new AccessDeniedException( ErrorCode.IllegalPath, url );
  }

  /**
   * Both paths are made canonical, which resolves ".." and links, before the prefix test. For path
   * /data/rep the prefix becomes "/data/rep/", so /data/reports/a.rpt is rejected. The directory
   * itself is also rejected, since its canonical path has no trailing separator.
   */
  static boolean isSubDirectory( File file, File path ) throws IOException
  {
    String canonicalFilePath = file.getCanonicalPath();
    String canonicalPathPrefix = path.getCanonicalPath();

    // Add the trailing slash (if it's not already there)
    if( !canonicalPathPrefix.endsWith( File.separator ) ) {
      canonicalPathPrefix += File.separator;
    }

    return canonicalFilePath.startsWith( canonicalPathPrefix );
  }

  private static boolean isPrefixPath( String location, String prefix )
  {
    return location.startsWith( prefix )
        && ( prefix.endsWith( "/" ) || location.length() == prefix.length() || location.charAt( prefix.length() ) == '/' );
  }
}
