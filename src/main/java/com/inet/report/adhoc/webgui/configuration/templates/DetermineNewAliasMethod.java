package com.inet.report.adhoc.webgui.configuration.templates;

import com.inet.authentication.AccessForbiddenException;
import com.inet.field.SelectOption;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Works out a table alias by rebuilding the existing aliases in a temporary engine and letting it
 * choose a free one.
 */
public class DetermineNewAliasMethod extends ServiceMethod<DetermineNewAliasRequest, DetermineNewAliasResponse> {

    /**
     * Determine the alias that a newly added table gets. The request contains the data source (prefixed with
     * "datasource:"), the added table and the table aliases that already exist in that data source.
     *
     * @param request the request
     * @param response the response
     * @param aliasRequest an object containing the data source, the added table and the existing aliases
     * @return the response containing the new table alias
     * @throws IOException if something goes wrong
     */
    @Override
    public DetermineNewAliasResponse invoke(@Nonnull HttpServletRequest request,
                                            @Nonnull HttpServletResponse response,
                                            DetermineNewAliasRequest aliasRequest) throws IOException {
        if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
            throw new AccessForbiddenException(Permission.CONFIGURATION);
        }

        String source = aliasRequest.getSource();
        SelectOption addedTable = aliasRequest.getAddedTable();
        List<TableAliasDescription> existingAliases = aliasRequest.getExistingAliases();

        // addedTable and source must be non-null; otherwise a NullPointerException escapes,
        // because only ReportException is caught.
        try {
            String tableName = addedTable.getLabel();

            // A throwaway engine used only for alias resolution; nothing is saved.
            Engine emptyEngine = RDC.createEmptyEngine("java");
            DatabaseTables tables = emptyEngine.getDatabaseTables();
            // Strips the "datasource:" prefix; for example "datasource:Sales" becomes "Sales".
            Datasource container = tables.createDatasource(source.substring("datasource:".length()));
            // Existing aliases must be registered first, so the new table gets an alias that does
            // not clash with them.
            for (TableAliasDescription alias : existingAliases) {
                container.createTableSource(alias.getDisplayName(), alias.getAlias());
            }
            String alias = container.createTableSource(tableName).getAlias();
            TableAliasDescription addedAlias = new TableAliasDescription(alias, tableName);
            return new DetermineNewAliasResponse(addedAlias);
        } catch (ReportException e) {
            // Report errors are returned to the client as readable messages.
            throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(e));
        }
    }

    @Override
    public String getMethodName() {
        return "adhoc.configuration.templates.determinenewalias";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

}
