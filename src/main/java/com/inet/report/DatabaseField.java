package com.inet.report;

import com.inet.report.i18n.ErrorCode;

import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * DatabaseFields are used to define the link between the database and the report.
 */
public class DatabaseField extends Field {

    private static final long serialVersionUID = -3847558350543430351L;

    int linkID;

    TableSource tableSource = null;

    /**
     * @serial name without prefixed alias
     */
    String shortName;

    /**
     * This is the columnLabel (prompt), if any, of the database field. I.e. from Oracle via the comments of the
     * field.
     */
    private String columnLabel = "";

    Field replacedBy;

    /**
     * @param renderer the renderer
     */
    DatabaseField( RendererBase<?> renderer ) {
        super();
        type = 14;
        this.renderer = renderer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName( String name ) throws ReportException {
        if( name == null || name.length() == 0 ) {
            throw new IllegalArgumentException( "The name of a database field cannot be empty." );
        }

        // use this code to get alias and shortName (both should already exist)
        String sAlias;
        String sShortName;
        try {
            // The tokenizer also returns the delimiters. For example, "\"my.tab\".COL" gives alias
            // "\"my.tab\"" and short name "COL", while "T.A.B" gives alias "T" and short name
            // "A.B".
            StringTokenizer st = new StringTokenizer( name, "\".", true );
            String
            sToken = st.nextToken();
            if( sToken.equals( "\"" ) ) {
                // quoted alias: collect all tokens up to the closing quote
                while( true ) {
                    String sNewToken = st.nextToken();
                    sToken += sNewToken;
                    if( sNewToken.equals( "\"" ) ) {
                        break;
                    }
                }
            }
            sAlias = sToken;
            // The token is assumed to be the dot and is not checked. A name with no dot runs out
            // of tokens, and that becomes missingAliasOrTableName.
            st.nextToken(); // ignore "." deliminator
            sToken = st.nextToken();
            while( st.hasMoreTokens() ) {
                String sNewToken = st.nextToken();
                sToken += sNewToken;
            }
            sShortName = sToken; // short field name, without alias
        } catch( Exception e ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.missingAliasOrTableName, name );
        }

        // The table source is assigned before the column check, so it changes when the column is
        // missing (the exception); an unknown type puts the old table source back.
        TableSource oldTableSource = tableSource;
        tableSource = renderer.getDbTables().getTablesource( sAlias );

        int valueType = tableSource.getColumnType( sShortName );
        // An unknown column returns silently. The name, short name, value type and table source
        // stay as they were.
        if( valueType == -1 ) { // the field name is not part of the source
            tableSource = oldTableSource;
            return;
        }
        this.name = name;
        shortName = sShortName;
        this.valueType = valueType;

        // The refresh fires only after name, short name and value type were all updated together.
        Fields.initiateRefreshEvent( renderer, this, 2 );
    }

    /**
     * Sets the column label (db comment).
     *
     * @param label the column label.
     */
    public void setColumnLabel( String label ) {
        // A null label is turned into "", so hasColumnLabel never calls trim on null.
        if( label == null ) {
            label = ""; //$NON-NLS-1$
        }
        this.columnLabel = label;
        Fields.initiateRefreshEvent( renderer, this, 2 );
    }

    /**
     * Returns the column label (db comment) if available else the short name or alias is returned.
     *
     * @return the column label (db comment) if available else the short name or alias is returned
     */
    public String getColumnLabel() {
        return hasColumnLabel() ? columnLabel : getShortName();
    }

    /**
     * Returns if this database field have a column label (db comment) not <code>null</code> or empty else
     * <code>false</code>.
     *
     * @return <code>true</code> if this database field have a column label (db comment) not <code>null</code> or
     *         empty else <code>false</code>
     */
    public boolean hasColumnLabel() {
        // A label made only of whitespace counts as no label.
        return columnLabel.trim().length() > 0;
    }

    /**
     * Returns this fields short name.
     *
     * @return this fields short name.
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rename( String newName ) throws ReportException {
        // If a field with the target name already exists, this field takes over its place in that
        // field's table source, along with its references.
        if( ( renderer ).getDbFields().contains( newName ) ) {
            DatabaseField oldDF = ( renderer ).getDbFields().get( newName );
            ( renderer ).getDbFields().removeElement( oldDF );
            DatabaseField newDF = this;
            TableSource oldTS = oldDF.tableSource;
            // The order matters. This field leaves its own table, is added to the old field's
            // table, and only then is the old field removed.
            newDF.getTableSource().removeColumnWithoutChecking( newDF ); // remove new from list
            oldTS.addColumn( newDF ); // now add again -> this replaces the old field
            oldTS.removeColumnWithoutChecking( oldDF ); // remove old field
            // we have to change the references where the old field
            // was referenced because we removed it from the structure
            ReferenceHolder[] holder = oldDF.getReferenceHolders();
            for( ReferenceHolder element : holder ) {
                newDF.addReferenceHolder( element );
            }
        }
        // The short name is everything after the first dot. For example, "T.A.B" gives "A.B". A
        // name without a dot is used whole, since indexOf returns -1.
        shortName = newName.substring( newName.indexOf( "." ) + 1 );
        super.rename( newName );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Field[] newFields( int number ) {
        return new DatabaseField[number];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveFieldXML2( PrintWriter pw, int indent ) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void readFieldProps( int id, String elemValue, ParserXML p ) {
        switch( id ) {
        // Element id 174 carries the short name.
        case 174: // short name
            shortName = elemValue;
            break;
        default:
            super.readFieldProps( id, elemValue, p );
            break;
        }
    }

    /**
     * Returns whether this field is only referenced by summary fields that are executed on the database.
     *
     * @return <code>true</code> if only used by aggregates executed on the database
     */
    final boolean isUsedByAggregateOnly() {
        // check if used, if not then it is removed and not only used as aggregate
        if( getReferenceHolderCount() == 0 ) {
            return false;
        }
        ReferenceHolder[] rhs = getReferenceHolders();
        for( int i = 0; i < rhs.length; i++ ) {
            // A single holder that is not a summary executed on the database makes the field count
            // as really used.
            if( !( rhs[i] instanceof SummaryField ) ) {
                return false;
            }
            if( !((SummaryField)rhs[i]).isExecuteOnDB() ) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUsed() {
        // A field referenced only by summaries executed on the database is reported as unused.
        return super.isUsed() && !isUsedByAggregateOnly();
    }

    /**
     * Returns the table source for this database field.
     *
     * @return the table source for this database field.
     */
    public TableSource getTableSource() {
        return tableSource;
    }

    /**
     * Returns the value if a fixed row source is used else an sql identifier.
     *
     * @return the value if a fixed row source is used else an sql identifier.
     * @throws ReportException the field could not be evaluated
     */
    @Override
    Object getValue() throws ReportException {
        ReportDataHandler dh = renderer.getDataProvider();
        // Without a row source, the SQL identifier is returned instead of a value.
        if( dh.getRowSource() == null ) {
            Database db;
            // Without a table source, the database of the first data source is used.
            if( tableSource != null ) {
                db = tableSource.getDatasource().getDatabase();
            } else {
                db = ( renderer.getDbTables().getDatasource( 0 ) ).getDatabase();
            }
            return db.getSqlIdentifier_Alias( renderer.getDbTables(), name );
        } else {
            int idx = getNameIdx();
            // A negative index means the column is not yet resolved. It is looked up once and then
            // cached.
            if( idx < 0 ) {
                setNameIdx( dh.getColumnIdx( this ) );
                idx = getNameIdx();
            }
            return dh.getObject( idx );
        }
    }
}
