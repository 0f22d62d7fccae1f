package com.inet.report.filechooser.transferable;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.local.LocalFile;
import com.inet.report.filechooser.model.local.LocalFolder;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A transferable for copy and pasting files.
 */
public class FileTransferable implements Transferable {

  /**
   * The data flavor for list access.
   */
  private static final DataFlavor fileFlavor = new DataFlavor( List.class, "i-net Crystal-Clear IFile" );

  /**
   * Component hash access.
   */
  public static final DataFlavor componentFlavor = new DataFlavor( ComponentHashToken.class, "java component hash" );

  /**
   * The uri list flavor.
   */
  private static DataFlavor uriListFlavor;

  /**
   * The java file list mime type flavor.
   */
  private static DataFlavor fileListFlavor;

  /**
   * Gnome copied files flavor.
   */
  private static DataFlavor gnomeCopiedFlavor;

  static {
    // Each MIME flavor is built separately so a failure leaves only that one null and still loads
    // the class.
    try {
      uriListFlavor = new DataFlavor( "text/uri-list;charset=UTF-8" );
    } catch( ClassNotFoundException e ) {
      e.printStackTrace();
    }
    try {
      fileListFlavor = new DataFlavor( "application/x-java-file-list" );
    } catch( ClassNotFoundException e ) {
      e.printStackTrace();
    }
    try {
      gnomeCopiedFlavor = new DataFlavor( "x-special/gnome-copied-files" );
    } catch( ClassNotFoundException e ) {
      e.printStackTrace();
    }
  }

  /**
   * All the data flavors.
   */
  private static DataFlavor[] flavors = new DataFlavor[]{ DataFlavor.javaFileListFlavor, fileFlavor, uriListFlavor, fileListFlavor, gnomeCopiedFlavor,
    componentFlavor };

  /**
   * The files to cut or copy to the clipboard.
   */
  private IFile[] files;

  /**
   * The folders to cut or copy to the clipboard.
   */
  private IFolder[] folders;

  /**
   * The file list.
   */
  private ArrayList<File> fileObjects;

  /**
   * A unique component identifier
   */
  private final Component component;

  /**
   * Creates a new transferable.
   * @param files The files to transfer.
   * @param component A unique component identifier.
   */
  public FileTransferable( IFile[] files, Component component ) {
    this.files = files;
    this.component = component;
    // Only local files and folders have a java.io.File; others are left out of this list, which
    // can therefore be shorter than the input or empty.
    fileObjects = new ArrayList<>();
    for( IFile file : files ) {
      if( file instanceof LocalFile ) {
        LocalFile localFile = (LocalFile)file;
        fileObjects.add( new File( localFile.getAbsolutePath() ) );
      }
    }
  }

  /**
   * Creates a new transferable.
   * @param folders The folders to transfer.
   * @param component A unique component identifier.
   */
  public FileTransferable( IFolder[] folders, Component component ) {
    this.folders = folders;
    this.component = component;
    fileObjects = new ArrayList<>();
    for( IFolder folder : folders ) {
      if( folder instanceof LocalFolder ) {
        LocalFolder localFile = (LocalFolder)folder;
        fileObjects.add( new File( localFile.getAbsolutePath() ) );
      }
    }
  }

  /**
   * Gets the transfer data.
   * @param flavor The flavor.
   * @return The object.
   * @throws UnsupportedFlavorException If the flavor is not supported.
   * @throws IOException If the operation cannot be performed.
   */
  @Override
  public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException {
    if( !isDataFlavorSupported( flavor ) ) {
      throw new UnsupportedFlavorException( flavor );
    }
    // A fresh token per request holds the hash of the component given at construction.
    if( ComponentHashToken.class == flavor.getRepresentationClass() ) {
      return new ComponentHashToken( component );
    }
    if( List.class == flavor.getRepresentationClass() ) {
      // Java file list flavors get plain File objects; the custom List flavor gets the model
      // objects themselves.
      if( DataFlavor.javaFileListFlavor.equals( flavor ) || fileListFlavor.equals( flavor ) ) {
        return fileObjects;
      }
      // Exactly one of files and folders is set, depending on the constructor used.
      return Arrays.asList( files != null ? files : folders );
    }
    if( InputStream.class == flavor.getRepresentationClass() ) {
      if( files != null ) {
        // The GNOME clipboard format expects the action word "copy" as the first line, before the
        // URIs.
        if( gnomeCopiedFlavor.equals( flavor ) ) {
          return openStream( files, "copy" );
        }
        return openStream( files, null );
      }
      if( gnomeCopiedFlavor.equals( flavor ) ) {
        return openStream( folders, "copy" );
      }
      return openStream( folders, null );
    }
    if( String.class == flavor.getRepresentationClass() ) {
      if( files == null ) {
        // The uri-list flavor is the only String flavor, and it gets the list with no prefix.
        return toUriList( folders, null );
      }
      return toUriList( files, null );
    }
    throw new UnsupportedFlavorException( flavor );
  }

  /**
   * Opens a stream to the given files.
   * @param files The files to link.
   * @param prefix An optional prefix to set.
   * @return The stream.
   */
  private InputStream openStream( IFile[] files, String prefix ) {
    // The bytes use UTF-8, as the uri-list flavor declares.
    return new ByteArrayInputStream( toUriList( files, prefix ).getBytes( StandardCharsets.UTF_8 ) );
  }

  /**
   * Creates a newline separated list of the given files.
   * @param files The files to link.
   * @param prefix An optional prefix to set.
   * @return The list text.
   */
  private String toUriList( IFile[] files, String prefix ) {
    StringBuilder builder = new StringBuilder();
    if( prefix != null ) {
      builder.append( prefix );
    }
    if( files != null ) {
      for( IFile file : files ) {
        // The separator goes before each entry once the builder is non-empty, so a prefix sits on
        // its own first line. Example: prefix "copy" and two files give "copy\nuri1\nuri2".
        if( builder.length() > 0 ) {
          builder.append( "\n" );
        }
        // Local files become file: URIs; other files keep their raw absolute path.
        if( file instanceof LocalFile ) {
          builder.append( new File( file.getAbsolutePath() ).toURI().toString() );
        } else {
          builder.append( file.getAbsolutePath() );
        }
      }
    }
    return builder.toString();
  }

  /**
   * Opens a stream to the given folders.
   * @param folders The folders to link.
   * @param prefix An optional prefix to set.
   * @return The stream.
   */
  private InputStream openStream( IFolder[] folders, String prefix ) {
    return new ByteArrayInputStream( toUriList( folders, prefix ).getBytes( StandardCharsets.UTF_8 ) );
  }

  /**
   * Creates a newline separated list of the given folders.
   * @param folders The folders to link.
   * @param prefix An optional prefix to set.
   * @return The list text.
   */
  private String toUriList( IFolder[] folders, String prefix ) {
    StringBuilder builder = new StringBuilder();
    if( prefix != null ) {
      builder.append( prefix );
    }
    if( folders != null ) {
      for( IFolder folder : folders ) {
        if( builder.length() > 0 ) {
          builder.append( "\n" );
        }
        // Local folders become file: URIs; other folders keep their raw absolute path.
        if( folder instanceof LocalFolder ) {
          builder.append( new File( folder.getAbsolutePath() ).toURI().toString() );
        } else {
          builder.append( folder.getAbsolutePath() );
        }
      }
    }
    return builder.toString();
  }

  /**
   * Gets the transfer data flavors.
   * @return The flavors.
   */
  @Override
  public DataFlavor[] getTransferDataFlavors() {
    // Returns the shared static array, so a change by any caller affects all transferables.
    return flavors;
  }

  /**
   * Determines if the given flavor is supported.
   * @param flavor The flavor.
   * @return True if the given flavor is supported.
   */
  @Override
  public boolean isDataFlavorSupported( DataFlavor flavor ) {
    for( DataFlavor fl : flavors ) {
      if( fl.equals( flavor ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gets the array of data flavors.
   * @return The array of data flavors.
   */
  public static DataFlavor[] getFlavors() {
    // Same shared array that getTransferDataFlavors returns.
    return flavors;
  }
}
