package com.inet.lib.io;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This stream allow to read the folder content with a zip mechanism and return its content as zip. It allows to get all
 * files starting from a folder with all subfolders as zip.
 */
@InternalApi
public class LazyZipInputStream extends ChunkedInputStream
{

  private byte[] buffer = new byte[8192];

  private FastByteArrayOutputStream zipBuffer;

  private ZipOutputStream zipOut;

  private Path baseDir;

  private Iterator<?> files;

  private FileInputStream currentFile;

  /**
   * Create a stream of all files that are in the folder and its sub-folders.
   * 
   * @param base the base folder
   * @throws IOException if the folder tree is not accessible
   */
  public LazyZipInputStream( File base )
      throws IOException
  {
    this( base.toPath() );
  }

  /**
   * Create a stream of all files that are in the folder and its sub-folders.
   * 
   * @param base the base folder
   * @throws IOException if the folder tree is not accessible
   */
  public LazyZipInputStream( Path base )
      throws IOException
  {
    // Files.walk yields directories as well; nextChunk skips them.
    this( base, Files.walk( base ).iterator() );
  }

  /**
   * Create a stream of all files.
   * 
   * @param base base folder, all files must be subfiles of this
   * @param files the files to zip
   * @throws IOException if the input files are not accessible
   */
  public LazyZipInputStream( File base, Iterator<File> files )
      throws IOException
  {
    zipBuffer = new FastByteArrayOutputStream();
    zipOut = new ZipOutputStream( zipBuffer );
    baseDir = base.toPath();
    this.files = files;
  }

  /**
   * Create a stream of all files.
   * 
   * @param base base folder, all files must be subfiles of this
   * @param files the files to zip
   * @throws IOException if the input files are not accessible
   */
  public LazyZipInputStream( Path base, Iterator<Path> files )
      throws IOException
  {
    zipBuffer = new FastByteArrayOutputStream();
    zipOut = new ZipOutputStream( zipBuffer );
    baseDir = base;
    this.files = files;
  }

  @Override
  protected byte[] nextChunk()
  {
    try {
      if( zipOut != null ) {
        // Loops until the zip stream has produced output, since a step may write nothing yet.
        while( true ) {
          if( currentFile == null ) {
            Path path = null;
            File file = null;
            // Directories get no entry of their own; only regular files are zipped.
            while( files.hasNext() ) {
              Object next = files.next();
              if( next instanceof File ) {
                file = (File)next;
                path = file.toPath();
              } else {
                // Iterator elements are either File or Path; anything else fails this cast.
                path = (Path)next;
                file = path.toFile();
              }
              if( !file.isDirectory() ) {
                break;
              }
              path = null;
            }
            if( path == null ) {
              // Closing writes the zip trailer into the buffer, which is returned as the last
              // chunk.
              zipOut.close();
              zipOut = null;
              break;
            }
            // Entry names are relative to the base folder, so every file must lie beneath it.
            ZipEntry zipEntry = new ZipEntry( baseDir.relativize( path ).toString().replace( File.separatorChar, '/' ) );
            zipOut.putNextEntry( zipEntry );
            currentFile = new FileInputStream( file );
          } else {
            int length = currentFile.read( buffer );
            if( length > 0 ) {
              zipOut.write( buffer, 0, length );
            } else {
              currentFile.close();
              currentFile = null;
              zipOut.closeEntry();
            }
          }
          // Zip output is deflated and may lag the input, so a chunk is only returned once bytes
          // exist.
          if( zipBuffer.size() != 0 ) {
            break;
          }
        }
        byte[] chunk = zipBuffer.toByteArray();
        // Reset so each chunk holds only bytes not yet returned.
        zipBuffer.reset();
        return chunk;
      }
    } catch( IOException e ) {
      // The checked IOException is rethrown without being declared, because nextChunk cannot throw
      // it.
      ErrorCode.throwAny( e );
    }
    // After the zip stream is closed, null ends the stream.
    return null;
  }

}
