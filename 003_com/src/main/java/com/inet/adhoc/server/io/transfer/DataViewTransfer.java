/*
 * Handles the DataView page. initPage fills the page data once with the store's data views,
 * loading missing field lists and leaving out views whose fields fail to load or that are invalid
 * DataViews. prepareChanges replaces a plain selected view with the equal instance from that list.
 * applyChangesToPage checks a selection, by password locally or by fields for a remote designer,
 * and then hands the view's fields as page data to the Column, Filter, Groups, Chart, Crosstab and
 * Summary pages.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.SumPageDataVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.RequiresPasswordException;
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.handler.DataViewPageHandler;
import com.inet.adhoc.server.model.DataView;
import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * DataViewTransfer is a {@link TransferHandler} for the DataView page. It passes the fields of the selected DataView
 * on as page data of the following pages.
 */
public class DataViewTransfer extends BasePageTransfer
{

    private final ServerSession reportSession;

    /**
     * Set for a remote designer: later pages are not reset on a new selection, and a view without
     * a URL is checked by its fields instead of by password.
     */
    private final boolean remoteDesigner;

    /**
     * Constructor
     *
     * @param reportSession
     *            The latest session.
     * @param remoteDesigner
     *            true if the designer is called remotely
     */
    public DataViewTransfer( ServerSession reportSession, boolean remoteDesigner )
    {
        this.reportSession = reportSession;
        this.remoteDesigner = remoteDesigner;
    }

    @Override
    public boolean applyChangesToPage( Page to, VO choices, TransferContext pageProvider ) throws TransferException
    {
        if ( choices == null )
        {
            // A null selection changes nothing and reports failure, so later pages and their page
            // data stay as they are.
            return false;
        }

        // Only a different selection resets the later pages; applying the same view again keeps
        // the choices made on them.
        if ( !choices.equals( to.getUserChoices() ) )
        {
            // reset following pages
            if ( !remoteDesigner )
            {
                pageProvider.cleanPagesAfter( PageType.DataView );
            }
        }
        if ( choices instanceof DataView )
        {
            if ( remoteDesigner && ( (DataView)choices ).getURL() == null )
            {
                // Compares against the first of Column, Filter, Groups, Chart and Crosstab that
                // has page data; the code below gives all five the same list.
                VOList last = (VOList)pageProvider.getPageData( PageType.Column );
                if ( last == null )
                {
                    last = (VOList)pageProvider.getPageData( PageType.Filter );
                }
                if ( last == null )
                {
                    last = (VOList)pageProvider.getPageData( PageType.Groups );
                }
                if ( last == null )
                {
                    last = (VOList)pageProvider.getPageData( PageType.Chart );
                }
                if ( last == null )
                {
                    last = (VOList)pageProvider.getPageData( PageType.Crosstab );
                }
                VOList clientData = new VOList<>( ( (DataView)choices ).getFields() );
                if ( !clientData.equals( last ) )
                {
                    // the fields differ from the current page data, drop the selection
                    to.setUserChoices( null );
                }
            }
            else
            {
                DataView dv = ( (DataView)choices );
                // A non-null type means a password is missing. The exception is thrown only
                // outside preview and when the session holds no password under the view's key,
                // with the choice stored first so the page keeps the selection.
                String type = dv.getMissingPassword( reportSession );
                if ( type != null )
                {
                    if ( !pageProvider.isPreview() && reportSession.getPassword( ( (DataView)choices ).getKey() ) == null )
                    {
                        to.setUserChoices( choices );
                        // With more than one password the exception carries the type from
                        // getMissingPassword; with one, it carries the view's display name in the
                        // user's locale.
                        if ( dv.getPasswordCount() > 1 )
                        {
                            throw new RequiresPasswordException( type );
                        }
                        else
                        {
                            throw new RequiresPasswordException( ( (DataView)choices ).getDisplayName( reportSession.getUserLocale() ) );
                        }
                    }
                }
            }
        }

        // New fields could be selected, reset page data
        DataViewVO dataView = (DataViewVO)choices;
        // From here on the choices must be a DataViewVO. In preview, when the session is
        // read-only, the later pages get an empty field list.
        VOList viewColumns;
        if ( !pageProvider.isPreview() )
        {
            viewColumns = new VOList<>( dataView.getFields() );
        }
        else
        {
            viewColumns = new VOList<>();
        }
        pageProvider.setPageData( PageType.Column, viewColumns );
        pageProvider.setPageData( PageType.Filter, viewColumns );
        pageProvider.setPageData( PageType.Groups, viewColumns );
        pageProvider.setPageData( PageType.Chart, viewColumns );
        pageProvider.setPageData( PageType.Crosstab, viewColumns );
        SumPageDataVO sumPageDataVO = new SumPageDataVO();
        sumPageDataVO.setFields( viewColumns.getVOList() );
        pageProvider.setPageData( PageType.Summary, sumPageDataVO );

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void canAdvanceFromPage( Page from, Locale locale, TransferContext pageProvider ) throws TransferException
    {
        // A null selection is not a DataView either, so in data-view mode an empty page also
        // blocks advancing; outside that mode every selection passes.
        if ( !( (DataViewVO)from.getUserChoices() instanceof DataView ) && pageProvider.isDataViewMode() )
        {
            throw new TransferException( locale, ErrorCodes.requiresDBView );
        }
    }

    @Override
    public void initPage( Page dv, TransferContext context, boolean remoteRequest ) throws TransferException
    {
        if ( context.isPreview() )
        {
            return;
        }
        if ( dv.getPageData() == null )
        {
            List<DataViewVO> dbViews = context.getDBViews();
            List<DataViewVO> copy = new ArrayList<DataViewVO>();
            DataViewPageHandler handler = new DataViewPageHandler();
            for ( DataViewVO dataView : dbViews )
            {
                // setFields changes the listed view object in place, so the lock keeps two threads
                // from loading the fields of the same view at once.
                synchronized ( dataView )
                {
                    // A view whose fields fail to load is left out. Views loaded here skip the
                    // isValid check that views which already have fields go through.
                    if ( dataView.getFields() == null || dataView.getFields().size() == 0 )
                    {
                        try
                        {
                            dataView.setFields( handler.getDataViewFields( dataView, context.getUserLocale() ) );
                            copy.add( dataView );
                        }
                        catch ( ReportException e )
                        {
                            // skip this one
                        }
                    }
                    else if ( !( dataView instanceof DataView ) || ( (DataView)dataView ).isValid() )
                    {
                        copy.add( dataView );
                    }
                }
            }
            dv.setPageData( new VOList<DataViewVO>( copy ) );
        }
    }

    @Override
    public void prepareChanges( Page dataViewPage, TransferContext context )
    {
        if ( dataViewPage == null || context == null )
        {
            return;
        }
        VO userChoices = dataViewPage.getUserChoices();
        // Only a plain DataViewVO is swapped, for the first equal view in the store list, so the
        // selection and the page data refer to the same object.
        if ( !( userChoices instanceof DataView ) )
        {
            // update the user choices, to make sure they are the same instance as in the page data (if available)
            for ( DataViewVO view : context.getDBViews() )
            {
                if ( view.equals( dataViewPage.getUserChoices() ) )
                {
                    dataViewPage.setUserChoices( view );
                    break;
                }
            }
        }
    }
}
