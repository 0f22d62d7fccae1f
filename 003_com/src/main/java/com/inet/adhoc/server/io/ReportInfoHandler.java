/*
 * Packs the session's pages into a zip with a single "adhoc.data" XML entry and returns it as the
 * choices of a ReportInfo page; DumpLoadHandler reads this format back. The current layout is the
 * one whose id is stored as the session's history count. Without such a layout, the page carries
 * no data and the name "---".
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
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.cache.LayoutCache;
import com.inet.adhoc.server.cache.impl.userstore.StoredFile;
import com.inet.report.BaseUtils;
import com.inet.report.schedule.zip.ZipOutput;
import com.inet.report.schedule.zip.ZipOutputEntry;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Returns the pages of the current layout as zipped XML data.
 */
public class ReportInfoHandler implements RequestHandler2 {

    private final ServerSession server;

    private final LayoutCache.LayoutSession cache;

    /**
     * @param server the server
     * @param cache the cache
     */
    public ReportInfoHandler(ServerSession server, LayoutCache.LayoutSession cache) {
        this.server = server;
        this.cache = cache;
    }

    @Override
    public IResponse handleRequest(IRequest req) throws ResponseException {
        ReportTypeVO layout = cache.getLayout(server.getHistoryCount());
        if (layout == null) {
            ReportInfoVO reportInfoVO = new ReportInfoVO(null, "---");
            Page infoPage = new Page(PageType.ReportInfo);
            infoPage.setUserChoices(reportInfoVO);
            return new Response(null, infoPage, null, null);
        }
        String fileName = layout.getURL().getPath();
        // Keeps only the last path segment, so "/reports/sales.rpt" becomes "sales.rpt".
        // DumpLoadHandler later finds the layout by this name.
        if (fileName.indexOf('/') >= 0) {
            fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        }
        List<Page> pages = new ArrayList<Page>();
        pages.addAll(server.getPages());
        // The first session page is left out of the dump; DumpLoadHandler puts a new Report page
        // in its place when loading.
        pages.remove(0);
        StoredFile storedFile = new StoredFile();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ZipOutput zip = new ZipOutput(bout);
        try {
            ZipOutputEntry entry = new ZipOutputEntry("adhoc.data");
            zip.putNextEntry(entry);
            storedFile.writeXml(fileName, "debug", pages, zip);
            zip.close();
        } catch (Exception e) {
            if (BaseUtils.isError()) {
                BaseUtils.error(e);
            }
        }
        ReportInfoVO reportInfoVO = new ReportInfoVO(bout.toByteArray(), fileName);
        Page infoPage = new Page(PageType.ReportInfo);
        infoPage.setUserChoices(reportInfoVO);
        return new Response(null, infoPage, null, null);
    }
}
