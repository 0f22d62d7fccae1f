package com.inet.report;

import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * A field that refers to a column of a table source.
 */
public class DatabaseField extends Field {

    int index;

    Field sourceField;
	TableSource tableSource = null;

	// The label that is shown above the database field in reports.
	private String columnLabel = "";

	DatabaseField( Report report ) {
		type = 14;
		this.report = report;
	}

	@Override
	public void setName( String Name ) throws ReportException {
		// A null or empty name is rejected before parsing, so the tokenizer always gets at least
		// one token.
		if( Name == null || Name.length() == 0) throw EngineReportExceptionFactory.createReportException( report.getEngine(), "The name of a database field cannot be empty" );
		String tableName = "";
		String field = "";
		int valueType;
		try {
	        // Quotes and dots come back as tokens of their own. For example, "Orders.Id" gives
	        // "Orders", "." and "Id".
	        StringTokenizer st = new StringTokenizer( Name, "\".", true );
	        tableName = st.nextToken();
	        // A quoted table name is rebuilt with its quotes, so "\"my tab\".column" gives the
	        // table name "\"my tab\"".
	        if ( tableName.equals( "\"" ) ) //in case of something like this "my tab".column
	        {
	        	String nextToken;
	        	do
	        	{
	        		nextToken = st.nextToken();
					tableName += nextToken;
				} while ( !nextToken.equals( "\"" ) );
	        }
			// This skips the separator after the table name. A name with no separator runs out of
			// tokens here and is reported as a missing alias or table name.
			st.nextToken();
			// Everything after the first separator becomes the field name, dots included, so
			// "a.b.c" gives table "a" and field "b.c".
			while ( st.hasMoreTokens() )
			{
				String nextToken = st.nextToken();
				field += nextToken;
			}
		} catch ( Exception ex ) {
			throw EngineReportExceptionFactory.createReportException( report.getEngine(), "missingAliasOrTableName", Name);
		}

	    TableSource oldTableSource = tableSource;
	    tableSource = report.getDatabaseTables().getTablesource( tableName );
	    valueType = tableSource.getColumnValueType( field );

		// If the table source reports -1 for the column, the method returns before name, shortName
		// or valueType are changed and before the field is registered.
		if( valueType == -1 ) { tableSource = oldTableSource; return; }

		name = Name;
		shortName = field;
		this.valueType = valueType;

		Fields.addField( this.report.getEngine(), this, 2 );
	}

	/**
	 * Sets the label of this database field.
	 * 
	 * @param label the label that is shown above the database field table column.
	 */
	public void setColumnLabel(String label) {
		// Null is stored as empty so that hasColumnLabel reports false and getColumnLabel falls
		// back to the short name.
		if (label == null) {
			label = ""; 
		}
		this.columnLabel = label;
	}

	/**
	 * @return the label that is shown above the database field table column.
	 */
	public String getColumnLabel() {
		return hasColumnLabel() ? this.columnLabel : getShortName();
	}
	
	/**
	 * @return true, if a label was set.
	 */
	public boolean hasColumnLabel() {
		return this.columnLabel.length() > 0;
	}

    public String getShortName() {
        return shortName;
    }

	@Override
	Field[] getSubFields( int Count )
	{
		return new DatabaseField[Count];
	}

	@Override
	protected void writeChildren( PrintWriter pw, int depth )
	{
	}

	@Override
	protected void writeContent( PrintWriter pw, int depth )
	{
	}

	/**
	 * Returns true, if it is only referenced by summary fields executable on db.
	 * @return if it is only referenced by summary fields executable on db.
	 */
	final boolean isOnlySummaryReferenced() {
		// A field with no reference holders counts as not summary-only, so isUsed depends on the
		// superclass alone.
		if (getReferenceHolderCount() == 0) {
			return false;
		}
		Object[] holders = getReferenceHolders();
		for (int i = 0; i < holders.length; i++) {
			if(!(holders[i] instanceof SummaryField)) {
				return false;
			}
			if(!((SummaryField)holders[i]).isExecutableOnDb()) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean isUsed() {
		// A field referenced only by summaries that run in the database is not counted as used.
		return super.isUsed() && !isOnlySummaryReferenced();
	}
	/**
	 * Returns the tableSource that was used to initialize it.<br>
	 * @return the tableSource that was used to initialize it.
	 */
	public TableSource getTableSource() {
		return tableSource;
	}
}
