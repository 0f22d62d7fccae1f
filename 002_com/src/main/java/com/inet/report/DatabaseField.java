package com.inet.report;

import com.inet.report.i18n.ErrorCode;

import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * DataField that reprecent a field in a Database. Each "real" field from a database is represented by
 * a DatabaseField.
 */
public class DatabaseField extends Field {
    /**
     * The column index.
     */
    int columnIndex;
    /**
     * The reference to the "original" field.
     */
    Field referencedField;
    /**
     * The enclosed tablesource for this database field.
     */
    TableSource tableSource = null;
    /**
     * The columnlabel.
     */
    private String columnLabel = "";

    /**
     * Short name is the fieldname without the tablename. See getShortName()
     *
     */
    String shortName;
    /**
     * Constructor with ReportContext.
     *
     * @param aContext the context for this field.
     */
    DatabaseField(ReportContext aContext) {
        this.type = 14;
        this.context = aContext;
    }

    
    
    
    
    /**
     * Sets a name for this DatabaseField.
     *
     * @param name is splitted in first and second element:
     */
    @Override
    public void setName(String name) throws ReportException {
        String tableSourceName;
        String colName;
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("The name of a database field cannot be empty.");
        }
        try {
            StringTokenizer st = new StringTokenizer(name, "\".", true);
            // Take first part
            tableSourceName = st.nextToken();
            // check if first part is qouted
            if (tableSourceName.equals("\"")) {
                String token;
                do {
                    // take the next token
                    token = st.nextToken();
                    // add the token to first part
                    tableSourceName += token;
                    // stop if we have the second qoute
                } while (!token.equals("\""));

            }
            // the next token should now be the delimiter
            st.nextToken();
            colName = st.nextToken();
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                colName += token;
            }
        } catch (Exception e) {
            //The parsing of the fieldname completly failed so I should throw an execption here
            throw ReportExceptionFactory.createReportException(ErrorCode.missingAliasOrTableName, name);
        }


        /*
         * Ask the context for the TableSource to use in the field
         */
        TableSource oldTableSource = this.tableSource;
        this.tableSource = context.getDatabaseTables().getTablesource(tableSourceName);

        /*
         * If the value returned by getDatatype!=-1 then everything was ok and we have a valid column
         * of the table.
         */
        int testType = tableSource.getColumnTypeByName(colName);
        if (testType != -1) {
            this.name = name;
            this.shortName = colName;
            this.valueType = testType;
            Fields.notifyChange(this.context, this, 2);
        } else {
            this.tableSource = oldTableSource;
        }
    }

    /**
     * Set the labell of the column.
     *
     * @param label the new columnlabel.
     */
    public void setColumnLabel(String label) {
        if (label == null) {
            label = "";
        }
        columnLabel = label;
        Fields.notifyChange(context, this, 2);
    }

    /**
     * Returns the columnLabel or the columnName if no column label is set.
     *
     * @return the column label if is set or the columnname if no label is set
     */
    public String getColumnLabel() {
        return (hasColumnLabel()) ? columnLabel : getShortName();
    }

    /**
     * Return true if a columnLabel exists.
     *
     * @return true if the trimmed columnLabel is not empty
     */
    public boolean hasColumnLabel() {
        return columnLabel.trim().length() > 0;
    }
    
    
    /**
     * Short name is the columnname without the tablename.
     * @return the shortName
     */
    public String getShortName() {
        return shortName;
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public void rename(String newname) throws ReportException {
        if (context.getDatabaseFields().contains(newname)) { // field already exists
            // get field
            DatabaseField existing = context.getDatabaseFields().getField(newname);
            context.getDatabaseFields().removeField(existing);
            TableSource basicTable = existing.tableSource;
            this.getTableSource().removeFromColumnList(this);
            basicTable.attachField(this);
            basicTable.removeFromColumnList(existing);
            // move all Links from field2 to new field
            ReferenceHolder[] holders = existing.getReferenceHolders();
            for (ReferenceHolder holder : holders) {
                this.addReferenceHolder(holder);
            }
        }
        this.shortName = newname.substring(newname.indexOf(".") + 1);
        super.rename(newname);
    }
    
    
    
    
    /**
     * Return DatabaseField[size]
     */
    @Override
    Field[] newArray(int size) {
        return new DatabaseField[size];
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeContent(PrintWriter writer, int level) {
    }
    
    
    /**
     * Load the properties of an element
     */
    @Override
    void applyProperty(int key, String value, PropertyLoader builder) {
        switch (key) {
            case 174:
                shortName = value;
                break;
            default:
                super.applyProperty(key, value, builder);
                break;
        }

    }

    /**
     * Return true if the Field is only referenced by a Summary.
     *
     * @return true if the field is only referenced by a Summary.
     */
    final boolean isOnlyReferencedBySummaries() {
        if (getReferenceHolderCount() == 0) {
            return false;
        } else {
            ReferenceHolder[] holderList = this.getReferenceHolders();
            for (int i = 0; i < holderList.length; i++) {
                if (!(holderList[i] instanceof SummaryField)) {
                    return false;
                } else if (!((SummaryField) holderList[i]).isPlainSummary()) {
                    return false;
                }
            }
            //only referenced by SummaryField;
            return true;
        }

    }

    /**
     * Return true if the Field is used and not only referenced by Summaries.
     *
     * @return true if the field is used and not only referenced by Summaries.
     */
    @Override
    public boolean isUsed() {
        return super.isUsed() && !isOnlyReferencedBySummaries();
    }

    /**
     * Return the tableSource
     *
     * @return the table source of this field
     */
    public TableSource getTableSource() {
        return tableSource;
    }
    
    /**
     * Override getValue of Field to return the value of the field in the RowSource.
     */
    @Override
    Object getValue() throws ReportException {
        Object result;
        RowCursor rs = context.getRowCursor();
        if (rs.getColumnNames() == null) {
            // without column data the field is resolved by its SQL alias
            Database db;
            if (tableSource != null) {
                db = tableSource.getDatasource().getDatabase();
            } else {
                db = context.getDatabaseTables().getDatasource(0).getDatabase();
            }
            result = db.getSqlIdentifier_Alias(context.getDatabaseTables(), name);
        } else {
            int indexInRS = getRowSourceIndex();
            if (indexInRS < 0) {
                setRowSourceIndex(rs.indexOf(this));
                indexInRS = getRowSourceIndex();
            }
            result = rs.getObject(indexInRS);
        }
        return result;

    }
}
