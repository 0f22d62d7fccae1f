/*
 * Writes a report export to disk, pulling byte chunks from a copy of the render data and counting
 * each chunk as one progress step. run picks a path from the export_fmt property: htm and svg
 * streams are unpacked into a main file plus a subdirectory of entries, jpg, gif, png and bmp go
 * to one file with zip detection, and any other format is copied chunk by chunk into the selected
 * file. extractFiles and ensureBuffered share chunkBuffer, bufferPos and bufferLimit as a sliding
 * window over the chunk stream. Each written path is collected in fileNames for getFileNames.
 */
package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Runnable which writes the export of a RenderData into file(s). The progress reports the chunks provided by the
 * RenderData.
 */
public class ExportProgress extends Progress {

    /**
     * Created on first use by getDataCopy; every chunk is read from this copy, and cancel stops it
     * rather than sourceData.
     */
    private RenderData dataCopy;
    private final RenderData sourceData;
    private Properties exportOptions;

    /**
     * Unread bytes lie from bufferPos up to, but not including, bufferLimit; ensureBuffered may
     * replace or compact the array.
     */
    private byte[] chunkBuffer;

    private int bufferPos;

    private int bufferLimit;

    /**
     * Recreated at the start of each run, so it is null before run and lists the paths written in
     * write order.
     */
    private ArrayList<String> fileNames;

    /**
     * Creates a new instance.
     *
     * @param reportView the parent view
     * @param renderData the data to export.
     * @param exportOptions The properties needed to export.
     */
    public ExportProgress( ReportView reportView, RenderData renderData, Properties exportOptions ) {
        super( reportView, 2 );
        setIndeterminate( true );
        setStatusMessage( null, false );
        sourceData = renderData;
        this.exportOptions = exportOptions;
    }

    // constructor without a ReportView.
    ExportProgress( Component controllingComponent, ViewerContext viewerContext, RenderData renderData,
            Properties exportOptions ) {
        super( controllingComponent, viewerContext, 2 );
        setStatusMessage( null, false );
        sourceData = renderData;
        this.exportOptions = exportOptions;
    }

    private void setStatusMessage( String statusMessage, boolean isError ) {
        ReportView reportView = getReportView();
        if( reportView != null ) {
            reportView.getReportViewer().getViewerContext().showStatusMessage( reportView, statusMessage, isError );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getName() {
        return "Export Progress";
    }

    @Override
    public void cancel() {
        // Status 3 is what run's catch block checks to log a cancel instead of showing an error
        // and setting status 4.
        getDataCopy().stop();
        setStatus( 3 );
    }

    public void run() {
        fileNames = new ArrayList<String>();
        File mainfile = null;
        try {
            RenderData dataCopy = getDataCopy();
            String fmt = exportOptions.getProperty( "export_fmt" );
            int totalChunks = dataCopy.getExportChunkCount( exportOptions );
            setIndeterminate( false );
            // With a count of zero the loops run until getNextExportChunk returns null rather than
            // not at all.
            if( totalChunks == 0 ) {
                totalChunks = Integer.MAX_VALUE;
            }
            setTotalProgress( totalChunks );
            String filename = exportOptions.getProperty( "file" );
            if( fmt.startsWith( "htm" ) ) {
                // the HTML from the server comes including images as non-embedded, a filename list and the files.
                mainfile = extractFiles( fmt, filename );
            } else if( fmt.startsWith( "svg" ) ) {
                // the SVG from the server comes including images as non-embedded, a filename list and the files.
                mainfile = extractFiles( fmt, filename );
            } else if( fmt.equals( "jpg" ) || fmt.equals( "gif" ) || fmt.equals( "png" ) || fmt.equals( "bmp" ) ) {
                mainfile = writeSingleFile( filename, totalChunks );
            } else { // any other format: one file
                mainfile = new File( filename );
                fileNames.add( mainfile.getPath() );
                FileOutputStream fos = new FileOutputStream( mainfile );
                for( int i = 1; i <= totalChunks; i++ ) {
                    byte[] chunk = dataCopy.getNextExportChunk();
                    if( chunk == null ) {
                        break;
                    }
                    fos.write( chunk );
                    setProgress( i );
                }
                fos.close();
            }

            setStatusMessage( MessageLookup.getMessage( "export.finished" ), false );
            setStatus( 2 );
            // Opening happens only after status 2 is set, and only when exportInApplication is
            // exactly "true".
            if( exportOptions.getProperty( "exportInApplication", "false" ).equals( "true" ) && mainfile != null ) {
                openFile( mainfile );
            }
        } catch( Throwable t ) {
            ViewerUtils.printStackTrace( t );
            if( getStatus() == 3 ) {
                ViewerUtils.log( "Export: Export canceled by user" );
                setStatusMessage( MessageLookup.getMessage( "export.canceled" ), false );
            } else {
                showError( t );
                setStatusMessage( MessageLookup.getMessage( "export.failed" ), true );
                setStatus( 4 );
            }
        } finally {
            // Runs after success, cancel and failure alike.
            removeAllListeners();
        }
    }

    /**
     * This method return a ArrayList with the names of the exported files in their entirety.
     * 
     * @return ArrayList of file pathes
     */
    public ArrayList<String> getFileNames() {
        return fileNames;
    }

    private final void openFile( File resultFile ) {
        try {
            // try the Desktop API first
            if( ViewerUtils.useDesktopMethod( "open", resultFile ) ) {
                return;
            }
            ViewerUtils.showDocumentOldMethod( resultFile );
        } catch( Throwable t ) {
            showError( new ViewerException( MessageLookup.getMessage( "export.inApplicationFailed" ), t ) );
        }
    }

    /**
     * Reads a little-endian 32-bit int: bytes 05 00 00 00 give 5. The top byte is not masked, so
     * FF FF FF FF sign-extends to -1, the value extractFiles treats as the end marker.
     */
    private int readInt( byte[] b, int offset ) {
        return (b[offset + 0] & 0xff) + ( ( b[offset + 1] & 0xff ) << 8 ) + ( ( b[offset + 2] & 0xff ) << 16 )
            + ( b[offset + 3] << 24 );
    }

    /**
     * When fewer than len bytes are unread, fetches exactly one more chunk, counts it as one
     * progress step and appends it. A null chunk throws when fetchNew is true and returns false
     * otherwise. The first chunk is used as the buffer array itself.
     */
    private boolean ensureBuffered( int len, boolean fetchNew ) throws ViewerException {
        int bufferedData = bufferLimit - bufferPos;
        if( bufferedData < len ) {
            byte[] chunk = getDataCopy().getNextExportChunk();
            setProgress( getProgress() + 1 );
            if( chunk == null ) {
                if( fetchNew ) {
                    throw new ViewerException( MessageLookup.getMessage( "error.export.unexpected_end" ) );
                } else {
                    return false;
                }
            }
            if( chunkBuffer == null ) {
                chunkBuffer = chunk;
                bufferPos = 0;
                bufferLimit = chunk.length;
            } else {
                // A new array of exactly bufferedData + chunk.length is made only when the chunk
                // does not fit after compacting. Example: length 100, 10 unread bytes at 90, chunk
                // of 50: 90 free ≥ 50, so the 10 bytes move to index 0 and data ends at 60.
                if( ( chunkBuffer.length - bufferedData ) < chunk.length ) {
                    byte[] newBuffer = new byte[bufferedData + chunk.length];
                    System.arraycopy( chunkBuffer, bufferPos, newBuffer, 0, bufferedData );
                    chunkBuffer = newBuffer;
                } else {
                    System.arraycopy( chunkBuffer, bufferPos, chunkBuffer, 0, bufferedData );
                }
                bufferPos = 0;
                bufferLimit = bufferedData;
                // append the new chunk after the remaining data:
                System.arraycopy( chunk, 0, chunkBuffer, bufferLimit, chunk.length );
                bufferLimit += chunk.length;
            }
        }
        return true;
    }

    private File extractFiles( String fmt, String filename ) throws IOException {
        File mainfile = null;
        bufferPos = 0;
        boolean subdirCreated = false;
        String subdir = "";
        // Each entry is a 4-byte name length, the UTF-8 name, a 4-byte content length and the
        // content. The loop goes on while bytes are unread or progress is below the chunk total.
        for( boolean isMainFile = true; ( bufferLimit > bufferPos || getTotalProgress() > getProgress() ); ) {
            ensureBuffered( 4, true );
            int length = readInt( chunkBuffer, bufferPos );
            if( length == -1 ) {
                break;
            }
            // Name lengths above 512 are taken as a stream that is not entry data, so everything
            // buffered is attached as the error detail.
            if( length > 512 ) {
                // pass all data read so far as detail, it may contain an error message
                throw new ViewerException( 0, MessageLookup.getMessage( "error.export.data_wrong" ), fmt, null, null,
                    null, 0, new String( chunkBuffer, 0, bufferLimit ) );
            }
            bufferPos += 4;
            ensureBuffered( length, true );
            String entryFileName = new String( chunkBuffer, bufferPos, length, "UTF8" );
            FileOutputStream fos;
            // The first entry becomes the main file; its name without suffix names the
            // subdirectory for all later entries.
            if( isMainFile ) {
                if( exportOptions.getProperty( "layout" ) == null ) {
                    // the selected file may have another suffix than the first entry: keep the selected suffix
                    String enteredFileSuffix = filename.substring( filename.lastIndexOf( '.' ) );
                    String fileNameSuffix = entryFileName.substring( entryFileName.lastIndexOf( '.' ) );

                    if(!enteredFileSuffix.equals( fileNameSuffix )){
                        entryFileName = entryFileName.substring( 0,entryFileName.lastIndexOf( '.' )) + filename.substring(filename.lastIndexOf( '.' ));
                    }
                    
                    // use the name of the first entry in the directory of the selected file
                    String targetDir = filename.substring( 0, filename.lastIndexOf( '/' ) + 1 );
                    filename = targetDir + entryFileName;
                    checkInsideDirectory( targetDir, filename );
                }
                mainfile = new File( filename );
                // The parent directories of the main file are created before it is opened.
                mainfile.getParentFile().mkdirs();
                fileNames.add( mainfile.getPath() );
                fos = new FileOutputStream( mainfile );

                subdir = entryFileName.substring( 0, entryFileName.lastIndexOf( '.' ) );
                isMainFile = false;
            } else {
                // Later entries go to targetDir + subdir + "/" + name, such as
                // "/out/index/img1.png"; the subdirectory is prepared only for the first of them.
                String targetDir = filename.substring( 0, filename.lastIndexOf( '/' ) + 1 );
                StringBuffer subdirBuffer = new StringBuffer( targetDir );
                subdirBuffer.append( subdir );
                String subdirName = subdirBuffer.toString();
                checkInsideDirectory( targetDir, subdirName );
                if( !subdirCreated ) {
                    prepareDirectory( subdirBuffer.toString() );
                    subdirCreated = true;
                }
                subdirBuffer.append( '/' );
                subdirBuffer.append( entryFileName );
                entryFileName = subdirBuffer.toString();
                checkInsideDirectory( subdirName, entryFileName );
                fileNames.add( entryFileName );
                fos = new FileOutputStream( entryFileName );
            }
            bufferPos += length;

            ensureBuffered( 4, true );
            length = readInt( chunkBuffer, bufferPos );
            bufferPos += 4;
            int remaining = length;
            // Each pass writes whatever is buffered, up to the remaining length, so a content
            // length of 0 writes an empty file.
            while( remaining > 0 ) {
                ensureBuffered( 1, true );
                int cnt = Math.min( bufferLimit - bufferPos, remaining );
                fos.write( chunkBuffer, bufferPos, cnt );
                bufferPos += cnt;
                remaining -= cnt;
            }
            fos.close();
        }
        return mainfile;
    }

    private File writeSingleFile( String filename, int totalChunks ) throws IOException {
        RenderData dataCopy = getDataCopy();
        byte[] chunk = dataCopy.getNextExportChunk();
        // First chunk starts with 'P','K' and the name lacks .zip: "a.png" becomes "a.png.zip", or
        // "a.png(1).zip", "a.png(2).zip" and so on if those exist.
        if( chunk.length > 2 && chunk[0] == 'P' && chunk[1] == 'K' && !filename.endsWith( ".zip" ) ) {
            // zip data: save under .zip extension, numbered if such a file already exists
            String filename2 = filename + ".zip";
            if( new File( filename2 ).exists() ) {
                int x = 1;
                do {
                    filename2 = filename + "(" + x + ").zip";
                    x++;
                } while( new File( filename2 ).exists() );
            }
            filename = filename2;
        }
        File mainfile = new File( filename );
        fileNames.add( mainfile.getPath() );
        OutputStream os = new FileOutputStream( mainfile );
        int i = 1;
        // Stops after chunk number totalChunks without requesting another chunk, or earlier on a
        // null chunk.
        while( chunk != null && i <= totalChunks ) {
            os.write( chunk );
            setProgress( i );
            if( i >= totalChunks ) {
                break;
            }
            chunk = dataCopy.getNextExportChunk();
            i++;
        }
        os.close();
        return mainfile;
    }

    /**
     * Accepts path only if its canonical form equals the base or lies under it; the separator on
     * the prefix keeps "/out2" from matching base "/out". An empty base means the current
     * directory.
     */
    private static void checkInsideDirectory( String baseDir, String path ) throws IOException {
        String basePath = new File( baseDir.length() == 0 ? "." : baseDir ).getCanonicalPath();
        String targetPath = new File( path ).getCanonicalPath();
        String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
        if( !targetPath.equals( basePath ) && !targetPath.startsWith( prefix ) ) {
            throw new IOException( MessageLookup.getMessage( "error.export.data_wrong" ) + " " + path );
        }
    }

    /**
     * A non-directory file with this name is deleted first; if deletion fails a RuntimeException
     * ends the export.
     */
    private void prepareDirectory( String dirname ) {
        File subdir = new File( dirname );
        if( !subdir.exists() ) {
            subdir.mkdirs();
        } else if( !subdir.isDirectory() ) {
            if( !subdir.delete() ) {
                throw new RuntimeException( "\n" + MessageLookup.getMessage( "error.export.cannot_delete" ) + " "
                    + dirname );
            }
            subdir.mkdirs();
        }
    }

    /**
     * Synchronized so run and cancel, called from another thread, obtain the same single copy.
     */
    private synchronized RenderData getDataCopy() {
        if( dataCopy == null ) {
            dataCopy = sourceData.getCopy();
        }
        return dataCopy;
    }

}
