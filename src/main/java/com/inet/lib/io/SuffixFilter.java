package com.inet.lib.io;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.annotation.SuppressFBWarnings;
import javax.swing.filechooser.FileFilter;

/**
 * {@link FileFilter} that can add the suffix to the filename.
 */
public class SuffixFilter extends FileFilter implements java.io.FileFilter {

  private String[] suffixes;

  private String description;

  /**
   * Creates a new instance of SuffixFilter
   *
   * @param suffix String
   * @param desc String
   */
  public SuffixFilter( String suffix, String desc )
  {
    this( new String[] { suffix }, desc );
  }

  /**
   * Creates a new instance of SuffixFilter
   *
   * @param sfx String[]
   * @param desc String
   */
  public SuffixFilter( String[] sfx, String desc )
  {
    description = desc;
    suffixes = new String[sfx.length];
    for( int i = 0; i < sfx.length; i++ ) {
      // Suffixes are lowercased once so matching ignores case against lowercased names.
      suffixes[i] = sfx[i].toLowerCase();
    }
  }

  /**
   * Creates a new instance of SuffixFilter
   * @param sfx {@link List}{@literal <String>}
   * @param desc String
   */
  public SuffixFilter( List sfx, String desc )
  {
    description = desc;
    suffixes = new String[sfx.size()];
    int i = 0;
    for( Iterator it = sfx.iterator(); it.hasNext(); ) {
      // Every list element must be a String, or this cast fails.
      String suf = (String)it.next();
      suffixes[i] = suf.toLowerCase();
      i++;
    }
  }

  /**
   * Correct the filename.
   *
   * @param infile Java-File
   * @return File
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
  public File correctFile( File infile )
  {
    String inName = infile.getAbsolutePath();
    String lower = inName.toLowerCase();
    //Suche nach anwesenden Endungen
    for( int i = 0; i < suffixes.length; i++ ) {
      // Matches on the full absolute path, so a suffix without a dot also matches any name ending
      // in those letters.
      if( lower.endsWith( suffixes[i] ) ) {
        return infile;
      }
    }
    //Kein Suffix gefunden, default suffix anhängen
    String suf = suffixes[0];
    // A dot is added only when the suffix lacks one. Example: "rpt" turns "a" into "a.rpt".
    if( !suf.startsWith( "." ) ) {
      inName = inName + ".";
    }
    return new File( inName + suf );
  }

  /**
   * locate the File.
   *
   * @param f File
   * @return File
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
  public File locateFile( File f )
  {
    // An existing file is returned as given, even without a listed suffix.
    if( f.exists() ) {
      return f;
    }
    String inName = f.getAbsolutePath();
    for( int i = 0; i < suffixes.length; i++ ) {
      String inName1 = inName;
      if( !suffixes[i].startsWith( "." ) ) {
        inName1 = inName1 + ".";
      }
      inName1 = inName1 + suffixes[i];
      File f2 = new File( inName1 );
      if( f2.exists() ) {
        return f2;
      }
    }
    // When no suffixed file exists, the original file is returned unchanged.
    return f;
  }

  /**
   * Overrides a method of FileFilter: Only by name should files be accepted or not.
   *
   * @param f File
   * @see javax.swing.filechooser.FileFilter
   * @return boolean
   */
  @Override
  public boolean accept( File f )
  {
    if( f == null ) {
      return false;
    } else if( !f.isFile() ) {
      // Everything that is not a regular file, such as a directory, passes so a chooser can still
      // navigate.
      return true;
    }
    String lower = f.getName().toLowerCase();

    for( int i = 0; i < suffixes.length; i++ ) {
      if( lower.endsWith( suffixes[i] ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns a further description of file types to be filtered out.
   *
   * @return String
   * @see javax.swing.filechooser.FileFilter
   */
  @Override
  public String getDescription()
  {
    return description;
  }

}
