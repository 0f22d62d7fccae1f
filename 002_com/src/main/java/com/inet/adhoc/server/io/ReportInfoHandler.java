/*
 * Packs the session's pages, without the first one, together with the short name of the chosen
 * layout into an in-memory zip archive, and returns it inside a ReportInfo page.
 */
package com.inet.adhoc.server.io;

import com.inet.adhoc.base.model.ReportInfoVO;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.cache.LayoutCache.SessionLayouts;
import com.inet.adhoc.server.cache.impl.userstore.FileStoredSettings;
import com.inet.report.BaseUtils;
import com.inet.report.schedule.zip.ZipEntry;
import com.inet.report.schedule.zip.ZipWriter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * IO handler for retrieving the report information.
 * This information includes the layout name and the current pages as a zip archive.
 */
public class ReportInfoHandler implements RequestHandler {

    private final ISessionData session;

    private final SessionLayouts layoutCache;

    /**
     * Creates a new handler.
     *
     * @param session the session data of the client
     * @param lcache the cache for the layouts
     */
    public ReportInfoHandler( ISessionData session , SessionLayouts lcache )
    {
        this.session = session;
        this.layoutCache = lcache;
    }

    @Override
    public IResponse handleRequest( IRequest request ) throws ResponseException {
        final ReportTypeVO rt = layoutCache.findLayoutById(session.getChosenReportType());
        String layoutName;

        // If no layout is found for the chosen report type, the placeholder name is written
        // instead of a file name.
        if(rt == null) {
            layoutName = "#removedLayout#"; //$NON-NLS-1$
        } else {
            layoutName = rt.getURL().getPath();
            // Keeps only the last path segment; for example, the path /layouts/sales.rpt becomes
            // sales.rpt.
            if(layoutName.indexOf('/')>=0) { // if path is included
                layoutName = layoutName.substring(layoutName.lastIndexOf('/')+1);
            }
        }
        List<Page> pages = new ArrayList<Page>();
        pages.addAll(session.getPagesList());
        // Drops the first page of the session's list; the list must hold at least one page, or
        // remove(0) throws.
        pages.remove(0);
        FileStoredSettings fileStoredSettings = new FileStoredSettings();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ZipWriter zipWriter = new ZipWriter(byteArrayOutputStream);
        try {
            // The data is written under the single entry adhoc.data, which has to be opened before
            // writeDocument writes into the stream.
            zipWriter.putEntry(new ZipEntry("adhoc.data")); //$NON-NLS-1$
            fileStoredSettings.writeDocument(layoutName, "debug", pages, zipWriter); //$NON-NLS-1$
            zipWriter.close();
        } catch (Exception e) {
            if (BaseUtils.isError()) {
                BaseUtils.error(e);
            }
        }
        ReportInfoVO reportInfoVO = new ReportInfoVO(byteArrayOutputStream.toByteArray(), layoutName);
        Page page = new Page(PageType.ReportInfo);
        page.setUserChoices(reportInfoVO);
        return new Response(null, page, null, null);
    }

}
