/*
 * Returns the selectable columns of a chosen source for a client request, where the source is a
 * template data view, a configured datasource table or an uploaded file. invoke hands the request
 * to getColumnOptions, which calls loadColumnOptions, sorts a copy of its result by label and
 * turns every failure into a ClientMessageException. loadColumnOptions splits the 'type:name'
 * source string, looks in a static cache shared by all requests, builds one ColumnSelectOption per
 * column for the matching type and stores the list before returning an unmodifiable view of it.
 */
package com.inet.report.adhoc.webgui.handler;

import com.inet.cache.MemoryStoreMap;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.Datasource;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataView;
import com.inet.report.adhoc.server.dataview.file.UploadedFileCache;
import com.inet.report.adhoc.server.dataview.file.UploadedTableSource;
import com.inet.report.adhoc.server.dataview.template.TemplateDataViewManager;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.webgui.handler.data.ColumnSelectOption;
import com.inet.report.adhoc.webgui.handler.data.ColumnsSelectionRequest;
import com.inet.report.database.ColumnInfo;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Handler for providing column options for different data sources. Supports all
 * columns of a selected Datasource table, of an uploaded file or columns of a template data view.
 *
 * @see ColumnsSelectionRequest
 */
public class ColumnOptionsHandler extends ServiceMethod<ColumnsSelectionRequest, SelectOptionResult> {

    /**
     * The key holds the current user ID, so each user gets separate entries; the stored lists are
     * the mutable ArrayLists built in loadColumnOptions, and callers only ever receive
     * unmodifiable views of them.
     */
    private static final MemoryStoreMap<String, List<SelectOption>> optionCache = new MemoryStoreMap<>(300, true);

    public SelectOptionResult getColumnOptions(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, ColumnsSelectionRequest request) throws IOException {
        try {
            String dataSource = request.getSourceName();
            String tableName = request.getTableName();
            String alias = request.getAlias();
            // The copy is required because loadColumnOptions returns an unmodifiable view, and
            // sorting that view in place would throw UnsupportedOperationException.
            List<SelectOption> options = new ArrayList<>(loadColumnOptions(dataSource, tableName, alias));
            // A Collator for the client's locale orders the labels by that language's rules
            // instead of by raw character codes.
            options.sort(Comparator.comparing(SelectOption::getLabel, Collator.getInstance(ClientLocale.getThreadLocale())));
            return new SelectOptionResult(options.size(), options);
        } catch (ClientMessageException e) {
            // Rethrown as is, so the catch-all Throwable handler below does not wrap it and
            // replace its message.
            throw e;
        } catch (ValidationException e) {
            // The validation text is meant for the user, so it is passed on unchanged.
            throw new ClientMessageException(e.getMessage());
        } catch (ReportException e) {
            // Report errors are logged only at debug level, while the user still gets a readable
            // message.
            AdHocServerPlugin.LOGGER.debug(e);
            throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(e));
        } catch (Throwable t) {
            // Any other failure is logged as an error; this also covers a source string without
            // ':' that fails in loadColumnOptions.
            AdHocServerPlugin.LOGGER.error(t);
            throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(t));
        }
    }

    /**
     * Loads the available columns for a datasource table or view, for an uploaded file or for a template data view.<br>
     * The columns of a table are prefixed with the table alias.
     *
     * @param dataSource
     *            the source in the form 'type:name'
     * @param tableName
     *            optional table name of a datasource or uploaded file. If <code>null</code> then no datasource columns are returned.
     * @param alias
     *            optional table alias used as prefix for table columns with a tablename like 'alias.columnname'
     * @return collection of all columns in the table
     * @throws ReportException
     * @throws ClientMessageException
     *             if an error happened and the problem should be passed to the user
     */
    public static @Nonnull List<SelectOption> loadColumnOptions(@Nonnull String dataSource, String tableName, String alias) throws ReportException, ClientMessageException {
        GUID currentUser = UserManager.getInstance().getCurrentUserAccountID();
        // Example: source "datasource:Sales", table "table:Orders" and alias "o" give
        // "datasource:Sales|table:Orders|o|" followed by the user ID. The key is built before the
        // prefix is stripped, so "table:Orders" and "Orders" are cached separately, and a null
        // part appears as "null".
        String cacheKey = dataSource + '|' + tableName + '|' + alias + '|' + currentUser;
        List<SelectOption> result = optionCache.get(cacheKey);
        if (result != null) {
            // On a cache hit no source is read again.
            return Collections.unmodifiableList(result);
        }
        result = new ArrayList<>();
        // Each check strips its prefix; 6, 5 and 10 are the lengths of "table:", "view:" and
        // "procedure:". For example, "view:Orders" becomes "Orders".
        if (tableName != null) {
            if (tableName.startsWith("table:")) {
                tableName = tableName.substring(6);
            }
            if (tableName.startsWith("view:")) {
                tableName = tableName.substring(5);
            }
            if (tableName.startsWith("procedure:")) {
                tableName = tableName.substring(10);
            }
        }
        // The string is split at the first colon, so "datasource:a:b" gives the name "a:b". If
        // there is no colon, indexOf returns -1 and substring throws.
        int index = dataSource.indexOf(':');
        String type = dataSource.substring(0, index);
        String name = dataSource.substring(index + 1);
        // A type that matches no case leaves the list empty, and that empty list is still cached.
        switch (type) {
            case "template": {
                TemplateDataViewDefaults defaults = TemplateDataViewManager.getInstance()
                        .getByExtensionName(name);
                if (defaults != null) {
                    // Template columns use their own key as the value, and the table name and
                    // alias are ignored.
                    for (TemplateDataViewDefaults.Column column : defaults.getAvailableColumns()) {
                        result.add(new ColumnSelectOption(column.getKey(), column.getDisplayName(), column.getDataType(), ColumnSelectOption.getDefaultValueFormatForDataType(column.getDataType())));
                    }
                }
                break;
            }

            case "datasource":
                // Without a table name a datasource has no columns to offer.
                if (tableName == null) {
                    break;
                }
                // The table is checked before an engine and data factory are built for it.
                DataSourceDataView.checkTableExists(name, tableName);
                Datasource ds = RDC.createEmptyEngine("java").getDatabaseTables().createDatasource(name);
                TableSource tableSource = ds.createTableSource(tableName);
                List<ColumnInfo> columns = ds.getDataFactory().getColumns(tableSource);
                String tablePrefix;
                // Example: with no alias and the table alias "Orders", the column "Amount" gets
                // the value "Orders.Amount" and the label "Amount"; with the alias "o" the value
                // is "o.Amount".
                if (StringFunctions.isEmpty(alias)) {
                    tablePrefix = tableSource.getAlias() + '.';
                } else {
                    tablePrefix = alias + '.';
                }
                for (ColumnInfo ci : columns) {
                    switch (ci.getColumnType()) {
                        // procedure columns are not supported
                        case 1:
                        case 2:
                            // One procedure column aborts the whole list, so nothing is cached for
                            // this key and the user sees the error.
                            throw new ClientMessageException(RendererHelper.messages.getMsg("err.procedure")); // NON-NLS
                        // Column types other than 1, 2 and 3 match no case and are skipped.
                        case 3:
                            // name is reused for the column name; the source name is no longer
                            // needed once the datasource exists.
                            name = ci.getName();
                            int dataType = ci.getDataType();
                            result.add(new ColumnSelectOption(tablePrefix + name, name, dataType,
                                    ColumnSelectOption.getDefaultValueFormatForDataType(dataType)));
                    }
                }
                break;

            case "uploadedfile":
            case "uploadedfilewithtables":
                try {
                    GUID id = GUID.valueOf(name);
                    if (id == null) {
                        break;
                    }
                    // find the file cache entry of the current user
                    GUID owner = UserManager.getInstance().getCurrentUserAccountID();
                    UploadedFileCache.UploadedFileEntry entry = UploadedFileCache.getInstance().findFile(id, owner);
                    if (entry != null) {
                        UploadedTableSource table = entry.findTable(tableName);
                        if (table == null) {
                            // An unknown table gives an empty list rather than an error.
                            break;
                        }
                        if (StringFunctions.isEmpty(alias)) {
                            tablePrefix = table.getAlias() + '.';
                        } else {
                            tablePrefix = alias + '.';
                        }
                        for (ColumnInfo ci : entry.getColumns(table)) {
                            name = ci.getName();
                            int dataType = ci.getDataType();
                            result.add(new ColumnSelectOption(tablePrefix + name, name, dataType,
                                    ColumnSelectOption.getDefaultValueFormatForDataType(dataType)));
                        }
                    }
                } catch (Throwable t) {
                    // Failures in this branch are only logged. The columns collected so far,
                    // possibly none, are returned and cached.
                    AdHocServerPlugin.LOGGER.error(t);
                }
                break;
        }
        // Empty and partial results are also stored, and later calls with the same key return them
        // without reading the source again.
        optionCache.put(cacheKey, result);
        return Collections.unmodifiableList(result);
    }

    @Override
    public String getMethodName() {
        return "adhoc.property.columns.options";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public SelectOptionResult invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, ColumnsSelectionRequest request) throws IOException {
        // Every call goes through getColumnOptions, so callers get its sorting and exception
        // mapping.
        return getColumnOptions(req, resp, request);
    }
}
