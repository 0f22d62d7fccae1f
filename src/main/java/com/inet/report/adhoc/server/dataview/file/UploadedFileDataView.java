/*
 * Turns a data view definition that names an uploaded file into a data view that reads that file.
 * validateDefinition checks only the stored properties. createDataView looks up the file entry in
 * UploadedFileCache by its ID and the current user account, and builds a data source configuration
 * that points at the file's temp path. It then resolves the table, gets its columns through the
 * entry's cache, binds the configuration to the engine's first datasource and passes the table
 * source to DataSourceDataView.buildDataView. A vanished file becomes a ValidationException, and
 * other I/O failures become a RuntimeException.
 */
package com.inet.report.adhoc.server.dataview.file;

import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.adhoc.server.api.common.AbstractDefinition;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.dataview.DataViewFactory;
import com.inet.report.adhoc.server.api.dataview.DataViewPropertyKey;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataView;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.ColumnInfo;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data view factory for files uploaded by the client.
 */
public class UploadedFileDataView extends DataViewFactory
{

  /**
   * Property containing the ID of the uploaded file.
   */
  @Nonnull
  public static final DataViewPropertyKey<GUID> uploadedFileIdKey = new DataViewPropertyKey<>("uploadedfile.id", GUID.class);

  /**
   * Property containing the table name of the uploaded file.
   */
  @Nonnull
  public static final DataViewPropertyKey<String> uploadedTableNameKey = new DataViewPropertyKey<>("uploadedfile.table", String.class);

  /**
   * Creates a new instance.
   */
  public UploadedFileDataView()
  {
    // The name "uploadedfile" matches what UploadedFileEntry.getDataViewName returns for files
    // with a single table.
    this("uploadedfile");
  }

  /**
   * Creates a new instance.
   * 
   * @param name
   *          the name of the data view
   */
  UploadedFileDataView(@Nonnull String name)
  {
    // Package-private so that the multi-table subclass can register under its own name.
    super(name);
  }

  /**
   * Validates the properties of a data view definition.
   * 
   * @param definition
   *          the definition to validate
   * @throws ValidationException
   *           if the file ID or the table name is missing or invalid
   */
  public void validateDefinition(@Nonnull DataViewDefinition definition) throws ValidationException
  {
    String fileIdString = definition.getProperties().get(uploadedFileIdKey);
    // A missing or empty file ID is reported against the "source" field before any parsing is
    // tried.
    if (StringFunctions.isEmpty(fileIdString))
    {
      throw new ValidationException("source", RendererHelper.messages.getMsg("err.noDataSource"));
    }
    else
    {
      try
      {
        // Parsed only to check its format, and the result is discarded; a malformed ID that raises
        // IllegalArgumentException is reported as invalid data.
        GUID.valueOf(fileIdString);
      }
      catch (IllegalArgumentException e)
      {
        throw new ValidationException("source", RendererHelper.messages.getMsg("err.invalidData"));
      }
    }

    String tableName = definition.getProperties().get(uploadedTableNameKey);
    // The table name is optional here: null passes, but a value like "  " trims to empty and is
    // rejected.
    if (tableName != null && tableName.trim().isEmpty())
    {
      throw new ValidationException("source.table", RendererHelper.messages.getMsg("err.invalidData"));
    }
  }

  @Override
  @Nonnull
  public DataView createDataView(@Nonnull DataViewDefinition definition, @Nullable DataFilter filter, @Nonnull Engine engine)
  {
    Map<DataViewPropertyKey<?>, String> definitionProperties = definition.getProperties();
    // When validateDefinition was not run first, a missing file ID fails on the next line with a
    // NullPointerException.
    String tableName = definitionProperties.get(uploadedTableNameKey);
    @Nonnull
    GUID fileId = GUID.valueOf(Objects.requireNonNull(definitionProperties.get(uploadedFileIdKey)));

    @Nullable
    GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
    // Returns null both for an unknown ID and for a file owned by another account. A null
    // accountID never equals the owner ID, so it also gets null. All of these cases are reported
    // as the file no longer existing.
    UploadedFileCache.UploadedFileEntry uploadedFileEntry = UploadedFileCache.getInstance().findFile(fileId, accountID);
    if (uploadedFileEntry == null)
    {
      throw new ValidationException("source", RendererHelper.messages.getMsg("uploadedfile.fileNoLongerExists"));
    }
    try
    {
      DataSourceConfiguration dataSourceConfiguration = UploadedFileCache.createConfiguration(uploadedFileEntry.getName(), uploadedFileEntry.getPath(), uploadedFileEntry.getFileType());

      // A null tableName selects the first table of the entry. This lets a single-table file work
      // without a table property.
      UploadedTableSource table = uploadedFileEntry.findTable(tableName);
      if (table == null)
      {
        throw new ValidationException("source.table", RendererHelper.messages.getMsg("err.tableNotFound", tableName));
      }

      // Only the first call for a table reads the file; later calls reuse the entry's column
      // cache.
      List<ColumnInfo> columns = uploadedFileEntry.getColumns(table);

      Datasource dataSource = engine.getDatabaseTables().getDatasource(0);
      dataSource.setDataSourceConfiguration(dataSourceConfiguration);
      // The "upload" alias is the same one readTables gave each UploadedTableSource.
      @SuppressWarnings("resource")
      TableSource tableSource = dataSource.createTableSource(table.getTable(), "upload");

      return DataSourceDataView.buildDataView(tableSource, columns, filter, engine);
    }
    catch (FileNotFoundException e)
    {
      // Must stay before the IOException catch because FileNotFoundException is a subclass of it.
      // This case arises when the temp file was deleted, for example after its session ended.
      throw new ValidationException("source", RendererHelper.messages.getMsg("uploadedfile.fileNoLongerExists"), e);
    }
    catch (IOException e)
    {
      throw new RuntimeException(RendererHelper.messages.getMsg("uploadedfile.couldNotCreateDataSource"), e);
    }
    catch (ReportException e)
    {
      throw ErrorCode.throwAny(e);
    }
  }

  @Override
  public void validate(@Nonnull AbstractDefinition definition) throws ValidationException
  {
    // The cast throws ClassCastException for any definition that is not a DataViewDefinition.
    validateDefinition((DataViewDefinition)definition);
  }

}
