/*
 * Reads a binary query file into memory and walks its records one by one, filling the shared
 * DatabaseTables with data source settings, table sources and their columns, joins, sort fields,
 * SQL fields, record selections and prompt fields. Each record starts with a 4-byte header. Later
 * records refer back to earlier ones by ids kept in two lookup maps, one for blocks and one for
 * columns, or through the most recently read table, column, block or selection. All loading and
 * parsing happens in the constructor, after which callers merge the results into the report
 * through the other package-level methods. withSummaryFields appends to dbFields, so
 * applyDatabaseFields only includes those summary-derived database fields when it runs after
 * withSummaryFields.
 */
package com.inet.report;

import com.inet.report.formula.FormulaEngine;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.list.ObjectList2;
import com.inet.report.list.ObjectMap;
import com.inet.report.list.ThrowableList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Date;
import java.util.Vector;

final class QueryFileParser2 extends BinaryReader {

    /**
     * Stores a block under the id read from record 35 or 38; sort and selection records later look
     * it up by that same id.
     */
    private void putBlock( int id, Block block ) {
        blockMap.put( id, block );
    }
    private Block getBlock( int id ) {
        return ( Block )blockMap.get( id );
    }
    
    /**
     * Finds a block by its report column position (the index set in record 41), not by its map id,
     * using a linear scan. An index of -1 or 0 returns null at once, so the report column at
     * position 0 never gets a block. For the third report column, position 2, the result is the
     * block whose index is 2.
     */
    private Block findBlockByNr( int index ) {
        if( index == -1 || index == 0 ) {
            return null;
        }
        int[] k = blockMap.getKeys();
        for( int i = 0; i < k.length; i++ ) {
            Block b;
            // Key 0 and empty entries are passed over.
            if( k[i] == 0 || ( b = ( Block )blockMap.get( k[i] ) ) == null ) {
                continue;
            }
            if( b.index == index ) {
                return b;
            }
        }
        return null;
    }
    
    private void putColumn( int id, Column column ) {
        columnMap.put( id, column );
    }
    private Column getColumn( int id ) {
        return ( Column )columnMap.get( id );
    }
    
    /**
     * Ties a column block to its declared column so that names and aliases can later be built as
     * tableAlias.name.
     */
    private static void linkColumn( Column column, ColumnBlock columnBlock ) {
        columnBlock.column = column;
    }
    
    /**
     * Scans every declared column for the first whose blockNr, set by record 22, equals the given
     * block number; joins use this to resolve their right-hand table and fields. Returns null when
     * none matches.
     */
    private final Column findColumnByBlock( int id ) {
        int[] k = columnMap.getKeys();
        for( int i = 0; i < k.length; i++ ) {
            Column c;
            if( ( c = ( Column )columnMap.get( k[i] ) ) == null ) {
                continue;
            }
            if( c.blockNr == id ) {
                return c;
            }
        }
        return null;
    }
    
    /**
     * Text for diagnostics only.
     */
    public final String toString() {
        return "Tables: " + columnMap + "\nBlocke: " + blockMap + "\nRS: " + selections;
    }
    
    /**
     * Builds a map from "Query.<report column name>" to the reference it stands for. An SQL field
     * saved under "%name" wins, then a summary under "#name", then tableAlias.column of a plain
     * column block. For example, a report column "Total" on a column block over Orders.Amount with
     * neither map entry becomes "Query.Total" -> "Orders.Amount". The method returns null rather
     * than an empty map.
     */
    final ObjectMap getColumnRefs() {
        ObjectMap result = new ObjectMap();
        for( int i = 0; i < reportColumns.size(); i++ )
        {
            ReportColumn reportCol = ( ReportColumn )reportColumns.get( i );
            String key = reportCol.name;
            String name = "Query." + reportCol.name;
            // Stays empty when the column has no name or its block is not a column block, so such
            // a column is added only if one of the two maps knows it.
            String value = "";
            if( reportCol.name != null )
            {
                if( reportCol.block instanceof ColumnBlock )
                {
                    ColumnBlock columnBlock = ( ColumnBlock )reportCol.block;
                    value = columnBlock.column.tableAlias + "." + columnBlock.column.name;
                }
            }
            // The "%" and "#" prefixes match the keys written by record 56 in parseQuery and by
            // withSummaryFields.
            SQLField sqlField = ( SQLField )tables.savedInfo.get( "%" + key );
            SummaryField sumValue = ( SummaryField )tables.pendingInfo.get( "#" + key );
            if( sqlField != null )
            {
                result.put( name, sqlField.getRefName() );
            }
            else if( sumValue != null )
            {
                result.put( name, sumValue.getRefName() );
            }
            else if( value.length() > 0 )
            {
                result.put( name, value );
            }
        }
        if( result.size() > 0 )
        {
            return result;
        }
        return null;
    }
    
    /**
     * Returns the given fields followed by the SQL fields parsed from record 56. If either side is
     * empty, the other array is returned as is. For example, 2 input fields and 3 parsed fields
     * give a new 5-element array with the input first.
     */
    final SQLField[] withSqlFields( SQLField[] input )
    {
        SQLField[] list = new SQLField[sqlFields.size()];
        list = ( SQLField[] )sqlFields.values().toArray( list );
        if( input == null || input.length == 0 )
        {
            return list;
        }
        if( list == null || list.length == 0 )
        {
            return input;
        }
        
        SQLField[] n = new SQLField[input.length + list.length];
        
        System.arraycopy( input, 0, n, 0, input.length );
        System.arraycopy( list, 0, n, input.length, list.length );
        
        return n;
    }
    
    /**
     * Turns every report column whose column block has a nonzero summary type into a summary
     * field. Each one gets a new database field over the underlying column, which is added to
     * dbFields for applyDatabaseFields, and the summary is named after the report column. It is
     * registered in pendingInfo under "#" plus that name. The result is the given array followed
     * by every pending summary, with the same empty-side shortcuts as withSqlFields.
     */
    final SummaryField[] withSummaryFields( SummaryField[] in ) {
        
        for( int i = 0; i < reportColumns.size(); i++ )
        {
            ReportColumn col = ( ReportColumn )reportColumns.elementAt( i );
            if( !( col.block instanceof ColumnBlock ) )
            {
                continue;
            }
            ColumnBlock colBlk = ( ColumnBlock )col.block;
            // Summary type 0 means the column is not summarised.
            if( colBlk.summaryType == 0 )
            {
                continue;
            }
            
            DatabaseField dbFi = new DatabaseField( tables.report );
            dbFi.name = colBlk.column.tableAlias + "." + colBlk.column.name;
            dbFi.shortName = colBlk.column.name;
            dbFields = ( DatabaseField[] )Fields.addToArray( dbFields, dbFi );
            dbFi.valueType = ReportLogger.normalizeFontSize( colBlk.column.type );
            
            SummaryField sumFld = new SummaryField( tables.report );
            // Converts the file's summary code 1 to 5 into the report's summary operation.
            sumFld.summaryOperation = toFormulaType( colBlk.summaryType );
            sumFld.shortName = col.name;
            sumFld.name = sumFld.shortName;
            sumFld.setField( dbFi );
            sumFld.setSummaryFieldType( 0 );
            sumFld.executeOnDb = true;
            
            // A second summary with the same report column name replaces the earlier entry.
            tables.pendingInfo.put( "#" + sumFld.name, sumFld );
        }
        
        // Sized from pendingInfo, or zero when that map is absent.
        SummaryField[] list = new SummaryField[( tables.pendingInfo == null ) ? 0 : tables.pendingInfo.size()];
        if( tables.pendingInfo == null )
        {
            return list;
        }
        list = ( SummaryField[] )tables.pendingInfo.values().toArray( list );

        if( in == null || in.length == 0 )
        {
            return list;
        }
        
        if( list == null || list.length == 0 )
        {
            return in;
        }
        
        SummaryField[] n = new SummaryField[list.length + in.length];
        
        System.arraycopy( in, 0, n, 0, in.length );
        System.arraycopy( list, 0, n, in.length, list.length );
        
        return n;
    }
    
    /**
     * Appends the database fields created by withSummaryFields to the given list. A list is
     * created only when there is something to add; otherwise the argument, even null, is returned
     * unchanged.
     */
    final DatabaseFieldList applyDatabaseFields( DatabaseFieldList dbList ) {
        if( dbFields == null || dbFields.length == 0 )
        {
            return dbList;
        }
        if( dbList == null )
        {
            dbList = new DatabaseFieldList( 0 );
        }
        dbList.addAllFields( dbFields );
        return dbList;
    }
    
    private void addSelection( RecordSelection selection ) {
        selections.add( selection );
    }
    
    /**
     * Joins the text of every stored selection with " AND " in file order, so selections A and B
     * give "A AND B". With no selections the result is an empty string.
     */
    final String getWhereClause() {
        String result = "";
        for( int i = 0; i < selections.size(); i++ )
        {
            if( i != 0 && i != selections.size() )
            {
                result += " AND ";
            }
            result += selections.elementAt( i ).toString();
        }
        return result;
    }
    
   
    /**
     * Database fields created by withSummaryFields and read by applyDatabaseFields.
     */
    DatabaseField[] dbFields;
    /**
     * Set when record 54 supplies an SQL statement.
     */
    boolean hasSql = false;
    
    /**
     * Only selections with a nonzero operator are stored here.
     */
    final Vector selections = new Vector();
    /**
     * SQL fields keyed by the column name from the last record 41.
     */
    final ObjectMap sqlFields = new ObjectMap();
    /**
     * Report columns in file order; a column's position in this vector is the index used to match
     * it to its block.
     */
    final Vector reportColumns = new Vector();
    /**
     * Blocks keyed by the id read in records 35 and 38.
     */
    final ObjectList2 blockMap = new ObjectList2();
    /**
     * Columns keyed by the id read in record 18.
     */
    final ObjectList2 columnMap = new ObjectList2();

    final DatabaseTables tables;
    final URL queryUrl;

    /**
     * creates a new QueryFileParser2
     */
    QueryFileParser2(DatabaseTables tables, URL queryFileUrl) throws ReportException
    {
        // Both fields must be set before loading, because loadQueryBytes reads them.
        this.tables = tables;
        this.queryUrl = queryFileUrl;
        // Loads and parses the file; for a main report whose file is missing it returns without
        // parsing anything.
        loadQueryBytes();
        if( hasSql )
        {
            int s;
            // Both arrays leave out position 0, so three report columns give s = 3 and arrays of
            // length 2.
            String[] tabColNames = ( s = reportColumns.size() ) > 0 ? new String[s - 1] : new String[0];
            int[] tabColTypes = ( s > 0 ) ? new int[s - 1] : new int[0];
            for( int i = 1; i < s; i++ )
            {
                ReportColumn col = ( ReportColumn )reportColumns.elementAt( i );
                tabColNames[i - 1] = col.name;
                tabColTypes[i - 1] = col.type;
            }
        }
    }

    /**
     * Copies the prompt fields read from the file onto the report's own prompt fields. Fields are
     * matched by name; a match must have the same value type, or a "QueryFileNotMatch"
     * ReportException is thrown. On a match the prompt text and value are copied over. Unmatched
     * file fields are appended after the existing ones, so a report with [A] and a file with [A,
     * B] ends with A updated and [A, B] in that order.
     */
    final void mergePromptFields() throws ReportException {
        if( tables.promptFields == null || tables.promptFields.length == 0 )
        {
            return;
        }
        int len = ( ( tables.report.promptFields == null ) ? 0 : tables.report.promptFields.length );
        int pflen = tables.promptFields.length;
        
        FieldList l = new FieldList();
        for( int i = 0; i < pflen; i++ )
        {
            boolean found = false;
            String name = tables.promptFields[i].name;
            for( int j = 0; j < len; j++ )
            {
                Object testName;
                // A report prompt with no name is compared through a fresh Object, which never
                // equals a name, so it is simply skipped.
                if( ( testName = tables.report.promptFields[j].name ) == null )
                {
                    testName = new Object();
                }
                // The inner loop goes on after a match, so every report prompt with that name is
                // updated.
                if( testName.equals( name ) )
                {
                    //test prompt type
                    if( tables.report.promptFields[j].valueType != tables.promptFields[i].valueType )
                    {
                        throw ReportExceptionFactory.createReportException( tables.report.getEngine(), "QueryFileNotMatch" );
                    }
                    // default text
                    // value
                    tables.report.promptFields[j].promptText = tables.promptFields[i].promptText;
                    tables.report.promptFields[j].promptValue = tables.promptFields[i].getValue();

                    found = true;
                }
            }
            if( found == false )
            {
                l.add( tables.promptFields[i] );
            }
        }
        if( l.size() > 0 )
        {
            PromptField[] fields = new PromptField[len + l.size()];
            int i;
            for( i = 0; i < len; i++ )
            {
                fields[i] = tables.report.promptFields[i];
            }

            for( int j = 0; j < l.size(); j++ )
            {
                fields[i + j] = ( PromptField )l.get( j );
            }
            tables.report.promptFields = fields;
        }
    }

    /**
     * Opens the query URL and, if that fails, looks for a file of the same name in the directory
     * of the report's base URL; subreports use their parent's base URL. If the file is still not
     * found, a main report logs this, calls setQueryFile with the URL and 0, marks the tables
     * dirty and records a RuntimeException in the engine's error list, then returns. A subreport
     * throws instead. A file that was found is read fully into memory and then parsed.
     */
    private final void loadQueryBytes() throws ReportException
    {
        InputStream is = null;
        try
        {
            //try to open queryFile
            is = queryUrl.openStream();
        }
        catch ( IOException e0 )
        {
            is = null;
        }
        if( is == null )
        {
            //could not open queryFile - try other solution
            try
            {
                // subreportId 0 marks the main report.
                URL baseUrl = ( tables.report.subreportId == 0 ) ? tables.report.baseUrl
                        : tables.report.getParentReport().baseUrl;
                // For a base file /reports/a.rpt and a query URL ending in x.qry, the fallback is
                // file:/reports/x.qry.
                String path = new File( baseUrl.getFile() ).getParent();
   
                String file = new File( queryUrl.getFile() ).getName();
                URL codebase = new URL( "file", "", path + "/" + file );
                is = codebase.openStream();
            }
            catch ( IOException e1 )
            {
                is = null;
            }
        }
        if( is == null )
        {
            //could not find queryFile
            if( tables.report.subreportId == 0 )
            {
                if (ReportLogger.isInfoEnabled()) {
                    ReportLogger.logMessage( "Query file not found: " + queryUrl);
                }
                tables.report.getEngine().setQueryFile(queryUrl, 0);
                tables.dirty = true;
                if (this.tables.report.getEngine().errors == null) {
                    this.tables.report.getEngine().errors = new ThrowableList();
                }
                this.tables.report.getEngine().errors.add(new RuntimeException("Query file not found: "+queryUrl));
                return;
            }
            else
            {
                throw new RuntimeException( "Query file not found: "+queryUrl );
            }
        }
        //read data
        ByteArrayOutputStream outBuff = new ByteArrayOutputStream( 32767 );
        byte[] buffer = new byte[512];
        int len;
        try
        {
            while( ( len = is.read( buffer ) ) >= 0 )
            {
                outBuff.write( buffer, 0, len );
            }
        }
        catch ( IOException e )
        {
            ReportLogger.logTrace(e);
            // A read error becomes an unchecked exception; the finally block still closes the
            // stream and ignores any failure to close it.
            throw new RuntimeException("Could not read query file. Error is: "+e.toString());
        }
        finally
        {
            try
            {
                is.close();
            }
            catch ( Throwable e )
            {
            }
        }
        //store data
        data = outBuff.toByteArray();
        //parse data
        parseQuery();
    }
    
    /**
     * Each record has a 1-byte type, a 1-byte subtype and an unsigned 2-byte payload length, then
     * the payload. After every case, position is reset to the record start plus length plus 4, so
     * a case may read any part of its payload, or none of it. Records depend on the locals left by
     * earlier ones: column from 18, tb from 35, cb from 38, rs from 49, sqlField from 55,
     * columnName from 41 and t from 7 or 54. Any Throwable ends the loop. Everything parsed up to
     * that point is kept.
     */
    private final void parseQuery() {
        int length = 0;
        int type = 0;
        int subType = 0;
        int size = 0;
        String[] values = null;
        int[] values_ = null;
        // Replaced on every parse, so entries from an earlier parse are dropped.
        tables.savedInfo = new ObjectMap();
        tables.pendingInfo = new ObjectMap();
        boolean columnBlock = false;
        // Stays -1 until a table named "Query" sets it to 1; record 41 then uses it to number
        // column blocks in order.
        int blockCounter = -1;
        String columnName = null;
        SQLField sqlField = null;
        Column column = null;
        ColumnBlock cb = null;
        TableBlock tb = null;
        RecordSelection rs = null;
        FieldList promptFields = new FieldList();
        TableSource t = null;
        Datasource dtsrc = tables.getDatasource( 0 );
        try
        {
            // The loop goes on only while at least six bytes remain from the current position.
            for( position = 0; position < data.length - 5; )
            {
                //read block type
                int posTmp = position;
                type = ( data[position++] ) & 0xff;
                subType = ( data[position++] ) & 0xff;

                //read length
                length = readShort() & 0xffff;
                
                //parse records
                switch( type )
                {
                    case 6: // table declaration
                        // The column count is the byte at offset 12, read as a signed byte. It
                        // fills size, which records 18 and 19 count down.
                        position = posTmp + 4;
                        position += 8;
                        values = new String[size = data[position++]];
                        values_ = new int[size];
                        break;

                    case 7: // data source location
                        {
                            int l = 0;
                            // Uses all of the payload except its last byte, as do the other
                            // readCp1252String(length - 1) calls.
                            String path = readCp1252String( length - 1 );
                            position++;
                            position++;
                            // Only the selector values 0x50 and 0x60 are accepted. Any other value
                            // dumps the record and throws, which ends parsing.
                            int catPathCmd = data[position++];
                            String name;
                            if( catPathCmd == 0x50 || catPathCmd == 0x60 )
                            {
                                l = readShort();
                                name = readCp1252String( l - 1 );
                                position++;
                            }
                            else
                            {
                                ReportDecoder.hexDump( data, posTmp, 32 + length );
                                throw new Throwable( "Error reading query file. Selector:"+catPathCmd );
                            }
                            
                            // Becomes the current table source, to which record 19 adds columns.
                            t = dtsrc.getOrCreateTableSource( name, path );
                        }
                        break;
                    
                    case 12: // data source DLL
                        dtsrc.setDll( readCp1252String( length - 1 ).toLowerCase() );
                        break;

                    case 13: // data source
                        {
                            int i = 0;
                            String[] pathLst = {"", "", "", "" };
                            // Splits the payload at zero bytes into at most four strings, casting
                            // each byte straight to a char.
                            for ( int k = position; k < length + position && i < pathLst.length; k++ )
                            {
                                if ( data[k] != 0 )
                                {
                                    pathLst[i] += ( char )data[k];
                                }
                                else
                                {
                                    i++;
                                }
                            }
                            // The values are applied only when four zero-terminated parts were
                            // found. A payload "a\0b\0\0d\0" gives ["a", "b", "", "d"] and skips
                            // the catalog.
                            if ( i == 4 )
                            {
                                // An entry that received no characters is still the initial ""
                                // literal, so this reference test skips it.
                                if ( pathLst[0] != "" )
                                    tables.sqlText = pathLst[0];
                                if ( pathLst[1] != "" )
                                {
                                    dtsrc.setHost( pathLst[1] );
                                    tables.sqlTextAlt = pathLst[1];
                                }
                                if ( pathLst[2] != "" )
                                    dtsrc.storeCatalog( pathLst[2] );
                                if ( pathLst[3] != "" )
                                    dtsrc.setUsername( pathLst[3] ); 
                            }
                        }
                        break;

                    case 18: // column declaration
                    {
                        // Column id at offset 4, type at offset 8.
                        position = posTmp + 4;
                        int columnId = readShort();
                        position += 2;
                        int columnType = ReportLogger.normalizeFontSize( readShort() );
                        
                        column = new Column();
                        column.type = columnType;
                        // Columns are filled from the end. With a count of 3, declarations land at
                        // indexes 2, 1 and 0, and each name record writes to the same index as its
                        // declaration.
                        size--;
                        values_[size] = columnType;
                        
                        putColumn( columnId, column );
                        break;
                    }

                    case 19: // column name
                        {
                            column.name = readCp1252String( length - 1 );
                            values[size] = column.name;

                            // Once size reaches 0, every declared column has a name and all of
                            // them are added to the current table source in array order.
                            if( size == 0 )
                            {
                                for( int i = 0; i < values.length; i++ )
                                {
                                    t.addColumn( values[i], ReportLogger.normalizeFontSize( values_[i] ) );
                                }
                            }
                        }
                        break;

                    case 20: // column alias
                        // Replaces the default alias "Query".
                        column.tableAlias = readCp1252String( length - 1 );
                        break;

                    case 22: // block number of a column
                    {
                        // Block number at offset 4, column id at offset 8. This lets joins later
                        // find a column through its block.
                        position = posTmp + 4;
                        int blockNr = readShort();
                        position = posTmp + 8;
                        Column lastField1 = getColumn( readShort() );
                        lastField1.blockNr = blockNr;
                        break;
                    }

                    case 31: // Query field type
                    {
                        ReportColumn col = new ReportColumn();
                        col.type = ReportLogger.normalizeFontSize( readShort() );
                        // The new column's position is used to find the block numbered for it by
                        // record 41, so that record must come first.
                        int l = reportColumns.size();
                        reportColumns.add( col );
                        col.block = findBlockByNr( l );
                        break;
                    }
                    
                    case 32: // Query field name
                    {
                        // Only subtype 0x60 carries a name; other subtypes are skipped.
                        if( subType != 0x60 )
                        {
                            break;
                        }
                        String fieldName = readCp1252String( length - 1 );
                        ( ( ReportColumn )reportColumns.get( reportColumns.size() - 1 ) ).name = fieldName;
                        break;
                    }

                    case 33:
                    {
                        readCp1252String( length - 1 );
                        break;
                    }
                    
                    case 35: // table entry
                    {
                        // Becomes the current table block for records 36 and 38.
                        int blockId = readInt();
                        tb = new TableBlock();
                        putBlock( blockId, tb );
                        break;
                    }

                    case 36: // table name
                        tb.tableName = readCp1252String( length - 1 );
                        // A table named "Query" starts block numbering at 1.
                        if( tb.tableName.equals( "Query" ) )
                        {
                            blockCounter = 1;
                        }
                        break;

                    case 38: // column block
                        {
                            // Stays true until record 42, which decides how record 41 treats the
                            // counter.
                            columnBlock = true;

                            position = posTmp + 4;
                            // Block id, column id and summary type at offsets 4, 8 and 12.
                            int blockId = readInt();
                            int columnId = readInt();
                            int summaryType = readInt();
                            cb = new ColumnBlock();
                            putBlock( blockId, cb );
                            // The column id must have been declared by record 18; the block also
                            // takes the table name of the current table block.
                            linkColumn( ( Column )columnMap.get( columnId ), cb );
                            cb.summaryType = summaryType;

                            cb.tableName = tb.tableName;
                        }
                        break;

                    case 41: // column entry
                        // Kept so that record 56 can name its SQL field after it.
                        columnName = readCp1252String( length - 1 );
                        if( columnBlock )
                        {
                            // Inside a column block, the block takes the current counter, and the
                            // counter moves on only when it is not negative. While it is -1, every
                            // such block gets -1 and findBlockByNr can never match it. Outside a
                            // column block the counter always moves on.
                            cb.index = blockCounter;
                            if( blockCounter >= 0 )
                            {
                                blockCounter++;
                            }
                        }
                        else
                        {
                            blockCounter++;
                        }
                        break;

                    case 42: // end of column block
                        columnBlock = false;
                        break;

                    case 43: // join
                        {
                            // Fixed offsets: condition count at 96, right-hand block number at 56,
                            // left column id at 16 and join type at 104.
                            position = posTmp + 96;
                            int conditionCount = readShort();
                            position = posTmp + 56;
                            int blockNr = readInt();
                            position = posTmp + 16;
                            int columnId = readShort();

                            // The left table comes from the column id, the right table from the
                            // column linked to the block number.
                            String t1 = getColumn( columnId ).tableAlias;
                            String t2 = this.findColumnByBlock( blockNr ).tableAlias;

                            Join join = new Join( tables.report, 21, t1, t2 );
                            
                            for( int i = 0; i < conditionCount; i++ )
                            {
                                // Condition i pairs the ints at 16 + 4i and 56 + 4i; condition 1,
                                // for example, reads offsets 20 and 60.
                                position = posTmp + 16 + 4 * i;
                                int fieldID1 = readInt();
                                position = posTmp + 56 + 4 * i;
                                int fieldID2 = readInt();
                                join.addDefaultCondition(
                                    getColumn( fieldID1 ).name,
                                    findColumnByBlock( fieldID2 ).name);
                            }
                            position = posTmp + 104;
                            join.setJoinType( readShort() );
                            tables.joins.add( join );
                            break;
                        }

                    case 45: // SQL command
                        position += 20;
                        // The distinct flag sits at payload offset 20 and is read only when the
                        // payload is at least 20 bytes long; the value 1 turns it on.
                        if( length >= 20 )
                        {
                            tables.report.reportProperties.setDistinct( readShort() == 1 );
                        }
                        break;

                    case 47: // sort order
                        {
                            // Sort order at offset 12 and block id at offset 8. The block must be
                            // a column block, and the sort is appended to the report's sort fields
                            // under tableAlias.column.
                            position = posTmp + 12;
                            int value = readInt();
                            position = posTmp + 8;
                            int tableId_1 = readInt();
                            SortField order = new SortField(tables.report);
                            order.sortOrder = value;
                            ColumnBlock ct = ( ColumnBlock )getBlock( tableId_1 );
                            String  name = ct.column.tableAlias + "." + ct.column.name;
                            order.name = order.shortName = name;
                            tables.report.sortFields = ( SortField[] )Fields.addToArray(
                                    tables.report.sortFields, order );
                            break;
                        }

                    case 49: // record selection
                        {
                            // Block id at offset 8 and operator at offset 12. A selection with
                            // operator 0 is not stored, but it still becomes rs, so its value
                            // records are still read into it.
                            position += 4;
                            int blockId = readInt();
                            int format = readShort();
                            rs = new RecordSelection();
                            rs.column = ( ColumnBlock )getBlock( blockId );
                            rs.operator = format;
                            if( format != 0 )
                            {
                                addSelection( rs );
                            }
                            break;
                        }

                    case 50: // selected value
                        {
                            String value = readCp1252String( length - 1 );
                            // Adds a value to the selection from the last record 49.
                            rs.values.add( value );
                            break;
                        }

                    case 54: // SQL statement of the query
                        {
                            dtsrc.setDll( "pdsodbc.dll" );
                            String sql = readCp1252String( length - 1 );
                            // An existing "Query" table source is reused, and a ReportException
                            // from the lookup is ignored.
                            if( t == null )
                            {
                                try
                                {
                                    t = tables.getTablesource("Query");
                                }
                                catch( ReportException e )
                                {
                                }
                            }
                            if( t == null )
                            {
                                t = dtsrc.createTableSource( "Query", "Query" );
                            }
                            else if ( tables.countTableSources() >1 || !"Query".equals( t.getAlias() ))
                            {
                                dtsrc.clearTableSources();
                                t = dtsrc.createTableSource( "Query", "Query" );
                                if ( tables.joins != null )
                                    tables.joins.clear();
                            }
                            t.setSql( sql );
                            hasSql = true;
                            break;
                        }

                    case 55: // SQL field
                    {
                        // Value type at offset 4; the short after it, at offset 10, is read and
                        // not used.
                        int valueType = readShort();
                        position += 4;
                        readShort();
                        
                        sqlField = new SQLField( tables.report );
                        sqlField.valueType = ReportLogger.normalizeFontSize( valueType );
                        break;
                    }

                    case 56: // formula of the SQL field
                    {
                        String formula = readCp1252String( length - 1 );
                        // Named after the last column entry from record 41, and stored both in
                        // sqlFields and in savedInfo under "%" plus that name.
                        sqlField.shortName = columnName;
                        sqlField.name = sqlField.shortName;
                        sqlFields.put( columnName, sqlField );
                        sqlField.formula = formula;
                        tables.savedInfo.put( "%" + columnName, sqlField );
                        break;
                    }

                    case 58:
                    {
                        readCp1252String( length - 1 );
                        break;
                    }

                    case 60:
                    {
                        readCp1252String( length - 1 );
                        break;
                    }
                    
                    case 66: //prompt field
                    {
                        // name
                        PromptField tf = new PromptField(this.tables.report);
                        // Fixed layout: value type at offset 8, name in a 256-byte slot from
                        // offset 10, prompt text in a 512-byte slot from offset 266, and the value
                        // from offset 778.
                        promptFields.add( tf );
                        position += 4;
                        int valueType = readShort();
                        tf.valueType = valueType;
                        tf.name = readCString( data, position );
                        position += 256;
                        // promptText
                        tf.promptText = readCString( data, position );
                        position += 512;
                        // value
                        Object result;
                        switch( valueType )
                        {
                            case 6:
                                // Types 6 and 7 take 8 bytes as a double and divide it by 100, so
                                // a stored 1250.0 becomes 12.5.
                                result = new Double( Double.longBitsToDouble( readLong() ) / 100.0 );
                                break;
                            case 7:
                                result = new Double( Double.longBitsToDouble( readLong() ) / 100.0 );
                                break;
                            case 8:
                                // Type 8 skips two bytes and is true when the next short is 0.
                                position += 2;
                                result = ReportLogger.toBoolean( readShort() == 0 );
                                break;
                            case 9: // Julian day number to milliseconds since 1970
                                // Julian day 2440587 gives 0 ms, and each further day adds
                                // 86,400,000 ms.
                                result = new Date( ( readInt() - 2440587L ) * 86400000L );
                                break;
                            case 11:
                                result = readCString( data, position );
                                break;
                            default:
                                // Any other type ends parsing through the catch below.
                                throw new Throwable( "unsupported value type: " + valueType);
                        }
                        tf.promptValue = result;
                        // The record size is fixed, so the length-based advance after the switch
                        // is skipped.
                        position = posTmp + 1034;
                        // the prompt field record has a fixed size
                        continue;
                    }

                    default:
                        break;
                }
                position = posTmp + length + 4;
            }
        }
        catch ( Throwable e )
        {
            // The error is only logged; later records are skipped and everything already parsed
            // stays in place.
            ReportLogger.logTrace(e);
        }
        finally
        {
            // Runs even after an error, publishing every prompt field read so far, each with type
            // 16.
            tables.promptFields = new PromptField[promptFields.size()];
            for(int i = 0; i< promptFields.size(); i++ )
            {
                tables.promptFields[i] = (PromptField)promptFields.get( i );
                tables.promptFields[i].type = 16;
            }
        }
    }

    /**
     * converts the summary type of the query file to the summary operation of a summary field
     * 
     * @param t
     *            summary type of the query file
     * @return summary operation
     */

    private static int toFormulaType( int t ) {
        switch( t )
        {
            case 1: // SUM
                return 0;
            case 2: // AVG
                return 1;
            case 3: // MAX
                return 4;
            case 4: // MIN
                return 5;
            case 5: // COUNT
                return 6;
            default:
                // Any other code yields 20; withSummaryFields never passes code 0.
                return 20;
        }
    }

    
/*****************************************************************************************
 *      BLOCKS
 ******************************************************************************************/
    private abstract class Block {
        int index;      //index of the matching report column
    }
    /**
     * The table block from record 35; its name is copied into the column blocks that follow it.
     */
    private class TableBlock extends Block {
        String tableName;
        
        public String toString() {
            return this.tableName;
        }
    }

    /**
     * Links a block to its declared column and keeps the file's summary code, which is 0 to 5 in
     * the names below.
     */
    private final class ColumnBlock extends TableBlock {
        Column column;
        int summaryType;
        
        public final String toString() {
            return this.tableName+"."+this.column+" SummaryType: "+this.getSummaryName()+" ["+this.column+"]";
        }

        private String getSummaryName() {
            switch( this.summaryType )
            {
                case 2:
                    return "AVG";
                case 5:
                    return "COUNT";
                case 3:
                    return "MAX";
                case 4:
                    return "MIN";
                case 1:
                    return "SUM";
                case 0:
                    return "NO SUMMARY";
            }
            return "unknown summaryType: " + summaryType;
        }
    }

    /**
     * One filter condition from record 49 with the values from its 50 records, rendered as text
     * for getWhereClause.
     */
    private final class RecordSelection {
        ColumnBlock column;
        int operator;
        Vector values = new Vector();
        
        public final String toString() {
            String colName = "{"+ this.column.column.tableAlias+"."+column.column.name+"}";
            String val;
            // No values give an empty string. With two values, operators 7 and 8 give "a to b",
            // and any other two values use the Vector's own list text.
            switch ( this.values.size() )
            {
                case 0:
                    return "";
                case 1:
                    val = ( String )this.values.elementAt( 0 );
                    break;
                case 2:
                    if( this.operator == 7
                            || this.operator == 8 )
                    {
                        val = ( String )this.values.elementAt( 0 ) + " to "
                                + ( String )this.values.elementAt( 1 );
                    }
                    else
                    {
                        val = this.values.toString();
                    }
                    break;
                default:
                    val = this.values.toString();
                    break;
            }
            // Only operator 15 turns SQL wildcards into pattern ones, so "ab%_" becomes "ab*?".
            if( operator == 15 )
            {
                val = val.replace( '%', '*' );
                val = val.replace( '_', '?' );
            }
            // Operator 1 with value "5" on Orders.Qty gives " {Orders.Qty} = 5", with a leading
            // space because the prefix is empty.
            return this.getNegationPrefix() + " " + colName +" "+ this.getOperatorSymbol() +" " + val;
        }

        /**
         * Operators 8, 10, 14 and 16 are negated. Codes not listed, such as 11 or 12, throw, and
         * the exception passes out of toString and getWhereClause.
         */
        private final String getNegationPrefix() {
            switch( operator )
            {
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
                default:
                    throw new RuntimeException( "unkown select type: " + operator );
            }
        }

        /**
         * Each negated operator shares its symbol with its plain partner, and operator 0 has no
         * symbol.
         */
        private final String getOperatorSymbol() {
            switch( operator )
            {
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
                case 13:
                case 14:
                    return "StartsWith";
                case 15:
                case 16:
                    return "like";
                default:
                    throw new RuntimeException( "unkown select type: " + operator );
            }
        }
    }
    
    /**
     * One query field from record 31, named by record 32 and linked to a block through its
     * position.
     */
    private final class ReportColumn {
        Block block;    //reference to a block
        int type;       //type of column
        String name;    //name of column
        
        public final String toString() {
            return "Query." + this.name+"( Type: "+FormulaEngine.describeValueType(type)+" )"+"[ Block: "+block+"]";
        }
    }
    
    private final class Column {
        int type;                       //type of column
        /**
         * Kept until record 20 sets an alias.
         */
        String tableAlias = "Query";    //table name
        /**
         * Stays -1 until record 22 assigns a block.
         */
        int blockNr = -1;               //block nr
        String name;                    //column name
        
        public final String toString() {
            return this.name+"( Type: "+FormulaEngine.describeValueType(type)+" )"+"( blockNr: "+blockNr+")";
        }
    }
}
