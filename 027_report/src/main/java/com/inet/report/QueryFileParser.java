/*
 * Reads a binary command stream, starting at a given offset, into the report's DatabaseTables: its
 * datasource, table sources and their columns, joins, input parameters, prompt fields, query
 * options and captions. Each command is a byte, a 0x20 delimiter byte and a short payload length,
 * and parseQuery dispatches on the command byte, always resuming at the end of the payload.
 * Several commands depend on state left by earlier ones: a cached database name is consumed by the
 * next table name, which sets the current table source, and column names are read before their
 * types. Join aliases and the column types per table source are kept in fields while parsing.
 * After the stream ends, column types are normalized and the collected captions are spread into
 * the caption texts.
 */
package com.inet.report;

import com.inet.report.list.StringList;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Uses the data array and read position inherited from BinaryReader; every read advances position.
 */
public final class QueryFileParser extends BinaryReader {

	// maps the TableSources to their column types
	private HashMap tableColumnTypes = new HashMap();

	/**
	 * Target of all parsed settings; only datasource 0 is filled.
	 */
	private final DatabaseTables tables;

	/**
	 * Hold the aliases of the two tables of the next join; a Join is created only once both are
	 * set, and then both are reset to null.
	 */
	private String joinLeftAlias = null;
	private String joinRightAlias = null;

	/**
	 * The parser starts reading at pos in dbdata; parseQuery must be called to process the
	 * commands.
	 */
	public QueryFileParser( DatabaseTables databaseTables, byte[] dbdata, int pos ) {
		data = dbdata;
		position = pos;
		tables = databaseTables;
	}

	/**
	 * Returns the index of the last slash or backslash of the path, the last character is not checked.
	 */
	private static int lastSeparatorIndex( String path ) {
		// A string of length 0 or 1 has no separator before its last character.
		if ( path.length() <= 1 ) {
			return -1;
		}
		// Drops the last character so a trailing separator is not found, e.g. "a/b/" yields 1, not
		// 3.
		String withoutLast = path.substring( 0, path.length() - 1 );
		int slash = withoutLast.lastIndexOf( '/' );
		int backslash = withoutLast.lastIndexOf( '\\' );
		if ( slash == -1 ) {
			return backslash;
		}
		if ( backslash == -1 ) {
			return slash;
		}
		// With both kinds present, the later one wins, e.g. "x/y\z" yields 3.
		return slash < backslash ? backslash : slash;
	}

	final void parseQuery() throws ReportException {
	    
	    StringList captions = new StringList();
	    
		Join join = null;
		String name = null;
		int[] colTypes = null;
		String[] colNames = null;
		String pdsOption = null;
		Datasource tds;
		// get the datasource 0
		tds = tables.getDatasource( 0 );
        // Clears the connection values first so that only commands in this stream can set them.
        tds.setDll(null);
        tds.setUsername(null);
        tables.databaseName = null;
        tables.host = null;
		int joinColumnIndex = 0;
		int columnCounter = 0, paramIndex = 0, columnCount = 0, pdsNum = 0, pdsTableNum = 0;
		TableSource ctt = null; 
		// loop while there are parse commands
		while ( position < data.length ) {

			// parse the command byte and the delimiter
			int command = data[position++];
			int delimiter = data[position++];

			// An unexpected delimiter ends parsing at once, so the column type normalization and
			// caption handling after the loop are skipped too.
			if ( delimiter != 0x20 ) {
				// this is not allowed, stop the parser
				return;
			}

			int dataLength = readShort();
			// Offset of the next command, used to skip whatever part of the payload a case leaves
			// unread.
			int nextCommand = position + dataLength;

			switch ( command ) {

				case 0x04: // possible database name
					// cache it, with the next command 0x11 that contains the table name
					// the cached name is used as the database identifier
					pdsOption = readCp1252String( dataLength - 1 );
					break;

				case 0x06: // dll name
			        tds.setDll( readCp1252String( dataLength - 1 ).toLowerCase() );
					break;

				case 0x07: // define columns
					// The counter starts at the column count and command 0x08 decrements it before
					// storing, so with 3 columns the first name goes to index 2.
					colNames = new String[columnCounter = readShort()];
					colTypes = new int[columnCounter];
					break;

				case 0x08: // table column name, the columns are listed in reverse order
					columnCounter--;
					colNames[columnCounter] = readCp1252String( dataLength - 1 );
					break;

				case 0x09: // column type
					// Stored at the index of the preceding name; only the low byte of the int is
					// kept.
					colTypes[columnCounter] = readInt() & (0xFF);
					// Index 0 is the last name received, so its type completes the table; the
					// fields present before are captured, the columns are replaced by the ones in
					// the stream, and each captured field is then removed from the list.
					if ( columnCounter == 0 ) { // all types are set, so set the table definition
					    tableColumnTypes.put( ctt, colTypes );
                        DatabaseField[] fields = ctt.getDatabaseFields();
                        ctt.clearFields();

                        // the table source should only have the columns that are in the file
                        for( int i = 0; i < colNames.length; i++ ) {
                            ctt.addColumn( colNames[i], ReportViewerSupport.normalizeFontSize( colTypes[i] ) );
                        }

                        for( int i = 0; i < fields.length; i++ ) {
                            ctt.removeFieldFromList( fields[i] );
                        }
                    }
					break;

				case 0x0E: // join table name
				    // A table name command 0x11 must precede any join table name.
				    if (name == null) {
				        throw new IllegalArgumentException("tableAlias==null");
				    }
					name = readCp1252String( dataLength - 1 );
					if(joinLeftAlias == null) {
					    joinLeftAlias = name;
					} else {
					    joinRightAlias = name;
					}

					// The first alias is kept until a second arrives; then one join of type 21 is
					// created between them and the aliases are reset for the next pair.
					if ( join == null ) {
                        
					    if(joinLeftAlias != null && joinRightAlias != null) {
					        join = new Join( tables.reportContext, 21, joinLeftAlias, joinRightAlias );
                            tables.joins.add( join );
                            joinLeftAlias = null;
                            joinRightAlias = null;
					    }
					}
					break;

				case 0x0F: // join column names
					// Fills the left column names in order into the array sized by command 0x13.
					colNames[joinColumnIndex++] = readCp1252String( dataLength - 1 );
					break;

				case 0x10: // join columns of the second table
					try {
					    String[] leftColumns = colNames;
					    colNames = new String[columnCount];
                        TableSource joinTable = tables.getTablesource( name );
                        // The column indexes of the right table start 6 bytes into the payload.
                        position += 6;
                        for( joinColumnIndex = 0; joinColumnIndex < columnCount; joinColumnIndex++ ) {
                            int colIndex = readShort(); 
                            int[] columnTypes = (int[])tableColumnTypes.get( joinTable );
    
                            // Indexes skip columns of types 13 and 14, so each such column at or
                            // before the index shifts it up by one and extends the scan; types [4,
                            // 13, 4] with index 1 give column 2.
                            for( int i = 0; i <= colIndex; i++ ) {
                                if( columnTypes[i] == 13 || columnTypes[i] == 14 ) {
                                    // columns of these types are not counted in the index
                                    colIndex += 1;
                                }
                            }
    
                            colNames[joinColumnIndex] = joinTable.getColumnName( colIndex );
                        }
					    String[] intServerColumns = colNames;
					    // The join type is the short 4 bytes before the end of the payload.
					    position = nextCommand - 4;
					    for( int i = 0;i < intServerColumns.length; i++ ) {
					        join.addPair( leftColumns[i], intServerColumns[i] );
					    }
					    
                        join.setJoinType( readShort() );
					    // Reset so the next pair of join table names creates a new join.
					    join = null;
					} catch( ArrayIndexOutOfBoundsException e ) {
                        // A column count or index larger than the arrays is reported as an invalid
                        // join.
                        ReportViewerSupport.logMessage( (Object) tables.reportContext.getEngine().getMsg("InvalidJoin") );
                        ReportViewerSupport.logTrace(e);
                        throw ReportExceptionFactory.createReportException(tables.reportContext.getEngine(), "InvalidJoin");
					}
					break;
				case 0x2A: // count of input parameters
					// It needs ctt to be set.
					ctt.setInputParameterNames( new String[readShort()] );
					break;

				case 0x11: // table name
					name = readCp1252String( dataLength - 1 );
					if ( pdsOption != null ) {
					    // Uses the database name cached by command 0x04 or 0x22 and then clears
					    // it, so a later table name without its own database name leaves the
					    // current table source unchanged.
					    ctt = tables.getDatasource( 0 ).getOrCreateTableSource( pdsOption, name );
					    ctt.setDatabaseIdentifierName(pdsOption);
						// the cached name was used at this point
						pdsOption = null;
					}
					break;

				case 0x13: // count of join columns
					columnCount = readShort();
					joinColumnIndex = 0;
					colNames = new String[columnCount];
					break;

				case 0x19: // database name
			        tables.databaseName = readCp1252String( dataLength - 1 );
					break;

				case 0x1A: // database host
			        tables.host = readCp1252String( dataLength - 1 );
			        tds.setHost( tables.host );
					break;

				case 0x1B: // database catalog
			        tds.storeCatalog(readCp1252String( dataLength - 1 ));
					break;

				case 0x1C: // user name
			        tds.setUsername( readCp1252String( dataLength - 1 ) );
					break;

				case 0x1D: { // query file
					URL url = null;
					ReportContext context;
					// Query files are registered on the main report's engine, keyed by the
					// subreport index.
					if ( tables.reportContext.subreportIndex == 0 ) {
						context = tables.reportContext;
					} else {
						context = tables.reportContext.getMainContext();
					}
					if ( context.getEngine().queryFileUrls != null ) {
						url = (URL) context.getEngine().queryFileUrls.get( new Integer( tables.reportContext.subreportIndex ) );
					}
					// Without a registered URL, the path is built from the report folder and the
					// file name of the stored path: report "file:/r/a.rpt" and stored path
					// "C:\q\b.qry" give "file:/r/b.qry"; if the report path has no separator, the
					// report path itself is used.
					if ( url == null ) {
						// the query file is searched in the folder of the report
						String reportPath = context.reportUrl.toString();
						String queryPath = readString( data, position );
						int reportSeparator = lastSeparatorIndex( reportPath );
						int querySeparator = lastSeparatorIndex( queryPath );
						String queryFileName = querySeparator == -1 ? queryPath : queryPath.substring( querySeparator + 1 );
						String reportFolder = reportSeparator == -1 ? reportPath : reportPath.substring( 0, reportSeparator );
						String path = reportSeparator == -1 ? reportPath : reportFolder + "/" + queryFileName;
						int extensionIndex = path.lastIndexOf( '.' );
						if ( extensionIndex != -1 ) {
							String extension = path.substring( extensionIndex + 1 ).toLowerCase();
							if ( extension.equals( "dc5" ) || extension.equals( "dct" ) || extension.equals( "civ" ) ) {
								ReportViewerSupport.logMessage( (Object) "Dictionary files (.dc5, .dct or .civ) are currently not supported by Sample Report Suite. You could set the report data with an external ResultSet." );
								// Leaves only the switch, so no query file is read for these
								// extensions and parsing continues with the next command.
								break;
							}
							// The extension is replaced, so the URL always ends in ".qry".
							path = path.substring( 0, extensionIndex );
						}
						try {
							url = new URL( path + ".qry" );
							context.getEngine().setQueryFile( url, tables.reportContext.subreportIndex );
						} catch ( MalformedURLException e ) {
							ReportViewerSupport.logTrace( e );
							throw new RuntimeException( "Query file path is not valid: " + path );
						}
						ReportViewerSupport.logMessage( (Object) ( "query file set to: " + url ) );
					}
					tables.readDbFromQuery( url );
					break;
				}

				case 0x22: // database name
					pdsOption = readCp1252String( dataLength - 1 );
					break;

				case 0x23: // which captions are set
					for ( int i = 0; i < 6; i++ ) {
					    // Six flags follow in order; the value 1 means the caption is set.
					    tables.captionFlags[i] = readShort() == 1;
					}
					break;

				case 0x24: // caption
				    String captionString = readCp1252String( dataLength - 1 );
					if (captionString != null) {
					    // trim it
					    captionString = captionString.trim();
					    // Blank captions are kept as null entries so the order of captions matches
					    // the flags.
					    if (captionString.length() == 0) {
					        // it is an empty string -> use null
					        captionString = null;
					    }
					}
				    captions.add(captionString);
				    break;

				case 0x2B: // define parameter
					String paramName = readCp1252String( dataLength - 1 );

					// Names beyond the count given by command 0x2A are not stored in the array but
					// still get a prompt field.
					if ( paramIndex < ctt.getInputParameterNames().length ) {
					    ctt.getInputParameterNames()[paramIndex++] = paramName;
					}
					Fields tf = tables.reportContext.getEngine().getFields();
					PromptField nf;
					boolean found = false;
					// An existing prompt field with the same name is linked to the current table
					// source; otherwise a new prompt field of type 11 with an empty second
					// argument is added.
					for ( int j = 0; !found && tables.reportContext.promptFields != null && j < tables.reportContext.promptFields.length; j++) {
					    nf = tables.reportContext.promptFields[ j ];
					    if(nf.name.equals( paramName )) {
					        nf.parameterName = paramName;
					        nf.tableSource = ctt;
					        found = true;
					    }
					}
					if (!found) {
					  nf = tf.addPromptField( paramName, "", 11 );
					  nf.parameterName = paramName;
					  nf.tableSource = ctt;
					}
					break;

				case 0x36: // query flags and the distinct property
					// Skips 6 bytes, then reads the query flags and the null conversion flag,
					// which ends 10 bytes into the payload.
					position += 6;
					tables.queryFlags = readShort();
					tables.reportContext.dataOptions.setConvertNullValuesToDefault( 0x01 == readShort() );

                    // The distinct short sits at offset 108, after 10 read and 98 skipped bytes,
                    // so it is only read if the payload reaches 110 bytes.
                    if (110 <= dataLength) {
                        position += 98;
                        tables.reportContext.dataOptions.setDistinct( 0x00 != readShort() );
                    }
					break;

				case 0x45: { // alias, in line with the index of the table

					if ( tables.getDatasource( 0 ).getDll() != null && tables.getDatasource( 0 ).getDll().equals( "pdsmon.dll" ) ) {
					    TablesourceList tdstsl = tables.getDatasource( 0 ).getTableSources();
					    // Aliases are assigned to the table sources in their list order; extra
					    // alias commands are ignored.
					    if (tdstsl.size() > pdsNum ) {
					        TableSource ntsl = tdstsl.elementAt( pdsNum );
					        ntsl.setAlias( readCp1252String( dataLength - 1 ) );
					        pdsNum++;
					    }
					}
					break;
				}
				case 0x47: { // database identifier of the table
					if ( tables.getDatasourceCount() > 0 && "pdsmon.dll".equals( tables.getDatasource( 0 ).getDll() ) ) {
                        TablesourceList tdstsl = tables.getDatasource( 0 ).getTableSources();
                        if (tdstsl.size() > pdsTableNum ) {
                            // Skips 3 bytes, so the identifier is 4 bytes shorter than the
                            // payload.
                            position += 3;
                            TableSource ntsl = tdstsl.elementAt( pdsTableNum );
                            ntsl.setDatabaseIdentifierName( readCp1252String( dataLength - 4 ) );
                            pdsTableNum++;
                        }
					}
					break;
                }
				case 0x50: { // ADODB connection string
					if ( tables.getDatasourceCount() > 0 && "pdsmon.dll".equals( tables.getDatasource( 0 ).getDll() ) ) {
                        String str = readCp1252String( dataLength );
                        StringTokenizer st = new StringTokenizer(str, ";");
                        Properties prop = new Properties();
                        while(st.hasMoreTokens()) {
                            String strDef = st.nextToken();
                            int ix = strDef.indexOf("=");
                            // Only entries whose key is at least two characters long are kept; the
                            // value may contain further '=' signs.
                            if(ix>1) {
                                prop.put(strDef.substring(0, ix), strDef.substring(ix+1));
                            }
                        }
                        String provider = prop.getProperty("Provider");
                        // Known providers are turned into an ODBC style host string; other
                        // providers fall back to the DSN entry.
                        if("Microsoft.Jet.OLEDB.4.0".equals(provider)) {                                
                            tables.host = "DBQ="+prop.getProperty("Data Source")+";Driver={Microsoft Access Driver (*.mdb)};DriverId=25;FIL=MS Access";
                            tds.setHost(tables.host);
                        } else if("SQLOLEDB".equals(provider)) {
                            tables.host = "Server="+prop.getProperty("Data Source")+";Driver=SQL Server;Database="+prop.getProperty("Initial Catalog");
                            tds.setHost(tables.host);
                        } else {
                            String dsn = prop.getProperty("DSN");
                            if(dsn != null) {
                                tables.host = dsn;
                                tds.setHost(dsn);
                            } else {
                                ReportViewerSupport.logMessage( (Object) ("Unknown ADO OLE Provider. Please send this report file to the Sample Report Suite Support:\n"+str+'\n') );
                            }
                        }
                        TablesourceList tdstsl = tables.getDatasource( 0 ).getTableSources();

                        for(int ix = 0;ix<tdstsl.size();ix++) {
                            TableSource tableSource = tdstsl.elementAt( ix );                                
                            String dbId = tableSource.getDatabaseIdentifier();
                            // remove quotes around the identifier
                            if(dbId.length()>2) {
                                // Only identifiers longer than two characters are unquoted, and
                                // only if they begin and end with the same listed quote character.
                                if(dbId.charAt(0) == dbId.charAt(dbId.length()-1)) {
                                    char charAt = dbId.charAt(0);
                                    if(charAt == '\'' || charAt == '`' || charAt == '\u00b4' || charAt == '"') {
                                        tableSource.setDatabaseIdentifierName(dbId.substring(1, dbId.length()-1));
                                    }
                                }
                            }
                        }
					}
					break;
				}
				default:
					break;
			}
			// Every command, known or not, continues at the offset given by its length, however
			// much of its payload was read.
			position = nextCommand;
		}

        // convert the column types of all tables
        TablesourceList tdstsl = tables.getDatasource( 0 ).getTableSources();
        for ( int j = 0; j < tdstsl.size(); j++ ) {
            TableSource tableDataSource = tdstsl.elementAt( j );
            for ( int i = 0; i < tableDataSource.getColumnCount(); i++ ) {
                // Each column type of each table source of datasource 0 is passed through
                // normalizeFontSize once the stream is done.
                tableDataSource.setColumnType(i, ReportViewerSupport.normalizeFontSize( tableDataSource.getColumnType( i ) ));
            }
        }
		int j = 0, k = 0;
		tables.captionTexts = new String[4];
		// Six flags map to four caption texts: a flag at index 0 or 3 puts one caption into two
		// slots and skips the next two flags, and other flags take the next caption or leave null.
		// Flags F,T,F,T,F,F with captions A and B give A, null, B, B; the loop stops once all
		// captions are used.
		for (int i = 0; i < 6 && j < captions.size(); i++ ) {
		    if(i%3 == 0) {
		        if(tables.captionFlags[i]) {
		            tables.captionTexts[k++] = captions.get( j );
		            tables.captionTexts[k++] = captions.get( j++ );
	                i+=2;
		        }
		    } else {
		        if(tables.captionFlags[i]) {
		            tables.captionTexts[k++] = captions.get( j++ );
		        } else {
		            tables.captionTexts[k++] = null;
		        }
		    }
		}
	}

}
