/*
 * Restores a saved report state from a request. The current page's data holds zipped XML whose
 * first entry must be named adhoc.data, and that XML is parsed into pages. The template name it
 * records is matched against the layout tree, and the matched layout's id becomes the session's
 * chosen report type before the pages are loaded through the transfer context. The response
 * carries the session's report page with the available and enabled page types. Every failure is
 * thrown as a ResponseException wrapping an ErrorResponse.
 */
package com.inet.adhoc.server.io;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.ReportInfoVO;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.cache.SessionLayouts;
import com.inet.adhoc.server.io.transfer.PageLoadException;
import com.inet.adhoc.server.io.transfer.TransferContext;
import com.inet.adhoc.server.io.transfer.TransferException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SavedStateRequestHandler implements RequestHandler {
    private final ISessionData session;
    /**
     * Supplies the layout tree that the saved template name is matched against.
     */
    private final SessionLayouts layouts;
    private final TransferContext transferContext;

    public SavedStateRequestHandler( ISessionData session, SessionLayouts layouts, TransferContext transferContext ) {
        this.session = session;
        this.layouts = layouts;
        this.transferContext = transferContext;
    }

    @Override
    public IResponse handleRequest( IRequest request ) throws ResponseException {
        ReportInfoVO reportInfo = (ReportInfoVO)request.getCurrentPage().getPageData();
        byte[] adhocData = reportInfo.getZippedXmlData();
        ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( adhocData ) );
        String templateName = null;

        List<Page> pages = new ArrayList<Page>();
        Map<PageType, Page> mappedPages = new HashMap<PageType, Page>();
        try {
            ZipEntry entry = zip.getNextEntry();
            // Only the first zip entry is inspected; an empty archive or a first entry with any
            // other name is rejected as not a saved state.
            if( entry == null || !entry.getName().equals( "adhoc.data" ) ) {
                throw ResponseException.create( new ErrorResponse( request, Msg.getMsg( session.getUserLocale(), "error.notASavedState" ) ) );
            }
            DocumentBuilder builder = AHBaseUtils.getDocumentBuilderFactory().newDocumentBuilder();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] intermediate = new byte[4096];
            int readBytes;
            // Reads the entry until read returns -1 at its end, in chunks of up to 4096 bytes, so
            // the whole entry is collected before parsing.
            while( ( readBytes = zip.read( intermediate ) ) >= 0 ) {
                output.write( intermediate, 0, readBytes );
            }
            System.out.println( output );
            Document doc = builder.parse( new ByteArrayInputStream( output.toByteArray() ) );
            zip.close();
            Element root = doc.getDocumentElement();
            // name of the template
            templateName = root.getChildNodes().item( 0 ).getTextContent();
            // the saved pages
            Node pageNodes = root.getChildNodes().item( 2 );
            // Expects the template name in the root's first child node and the pages under its
            // third child; each child of that node holds one page, read from its first child
            // element.
            NodeList childNodes = pageNodes.getChildNodes();
            for( int i = 0; i < childNodes.getLength(); i++ ) {
                Page page = new Page();
                Node childEntry = childNodes.item( i );
                Element first = (Element)childEntry.getFirstChild();
                page.readXMLElement( first );
                // mappedPages keys pages by type, so a later page of the same type replaces an
                // earlier one there, while the pages list keeps every page in document order.
                mappedPages.put( page.getPageType(), page );
                pages.add( page );
            }
        } catch( ResponseException e ) {
            // Rethrown unchanged so the not-a-saved-state error is not rewrapped by the generic
            // catch below.
            throw e;
        } catch( Exception e ) {
            throw ResponseException.create( new ErrorResponse( request, e ) );
        }

        // find matching layout by the template name
        Map<?, ArrayList<ReportTypeVO>> layoutList = layouts.getLayoutTree();
        ReportTypeVO matchingLayout = null;
        outer: for( ArrayList<ReportTypeVO> groupLayouts : layoutList.values() ) {
            for( ReportTypeVO layout : groupLayouts ) {
                // A layout matches when its URL path ends with a slash plus the template name. For
                // example, a path ending in /sales.xml matches the name sales.xml, but one ending
                // in /mysales.xml does not. The first match across all groups wins.
                if( layout.getURL().getPath().endsWith( "/" + templateName ) ) {
                    matchingLayout = layout;
                    break outer;
                }
            }
        }

        if( matchingLayout != null ) {
            session.setChosenReportType( matchingLayout.getId() );
            // A report page holding the layout id is inserted at index 0, so the list passed to
            // loadPages starts with the report page.
            pages.add( 0, new Page( PageType.Report, new NumberVO( Integer.valueOf( matchingLayout.getId() ) ), null ) );
            try {
                transferContext.loadPages( matchingLayout.getId(), pages );
            } catch( TransferException e ) {
                throw ResponseException.create( new ErrorResponse( request, e ) );
            } catch( PageLoadException e ) {
                throw ResponseException.create( new ErrorResponse( request, e ) );
            }
        } else {
            // Without a matching layout the request fails with the layoutRemoved error, which
            // names the template.
            throw ResponseException.create( new ErrorResponse( request, new TransferException( null, session.getUserLocale(), ErrorCodes.layoutRemoved, templateName ) ) );
        }

        // Answers with a new empty property map rather than the request's properties, so no OK
        // marker is added here.
        return new Response( session.getAvailablePageTypes(), session.getPage( PageType.Report ), session.getEnabledPageTypes(), new HashMap<String, XMLSerializable>() );
    }

}
