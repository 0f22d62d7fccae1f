/*
 * Scans the working directory recursively and writes packages.lst, a properties file that maps
 * each package found in any jar to that jar's path. The path is prefixed by the single
 * command-line argument when there is one. When two jars hold the same package, the jar visited
 * last wins, and the visiting order follows the file listing.
 */
package com.inet.setup.processing;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Creates a Property file with a mapping from package to jar file
 */

public class CreatePackageList
{

  /**
   * @param args optional prefix for the jar paths
   * @throws Exception
   */
  public static void main( String[] args ) throws Exception
  {
    String prefix = "";
    if( args.length == 1 )
    {
      prefix = args[0];
    }
    Properties props = new Properties();
    File[] files = getFiles( "." );
    for( File file : files )
    {
      if( !file.getName().endsWith( ".jar" ) )
      {
        continue;
      }
      ZipFile zip = new ZipFile( file );
      Enumeration entries = zip.entries();
      while( entries.hasMoreElements() )
      {
        ZipEntry e = (ZipEntry)entries.nextElement();
        String name = e.getName();
        if( name.startsWith( "META-INF/" ) )
        {
          continue;
        }
        int pos = name.lastIndexOf( '/' );
        // Example: entry "com/inet/Foo.class" in ".\lib\a.jar" yields key "com.inet" and value
        // prefix + "lib/a.jar"; entries at the jar root map to the empty key.
        String packageName = pos >= 0 ? name.substring( 0, pos ) : "";
        props.setProperty( packageName.replace( '/', '.' ),
            prefix + file.getPath().replace( ".\\", "" ).replace( "\\", "/" ) );
      }
    }
    File target = new File( "packages.lst" );
    System.err.println( target.getAbsolutePath() );
    // A bare relative name has no parent, so this step is skipped for packages.lst.
    if( target.getParentFile() != null )
    {
      target.getParentFile().mkdirs();
    }
    props.store( new FileOutputStream( target ), null );
  }

  private static File[] getFiles( String dir )
  {
    Vector vec = new Vector();
    File[] files = new File( dir ).listFiles();
    for( File file : files )
    {
      if( file.isFile() )
      {
        vec.add( file );
      }
      else
      {
        File[] tFiles = getFiles( file.getPath() );
        for( File tFile : tFiles )
        {
          vec.add( tFile );
        }
      }
    }
    return (File[])vec.toArray( new File[vec.size()] );
  }

}
