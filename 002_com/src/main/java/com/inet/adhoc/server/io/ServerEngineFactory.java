/*
 * Creates engines for one user session and routes that session's requests. handleRequest picks a
 * RequestHandler for each command and turns invalid responses into ResponseException. createEngine
 * either builds an empty engine or loads the chosen layout from the layout cache.
 * fillEngineFromPages then lets each page's handler apply the session's choices in the fixed
 * pageTypes order and, for layouts, runs the clean passes; the properties checker is applied last.
 * The methods share the session data, the layout cache (also held by the handler factory) and
 * time-cached flags for layouts and data views.
 */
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
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.PageCleaner;
import com.inet.adhoc.server.PageHolder;
import com.inet.adhoc.server.cache.LayoutCache;
import com.inet.adhoc.server.cache.impl.upload.UploadData;
import com.inet.adhoc.server.handler.DataInfo;
import com.inet.adhoc.server.handler.DatasourcePageHandler;
import com.inet.adhoc.server.handler.FieldLoader;
import com.inet.adhoc.server.handler.IEngineCreator;
import com.inet.adhoc.server.handler.PageHandler;
import com.inet.adhoc.server.handler.PageInfo;
import com.inet.adhoc.server.handler.VisualLinkingPageHandler;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.EngineInfo;
import com.inet.report.PropertiesChecker;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.cache.EngineFactoryImpl;
import com.inet.report.i18n.ErrorCode;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Factory class for loading or creating engines on the server from uploaded layouts.
 */
public class ServerEngineFactory extends EngineFactoryImpl implements IRequestHandler, IEngineCreator, PropertiesChecker
{

    /**
     * Order in which fillEngineFromPages hands pages to their handlers, so the report and
     * datasource pages are applied before the visual linking, data view, column, filter and later
     * pages.
     */
    private static final PageType[] pageTypes = {PageType.Report, PageType.MailingLabel, PageType.Datasource, PageType.VisualLinking, PageType.DataView, PageType.Document,
        PageType.Column, PageType.Filter, PageType.Groups, PageType.Summary, PageType.Chart, PageType.Crosstab};

    private final HandlerFactory handlerFactory;


    private ISessionData     sessionData;

    /**
     * May be null; then createEngine accepts only negative report types, fillEngineFromPages does
     * nothing, and both presence flags become false.
     */
    private LayoutCache.SessionLayouts reportCache;

    /**
     * Checker passed to the final applyProperties in createEngine; it starts as this factory and
     * may be replaced or set to null.
     */
    private PropertiesChecker         propertiesChecker;
    
    /**
     * 120000 ms, two minutes, during which refreshLayoutFlags reuses its last result.
     */
    private long cacheTimeout = 2 * 60 * 1000; 

    /**
     * Zero makes the first refreshLayoutFlags call always recompute.
     */
    private long lastUpdate = 0;
    
    private boolean dataViewsPresent = false;
    
    private boolean layoutsPresent = false;

    /**
     * Create a new uninitialized factory object.
     *
     * @param handlerFactory the factory for the request handlers
     * @param reportCache a cache that contains the engine to load when the first getEngine is requested
     * @param locale the users preferred {@link Locale}
     * @param sessionData the session information
     */
    public ServerEngineFactory( HandlerFactory handlerFactory, LayoutCache.SessionLayouts reportCache, Locale locale, ISessionData sessionData )
    {
        this.handlerFactory = handlerFactory;
        this.reportCache = reportCache;
        this.sessionData = sessionData;
        if( locale != null )
        {
            sessionData.setUserLocale( locale );
        }
        this.propertiesChecker = this;
    }

    @Override
    public IResponse handleRequest( IRequest request, boolean addHello ) throws ResponseException
    {
        AHCommand commandObj = request.getCommand();
        // The handler is chosen per command and receives this factory together with isRemote(),
        // which is always false here.
        RequestHandler handler = handlerFactory.createHandler( sessionData, commandObj, this, isRemote() );

        IResponse response = handler.handleRequest( request );
        // An invalid response is not returned but thrown as a ResponseException built from it.
        if( !response.isValidResponse() )
        {
            throw ResponseException.create( response );
        }

        return response;
    }

    @Override
    public void checkHtmlPageProperties( Properties props ) throws ReportException
    {
    }

    @Override
    public void checkProperties( Properties properties, Object condition )
        throws ReportException
    {
        // Adds the chosen layout's URL as the report property when a report page has choices and a
        // cache exists; the choices must be a NumberVO holding a layout number known to the cache.
        Page reportPage = sessionData.getPage( PageType.Report );
        if( reportPage != null )
        {
            VO choices = reportPage.getUserChoices();
            if( choices != null && reportCache != null)
            {
                NumberVO reportChoices = (NumberVO)choices;
                properties.put( "report", reportCache.getLayout( reportChoices.getNumber().intValue() ).getURL().toString() );
            }
        }
    }

    @Override
    public void checkProperties( Engine engine, Properties properties, Object condition ) throws ReportException
    {

    }

    /**
     * Set an callback object to decide if an export property is allowed or not.
     * @param pc the callback object
     */
    public void setPropertiesChecker( PropertiesChecker pc )
    {
        if( pc != null )
        {
            // Passing null leaves the factory without a checker, so the last applyProperties in
            // createEngine receives null.
            this.propertiesChecker = pc;
        }
        else
        {
            this.propertiesChecker = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Engine createEngine( Properties properties ) throws ReportException
    {
        Engine engine = null;

        int type = sessionData.getChosenReportType();
        // subreport is taken out so that loading and the first property pass do not see it; it is
        // put back after the pages are filled and before the checked applyProperties.
        String application = properties.getProperty( "subreport" );
        if( application != null )
        {
            properties.remove( "subreport" );
        }
        Long printTime = null;
        if( properties.containsKey( "printtime" ) )
        {
            String v = properties.getProperty( "printtime" );
            try
            {
                // An unparsable printtime is ignored, with a warning only in debug mode; for
                // example "abc" leaves printTime null, and the print date is not set.
                printTime = Long.parseLong( v );
            }
            catch( Exception e )
            {
                // ignore the printTime
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.warning( "Invalid printTime for ad hoc report: " + v );
                }
            }
        }

        // Negative types mean there is no layout: Integer.MIN_VALUE marks a removed layout and
        // fails, any other negative value yields an empty engine, and -2 also sets paper
        // orientation 2 with the current paper format.
        if( type < 0 )
        {
            if( type == Integer.MIN_VALUE )
            {
                // layout removed
                throw new IllegalStateException( Msg.getMsg( sessionData.getUserLocale(), ErrorCodes.layoutRemoved
                    .getI18nKey() ) );
            }
            // There is no layout set, so create an empty layout
            engine = RDC.createEmptyEngine( properties.getProperty( "export_fmt" ) );
            engine.setLocale( sessionData.getUserLocale() );
            if( type == -2 )
            {
                int paperFormat = engine.getReportProperties().getPaperFormat();
                engine.getReportProperties().setPaperOrient( 2, paperFormat );
            }

            // The empty engine gets its properties once here without a checker, and again at the
            // end with the checker.
            EngineInfo.applyProperties( null, engine, properties, null, null, true ); // without a properties checker
        }
        else
        {
            
            ReportTypeVO report = null;
            if (reportCache != null){
                report = reportCache.getLayout( type );
            }
            // Also reached when no cache is set, so a non-negative type without a cache fails as a
            // removed layout.
            if( report == null )
            {
                // layout removed
                throw new IllegalStateException( Msg.getMsg( sessionData.getUserLocale(), ErrorCodes.layoutRemoved
                    .getI18nKey() ) );
            }

            URL fileURL = report.getURL();
            try
            {
                engine = RDC.loadEngine( fileURL, fileURL.openStream(), properties
                    .getProperty( "export_fmt" ), properties );
                engine.setLocale( sessionData.getUserLocale() );
            }
            catch( IOException e )
            {
                // An I/O error while opening or reading the layout becomes a ReportException
                // naming the file URL.
                throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.errorIOReadingEngine,
                                                                             fileURL );
            }
        }

        if( printTime != null )
        {
            engine.setPrintDate( new Date( printTime.longValue() ) );
        }
        fillEngineFromPages( engine );

        if( application != null )
        {
            properties.setProperty( "subreport", application );
        }
        // Permission engine properties
        EngineInfo.applyProperties( null, engine, properties, propertiesChecker, null, true );

        return engine;
    }

    private void fillEngineFromPages( Engine engine ) throws ReportException
    {
        // Without a cache nothing is filled, not even the client locale.
        if (reportCache == null){
            return;
        }
        // set the client locale
        engine.setClientLocale( sessionData.getUserLocale() );

        // Determine handler for page types
        PageHolder pageHolder = reportCache.getPageHolder( sessionData.getChosenReportType() );
        PageInfo info = pageHolder.getInfo();
        // process the pages in a fixed order
        DataInfo dataInfo = new DataInfo();
        UploadData uploadData = reportCache.getUpload();
        // Uploaded data is passed on only when rows, field names and value types are all present.
        if( uploadData != null && uploadData.getRows() != null && uploadData.getFieldNames() != null && uploadData.getValueTypes() != null )
        {
            dataInfo.setColumns( uploadData.getFieldNames() );
            dataInfo.setValueTypes( uploadData.getValueTypes() );
            dataInfo.setData( uploadData.getRows() );
        }
        dataInfo.setPasswordData( sessionData );

        for( PageType pageType : pageTypes )
        {
            // Types with no handler in this mode, or with no session page, are skipped; each
            // handler gets copy() of the page choices rather than the session's own object, or
            // null when none are set.
            PageHandler pageHandler = pageHolder.getHandler( pageType, reportCache.isDataViewMode() );
            Page page = sessionData.getPage( pageType );
            if( pageHandler != null && page != null )
            {
                pageHandler.fillEngine( engine, page.getUserChoices() != null ? page.getUserChoices().copy() : null,
                                        info, dataInfo );
            }
        }
        // For layouts the clean passes run after all pages are filled, in the order page cleaner,
        // visual linking, datasource, then data view. The first two handlers are looked up with
        // data-view mode off and the last with it on, and the casts require those handler types.
        if( pageHolder.getInfo().isLayout() )
        {
            // clean up the filled engine of a layout
            new PageCleaner().clean( engine );
            // visual link page handler
            VisualLinkingPageHandler visualLinkingHandler = ( VisualLinkingPageHandler )pageHolder.getHandler( PageType.VisualLinking, false );
            if( visualLinkingHandler != null )
            {
                visualLinkingHandler.clean( engine );
            }
            // datasource page handler
            DatasourcePageHandler datasourceHandler = ( DatasourcePageHandler )pageHolder.getHandler( PageType.Datasource, false );
            if( datasourceHandler != null )
            {
                datasourceHandler.clean( engine );
            }
            // data view page handler
            FieldLoader fieldLoader = ( FieldLoader )pageHolder.getHandler( PageType.DataView, true );
            if( fieldLoader != null )
            {
                fieldLoader.clean( engine );
            }
        }
    }

    /**
     * @return sessionData the session data
     */
    public ISessionData getSessionData()
    {
        return sessionData;
    }


    @Override
    public Locale getUserLocale()
    {
        // Falls back to the JVM default locale when no session is set.
        return getSessionData() != null ? getSessionData().getUserLocale() : Locale.getDefault();
    }
    
    /**
     * Check if this server has any public layouts (also in sub-directories).
     * @return if this server has layouts independent if they are visible for the current user
     */
    public boolean hasLayouts() {
        // The flag may be up to two minutes old because refreshLayoutFlags caches it.
        refreshLayoutFlags();        
        return layoutsPresent;
    }

    /**
     * Check if this server instance has a datasource feature enabled.
     * @return true if this instance has any datasource feature enabled
     */
    public boolean hasDataViews()
    {      
        refreshLayoutFlags();
        return dataViewsPresent;     
    }
    
    
    
    @Override
    public String getName() {
        return Msg.getMsg( "Local" );
    }
    
    /**
     * Synchronized, so lastUpdate and both flags are updated by one caller at a time. Example:
     * after a refresh at time t, calls before t + 120000 ms return at once, and the first later
     * call recomputes.
     */
    private synchronized void refreshLayoutFlags() {
        if (lastUpdate + cacheTimeout > System.currentTimeMillis()){
            // no expensive call of getLayoutTree() in the cache
            return;
        }
        // The timestamp is set before computing, so a failing getLayoutTree still delays the next
        // attempt by the timeout.
        lastUpdate = System.currentTimeMillis();
        if (reportCache == null) {
            layoutsPresent = false;
            dataViewsPresent = false;
            return;
        }        
        
        Map layoutTree = reportCache.getLayoutTree();
        // A missing or empty tree means no layouts, without building a ReportTypesMapVO.
        if (layoutTree == null || layoutTree.size() == 0){
            layoutsPresent = false;
        }else {            
            ReportTypesMapVO map = new ReportTypesMapVO();
            map.setReportTypesMap( layoutTree );
            layoutsPresent = map.hasLayouts();
        }
        // Data views count as present if datasource use is allowed, if data-view mode has at least
        // one data view, or if CSV upload is enabled.
        dataViewsPresent = reportCache.allowedToUseDatasources() || (reportCache.isDataViewMode() && reportCache.getDataViews().size() > 0) || reportCache.isSettingEnabled( LayoutCache.LayoutSetting.uploadCSV );
    }


    @Override
    public boolean isRemote()
    {
        return false;
    }

    /**
     * Set the cache.
     * 
     * @param reportCache the cache
     */
    public void setCache( LayoutCache.SessionLayouts reportCache )
    {
        // The handler factory gets the same cache, so handlers created later work on it too.
        this.reportCache = reportCache;
        handlerFactory.setCache( reportCache );
    }
}
