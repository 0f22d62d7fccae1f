package com.inet.adhoc.server.io;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.model.ReportTypesMapVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.LayoutCleaner;
import com.inet.adhoc.server.PageHolder;
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.cache.impl.upload.UploadData;
import com.inet.adhoc.server.cache.LayoutSession;
import com.inet.adhoc.server.handler.DataViewPageHandler;
import com.inet.adhoc.server.handler.DatasourcePageHandler;
import com.inet.adhoc.server.handler.IEngineCreator;
import com.inet.adhoc.server.handler.PageHandler;
import com.inet.adhoc.server.handler.PageSettings;
import com.inet.adhoc.server.handler.ReportState;
import com.inet.adhoc.server.handler.TablePageHandler;
import com.inet.lib.util.SecurityUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.cache.EngineFactoryImpl;
import com.inet.report.ef;
import com.inet.report.i18n.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * A Report engine factory for the ad hoc server.
 * <p>
 * It fills the engines with the pages of the {@link ServerSession} object, handled by the {@link PageHolder} of the
 * {@link LayoutSession} object.
 */
public class AdHocEngineFactory extends EngineFactoryImpl implements IRequestHandler, IEngineCreator, PropertiesChecker {

    /**
     * Supplies the handler for each command in handleRequest and receives the cache passed to
     * setCache.
     */
    private final RequestHandlerFactory engineCreator;

    private ServerSession server;

    private LayoutSession reportCache;

    /**
     * Two minutes in milliseconds: 2 * 60 * 1000 = 120000. Layout flags are recomputed at most
     * once per interval.
     */
    private long updateInterval = 2 * 60 * 1000;

    /**
     * Zero makes the first call to hasLayouts or hasDataViews always refresh the flags.
     */
    private long lastUpdate = 0;

    private boolean dataViewsFound = false;

    private boolean layoutsFound = false;

    /**
     * @param engineCreator {@link RequestHandlerFactory}
     * @param cache {@link LayoutSession}
     * @param clientLocale the locale of the client
     * @param server {@link ServerSession}
     */
    public AdHocEngineFactory( RequestHandlerFactory engineCreator, LayoutSession cache, Locale clientLocale,
                               ServerSession server ) {
        this.engineCreator = engineCreator;
        this.reportCache = cache;
        this.server = server;
        if( clientLocale != null ) {
            server.setUserLocale( clientLocale );
        }
    }

    /**
     * Handle a request by calling the handler for its AHCommand.
     *
     * @param request {@link IRequest}
     * @param isValid a boolean.
     * @return the response of the handler
     * @throws com.inet.adhoc.io.ResponseException exceptions are thrown if ErrorResponse occurs
     */
    @Override
    public IResponse handleRequest( IRequest request, boolean isValid ) throws ResponseException {
        AHCommand command = request.getCommand();
        RequestHandler2 handler = engineCreator.getHandler( server, command, this );
        IResponse response = handler.handleRequest( request );
        if( !response.isValidResponse() ) {
            // An invalid response is turned into an exception so callers only ever receive valid
            // responses.
            throw ResponseException.create( response );
        }
        return response;
    }

    /** {@inheritDoc} */
    @Override
    public void checkHtmlPageProperties( Properties pageProperties ) throws ReportException {
        // nothing to do
    }

    /** {@inheritDoc} */
    @Override
    public void checkProperties( Properties properties, Object username ) throws ReportException {
        Page reportPage = server.getPage( PageType.Report );
        if( reportPage == null ) {
            return;
        }
        VO voReport = reportPage.getUserChoices();
        if( voReport == null || reportCache == null ) {
            return;
        }
        // The user choices of the report page are expected to hold a layout location number in the
        // layout cache.
        NumberVO voLayoutLocation = (NumberVO)voReport;
        ReportTypeVO voLayout = reportCache.getLayout( voLayoutLocation.getNumber().intValue() );
        properties.put( "report", voLayout.getURL().toString() );
    }

    /**
     * This is empty.
     */
    @Override
    public void checkProperties( Engine engine, Properties properties, Object username ) throws ReportException {
    }

    /**
     * Fills a report engine with the information from pages saved at the <code>ServerSession</code>. If no page is
     * found for a certain <code>PageType</code> nothing happens.
     *
     * @param RDCProperties optional properties for the engine
     * @return Engine the new engine object.
     * @throws com.inet.report.ReportException by reaching an invalid or incomplete layout.
     * @throws com.inet.report.ReportException if an exception occurs while creating the new report
     */
    @Override
    public Engine createEngine( Properties RDCProperties ) throws ReportException {
        // create report engine object
        Engine engine = null;
        // The history count serves as the layout location: negative values build an empty layout,
        // others load a cached one.
        int layoutLocation = server.getHistoryCount();
        Long printTime = null;

        // Create an engine by a given layout location in the session history, or an empty one for a negative location.
        String subreport = RDCProperties.getProperty( "subreport" );
        if( subreport != null ) {
            // The subreport property is held back while the main engine is loaded and prepared,
            // and is put back before the properties are applied at the end.
            RDCProperties.remove( "subreport" );
        }
        if( RDCProperties.containsKey( "printtime" ) ) {
            String printTimeString = RDCProperties.getProperty( "printtime" );
            try {
                // An unparsable print time is ignored, so the engine keeps its default print date.
                printTime = Long.parseLong( printTimeString );
            } catch( Exception e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.warning( "Invalid printTime for ad hoc report: " + printTimeString );
                }
            }
        }
        if( layoutLocation < 0 ) {
            // create an empty layout with a blank page
            engine = RDC.createEmptyEngine( RDCProperties.getProperty( "export_fmt" ) );
            engine.setLocale( server.getUserLocale() );
            // A location of -2 turns the blank page to landscape while keeping the current paper
            // format.
            if( layoutLocation == -2 ) {
                // current paper format
                int papersize = engine.getReportProperties().getPaperFormat();
                // set the orientation of the blank page to landscape
                engine.getReportProperties().setPaperOrient( 2, papersize );
            }
            // connect an empty layout with the parameter values
            ef.a( null, engine, RDCProperties, null, null, true );
        } else {
            // load the layout with the selected location
            ReportTypeVO layout = null;
            if( reportCache != null ) {
                layout = reportCache.getLayout( layoutLocation );
            }
            if( layout == null ) {
                // A location with no cached layout, or no cache at all, means the layout was
                // removed from the session.
                throw new IllegalStateException( ErrorCodes.layoutRemoved.getI18nKey() );
            }
            URL layoutURL = layout.getURL();
            try {
                // The RDC properties are passed while loading so that properties given with the
                // request are applied while loading.
                engine = com.inet.report.RDC.loadEngine( layoutURL, layoutURL.openStream(),
                        RDCProperties.getProperty( "export_fmt" ), RDCProperties );
                // initialize engine locale
                engine.setLocale( server.getUserLocale() );
            } catch( IOException ex ) {
                // create a ReportException encapsulating IOException
                throw ReportExceptionFactory.createReportExceptionWithCause( ex,
                        ErrorCode.errorIOReadingEngine, layoutURL );
            }
        }

        if( printTime != null ) {
            // The print date is set before the page handlers fill the engine.
            engine.setPrintDate( new Date( printTime ) );
        }
        // connect all components with the engine
        prepareEngine( engine );
        if( subreport != null ) {
            RDCProperties.setProperty( "subreport", subreport );
        }
        // apply values and properties from RDC properties object
        ef.a( null, engine, RDCProperties, null, null, true );

        // save the engine to the file given by the system property saveEngine
        String saveEngine = SecurityUtils.getSystemProperty( "saveEngine" );
        // The engine is saved only when the saveEngine system property is set to a value that is
        // not blank.
        if( saveEngine != null && saveEngine.trim().length() > 0 ) {
            RDC.saveEngine( new File( saveEngine ), engine );
        }
        return engine;
    }

    /**
     * Take the user choices saved in the pages and set the information in the engine.
     *
     * @param engine to prepare
     * @throws ReportException creating exception if the page types are invalid.
     */
    private void prepareEngine( Engine engine ) throws ReportException {

        // Without a layout cache the engine gets no client locale and no page data.
        if( reportCache == null ) {
            return;
        }

        engine.setClientLocale( server.getUserLocale() );
        PageHolder pageHolder = reportCache.getPageHolder( server.getHistoryCount() );
        // the page types in the order in which they fill the engine
        PageType[] pageTypes = { PageType.Report, PageType.MailingLabel, PageType.Datasource, PageType.VisualLinking,
                PageType.DataView, PageType.Document, PageType.Column, PageType.Filter, PageType.Groups,
                PageType.Summary, PageType.Chart, PageType.Crosstab };

        ReportState reportState = pageHolder.getInfo();

        // pass the data of an upload
        PageSettings additionalSettings = new PageSettings();

        UploadData uploadData = reportCache.getUpload();
        if( uploadData != null && uploadData.getValues() != null && uploadData.getFieldNames() != null
                && uploadData.getColumnTypes() != null ) {
            additionalSettings.setNames( uploadData.getFieldNames() );
            additionalSettings.setIndexes( uploadData.getColumnTypes() );
            additionalSettings.setData( uploadData.getValues() );
        }
        additionalSettings.setServer( server );
        for( PageType pageType: pageTypes ) {
            PageHandler pageHandler = pageHolder.getHandler( pageType, reportCache.isDataViewMode() );
            Page page = server.getPage( pageType );

            if( pageHandler != null && page != null ) {
                VO choices = page.getUserChoices();
                if( choices != null ) {
                    // Handlers receive a copy so that filling the engine cannot change the choices
                    // stored in the session.
                    choices = choices.copy();
                }

                pageHandler.fillEngine( engine, choices, reportState, additionalSettings );
            }
        }
        // Only layout reports are cleaned; the cleaners run after all pages are filled, so they
        // see the final engine.
        if( pageHolder.getInfo().isLayoutReport() ) {
            LayoutCleaner cleaner = new LayoutCleaner();
            cleaner.clean( engine );
            TablePageHandler<?> pageHandler =
                (TablePageHandler<?>)pageHolder.getHandler( PageType.VisualLinking, false );
            if( pageHandler != null ) {
                pageHandler.clean( engine );
            }
            DatasourcePageHandler pageDS =
                (DatasourcePageHandler)pageHolder.getHandler( PageType.Datasource, false );
            if( pageDS != null ) {
                pageDS.clean( engine );
            }
            DataViewPageHandler pageDV =
                (DataViewPageHandler)pageHolder.getHandler( PageType.DataView, true );
            if( pageDV != null ) {
                pageDV.clean( engine );
            }
        }
    }

    /**
     * @return {@link ServerSession} the server
     */
    public ServerSession getServer() {
        return server;
    }

    /** {@inheritDoc} */
    @Override
    public Locale getUserLocale() {
        if( getServer() != null ) {
            return getServer().getUserLocale();
        } else {
            return Locale.getDefault();
        }
    }

    /**
     * <p>hasLayouts.</p>
     *
     * @return boolean
     */
    public boolean hasLayouts() {
        refreshLayoutFlags();
        return layoutsFound;
    }

    /**
     * <p>hasDataViews.</p>
     *
     * @return boolean
     */
    public boolean hasDataViews() {
        refreshLayoutFlags();
        return dataViewsFound;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return Msg.getMsg( "Local" );
    }

    private synchronized void refreshLayoutFlags() {
        // While the interval has not passed, the flags cached from the last refresh are returned.
        if( lastUpdate + updateInterval > System.currentTimeMillis() ) {
            //no update
            return;
        }
        // The timestamp is set before the flags are computed, so a failing computation is not
        // retried until the interval passes again.
        lastUpdate = System.currentTimeMillis();

        if( reportCache == null ) {
            layoutsFound = false;
            dataViewsFound = false;
            return;
        }
        Map reports = reportCache.getLayoutTree();
        if( reports == null || reports.size() == 0 ) {
            layoutsFound = false;
        } else {
            ReportTypesMapVO reportsMap = new ReportTypesMapVO();
            reportsMap.setReportTypesMap( reports );
            layoutsFound = reportsMap.hasLayouts();
        }

        // Data views count as available when the cache is accessible, when data view mode has at
        // least one view, or when an upload store exists.
        dataViewsFound = reportCache.isAccessible()
                || ( reportCache.isDataViewMode() && reportCache.getDataViews().size() > 0 )
                || reportCache.hasUploadStore();
    }

    /**
     * <p>Setter for the field <code>updateInterval</code>.</p>
     *
     * @param millis a long.
     */
    public void setUpdateInterval( long millis ) {
        // A value of zero or less makes every call to hasLayouts or hasDataViews refresh the
        // flags.
        updateInterval = millis;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isRemote() {
        return false;
    }

    /**
     * @param reportCache the reportCache to set
     */
    public void setCache( LayoutSession reportCache ) {
        this.reportCache = reportCache;
        // The request handler factory gets the same cache so its handlers and this factory agree.
        engineCreator.setCache( reportCache );
    }
}
