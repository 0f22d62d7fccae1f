/*
 * Loads the fields of one table source for visual linking. The first table source of the request's
 * join list is filled through DatabaseFactory, using the table sources of the request page's
 * database data. The resulting field list is copied onto the matching source held in the session's
 * VisualLinking page. The client then receives a fresh VisualLinking page whose join list contains
 * only the filled source.
 */
package com.inet.adhoc.server.io;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.database.DatabaseFactory;
import com.inet.adhoc.server.database.NeedParametersException;
import com.inet.report.BaseUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Fills the first table source of the requested visual linking page and returns it in a new VisualLinking page.
 */
public class TableSourceRequestHandler implements RequestHandler {
    private final ISessionData session;

    public TableSourceRequestHandler( ISessionData session ){
        this.session = session;
    }

    @Override
    public IResponse handleRequest( IRequest request ) {
        HashMap<String, XMLSerializable> properties = request.getProperties();
        JoinListVO joinListVO = (JoinListVO)request.getCurrentPage().getUserChoices();
        // Only the first table source of the join list is handled; any further entries are
        // ignored.
        TableSourceVO tableSourceVO = (TableSourceVO)joinListVO.getTableSourceList().get( 0 );
        List<TableSourceVO> parente = ((DatabaseVO)request.getCurrentPage().getPageData()).getTableSourceList();
        TableSourceVO newSource = null;
        try {
            newSource = new DatabaseFactory().fillTableSourceVO( tableSourceVO, parente, session, null );
        } catch( NeedParametersException e ) {
            // When the source needs parameters, the needed parameters are stored on the request's
            // table source object and a requiresParameters error is returned instead of a page.
            ErrorResponse errorResponse = new ErrorResponse( request, e, ErrorCodes.requiresParameters, session.getUserLocale() );
            tableSourceVO.setParameters( e.getParameters() );
            return errorResponse;
        } catch( Exception e ) {
            BaseUtils.printStackTrace(e);
            // Any other failure is logged and returned as an error whose message is prefixed with
            // ReportException.
            return new ErrorResponse( request, "ReportException: " + e.getMessage(), true  );
        }

        // update the field list of the matching table source of the visual linking page
        Page visualLinkingPage = session.getPage( PageType.VisualLinking );
        for( TableSourceVO source : ((DatabaseVO)visualLinkingPage.getPageData()).getTableSourceList() ) {
            // Sources are matched by compareTo returning 0; only the first match receives the new
            // field list, and if none matches the session page stays unchanged.
            if( source.compareTo( newSource ) == 0 ) {
                source.setFieldList( newSource.getFieldList() );
                break;
            }
        }

        joinListVO = new JoinListVO();
        joinListVO.addTableSource( newSource );

        // The returned page is newly built with null page data, not the session's page, so only
        // the filled source goes back to the client.
        visualLinkingPage = new Page( PageType.VisualLinking, joinListVO, null );
        properties.put( "KEY_RESPONSE", new XMLSerializableString( "VALUE_RESPONSE_OK" ) );
        return new Response( session.getAvailablePageTypes(), visualLinkingPage, session.getEnabledPageTypes(), properties );
    }
}
