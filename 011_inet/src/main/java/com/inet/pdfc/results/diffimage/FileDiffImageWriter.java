package com.inet.pdfc.results.diffimage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import com.inet.pdfc.i18n.Messages;

/**
 * Exports the generated page difference images to the file system.<br>
 * The target for the differences files is defined as follows:
 * <ul>
 * <li>when the constructor parameter targetFolder is <b>null</b> (not specified), the directory "differences" inside the source directory of the original pdf file is used.
 * <li>when the constructor parameter targetFolder is specified, that directory is used.
 * </ul>
 * Inside the target directory a sub directory named after the document is created. All differences will be created there.
 *
 * It uses {@link java.io.File} as targets.
 *
 * If the output folder does not exist at the time the first image should be exported, it is created.
 */
@Deprecated
public class FileDiffImageWriter implements IDiffImageWriter {
    private static final Logger logger      = Logger.getLogger( "FileWriter" );

    private File            targetDir       = null;

    private File            documentDir     = null;

    private File            outputDir       = null;

    /**
     * The base name of the written files, without extension.
     */
    private String          fileName        = null;

    private boolean         summaryLogged   = false;

    /**
     * Set the target to the directory "differences" in the original file's base directory
     */
    public FileDiffImageWriter() {
        outputDir = null;
    }

    /**
     * Set the target to the given target folder<br>
     * You can specify a null folder to use the default target as described for the class.
     * @param targetFolder the folder or null as described above. If given, all exported file will be inside this folder.
     */
    public FileDiffImageWriter( File targetFolder ) {
        outputDir = targetFolder;
    }

    /* (non-Javadoc)
     * @see com.inet.pdfc.results.diffimage.IDiffImageWriter#notifyDocumentSwitch(java.io.File, java.lang.String)
     */
    @Override
    public boolean notifyDocumentSwitch( File referenceFile, String newDocumentName ) {
        // Without a reference file or a name, no target directory can be derived, so the writer
        // reports that it cannot write.
        if( referenceFile == null && newDocumentName == null ) {
            logger.fatal( Messages.getMsg( "diffimage.error.createtargetdir" ) );
            return false;
        }
        // name
        String name = referenceFile != null ? referenceFile.getName() : newDocumentName;
        // parent
        File parent = referenceFile != null ? referenceFile.getParentFile() : new File( newDocumentName );
        // target directory
        File target = outputDir != null ? outputDir : new File( parent, "differences" );
        // Both the page images and the report go into a sub directory named after the document.
        // Without a reference file, the parent is a path named after the document, so the default
        // becomes "<name>/differences/<name>".
        documentDir = new File( target, name );
        targetDir = documentDir;
        if( referenceFile != null ) {
            fileName = newDocumentName != null ? newDocumentName : referenceFile.getName();
            // filename without extension
            int i = fileName.lastIndexOf( '.' );
            // The extension is stripped only when the dot is not the first character, so a name
            // like ".pdf" stays whole. For example, "report.v2.pdf" becomes "report.v2".
            if( i > 0 ) {
                fileName = fileName.substring( 0, i );
            }
        } else {
            fileName = newDocumentName;
        }
        return true;
    }

    /**
     * This depends on notifyDocumentSwitch having set targetDir first. The directory is created
     * lazily, so nothing is made on disk until the first stream or report file is requested.
     */
    private void createTargetDir() throws IOException {
        if( !targetDir.exists() ) {
            if( !targetDir.mkdirs() ) {
                throw new IOException( Messages.getMsg( "diffimage.error.createtargetdir", targetDir.getAbsolutePath() ) );
            }
        }
        // log the output folder only once
        if( !summaryLogged ) {
            // The parent is logged so that the common output folder appears, not the directory of
            // each document.
            logger.info( Messages.getMsg( "Console.SummaryOutputFolder", targetDir.getParentFile().getAbsolutePath() ) );
            summaryLogged = true;
        }
    }

    /* (non-Javadoc)
     * @see com.inet.pdfc.results.diffimage.IDiffImageWriter#getStreamForDifferencesPage(int)
     */
    @Override
    public OutputStream getStreamForDifferencesPage( int pageNumber ) throws IOException {
        createTargetDir();
        // The page index is zero-based, but file names are one-based. For example, index 0 gives
        // "<name>_page1.png".
        return new FileOutputStream( new File( targetDir, fileName + "_page" + ( pageNumber + 1 ) + ".png" ) );

    }

    /* (non-Javadoc)
     * @see com.inet.pdfc.results.diffimage.IDiffImageWriter#getStreamForOriginalPage(int, boolean)
     */
    @Override
    public OutputStream getStreamForOriginalPage( int pageNumber, boolean isOriginal ) throws IOException {
        createTargetDir();
        // Original-page images use fixed names inside the document directory, so the names from
        // different pages do not collide, but repeated runs overwrite them.
        return new FileOutputStream( new File( documentDir, ( isOriginal ? "orig_" : "new_" ) + "page" + ( pageNumber + 1 ) + ".png" ) );

    }

    /* (non-Javadoc)
     * @see com.inet.pdfc.results.diffimage.IDiffImageWriter#getStreamForComparisonReport()
     */
    @Override
    public File getStreamForComparisonReport() throws IOException {
        createTargetDir();
        // The file is only referenced here and not created; the caller writes it.
        return new File( targetDir, "PDFC_Result_" + fileName + ".pdf" );
    }

}
