/*
 * Wraps an array of files or of folders for clipboard and drag and drop, offering them in flavors
 * built once in a static block. getTransferData picks the form by the flavor's representation
 * class: a ComponentHashData for the source component, a java File list, the model objects as a
 * list, or newline-separated text of URIs for local items and absolute paths otherwise, as a
 * string or a UTF-8 byte stream. Each constructor sets either files or folders, and the list and
 * text branches use whichever is non-null. FileDropHandler compares the component hash to refuse
 * drops onto the component the drag started from.
 */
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
 * Data handling for file and folder copy and paste.
 */
public class FileTransferable implements Transferable {

    /**
     * Carries the IFile or IFolder model objects themselves as a List.
     */
    private static final DataFlavor ifileFlavor;

    /**
     * Public so FileDropHandler can request it and exclude it when looking for a usable file
     * flavor.
     */
    public final static DataFlavor componentFlavor;

    private static DataFlavor uriListFlavor;

    private static DataFlavor fileListFlavor;

    private static DataFlavor gnomeFilesFlavor;

    private static DataFlavor[] flavors;
    static {
        ifileFlavor = new DataFlavor( List.class, "i-net Clear Reports IFile" );
        componentFlavor = new DataFlavor( ComponentHashData.class, "java component hash" );

        // A MIME string without a class parameter gives a DataFlavor with InputStream as
        // representation class, so this flavor and the next two land in the stream branch of
        // getTransferData.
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
            gnomeFilesFlavor = new DataFlavor( "x-special/gnome-copied-files" );
        } catch( ClassNotFoundException e ) {
            e.printStackTrace();
        }

        // Also the list that isDataFlavorSupported searches, so the order here is the preference
        // order offered to drop targets.
        flavors = new DataFlavor[]{DataFlavor.javaFileListFlavor, ifileFlavor, uriListFlavor, fileListFlavor, gnomeFilesFlavor, componentFlavor};
    }

    private IFile[] files;

    private IFolder[] folders;

    /**
     * Holds java.io.File entries for local items only; non-local items are left out of this list
     * but appear in the text forms.
     */
    private ArrayList<File> fileList;

    /**
     * Only its hashCode is exported, through ComponentHashData, when the component flavor is
     * requested.
     */
    private final Component component;

    /**
     * @param files the files to transfer
     * @param component with possible focus owner
     */
    public FileTransferable( IFile[] files, Component component ) {
        // Leaves folders null, which the list and text branches use to tell the two modes apart.
        this.files = files;
        this.component = component;
        // The File list is built once here, so later changes to the given array are not reflected
        // in it.
        fileList = new ArrayList<File>();
        for( IFile file : files ) {
            if( file instanceof LocalFile ) {
                LocalFile localFile = (LocalFile)file;
                fileList.add( new File( localFile.getAbsolutePath() ) );
            }
        }
    }

    /**
     * @param folders the folders to transfer
     * @param component with possible focus owner
     */
    public FileTransferable( IFolder[] folders, Component component ) {
        this.folders = folders;
        this.component = component;
        fileList = new ArrayList<File>();
        for( IFolder folder : folders ) {
            if( folder instanceof LocalFolder ) {
                LocalFolder localFolder = (LocalFolder)folder;
                fileList.add( new File( localFolder.getAbsolutePath() ) );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException {
        // Unknown flavors are rejected before any branch runs.
        if( !isDataFlavorSupported( flavor ) ) {
            throw new UnsupportedFlavorException( flavor );
        }

        if( ComponentHashData.class == flavor.getRepresentationClass() ) {
            return new ComponentHashData( component );
        }

        if( List.class == flavor.getRepresentationClass() ) {
            // Only the javaFileListFlavor list yields File objects; the IFile flavor returns the
            // model array wrapped as a list instead.
            if( DataFlavor.javaFileListFlavor.equals( flavor ) || fileListFlavor.equals( flavor ) ) {
                return fileList;
            }
            return Arrays.asList( files == null ? folders : files );
        }

        if( InputStream.class == flavor.getRepresentationClass() ) {
            if( files != null ) {
                // The gnome flavor gets "copy" as its first line. Example: two local files /a/x
                // and /a/y give "copy\nfile:/a/x\nfile:/a/y".
                if( gnomeFilesFlavor.equals( flavor ) ) {
                    return filesAsStream( files, "copy" );
                } else {
                    return filesAsStream( files, null );
                }
            } else {
                if( gnomeFilesFlavor.equals( flavor ) ) {
                    return foldersAsStream( folders, "copy" );
                } else {
                    return foldersAsStream( folders, null );
                }
            }
        }
        if( String.class == flavor.getRepresentationClass() ) {
            if( files == null ) {
                return foldersAsString( folders, null );
            }
            return filesAsString( files, null );
        }

        throw new UnsupportedFlavorException( flavor );
    }

    private InputStream filesAsStream( IFile[] files2, String prefix ) {
        // The bytes use UTF-8.
        return new ByteArrayInputStream( filesAsString( files2, prefix ).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * A newline is added before an entry only when the builder already has content, so with no
     * prefix the first entry has no leading newline.
     */
    private String filesAsString( IFile[] files2, String prefix ) {
        StringBuilder builder = new StringBuilder();
        if( prefix != null ) {
            builder.append( prefix );
        }
        if( files2 != null ) {
            for( IFile file : files2 ) {
                if( builder.length() > 0 ) {
                    builder.append( "\n" );
                }
                // Local files are written as file URIs, which the uri-list form needs; other files
                // fall back to their absolute path.
                if( file instanceof LocalFile ) {
                    builder.append( new File( file.getAbsolutePath() ).toURI().toString() );
                } else {
                    builder.append( file.getAbsolutePath() );
                }
            }
        }
        return builder.toString();
    }

    private InputStream foldersAsStream( IFolder[] folders2, String prefix ) {
        return new ByteArrayInputStream( foldersAsString( folders2, prefix ).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Same text layout as filesAsString, applied to folders.
     */
    private String foldersAsString( IFolder[] folders2, String prefix ) {
        StringBuilder builder = new StringBuilder();
        if( prefix != null ) {
            builder.append( prefix );
        }
        if( folders2 != null ) {
            for( IFolder file : folders2 ) {
                if( builder.length() > 0 ) {
                    builder.append( "\n" );
                }
                if( file instanceof LocalFolder ) {
                    builder.append( new File( file.getAbsolutePath() ).toURI().toString() );
                } else {
                    builder.append( file.getAbsolutePath() );
                }
            }
        }
        return builder.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // Returns the shared static array itself, not a copy.
        return flavors;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDataFlavorSupported( DataFlavor flavor ) {
        // Matches through DataFlavor.equals, which compares the MIME type and the representation
        // class.
        for( DataFlavor dataFlavor : flavors ) {
            if( dataFlavor.equals( flavor ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return a list with supported DataFlavors
     */
    public static DataFlavor[] getSupportedFlavors() {
        // Lets FileDropHandler check the offered flavors without an instance.
        return flavors;
    }

}
