/*
 * Restores a saved ad hoc session from a dump. The zipped XML bytes in the current page's
 * ReportInfoVO are unpacked, and the layout file name and saved pages are read from them. The
 * matching layout is then looked up in the session's layout cache, and the pages are replayed
 * through the TransferContext. The format matches what ReportInfoHandler writes: one "adhoc.data"
 * entry holding the file name and every page except the first, which is rebuilt here as a Report
 * page selecting the found layout. On success the session's Report page is returned, and each
 * failure becomes a ResponseException carrying an ErrorResponse.
 */
package com.inet.adhoc.server.io;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.ReportInfoVO;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.cache.LayoutCache;
import com.inet.adhoc.server.io.transfer.TransferContext;
import com.inet.adhoc.server.io.transfer.TransferException;
import com.inet.adhoc.server.io.transfer.WrappedTransferException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads a dump into adhoc.
 */
public class DumpLoadHandler implements RequestHandler2 {

    private final ServerSession server;

    private final LayoutCache.LayoutSession cache;

    /**
     * Takes the parsed pages once the layout is known and loads them into the session.
     */
    private final TransferContext pageUpdater;

    /**
     * @param server the server
     * @param cache the cache
     * @param pageUpdater page updater
     */
    public DumpLoadHandler(ServerSession server, LayoutCache.LayoutSession cache, TransferContext pageUpdater) {
        this.server = server;
        this.cache = cache;
        this.pageUpdater = pageUpdater;
    }

    @Override
    public IResponse handleRequest(IRequest req) throws ResponseException {
        ReportInfoVO choice = (ReportInfoVO)req.getCurrentPage().getPageData();
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(choice.getZippedXmlData()));
        String name = null;
        Map<PageType, Page> map = new HashMap<PageType, Page>();
        List<Page> pages = new ArrayList<Page>();
        try {
            ZipEntry next = zis.getNextEntry();
            // A dump is accepted only if its first zip entry is named "adhoc.data"; any other name
            // is rejected as invalid data.
            if (next.getName().equals("adhoc.data")) {
                DocumentBuilder builder = AHBaseUtils.getDocumentBuilderFactory().newDocumentBuilder();
                Document parse = builder.parse(zis);
                zis.close();
                Element xml = parse.getDocumentElement();

                // The root's first child holds the layout file name, and its third child lists the
                // saved pages, each wrapped in an element whose first child is the page element
                // itself.
                name = xml.getChildNodes().item(0).getTextContent();

                NodeList pagesDef = xml.getChildNodes().item(2).getChildNodes();
                for (int i = 0; i < pagesDef.getLength(); i++) {
                    Page page = new Page();
                    page.readXMLElement((Element)pagesDef.item(i).getFirstChild());
                    map.put(page.getPageType(), page);
                    pages.add(page);
                }
            } else {
                throw ResponseException.create(new ErrorResponse(req, "invalid data"));
            }
        } catch (ResponseException re) {
            // Rethrown as is, so the "invalid data" error above is not wrapped a second time by
            // the generic catch below.
            throw re;
        } catch (Exception ex) {
            throw ResponseException.create(new ErrorResponse(req, ex));
        }
        Map<ReportTypeVO, ArrayList<ReportTypeVO>> layoutTree = cache.getLayoutTree();
        ReportTypeVO type = null;
        search: for (ArrayList<ReportTypeVO> list : layoutTree.values()) {
            for (ReportTypeVO layout : list) {
                // The match needs the slash before the name, so "sales.rpt" matches the path
                // "/layouts/sales.rpt" but not "/layouts/mysales.rpt". The first match across all
                // lists wins.
                if (layout.getURL().getPath().endsWith("/" + name)) {
                    type = layout;
                    break search;
                }
            }
        }
        // No layout with that file name is left in the cache, so the layoutRemoved error is
        // reported together with the name.
        if (type == null) {
            throw ResponseException.create(new ErrorResponse(req, new TransferException(null, server.getUserLocale(),
                    ErrorCodes.layoutRemoved, name)));
        }
        // Stores the layout id as the history count; ReportInfoHandler reads the current layout
        // back through this value.
        server.setHistoryCount(type.getId());
        // Puts a Report page selecting the found layout at the front, in the place that
        // ReportInfoHandler leaves out when it writes the dump.
        pages.add(0, new Page(PageType.Report, new NumberVO(type.getId()), null));

        try {
            pageUpdater.loadPages(type.getId(), pages);
        } catch (final TransferException e) {
            throw ResponseException.create(new ErrorResponse(req, e));
        } catch (final WrappedTransferException e) {
            throw ResponseException.create(new ErrorResponse(req, e));
        }

        return new Response(server.getAvailablePageTypes(), server.getPage(PageType.Report), server.getEnabledPageTypes(),
                null);
    }

}
