/*
 * Reads a query file from its URL, or from a file of the same name in the report's folder, into
 * the inherited byte buffer and walks it as a chain of records, each with a one-byte code, a
 * selector byte and a two-byte length. Column references, table and summary blocks, query fields,
 * selections and SQL fields are collected in this parser's maps and lists. Tables, columns, joins,
 * sort fields, the SQL statement and prompt fields are written straight onto the DatabaseTables,
 * its first datasource and the report. Parsing runs in the constructor; afterwards callers merge
 * the prompt fields and derive summary fields, SQL fields, group fields and field references from
 * what was collected. Records refer to the most recently read column, block, selection or SQL
 * field, so the order of records in the file decides what gets linked.
 */
package com.inet.report;

import com.inet.lib.list.IntObjectMap;
import com.inet.report.formula.FormulaTypeNames;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.util.AttributeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Parser of binary query files.
 * <p>
 * Reads the tables, columns, joins, selections, sort fields, SQL fields and
 * prompt fields of a query file and registers them at the database tables.
 * </p>
 */
final class QueryFileParser extends BinaryFileReader {
  /**
   * For implementing the Serializable interface.
   */
  private static final long serialVersionUID = 198758310615080638L;

  /**
   * Tables whose datasource and report receive the parsed tables, columns, joins, sort fields, SQL
   * and prompt fields.
   */
  final DatabaseTables tables;

  /**
   * Location of the query file; if it cannot be opened, a file with the same name in the report's
   * folder is tried.
   */
  final URL url;

  /**
   * Column references keyed by the column id of record 18; later records look them up by that id
   * (22, 38, 43) or by block number (43).
   */
  final IntObjectMap columnRefs = new IntObjectMap();


  /**
   * Table and summary blocks keyed by the block id read in records 35 and 38; getBlock uses that
   * key, while findBlockById searches by the separate Block.blockId counter.
   */
  final IntObjectMap blocks = new IntObjectMap();

  /**
   * [QueryField ]
   */
  final Vector queryFields = new Vector();

  /**
   * SQL fields of records 55 and 56, keyed by the alias of the preceding record 41; a repeated
   * alias replaces the earlier field.
   */
  final HashMap<String, SQLField> sqlFieldsByName = new HashMap<String, SQLField>();

  /**
   * Select conditions of record 49 other than ANY_VALUE, in file order; getSelectionText joins
   * them.
   */
  final Vector selections = new Vector();

  /**
   * Database fields that getSummaryFields creates for summarized query fields; applyGroupFields
   * appends them to the group fields. Null until getSummaryFields finds one.
   */
  DatabaseField[] summaryColumns;

  /**
   * Report title, author and description from records 33, 58 and 60; null when the file has no
   * such record.
   */
  String title, author, description;


  /**
   * Indicates if an SQL statement was found inside of the query file.
   */
  boolean hasSql = false;

  /**
   * Parses the whole file during construction, so all maps and lists are filled and the tables are
   * updated before the constructor returns; a file that cannot be found leaves them empty.
   */
  QueryFileParser(DatabaseTables tables, URL url) throws ReportException {
    this.tables = tables;
    this.url = url;

    readQueryFile();
    if ( hasSql ) {
      int size = queryFields.size();
      String[] names;
      int[] valueTypes;
      if ( size > 0 ) {
        names = new String[size - 1];
        valueTypes = new int[size - 1];
      } else {
        names = new String[0];
        valueTypes = new int[0];
      }

      for ( int i = 1; i < size; i++ ) {
        QueryField qf = (QueryField)queryFields.elementAt( i );
        names[i - 1] = qf.name;
        valueTypes[i - 1] = qf.valueType;
      }

    }
  }

  /**
   * Merges the prompt fields stored on tables at the end of parsing into the report's prompt
   * fields by name. A match with the same value type takes over the file's prompt text and value,
   * a match with another value type fails, and unmatched file fields are appended. Example: report
   * fields a, b and file fields b, c give a, b (updated), c.
   */
  final void mergePromptFields() throws ReportException {
    if (tables.getPromptFields() == null || tables.getPromptFields().length == 0) {
      return;
    }

    final int usrPFCount = tables.getReport().getPromptFields() == null ? 0 : tables.getReport().getPromptFields().length;
    final int qfPFCount = tables.getPromptFields().length;
    final FieldList newPromptFields = new FieldList();

    for (int i = 0; i < qfPFCount; i++) {
      boolean found = false;
      final String uf = tables.getPromptFields()[i].name;
      for (int k = 0; k < usrPFCount; k++) {
        Object o = tables.getReport().getPromptFields()[k].name;
        // A report field without a name is replaced by a fresh Object, which equals no file field
        // name, so it is never matched.
        if (o == null) {
          o = new Object();
        }
        if (o.equals(uf)) {
          // Same name but a different value type means the query file does not fit the report.
          if (tables.getReport().getPromptFields()[k].valueType != tables.getPromptFields()[i].valueType) {
            throw ReportExceptionFactory.createReportException(ErrorCode.QueryFileNotMatch, new Object[0]);
          }
          tables.getReport().getPromptFields()[k].promptText = tables.getPromptFields()[i].promptText;
          tables.getReport().getPromptFields()[k].value = tables.getPromptFields()[i].getValue();
          found = true;
        }
      }
      if (!found) {
        // new prompt field
        newPromptFields.add(tables.getPromptFields()[i]);
      }
    }
    // Builds a new array with the existing report fields first, in their order, followed by the
    // unmatched file fields; with no report fields only the new ones are kept.
    if (newPromptFields.size() > 0) {
      int len = usrPFCount;
      PromptField[] nup = new PromptField[newPromptFields.size() + len];
      int k = 0;
      for (k = 0; k < len; k++) {
        nup[k] = tables.getReport().getPromptFields()[k];
      }
      for (int i = 0; i < newPromptFields.size(); i++) {
        nup[i + k] = (PromptField)newPromptFields.getField(i);
      }
      tables.getReport().setPromptFields(nup);
    }

  }

  /**
   * Returns the first column reference, in getKeys order, whose block number (set by record 22)
   * equals blocknr, or null when none matches; the search is linear over all column ids.
   */
  private final ColumnRef findColumnRefByBlock(int blocknr) {
    int[] keys = columnRefs.getKeys();
    for (int i = 0; i < keys.length; i++) {
      final ColumnRef ref = (ColumnRef)columnRefs.get(keys[i]);
      if (ref != null && ref.blockNr == blocknr) {
        return ref;
      }
    }
    return null;
  }

  final void putBlock(int bid, Block b) {
    blocks.put(bid, b);
  }

  final Block getBlock(int bid) {
    return (Block)blocks.get(bid);
  }

  /**
   * Searches the blocks by their blockId counter rather than by map key. 0 and -1 mean no block
   * and return null at once, so a block whose id stayed at the default 0 is never returned.
   */
  final Block findBlockById(int blockId) {
    if (blockId == -1 || blockId == 0) {
      return null;
    }

    int[] keys = blocks.getKeys();
    for (int i = 0; i < keys.length; i++) {
      // The entry stored under map key 0 is never considered.
      if (keys[i] == 0) {
        continue;
      }
      final Block b = (Block)blocks.get(keys[i]);
      if (b != null && b.blockId == blockId) {
        return b;
      }
    }

    return null;
  }

  final void putColumnRef(int cid, ColumnRef r) {
    columnRefs.put(cid, r);
  }

  final ColumnRef getColumnRef(int cid) {
    return (ColumnRef)columnRefs.get(cid);
  }


  /**
   * Record 38 links a summary block to the column it summarizes.
   */
  final void linkColumnToSummary(ColumnRef cr, SummaryBlock b) {
    b.columnRef = cr;
  }

  /**
   * Common base of all blocks; blockId is assigned from the running counter of record 41 and is
   * what findBlockById and query fields use, distinct from the map key.
   */
  private abstract class Block {
    int blockId;
  }

  private class TableBlock extends Block {
    /**
     * Alias of the table of this block.
     */
    String tableAlias;

    @Override
    public String toString() {
      return tableAlias;
    }
  }


  /**
   * Block for a summarized column: keeps the summary type of record 38 and the column it applies
   * to, and takes the table alias of the table block read before it.
   */
  private final class SummaryBlock extends TableBlock {

    int summaryType;

    ColumnRef columnRef;

    @Override
    public final String toString() {
      return tableAlias + "." + columnRef + " SummaryType: " + getSummaryTypeName() + " [" + columnRef + "]";
    }

    /**
     * Maps the summary type to a display symbol for toString; an unknown value is shown with its
     * number instead of failing.
     */
    final String getSummaryTypeName() {
      switch (summaryType) {
        case NONE:
          return NONE_SYMBOL;
        case SUM:
          return SUM_SYMBOL;
        case AVG:
          return AVG_SYMBOL;
        case MAX:
          return MAX_SYMBOL;
        case MIN:
          return MIN_SYMBOL;
        case COUNT:
          return COUNT_SYMBOL;
        default:
          return "unknown summaryType: " + summaryType;
      }
    }

  }

  /**
   * One selection from record 49 together with the values of the following 50 records; toString
   * renders it as formula-like text that starts with not for negated types.
   */
  private final class SelectCondition {

    SummaryBlock b;

    int selectType;

    Vector values = new Vector();

    static final int ANY_VALUE = 0;

    static final int EQUAL = 1;

    static final int NOT_EQUAL = 2;

    static final int LESSER = 3;

    static final int GREATER_EQUAL = 4;

    static final int GREATER = 5;

    static final int LESSER_EQUAL = 6;

    static final int BETWEEN = 7;

    static final int NOT_BETWEEN = 8;

    static final int ONE_OF = 9;

    static final int NOT_ONE_OF = 10;

    static final int STARTS_WITH = 13;

    static final int NOT_STARTS_WITH = 14;

    static final int LIKE = 15;

    static final int NOT_LIKE = 16;


    /**
     * Examples: BETWEEN with values 1 and 5 on Orders.Amount gives " {Orders.Amount} in 1 to 5",
     * with a leading space from the empty prefix; NOT_LIKE with A%_ gives "not {Orders.Amount}
     * like A*?"; three values are printed as a bracketed list [a, b, c].
     */
    @Override
    public final String toString() {
      // The column uses the column reference's own alias, which stays Query unless a record 20 set
      // it.
      final String col = "{" + b.columnRef.tableAlias + "." + b.columnRef.columnName + "}";

      String exp;
      switch (values.size()) {
        case 0:
          return "";
        case 1:
          exp = (String)values.elementAt(0);
          break;
        case 2:
          // Two values form a range only for BETWEEN and NOT_BETWEEN; other types print them as a
          // list.
          if (selectType != BETWEEN && selectType != NOT_BETWEEN) {
            exp = values.toString();
            break;
          }
          exp = (String)values.elementAt(0) + " to " + (String)values.elementAt(1);
          break;
        default:
          exp = values.toString();
          break;
      }
      // SQL wildcards become * and ? for LIKE and NOT_LIKE.
      if (selectType == LIKE || selectType == NOT_LIKE) {
        exp = exp.replace('%', '*').replace('_', '?');
      }

      return getNotPrefix() + " " + col + " " + getOperator() + " " + exp;
    }

    /**
     * Only the NOT_ variants of between, one-of, starts-with and like get the prefix; NOT_EQUAL is
     * expressed by its operator instead. Any unlisted type throws.
     */
    private final String getNotPrefix() {
      switch (selectType) {
        case EQUAL:
          return "";
        case NOT_EQUAL:
          return "";
        case LESSER:
          return "";
        case GREATER_EQUAL:
          return "";
        case GREATER:
          return "";
        case LESSER_EQUAL:
          return "";
        case BETWEEN:
          return "";
        case NOT_BETWEEN:
          return "not";
        case ONE_OF:
          return "";
        case NOT_ONE_OF:
          return "not";
        case STARTS_WITH:
          return "";
        case NOT_STARTS_WITH:
          return "not";
        case LIKE:
          return "";
        case NOT_LIKE:
          return "not";
        case ANY_VALUE:
          return "";
        default:
          throw new RuntimeException("unkown select type: " + selectType);
      }
    }

    /**
     * Range and list selections all use in, because toString already formats the value as a to b
     * or as a list; negation comes from getNotPrefix.
     */
    private final String getOperator() {
      switch (selectType) {
        case EQUAL:
          return "=";
        case NOT_EQUAL:
          return "<>";
        case LESSER:
          return "<";
        case GREATER_EQUAL:
          return ">=";
        case GREATER:
          return ">";
        case LESSER_EQUAL:
          return "<=";
        case BETWEEN:
          return "in";
        case NOT_BETWEEN:
          return "in";
        case ONE_OF:
          return "in";
        case NOT_ONE_OF:
          return "in";
        case STARTS_WITH:
          return "StartsWith";
        case NOT_STARTS_WITH:
          return "StartsWith";
        case LIKE:
          return "like";
        case NOT_LIKE:
          return "like";
        case ANY_VALUE:
          return "";
        default:
          throw new RuntimeException("unkown select type: " + selectType);
      }
    }
  }



  /**
   * Query field of record 31, named by a following record 32; its block is the one whose blockId
   * equals the field's position in queryFields, or null.
   */
  private final class QueryField {
    /**
     * value type
     */
    private int valueType;

    private String name;

    private Block block;

    @Override
    public final String toString() {
      return "Query." + name + "( Type: " + FormulaTypeNames.getTypeName(valueType) + " )[ Block: " + block + "]";
    }
  }

  /**
   * Column built from records 18 to 20 (value type, name, table alias), plus the block number of
   * record 22 that joins use to find it.
   */
  private final class ColumnRef {

    private int valueType;

    /**
     * Stays -1 until a record 22 assigns a block number.
     */
    private int blockNr = -1;

    private String columnName;

    /**
     * Alias used when no record 20 names the table.
     */
    private String tableAlias = "Query";

    @Override
    public final String toString() {
      return columnName + "( Type: " + FormulaTypeNames.getTypeName(valueType) + " )( blockNr: " + blockNr + ")";
    }
  }






  @Override
  public final String toString() {
    return "Tables: " + columnRefs + "\n" + "Blocke: " + blocks + "\n" + "RS: " + selections;
  }

  /**
   * Loads the whole file into the inherited buffer and parses it. A file that cannot be found is
   * not an exception: it is logged, added to the engine's error list and the tables are flagged
   * for a pending update, leaving the parser empty.
   */
  private final void readQueryFile() throws ReportException {
    InputStream in = null;
    try {
      in = url.openStream();
    } catch (IOException e) {
      in = null;
    }

    // fall back to the file name inside the folder of the (main) report
    if (in == null) {
      // Only the file name of url is kept and resolved in the folder of the report; a subreport
      // (id other than 0) uses its main report's location. Example: a report at /reports/r and a
      // url ending in q try the file /reports/q.
      try {
        URL reportUrl;
        if (tables.getReport().id == 0) {
          reportUrl = tables.getReport().reportUrl;
        } else {
          reportUrl = tables.getReport().getMainReport().reportUrl;
        }

        String rPath = new File(reportUrl.getFile()).getParent();
        String file = new File(url.getFile()).getName();
        URL furl = new URL("file", "", rPath + "/" + file);
        in = furl.openStream();
      } catch (IOException e) {
        in = null;
      }
    }

    if (in == null) {
      if (BaseUtils.isInfo()) {
        BaseUtils.info("Query file not found: " + url);
      }
      // Informs the engine about the query file that was not found and marks the tables for a
      // pending update before recording the error.
      tables.getReport().getEngine().setQueryFile(url, 0);
      tables.setPendingUpdate(true);
      if (tables.getReport().getEngine().errors == null) {
        tables.getReport().getEngine().errors = new ArrayList<>();
      }
      tables.getReport().getEngine().errors.add(new RuntimeException("Query file not found: " + url));
      return;
    }

    // read query file source
    ByteArrayOutputStream bos = new ByteArrayOutputStream(32767);
    // Copies the stream in 512-byte chunks until read returns -1; the stream is closed in every
    // case, and a read error ends with a RuntimeException rather than a ReportException.
    byte b[] = new byte[512];
    int len;
    try {
      while ((len = in.read(b)) >= 0) {
        bos.write(b, 0, len);
      }
    } catch (IOException e) {
      BaseUtils.printStackTrace(e);
      throw new RuntimeException("Could not read query file. Error is: " + e.toString());
    } finally {
      try {
        in.close();
      } catch (Throwable e1) {
        // ignore
      }
    }
    buffer = bos.toByteArray();
    parseQueryFile();
  }

  /**
   * Walks the buffer record by record. After each record, offset jumps to cpos + len + 4 whatever
   * the case read, except for prompt fields, which use a fixed size. Any Throwable, including a
   * missing earlier record that leaves an active object null, stops parsing after printing it and
   * keeps whatever was built so far.
   */
  private final void parseQueryFile() {
    int d;
    int cpos;
    int len;

    int cid = 0;
    int bid = 0;
    int rsid = 0;
    int qfid = 0;
    int pfid = 0;
    int jid = 0;
    int tblnr = 0;
    String tableAlias = null;

    String alias = null;
    // Names and types of the columns announced by record 06, filled from the last index down by
    // records 18 and 19.
    String colName[] = null;
    int[] colType = null;
    tables.setSqlFieldMap(new HashMap<>());
    tables.setSummaryFieldMap(new HashMap<>());
    SQLField activSQLField = null;
    ColumnRef activeColumnRef = null;
    SummaryBlock activeBlock = null;
    TableBlock activeTableBlock = null;
    SelectCondition activeSelection = null;
    // Running counter given to summary blocks in record 41; it starts at -1 and restarts at 1 when
    // a table block aliased Query is read.
    int blocknr = -1;
    // 1 while the current column-name records belong to a summary block: set by record 38, cleared
    // by record 42.
    int bnr = 0;
    int columnNr = 0;
    String name;
    FieldList promptFields = new FieldList();
    Join tmpjoin = null;
    TableSource ts = null;
    Datasource ds = tables.getDatasource(0);
    try {
      offset = 0;
      // Stops when fewer than six bytes remain, so a trailing partial header is ignored.
      while (offset < buffer.length - 5) {
        cpos = offset;
        int c1 = buffer[offset++];
        byte sel = buffer[offset++];
        // Masking keeps lengths above 32767 positive.
        len = (readShort() & 0xffff);
        switch (c1) {
          // column count of the following column definitions
          case 06:
            // Skips the header and eight more bytes; the byte after them is the column count.
            offset = cpos + 4;
            offset += 8; // skip 8 bytes
            columnNr = buffer[offset++];
            colName = new String[columnNr];
            colType = new int[columnNr];
            break;
          case 07: { // table
            // Table name, then one skipped byte and two selector bytes of which only the second is
            // checked; anything but 80 or 96 dumps the bytes and aborts parsing.
            String tableName = readCp1252String(len - 1);
            offset++;
            sel = buffer[offset++];
            sel = buffer[offset++];
            if (sel != 80 && sel != 96) {
              HexDump.dump(buffer, cpos, 32 + len);
              throw new Throwable("Error reading query file. Selector:" + (sel));
            }
            // The alias length comes from its own two-byte prefix; the table source found or
            // created for alias and table name becomes the target of the following column records.
            tableAlias = readCp1252String(readShort() - 1);
            offset++; /* char 0 */
            ts = ds.findOrCreateTableSource(tableAlias, tableName);
            break;
          }
          case 12:
            ds.setDll(readCp1252String(len - 1).toLowerCase());
            break;
          // four zero terminated strings
          case 13:
            // Splits up to four zero-terminated strings from the record body; they are applied
            // only when all four terminators lie inside len bytes. The second string is used both
            // as host and as query description.
            int lp = offset;
            int fieldNr = 0;
            String[] para = {"", "", "", ""};
            while (lp < len + offset && fieldNr < 4) {
              d = buffer[lp];
              if (d != 0) {
                para[fieldNr] += (char)d;
              } else {
                fieldNr++;
              }
              lp++;
            }
            if (fieldNr == 4) {
              if (para[0] != "") {
                tables.setQueryName(para[0]);
              }
              if (para[1] != "") {
                ds.setHost(para[1]);
                tables.setQueryDescription(para[1]);
              }
              if (para[2] != "") {
                ds.setCatalogValue(para[2]);
              }
              if (para[3] != "") {
                ds.setUsername(para[3]);
              }
            }
            break;
          // [id] [field type]
          case 18:
            offset = cpos + 4;
            // Each column definition counts columnNr down, so with a count of 3 the types go to
            // index 2, 1 and 0 in that order.
            cid = readShort();
            offset += 2; // 0000
            int vType = AttributeUtils.normalizeVersion(readShort());
            activeColumnRef = new ColumnRef();
            activeColumnRef.valueType = vType;
            columnNr--;
            colType[columnNr] = vType;
            putColumnRef(cid, activeColumnRef);
            break;
          // [column name]
          case 19:
            // The name goes to the same index as the type of the preceding record 18; once index 0
            // is named, all announced columns are added to the current table source.
            name = readCp1252String(len - 1);
            activeColumnRef.columnName = name;
            colName[columnNr] = name;
            if (columnNr == 0) { // register db fields
              for (int i = 0; i < colName.length; i++) {
                ts.addColumn(colName[i], AttributeUtils.normalizeVersion(colType[i]));
              }
            }
            break;
          // [table name]
          case 20:
            activeColumnRef.tableAlias = readCp1252String(len - 1);
            break;
          // [block number] [cid]
          case 22:
            // Block number at cpos + 4 and column id at cpos + 8; the column must have been
            // defined by an earlier record 18.
            offset = cpos + 4;
            int blockNumber = readShort();
            offset = cpos + 8;
            cid = readShort();
            getColumnRef(cid).blockNr = blockNumber;
            break;
          // [2 byte field type]
          case 31:
            // The block lookup uses the field's position before it is added, so the first query
            // field (position 0) never gets a block.
            int queryFieldType = AttributeUtils.normalizeVersion(readShort());
            QueryField activeQueryField = new QueryField();
            activeQueryField.valueType = queryFieldType;
            int index = queryFields.size();
            queryFields.add(activeQueryField);
            activeQueryField.block = findBlockById(index);
            break;
          // query field name
          case 32:
            // Only selector 96 carries the name, and it names the last query field added.
            if (sel != 96) {
              break;
            }
            name = readCp1252String(len - 1);
            QueryField qf = ((QueryField)queryFields.get(queryFields.size() - 1));
            qf.name = name;
            break;
          // report title
          case 33:
            title = readCp1252String(len - 1);
            break;
          // table block id
          case 35:
            bid = readInt();
            activeTableBlock = new TableBlock();
            putBlock(bid, activeTableBlock);
            break;
          // table alias of the block
          case 36:
            activeTableBlock.tableAlias = readCp1252String(len - 1);
            // A table block aliased Query restarts the block counter at 1.
            if (activeTableBlock.tableAlias.equals("Query")) {
              blocknr = 1;
            }
            break;
          // summary block: [block id] [column id] [summary type]
          case 38:
            // Fixed layout after the header: block id, column id and summary type, four bytes
            // each. The summary block takes the alias of the last table block, so records 35 and
            // 36 must come first.
            bnr = 1;
            offset = cpos + 4;
            bid = readInt();
            int columnNrInTable = readInt();
            int siFormat = readInt();
            activeBlock = new SummaryBlock();
            putBlock(bid, activeBlock);
            linkColumnToSummary((ColumnRef)columnRefs.get(columnNrInTable), activeBlock);
            activeBlock.summaryType = siFormat;
            activeBlock.tableAlias = activeTableBlock.tableAlias;
            break;
          // column name
          case 41:
            // The alias is also the name that a following record 56 gives its SQL field.
            alias = readCp1252String(len - 1);
            // In a summary block the counter becomes the block's id and advances only when
            // non-negative, so while it is still -1 summary blocks get -1, which findBlockById
            // ignores. Outside summary blocks the counter always advances.
            if (bnr == 1) {
              activeBlock.blockId = blocknr;
              if (blocknr >= 0) {
                blocknr++;
              }
            } else {
              blocknr++;
            }
            break;
          case 42:
            int table = 1;
            bnr = 0;
            break;
          // join with its conditions
          case 43:
            // Condition count at cpos + 96; per condition a column id from cpos + 16 and a block
            // id from cpos + 56, four bytes apart; join type at cpos + 104. The joined tables come
            // from the first column and from the column whose block number equals the first block
            // id.
            offset = cpos + 96;
            int numberOfConditions = readShort();
            offset = cpos + 56;
            int tableBID = readInt();
            offset = cpos + 16;
            int firstColumnId = readShort();
            tmpjoin = new Join(tables.getReport(), 21, getColumnRef(firstColumnId).tableAlias, findColumnRefByBlock(tableBID).tableAlias);
            for (int i = 0; i < numberOfConditions; i++) {
              offset = cpos + 16 + 4 * i;
              int columnid1 = readInt();
              offset = cpos + 56 + 4 * i;
              int bid1 = readInt();
              ColumnRef c1r = getColumnRef(columnid1);
              ColumnRef c2r = findColumnRefByBlock(bid1);
              tmpjoin.addCondition(c1r.columnName, c2r.columnName, 1);
            }
            offset = cpos + 104;
            tmpjoin.setJoinType(readShort());

            tables.getJoins().add(tmpjoin);
            break;
          // distinct flag
          case 45:
            // The flag sits 20 bytes after the header and is read only when the record is long
            // enough; 1 means distinct.
            offset += 20;
            if (len >= 20) {
              tables.getReport().getReportProperties().setDistinct(readShort() == 1);
            }
            break;
          // sort field
          case 47:
            // Sort order at cpos + 12 and block id at cpos + 8. The block must be a summary block,
            // otherwise the cast fails and parsing stops; the sort field is named alias.column of
            // that block and appended to the report's sort fields.
            offset = cpos + 12;
            int formula = readInt();
            offset = cpos + 8;
            String tableBIDID = new StringBuilder().append(readInt()).toString();
            SortField sf = new SortField(tables.getReport());
            sf.sortOrder = formula;
            SummaryBlock tb1 = (SummaryBlock)getBlock(Integer.parseInt(tableBIDID));
            sf.shortName = tb1.columnRef.tableAlias + "." + tb1.columnRef.columnName;
            sf.name = sf.shortName;
            tables.getReport().sortFields = (SortField[])Fields.appendField(tables.getReport().sortFields, sf);
            break;
          // selection: [block id] [select type]
          case 49:
            // Block id at cpos + 8, select type after it. An ANY_VALUE condition still becomes
            // active, so its values are read but the condition is not kept.
            offset += 4;
            int summaryfiledbiid = readInt();
            int selectType = readShort();
            activeSelection = new SelectCondition();
            activeSelection.b = (SummaryBlock)getBlock(summaryfiledbiid);
            activeSelection.selectType = selectType;
            if (selectType != SelectCondition.ANY_VALUE) {
              addSelection(activeSelection);
            }
            break;
          // selection value
          case 50:
            // Adds a value to the selection of the last record 49.
            String cond = readCp1252String(len - 1);
            activeSelection.values.add(cond);
            break;
          // SQL statement
          case 54:
            // An SQL statement makes one table source named Query hold it: an existing Query
            // source is reused only when it is the sole source, otherwise all sources and joins
            // are removed and a new one is created.
            ds.setDll("pdsodbc.dll");
            String completeSQL = readCp1252String(len - 1);
            if (ts == null) {
              try {
                ts = tables.getTablesource("Query");
              } catch (ReportException e) {
                // table source does not exist
              }
            }
            if (ts == null) {
              ts = ds.createTableSource("Query", "Query");
            } else {
              if (tables.countTableSources() > 1 || !"Query".equals(ts.getAlias())) {
                ds.clearTableSources();
                ts = ds.createTableSource("Query", "Query");
                if (tables.getJoins() != null) {
                  tables.getJoins().clear();
                }
              }
            }
            ts.setSql(completeSQL);
            hasSql = true;
            break;
          // [2 byte value type] [4 zero bytes] [2 byte len]
          case 55:
            // Starts an SQL field with its value type; the following record 56 supplies formula
            // and name.
            int valueTypeV6 = readShort();
            offset += 4;
            int len1 = readShort();
            activSQLField = new SQLField(tables.getReport());
            activSQLField.valueType = (AttributeUtils.normalizeVersion(valueTypeV6));
            break;
          // SQL field formula
          case 56:
            String sqlUser = readCp1252String(len - 1);
            // The name comes from the last record 41; the field is registered under it here and
            // under % plus the name in the tables' SQL field map, which getFieldReferences reads.
            activSQLField.shortName = (alias);
            activSQLField.name = activSQLField.shortName;
            sqlFieldsByName.put(alias, activSQLField);
            activSQLField.formula = sqlUser;
            tables.getSqlFieldMap().put("%" + alias, activSQLField);
            break;
          case 58:
            author = readCp1252String(len - 1);
            break;
          case 60:
            description = (readCp1252String(len - 1));
            break;
          // prompt field: 4 skipped, 2 type, name (256), prompt text (512), default value
          case 66:
            // Fixed layout after the header: four skipped bytes, two-byte type, name in a 256-byte
            // slot, prompt text in a 512-byte slot, then the default value. The record always
            // counts as 1034 bytes, so continue bypasses the len-based advance.
            PromptField pf = new PromptField(tables.getReport());
            promptFields.add(pf);
            offset = offset + 4;
            int mstype = pf.valueType = readShort();
            pf.name = readCString(buffer, offset);
            offset += 256;
            pf.promptText = (readCString(buffer, offset));
            offset += 512;
            Object o;
            switch (mstype) {
              case 6: // number
                // The eight bytes are read as a double and divided by 100, e.g. a stored 1234.0
                // gives 12.34.
                o = (new Double(Double.longBitsToDouble(readLong()) / 100.0));
                break;
              case 7: // float
                o = (new Double(Double.longBitsToDouble(readLong()) / 100.0));
                break;
              case 9: // date, stored as julian day
                // The stored day number minus 2440587, times 86400000 ms per day, is the Date's
                // millisecond value; e.g. 2440588 gives 86400000.
                o = (new Date((readInt() - 2440587L) * 86400000L));
                break;
              case 11: // string
                o = (readCString(buffer, offset));
                break;
              case 8: // boolean
                // Two bytes are skipped; the value is true when the following short is 0.
                offset += 2;
                o = (readShort() == 0);
                break;
              default:
                // Any other type aborts parsing; the prompt fields read so far are still
                // registered by finally.
                throw new Throwable("unsupported value type: " + mstype);
            }
            pf.value = o;
            offset = cpos + 1034;
            continue;
          default:
            break;
        }
        offset = cpos + len + 4;
      }
    } catch (Throwable e) {
      BaseUtils.printStackTrace(e);
      return;
    } finally {
      // Runs also after an error, so the prompt fields found up to that point replace the tables'
      // prompt fields; each gets type 16.
      tables.setPromptFields(new PromptField[promptFields.size()]);
      for (int i = 0; i < promptFields.size(); i++) {
        tables.getPromptFields()[i] = ((PromptField)promptFields.getField(i));
        tables.getPromptFields()[i].type = 16;
      }
    }
  }

  /**
   * Adds the summary columns to the given group fields.
   * 
   * @param dbfl existing group fields; might be null!
   * @return the given group fields if there are no summary columns, a new
   *         empty list if the given group fields are null or empty, else the
   *         given group fields with the summary columns
   */
  final DatabaseFieldList applyGroupFields(DatabaseFieldList dbfl) {
    // In this class summaryColumns is set only by getSummaryFields, so that call has to come first
    // for columns to be added.
    if (summaryColumns == null || summaryColumns.length == 0) {
      return dbfl;
    }
    if (dbfl == null || dbfl.size() == 0) {
      return new DatabaseFieldList(0);
    }
    dbfl.addAll(summaryColumns);
    return dbfl;
  }

  /**
   * Creates the summary fields of the query fields with a summary type and
   * returns all summary fields.
   * 
   * @param sfl existing list of summaryfields; might be null
   * @return the given summary fields together with the registered summary
   *         fields
   */
  final SummaryField[] getSummaryFields(SummaryField[] sfl) {
    // For each query field whose block is a summary block with a type other than NONE, builds a
    // database field for the summarized column, named alias.column, and a summary field named
    // after the query field and executed on the database. Both go to the tables' summary field map
    // under # plus the name, so equal names replace each other.
    for (int i = 0; i < queryFields.size(); i++) {
      QueryField qf = (QueryField)queryFields.elementAt(i);
      if (qf.block instanceof SummaryBlock) {
        SummaryBlock b = (SummaryBlock)qf.block;
        if (b.summaryType != NONE) {

          DatabaseField df = new DatabaseField(tables.getReport());
          df.name = b.columnRef.tableAlias + "." + b.columnRef.columnName;
          df.shortName = (b.columnRef.columnName);
          summaryColumns = (DatabaseField[])Fields.appendField(summaryColumns, df);
          df.valueType = (AttributeUtils.normalizeVersion(b.columnRef.valueType));

          SummaryField sf = new SummaryField(tables.getReport());
          sf.summaryOperation = mapSummaryType(b.summaryType);
          sf.shortName = (qf.name);
          sf.name = sf.shortName;
          sf.setField(df);
          sf.setSummaryFieldType(0);
          sf.executeOnDb = true;

          tables.getSummaryFieldMap().put("#" + sf.name, sf);

        }
      }
    }
    // Result: the given fields first, then the map's fields; if either side is empty, the other is
    // returned as it is.
    SummaryField[] summaryFields = new SummaryField[tables.getSummaryFieldMap() == null ? 0 : tables.getSummaryFieldMap().size()];
    if (tables.getSummaryFieldMap() == null) {
      return summaryFields;
    }
    SummaryField[] tmp = tables.getSummaryFieldMap().values().toArray(summaryFields);

    if (sfl != null && sfl.length != 0) {
      if (tmp != null && tmp.length != 0) {
        SummaryField[] all = new SummaryField[tmp.length + sfl.length];
        System.arraycopy(sfl, 0, all, 0, sfl.length);
        System.arraycopy(tmp, 0, all, sfl.length, tmp.length);
        return all;
      }
      return sfl;
    }
    return tmp;
  }

  /**
   * Given SQL fields first, then the parsed ones in the map's iteration order; the given array is
   * returned unchanged when the file had no SQL fields.
   */
  final SQLField[] getAllSqlFields(SQLField[] sf) {
    SQLField[] sqlf = new SQLField[sqlFieldsByName.size()];
    sqlf = sqlFieldsByName.values().toArray(sqlf);
    if (sf != null && sf.length != 0) {
      if (sqlf != null && sqlf.length != 0) {
        SQLField[] all = new SQLField[sf.length + sqlf.length];
        System.arraycopy(sf, 0, all, 0, sf.length);
        System.arraycopy(sqlf, 0, all, sf.length, sqlf.length);
        return all;
      }
      return sf;
    }
    return sqlf;
  }

  /**
   * Maps Query.<name> of each query field to the reference name of the SQL field with that name,
   * else of the summary field, else to alias.column of its summary block; fields with none of
   * these are left out. Example: query field Total with an SQL field Total maps Query.Total to
   * that field's ref name.
   */
  final HashMap<String, String> getFieldReferences() {
    HashMap<String, String> refHashMap = new HashMap<String, String>();
    for (int i = 0; i < queryFields.size(); i++) {
      QueryField qf = (QueryField)queryFields.get(i);
      String name = qf.name;
      String key = "Query." + qf.name;
      String value = "";
      if (qf.name != null && qf.block instanceof SummaryBlock) {
        SummaryBlock block = (SummaryBlock)qf.block;
        value = block.columnRef.tableAlias + "." + block.columnRef.columnName;
      }

      SQLField sqlField = (SQLField)tables.getSqlFieldMap().get("%" + name);
      SummaryField summaryField = (SummaryField)tables.getSummaryFieldMap().get("#" + name);
      if (sqlField != null) {
        refHashMap.put(key, sqlField.getRefName());
      } else if (summaryField != null) {
        refHashMap.put(key, summaryField.getRefName());
      } else if (value.length() > 0) {
        refHashMap.put(key, value);
      }
    }
    // Null rather than an empty map when no query field has a reference.
    return refHashMap.size() > 0 ? refHashMap : null;
  }

  /**
   * Summary types as stored in record 38.
   */
  static final int NONE = 0, SUM = 1, AVG = 2, MAX = 3, MIN = 4, COUNT = 5;

  static final String NONE_SYMBOL = "NO SUMMARY", SUM_SYMBOL = "SUM", AVG_SYMBOL = "AVG", MAX_SYMBOL = "MAX",
      MIN_SYMBOL = "MIN", COUNT_SYMBOL = "COUNT";

  /**
   * Maps the summary type of the query file to the summary operation.
   */
  static final int mapSummaryType(int summaryType) {
    // Example: MAX (3) maps to 4; NONE and unknown types map to 20.
    switch (summaryType) {
      case SUM: // sum
        return 0;
      case AVG: // avg
        return 1;
      case MAX: // max
        return 4;
      case MIN: // min
        return 5;
      case COUNT: // count
        return 6;
      case NONE: // none
      default:
        return 20;
    }
  }

  final void addSelection(SelectCondition selection) {
    selections.add(selection);
  }

  /**
   * Joins the rendered selections with AND in file order; no selections give an empty string.
   */
  final String getSelectionText() {
    String res = "";
    for (int i = 0; i < selections.size(); i++) {

      if (i != 0 && i != selections.size()) {
        res += " AND ";
      }
      res += selections.elementAt(i).toString();
    }
    return res;
  }

}
