package com.inet.report.adhoc.server.api.dataview;

import com.inet.report.Engine;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.renderer.DataViewRequest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class provides {@link DataView}s for the AdHoc UI, based on a {@link DataViewRequest}.
 */
public interface DataViewManager
{

    /**
     * Gets the instance of the manager.
     *
     * @return the instance, never {@code null}
     */
    public static @Nonnull DataViewManager getInstance()
    {
        return Holder.getInstance();
    }

    /**
     * Gets the data view based on the given request.
     *
     * @param dataViewRequest the data view request, not {@code null}
     * @param engine the engine used to load data, can be {@code null}
     * @return the data view, never {@code null}
     */
    @Nonnull
    DataView createDataView( @Nonnull DataViewRequest dataViewRequest, @Nullable Engine engine );

    /**
     * Validates the data view definition.
     *
     * @param dataViewDefinition the definition to be validated
     * @throws ValidationException if the data view definition is invalid
     */
    void validate( @Nonnull DataViewDefinition dataViewDefinition ) throws ValidationException;

    /**
     * Internal holder class used to access the current DataViewManager instance.
     */
    abstract static class Holder
    {

        /** The instance. */
        private static DataViewManager instance;

        /**
         * Gets the instance.
         *
         * @return the instance
         */
        static @Nonnull DataViewManager getInstance()
        {
            // Double-checked lazy creation. The field is not volatile, so the synchronized
            // re-check is what stops two threads from creating the instance.
            DataViewManager instance = Holder.instance;
            if( instance == null )
            {
                synchronized( Holder.class )
                {
                    instance = Holder.instance;
                    if( instance == null )
                    {
                        // The holder always creates a DefaultDataViewManager with no factories;
                        // they must be added through registerFactories.
                        Holder.instance = instance = new DefaultDataViewManager();
                    }
                }
            }
            return instance;
        }

    }
}
