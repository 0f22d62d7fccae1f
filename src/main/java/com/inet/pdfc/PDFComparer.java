package com.inet.pdfc;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.DirectoryPdfSource;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.error.PresenterExceptionData;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.generator.DocumentParserTask;
import com.inet.pdfc.generator.InvalidLicenseException;
import com.inet.pdfc.generator.filter.FilterFactory;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.ComparatorFactory;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * This class is used to perform comparisons as library API.
 *
 */
@PublicApi
public class PDFComparer {

    static {
        // initialize the plugins for the API usage
        PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
    }

    /**
     * Replaced wholesale by setProfile; the runner reads it only when a comparison is created.
     */
    private IProfile profile = new DefaultProfile();

    private List<BasePresenter> presenters = new ArrayList<>();

    /**
     * Holds the last comparison started by compareAsync; it is cleared only on normal completion,
     * so a failed or cancelled future stays here until the next call replaces it.
     */
    private CompletableFuture<ResultModel> pendingComparison;

    /**
     * defines the parameter in the comparison, which can be specified.
     */
    private Settings settings = new DefaultSetting();

    /**
     * Creates a new instance with an empty profile and no presenter. The license is checked on creation.
     *
     * @throws RuntimeException
     *             if the license check fails unexpectedly
     * @throws InvalidLicenseException
     *             if the license is not valid
     */
    public PDFComparer() throws RuntimeException, InvalidLicenseException {
        // The stack walk decides how a license failure is reported: a caller outside PDFC gets an
        // exception, while a run started through PDFC prints the message and exits the process.
        boolean callsPDFC = true;
        // Any frame of class PDFC anywhere in the current stack counts, not only the direct
        // caller.
        for (StackTraceElement element : new Exception().getStackTrace()) {
            if (PDFC.class.getName().equals(element.getClassName())) {
                callsPDFC = false;
            }
        }
        try {
            // The second and third flags are always opposite, so exactly one of the two reporting
            // modes is passed to the license check.
            DocumentParserTask.checkLicense(true, callsPDFC, !callsPDFC, false);
        } catch (InvalidLicenseException ex) {
            final String shortError = Msg.getMsg("License.ActivationForAPI", "PDFC.requestAndSetTrialLicenseIfRequired()");
            PDFCCore.LOGGER_CORE.fatal(shortError);
            if (callsPDFC) {
                throw new InvalidLicenseException(shortError);
            } else {
                // Avoids printing the message twice when the log already goes to standard output.
                if (LogManager.getLogStream() != System.out) {
                    System.out.println(shortError);
                }
                // Exit code 2 ends the whole JVM, so this branch never returns to the command line
                // caller.
                System.exit(2);
            }
        }
    }

    /**
     * Sets the profile to be used in the comparison.
     *
     * @param profile
     *            The profile to set.
     * @return this PDFComparer instance, to enable method chaining.
     */
    public PDFComparer setProfile( IProfile profile ) {
        // Logging setup and the export flag below only apply to DefaultProfile; other profile
        // types are stored as they are.
        this.profile = profile;
        if (profile instanceof DefaultProfile) {
            PDFCCorePlugin.configureLogging((DefaultProfile)profile, true);
        }
        // if the property EXPORT_PDF_ALWAYS is not set explicitly, then the default value is used
        if (profile instanceof DefaultProfile && ((DefaultProfile)profile).getProperties().getProperty(PDFCProperty.EXPORT_PDF_ALWAYS.name()) != null) {
            boolean exportPDFAlways = Boolean.valueOf(profile.getBool(PDFCProperty.EXPORT_PDF_ALWAYS));
            // Inverted: exporting always means not exporting only on differences.
            settings.setEnabled(!exportPDFAlways, Settings.EXPORT.ONLY_ON_DIFFERENCES);
        }
        return this;
    }

    /**
     * Sets the profile to be used in the comparison. The profile has to be saved persistent before. A profile by ID can
     * only be loaded if the persistence plugins are loaded.
     *
     * @param profileID
     *            The id of the profile to set.
     * @return this PDFComparer instance, to enable method chaining.
     * @throws IllegalArgumentException
     *             if profileID is null or if there is no profile with the specified profileID available.
     */
    public PDFComparer setProfile( String profileID ) throws IllegalArgumentException {
        if (profileID == null) {
            throw new IllegalArgumentException("Cannot set a profile with ID 'null'. To reset the profile use setProfile( IProfile ) instead");
        }
        // Normalizes the ID through GUID so the string comparison below matches the form returned
        // by getGUID().toString().
        profileID = new GUID(profileID).toString();
        ProfilePersistenceManager profilePersistenceManager = ServerPluginManager.getInstance().getSingleInstance(ProfilePersistenceManager.class);
        try {
            // The current user's stored profiles are searched first; an IOException is only logged
            // and the search continues with the registered profiles.
            ProfilePersistence profilePersistence = profilePersistenceManager.getUserProfile(UserManager.getInstance().getCurrentUserAccountID(), profileID);
            if (profilePersistence != null) {
                setProfile(profilePersistence.getProfile());
                return this;
            }
        } catch (IOException ex) {
            PDFCCore.LOGGER_CORE.error(ex);
        }
        // Falls back to profiles registered as extensions, matched by GUID string.
        for (ProfilePersistence profilePersistence : DynamicExtensionManager.getInstance().get(ProfilePersistence.class)) {
            if (profileID.equals(profilePersistence.getGUID().toString())) {
                setProfile(profilePersistence.getProfile());
                return this;
            }
        }
        throw new IllegalArgumentException("There is no profile with name or id '" + profileID + "' registered.");
    }

    /**
     * registered the presenter to handle the comparison result.
     *
     * @param presenter
     *            the presenter to add.
     * @return this PDFComparer instance, to enable method chaining.
     */
    public PDFComparer addPresenter( BasePresenter presenter ) {
        // Presenters are never removed and duplicates are not checked, so adding the same
        // presenter twice registers it twice.
        presenters.add( presenter );
        return this;
    }

    /**
     * Performs a comparison of the two given files. Result data is passed on to the registered presenters.
     *
     * @param document1
     *            The first PDF file to compare.
     * @param document2
     *            The second PDF to compare.
     * @return The result model from the comparison.
     * @throws PdfcException
     *             if document1 or document2 cannot be compared
     */
    public ResultModel compare( final File document1, final File document2 ) throws PdfcException {
        return compare( new FilePdfSource( document1 ), new FilePdfSource( document2 ) );
    }

    /**
     * Builds a fresh runner per call from the current settings, profile and presenters, so later
     * setter calls affect only later comparisons.
     */
    CompareRunner createRunner() {
        CompareRunner runner = CompareRunnerFactory.createRunner();
        runner.setSettings(settings);
        runner.setProfile(profile);
        runner.setPresenters(presenters);
        // Subclasses can enable text selection data by overriding isCreateTextSelectionData.
        runner.setComparerProperty(ComparatorProperty.createTextSelectionData, Boolean.toString(isCreateTextSelectionData()));
        return runner;
    }

    /**
     * Performs a comparison of the two given files. Result data is passed on to the registered presenters.
     *
     * @param pdf1
     *            The first PDF to compare.
     * @param pdf2
     *            The second PDF to compare.
     * @return The result model from the comparison.
     * @throws PdfcException
     *             if pdf1 or pdf2 cannot be compared
     */
    public ResultModel compare( final PdfSource pdf1, final PdfSource pdf2 ) throws PdfcException {
        try {
            // Blocks until the asynchronous comparison finishes.
            return createRunner().compare(pdf1, pdf2).get();
        } catch (InterruptedException | ExecutionException ex) {
            // The underlying cause is preferred so callers see the real comparison failure instead
            // of the ExecutionException wrapper.
            Throwable cause = ex.getCause();
            if (cause != null) {
                throw PdfcException.create(PdfcErrorCode.errorWhileComparing, cause);
            } else {
                throw PdfcException.create(ex);
            }
        }
    }

    /**
     * Compare the content of two directories file by file.
     *
     * @param directory1
     *            first directory to load the content from.
     * @param directory2
     *            second directory to load the content from and compare with the content of the first directory.
     *
     */
    public void batchCompare( File directory1, File directory2 ) {
        PDFCCore.LOGGER_CORE.info( "Checking directories for documents to compare as batch" );
        batchCompare( new DirectoryPdfSource( directory1 ), new DirectoryPdfSource( directory2 ) );
    }

    /**
     * Compare the content of two directories file by file.
     *
     * @param directory1
     *            first directory to load the content from.
     * @param directory2
     *            second directory to load the content from and compare with the content of the first directory.
     */
    public void batchCompare( DirectoryPdfSource directory1, DirectoryPdfSource directory2 ) {
        createRunner().batchCompare(directory1, directory2);
    }

    /**
     * Returns true if the data need to select text should be shown on the result model.
     *
     * @return if the text data should be created. Default result is false.
     */
    protected boolean isCreateTextSelectionData() {
        return false;
    }

    /**
     * Sets the settings for the current comparison.
     *
     * @param settings
     *            settings to set
     * @return this instance for method chaining
     */
    public PDFComparer setSettings( Settings settings ) {
        this.settings = settings;
        // if the property EXPORT_PDF_ALWAYS is not set explicitly, then the default value is used
        if (profile instanceof DefaultProfile && ((DefaultProfile)profile).getProperties().getProperty(PDFCProperty.EXPORT_PDF_ALWAYS.name()) != null) {
            boolean exportPDFAlways = Boolean.valueOf(profile.getBool(PDFCProperty.EXPORT_PDF_ALWAYS));
            settings.setEnabled(!exportPDFAlways, Settings.EXPORT.ONLY_ON_DIFFERENCES);
        }
        return this;
    }

    /**
     * Performs a comparison of the two given files asynchronously. Result data is passed on to the registered presenters. <b>Warning:</b> While a comparison with
     * registered presenters is still running, no further comparison can be started with this instance. Use batchCompare() or a new PDFComparer per document pair
     * instead.
     *
     * @param document1
     *            The first PDF file to compare.
     * @param document2
     *            The second PDF to compare.
     * @return The result of the comparison as CompletableFuture
     * @throws IllegalStateException
     *             if presenters are registered and a previous comparison is still running
     */
    public CompletableFuture<ResultModel> compareAsync( final PdfSource document1, final PdfSource document2 ) {
        // A new comparison is allowed when nothing is pending, no presenters are registered, or
        // the previous one has ended in any way; only a running comparison with presenters blocks.
        if (pendingComparison == null || presenters.size() <= 0 || pendingComparison.isCancelled() || pendingComparison.isCompletedExceptionally()
                || pendingComparison.isDone()) {
            CompletableFuture<ResultModel> comparison = createRunner().compare(document1, document2);
            pendingComparison = comparison;
            // Cleared only on normal completion; thenRun is skipped on exceptional completion,
            // which the isCompletedExceptionally check above covers.
            comparison.thenRun(() -> {
                pendingComparison = null;
            });
            return comparison;
        }
        throw new IllegalStateException(
            "To compare several documents in parallel, please either use batchCompre() or create a new PDFComparer per document pair. Otherwise the registered presenters may created corrupted results.");
    }

    /**
     * @return a list with the extension names of all available compare modes.
     */
    public static List<String> getAvailableCompareModeKeys() {
        // Repeats the plugin setup from the static initializer, which may have run before.
        PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
        final ArrayList<String> modes = new ArrayList<>();
        final ServerPluginManager instance = ServerPluginManager.getInstance();
        instance.get( ComparatorFactory.class ).forEach( comparatorFactory -> modes.add( comparatorFactory.getExtensionName() ) );
        return modes;
    }

    /**
     * @return a list with the keys of all available filters. This includes both the input filters and the result filters, as given by
     *         {@link FilterFactory#getAvailableInputFilterKeys()} and {@link FilterFactory#getAvailableResultFilterKeys()}.
     */
    public static List<String> getAvailableFilterKeys() {
        List<String> filters = new ArrayList<>();
        filters.addAll( FilterFactory.getAvailableInputFilterKeys() );
        filters.addAll( FilterFactory.getAvailableResultFilterKeys() );
        return filters;
    }

    /**
     * @return a list of the last exceptions caught by the registered presenters.
     */
    public List<PresenterExceptionData> getPresenterExceptions() {
        // Presenters without a recorded exception are skipped, so an empty list means none
        // reported one.
        List<PresenterExceptionData> list = new ArrayList<>();
        for (BasePresenter presenter : presenters) {
            PresenterExceptionData data = presenter.getLastPresenterException();
            if (data != null) {
                list.add(data);
            }
        }
        return list;
    }
}
