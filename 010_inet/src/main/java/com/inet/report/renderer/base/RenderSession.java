package com.inet.report.renderer.base;

import com.inet.annotations.InternalApi;
import com.inet.authentication.WebUserInfo;
import com.inet.authentication.base.WebUserInfoFactory;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.logging.LogID;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.GroupedRowAccess;
import com.inet.report.ReportContext;
import com.inet.report.ReportContext2;

import java.util.HashMap;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * The render session contains additional information that is specific for one renderer execution.
 */
@InternalApi
public class RenderSession
{

    /**
     * Subreport sessions hold the subreport's renderer; getMainEngine walks up to the main
     * renderer when needed.
     */
    @Nonnull
    private final ReportContext<?> renderer;

    /**
     * One state per element. Putting a state again for the same key replaces the earlier one.
     */
    private final HashMap<Element, RenderItem<? extends Element>> elementStates =
        new HashMap<Element, RenderItem<? extends Element>>();

    private GroupedRowAccess dataProvider;

    private WebUserInfo userInfo;

    private Locale locale;

    private String logId;

    private Object threadContext;

    /**
     * Create a report render session.
     *
     * @param renderer the report renderer
     */
    public RenderSession( @Nonnull ReportContext<?> renderer )
    {
        this.renderer = renderer;
    }

    /**
     * Copy thread local values to renderSession.
     */
    public void copyThreadLocal()
    {
        // Snapshot of the calling thread's values, so setThreadLocal can install the same user,
        // locale and log ID on another thread.
        userInfo = WebUserInfoFactory.getSessionWebUserInfo();
        locale = ClientLocale.getThreadLocale();
        logId = LogID.getID();
        try
        {
            threadContext = SessionStore.getThreadContext();
        }
        catch( NoClassDefFoundError e )
        {
            // ignore
        }
    }

    /**
     * Set thread local values from renderSession to the current thread.
     */
    public void setThreadLocal()
    {
        // The thread is registered with the render queue before the values are installed.
        // resetThreadLocal unregisters it as its last step.
        renderer.getRenderQueue().enterThread();
        WebUserInfoFactory.setWebUserInfo( userInfo );
        ClientLocale.setThreadLocale( locale );
        LogID.setID( logId );
        try
        {
            SessionStore.setThreadContext( threadContext );
        }
        catch( NoClassDefFoundError e )
        {
            // ignore
        }
    }

    /**
     * Reset thread local values on the current thread.
     */
    public void resetThreadLocal()
    {
        WebUserInfoFactory.destroyWebUserInfo();
        try
        {
            SessionStore.reset();
        }
        catch( NoClassDefFoundError e )
        {
            // ignore
        }
        renderer.getRenderQueue().exitThread();
    }

    /**
     * Return the current renderer for the render session.
     *
     * @return the renderer
     */
    @Deprecated
    @Nonnull
    public ReportContext<?> getRendererBase()
    {
        return renderer;
    }

    /**
     * Get the main engine independent if the report is a main report or a subreport.
     *
     * @return the engine
     */
    public Engine getMainEngine()
    {
        // A subreport has its own engine; the main report's engine is reached through the main
        // renderer.
        if( renderer.isMainReport() )
        {
            return renderer.getEngine();
        }
        else
        {
            return renderer.getMainRenderer().getEngine();
        }
    }

    /**
     * Get the engine of this report.
     *
     * @return the engine
     */
    public Engine getEngine()
    {
        return renderer.getEngine();
    }

    /**
     * Put a element state into this renderSession.
     *
     * @param el the element
     * @param state the render state
     */
    public void putElementState( Element el, RenderItem<? extends Element> state )
    {
        elementStates.put( el, state );
    }

    /**
     * Get a element state from this renderSession.
     *
     * @param el the element
     * @return the state or null if the state not exists
     */
    public RenderItem<? extends Element> getElementState( Element el )
    {
        return elementStates.get( el );
    }

    /**
     * Return current or custom data provider for the passed renderer.
     *
     * @param renderer the renderer
     * @return current or custom data provider
     * @see #setDataProvider(GroupedRowAccess)
     */
    public GroupedRowAccess getDataProvider( ReportContext2 renderer )
    {
        // No override is set, so the row context of the passed renderer is used, not this
        // session's renderer.
        if( dataProvider == null )
        {
            return renderer.getRowContext();
        }
        return dataProvider;
    }

    /**
     * Set a data provider to use it instead of the data from engine. If the provider is the data of the renderer then
     * the custom provider is cleared.
     *
     * @param dataProvider the data provider
     * @see #getDataProvider(ReportContext2)
     */
    public void setDataProvider( GroupedRowAccess dataProvider )
    {
        // Passing the renderer's own report data (compared by identity) clears the override, so
        // getDataProvider falls back to the row context.
        this.dataProvider = dataProvider == renderer.getReportData() ? null : dataProvider;
    }

}
