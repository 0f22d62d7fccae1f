/*
 * Loads a binary query file for a report and turns its records into table sources, columns, joins,
 * sorts, record selections, SQL expressions, summaries and prompts on the shared DatabaseTables
 * and its renderer. The constructor reads the whole file into the inherited buffer, and
 * parseQuery6 walks it record by record, holding the most recent column, block, selection and
 * expression so that later records can fill them in. Callers then pull the results through
 * getSummaries, getDbFields, getSqlExpressions, getMappings and getRS, and mergePrompts folds the
 * parsed prompts into the renderer's prompt list. getSummaries fills dbFields and registers
 * summaries, so it must run before getDbFields and getMappings can see them.
 */
package com.inet.report;

import com.inet.lib.list.IntObjectMap;
import com.inet.report.formula.Formula;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.util.ParserUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * Reads and parses a query file.
 */
@Deprecated
final class Query extends ValueReader {

    private static final long serialVersionUID = 198758310615080638L;

    /**
     * columns from query file
     */
    final IntObjectMap tables = new IntObjectMap();

    /**
     * blocks
     */
    final IntObjectMap bloecke = new IntObjectMap();

    /**
     * Report columns in the order their type 31 records appear; a column's position in this list
     * is the block id that getBlockById uses to link it to its block.
     */
    final Vector reportColumns = new Vector();

    /**
     * SQL expressions from type 55/56 records, keyed by the block alias that was current when the
     * expression text was read.
     */
    final HashMap<String, SQLField> sqlBloecke = new HashMap<String, SQLField>();

    /**
     * Record selections from type 49 records whose operator is not ANY_VALUE; getRS joins them
     * with AND.
     */
    final Vector recordSelections = new Vector();

    /**
     * Url to query file
     */
    final URL url;

    /**
     * title
     */
    String title;

    /**
     * date and time of saving query
     */
    String lastSaved;

    /**
     * query description
     */
    String description;

    /**
     * Database fields created by getSummaries for summarised report columns; getDbFields hands
     * them out, so it returns nothing new until getSummaries has run.
     */
    DatabaseField[] dbFields;

    /**
     * Flag that is true if a table source was given a SQL statement.
     */
    boolean isSetSQL = false;

    /**
     * Summary codes as stored in the query file for a column block; querySummaryToCCSummary maps
     * them to SummaryField operations and summaryTypeToString to the symbols below.
     */
    static final int NONE = 0;

    static final int SUM = 1;

    static final int AVG = 2;

    static final int MAX = 3;

    static final int MIN = 4;

    static final int COUNT = 5;

   /**
    * "NO SUMMARY" string
    */
   static final String NONE_SYMBOL = "NO SUMMARY";

   /**
    * "SUM" string
    */
   static final String SUM_SYMBOL = "SUM";

   /**
    * "AVG" string
    */
   static final String AVG_SYMBOL = "AVG";

   /**
    * "MAX" string
    */
   static final String MAX_SYMBOL = "MAX";

   /**
    * "MIN" string
    */
   static final String MIN_SYMBOL = "MIN";

   /**
    * "COUNT" string
    */
   static final String COUNT_SYMBOL = "COUNT";

    /**
     * List of database tables included in the report
     */
    final DatabaseTables dbTables;

    /**
     * @see ValueReader
     */
    Query( DatabaseTables dbTables, URL url ) throws ReportException {

        // Both fields must be set before parsing, because readDbFromQuery resolves the report
        // location through dbTables and opens url.
        this.dbTables = dbTables;
        this.url = url;
        this.readDbFromQuery();

        // isSetSQL is only true when a type 54 record carried an SQL statement.
        if( isSetSQL ) {
            // With 4 report columns the arrays get 3 slots, filled from columns 1, 2 and 3; column
            // 0 never has a block, since getBlockById returns null for id 0.
            int size = reportColumns.size();
            // the first report column is skipped
            String[] columnNames = size > 0 ? new String[size - 1] : new String[0];
            int[] columnTypes = size > 0 ? new int[size - 1] : new int[0];
            for( int i = 1; i < size; i++ ) {
                ReportColumn referencedColumn = (ReportColumn)reportColumns.elementAt( i );
                columnNames[i - 1] = referencedColumn.name;
                columnTypes[i - 1] = referencedColumn.typ;
            }
        }
    }

    /**
     * add the prompts from SCR file that are not already created (they are not used in the parameter
     * Fields.
     */
    /*package*/ final void mergePrompts() throws ReportException {
        // Nothing to merge when the query file had no prompt records or was not found.
        if( dbTables.getQueryPrompts() == null || dbTables.getQueryPrompts().length == 0 )
            return;
        // A renderer with no prompt array is treated as having zero prompts, so every query prompt
        // is appended as new.
        int rend_length = dbTables.getRenderer().getPrompts() == null ? 0 : dbTables.getRenderer().getPrompts().length;
        int query_length = dbTables.getQueryPrompts().length;

        // Collects query prompts that have no renderer prompt of the same name; they are appended
        // after the existing ones.
        FieldList newPrompts = new FieldList();
        for( int j = 0; j < query_length; j++ ) {
            boolean nameFound = false;
            String name2Compare = dbTables.getQueryPrompts()[j].name;
            for( int i = 0; i < rend_length; i++ ) {
                Object name = dbTables.getRenderer().getPrompts()[i].name;
                // A renderer prompt without a name is replaced by a fresh Object so equals never
                // matches it.
                if( name == null )
                    name = new Object();
                // Example: renderer prompts [A, B] and query prompts [B, C] give B the text and
                // value from the query file and end with [A, B, C].
                if( name.equals( name2Compare ) ) {
                    // check types
                    if( dbTables.getRenderer().getPrompts()[i].valueType != dbTables.getQueryPrompts()[j].valueType ) {
                        throw ReportExceptionFactory.createReportException( ErrorCode.QueryFileNotMatch );
                    }
                    dbTables.getRenderer().getPrompts()[i].promptText = dbTables.getQueryPrompts()[j].promptText;

                    dbTables.getRenderer().getPrompts()[i].value = dbTables.getQueryPrompts()[j].getValue();

                    nameFound = true;
                }
            }
            if( !nameFound ) {
                newPrompts.addElement( dbTables.getQueryPrompts()[j] );
            }
        }
        // now add the prompt filed that are new
        if( newPrompts.size() > 0 ) {
            // The new array keeps the renderer prompts first, in their old order, and puts the
            // unmatched query prompts after them.
            PromptField[] p = new PromptField[rend_length + newPrompts.size()];
            int j = 0;
            for( j = 0; j < rend_length; j++ ) {
                p[j] = dbTables.getRenderer().getPrompts()[j];
            }
            for( int i = 0; i < newPrompts.size(); i++ ) {
                p[j + i] = (PromptField)newPrompts.elementAt( i );
            }
            dbTables.getRenderer().setPrompts( p );
        }
    }

    /**
     * Returns the column that refers to the given block number.
     * @param b block number
     * @return Column or null
     */
    private final Column getColumnIndirect( int b ) {
        // Linear scan that returns the first column whose blockNr equals b, as set by type 22
        // records; b is a block number, not a column number.
        int[] k = tables.getKeys();
        for( int i = 0; i < k.length; i++ ) {
            Column column = (Column)tables.get( k[i] );
            if( column != null && column.blockNr == b ) {
                return column;
            }
        }
        return null;
    }

    /**
     * add a block to query
     * @param nblock int
     * @param column Block
     */
    final void addBlock( int nblock, Block column ) {
        // A later block with the same number replaces the earlier one in the map.
        bloecke.put( nblock, column );
    }

    /**
     * get a block object
     * @param nblock int
     * @return Block
     */
    final Block getBlock( int nblock ) {
        return (Block)bloecke.get( nblock );
    }

    /**
     * get a block object
     * @param nblock int
     * @return Block
     */
    final Block getBlockById( int nblock ) {
        // Ids 0 and -1 never match, so report column 0 and columns created while aktBlock is -1
        // always get a null block.
        if( nblock == -1 || nblock == 0 )
            return null;
        int[] k = bloecke.getKeys();
        for( int i = 0; i < k.length; i++ ) {
            // Key 0 is skipped while searching.
            if( k[i] != 0 ) {
                Block b = (Block)bloecke.get( k[i] );
                // Matches the id assigned to a ColumnBlock in case 41, not the map key under which
                // the block was stored.
                if( b != null && b.id == nblock ) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Adds a column objecte to Query.
     * @param i int
     * @param column Column
     */
    final void addColumn( int i, Column column ) {
        // Key is the column number read from a type 18 record; joins, column blocks and type 22
        // records refer back to columns by this number.
        tables.put( i, column );
    }

    /**
     * access column object
     * @param i int
     * @return Column
     */
    final Column getColumn( int i ) {
        return (Column)tables.get( i );
    }

    final void setColumnRef( Column col, ColumnBlock cb ) {
        cb.column = col;
    }

    /**
     * updated description of Query.internal structure
     * @see com.inet.report.ValueReader#toString()
     */
    @Override
    public final String toString() {
        // Shows both maps and the selection list, mainly for tracing the parsed structure.
        return "Tables: " + tables + "\n" + "Blocke: " + bloecke + "\n" + "RS: " + recordSelections;
    }

    /**
     * Creates column mapping
     * @return Map
     */
    final HashMap<String, String> getMappings() {
        // Maps "Query.<name>" of each report column to what the name refers to: an SQL expression
        // first, then a summary, then the table.column of a column block.
        HashMap<String, String> m = new HashMap<String, String>();
        for( int i = 0; i < reportColumns.size(); i++ ) {
            ReportColumn rc = (ReportColumn)reportColumns.get( i );
            String name = rc.name;
            String v = "Query." + rc.name;
            String column = "";
            // Only a named column block yields a table.column target; otherwise column stays empty
            // and the column is mapped only if an expression or summary matches.
            if( rc.name != null ) {
                if( rc.block instanceof ColumnBlock ) {
                    ColumnBlock colb = (ColumnBlock)rc.block;
                    column = colb.column.tableAlias + "." + colb.column.columnName;
                }
            }
            // The prefixes "%" and "#" match the keys written in case 56 and in getSummaries.
            SQLField sq = dbTables.getQueryExpressions().get( "%" + name );
            SummaryField sf = dbTables.getQuerySummaries().get( "#" + name );
            // Example: report column "Total" with an SQL expression stored under "%Total" maps
            // "Query.Total" to that expression's reference name, even if a summary also exists.
            if( sq != null ) {
                m.put( v, sq.getRefName() );
            } else if( sf != null ) {
                m.put( v, sf.getRefName() );
            } else if( column.length() > 0 ) {
                m.put( v, column );
            }
        }
        // Returns null rather than an empty map when nothing could be mapped.
        if( m.size() > 0 )
            return m;
        return null;
    }

    /**
     * Collect all fields with dfferent blocks.
     * @param fields Fields available
     * @return Fields which needs to be added
     */
    final SQLField[] getSqlExpressions( SQLField[] fields ) {
        // Turns the parsed expressions into an array in the map's iteration order.
        SQLField[] newFields = new SQLField[sqlBloecke.size()];
        newFields = sqlBloecke.values().toArray( newFields );
        // The given fields come first and the query expressions are appended after them.
        if( fields != null && fields.length != 0 ) {
            if( newFields == null || newFields.length == 0 )
                return fields;
            SQLField[] nf = new SQLField[fields.length + newFields.length];
            System.arraycopy( fields, 0, nf, 0, fields.length );
            System.arraycopy( newFields, 0, nf, fields.length, newFields.length );
            return nf;
        }
        // With no given fields the query expressions alone are returned, possibly as an empty
        // array.
        return newFields;
    }

    /**
     * Collect all columns of reporting columns and add them.
     *
     * @param summaries Fields which will be extended
     * @return the given fields together with the summaries of the query
     */
    final SummaryField[] getSummaries( SummaryField[] summaries ) {
        // reportColumns
        for( int i = 0; i < reportColumns.size(); i++ ) {
            ReportColumn rc = (ReportColumn)reportColumns.elementAt( i );
            if( rc.block instanceof ColumnBlock ) {
                ColumnBlock cb = (ColumnBlock)rc.block;
                // Only column blocks with a summary function other than NONE produce a database
                // field and a summary.
                if( cb.summaryType != Query.NONE ) {
                    // lookup columns
                    DatabaseField field = new DatabaseField( dbTables.getRenderer() );

                    // The database field is named table alias plus column name, e.g.
                    // "Orders.Amount", and its short name is the bare column name.
                    field.name = cb.column.tableAlias + "." + cb.column.columnName;
                    field.shortName = cb.column.columnName;
                    dbFields = (DatabaseField[])Fields.add( dbFields, field );
                    // Column types are mapped from the file's codes to the report's value types.
                    field.valueType = ParserUtils.mapSeagateValueTypeToCC( cb.column.typ );
                    //summary
                    SummaryField summary = new SummaryField( dbTables.getRenderer() );
                    // Converts the file's summary code with querySummaryToCCSummary, e.g. AVG (2)
                    // becomes SummaryField.AVERAGE.
                    summary.operation = Query.querySummaryToCCSummary( cb.summaryType );
                    // The summary takes the report column's name, which is the key getMappings
                    // later looks up under "#".
                    summary.name = rc.name; // important!
                    summary.setField( field );
                    summary.setSummaryFieldType( 0 );
                    summary.executeOnDB = true;
                    // Registered under "#" plus the name; a later column with the same name
                    // replaces the earlier entry.
                    dbTables.getQuerySummaries().put( "#" + summary.name, summary );
                }
            }
        }
        // The array is sized from the shared summary map, which also holds summaries created by
        // earlier calls.
        SummaryField[] newSummaries = new SummaryField[dbTables.getQuerySummaries() == null ? 0 : dbTables
                .getQuerySummaries().size()];
        if( dbTables.getQuerySummaries() == null ) {
            return newSummaries;
        }
        newSummaries = dbTables.getQuerySummaries().values().toArray( newSummaries );
        // Given summaries come first and the query's summaries follow; if either side is empty the
        // other is returned as is.
        if( summaries == null || summaries.length == 0 )
            return newSummaries;
        if( newSummaries == null || newSummaries.length == 0 )
            return summaries;
        SummaryField[] fs = new SummaryField[newSummaries.length + summaries.length];
        System.arraycopy( summaries, 0, fs, 0, summaries.length );
        System.arraycopy( newSummaries, 0, fs, summaries.length, newSummaries.length );
        return fs;
    }

    /**
     * Collect all columns of avaiable and add them.
     *
     * @param dbFl Fields which will be extended
     * @return Fields which needs to be added
     */
    final DatabaseFieldList getDbFields( DatabaseFieldList dbFl ) {
        // Without query fields the given list is returned unchanged, including null.
        if( dbFields == null || dbFields.length == 0 ) {
            return dbFl;
        }
        // A null list is replaced by a new empty list before the query fields are added.
        if( dbFl == null ) {
            dbFl = new DatabaseFieldList( 0 );
        }
        // Adds the fields created by getSummaries after whatever the list already holds.
        dbFl.addAll( dbFields );
        return dbFl;
    }

    /**
     * Add a record selection record from SCR file.
     *
     * @param rs the record selection
     */
    final void addRecordSelection( RecordSelection rs ) {
        recordSelections.add( rs );
    }

    /**
     * Joins the text of each selection with " AND " in the order they were parsed; no selections
     * give an empty string.
     */
    final String getRS() {
        String rs = "";
        for( int i = 0; i < recordSelections.size(); i++ ) {
            // Example: two selections give "<first> AND <second>".
            if( i != 0 && i != recordSelections.size() ) {
                rs = rs + " AND ";
            }
            rs = rs + recordSelections.elementAt( i ).toString();
        }
        return rs;
    }

    /**
     * Base of all blocks; id is the sequence number assigned in case 41 and used by getBlockById.
     */
    private abstract class Block {

        int id;

    }

    /**
     * Block created by a type 35 record; its alias comes from the following type 36 record.
     */
    private class TableBlock extends Block {

        String tableAlias;

        @Override
        public String toString() {
            return tableAlias;
        }

    }

    /**
     * Block from a type 38 record: a reference to a parsed column plus the summary function
     * applied to it.
     */
    private final class ColumnBlock extends TableBlock {

        int summaryType;

        Column column;

        @Override
        public final String toString() {
            // Prints the column twice: once after the alias and once in brackets.
            return tableAlias + "." + column + " SummaryType: " + summaryTypeToString() + " [" + column + "]";
        }

        /**
         * Unknown codes produce a descriptive text instead of an exception.
         */
        final String summaryTypeToString() {
            switch( summaryType ) {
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
            }
            return "unknown summaryType: " + summaryType;
        }

    }

    /**
     * One filter condition from a type 49 record; its values come from the type 50 records that
     * follow it.
     */
    private final class RecordSelection {

        ColumnBlock block;

        /**
         * Operator code read from the file; it must be one of the constants below, or getNot and
         * getFktName throw.
         */
        int fkt;

        /**
         * Values are the raw strings from type 50 records, in file order.
         */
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

        /**
         * Codes 11 and 12 have no constant; getNot and getFktName throw a RuntimeException for
         * them.
         */
        static final int STARTS_WITH = 13;

        static final int NOT_STARTS_WITH = 14;

        static final int LIKE = 15;

        static final int NOT_LIKE = 16;

        @Override
        public final String toString() {
            // Field reference in braces, e.g. "{Orders.Amount}".
            String rs = "{" + block.column.tableAlias + "." + block.column.columnName + "}";
            String val = "";
            // The value count decides the text: one value as is, two values joined with " to " for
            // BETWEEN and NOT_BETWEEN, otherwise the Vector's list form.
            switch( values.size() ) {
            case 0:
                // A selection without values contributes an empty string, even inside getRS's AND
                // chain.
                return "";
            case 1:
                val = (String)values.elementAt( 0 );
                break;
            case 2:
                if( fkt == BETWEEN || fkt == NOT_BETWEEN ) {
                    // Example: BETWEEN with "1" and "9" gives "1 to 9", and the whole condition
                    // reads " {T.A} in 1 to 9".
                    val = (String)values.elementAt( 0 ) + " to " + (String)values.elementAt( 1 );
                } else {
                    val = values.toString();
                }
                break;
            default:
                val = values.toString();
                break;
            }
            // LIKE and NOT_LIKE map SQL wildcards.
            if( fkt == LIKE || fkt == NOT_LIKE ) // replace wildcards
            {
                // Example: "ab%_" becomes "ab*?".
                val = val.replace( '%', '*' ).replace( '_', '?' );
            }
            // With an empty negation the text starts with a space, e.g. " {T.A} = 5".
            return getNot() + " " + rs + " " + getFktName() + " " + val;
        }

        /**
         * Negated operators return "not"; the plain operator follows from getFktName.
         */
        private final String getNot() {
            switch( fkt ) {
            case RecordSelection.ANY_VALUE:
            case RecordSelection.EQUAL:
            case RecordSelection.NOT_EQUAL:
            case RecordSelection.LESSER:
            case RecordSelection.GREATER_EQUAL:
            case RecordSelection.GREATER:
            case RecordSelection.LESSER_EQUAL:
            case RecordSelection.BETWEEN:
            case RecordSelection.ONE_OF:
            case RecordSelection.STARTS_WITH:
            case RecordSelection.LIKE:
                return "";
            case RecordSelection.NOT_BETWEEN:
            case RecordSelection.NOT_ONE_OF:
            case RecordSelection.NOT_STARTS_WITH:
            case RecordSelection.NOT_LIKE:
                return "not";
            }
            throw new RuntimeException( "unkown select type: " + fkt );
        }

        /**
         * Negated and plain variants share one operator word; the negation comes from getNot.
         */
        private final String getFktName() {
            switch( fkt ) {
            case RecordSelection.ANY_VALUE:
                return "";
            case RecordSelection.EQUAL:
                return "=";
            case RecordSelection.NOT_EQUAL:
                return "<>";
            case RecordSelection.LESSER:
                return "<";
            case RecordSelection.GREATER_EQUAL:
                return ">=";
            case RecordSelection.GREATER:
                return ">";
            case RecordSelection.LESSER_EQUAL:
                return "<=";
            case RecordSelection.BETWEEN:
            case RecordSelection.NOT_BETWEEN:
                return "in";
            case RecordSelection.ONE_OF:
            case RecordSelection.NOT_ONE_OF:
                return "in";
            case RecordSelection.STARTS_WITH:
            case RecordSelection.NOT_STARTS_WITH:
                return "StartsWith";
            case RecordSelection.LIKE:
            case RecordSelection.NOT_LIKE:
                return "like";
            }
            throw new RuntimeException( "unkown select type: " + fkt );
        }

    }

    /**
     * Column as shown in the report, named "Query.<name>" in mappings.
     */
    private final class ReportColumn {

        /**
         * column valuetype
         */
        private int typ;

        /**
         * name of ReportColumn
         */
        private String name;

        /**
         * The Block, from where the ReportColumn was created
         */
        private Block block;

        @Override
        public final String toString() {
            return "Query." + name + "( Type: " + Formula.getValueTypeString( typ ) + " )[ Block: " + block + "]";
        }
    }

    /**
     * Column as read from type 18 to 20 records; the alias defaults to "Query" until a type 20
     * record sets it.
     */
    private final class Column {

        /**
         * column valuetype
         */
        private int typ;

        /**
         * Block as origin of column
         */
        private int blockNr = -1;

        /**
         * column name
         */
        private String columnName;

        /**
         * table alias
         */
        private String tableAlias = "Query";

        @Override
        public final String toString() {
            return columnName + "( Type: " + Formula.getValueTypeString( typ ) + " )( blockNr: " + blockNr + ")";
        }
    }

    /**
     * Reads the query file into the buffer and parses it.
     */
    private final void readDbFromQuery() throws ReportException {
        // First attempt uses the URL as given; a failure is swallowed so the fallback below can
        // run.
        InputStream is = null;
        try {
            is = url.openStream();
        } catch( IOException e1 ) {
            // ignore
        }
        // try again to load the file from the same dir as the default report
        if( is == null ) {
            try {
                URL reportUrl;
                // A renderer with id 0 uses its own report URL; any other renderer uses its
                // parent's.
                if( dbTables.getRenderer().id == 0 ) {
                    reportUrl = dbTables.getRenderer().reportUrl;
                } else {
                    reportUrl = dbTables.getRenderer().getParent().reportUrl;
                }
                // Fallback looks for a file of the same name in the report's directory, e.g. query
                // "/old/x.qry" with report "/rep/a.rpt" becomes "/rep/x.qry".
                File f = new File( reportUrl.getFile() );
                String path = f.getParent();
                f = new File( url.getFile() );
                String file = f.getName();
                is = (new URL( "file", "", path + "/" + file )).openStream();
            } catch( IOException e2 ) {
                // ignore and leave the url as it is
            }
        }
        // If the file cannot be opened at all, the query is flagged as not found, a load exception
        // is recorded and nothing is parsed, so all lists stay empty and isSetSQL stays false.
        if( is == null ) {
            if( BaseUtils.isInfo() ) {
                BaseUtils.info( "Query file not found: " + url );
            }
            dbTables.getRenderer().getEngine().setQueryFile( url, 0 );
            dbTables.setQueryFileNotFound( true );
            dbTables.getRenderer().addLoadException( new RuntimeException( "Query file not found: " + url ) );
            return;
        }
        // erst die gesamte Datei einlesen
        ByteArrayOutputStream out = new ByteArrayOutputStream( 32767 );
        // The whole file is read into memory in 512-byte chunks, because the parser seeks back and
        // forth by absolute offset.
        byte[] buffer = new byte[512];
        int count;
        try {
            while( (count = is.read( buffer )) >= 0 ) {
                out.write( buffer, 0, count );
            }
        } catch( IOException ioex ) {
            BaseUtils.printStackTrace( ioex );
            // A read error is turned into an unchecked exception after the stack trace is printed;
            // the stream is still closed by the finally block.
            throw new RuntimeException( "Could not read query file. Error is: " + ioex.toString() );
        } finally {
            try {
                is.close();
            } catch( Throwable ex ) {
                // ignore
            }
        }

        // The parser works only on the inherited buffer, so it must hold the complete file before
        // parseQuery6 starts.
        puffer = out.toByteArray();
        parseQuery6();
    }

    /**
     * Reads records of the form type byte, subtype byte, 2-byte length and body. Variables
     * declared here carry state from one record to the next, so the order of records matters: a
     * type 19 needs an earlier type 18, a type 36 needs a type 35, a type 50 needs a type 49 and a
     * type 56 needs a type 55.
     */
    private final void parseQuery6() {
        int length = 0, subtyp = 0, selectFunction = 0;
        String sColName = null, key = null, value;
        String[] cols = null;
        int[] types = null;
        int nColIndex = 0;
        // Fresh maps for expressions and summaries, so a second parse replaces rather than extends
        // the earlier results.
        dbTables.setQueryExpressions( new HashMap<>() );
        dbTables.setQuerySummaries( new HashMap<>() );
        boolean reportExpr = false;
        Column column = null;
        int aktBlock = -1;
        String blockAlias = null;
        ColumnBlock col = null;
        SQLField queryExpr = null;
        RecordSelection rs = null;
        TableBlock tb = null;
        TableSource tab = null;
        FieldList prompts = new FieldList();
        Datasource dsrc = dbTables.getDatasource( 0 );
        try {
            idx = 0;
            // Stops when five or fewer bytes remain, as a header needs four bytes.
            while( idx < puffer.length - 5 ) {
                int filepos = idx;
                int typ = puffer[idx++];
                subtyp = puffer[idx++];
                // The length is masked to an unsigned value from 0 to 65535.
                length = readShort() & 0xffff;
                switch( typ ) {
                case 6: // all table names
                    // The column count is the byte at offset 12 of the record; it sizes the name
                    // and type arrays that type 18 and 19 records fill.
                    idx = filepos + 4 + 8;
                    nColIndex = puffer[idx++];

                    cols = new String[nColIndex];
                    types = new int[nColIndex];
                    break;
                case 7: // alias->tablename (in SCR a block)
                    key = readString( length - 1 );
                    idx += 1;
                    int id = (int)puffer[idx++];
                    byte aktType = puffer[idx++];
                    // Any other selector value dumps the record and throws; the outer catch ends
                    // parsing but keeps everything parsed so far.
                    if( aktType != 0x50 && aktType != 0x60 ) {
                        Parser7.ausgabeHexDump( puffer, filepos, length + 8 + 24 );
                        throw new Throwable( "Error reading query file. Selector:" + aktType );
                    }

                    String name = readString( readShort() - 1 );
                    idx += 1;// always null
                    // The created table source becomes tab, which receives the columns once the
                    // last type 19 record is read.
                    tab = dsrc.createTableSourceWithoutAliasChecking( name, key );
                    break;
                case 12: // "odbc"
                    dsrc.setDll( readString( length - 1 ).toLowerCase() );
                    break;
                case 13:
                    // connection data
                    // alles Werte, durch /0 getrennt:
                    // / - Tabellenname
                    // / - Server-Name
                    // / - Datensiebname
                    // / - Username
                    int j = 0;
                    String[] conn = { "", "", "", "" };
                    // Splits the body on zero bytes into four parts, e.g. "T\0srv\0db\0usr\0"
                    // gives host "srv", catalog "db" and user "usr".
                    for( int i = idx; i < length + idx; i++ ) {
                        if( puffer[i] == 0 ) {
                            j += 1;
                            if( j == 4 )
                                break;
                        } else {
                            conn[j] += (char)puffer[i];
                        }
                    }
                    // The settings are only applied when all four terminators were found within
                    // the record.
                    if( j == 4 ) {
                        // conn[0] (table name) is not used
                        if( conn[1] != "" ) {
                            dsrc.setHost( conn[1] );
                        }
                        if( conn[2] != "" ) {
                            dsrc.setCatalogInternal( conn[2] );
                        }
                        if( conn[3] != "" ) {
                            dsrc.setUsername( conn[3] );
                        }
                    }
                    break;
                case 18: // Field definitions
                    idx = filepos + 4;
                    int columnTablToBlock = readShort();
                    idx += 2;
                    int col_type = readShort();
                    int field_type = ParserUtils.mapSeagateValueTypeToCC( col_type );
                    column = new Column();
                    column.typ = field_type;

                    // Columns fill the arrays from the end: with 3 columns the first type 18
                    // record writes slot 2, the next slot 1, the last slot 0.
                    nColIndex -= 1;

                    types[nColIndex] = field_type;
                    addColumn( columnTablToBlock, column );
                    break;
                case 19:// actual due to column name in database
                    sColName = readString( length - 1 );
                    // Names the column created by the preceding type 18 record.
                    column.columnName = sColName;
                    cols[nColIndex] = sColName;
                    // When slot 0 has been named, all columns are added to the current table
                    // source at once.
                    if( nColIndex == 0 ) {
                        for( int i = 0; i < cols.length; i++ ) {
                            tab.addColumn( cols[i], ParserUtils.mapSeagateValueTypeToCC( types[i] ) );
                        }
                    }
                    break;
                case 20:
                    column.tableAlias = readString( length - 1 );
                    break;
                case 22:
                    idx = filepos + 4;
                    // Block number at offset 4 and column number at offset 8; the block number is
                    // what getColumnIndirect searches for.
                    int block = readShort();
                    idx = filepos + 8;
                    int column_id = readShort();
                    Column helpColumn = getColumn( column_id );
                    helpColumn.blockNr = block;
                    break;
                case 31:// actual due to column type
                    int colvaltyp = readShort();
                    int columnType = ParserUtils.mapSeagateValueTypeToCC( colvaltyp );
                    ReportColumn property = new ReportColumn();
                    property.typ = columnType;
                    // The list size before adding is the new column's position, so report column n
                    // is linked to the block whose id is n.
                    int bloecksize = reportColumns.size();
                    reportColumns.add( property );
                    property.block = getBlockById( bloecksize );
                    break;
                case 32:// actual due to column name in report
                    // Only records with subtype 0x60 name the report column; others are skipped.
                    if( subtyp == 0x60 ) {
                        String name2 = readString( length - 1 );
                        Object o = reportColumns.get( reportColumns.size() - 1 );
                        ((ReportColumn)o).name = name2;
                    }
                    break;
                case 33:
                    // Titel
                    title = readString( length - 1 );
                    break;
                case 35:
                    // 23 - N° Block -> Tabelle (alias) / Column (int)
                    // new block=new table/column-object
                    int newBlock = readInt();
                    tb = new TableBlock();
                    addBlock( newBlock, tb );
                    break;
                // Aliases the block created by the last type 35 record, which must precede it.
                case 36:
                    // 24 - alias referenced by the block given before
                    tb.tableAlias = readString( length - 1 );
                    // block numbering restarts after a "Query" table alias
                    if( tb.tableAlias.equals( "Query" ) ) {
                        aktBlock = 1;
                    }
                    break;
                case 38:
                    // 26 when Queryelement is (Col) then:
                    // - NBlock
                    // - Columid
                    // - Summaryfunction
                    // only columns are allowed
                    reportExpr = true;
                    idx = filepos + 4;
                    int nBlock = readInt();
                    int nColId = readInt();
                    int summaryType = readInt();
                    col = new ColumnBlock();
                    addBlock( nBlock, col );
                    // The column number must refer to a column already read from a type 18 record.
                    setColumnRef( (Column)tables.get( nColId ), col );
                    col.summaryType = summaryType;
                    // The column block takes the alias of the table block most recently read.
                    col.tableAlias = tb.tableAlias;
                    break;
                case 41:
                    // Block no. (alias)
                    blockAlias = readString( length - 1 );
                    // Example: after a "Query" alias, three type 41 records inside a report
                    // expression give ids 1, 2 and 3; while aktBlock is still -1 the id stays -1
                    // and is not advanced.
                    if( reportExpr ) {
                        col.id = aktBlock;
                        if( aktBlock >= 0 )
                            aktBlock += 1;
                    } else {
                        // Outside report expressions only the counter moves on, keeping later ids
                        // aligned.
                        aktBlock += 1;
                    }
                    break;
                case 42:
                    reportExpr = false;
                    break;
                case 43:
                    // 2B
                    // - join condition (matching-attributes)
                    idx = filepos + 96;
                    int anz = readShort();
                    idx = filepos + 56;
                    int tableRight = readInt();
                    idx = filepos + 16;
                    int tableLeft = readShort();
                    // The left table alias comes from a column number, the right one from a block
                    // number resolved through getColumnIndirect.
                    Join join = new Join( dbTables.getRenderer(), 21, getColumn( tableLeft ).tableAlias,
                            getColumnIndirect( tableRight ).tableAlias );
                    for( int jc = 0; jc < anz; jc++ ) {
                        // Condition jc pairs the value at offset 16 + 4*jc with the one at 56 +
                        // 4*jc, e.g. the second condition reads offsets 20 and 60.
                        idx = filepos + 16 + 4 * jc;
                        int a = readInt();
                        idx = filepos + 56 + 4 * jc;
                        int b = readInt();
                        join.addCondition( getColumn( a ).columnName, getColumnIndirect( b ).columnName, 1 );
                    }
                    idx = filepos + 104;
                    int val = readShort();
                    join.setJoinType( val );
                    dbTables.getJoins().addElement( join );
                    break;
                case 45:// ODBC
                    // Skips to offset 24 of the record; the distinct flag is only read when the
                    // body is at least 20 bytes long.
                    idx += 24 - 4;
                    if( length >= 20 ) {
                        int bDistinct = readShort();
                        // Only the value 1 turns distinct on.
                        dbTables.getRenderer().getReportProperties().setDistinct( bDistinct == 1 );
                    }
                    break;
                case 47:
                    // SCR = Query sorting
                    idx = filepos + 12;
                    // Sort direction at offset 12 and the sorted block at offset 8; the block must
                    // be a column block.
                    selectFunction = readInt();
                    idx = filepos + 8;
                    int blockId = readInt();
                    SortField sf = new SortField( dbTables.getRenderer() );
                    sf.operation = selectFunction;
                    ColumnBlock sc = (ColumnBlock)getBlock( blockId );
                    sf.name = sc.column.tableAlias + "." + sc.column.columnName;
                    // Appends the sort to the renderer's existing sorts.
                    dbTables.getRenderer().sorts = (SortField[])Fields
                            .add( dbTables.getRenderer().sorts, sf );
                    break;
                case 49:
                    // - reference to block
                    // - N° of operator
                    idx += 4;
                    int rsCol = readInt();
                    selectFunction = readShort();
                    rs = new RecordSelection();
                    rs.block = (ColumnBlock)getBlock( rsCol );
                    rs.fkt = selectFunction;
                    // A selection with ANY_VALUE is not stored but still becomes rs, so its type
                    // 50 values are read into an unused object.
                    if( selectFunction != RecordSelection.ANY_VALUE ) {
                        addRecordSelection( rs );
                    }
                    break;
                case 50:
                    // value
                    value = readString( length - 1 );
                    // Adds the value to the selection from the last type 49 record.
                    rs.values.add( value );
                    break;
                case 54:
                    dsrc.setDll( "pdsodbc.dll" );
                    StringBuilder sql = null;

                    // The statement becomes the SQL of a single table source named "Query".
                    sql = new StringBuilder();
                    String sqlPart = readString( length - 1 );
                    sql.append( sqlPart );
                    String sql_string = sql.toString();
                    if( tab == null ) {
                        try {
                            tab = dbTables.getTablesource( "Query" );
                        } catch( ReportException e ) {
                            // not available, continue
                        }
                    }
                    if( tab == null ) {
                        // add a new table source
                        tab = dsrc.createTableSource( "Query", "Query" );
                    } else {
                        // Any other table sources are removed so that only the "Query" source with
                        // this SQL remains.
                        if( dbTables.getTableSourcesCount() > 1 || !"Query".equals( tab.getAlias() ) ) {
                            // drop all table sources and add a single "Query" table source
                            dsrc.removeAllTableSources();
                            tab = dsrc.createTableSource( "Query", "Query" );
                            // joins between the removed table sources are no longer valid
                            if( dbTables.getJoins() != null ) {
                                dbTables.getJoins().clear();
                            }
                        }
                    }
                    tab.setSql( sql_string );
                    // Makes the constructor build the column name and type arrays from the report
                    // columns.
                    isSetSQL = true;
                    break;
                case 55:
                    int type = readShort();
                    idx += 4;
                    // The summary number is read and dropped.
                    readShort();// summary number
                    queryExpr = new SQLField( dbTables.getRenderer() );
                    queryExpr.valueType = ParserUtils.mapSeagateValueTypeToCC( type );
                    break;
                case 56:
                    String expr = readString( length - 1 );
                    // The expression is named after the alias of the last type 41 record.
                    queryExpr.name = blockAlias;
                    sqlBloecke.put( blockAlias, queryExpr );
                    queryExpr.expression = expr;
                    // The "%" key is what getMappings looks up for a report column of the same
                    // name.
                    dbTables.getQueryExpressions().put( "%" + blockAlias, queryExpr );
                    break;
                case 58:
                    lastSaved = readString( length - 1 );
                    break;
                case 60:
                    description = readString( length - 1 );
                    break;
                case 66:
                    // A prompt record has a fixed layout independent of its length field: name at
                    // offset 6, prompt text 256 bytes later, value 512 bytes after that.
                    PromptField pf = new PromptField( dbTables.getRenderer() );
                    prompts.addElement( pf );

                    idx += 4;
                    String promptName = "";
                    int type2 = readShort();
                    pf.valueType = type2;
                    promptName = readCString( puffer, idx );
                    pf.name = promptName;
                    idx += 256;
                    String prompttext = "";
                    prompttext = readCString( puffer, idx );
                    pf.promptText = prompttext;
                    idx += 512;
                    Object _value = null;
                    switch( type2 ) {
                    case 6:// "FLOAT":
                        // The 8 bytes are read as a double and divided by 100, e.g. a stored
                        // 1234.0 gives 12.34.
                        _value = new Double( Double.longBitsToDouble( readLong() ) / 100 );
                        break;
                    case 7:// "MONEY":
                        _value = new Double( Double.longBitsToDouble( readLong() ) / 100 );
                        break;
                    case 8:// "BIT":
                        // shift by 2 bytes
                        idx += 2;
                        _value = readShort() == 0;
                        break;
                    case 9:// "DATETIME":
                    {
                        // The day number minus 2440587 is scaled by the milliseconds in a day,
                        // e.g. a stored 2440588 gives a date one day after the Java epoch.
                        long i = readInt() - 2440587L;
                        _value = new Date( i * 86400000L );
                        break;
                    }
                    case 11:// "STRING":
                        String tmp = (readCString( puffer, idx ));
                        _value = tmp;
                        break;
                    default:
                        // Any other prompt type ends parsing through the outer catch.
                        throw new Throwable( "unsupported value type: " + type2 );
                    }

                    pf.value = _value;
                    // Moves a fixed 1034 bytes past the record start and skips the length-based
                    // step below.
                    filepos += 1034;
                    idx = filepos;
                    continue;
                default:
                    break;
                }
                // Each other record is skipped by its length plus the 4-byte header, whatever its
                // handler consumed.
                idx = filepos + length + 4;
            }
        } catch( Throwable th ) {
            // Any failure, including a missing earlier record, ends parsing quietly; results
            // gathered so far remain.
            BaseUtils.printStackTrace( th );
        } finally {
            // save prompts into the list that is used by the renderer
            dbTables.setQueryPrompts( new PromptField[prompts.size()] );
            for( int i = 0; i < prompts.size(); i++ ) {
                dbTables.getQueryPrompts()[i] = (PromptField)prompts.elementAt( i );
                // Prompts are stored even after a failed parse, each marked with type 16.
                dbTables.getQueryPrompts()[i].type = 16;
            }
        }
    }

    /**
     * Convert query summary function to cl
     * @param queryFunction int
     * @return int CL function number
     */
    static final int querySummaryToCCSummary( int queryFunction ) {
        // Unknown codes, including NONE, map to NO_SUMMARY_OPERATION.
        int summaryFunction = 0;
        switch( queryFunction ) {
        case SUM:
            summaryFunction = SummaryField.SUM;
            break;
        case AVG:
            summaryFunction = SummaryField.AVERAGE;
            break;
        case MAX:
            summaryFunction = SummaryField.MAXIMUM;
            break;
        case MIN:
            summaryFunction = SummaryField.MINIMUM;
            break;
        case COUNT:
            summaryFunction = SummaryField.COUNT;
            break;
        default:
            summaryFunction = SummaryField.NO_SUMMARY_OPERATION;
        }
        return summaryFunction;
    }

}
