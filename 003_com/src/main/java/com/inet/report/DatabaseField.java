package com.inet.report;

import com.inet.report.i18n.ErrorCode;

import java.io.PrintWriter;
import java.util.StringTokenizer;

public class DatabaseField extends Field {

    private static final long serialVersionUID = -3847558350543430351L;

    /**
     * the table source of this field.
     */
    TableSource tableSource = null;
    int position;
    Field sourceField;
    private String columnLabel = "";

    /**
     * @param report
     *            the report
     */
    DatabaseField(ReportRenderer report) {
        type = 14;
        this.report = report;
    }

    /**
     * setName
     * @param _columnname
     *            String
     * @throws ReportException
     *             ReportException
     */
    @Override
    public void setName(String _columnname) throws ReportException {
        // This throws IllegalArgumentException, not ReportException, for a null or empty name.
        if( _columnname == null || _columnname.length() == 0 ) {
            throw new IllegalArgumentException( "The name of a database field cannot be empty." );
        }
        String sTablename = "";
        String sColumnname = "";
        try {
            // Delimiters are returned as tokens. A quoted table name keeps its quotes and may
            // contain dots: "\"a.b\".c" gives table "\"a.b\"" and column "c".
            StringTokenizer st = new StringTokenizer( _columnname, "\".", true );
            sTablename = st.nextToken();
            if( sTablename.equals( "\"" ) ) {
                String temp;
                do {
                    temp = st.nextToken();
                    sTablename = sTablename + temp;
                } while( !temp.equals( "\"" ) );
            }
            // A name without a dot fails here with NoSuchElementException, which is reported as a
            // missing alias or table name.
            st.nextToken(); // skip point
            while( st.hasMoreTokens() ) {
                String stemp = st.nextToken();
                // Everything after the first separator makes up the column, so "t.a.b" gives
                // column "a.b".
                sColumnname = sColumnname + stemp;
            }
        } catch( Exception e ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.missingAliasOrTableName,
                new Object[] { _columnname } );
        }

        TableSource oldTableSource = tableSource;
        tableSource = report.getDatabaseTables().getTablesource( sTablename );

        int type = tableSource.getColumnTypeByName( sColumnname );
        // An unknown column returns without error; name, shortName and valueType stay unchanged,
        // and listeners are not notified; the old table source is put back.
        if( type == -1 ) {
            tableSource = oldTableSource;
            return;
        }
        name = _columnname;
        shortName = sColumnname;
        valueType = type;

        Fields.notifyFieldChanged( report, this, 2 );
    }

    /**
     * For databases that provide the field label, the property will contain the name. For databases that don't provide
     * this kind of information, the property is empty.<br>
     * <br>
     * To maintain compatibility, {@link #getShortName()} returns still the shortName.<br>
     * 
     * @param columnLabel
     *            the labels
     */
    public void setColumnLabel(String columnLabel) {
        // Null is stored as "", so hasColumnLabel never sees null.
        if( columnLabel == null ) {
            columnLabel = "";
        }
        this.columnLabel = columnLabel;
        Fields.notifyFieldChanged( report, this, 2 );
    }

    /**
     * Get the field column Label. (SQL Expert-"column properties")<br>
     * <br>
     * If no column label can be found for a field, {@link #getShortName()} is returned.<br>
     * 
     * @return String
     */
    public String getColumnLabel() {
        return hasColumnLabel() ? columnLabel : getShortName();
    }

    /**
     * Returns true, if the database provides a column label for the field
     * 
     * @return true, if the database provides a column label
     */
    public boolean hasColumnLabel() {
        // A label of only whitespace counts as absent, so getColumnLabel falls back to the short
        // name.
        return columnLabel.trim().length() > 0;
    }

    /**
     * @return the short name
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * writeBody
     * @param out
     *            PrintWriter
     * @param indent
     *            int
     */
    @Override
    protected void writeBody(PrintWriter out, int indent) {
    }

    /**
     * getSubFields
     * @param size
     *            int
     * @return Field[]
     */
    @Override
    Field[] getSubFields(int size) {
        return new DatabaseField[size];
    }

    /**
     * Is true if the Field only referenced by stored Summaries.<br>
     * 
     * @return true if the Field is only used for stored Summaries
     */
    final boolean isOnlyReferencedBySummaries() {
        // A field with no reference holders counts as not only referenced by summaries.
        if( getReferenceHolderCount() == 0 ) {
            return false;
        }
        Object[] objects = getReferenceHolders();
        for( int i = 0; i < objects.length; i++ ) {
            if( objects[i] instanceof SummaryField ) {
                // True only if every holder is a SummaryField that runs on the database.
                if( !( (SummaryField)objects[i] ).isExecutableOnDb() ) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * isUsed
     * @return boolean
     */
    @Override
    public boolean isUsed() {
        // Fields referenced only by summaries executable on the database are reported as unused.
        return super.isUsed() && !isOnlyReferencedBySummaries();
    }

    /**
     * returns the TableSource
     * @return the TableSource
     */
    public TableSource getTableSource() {
        return tableSource;
    }
}
