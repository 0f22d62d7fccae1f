/*
 * Reads the pages of one of the two compared documents and feeds them to a generation pipeline.
 * The constructor builds a page enumeration limited to the profile's page range for this side and
 * registers it with the listener. call0 then pulls pages one by one, optionally caches their
 * renderings, reports page data to the listener and hands each page to the pipeline, until pages
 * run out, the page limit is reached or a stop is requested. Stopping is cooperative: a local flag
 * and the pipeline's stopped state are polled between steps, and any other failure is recorded on
 * the pipeline, which is then told to stop. The class also holds static license checks serialized
 * by a shared lock.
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
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.PageEnumerationFactory;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.util.FilterUtils;
import com.inet.thread.NamedTask;
import com.inet.thread.job.StoppableCallable;
import com.inet.thread.job.TerminatedByPausing;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A task for parsing a {@link Document}
 */
@InternalApi
public class PDFParserTask extends StoppableCallable<Void> implements NamedTask, Serializable, Callable<Void> {

    private static final Logger LOGGER = PDFCCore.LOGGER_CORE;

    /**
     * Like every other transient field, this is set only by the constructor or by reinitialize, so
     * after deserialization reinitialize must run before call0.
     */
    private transient DataListener listener;

    /**
     * Makes concurrent checkLicense calls run one at a time, since verifyLicense changes and
     * restores the shared logger's level.
     */
    private static final Object LICENSE_LOCK = new Object();

    /** the pages of the document**/
    private transient EnumerationProgress pageEnumeration;

    /**
     * Set by sendStopSignal and cleared by checkStopped when it throws, so one signal ends one
     * run.
     */
    private boolean stopSignal;

    /**
     * Incremented in call0 and never reset. With a pageLimit of 5, the fifth page is still
     * delivered, then the quota is reported and the loop ends.
     */
    private int pageNr = 0;

    /**
     * Set only after documentFinished, so a later call0 returns at once instead of notifying the
     * pipeline twice.
     */
    private boolean finished = false;

    private transient ComparatorProperties properties;

    /**
     * True for the first document and false for the second; it picks the side in every cache,
     * listener and pipeline call and in the default task name.
     */
    private boolean first;

    private transient PdfcRenderCache renderCache;

    private transient GenerationPipeline pipeline;

    private String fileName;

    private IProfile profile;

    private int pageLimit;

    PDFParserTask(Document pdfFile, String fileName, PdfcRenderCache storeMap, GeneratorListener pageListener,
            GenerationPipeline pipeline, boolean first, ComparatorProperties properties, int pageLimit,
            IProfile profile) {
        this.renderCache = storeMap;
        this.listener = pageListener;
        this.properties = properties;
        this.fileName = fileName;
        this.pipeline = pipeline;
        this.first = first;
        this.pageLimit = pageLimit;
        this.profile = profile;

        // Only pages in the profile's range for this side are enumerated.
        pageEnumeration = PageEnumerationFactory.createEnumeration(pdfFile, FilterUtils.getPageRange(profile, first));
        pageListener.registerPageEnumeration(pageEnumeration, first);
    }

    void reinitialize(Document doc, PdfcRenderCache store, GeneratorListener listener, GenerationPipeline pipeline,
                      ComparatorProperties properties) throws ClassNotFoundException, IOException {
        renderCache = store;
        this.listener = listener;
        this.properties = properties;
        this.pipeline = pipeline;
        // The profile and side are kept, so the rebuilt enumeration covers the same page range as
        // before.
        pageEnumeration = PageEnumerationFactory.createEnumeration(doc, FilterUtils.getPageRange(profile, first));
        listener.registerPageEnumeration(pageEnumeration, first);
    }

    /**
     * Run the task.
     */
    @Override
    protected Void call0() throws Exception {
        if (finished) {
            return null; // thread is already finished
        }
        try {
            while (pageEnumeration.hasMoreElements()) {
                // Checked before checkStopped, so a pause request takes precedence over a pending
                // stop signal.
                if (stopRequested()) {
                    throw new TerminatedByPausing( );
                }
                checkStopped();
                Page p = pageEnumeration.nextElement();
                if (p == null) {
                    continue;
                }
                if (p.getRecentError() != null) {
                    Exception exc = p.getRecentError();
                    // Any other page error is rethrown to the Throwable handler, which records it
                    // on the pipeline and stops it.
                    if (!(exc instanceof PageEnumerationFactory.NoPagesException)) {
                        throw exc; // will be caught further down this method...
                    }
                    // the file has no pages at all, therefore notify the listener
                    int docNr = first ? 1 : 2;
                    String archiveType = first ? "first" : "second";
                    String message = PDFCCorePlugin.MSG.getMsg( "error.nopages." + archiveType );
                    ErrorData errorData = new ErrorData( new ExceptionData( -1, null, message, "" ), docNr, false );
                    listener.addData( errorData );
                }
                checkStopped();
                // create images only if needed
                if (properties.isCreateImages()) {
                    renderCache.putPage(p, first);
                }
                PageDataImpl pinfo = new PageDataImpl(p.getPageIndex(), first, p.getWidth(), p.getHeight());
                pageNr++;
                // On the first page, the progress gives the total: progress 0.25 after one page
                // yields round(1 / 0.25) = 4. Only this side's count is set, and -1 is passed for
                // the other side.
                if (p.getPageIndex() == 0) {
                    int max = (int)Math.round(1d / pageEnumeration.getProgress());
                    if (first) {
                        pipeline.setPageCount(max, -1);
                    } else {
                        pipeline.setPageCount(-1, max);
                    }
                }

                // The listener gets the page info before the pipeline gets the page, and pageAdded
                // follows only after both.
                listener.addData(pinfo);
                pipeline.addPage(p, first);

                checkStopped();
                listener.pageAdded(first);
                checkStopped();
                // pageNr already includes this page, so the page at the limit is delivered before
                // the quota exception is reported.
                if (pageNr >= pageLimit) {
                    pipeline.reportQuotaExceeded(
                            new QuotaExceededException(Msg.getMsg("Server.quotaexceeded.pages", Integer.toString(pageLimit))));
                    break;
                }
            }
            // Reached both when the pages run out and after the quota break, so the pipeline is
            // told the document is done in either case.
            pipeline.documentFinished(first);
            finished = true;
            return null;
        } catch (InterruptedException e) {
            // An interruption is logged and rethrown without setting an error on the pipeline or
            // stopping it.
            AbstractComparator.LOGGER.debug("Parser thread ended by interruption");
            AbstractComparator.LOGGER.debug(e);
            // on interrupt we just leave
            throw e;
        } catch (StopSignalException ex) {
            // A stop leaves finished false, so a later call0 continues with the remaining
            // enumeration.
            return null;
        } catch (Throwable ex) {
            // on a problem we must ensure that all threads of the comparator finish.
            pipeline.setError(ex);
            // send the STOP signal and exit;
            pipeline.sendStopSignal();
            // call0 declares only Exception, so an Error is rethrown as it is and anything else is
            // cast to Exception.
            if( ex instanceof Error )
            {
                throw (Error)ex;
            }
            throw (Exception)ex;
        }
    }

    /**
     * Stops this parser thread
     */
    protected void sendStopSignal() {
        stopSignal = true;
    }

    void checkStopped() throws StopSignalException {
        // The local flag is reset before throwing, so the next run is not stopped by it again. A
        // stopped pipeline keeps stopping every run.
        if (stopSignal || pipeline.isStopped()) {
            if (stopSignal) {
                stopSignal = false;
            }
            throw new StopSignalException();
        }
    }

    /**
     * Checked marker used only to unwind call0; it is caught there and never leaves this class.
     */
    private static class StopSignalException extends Exception {
        // marker class
    }

    /**
     * Validate that a valid license is used.
     *
     * @param requireAPI The plug-in must have a API.
     * @param requireCommandLine The plug-in must have a command line.
     * @param requireServer The plug-in must have a server.
     * @throws InvalidLicenseException If the license is not valid.
     */
    public static void checkLicense(boolean checkFalse, boolean requireAPI, boolean requireCommandLine, boolean requireServer)
    {
        synchronized( LICENSE_LOCK )
        {
            // The self-test runs first, and only then is the current license model checked against
            // the required services.
            verifyLicense(checkFalse);
            LicenseModel model = PDFCLicenseChecker.getCurrentLicenseModel();
            checkLicense(model, requireAPI, requireCommandLine, requireServer);
        }
    }

    private static void verifyLicense(boolean checkFalse)
    {
        Map<String,String> limits = new HashMap<>();
        // A throwaway model whose "gui" limit comes from the clock, in the range 0 to 9: a time
        // ending in 1234 gives 4.
        LicenseModel model = new LicenseModel( new LicenseInfo( () -> "Server license", "Example Vendor", () -> "error", limits ) );
        long guiLimit = System.currentTimeMillis() % 10;
        limits.put( "gui", Long.toString( guiLimit ) );
        boolean fail = false;
        // The level is set to 0 during the self-test and restored in finally, even when
        // checkLicense throws.
        int logLevel = LOGGER.getLogLevel();
        LOGGER.setLogLevel( 0 );
        try
        {
            checkLicense( model, true, true, false );
            // Reached only if the throwaway model passes the check. Then fail takes checkFalse, so
            // with checkFalse true the method throws InvalidLicenseException below.
            fail = checkFalse;
        }
        catch( InvalidLicenseException e )
        {
            if( guiLimit < 0 )
            {
                throw new InvalidLicenseException( Msg.getMsg( "License.Invalid" ) );
            }
        }
        finally
        {
            LOGGER.setLogLevel( logLevel );
        }
        if( fail )
        {
            throw new InvalidLicenseException( Msg.getMsg( "License.Invalid" ) );
        }
    }

    /**
     * Checks the rights of the License for the services of the plug-in.
     *
     * @param license The license.
     * @param requireAPI The plug-in must have a API.
     * @param requireCommandLine The plug-in must have a command line.
     * @param requireServer The plug-in must have a server.
     * @throws InvalidLicenseException If the license is not valid.
     */
    public static void checkLicense(LicenseModel license, boolean requireAPI, boolean requireCommandLine, boolean requireServer)
    {
        // check license
        if( !license.isValid() )
        {
            // The checks run in a fixed order: validity, then API, command line and server. The
            // first one that fails is logged at info and thrown. A trial license is only logged.
            LOGGER.info( license.getLicenseInfoText() );
            throw new InvalidLicenseException( license.getLicenseInfoText() );
        }
        if( requireAPI && !license.isAPI() )
        {
            LOGGER.info( Msg.getMsg( "License.NotAPI" ) );
            throw new InvalidLicenseException( Msg.getMsg( "License.NotAPI" ) );
        }
        if( requireCommandLine && !license.isCommandLine() )
        {
            LOGGER.info( Msg.getMsg( "License.NotCommandline" ) );
            throw new InvalidLicenseException( Msg.getMsg( "License.NotCommandline" ) );
        }
        if( requireServer && !license.isServer() )
        {
            LOGGER.info( Msg.getMsg( "License.NotServer" ) );
            throw new InvalidLicenseException( Msg.getMsg( "License.NotServer" ) );
        }
        if( license.isTrial() )
        {
            LOGGER.info( Msg.getMsg( "License.IsTrial", license.getExpirationDate().toString() ) );
        }
    }

    @Override
    public String getTaskName() {
        // A missing fileName falls back to the side, so the second document without a name gives
        // "PDF Reader #second".
        return "PDF Reader " + ( fileName != null ? fileName : (first ? "#first" : "#second") );
    }

}
