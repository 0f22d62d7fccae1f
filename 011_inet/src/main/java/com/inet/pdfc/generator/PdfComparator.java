/*
 * Drives a comparison of two PDF documents and reports its progress and results to a
 * DataGeneratorListener. compare checks its arguments and opens both sources. It then runs three
 * tasks on a fixed pool: one ReaderTask per document and the ComparisonRunner built around the
 * page comparer that a subclass supplies through createComparer. Each reader loads pages in order,
 * puts them into a shared RenderCache and feeds them to the runner. compare waits for the readers
 * and then the runner, sends finish or error messages, and closes both files. A cancel flag,
 * checked through checkCancelled, lets another thread stop the work between steps.
 */
package com.inet.pdfc.generator;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.DefaultConfiguration;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.generator.filter.CacheElementFilter;
import com.inet.pdfc.generator.filter.ContinuousElementFilter;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.FontListenerProvider;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageInfoData;
import com.inet.pdfc.generator.message.StateMessage;
import com.inet.pdfc.generator.model.ModelErrors;
import com.inet.pdfc.generator.model.text.TextElement;
import com.inet.pdfc.generator.rendercache.RenderCache;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.normalizers.chart.ChartNormalizer;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.textselection.TextSelectionItem;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.font.otf.OTFPool;

import inet.elements.DrawableElement;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * The base class for a PDF comparison
 */
public abstract class PdfComparator {

    /**
     * Read in the constructor for font scanning, passed to the runner and InfoData messages, and
     * consulted for the text align ratio when text selections are collected.
     */
    private final IConfiguration config;

    /** boolean shows if the task was canceled */
    private boolean cancelled = false;

    /** The logger for this class. */
    private static final Logger logger = Logger.getLogger( "PdfComparator" );

    /**
     * Stores the configuration and, when OTF scanning is on, passes the ';'-separated directories
     * to OTFPool.init. The list counts as present if at least one entry is non-blank; an empty
     * setting splits to one blank entry, so it does not count. With no list on a system whose
     * os.name contains "os x", the system and user Library/Fonts folders are used instead.
     * Otherwise OTFPool.init is not called at all. A configured list is passed on as split, blank
     * entries included.
     */
    protected PdfComparator( IConfiguration config )
    {
        this.config = config;
        if( config.getBool( PDFCProperty.SCAN_OTF_DIRECTORIES ) )
        {
            String[] otfDirectories = config.getString( PDFCProperty.OTF_DIRECTORIES ).split( ";" );
            boolean hasDirectories = false;
            for( String directory : otfDirectories )
            {
                if( !directory.trim().isEmpty() )
                {
                    hasDirectories = true;
                    break;
                }
            }
            if( !hasDirectories && System.getProperty( "os.name" ).toLowerCase().contains( "os x" ) )
            {
                hasDirectories = true;
                otfDirectories = new String[] { "/Library/Fonts", System.getProperty( "user.home" ) + "/Library/Fonts" };
            }
            if( hasDirectories )
            {
                OTFPool.init( otfDirectories );
            }
        }
    }

    /**
     * @return the configuration of this comparison
     */
    protected IConfiguration getConfig()
    {
        return config;
    }

    /**
     * Called once per compare, after both page counts are known; the result is handed to the
     * ComparisonRunner that runs alongside the readers.
     */
    protected abstract PageComparer<PDFPage> createComparer( DataGeneratorListener listener, ComparisonProgress progress, RenderCache cache );

    /**
     * Compares two PdfSource-Files.
     *
     * @param pdf1 the left file
     * @param pdf2 the right file
     * @param listener the DataGeneratorListener which receives the status
     *            messages from the comparison
     * @throws Exception if any comparison fails
     */
    public void compare( PdfSource pdf1, PdfSource pdf2, DataGeneratorListener listener ) throws Exception
    {

        PDFFile file1 = null;
        PDFFile file2 = null;
        // The phase that an error is attributed to in the ErrorData sent on failure. It moves from
        // PREPARE to COMPARE once both files are open, then follows whichever future is being
        // awaited.
        BasePresenter.ERROR_SOURCE status = BasePresenter.ERROR_SOURCE.PREPARE;
        try
        {
            if( pdf1 == null )
            {
                throw new IllegalArgumentException( "PdfComparator requires a PDF source as first argument" );
            }
            if( pdf2 == null )
            {
                throw new IllegalArgumentException( "PdfComparator requires a PDF source as second argument" );
            }
            if( listener == null )
            {
                throw new IllegalArgumentException( "PdfComparator requires a result listener as third argument" );
            }
            // Init model
            ModelErrors.init( true, ChartNormalizer.getInstance() );

            // Created before any message is sent, so the listener can reach page content through
            // it. The same cache is filled by both readers and given to the comparer and the
            // runner.
            RenderCache renderCache = createImageCache();
            listener.setPageContentAccess( renderCache );

            listener.addData( new StateMessage( StateMessage.StateType.STATE_START ) );
            listener.addData( new InfoData( pdf1, pdf2, config ) );

            // get pdf1
            logger.info( Messages.getMsg( "Status.Scanning", pdf1.getName() ) );

            file1 = pdf1.getContent();

            file1.setFontGenerationListener( FontListenerProvider.getListener() );

            // get pdf2
            logger.info( Messages.getMsg( "Status.Scanning", pdf2.getName() ) );

            try
            {
                file2 = pdf2.getContent();
            }
            catch( IOException e )
            {
                //cleanup any resources allocated when processing the first file
                file1.close();

                // file1 stays non-null here, so the finally block still calls close on it
                // afterwards.
                throw e;
            }
            file2.setFontGenerationListener( FontListenerProvider.getListener() );

            // now compare
            logger.info( Messages.getMsg( "Status.SettingFirstFile", pdf1.getName() ) );
            logger.info( Messages.getMsg( "Status.SettingSecondFile", pdf2.getName() ) );

            status = BasePresenter.ERROR_SOURCE.COMPARE;

            // Only a cancellation requested before this point stops compare here; later requests
            // are seen by the reader tasks between page steps.
            checkCancelled();

            PDFFile pdfFile1 = file1;
            PDFFile pdfFile2 = file2;

            int count1 = pdfFile1.getNumPages();
            int count2 = pdfFile2.getNumPages();
            ComparisonProgress progress = new ComparisonProgress( count1, count2, listener );

            listener.addData( new InfoData( pdf1, pdf2, count1, count2, config ) );

            PageComparer<PDFPage> compare = createComparer( listener, progress, renderCache );
            ComparisonRunner comparison = new ComparisonRunner( config, compare, listener, renderCache );
            comparison.setPageCounts( count1, count2 );

            long started = System.currentTimeMillis();
            logger.info( Messages.getMsg( "Status.Start" ) );

            // Three threads let both readers and the runner work at once; the readers hand pages
            // to the runner through startPage, comparePage and finishReader. shutdown only refuses
            // new tasks, and the three submitted tasks still run to the end.
            ExecutorService readerExecutor = Executors.newFixedThreadPool( 3 );
            Future<Void> reader1Future = readerExecutor.submit( new ReaderTask( renderCache, listener, progress, pdfFile1, count1, pdf1.getName(), comparison, true ) );
            Future<Void> reader2Future = readerExecutor.submit( new ReaderTask( renderCache, listener, progress, pdfFile2, count2, pdf2.getName(), comparison, false ) );
            Future<?> future = readerExecutor.submit( comparison );
            readerExecutor.shutdown();

            // The status is set before each get, so an ExecutionException is attributed to the
            // task being awaited. If the first reader fails, the status is FIRST_PDF. If the first
            // succeeds and the second fails, it is SECOND_PDF, and a runner failure is COMPARE.
            // Because the gets run in a fixed order, a failure in a later task is seen only after
            // the earlier tasks have finished.
            status = BasePresenter.ERROR_SOURCE.FIRST_PDF;
            reader1Future.get();
            status = BasePresenter.ERROR_SOURCE.SECOND_PDF;
            reader2Future.get();
            status = BasePresenter.ERROR_SOURCE.COMPARE;
            future.get();

            logger.info( Messages.getMsg( "Status.finished", Long.toString( System.currentTimeMillis() - started ) ) );
            // send the finish state in two steps, each after a short delay
            for( int i = 1; i <= 2; i++ )
            {
                Thread.sleep( 50 );
                listener.addData( new StateMessage( StateMessage.StateType.STATE_FINISH, i, 2.0F ) );
            }
        }
        catch( ModelErrors.ModelException error )
        {
            // Reached only for a ModelException thrown on this thread. One thrown inside a task
            // arrives wrapped in an ExecutionException and is unwrapped by the general handler
            // below.
            listener.addData( new ErrorData( error, status, true ) );
            throw error;
        }
        catch( CancellationException e )
        {
            /*
             * task was canceled, this is not an error but a
             * user command
             */
            return;
        }
        catch( InterruptedException e )
        {
            //Runnable has been interrupted
        }
        catch( Exception exception )
        {
            // Future.get wraps a task's failure, so the cause is reported and rethrown instead,
            // and listener and caller see, say, the reader's IOException. A cause that is an Error
            // leaves the wrapper in place.
            if( exception instanceof ExecutionException && exception.getCause() instanceof Exception )
            {
                exception = (Exception)exception.getCause();
            }
             
            logger.error( exception );
            listener.addData( new ErrorData( exception, status, true ) );
            throw exception;
        }
        catch( Error error )
        {
            logger.error( error );
            listener.addData( new ErrorData( error, status, true ) );
            throw error;
        }
        finally
        {
            // close files
            try
            {
                // Both files are closed on every exit path. An IllegalStateException from close is
                // swallowed so it does not replace an exception that is already propagating.
                if( file1 != null )
                    file1.close();
            }
            catch( IllegalStateException e1 )
            {
                // ignore
            }
            try
            {
                if( file2 != null )
                    file2.close();
            }
            catch( IllegalStateException e1 )
            {
                // ignore
            }
        }
    }

    /**
     * Overridable; the default gives each compare call a new RenderCache with its own temporary
     * directory.
     */
    protected RenderCache createImageCache()
    {
        return RenderCache.createInstance();
    }

    /**
     * check if the comparison was canceled, and throw
     * an exception if it was.
     *
     * @throws CancellationException if the task was cancelled
     */
    void checkCancelled() throws CancellationException
    {
        // compare catches this and returns without a finish or error message. ReaderTask catches
        // it, ends its loop and still notifies the runner.
        if( cancelled )
        {
            throw new CancellationException();
        }
    }

    /**
     * Cancel the task
     */
    public void cancel()
    {
        // Only sets the flag. Work stops at its next checkCancelled call, so a reader that is
        // loading or comparing a page finishes that step first.
        cancelled = true;
    }

    /**
     * Runs on a pool thread and loads every page of one document in order, passing each to the
     * shared cache, the comparison runner and the listener.
     */
    private class ReaderTask implements Callable<Void>
    {
        private RenderCache cache;
        private DataGeneratorListener listener;
        private ComparisonProgress progress;
        private int pageCount;

        private ComparisonRunner comparison;

        private boolean isFirstFile;
        private PDFFile pdfFile;
        private String fileName;

        private ReaderTask( RenderCache cache, DataGeneratorListener listener, ComparisonProgress progress, PDFFile pdfFile, int pageCount, String fileName, ComparisonRunner comparison, boolean isFirstFile ) throws Exception
        {
            this.cache = cache;
            this.listener = listener;
            this.progress = progress;
            this.pdfFile = pdfFile;
            this.pageCount = pageCount;
            this.fileName = fileName;
            this.comparison = comparison;
            this.isFirstFile = isFirstFile;
        }

        @Override
        public Void call() throws Exception
        {
            // Uses the file name, or #1/#2 by side when the source has none, so log lines show
            // which document is being read.
            Thread.currentThread().setName( "PDF Reader " + ( fileName != null ? fileName : ( isFirstFile ? "#1" : "#2" ) ) );
            int i = 0;
            try
            {
                for( ; i < pageCount; i++ )
                {
                    checkCancelled();
                    // The runner learns of page i before it is loaded; comparePage follows only
                    // after the page is cached and its text selections are gathered.
                    comparison.startPage( i );
                    PDFPage pdfPage = pdfFile.getPage( i, false, null, null, null, false );
                    // A null page is skipped: it is not cached, gets no PageInfoData and does not
                    // advance progress.
                    if( pdfPage != null )
                    {
                        // A page that loaded with an error ends this reader; the error leaves call
                        // and reaches compare through the future.
                        if( pdfPage.getRecentError() != null )
                        {
                            throw pdfPage.getRecentError();
                        }
                        checkCancelled();

                        // putPage records the page size at once and starts rendering, so later
                        // requests for this page find it.
                        cache.putPage( isFirstFile, i, pdfPage );
                        PageInfoData pageInfoData = new PageInfoData( i );
                        pageInfoData.setSize( isFirstFile, pdfPage.getWidth(), pdfPage.getHeight() );
                        collectTextSelections( pdfPage, pageInfoData );

                        comparison.comparePage( pdfPage, isFirstFile );
                        checkCancelled();
                        listener.addData( pageInfoData );

                        progress.pageDone( isFirstFile );
                        checkCancelled();
                    }
                }
                return null;
            }
            catch( CancellationException consumed )
            {
                // ignore
            }
            catch( InterruptedException e )
            {
                // ignore
                logger.debug( e.getMessage() );
                // Interruption ends the reader quietly, and the finally block still runs.
                return null;
            }
            finally
            {
                // Runs whether all pages were read, the task was cancelled or a page failed, so
                // the runner is always told this reader has stopped.
                comparison.finishReader( isFirstFile );
            }
            return null;
        }

        /**
         * Gathers the text of one page as selection items for this side. A throwaway configuration
         * forces continuous text-only comparison and copies only the text align ratio from the
         * comparison settings. The visible elements pass through the cache filter and then the
         * continuous filter, both with a null presenter. Each TextElement left over becomes a
         * TextSelectionItem in the page info's list for this side, and other elements are only
         * logged at debug level.
         */
        private void collectTextSelections( PDFPage pdfPage, PageInfoData pageInfoData )
        {
            IConfiguration configuration = new DefaultConfiguration();
            configuration.putObject( PDFCProperty.CONTINUOUS_COMPARE, Boolean.TRUE );

            configuration.putObject( PDFCProperty.CONTINUOUS_COMPARE_TYPES, CompareType.TEXT );

            configuration.putObject( PDFCProperty.TEXT_ALIGN_RATIO, PdfComparator.this.config.getObject( PDFCProperty.TEXT_ALIGN_RATIO ) );

            List<DrawableElement> tempList = pdfPage.getAttachedList().getListOfVisibleElements();
            List<DrawableElement> elements;

            BasePresenter presenter = null;
            CacheElementFilter cacheElementFilter = new CacheElementFilter( configuration, cache );
            List<DrawableElement> removedList = cacheElementFilter.filter( pageInfoData.getPageIndex(), tempList, isFirstFile, presenter );
            ContinuousElementFilter elementFilter = new ContinuousElementFilter( configuration );
            elements = elementFilter.filter( pageInfoData.getPageIndex(), removedList, isFirstFile, presenter );

            List<TextSelectionItem> selections = pageInfoData.getSelections( isFirstFile );
            for( DrawableElement element : elements )
            {
                if( element instanceof TextElement )
                {
                    TextSelectionItem item = new TextSelectionItem( (TextElement)element, isFirstFile, pageInfoData.getPageIndex() );
                    selections.add( item );
                }
                else
                {
                    logger.debug( element + " IST KEIN TEXTWORD SONDERN " + element.getClass().getName() );
                }
            }
        }
    }
}
