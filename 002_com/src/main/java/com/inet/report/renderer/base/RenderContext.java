package com.inet.report.renderer.base;

import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportContext;
import com.inet.report.ReportContext2;
import com.inet.report.ReportDataSource;
import com.inet.report.i18n.Msg;
import com.inet.report.logging.LogContext;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.renderer.FontEngine;
import com.inet.report.servlets.RequestContext;

import java.util.HashMap;
import java.util.Locale;

/**
 * Contains values that might be changed while rendering in order to allow to use different threads. There are helper
 * methods for restoring the state of threads.
 */
public class RenderContext
{

    /**
     * The report object
     */
    private final ReportContext report;
    /**
     * The thread local state of {@link com.inet.report.permissions.WebUserInfo}
     */
    private WebUserInfo webUserInfo;
    /**
     * The thread local state of {@link com.inet.report.i18n.Msg}
     */
    private Locale locale;
    /**
     * The thread local state of {@link com.inet.report.logging.LogContext}
     */

    private String logId;
    /**
     * The thread local state of {@link com.inet.report.servlets.RequestContext}
     */
    private Object servletState;
    /**
     * Keyed by Element through its equals and hashCode. Filled by SectionRenderer constructors and
     * not synchronized.
     */
    private final HashMap<Element, ElementRenderer> elementHandlers = new HashMap<>();
    private FontEngine cachedRenderer;
    private ReportDataSource engineOverride;

    /**
     * Create a new render context for the given report rendering.
     *
     * @param report the report
     */
    public RenderContext( ReportContext report )
    {
        this.report = report;
    }

    /**
     * Save the state that should be restored before rendering.
     */
    public void captureThreadState()
    {
        // Call on the thread that started rendering. The captured values are replayed by
        // restoreThreadState on other threads.
        this.webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
        this.locale = Msg.getThreadLocale();
        this.logId = LogContext.getID();
        try
        {
            // When the RequestContext class cannot be loaded, the error is swallowed and
            // servletState keeps its previous value, null on the first capture.
            this.servletState = RequestContext.snapshot();
        }
        catch( NoClassDefFoundError ex )
        {
            // ignore
        }
    }

    /**
     * Restore cached state.
     */
    public void restoreThreadState()
    {
        // The report is bound first here and unbound last in releaseThreadState, so the other
        // thread state is applied while the report is bound.
        this.report.getThreadBinding().bindToThread();
        WebUserInfoFactory.setWebUserInfo( this.webUserInfo );
        Msg.setThreadLocale( this.locale );
        LogContext.setID( this.logId );
        try
        {
            // As in captureThreadState, an unloadable RequestContext leaves the request state
            // untouched.
            RequestContext.restore( this.servletState );
        }
        catch( NoClassDefFoundError ex )
        {
            // ignore
        }
    }

    /**
     * Release all resources.
     */
    public void releaseThreadState()
    {
        // Undoes restoreThreadState. Call it on the same thread once that thread has finished
        // rendering.
        WebUserInfoFactory.destroyWebUserInfo();
        try
        {
            RequestContext.reset();
        }
        catch( NoClassDefFoundError ex )
        {
            // ignore
        }
        this.report.getThreadBinding().unbindFromThread();
    }

    /**
     * Get the report of this context.
     *
     * @return the report
     * @deprecated use getEngine or getMainEngine
     */
    @Deprecated
    public ReportContext getReport()
    {
        return this.report;
    }

    /**
     * Get the engine of the main report.
     *
     * @return the engine for the whole report
     */
    public Engine getMainEngine()
    {
        // For a subreport this goes through to the main report, while getEngine returns the
        // subreport's own engine.
        return this.report.isMainReport() ? this.report.getEngine() : this.report.getMainReport().getEngine();
    }

    /**
     * Get the engine object to work on. This respects the subreport setup.
     *
     * @return the engine for the subreport or the engine for the whole report
     */
    public Engine getEngine()
    {
        return this.report.getEngine();
    }

    /**
     * Put a new element handler to the storage
     *
     * @param element the element
     * @param renderer the renderer for the element
     */
    public void putElementHandler( Element element, ElementRenderer renderer )
    {
        this.elementHandlers.put( element, renderer );
    }

    /**
     * Get the element handler for the given element.
     *
     * @param element the element
     * @return the element renderer
     */
    public ElementRenderer getElementHandler( Element element )
    {
        return this.elementHandlers.get( element );
    }

    /**
     * Get the cached renderer, created on first use.
     *
     * @return the cached renderer
     */
    public FontEngine getCachedRenderer()
    {
        if( this.cachedRenderer == null )
        {
            // Created on the first call and reused for the lifetime of this context.
            this.cachedRenderer = new FontEngine( false, true );
        }
        return this.cachedRenderer;
    }

    /**
     * Get the datasource or its override, if any.
     *
     * @param context the context that provides the default datasource
     * @return the datasource
     */
    public ReportDataSource getEngineOrDefault( ReportContext2 context )
    {
        if( this.engineOverride == null )
        {
            // Without an override the datasource comes from the passed context, not from this
            // context's report.
            return context.getDataSource();
        }
        return this.engineOverride;
    }

    /**
     * Set an alternate value for the datasource. If the given datasource is the datasource of the report, the
     * alternate value is reset.
     *
     * @param dataSource the dataSource or {@code null} to reset the alternate view.
     */
    public void setEngineOverride( ReportDataSource dataSource )
    {
        ReportContext report = this.report;
        // Compared by identity. Passing the main report's datasource, or null, clears the
        // override, so getEngineOrDefault falls back again.
        this.engineOverride = dataSource == report.getMainDataSource() ? null : dataSource;
    }
}
