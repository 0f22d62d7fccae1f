/*
 * Answers the first request of a session. It settles the user locale from the client's locale
 * string and records the client author. It then refuses the session with an error response when
 * there are no layouts or no usable data source. Otherwise it marks the session as initialised,
 * adds store and upload state to the response properties, and replaces the session's pages with a
 * single Report page that holds the layout tree. The handler owns one properties map, which gets
 * its OK entry in the constructor, so handleRequest only adds to it.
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
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.cache.LayoutCache.LayoutSession;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The InitRequest handler handles all incoming initRequests as a new session is required.
 */
public class InitRequestHandler implements RequestHandler2
{

    /**
     * Static and shared by all handlers. The response passes this same Report-only list as both
     * the available and the enabled page types.
     */
    private static final List<PageType> reportPageTypes = new ArrayList<PageType>();
    static
    {
        reportPageTypes.add( PageType.Report );
    }

    private final ServerSession session;

    private final LayoutSession dataStore;

    private final HashMap<String, XMLSerializable> responseProperties;

    /**
     * Constructor for the InitRequest holder. Must get a valid layoutStore.
     * 
     * @param session the Session
     * @param dataStore the store
     */
    InitRequestHandler( ServerSession session, LayoutSession dataStore )
    {
        this.session = session;
        this.dataStore = dataStore;

        // Built once per handler, so repeated calls to handleRequest overwrite the same keys in
        // this one map.
        responseProperties = new HashMap<>();
        responseProperties.put( "KEY_RESPONSE", new XMLSerializableString( "VALUE_RESPONSE_OK" ) );
    }

    @Override
    public IResponse handleRequest( IRequest request )
    {
        // This fallback applies only while no locale is set. A client locale string, parsed below,
        // replaces it.
        if( session.getUserLocale() == null )
        {
            // if the client locale is unknown, the locale of the server is assumed
            session.setUserLocale( Locale.getDefault() );
        }
        // The request must carry a properties map, because it is read here and twice more without
        // a null check.
        XMLSerializable s = (XMLSerializable)request.getProperties().get( "KEY_CLIENT_LOCALE" );
        if( s != null )
        {
            // For example, "de_DE" splits into two parts and gives Locale("de", "DE"), and "en"
            // gives a language-only locale. A string with more than three parts leaves the session
            // locale unchanged.
            String[] localeStr = s.toString().split( "_" );
            if( localeStr != null )
            {
                if( localeStr.length == 1 )
                {
                    session.setUserLocale( new Locale( localeStr[0] ) );
                }
                else
                    if( localeStr.length == 2 )
                    {
                        session.setUserLocale( new Locale( localeStr[0], localeStr[1] ) );
                    }
                    else
                        if( localeStr.length == 3 )
                        {
                            session.setUserLocale( new Locale( localeStr[0], localeStr[1], localeStr[2] ) );
                        }
            }
        }
        s = (XMLSerializable)request.getProperties().get( "KEY_CLIENT_AUTHOR" );
        // The author is stored only when it arrives as a string value; any other type is ignored.
        if( s instanceof XMLSerializableString )
        {
            session.setAttribute( "KEY_CLIENT_AUTHOR", ( (XMLSerializableString)s ).getValue() );
        }

        ReportTypesMapVO reportTypesMapVO = new ReportTypesMapVO();
        reportTypesMapVO.setReportTypesMap( dataStore.getLayoutTree() );
        // If KEY_IGNORE_NOLAYOUTS is present with any value, an empty layout tree is let through.
        if( !reportTypesMapVO.hasLayouts() && request.getProperties().get( "KEY_IGNORE_NOLAYOUTS" ) == null )
        {
            ErrorResponse response = new ErrorResponse( request,
                    Msg.getMsg( session.getUserLocale(), "error.noLayouts" ), true );
            response.setErrorCode( ErrorCode.errorNoLayouts.getErrorCodeNumber() );
            return response;
        }

        dataStore.setDataViewEnabled( !request.isRemoteDesignerRequest() );
        // In data view mode, a session fails only when there is neither a data view nor an upload
        // store. Otherwise it fails when the store is not accessible or no data source
        // configuration is defined.
        if( ( dataStore.isDataViewMode() && dataStore.getDataViews().size() == 0 && !dataStore.hasUploadStore() )
                || ( !dataStore.isDataViewMode() && ( !dataStore.isAccessible() || DataSourceConfigurationManager
                        .getDataSourceConfigurationNames().length == 0 ) ) )
        {
            ErrorResponse response = new ErrorResponse( request, Msg.getMsg( session.getUserLocale(),
                    "error.noDatasource" ), true );
            response.setErrorCode( ErrorCode.errorDatasourcesForbidden.getErrorCodeNumber() );
            return response;
        }

        // The marker's value is simply its own key.
        session.getCustomData().put( "init.done", "init.done" );

        responseProperties.put( "KEY_LAST_UPDATE", new XMLSerializableLong( dataStore.getLastUpdated() ) );
        responseProperties.put( "KEY_STORE_ACTIVE", new XMLSerializableBoolean( dataStore.hasStoredLayouts() ) );
        // Upload is reported as active only for requests that do not come from the remote
        // designer, which matches the data view flag set above.
        responseProperties.put( "KEY_UPLOAD_ACTIVE", new XMLSerializableBoolean( dataStore.hasUploadStore()
                && !request.isRemoteDesignerRequest() ) );
        responseProperties.put( "KEY_UPLOAD_LIMIT", new XMLSerializableInteger( dataStore.getMaxUploadKb() ) );
        responseProperties.put( "KEY_SERVER_VERSION",
                new XMLSerializableString( BaseUtils.getVersion() ) );

        Page page = new Page( PageType.Report, null, reportTypesMapVO );
        List<Page> pages = new ArrayList<>();
        pages.add( page );
        // Any pages from earlier in this session are dropped here.
        session.setPages( pages );
        return new Response( reportPageTypes, page, reportPageTypes, responseProperties );
    }
}
