/*
 * Parses connection records from a byte buffer, starting at an offset, into the owning tables:
 * datasource settings, table sources and their columns, joins, report flags and stored-procedure
 * prompt fields. Each record is a one-byte tag, a separator byte that must be 32, a length read by
 * readShort, then the payload. One switch dispatches on the tag. Local variables carry state from
 * one record to the next, such as a pending table name, column name arrays and a join waiting for
 * its conditions, so the records must come in the order the switch expects. When the loop ends,
 * every column's value type is normalized.
 */
package com.inet.report;

import com.inet.lib.list.StringList;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.util.EngineUtils;
import com.inet.report.util.ReportParsingUtils;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The database connection information is stored as a sequence of tag, length, value (TLV)
 * records. This class is the parser for these records.
 */
public class TlvParser extends BinaryReader {

  /**
   * Maps each table source to the raw type array from its field records. It is filled when the
   * type at index 0 arrives and read when join conditions turn column indexes into names.
   */
  private HashMap columnTypes = new HashMap();

  /**
   * The owner that receives the datasources, joins and mode set while parsing.
   */
  private final DatabaseTables tables;

  /** the left side alias name of the next join context */
  private String joinLeftAlias = null;

  /** the right side alias name of the next join context */
  private String joinRightAlias = null;


  /**
   * Creates a parser for the supplied data
   * @param tables the tables which is the owner
   * @param buffer the buffer to read
   * @param idx the offset in the buffer where to start with parsing
   */
  public TlvParser(DatabaseTables tables, byte[] buffer, int idx) {
    // The buffer and the index are inherited from BinaryReader, and the parse goes forward from
    // idx.
    this.tables = tables;
    this.buffer = buffer;
    this.idx = idx;
  }

  /**
   * Returns the main report context of the owning tables.
   * @return the main report context
   */
  private ReportContext getRootTable() {
    // A renderer whose id is 0 is used as the main context itself. Any other renderer defers to
    // its main renderer, whose report URL is used to resolve relative database file names.
    if (tables.getRenderer().id == 0) {
      return tables.getRenderer();
    } else {
      return tables.getRenderer().getMainRenderer();
    }
  }

  /**
   * Checks that an index read from a record lies inside an array of the given length.
   * @param index the index
   * @param length the array length
   * @throws ReportException if the index is out of range
   */
  private static void checkIndex(int index, int length) throws ReportException {
    // A null array is checked as length 0, so a record that arrives before its count record fails
    // here and not with an ArrayIndexOutOfBoundsException.
    if (index < 0 || index >= length) {
      throw new ReportException("Invalid record in the database connection information.", 0);
    }
  }

  /**
   * Checks that a count read from a record is not negative.
   * @param count the count
   * @throws ReportException if the count is negative
   */
  private static void checkCount(int count) throws ReportException {
    // Rejects negative counts before they are used as array sizes.
    if (count < 0) {
      throw new ReportException("Invalid record in the database connection information.", 0);
    }
  }

  /**
   * parse the record information
   * @throws ReportException Exception while empty connection information are detected.
   */
  final void parseRecords() throws ReportException {
    StringList queryList = new StringList();
    String[] columns = null;
    int[] types = null;

    String tableName = null;
    String currentTableAlias = null;
    int fieldsCount = 0;
    int currentPos = 0;
    Join hashtableBuffer = null;
    int columnCount = 0, currentTableColumn = 0, adbTableCnt = 0, identifierCnt = 0;
    Datasource datasource;
    // The first existing datasource is reused. Otherwise an empty one is added for the records to
    // fill in.
    if (tables.getDatasourceCount() > 0) {
      datasource = tables.getDatasource(0);
    } else {
      // will be filled later on...
      datasource = tables.addLegacyDatasource(null, null, null, null, null, null);
    }
    // Clears the driver and user name so that only values taken from this buffer remain.
    datasource.setDll(null);
    datasource.setUsername(null);
    TableSource currentTableSource = null;
    while (idx < buffer.length) {
      // The byte is sign-extended, so tags from 128 to 255 become negative, match no case and are
      // skipped.
      int typeFlag = buffer[idx++];
      // On a bad separator the method returns at once, which also skips the designer save and the
      // type normalization after the loop.
      if (buffer[idx++] != 32) {
        return;
      }
      int length = readShort();
      // tmp marks the end of this record. For example, if the payload starts at 14 and length is
      // 5, the next tag is read at 19 whatever the case consumed.
      int tmp = idx + length;
      switch (typeFlag) {
        case 17:
          currentTableAlias = readString(length - 1);
          // A table name record must come before its alias. The name is used once and then
          // cleared.
          if (tableName != null) {
            currentTableSource = tables.getDatasource(0).getOrCreateTableSource(tableName, currentTableAlias);
            currentTableSource.setDatabaseIdentifierName(tableName);
            tableName = null;
          }
          break;

        case 14:
          // An alias record of this kind needs an earlier alias. The first sets the left alias and
          // the second sets the right. A join is created only when no join is waiting for
          // conditions, and the fields keep the aliases until it can be.
          if (currentTableAlias == null) {
            throw new IllegalArgumentException("tableAlias==null");
          }
          currentTableAlias = readString(length - 1);
          if (joinLeftAlias == null) {
            joinLeftAlias = currentTableAlias;
          } else {
            joinRightAlias = currentTableAlias;
          }
          if (hashtableBuffer == null && joinLeftAlias != null && joinRightAlias != null) {
            hashtableBuffer = new Join(tables.getRenderer(), 21, joinLeftAlias, joinRightAlias);
            tables.getJoins().add(hashtableBuffer);
            joinLeftAlias = null;
            joinRightAlias = null;
          }
          break;

        case 4:
          tableName = readString(length - 1);
          break;

        case 19:
          // columnCount is kept for the join condition record, which reads exactly that many
          // indexes.
          columnCount = readShort();
          checkCount(columnCount);
          currentTableColumn = 0;
          columns = new String[columnCount];
          break;

        case 15:
          checkIndex(currentTableColumn, columns == null ? 0 : columns.length);
          columns[currentTableColumn++] = readString(length - 1);
          break;

        // The names collected so far become the left sides of the conditions. The indexes read
        // here give the right sides, taken from the table source of the current alias.
        case 16:
          try {
            String[] oldList = columns;
            columns = new String[columnCount];
            TableSource ts = tables.getTablesource(currentTableAlias);
            idx += 6; // skip 6 bytes
            for (currentTableColumn = 0; currentTableColumn < columnCount; currentTableColumn++) {
              int index = readShort();
              int[] dt = (int[])columnTypes.get(ts);
              // The index moves past columns whose stored type is 13 or 14. With types {13, 4, 14,
              // 7} and index 1, it becomes 2 at j=0 and 3 at j=2, so column 3 is used.
              for (int j = 0; j <= index; j++) {
                if (dt[j] == 13 || dt[j] == 14) {
                  index++;
                }
              }
              columns[currentTableColumn] = ts.getColumnName(index);
            }
            String[] currentList = columns;
            // The join type is the two bytes at tmp - 4.
            idx = tmp - 4; // position of the join type
            for (int i = 0; i < currentList.length; i++) {
              hashtableBuffer.addCondition(oldList[i], currentList[i], 1);
            }
            hashtableBuffer.setJoinType(readShort());
            // Clearing the pending join lets the next pair of aliases create a new one.
            hashtableBuffer = null;
          } catch (ArrayIndexOutOfBoundsException ex) {
            ReportException re = ReportExceptionFactory.createReportException(ErrorCode.InvalidJoin);
            BaseUtils.info(re.getMessage());
            BaseUtils.printStackTrace(ex);
            throw re;
          }
          break;

        case 54:
          idx += 6;
          tables.setMode(readShort());
          tables.getRenderer().getReportProperties().setConvertNullValuesToDefault(readShort() == 1);
          // The distinct flag is read only from records with a payload of 110 or more, after
          // skipping 98 more bytes.
          if (110 <= length) {
            idx += 98;
            tables.getRenderer().getReportProperties().setDistinct(readShort() != 0);
          }
          break;

        case 36:
          String sql = readString(length - 1);
          // SQL that is blank after trimming is stored as null.
          if (sql != null) {
            sql = sql.trim();
            if (sql.length() == 0) {
              sql = null;
            }
          }
          queryList.addElement(sql);
          break;

        case 28:
          datasource.setUsername(readString(length - 1));
          break;

        case 25:
          readString(length - 1);
          break;

        case 26: // hostname
          datasource.setHost(readString(length - 1));
          break;

        case 6:
          datasource.setDll(readString(length - 1).toLowerCase());
          break;

        case 27:
          datasource.setDatabaseName(readString(length - 1));
          break;

        case 34:
          tableName = readString(length - 1);
          break;

        case 29:
          throw new ReportException("Query files not supported anymore.", 0);

        case 33:
          // A payload of length 1 or less leaves the user name unchanged.
          if (length > 1) {
            datasource.setUsername(readString(length - 1));
          }
          break;

        case 71:
          // Runs only when datasource 0's configuration name equals the given string. Identifiers
          // go to the table sources in list order, and records beyond the list size are ignored.
          if ("pdsmon.dll".equals(tables.getDatasource(0).getDataSourceConfigurationName())) {
            TablesourceList list = tables.getDatasource(0).getTablesourceList();
            if (list.size() > identifierCnt) {
              idx += 3;
              list.get(identifierCnt).setDatabaseIdentifierName(readString(length - 4));
              identifierCnt++;
            }
          }
          break;
        case 80:
          if ("pdsmon.dll".equals(tables.getDatasource(0).getDataSourceConfigurationName())) {
            String info = readString(length);
            StringTokenizer st = new StringTokenizer(info, ";");
            Properties props = new Properties();
            while (st.hasMoreTokens()) {
              String prop = st.nextToken();
              int pos = prop.indexOf("=");
              // The split needs the equals sign at position 2 or later, so a one-character key
              // such as "a=b" is dropped.
              if (pos > 1) {
                props.put(prop.substring(0, pos), prop.substring(pos + 1));
              }
            }
            String provider = props.getProperty("Provider");
            if ("Microsoft.Jet.OLEDB.4.0".equals(provider)) {
              datasource.setHost("DBQ=" + props.getProperty("Data Source") + ";Driver={Microsoft Access Driver (*.mdb)};DriverId=25;FIL=MS Access");
            } else if ("SQLOLEDB".equals(provider)) {
              datasource.setHost("Server=" + props.getProperty("Data Source") + ";Driver=SQL Server;Database=" + props.getProperty("Initial Catalog"));
            } else {
              String dsn = props.getProperty("DSN");
              if (dsn != null) {
                datasource.setHost(dsn);
              } else {
                // unknown ADO OLE connection?
                BaseUtils.info("Unknown ADO OLE Provider. Please send this report file to the Acme Software Support:\n" + info + '\n');
              }
            }
            TablesourceList list = tables.getDatasource(0).getTablesourceList();
            for (int i = 0; i < list.size(); i++) {
              TableSource ts = list.get(i);
              String identifier = ts.getDatabaseIdentifier();
              // Strips one pair of matching quote characters, so 'Orders' becomes Orders.
              // Identifiers of two characters or fewer are left alone.
              if (identifier.length() > 2 && identifier.charAt(0) == identifier.charAt(identifier.length() - 1)) {
                char start = identifier.charAt(0);
                if (start == '\'' || start == '`' || start == '´' || start == '"') {
                  ts.setDatabaseIdentifierName(identifier.substring(1, identifier.length() - 1));
                }
              }
            }
          }
          break;
        case 69:
          if ("pdsmon.dll".equals(tables.getDatasource(0).getDataSourceConfigurationName())) {
            TablesourceList list = tables.getDatasource(0).getTablesourceList();
            // Aliases are given out in list order, counted separately from identifiers.
            if (list.size() > adbTableCnt) {
              list.get(adbTableCnt).setAliasName(readString(length - 1));
              adbTableCnt++;
            }
          }
          break;

        case 9: // field type
          checkIndex(fieldsCount, types == null ? 0 : types.length);
          // Field names count fieldsCount down and each type uses the current value. For a count
          // of 2 the order is name 1, type 1, name 0, type 0, and only the last of these rebuilds
          // the columns.
          types[fieldsCount] = readInt() & 0xFF;
          if (fieldsCount == 0) {
            if (columns == null || columns.length > types.length || currentTableSource == null) {
              throw new ReportException("Invalid record in the database connection information.", 0);
            }
            columnTypes.put(currentTableSource, types);
            // The table source's existing fields are saved, the columns are rebuilt from the names
            // with normalized types, and the saved fields are then applied back.
            DatabaseField[] originalValues = currentTableSource.getDatabaseFields();
            currentTableSource.clearColumns();
            for (int i = 0; i < columns.length; i++) {
              currentTableSource.addColumn(columns[i], ReportParsingUtils.normalizeReportType(types[i]));
            }
            for (int i = 0; i < originalValues.length; i++) {
              currentTableSource.updateField(originalValues[i]);
            }
          }
          break;

        case 8: // field name
          --fieldsCount;
          checkIndex(fieldsCount, columns == null ? 0 : columns.length);
          columns[fieldsCount] = readString(length - 1);
          break;

        case 7: // field count
          fieldsCount = readShort();
          checkCount(fieldsCount);
          columns = new String[fieldsCount];
          types = new int[fieldsCount];
          break;

        case 31: {
          String odbcRef = readString(length - 1);
          DataSourceConfiguration c;
          // A configuration is created only when none exists under this name. The database file is
          // resolved against the report URL, and any failure falls back to the raw reference.
          if (!DataSourceConfigurationManager.exists(odbcRef)) {
            c = DataSourceConfigurationManager.createDataSourceConfiguration(odbcRef, 4);
            c.setUrl("jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ={file};");
            ReportContext rc = getRootTable();
            String file;
            try {
              file = new File(new URL(rc.reportUrl, odbcRef).toURI().getSchemeSpecificPart()).toString();
            } catch (Throwable e) {
              BaseUtils.printStackTrace(e);
              file = odbcRef;
            }
            c.addProperty("file", file);
            c.setDriverClassname("sun.jdbc.odbc.JdbcOdbcDriver");
            // The user name recorded so far is used, so a user name record has to come before this
            // one to be stored.
            c.setUser(datasource.getUsername());
            c.setSavePassword(false);
            c.save(4);
          } else {
            c = DataSourceConfigurationManager.getDataSourceConfiguration(odbcRef, 3);
          }
          datasource.setDataSourceConfiguration(c);
          break;
        }
        case 42: // stored procedure parameter count
          // A table source must already exist. The array is sized from the record and the
          // parameter names fill it in order.
          currentTableSource.setInputParameterNames(new String[readShort()]);
          currentPos = 0;
          break;
        case 43: // sp params
          String name = readString(length - 1);
          // Names past the array length are not stored, but they still get a prompt field.
          if (currentPos < currentTableSource.getInputParameterNames().length) {
            currentTableSource.getInputParameterNames()[currentPos++] = name;
          }
          Fields f = tables.getRenderer().getFields();
          boolean found = false;
          // An existing prompt field with the same name is linked to this table source. A new one
          // is added only when none matches.
          for (int i = 0; tables.getRenderer().getPromptFields() != null && i < tables.getRenderer().getPromptFields().length; i++) {
            PromptField t = tables.getRenderer().getPromptFields()[i];
            if (t.name.equals(name)) {
              t.storedProcedureParameterName = name;
              t.tableSource = currentTableSource;
              found = true;
              break;
            }
          }
          if (!found) {
            PromptField pf = f.addPromptField(name, "", 11);
            pf.storedProcedureParameterName = name;
            pf.tableSource = currentTableSource;
          }
          break;

      }
      idx = tmp;
    }
    // The generated configuration is saved only when running in the designer.
    if (EngineUtils.isDesigner()) {
      datasource.saveGeneratedConfiguration();
    }
    // Normalizes the value type of every column of each table source, including those not rebuilt
    // from field records.
    TablesourceList list = datasource.getTablesourceList();
    for (int i = 0; i < list.size(); i++) {
      TableSource ts = list.get(i);
      for (int j = 0; j < ts.getColumnCount(); j++) {
        ts.getDatabaseField(j).setValueType(ReportParsingUtils.normalizeReportType(ts.getColumnType(j)));
      }
    }
  }
}
