package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ErrorCode;

import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * Representation and control of a database field in the report.
 */
@PublicApi
public class DatabaseField extends Field
{

    Field parentField;

    int fieldIndex;

    // the table the DatabaseField belongs to.
    TableSource tableSource = null;

    // the logical column label, used to display the column in the report
    private String columnLabel = ""; //$NON-NLS-1$

    // the short name of the column
    String shortName;

    /**
     * Creates a DatabaseField for the given engine
     * 
     * @param dataDefinition the reports engine.
     */
    DatabaseField( ReportContext dataDefinition )
    {
        // The value 14 is the field-type code used for database fields.
        this.type = 14;
        this.dataDefinition = dataDefinition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName( String name ) throws ReportException
    {

        if( name == null || name.length() == 0 )
        {
            throw new IllegalArgumentException( "The name of a database field cannot be empty." ); //$NON-NLS-1$
        }
        String tablename;
        String fieldname;
        try
        {
            // The delimiters are returned as tokens, so quotes and dots can be detected. For
            // example, "\"a.b\".c" gives the table "\"a.b\"" and the field "c".
            StringTokenizer st = new StringTokenizer( name, "\"." , true ); //$NON-NLS-1$

            tablename = st.nextToken();
            if( tablename.equals( "\"" ) ) //$NON-NLS-1$
            {
                // quoted table name, collect all tokens up to the closing quote
                String nextToken;
                do
                {
                    nextToken = st.nextToken();
                    tablename = tablename + nextToken;
                }
                while( !nextToken.equals( "\"" ) ); //$NON-NLS-1$
            }
            // Skips the dot separating table and column. A name without a dot runs out of tokens
            // and is reported as a missing alias or table name.
            st.nextToken(); //point
            fieldname = st.nextToken();
            // Any remaining tokens, including further dots, stay part of the field name.
            while( st.hasMoreTokens() )
            {
                String nextToken = st.nextToken();
                fieldname = fieldname + nextToken;
            }
        }
        catch( Exception e )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.missingAliasOrTableName, name );
        }

        TableSource oldTableSource = tableSource;
        tableSource = dataDefinition.getDatabaseTables().getTablesource( tablename );

        int type = tableSource.getValueTypeOfColumn( fieldname );
        // An unknown column leaves the field unchanged, with no error and no refresh.
        if( type == -1 )
        {
            tableSource = oldTableSource;
            return;
        }

        this.name = name;
		this.shortName = fieldname;
		this.valueType = type;

        Fields.fireRefresh( dataDefinition, this, 2 );
    }

    /**
     * The column label is the logical name that will be used in the reports.
     * 
     * @param columnLabel the logical name to display
     */
    public void setColumnLabel( String columnLabel )
    {
        if( columnLabel == null )
        {
            // Null is stored as the empty string, so hasColumnLabel can call trim() without a null
            // check.
            columnLabel = ""; //$NON-NLS-1$
        }
        this.columnLabel = columnLabel;
        Fields.fireRefresh( dataDefinition, this, 2 );
    }

    /**
     * @return the logical coloumn name
     * @see {@link #setColumnLabel(String)}
     */
    public String getColumnLabel()
    {
        // Without a non-blank label, the short column name is shown instead.
        return hasColumnLabel() ? columnLabel : getShortName();
    }

    /**
     * @return true, if the is a logical colum name
     */
    public boolean hasColumnLabel()
    {
        return columnLabel.trim().length() > 0;
    }

    /**
     * @return the short database column name
     */
    public String getShortName()
    {
        return shortName;
    }

    @Override
    public void rename( String newName ) throws ReportException
    {

        // When the target name already belongs to another field, that field is merged into this
        // one: this field takes its place in the old table source and inherits its reference
        // holders.
        if( dataDefinition.getDatabaseFieldList().contains( newName ) )
        {
            DatabaseField field = dataDefinition.getDatabaseFieldList().getField( newName );
            dataDefinition.getDatabaseFieldList().removeField( field );
            DatabaseField oldField = field;
            DatabaseField newField = this;

            TableSource oldTableSource = oldField.tableSource;
            TableSource newTableSource = newField.getTableSource();

            // first drop and then attach the field in the table source
            newTableSource.dropColumn(newField);
            oldTableSource.attachField( newField );
            oldTableSource.dropColumn(oldField);
            
            // Copy reference holders
            for( ReferenceHolder holder : field.getReferenceHolders() )
            {
                newField.addReferenceHolder(holder);
            }
            
        }
        // The short name is the text after the first dot; a name without a dot is kept whole.
        shortName = newName.substring( newName.indexOf( "." ) + 1 );
        super.rename( newName );
    }

    @Override
    Field[] getSubFields( int size )
    {
        return new DatabaseField[size];
    }

    @Override
    protected void writeContent( PrintWriter out, int version )
    {
        // a database field writes no content
    }

    @Override
    void setAttribute( int attribute, String value, ParserState parserState )
    {
        switch( attribute )
        {
            case 174: // short name
                this.shortName = value;
                break;
            default:
                super.setAttribute( attribute, value, parserState );
                break;
        }
    }

    /**
     * @return the table source (data source of report) tho the field belongs to
     * @see Engine#getDatabaseTables()
     */
    public TableSource getTableSource()
    {
        return tableSource;
    }

	@Override
	Object getValue() throws ReportException
	{
        RecordSet recordSet = dataDefinition.getRecordSet();
		// Without a result set, as when SQL is being generated, the field evaluates to its quoted
		// identifier instead of a value.
		if( recordSet.getResultSet() == null )
        {
            // no data, return the converted identifier of the field
            Datasource ds;
            Database db;
            if( tableSource != null )
            {
                ds = tableSource.getDatasource();
                db = ds.getDatabase();
            }
            else
            {
                // Fields without a table source use the first datasource's database for quoting.
                ds = dataDefinition.getDatabaseTables().getDatasource( 0 );
                db = ds.getDatabase();
            }
            return db.convertIdentifier( ds, name );
        }
        else
        {
            int index = getIndex();
            // The column index is resolved lazily on first access and then cached.
            if( index < 0 )
            {
                setIndex( recordSet.indexOfColumn( this ) );
                index = getIndex();
            }
            return recordSet.getObject( index );
        }
	}

    @Override
    public String toString() {
        return super.toString() + "_" + columnLabel + "_" + shortName + "_" + fieldIndex;
    }

}
