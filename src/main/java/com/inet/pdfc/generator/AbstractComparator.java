package com.inet.pdfc.generator;

import com.inet.annotations.InternalApi;
import com.inet.logging.Logger;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.SettingUtil;
import com.inet.pdfc.config.SourceMetaAccessor;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.analysis.DocumentPreAnalyze;
import com.inet.pdfc.generator.analysis.DocumentPreAnalyzeFactory;
import com.inet.pdfc.generator.analysis.FeatureKey;
import com.inet.pdfc.generator.continuous.ContinuousDiffer;
import com.inet.pdfc.generator.continuous.ContinuousDiffer.DiffAbortedException;
import com.inet.pdfc.generator.filter.FilterFactory;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.MultiEnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.interfaces.DocumentFactory.FEATURE;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.FilterUtils;
import com.inet.thread.ThreadPool;
import com.inet.thread.ThreadUtils;
import com.inet.thread.job.StoppableCallable;
import com.inet.thread.job.TerminatedByPausing;

import java.awt.Dimension;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Abstract base class for comparison tasks. This class manages the
 * background threads which do parse the PDF document pages and create
 * concurrently the comparison data, whereas the subclasses deliver the specific
 * behavior how to compare 2 pages.
 */
@InternalApi
public abstract class AbstractComparator
{

    static final Logger LOGGER = PDFCCore.LOGGER_COMPARE;

    /**
     * The profile of this comparator.
     */
    private final IProfile profile;

    private DocumentParserTask firstParser;

    private DocumentParserTask secondParser;

    private ComparePipeline runner;

    private ComparatorProperties properties = new ComparatorProperties();

    private Document firstDocument;

    private Document secondDocument;

    private BasePresenter.ERROR_SOURCE errorSource = BasePresenter.ERROR_SOURCE.PREPARE;

    private PdfcSession session;

    private long startTime;

    private ThreadPool.Work<Void> firstParserWork;

    private ThreadPool.Work<Void> secondParserWork;

    private DataGeneratorListener listener;

    private ProgressReporter progressReporter;

    private PdfcRenderCache renderCache;

    private PageDataGenerator comparer;

    /**
     * True when comparison with text and images is done. If this is false the
     * finishLock must be used to wait till the comparison is finished (including the progress messages)
     */
    private boolean finished = false;

    /**
     * The lock that must be used to synchronize on the 'finished' state
     */
    private Object finishLock = new Object();

    /**
     * Filter key in {@link PDFCProperty#FILTERS} that enables parsing text without char mapping.
     */
    public static final String NO_CMAP_FILTER_KEY = "NOCMAP";

    /**
     * Create a new instance with the specified profile.
     *
     * @param profile the profile
     */
    protected AbstractComparator( IProfile profile )
    {
        this.profile = profile;
    }

    /**
     * Return the profile of this comparator.
     *
     * @return the profile
     */
    protected IProfile getProfile()
    {
        return profile;
    }

    /**
     * Sets the comparison properties.
     *
     * @param properties the properties, if null the defaults are set into
     */
    public void setProperties( ComparatorProperties properties )
    {
        this.properties = properties != null ? properties : new ComparatorProperties();
    }

    /**
     * Create the concrete comparer implementation used internally.
     *
     * @param listener -
     *            the listener which consumes the created data (forwarded by the
     *            comparer implementation)
     * @param progressReporter -
     *            the object that consumes the progress messages
     * @param renderCache the store for the images
     * @return the created comparer implementation
     */
    protected abstract PageDataGenerator createComparer( DataGeneratorListener listener,
        PageCountListener progressReporter, PdfcRenderCache renderCache );

    /**
     * Recreate references of comparer instance to runtime environment after pause/resume.
     *
     * @param comparer the comparer with the state before pause
     * @param listener -
     *            the listener which consumes the created data (forwarded by the
     *            comparer implementation)
     * @param progressReporter -
     *            the object that consumes the progress messages
     * @param renderCache cache for pages and images
     * @throws ClassNotFoundException if a class was not found
     * @throws IOException if an IO error occurs
     */
    protected abstract void reInitComparer( ConfigurableDataSource<Page> comparer, DataGeneratorListener listener,
            PageCountListener progressReporter, PdfcRenderCache renderCache )
            throws ClassNotFoundException, IOException;

    /**
     * Runs the compare algorithm. Prepare must be called before.
     *
     * @throws Exception if any error occurs
     */
    private void executeComparison() throws Exception
    {
        // Tracks whether the documents were already closed on a normal or cancelled path, so the
        // outer finally closes them exactly once in every other case.
        boolean closeDocuments = false;
        try
        {
            // Fails fast with InterruptedException before the pipeline starts; the catch below
            // then reports it as a user cancel.
            ThreadUtils.checkInterruption();

            try
            {
                //execute
                runner.runTask();
            }
            finally
            {
                // double check state and wait for the termination of both reader jobs
                errorSource = BasePresenter.ERROR_SOURCE.FIRST_PDF;
                // Waiting on the parser jobs happens even if runTask throws, so no reader thread
                // keeps using a document that is about to be closed. errorSource is switched
                // before each get so a failure is attributed to the PDF whose job raised it.
                firstParserWork.get();
                errorSource = BasePresenter.ERROR_SOURCE.SECOND_PDF;
                secondParserWork.get();
            }

            LOGGER.info(Msg.getMsg("Status.finished", Long.toString(System.currentTimeMillis() - startTime))); //$NON-NLS-1$

            // Documents are closed before FINISHED is sent, so a listener reacting to FINISHED
            // never sees open files.
            closeDocuments();
            closeDocuments = true;
            listener.addData(new ProgressState(State.FINISHED));
        }
        catch (InvalidLicenseException e)
        {
            // The license error is reported to the listener with the current errorSource and then
            // rethrown; the finally still closes the documents and releases waiters.
            listener.addData(new ErrorData(ExceptionDataFactory.createExceptionData(e), errorSource.ordinal(), true));
            throw e;
        }
        catch( CancellationException | InterruptedException e )
        {
            // handle this exception like a cancel from the user
            LOGGER.info(Msg.getMsg("Status.canceled")); //$NON-NLS-1$
            // Cancellation and interruption end normally with a CANCELED state instead of
            // propagating.
            closeDocuments();
            closeDocuments = true;
            listener.addData(new ProgressState(State.CANCELED));
        }
        catch( TerminatedByPausing e )
        {
            // Pausing is rethrown untouched and the parsers are not stopped here, because their
            // state is serialized by writeOnPause for a later restore.
            LOGGER.debug(e);
            throw e;
        }
        catch( DiffAbortedException e )
        {
            // A continuous stop halts both parsers like an error but is swallowed, so the caller
            // sees a normal return.
            progressReporter.setState(State.CANCELING);
            progressReporter.addData(new ProgressState(State.CANCELING));
            StoppableCallable.CallableState state1 = firstParser.stop();
            PDFCCore.LOGGER_COMPARE.debug("Parser1 thread ended, state is " + state1);
            StoppableCallable.CallableState state2 = secondParser.stop();
            PDFCCore.LOGGER_COMPARE.debug("Parser2 thread ended, state is  " + state2);
        }
        catch( Exception | Error e )
        {
            // Any other failure stops both parser threads before rethrowing, so they do not keep
            // feeding a pipeline that has ended.
            progressReporter.setState(State.CANCELING);
            progressReporter.addData(new ProgressState(State.CANCELING));
            StoppableCallable.CallableState state1 = firstParser.stop();
            PDFCCore.LOGGER_COMPARE.debug("Parser1 thread ended, state is " + state1);
            StoppableCallable.CallableState state2 = secondParser.stop();
            PDFCCore.LOGGER_COMPARE.debug("Parser2 thread ended, state is  " + state2);
            throw e;
        }
        finally
        {
            if( !closeDocuments )
            {
                closeDocuments();
            }
            // Always marks the run finished and wakes every thread blocked in stopThreads,
            // whatever path left the try.
            synchronized( finishLock )
            {
                finished = true;
                finishLock.notifyAll();
            }
        }
    }

    /**
     * Closes the PDF documents without throwing exceptions
     */
    private void closeDocuments()
    {
        // Each document is closed in its own try so a failure closing the first still lets the
        // second be closed. Only IllegalStateException is swallowed; anything else propagates.
        try
        {
            if( firstDocument != null )
            {
                firstDocument.close();
            }
        }
        catch( IllegalStateException e )
        {
            // ignore it
        }
        try
        {
            if( secondDocument != null )
            {
                secondDocument.close();
            }
        }
        catch( IllegalStateException e )
        {
            // ignore it
        }
    }

    /**
     * @return the source where any error occur
     */
    public BasePresenter.ERROR_SOURCE getErrorSource()
    {
        return errorSource;
    }

    /**
     * Prepare all object for the comparison. Running the comparison must be
     * done with runCompare().
     *
     * @param firstSource
     *            the first PDF
     * @param secondSource
     *            the second PDF
     * @param listener
     *            -
     *            the listener which consumes the created data (forwarded by the
     *            comparer implementation)
     * @throws IOException
     *             if any pdf file cannot be read
     * @throws InvalidLicenseException
     *             if the user has not the rights to do the comparison
     * @throws PdfcException Wrapper for other exceptions
     */
    private void prepareDocuments( final PdfSource firstSource, final PdfSource secondSource,
            final DataGeneratorListener listener ) throws IOException, InvalidLicenseException, PdfcException
    {
        session = PdfcSession.getSession();
        Properties sessionProperties = session.getSessionProperties();
        sessionProperties.put("First file name", firstSource.getName());
        sessionProperties.put("Second file name", secondSource.getName());
        sessionProperties.put("document.first.file", firstSource);
        sessionProperties.put("document.second.file", secondSource);
        session.setSessionProperties(sessionProperties);

        // The license is checked before any document is read or progress is sent, so a denied
        // comparison does no parsing work.
        DocumentParserTask.checkLicense(true, !PageDataGenerator.isWebserverPluginLoaded() && !PageDataGenerator.isGuiOrStandalone(), false, PageDataGenerator.isWebserverPluginLoaded());
        startTime = System.currentTimeMillis();

        listener.addData(new ProgressState(State.START, 0.0f, startTime));
        renderCache = session.getStoreMap();
        InfoData infoData = new InfoData(firstSource, secondSource, profile);
        listener.addData(infoData);

        String firstFileName = firstSource.getPath() != null ? firstSource.getPath() : firstSource.getName();
        String secondFileName = secondSource.getPath() != null ? secondSource.getPath() : secondSource.getName();
        LOGGER.info( Msg.getMsg( "Status.Scanning", firstFileName ) ); //$NON-NLS-1$
        errorSource = BasePresenter.ERROR_SOURCE.FIRST_PDF;

        // The NOCMAP filter key decides whether the textNoCharMapping feature is kept in the set
        // of features to parse.
        final boolean cmapWithCmapfile = profile.getString(PDFCProperty.FILTERS).contains(NO_CMAP_FILTER_KEY);

        DocumentFactory.FEATURE[] autoFeatures = DocumentFactory.FEATURE.values();

        if( !SettingUtil.isParseStructure( profile ) )
        {
            // Structure parsing is dropped from the feature set unless the profile asks for it.
            autoFeatures = Arrays.asList( autoFeatures ).stream().filter(
                    f -> f != FEATURE.structure ).collect( Collectors.toList() )
                    .toArray( new FEATURE[0] );
        }
        if( !cmapWithCmapfile )
        {
            autoFeatures = Arrays.asList( autoFeatures ).stream().filter(
                    f -> f != FEATURE.textNoCharMapping ).collect( Collectors.toList() )
                    .toArray( new FEATURE[0] );
        }
        List<String> filters = FilterFactory.getConfiguredFilterNames( profile );
        // Images are only needed for invisible-element checks with clipping, for image comparison
        // or for OCR; otherwise image parsing can be skipped when a cached parse exists.
        boolean noVisualCheck = !( filters.contains( "INVISIBLEELEMENTS" )
                && profile.getBool( "COMPUTE_CLIPPING" ) )
                && !profile.getString( PDFCProperty.COMPARE_TYPES ).contains( CompareType.IMAGE.name() );
        boolean ocrEnabled = filters.contains( "OCR" );
        boolean skipImages = noVisualCheck && !ocrEnabled;

        try (PdfcSession.DocumentScope scope = session.createScope(true))
        {
            // autoFeatures is reassigned here and reused for the second document, so removing
            // images for the first also removes them for the second.
            if( skipImages && scope.getCache().isParsingFinished() )
            { // Parsing Images done => Use it from cache
                autoFeatures = Arrays.stream( autoFeatures ).filter(
                        f -> f != FEATURE.images ).toArray( FEATURE[]::new );
            }

            firstDocument = DocumentReader.getInstance().readDocumentReduced( firstSource, autoFeatures );
            firstDocument.setProfile( profile );
        }
        LOGGER.info( Msg.getMsg( "Status.Scanning", secondFileName ) ); //$NON-NLS-1$
        try (PdfcSession.DocumentScope scope = session.createScope(false))
        {
            if( skipImages && scope.getCache().isParsingFinished() )
            {
                autoFeatures = Arrays.stream( autoFeatures ).filter(
                        f -> f != FEATURE.images ).toArray( FEATURE[]::new );
            }
            errorSource = BasePresenter.ERROR_SOURCE.SECOND_PDF;
            secondDocument = DocumentReader.getInstance().readDocumentReduced( secondSource, autoFeatures );
            secondDocument.setProfile( profile );
        }
        catch( PdfcException e )
        {
            // The first document is already open at this point and would leak if the second fails
            // to read. Only PdfcException is handled; other failures are left to prepare's catch,
            // which closes both.
            firstDocument.close();
            throw e;
        }
        errorSource = BasePresenter.ERROR_SOURCE.PREPARE;

        progressReporter = new ProgressReporter(listener);
        comparer = createComparer(listener, progressReporter, renderCache);
        comparer.applyProperties(properties);

        List<DocumentPreAnalyze> preAnalyze = createPreAnalyzers(profile, comparer.getPreAnalyzeFeatures());
        renderCache.setPageMapping( profile );
        // Both branches give each document half of the initial progress, so the bar starts at 1.0
        // (0.5 + 0.5) before any further progress values are sent.
        if( !preAnalyze.isEmpty() )
        {
            setBothProgress( 0.5f ); // on pre-analyze: use page size, to define half the progress
            addPageSizes( true, listener );
            addPageSizes( false, listener );

            // run pre analysis in own thread
            final PdfcSession threadSession = PdfcSession.createSession(new PdfcRenderCache());
            threadSession.setThreadLocal();
            try
            {
                Callable<Void> job = new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        // Each thread gets its own analyzer list because runPreAnalysis removes
                        // finished analyzers from the list it is given.
                        runPreAnalysis(firstSource, true, createPreAnalyzers(profile, comparer.getPreAnalyzeFeatures()));
                        return null;
                    }
                };
                ThreadPool.Work<Void> work = ThreadPool.DEFAULT.startSubThread( job, session );

                runPreAnalysis(secondSource, false, createPreAnalyzers(profile, comparer.getPreAnalyzeFeatures()));
                // Waits for the first document's analysis; its failure surfaces here and is
                // wrapped as PdfcException.
                work.get();
            }
            catch (Exception e)
            {
                throw PdfcException.create(e);
            }
            finally
            {
                // The original session must be restored on this thread, even on failure, because
                // later steps use the thread-local session.
                threadSession.resetThreadLocal();
                session.setThreadLocal();
            }
            listener.addData(new ProgressState(State.COMPARING, 3.0f));
        }
        else
        {
            setBothProgress( 0.5f ); // on pre-analyze: use page size, to define half the progress
            addPageSizes( true, listener );
            addPageSizes( false, listener );

            listener.addData(new ProgressState(State.COMPARING, 3.0f));
        }

        errorSource = BasePresenter.ERROR_SOURCE.COMPARE;

        runner = new ComparePipeline(infoData, comparer, listener, progressReporter);

        LOGGER.info( Msg.getMsg( "Status.Start" ) ); //$NON-NLS-1$

        // The parser tasks are only created here; they start in runCompare.
        firstParser = new DocumentParserTask( firstDocument, firstFileName, renderCache.get( true ),
                progressReporter, runner, true, properties, getLimit( firstSource ), profile );
        secondParser = new DocumentParserTask( secondDocument, secondFileName, renderCache.get( false ),
                progressReporter, runner, false, properties, getLimit( secondSource ), profile );
    }


    /**
     * Send the page sizes of one document to the listener.
     * @param firstPdf true for the first document, false for the second
     * @param listener the listener that receives the page data
     * @throws IOException if an IO error occurs
     */
    private void addPageSizes( boolean firstPdf, DataGeneratorListener listener ) throws IOException
    {
        try (PdfcSession.DocumentScope scope = session.createScope( firstPdf ))
        {
            int pageIndex = 0;
            // The 100000 cap bounds the loop if page sizes never end; normally a null size marks
            // the last page.
            for( ; pageIndex < 100000; pageIndex++ )
            {
                Dimension size = renderCache.get( firstPdf ).getPageSize( pageIndex );
                if( size == null )
                {
                    break;
                }

                listener.addData( new PageDataImpl( pageIndex, firstPdf, size.width, size.height ) );
            }
        }
    }

    /**
     * Do the pre analysation for the current document source.
     * @param source The current source
     * @param firstPdf Is it the first (true) or second source (false)
     * @param preAnalyze The active analyze instances
     * @throws PdfcException if the document cannot be read
     */
    private void runPreAnalysis( PdfSource source, boolean firstPdf, List<DocumentPreAnalyze> preAnalyze )
            throws PdfcException
    {
        LOGGER.info(Msg.getMsg("Status.Setting" + (firstPdf ? "First" : "Second") + "File", source.getName()));

        List<DocumentPreAnalyze> doneAnalyze = new ArrayList<>();
        if( !preAnalyze.isEmpty() )
        {
            //collect the features required by the pre analyses. If one don't have features, all features must be used.
            Set<FEATURE> features = new HashSet<>();
            for( DocumentPreAnalyze pre : preAnalyze )
            {
                Set<FEATURE> reqFeatures = pre.getRequiredFeatures();
                if( reqFeatures == null || features == null )
                {
                    features = null;
                    continue;
                }
                features.addAll( reqFeatures );
            }
            FEATURE[] preloadedFeatures = features != null ? features.toArray(
                    new FEATURE[0] ) : null;

            // Under NOCMAP, the all-features case is expanded to a full set so textNoCharMapping
            // can be added to it.
            if( profile.getString( PDFCProperty.FILTERS ).contains( NO_CMAP_FILTER_KEY ) )
            {
                features = preloadedFeatures == null
                        ? new HashSet<>( Arrays.asList( FEATURE.values() ) )
                        : new HashSet<>( Arrays.asList( preloadedFeatures ) );
                features.add( FEATURE.textNoCharMapping );
                preloadedFeatures = features.toArray( new FEATURE[0] );
            }
            try (PdfcSession.DocumentScope scope = session.createScope( firstPdf );
                 Document document = DocumentReader.getInstance().readDocumentReduced( source, preloadedFeatures ))
            {
                EnumerationProgress enumer = MultiEnumerationProgress.getPages( document, FilterUtils.getPageRange(profile, firstPdf) );
                // The loop stops early once every analyzer has reported finished, so the rest of
                // the document is not read.
                while (enumer.hasMoreElements() && !preAnalyze.isEmpty())
                {
                    Page page = enumer.nextElement();
                    for (DocumentPreAnalyze analyze : preAnalyze)
                    {
                        analyze.analyze(page, firstPdf, enumer.hasMoreElements());
                        if (analyze.isFinished())
                        {
                            doneAnalyze.add(analyze);
                        }
                    }
                    if (!doneAnalyze.isEmpty())
                    {
                        // Finished analyzers are removed after the inner loop, not during it, to
                        // avoid changing the list while iterating.
                        preAnalyze.removeAll(doneAnalyze);
                        doneAnalyze.clear();

                    }
                    // Pre-analysis adds up to 1.5 per document on top of the 0.5 page-size share.
                    // With both documents done this gives 2.0 + 1.0 = 3.0, the value sent when
                    // comparing starts.
                    setProgress(firstPdf, (float) (enumer.getProgress() * 1.5));
                }
            }
        }
        // The language comes from the session property for this document and may be null if none
        // was set.
        source.setLanguage(session.getSessionProperties().getProperty(
                "document." + (firstPdf ? "first" : "second") + ".language"));
        LOGGER.debug(Msg.getMsg("Status.SettingFirstFile" + ".language", source.getLanguage()));
    }

    /**
     * Create pre analyzer instances.
     * @param profile The profile
     * @param preAnalyzeFeatures The initial features
     * @return The list of pre analyzers
     */
    private List<DocumentPreAnalyze> createPreAnalyzers(IProfile profile, List<FeatureKey> preAnalyzeFeatures)
    {
        // Analyzers that are already finished on creation are dropped. Of the rest, only those
        // providing at least one requested feature are kept; each is added at most once because of
        // the break.
        List<DocumentPreAnalyze> analyzers = PluginManager.get(DocumentPreAnalyzeFactory.class).stream() //
                .map(factory -> factory.createAnalyzer(profile)) //
                .filter(analyzer -> !analyzer.isFinished()) //
                .collect(Collectors.toList());
        List<DocumentPreAnalyze> result = new ArrayList<>();
        for (DocumentPreAnalyze analyze : analyzers)
        {
            for (FeatureKey key : analyze.getProvidedPreAnalyzeFeatures())
            {
                if (preAnalyzeFeatures.contains(key))
                {
                    result.add(analyze);
                    break;
                }
            }
        }
        return result;
    }

    /** last progress value */
    private float firstProgress = 0;

    /** last progress value */
    private float secondProgress = 0;

    /**
     * Set the progress of one source and send the sum of both progress values.
     * @param firstPdf is it the first (true) or second source (false)
     * @param progress The progress value of this source
     */
    private synchronized void setProgress(boolean firstPdf, float progress)
    {
        // Synchronized because the two pre-analysis threads report progress at the same time; the
        // sum sent covers both documents.
        if (firstPdf)
        {
            firstProgress = progress;
        }
        else
        {
            secondProgress = progress;
        }
        listener.addData(new ProgressState(State.COMPARING, firstProgress + secondProgress, startTime));
    }

    /**
     * Set the progress of both source to the specified value (value is the progress for this source).
     * @param progress The progress
     */
    private synchronized void setBothProgress(float progress)
    {
        firstProgress = progress;
        secondProgress = progress;
        listener.addData(new ProgressState(State.COMPARING, firstProgress + secondProgress, startTime));
    }

    /**
     * Return the limit for the compare.
     *
     * @param source the file source. Known parameter is "LIMIT"
     * @return the limit
     */
    private int getLimit( PdfSource source )
    {
        // A missing or non-numeric LIMIT means unlimited (Integer.MAX_VALUE); for example "abc"
        // yields no limit rather than an error.
        String limitStr = SourceMetaAccessor.getMetaProperties( source ).get( "LIMIT" );
        if( limitStr == null )
        {
            return Integer.MAX_VALUE;
        }
        try
        {
            return Integer.parseInt( limitStr );
        }
        catch( NumberFormatException e )
        {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Initialize all objects for comparison and allocate resources (like open files). Run the comparison with {@link #runCompare()}.
     *
     * @param pdf1
     *            first pdf or PDF folder
     * @param pdf2
     *            second pdf or PDF folder
     * @param listener
     *            necessary for the compare process
     * @throws Exception if an exception was thrown
     */
    public void prepare( final PdfSource pdf1, final PdfSource pdf2, final DataGeneratorListener listener )
            throws Exception
    {
        if( pdf1 == null )
        {
            errorSource = BasePresenter.ERROR_SOURCE.FIRST_PDF;
            throw new IllegalArgumentException( "AbstractComparator requires a PDF source as first argument" ); //$NON-NLS-1$
        }
        if( pdf2 == null )
        {
            errorSource = BasePresenter.ERROR_SOURCE.SECOND_PDF;
            throw new IllegalArgumentException( "AbstractComparator requires a PDF source as second argument" ); //$NON-NLS-1$
        }
        if( listener == null )
        {
            errorSource = BasePresenter.ERROR_SOURCE.PREPARE;
            throw new IllegalArgumentException( "AbstractComparator requires a result listener as third argument" ); //$NON-NLS-1$
        }

        this.listener = listener;
        // Without highlight data, the caller's listener is wrapped; every chunk is still forwarded
        // unchanged.
        if( !properties.isCreateHighlightData() )
        {
            this.listener = new ForwardingDataGeneratorListener( listener );
        }

        try
        {
            prepareDocuments(pdf1, pdf2, this.listener);
        }
        catch (InvalidLicenseException e)
        {
            // Documents opened before the failure are closed, so a failed prepare leaves no open
            // files.
            closeDocuments();
            throw e;
        }
        catch (Exception | Error e)
        {
            closeDocuments();
            throw e;
        }
    }

    /**
     * A very simple and slow algorithm to find difference groups.
     *
     * @param list1 the elements from the first page
     * @param list2 the elements from the second page
     * @param profile the profile
     * @param usePostCompare whether the post compare should be used
     * @return the difference groups
     */
    public static List<CompareDiffGroup> simpleDiff( List<@Nonnull DrawableElement> list1,
            List<@Nonnull DrawableElement> list2, IProfile profile, boolean usePostCompare )
    {
        return ContinuousDiffer.simpleDiff( list1, list2, profile, usePostCompare );
    }

    /**
     * Forwarding listener: This allows to use internally a listener and chain after it.
     */
    static public class ForwardingDataGeneratorListener implements DataGeneratorListener
    {

        private DataGeneratorListener wrappedListener;

        /**
         * Create a forwarding listener.
         *
         * @param wrappedListener - the listener where the data are forwarded to
         */
        public ForwardingDataGeneratorListener( DataGeneratorListener wrappedListener )
        {
            this.wrappedListener = wrappedListener;
        }

        @Override
        public void addData( Chunk data )
        {
            wrappedListener.addData( data );
        }

    }

    /**
     * Stop the comparison threads
     *
     * @param transitionState
     *            the intermediate state like {@link State#CANCELING}
     * @throws InterruptedException
     *             if the waiting for the compare threads is interrupted
     */
    public void stopThreads( State transitionState ) throws InterruptedException
    {
        // Both parsers are stopped before the pipeline gets its stop signal.
        progressReporter.setState(transitionState);
        progressReporter.addData(new ProgressState(transitionState));
        StoppableCallable.CallableState state1 = firstParser.stop();
        PDFCCore.LOGGER_COMPARE.debug("Parser1 thread ended, state is " + state1);
        StoppableCallable.CallableState state2 = secondParser.stop();
        PDFCCore.LOGGER_COMPARE.debug("Parser2 thread ended, state is  " + state2);

        runner.sendStopSignal();
        PDFCCore.LOGGER_COMPARE.debug("Comparer thread terminated");
        synchronized( finishLock )
        {
            // Blocks until executeComparison's finally sets finished. The wait is skipped if
            // runCompare never started, since then nothing would notify.
            if( !finished && firstParserWork != null )
            {
                finishLock.wait();
            }
        }
    }

    /**
     * Write additional data into the output stream; this is only possible after be prepared.
     * @param os the stream, the data is written on
     * @throws IOException If the data cannot be written
     */
    public void writeOnPause(ObjectOutputStream os) throws IOException
    {
        // The write order here must match the read order in restore exactly. swapAll runs after
        // the progress reporter is written and before the remaining state.
        os.writeObject(progressReporter);
        renderCache.swapAll();
        os.writeObject(errorSource);
        os.writeLong(startTime);
        os.writeObject(comparer);
        os.writeObject(runner);
        os.writeObject(firstParser);
        os.writeObject(secondParser);
    }

    /**
     * Run the compare process.
     *
     * @throws Exception if an exception was thrown
     */
    public void runCompare() throws Exception
    {
        // Both parsers start as sub threads sharing this session; executeComparison then blocks on
        // the pipeline in the calling thread.
        firstParserWork = ThreadPool.DEFAULT.startSubThread( firstParser, session );
        secondParserWork = ThreadPool.DEFAULT.startSubThread( secondParser, session );
        executeComparison();
    }

    /**
     * Read additional data from the input stream; this replace the {@link #prepare(PdfSource, PdfSource, DataGeneratorListener)}.
     * @param is the stream, the data is read from
     * @param pdf1 first pdf or PDF folder
     * @param pdf2 second pdf or PDF folder
     * @param dgl necessary for the compare process
     * @throws Exception if an exception was thrown
     */
    public void restore(ObjectInputStream is, final PdfSource pdf1, final PdfSource pdf2,
            final DataGeneratorListener dgl) throws Exception
    {
        try {
            listener = dgl;
            if( !properties.isCreateHighlightData() )
            {
                listener = new ForwardingDataGeneratorListener( listener );
            }
            session = PdfcSession.getSession();
            progressReporter = (ProgressReporter)is.readObject();
            progressReporter.reset(listener);
            renderCache = session.getStoreMap();
            errorSource = (BasePresenter.ERROR_SOURCE)is.readObject();
            startTime = is.readLong();
            comparer = (PageDataGenerator)is.readObject();
            // The comparer is re-linked with the raw dgl, not the possibly wrapping listener used
            // elsewhere.
            reInitComparer(comparer, dgl, progressReporter, renderCache);
            runner = (ComparePipeline)is.readObject();

            try (PdfcSession.DocumentScope scope = session.createScope( true ))
            {
                // Each document is reopened inside its own document scope before the parser state
                // that references it is read and reset.
                firstDocument = DocumentReader.getInstance().readDocument( pdf1 );
                firstParser = (DocumentParserTask)is.readObject();
                firstParser.reset(firstDocument, renderCache.get(true), progressReporter, runner, properties);
                // The parsers were stopped by the pause; stopJobDone is called after reset to
                // clear that state before runCompare restarts them.
                firstParser.stopJobDone();
            }
            try (PdfcSession.DocumentScope scope = session.createScope( false ))
            {
                secondDocument = DocumentReader.getInstance().readDocument( pdf2 );
                secondParser = (DocumentParserTask)is.readObject();
                secondParser.reset(secondDocument, renderCache.get(false), progressReporter, runner, properties);
                secondParser.stopJobDone();
            }

            runner.reset(new InfoData(pdf1, pdf2, profile), comparer, listener, progressReporter);
        } catch (Exception | Error e) {
            // Any restore failure is reported as ERROR to the listener before the documents are
            // closed and the error is rethrown.
            listener.addData( new ProgressState( State.ERROR ));
            closeDocuments();
            throw e;
        }
    }

    /**
     * Close all pdf files.
     */
    public void cleanUp()
    {
        closeDocuments();
    }
}
