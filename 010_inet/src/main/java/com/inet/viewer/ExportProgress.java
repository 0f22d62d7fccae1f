package com.inet.viewer;

import com.inet.annotations.PublicApi;
import com.inet.viewer.i18n.Messages;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Holds information about the progress of an export.
 */
@PublicApi
public class ExportProgress extends Progress {
    
    /**
     * Created on first use from reportData by getExportData() and shared by run() and cancel().
     */
    private RenderData exportData;
    private final RenderData reportData;
    private Properties exportOptions;
    
    //fields which are used to read the export data and write to file.
    private byte[] chunkBuffer;
    /**
     * Unread bytes of chunkBuffer lie in [bufferPos, bufferEnd).
     */
    private int bufferPos;
    private int bufferEnd;

    /** Names of all files written by the export. */
    private ArrayList<String> fileNames;

    /** @see com.inet.viewer.Progress#Progress(ReportView, int) */
    public ExportProgress( ReportView reportView, RenderData reportData, Properties exportOptions ) {
        super( reportView, 2 );
        // Stays indeterminate until run() knows the chunk count.
        setIndeterminate( true );
        setStatusMessage( null, false );
        this.reportData = reportData;
        this.exportOptions = exportOptions;
    }

    /** @see com.inet.viewer.Progress#Progress(Component, ViewerContext, int) */
    ExportProgress( Component frame, ViewerContext viewerContext, RenderData reportData, Properties exportOptions ) {
        super( frame, viewerContext, 2 );
        setStatusMessage( null, false );
        this.reportData = reportData;
        this.exportOptions = exportOptions;
    }

    /**
     * Set the message to be shown to the user and update the UI.
     * 
     * @param message The message in html-format.
     * @param error if set, the message will be displayed as an error
     */
    private void setStatusMessage( String message, boolean error ) {
        // Without a ReportView no message is shown.
        ReportView reportView = getReportView();
        if( reportView != null ) {
            reportView.getReportViewer().getViewerContext().showStatusMessage(reportView, message, error);
        }
    }


    /** @see com.inet.viewer.Progress#getName() */
    @Override
    public final String getName() {
        return "Export Progress";
    }

    /** @see com.inet.viewer.Progress#cancel() */
    @Override
    public void cancel() {
        // Uses the same copy as run(), creating it if run() has not yet done so.
        getExportData().stop();
        // status 3: canceled
        setStatus( 3 );
    }

    /** @see java.lang.Runnable#run() */
    @Override
    public void run() {
        // A new list per run; getFileNames() returns null until run() has started.
        fileNames = new ArrayList<String>();
        try {
            RenderData data = getExportData();
            // A missing export_fmt makes startsWith throw, which the catch below reports as a
            // failed export.
            String type = exportOptions.getProperty("export_fmt");
            int chunks = data.getExportChunkCount(exportOptions);
            setIndeterminate(false);
            // A count of 0 is taken as unknown, and the copy loops then run until
            // getNextExportChunk returns null.
            if (chunks == 0) {
                chunks = Integer.MAX_VALUE;
            }
            setTotalProgress(chunks);
            
            String fileName = exportOptions.getProperty("file");
            File outFile = null;
            // HTML and SVG exports arrive as several framed files, and image formats as plain
            // chunks that may form a ZIP. Anything else is copied to fileName as it is.
            if (type.startsWith("htm")) {
                outFile = extractFiles(type, fileName);
            } else if (type.startsWith("svg")) {
                outFile = extractFiles(type, fileName);
            } else if (type.equals("jpg") || type.equals("gif") || type.equals("png") || type.equals("bmp")) {
                outFile = writeChunks(fileName, chunks);
            } else {
                //   1. read file chunk from input stream
                //   2. write file chunk to output stream
                outFile = new File(fileName);
                fileNames.add( outFile.getPath() );
                FileOutputStream out = new FileOutputStream(outFile);
                for (int c = 1; c <= chunks; c++) {
                    byte[] bytes = data.getNextExportChunk();
                    if (bytes == null) {
                        break;
                    }
                    out.write(bytes);
                    setProgress(c);
                }
                out.close();
            }
            setStatusMessage( Messages.getMsg( "export.finished" ), false );
            // status 2: finished
            setStatus( 2 );
            // Opened only when the option is exactly "true" and a file was written.
            if (exportOptions.getProperty("exportInApplication", "false").equals("true") && outFile != null) {
                openFile(outFile);
            }
        } catch (Throwable th) {
            ViewerUtils.printStackTrace(th);
            // cancel() sets status 3, so an exception after a cancel is reported as a cancel and
            // shows no error dialog.
            if (getStatus() == 3) {
                ViewerUtils.log("Export: Export canceled by user");
                setStatusMessage( Messages.getMsg( "export.canceled" ), false );
            } else {
                showError(th);
                setStatusMessage( Messages.getMsg( "export.failed" ), true );
                // status 4: failed
                setStatus( 4 );
            }
        } finally {
            // Runs on success, cancel and failure alike.
            cleanUp();
        }
    }

    /**
     * Returns the names of the created files.
     * 
     * @return A list of the file names written by the export.
     */
    public ArrayList<String> getFileNames() {
        return fileNames;
    }
    
    /**
     * Tries to open the file using {@link ViewerUtils#useDesktopMethod(String, File)} and 
     * {@link ViewerUtils#showDocumentOldMethod(File)}.
     * @param file
     */
    private final void openFile(File file) {
        try {
            // When useDesktopMethod reports success the older method is skipped. Failures of
            // either are shown to the user, not thrown.
            if(ViewerUtils.useDesktopMethod("open", file)) {
                return;
            }
            ViewerUtils.showDocumentOldMethod(file);
        } catch (Throwable th) {
            showError(new ViewerException(Messages.getMsg("export.inApplicationFailed"), th));
        }
    }
    
    /**
     * Reads an int value from an array of bytes starting at index.
     * @param bytes
     * @param index
     * @return the int value at index.
     */
    private int readInt(byte[] bytes, int index) {
        // Little-endian: bytes 10 00 00 00 give 16. The top byte is not masked, so its sign
        // carries over and FF FF FF FF gives -1, the end marker in extractFiles. Needs four bytes
        // from index on.
        return ((bytes[index + 0] & 0xFF) +
                     ((bytes[index + 1] & 0xFF) << 8) +
                     ((bytes[index + 2] & 0xFF) << 16) +
                     (bytes[index + 3]<< 24));
    }

    /**
     * ensures that the buffer has at least some more bytes available.
     * 
     * @param iBufferNeeds: the amount of bytes which should be available
     * @param bThrow: whether to throw an exception when request cannot be fulfilled. If not set requests will simply be ignored.
     * @return true if there is enough buffer, false otherwise.
     * @throws ViewerException
     */
    private boolean ensureAvailable(int iBufferNeeds, boolean bThrow) throws ViewerException {
        // Fetches at most one chunk per call and counts it as one progress step, even when that
        // chunk is null. Unread bytes always lie between bufferPos and bufferEnd.
        int available = bufferEnd - bufferPos;
        if (available < iBufferNeeds) {
            byte[] content = getExportData().getNextExportChunk();
            setProgress(getProgress() + 1);
            if (content == null) {
                if (bThrow) {
                    throw new ViewerException(Messages.getMsg("error.export.unexpected_end"));
                }
                return false;
            }
            // The first chunk becomes the buffer as it is, without a copy.
            if (chunkBuffer == null) {
                chunkBuffer = content;
                bufferPos = 0;
                bufferEnd = content.length;
            } else {
                // Unread bytes move to the front, and a larger array is made only when they and
                // the new chunk don't fit. Example: with length 100 and 10 unread, a chunk of 95
                // gives a new 105-byte array, while a chunk of 80 is appended in place and leaves
                // bufferEnd at 90.
                if (chunkBuffer.length - available < content.length) {
                    byte[] buffer = new byte[available + content.length];
                    System.arraycopy(chunkBuffer, bufferPos, buffer, 0, available);
                    chunkBuffer = buffer;
                } else {
                    // System.arraycopy handles a source and target that overlap within one array.
                    System.arraycopy(chunkBuffer, bufferPos, chunkBuffer, 0, available);
                }
                bufferPos = 0;
                bufferEnd = available;
                System.arraycopy(content, 0, chunkBuffer, bufferEnd, content.length);
                bufferEnd += content.length;
            }
        }
        return true;
    }
    
    
    /**
     * Extracts html files and resources from export-data, which now consists of several serialized files.
     * The first file is the base file, the other files are resources like images.
     * 
     * @param type: the type of export.
     * @param fileName, where the resulting first file will be written to.
     * @return the first file.
     * @throws IOException
     */
    private File extractFiles(String type, String fileName) throws IOException {
        File outFile = null;
        bufferPos = 0;
        String dirName = "";
        boolean createDir = true;
        int curFile = 0;
        int length;
        // The data is a run of items, each a 4-byte name length, the UTF-8 name, a 4-byte content
        // length and the content. The loop ends at a name length of -1, or once every chunk is
        // read and the buffer is empty. With an unknown chunk count only the -1 marker ends it,
        // since a missing chunk throws.
        out: while (bufferEnd > bufferPos || getTotalProgress() > getProgress()) {
            //Get item length
            ensureAvailable(4, true);
            length = readInt(chunkBuffer, bufferPos);

            if(length==-1) {
                break out;
            }
            
            // A name length above 512 is taken as corrupt data, and the buffered bytes go into the
            // exception as text.
            if( length > 512 ) {
                throw new ViewerException( 0, Messages.getMsg( "error.export.data_wrong" ), type, null, null, null, 0, new String(chunkBuffer, 0, bufferEnd) );
            }

            bufferPos += 4;
            ensureAvailable(length, true);
            String outString = new String(chunkBuffer, bufferPos, length, "UTF8");

            FileOutputStream out = null;

            //First item is the base file
            if (curFile == 0) {
                // Without a layout option the server's name for the base file goes into the
                // directory of the chosen file, keeping the user's extension when it differs.
                // Example: chosen "/tmp/out.html" and server name "report.htm" give
                // "/tmp/report.html". Both names need a dot. Only '/' counts as a separator, and
                // with none baseDir is empty.
                if (exportOptions.getProperty("layout") == null) {
                    //Check if user changed file format. If so, do not take the server extension.
                    if (fileName.substring(fileName.lastIndexOf('.')).equals(outString.substring(outString.lastIndexOf('.')))) {
                        //take file format from server, append it in Export-Window
                    } else {
                        //take file format from user, overwrite the one from the server
                        outString = outString.substring(0, outString.lastIndexOf('.')) + fileName.substring(fileName.lastIndexOf('.'));
                    }
                    //set file name for new File
                    String baseDir = fileName.substring(0, fileName.lastIndexOf('/') + 1);
                    // Rejects a name from the export data that resolves outside baseDir, such as
                    // one using "..".
                    checkInside(baseDir, outString);
                    fileName = baseDir + outString; 
                }
                outFile = new File(fileName);
                // fileName needs a parent component here, since getParentFile() is null otherwise.
                outFile.getParentFile().mkdirs();
                fileNames.add( outFile.getPath() );
                out = new FileOutputStream(outFile);
                //set folder name to the out string, take the part before the last "." (e.g.: "export.svg") 
                dirName = outString.substring(0, outString.lastIndexOf('.'));
            } else {
                String baseDir = fileName.substring(0, fileName.lastIndexOf('/') + 1);
                // Both the folder and the resource name are checked, as either may come from the
                // export data.
                checkInside(baseDir, dirName);
                checkInside(baseDir + dirName, outString);
                StringBuffer fileNameBuffer  = new StringBuffer(baseDir);
                fileNameBuffer.append(dirName);

                // The folder is made once, at the first resource, so an export with no resources
                // creates none.
                if (createDir) {
                    createDir = false;
                    ensureDirectory(fileNameBuffer.toString());
                }
                
                fileNameBuffer.append('/');
                fileNameBuffer.append(outString);
                // Example: "/tmp/report/img1.png".
                outString = fileNameBuffer.toString();
                fileNames.add( outString );  // files in a directory
                out  = new FileOutputStream( outString );
            }
            //Get file contents
            bufferPos += length;
            ensureAvailable(4, true);
            length = readInt(chunkBuffer, bufferPos);
            bufferPos += 4;
            int m;
            // Content is written as it arrives, pulling a chunk whenever the buffer runs dry, so
            // one item may span many chunks. A length of 0 leaves an empty file.
            while (length > 0) {
                ensureAvailable(1, true);
                m = Math.min(bufferEnd - bufferPos, length);
                out.write(chunkBuffer, bufferPos, m);
                bufferPos += m;
                length -= m;
            }
            out.close();
            curFile++;
        }
        return outFile;
    }
    
    /**
     * Writes file chunks received from server to specified file(s).
     * 
     * @param fileName
     * @param chunks
     * @return The file name of the report file with chunks.
     * @throws IOException 
     */
    private File writeChunks(String fileName, int chunks) throws IOException {
        RenderData data = getExportData();
        // Read ahead to check for the "PK" signature that starts a ZIP archive; at least one chunk
        // must exist here.
        byte[] bytes = data.getNextExportChunk();
        // a ZIP archive gets the .zip extension and a number if the file already exists
        if (bytes.length > 2 && bytes[0] == (byte)'P' && bytes[1] == (byte)'K' && !fileName.endsWith(".zip")) {
            // Example: "chart.png" becomes "chart.png.zip", or "chart.png(1).zip",
            // "chart.png(2).zip" and so on while that name exists.
            String zipName = fileName + ".zip";
            if (new File(zipName).exists()) {
                int i = 1;
                do {
                    zipName = fileName + "(" + (i++) + ").zip";
                } while (new File(zipName).exists());
            }
            fileName = zipName;
        }
        File outFile = new File(fileName);
        fileNames.add( outFile.getPath() );
        OutputStream out = new FileOutputStream (outFile);
        int chunkNo = 1;
        while ( chunkNo <= chunks && bytes != null ) {
            out.write(bytes);
            setProgress(1);
            // Stops before fetching, so no chunk beyond the count is requested.
            if( chunkNo >= chunks ) {
                break;
            }
            bytes = data.getNextExportChunk();
            chunkNo++;
        }
        out.close();
        return outFile;
    }
    
    /**
     * Verifies that the given name resolves to a location within the given directory.
     * 
     * @param baseDir the directory, may be empty for the current directory
     * @param name the relative name of the file
     * @throws IOException if the name resolves to a location outside of the directory
     */
    private static void checkInside(String baseDir, String name) throws IOException {
        // An empty baseDir means the working directory. Canonical paths resolve "." and "..", and
        // Path.startsWith compares whole name elements, so "/tmp/ab" is not inside "/tmp/a".
        File base = new File(baseDir.length() == 0 ? "." : baseDir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid file name: " + name);
        }
    }

    /**
     * Creates a folder in the file system for storing imagefiles etc.
     * 
     * @param dirName
     */
    private void ensureDirectory(String dirName) {
        File dirFile = new File(dirName);
        // An ordinary file at that path is deleted and replaced by the folder. If it cannot be
        // deleted, the export fails.
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        } else if (!dirFile.isDirectory()) {
            boolean deleteFile = dirFile.delete();
            if (deleteFile) {
                dirFile.mkdirs();
            } else {
                throw new RuntimeException("\n" + Messages.getMsg("error.export.cannot_delete") + " " + dirName);
            }
        }
    }
    
    /**
     * @return a copy of reportdata for exporting. Reuse exportdata if already created.
     */
    private synchronized RenderData getExportData() {
        // Synchronized because cancel() may run on another thread than run(), and both must get
        // the same copy.
        if( exportData == null ) {
            exportData = reportData.getCopy();
        }
        return exportData;
    }
}
