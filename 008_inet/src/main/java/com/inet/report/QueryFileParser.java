/*
 * Reads a binary query definition, found by URL or by file name beside the report, and copies it
 * into the report's DatabaseTables and their owner. That covers table sources and columns,
 * connection settings, joins, sort fields, DISTINCT, SQL text and fields, record selections and
 * prompt fields. parseQueryBytes walks records of a one-byte opcode, a selector byte and a 16-bit
 * length, keeping columns and blocks in id-keyed maps that later records point back to. Callers
 * then fold the results in with the merge and append methods. appendSummaryFields fills
 * extraFields, so it must run before applyExtraFields.
 */
package com.inet.report;

import com.inet.lib.list.IntObjectMap;
import com.inet.report.formula.EvalContext;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.util.AttributeIds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

final class QueryFileParser extends BinaryReader {

  @Override
  public final String toString() {
    return "Tables: " + this.columnsById + "\n" + "Blocke: " + this.blocksById + "\n" + "RS: " + this.selections;
  }

  /**
   * blockNr is set only by opcode 41 inside a column block; table blocks keep 0, which
   * findBlockByNr never matches.
   */
  private abstract class Block {
    int blockNr;
  }

  private class TableBlock extends Block {
    String alias;

    @Override
    public String toString() {
      return this.alias;
    }
  }

  /**
   * Takes the alias of the table block open when it was read; summaryType 0 means no summary, and
   * such blocks yield no generated summary field.
   */
  private final class ColumnBlock extends TableBlock {
    int summaryType;
    Column column;

    @Override
    public final String toString() {
      return (this.alias + "." + this.column) + " SummaryType: " + this.summaryTypeName() + " [" + this.column
          + "]";
    }

    final String summaryTypeName() {
      switch (this.summaryType) {
      case 0:
        return "NO SUMMARY";
      case 1:
        return "SUM";
      case 2:
        return "AVG";
      case 3:
        return "MAX";
      case 4:
        return "MIN";
      case 5:
        return "COUNT";
      default:
        return "unknown summaryType: " + this.summaryType;
      }
    }
  }

  /**
   * tableName stays Query until an opcode 20 record names the table; blockNr stays -1 until an
   * opcode 22 record maps the column.
   */
  private final class Column {
    private int type;
    private int blockNr = -1;
    private String name;
    private String tableName = "Query";

    @Override
    public final String toString() {
      return (((this.name + "( Type: " + EvalContext.getTypeName(this.type) + " )")
          + "( blockNr: ") + this.blockNr + ")");
    }
  }

  /**
   * One selected output column, in file order; block is null when no block carries its position
   * number, which always holds for the first column because findBlockByNr rejects 0.
   */
  private final class ReportColumn {
    private int type;
    private String name;
    private Block block;

    @Override
    public final String toString() {
      return (((("Query." + this.name + "( Type: " + EvalContext.getTypeName(this.type) + " )")
          + "[ Block: ") + this.block) + "]");
    }
  }

  private final class RecordSelection {
    ColumnBlock block;
    int operatorType;
    Vector values = new Vector();

    @Override
    public final String toString() {
      String field = "{" + this.block.column.tableName + "." + this.block.column.name + "}";

      String value;
      switch (this.values.size()) {
      case 0:
        return "";
      case 1:
        value = (String) this.values.elementAt(0);
        break;
      case 2:
        // Two values form a range only for operators 7 and 8; any other operator falls through to
        // the default and prints the list form, e.g. [a, b].
        if (this.operatorType == 7 || this.operatorType == 8) {
          value = (String) this.values.elementAt(0) + " to " + (String) this.values.elementAt(1);
          break;
        }
      default:
        value = this.values.toString();
      }

      // Operators 15 and 16 are shown with the SQL wildcards % and _ turned into * and ?.
      if (this.operatorType == 15 || this.operatorType == 16) {
        value = value.replace('%', '*').replace('_', '?');
      }

      // Example: operator 8 with values 1 and 5 on column c of table T gives "not {T.c} in 1 to
      // 5"; operators without a prefix leave a leading space.
      return this.operatorPrefix() + " " + field + " " + this.operatorName() + " " + value;
    }

    /**
     * Codes 11, 12 and any unknown code throw here and in operatorName, so toString and
     * buildSelectionFilter throw for them too.
     */
    private final String operatorPrefix() {
      switch (this.operatorType) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 9:
      case 13:
      case 15:
        return "";
      case 8:
      case 10:
      case 14:
      case 16:
        return "not";
      case 11:
      case 12:
      default:
        throw new RuntimeException("unkown select type: " + this.operatorType);
      }
    }

    private final String operatorName() {
      switch (this.operatorType) {
      case 0:
        return "";
      case 1:
        return "=";
      case 2:
        return "<>";
      case 3:
        return "<";
      case 4:
        return ">=";
      case 5:
        return ">";
      case 6:
        return "<=";
      case 7:
      case 8:
        return "in";
      case 9:
      case 10:
        return "in";
      case 11:
      case 12:
      default:
        throw new RuntimeException("unkown select type: " + this.operatorType);
      case 13:
      case 14:
        return "StartsWith";
      case 15:
      case 16:
        return "like";
      }
    }
  }

  /**
   * Copies prompt text and value from each query prompt onto the report's prompt fields of the
   * same name, then appends the query prompts that matched none. Does nothing when the query
   * supplied no prompts.
   */
  final void mergeQueryFields() throws ReportException {
    if (this.tables.getQueryPromptFields() != null && this.tables.getQueryPromptFields().length != 0) {
      int promptCount = this.tables.getOwner().getPromptFields() == null ? 0
          : this.tables.getOwner().getPromptFields().length;
      int queryCount = this.tables.getQueryPromptFields().length;
      FieldList unmatched = new FieldList();

      for (int i = 0; i < queryCount; ++i) {
        boolean matched = false;
        String fieldName = this.tables.getQueryPromptFields()[i].name;

        for (int j = 0; j < promptCount; ++j) {
          Object promptName = this.tables.getOwner().getPromptFields()[j].name;
          // A fresh Object never equals a name, so report prompts without a name are never
          // matched.
          if (promptName == null) {
            promptName = new Object();
          }

          // Every report prompt with this name is updated, not only the first one.
          if (promptName.equals(fieldName)) {
            // A matching name with a different value type aborts the whole merge with a
            // ReportException.
            if (this.tables.getOwner().getPromptFields()[j].valueType != this.tables.getQueryPromptFields()[i].valueType) {
              throw EngineReportExceptionFactory.createReportException(this.tables.getOwner().getEngine(),
                  "QueryFileNotMatch");
            }

            this.tables.getOwner().getPromptFields()[j].promptText = this.tables.getQueryPromptFields()[i].promptText;
            this.tables.getOwner().getPromptFields()[j].value = this.tables.getQueryPromptFields()[i].getValue();
            matched = true;
          }
        }

        if (!matched) {
          unmatched.add(this.tables.getQueryPromptFields()[i]);
        }
      }

      // Example: report prompts A and B merged with query prompts A and C leave A updated and give
      // A, B, C in that order.
      if (unmatched.size() > 0) {
        PromptField[] merged = new PromptField[promptCount + unmatched.size()];

        int index;
        for (index = 0; index < promptCount; ++index) {
          merged[index] = this.tables.getOwner().getPromptFields()[index];
        }

        for (int k = 0; k < unmatched.size(); ++k) {
          merged[index + k] = (PromptField) unmatched.get(k);
        }

        this.tables.getOwner().setPromptFields(merged);
      }
    }
  }

  /**
   * Linear scan over all parsed columns; returns the first whose mapped block number matches, or
   * null.
   */
  private Column findColumnByBlockNr(int blockNr) {
    int[] keys = this.columnsById.getKeys();

    for (int i = 0; i < keys.length; ++i) {
      Column column = (Column) this.columnsById.get(keys[i]);
      if (column != null && column.blockNr == blockNr) {
        return column;
      }
    }

    return null;
  }

  final void putBlock(int id, Block block) {
    this.blocksById.put(id, block);
  }

  final Block getBlock(int id) {
    return (Block) this.blocksById.get(id);
  }

  /**
   * Block numbers 0 and -1 mean unnumbered and always give null; key 0 is skipped too.
   */
  final Block findBlockByNr(int blockNr) {
    if (blockNr != -1 && blockNr != 0) {
      int[] keys = this.blocksById.getKeys();

      for (int i = 0; i < keys.length; ++i) {
        if (keys[i] != 0) {
          Block block = (Block) this.blocksById.get(keys[i]);
          if (block != null && block.blockNr == blockNr) {
            return block;
          }
        }
      }

      return null;
    } else {
      return null;
    }
  }

  final void putColumn(int id, Column column) {
    this.columnsById.put(id, column);
  }

  final Column getColumn(int id) {
    return (Column) this.columnsById.get(id);
  }

  final void linkColumn(Column column, ColumnBlock block) {
    block.column = column;
  }

  /**
   * Maps each "Query.<name>" report column to what it refers to. The first available of the SQL
   * field under "%" plus the name, the summary field under "#" plus the name, or the block's
   * table.column is used.
   */
  final HashMap getFieldRefMap() {
    HashMap refMap = new HashMap();

    for (int i = 0; i < this.reportColumns.size(); ++i) {
      ReportColumn reportColumn = (ReportColumn) this.reportColumns.get(i);
      String name = reportColumn.name;
      String queryName = "Query." + reportColumn.name;
      String columnRef = "";
      Block block = reportColumn.block;
      if (reportColumn.name != null && block instanceof ColumnBlock) {
        ColumnBlock columnBlock = (ColumnBlock) block;
        columnRef = columnBlock.column.tableName + "." + columnBlock.column.name;
      }

      SQLField sqlField = (SQLField) this.tables.getSqlFields().get("%" + name);

      SummaryField summaryField = (SummaryField) this.tables.getSummaryFields().get("#" + name);

      if (sqlField != null) {
        refMap.put(queryName, sqlField.getRefName());
      } else if (summaryField != null) {
        refMap.put(queryName, summaryField.getRefName());
      } else if (columnRef.length() > 0) {
        refMap.put(queryName, columnRef);
      }
    }

    // Returns null rather than an empty map when nothing could be resolved.
    if (refMap.size() > 0) {
      return refMap;
    } else {
      return null;
    }
  }

  /**
   * Given fields come first, then the parsed SQL fields in HashMap iteration order, which is
   * unspecified. If either side is empty, the other array is returned as is.
   */
  final SQLField[] appendSqlFields(SQLField[] fields) {

    SQLField[] parsedFields = new SQLField[this.sqlFields.size()];
    parsedFields = (SQLField[]) this.sqlFields.values().toArray(parsedFields);

    if (fields != null && fields.length != 0) {

      if (parsedFields != null && parsedFields.length != 0) {
        SQLField[] result = new SQLField[fields.length + parsedFields.length];
        System.arraycopy(fields, 0, result, 0, fields.length);
        System.arraycopy(parsedFields, 0, result, fields.length, parsedFields.length);
        return result;
      } else {
        return fields;
      }
    } else {

      return parsedFields;
    }
  }

  /**
   * Each report column whose block carries a summary code gets a generated summary field named
   * after the report column. That field summarises a new database field for the block's
   * table.column, and the generated fields are registered before the combined array is built.
   */
  final SummaryField[] appendSummaryFields(SummaryField[] fields) {

    for (int i = 0; i < this.reportColumns.size(); ++i) {
      ReportColumn reportColumn = (ReportColumn) this.reportColumns.elementAt(i);
      if (reportColumn.block instanceof ColumnBlock) {
        ColumnBlock columnBlock = (ColumnBlock) reportColumn.block;
        if (columnBlock.summaryType != 0) {
          DatabaseField databaseField = new DatabaseField(this.tables.getOwner());
          databaseField.name = columnBlock.column.tableName + "." + columnBlock.column.name;
          databaseField.shortName = columnBlock.column.name;
          // Each summarised column adds one extra database field; applyExtraFields adds these to a
          // field list later.
          this.extraFields = (DatabaseField[]) Fields.append(this.extraFields, databaseField);
          databaseField.valueType = AttributeIds.convertType(columnBlock.column.type);
          SummaryField summaryField = new SummaryField(this.tables.getOwner());
          summaryField.summaryOperation = mapSummaryType(columnBlock.summaryType);
          summaryField.shortName = reportColumn.name;
          summaryField.name = summaryField.shortName;
          summaryField.setField(databaseField);
          summaryField.setSummaryFieldType(0);
          summaryField.generated = true;
          // Uses the same "#" prefix that getFieldRefMap looks up; a later column with the same
          // name replaces the earlier entry.
          this.tables.getSummaryFields().put("#" + summaryField.name, summaryField);
        }
      }
    }

    // The result holds every entry of the tables' summary map, both parsed and generated, placed
    // after the given fields.
    SummaryField[] parsedFields = new SummaryField[this.tables.getSummaryFields() == null ? 0
        : this.tables.getSummaryFields().size()];
    if (this.tables.getSummaryFields() == null) {
      return parsedFields;
    } else {
      parsedFields = (SummaryField[]) this.tables.getSummaryFields().values().toArray(parsedFields);
      if (fields != null && fields.length != 0) {
        if (parsedFields != null && parsedFields.length != 0) {
          SummaryField[] result = new SummaryField[parsedFields.length + fields.length];
          System.arraycopy(fields, 0, result, 0, fields.length);
          System.arraycopy(parsedFields, 0, result, fields.length, parsedFields.length);
          return result;
        } else {
          return fields;
        }
      } else {
        return parsedFields;
      }
    }
  }

  /**
   * Adds the generated extra fields to a non-empty list and returns it. If there are no extra
   * fields, the list comes back unchanged; an empty or null list gives a new empty list without
   * them.
   */
  final DatabaseFieldList applyExtraFields(DatabaseFieldList fieldList) {
    if (this.extraFields != null && this.extraFields.length != 0) {
      if (fieldList != null && fieldList.size() != 0) {
        fieldList.addAll(this.extraFields);
        return fieldList;
      } else {
        return new DatabaseFieldList(0);
      }
    } else {
      return fieldList;
    }
  }

  final void addSelection(QueryFileParser.RecordSelection selection) {
    this.selections.add(selection);
  }

  /**
   * Example: two selections render as "<first> AND <second>"; with none the filter is the empty
   * string.
   */
  final String buildSelectionFilter() {
    String filter = "";

    for (int i = 0; i < this.selections.size(); ++i) {
      if (i != 0 && i != this.selections.size()) {
        filter = filter + " AND ";
      }

      filter = filter
          + this.selections.elementAt(i).toString();
    }

    return filter;
  }

  /**
   * The collections must exist before readQueryFile, because parsing fills them; the id maps are
   * already set by their field initialisers.
   */
  QueryFileParser(DatabaseTables tables, URL queryUrl) throws ReportException {

    this.reportColumns = new Vector();
    this.sqlFields = new HashMap();
    this.selections = new Vector();
    this.hasSql = false;
    this.tables = tables;
    this.queryUrl = queryUrl;
    this.readQueryFile();
    if (this.hasSql) {
      int count = this.reportColumns.size();
      String[] names = count > 0 ? new String[count - 1] : new String[0];
      int[] types = count > 0 ? new int[count - 1] : new int[0];

      for (int i = 1; i < count; ++i) {
        ReportColumn reportColumn = (ReportColumn) this.reportColumns.elementAt(i);
        names[i - 1] = reportColumn.name;
        types[i - 1] = reportColumn.type;
      }
    }
  }

  /**
   * Opens the query URL, and failing that a file of the same name in the report's directory. It
   * then reads the whole file into the reader buffer and parses it.
   */
  private final void readQueryFile() throws ReportException {
    InputStream stream = null;

    try {
      stream = this.queryUrl.openStream();
    } catch (IOException e) {
      ;
    }

    if (stream == null) {
      // fall back to the query file's name next to the report file
      try {
        URL reportUrl;
        // Subreports look in their parent report's directory.
        if (this.tables.getOwner().subreportIndex == 0) {
          reportUrl = this.tables.getOwner().reportUrl;
        } else {
          reportUrl = this.tables.getOwner().getParent().reportUrl;
        }

        File reportFile = new File(reportUrl.getFile());
        File queryFile = new File(this.queryUrl.getFile());
        stream = new URL("file", "", reportFile.getParent() + "/" + queryFile.getName())
            .openStream();
      } catch (IOException e) {
        stream = null;
      }
    }

    // A missing file for the main report is recorded as an engine error, marks the tables and
    // returns without parsing; for a subreport it throws.
    if (stream == null) {
      if (this.tables.getOwner().subreportIndex == 0) {
        if (BaseUtils.isDebug()) {
          BaseUtils.debug((Object) ("Query file not found: " + this.queryUrl));
        }

        this.tables.getOwner().getEngine().setQueryFile(this.queryUrl, 0);
        this.tables.setQueryFileMissing(true);

        if (this.tables.getOwner().getEngine().errors == null) {
          this.tables.getOwner().getEngine().errors = new ArrayList();
        }

        this.tables.getOwner().getEngine().errors.add(new RuntimeException(
            "Query file not found: " + this.queryUrl));
        return;
      } else {
        throw new RuntimeException("Query file not found: " + this.queryUrl);
      }
    } else {
      // Reads in 512-byte chunks until end of stream so the whole file is in memory before
      // parsing.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(32767);
      byte[] chunk = new byte[512];

      try {
        int read;
        while ((read = stream.read(chunk)) >= 0) {
          bytes.write(chunk, 0, read);
        }
      } catch (IOException e) {
        BaseUtils.printStackTrace(e);
        throw new RuntimeException("Could not read query file. Error is: "
            + e.toString());
      } finally {
        try {
          stream.close();
        } catch (Throwable e) {
          ;
        }

      }

      super.buffer = bytes.toByteArray();
      this.parseQueryBytes();
    }
  }

  /**
   * Record payloads begin after the four header bytes at start + 4. Most cases read at fixed
   * offsets from start, and records depend on earlier ones: columns, table and column blocks,
   * fieldName, sqlField and selection are carried from record to record. Records out of that order
   * raise exceptions that the catch below ends parsing with.
   */
  private final void parseQueryBytes() {
    String[] columnNames = null;
    int[] columnTypes = null;
    this.tables.setSqlFields(new HashMap());
    this.tables.setSummaryFields(new HashMap());
    String fieldName = null;
    int nextBlockNr = -1;
    int columnCount = 0;
    boolean inColumnBlock = false;
    SQLField sqlField = null;
    QueryFileParser.Column column = null;
    QueryFileParser.ColumnBlock columnBlock = null;
    QueryFileParser.TableBlock tableBlock = null;
    QueryFileParser.RecordSelection selection = null;
    FieldList promptFields = new FieldList();
    TableSource tableSource = null;
    Datasource datasource = this.tables.getDatasource(0);

    try {
      this.position = 0;

      // Stops once fewer than six bytes remain, so a header can always be read.
      while (this.position < super.buffer.length - 5) {
        int start = this.position;
        byte opcode = super.buffer[this.position++];
        byte selector = super.buffer[this.position++];
        // Masking keeps the length unsigned, so a stored 0xFFFF counts as 65535 rather than -1.
        int length = this.readShort() & '\uffff';
        switch (opcode) {
        // Opcode 6: Column count
        case 6:
          // The column count is the single byte at start + 12.
          this.position = start + 4;
          this.position += 8;
          columnCount = super.buffer[this.position++];

          columnNames = new String[columnCount];
          columnTypes = new int[columnCount];
          break;

        // Opcode 7: Table name + alias
        case 7:
          String alias = this.readFixedString(length - 1);
          ++this.position;
          byte reserved = super.buffer[this.position++];
          byte tableSelector = super.buffer[this.position++];
          // Any other selector dumps the record and aborts parsing through the catch below.
          if (tableSelector != 80 && tableSelector != 96) {
            ReportBlockReader2.hexDump(super.buffer, start, 32 + length);
            throw new Throwable("Error reading query file. Selector:"
                + tableSelector);
          }

          // The real table name follows the alias and carries its own 16-bit length.
          String tableName = this.readFixedString(this.readShort() - 1);

          ++this.position;
          tableSource = datasource.addTableSource(tableName, alias);
          break;

        // Opcode 12: DLL name
        case 12:
          datasource.setDll(this.readFixedString(length - 1).toLowerCase());
          break;

        // Opcode 13: DB connection parameters
        case 13:
          byte paramIndex = 0;
          String[] params = new String[]{ "", "", "", "" };

          // Splits the payload at zero bytes into up to four strings, e.g. "a\0b\0c\0d\0" gives a,
          // b, c, d.
          for (int offset = this.position; offset < length + this.position
              && paramIndex < 4; ++offset) {
            if (super.buffer[offset] != 0) {
              params[paramIndex] = params[paramIndex] + (char) super.buffer[offset];
            } else {
              ++paramIndex;
            }
          }

          // Settings apply only when all four terminators were seen. Only parameters that received
          // at least one character are applied, because untouched ones are still the initial
          // literal.
          if (paramIndex == 4) {
            if (params[0] != "") {
              this.tables.setDataSourceName(params[0]);
            }

            if (params[1] != "") {
              datasource.setHost(params[1]);
              this.tables.setServerName(params[1]);
            }

            if (params[2] != "") {
              datasource.setDatabaseName(params[2]);
            }

            if (params[3] != "") {
              datasource.setUsername(params[3]);
            }
          }
          break;

        // Opcode 18: Id/Type for column
        case 18:
          this.position = start + 4;
          int columnId = this.readShort();
          this.position += 2;
          int columnType = AttributeIds.convertType(this.readShort());
          column = new QueryFileParser.Column();
          column.type = columnType;
          // Columns are filled from the end. With a count of 3, the first opcode 18 record uses
          // slot 2, the next slot 1, then slot 0, and each following opcode 19 record names the
          // same slot.
          --columnCount;
          columnTypes[columnCount] = columnType;

          this.putColumn(columnId, column);
          break;

        // Opcode 19: Column name
        case 19:
          String columnName = this.readFixedString(length - 1);
          column.name = columnName;
          columnNames[columnCount] = columnName;

          // Once the last announced column is named, all columns are added in array order to the
          // table source set by the latest opcode 7 record.
          if (columnCount == 0) {
            for (int n = 0; n < columnNames.length; ++n) {
              tableSource.addColumn(columnNames[n], AttributeIds.convertType(columnTypes[n]));
            }
          }
          break;

        // Opcode 20: Table name of the column
        case 20:
          column.tableName = this.readFixedString(length - 1);
          break;

        // Opcode 22: Map Column to ColumnBlocks
        case 22:
          this.position = start + 4;
          int blockNr = this.readShort();
          this.position = start + 8;
          int mappedColumnId = this.readShort();
          // The block number sits at start + 4 and the column id at start + 8.
          this.getColumn(mappedColumnId).blockNr = blockNr;
          break;

        // Opcode 31: Datatype of selected columns
        case 31:
          int reportColumnType = AttributeIds.convertType(this.readShort());

          QueryFileParser.ReportColumn reportColumn = new QueryFileParser.ReportColumn();
          reportColumn.type = reportColumnType;
          // The block number looked up is the column's position, so the nth selected column takes
          // the block numbered n.
          int reportColumnIndex = this.reportColumns.size();
          this.reportColumns.add(reportColumn);
          reportColumn.block = this.findBlockByNr(reportColumnIndex);
          break;

        // Opcode 32: Name of selected columns
        case 32:
          // Only selector 96 carries the name; other selectors are skipped.
          switch (selector) {
          case 96:
            String reportColumnName = this.readFixedString(length - 1);
            ((QueryFileParser.ReportColumn) this.reportColumns.get(this.reportColumns.size() - 1)).name = reportColumnName;
            break;
          default:
            break;
          }
          break;

        // Opcode 33: Query name
        case 33:
          this.queryName = this.readFixedString(length - 1);
          break;

        // Opcode 35: ID for table block
        case 35:
          int tableBlockId = this.readInt();
          tableBlock = new QueryFileParser.TableBlock();
          this.putBlock(tableBlockId, tableBlock);
          break;

        // Opcode 36: Alias for table
        case 36:
          tableBlock.alias = this.readFixedString(length - 1);

          // A table aliased Query restarts block numbering at 1 for the column blocks that follow.
          if (tableBlock.alias.equals("Query")) {
            nextBlockNr = 1;
          }
          break;

        // Opcode 38: Column block with its column and summary type
        case 38:
          // Stays true until opcode 42, so the next opcode 41 numbers this block.
          inColumnBlock = true;
          this.position = start + 4;
          int columnBlockId = this.readInt();
          int linkedColumnId = this.readInt();
          int summaryType = this.readInt();

          columnBlock = new QueryFileParser.ColumnBlock();
          this.putBlock(columnBlockId, columnBlock);
          this.linkColumn(
              this.getColumn(linkedColumnId),
              columnBlock);
          columnBlock.summaryType = summaryType;
          columnBlock.alias = tableBlock.alias;
          break;

        // Opcode 41: Field name; numbers the current ColumnBlock
        case 41:
          fieldName = this.readFixedString(length - 1);
          // While nextBlockNr is -1, blocks get -1 and the counter does not move. Example: after a
          // Query alias, three column blocks get 1, 2 and 3.
          if (inColumnBlock) {
            columnBlock.blockNr = nextBlockNr;
            if (nextBlockNr >= 0) {
              ++nextBlockNr;
            }
          } else {
            ++nextBlockNr;
          }
          break;

        // Opcode 42: End of column block
        case 42:
          inColumnBlock = false;
          break;

        // Opcode 43: Join between tables
        case 43:

          // The condition count is at start + 96. Right-side block numbers start at start + 56 and
          // left-side column ids at start + 16, both stepping 4 bytes per condition.
          this.position = start + 96;
          int conditionCount = this.readShort();
          this.position = start + 56;
          int rightBlockNr = this.readInt();
          this.position = start + 16;
          int leftColumnId = this.readShort();

          Join join = new Join(this.tables.getOwner(), 21, this
              .getColumn(leftColumnId).tableName, this
              .findColumnByBlockNr(rightBlockNr).tableName);

          for (int n = 0; n < conditionCount; ++n) {
            this.position = start + 16 + n * 4;
            int leftId = this.readInt();
            this.position = start + 56 + n * 4;
            int rightNr = this.readInt();
            join.addCondition(this.getColumn(leftId).name,
                this.findColumnByBlockNr(rightNr).name, 1);
          }

          this.position = start + 104;
          join.setJoinType(this.readShort());

          this.tables.getJoins().add(join);
          break;

        // Opcode 45: DISTINCT
        case 45:
          // The flag is the 16-bit value at start + 24, read only when the payload reaches that
          // far; 1 means DISTINCT.
          this.position += 20;

          if (length >= 20) {
            this.tables.getOwner().queryOptions.setDistinct(this.readShort() == 1);
          }

          break;

        // Opcode 47: Sort order
        case 47:
          // The sort order is at start + 12 and the column block id at start + 8; the block must
          // be a column block.
          this.position = start + 12;
          int sortOrder = this.readInt();
          this.position = start + 8;
          int sortBlockId = this.readInt();
          SortField sortField = new SortField(this.tables.getOwner());
          sortField.sortOrder = sortOrder;
          QueryFileParser.ColumnBlock sortBlock = (QueryFileParser.ColumnBlock) this
              .getBlock(sortBlockId);
          sortField.name = sortField.shortName = sortBlock.column.tableName + "."
              + sortBlock.column.name;

          this.tables.getOwner().sortFields = (SortField[]) Fields.append(
              this.tables.getOwner().sortFields, sortField);
          break;

        // Opcode 49: Record selection
        case 49:
          this.position += 4;
          int selectionBlockId = this.readInt();
          int operatorType = this.readShort();
          selection = new QueryFileParser.RecordSelection();
          selection.block = (QueryFileParser.ColumnBlock) this.getBlock(selectionBlockId);
          selection.operatorType = operatorType;
          // Operator 0 is not kept, though following opcode 50 values still attach to this
          // discarded object.
          if (operatorType != 0) {
            this.addSelection(selection);
          }
          break;

        // Opcode 50: Value for the record selection
        case 50:
          String selectionValue = this.readFixedString(length - 1);
          selection.values.add(selectionValue);
          break;

        // Opcode 54: SQL statement
        case 54:
          datasource.setDll("pdsodbc.dll");
          String sql = this.readFixedString(length - 1);
          // SQL text leaves a single table source aliased Query. An existing one is reused only if
          // it is the sole source; otherwise all sources and joins are dropped and a new one is
          // created.
          if (tableSource == null) {
            try {
              tableSource = this.tables.getTablesource("Query");
            } catch (ReportException e) {
              ;
            }
          }

          if (tableSource == null) {
            tableSource = datasource.createTableSource("Query", "Query");
          } else if (this.tables.getTableSourceCount() <= 1
              && "Query".equals(tableSource.getAlias())) {

          } else {
            datasource.removeTableSources();
            tableSource = datasource.createTableSource("Query", "Query");
            if (this.tables.getJoins() != null) {
              this.tables.getJoins().clear();
            }
          }

          tableSource.setSql(sql);
          this.hasSql = true;
          break;

        // Opcode 55: Type of SQL field
        case 55:
          int sqlType = this.readShort();
          this.position += 4;
          this.readShort();
          sqlField = new SQLField(this.tables.getOwner());

          sqlField.valueType = AttributeIds.convertType(sqlType);
          break;

        // Opcode 56: Text of SQL field
        case 56:
          String fieldText = this.readFixedString(length - 1);

          // Takes its name from the latest opcode 41 record and needs the SQLField from a
          // preceding opcode 55 record.
          sqlField.shortName = fieldName;
          sqlField.name = sqlField.shortName;

          this.sqlFields.put(fieldName, sqlField);
          sqlField.pos = fieldText;

          this.tables.getSqlFields().put("%" + fieldName, sqlField);

          break;

        // Opcode 58: Query comment
        case 58:
          this.queryComment = this.readFixedString(length - 1);
          break;

        // Opcode 60: Query note
        case 60:
          this.queryNote = this.readFixedString(length - 1);
          break;

        // Opcode 66: Parameter information
        case 66:
          PromptField promptField = new PromptField(this.tables.getOwner());
          promptFields.add(promptField);

          // The value type is at start + 8, the name at start + 10, the prompt text at start + 266
          // and the value at start + 778.
          this.position += 4;
          int valueType = promptField.valueType = this.readShort();
          promptField.name = this.readCString(super.buffer, this.position);
          this.position += 256;
          promptField.promptText = this.readCString(super.buffer, this.position);

          this.position += 512;
          Object value;
          switch (valueType) {
          case 6:
          case 7:
            // The stored double is divided by 100, e.g. 1234.0 becomes 12.34.
            value = new Double(
                Double.longBitsToDouble(this.readLong()) / 100.0D);
            break;
          case 8:
            this.position += 2;
            value = this.readShort() == 0 ? Boolean.TRUE : Boolean.FALSE;
            break;
          case 9:
            // julian day number to epoch milliseconds
            value = new Date((this.readInt() - 2440587L) * 86400000L);
            break;
          case 11:
            value = this.readCString(super.buffer, this.position);
            break;
          default:
            throw new Throwable("unsupported value type: " + valueType);
          }

          promptField.value = value;
          // Prompt records take a fixed 1034 bytes whatever their length field says, so the
          // generic advance below is skipped.
          start += 1034;
          this.position = start;
          continue;
        default:
          break;
        }

        // Skips to the next record: four header bytes plus the payload length.
        this.position = start + length + 4;
      }
    } catch (Throwable e) {
      BaseUtils.printStackTrace(e);
    } finally {
      // Runs even after an error, so the tables always receive the prompts parsed so far, each
      // given type 16.
      this.tables.setQueryPromptFields(new PromptField[promptFields.size()]);

      for (int i = 0; i < promptFields.size(); ++i) {
        this.tables.getQueryPromptFields()[i] = (PromptField) promptFields.get(i);
        this.tables.getQueryPromptFields()[i].type = 16;
      }

    }

  }

  /**
   * Translates query summary codes into summary operation codes, e.g. 3 (MAX in summaryTypeName)
   * gives 4; 0, 6 and unknown codes give 20.
   */
  static final int mapSummaryType(int summaryType) {
    switch (summaryType) {
    case 0:
    case 6:
    default:
      return 20;
    case 1:
      return 0;
    case 2:
      return 1;
    case 3:
      return 4;
    case 4:
      return 5;
    case 5:
      return 6;
    }
  }

  final DatabaseTables tables;
  final URL queryUrl;
  /**
   * Keyed by the column ids from opcode 18 records, which opcodes 22, 38 and 43 refer to.
   */
  final IntObjectMap columnsById = new IntObjectMap();
  /**
   * Keyed by the block ids from opcode 35 and 38 records, which sort and selection records refer
   * to.
   */
  final IntObjectMap blocksById = new IntObjectMap();
  final Vector reportColumns;
  final HashMap sqlFields;
  final Vector selections;
  String queryName;
  String queryComment;
  String queryNote;
  /**
   * Filled by appendSummaryFields and consumed by applyExtraFields.
   */
  DatabaseField[] extraFields;
  /**
   * Set by an opcode 54 record.
   */
  boolean hasSql;
}
