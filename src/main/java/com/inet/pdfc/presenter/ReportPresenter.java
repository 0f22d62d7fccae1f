package com.inet.pdfc.presenter;

import com.inet.annotations.PublicApi;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.results.ResultModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.SuppressFBWarnings;

/**
 * Implementation of a Presenter that generates nice reports and displays the differences between two files in
 * a PDF or RTF or ODF.
 *
 */
@PublicApi
@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No files are being read")
public class ReportPresenter extends BasePresenter {
    /**
     * Definition for supported formats. Might not in fact be supported in the given runtime JVM!
     */
    public static final String FORMAT_PDF = "pdf";

    /**
     * Definition for supported formats. Might not in fact be supported in the given runtime JVM!
     */
    public static final String FORMAT_RTF = "rtf";

    /**
     * Definition for supported formats. Might not in fact be supported in the given runtime JVM!
     */
    public static final String FORMAT_ODS = "ods";

    /**
     * Definition for supported formats. Might not in fact be supported in the given runtime JVM!
     */
    public static final String FORMAT_XLS = "xls";

    /**
     * Definition for supported formats. Might not in fact be supported in the given runtime JVM!
     */
    public static final String FORMAT_XLSX = "xlsx";

    /**
     * Created lazily by getDelegate and created again when the format or password changes; all
     * lifecycle calls are forwarded to it.
     */
    private BasePresenter delegate;

    private boolean showDiagrams;

    private boolean showDifferences;

    private boolean appendSettings;

    /**
     * The outputFolder where this instance should write it's report file if there's no outputFile
     */
    private File outputFolder;

    /**
     * The outputFile this instance should write the report to or null if auto naming should be used
     */
    private File outputFile;

    /**
     * The target stream for the generated report, or null if not set
     */
    private OutputStream targetStream = null;

    /**
     * The "target format" to export to, passed to the reporting plugin.
     */
    private String exportFormat;

    /**
     * The password for PDF files, in case one is needed.
     */
    private String password = null;

    /**
     * Flag indicating whether the export format or password have changed, which means that the target
     * plugin has to be selected again.
     */
    private boolean delegateStale = false;

    /**
     * Provider of the target stream, either the given stream or a file in the target folder.
     */
    private OutputStreamProvider streamProvider;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName() {
        return "Presenter_Report";
    }

    /**
     * Implementation of the export provider supplier. Checks first if the user provided a stream and uses this first.
     * If not, a new file is created in the target folder.
     */
    private final class ExportStreamProvider implements OutputStreamProvider {

        @Override
        public OutputStream getExportStream() throws IOException {
            // was a static stream given?
            OutputStream result = ReportPresenter.this.getExportStream();
            if (result != null) {
                return result;
            }

            // create the output folder if it doesn't exist
            if (!outputFolder.exists() && !outputFolder.mkdirs() && !outputFolder.isDirectory()) {
                throw new IOException("Could not create output folder '" + outputFolder.getAbsolutePath() + "'");
            }

            // create a default file, if no filename was set
            if (outputFile == null) {
                // The name is chosen once and stored, so later calls on this presenter reuse the
                // same file and onComparisonDone can log it.
                outputFile = new File(outputFolder,
                                      getDefaultExportName(showDifferences ? "Detailed_Report" : "Report")
                                          + '.' + exportFormat);
            }

            // Each call opens a new FileOutputStream on outputFile, which the caller must close.
            return new FastBufferedOutputStream(new FileOutputStream(outputFile), 32768);
        }

    }

    /**
     * New presenter creating a fixed report in the given format whenever possible (if the plugin is available),
     * storing the result either in a file in the target directory or by using the given file name.
     * 
     * @param detailed True, if the differences should be added to the report
     * @param appendSettings true, if a page should be added with a table of all settings
     * @param exportFormat the format to export
     * @param target a folder or file: the output folder or output file for the report
     * @param isFolder defines whether the target should be treated as folder or file
     */
    public ReportPresenter(boolean detailed, boolean appendSettings, String exportFormat, File target,
                           boolean isFolder) {
        this(true, detailed, appendSettings, exportFormat, target, isFolder);
    }

    /**
     * New presenter creating a fixed report in the given format whenever possible (if the plugin is available),
     * storing the result either in a file in the target directory or by using the given file name.
     * 
     * @param showDiagrams True, if diagrams should be added
     * @param showDifferences True, if differences should be added to the report
     * @param appendSettings true, if a page should be added with a table of all settings
     * @param exportFormat the format to export
     * @param target a folder or file: the output folder or output file for the report
     * @param isFolder defines whether the target should be treated as folder or file
     */
    public ReportPresenter(boolean showDiagrams, boolean showDifferences, boolean appendSettings,
            String exportFormat, File target, boolean isFolder) {
        this.showDiagrams = showDiagrams;
        this.showDifferences = showDifferences;
        this.appendSettings = appendSettings;

        this.exportFormat = exportFormat;
        if (isFolder) {
            this.outputFolder = target;
        } else {
            // For a file target, the parent is taken from the absolute path, so a plain file name
            // resolves to the working directory.
            this.outputFolder = target.getAbsoluteFile().getParentFile();
            this.outputFile = target;
        }

        streamProvider = new ExportStreamProvider();
        // creating a presenter here only checks that the reporting plugin is available
        try {
            // The presenter made here is thrown away. The call only fails early when the reporting
            // plugin is missing; password is still null at this point.
            PluginManager.getSingleInstance(ReportPDFPresenterFactory.class)
                         .createPresenter(showDiagrams, showDifferences, appendSettings, streamProvider, exportFormat, password);

        } catch (RuntimeException e) { // NOSONAR catching a general RuntimeException is "OK" in this case: we do not really care, which exception is thrown
            PDFCCore.LOGGER_PRESENTER.debug(e);
            throw new IllegalStateException("Using the ReportPresenter requires an activated 'reporting' plugin.", e);
        }
    }

    /**
     * Create a presenter writing the results to the given output stream.
     * 
     * @param detailed {@code true}, if differences should be included in the report
     * @param appendSettings {@code true}, if a page should be added with a table of all settings
     * @param exportFormat The format to which should be exported
     * @param target Target of the report generation
     */
    public ReportPresenter(boolean detailed, boolean appendSettings, String exportFormat,
            OutputStream target) {
        this(true, detailed, appendSettings, exportFormat, target);
    }

    /**
     * Create a presenter writing the results to the given output stream.
     * 
     * @param showDiagrams {@code true}, if diagrams should be included in the report
     * @param showDifferences {@code true}, if differences should be included in the report
     * @param appendSettings {@code true}, if a page should be added with a table of all settings
     * @param exportFormat The format to which should be exported
     * @param target Target of the report generation
     */
    public ReportPresenter(boolean showDiagrams, boolean showDifferences, boolean appendSettings,
            String exportFormat, OutputStream target) {
        this.showDiagrams = showDiagrams;
        this.showDifferences = showDifferences;
        this.appendSettings = appendSettings;
        this.exportFormat = exportFormat;
        this.targetStream = target;

        // The lambda reads the field on each call, so it returns whatever targetStream holds at
        // that time.
        this.streamProvider = () -> targetStream;
        // creating a presenter here only checks that the reporting plugin is available
        try {
            PluginManager.getSingleInstance(ReportPDFPresenterFactory.class)
                         .createPresenter(showDiagrams, showDifferences, appendSettings, streamProvider, exportFormat, password);
        } catch (RuntimeException e) { // NOSONAR catching a general RuntimeException is "OK" in this case: we do not really care, which exception is thrown
            PDFCCore.LOGGER_PRESENTER.debug(e);
            throw new IllegalStateException("Using the ReportPDFPresenter requires an activated 'reporting' plugin.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onComparisonDone() throws Exception {
        getDelegate().onComparisonDone();
        if (outputFile != null) {
            // outputFile is set by a file constructor or by the provider's default name, so
            // nothing is logged when writing to a stream.
            LOGGER.info(Msg.getMsg("Export.reportTarget", outputFile.getAbsoluteFile()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executeImmediately(ResultModel model) throws Exception {
        getDelegate().executeImmediately(model);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultModel getModel() {
        // The model lives in the delegate, so getDelegate may create a new delegate first.
        return getDelegate().getModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void detachFromModel() {
        getDelegate().detachFromModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClear() throws Exception {
        getDelegate().onClear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDataUpdate() throws Exception {
        getDelegate().onDataUpdate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onError(ExceptionData error, boolean interrupted, ERROR_SOURCE source) {
        getDelegate().onError(error, interrupted, source);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFilterChange() throws Exception {
        getDelegate().onFilterChange();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFinish() {
        getDelegate().onFinish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onInit() throws Exception {
        getDelegate().onInit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProgressUpdate(float progress) {
        getDelegate().onProgressUpdate(progress);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setModel(ResultModel newModel) {
        getDelegate().setModel(newModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BasePresenter spawn(boolean spawnWithParent) {
        ReportPresenter result;
        // Children reuse the same target. With a fixed file, every child writes to that same file;
        // a shared stream is passed on as is.
        if (targetStream == null) {
            // no stream, thus we now can make a sensible guess...
            result = new ReportPresenter(showDiagrams, showDifferences, appendSettings, exportFormat,
                                         outputFile == null ? outputFolder : outputFile, outputFile == null);
        } else {
            result = new ReportPresenter(showDiagrams, showDifferences,appendSettings, exportFormat, targetStream);
        }
        // Setting the password makes the new child's delegate stale, so it is created again with
        // the password.
        result.setPassword(password);
        return result;
    }

    /**
     * Get the target stream for the final report. Defaults to the stream set in the constructor and {@code null} if
     * not set.
     * 
     * @return {@code null}, if the target should be a file, an OutputStream otherwise.
     * @throws IOException in case the report cannot be exported
     */
    protected OutputStream getExportStream() throws IOException {
        return targetStream;
    }

    /**
     * Set the export format.
     * 
     * @param exportFormat the "target format" to export to
     */
    public void setExportFormat(String exportFormat) {
        // Comparing handles null, so the delegate is marked stale only when the format really
        // changes.
        if (exportFormat == null ? this.exportFormat != null : !exportFormat.equals(this.exportFormat)) {
            this.exportFormat = exportFormat;
            delegateStale = true;
        }
    }

    /**
     * Set the password for this presenter when writing PDFs.
     * 
     * @param password new password or {@code null} for no password or to remove the current password
     */
    public void setPassword(String password) {
        this.password = password;
        // Always marks the delegate stale, even when the password is unchanged.
        delegateStale = true;
    }

    private BasePresenter getDelegate() {
        // A stale delegate is replaced by a new one, and whatever state the old delegate held is
        // lost.
        if (delegate == null || delegateStale) {
            // The flag is cleared before creating the new delegate, so if creation fails it is not
            // retried until the next setter call.
            delegateStale = false;
            try {
                delegate = PluginManager.getSingleInstance(ReportPDFPresenterFactory.class)
                                        .createPresenter(showDiagrams, showDifferences, appendSettings, new ExportStreamProvider(),
                                        exportFormat, password);
            } catch (RuntimeException e) { // NOSONAR catching a general RuntimeException is "OK" in this case: we do not really care, which exception is thrown
                PDFCCore.LOGGER_PRESENTER.debug(e);
                throw new IllegalStateException("Using the ReportPDFPresenter requires an activated 'reporting' plugin.");
            }
        }
        return delegate;
    }
}
