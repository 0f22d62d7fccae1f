/*
 * Completes the field list of one table source for visual linking. The first table of the
 * request's join list is filled through DatabaseFactory, checked against the tables offered in the
 * page data. The matching table in the session's VisualLinking page then gets the new fields, and
 * a page holding only the completed table is returned. A table that needs parameters yields a
 * requiresParameters error instead, and the needed parameters are stored on the request's table.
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
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.database.DatabaseFactory;
import com.inet.adhoc.server.database.NeedParametersException;

import java.util.HashMap;
import java.util.List;

/**
 * Request handler for completing the fields of table source descriptors.
 */
public class TableSourceDetailsHandler implements RequestHandler2 {
    private final ServerSession server;

    /**
     * Creates a new handler.
     *
     * @param server the server for the handler.
     */
    public TableSourceDetailsHandler(ServerSession server) {
        this.server = server;
    }

    /**
     * {@inheritDoc}
     */
    public IResponse handleRequest(IRequest req) {

        final HashMap<String, XMLSerializable> props = req.getProperties();

        final JoinListVO joinList = (JoinListVO)req.getCurrentPage().getUserChoices();
        // Only the first table source of the join list is handled; any others are ignored.
        final TableSourceVO dirtyTable = joinList.getTableSourceList().get(0);

        final DatabaseVO joinListVO =
                (DatabaseVO)req.getCurrentPage().getPageData();
        final List<TableSourceVO> availableTables =
                joinListVO.getTableSourceList();

        TableSourceVO cleanTable = null;

        // update the table source
        try {
            final DatabaseFactory dbFactory = new DatabaseFactory();
            cleanTable = dbFactory.fillTableSourceVO(
                dirtyTable, availableTables, server);
        } catch (NeedParametersException e) {
            // The error response is built first, and the needed parameters are then set on the
            // request's table source so the client can ask for them.
            final ErrorResponse rsp =
                new ErrorResponse(
                    req, e, ErrorCodes.requiresParameters,
                    server.getUserLocale());
            dirtyTable.setParameters(e.getParameters());
            return rsp;
        } catch (Exception e) {
            // Any other failure comes back as an error whose text starts with "ReportException: "
            // followed by the exception message.
            return new ErrorResponse(
                req, "ReportException: " + e.getMessage(), true);
        }

        // update the table source in the database page
        final Page databasePage =
            server.getPage(PageType.VisualLinking);
        final DatabaseVO cachedDatabaseVO =
                (DatabaseVO)databasePage.getPageData();
        for (TableSourceVO tableSourceVO
                : cachedDatabaseVO.getTableSourceList()) {
            // The first table in the cached page that compares equal to the completed one gets its
            // field list. With no match, the cached page stays unchanged.
            if (tableSourceVO.compareTo(cleanTable) == 0) {
                tableSourceVO.setFieldList(cleanTable.getFieldList());
                break;
            }
        }

        // create the response
        final JoinListVO joinListVOClone = new JoinListVO();
        // The response page carries a fresh join list holding only the completed table, not the
        // client's full list.
        joinListVOClone.addTableSource(cleanTable);
        final Page page =
            new Page(
                PageType.VisualLinking, joinListVOClone, null);
        // The OK marker is added to the request's own property map, which the response returns.
        props.put(
            "KEY_RESPONSE",
            new XMLSerializableString(
                "VALUE_RESPONSE_OK"));
        return new Response(
                server.getAvailablePageTypes(), page,
                server.getEnabledPageTypes(), props);
    }

}
