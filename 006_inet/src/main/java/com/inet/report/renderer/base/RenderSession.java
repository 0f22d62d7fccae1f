package com.inet.report.renderer.base;

import com.inet.annotations.InternalApi;
import com.inet.report.AbstractReportEngine;
import com.inet.report.DataProvider;
import com.inet.report.DataProviderSource;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocator;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Supports the ThreadLocal functionality for all thread local objects in the {@link AbstractReportEngine}.
 */
@InternalApi
public class RenderSession extends BaseRunnableSession {

    /**
     * The session creator.
     */
    @Nonnull
    private final AbstractReportEngine<?> renderer;

    /**
     * Per-session element state; getElementState returns null for an element that never had a
     * state stored.
     */
    private final HashMap<Element, ElementState<? extends Element>> elementStates = new HashMap<>();

    private DataProvider dataProvider;

    /**
     * @param renderer owner
     */
    public RenderSession(@Nonnull final AbstractReportEngine<?> renderer) {
        this.renderer = renderer;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void copyThreadLocal() {
        super.copyThreadLocal();
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void setThreadLocal() {
        // The render queue is activated before the base class binds the thread locals, and
        // resetThreadLocal deactivates it only after they are released. Keep the two methods
        // mirrored.
        renderer.getRenderQueue().activate();
        super.setThreadLocal();
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void resetThreadLocal() {
        super.resetThreadLocal();
        renderer.getRenderQueue().deactivate();
    }

    /**
     * @return current {@link RenderSession}
     */
    @Nonnull
    public static RenderSession getCurrent() {
        // A session of another type is not accepted. Callers that may run outside a render session
        // should test exists() first.
        final RunnableSession current = SessionLocator.getCurrent();
        if (!(current instanceof RenderSession)) {
            throw new IllegalStateException("There is no current RenderSession! The active session is of type '" + current.getClass() + "'");
        }
        return (RenderSession)current;
    }

    /**
     * @return true if current thread has a {@link RenderSession} attached.
     */
    public static boolean exists() {
        // SessionLocator.exists() is checked first, so getCurrent is only asked when some session
        // is attached.
        return SessionLocator.exists() && SessionLocator.getCurrent() instanceof RenderSession;
    }

    /**
     * @return the base
     */
    @Deprecated
    @Nonnull
    public AbstractReportEngine<?> getRendererBase() {
        return renderer;
    }

    /**
     * @return returns the main registered {@link Engine}
     */
    public Engine getMainEngine() {
        if (renderer.isRootEngine()) {
            return renderer.getEngine();
        }
        // A renderer that is not the root takes the main engine from its parent, not from itself.
        return renderer.getParent2().getEngine();
    }

    /**
     * @return returns the registered {@link Engine}
     */
    public Engine getEngine() {
        return renderer.getEngine();
    }

    /**
     * Store the {@link ElementState} for an {@link Element}.
     *
     * @param o the element
     * @param state the state of the element
     */
    public void putElementState(Element o, ElementState<? extends Element> state) {
        elementStates.put(o, state);
    }

    /**
     * Returns the {@link ElementState} for an {@link Element}.
     *
     * @param o the element
     * @return state
     */
    public ElementState<? extends Element> getElementState(Element o) {
        return elementStates.get(o);
    }

    /**
     * Returns the data provider set for this session, if any, otherwise the one from the passed in source.
     *
     * @param source The fallback data provider source
     * @return DataEngine instance.
     */
    public DataProvider getDataProvider(DataProviderSource source) {
        if (dataProvider == null) {
            return source.getDataEngineBase();
        }
        return dataProvider;
    }

    /**
     * Sets a new data engine.
     *
     * @param dataProvider the data engine to use for this engine
     */
    public void setDataProvider(DataProvider dataProvider) {
        // Passing the renderer's own data engine stores null, so getDataProvider falls back to the
        // source. Passing null also removes an override.
        this.dataProvider = dataProvider == renderer.getDataEngine() ? null : dataProvider;
    }
}
