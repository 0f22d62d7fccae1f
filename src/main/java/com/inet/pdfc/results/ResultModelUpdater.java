package com.inet.pdfc.results;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.DefaultObjectSetting;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.ObjectSetting;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PageFilterDone;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.filter.ResultFilter;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.util.EnumParser;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Updates the ResultModel with chunk data from the generator.
 *
 */
@InternalApi
public class ResultModelUpdater implements DataGeneratorListener
{

    /**
     * Setting for the maximum number of differences.
     */
    public static ObjectSetting<Integer> DIFF_LIMIT = new DefaultObjectSetting( "DIFF_LIMIT" )
    {
        // A null string maps to null, and a non-numeric string throws NumberFormatException.
        public Integer parseValue( String data )
        {
            return data == null ? null : Integer.valueOf( data );
        }

        public String formatValue( Integer value )
        {
            // Null is written as -1, which the model data treats as no limit.
            return value != null ? value.toString() : "-1";
        }

        /** {@inheritDoc} */
        @Override
        public String getAsString( Object value )
        {
            return formatValue( (Integer)value );
        }

        /** {@inheritDoc} */
        @Override
        public Object getObject( String data )
        {
            return parseValue( data );
        }
    };

    private ResultModel model;

    private ExceptionData lastError = null;

    /**
     * Creates a new instance which also notifies about all model changes.
     *
     * @param model The model to be updated.
     */
    public ResultModelUpdater( @Nonnull ResultModel model )
    {
        this.model = model;
    }

    /**
     * Attach an image cache to the model.
     *
     * @param newPageImageCache Implementation to cache rendered pages for that presenter
     */
    public void setImageCache( PdfcRenderCache newPageImageCache )
    {
        model.getModelData().setPageImageCache( newPageImageCache );
        // Pages hold their own render source, so the model is reattached to point them at the new
        // cache.
        model.getModelData().setModel( model );
    }

    /**
     * Attach a {@link GUID} the result.
     *
     * @param comparisonID the id to upload the result
     */
    public void setComparisonID( @Nullable GUID comparisonID )
    {
        model.getModelData().setComparisonID( comparisonID );
    }

    /** {@inheritDoc} */
    @Override
    public void addData( Chunk data )
    {
        if( data == null )
        {
            return;
        }
        ResultModelData modelData = model.getModelData();
        switch( data.getType() )
        {
            case info :
                InfoData infoData = (InfoData)data;
                model.applyInfo( infoData );

                // display highlight for new compare type automatically
                IProfile profile = infoData.getProfile();
                // If the profile compares annotations, their highlight color is switched on so
                // those differences are not hidden.
                if( profile != null && EnumParser.isInList( CompareType.ANNOTATION.name(), profile.getString( PDFCProperty.COMPARE_TYPES ) ) )
                {
                    Settings settings = model.getSettings();
                    Painter.HighlightColorSetting highlightColorSetting = new Painter.HighlightColorSetting( "ANNOTATION" );
                    boolean isAnnotationEnabled = settings.isEnabled( highlightColorSetting );

                    if( !isAnnotationEnabled )
                    {
                        settings.setEnabled( true, highlightColorSetting );
                        // add setting to model
                        model.setSetting( settings );
                    }
                }
                break;

            case pageParsed :
            case textInfoUpdate :
                addPageData(
                             (PageDataImpl)data );
                break;
            case pageAnalyzed :
                break;
            case pageFiltered :
                // notify dataChange Listeners
                notifyModelChanged( new ResultModel.ChangeInfo( ResultModel.STATE_CHANGE_TYPE.HIGHLIGHT_UPDATE, model, (PageFilterDone)data, modelData.getProgress() ) );
                break;
            case partialDiffs :
                addPartialDiffs( (PartialDiffs)data );
                break;
            case highlight :
                HighlightData highlightData = (HighlightData)data;
                modelData.addHighlight( highlightData.getFilterKey(), highlightData );
                break;
            case progress :
                modelData.setProgress( (ProgressState)data );
                notifyModelChanged( new ResultModel.ChangeInfo( model, modelData.getProgress() ) );
                break;
            case error :
                ErrorData errorData = (ErrorData)data;
                // Errors are compared by reference, so only the very same error object is dropped
                // when it arrives again.
                if( lastError == errorData.getError() )
                {
                    // same error was already delivered before. discard it
                    return;
                }
                lastError = errorData.getError();

                List<ResultModel.ResultModelChangeListener> listeners = model.getChangeListeners();
                if( listeners.size() > 0 )
                {
                    boolean errorDeliver = false;
                    for( ResultModel.ResultModelChangeListener rmcl : listeners )
                    {
                        // Every listener is called even after one has handled the error. The
                        // source index must lie within the ERROR_SOURCE values, or an index
                        // exception is thrown.
                        errorDeliver |= rmcl.errorOcurred( errorData.getError(), errorData.isInterrupt(),
                                                           BasePresenter.ERROR_SOURCE.values()[ errorData.getSource() ] );
                    }
                    // The error is marked as logged only if at least one listener reports that it
                    // handled it.
                    if( errorDeliver )
                    {
                        // a listener has handled this error
                        errorData.setLogged();
                    }
                }
                break;

            default :
                PDFCCore.LOGGER_CORE.warn( "Unknown data type '" + data.getType() + "'" );
                break;
        }
    }

    /**
     * Notify the registered {@link ResultModel.ResultModelChangeListener}s.
     *
     * @param info info to notify
     */
    void notifyModelChanged( ResultModel.ChangeInfo info )
    {
        // Listeners are called last to first, which lets a listener remove itself during the call.
        List<ResultModel.ResultModelChangeListener> listeners = model.getChangeListeners();
        // iterate in reverse order
        for( int i = listeners.size() - 1; i >= 0; i-- )
        {
            ResultModel.ResultModelChangeListener rmcl = listeners.get( i );
            rmcl.modelChanged( info );
        }
    }

    private void addPageData( PageDataImpl pageData )
    {
        ResultPage page = new ResultPage( pageData, model.getPageImageCache(), model );
        // The isFirst flag selects the left page list.
        model.getModelData().addPage( page, pageData.isFirst() );
    }

    private void addPartialDiffs( PartialDiffs partialDiffs )
    {

        List newDiffs = partialDiffs.getList();
        ResultModelData modelData = model.getModelData();
        // This returns null for a null or empty list, in which case filters and the list copy are
        // skipped.
        List diffGroups = modelData.addDiffs( newDiffs );

        // execute all result filters
        List<ResultFilter> resultFilter = model.getResultFilters();
        if( resultFilter.size() > 0 && diffGroups != null && diffGroups.size() > 0 )
        {
            for( ResultFilter filter : resultFilter )
            {
                // Filters see the groups only after they are already stored in the model data.
                filter.filterDifferencesImpl( diffGroups );
            }
        }

        // The generator message keeps the groups the model actually stored when the model returns
        // a different list.
        if( diffGroups != newDiffs && diffGroups != null )
        {
            // the model returned another list, so take over its content
            partialDiffs.getList().clear();
            partialDiffs.getList().addAll( diffGroups );
        }

        model.getModelData().finish();
        // Listeners get the original list reference, whose content was updated above.
        notifyModelChanged(
                            new ResultModel.ChangeInfo( ResultModel.STATE_CHANGE_TYPE.INCREMENTAL, newDiffs, model, modelData.getProgress() ) );
    }


    /**
     * Returns the data model.
     *
     * @return the modelData
     */
    public ResultModelData getModelData()
    {
        return model.getModelData();
    }

    /**
     * Add a resultfilter to the model for applying it before any {@code DiffGroup}s will be added.
     *
     * @param resultFilter The new {@link ResultFilter} to apply to add
     * @see ResultModel#addResultFilter(ResultFilter)
     *
     */
    public void addResultFilter( ResultFilter resultFilter )
    {
        model.addResultFilter( resultFilter );
    }

    /**
     * Removes the previous {@code ResultFilter}
     *
     * @see ResultModel#removeResultFilter(ResultFilter)
     * @param filter the {@link ResultFilter} to remove
     */
    public void removeResultFilter( ResultFilter filter )
    {
        model.removeResultFilter( filter );
    }

    /**
     * Returns a list of asserted {@link ResultFilter}s.
     *
     * @see ResultModel#getResultFilters()
     * @return the list of all saved {@link ResultFilter}s
     */
    public List<ResultFilter> getResultFilters()
    {
        return model.getResultFilters();
    }

}
