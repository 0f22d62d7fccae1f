/*
 * Writes a text report of a stored comparison into a temporary file and returns it as a named file
 * result. The report holds either the differences or all text, and the file extension is the
 * lower-cased format. It caches the first file or IOException the same way as the PDF export, so
 * repeated getFileResults calls do not export twice. release deletes the temp file.
 */
package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.presenter.ReportPresenter;
import com.inet.pdfc.taskplanner.job.AbstractComparisonJob;
import com.inet.pdfc.taskplanner.utils.ExportFileNames;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.annotation.SuppressFBWarnings;

/**
 * Export a report to a text file.
 * 
 */
public class ReportExportResult implements ExportResult.ExportTask
{
    /**
     * Only create a file result.
     */
    public static final List<ResultFlavor> FLAVORS = Arrays.asList( ResultFlavor.FILE );

    private GUID guid;

    private boolean showDifferences;

    private IOException exportException;

    private File exportFile;

    /**
     * Lower-cased for the presenter, the temp suffix and the download name, so "TXT" and "txt"
     * give the same output.
     */
    private String format;

    /**
     * Create a new export result.
     * 
     * @param guid the id of the comparison result
     * @param showDifferences create difference report if true else export all text
     * @param format the report format, also used as file extension
     */
    public ReportExportResult( GUID guid, boolean showDifferences, String format )
    {
        this.guid = guid;
        this.showDifferences = showDifferences;
        this.format = format;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return "Report Export of GUID " + guid;
    }

    private File createExportFile() throws IOException
    {
        if( exportFile != null )
            return exportFile;
        // A cached failure is rethrown without asking the persistence again.
        if( exportException != null )
            throw exportException;

        try
        {
            ComparePersistence comparePersistence = AbstractComparisonJob.getPersistenceFactory().getPersistence( guid );
            ReportPresenter reportPresenter = new ReportPresenter( showDifferences, true, format.toLowerCase(), null, true )
            {

                @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "A temporary file is being created using information that was previously checked.")
                @Override
                protected OutputStream getExportStream() throws IOException
                {
                    String exportName = getDefaultExportName( "report" );
                    // Storing the file in the field is the only way createExportFile gets the path
                    // the presenter wrote to.
                    exportFile = File.createTempFile( exportName, "." + format.toLowerCase() );
                    return new FileOutputStream( exportFile );
                }
            };
            // Unlike the PDF export, this uses the comparison's own stored settings instead of
            // building fresh ones.
            comparePersistence.executeImmediatelyPresenters( comparePersistence.getResult().getSettings(), reportPresenter );
        }
        catch( IOException e )
        {
            // Cached so later calls rethrow this exception instead of retrying.
            exportException = e;
            throw e;
        }
        return exportFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FileResult> getFileResults() throws Exception
    {
        // createExportFile runs lazily here, so the report is produced on the first request for
        // file results.
        return Arrays.asList( new PdfExportResult.NamedLocalFileResult( createExportFile(),
                                                                        ExportFileNames.getExportFilename( guid, "report", format.toLowerCase() ) ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release()
    {
        if( exportFile != null )
            exportFile.delete();
    }

}
