/*
 * Handles a client's initial request. It sets the session locale and author from the request
 * properties and loads the layout tree from the cache. It returns an error response when there are
 * no layouts, or when no usable data view or data source is available. On success it marks the
 * session as initialised and fills the property map with cache settings and the server version. It
 * then replaces the session's page list with a single Report page that holds the templates, and
 * offers only that page type as both available and enabled.
 */
package com.inet.adhoc.server.io;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.ReportTypesMapVO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableLong;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.cache.LayoutCache;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class InitHandler implements RequestHandler
{

    /**
     * Shared by every instance and holds only PageType.Report; the response passes it as both the
     * available and the enabled page types.
     */
    private static final List<PageType> reportPageTypes;

    static
    {
        reportPageTypes = new ArrayList<PageType>();
        reportPageTypes.add( PageType.Report );
    }

    /**
     * Created once per handler and returned with every successful response; later calls overwrite
     * the same keys in this one map instead of building a new one.
     */
    private final HashMap<String, XMLSerializable> responseProperties;

    private final ISessionData sessionData;

    private final LayoutCache.SessionLayouts cache;

    private final boolean allowDesignerDatasource;

    /**
     * Creates a new handler to process the initial request.
     *
     * @param sessionData the object containing the session data
     * @param cache the cache containing the layout data
     * @param allowDesignerDatasource if true, data source configurations are also required for remote designer requests
     */
    public InitHandler( final ISessionData sessionData, final LayoutCache.SessionLayouts cache, boolean allowDesignerDatasource )
    {
        this.sessionData = sessionData;
        this.cache = cache;
        this.allowDesignerDatasource = allowDesignerDatasource;
        this.responseProperties = new HashMap<String, XMLSerializable>();
        this.responseProperties.put( "KEY_RESPONSE", new XMLSerializableString( "VALUE_RESPONSE_OK" ) );
    }

    /**
     * Processes the initial request.<br>
     * The layout tree is send to the client along with the enabled report pages and some more
     * config settings from the cache. Additionally the session page list is set
     * to a new {@code Page} instance containing a new
     * {@code ReportTypesMapVO} instance.
     *
     * @param request a proxy to access the initial request
     * @return the response
     * @see com.inet.adhoc.server.io.RequestHandler#handleRequest(com.inet.adhoc.io.IRequest)
     */
    @Override
    public IResponse handleRequest( final IRequest request )
    {
        // set up the necessary user choices
        if( sessionData.getUserLocale() == null )
        {
            // Gives later message lookups a locale even when the client sends none, or sends one
            // with a part count the split below does not handle.
            sessionData.setUserLocale( Locale.getDefault() );
        }

        final HashMap requestProperties = request.getProperties();
        XMLSerializable clientLocale = (XMLSerializable)requestProperties.get( "KEY_CLIENT_LOCALE" );
        if( clientLocale != null )
        {
            // The value's toString is split, not a typed getter. For example "de_DE" gives two
            // parts and Locale("de", "DE"), while "en_US_x" adds a variant. Four or more parts
            // leave the locale set above unchanged.
            String[] localeParts = clientLocale.toString().split( "_" );
            if( localeParts.length == 1 )
            {
                sessionData.setUserLocale( new Locale( localeParts[0] ) );
            }
            else if( localeParts.length == 2 )
            {
                sessionData.setUserLocale( new Locale( localeParts[0], localeParts[1] ) );
            }
            else if( localeParts.length == 3 )
            {
                sessionData.setUserLocale( new Locale( localeParts[0], localeParts[1], localeParts[2] ) );
            }
        }

        XMLSerializable clientAuthor = (XMLSerializable)requestProperties.get( "KEY_CLIENT_AUTHOR" );
        // Only string values are stored in the session; an author property of any other type is
        // ignored.
        if( clientAuthor instanceof XMLSerializableString )
        {
            sessionData.setAttribute( "KEY_CLIENT_AUTHOR", ((XMLSerializableString)clientAuthor).getValue() );
        }

        final ReportTypesMapVO templates = new ReportTypesMapVO();
        templates.setReportTypesMap( cache.getLayoutTree() );

        // The KEY_IGNORE_NOLAYOUTS key only has to be present; its value is never read, so any
        // value suppresses the no-layouts error.
        if( !templates.hasLayouts() && !requestProperties.containsKey( "KEY_IGNORE_NOLAYOUTS" ) )
        {
            final ErrorResponse errorResponse = new ErrorResponse( request,
                                                                   Msg.getMsg(
                                                                               sessionData.getUserLocale(),
                                                                               "error.noLayouts" ), true );
            errorResponse.setErrorCode( ErrorCode.errorNoLayouts.getErrorCodeNumber() );
            return errorResponse;

        }

        // Layouts are enabled for normal clients and disabled for remote designer requests.
        cache.setLayoutsEnabled( !request.isRemoteDesignerRequest() );

        // Fails in data view mode when there are no data views and CSV upload is off. Outside data
        // view mode it fails when there is no data source access, or when no data source
        // configurations exist and the check applies. The configuration check applies to every
        // non-designer request, and to designer requests only when allowDesignerDatasource is
        // true. For example, a designer request with that flag false, access granted and zero
        // configurations passes.
        if( (cache.isDataViewMode() && cache.getDataViews().size() == 0 && !cache.isSettingActive( LayoutCache.LayoutSetting.uploadCSV ))
            || (!cache.isDataViewMode() && (!cache.hasDataSourceAccess() || ((allowDesignerDatasource || !request.isRemoteDesignerRequest()) && DataSourceConfigurationManager.getDataSourceConfigurationNames().length == 0)) ) )
        {
            String msg;
            if( request.isRemoteDesignerRequest() )
            {
                msg = Msg.getMsg( sessionData.getUserLocale(), "error.noDatasourceWizard" );
            }
            else
            {
                msg = Msg.getMsg( sessionData.getUserLocale(), "error.noDatasource" );
            }
            final ErrorResponse errorResponse = new ErrorResponse( request, msg, true );
            errorResponse.setErrorCode( ErrorCode.errorDatasourcesForbidden.getErrorCodeNumber() );
            return errorResponse;
        }

        // Stores a marker entry in the session's custom data once every check has passed.
        sessionData.getCustomData().put( "init.done", "init.done" );

        //Set up the response

        responseProperties.put( "KEY_LAST_UPDATE",
                                new XMLSerializableLong( cache.getLastUpdateTime() ) );

        responseProperties.put( "KEY_STORE_ACTIVE",
                                new XMLSerializableBoolean( cache.isSettingActive( LayoutCache.LayoutSetting.userStore ) ) );
        responseProperties.put( "KEY_DOWNLOAD_DUMP_ACTIVE",
                                new XMLSerializableBoolean( cache.isSettingActive( LayoutCache.LayoutSetting.downloadState ) ) );
        responseProperties.put( "KEY_DOWNLOAD_RPT_ACTIVE",
                                new XMLSerializableBoolean( cache.isSettingActive( LayoutCache.LayoutSetting.downloadRPT ) ) );
        // Upload is offered only when the CSV setting is active and the request does not come from
        // the remote designer.
        responseProperties.put( "KEY_UPLOAD_ACTIVE",
                                new XMLSerializableBoolean( cache.isSettingActive( LayoutCache.LayoutSetting.uploadCSV ) && !request.isRemoteDesignerRequest() ) );
        responseProperties.put( "KEY_UPLOAD_LIMIT",
                                new XMLSerializableInteger( cache.getUploadMaxSizeKb() ) );

        responseProperties.put( "KEY_SERVER_VERSION",
                                new XMLSerializableString( BaseUtils.getVersion() ) );

        final Page reportPage = new Page( PageType.Report, null, templates );
        List<Page> initialPool = new ArrayList<Page>();
        initialPool.add( reportPage );
        // Drops any pages the session held before, so the new Report page is the only page in the
        // session.
        sessionData.setPagesList( initialPool );

        return new Response( reportPageTypes, reportPage, reportPageTypes, responseProperties );
    }
}
