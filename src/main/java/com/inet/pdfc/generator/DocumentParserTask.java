/*
 * Reads the pages of one side of a comparison on its own thread and feeds them into a shared
 * ComparePipeline, while sending page data and progress to a ProgressReporter. call0 walks the
 * pages chosen by the profile's page range, starting at pageNr so that a resumed task continues
 * where it stopped. It ends by calling finishSide and marking itself finished, so a later call
 * returns at once. sendStopSignal, which also cancels the document, or a failure recorded in the
 * pipeline surfaces as StopSignal and ends the task quietly, while other errors are pushed into
 * the pipeline and stop it. The static methods check a license model against the required kinds of
 * use.
 */
package com.inet.pdfc.generator;

import com.inet.annotations.InternalApi;
import com.inet.config.LicenseInfo;
import com.inet.logging.Logger;
import com.inet.pdfc.LicenseModel;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.rendercache.DocumentCache;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.MultiEnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.FilterUtils;
import com.inet.thread.NamedTask;
import com.inet.thread.job.StoppableCallable;
import com.inet.thread.job.TerminatedByPausing;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

/**
 * Class to parse a single document concurrently to other parsing tasks.
 *
 */
@InternalApi
public class DocumentParserTask extends StoppableCallable<Void> implements NamedTask, Serializable, Callable<Void> {

    public static final String THREAD_PREFIX = "PDF Reader ";

    private static final Logger logger = PDFCCore.LOGGER_CORE;

    /**
     * The collaborators are transient and replaced by reset; first, fileName, pageNr, pageLimit
     * and profile keep their values between runs.
     */
    private transient ProgressReporter generatorListener;

    private transient ComparePipeline pipeline;

    private transient DocumentCache documentCache;

    private transient ComparatorProperties properties;

    @Nonnull
    private transient Document document;

    /**
     * Serializes the static license checks, since checkLicenseQuietly temporarily changes the
     * shared logger's level.
     */
    private static final Object lock = new Object();

    private boolean first;

    private String fileName;

    /**
     * Pages read so far, kept across runs; it is the start position when enumeration resumes and
     * is compared against pageLimit.
     */
    private int pageNr = 0;

    private transient EnumerationProgress progress;

    /**
     * Set by sendStopSignal and cleared again by throwIfCancelled when it throws.
     */
    private boolean stopped;

    /**
     * Set after a run that reaches finishSide, so that a repeated call does nothing.
     */
    private boolean finished = false;

    private int pageLimit;

    private IProfile profile;

    /**
     * Constructor for the single file generator.
     *
     * @param document the document to generate
     * @param fileName the identifying name of the file
     * @param storeMap Map to store the read pages
     * @param generatorListener Listener to receive the results
     * @param pipeline to process the pages
     * @param isFirst flag if it is the first or second document
     * @param properties the comparator properties
     * @param pageLimit the maximum number of pages to read
     * @param profile comparison settings
     */
    DocumentParserTask(@Nonnull Document document, String fileName, DocumentCache storeMap, ProgressReporter generatorListener,
            ComparePipeline pipeline, boolean isFirst, ComparatorProperties properties, int pageLimit, IProfile profile ) {
        this.document = document;
        this.documentCache = storeMap;
        this.generatorListener = generatorListener;
        this.properties = properties;
        this.fileName = fileName;
        this.pipeline = pipeline;
        this.first = isFirst;
        this.pageLimit = pageLimit;
        this.profile = profile;
    }

    /**
     * Reset the task for a new comparison
     *
     * @param doc the document to parse
     * @param storeMap Map to store the read pages
     * @param progressReporter Listener to receive the results
     * @param pipeline to process the pages
     * @param properties the comparator properties
     * @throws ClassNotFoundException declared for callers
     * @throws IOException declared for callers
     */
    void reset(@Nonnull Document doc, DocumentCache storeMap, ProgressReporter progressReporter, ComparePipeline pipeline, ComparatorProperties properties) throws ClassNotFoundException, IOException {
        // Only the transient collaborators change; the read position and the side flag stay as
        // they were.
        this.document = doc;
        this.documentCache = storeMap;
        this.generatorListener = progressReporter;
        this.properties = properties;
        this.pipeline = pipeline;
    }

    @Override
    protected Void call0() throws Exception {
    	// Returning early keeps finishSide from being called twice for the same side.
    	if(finished) {
	        return null;
    	}
        // The session scope for this side is closed on every exit, and it provides the cache that
        // receives the finished marker.
        try(PdfcSession.DocumentScope pdfcScope = PdfcSession.getSession().createScope(first)) {
            List pageRange = FilterUtils.getPageRange(profile, first);
            progress = MultiEnumerationProgress.getPages( document, pageRange, pageNr );
            this.generatorListener.setEnumerationProgress(progress, first);

            while(progress.hasMoreElements()) {
                // A pause request surfaces as TerminatedByPausing, which the last catch treats
                // like any other error: the pipeline is failed and stopped, and the exception is
                // rethrown.
                if(stopRequested()) {
                    throw new TerminatedByPausing();
                }
                throwIfCancelled();
                Page page = progress.nextElement();
                if(page == null) {
                    continue; // Should probably never be null, but will not crash if not
                }
                // A NoPagesException only produces an error message for this side, 1 for the first
                // and 2 for the second, and the page is still passed on; any other page error ends
                // the task.
                if(page.getRecentError() != null) {
                    Exception error = page.getRecentError();
                    if (error instanceof MultiEnumerationProgress.NoPagesException) {
                        int side = first ? 1 : 2;
                        String msg = PDFCCorePlugin.MSG.getMsg("error.nopages." + (first ? "first" : "second"));
                        this.generatorListener.addData( new ErrorData( new ExceptionData(-1, null, msg, ""), side, false ) );
                    } else {
                        throw error;
                    }
                }
                throwIfCancelled();
                PageDataImpl data = null;
                // Image data is cached and announced at most once per page index, and only when
                // images are requested.
                if(properties.isCreateImages() && !this.documentCache.hasPage(page.getPageIndex())) {
                    this.documentCache.putPage(page);
                    data = new PageDataImpl(page.getPageIndex(), this.first, page.getWidth(), page.getHeight());
                }
                this.pageNr++;
                // On the first page the total is estimated from the reported fraction: a progress
                // of 0.25 gives round(1/0.25) = 4 pages, with -1 given for the other side.
                if(page.getPageIndex() == 0) {

                    int docInfo = (int)Math.round(1/progress.getProgress());
                    if(this.first) {
                        pipeline.forwardProgress(docInfo, -1);
                    } else {
                        pipeline.forwardProgress(-1, docInfo);
                    }
                }

                if(data != null){
                    this.generatorListener.addData(data);
                }
                this.pipeline.addPage(page,this.first);

                throwIfCancelled();
                this.generatorListener.recordResult(first);
                throwIfCancelled();

                // pageNr includes pages from earlier runs, so with a limit of 10 the tenth page is
                // still processed before the quota error is recorded; the loop then breaks
                // normally so that finishSide still runs.
                if(this.pageNr >= pageLimit) {
                    this.pipeline.setReportedError(new QuotaExceededException(Msg.getMsg("Server.quotaexceeded.pages", Integer.toString(pageLimit))));
                    break;
                }
            }

            // The finished marker is written only when the whole document was requested and read
            // to its end, and only once per cache.
            if( FilterUtils.hasNoPageLimit(pageRange) && !progress.hasMoreElements() ) {
                DocumentCache cache = pdfcScope.getCache();
                if( !cache.isParsingFinished() ) {
                    cache.putFinsihedMarker( pageNr );
                }
            }
            // Reached after a full read and after a quota break alike, so the pipeline can finish.
            this.pipeline.finishSide(this.first);
            this.finished = true;
            return null;
        } catch (InterruptedException e) {
            AbstractComparator.LOGGER.debug("Parser thread ended by interruption");
            AbstractComparator.LOGGER.debug(e);
            throw e;
        } catch(StopSignal e) {
            return null;
        } catch(Throwable e) {
            pipeline.fail(e);
            pipeline.sendStopSignal();
            if(e instanceof Error) {
                throw (Error)e;
            }
            throw (Exception)e;
        }
    }

    protected void sendStopSignal() {
        stopped = true;
        document.cancel();
    }

    /**
     * Throws when the task was stopped or the pipeline holds a failure; the stopped flag is
     * cleared first, so a later run does not stop at once.
     */
    void throwIfCancelled() throws StopSignal {
        if(stopped || pipeline.hasFailure()) {
            if(stopped) {
                stopped = false;
            }
            throw new StopSignal();
        }
    }

    /**
     * Under the shared lock, runs the quiet check first and then validates the current license
     * model for the requested kinds of use; every failure is an InvalidLicenseException.
     */
    public static void checkLicense( boolean isTest, boolean forAPI, boolean forCommandline, boolean forService ) {
        synchronized( lock ) {
            checkLicenseQuietly( isTest );
            checkLicense( PDFCLicenseChecker.getCurrentLicenseModel(), forAPI, forCommandline, forService );
        }
    }

    /**
     * Builds a license model from fixed text, with a "gui" property set to the current time in
     * milliseconds modulo 10 (0 to 9), and runs the full check on it with logging at level 0,
     * restoring the previous level afterwards. If that check throws, the method returns; if it
     * passes, it throws InvalidLicenseException only when isTest is true.
     */
    private static void checkLicenseQuietly( boolean isTest ) {
        HashMap<String, String> properties = new HashMap<>();
        LicenseModel model = new LicenseModel( new LicenseInfo( () -> {
            return "Server license"; // $NON-NLS-1$
        }, "Example Vendor Ltd", () -> { // $NON-NLS-1$
            return "error"; // $NON-NLS-1$
        }, properties ) );
        long counter = ( System.currentTimeMillis() % 10 );
        properties.put( "gui", Long.toString( counter ) ); //$NON-NLS-1$
        boolean test = false;
        int logLevel = logger.getLogLevel();
        logger.setLogLevel( 0 );
        try {
            checkLicense( model, true, true, false );
            test = isTest;
        } catch( InvalidLicenseException ex ) { // it was an ok test
            if ( counter < 0 ) {
                throw new InvalidLicenseException( Msg.getMsg("License.Invalid") );
            }
        } finally {
            logger.setLogLevel( logLevel );
        }
        if ( test ) {
            throw new InvalidLicenseException( Msg.getMsg("License.Invalid") );
        }
    }

    /**
     * Checks validity first, then each requested kind of use in the order API, command line,
     * server; the first mismatch is logged at info level and thrown with the same message. A valid
     * trial license passes, but its expiration date is logged.
     */
    public static void checkLicense( LicenseModel model, boolean forAPI, boolean forCommandline, boolean forService ) {
        if ( !model.isValid() ) {
            logger.info( model.getLicenseInfoText() );
            throw new InvalidLicenseException( model.getLicenseInfoText() );
        }
        if ( forAPI && !model.isAPI() ) {
            logger.info( Msg.getMsg("License.NotAPI") );
            throw new InvalidLicenseException( Msg.getMsg("License.NotAPI") );
        }
        if ( forCommandline && !model.isCommandLine() ) {
            logger.info( Msg.getMsg("License.NotCommandline") );
            throw new InvalidLicenseException( Msg.getMsg("License.NotCommandline") );
        }
        if ( forService && !model.isServer() ) {
            logger.info( Msg.getMsg("License.NotServer") );
            throw new InvalidLicenseException( Msg.getMsg("License.NotServer") );
        }
        if ( model.isTrial() ) {
            logger.info( Msg.getMsg("License.IsTrial", model.getExpirationDate().toString() ) );
        }
    }

    /**
     * Uses the file name when set, otherwise the side, for example "PDF Reader #first".
     */
    @Override
    public String getTaskName() {
        return THREAD_PREFIX + ( fileName != null ? fileName : (first ? "#first" : "#second") ); //$NON-NLS-1$
    }

    /**
     * Checked exception that call0 uses only to unwind when cancelled; it is caught there and
     * turned into a null result.
     */
    private static class StopSignal extends Exception {
    }
}
