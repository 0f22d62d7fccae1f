package com.inet.report.renderer.base;

import com.inet.thread.BaseRunnableSession;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.http.servlet.SessionStore;
import com.inet.logging.LogID;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.IDataProvider;
import com.inet.report.IFieldData;
import com.inet.report.RendererBase;
import com.inet.report.i18n.Msg;

import java.util.HashMap;
import java.util.Locale;

/**
 * A session wide class to connect the different state objects. The class exist per session. A session is one task
 * during the rendering process that needs sequential access to the data. A session can be interleaved for example by a
 * group tree it can contain sub reports, but not for example cut pages. This class can provide access to the session
 * wide properties.
 */
public class RenderSession
{

    private final RendererBase renderer;

    private WebUserInfo webUserInfo;

    private Locale locale;

    private String logID;

    private Object request;

    private BaseRunnableSession sessionValues;

    /**
     * Keyed by element, so putElementState for the same element replaces the earlier state.
     */
    private final HashMap<Element, ElementState<? extends Element>> elementStates = new HashMap<>();

    private IDataProvider dataProvider;

    /**
     * Create the new object
     * 
     * @param renderer the current renderer for this session
     */
    public RenderSession( RendererBase renderer )
    {
        this.renderer = renderer;
    }

    /**
     * This method copy and save the data from the current Thread context to this instance.
     */
    public void copyThreadLocal()
    {
        webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
        locale = Msg.getThreadLocale();
        logID = LogID.getID();
        sessionValues = new BaseRunnableSession(); // the session values of the thread, e.g. its login
        try
        {
            // NoClassDefFoundError is caught so the renderer also runs where the session store
            // classes are not on the classpath.
            request = SessionStore.getThreadContext();
        }
        catch( NoClassDefFoundError e )
        {
            // the session store classes are not available
        }
    }

    /**
     * This method set the saved data to the current Thread context.
     */
    public void setThreadLocal()
    {
        // Pairs with endThread in resetThreadLocal, so these two calls must stay balanced.
        renderer.getStatistics().startThread();
        WebUserInfoFactory.setWebUserInfo( webUserInfo );
        Msg.setThreadLocale( locale );
        LogID.setID( logID );
        if( sessionValues != null )
        {
            sessionValues.setThreadLocal();
        }
        try
        {
            SessionStore.setThreadContext( request );
        }
        catch( NoClassDefFoundError e )
        {
            // the session store classes are not available
        }
    }

    /**
     * This method removes all thread local data.
     */
    public void resetThreadLocal()
    {
        WebUserInfoFactory.destroyWebUserInfo();
        if( sessionValues != null )
        {
            sessionValues.resetThreadLocal();
        }
        // Like the two calls above, this call is guarded against NoClassDefFoundError.
        try
        {
            SessionStore.reset();
        }
        catch( NoClassDefFoundError e )
        {
            // the session store classes are not available
        }
        renderer.getStatistics().endThread();
    }

    /**
     * Get the current renderer for this session
     * 
     * @return RendererBase
     * @deprecated This should not be used anymore
     */
    @Deprecated
    public RendererBase getRendererBase()
    {
        return renderer;
    }

    /**
     * Returns the main engine of this report. The engine is used for the prepare and data handling calls.
     * 
     * @return the main engine.
     */
    public Engine getMainEngine()
    {
        // A sub report uses its parent's engine for prepare and data calls.
        if( renderer.isMain() )
        {
            return renderer.getEngine();
        }
        else
        {
            return renderer.getParent().getEngine();
        }
    }

    /**
     * Returns the engine of this report. The engine is used for the prepare and data handling calls.
     * 
     * @return the engine.
     */
    public Engine getEngine()
    {
        return renderer.getEngine();
    }

    /**
     * Add/Replace the state to the session.
     * 
     * @param el the element
     * @param state the state
     */
    public void putElementState( Element el, ElementState<? extends Element> state )
    {
        elementStates.put( el, state );
    }

    /**
     * Get the element state from the session or null if it is not found
     * 
     * @param el the element
     * @return ElementState or null
     */
    public ElementState<? extends Element> getElementState( Element el )
    {
        return elementStates.get( el );
    }

    /**
     * Current data provider to read the data. This could be the global data provider or a temporary sub report one.
     * 
     * @param data the field data that is going to feed.
     * @return the provider.
     */
    public IDataProvider getDataProvider( IFieldData data )
    {
        // Without a temporary provider, the provider of the field data is used.
        return dataProvider == null ? data.getDataProvider() : dataProvider;
    }

    /**
     * Set an temporary data provider for sub report.
     * 
     * @param dataProvider the provider to read the data
     */
    public void setDataProvider( IDataProvider dataProvider )
    {
        // Setting the renderer's own provider clears the temporary one, so getDataProvider falls
        // back to the field data.
        this.dataProvider = dataProvider == renderer.getDataProvider() ? null : dataProvider;
    }
}
