package com.inet.report.adhoc.server.api.dataview;

import com.inet.report.Engine;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.renderer.DataViewRenderer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Single place for creating Data views and contains the registered DataViewFactories.
 *
 */
public interface DataViewManager
{
    /**
     * Lazy singleton holder; kept as a nested class so the instance is only created on first
     * getInstance call.
     */
    static abstract class Holder {

        private static DataViewManager instance;

        /**
         * @return instance to use as singleton
         */
        @Nonnull
        static DataViewManager getInstance()
        {
            // Double-checked locking: the field is read once into a local, then re-read under the
            // class lock so concurrent first calls create only one manager.
            DataViewManager inst = instance;
            if( inst == null )
            {
                synchronized( Holder.class )
                {
                    inst = instance;
                    if( inst == null )
                    {
                        // Always creates the default implementation; callers get the concrete
                        // DefaultDataViewManager, which still needs initialize before views can be
                        // created.
                        instance = inst = new DefaultDataViewManager();
                    }
                }
            }
            return inst;
        }

    }

    /**
     * @return singleton as factory
     */
    @Nonnull
    static DataViewManager getInstance()
    {
        return Holder.getInstance();
    }

    /**
     * @param renderer the renderer that contains information for the data view
     * @param engine if not null the engine for the DataView, else a new empty engine is created as needed
     * @return a view based on the given renderer
     */
    @Nonnull
    DataView createView( @Nonnull DataViewRenderer renderer, @Nullable Engine engine );

    /**
     * Validates the given definition via the factory
     *
     * @param dataViewDefinition the definition
     * @throws ValidationException when the object did not pass validation
     */
    void validate( @Nonnull DataViewDefinition dataViewDefinition ) throws ValidationException;
}
