/*
 * Exposes tree-shaped data files as tables. Every public method first resolves the configured
 * "file" property into path names. It then tries them in order, through the subclass's reader,
 * until one parses. A node that has at least one leaf child becomes a table, and its leaf children
 * become that table's columns. Metadata lookups parse with a metadata parser. Row data is
 * collected by a result-set parser, which is built from the parsed source name and the requested
 * column names.
 */
package com.inet.report.database.xml;

import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.InternalAPI;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.RelativePathDataFactory;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.i18n.ErrorCode;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data generator for tree like files.
 */
@SuppressWarnings("checkstyle:MethodTypeParameterName")
public abstract class TreeDataFactory extends RelativePathDataFactory {
  /**
   * Create TreeDataFactory enivornment.
   */
  public TreeDataFactory() {
    super();
  }

  @Override
  @Nonnull
  public Map<String, TableSourceInfo> getTableSourceInfos(@Nonnull Datasource datasource, String catalog)
      throws ReportException {

    Map<String, TableSourceInfo> tableSourceInfos = new HashMap<>();
    // A fresh parse is done on each call; nothing is cached between calls.
    TreeDataNode tree = searchAndParseTreeFile(datasource, new TreeDataMetaDataParser());

    // The root node's name serves as the catalog for every table found.
    searchTableSourceInfo(tree.getName(), tree, tableSourceInfos);
    return tableSourceInfos;
  }

  @Override
  @Nonnull
  public List<ColumnInfo> getColumns(@Nonnull Datasource datasource, String catalog, String schema, String table,
      int escapingType) throws ReportException {
    TreeDataNode tree = searchAndParseTreeFile(datasource, new TreeDataMetaDataParser());
    // The schema must equal the root node's name, ignoring case: schema "JSON" matches a root
    // named "json". A null schema skips this check.
    if (schema != null && !schema.equalsIgnoreCase(tree.getName())) {
      throw ReportExceptionFactory
          .createReportException(ErrorCode.TableNotFound, schema + "." + table);
    }
    // A null result means no node has that name. A node with that name but no leaf children yields
    // an empty list, which is returned without error.
    List<ColumnInfo> cols = searchColumns(tree, table);
    if (cols == null) {
      throw ReportExceptionFactory
          .createReportException(ErrorCode.TableNotFound, table);
    }
    return cols;
  }

  @Nonnull
  @Override
  public TableData getTableSourceData(@Nonnull TableSource tableSource, ArrayList<DatabaseField> headers)
      throws ReportException {

    // The column names follow the order of the headers, using each field's short name.
    String[] colNames = new String[headers.size()];
    for (int i = 0; i < colNames.length; i++) {
      colNames[i] = headers.get(i).getShortName();
    }
    String[] tableSourceParts = DatabaseUtils
        .parseSourceName(getConfiguration(), tableSource.getDatabaseIdentifier());

    Datasource datasource = tableSource.getDatasource();
    TreeDataRsFactory resultParser = new TreeDataRsFactory(tableSourceParts, colNames);
    // The returned tree is not needed here, because the rows are collected inside resultParser
    // while the file is parsed.
    searchAndParseTreeFile(datasource, resultParser);
    try {
      return new TableData(resultParser.getResultSet());
    } catch (Exception e) {
      throw ReportExceptionFactory.createReportExceptionWithCause(e);
    }
  }

  private TreeDataNode searchAndParseTreeFile(@Nonnull Datasource datasource,
      @Nonnull TreeDataParser parser)
      throws ReportException {

    // The path names come from getFileNames, which throws when the datasource has no configuration
    // or no "file" property.
    ArrayList<String> filenames = getFileNames(datasource);
    Exception lastException = null;

    // The locale is set before init, so it is in place for the whole parse.
    parser.setLocale(InternalAPI.getEngine(datasource).getLocale());

    for (String filename : filenames) {
      try {
        URL url;
        // Text that is not a valid URL is retried as a file path, so "data/orders.json" is opened
        // as "file:data/orders.json".
        try {
          url = new URL(filename);
        } catch (MalformedURLException mue) {
          // try to open as file
          url = new URL("file:" + filename);
        }
        // The first path that opens and parses wins, and the remaining paths are not tried.
        parser.init(getParser(url.openConnection()));
        return parser.parseStructure();
      } catch (Exception ex) {
        // Only the most recent failure is kept, so the reported cause belongs to the last path
        // tried.
        lastException = ex;
      }
    }

    if (lastException != null) {
      throw ReportExceptionFactory.createReportExceptionWithCause(lastException);
    } else {
      // This is reached only when the path list is empty, because any tried path either returns or
      // sets lastException.
      throw new IllegalStateException("No data file found.");
    }
  }

  @Nonnull
  abstract TreeDataStreamReader getParser(URLConnection connection) throws Exception;

  /**
   * Repleaces the substitute for a filename with the found files.
   *
   * @param datasource Datasource to get the value
   * @return ArrayList with filenames
   * @throws ReportException Thrown in case of an internal exception
   */
  @Nonnull
  private ArrayList<String> getFileNames(Datasource datasource) throws ReportException {
    DataSourceConfiguration config = datasource.getDataSourceConfiguration();
    if (config == null) {
      throw ReportExceptionFactory.createReportException(ErrorCode.NoDataFile, datasource.getDataSourceConfigurationName());
    }

    // A missing or empty "file" property is reported as a missing data file under the
    // configuration's name.
    String property = config.getProperty("file");
    if (property == null || property.isEmpty()) {
      throw ReportExceptionFactory.createReportException(ErrorCode.NoDataFile, config.getConfigurationName());
    }

    return super.getPathNames(datasource, property);
  }

  private void searchTableSourceInfo(String catalog, TreeDataNode node,
      @Nonnull Map<String, TableSourceInfo> infos) {
    TableSourceInfo treeInfo = null;
    // At most one table entry is created per node, on its first leaf child, while every non-leaf
    // child is searched recursively. Tables are keyed by their TableSourceInfo name, so a later
    // node with the same name replaces the earlier entry.
    for (TreeDataNode child : node.getChildren()) {
      if (child.getChildrenCount() == 0) {
        if (treeInfo == null) {
          treeInfo = new TableSourceInfo(null, catalog, node.getName()
              , 0);
          infos.put(treeInfo.getName(), treeInfo);
        }
      } else {
        searchTableSourceInfo(catalog, child, infos);
      }
    }
  }

  @Nullable
  private List<ColumnInfo> searchColumns(TreeDataNode current, String node) {
    // The search is depth-first and starts with current itself, so the root can match. The first
    // node whose name equals the one asked for wins, and later nodes with the same name are never
    // read.
    if (node.equals(current.getName())) {
      List<ColumnInfo> list = new ArrayList<>();
      for (TreeDataNode child : current.getChildren()) {
        if (child.getChildrenCount() == 0) {
          int type = child.getType();
          // Only leaf children become columns. Each column's type comes from the node's getType.
          list.add(new ColumnInfo(child.getName(), type));
        }
      }
      return list;
    } else {
      for (TreeDataNode child : current.getChildren()) {
        if (child.getChildrenCount() > 0) {
          List<ColumnInfo> cols = searchColumns(child, node);
          if (cols != null) {
            return cols;
          }
        }
      }
    }
    return null;
  }
}
