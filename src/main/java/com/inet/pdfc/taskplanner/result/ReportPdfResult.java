/*
 * Export task that generates one report file covering one or more stored comparisons. generatePdf
 * registers a data provider for each GUID with the current session, then runs
 * ReportPDFPresenterImpl. The presenter writes to a temporary file created in the stream provider
 * callback. That file is reused on later calls and deleted by release. Any exception during
 * generation is wrapped in an IOException, remembered and rethrown on every later call. The format
 * string sets both the report format and the file extension.
 */
package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.presenter.OutputStreamProvider;
import com.inet.pdfc.presenter.impl.ReportPDFPresenterImpl;
import com.inet.pdfc.presenter.impl.datasource.ReportDataProvider;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.SuppressFBWarnings;

/**
 * Export a pdf report file
 */
public class ReportPdfResult implements ExportResultContainer.ExportTask {


    public final static List<ResultFlavor> FLAVORS = Arrays.asList( ResultFlavor.FILE );

    /**
     * Set by the stream provider callback when the presenter opens its output.
     */
    private File pdfFile;
    private IOException error;
    private String format;
    private List<GUID> guids;
    private String title;
    private String leftLabel;
    private String rightLabel;
    private IProfile p;
    private boolean includeSummary;
    private boolean includeText;
    private boolean includeImages;

    public ReportPdfResult( List<GUID> guids, boolean includeText, boolean includeImages, boolean includeSummary, String format, String title, String leftLabel, String rightLabel, IProfile p ) {
        this.guids = guids;
        this.includeText = includeText;
        this.includeImages = includeImages;
        this.includeSummary = includeSummary;
        this.format = format;
        this.title = title;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.p = p;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return "Report Export of  " + title;
    }

    private File generatePdf() throws IOException {
        if( pdfFile != null && error == null ) {
            return pdfFile;
        }
        if( error != null ) {
            throw error;
        }

        LinkedHashMap dataMap = new LinkedHashMap<>();
        // Entries are keyed by the GUID's string and kept in list order by the LinkedHashMap; a
        // GUID listed twice ends up as a single entry.
        guids.forEach( g -> dataMap.put( g.toString(), new ReportDataProvider.ComparePersistenceDataProvider( g ) ) );

        try {
            ReportDataProvider.setResultProviderForSession( dataMap );

            final OutputStreamProvider streamProvider = new OutputStreamProvider() {
                @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "A temporary file is being created using information that was previously checked.")
                @Override
                public OutputStream getExportStream() throws IOException {
                    String prefix = "PDFC_" + title;
                    // For example, title "Q1" with format "PDF" gives a temporary file whose name
                    // starts with "PDFC_Q1" and ends with ".pdf".
                    pdfFile = File.createTempFile( prefix, "." + format.toLowerCase() );
                    return new FileOutputStream( pdfFile );
                }
            };

            String reportFormat = format.toLowerCase();

            ReportPDFPresenterImpl reportPresenter = new ReportPDFPresenterImpl( includeText, includeImages, includeSummary, true, streamProvider, reportFormat, null, leftLabel, rightLabel, p );
            // pdfFile holds whatever the callback assigned; if the presenter never asks for the
            // stream, it stays null and null is returned.
            reportPresenter.onComparisonDone();
        } catch (Exception ex) {
            error = new IOException(ex);
            throw error;
        }
        return pdfFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FileResult> getFileResults() throws Exception {
        // The download name differs from the temporary file name; for example, title "Q1" with
        // format "PDF" gives "Report_Q1.pdf".
        return Arrays.asList( new PdfExportResult.NamedLocalFileResult( generatePdf(), "Report_" + title + "." + format.toLowerCase() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        // Only a file that was actually created is deleted.
        if( pdfFile != null ) {
            pdfFile.delete();
        }
    }


}
