/*
 * Builds IRequest objects for the ad hoc server, each pairing an AHCommand with an optional Page
 * and a map of string keys to XMLSerializable parameters. Page and reload requests share their
 * parameter setup through buildRequestParams, which tags the request as a page or preview request
 * and names the active page type. The init, table source detail, viewer and datasource update
 * requests fill their maps directly.
 */
package com.inet.adhoc.io;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableString;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Creates the requests that are sent to the ad hoc server.
 */
public class RequestFactory implements IRequestFactory
{

    @Override
    public IRequest createInitRequest( Locale locale )
    {
        HashMap<String, XMLSerializable> params = new HashMap<String, XMLSerializable>();
        params.put( "KEY_REQUEST", new XMLSerializableString( "VALUE_REQUEST_PAGE" ) );
        params.put( "KEY_REQUEST_FIRST_PAGE", new XMLSerializableString( "true" ) );
        // A null locale falls back to the JVM default, so the server always receives a locale.
        Locale usedLocale = locale != null ? locale : Locale.getDefault();
        // Language and country are joined by an underscore, for example Locale.GERMANY gives
        // "de_DE"; a locale without a country gives "de_".
        String localeString = usedLocale.getLanguage() + "_" + usedLocale.getCountry();
        params.put( "KEY_CLIENT_LOCALE", new XMLSerializableString( localeString ) );
        return new Request( AHCommand.Init, new Page( PageType.Report ), params );
    }

    @Override
    public IRequest createPageRequest( PageType requestedPage, PageType activePage, VO userChoices, boolean preview )
    {

        HashMap<String, XMLSerializable> params = buildRequestParams( activePage, preview );

        Page page = new Page( requestedPage );
        page.setUserChoices( userChoices );

        // Preview requests ask for the available pages instead of the page itself, while still
        // carrying the requested page and the user choices.
        return new Request( preview ? AHCommand.GetAvailablePages : AHCommand.GetPage, page, params );
    }

    /**
     * Create the parameter hashmap for the request.
     * 
     * @param activePage the active, current or options page
     * @param preview <code>true</code> for preview request else false
     * @return the parameter hashmap
     */
    private static HashMap<String, XMLSerializable> buildRequestParams( PageType activePage, boolean preview )
    {
        final HashMap<String, XMLSerializable> params = new HashMap<String, XMLSerializable>();
        // The KEY_REQUEST value follows the same preview flag that createPageRequest uses to
        // choose its command.
        params.put( "KEY_REQUEST", new XMLSerializableString( preview ? "VALUE_REQUEST_PREVIEW"
                : "VALUE_REQUEST_PAGE" ) );
        params.put( "KEY_REQUEST_PAGE_TYPE", new XMLSerializableString( activePage.name() ) );
        return params;
    }

    @Override
    public IRequest createTablesourceDetailRequest( TableSourceVO tableSourceToLoad,
                                                    List<TableSourceVO> allTableSources )
    {
        HashMap<String, XMLSerializable> params = new HashMap<String, XMLSerializable>();
        params.put( "KEY_REQUEST", new XMLSerializableString( "VALUE_REQUEST_PAGE" ) );

        // A database with an empty name serves only as a carrier for all known table sources, so
        // the server can resolve the single table source against them.
        DatabaseVO selectedDB = new DatabaseVO( "" );
        selectedDB.setTableSourceList( allTableSources );
        // set selected database into page
        Page page = new Page( PageType.VisualLinking, null, selectedDB );

        // add join list with one table
        JoinListVO joinList = new JoinListVO();
        joinList.addTableSource( tableSourceToLoad );
        page.setUserChoices( joinList );

        return new Request( AHCommand.GetTableSourceDetails, page, params );
    }

    @Override
    public IRequest createViewerRequest( String viewerRequest, int renderDataID, XMLSerializable... params )
    {
        HashMap<String, XMLSerializable> tmpParams = new HashMap<String, XMLSerializable>();
        tmpParams.put( "KEY_VIEWER_METHOD_NAME", new XMLSerializableString( viewerRequest ) );
        tmpParams.put( "KEY_VIEWER_RENDERDATA_ID",
                       new XMLSerializableInteger( Integer.toString( renderDataID ) ) );
        if( params != null )
        {
            // Each extra argument is stored under KEY_VIEWER_METHOD_PARAM plus its index, so three
            // arguments give keys ending in 0, 1 and 2; a null array adds no parameter keys.
            for( int i = 0; i < params.length; i++ )
            {
                XMLSerializable xmlSerializable = params[i];
                tmpParams.put( "KEY_VIEWER_METHOD_PARAM" + i, xmlSerializable );
            }
        }
        return new Request( AHCommand.Preview, null, tmpParams );
    }

    @Override
    public IRequest createUpdateDatsourcesRequest()
    {
        HashMap<String, XMLSerializable> params = new HashMap<String, XMLSerializable>();
        // The parameter map is empty and no page is sent, so the command alone carries the
        // request.
        return new Request( AHCommand.GetUpdatedDatasources, null, params );
    }

    @Override
    public IRequest createReloadRequest( PageType administrationPage )
    {
        // Reloads always use the non-preview parameters for the given administration page.
        HashMap<String, XMLSerializable> params = buildRequestParams( administrationPage, false );

        Page page = new Page( administrationPage );

        return new Request( AHCommand.UpdatePage, page, params );
    }
}
