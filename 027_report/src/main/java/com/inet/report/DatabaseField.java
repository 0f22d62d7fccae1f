package com.inet.report;

import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * A field for database columns
 */
public class DatabaseField extends Field {

    int index;
    Field sourceField;
    TableSource tableSource = null;
    private String columnLabel = "";
    
    DatabaseField (ReportState reportHandle) {
        super();
        type = 14;
        report = reportHandle;
    }
    
    /* (non-Javadoc)
     * @see com.inet.report.Field#setName(java.lang.String)
     */
    public void setName(String idName) throws ReportException {
        // Expects table.column, where the table may be in double quotes.
        if (idName == null || idName.length() == 0) {
            final String field = "The name of a database field cannot be empty";
            throw ReportExceptionFactory.createReportException(report.getEngine(), field);
        }
        String colName, tabName = null;
        colName = "";

        try {
            // Delimiters come back as tokens. `"a.b".c` gives tabName `"a.b"` and colName `c`.
            // `T.x.y` gives colName `x.y`.
            StringTokenizer st = new StringTokenizer(idName, "\".", true);
            tabName = st.nextToken();
            if (tabName.equals("\"")) {
                do {
                    String tmp = st.nextToken();
                    tabName += tmp;
                    if (tmp.equals("\"")) {
                        break;
                    }
                } while (true);
            }
            // Skips the separator. If it or the table name is missing, NoSuchElementException
            // becomes missingAliasOrTableName.
            st.nextToken();
            while (st.hasMoreTokens()) {
                String tmp = st.nextToken();
                colName += tmp;
            }
        } catch (Exception e) {
            ReportException ex = ReportExceptionFactory.createReportException(report.getEngine(), "missingAliasOrTableName", idName);
            throw ex;
        }

        TableSource oldTableSource = tableSource;
        tableSource = report.databaseTables.getTablesource(tabName);

        // -1 means unknown column. The field then keeps its old name and is not registered.
        int t = tableSource.getColumnTypeByName(colName);

        // we made an error and the database load has to be repeated
        if (t == -1) {
            tableSource = oldTableSource;
            return;
        }

        name = idName;
        shortName = colName;
        valueType = t;

        Fields.registerField(report.getEngine(), this, 2);
    }

    
    /**
     *  Set a comment (label) to a database field.
     */
    public void setColumnLabel(String comment) {
        // null is stored as "", which hasColumnLabel treats as no label.
        if (comment == null) {
            comment = "";
        }
        columnLabel = comment;
    }

    /**
     * Returns the column label, or the short name if no label is set.
     */
    public String getColumnLabel() {
        if (hasColumnLabel()) {
            return columnLabel;
        } else {
            return getShortName();
        }
    }

    /**
     * Returns whether a column label is set.
     */
    public boolean hasColumnLabel() {
        if (columnLabel.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *  Returns the column name of a field without the table prefix.
     * 
     * @return  String
     */
    public String getShortName() {
        return shortName;
    }

    /* (non-Javadoc)
     * @see com.inet.report.Field#getChildFields(int)
     */
    final Field[] getChildFields(int count) {
        return new DatabaseField[count];
    }

    /**
     * Writes nothing for database fields.
     * @param pr the PrintWriter
     * @param layer
     */
    protected final void writeBody(PrintWriter pr, int layer) {
    }
    
    
    /* (non-Javadoc)
     * @see com.inet.report.Field#isOnlySummaryReferenced()
     */
    @Override
    final boolean isOnlySummaryReferenced() {
        // True only if there is at least one holder and all holders are internal SummaryFields.
        // isUsed counts such fields as unused.
        if (getReferenceHolderCount() == 0) {
            return false;
        }
        Object[] a = this.getReferenceHolders();
        for (int i = 0; i < a.length; i++) {
            if (! (a[i] instanceof SummaryField)) {
                return false;
            }
            SummaryField sf = (SummaryField)a[i];
            if (! sf.isInternal()) {
                return false;
            }
        }
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.inet.report.Field#isUsed()
     */
    public boolean isUsed() { 
       if (super.isUsed() && !isOnlySummaryReferenced()) { return true; } else { return false; } 
    }

    /**
     * Get the table source that contains the DatabaseField.
     *
     * @return the TableSource
     */
    public TableSource getTableSource() {
        return tableSource;
    }
    
}
