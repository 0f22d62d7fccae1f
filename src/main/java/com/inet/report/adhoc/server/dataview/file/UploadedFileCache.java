package com.inet.report.adhoc.server.dataview.file;

import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.http.ClientMessageException;
import com.inet.http.utils.MimeTypes;
import com.inet.id.GUID;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.util.StringFunctions;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.report.database.TableSourceInfo;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * This class holds uploaded file definitions and stores them in a temp directory.
 */
public class UploadedFileCache
{

  /**
   * Contains information about an uploaded file so that the file can be used with in data source.
   */
  public static class UploadedFileEntry
  {

    @Nonnull
    private GUID id;

    @Nonnull
    private String name;

    @Nonnull
    private UploadedFileType fileType;

    @Nonnull
    private Path path;

    @Nonnull
    private Set<UploadedTableSource> tables;

    @Nonnull
    private GUID ownerId;

    /**
     * Columns already read, per table.
     */
    @Nonnull
    private Map<UploadedTableSource, List<@Nonnull ColumnInfo>> columnCache;

    /**
     * Creates a new instance.
     * 
     * @param id
     *          the ID of the file as reference for client to select file in wizard and the data view. Must be unique.
     * @param name
     *          the file name
     * @param fileType
     *          the file type
     * @param path
     *          the path to the temp file on disk
     * @param tables
     *          a list of found tables in the file
     * @param ownerId
     *          user who uploaded the file. Must be a valid GUID
     */
    public UploadedFileEntry(@Nonnull GUID id, @Nonnull String name, @Nonnull UploadedFileType fileType, @Nonnull Path path, @Nonnull Set<UploadedTableSource> tables, @Nonnull GUID ownerId)
    {
      this.id = id;
      this.name = name;
      this.fileType = fileType;
      this.path = path;
      this.tables = tables;
      this.ownerId = ownerId;
      columnCache = new HashMap<>();
    }

    /**
     * Returns the ID of the entry.
     * 
     * @return the ID of the entry
     */
    @Nonnull
    public GUID getID()
    {
      return id;
    }

    /**
     * Returns the file name.
     * 
     * @return the file name
     */
    @Nonnull
    public String getName()
    {
      return name;
    }

    /**
     * Returns the file type.
     * 
     * @return the file type
     */
    @Nonnull
    public UploadedFileType getFileType()
    {
      return fileType;
    }

    /**
     * Returns the path on disk to the file.
     * 
     * @return the path on the disk to the file
     */
    @Nonnull
    public Path getPath()
    {
      return path;
    }

    /**
     * Returns all known table data sources that can be used in it.
     * 
     * @return all table data sources
     */
    @Nonnull
    public Set<UploadedTableSource> getTables()
    {
      return tables;
    }

    /**
     * Finds a table source by name.
     * 
     * @param table
     *          name of table to find
     * @return found table or the first one when table is null, or null when not found.
     */
    public UploadedTableSource findTable(String table) {
        if (table == null)
        {
          // Entries always hold at least one table because addFile rejects files without tables,
          // so next() does not fail here.
          return tables.iterator().next();
        }
      for (UploadedTableSource ts : tables)
      {
        if (ts.getTable()
              .equals(table))
        {
          return ts;
        }
      }
      return null;
    }

    /**
     * Returns the column information for a table data source in this entry. The results will be stored in an internal
     * cache.
     * 
     * @param tableSource
     *          the table data source to query
     * @return the columns
     * @throws ReportException
     *           if the report engine threw an exception
     * @throws IOException
     *           if the file was not found
     */
    public List<@Nonnull ColumnInfo> getColumns(@Nonnull UploadedTableSource tableSource) throws ReportException, IOException
    {
      List<@Nonnull ColumnInfo> columns = columnCache.get(tableSource);
      if (columns == null)
      {
        Datasource datasource = createDatasource(path, fileType);
        DataFactory factory = datasource.getDataFactory();

        // A CSV data source has a single table created under the file name, not under the table
        // name derived in readTables.
        if (UploadedFileType.CSV.equals(fileType))
        {
          columns  = factory.getColumns(datasource.createTableSource(name));
        }
        else
        {
          columns = factory.getColumns(datasource.createTableSource(tableSource.getTable()));
        }
        columnCache.put(tableSource, columns);
      }
      return columns;
    }

    /**
     * Returns the user account ID who uploaded the file.
     * 
     * @return the user account ID who uploaded the file
     */
    @Nonnull
    public GUID getOwnerId()
    {
      return ownerId;
    }

    /**
     * Returns the data view name for this file. Depends on the existence of multiple tables in the file.
     *
     * @return the name of the data view
     */
    @Nonnull
    public String getDataViewName()
    {
      // These strings must match the names passed to the data view constructors so the matching
      // factory is chosen.
      return tables.size() > 1 ? "uploadedfilewithtables" : "uploadedfile";
    }
  }

  /**
   * Whether the optional Excel driver is available.
   */
  public static final boolean excelDriverAvailable = DataSourceConfiguration.getDriverObject("com.inet.excel.ExcelDriver") != null;

  // holds the singleton instance of this class
  @Nonnull
  private final static UploadedFileCache instance = new UploadedFileCache();

  // SessionID -> List of file entries. Used to delete files that were uploaded during the session on shutdown
  @Nonnull
  private final static Map<@Nonnull String, @Nonnull List<@Nonnull UploadedFileEntry>> sessionFiles = new ConcurrentHashMap<>();

  // GUID -> UploadedFileEntry. Used to find files based on their ID
  @Nonnull
  private final static Map<@Nonnull GUID, @Nonnull UploadedFileEntry> filesById = new ConcurrentHashMap<>();

  /**
   * Session listener that deletes the uploaded files of a session from disk when the session ends.
   */
  @Nonnull
  public static final HttpSessionListener sessionListener = new HttpSessionListener()
  {

    @Override
    public void sessionDestroyed(HttpSessionEvent se)
    {
      String sessionID = se.getSession()
                           .getId();
      // Same lock as addFile, so an upload finishing during session teardown is either fully
      // removed or added afterwards.
      try (ServerLock lock = getSessionLock(sessionID))
      {
        List<UploadedFileEntry> files = sessionFiles.remove(sessionID);

        if (files != null)
        {
          deleteFiles(files);
          // Removing the IDs makes later lookups of these files fail with the
          // file-no-longer-exists message.
          files.stream()
               .forEach(entry -> filesById.remove(entry.getID()));
        }
      }
    }
  };

  /**
   * Shutdown listener. When the program shuts down, the remaining uploaded files will be deleted.
   */
  @Nonnull
  private static final ShutdownFinalizer shutdownListener = new ShutdownFinalizer()
  {

    @Override
    public void onShutdown()
    {
      // Only deletes files from disk; the maps are left as they are since the program is ending.
      deleteFiles(sessionFiles.values()
                              .stream()
                              .flatMap(List::stream)
                              .collect(Collectors.toList()));
    }
  };

  static
  {
    ShutdownManager.add(shutdownListener);
  }

  /**
   * Private constructor since this class is a singleton.
   */
  private UploadedFileCache()
  {
  }

  /**
   * Returns the singleton instance of the UploadedFileCache.
   * 
   * @return the singleton instance of the UploadedFileCache
   */
  @Nonnull
  public static UploadedFileCache getInstance()
  {
    return instance;
  }

  /**
   * Adds a new file to the cache.
   * 
   * @param sessionId
   *          the session ID of the uploading session
   * @param uploaderId
   *          the account ID of the user who uploaded the file
   * @param name
   *          the name of the file
   * @param in
   *          the input stream containing the file content
   * @return an UploadedFileEntry for this file
   * @throws IOException
   *           if the file could not be copied to a temp directory.
   */
  @Nonnull
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Creation of temporary file by authorized user.")
  public UploadedFileEntry addFile(@Nonnull String sessionId, @Nonnull GUID uploaderId, @Nonnull String name, @Nonnull InputStream in) throws IOException
  {
    // detectFileType needs mark/reset to peek at the head and then copy the full stream.
    if (!in.markSupported()) {
        in = new FastBufferedInputStream(in);
    }
    UploadedFileType type = detectFileType(in);
    GUID fileId = GUID.generateNew();
    // The temp name is a fresh GUID, independent of the uploaded name, so the client name never
    // becomes part of the path.
    Path tempFile = Files.createTempFile(GUID.generateNew().toString(), "");

    // The stream is at its start again after detectFileType's reset, so the whole content is
    // copied.
    Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);

    Set<UploadedTableSource> tables;
    try
    {
      // Reading tables opens the file with its data factory; on any failure the temp file is
      // removed before rethrowing.
      tables = readTables(name, tempFile, type);
    }
    catch (Exception e)
    {
      deleteTempFile(tempFile);
      throw new RuntimeException(RendererHelper.messages.getMsg("uploadedfile.errorWhileReadingFile"), e);
    }
    if (tables.isEmpty())
    {
      deleteTempFile(tempFile);
      throw new RuntimeException(RendererHelper.messages.getMsg("uploadedfile.emptyFile"));
    }

    // The entry is registered only after the file was read successfully, under the session lock so
    // names stay unique within the session.
    try (ServerLock lock = getSessionLock(sessionId))
    {
      List<UploadedFileEntry> files = sessionFiles.computeIfAbsent(sessionId, k -> new ArrayList<>());
      name = uniqueFileName(files, name);
      UploadedFileEntry entry = new UploadedFileEntry(fileId, name, type, tempFile, tables, uploaderId);
      files.add(entry);
      filesById.put(fileId, entry);
      return entry;
    }
  }

  /**
   * Checks the list of existing files for duplicate names and creates a new unique one, if the specified one already
   * exists.
   * 
   * @param files
   *          list of existing files
   * @param fileName
   *          suggested file name
   * @return a unique filename based on the supplied one
   */
  @Nonnull
  private String uniqueFileName(@Nonnull List<@Nonnull UploadedFileEntry> files, @Nonnull String fileName)
  {
    Set<String> existingNames = files.stream()
                                     .map(UploadedFileEntry::getName)
                                     .collect(Collectors.toSet());
    if (existingNames.contains(fileName))
    {
      // A dot at position 0 is not treated as an extension, so ".data" becomes ".data (2)".
      int dotPos = fileName.lastIndexOf('.');
      String boilerPlate, extension;
      if (dotPos > 0)
      {
        boilerPlate = fileName.substring(0, dotPos) + " (";
        extension = ")." + fileName.substring(dotPos + 1);
      }
      else
      {
        boilerPlate = fileName + " (";
        extension = ")";
      }
      String newName;
      // Tries suffixes from 2 upward: "sales.csv" becomes "sales (2).csv", then "sales (3).csv".
      // Ends because the set is finite.
      for (int i = 2; true; i++)
      {
        newName = boilerPlate + i + extension;
        if (!existingNames.contains(newName))
        {
          return newName;
        }
      }
    }
    return fileName;
  }

  /**
   * Determines the file type by inspecting the contents of the supplied stream.
   * 
   * @param file
   *          the stream to check
   * @return the file type
   * @throws IOException
   *           if inspecting the stream failed
   * @throws ClientMessageException
   *           if inspecting the file type does not lead to any supported file type
   */
  @Nonnull
  private UploadedFileType detectFileType(@Nonnull InputStream file) throws IOException
  {
    // Only the first 1024 bytes are inspected; a short read leaves the rest of the buffer zero,
    // which the detection then sees.
    file.mark(1024);
    byte[] buffer = new byte[1024];
    file.read(buffer);
    file.reset();

    String contentType = MimeTypes.getMimeTypeFromData(buffer);

    UploadedFileType type;
    switch (contentType)
    {
      case "text/xml; charset=utf-8":
        type = UploadedFileType.XML;
        break;
      case "application/json; charset=utf-8":
        type = UploadedFileType.JSON;
        break;
      // Any zip is taken for an XLSX workbook when the Excel driver exists.
      case "application/zip":
        if (excelDriverAvailable) {
            type = UploadedFileType.XLSX;
        } else {
            throw new ClientMessageException(RendererHelper.messages.getMsg("uploadedfile.unsupportedFormat", contentType));
        }
        break;
      case "application/octet-stream":
        // data without a more specific type is treated as CSV
        type = UploadedFileType.CSV;
        break;
      default:
        throw new ClientMessageException(RendererHelper.messages.getMsg("uploadedfile.unsupportedFormat", contentType));
    }

    return type;

  }

  /**
   * Finds all tables in a file.
   * 
   * @param fileName
   *          the name of the file
   * @param tempFile
   *          the path on disk to the file
   * @param type
   *          the file type
   * @return the set of tables found in the file
   * @throws IOException
   *           if the file can not be read
   * @throws ReportException
   *           if something else went wrong
   */
  private Set<UploadedTableSource> readTables(@Nonnull String fileName, @Nonnull Path tempFile, @Nonnull UploadedFileType type) throws ReportException, IOException
  {
    Datasource datasource = createDatasource(tempFile, type);
    DataFactory factory = datasource.getDataFactory();
    Set<UploadedTableSource> tables = new HashSet<>();
    if (UploadedFileType.CSV.equals(type))
    {
      // for CSV files the single table is named after the file.
      int dotPos = fileName.lastIndexOf('.');
      String tableName;
      // Example: ".csv" yields "csv", "data.csv" yields "data", and "data" stays "data".
      if (dotPos == 0)
      {
        // special file that starts with a dot. We strip the dot.
        tableName = fileName.substring(1);
      }
      else if (dotPos > 0)
      {
        tableName = fileName.substring(0, dotPos);
      }
      else
      {
        tableName = fileName;
      }
      tables.add(new UploadedTableSource(tableName, "upload"));
    }
    else
    {
      String catalog = datasource.getCatalog();
      // An empty catalog is passed as null so the factory lists tables without a catalog filter.
      if (StringFunctions.isEmpty(catalog))
      {
        catalog = null;
      }
      for (TableSourceInfo table : factory.getTableSourceInfos(datasource, catalog)
                                          .values())
      {
        tables.add(new UploadedTableSource(table, "upload"));
      }
    }
    return tables;
  }

  /**
   * Creates a DataSourceConfiguration that points to a file.
   * 
   * @param name
   *          the name of the configuration, basically anything
   * @param tempFile
   *          the path on the disk to the file
   * @param type
   *          the type of file
   * @return a data source configuration
   * @throws IOException
   *           if an I/O error occurs
   */
  public static DataSourceConfiguration createConfiguration(@Nonnull String name, @Nonnull Path tempFile, @Nonnull UploadedFileType type) throws IOException
  {
    // Each call builds a fresh configuration; it is not registered under its name.
    DataSourceConfiguration dataSourceConfiguration = new DataSourceConfiguration(name);
    dataSourceConfiguration.setDatabaseClassname(type.getDataFactoryClass()
                                                     .getName());
    // Escaping every identifier lets table and column names from the file contain spaces or other
    // special characters.
    dataSourceConfiguration.setUseEscapeEverything(true);
    String uriString = tempFile.toUri()
                               .toString();

    switch (type)
    {
      case CSV:
        dataSourceConfiguration.addProperty("path", uriString);
        break;
      case XLSX:
        dataSourceConfiguration.addProperty("driverClassName", "com.inet.excel.ExcelDriver");
        DriverStyleSheetFactory factory = DriverStyleSheetFactory.getInstance(Locale.getDefault());
        DriverStyleSheet stylesheet = factory.getDriverStylesheet("File Excel (pure Java for *.xlsx)");
        if (stylesheet != null)
        {
          dataSourceConfiguration.putStylesheetDefaultValues(stylesheet);
        }
      // XLSX falls through on purpose to also get the "file" property that the other file types
      // use.
      case JSON:
      case XML:
      default:
        dataSourceConfiguration.addProperty("file", uriString);
        break;
    }
    return dataSourceConfiguration;
  }

  /**
   * Creates a data source for a file.
   * 
   * @param tempFile
   *          the path on disk to the file
   * @param type
   *          the file type
   * @return the data source
   * @throws IOException
   *           if an I/O error occurs
   * @throws ReportException
   *           if there was an error in the report engine
   */
  @Nonnull
  public static Datasource createDatasource(@Nonnull Path tempFile, @Nonnull UploadedFileType type) throws ReportException, IOException
  {
    // A throwaway engine is created just to hold a data source for reading metadata.
    DataSourceConfiguration dataSourceConfiguration = createConfiguration("", tempFile, type);
    Engine engine = RDC.createEmptyEngine("java");
    Datasource datasource = engine.getDatabaseTables()
                                  .getDatasource(0);
    datasource.setDataSourceConfiguration(dataSourceConfiguration);
    return datasource;
  }

  /**
   * Finds a file by its ID. Access control is implicitly implemented through the user parameter: if the file ID is found
   * but the file is not accessible by the given user, the method returns null.
   * 
   * @param id
   *          the ID of the file
   * @param user
   *          the user who wants to access the file
   * @return the uploaded file entry or null if the file ID wasn't found or the user has no access.
   */
  public @Nullable UploadedFileEntry findFile(@Nonnull GUID id, @Nullable GUID user)
  {
    UploadedFileEntry entry = filesById.get(id);
    // A null user never matches, since equals is called on the non-null owner ID.
    if (entry != null && entry.getOwnerId()
                              .equals(user))
    {
      return entry;
    }
    return null;
  }

  /**
   * Returns all files uploaded by a session.
   * 
   * @param sessionId
   *          the ID of the session
   * @return a list of uploaded files that were uploaded by the session
   */
  @Nonnull
  public List<@Nonnull UploadedFileEntry> getFiles(@Nonnull String sessionId)
  {
    try (ServerLock lock = getSessionLock(sessionId))
    {
      List<UploadedFileEntry> files = sessionFiles.getOrDefault(sessionId, Collections.emptyList());
      return Collections.unmodifiableList(new ArrayList<>(files));
    }
  }

  /**
   * Returns the lock for a session.
   * 
   * @param sessionId
   *          the ID of the session
   * @return a lock that can only be held by one thread at a time to prevent concurrent access to the list of session
   *         files
   */
  private static ServerLock getSessionLock(@Nonnull String sessionId)
  {
    // Locks are per session, so uploads in different sessions do not block each other.
    return ThreadUtils.getLock("uploaded-file-data-view:" + sessionId);
  }

  /**
   * Removes the temp files for the supplied file entries. Entries are not removed from the cache while doing this
   * action.
   * 
   * @param files
   *          the files to delete
   */
  private static void deleteFiles(@Nullable List<@Nonnull UploadedFileEntry> files)
  {
    if (files != null)
    {
      for (UploadedFileEntry file : files)
      {
        deleteTempFile(file.getPath());
      }
    }
  }

  /**
   * Deletes a file from disk. Errors are logged as warnings.
   * 
   * @param tempFile
   *          the file to delete
   */
  private static void deleteTempFile(@Nonnull Path tempFile)
  {
    try
    {
      // Errors are only logged so that one failed deletion does not stop the others in
      // deleteFiles.
      Files.deleteIfExists(tempFile);
    }
    catch (Throwable t)
    {
      AdHocServerPlugin.LOGGER.warn("Error occurred while deleting temp file: " + tempFile.toAbsolutePath()
                                                                                          .toString());
      AdHocServerPlugin.LOGGER.warn(t);
    }
  }
}
