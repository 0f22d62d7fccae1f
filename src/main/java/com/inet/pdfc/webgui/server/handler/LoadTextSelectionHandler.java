package com.inet.pdfc.webgui.server.handler;

import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.TextSelectionUtil;
import com.inet.pdfc.webgui.i18n.ComparisonErrorCode;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.model.LoadPageTextSelectionRequest;
import com.inet.pdfc.webgui.server.model.LoadPageTextSelectionResponse;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Retrieves the text information from a page for the HTML text layer
 * 
 */
public class LoadTextSelectionHandler extends ServiceMethod<LoadPageTextSelectionRequest, LoadPageTextSelectionResponse>
{

    /**
     * Load a textselection for a specific page
     * 
     * @param request a http request
     * @param response a http response
     * @param pageRequest the comparison guid, page index and document side
     * @return the text information of the page, or null if the comparison has no result
     * @throws IOException io exception
     */
    public LoadPageTextSelectionResponse loadTextSelection( HttpServletRequest request,
                                                            HttpServletResponse response,
                                                            LoadPageTextSelectionRequest pageRequest ) throws IOException
    {
        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        ComparePersistence result = null;
        try
        {
            result = persistenceFactory.getPersistence( pageRequest.getGuid() );
        }
        catch ( AccessDeniedException e )
        {
            return new LoadPageTextSelectionResponse( new ArrayList<>(), pageRequest.getPageIndex(), pageRequest.firstDocument() );
        }
        if( result == null )
        {
            throw new ComparisonException( ComparisonErrorCode.comparisonIDnotFound, pageRequest.getGuid() );
        }
        ResultModel model = result.getResult();
        if( model == null )
        {
            return null;
        }
        ResultPage page = model.getPage( pageRequest.getPageIndex(), pageRequest.firstDocument() );
        return new LoadPageTextSelectionResponse( TextSelectionUtil.getTextInfos( page ), pageRequest.getPageIndex(), pageRequest.firstDocument() );
    }

    @Override
    public String getMethodName()
    {
        return "loadtextselection";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public LoadPageTextSelectionResponse invoke( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, LoadPageTextSelectionRequest o ) throws IOException
    {
        return loadTextSelection( httpServletRequest, httpServletResponse, o);
    }
}
